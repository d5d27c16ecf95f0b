package seltato;

import java.io.ByteArrayOutputStream;
import java.security.GeneralSecurityException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * The MAC of secure messaging with a zero starting value (ISO/IEC 9797-1, padding method 2). With
 * a triple DES key it is the retail MAC (MAC algorithm 3): every block but the last is chained
 * with single DES under the first key half, the last one with the whole key. With a cipher of
 * another block size it is the plain CBC-MAC of that cipher. When a channel is given, its last
 * MAC starts the chaining and the new MAC is kept in it.
 */
public class SecureChannelMac implements SecureMac {

   private final SecureChannel channel;

   private final BlockCipher cipher;

   private final int blockSize;

   private final byte[] counter;

   private final boolean prefixCounter;

   private final ByteArrayOutputStream input = new ByteArrayOutputStream();

   /**
    * @param channel the channel whose MACs are chained, or null
    * @param cipher the MAC key
    * @param counter the send sequence counter block
    * @param prefixCounter whether the counter starts the input of every MAC
    */
   public SecureChannelMac(SecureChannel channel, BlockCipher cipher, byte[] counter, boolean prefixCounter)
         throws CryptoException {
      if (cipher == null) {
         throw new CryptoException("No key for the secure messaging MAC.");
      }
      this.channel = channel;
      this.cipher = cipher;
      this.blockSize = cipher.getBlockSize();
      // A null counter counts as empty, so prefixing then adds nothing.
      this.counter = counter == null ? new byte[0] : counter.clone();
      this.prefixCounter = prefixCounter;
      // Puts the counter at the head of the input; computeMac does it again after each MAC.
      start();
   }

   private void start() {
      if (prefixCounter) {
         input.write(counter, 0, counter.length);
      }
   }

   @Override
   public void update(byte[] data) {
      input.write(data, 0, data.length);
   }

   @Override
   public void update(byte[] data, int offset, int length) {
      input.write(data, offset, length);
   }

   @Override
   public void updateByte(int b) {
      input.write(b);
   }

   @Override
   public void padBlock() {
      // The 80 byte is added even to a full block: with blocks of 8, 8 bytes of input become 16.
      input.write(0x80);
      while (input.size() % blockSize != 0) {
         input.write(0x00);
      }
   }

   @Override
   public byte[] computeMac(int length) throws CryptoException {
      // The MAC is a prefix of the last block, so it has at most blockSize bytes.
      if (length < 1 || length > blockSize) {
         throw new CryptoException("A MAC has 1 to " + blockSize + " bytes, not " + length + ".");
      }
      padBlock();
      byte[] data = input.toByteArray();
      // Input is cleared and restarted before the cipher runs, so a failure leaves it ready for
      // the next MAC.
      input.reset();
      start();

      byte[] state = new byte[blockSize];
      // The channel's last MAC is the starting value; a longer one is cut, a shorter one filled
      // with zeros.
      if (channel != null && channel.getChainingValue() != null) {
         byte[] last = channel.getChainingValue();
         System.arraycopy(last, 0, state, 0, Math.min(last.length, blockSize));
      }
      // Blocks of 8 take the retail MAC; singleDes gives null for keys under 16 bytes, and then
      // every block uses the whole key.
      Cipher single = blockSize == 8 ? singleDes() : null;
      int blocks = data.length / blockSize;
      for (int b = 0; b < blocks; b++) {
         for (int i = 0; i < blockSize; i++) {
            state[i] ^= data[b * blockSize + i];
         }
         // For example, with three blocks the first two go under single DES and the last under the
         // whole key.
         if (single != null && b < blocks - 1) {
            try {
               state = single.doFinal(state);
            } catch (GeneralSecurityException e) {
               throw new CryptoException("DES failed in the secure messaging MAC: " + e.getMessage(), e);
            }
         } else {
            state = cipher.encryptBlock(state);
         }
      }
      if (channel != null) {
         // The whole last block is kept, not the truncated MAC.
         channel.setChainingValue(state);
      }
      return Arrays.copyOf(state, length);
   }

   /** Single DES under the first eight bytes of the key, for the retail MAC. */
   private Cipher singleDes() throws CryptoException {
      byte[] key = cipher.getKey();
      if (key == null || key.length < 16) {
         return null;
      }
      try {
         Cipher des = Cipher.getInstance("DES/ECB/NoPadding");
         des.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Arrays.copyOf(key, 8), "DES"));
         return des;
      } catch (GeneralSecurityException e) {
         throw new CryptoException("DES is not available for the secure messaging MAC: " + e.getMessage(), e);
      }
   }
}
