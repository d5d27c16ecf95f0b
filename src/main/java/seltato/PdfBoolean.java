/*
 * Wraps a PDF boolean, writes it as the keyword true or false, and copies it with its object
 * number kept.
 */
package seltato;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public class PdfBoolean extends PdfObject
{
    public static final PdfBoolean TRUE = new PdfBoolean ( true );

    public static final PdfBoolean FALSE = new PdfBoolean ( false );

    public final boolean value;

    public PdfBoolean ( boolean value )
    {
        this.value = value;
    }

    public static PdfBoolean valueOf ( boolean value )
    {
        // Returns the shared TRUE or FALSE rather than a new object; since equals compares the
        // value, shared and constructed instances compare equal.
        return value ? TRUE : FALSE;
    }

    public boolean booleanValue ()
    {
        return value;
    }

    @Override
    public String toString ()
    {
        return value ? "true" : "false";
    }

    @Override
    public boolean equals ( Object o )
    {
        return o instanceof PdfBoolean && ( ( PdfBoolean ) o ).value == value;
    }

    @Override
    public void writeTo ( OutputStream out, PdfEncryption crypt ) throws IOException
    {
        out.write ( toString ().getBytes ( StandardCharsets.US_ASCII ) );
    }

    @Override
    public boolean isDirect ()
    {
        // A boolean is always reported as direct.
        return true;
    }

    @Override
    public PdfBoolean copy ()
    {
        final PdfBoolean copy = new PdfBoolean ( value );
        copy.setObjectNumberAndGeneration ( this.objectNumber, this.generation );
        return copy;
    }
}
