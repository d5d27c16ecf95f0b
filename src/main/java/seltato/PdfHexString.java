package seltato;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;

/**
 * A string written in hexadecimal form, &lt;48656C6C6F&gt;.
 */
public class PdfHexString extends PdfString implements PdfByteString
{
    private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray ();

    public PdfHexString ( byte[] bytes )
    {
        super ( bytes );
    }

    /**
     * Parses the digits between the angle brackets; white space is skipped and a missing last
     * digit counts as 0.
     */
    public static PdfHexString parse ( String digits, PdfEncryption crypto ) throws ParseException
    {
        final StringBuilder clean = new StringBuilder ( digits.length () );
        for ( int i = 0; i < digits.length (); i++ )
        {
            final char c = digits.charAt ( i );
            if ( Character.isWhitespace ( c ) )
            {
                continue;
            }
            // The index in the exception counts the raw input, white space included.
            if ( Character.digit ( c, 16 ) < 0 )
            {
                throw new ParseException ( "Invalid character '" + c + "' in hex string", i );
            }
            clean.append ( c );
        }
        // An odd count is padded: "F" yields the byte 0xF0, not 0x0F.
        if ( clean.length () % 2 != 0 )
        {
            clean.append ( '0' );
        }
        final byte[] bytes = new byte[clean.length () / 2];
        for ( int i = 0; i < bytes.length; i++ )
        {
            bytes[i] = ( byte ) ( ( Character.digit ( clean.charAt ( 2 * i ), 16 ) << 4 )
                    | Character.digit ( clean.charAt ( 2 * i + 1 ), 16 ) );
        }
        final PdfHexString s = new PdfHexString ( bytes );
        // The encryption handler travels with the value and is kept by copy.
        s.crypto = crypto;
        return s;
    }

    public static String toHex ( byte[] bytes )
    {
        final char[] chars = new char[bytes.length * 2];
        for ( int i = 0; i < bytes.length; i++ )
        {
            // The mask removes the sign bits that >> copies in: byte 0xF0 is -16, shifts to -1,
            // masks to 15.
            chars[2 * i] = HEX_DIGITS[( bytes[i] >> 4 ) & 0x0F];
            chars[2 * i + 1] = HEX_DIGITS[bytes[i] & 0x0F];
        }
        return new String ( chars );
    }

    /**
     * Encodes text as a hex string operand. With unicode the text is written as UTF-16BE with a
     * byte order mark; otherwise each character becomes one byte, mapped through transform when
     * one is given.
     */
    public static String encode ( String text, boolean unicode, CharTransform transform )
    {
        if ( text == null )
        {
            // Null text is written as <>, or as <FEFF> with unicode.
            text = "";
        }
        final String digits;
        if ( unicode )
        {
            // Text "A" becomes FEFF0041; FEFF is the big-endian byte order mark.
            digits = "FEFF" + toHex ( text.getBytes ( StandardCharsets.UTF_16BE ) );
        }
        else
        {
            digits = PdfStrings.toHexString ( text, transform );
        }
        return "<" + digits + ">";
    }

    /**
     * Maps text to the codes of an embedded font: two hex bytes a character for CID fonts, one for
     * simple fonts. The map turns a unicode character into its glyph code.
     */
    public static String toGlyphText ( String s, boolean cidFont, CharTransform map )
    {
        final StringBuilder sb = new StringBuilder ( "<" );
        for ( int i = 0; i < s.length (); i++ )
        {
            final int code = map == null ? s.charAt ( i ) : map.transform ( s.charAt ( i ) );
            if ( cidFont )
            {
                // Only the low 16 bits of a code reach the output, and only the low 8 for simple
                // fonts: code 0x263A gives 263A, or 3A.
                sb.append ( HEX_DIGITS[( code >> 12 ) & 0x0F] ).append ( HEX_DIGITS[( code >> 8 ) & 0x0F] );
            }
            sb.append ( HEX_DIGITS[( code >> 4 ) & 0x0F] ).append ( HEX_DIGITS[code & 0x0F] );
        }
        return sb.append ( '>' ).toString ();
    }

    @Override
    public void writeTo ( OutputStream out, PdfEncryption crypt ) throws IOException
    {
        byte[] valueBytes;
        try
        {
            valueBytes = toBytes ();
            if ( crypt != null )
            {
                // Encryption runs on the raw bytes, so the hex digits written are those of the
                // ciphertext.
                valueBytes = crypt.encryptData ( valueBytes, getObjectNumber (), getGeneration (), true );
            }
        }
        catch ( ParseException | ParseException2 e )
        {
            throw new PdfEncryptException ( "Cannot encrypt value of hex string '" + getObjectNumber () + "': "
                    + e.getMessage (), e );
        }
        out.write ( PdfConstants.HEX_STRING_START );
        out.write ( toHex ( valueBytes ).getBytes ( StandardCharsets.US_ASCII ) );
        out.write ( PdfConstants.HEX_STRING_END );
    }

    @Override
    public String toString ()
    {
        return "<" + toHex ( bytes ) + ">";
    }

    @Override
    public PdfHexString copy ()
    {
        // The array is cloned so edits to one copy never reach the other.
        final PdfHexString copy = new PdfHexString ( bytes.clone () );
        copy.crypto = crypto;
        copy.setObjectNumberAndGeneration ( this.objectNumber, this.generation );
        return copy;
    }
}
