/*
 * Keeps raw content bytes with a caller-given tag number, writes them back under that tag and
 * shows them as UTF-8 text.
 */
package seltato;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * A class representing any structure with non-standard tag by just storing its raw bytes.
 */

public class AsnTaggedBytes extends AsnObject implements java.io.Serializable {
    /** The tag number */
    private byte tag;
    

    public AsnTaggedBytes(byte[] bytes, byte tag) {
        this.setContent(bytes);
        this.tag = tag;
    }

    /**
     * The stored tag is passed as is, with both boolean flags false, followed by the content
     * unchanged.
     */
    public void encodeTo(OutputStream out) throws IOException {
        Asn1Parser.writeTagAndLength(out, this.tag, false, false, this.content.length);
        out.write(this.content);
    }

    public long getContentLength() {
        return this.content.length;
    }

    /**
     * Sizes the header by writing it into a throwaway buffer, then adds the content length.
     */
    public long getEncodedLength() {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            long cL = this.getContentLength();
            return cL + Asn1Parser.writeTagAndLength(baos, 4, false, false, cL);
        } catch (IOException e) {
            throw new Error("IOException baosD: " + e.getMessage(), e);
        }
    }

    /**
     * Always true, whatever the bytes are, so callers treat every tagged object as text.
     */
    public boolean isText() {
        return true;
    }

    @Override
    public String toIndentedString(String indent, boolean omitIndent) {
        StringBuilder sb = new StringBuilder();
        if(omitIndent) {
            sb.append(indent);
        }
        // Byte sequences that are not valid UTF-8 become replacement characters instead of raising
        // an error.
        String s = new String(this.content, StandardCharsets.UTF_8);
        sb.append(s);
        return sb.toString();
    }

}
