package seltato;

import java.io.IOException;
import java.io.OutputStream;

/**
 * A class representing a NULL object
 */
public class AsnNull extends AsnObject implements java.io.Serializable {

    /**
     * The NULL_BYTES The value of an NULL object
     **/
    public final static byte[] NULL_BYTES = { 5, 0 };

    /** An Null object **/
    public static final AsnNull NULL = new AsnNull();

    /** Same as NULL. */
    public static final AsnNull INSTANCE = NULL;

    /**
     * Get the length of the content
     * 
     * @return the length of the content
     */
    public long getContentLength() {
        // NULL has no content bytes.
        return 0;
    }
    
    /**
     * Get the encoded byte's length
     * 
     * @return the encoded byte's length
     */
    public long getEncodedLength() {
        // Matches the two bytes of NULL_BYTES.
        return 2;
    }

    /**
     * Returns the shared array, so callers must not modify it; a change would alter every later
     * encoding.
     */
    public byte[] getEncoded() {
        return NULL_BYTES;
    }

    /**
     * DER-encoding of this NULL object to an OutputStream.
     * 
     * @param out -- an OutputStream
     */
    public void encodeTo(OutputStream out) throws IOException {
        // Tag 5 and length 0, with nothing after them.
        out.write(NULL_BYTES);
    }

    public byte[] getContent() {
        // A fresh empty array on each call, because the inherited content field is not set for
        // NULL.
        return new byte[0];
    }

    @Override
    public String toIndentedString(String indent, boolean omitIndent) {
        StringBuilder sb = new StringBuilder();
        if(omitIndent) {
            sb.append(indent);
        }
        sb.append("<null>");
        return sb.toString();
    }
}
