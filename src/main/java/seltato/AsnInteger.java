package seltato;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;

/**
 * Content is the big-endian two's-complement form that BigInteger reads and writes.
 */
public class AsnInteger extends AsnObject implements java.io.Serializable {
    /**
     * Constructs an ASN.1 Integer from a byte array
     */
    public AsnInteger(byte[] bytes) {
        this.setContent(bytes);
    }

    /**
     * Constructs an ASN.1 Integer from a BigInteger
     */
    public AsnInteger(BigInteger bigIntVariable) {
        // toByteArray gives the minimal form: 127 becomes {0x7F}, 128 becomes {0x00, 0x80} and -1
        // becomes {0xFF}.
        this.setContent(bigIntVariable.toByteArray());
    }
    
    /**
     * Constructs an ASN.1 Integer from an Integer
     */
    public AsnInteger(Integer intVariable) {
        // Unboxing a null Integer throws NullPointerException.
        this(BigInteger.valueOf(intVariable));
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
            throw new Error("IOException baosE: " + e.getMessage(), e);
        }
    }
    
    public void encodeTo(OutputStream out) throws IOException {
        Asn1Parser.writeTagAndLength(out, 2, false, false, this.getContentLength());
        out.write(this.content);
    }
    
    public BigInteger getBigInteger() {
        // Empty content makes BigInteger throw NumberFormatException.
        return new BigInteger(this.content);
    }

    @Override
    public String toIndentedString(String indent, boolean omitIndent) {
        StringBuilder sb = new StringBuilder();
        if(omitIndent) {
            sb.append(indent);
        }
        sb.append(new BigInteger(this.content));
        return sb.toString();
    }
}
