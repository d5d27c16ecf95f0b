/*
 * Defines a PDFDocEncoding charset backed by one 256-entry table that the decoder and encoder both
 * read. Decoding looks a byte up directly, while encoding and isEncodable search the table for the
 * character, so a character stored at several positions resolves to the lowest index. contains
 * returns false for every charset passed in.
 */
package seltato;

import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;

public class PdfDocCharset extends Charset {
    // Maps each PDFDocEncoding byte value to its Unicode character
    static final char[] charMap = new char[256];
    static {
        // Bytes 0x18 to 0x1F, 0x7F to 0xA0 and 0xAD get explicit entries, and every other byte
        // maps to the character with the same value. i advances exactly once per entry, so each
        // explicit run must keep its length for the following bytes to land at the right index.
        int i = 0;
        while(i < 0x18)
            charMap[i] = (char)i++;
        charMap[i++] = '\u02D8';
        charMap[i++] = '\u02C7';
        charMap[i++] = '\u02C6';
        charMap[i++] = '\u02D9';
        charMap[i++] = '\u02DD';
        charMap[i++] = '\u02DB';
        charMap[i++] = '\u02DA';
        charMap[i++] = '\u02DC';
        while(i < 0x7F)
            charMap[i] = (char)i++;
        charMap[i++] = '\uFFFD';
        charMap[i++] = '\u2022';
        charMap[i++] = '\u2020';
        charMap[i++] = '\u2021';
        charMap[i++] = '\u2026';
        charMap[i++] = '\u2014';
        charMap[i++] = '\u2013';
        charMap[i++] = '\u0192';
        charMap[i++] = '\u2044';
        charMap[i++] = '\u2039';
        charMap[i++] = '\u203A';
        charMap[i++] = '\u2212';
        charMap[i++] = '\u2030';
        charMap[i++] = '\u201E';
        charMap[i++] = '\u201C';
        charMap[i++] = '\u201D';
        charMap[i++] = '\u2018';
        charMap[i++] = '\u2019';
        charMap[i++] = '\u201A';
        charMap[i++] = '\u2122';
        charMap[i++] = '\uFB01';
        charMap[i++] = '\uFB02';
        charMap[i++] = '\u0141';
        charMap[i++] = '\u0152';
        charMap[i++] = '\u0160';
        charMap[i++] = '\u0178';
        charMap[i++] = '\u017D';
        charMap[i++] = '\u0131';
        charMap[i++] = '\u0142';
        charMap[i++] = '\u0153';
        charMap[i++] = '\u0161';
        charMap[i++] = '\u017E';
        charMap[i++] = '\uFFFD';
        charMap[i++] = '\u20AC';
        while(i < 0xAD)
            charMap[i] = (char)i++;
        charMap[i++] = '\uFFFD';
        while(i < 0x100)
            charMap[i] = (char)i++;
    }

    static boolean isEncodable(char ch) {
        if (ch == '\u007F' || ch == '\u009F' || ch == '\u00AD')
            return false;

        for (char c : charMap) {
            if (c == ch)
                return true;
        }
        return false;
    }

    public PdfDocCharset() {
        // Registers the canonical name PDFDocEncoding with no aliases.
        super("PDFDocEncoding", null);
    }

    @Override
    public boolean contains(Charset cs) {
        return false;
    }

    @Override
    public CharsetDecoder newDecoder() {
        return new PdfDocDecoder(this);
    }

    @Override
    public CharsetEncoder newEncoder() {
        return new PdfDocEncoder(this);
    }
}
