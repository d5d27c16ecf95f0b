/*
 * Serves as the common base of the PDF object model, holding each object's own object number and
 * generation and declaring copy, equality and string comparison for subclasses. containsObject
 * walks arrays and dictionary values depth first, looking for an object with this object's number
 * and generation. The static helpers format objects through PdfObjectFormatter and release
 * dictionaries, arrays and pages in bulk.
 */
package seltato;

import java.text.ParseException;
import java.util.Map;

public abstract class PdfBaseObject
{
    protected int objectNumber;
    protected int generation;

    /**
     * Searches the given object, its array elements and dictionary values for
     * an object with the same object number and generation as this one.
     */
    public boolean containsObject ( PdfDocument2 document,
            PdfBaseObject object )
    {
        // A PdfIndirectReference reports the number and generation it points to, so a reference to
        // this object also counts as a match without being resolved.
        if ( object.getObjectNumber () == getObjectNumber ()
                && object.getGeneration () == getGeneration () )
        {
            return true;
        }
        else if ( object instanceof PdfArray )
        {
            for ( int i = 0; i < ( ( PdfArray ) object ).size (); i++ )
            {
                if ( containsObject ( document,
                        ( ( PdfArray ) object ).get ( i ) ) )
                {
                    return true;
                }
            }
        }
        else if ( object instanceof PdfDictionary )
        {
            for ( Map.Entry entry : ( ( PdfDictionary ) object )
                    .getMap ().entrySet () )
            {
                PdfBaseObject value = ( PdfBaseObject ) entry.getValue ();
                // Only references that resolve to arrays are followed. A reference to any other
                // object, or one that fails to parse and is logged, is compared as the reference
                // itself.
                if ( value instanceof PdfIndirectReference )
                {
                    try
                    {
                        final PdfObject referredObject = ( ( PdfIndirectReference ) value )
                                .resolve ( document );
                        if ( referredObject instanceof PdfArray )
                        {
                            value = referredObject;
                        }
                    }
                    catch ( ParseException e )

                    {
                        Logger.logVerbose (
                                "Cannot parse in searchForReferenceOrObject: " + e.getMessage () );
                    }
                }

                if ( containsObject ( document, value ) )
                {
                    return true;
                }
            }
        }
        return false;
    }

    public int getObjectNumber ()
    {
        return objectNumber;
    }

    public int getGeneration ()
    {
        return generation;
    }

    /**
     * Builds a new reference from this object's own number and generation.
     */
    public PdfIndirectReference toReference ()
    {
        return new PdfIndirectReference ( this.getObjectNumber (),
                this.getGeneration () );
    }

    public abstract PdfBaseObject copy ();

    @Override
    public abstract boolean equals ( Object obj );

    public abstract boolean equalsString ( String s );

    public static String format ( PdfBaseObject obj )
    {
        return PdfObjectFormatter.format ( obj );
    }

    public static String describe ( PdfBaseObject obj )
    {
        return PdfObjectFormatter.format ( obj );
    }

    static void releaseObject ( PdfBaseObject object )
    {
        if ( object == null )
        {
            return;
        }

        // Exact class checks mean subclasses of these three types, and every other object type,
        // are left untouched.
        if ( object.getClass () == PdfDictionary.class )
        {
            ( ( PdfDictionary ) object ).release ();
        }
        else if ( object.getClass () == PdfArray.class )
        {
            ( ( PdfArray ) object ).release ();
        }
        else if ( object.getClass () == PdfPage2.class )
        {
            ( ( PdfPage2 ) object ).release ();
        }
    }

    /**
     * Null elements are skipped by releaseObject, so the iterable may contain nulls.
     */
    static void releaseAll (
            Iterable<? extends PdfBaseObject> releasables )
    {
        for ( PdfBaseObject releasable : releasables )
        {
            releaseObject ( releasable );
        }
    }
}
