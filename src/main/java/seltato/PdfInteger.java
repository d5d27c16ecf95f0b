/*
 * Represents a PDF integer backed by a long, with shared constants for common small values and
 * helpers that turn runs of ASCII digits into an int.
 */
package seltato;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public class PdfInteger extends PdfNumber
{
    /**
     * These constants are shared instances, so a number or generation set on one is seen by every
     * user of that constant.
     */
    public static final PdfInteger ZERO  = new PdfInteger ( 0 );

    public static final PdfInteger ONE   = new PdfInteger ( 1 );

    public static final PdfInteger TWO   = new PdfInteger ( 2 );

    public static final PdfInteger THREE = new PdfInteger ( 3 );

    public static final PdfInteger FOUR  = new PdfInteger ( 4 );

    public static final PdfInteger EIGHT = new PdfInteger ( 8 );

    private long value;

    private static final int POWERS_OF_TEN[] = new int[] { 1, 10, 100, 1000,
            10000, 100000, 1000000, 10000000, 100000000, 1000000000 };

    public PdfInteger ( int value )
    {
        this.value = value;
    }

    public PdfInteger ( long value )
    {
        this.value = value;
    }

    /**
     * Casts the long, so values outside the int range wrap around.
     */
    @Override
    public int intValue()
    {
        return ( int ) value;
    }

    @Override
    public double doubleValue()
    {
        return value;
    }

    @Override
    public String toString()
    {
        return Long.toString ( value );
    }

    @Override
    public boolean equals ( Object o )
    {
        if ( ! ( o instanceof PdfInteger ) )
        {
            return false;
        }
        final PdfInteger other = ( PdfInteger ) o;
        return value == other.value;
    }

    @Override
    public void writeTo ( OutputStream out, PdfEncryption crypt )

            throws IOException
    {
        out.write ( toString ().getBytes ( StandardCharsets.UTF_8 ) );
    }

    @Override
    public PdfInteger copy()
    {
        final PdfInteger copy = new PdfInteger ( value );
        copy.setObjectNumberAndGeneration ( this.objectNumber, this.generation );
        return copy;
    }

    /**
     * Parses the whole array, with the same ten-digit limit.
     */
    public static final int parseDigits ( byte[] digits )
    {
        return parseDigits ( digits, 0, digits.length );
    }

    /**
     * Parses ASCII decimal digits; the last byte is the least significant digit.
     */
    public static final int parseDigits ( byte digits[], int offset, int count )
    {
        // Walks from the last byte backwards, multiplying each digit by the next power of ten; for
        // "305" that is 5*1 + 0*10 + 3*100 = 305. count may be at most ten because POWERS_OF_TEN
        // holds ten entries, and the bytes are not checked to be digits.
        int sum = 0;
        int power = 0;
        for ( int i = offset + count; -- i >= offset;
                power++ )
        {
            sum += ( digits[i] - '0' ) * POWERS_OF_TEN[power];
        }
        return sum;
    }

}
