/*
 * Encodes one tag, length and value as bytes; getEncoded rebuilds the encoding from the stored
 * fields on each call.
 */
package seltato;

import java.io.ByteArrayOutputStream;

/**
 * One BER-TLV data object: a tag of one or two bytes, the length in short or long form and the
 * value.
 */
public class TlvBuilder {

    private final int tag;
    private final byte[] value;

    public TlvBuilder(int tag, byte[] value) {
        this.tag = tag;
        // A null value is stored as an empty array, so it encodes with length byte 00.
        this.value = null == value ? new byte[0] : value;
    }

    public byte[] getEncoded() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A tag above 0xff is written high byte first; only the low 16 bits of the tag are
        // written.
        if (tag > 0xff) {
            out.write(tag >> 8);
        }
        out.write(tag & 0xff);
        int length = value.length;
        // Lengths below 128 take one byte; longer ones take 0x81 to 0x83, then that many length
        // bytes, e.g. 300 gives 82 01 2C.
        if (length < 0x80) {
            out.write(length);
        } else if (length < 0x100) {
            out.write(0x81);
            out.write(length);
        } else if (length < 0x10000) {
            out.write(0x82);
            out.write(length >> 8);
            out.write(length & 0xff);
        } else {
            out.write(0x83);
            out.write(length >> 16);
            out.write((length >> 8) & 0xff);
            out.write(length & 0xff);
        }
        out.write(value, 0, value.length);
        return out.toByteArray();
    }
}
