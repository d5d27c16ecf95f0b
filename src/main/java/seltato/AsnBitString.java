package seltato;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * An ASN.1 BIT STRING whose content holds the unused-bit count in its first byte, followed by the
 * payload bytes.
 */
public class AsnBitString extends AsnObject implements java.io.Serializable {

    /**
     * Constructs an ASN.1 BitString from a byte array. The first byte of the content is the
     * number of unused bits.
     */
    public AsnBitString(byte[] bytes) {
        this.setContent(bytes);
    }
    
    /**
     * Constructs an ASN.1 BitString from the number of unused bits and the payload bytes.
     */
    public AsnBitString(byte padding, byte[] bytes) {
        // The padding count is put in front so that the content has the same layout as the
        // byte-array constructor expects. For example, padding 3 with payload {0xA0} gives content
        // {3, 0xA0}.
        this.content = new byte[bytes.length + 1];
        this.content[0] = padding;
        System.arraycopy(bytes, 0, this.content, 1, bytes.length);
        this.setContent(this.content);
    }

    /**
     * Get the value of one bit, counted from the most significant bit of the first payload byte
     */
    public boolean getBit(int idx) {
        byte[] b = this.getPayload();
        // Index 10 reads payload byte 1, bit 7 - 2 = 5, which is the third bit from the left. An
        // index past the payload returns false instead of throwing, and the unused-bit count is
        // not consulted.
        int byteIdx = idx / 8;
        if (byteIdx >= b.length) {
            return false;
        }
        int bitIdx = 7 - (idx % 8);
        return ((b[byteIdx] >> bitIdx) & 1) == 1;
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
            throw new Error("IOException baosB: " + e.getMessage(), e);
        }
    }
    
    public void encodeTo(OutputStream out) throws IOException {
        Asn1Parser.writeTagAndLength(out, 3, false, false, this.getContentLength());
        out.write(this.content);
    }
    
    public byte[] getPayload() {
        // Content of length 1 gives an empty payload. Empty content fails here because the length
        // would be -1.
        byte[] b = new byte[this.content.length-1];
        System.arraycopy(this.content, 1, b, 0, b.length);
        return b;
    }
    
    /**
     * Get the padding byte
     * 
     * @return the padding byte
     */
    public int getUnusedBits() {
        // Returned as the stored signed byte.
        return this.content[0];
    }

    @Override
    public String toIndentedString(String indent, boolean omitIndent) {
        StringBuilder sb = new StringBuilder();
        AsnObject.appendHex(this.content, sb, indent, omitIndent);
        return sb.toString();
    }

}
