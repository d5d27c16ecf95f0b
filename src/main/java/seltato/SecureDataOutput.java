package seltato;

import java.io.DataOutput;

/**
 * A {@link DataOutput} with a counter.
 */
public interface SecureDataOutput extends DataOutput
{
   /**
    * Sets the counter to the supplied {@code value}.
    *
    * @param value
    *           value for the counter
    */
   void writeCounter(long value);

   /**
    * Provides the counter.
    *
    * @return the counter value
    */
   long getCounter();

   /**
    * Closes this.
    */
   void close();
}
