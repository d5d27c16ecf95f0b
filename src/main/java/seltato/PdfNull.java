/*
 * Represents the PDF null object, written as the keyword null; any two instances are equal.
 */
package seltato;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public class PdfNull extends PdfObject
{
    /**
     * Encoded once and reused by every writeTo call.
     */
    private static byte[] NULL_BYTES =
            "null".getBytes ( StandardCharsets.UTF_8 );

    public static final PdfNull INSTANCE = new PdfNull ();

    @Override
    public void writeTo ( OutputStream out, PdfEncryption crypt )

            throws IOException
    {
        out.write ( NULL_BYTES );
    }

    /**
     * Makes a new instance rather than returning INSTANCE, so the copy can carry its own object
     * number and generation.
     */
    @Override
    public PdfNull copy ()
    {
        final PdfNull copy = new PdfNull ();
        copy.setObjectNumberAndGeneration ( this.objectNumber, this.generation );
        return copy;
    }

    @Override
    public boolean isDirect ()
    {
        return true;
    }

    @Override
    public boolean equals ( Object o )
    {
        return o instanceof PdfNull;
    }
}
