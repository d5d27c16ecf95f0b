/*
 * Wraps a ByteArrayInputStream and counts the bytes consumed, so callers can read the current
 * offset and rewind the stream and the counter together to a mark.
 */
package seltato;

import java.io.ByteArrayInputStream;

public class CountingByteStream {
   private long position;
   private long markPosition;
   private ByteArrayInputStream stream;
   
   public CountingByteStream(ByteArrayInputStream is) { stream = is; }
   
   // return -1 on eof
   public int readByte() {
      int ret = stream.read();
      // End of stream (-1) does not advance the count.
      if (0 <= ret)
         position++;
      return(ret);
   }
   
   public void markPosition() {
      markPosition = position;
      // ByteArrayInputStream ignores the read-ahead limit, so 0 still allows an unlimited rewind.
      stream.mark(0);
   }
   
   public void resetPosition() {
      // Without an earlier markPosition, the stream returns to where it began and the count to 0.
      stream.reset();
      position = markPosition;
   }
   
   public long getPosition() { return(position); }
   
   public int available() { return(stream.available()); }
}
