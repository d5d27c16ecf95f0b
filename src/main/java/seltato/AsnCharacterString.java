package seltato;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * A class representing an ASN.1 character string of one byte per character, such as IA5String
 * (22), VisibleString (26), NumericString (18) or TeletexString (20), under the given universal
 * tag.
 */
public class AsnCharacterString extends AsnObject implements java.io.Serializable {
    /** The universal tag number */
    private byte tag;

    /**
     * Construct an ASN.1 character string from its content bytes and universal tag number
     */
    public AsnCharacterString(byte[] bytes, byte tag) {
        // The tag is stored as given and never checked, so any one-byte universal tag number is
        // accepted.
        this.setContent(bytes);
        this.tag = tag;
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
            // The header is written to a scratch buffer only to learn its size; the result is
            // header bytes plus content bytes. For DER short form, 5 content bytes give 1 + 1 + 5
            // = 7.
            return cL + Asn1Parser.writeTagAndLength(baos, this.tag, false, false, cL);
        } catch (IOException e) {
            // A ByteArrayOutputStream does not fail on write, so only writeTagAndLength itself can
            // raise this, and the method has no checked exception to pass it on.
            throw new Error("IOException baosH: " + e.getMessage(), e);
        }
    }

    public void encodeTo(OutputStream out) throws IOException {
        Asn1Parser.writeTagAndLength(out, this.tag, false, false, this.getContentLength());
        out.write(this.content);
    }

    public boolean isText() {
        return true;
    }

    /**
     * Get the Java String. TeletexString is read as ISO 8859-1, the other types as UTF-8, which
     * agrees with ASCII for valid content.
     */
    public String toIndentedString(String indent, boolean omitIndent) {
        StringBuilder sb = new StringBuilder();
        if (omitIndent) {
            sb.append(indent);
        }
        // Bytes that are not valid UTF-8 become replacement characters. ISO 8859-1 maps every byte
        // to one character.
        sb.append(new String(this.content,
                this.tag == 20 ? StandardCharsets.ISO_8859_1 : StandardCharsets.UTF_8));
        return sb.toString();
    }
}
