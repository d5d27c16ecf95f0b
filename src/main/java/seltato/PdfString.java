/*
 * Holds a PDF string as raw bytes, with an optional decryptor and a charset that decides both how
 * the bytes become text and whether they are written as a hex or a literal string. Bytes come from
 * one of three sources: a literal read off a stream with escapes resolved, Java text encoded with
 * PdfDocCharset or as UTF-16BE with a byte order mark, or a caller's array. Decryption happens
 * lazily in toBytes, which textValue and writeTo go through, and writeTo may re-encrypt with the
 * output's own encryption.
 */
package seltato;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.Arrays;

public class PdfString extends PdfObject implements PdfValue
{
    /**
     * Stored bytes, still encrypted when crypto is set; crypto is set by the stream constructor
     * and carried over by copy.
     */
    protected byte[] bytes;
    protected PdfEncryption crypto;
    /**
     * Starts as PdfDocCharset and becomes UTF-16BE only in the String constructor, for text
     * outside that set. writeTo then emits hex, and textValue decodes with it unless a byte order
     * mark says otherwise.
     */
    private Charset charset = new PdfDocCharset ();

    /**
     * Wraps the text in parentheses and puts a backslash before each parenthesis left after the
     * optional transform, so "a(b" becomes "(a\(b)". Other characters, backslashes included, are
     * appended unchanged.
     */
    public static String escapeLiteral (
            String string, CharTransform transform )
    {
        final StringBuilder sb = new StringBuilder ().append ( '(' );
        for ( int i = 0; i < string.length (); ++ i )
        {
            char c = string.charAt ( i );
            final char sc;
            if ( transform == null )
            {
                sc = c;
            }
            else
            {
                sc = ( char ) transform.transform ( c );
            }
            if ( sc == '(' || sc == ')' )
            {
                sb.append ( '\\' );
            }
            sb.append ( sc );
        }
        return sb.append ( ')' ).toString ();
    }

    /**
     * Maps each character of s to its character code in a font, through the font's ToUnicode map
     * when it has one; characters without a code stay as they are.
     */
    public static String toCharCodes ( String s, CharTransform map )
    {
        // Null text or a null map returns the input as is; otherwise every char is replaced by the
        // map's result cast back to char.
        if ( s == null || map == null )
        {
            return s;
        }
        final StringBuilder sb = new StringBuilder ( s.length () );
        for ( int i = 0; i < s.length (); i++ )
        {
            sb.append ( ( char ) map.transform ( s.charAt ( i ) ) );
        }
        return sb.toString ();
    }

    /**
     * Reads the body of a literal string, resolving escape sequences and
     * tracking nested parentheses.
     */
    public PdfString ( InputStream aStream, PdfEncryption crypto,
            boolean stopAtCloseBracet )

            throws ParseException
    {
        final ByteArrayOutputStream baos = new ByteArrayOutputStream ();

        // Starts at 1 because the caller has already consumed the opening parenthesis. Nested "("
        // and ")" are counted and kept as bytes, and the ")" that brings the level to zero ends
        // the string without being stored.
        int level = 1;
        int b = 0;
        boolean escaped = false;
        while ( true )
        {

            try
            {
                b = aStream.read ();
            }
            catch ( IOException e )
            {
                Logger.logException ( e );
                throw new ParseException (
                        "Could not read character in literal string: "
                                + e.getMessage (),
                        0 );
            }

            // Running out of input before the closing parenthesis is a parse error.
            if ( b < 0 )
            {
                throw new ParseException ( "Found EOF in literal string", 0 );
            }

            if ( !escaped )
            {
                if ( b == '(' )
                {
                    level++;
                }
                else if ( b == ')' )
                {
                    // With stopAtCloseBracet set, the first unescaped ")" ends the string whatever
                    // the nesting.
                    if ( stopAtCloseBracet )
                    {
                        break;
                    }
                    else
                    {
                        level--;
                    }
                }
            }

            if ( level == 0 )
            {
                break;
            }

            if ( escaped )

            {
                // Escaped r, n, f, t and b become their control bytes. Any other escaped byte that
                // is not an octal digit is written as itself, so \( \) and \\ yield the bare character.
                if ( b == 'r' )
                {
                    baos.write ( 0x0d );
                }
                else if ( b == 'n' )
                {
                    baos.write ( 0x0a );
                }
                else if ( b == 'f' )
                {
                    baos.write ( 0x0c );
                }
                else if ( b == 't' )
                {
                    baos.write ( 0x09 );
                }
                else if ( b == 'b' )
                {
                    baos.write ( 0x08 );
                }

                // octal escape with up to three digits
                else if ( b >= '0' && b <= '7' )
                {
                    try
                    {
                        StringBuilder sb = new StringBuilder ( 3 );
                        sb.append ( ( char ) b );
                        // Reads at most two more digits. The first non-octal byte ends the run: the
                        // octal value is written, then that byte itself unless it is a backslash
                        // or parenthesis, which are handled below.
                        for ( int i = 0; i < 2; i++ )
                        {
                            b = aStream.read ();
                            if ( b >= '0' && b <= '7' )
                            {
                                sb.append ( ( char ) b );
                                continue;
                            }
                            // Values above 255 wrap by 256, so \101 gives 65 and \777 gives 511 -
                            // 256 = 255.
                            int letter = Integer.parseInt ( sb.toString (), 8 );
                            if ( letter > 255 )
                            {
                                letter -= 256;
                            }
                            baos.write ( ( byte ) letter );
                            sb = null;

                            if ( b != '\\' && b != '(' && b != ')' )
                            {
                                baos.write ( b );
                            }
                            break;
                        }
                        // sb is still set only when three octal digits were read; then b is the
                        // last digit and needs no further handling.
                        if ( sb != null )
                        {
                            int letter = Integer.parseInt ( sb.toString (), 8 );
                            if ( letter > 255 )
                            {
                                letter -= 256;
                            }
                            baos.write ( ( byte ) letter );
                        }

                        // A parenthesis that ended the octal run is not stored, but it still
                        // changes the nesting level and may end the string.
                        if ( b == '(' )
                        {
                            level++;
                        }
                        else if ( b == ')' )
                        {
                            if ( stopAtCloseBracet )
                            {
                                break;
                            }
                            else
                            {
                                level--;
                            }
                        }
                        if ( level == 0 )
                        {
                            break;
                        }
                        // A backslash ending the escape starts a new escape.
                        escaped = false;
                    }
                    catch ( IOException e1 )
                    {
                        Logger.logException ( e1 );
                        throw new ParseException (
                                "Could not read character for octal string in literal string: "
                                        + e1.getMessage (),
                                0 );
                    }
                }
                else
                {
                    baos.write ( b );
                }
            }
            else
            {
                // An unescaped backslash is not stored; it only marks the next byte as escaped.
                if ( b != '\\' )
                {
                    baos.write ( b );
                }
            }
            // An escape starts only on a backslash that was not itself escaped, so two backslashes
            // in a row store one backslash and leave no escape pending.
            escaped = b == '\\' && !escaped;
        }

        // The bytes are stored as read; decryption waits for toBytes.
        bytes = baos.toByteArray ();
        this.crypto = crypto;
    }

    public PdfString ( String s )

    {
        // The flag stays true when every char is encodable in PdfDocCharset, which is then used.
        // Otherwise the text is stored as UTF-16BE after the FE FF mark, so two BMP chars take 2 +
        // 4 bytes.
        boolean ascii = true;
        final char[] chars = s.toCharArray ();
        for ( char c : chars )
        {
            if ( !PdfDocCharset.isEncodable ( c ) )
            {
                ascii = false;
                break;
            }
        }
        if ( ascii )
        {
            bytes = s.getBytes ( charset );
        }
        else
        {
            // UTF-16BE with byte order mark
            charset = StandardCharsets.UTF_16BE;
            byte[] stringbytes = s.getBytes ( charset );
            bytes = new byte[stringbytes.length + 2];
            bytes[0] = ( byte ) 0xFE;
            bytes[1] = ( byte ) 0xFF;
            System.arraycopy ( stringbytes, 0, bytes, 2, stringbytes.length );
        }
    }

    /**
     * Keeps the given array itself, not a copy, with no decryptor and the default charset.
     */
    public PdfString ( byte[] bytes )
    {
        this.bytes = bytes;
    }

    private PdfString ()
    {
    }

    /**
     * Decodes the stored bytes with the current charset, without decryption or byte order mark
     * detection.
     */
    public String getRawString ()
    {
        return new String ( bytes, charset );
    }

    @Override
    public String textValue()
    {

        return decodeText ( charset );
    }

    @Override
    public String decodeText ( Charset charset )

    {
        // Byte order marks are checked only when nothing is encrypted, since the stored bytes are
        // then the plain text. The UTF-32 marks are tested first because the little-endian one
        // begins with the UTF-16 mark FF FE.
        if ( crypto == null )
        {
            // a byte order mark overrides the given charset
            if ( bytes.length > 4
                    && ( bytes[0] == ( byte ) 0xFF && bytes[1] == ( byte ) 0xFE
                            && bytes[2] == 0 && bytes[3] == 0
                            || bytes[0] == 0 && bytes[1] == 0
                                    && bytes[2] == ( byte ) 0xFE
                                    && bytes[3] == ( byte ) 0xFF ) )
            {

                // The detected charset replaces the parameter only, so the field is unchanged for
                // later calls.
                try
                {
                    if ( bytes[0] == ( byte ) 0xFF )
                    {
                        charset = Charset.forName ( "UTF-32LE" );
                    }
                    else
                    {
                        charset = Charset.forName ( "UTF-32BE" );
                    }
                }
                catch ( Exception e )
                {
                    Logger.logException ( e );
                    charset = Charset.forName ( "UTF-32" );
                }
            }
            else if ( bytes.length > 2
                    && ( bytes[0] == ( byte ) 0xFF && bytes[1] == ( byte ) 0xFE
                            || bytes[0] == ( byte ) 0xFE && bytes[1] == ( byte ) 0xFF ) )
            {
                // Java's UTF-16 decoder reads the mark to pick the byte order and drops it.
                charset = StandardCharsets.UTF_16;
            }
            else if ( bytes.length > 3 && bytes[0] == ( byte ) 0xEF
                    && bytes[1] == ( byte ) 0xBB && bytes[2] == ( byte ) 0xBF )
            {
                charset = StandardCharsets.UTF_8;
            }
        }
        try
        {
            return decodeWith ( SoapRequestUtils.orElseGetSupplied ( charset,
                    PdfDocCharset::new ) );
        }

        catch ( ParseException2 pe )
        {
            // A decryption failure is logged and turns into an empty string rather than an
            // exception.
            Logger.logException ( pe );
            return "";
        }
    }

    private final String decodeWith ( Charset charSet )

            throws ParseException2
    {
        return new String ( toBytes (), charSet );
    }

    @Override
    public byte[] toBytes()

            throws ParseException2
    {
        // Returns the stored array itself when unencrypted. Otherwise it decrypts anew on each
        // call using this string's object number and generation, wrapping any failure in
        // ParseException2.
        if ( crypto == null )
        {
            return bytes;
        }
        try
        {
            return crypto.processData ( bytes, getObjectNumber (),
                    getGeneration (), true );
        }
        catch ( Exception e )
        {
            throw new ParseException2 ( "Can not decrypt value of LiteralString",
                    e );
        }
    }

    /**
     * The bytes as stored, without decryption.
     */
    public byte[] getBytes ()
    {
        return bytes;
    }

    /**
     * Same stored array as getBytes.
     */
    public byte[] getRawBytes ()
    {
        return bytes;
    }

    @Override
    public boolean equals ( Object obj )
    {
        if ( this == obj )
        {
            return true;
        }
        if ( obj == null || obj.getClass () != this.getClass () )
        {
            return false;
        }
        final PdfString tester = ( PdfString ) obj;
        // Equal bytes decide first. When they differ and this string is encrypted, the decoded
        // texts are compared, so the same text under different ciphertext can still match.
        boolean equals = Arrays.equals ( this.bytes, tester.bytes );
        if ( !equals && this.crypto != null
                && tester.textValue ().equals ( this.textValue () ) )
        {
            equals = true;
        }
        return equals;
    }

    @Override
    public boolean equalsString ( String s )
    {
        return s.equals ( textValue () );
    }

    @Override
    public boolean matchesText ( String value )
    {
        // True when the decoded text ends with value, not only on an exact match.
        return this.textValue ().endsWith ( value );
    }

    @Override
    public boolean startsWithText ( String value )
    {
        return this.textValue ().startsWith ( value );
    }

    @Override
    public void writeTo ( OutputStream out, PdfEncryption crypt )

            throws IOException
    {
        // Only strings built from text outside PdfDocCharset have a UTF-16 charset. Their stored
        // bytes, mark included, go out as hex, and crypt is handed to PdfHexString.
        if ( isUtf16 ( charset ) )
        {
            final PdfHexString ds = new PdfHexString ( bytes );
            ds.writeTo ( out, crypt );
        }
        else
        {
            out.write ( PdfConstants.LITERAL_STRING_START );
            byte[] valueBytes;
            try
            {
                // The plain bytes from toBytes are encrypted with the output's crypt when one is
                // given, using this string's object number and generation, then escaped and
                // wrapped in parentheses. A failure in either step becomes a PdfEncryptException.
                valueBytes = toBytes ();
            }
            catch ( ParseException2 e )
            {
                throw new PdfEncryptException ( e.getMessage (), e );
            }
            if ( crypt != null )
            {
                try
                {
                    valueBytes = crypt.encryptData ( valueBytes, getObjectNumber (),
                            getGeneration (), true );
                }
                catch ( ParseException | ParseException2 e )
                {
                    throw new PdfEncryptException (
                            "Cannot encrypt value of literal string '"
                                    + this.getObjectNumber ()
                                    + "': " + e.getMessage (),
                            e );
                }
            }
            valueBytes = PdfEncryption.escapeBytes ( valueBytes, true );
            out.write ( valueBytes );
            out.write ( PdfConstants.LITERAL_STRING_END );
        }
    }

    @Override
    public String toString()
    {
        // The delimiters only show which form writeTo would use; the decoded text inside is not
        // escaped.
        final String value = textValue ();
        if ( isUtf16 ( charset ) )
        {
            return "<" + value + ">";
        }
        else
        {
            return "(" + value + ")";
        }
    }

    private static boolean isUtf16 ( Charset charset )
    {
        // The prefix test matches UTF-16, UTF-16BE and UTF-16LE alike.
        return charset != null && charset.name ().startsWith ( "UTF-16" );
    }

    @Override
    public PdfString copy()
    {
        // The private constructor leaves charset at its default PdfDocCharset, so the copy of a
        // UTF-16 string is written as a literal, though textValue still finds its FE FF mark when
        // unencrypted. The byte array is duplicated and crypto is shared.
        final PdfString pdfString = new PdfString ();
        final byte[] newBytes = new byte[bytes.length];
        System.arraycopy ( this.bytes, 0, newBytes, 0, newBytes.length );
        pdfString.bytes = newBytes;
        pdfString.objectNumber = this.objectNumber;
        pdfString.generation = this.generation;
        pdfString.crypto = this.crypto;
        return pdfString;
    }

}
