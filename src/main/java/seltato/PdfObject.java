package seltato;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * A value of the PDF object model that can write itself in PDF syntax. An object with an object
 * number is an indirect object of its document; one without is written inline.
 */
public abstract class PdfObject extends PdfBaseObject
{

    public void setObjectNumberAndGeneration ( int objectNumber, int generation )
    {
        this.objectNumber = objectNumber;
        this.generation = generation;
    }

    /**
     * Writes the object in PDF syntax. Strings and streams are encrypted with crypt when it is
     * not null.
     */
    public abstract void writeTo ( OutputStream out, PdfEncryption crypt )
            throws IOException;

    @Override
    public abstract PdfObject copy ();

    /**
     * Objects without an object number are written where they are used.
     */
    public boolean isDirect ()
    {
        // 0 means no object number was ever set, so the object is written inline.
        return objectNumber == 0;
    }

    /**
     * A plain object is its own value; only references are resolved against their document.
     */
    public PdfObject resolve ()
    {
        return this;
    }

    @Override
    public boolean equals ( Object obj )
    {
        // Equality is identity, while the hash comes from the encoded text. Equal objects still
        // hash alike, but each call encodes the whole object, and the hash moves when the object
        // changes.
        return this == obj;
    }

    @Override
    public int hashCode ()
    {
        return toString ().hashCode ();
    }

    @Override
    public boolean equalsString ( String s )
    {
        return s != null && s.equals ( toString () );
    }

    /**
     * The object written in PDF syntax without encryption.
     */
    public byte[] getEncoded ()
    {
        final ByteArrayOutputStream out = new ByteArrayOutputStream ();
        try
        {
            // A null crypt writes plain bytes. After a failure the bytes written so far are
            // returned.
            writeTo ( out, null );
        }
        catch ( IOException e )
        {
            Logger.logException ( e );
        }
        return out.toByteArray ();
    }

    @Override
    public String toString ()
    {
        // ISO-8859-1 maps each byte to one char, so binary content keeps its length and values.
        return new String ( getEncoded (), StandardCharsets.ISO_8859_1 );
    }
}
