/*
 * Lets PDF objects expose a text value; stringValueOf returns null for null, textValue() for a
 * PdfValue and toString() for any other object.
 */
package seltato;

import java.nio.charset.Charset;

public interface PdfValue {

    static String stringValueOf(PdfBaseObject value) {
        if (value == null)
            return null;
        if (value instanceof PdfValue)
            return ((PdfValue)value).textValue();
        return value.toString();
    }

    String textValue();

    String decodeText(Charset defaultCharset);

    byte[] toBytes() throws ParseException2;

    boolean matchesText(String text);

    boolean startsWithText(String prefix);
}
