package seltato;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

import org.jetbrains.annotations.Nullable;

/**
 * A PDF dictionary, and a stream when it carries data. The document it belongs to resolves the
 * references among its values. Stream data is kept as it is stored in the file (filtered and, in
 * an encrypted document, encrypted); getData() returns it decoded.
 */
public class PdfDictionary extends PdfObject
{
    private PdfDocument2 document;

    private LinkedHashMap<String, PdfBaseObject> entries;

    /** The stored stream bytes, or null for a plain dictionary. */
    private byte[] streamData;

    /** Set on objects read from an encrypted document; their stream bytes are encrypted. */
    private PdfEncryption crypto;

    /** Position of the object in the file it was read from, or -1. */
    private int offset = -1;

    public PdfDictionary ( PdfDocument2 document )
    {
        this.document = document;
        this.entries = new LinkedHashMap<> ();
    }

    public PdfDocument2 getDocument ()
    {
        return document;
    }

    void setDocument ( PdfDocument2 document )
    {
        this.document = document;
    }

    void setCrypto ( PdfEncryption crypto )
    {
        this.crypto = crypto;
    }

    public int getOffset ()
    {
        return offset;
    }

    void setOffset ( int offset )
    {
        this.offset = offset;
    }

    public Map<String, PdfBaseObject> getEntries ()
    {
        // The live map: changes go straight into the dictionary, and a null put through it is
        // stored rather than removing the key.
        return entries;
    }

    public Map<String, PdfBaseObject> getMap ()
    {
        return entries;
    }

    /**
     * The keys in the order they were put.
     */
    public List<String> getKeys ()
    {
        // A copy, so the dictionary may be changed while the list is walked.
        return new ArrayList<> ( entries.keySet () );
    }

    public java.util.Set<String> keySet ()
    {
        return entries.keySet ();
    }

    /**
     * A deep copy, or null for null.
     */
    public static PdfDictionary copyOf ( PdfDictionary source )
    {
        return source == null ? null : source.copy ();
    }

    public int size ()
    {
        return entries.size ();
    }

    public boolean isEmpty ()
    {
        return entries.isEmpty ();
    }

    public boolean containsKey ( String key )
    {
        return entries.containsKey ( key );
    }

    public boolean hasKey ( String key )
    {
        return entries.containsKey ( key );
    }

    /**
     * A null value removes the key, since PDF treats a null entry as absent.
     */
    public PdfDictionary put ( String key, PdfBaseObject value )
    {
        if ( value == null )
        {
            entries.remove ( key );
        }
        else
        {
            entries.put ( key, value );
        }
        return this;
    }

    public PdfDictionary put ( String key, String name )
    {
        return put ( key, new PdfName ( name, true ) );
    }

    public PdfDictionary put ( String key, int value )
    {
        return put ( key, new PdfInteger ( value ) );
    }

    public PdfDictionary put ( String key, float value )
    {
        return put ( key, new PdfReal ( value ) );
    }

    public PdfDictionary put ( String key, boolean value )
    {
        return put ( key, PdfBoolean.valueOf ( value ) );
    }

    public PdfBaseObject remove ( String key )
    {
        return entries.remove ( key );
    }

    /**
     * The value as stored, a reference is not resolved.
     */
    public PdfBaseObject get ( String key )
    {
        return entries.get ( key );
    }

    public PdfBaseObject getEntry ( String key )
    {
        return entries.get ( key );
    }

    /**
     * True when the value of key is a reference to an indirect object.
     */
    public boolean isIndirect ( String key )
    {
        return entries.get ( key ) instanceof PdfIndirectReference;
    }

    /** A reference to this dictionary, by its object number and generation. */
    public PdfIndirectReference getIndirectReference ()
    {
        return toReference ();
    }

    @Nullable
    public PdfIndirectReference getIndirectReference ( String key )
    {
        final PdfBaseObject value = entries.get ( key );
        return value instanceof PdfIndirectReference ? ( PdfIndirectReference ) value : null;
    }

    /**
     * The value with references resolved against the document, following a chain of references.
     */
    @Nullable
    public PdfObject getObject ( String key ) throws ParseException
    {
        PdfBaseObject value = entries.get ( key );
        int depth = 0;
        // At most 32 steps, so a reference cycle cannot loop forever. Without a document the value
        // stays unresolved.
        while ( value instanceof PdfIndirectReference && document != null && depth++ < 32 )
        {
            value = ( ( PdfIndirectReference ) value ).resolve ( document );
        }
        return ( PdfObject ) value;
    }

    public PdfObject getResolved ( String key ) throws ParseException
    {
        return getObject ( key );
    }

    public PdfObject resolve ( String key ) throws ParseException
    {
        return getObject ( key );
    }

    public PdfObject lookup ( String key ) throws ParseException
    {
        return getObject ( key );
    }

    /**
     * The resolved value when it is a targetType, else null.
     */
    @Nullable
    public <T extends PdfBaseObject> T getAs ( String key, Class<T> targetType ) throws ParseException
    {
        final PdfObject value = getObject ( key );
        // Null both when the key is missing and when the value has another type.
        return targetType.isInstance ( value ) ? targetType.cast ( value ) : null;
    }

    @Nullable
    public <T extends PdfBaseObject> T getTyped ( String key, Class<T> targetType ) throws ParseException
    {
        return getAs ( key, targetType );
    }

    @Nullable
    public PdfDictionary getDictionary ( String key ) throws ParseException
    {
        return getAs ( key, PdfDictionary.class );
    }

    @Nullable
    public PdfArray getArray ( String key ) throws ParseException
    {
        return getAs ( key, PdfArray.class );
    }

    @Nullable
    public String getNameValue ( String key ) throws ParseException
    {
        final PdfName name = getAs ( key, PdfName.class );
        return name == null ? null : name.getName ();
    }

    public int getInt ( String key, int defaultValue ) throws ParseException
    {
        final PdfNumber number = getAs ( key, PdfNumber.class );
        // A missing value, or one that is not a number, gives defaultValue.
        return number == null ? defaultValue : number.intValue ();
    }

    /**
     * The name of the object: its /Name entry (as older font dictionaries have), else its object
     * number.
     */
    public String getLabel ()
    {
        final PdfBaseObject name = entries.get ( "Name" );
        if ( name instanceof PdfName )
        {
            return ( ( PdfName ) name ).getName ();
        }
        // Object 12 without /Name gives "obj12".
        return "obj" + getObjectNumber ();
    }

    /**
     * True when /Type is the given name (without slash).
     */
    public boolean isType ( String type )
    {
        final PdfBaseObject value = entries.get ( "Type" );
        return value instanceof PdfName && ( ( PdfName ) value ).equalsString ( type );
    }

    public boolean isStream ()
    {
        // Zero-length data still makes a stream.
        return streamData != null;
    }

    /**
     * The stream bytes as stored in the file.
     */
    public byte[] getRawData ()
    {
        return streamData;
    }

    void setRawData ( byte[] data )
    {
        this.streamData = data;
    }

    /**
     * The stream data decrypted and decoded through its filters; null for a plain dictionary.
     */
    public byte[] getData () throws ParseException
    {
        if ( streamData == null )
        {
            return null;
        }
        byte[] data = streamData;
        // Cross-reference streams are never encrypted in PDF, so their bytes are decoded as they
        // stand. Every other stream is decrypted before any filter runs, because the filters apply
        // to the plain bytes.
        if ( crypto != null && !isType ( "XRef" ) )
        {
            try
            {
                data = crypto.decryptData ( data, getObjectNumber (), getGeneration () );
            }
            catch ( ParseException2 e )
            {
                throw new ParseException ( "Cannot decrypt stream of object " + getObjectNumber () + ": "
                        + e.getMessage (), 0 );
            }
        }
        final List<String> filters = new ArrayList<> ();
        final List<PdfDictionary> params = new ArrayList<> ();
        final PdfObject filter = getObject ( "Filter" );
        final PdfObject decodeParms = getObject ( "DecodeParms" );
        if ( filter instanceof PdfName )
        {
            filters.add ( ( ( PdfName ) filter ).getName () );
            // With a single filter, DecodeParms is used only when it is a dictionary.
            params.add ( decodeParms instanceof PdfDictionary ? ( PdfDictionary ) decodeParms : null );
        }
        else if ( filter instanceof PdfArray )
        {
            final PdfArray filterArray = ( PdfArray ) filter;
            for ( int i = 0; i < filterArray.size (); i++ )
            {
                filters.add ( ( ( PdfName ) filterArray.getResolved ( document, i ) ).getName () );
                PdfDictionary param = null;
                // DecodeParms pairs with Filter by index. A missing or shorter array, or an entry
                // that is no dictionary, gives that filter null parameters.
                if ( decodeParms instanceof PdfArray && i < ( ( PdfArray ) decodeParms ).size () )
                {
                    final PdfObject p = ( ( PdfArray ) decodeParms ).getResolved ( document, i );
                    param = p instanceof PdfDictionary ? ( PdfDictionary ) p : null;
                }
                params.add ( param );
            }
        }
        for ( int i = 0; i < filters.size (); i++ )
        {
            final String name = filters.get ( i );
            // image codecs are left to the image readers
            if ( "DCTDecode".equals ( name ) || "JPXDecode".equals ( name ) || "JBIG2Decode".equals ( name ) )
            {
                // An image codec ends the chain. The bytes returned are still in that encoding,
                // and any filters listed after it are not applied.
                break;
            }
            if ( "Crypt".equals ( name ) )
            {
                // Decryption was already done above, so the Crypt filter passes the data through.
                continue;
            }
            data = FilterDecoder.decode ( data, name, params.get ( i ) );
        }
        return data;
    }

    public byte[] getStreamBytes () throws ParseException
    {
        return getData ();
    }

    /**
     * The decoded stream data, or an empty array for a dictionary without data.
     */
    public byte[] getBytes () throws ParseException
    {
        final byte[] data = getData ();
        // Never null, so callers need no check.
        return data == null ? new byte[0] : data;
    }

    public void setStreamData ( byte[] data, boolean compress ) throws ParseException
    {
        setStream ( data, compress );
    }

    /**
     * The zero-based index of the page this annotation is on: the page named by /P, else the page
     * whose Annots list it; -1 when none is found.
     */
    public int getPageNumber () throws ParseException
    {
        if ( document == null )
        {
            return -1;
        }
        final PdfBaseObject page = entries.get ( "P" );
        if ( page instanceof PdfIndirectReference )
        {
            final List<PdfPage2> pages = document.getPages ();
            for ( int i = 0; i < pages.size (); i++ )
            {
                // Pages are matched by object number only. A /P that is no reference falls through
                // to the Annots search.
                if ( pages.get ( i ).getObjectNumber () == page.getObjectNumber () )
                {
                    return i;
                }
            }
        }
        return findPageNumber ();
    }

    /**
     * The zero-based index of the page whose Annots refer to this object, or -1.
     */
    public int findPageNumber () throws ParseException
    {
        // With object number 0 there is no number to match against the Annots entries.
        if ( document == null || getObjectNumber () == 0 )
        {
            return -1;
        }
        final List<PdfPage2> pages = document.getPages ();
        for ( int i = 0; i < pages.size (); i++ )
        {
            final PdfArray annots = pages.get ( i ).getDictionary ().getAs ( "Annots", PdfArray.class );
            if ( annots == null )
            {
                continue;
            }
            for ( PdfBaseObject annot : annots.getElements () )
            {
                if ( annot != null && annot.getObjectNumber () == getObjectNumber () )
                {
                    return i;
                }
            }
        }
        return -1;
    }

    public byte[] getStreamData () throws ParseException
    {
        return getData ();
    }

    /**
     * Replaces the stream with uncompressed data; filters of the old data are dropped.
     */
    public void setData ( byte[] data )
    {
        this.streamData = data;
        // The new bytes are plain, so the old crypto must no longer decrypt them when they are
        // read or written.
        this.crypto = null;
        entries.remove ( "Filter" );
        entries.remove ( "DecodeParms" );
        entries.remove ( "DL" );
        // data must not be null: its length becomes the Length entry.
        entries.put ( "Length", new PdfInteger ( data.length ) );
    }

    /** Replaces the stream with uncompressed data, as {@link #setData(byte[])}. */
    public void setStream ( byte[] data )
    {
        setData ( data );
    }

    /**
     * Replaces the stream; with compress the data is stored FlateDecode compressed.
     */
    public void setStream ( byte[] data, boolean compress ) throws ParseException
    {
        if ( !compress )
        {
            setData ( data );
            return;
        }
        final ByteArrayOutputStream out = new ByteArrayOutputStream ();
        try ( DeflaterOutputStream deflater = new DeflaterOutputStream ( out, new Deflater ( Deflater.BEST_COMPRESSION ) ) )
        {
            deflater.write ( data );
        }
        catch ( IOException e )
        {
            throw new ParseException ( "Cannot compress stream data: " + e.getMessage (), 0 );
        }
        setData ( out.toByteArray () );
        // Filter must be put after setData, which removes it.
        entries.put ( "Filter", PdfName.FLATE_DECODE );
    }

    /**
     * Drops entries and data, releasing nested arrays and dictionaries first.
     */
    void release ()
    {
        if ( entries == null )
        {
            return;
        }
        // Nested values are released before the map is cleared, since afterwards they can no
        // longer be reached.
        releaseAll ( entries.values () );
        entries.clear ();
        streamData = null;
    }

    @Override
    public void writeTo ( OutputStream out, PdfEncryption crypt ) throws IOException
    {
        byte[] data = streamData;
        if ( data != null )
        {
            // There are three cases. Bytes already encrypted for this same target are written
            // unchanged. Bytes encrypted by another document are decrypted and, when the target
            // encrypts, encrypted again. Plain bytes are encrypted when the target asks for it.
            // The key depends on this object's own number and generation, so the object must carry
            // the number it is written under.
            if ( crypto != null && crypto != crypt )
            {
                // read from an encrypted file and written elsewhere: store it decrypted first
                try
                {
                    data = crypto.decryptData ( data, getObjectNumber (), getGeneration () );
                }
                catch ( ParseException | ParseException2 e )
                {
                    throw new PdfEncryptException ( "Cannot decrypt stream of object " + getObjectNumber (), e );
                }
                if ( crypt != null )
                {
                    data = encryptStream ( crypt, data );
                }
            }
            else if ( crypto == null && crypt != null )
            {
                data = encryptStream ( crypt, data );
            }
            // Length is set to the bytes actually written, because encryption can change their
            // size. The new value stays in this dictionary's entries.
            entries.put ( "Length", new PdfInteger ( data.length ) );
        }
        out.write ( PdfConstants.DICTIONARY_START );
        for ( Map.Entry<String, PdfBaseObject> entry : entries.entrySet () )
        {
            out.write ( PdfConstants.NAME_PREFIX );
            out.write ( entry.getKey ().getBytes ( StandardCharsets.UTF_8 ) );
            out.write ( PdfConstants.SPACE );
            PdfArray.writeElement ( out, crypt, entry.getValue () );
            out.write ( PdfConstants.NEWLINE );
        }
        out.write ( PdfConstants.DICTIONARY_END );
        if ( data != null )
        {
            out.write ( PdfConstants.NEWLINE );
            out.write ( PdfConstants.STREAM_START );
            out.write ( data );
            out.write ( PdfConstants.STREAM_END );
        }
    }

    private byte[] encryptStream ( PdfEncryption crypt, byte[] data ) throws IOException
    {
        try
        {
            return crypt.encryptData ( data, getObjectNumber (), getGeneration (), false );
        }
        catch ( ParseException | ParseException2 e )
        {
            throw new PdfEncryptException ( "Cannot encrypt stream of object " + getObjectNumber (), e );
        }
    }

    @Override
    public boolean equals ( Object obj )
    {
        // Identity equality: two dictionaries with the same entries are different objects. The
        // seen sets of PdfDocument2 rely on this, together with its object cache, to detect
        // cycles.
        return this == obj;
    }

    @Override
    public int hashCode ()
    {
        return System.identityHashCode ( this );
    }

    @Override
    public String toString ()
    {
        final StringBuilder sb = new StringBuilder ( "<<" );
        for ( Map.Entry<String, PdfBaseObject> entry : entries.entrySet () )
        {
            sb.append ( '/' ).append ( entry.getKey () ).append ( ' ' ).append ( entry.getValue () ).append ( ' ' );
        }
        sb.append ( ">>" );
        if ( streamData != null )
        {
            sb.append ( " stream[" ).append ( streamData.length ).append ( ']' );
        }
        return sb.toString ();
    }

    /**
     * A deep copy of the entries and data, with the same object number and document.
     */
    @Override
    public PdfDictionary copy ()
    {
        // The copy keeps the object number and the crypto, so stream bytes copied from an
        // encrypted file stay encrypted and decrypt with the same key. Null values stay null.
        final PdfDictionary copy = new PdfDictionary ( document );
        for ( Map.Entry<String, PdfBaseObject> entry : entries.entrySet () )
        {
            copy.entries.put ( entry.getKey (), entry.getValue () == null ? null : entry.getValue ().copy () );
        }
        copy.streamData = streamData == null ? null : streamData.clone ();
        copy.crypto = crypto;
        copy.offset = offset;
        copy.setObjectNumberAndGeneration ( this.objectNumber, this.generation );
        return copy;
    }
}
