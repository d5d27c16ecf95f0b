/*
 * Wraps one page dictionary of a parsed document with its zero-based position. Inherited keys are
 * found by walking Parent links upward, at most 64 levels. The media box is read once, put in
 * corner order and cached, and origin, width and height are all taken from it. Pages compare equal
 * when they wrap the same dictionary object.
 */
package seltato;

import java.text.ParseException;

/**
 * A page of a parsed document: its dictionary, with the values that pages inherit from the page
 * tree (MediaBox, CropBox, Resources, Rotate) looked up through the parents.
 */
public class PdfPage2 extends PdfBaseObject
{
    /**
     * Caps the Parent walk so that a cyclic or very deep chain ends; past this depth a key counts
     * as absent.
     */
    private static final int MAX_TREE_DEPTH = 64;

    private PdfDictionary dictionary;

    /**
     * Zero-based; toString shows it plus one.
     */
    private final int index;

    /**
     * Filled by the first getMediaBox call and cleared by release.
     */
    private float[] mediaBox;

    public PdfPage2 ( PdfDictionary dictionary, int index )
    {
        this.dictionary = dictionary;
        this.index = index;
        // The page reports the object and generation numbers of its dictionary.
        this.objectNumber = dictionary.getObjectNumber ();
        this.generation = dictionary.getGeneration ();
    }

    public PdfDictionary getDictionary ()
    {
        return dictionary;
    }

    public int getIndex ()
    {
        return index;
    }

    /**
     * The value of key on the page or the nearest parent that has it.
     */
    public PdfObject getInherited ( String key ) throws ParseException
    {
        PdfDictionary node = dictionary;
        for ( int depth = 0; node != null && depth < MAX_TREE_DEPTH; depth++ )
        {
            if ( node.containsKey ( key ) )
            {
                // The nearest dictionary holding the key wins, whatever the type of its value, so
                // callers check the type themselves.
                return node.getObject ( key );
            }
            node = node.getAs ( "Parent", PdfDictionary.class );
        }
        return null;
    }

    public PdfDictionary getResources () throws ParseException
    {
        final PdfObject resources = getInherited ( "Resources" );
        // With no inherited Resources dictionary, a fresh empty one of the same document is
        // returned; it is not stored on the page.
        return resources instanceof PdfDictionary ? ( PdfDictionary ) resources : new PdfDictionary ( dictionary.getDocument () );
    }

    /**
     * The media box as x1 y1 x2 y2; A4 when the page has none.
     */
    public float[] getMediaBox ()
    {
        if ( mediaBox == null )
        {
            float[] box = null;
            try
            {
                final PdfObject value = getInherited ( "MediaBox" );
                // A missing MediaBox or one with fewer than four entries falls back to the default
                // below.
                if ( value instanceof PdfArray && ( ( PdfArray ) value ).size () >= 4 )
                {
                    box = ( ( PdfArray ) value ).toFloatArray ();
                }
            }
            catch ( ParseException e )
            {
                Logger.logException ( e );
            }
            if ( box == null )
            {
                // 595 by 842 points is the A4 page size.
                box = new float[] { 0, 0, 595, 842 };
            }
            // Corners may come in any order: [612 792 0 0] becomes [0 0 612 792], so width and
            // height are never negative.
            mediaBox = new float[] { Math.min ( box[0], box[2] ), Math.min ( box[1], box[3] ),
                    Math.max ( box[0], box[2] ), Math.max ( box[1], box[3] ) };
        }
        return mediaBox;
    }

    public float getOriginX ()
    {
        return getMediaBox ()[0];
    }

    public float getOriginY ()
    {
        return getMediaBox ()[1];
    }

    public float getWidth ()
    {
        final float[] box = getMediaBox ();
        return box[2] - box[0];
    }

    public float getHeight ()
    {
        final float[] box = getMediaBox ();
        return box[3] - box[1];
    }

    /**
     * The page rotation in degrees, normalised to 0, 90, 180 or 270.
     */
    public int getRotation ()
    {
        try
        {
            final PdfObject value = getInherited ( "Rotate" );
            if ( value instanceof PdfNumber )
            {
                // Java's remainder keeps the sign: -90 gives -90, then 270 after adding 360; 450
                // gives 90.
                final int rotation = ( ( PdfNumber ) value ).intValue () % 360;
                return rotation < 0 ? rotation + 360 : rotation;
            }
        }
        catch ( ParseException e )
        {
            Logger.logException ( e );
        }
        return 0;
    }

    /**
     * The page content: the streams of Contents joined with a line break between them.
     */
    public byte[] getContent () throws ParseException
    {
        // Contents is read from the page itself only, not inherited through the parents.
        final PdfObject contents = dictionary.getObject ( "Contents" );
        if ( contents instanceof PdfDictionary )
        {
            final byte[] data = ( ( PdfDictionary ) contents ).getData ();
            return data == null ? new byte[0] : data;
        }
        if ( contents instanceof PdfArray )
        {
            final java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream ();
            final PdfArray array = ( PdfArray ) contents;
            for ( int i = 0; i < array.size (); i++ )
            {
                // Each entry is resolved against the document; entries that are not dictionaries
                // or have no data are skipped.
                final PdfObject part = array.getResolved ( dictionary.getDocument (), i );
                if ( part instanceof PdfDictionary )
                {
                    final byte[] data = ( ( PdfDictionary ) part ).getData ();
                    if ( data != null )
                    {
                        out.write ( data, 0, data.length );
                        // The line break keeps the last token of one stream from running into the
                        // first token of the next.
                        out.write ( '\n' );
                    }
                }
            }
            return out.toByteArray ();
        }
        return new byte[0];
    }

    void release ()
    {
        dictionary = null;
        mediaBox = null;
    }

    @Override
    public PdfPage2 copy ()
    {
        // The copy wraps a copied dictionary, so it does not compare equal to this page.
        return new PdfPage2 ( dictionary.copy (), index );
    }

    @Override
    public boolean equals ( Object obj )
    {
        // Index is ignored, and hashCode matches this by hashing the dictionary's identity.
        return obj instanceof PdfPage2 && ( ( PdfPage2 ) obj ).dictionary == dictionary;
    }

    @Override
    public int hashCode ()
    {
        return System.identityHashCode ( dictionary );
    }

    @Override
    public boolean equalsString ( String s )
    {
        return false;
    }

    @Override
    public String toString ()
    {
        // Index 0 of object 12 generation 0 gives "page 1 (12 0 R)".
        return "page " + ( index + 1 ) + " (" + objectNumber + " " + generation + " R)";
    }
}
