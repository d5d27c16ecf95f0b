/*
 * Holds an ASN.1 BOOLEAN as a one-byte content array, 0xFF for true and 0x00 for false, and offers
 * shared TRUE and FALSE instances through valueOf.
 */
package seltato;

import java.io.IOException;
import java.io.OutputStream;
import java.text.ParseException;

public class AsnBoolean extends AsnObject implements java.io.Serializable {
    static private final byte[] TRUE_BYTES = { -1 };
    static private final byte[] FALSE_BYTES = { 0 };
    static public final AsnBoolean TRUE = new AsnBoolean(true);
    static public final AsnBoolean FALSE = new AsnBoolean(false);
    
    static public AsnBoolean valueOf(boolean b) {
        return b ? AsnBoolean.TRUE : AsnBoolean.FALSE;
    }
    
    public AsnBoolean(byte[] bytes) throws ParseException {
        this.setContent(bytes);
        // Content is stored before this check, but any length other than one still fails
        // construction with a ParseException.
        if (bytes.length != 1) {
            throw new java.text.ParseException(
                    "Incorrect encoding for ASNBoolean" + HexUtil.toHex(bytes), 0);
        }
    }

    /**
     * Constructs an ASN.1 Boolean from boolean
     */
    public AsnBoolean(boolean value) {
        // Every instance built from a boolean shares one of the two static arrays as its content,
        // so that array must never be changed in place.
        this.content = value ? AsnBoolean.TRUE_BYTES : AsnBoolean.FALSE_BYTES;
        this.setContent(this.content);
    }

    /**
     * Get the length of the content
     * 
     * @return the length of the content
     */
    public long getContentLength() {
        return this.content.length;
    }
    
    /**
     * Get the encoded byte's length
     * 
     * @return the encoded byte's length
     */
    public long getEncodedLength() {
        // Fixed at three: one tag byte, one length byte and the single content byte.
        return 3;
    }
    
    public void encodeTo(OutputStream out) throws IOException {
        Asn1Parser.writeTagAndLength(out, 1, false, false, 1);
        out.write(this.content);
    }
    
    public boolean getValue() {
        // Any nonzero byte reads as true, so content such as 0x01 from the byte constructor also
        // gives true.
        return this.content[0] != 0;
    }

    @Override
    public String toIndentedString(String indent, boolean omitIndent) {
        String b = "";
        if (omitIndent) {
            b += indent;
        }
        return b + (this.getValue() ? "<true>" : "<false>");
    }
    
}
