/*
 * Lets a caller read at most count bytes from an underlying stream, reporting end of stream once
 * that budget is spent even if the base stream holds more. Single reads, bulk reads, skip and
 * available are all capped by the remaining budget. mark and reset save and restore the budget
 * together with the base stream's position. close leaves the base stream open, so reading can
 * continue on it after this view is done.
 */
package seltato;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public class LimitedInputStream extends FilterInputStream {
   private int remaining;
   private int markedRemaining;
   
   public LimitedInputStream(InputStream base,
                             int count) {
      super(base);
      remaining = count;
   }
   
   @Override
   public final int read() throws IOException {
      if (0 < remaining) {
         int ret = this.in.read();
         // End of stream from the base stream does not consume budget.
         if (-1 != ret)
            remaining--;
         return( ret );
      }
      return( -1 );
   }
   
   @Override
   public final int read(byte[] bb,
                         int offset,
                         int len) throws IOException {
      if (0 < remaining) {
         // The request is shortened to the budget; for example, with remaining 5 and len 10 at
         // most 5 bytes are read.
         len = Math.min(len, remaining);
         int ret = this.in.read(bb, offset, len);
         if (0 < ret)
            remaining -= ret;
         return( ret );
      }
      return( -1 );
   }
   
   @Override
   public final long skip(long count) throws IOException {
      // The skip is clipped to the budget, so a skip past the limit stops exactly at it.
      if (count > remaining)
         count = remaining;
      long ret = this.in.skip(count);
      if (ret > 0)
         remaining -= ret;
      return( ret );
   }
   
   @Override
   public final int available() throws IOException {
      return( Math.min(super.available(), remaining) );
   }
   
   @Override
   public final void close() {
      /*
       * don't close super stream
       */
   }
   
   @Override
   public final synchronized void mark(int limit) {
      super.mark(limit);
      // The budget is saved alongside the base stream's mark, so reset restores both in step.
      markedRemaining = remaining;
   }
   
   @Override
   public final synchronized void reset() throws IOException {
      super.reset();
      remaining = markedRemaining;
   }
}
