/*
 * Holds a PDF file in memory, reads its cross-reference data and objects on demand, and writes
 * changes either as a whole new file or as incremental updates, including signature and timestamp
 * placeholders. Construction follows startxref and the Prev chain of cross-reference sections, or
 * scans the file for "n g obj" headers when that fails. getObject then parses each object from its
 * offset or from an object stream through the inner PdfLexer and caches it. Page, form field,
 * signature and DSS queries walk the catalog reached through getRoot. The signing methods register
 * changes with a PdfDocument update, write it, locate the Contents placeholder and keep the new
 * file in prepared, and parseSignedContent must then be called on the same instance to fill the
 * placeholder; toByteArray and getRawBytes return prepared once it is set.
 */
package seltato;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * A PDF file: its bytes, the merged cross-reference table and the objects read from it. Objects
 * are parsed when first asked for and kept, so changes made to them can be written as an
 * incremental update. A document created empty collects new objects and writes a whole file.
 */
public class PdfDocument2
{
    /**
     * Caps both the reference chains followed by resolve and the nesting depth of the page and
     * field trees, so a cycle or a very deep tree in a damaged file ends the walk instead of
     * overflowing the stack.
     */
    private static final int MAX_REFERENCE_DEPTH = 64;

    /**
     * The version line is followed by a comment line of non-ASCII characters; encoding as
     * ISO-8859-1 turns each character into one byte above 127, which marks the file as binary.
     */
    private static final byte[] HEADER = "%PDF-1.7\n%\u00e2\u00e3\u00cf\u00d3\n".getBytes ( StandardCharsets.ISO_8859_1 );

    /** The file as read; empty for a new document. */
    byte[] data;

    /**
     * Entries merged from all cross-reference sections of the file, which getObject consults for
     * each object's offset or object stream; the sections themselves are kept for getObjectTable.
     */
    XrefTable objectTable;

    /** Offsets of the cross-reference sections, newest first. */
    List<Integer> xrefOffsets;

    /**
     * Cache keyed by object number, holding objects parsed from the file and the objects that
     * storeObject puts into a read document; getObject looks here first.
     */
    private final Map<Integer, PdfObject> objects = new HashMap<> ();

    /** Objects added to a new document, by object number. */
    private final TreeMap<Integer, PdfObject> newObjects = new TreeMap<> ();

    private PdfDictionary trailer;

    /**
     * Set only after the Encrypt dictionary was read; each PdfLexer copies it when created, so a
     * lexer made before that point decrypts nothing.
     */
    private PdfEncryption encryption;

    /**
     * Number handed out next by storeObject; it starts from the larger of the table size and the
     * trailer Size and is raised past any number that is stored.
     */
    private int nextObjectNumber = 1;

    /**
     * Shared by getLabel, setName and setLabel.
     */
    private String label;

    /**
     * Built on the first getPages call and dropped by storeObject and reset, so the next call
     * walks the page tree again.
     */
    private List<PdfPage2> pages;

    public PdfDocument2 ()
    {
        // With no bytes, storeObject puts objects into newObjects, and toByteArray writes a whole
        // file from them.
        this.data = new byte[0];
        this.objectTable = new XrefTable ();
        this.xrefOffsets = new ArrayList<> ();
        this.trailer = new PdfDictionary ( this );
    }

    public PdfDocument2 ( byte[] data ) throws ParseException, PdfException
    {
        this ( data, null );
    }

    /**
     * The whole stream is read into one array before parsing, because every offset in the
     * cross-reference data points into that single array.
     */
    public PdfDocument2 ( InputStream in ) throws ParseException, PdfException, IOException
    {
        this ( StreamUtils.readBytes ( in ) );
    }

    /**
     * Reads the file; password opens an encrypted one (null or empty tries the empty user
     * password).
     */
    public PdfDocument2 ( byte[] data, String password ) throws ParseException, PdfException
    {
        // Null or zero-length input fails before any parsing, with error position 0.
        if ( data == null || data.length == 0 )
        {
            throw new PdfException ( "The PDF document is empty.", 0 );
        }
        this.data = data;
        this.objectTable = new XrefTable ();
        this.xrefOffsets = new ArrayList<> ();
        // The "%PDF-" marker may stand anywhere in the first 1024 bytes, not only at offset 0, so
        // a few bytes before the header are accepted.
        if ( indexOf ( data, "%PDF-".getBytes ( StandardCharsets.US_ASCII ), 0, Math.min ( data.length, 1024 ) ) < 0 )
        {
            throw new PdfException ( "The data is not a PDF document: the header is missing.", 0 );
        }
        // A ParseException or runtime error while following the cross-reference chain, such as an
        // offset that lands on garbage, discards everything read so far and rebuilds the table by
        // scanning.
        try
        {
            readXref ();
        }
        catch ( ParseException | RuntimeException e )
        {
            Logger.logWarning ( "Cannot read the cross-reference table (" + e.getMessage ()
                    + "), rebuilding it from the objects of the file." );
            // These clears drop the partial sections and the objects parsed against the bad table,
            // so rebuildXref starts from nothing.
            objectTable.clear ();
            xrefOffsets.clear ();
            objects.clear ();
            rebuildXref ();
        }
        // The trailer is taken from objectTable.getXref(); whether it was read or rebuilt, a
        // trailer without Root rejects the file.
        this.trailer = objectTable.getXref ().getTrailer ();
        if ( trailer == null || !trailer.containsKey ( "Root" ) )
        {
            throw new PdfException ( "The PDF document has no catalog (Root).", 0 );
        }
        // Example: a table of 40 entries and a Size of 42 give 42, so new objects are numbered
        // from 42 on and do not reuse a number of the file.
        nextObjectNumber = Math.max ( objectTable.size (), trailer.getInt ( "Size", 0 ) );
        final PdfDictionary encrypt = trailer.getAs ( "Encrypt", PdfDictionary.class );
        if ( encrypt != null )
        {
            // The encryption is set up while this.encryption is still null, so any objects it
            // reads through this document go into the cache without decryption.
            final PdfEncryption crypt = new PdfEncryption ( this, encrypt, password );
            // objects read while the encryption was set up are read again with it
            objects.clear ();
            // Set after the clear, so every lexer made from now on copies it and objects are read
            // again with decryption.
            this.encryption = crypt;
        }
    }

    // ---------------------------------------------------------------- reading

    private void readXref () throws ParseException
    {
        // Searching backward from the end finds the last startxref, which points to the newest
        // section; a lexer placed just past the keyword reads the offset.
        final byte[] marker = "startxref".getBytes ( StandardCharsets.US_ASCII );
        final int pos = lastIndexOf ( data, marker, data.length );
        if ( pos < 0 )
        {
            throw new ParseException ( "startxref not found", data.length );
        }
        final PdfLexer lexer = new PdfLexer ( pos + marker.length );
        int xrefPos = ( int ) lexer.readLong ();
        // Offsets already read; a Prev chain that loops back, for example a section whose Prev
        // names itself, ends the loop instead of running forever.
        final Set<Integer> visited = new HashSet<> ();
        while ( xrefPos >= 0 && visited.add ( xrefPos ) )
        {
            // An offset past the end of the file throws, which sends the constructor to
            // rebuildXref.
            if ( xrefPos >= data.length )
            {
                throw new ParseException ( "Cross-reference offset beyond end of file", xrefPos );
            }
            // Appended in visiting order, so the list runs newest first; its size drives
            // countIncrementalUpdates.
            xrefOffsets.add ( xrefPos );
            final PdfDictionary sectionTrailer = readXrefSection ( xrefPos );
            objectTable.addSection ( new PdfXrefSection ( xrefPos, sectionTrailer ) );
            // Only a numeric Prev continues the chain; a missing or non-numeric Prev sets xrefPos
            // to -1 and ends the loop after this section.
            final PdfObject prev = sectionTrailer.get ( "Prev" ) instanceof PdfNumber
                    ? ( PdfObject ) sectionTrailer.get ( "Prev" ) : null;
            xrefPos = prev == null ? -1 : ( ( PdfNumber ) prev ).intValue ();
        }
    }

    /**
     * Reads a cross-reference table with its trailer, or a cross-reference stream, at pos.
     */
    private PdfDictionary readXrefSection ( int pos ) throws ParseException
    {
        // Whitespace before the keyword is skipped; anything other than "xref" at that point is
        // taken as a cross-reference stream object.
        final PdfLexer lexer = new PdfLexer ( pos );
        lexer.skipWhitespace ();
        if ( lexer.startsWith ( "xref" ) )
        {
            lexer.pos += 4;
            // Each subsection starts with a first object number and a count, e.g. "0 6" covers
            // objects 0 to 5; subsections repeat until the trailer keyword.
            while ( true )
            {
                lexer.skipWhitespace ();
                if ( lexer.startsWith ( "trailer" ) )
                {
                    lexer.pos += 7;
                    break;
                }
                final int start = ( int ) lexer.readLong ();
                final int count = ( int ) lexer.readLong ();
                for ( int i = 0; i < count; i++ )
                {
                    // Each entry is "offset generation n|f"; the leading zeros of the fixed-width
                    // fields parse as ordinary numbers, e.g. "0000000017" gives 17.
                    final long offset = lexer.readLong ();
                    final int generation = ( int ) lexer.readLong ();
                    lexer.skipWhitespace ();
                    // The type letter is read as one raw byte; 'n' marks an object in use at the
                    // offset, and any other letter is stored as free.
                    final byte kind = data[lexer.pos++];
                    final int number = start + i;
                    // Object 0 heads the free list, so a table that marks it in use is ignored for
                    // that entry rather than making 0 a readable object.
                    if ( number == 0 && kind == 'n' )
                    {
                        continue;
                    }
                    objectTable.putIfAbsent ( number,
                            new XrefEntry ( kind == 'n' ? XrefEntry.IN_USE : XrefEntry.FREE, offset, generation ) );
                }
            }
            // The trailer is read with object number 0, so its strings are not tied to an indirect
            // object.
            final PdfBaseObject value = lexer.readObject ( 0, 0 );
            if ( ! ( value instanceof PdfDictionary ) )
            {
                throw new ParseException ( "Trailer is no dictionary", lexer.pos );
            }
            final PdfDictionary sectionTrailer = ( PdfDictionary ) value;
            // a hybrid file also lists its compressed objects in a cross-reference stream
            if ( sectionTrailer.get ( "XRefStm" ) instanceof PdfNumber )
            {
                // Entries of the stream are merged into the same table, but the classic trailer,
                // not the stream dictionary, is returned as this section's trailer.
                readXrefStream ( ( ( PdfNumber ) sectionTrailer.get ( "XRefStm" ) ).intValue () );
            }
            return sectionTrailer;
        }
        return readXrefStream ( pos );
    }

    private PdfDictionary readXrefStream ( int pos ) throws ParseException
    {
        // An expected number of -1 accepts any object number, since the number of the
        // cross-reference stream is not known from the offset.
        final PdfObject object = readIndirectObject ( pos, -1 );
        if ( ! ( object instanceof PdfDictionary ) || ! ( ( PdfDictionary ) object ).isType ( "XRef" ) )
        {
            throw new ParseException ( "No cross-reference stream at " + pos, pos );
        }
        final PdfDictionary stream = ( PdfDictionary ) object;
        // W gives the byte width of each of the three fields of a row; e.g. W [1 2 1] makes rows
        // of 4 bytes.
        final int[] widths = ( ( PdfArray ) stream.getObject ( "W" ) ).toIntArray ();
        final int size = stream.getInt ( "Size", 0 );
        // Without Index the stream covers objects 0 to Size-1 in one run.
        int[] index = new int[] { 0, size };
        if ( stream.getObject ( "Index" ) instanceof PdfArray )
        {
            index = ( ( PdfArray ) stream.getObject ( "Index" ) ).toIntArray ();
        }
        final byte[] table = stream.getData ();
        final int rowLength = widths[0] + widths[1] + widths[2];
        int p = 0;
        // Index holds pairs of first number and count, read from consecutive rows; e.g. [0 3 10 2]
        // covers objects 0, 1, 2, 10 and 11.
        for ( int s = 0; s + 1 < index.length; s += 2 )
        {
            // The inner loop also stops when the data holds fewer rows than the counts promise, so
            // a short stream is not read past its end.
            for ( int i = 0; i < index[s + 1] && p + rowLength <= table.length; i++ )
            {
                // A zero-width type field makes every row type 1, an object at a file offset, as
                // the PDF standard defines.
                final long type = widths[0] == 0 ? 1 : readField ( table, p, widths[0] );
                final long field2 = readField ( table, p + widths[0], widths[1] );
                final long field3 = readField ( table, p + widths[0] + widths[1], widths[2] );
                p += rowLength;
                // Types 0, 1 and 2 are kept; a higher type is skipped, but its row is still
                // consumed because p was advanced first.
                if ( type > 2 )
                {
                    continue;
                }
                // The second and third fields are stored as they stand; for type 2 rows the
                // standard puts the object stream number in the second and the index in the third.
                objectTable.putIfAbsent ( index[s] + i, new XrefEntry ( ( int ) type, field2, ( int ) field3 ) );
            }
        }
        return stream;
    }

    /**
     * Reads an unsigned big-endian number: width 2 over the bytes 0x01 0x2C gives 256 + 44 = 300,
     * and width 0 gives 0.
     */
    private static long readField ( byte[] table, int pos, int width )
    {
        long value = 0;
        for ( int i = 0; i < width; i++ )
        {
            value = ( value << 8 ) | ( table[pos + i] & 0xFF );
        }
        return value;
    }

    /**
     * Builds the table by finding every "n g obj" of the file, for files whose cross-reference
     * data is damaged. The last trailer dictionary, or else the last catalog, makes the trailer.
     */
    private void rebuildXref () throws ParseException
    {
        PdfDictionary lastTrailer = null;
        int lastCatalog = -1;
        final byte[] obj = "obj".getBytes ( StandardCharsets.US_ASCII );
        int pos = 0;
        // Every "obj" in the file is a candidate, the tail of "endobj" included; findObjectStart
        // rejects those not preceded by two numbers.
        while ( ( pos = indexOf ( data, obj, pos, data.length ) ) >= 0 )
        {
            final int start = findObjectStart ( pos );
            if ( start >= 0 )
            {
                // Number and generation are read from the header start, and that start is stored
                // as the offset, just as a regular table entry would give it.
                final PdfLexer lexer = new PdfLexer ( start );
                final int number = ( int ) lexer.readLong ();
                final int generation = ( int ) lexer.readLong ();
                objectTable.put ( number, new XrefEntry ( XrefEntry.IN_USE, start, generation ) );
                // A catalog is recognized by a plain byte search for "/Catalog" within 400 bytes
                // after the header, without parsing the object.
                final int typePos = indexOf ( data, "/Catalog".getBytes ( StandardCharsets.US_ASCII ), pos,
                        Math.min ( data.length, pos + 400 ) );
                if ( typePos >= 0 )
                {
                    // Each hit overwrites the last, so the catalog found last in the file becomes
                    // Root when the trailer names none.
                    lastCatalog = number;
                }
            }
            // Stepping past the keyword lets the search continue after this occurrence.
            pos += obj.length;
        }
        final byte[] trailerMarker = "trailer".getBytes ( StandardCharsets.US_ASCII );
        // Only the last "trailer" keyword of the file is parsed; if no dictionary follows it, an
        // empty trailer is made below.
        pos = lastIndexOf ( data, trailerMarker, data.length );
        if ( pos >= 0 )
        {
            final PdfLexer lexer = new PdfLexer ( pos + trailerMarker.length );
            final PdfBaseObject value = lexer.readObject ( 0, 0 );
            if ( value instanceof PdfDictionary )
            {
                lastTrailer = ( PdfDictionary ) value;
            }
        }
        if ( lastTrailer == null )
        {
            lastTrailer = new PdfDictionary ( this );
        }
        // The test lastCatalog > 0 excludes the start value -1 and object 0.
        if ( !lastTrailer.containsKey ( "Root" ) && lastCatalog > 0 )
        {
            lastTrailer.put ( "Root", new PdfIndirectReference ( lastCatalog ) );
        }
        // Prev is removed because its offset comes from the damaged data, and a rebuilt table
        // follows no chain of sections.
        lastTrailer.remove ( "Prev" );
        // One section with offset -1 stands for the whole rebuilt table, so xrefOffsets gets one
        // entry and countIncrementalUpdates gives 0.
        objectTable.addSection ( new PdfXrefSection ( -1, lastTrailer ) );
        xrefOffsets.add ( -1 );
    }

    /** The start of "n g obj" ending at objPos, or -1. */
    private int findObjectStart ( int objPos )
    {
        // Walks backward from the byte before "obj", skipping whitespace and then digits, twice;
        // for "12 0 obj" it passes the space, "0", the space and "12", and returns the position of
        // "1".
        int p = objPos - 1;
        int numbers = 0;
        while ( numbers < 2 )
        {
            while ( p >= 0 && isWhitespace ( data[p] ) )
            {
                p--;
            }
            final int end = p;
            while ( p >= 0 && data[p] >= '0' && data[p] <= '9' )
            {
                p--;
            }
            // No digit where a number must stand, such as the "d" of "endobj", means this is no
            // object header.
            if ( p == end )
            {
                return -1;
            }
            numbers++;
        }
        // The byte before the first number must be whitespace, a delimiter or the start of the
        // file, so that "x12 0 obj" inside other text is not taken.
        if ( p >= 0 && !isWhitespace ( data[p] ) && !isDelimiter ( data[p] ) )
        {
            return -1;
        }
        return p + 1;
    }

    /**
     * The object with the given number, or null when it does not exist. Objects are read once and
     * kept.
     */
    public PdfObject getObject ( int objectNumber ) throws ParseException
    {
        // Lookup order: the cache of read and stored objects, then the objects of a new document,
        // then the cross-reference table.
        PdfObject object = objects.get ( objectNumber );
        if ( object != null )
        {
            return object;
        }
        object = newObjects.get ( objectNumber );
        if ( object != null )
        {
            return object;
        }
        final XrefEntry entry = objectTable.get ( objectNumber );
        // Unknown numbers and free entries give null rather than an error, so a dangling reference
        // reads as a missing object.
        if ( entry == null || !entry.isInUse () )
        {
            return null;
        }
        if ( entry.isCompressed () )
        {
            object = readFromObjectStream ( objectNumber, entry );
        }
        else
        {
            // Passing the expected number makes a stale offset that lands on another object throw,
            // instead of returning the wrong object.
            object = readIndirectObject ( ( int ) entry.getOffset (), objectNumber );
        }
        // Null, which an object stream that does not list the number gives, is not cached, so a
        // later call searches again.
        if ( object != null )
        {
            objects.put ( objectNumber, object );
        }
        return object;
    }

    public PdfObject getObject ( PdfIndirectReference reference ) throws ParseException
    {
        return reference == null ? null : getObject ( reference.getObjectNumber () );
    }

    /**
     * Follows references until a direct value is reached.
     */
    public PdfObject resolve ( PdfBaseObject value ) throws ParseException
    {
        // Each hop is one getObject call; e.g. a reference to 5 whose object is itself a reference
        // to 7 takes two hops; no more than 64 hops are made.
        int depth = 0;
        while ( value instanceof PdfIndirectReference && depth++ < MAX_REFERENCE_DEPTH )
        {
            value = getObject ( value.getObjectNumber () );
        }
        return ( PdfObject ) value;
    }

    private PdfObject readIndirectObject ( int pos, int expectedNumber ) throws ParseException
    {
        // Offsets outside the data throw; during construction this leads to rebuildXref.
        if ( pos < 0 || pos >= data.length )
        {
            throw new ParseException ( "Object offset " + pos + " is outside the file", pos );
        }
        final PdfLexer lexer = new PdfLexer ( pos );
        final int number = ( int ) lexer.readLong ();
        final int generation = ( int ) lexer.readLong ();
        lexer.expectKeyword ( "obj" );
        if ( expectedNumber >= 0 && number != expectedNumber )
        {
            throw new ParseException ( "Found object " + number + " where object " + expectedNumber
                    + " was expected", pos );
        }
        final PdfBaseObject value = lexer.readObject ( number, generation );
        // A value that is not a PdfObject is replaced by a fresh null object, so the object number
        // can always be set on the result.
        final PdfObject object = value instanceof PdfObject ? ( PdfObject ) value : PdfNull.INSTANCE.copy ();
        object.setObjectNumberAndGeneration ( number, generation );
        // Only dictionaries can carry stream data; the recorded offset is that of the "n g obj"
        // header.
        if ( object instanceof PdfDictionary )
        {
            ( ( PdfDictionary ) object ).setOffset ( pos );
            lexer.readStreamIfPresent ( ( PdfDictionary ) object );
        }
        return object;
    }

    private PdfObject readFromObjectStream ( int objectNumber, XrefEntry entry ) throws ParseException
    {
        // The object stream is fetched through getObject, so it is parsed once and served from the
        // cache for every object it holds.
        final PdfObject streamObject = getObject ( entry.getStreamNumber () );
        if ( ! ( streamObject instanceof PdfDictionary ) )
        {
            throw new ParseException ( "Object stream " + entry.getStreamNumber () + " not found", 0 );
        }
        final PdfDictionary stream = ( PdfDictionary ) streamObject;
        final int count = stream.getInt ( "N", 0 );
        final int first = stream.getInt ( "First", 0 );
        final byte[] content = stream.getData ();
        // The stream data begins with N pairs of object number and offset, where each offset is
        // relative to First; with N 2, First 12 and the header "5 0 6 20", object 6 starts at byte
        // 32.
        final PdfDocument2.PdfLexer header = new PdfLexer ( content, 0 );
        for ( int i = 0; i < count; i++ )
        {
            final int number = ( int ) header.readLong ();
            final int offset = ( int ) header.readLong ();
            // Pairs are read in order until the number matches; a number not among the N pairs
            // gives null.
            if ( number == objectNumber )
            {
                // objects inside an object stream are not encrypted on their own
                final PdfLexer lexer = new PdfLexer ( content, first + offset );
                lexer.crypt = null;
                final PdfBaseObject value = lexer.readObject ( 0, 0 );
                final PdfObject object = value instanceof PdfObject ? ( PdfObject ) value : PdfNull.INSTANCE.copy ();
                // Objects in an object stream have generation 0.
                object.setObjectNumberAndGeneration ( number, 0 );
                return object;
            }
        }
        return null;
    }

    /**
     * Parses one object written in PDF syntax, outside any file.
     */
    public PdfBaseObject parseObject ( byte[] text ) throws ParseException
    {
        // With no decryption, strings are kept as written.
        final PdfLexer lexer = new PdfLexer ( text, 0 );
        lexer.crypt = null;
        return lexer.readObject ( 0, 0 );
    }

    // ---------------------------------------------------------------- document structure

    public PdfDictionary getTrailer ()
    {
        return trailer;
    }

    public void setTrailer ( PdfDictionary trailer )
    {
        this.trailer = trailer;
    }

    public PdfDictionary getRoot () throws ParseException
    {
        // Callers below treat a null catalog as a document without pages, fields or DSS.
        return trailer.getAs ( "Root", PdfDictionary.class );
    }

    public PdfDictionary getInfo () throws ParseException
    {
        return trailer.getAs ( "Info", PdfDictionary.class );
    }

    public PdfEncryption getEncryption ()
    {
        return encryption;
    }

    public boolean isEncrypted ()
    {
        return encryption != null;
    }

    /**
     * The first part of the file identifier, or null when the trailer has none.
     */
    public byte[] getDocumentId ()
    {
        // Gives the same result as getIdFirst; an ID that is missing, empty or starts with
        // something other than a string gives null.
        final PdfBaseObject id = trailer == null ? null : trailer.get ( "ID" );
        if ( id instanceof PdfArray && ( ( PdfArray ) id ).size () > 0
                && ( ( PdfArray ) id ).get ( 0 ) instanceof PdfString )
        {
            return ( ( PdfString ) ( ( PdfArray ) id ).get ( 0 ) ).getRawBytes ();
        }
        return null;
    }

    /**
     * Linearized files carry a linearization dictionary as their first object.
     */
    public boolean isLinearized ()
    {
        // Only the first 1024 bytes are searched, where the first object lies, so "/Linearized"
        // further on is not seen.
        final int end = Math.min ( data.length, 1024 );
        return indexOf ( data, "/Linearized".getBytes ( StandardCharsets.US_ASCII ), 0, end ) >= 0;
    }

    public int getObjectCount ()
    {
        // Counts objects stored since reading: e.g. a table of 40 entries with Size 42 and three
        // stored objects gives 45.
        return Math.max ( objectTable.size (), nextObjectNumber );
    }

    public String getLabel ()
    {
        return label;
    }

    /**
     * Writes the same field as setLabel, so getLabel returns whichever was set last.
     */
    public void setName ( String name )
    {
        this.label = name;
    }

    public void setLabel ( String label )
    {
        this.label = label;
    }

    public byte[] getBytes ()
    {
        // The bytes as read, without any prepared update; getRawBytes and toByteArray return the
        // updated file.
        return data;
    }

    public int getLength ()
    {
        return data.length;
    }

    /**
     * Ends the use of the document. The document is held in memory and holds no file or stream,
     * so there is nothing to release.
     */
    public void close ()
    {
    }

    /**
     * The pages in page tree order.
     */
    public List<PdfPage2> getPages () throws ParseException
    {
        // Built once and kept until storeObject or reset drop it.
        if ( pages == null )
        {
            final List<PdfPage2> list = new ArrayList<> ();
            final PdfDictionary root = getRoot ();
            final PdfDictionary tree = root == null ? null : root.getAs ( "Pages", PdfDictionary.class );
            if ( tree != null )
            {
                collectPages ( tree, list, new HashSet<> (), 0 );
            }
            pages = list;
        }
        return pages;
    }

    private void collectPages ( PdfDictionary node, List<PdfPage2> list, Set<PdfDictionary> seen, int depth )
            throws ParseException
    {
        // A node reached a second time, through a Kids cycle or a shared kid, is skipped, so each
        // page dictionary is listed once.
        if ( depth > MAX_REFERENCE_DEPTH || !seen.add ( node ) )
        {
            return;
        }
        final PdfArray kids = node.getAs ( "Kids", PdfArray.class );
        // A node without Kids is a page, unless it is typed Pages, which makes it an empty
        // intermediate node that adds nothing.
        if ( kids == null )
        {
            if ( !node.isType ( "Pages" ) )
            {
                // The index is the list size, so pages are numbered 0, 1, 2 in tree order.
                list.add ( new PdfPage2 ( node, list.size () ) );
            }
            return;
        }
        for ( int i = 0; i < kids.size (); i++ )
        {
            // Each kid is resolved through this document; kids that are not dictionaries are
            // ignored.
            final PdfObject kid = kids.getResolved ( this, i );
            if ( kid instanceof PdfDictionary )
            {
                collectPages ( ( PdfDictionary ) kid, list, seen, depth + 1 );
            }
        }
    }

    /**
     * The page at the zero-based index, or null when the document has fewer pages.
     */
    public PdfPage2 getPage ( int index ) throws ParseException
    {
        final List<PdfPage2> list = getPages ();
        // An index out of range gives null rather than throwing; e.g. index 3 in a three-page
        // document.
        return index < 0 || index >= list.size () ? null : list.get ( index );
    }

    public int getPageCount () throws ParseException
    {
        return getPages ().size ();
    }

    /**
     * The terminal fields of the AcroForm, with the names of their parents joined by dots.
     */
    public List<FormField3> getFormFields () throws ParseException
    {
        // No AcroForm or no Fields array gives an empty list.
        final List<FormField3> result = new ArrayList<> ();
        final PdfDictionary root = getRoot ();
        final PdfDictionary acroForm = root == null ? null : root.getAs ( "AcroForm", PdfDictionary.class );
        final PdfArray fields = acroForm == null ? null : acroForm.getAs ( "Fields", PdfArray.class );
        if ( fields != null )
        {
            collectFields ( fields, result, new HashSet<> (), 0 );
        }
        return result;
    }

    private void collectFields ( PdfArray fields, List<FormField3> result, Set<PdfDictionary> seen, int depth )
            throws ParseException
    {
        // Past the depth limit the walk returns quietly, and deeper fields are left out of the
        // result.
        if ( depth > MAX_REFERENCE_DEPTH )
        {
            return;
        }
        for ( int i = 0; i < fields.size (); i++ )
        {
            final PdfObject field = fields.getResolved ( this, i );
            // Non-dictionary entries and fields already seen are skipped, so a field listed twice
            // or reached through a cycle is returned once.
            if ( ! ( field instanceof PdfDictionary ) || !seen.add ( ( PdfDictionary ) field ) )
            {
                continue;
            }
            final PdfDictionary dictionary = ( PdfDictionary ) field;
            final PdfArray kids = dictionary.getAs ( "Kids", PdfArray.class );
            // kids without a name of their own are the widgets of this field
            boolean namedKids = false;
            if ( kids != null )
            {
                for ( int k = 0; k < kids.size (); k++ )
                {
                    final PdfObject kid = kids.getResolved ( this, k );
                    if ( kid instanceof PdfDictionary && ( ( PdfDictionary ) kid ).containsKey ( "T" ) )
                    {
                        namedKids = true;
                        break;
                    }
                }
            }
            // Example: a field "address" whose kids carry T values "street" and "city" is walked
            // into, while a field whose kids are unnamed widgets is itself one terminal field.
            if ( namedKids )
            {
                collectFields ( kids, result, seen, depth + 1 );
            }
            else
            {
                result.add ( FormField3.create ( dictionary ) );
            }
        }
    }

    public boolean hasFormFields () throws ParseException
    {
        // Builds the whole field list only to test whether it is empty.
        return !getFormFields ().isEmpty ();
    }

    /**
     * The signature fields of the AcroForm, signed or not.
     */
    public List<PdfDictionary> getSignatureFields () throws ParseException
    {
        final List<PdfDictionary> result = new ArrayList<> ();
        for ( FormField3 field : getFormFields () )
        {
            // Signature fields are picked by field type, whether or not they hold a value.
            if ( field.hasType ( "Sig" ) )
            {
                result.add ( field.getDictionary () );
            }
        }
        return result;
    }

    /** The 0-based page that the widget (P) of a field lies on, -1 if it names none. */
    private int pageIndexOf ( PdfDictionary field ) throws ParseException
    {
        // Only an indirect P can match; its object number is compared with each page dictionary's
        // number in a linear scan over getPages.
        final PdfIndirectReference page = field.getIndirectReference ( "P" );
        if ( page == null )
        {
            return -1;
        }
        for ( PdfPage2 candidate : getPages () )
        {
            if ( candidate.getDictionary ().getObjectNumber () == page.getObjectNumber () )
            {
                return candidate.getIndex ();
            }
        }
        return -1;
    }

    public int countSignatures () throws ParseException
    {
        // Counts only signed fields, like getSignatureCount; getSignatureFieldCount also counts
        // empty ones.
        return getSignatureCount ();
    }

    /**
     * The number of incremental updates appended to the original file.
     */
    public int countIncrementalUpdates ()
    {
        // Example: three sections, the original plus two updates, give 2; a single section or a
        // rebuilt table gives 0.
        return Math.max ( 0, xrefOffsets.size () - 1 );
    }

    /**
     * The cross-reference sections of the file, newest first.
     */
    public List<PdfXrefSection> getObjectTable ()
    {
        return objectTable.getSections ();
    }

    public int getSignatureFieldCount () throws ParseException
    {
        // Includes fields that hold no signature yet.
        return getSignatureFields ().size ();
    }

    /**
     * The number of signature fields that hold a signature.
     */
    public int getSignatureCount () throws ParseException
    {
        int count = 0;
        for ( PdfDictionary field : getSignatureFields () )
        {
            // A field counts as signed when its V is a dictionary with Contents, whatever those
            // contents hold.
            final PdfDictionary value = field.getAs ( "V", PdfDictionary.class );
            if ( value != null && value.containsKey ( "Contents" ) )
            {
                count++;
            }
        }
        return count;
    }

    /**
     * The signatures of the document in the order of the form fields.
     */
    public Revision[] getSignatures () throws PdfSignatureException
    {
        final List<Revision> revisions = new ArrayList<> ();
        try
        {
            for ( PdfDictionary field : getSignatureFields () )
            {
                final PdfDictionary value = field.getAs ( "V", PdfDictionary.class );
                if ( value != null && value.containsKey ( "Contents" ) )
                {
                    // Each Revision gets the signature value and the full file, then its field and
                    // the page its widget lies on, -1 when none.
                    final Revision revision = new Revision ( value, data );
                    revision.setField ( field, pageIndexOf ( field ) );
                    revisions.add ( revision );
                }
            }
        }
        catch ( ParseException e )
        {
            // Parse failures are reported as signature errors, and no partial list is returned.
            throw new PdfSignatureException ( "Cannot read the signatures of the document: " + e.getMessage (), e );
        }
        return revisions.toArray ( new Revision[0] );
    }

    /**
     * The OCSP responses of the document security store (DSS), or null when there is none.
     */
    public OcspResponse[] getDssOcspResponses ()
    {
        try
        {
            final PdfDictionary root = getRoot ();
            final PdfDictionary dss = root == null ? null : root.getAs ( "DSS", PdfDictionary.class );
            final PdfArray ocsps = dss == null ? null : dss.getAs ( "OCSPs", PdfArray.class );
            if ( ocsps == null )
            {
                return null;
            }
            final List<OcspResponse> responses = new ArrayList<> ();
            for ( int i = 0; i < ocsps.size (); i++ )
            {
                final PdfObject stream = ocsps.getResolved ( this, i );
                // Only stream dictionaries are read; a failing entry is logged and skipped so the
                // others are kept, and if every entry fails the array is empty rather than null.
                if ( stream instanceof PdfDictionary && ( ( PdfDictionary ) stream ).isStream () )
                {
                    try
                    {
                        responses.add ( new OcspResponse ( ( ( PdfDictionary ) stream ).getData () ) );
                    }
                    catch ( Exception e )
                    {
                        Logger.logWarning ( "Skipping an unreadable OCSP response of the DSS: " + e.getMessage () );
                    }
                }
            }
            return responses.toArray ( new OcspResponse[0] );
        }
        catch ( ParseException e )
        {
            // A parse failure while reaching the DSS is logged and gives null, the same result as
            // having no DSS.
            Logger.logException ( e );
            return null;
        }
    }

    /** The first part of the file identifier (set when the file was created), or null. */
    public byte[] getIdFirst ()
    {
        return getIdPart ( 0 );
    }

    /** The second part of the file identifier (changed with each version), or null. */
    public byte[] getIdSecond ()
    {
        return getIdPart ( 1 );
    }

    private byte[] getIdPart ( int index )
    {
        // An index past the array end gives null; e.g. an ID with one entry asked for part 1.
        final PdfBaseObject id = trailer == null ? null : trailer.get ( "ID" );
        if ( id instanceof PdfArray && ( ( PdfArray ) id ).size () > index
                && ( ( PdfArray ) id ).get ( index ) instanceof PdfString )
        {
            return ( ( PdfString ) ( ( PdfArray ) id ).get ( index ) ).getRawBytes ();
        }
        return null;
    }

    /**
     * Checks what PDF/A requires of the file structure: a file identifier, no encryption, XMP
     * metadata that names the PDF/A part, and an output intent. Each finding is added to errors.
     *
     * @return true when nothing was found
     */
    public boolean checkPdfA ( List<ErrorInfo> errors ) throws ParseException
    {
        // Findings are counted from here, so errors already in the list do not affect the result.
        final int before = errors.size ();
        if ( getIdFirst () == null )
        {
            errors.add ( new ErrorInfo ( 1, "The file identifier (ID) is missing in the trailer. " ) );
        }
        if ( trailer.containsKey ( "Encrypt" ) )
        {
            errors.add ( new ErrorInfo ( 2, "The document is encrypted. " ) );
        }
        final PdfDictionary root = getRoot ();
        final PdfDictionary metadata = root == null ? null : root.getAs ( "Metadata", PdfDictionary.class );
        final byte[] xmp = metadata == null ? null : metadata.getData ();
        if ( xmp == null )
        {
            errors.add ( new ErrorInfo ( 3, "The document catalog has no XMP metadata. " ) );
        }
        else
        {
            // A plain text search of the metadata, read as UTF-8, for the property name; its value
            // is not checked.
            final String text = new String ( xmp, StandardCharsets.UTF_8 );
            if ( !text.contains ( "pdfaid:part" ) )
            {
                errors.add ( new ErrorInfo ( 4, "The XMP metadata does not identify the PDF/A part (pdfaid:part). " ) );
            }
        }
        final PdfArray intents = root == null ? null : root.getAs ( "OutputIntents", PdfArray.class );
        if ( intents == null || intents.isEmpty () )
        {
            errors.add ( new ErrorInfo ( 5, "The document has no output intent. " ) );
        }
        return errors.size () == before;
    }

    // ---------------------------------------------------------------- signing

    /** The file with a signature dictionary whose Contents wait for the signature. */
    private byte[] prepared;

    /** Position of the '&lt;' of the Contents placeholder in prepared. */
    private int contentsStart = -1;

    /** Length of the Contents placeholder, brackets included. */
    private int contentsLength;

    /**
     * Adds a signature field with an empty signature as an incremental update and returns the
     * bytes the signature covers: the whole new file except the Contents placeholder. The
     * signature is put in with {@link #parseSignedContent(byte[])}.
     *
     * @param sigSize the number of bytes reserved for the signature
     * @param sigTime the signing time written as M
     * @param signatures the appearance settings; reason, location and contact info of the first one
     *            go into the signature dictionary
     * @param fieldValues form field values filled in before the signature is added
     * @param failOnWarning with true, a field value that cannot be set fails the signing
     */
    public byte[] insertSignature ( int sigSize, java.util.Date sigTime, DocumentInfo[] signatures,
            FormFieldDataItem[] fieldValues, boolean failOnWarning ) throws ParseException, IOException, PdfException
    {
        // Every change of this signing is registered with this one update object, and its toBytes
        // in prepareSignature gives the new file.
        final PdfDocument update = new PdfDocument ( this );
        if ( fieldValues != null )
        {
            // Field values are filled first, in the same update as the signature, so the signature
            // covers them.
            fillFieldValues ( update, fieldValues, failOnWarning );
        }
        final DocumentInfo info = signatures == null || signatures.length == 0 ? null : signatures[0];

        final PdfDictionary signature = new PdfDictionary ( this );
        signature.put ( "Type", PdfName.SIG );
        signature.put ( "Filter", new PdfName ( "Adobe.PPKLite", true ) );
        signature.put ( "SubFilter", new PdfName ( "ETSI.CAdES.detached", true ) );
        // Without a signing time the current time is written.
        signature.put ( "M", PdfDateUtils.toPdfDate ( sigTime == null ? new java.util.Date () : sigTime ) );
        if ( info != null )
        {
            // putText leaves out null or empty values, so no empty Reason, Location or ContactInfo
            // is written.
            putText ( signature, "Reason", info.getReason () );
            putText ( signature, "Location", info.getLocation () );
            putText ( signature, "ContactInfo", info.getContactInfo () );
        }
        return prepareSignature ( update, signature, info, sigSize );
    }

    /**
     * Adds the signature dictionary with a placeholder for sigSize bytes of signature in a new
     * signature field, writes the update and returns the bytes the signature will cover.
     */
    private byte[] prepareSignature ( PdfDocument update, PdfDictionary signature, DocumentInfo info, int sigSize )
            throws ParseException, IOException, PdfException
    {
        // ByteRange starts with ten-digit placeholders; locatePlaceholder later overwrites them in
        // place with the real offsets padded with spaces, which keeps every other offset of the
        // written file valid.
        signature.put ( "ByteRange", new PdfArray ( new int[] { 0, 1000000000, 1000000000, 1000000000 } ) );
        // sigSize zero bytes are reserved; written as hex, they give 2 * sigSize digits between
        // the brackets, e.g. 16384 digits for 8192 bytes, the room that parseSignedContent fills.
        signature.put ( "Contents", new PdfHexString ( new byte[sigSize] ) );
        update.createEntry ( signature );

        // Only the page index of info is used here. Example: index 7 in a three-page document
        // gives 2, a negative index gives 0, and a document without pages also gives 0.
        final int pageIndex = info == null ? 0 : Math.max ( 0, Math.min ( info.getPageIndex (), getPageCount () - 1 ) );
        final PdfDictionary page = update.getPageDictionary ( pageIndex );
        final PdfDictionary widget = new PdfDictionary ( this );
        widget.put ( "Type", PdfName.ANNOT );
        widget.put ( "Subtype", PdfName.WIDGET );
        widget.put ( "FT", PdfName.SIG );
        // Example: with two signature fields already present, the new one is named Signature3.
        widget.put ( "T", new PdfString ( "Signature" + ( getSignatureFieldCount () + 1 ) ) );
        widget.put ( "V", signature.toReference () );
        // print and locked
        widget.put ( "F", new PdfInteger ( 132 ) );
        // A zero rectangle gives the widget no visible area on the page.
        widget.put ( "Rect", new PdfArray ( new int[] { 0, 0, 0, 0 } ) );
        widget.put ( "P", page.toReference () );
        update.createEntry ( widget );

        // Three cases: missing Annots gets a new direct array and the page is registered, an
        // indirect array is registered as its own object, and a direct array is registered
        // together with its page.
        PdfArray annots = update.getTypedValue ( page, "Annots", PdfArray.class );
        if ( annots == null )
        {
            annots = new PdfArray ();
            page.put ( "Annots", annots );
            update.createEntry ( page );
        }
        else if ( page.isIndirect ( "Annots" ) )
        {
            update.createEntry ( annots );
        }
        else
        {
            update.createEntry ( page );
        }
        annots.add ( widget.toReference () );

        // Without an AcroForm a new one is registered and referenced from the catalog of the
        // update.
        PdfDictionary acroForm = update.getAcroForm ();
        if ( acroForm == null )
        {
            acroForm = new PdfDictionary ( this );
            update.createEntry ( acroForm );
            update.getRoot ().put ( "AcroForm", acroForm.toReference () );
        }
        // Fields follows the same cases as Annots; the AcroForm itself is registered below in
        // every case.
        PdfArray fields = update.getTypedValue ( acroForm, "Fields", PdfArray.class );
        if ( fields == null )
        {
            fields = new PdfArray ();
            acroForm.put ( "Fields", fields );
        }
        else if ( acroForm.isIndirect ( "Fields" ) )
        {
            update.createEntry ( fields );
        }
        fields.add ( widget.toReference () );
        // signatures exist, append only
        acroForm.put ( "SigFlags", new PdfInteger ( 3 ) );
        update.createEntry ( acroForm );

        final byte[] file = update.toBytes ();
        // The search starts at data.length, where the update begins, so the Contents of earlier
        // signatures in the original bytes are not matched.
        locatePlaceholder ( file, data.length, sigSize );
        this.prepared = file;

        // Example: a 120000-byte file with a 16386-byte placeholder at 100000 gives 103614 covered
        // bytes, namely bytes 0 to 99999 followed by bytes 116386 to the end.
        final byte[] covered = new byte[file.length - contentsLength];
        System.arraycopy ( file, 0, covered, 0, contentsStart );
        System.arraycopy ( file, contentsStart + contentsLength, covered, contentsStart,
                file.length - contentsStart - contentsLength );
        return covered;
    }

    /**
     * Adds the certificates, OCSP responses and CRLs to the document security store (DSS) as an
     * incremental update; the updated file is returned by {@link #toByteArray()}.
     */
    public void update ( AbstractCertificate[] certificates, OcspResponse[] ocspResponses,
            CertificateRevocationList[] crls ) throws ParseException, IOException, PdfException
    {
        final PdfDocument update = new PdfDocument ( this );
        addToSecurityStore ( update, certificates, ocspResponses, crls );
        // No placeholder is written here; contentsStart of -1 makes a later parseSignedContent
        // throw.
        this.prepared = update.toBytes ();
        this.contentsStart = -1;
    }

    /**
     * Adds the validation data to the document security store and a document timestamp with a
     * placeholder for sigSize bytes, and returns the bytes the timestamp covers. The timestamp
     * token is put in with {@link #addTimestampDocument(byte[])}.
     */
    public byte[] buildSignedBytes ( int sigSize, AbstractCertificate[] certificates, OcspResponse[] ocspResponses,
            CertificateRevocationList[] crls, DocumentInfo appearance, boolean failOnWarning )
            throws ParseException, IOException, PdfException
    {
        final PdfDocument update = new PdfDocument ( this );
        addToSecurityStore ( update, certificates, ocspResponses, crls );
        // A document timestamp has no M, Reason or signer details; its SubFilter marks an RFC 3161
        // timestamp token as the content.
        final PdfDictionary timestamp = new PdfDictionary ( this );
        timestamp.put ( "Type", new PdfName ( "DocTimeStamp", true ) );
        timestamp.put ( "Filter", new PdfName ( "Adobe.PPKLite", true ) );
        timestamp.put ( "SubFilter", new PdfName ( "ETSI.RFC3161", true ) );
        // The appearance only chooses the page for the timestamp widget.
        return prepareSignature ( update, timestamp, appearance, sigSize );
    }

    /**
     * Same as {@link #buildSignedBytes} without an appearance, with the form field values filled in
     * the same incremental update first.
     */
    public byte[] prepareForTimestamp ( int sigSize, AbstractCertificate[] certificates, OcspResponse[] ocspResponses,
            CertificateRevocationList[] crls, FormFieldDataItem[] fieldValues, boolean failOnWarning )
            throws ParseException, IOException, PdfException
    {
        // Field values, DSS entries and the timestamp all go into one incremental update, in that
        // order.
        final PdfDocument update = new PdfDocument ( this );
        if ( fieldValues != null )
        {
            fillFieldValues ( update, fieldValues, failOnWarning );
        }
        addToSecurityStore ( update, certificates, ocspResponses, crls );
        final PdfDictionary timestamp = new PdfDictionary ( this );
        timestamp.put ( "Type", new PdfName ( "DocTimeStamp", true ) );
        timestamp.put ( "Filter", new PdfName ( "Adobe.PPKLite", true ) );
        timestamp.put ( "SubFilter", new PdfName ( "ETSI.RFC3161", true ) );
        // With no appearance the widget goes on the first page.
        return prepareSignature ( update, timestamp, null, sigSize );
    }

    /**
     * A simple signature: the form field values are filled in and the signature time is written
     * into the document information as an incremental update, without a cryptographic signature.
     *
     * @return the new file
     */
    public byte[] signDocument ( java.util.Date signDate, DocumentInfo[] signatures, FormFieldDataItem[] fieldValues,
            boolean failOnWarning ) throws ParseException, IOException, PdfException
    {
        final PdfDocument update = new PdfDocument ( this );
        if ( fieldValues != null )
        {
            fillFieldValues ( update, fieldValues, failOnWarning );
        }
        // Without an Info dictionary only the field values change; otherwise ModDate is set on the
        // dictionary and it is registered with the update.
        final PdfDictionary info = getInfo ();
        if ( info != null )
        {
            info.put ( "ModDate", PdfDateUtils.toPdfDate ( signDate == null ? new java.util.Date () : signDate ) );
            update.createEntry ( info );
        }
        // The result is also what toByteArray and getRawBytes return from now on; no placeholder
        // is prepared.
        this.prepared = update.toBytes ();
        this.contentsStart = -1;
        return this.prepared;
    }

    /**
     * Appends the pages of the other PDF document; {@link #toByteArray()} then returns the merged
     * file.
     */
    public void append ( byte[] other ) throws IOException
    {
        // Apache PDFBox loads the current file, the prepared one if there is one, together with
        // the other document; the merge is saved as a whole new file rather than an incremental
        // update.
        try ( org.apache.pdfbox.pdmodel.PDDocument target = org.apache.pdfbox.Loader.loadPDF ( toByteArray () );
              org.apache.pdfbox.pdmodel.PDDocument source = org.apache.pdfbox.Loader.loadPDF ( other ) )
        {
            new org.apache.pdfbox.multipdf.PDFMergerUtility ().appendDocument ( target, source );
            final ByteArrayOutputStream out = new ByteArrayOutputStream ();
            target.save ( out );
            this.prepared = out.toByteArray ();
            // The merged file replaces prepared; the bytes as read and the cached objects stay as
            // they were.
            this.contentsStart = -1;
        }
    }

    /**
     * Fills the values into the text fields of the document as an incremental update. The result
     * is unchanged when no value names a field of the document.
     */
    public static SaveResult fillFields ( byte[] file, FormFieldDataItem[] fieldValues ) throws ParseException, IOException, PdfException
    {
        final PdfDocument2 document = new PdfDocument2 ( file );
        final Set<String> names = new HashSet<> ();
        for ( FormField3 field : document.getFormFields () )
        {
            names.add ( field.getFullName () );
        }
        final List<FormFieldDataItem> matching = new ArrayList<> ();
        for ( FormFieldDataItem item : fieldValues )
        {
            // Items are matched by full dotted name; items with a null or unknown name are dropped
            // before filling.
            if ( item.getName () != null && names.contains ( item.getName () ) )
            {
                matching.add ( item );
            }
        }
        if ( matching.isEmpty () )
        {
            // With nothing to fill, prepared stays null, so the document's toByteArray returns the
            // bytes as given.
            return new SaveResult ( document, false );
        }
        final PdfDocument update = new PdfDocument ( document );
        // With failOnWarning false, a matched field that is not a text field is only logged.
        document.fillFieldValues ( update, matching.toArray ( new FormFieldDataItem[0] ), false );
        document.prepared = update.toBytes ();
        document.contentsStart = -1;
        return new SaveResult ( document, true );
    }

    /**
     * Puts the timestamp token into the document timestamp that buildSignedBytes prepared.
     */
    public void addTimestampDocument ( byte[] timestampToken ) throws ParseException
    {
        parseSignedContent ( timestampToken );
    }

    public void insertTimestamp ( byte[] timestampToken ) throws ParseException
    {
        addTimestampDocument ( timestampToken );
    }

    private void addToSecurityStore ( PdfDocument update, AbstractCertificate[] certificates,
            OcspResponse[] ocspResponses, CertificateRevocationList[] crls ) throws ParseException
    {
        final boolean hasCertificates = certificates != null && certificates.length > 0;
        final boolean hasOcsps = ocspResponses != null && ocspResponses.length > 0;
        final boolean hasCrls = crls != null && crls.length > 0;
        // With nothing to add, no DSS is created and the update is left unchanged.
        if ( !hasCertificates && !hasOcsps && !hasCrls )
        {
            return;
        }
        final PdfDictionary root = update.getRoot ();
        // An existing DSS is reused; otherwise a new one typed DSS is registered and referenced
        // from the catalog.
        PdfDictionary dss = update.getTypedValue ( root, "DSS", PdfDictionary.class );
        if ( dss == null )
        {
            dss = new PdfDictionary ( this );
            dss.put ( "Type", new PdfName ( "DSS", true ) );
            update.createEntry ( dss );
            root.put ( "DSS", dss.toReference () );
        }
        if ( hasCertificates )
        {
            // Each certificate, OCSP response and CRL becomes its own stream in the matching
            // array.
            for ( AbstractCertificate certificate : certificates )
            {
                addStoreEntry ( update, dss, "Certs", certificate.getEncoded () );
            }
        }
        if ( hasOcsps )
        {
            for ( OcspResponse response : ocspResponses )
            {
                addStoreEntry ( update, dss, "OCSPs", response.getEncoded () );
            }
        }
        if ( hasCrls )
        {
            for ( CertificateRevocationList crl : crls )
            {
                addStoreEntry ( update, dss, "CRLs", crl.getEncoded () );
            }
        }
        // The DSS is registered after all its arrays have been changed.
        update.createEntry ( dss );
    }

    /** Adds the encoded data as a compressed stream to the named array of the DSS. */
    private void addStoreEntry ( PdfDocument update, PdfDictionary dss, String key, byte[] encoded ) throws ParseException
    {
        // Same cases as for Annots: a missing array is created directly in the DSS, which the
        // caller registers, and an indirect array is registered as its own object.
        PdfArray array = update.getTypedValue ( dss, key, PdfArray.class );
        if ( array == null )
        {
            array = new PdfArray ();
            dss.put ( key, array );
        }
        else if ( dss.isIndirect ( key ) )
        {
            update.createEntry ( array );
        }
        final PdfDictionary stream = new PdfDictionary ( this );
        stream.setStream ( encoded, true );
        update.createEntry ( stream );
        array.add ( stream.toReference () );
    }

    private static void putText ( PdfDictionary dictionary, String key, String value )
    {
        if ( value != null && !value.isEmpty () )
        {
            dictionary.put ( key, new PdfString ( value ) );
        }
    }

    private void fillFieldValues ( PdfDocument update, FormFieldDataItem[] fieldValues, boolean failOnWarning )
            throws ParseException, PdfException
    {
        // The field list is built once and searched for each item.
        final List<FormField3> fields = getFormFields ();
        for ( FormFieldDataItem item : fieldValues )
        {
            FormField3 target = null;
            for ( FormField3 field : fields )
            {
                // The first field whose full name equals the item name is taken.
                if ( item.getName () != null && item.getName ().equals ( field.getFullName () ) )
                {
                    target = field;
                    break;
                }
            }
            // When no field matches, target is null and fails this test as well, so an unknown
            // name is treated like a non-text field.
            if ( target instanceof TextField2 )
            {
                ( ( TextField2 ) target ).setValue ( update, item.getValue () == null ? "" : item.getValue ().toString () );
            }
            else if ( failOnWarning )
            {
                throw new PdfException ( "The form field '" + item.getName () + "' is not a text field of the document." );
            }
            else
            {
                Logger.logWarning ( "The form field '" + item.getName () + "' is not a text field of the document; its value is not set." );
            }
        }
    }

    /**
     * Finds the Contents placeholder written after updateStart and writes the byte range around it
     * into the placeholder of ByteRange, keeping its length.
     */
    private void locatePlaceholder ( byte[] file, int updateStart, int sigSize ) throws PdfException
    {
        // The hex digits after '<' must begin with a run of '0', as a zero-filled placeholder
        // gives, which tells it apart from a Contents that holds data; e.g. sigSize 8192 needs 64
        // zeros, and sigSize 10 needs 20.
        final byte[] zeros = new byte[Math.min ( 2 * sigSize, 64 )];
        java.util.Arrays.fill ( zeros, ( byte ) '0' );
        final byte[] contentsKey = "/Contents <".getBytes ( StandardCharsets.US_ASCII );
        int pos = updateStart;
        int start = -1;
        while ( ( pos = indexOf ( file, contentsKey, pos, file.length ) ) >= 0 )
        {
            // Position of the '<' that opens the hex string.
            final int bracket = pos + contentsKey.length - 1;
            if ( indexOf ( file, zeros, bracket + 1, bracket + 1 + zeros.length ) == bracket + 1 )
            {
                start = bracket;
                break;
            }
            // Steps past this match so the search continues after it.
            pos += contentsKey.length;
        }
        if ( start < 0 )
        {
            throw new PdfException ( "The signature placeholder was not written.", updateStart );
        }
        // Two hex digits per byte plus the two brackets; e.g. 8192 bytes give 16386.
        final int length = 2 * sigSize + 2;
        final byte[] rangeKey = "/ByteRange [".getBytes ( StandardCharsets.US_ASCII );
        // The first "/ByteRange [" after updateStart is taken, and its value ends at the first ']'
        // after it.
        final int rangePos = indexOf ( file, rangeKey, updateStart, file.length );
        final int rangeEnd = rangePos < 0 ? -1 : indexOf ( file, new byte[] { ']' }, rangePos, file.length );
        if ( rangeEnd < 0 )
        {
            throw new PdfException ( "The byte range placeholder was not written.", updateStart );
        }
        final int valueStart = rangePos + rangeKey.length;
        // The two ranges around the placeholder; e.g. start 100000, length 16386 and a 120000-byte
        // file give "0 100000 116386 3614".
        final String range = "0 " + start + " " + ( start + length ) + " " + ( file.length - start - length );
        final int width = rangeEnd - valueStart;
        // A longer value would shift the bytes after it and throws; a shorter one is padded with
        // spaces so the file length stays the same.
        if ( range.length () > width )
        {
            throw new PdfException ( "The byte range does not fit its placeholder.", rangePos );
        }
        final StringBuilder padded = new StringBuilder ( range );
        while ( padded.length () < width )
        {
            padded.append ( ' ' );
        }
        System.arraycopy ( padded.toString ().getBytes ( StandardCharsets.US_ASCII ), 0, file, valueStart, width );
        // Kept for parseSignedContent and for computing the covered bytes.
        this.contentsStart = start;
        this.contentsLength = length;
    }

    /**
     * Writes the signature (DER encoded CMS) into the placeholder that insertSignature reserved.
     */
    public void parseSignedContent ( byte[] signature ) throws ParseException
    {
        if ( prepared == null || contentsStart < 0 )
        {
            throw new ParseException ( "No signature was prepared in this document.", 0 );
        }
        final String hex = PdfHexString.toHex ( signature );
        // Two brackets are excluded from the room; e.g. a length of 16386 leaves 16384 digits, so
        // a signature of up to 8192 bytes fits.
        if ( hex.length () > contentsLength - 2 )
        {
            throw new ParseException ( "The signature of " + signature.length + " bytes does not fit the "
                    + ( ( contentsLength - 2 ) / 2 ) + " bytes reserved for it.", contentsStart );
        }
        final byte[] digits = hex.getBytes ( StandardCharsets.US_ASCII );
        // The digits go right after '<' in prepared itself, so toByteArray and getRawBytes return
        // the signed file; unused room keeps its zeros, e.g. 6000 digits leave 10384 zeros.
        System.arraycopy ( digits, 0, prepared, contentsStart + 1, digits.length );
    }

    /**
     * The signed file once a signature was put in, else the file as read.
     */
    public byte[] getRawBytes ()
    {
        // Before any prepared update, this is the file as read.
        return prepared != null ? prepared : data;
    }

    /**
     * Replaces the signature of a revision in the file: the encoded signature is written, hex
     * encoded, into the Contents that start at signatureOffset, within the range the signature
     * covers.
     */
    public static void appendRevision ( byte[] file, byte[] signature, int rangeStart, int rangeLength,
            int signatureOffset ) throws ParseException
    {
        // The offset must point at the '<' that opens the Contents.
        if ( signatureOffset < 0 || signatureOffset >= file.length || file[signatureOffset] != '<' )
        {
            throw new ParseException ( "No signature contents at offset " + signatureOffset, signatureOffset );
        }
        // The first '>' after the offset ends the room for the signature.
        final int end = indexOf ( file, new byte[] { '>' }, signatureOffset, file.length );
        if ( end < 0 || ( rangeLength > 0 && end >= rangeStart + rangeLength + signatureOffset ) )
        {
            throw new ParseException ( "The signature contents at offset " + signatureOffset + " are not closed", signatureOffset );
        }
        final String hex = PdfHexString.toHex ( signature );
        // Example: '<' at 500 and '>' at 16885 give 16384 digits of room, enough for 8192 bytes.
        final int room = end - signatureOffset - 1;
        if ( hex.length () > room )
        {
            throw new ParseException ( "The signature of " + signature.length + " bytes does not fit the " + ( room / 2 )
                    + " bytes reserved for it.", signatureOffset );
        }
        // The digits are padded with '0' to the full room, so any digits of an earlier, longer
        // signature are overwritten; the file array is changed in place.
        final byte[] digits = new byte[room];
        java.util.Arrays.fill ( digits, ( byte ) '0' );
        System.arraycopy ( hex.getBytes ( StandardCharsets.US_ASCII ), 0, digits, 0, hex.length () );
        System.arraycopy ( digits, 0, file, signatureOffset + 1, room );
    }

    // ---------------------------------------------------------------- new objects

    /**
     * Gives the object the next free object number, unless it has one, and keeps it as an object of
     * this document. A dictionary holding Root is the trailer, which gets no number.
     */
    public void storeObject ( PdfObject object )
    {
        // A dictionary with Root and no Type is taken as the trailer; it gets no number and is not
        // cached.
        if ( object instanceof PdfDictionary && ( ( PdfDictionary ) object ).containsKey ( "Root" )
                && !( ( PdfDictionary ) object ).containsKey ( "Type" ) )
        {
            this.trailer = ( PdfDictionary ) object;
            return;
        }
        // Number 0 means unnumbered, so the object gets the next number with generation 0; an
        // object that already has a number keeps it, and e.g. storing object 50 when the counter
        // is 42 moves the counter to 51.
        if ( object.getObjectNumber () == 0 )
        {
            object.setObjectNumberAndGeneration ( nextObjectNumber++, 0 );
        }
        else if ( object.getObjectNumber () >= nextObjectNumber )
        {
            nextObjectNumber = object.getObjectNumber () + 1;
        }
        // A new document collects objects in newObjects for toByteArray; a read document puts them
        // into the cache, replacing the parsed object so that getObject returns the changed one.
        if ( data.length == 0 )
        {
            newObjects.put ( object.getObjectNumber (), object );
        }
        else
        {
            objects.put ( object.getObjectNumber (), object );
        }
        // Any stored object may be a page or a page tree node, so the page list is built again on
        // the next request.
        pages = null;
    }

    /**
     * Stores the object and returns a reference to it.
     */
    public PdfIndirectReference addObject ( PdfObject object )
    {
        storeObject ( object );
        // The reference is taken after storing, so it carries any number just assigned.
        return object.toReference ();
    }

    public PdfIndirectReference createEntry ( PdfObject object )
    {
        return addObject ( object );
    }

    // ---------------------------------------------------------------- writing

    /**
     * The whole file: a new document is written with all its objects; a read document returns its
     * bytes.
     */
    public byte[] toByteArray () throws IOException
    {
        // prepared comes first, then the bytes as read; a whole file is written only for a new,
        // empty document.
        if ( prepared != null )
        {
            return prepared;
        }
        if ( data.length > 0 )
        {
            return data;
        }
        final ByteArrayOutputStream out = new ByteArrayOutputStream ();
        out.write ( HEADER );
        final TreeMap<Integer, Integer> offsets = new TreeMap<> ();
        // The TreeMap yields the objects in number order, and each offset is the output size
        // before its header.
        for ( Map.Entry<Integer, PdfObject> entry : newObjects.entrySet () )
        {
            offsets.put ( entry.getKey (), out.size () );
            writeIndirectObject ( out, entry.getValue (), entry.getKey (), entry.getValue ().getGeneration (), null );
        }
        final int xrefPos = out.size ();
        // Example: objects 1, 2 and 4 give Size 5, and entry 3 is written as free.
        final int size = newObjects.isEmpty () ? 1 : newObjects.lastKey () + 1;
        final StringBuilder xref = new StringBuilder ( "xref\n0 " ).append ( size ).append ( "\n" );
        // Each entry is exactly 20 bytes: a 10-digit offset, a space, a 5-digit generation, a
        // space, the type letter and CR LF; entry 0 heads the free list with generation 65535.
        xref.append ( "0000000000 65535 f\r\n" );
        for ( int i = 1; i < size; i++ )
        {
            final Integer offset = offsets.get ( i );
            xref.append ( offset == null ? "0000000000 65535 f\r\n"
                    : String.format ( "%010d %05d n\r\n", offset, newObjects.get ( i ).getGeneration () ) );
        }
        out.write ( xref.toString ().getBytes ( StandardCharsets.US_ASCII ) );
        // A prev of -1 leaves Prev out, since a new file has no earlier section.
        final PdfDictionary writeTrailer = trailerForWriting ( trailer, size, -1 );
        out.write ( "trailer\n".getBytes ( StandardCharsets.US_ASCII ) );
        // The trailer is written without encryption.
        writeTrailer.writeTo ( out, null );
        out.write ( ( "\nstartxref\n" + xrefPos + "\n%%EOF\n" ).getBytes ( StandardCharsets.US_ASCII ) );
        return out.toByteArray ();
    }

    private PdfDictionary trailerForWriting ( PdfDictionary source, int size, int prev )
    {
        // Copies every key except those that describe an earlier section or a cross-reference
        // stream, so that a trailer taken from an xref stream dictionary becomes a classic trailer
        // while Root, Info, ID and Encrypt are kept.
        final PdfDictionary result = new PdfDictionary ( this );
        if ( source != null )
        {
            for ( Map.Entry<String, PdfBaseObject> entry : source.getEntries ().entrySet () )
            {
                switch ( entry.getKey () )
                {
                    case "Prev":
                    case "XRefStm":
                    case "Type":
                    case "W":
                    case "Index":
                    case "Filter":
                    case "DecodeParms":
                    case "Length":
                    case "DL":
                        break;
                    default:
                        result.put ( entry.getKey (), entry.getValue () );
                }
            }
        }
        // Size and Prev are set here, replacing any copied values.
        result.put ( "Size", new PdfInteger ( size ) );
        if ( prev >= 0 )
        {
            result.put ( "Prev", new PdfInteger ( prev ) );
        }
        return result;
    }

    private void writeIndirectObject ( ByteArrayOutputStream out, PdfObject object, int number, int generation,
            PdfEncryption crypt ) throws IOException
    {
        out.write ( ( number + " " + generation ).getBytes ( StandardCharsets.US_ASCII ) );
        out.write ( PdfConstants.OBJ );
        // crypt is null for a new file; encodeUpdate passes the document's encryption so that
        // updated objects are encrypted like the rest of the file.
        object.writeTo ( out, crypt );
        out.write ( PdfConstants.ENDOBJ );
    }

    /**
     * Encodes the objects as an incremental update to be appended at filePos: the objects, a
     * cross-reference section for them and a trailer pointing back to the section at xrefPos.
     */
    public byte[] encodeUpdate ( LinkedHashMap<Integer, PdfReferenceSource> entries, PdfDictionary updateTrailer,
            PdfIndirectReference root, int filePos, int xrefPos ) throws IOException
    {
        final ByteArrayOutputStream out = new ByteArrayOutputStream ();
        // If the file does not end with an end-of-line, a newline goes first so the first object
        // header starts on its own line; out.size counts it, so the offsets below include it.
        if ( filePos > 0 && data.length >= filePos && data[filePos - 1] != '\n' && data[filePos - 1] != '\r' )
        {
            out.write ( '\n' );
        }
        final TreeMap<Integer, int[]> offsets = new TreeMap<> ();
        int maxNumber = 0;
        for ( PdfReferenceSource entry : entries.values () )
        {
            final int number = entry.getObjectNumber ();
            // Each offset is absolute: filePos plus the bytes written so far.
            offsets.put ( number, new int[] { filePos + out.size (), entry.getGeneration () } );
            // Objects are written in the map's insertion order, while the TreeMap sorts them for
            // the table.
            writeIndirectObject ( out, entry.getObject (), number, entry.getGeneration (), encryption );
            maxNumber = Math.max ( maxNumber, number );
        }
        final int newXrefPos = filePos + out.size ();
        final StringBuilder xref = new StringBuilder ( "xref\n" );
        final List<Integer> numbers = new ArrayList<> ( offsets.keySet () );
        int i = 0;
        // Runs of consecutive numbers form one subsection each; e.g. objects 3, 4, 5 and 9 give "3
        // 3" with three entries and "9 1" with one.
        while ( i < numbers.size () )
        {
            int j = i;
            // The right side is an int, so both sides unbox and compare as numbers.
            while ( j + 1 < numbers.size () && numbers.get ( j + 1 ) == numbers.get ( j ) + 1 )
            {
                j++;
            }
            xref.append ( numbers.get ( i ) ).append ( ' ' ).append ( j - i + 1 ).append ( '\n' );
            for ( int k = i; k <= j; k++ )
            {
                final int[] position = offsets.get ( numbers.get ( k ) );
                xref.append ( String.format ( "%010d %05d n\r\n", position[0], position[1] ) );
            }
            i = j + 1;
        }
        out.write ( xref.toString ().getBytes ( StandardCharsets.US_ASCII ) );
        // Example: 45 objects known and a highest new number of 47 give Size 48.
        final int size = Math.max ( getObjectCount (), maxNumber + 1 );
        // Prev points to the section the update follows.
        final PdfDictionary writeTrailer = trailerForWriting ( updateTrailer, size, xrefPos );
        // A given root replaces the Root copied from the update trailer.
        if ( root != null )
        {
            writeTrailer.put ( "Root", root );
        }
        out.write ( "trailer\n".getBytes ( StandardCharsets.US_ASCII ) );
        writeTrailer.writeTo ( out, null );
        // startxref gives the absolute offset of the new section, so the update is only valid when
        // appended at filePos.
        out.write ( ( "\nstartxref\n" + newXrefPos + "\n%%EOF\n" ).getBytes ( StandardCharsets.US_ASCII ) );
        return out.toByteArray ();
    }

    /**
     * Frees the objects read so far.
     */
    public void reset ()
    {
        // Cached objects are released and read again on demand; objects of a new document in
        // newObjects are kept.
        for ( PdfObject object : objects.values () )
        {
            PdfBaseObject.releaseObject ( object );
        }
        objects.clear ();
        if ( pages != null )
        {
            PdfBaseObject.releaseAll ( pages );
            pages = null;
        }
    }

    // ---------------------------------------------------------------- byte helpers

    static boolean isWhitespace ( int b )
    {
        // The six PDF whitespace bytes: NUL, tab, line feed, form feed, carriage return and space.
        return b == 0 || b == 9 || b == 10 || b == 12 || b == 13 || b == 32;
    }

    static boolean isDelimiter ( int b )
    {
        return b == '(' || b == ')' || b == '<' || b == '>' || b == '[' || b == ']' || b == '{' || b == '}'
                || b == '/' || b == '%';
    }

    static int indexOf ( byte[] data, byte[] pattern, int from, int to )
    {
        // to is exclusive: a match must end by min(to, length); e.g. a 10-byte array and a 3-byte
        // pattern give a last start of 7.
        final int last = Math.min ( to, data.length ) - pattern.length;
        outer:
        for ( int i = Math.max ( 0, from ); i <= last; i++ )
        {
            for ( int j = 0; j < pattern.length; j++ )
            {
                if ( data[i + j] != pattern[j] )
                {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    static int lastIndexOf ( byte[] data, byte[] pattern, int before )
    {
        // Only matches that end at or before the before position count; the search runs backward,
        // so the last such match is found.
        outer:
        for ( int i = Math.min ( before, data.length ) - pattern.length; i >= 0; i-- )
        {
            for ( int j = 0; j < pattern.length; j++ )
            {
                if ( data[i + j] != pattern[j] )
                {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    /**
     * Reads PDF objects from a byte array: the file, or the decoded data of an object stream.
     */
    final class PdfLexer
    {
        private final byte[] buffer;

        int pos;

        /**
         * Copied when the lexer is made, so later changes to the document's encryption do not
         * reach an existing lexer.
         */
        PdfEncryption crypt = encryption;

        PdfLexer ( int pos )
        {
            // Without a buffer the lexer reads the file itself.
            this ( data, pos );
        }

        PdfLexer ( byte[] buffer, int pos )
        {
            this.buffer = buffer;
            this.pos = pos;
        }

        void skipWhitespace ()
        {
            while ( pos < buffer.length )
            {
                final int b = buffer[pos];
                if ( isWhitespace ( b ) )
                {
                    pos++;
                }
                else if ( b == '%' )
                {
                    // A comment runs from '%' to the end of its line and counts as whitespace.
                    while ( pos < buffer.length && buffer[pos] != '\n' && buffer[pos] != '\r' )
                    {
                        pos++;
                    }
                }
                else
                {
                    break;
                }
            }
        }

        boolean startsWith ( String keyword )
        {
            if ( pos + keyword.length () > buffer.length )
            {
                return false;
            }
            for ( int i = 0; i < keyword.length (); i++ )
            {
                if ( buffer[pos + i] != keyword.charAt ( i ) )
                {
                    return false;
                }
            }
            return true;
        }

        /** A regular token: the bytes up to the next white space or delimiter. */
        String readToken ()
        {
            // The token is empty when the lexer stands at a delimiter or at the end of the data.
            skipWhitespace ();
            final int start = pos;
            while ( pos < buffer.length && !isWhitespace ( buffer[pos] ) && !isDelimiter ( buffer[pos] ) )
            {
                pos++;
            }
            // ISO-8859-1 maps each byte to exactly one character.
            return new String ( buffer, start, pos - start, StandardCharsets.ISO_8859_1 );
        }

        long readLong () throws ParseException
        {
            // The start of the token is kept for the error position.
            final int start = pos;
            final String token = readToken ();
            try
            {
                // Example: "0000000017" gives 17, while "1.5" or "R" throw.
                return Long.parseLong ( token );
            }
            catch ( NumberFormatException e )
            {
                throw new ParseException ( "Number expected but found '" + token + "'", start );
            }
        }

        void expectKeyword ( String keyword ) throws ParseException
        {
            skipWhitespace ();
            if ( !startsWith ( keyword ) )
            {
                throw new ParseException ( "Keyword '" + keyword + "' expected", pos );
            }
            pos += keyword.length ();
        }

        /**
         * Reads one object. Strings get the number of the indirect object they are part of, which
         * their decryption needs.
         */
        PdfBaseObject readObject ( int number, int generation ) throws ParseException
        {
            skipWhitespace ();
            if ( pos >= buffer.length )
            {
                throw new ParseException ( "Unexpected end of data", pos );
            }
            final int b = buffer[pos];
            switch ( b )
            {
                case '/':
                    return readName ();
                case '(':
                {
                    pos++;
                    // PdfString reads from a stream after the '(' was consumed; the drop in
                    // available() is what it consumed, e.g. 500 before and 480 after advance pos
                    // by 20.
                    final ByteArrayInputStream in = new ByteArrayInputStream ( buffer, pos, buffer.length - pos );
                    final int before = in.available ();
                    final PdfString string = new PdfString ( in, crypt, false );
                    pos += before - in.available ();
                    string.setObjectNumberAndGeneration ( number, generation );
                    return string;
                }
                case '<':
                    if ( pos + 1 < buffer.length && buffer[pos + 1] == '<' )
                    {
                        return readDictionary ( number, generation );
                    }
                    else
                    {
                        // A hex string ends at the first '>'; the digits between the brackets are
                        // passed to PdfHexString.parse with the lexer's crypt.
                        final int end = indexOf ( buffer, new byte[] { '>' }, pos, buffer.length );
                        if ( end < 0 )
                        {
                            throw new ParseException ( "Unterminated hex string", pos );
                        }
                        final String digits = new String ( buffer, pos + 1, end - pos - 1, StandardCharsets.ISO_8859_1 );
                        pos = end + 1;
                        final PdfHexString string = PdfHexString.parse ( digits, crypt );
                        string.setObjectNumberAndGeneration ( number, generation );
                        return string;
                    }
                case '[':
                {
                    // Elements are read recursively with the same object number until ']'.
                    pos++;
                    final PdfArray array = new PdfArray ();
                    while ( true )
                    {
                        skipWhitespace ();
                        if ( pos >= buffer.length )
                        {
                            throw new ParseException ( "Unterminated array", pos );
                        }
                        if ( buffer[pos] == ']' )
                        {
                            pos++;
                            return array;
                        }
                        array.add ( readObject ( number, generation ) );
                    }
                }
                default:
                    break;
            }
            final int start = pos;
            final String token = readToken ();
            // An empty token means the byte is a delimiter not handled above, such as ')' or '>';
            // pos moves past it before the throw.
            if ( token.isEmpty () )
            {
                pos++;
                throw new ParseException ( "Unexpected character '" + ( char ) b + "'", start );
            }
            switch ( token )
            {
                case "true":
                    return new PdfBoolean ( true );
                case "false":
                    return new PdfBoolean ( false );
                case "null":
                    return PdfNull.INSTANCE.copy ();
                default:
                    break;
            }
            final PdfNumber value = PdfNumber.parseNumber ( token );
            // A token that is neither a keyword nor a number is an error at its start position.
            if ( value == null )
            {
                throw new ParseException ( "Unexpected token '" + token + "'", start );
            }
            // Only an integer can start "n g R". Example: "12 0 R" becomes a reference to 12
            // generation 0, while in "[12 0 5]" the third token is 5, so pos returns to mark, 12
            // stays a number and 0 is read next.
            if ( value instanceof PdfInteger )
            {
                // "n g R" is a reference
                final int mark = pos;
                final String second = readToken ();
                // The isEmpty test is needed because allMatch is true for an empty token.
                if ( !second.isEmpty () && second.chars ().allMatch ( Character::isDigit ) )
                {
                    final String third = readToken ();
                    if ( "R".equals ( third ) )
                    {
                        return new PdfIndirectReference ( value.intValue (), Integer.parseInt ( second ) );
                    }
                }
                pos = mark;
            }
            return value;
        }

        private PdfName readName () throws ParseException
        {
            final int start = pos;
            pos++;
            final ByteArrayOutputStream name = new ByteArrayOutputStream ();
            while ( pos < buffer.length && !isWhitespace ( buffer[pos] ) && !isDelimiter ( buffer[pos] ) )
            {
                // A '#' followed by two hex digits stands for one byte, e.g. "/A#20B" gives the
                // bytes A, 0x20, B; a '#' without two hex digits is kept as it stands.
                int c = buffer[pos++] & 0xFF;
                if ( c == '#' && pos + 1 < buffer.length && Character.digit ( buffer[pos], 16 ) >= 0
                        && Character.digit ( buffer[pos + 1], 16 ) >= 0 )
                {
                    c = Character.digit ( buffer[pos], 16 ) * 16 + Character.digit ( buffer[pos + 1], 16 );
                    pos += 2;
                }
                name.write ( c );
            }
            try
            {
                // The collected bytes are read as UTF-8; an error from PdfName is thrown again
                // with the start position of the name.
                return new PdfName ( "/" + new String ( name.toByteArray (), StandardCharsets.UTF_8 ) );
            }
            catch ( ParseException e )
            {
                throw new ParseException ( e.getMessage (), start );
            }
        }

        private PdfDictionary readDictionary ( int number, int generation ) throws ParseException
        {
            pos += 2;
            final PdfDictionary dictionary = new PdfDictionary ( PdfDocument2.this );
            // The dictionary gets the lexer's crypt, which is null inside object streams and for
            // parseObject.
            dictionary.setCrypto ( crypt );
            while ( true )
            {
                skipWhitespace ();
                if ( pos + 1 >= buffer.length )
                {
                    throw new ParseException ( "Unterminated dictionary", pos );
                }
                if ( buffer[pos] == '>' && buffer[pos + 1] == '>' )
                {
                    pos += 2;
                    return dictionary;
                }
                // Every key must be a name; anything else ends the parse with an error.
                if ( buffer[pos] != '/' )
                {
                    throw new ParseException ( "Name expected as dictionary key", pos );
                }
                final PdfName key = readName ();
                skipWhitespace ();
                // A key followed directly by '>>' gets no entry; the next pass sees '>>' and ends
                // the dictionary.
                if ( buffer[pos] == '>' && buffer[pos + 1] == '>' )
                {
                    // a key without value counts as null
                    continue;
                }
                dictionary.put ( key.getName (), readObject ( number, generation ) );
            }
        }

        /**
         * Reads the stream data that follows a dictionary, using Length or else the endstream
         * keyword.
         */
        void readStreamIfPresent ( PdfDictionary dictionary ) throws ParseException
        {
            skipWhitespace ();
            if ( !startsWith ( "stream" ) )
            {
                return;
            }
            pos += 6;
            // After "stream" an optional CR and then an optional LF are skipped, so the data
            // starts after CR LF, a lone LF or a lone CR.
            if ( pos < buffer.length && buffer[pos] == '\r' )
            {
                pos++;
            }
            if ( pos < buffer.length && buffer[pos] == '\n' )
            {
                pos++;
            }
            final int start = pos;
            int length = -1;
            // Length may be a reference, resolved through getObject; while readXref is still
            // running the table may hold no entry for it, which gives null, keeps -1 and leads to
            // the scan below.
            final PdfBaseObject lengthValue = dictionary.get ( "Length" );
            try
            {
                final PdfObject resolved = resolve ( lengthValue );
                if ( resolved instanceof PdfNumber )
                {
                    length = ( ( PdfNumber ) resolved ).intValue ();
                }
            }
            catch ( ParseException e )
            {
                length = -1;
            }
            final byte[] endMarker = "endstream".getBytes ( StandardCharsets.US_ASCII );
            // Length is trusted only when endstream follows within 32 bytes of its end; otherwise
            // the data runs to the first endstream after start. Example: a missing Length with
            // endstream at start + 52 after "\r\n" gives a length of 50.
            if ( length < 0 || start + length > buffer.length
                    || indexOf ( buffer, endMarker, start + length, Math.min ( buffer.length, start + length + 32 ) ) < 0 )
            {
                final int end = indexOf ( buffer, endMarker, start, buffer.length );
                if ( end < 0 )
                {
                    throw new ParseException ( "endstream not found", start );
                }
                length = end - start;
                // the end-of-line before endstream is no part of the data
                if ( length > 0 && buffer[start + length - 1] == '\n' )
                {
                    length--;
                }
                if ( length > 0 && buffer[start + length - 1] == '\r' )
                {
                    length--;
                }
            }
            final byte[] streamBytes = new byte[length];
            System.arraycopy ( buffer, start, streamBytes, 0, length );
            dictionary.setRawData ( streamBytes );
            // pos stops at the end of the data, before the end-of-line and the endstream keyword,
            // which are not read.
            pos = start + length;
        }
    }
}
