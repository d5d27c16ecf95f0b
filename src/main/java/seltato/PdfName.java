/*
 * Represents a PDF name object, stored without its leading slash and written back with the prefix.
 * Names read from text go through the checking public constructor. The predefined constants for
 * common types, filters, color spaces and fonts use the package-private constructor and give the
 * bare name directly. Comparison helpers match the bare name against plain strings or other names.
 */
package seltato;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;

public class PdfName extends PdfObject
{

    /**
     * Shared constants built from bare names; equality is by name, so a parsed "/Catalog" equals
     * CATALOG.
     */
    public static final PdfName CATALOG = new PdfName ( "Catalog", true );

    public static final PdfName PAGES = new PdfName ( "Pages", true );

    public static final PdfName PAGE = new PdfName ( "Page", true );

    public static final PdfName STRUCT_TREE_ROOT = new PdfName ( "StructTreeRoot", true );

    public static final PdfName XREF = new PdfName ( "XRef", true );

    public static final PdfName PDF = new PdfName ( "PDF", true );

    public static final PdfName TEXT = new PdfName ( "Text", true );

    public static final PdfName XML = new PdfName ( "XML", true );

    public static final PdfName METADATA = new PdfName ( "Metadata", true );

    public static final PdfName XOBJECT = new PdfName ( "XObject", true );

    public static final PdfName FORM = new PdfName ( "Form", true );

    public static final PdfName ANNOT = new PdfName ( "Annot", true );

    public static final PdfName WIDGET = new PdfName ( "Widget", true );

    public static final PdfName SIG = new PdfName ( "Sig", true );

    public static final PdfName STAMP = new PdfName ( "Stamp", true );

    public static final PdfName LINK = new PdfName ( "Link", true );

    public static final PdfName URI = new PdfName ( "URI", true );

    public static final PdfName IMAGE = new PdfName ( "Image", true );

    public static final PdfName DCT_DECODE = new PdfName ( "DCTDecode", true );

    public static final PdfName CCITT_FAX_DECODE = new PdfName ( "CCITTFaxDecode", true );

    public static final PdfName DEVICE_RGB = new PdfName ( "DeviceRGB", true );

    public static final PdfName DEVICE_GRAY = new PdfName ( "DeviceGray", true );

    public static final PdfName FONT = new PdfName ( "Font", true );

    public static final PdfName TYPE1 = new PdfName ( "Type1", true );

    public static final PdfName TYPE1C = new PdfName ( "Type1C", true );

    public static final PdfName TRUE_TYPE = new PdfName ( "TrueType", true );

    public static final PdfName WIN_ANSI_ENCODING = new PdfName (
            "WinAnsiEncoding", true );

    public static final PdfName FLATE_DECODE = new PdfName ( "FlateDecode", true );

    public static final PdfName FONT_DESCRIPTOR = new PdfName ( "FontDescriptor", true );

    public static final PdfName HELVETICA = new PdfName ( "Helvetica", true );

    public static final PdfName INTER_18PT_REGULAR = new PdfName ( "Inter18pt-Regular", true );

    public static final PdfName COURIER = new PdfName ( "Courier", true );
    public static final PdfName TIMES_NEW_ROMAN = new PdfName ( "NDVDEA+TimesNewRomanPSMT", true );

    /**
     * Bare name without the slash; the null checks below cover a name built with null through the
     * package-private constructor.
     */
    private String name;

    /**
     * Used only by copy, which sets the name itself and so skips the slash check.
     */
    private PdfName ()
    {
    }

    PdfName ( String value, boolean test )
    {
        this.name = value;
    }

    /**
     * Creates a name from its written form, which must start with '/'.
     */
    public PdfName ( String value )

            throws ParseException
    {
        // Both checks report offset 0. On success "/Type" is stored as "Type", and "/" alone gives
        // an empty name.
        if ( value == null )
        {
            throw new ParseException ( "Name must not be null", 0 );
        }
        if ( !value.startsWith ( "/" ) )
        {
            throw new ParseException ( "Name \"" + value + "\" does not start with /", 0 );
        }
        this.name = value.substring ( 1 );
    }

    public String getName ()
    {
        return name;
    }

    public String getValue ()
    {
        return name;
    }

    public boolean isName ( String value )
    {
        return name != null && name.equals ( value );
    }

    /**
     * Plain String.startsWith on the bare name, so the prefix is given without a slash.
     */
    public boolean hasPrefix ( String prefix )
    {
        if ( name == null )
        {
            return false;
        }
        return name.startsWith ( prefix );
    }

    @Override
    public boolean equals ( Object obj )
    {
        if ( this == obj )
        {
            return true;
        }
        // Requires the exact same class, so an instance of a subclass never equals a PdfName.
        if ( name == null || obj.getClass () != this.getClass () )
        {
            return false;
        }
        final PdfName tester = ( PdfName ) obj;
        return name.equals ( tester.getName () );
    }

    @Override
    public boolean equalsString ( String s )
    {
        if ( name == null )
        {
            return false;
        }
        return name.equals ( s );
    }

    /**
     * Returns the bare name, without the slash that writeTo emits.
     */
    @Override
    public String toString()
    {
        return getName ();
    }

    @Override
    public void writeTo ( OutputStream out, PdfEncryption crypt )

            throws IOException
    {
        // The stored bare name gets its slash back here, then is written as UTF-8 bytes.
        out.write ( PdfConstants.NAME_PREFIX );
        out.write ( name.getBytes ( StandardCharsets.UTF_8 ) );
    }

    /**
     * Keeps the name and the object number and generation of the original.
     */
    @Override
    public PdfName copy ()
    {
        final PdfName copy = new PdfName ();
        copy.name = name;
        copy.setObjectNumberAndGeneration ( this.objectNumber, this.generation );
        return copy;
    }
}
