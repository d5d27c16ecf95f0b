package seltato;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * A class representing a PrintableString ASN.1 object
 */
public class AsnPrintableString extends AsnObject implements java.io.Serializable {
    /**
     * Construct an ASN.1 PrintableString object from a byte array
     * 
     * @param bytes --
     *            the content
     */
    protected AsnPrintableString(byte[] bytes) {
        // Protected, so instances are created from this package or from subclasses.
        this.setContent(bytes);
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
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            long cL = this.getContentLength();
            return cL + Asn1Parser.writeTagAndLength(baos, 4, false, false, cL);
        } catch (IOException e) {
            throw new Error("IOException baosG: " + e.getMessage(), e);
        }
    }
    
    public void encodeTo(OutputStream out) throws IOException {
        // Tag 19 is the universal PrintableString tag.
        Asn1Parser.writeTagAndLength(out, 19, false, false, this.getContentLength());
        out.write(this.content);
    }

    public boolean isText() {
        return true;
    }

    /**
     * Get the Java String.
     */
    public String toIndentedString(String indent, boolean omitIndent) {
        StringBuilder sb = new StringBuilder();
        if(omitIndent) {
            sb.append(indent);
        }
        // Decoded as UTF-8. PrintableString characters are ASCII, so they decode unchanged, while
        // malformed bytes become replacement characters.
        sb.append(new String(this.content, StandardCharsets.UTF_8));
        return sb.toString();
    }

}
