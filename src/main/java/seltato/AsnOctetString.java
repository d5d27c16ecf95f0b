package seltato;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

/**
 * A class representing a general ASN.1 octet string. Is has two kinds of construction:
 * <ul>
 * <li>from a byte array or InputStream.</li>
 * <li>or from a sequence of octet strings whose octets are reassembled.</li>
 * </ul>
 * In the first case, and if the input to the constructor is a byte array, the parameter shall have
 * the contents of the ASN.1 DER encoding. It is not checked whether it is indeed the case.
 * <p>
 * If the input to the constructor is an InputStream, the DER encoding length shall be a parameter.
 * <p>
 * The reading of the DER encoding value from the stream can happen only once.
 */

public class AsnOctetString extends AsnObject implements java.io.Serializable {

    /**
     * The octet value. For a chunked string this is the concatenation of all chunks; otherwise it
     * is the same array as content.
     */
    private byte[] octets;
    /**
     * Non-null only for strings assembled from chunks. encodeTo uses that to set the constructed
     * flag.
     */
    private List<byte[]> chunks;
    /**
     * Used only while content is null.
     */
    private long streamLength;

    /**
     * Set before the first read, so a second read fails even if the first one stopped partway.
     */
    private boolean streamConsumed;
    private byte leadingByte;

    public AsnOctetString(byte[] bytes) {
        this.setContent(bytes);
        // content and octets refer to the same array.
        this.octets = bytes;
    }

    /**
     * Constructs an ASN.1 OctetString that arises from the reassembly of a sequence of octet
     * streams.
     * 
     * @param s --
     *            an ASN.1 Sequence object
     * @throws java.text.ParseException if there is a problem
     */
    protected AsnOctetString(Asn1Sequence s) throws java.text.ParseException {
        // content keeps the sequence's content, while octets receives the concatenated chunk
        // values.
        this.setContent(s.getContent());
        this.assembleChunks(s);
    }

    /**
     * Constructs an ASN.1 OctetString from a byte array. If hasChunks is <b>true</b>, it is assumed
     * that the content is an uninitialized ASNSequence. In this case, a sequence decoder is used.
     * Else, the content is directly treated as the DER representation of an OCTET STRING.
     * 
     * @param bytes --
     *            the DER representation of ASN.1 octets, if <b>hasChunks</b> is false, raw octets
     *            otherwise
     * @param hasChunks --
     *            whether the octets are a sequence of chunks
     * @throws java.text.ParseException --
     *             if the parsing does not succeed
     */
    protected AsnOctetString(byte[] bytes, boolean hasChunks)
            throws ParseException {
        this.setContent(bytes);

        if (!hasChunks) {
            this.octets = bytes;
        } else {
            // The bytes are parsed as a sequence of nested octet strings.
            Asn1Sequence s = new Asn1Sequence(bytes, true);
            this.assembleChunks(s);
        }
    }

    /**
     * Construct an ASN.1 octet string from an input stream
     */
    protected AsnOctetString(InputStream stream, long dERContentLength) {
        // content stays null here. The length comes from the argument, and the bytes are read
        // later, once.
        this.setStream(stream);
        this.streamLength = dERContentLength;
    }

    /**
     * Assemble byte arrays from a sequence of AsnOctetString objects
     * 
     * @param s --
     *            an ASN.1 Sequence object
     * @throws java.text.ParseException --
     *             if the parsing does not succeed
     */
    private final void assembleChunks(Asn1Sequence s) throws java.text.ParseException {
        // Every element must be an AsnOctetString; any other element throws ClassCastException
        // rather than ParseException. The total size must fit in an int.
        this.chunks = new ArrayList<byte[]>();
        int cnt = 0;
        int size = 0;
        AsnOctetString t;
        try {
            while (cnt < s.size()) {
                t = (AsnOctetString) s.getElement(cnt++);
                byte[] tA = t.getOctets();
                this.chunks.add(tA);
                size += tA.length;
            }
        } catch (IOException e) {
            Logger.logException(e);
            throw new java.text.ParseException("Cannot reassemble OctetString: "
                    + e, 0);
        }
        // The first pass collects the chunks and sums their lengths, so the array is allocated
        // once. Chunks of 3 and 2 bytes give 5 octets, with the second chunk copied at offset 3.
        this.octets = new byte[size];
        int cP = 0;
        for (byte[] tA : this.chunks) {
            System.arraycopy(tA, 0, this.octets, cP, tA.length);
            cP += tA.length;
        }
    }

    /**
     * Get the length of the content
     * 
     * @return the length of the content
     */
    public long getContentLength() {
        // Once content is set, for example cached by formatBody, it takes precedence over the
        // stream length.
        if (null != this.content) {
            return this.content.length;
        }
        return this.streamLength;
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
     * Get the DER-encoding of this octet string object to an OutputStream.
     * 
     * @param out --
     *            the OutputStream
     * @throws java.io.IOException --
     *             in case of problems with the stream
     */
    public void encodeTo(OutputStream out) throws IOException {
        if (this.leadingByte > 0) {
            out.write(this.leadingByte);
        }
        // The constructed flag is set only for chunked strings. The length written is the content
        // length.
        Asn1Parser.writeTagAndLength(out, 4, false, this.chunks != null,
                this.getContentLength());
        writeContent(out);
    }

    /**
     * Get the DER content bytes
     * 
     * @return the content bytes
     * @throws java.io.IOException --
     *             if problems appear with the container or the stream
     */
    public byte[] getContent() throws IOException {
        ByteArrayOutputStream s = new ByteArrayOutputStream();
        writeContent(s);
        return s.toByteArray();
    }

    /**
     * Write the octets to an output stream
     * 
     * @param out --
     *            the output stream
     * @throws java.io.IOException --
     *             if problems appear with the container or the stream
     */
    public void writeContent(OutputStream out) throws IOException {
        if (null != this.content) {
            out.write(this.content);
        } else {
            if (this.streamConsumed) {
                throw new IOException("The stream with the DER encoding cannot "
                                + "be read twice.");
            }
            this.streamConsumed = true;
            // Reads at most 2000 bytes at a time until exactly streamLength bytes are copied.
            // Short reads just loop again; reaching end of stream first throws.
            int BUFFER_SIZE = 2000;
            int length;
            byte[] buffer = new byte[BUFFER_SIZE];
            long ll = this.streamLength;
            while (ll > 0) {
                // The cast cannot overflow because the value is at most 2000.
                length = (int) Math.min(ll, BUFFER_SIZE);
                int thisManyBytes = this.stream.read(buffer, 0, length);
                if (thisManyBytes < 0) {
                    throw new IOException("EOF when reading InputStream in "
                            + "ASNOctetString.");
                }
                out.write(buffer, 0, thisManyBytes);
                ll -= thisManyBytes;
            }
        }
    }

    /**
     * Returns the bytes that have been assembled
     * 
     * @return the bytes that have been assembled
     * @throws java.io.IOException --
     *             if the content cannot be read
     */
    public byte[] getOctets() throws IOException {
        // A stream-backed string without assembled octets falls back to reading its content, which
        // uses up the stream.
        if (null == this.octets) {
            return this.getContent();
        }
        return this.octets;
    }

    @Override
    public String toIndentedString(String indent, boolean omitIndent) {
        return this.formatBody(indent, omitIndent, true);
    }
    
    /**
     * Formats the the value of the object
     */
    public String formatBody(String indent, boolean omitIndent, boolean hex)
                {
        StringBuilder sb = new StringBuilder();
        try {
            if (hex) {
                // Stores the bytes just read as content, so later calls do not need the one-shot
                // stream.
                byte[] c = this.getContent();
                this.setContent(c);
                appendHex(c, sb, indent, omitIndent);
            } else {
                if (omitIndent) {
                    sb.append(indent);
                }
                // When hex is false, a placeholder is printed instead of the bytes.
                sb.append("<...>");
            }
        } catch (IOException e) {
            if (omitIndent) {
                sb.append(indent);
            }
            sb.append("<error getting value of ASNOctetString: ");
            sb.append(e.getMessage());
            sb.append('>');
        }
        return sb.toString();
    }
}
