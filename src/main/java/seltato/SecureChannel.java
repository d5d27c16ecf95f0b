package seltato;

/**
 * The state a secure messaging channel with a card keeps between its MACs: the last MAC of the
 * channel, which starts the chaining of the next one. A new channel starts from a zero block.
 */
public class SecureChannel {

   private byte[] chainingValue;

   public SecureChannel() {
      super();
   }

   /** The last MAC of the channel, or null before the first one. */
   public byte[] getChainingValue() {
      return chainingValue;
   }

   public void setChainingValue(byte[] chainingValue) {
      // Stores a copy, so later changes to the caller's array leave the chain alone; the getter
      // hands out the stored array itself.
      this.chainingValue = chainingValue == null ? null : chainingValue.clone();
   }
}
