/*
 * Holds a real number of a PDF file as a double, whether it is given as a float or a double, and
 * writes it as an ASCII decimal with no exponent. Whole values below 1e15 in magnitude print as
 * integers. Other values are rounded to float precision first. A copy keeps the object number and
 * generation.
 */
package seltato;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;

public class PdfReal extends PdfNumber
{
    private final double value;

    public PdfReal ( float value )
    {
        this.value = value;
    }

    public PdfReal ( double value )
    {
        this.value = value;
    }

    @Override
    public int intValue ()
    {
        // Truncates toward zero, so -2.7 gives -2.
        return ( int ) value;
    }

    @Override
    public double doubleValue ()
    {
        return value;
    }

    public float floatValue ()
    {
        return ( float ) value;
    }

    /**
     * PDF allows no exponent form, so the value is written as a plain decimal.
     */
    @Override
    public String toString ()
    {
        if ( value == Math.rint ( value ) && Math.abs ( value ) < 1e15 )
        {
            return Long.toString ( ( long ) value );
        }
        // Float.toString can give exponent form, such as 1.0E-5 for 1e-5, which BigDecimal turns
        // into 0.00001.
        return new BigDecimal ( Float.toString ( ( float ) value ) ).stripTrailingZeros ().toPlainString ();
    }

    @Override
    public boolean equals ( Object o )
    {
        return o instanceof PdfReal && ( ( PdfReal ) o ).value == value;
    }

    @Override
    public void writeTo ( OutputStream out, PdfEncryption crypt ) throws IOException
    {
        out.write ( toString ().getBytes ( StandardCharsets.US_ASCII ) );
    }

    @Override
    public PdfReal copy ()
    {
        final PdfReal copy = new PdfReal ( value );
        copy.setObjectNumberAndGeneration ( this.objectNumber, this.generation );
        return copy;
    }
}
