package seltato;

import java.io.IOException;
import java.io.Writer;

/**
 * A text node of the XML tree.
 */
public class XmlText extends XmlNode {

    private final String value;

    /**
     * Leading and trailing white space of the value is dropped.
     */
    public XmlText(String value) {
        this(value, false);
    }

    /**
     * @param preserveSpace true keeps the value as it is, false trims it.
     */
    public XmlText(String value, boolean preserveSpace) {
        // A null value becomes the empty string, so getValue never returns null.
        if (value == null)
            this.value = "";
        else
            this.value = preserveSpace ? value : value.trim();
    }

    public String getValue() {
        return value;
    }

    @Override
    public void write(Writer out) throws IOException {
        out.write(escape(value, false));
    }

    @Override
    public XmlNode copy() {
        // The flag is true so the copy keeps the value exactly as stored, with no second trim.
        return new XmlText(value, true);
    }

    @Override
    public String toString() {
        return escape(value, false);
    }

    /**
     * Escapes the markup characters of a text or, with inAttribute set, of a double-quoted
     * attribute value.
     */
    static String escape(String s, boolean inAttribute) {
        // The builder is made only at the first character that needs a replacement; when none
        // does, the same string instance is returned.
        StringBuilder sb = null;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            String rep;
            switch (c) {
            case '&': rep = "&amp;"; break;
            case '<': rep = "&lt;"; break;
            case '>': rep = "&gt;"; break;
            case '"': rep = inAttribute ? "&quot;" : null; break;
            // A carriage return is escaped everywhere, since XML parsers turn literal line ends
            // into line feeds. A line feed or tab is escaped only in attributes, where parsers
            // would turn it into a space.
            case '\r': rep = "&#13;"; break;
            case '\n': rep = inAttribute ? "&#10;" : null; break;
            case '\t': rep = inAttribute ? "&#9;" : null; break;
            default: rep = null;
            }
            if (rep != null) {
                if (sb == null)
                    sb = new StringBuilder(s.length() + 16).append(s, 0, i);
                sb.append(rep);
            } else if (sb != null) {
                sb.append(c);
            }
        }
        return sb == null ? s : sb.toString();
    }
}
