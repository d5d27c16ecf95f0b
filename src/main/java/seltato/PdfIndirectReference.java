/*
 * Represents a pointer of the form "n g R" to a numbered object in a PdfDocument2, resolved on
 * demand by object number. The inherited object number and generation describe the reference
 * itself. The two referenced fields hold its target, which getObjectNumber and getGeneration
 * report.
 */
package seltato;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PdfIndirectReference extends PdfObject implements PdfReference
{

    private int referencedNumber;
    private int referencedGeneration;

    public PdfIndirectReference ( PdfReferenceSource source )
    {
        this ( source.getObjectNumber (), source.getGeneration () );
    }

    public PdfIndirectReference ( int objectNumber )
    {
        this ( objectNumber, 0 );
    }

    public PdfIndirectReference ( int objectNumber, int generation )
    {
        this.referencedNumber = objectNumber;
        this.referencedGeneration = generation;
    }

    /**
     * Looks the target up by number only; the referenced generation plays no part.
     */
    public PdfObject resolve ( PdfDocument2 doc )

            throws ParseException
    {
        return doc.getObject ( referencedNumber );
    }

    @Nullable
    final <T extends PdfObject> T resolveAs (
            PdfDocument2 doc,
             @NotNull Class<T> targetType )
            throws ParseException
    {
        // Returns null when the looked-up object is null or of another type, since isInstance is
        // false for both.
        final PdfObject obj = doc.getObject ( referencedNumber );

        if ( targetType.isInstance ( obj ) )
        {
            return targetType.cast ( obj );
        }
        else
        {
            return null;
        }
    }

    @Override
    public PdfIndirectReference toReference ()
    {
        return this;
    }

    @Override
    public int getObjectNumber ()
    {
        return referencedNumber;
    }

    public void setObjectNumber ( int objectNumber )
    {
        this.referencedNumber = objectNumber;
    }

    @Override
    public int getGeneration ()
    {
        return referencedGeneration;
    }

    /**
     * Writes the target as text, for example "12 0 R"; crypt is not applied.
     */
    @Override
    public void writeTo ( OutputStream out, PdfEncryption crypt )

            throws IOException
    {
        out.write ( toString ().getBytes ( StandardCharsets.UTF_8 ) );
    }

    @Override
    public String toString()
    {
        return referencedNumber + " " + referencedGeneration + " R";
    }

    /**
     * Equality and hashCode use the referenced number only, so references "5 0 R" and "5 1 R" are
     * equal.
     */
    @Override
    public boolean equals ( Object obj )
    {
        if ( ! ( obj instanceof PdfIndirectReference ) )
        {
            return false;
        }
        else
        {
            return ( ( PdfIndirectReference ) obj ).referencedNumber == referencedNumber;
        }
    }

    @Override
    public int hashCode ()
    {
        return referencedNumber;
    }

    /**
     * Carries over both the target and the reference's own object number and generation.
     */
    @Override
    public PdfIndirectReference copy ()
    {
        final PdfIndirectReference copy = new PdfIndirectReference (
                referencedNumber, referencedGeneration );
        copy.setObjectNumberAndGeneration ( this.objectNumber, this.generation );
        return copy;
    }

    @Override
    public boolean isDirect ()
    {
        return true;
    }

}
