/*
 * Holds an ordered list of PDF values, built from Java int, float, byte and string arrays or by
 * parsing PDF syntax, and written back as bracketed, space-separated syntax. Elements stay as
 * stored, so a reference is resolved only on request through getResolved with a PdfDocument2.
 * writeTo and writeElement form the write path that PdfDictionary also uses for its values. copy
 * and release walk into nested values.
 */
package seltato;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A PDF array. Elements are kept as they were read: references stay references until they are
 * resolved through the document.
 */
public class PdfArray extends PdfObject implements Iterable<PdfObject>
{
    /**
     * The live backing list: getElements and getItems hand it out directly, so changes made
     * through them act on this array.
     */
    private List<PdfBaseObject> elements;

    public PdfArray ()
    {
        this.elements = new ArrayList<> ();
    }

    public PdfArray ( int[] values )
    {
        this ();
        for ( int value : values )
        {
            elements.add ( new PdfInteger ( value ) );
        }
    }

    public PdfArray ( float[] values )
    {
        this ();
        for ( float value : values )
        {
            // Whole values become integers so they are written without a fraction: 2.0f gives
            // PdfInteger 2, while 2.5f gives PdfReal 2.5. NaN never equals its rint, so it stays a
            // PdfReal.
            elements.add ( value == Math.rint ( value ) ? new PdfInteger ( ( long ) value ) : new PdfReal ( value ) );
        }
    }

    /**
     * An array of hex strings, as used for the file identifier of the trailer.
     */
    public PdfArray ( byte[]... values )
    {
        this ();
        for ( byte[] value : values )
        {
            elements.add ( new PdfHexString ( value ) );
        }
    }

    public PdfArray ( List<? extends PdfBaseObject> values )
    {
        // Copies the incoming list into a new ArrayList, so later changes to the argument do not
        // reach this array; the elements themselves are shared.
        this.elements = new ArrayList<> ( values );
    }

    public void add ( PdfBaseObject value )
    {
        elements.add ( value );
    }

    public void addAll ( PdfBaseObject[] values )
    {
        for ( PdfBaseObject value : values )
        {
            elements.add ( value );
        }
    }

    public void add ( int index, PdfBaseObject value )
    {
        // Shifts later elements one place to the right. The index may equal size to append; an
        // index outside 0..size throws IndexOutOfBoundsException.
        elements.add ( index, value );
    }

    public PdfBaseObject get ( int index )
    {
        return elements.get ( index );
    }

    /**
     * The element at index with one level of references resolved against doc.
     */
    public PdfObject getResolved ( PdfDocument2 doc, int index ) throws java.text.ParseException
    {
        final PdfBaseObject value = elements.get ( index );
        // Only one level is followed, so a reference that resolves to another reference comes back
        // as a reference, unlike PdfDictionary.getObject. With doc null no resolution is tried.
        if ( value instanceof PdfIndirectReference && doc != null )
        {
            return ( ( PdfIndirectReference ) value ).resolve ( doc );
        }
        return ( PdfObject ) value;
    }

    public PdfBaseObject set ( int index, PdfBaseObject value )
    {
        return elements.set ( index, value );
    }

    public PdfBaseObject remove ( int index )
    {
        return elements.remove ( index );
    }

    public boolean remove ( PdfBaseObject value )
    {
        return elements.remove ( value );
    }

    public boolean contains ( PdfBaseObject value )
    {
        return elements.contains ( value );
    }

    public int size ()
    {
        return elements.size ();
    }

    public boolean isEmpty ()
    {
        return elements.isEmpty ();
    }

    public List<PdfBaseObject> getElements ()
    {
        return elements;
    }

    public int getInt ( int index )
    {
        // A non-number element throws ClassCastException and a null element NullPointerException;
        // toIntArray maps both to 0 instead.
        return ( ( PdfNumber ) elements.get ( index ) ).intValue ();
    }

    public float getFloat ( int index )
    {
        return ( float ) ( ( PdfNumber ) elements.get ( index ) ).doubleValue ();
    }

    /**
     * All elements as numbers; an element that is no number counts as 0.
     */
    public float[] toFloatArray ()
    {
        final float[] values = new float[elements.size ()];
        for ( int i = 0; i < values.length; i++ )
        {
            final PdfBaseObject value = elements.get ( i );
            // Example: [1 /X 2.5] gives {1, 0, 2.5}; null elements also give 0.
            values[i] = value instanceof PdfNumber ? ( float ) ( ( PdfNumber ) value ).doubleValue () : 0f;
        }
        return values;
    }

    public int[] toIntArray ()
    {
        final int[] values = new int[elements.size ()];
        for ( int i = 0; i < values.length; i++ )
        {
            final PdfBaseObject value = elements.get ( i );
            values[i] = value instanceof PdfNumber ? ( ( PdfNumber ) value ).intValue () : 0;
        }
        return values;
    }

    /**
     * Iterates the elements as stored; references are not resolved.
     */
    @Override
    public Iterator<PdfObject> iterator ()
    {
        final Iterator<PdfBaseObject> it = elements.iterator ();
        return new Iterator<PdfObject> ()
        {
            @Override
            public boolean hasNext ()
            {
                return it.hasNext ();
            }

            @Override
            public PdfObject next ()
            {
                // Each stored value is cast to PdfObject, so a reference comes back as stored, not
                // as its target.
                return ( PdfObject ) it.next ();
            }

            @Override
            public void remove ()
            {
                it.remove ();
            }
        };
    }

    public List<PdfBaseObject> getItems ()
    {
        return elements;
    }

    /**
     * An array of text strings.
     */
    public static PdfArray fromList ( List<String> values )
    {
        final PdfArray array = new PdfArray ();
        // A null list gives an empty array and a null entry gives an empty string, so the result
        // has one element per list entry.
        if ( values != null )
        {
            for ( String value : values )
            {
                array.add ( new PdfString ( value == null ? "" : value ) );
            }
        }
        return array;
    }

    /**
     * Parses an array written in PDF syntax, such as [/FlateDecode /DCTDecode]. References in it
     * stay unresolved.
     */
    public static PdfArray parse ( byte[] text ) throws java.text.ParseException
    {
        // A throwaway document does the parsing, so references in the text cannot be resolved
        // through it afterwards.
        final PdfBaseObject value = new PdfDocument2 ().parseObject ( text );
        if ( ! ( value instanceof PdfArray ) )
        {
            // ISO-8859-1 maps each byte to one character, so any input bytes can appear in the
            // message.
            throw new java.text.ParseException ( "No PDF array: " + new String ( text, java.nio.charset.StandardCharsets.ISO_8859_1 ), 0 );
        }
        return ( PdfArray ) value;
    }

    /**
     * Drops the elements, releasing nested arrays and dictionaries first.
     */
    void release ()
    {
        if ( elements == null )
        {
            return;
        }
        // Nested objects are released while the list still reaches them; clearing first would
        // leave them untouched.
        releaseAll ( elements );
        elements.clear ();
    }

    @Override
    public void writeTo ( OutputStream out, PdfEncryption crypt ) throws IOException
    {
        out.write ( PdfConstants.ARRAY_START );
        // Spaces go only between elements, so three numbers write as [1 2 3] and an empty array
        // writes [].
        boolean first = true;
        for ( PdfBaseObject element : elements )
        {
            if ( !first )
            {
                out.write ( PdfConstants.SPACE );
            }
            first = false;
            writeElement ( out, crypt, element );
        }
        out.write ( PdfConstants.ARRAY_END );
    }

    /**
     * Writes a nested value inline, or as a reference when it is an indirect object of its own.
     */
    static void writeElement ( OutputStream out, PdfEncryption crypt, PdfBaseObject element ) throws IOException
    {
        if ( element == null )
        {
            // A null element is written as the PDF null object.
            PdfNull.INSTANCE.writeTo ( out, crypt );
        }
        else if ( element instanceof PdfIndirectReference )
        {
            ( ( PdfIndirectReference ) element ).writeTo ( out, crypt );
        }
        else if ( element instanceof PdfObject )
        {
            ( ( PdfObject ) element ).writeTo ( out, crypt );
        }
        else
        {
            // A value that is neither a reference nor a PdfObject is written as a reference to
            // itself through toReference.
            element.toReference ().writeTo ( out, crypt );
        }
    }

    @Override
    public boolean equals ( Object obj )
    {
        return obj instanceof PdfArray && ( ( PdfArray ) obj ).elements.equals ( elements );
    }

    @Override
    public int hashCode ()
    {
        // Equal arrays have equal element lists and so equal sizes, which keeps this consistent
        // with equals.
        return elements.size ();
    }

    @Override
    public String toString ()
    {
        final StringBuilder sb = new StringBuilder ( "[" );
        for ( PdfBaseObject element : elements )
        {
            // A length above 1 means something already follows the opening bracket, so a space
            // goes before the next element.
            if ( sb.length () > 1 )
            {
                sb.append ( ' ' );
            }
            sb.append ( element );
        }
        return sb.append ( ']' ).toString ();
    }

    @Override
    public PdfArray copy ()
    {
        final PdfArray copy = new PdfArray ();
        for ( PdfBaseObject element : elements )
        {
            // Each element is duplicated through its own copy method, so nested arrays and
            // dictionaries are copied too; nulls stay null.
            copy.elements.add ( element == null ? null : element.copy () );
        }
        // The copy keeps this array's object number and generation.
        copy.setObjectNumberAndGeneration ( this.objectNumber, this.generation );
        return copy;
    }
}
