/*
 * Parses the text of a ToUnicode CMap into a code-to-text map and a reverse map from single
 * characters to codes. The constructor repeatedly finds whichever of the two section kinds starts
 * first, hands its body to readChars or readRanges, and resumes after that section's end marker.
 * Both readers store entries through put, which keeps the two maps in step. The lookup methods
 * then only read the maps, and clear empties both.
 */
package seltato;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The character map of a font's ToUnicode CMap: character codes to the text they stand for, and
 * back from a unicode character to its code (used to write text with the font).
 */
public class CharTransform
{
    private static final Pattern HEX = Pattern.compile ( "<([0-9A-Fa-f\\s]*)>" );

    private final Map<Integer, String> toUnicode = new HashMap<> ();

    private final Map<Integer, Integer> fromUnicode = new HashMap<> ();

    /**
     * Reads the beginbfchar and beginbfrange sections of a CMap.
     */
    public CharTransform ( byte[] cmap )
    {
        // ISO-8859-1 turns each byte into exactly one char, so no byte is lost and string indexes
        // equal byte offsets.
        final String text = new String ( cmap, StandardCharsets.ISO_8859_1 );
        int pos = 0;
        while ( true )
        {
            final int charStart = text.indexOf ( "beginbfchar", pos );
            final int rangeStart = text.indexOf ( "beginbfrange", pos );
            if ( charStart < 0 && rangeStart < 0 )
            {
                break;
            }
            // The earlier marker wins: with charStart 40 and rangeStart 10, the range section is
            // read first.
            if ( charStart >= 0 && ( rangeStart < 0 || charStart < rangeStart ) )
            {
                final int end = endOf ( text, "endbfchar", charStart );
                // The body starts after the marker; 11 is the length of "beginbfchar", as 12 is of
                // "beginbfrange" further down.
                readChars ( text.substring ( charStart + 11, end ) );
                // Moving pos past the section ends the loop eventually; a missing end marker puts
                // pos at the text end, so no marker is found next time.
                pos = end;
            }
            else
            {
                final int end = endOf ( text, "endbfrange", rangeStart );
                readRanges ( text.substring ( rangeStart + 12, end ) );
                pos = end;
            }
        }
    }

    private static int endOf ( String text, String marker, int from )
    {
        final int end = text.indexOf ( marker, from );
        // With no end marker, the section runs to the end of the text.
        return end < 0 ? text.length () : end;
    }

    private void readChars ( String section )
    {
        final Matcher m = HEX.matcher ( section );
        // Hex strings are taken in pairs, source code then destination text; an unpaired last code
        // is dropped.
        while ( m.find () )
        {
            final int code = parseCode ( m.group ( 1 ) );
            if ( !m.find () )
            {
                break;
            }
            put ( code, decodeUtf16 ( m.group ( 1 ) ) );
        }
    }

    private void readRanges ( String section )
    {
        int pos = 0;
        final Matcher m = HEX.matcher ( section );
        // find(pos) resets the matcher, so the next entry starts after the destination and hex
        // strings inside an array are not read as a new low code.
        while ( m.find ( pos ) )
        {
            final int low = parseCode ( m.group ( 1 ) );
            if ( !m.find () )
            {
                break;
            }
            final int high = parseCode ( m.group ( 1 ) );
            pos = m.end ();
            // the destination is a start value or an array of values
            int i = pos;
            while ( i < section.length () && Character.isWhitespace ( section.charAt ( i ) ) )
            {
                i++;
            }
            if ( i < section.length () && section.charAt ( i ) == '[' )
            {
                final int close = section.indexOf ( ']', i );
                // Array values go to consecutive codes from low; values beyond high are ignored,
                // and codes without a value stay unmapped.
                final Matcher values = HEX.matcher ( section.substring ( i, close < 0 ? section.length () : close ) );
                int code = low;
                while ( values.find () && code <= high )
                {
                    put ( code++, decodeUtf16 ( values.group ( 1 ) ) );
                }
                pos = close < 0 ? section.length () : close + 1;
            }
            else if ( m.find () )
            {
                final String start = decodeUtf16 ( m.group ( 1 ) );
                pos = m.end ();
                // An empty destination string yields no entries.
                if ( start.isEmpty () )
                {
                    continue;
                }
                // Only the last UTF-16 unit counts up: low 0x20, high 0x22, start "A" gives 0x20
                // "A", 0x21 "B", 0x22 "C".
                final String prefix = start.substring ( 0, start.length () - 1 );
                final char last = start.charAt ( start.length () - 1 );
                // At most 65536 codes are filled per range.
                for ( int code = low; code <= high && code - low < 65536; code++ )
                {
                    put ( code, prefix + ( char ) ( last + code - low ) );
                }
            }
            else
            {
                break;
            }
        }
    }

    private void put ( int code, String text )
    {
        toUnicode.put ( code, text );
        if ( text.length () == 1 )
        {
            // putIfAbsent keeps the first code seen for a character; texts of several characters
            // get no reverse entry.
            fromUnicode.putIfAbsent ( ( int ) text.charAt ( 0 ), code );
        }
    }

    private static int parseCode ( String hex )
    {
        final String digits = hex.replaceAll ( "\\s", "" );
        // Empty angle brackets give code 0; the cast to int keeps the low 32 bits of the parsed
        // value.
        return digits.isEmpty () ? 0 : ( int ) Long.parseLong ( digits, 16 );
    }

    private static String decodeUtf16 ( String hex )
    {
        final String digits = hex.replaceAll ( "\\s", "" );
        // One or two digits form a single char; longer strings are UTF-16BE bytes, e.g. "00410042"
        // gives "AB", and an odd last digit is dropped.
        if ( digits.length () <= 2 )
        {
            return digits.isEmpty () ? "" : String.valueOf ( ( char ) Integer.parseInt ( digits, 16 ) );
        }
        final byte[] bytes = new byte[digits.length () / 2];
        for ( int i = 0; i < bytes.length; i++ )
        {
            bytes[i] = ( byte ) Integer.parseInt ( digits.substring ( 2 * i, 2 * i + 2 ), 16 );
        }
        return new String ( bytes, StandardCharsets.UTF_16BE );
    }

    /**
     * The text of a character code, or null when the map has none.
     */
    public String toUnicode ( int code )
    {
        return toUnicode.get ( code );
    }

    /**
     * The unicode value of a code that maps to one character; other codes are returned unchanged.
     */
    public int mapCode ( int code )
    {
        final String text = toUnicode.get ( code );
        // A code mapped to "A" returns 65; a code mapped to two characters, or unmapped, comes
        // back as it is.
        return text != null && text.length () == 1 ? text.charAt ( 0 ) : code;
    }

    /**
     * The character code that shows the unicode character c; c itself when the map has none.
     */
    public int transform ( char c )
    {
        final Integer code = fromUnicode.get ( ( int ) c );
        return code == null ? c : code;
    }

    public boolean isEmpty ()
    {
        return toUnicode.isEmpty ();
    }

    public void clear ()
    {
        toUnicode.clear ();
        fromUnicode.clear ();
    }
}
