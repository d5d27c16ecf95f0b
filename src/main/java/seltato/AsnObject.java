package seltato;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * An abstract superclass of all ASN.1 objects.
 */
public abstract class AsnObject {

    /** The content of an ASN.1 object. */
    protected byte[] content;
    
    /** The stream of an ASN.1 object. */
    protected InputStream stream;
    
    /**
     * Sets the content
     */
    protected void setContent(byte[] b) {
        // Stores the array without copying, so later changes by the caller show up in this object.
        this.content = b;
    }
    
    /**
     * Sets the stream
     */
    protected void setStream(InputStream stream) {
        this.stream = stream;
    }
    
    /**
     * Whether the object reads its content from a stream
     */
    protected boolean hasStream() {
        // Objects backed by a stream may have null content until it is read.
        return null != this.stream;
    }

    
    /**
     * Get the DER-encoding of this object to an OutputStream.
     * 
     * @param out --
     *            an OutputStream
     * @throws java.io.IOException --
     *             in case of problems with the stream
     */
    public abstract void encodeTo(OutputStream out) throws IOException;

    /**
     * Get an encoded version of the object
     * 
     * @return an encoded version of the object
     */
    public byte[] getEncoded() {
        // A byte-array stream does not itself raise IOException, so a failure here is wrapped as
        // an unchecked exception instead of being declared.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            this.encodeTo(baos);
        } catch (IOException e) {
            throw new IllegalStateException(
                    "IOException on a BAOS in ASNObject: " + e.getMessage(), e);
        }
        return baos.toByteArray();
    }
    
    /**
     * Get the DER encoding of this object
     */
    public byte[] getValueDer() throws IOException {
        return this.getEncoded();
    }

    /**
     * Whether the object was read with an indefinite length; the parser always gives definite
     * lengths.
     */
    public boolean hasIndefiniteLength() {
        // Always false here; subclasses can override it.
        return false;
    }

    /**
     * Get the encoded byte's length
     * @return the encoded byte's length
     */
    public abstract long getEncodedLength();
    
    public byte[] getContent() throws IOException {
        return this.content;
    }
    
    /**
     * Get the length of the content
     * 
     * @return the length of the content
     */
    public abstract long getContentLength();
   
    /**
     * Appends a hexadecimal representation of the bytes to string builder
     * 
     * @param bs --
     *            a byte array
     * @param sb --
     *            a string builder
     * @param indent --
     *            the indentation put at the start of each new line
     * @param omitIndent --
     *            whether to put the indentation before the first line
     */
    public static void appendHex(byte[] bs, StringBuilder sb, String indent,
            boolean omitIndent) {
        // Each byte prints as two hex digits. A space follows every second byte, and an extra
        // space follows every eighth. Every sixteenth byte is followed by a newline and the
        // indent, and every tenth line by an extra blank line. Sixteen bytes therefore print as
        // "0001 0203 0405 0607  0809 0a0b 0c0d 0e0f  " followed by a newline. The indent goes
        // before the first line only when omitIndent is true.
        final int newLine = 16;
        int paragraph = 10;
        int lc = 0;
        int cCnt = 0;
        String h;
        if (omitIndent) {
            sb.append(indent);
        }
        for (byte bb : bs) {
            /** Get a hex String. */
            h = Integer.toHexString(bb & 0xff);
            if (h.length() < 2) {
                // Adding the int 0 to the string pads a single digit, so 0x0A prints as "0a".
                h = 0 + h;
            }
            /** Separate bytes by space character. */
            sb.append(h);
            if (cCnt % 2 == 1) {
                sb.append(' ');
            }
            /** Separate a few bytes by additional space characters. */
            if (0 == ++cCnt % 8) { // Greater space
                sb.append(' ');
            }
            /** Separate a bunch of bytes from next characters. */
            if (0 == cCnt % newLine) { // Line break and indent
                sb.append('\n');
                lc++;
                if (0 == lc % paragraph) {
                    sb.append('\n');
                }
                sb.append(indent);
            }
        } // for 
    }

    @Override
    public boolean equals(Object o) {
        if(!(o instanceof AsnObject)) {
            return false;
        }
        try {
            // Two objects are equal when their full encodings are equal, even if their classes
            // differ. Any exception while encoding counts as not equal.
            return Arrays.equals(((AsnObject) o).getEncoded(), this.getEncoded());
        } catch (Exception e) {
            return false;
        }
    }
    
    @Override
    public int hashCode() {
        // Uses the first four bytes of the digest of the encoding, read big-endian. The hash
        // depends only on getEncoded, the same input that equals compares.
        Sha1Digest sha1Hash = new Sha1Digest();
        sha1Hash.update(this.getEncoded());
        byte[] hashBytes = sha1Hash.digest();
        int i = (hashBytes[0] & 0xff) << 24
                | (hashBytes[1] & 0xff) << 16
                | (hashBytes[2] & 0xff) << 8
                | hashBytes[3] & 0xff;
        return i;
    }

    /**
     * Get an indicator as to whether the content is text.
     */
    public boolean isText() {
        return false;
    }

    /**
     * Get the indented string
     * 
     * @param indent --
     *            the indentation
     * @param omitIndent --
     *            whether to put the indentation before the first line
     * @return the indented string
     * @throws java.text.ParseException if there is a problem
     */
    public abstract String toIndentedString(String indent, boolean omitIndent) throws java.text.ParseException;

    /**
     * Converts this ASN object into a String
     * 
     * @return a string
     */
    public String toString() {
        try {
            // An empty indent and false give output with no leading indent.
            return this.toIndentedString("", false);
        } catch (java.text.ParseException e) {
            // A ParseException from formatting becomes a fixed message instead of being thrown.
            return "Cannot parse this " + this.getClass().getName();
        }
    }    
} // class
