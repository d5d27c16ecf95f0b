/*
 * Holds two byte arrays fixed at construction and returns the same array objects, without copying,
 * so later changes by the caller show through.
 */
package seltato;

class ByteArrayPair {
   private byte[] first;

   private byte[] second;

   public ByteArrayPair(byte[] first, byte[] second) {
      super();
      this.first = first;
      this.second = second;
   }

   public byte[] getFirst() {
      return first;
   }

   public byte[] getSecond() {
      return second;
   }
}
