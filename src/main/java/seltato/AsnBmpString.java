package seltato;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * A class representing a BMPString ASN.1 object
 */
public class AsnBmpString extends AsnObject implements java.io.Serializable {
    /**
     * Construct an ASN.1 BMPString object from a byte array
     * 
     * @param bytes --
     *                the content
     */
    public AsnBmpString(byte[] bytes) {
        this.setContent(bytes);
    }

    /**
     * Construct a BMPString from a Java string, two big-endian bytes per UTF-16 code unit.
     */
    public AsnBmpString(String inputVariable) {
        // Each char becomes its high byte then its low byte, so "AB" becomes {0, 0x41, 0, 0x42}. A
        // surrogate pair stays as two code units, which is four bytes.
        char[] codeUnits = inputVariable.toCharArray();
        int length = codeUnits.length;
        this.content = new byte[length * 2];
        for (int i = 0; i < length; i++) {
            this.content[2 * i] = (byte) (codeUnits[i] >> 8 & 0xff);
            this.content[2 * i + 1] = (byte) (codeUnits[i] & 0xff);
        }
        
        this.setContent(this.content);
    }
    
    /**
     * Get the length of the content. This is 2 times the number of UTF-16 code units.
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
            // Only the returned header length is used; the bytes written to the scratch stream are
            // discarded.
            return cL + Asn1Parser.writeTagAndLength(baos, 4, false, false, cL);
        } catch (IOException e) {
            throw new Error("IOException baosA: " + e.getMessage(), e);
        }
    }
    
    public void encodeTo(OutputStream out) throws IOException {
        // Tag 30 is the universal BMPString tag.
        Asn1Parser.writeTagAndLength(out, 30, false, false, this.getContentLength());
        out.write(this.content);
    }

    public boolean isText() {
        return true;
    }

    /**
     * Get the Java String, reading the content as big-endian UTF-16 code units.
     */
    public String toIndentedString(String indent, boolean omitIndent) {
        StringBuilder sb = new StringBuilder();
        if(omitIndent) {
            sb.append(indent);
        }
        
        // An odd trailing content byte is dropped by the integer division.
        long cL = this.getContentLength()/2;
        char[] charzz = new char[(int)cL];
        for(int i=0; i<cL; i++) {
            charzz[i] = (char) ((this.content[2*i] & 0xff) << 8 | (this.content[2*i+1] & 0xff));
        }
        sb.append(new String(charzz));
        
        return sb.toString();
    }
}
