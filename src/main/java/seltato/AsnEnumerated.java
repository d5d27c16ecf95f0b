/*
 * Represents an ASN.1 ENUMERATED value by reusing the integer content handling of its parent; only
 * the tag written by encodeTo and the value accessor differ.
 */
package seltato;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;

public class AsnEnumerated extends AsnInteger {
    public AsnEnumerated(byte[] bytes) {
        super(bytes);
    }

    public AsnEnumerated(BigInteger bigIntVariable) {
        super(bigIntVariable);
    }
    
    public AsnEnumerated(Integer intVariable) {
        super(intVariable);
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
            throw new Error("IOException baosC: " + e.getMessage(), e);
        }
    }

    /**
     * Decodes the content bytes as a two's-complement BigInteger through the parent class.
     */
    public BigInteger getValue() {
        return this.getBigInteger();
    }

    /**
     * Writes universal tag 10 with a definite length, then the raw content bytes.
     */
    public void encodeTo(OutputStream out) throws IOException {
        Asn1Parser.writeTagAndLength(out, 10, false, false, this.getContentLength());
        out.write(this.content);
    }
}
