/*
 * Reads a window of a byte array, given by an offset and a length, as a seekable big-endian stream
 * with bit-level access. position counts bytes from the window start. Every byte read goes through
 * read(), which returns -1 once position reaches length, and the typed readers turn that into
 * EOFException. Bit reads share position with byte reads: readBit takes bits most significant
 * first and advances position only after the eighth bit, so alignToByte is needed before a byte
 * read that follows a partial byte.
 */
package seltato;

import java.io.EOFException;
import java.io.InputStream;
import java.util.Objects;

public class BitReader extends InputStream
        implements SeekableInput {

    private byte[] data;

    /**
     * Bit of the current byte that is read next, from 7 (most significant) down to 0; 7 also means
     * the reader is byte-aligned.
     */
    private int bitIndex;

    /**
     * Offset from startOffset of the next byte, kept in the range 0..length by read and the
     * clamping methods.
     */
    private long position;

    private long startOffset;

    private long length;

    private long markPosition;

    public BitReader(byte[] data) {
        this(data, 0, data.length);
    }

    public BitReader(byte[] data, int offset, int length) {
        this.data = data;
        this.startOffset = offset;
        this.position = 0;
        markPosition = 0;
        // Starts aligned, so the first readBit returns the top bit of the first byte in the
        // window.
        this.bitIndex = 7;
        this.length = length;
    }

    public byte[] toByteArray() {
        // Copies only the window, not the whole backing array.
        byte[] chunk = new byte[(int) length];
        System.arraycopy(data, (int) startOffset, chunk, 0, chunk.length);
        return chunk;
    }


    public byte[] getData() {
        return data;
    }

    @Override
    public int available() {
        return (int) getLength();
    }

    @Override
    public synchronized void mark(int readlimit) {
        // readlimit is ignored since all data is in memory. bitIndex is not saved, so reset after
        // a partial byte restores only the byte position.
        markPosition = position;
    }

    @Override
    public synchronized void reset() {
        position = markPosition;
    }

    @Override
    public void close() {
        // After close, length is 0, so read returns -1 at any position.
        length = 0;
        data = null;
    }

    public int readBits(int numBits) throws EOFException {
        int value = 0;
        // Bits are shifted in from the right, so the first bit read ends up most significant.
        // Example: byte 0xA0 (1010 0000) with readBits(3) reads 1, 0, 1, giving 5.
        for (int i = 0;
             i < numBits;
             i++)
            value = (value << 1) | readBit();

        return value;
    }

    public int readBit() throws EOFException {
        // readByte advances position, and masking with 1 << bitIndex then shifting back yields 0
        // or 1. Example: 0xA0 at bitIndex 7 gives 0x80 >> 7 = 1.
        int bitVal = ((((short) readByte()) & ((short) (1 << bitIndex))) >> bitIndex);

        bitIndex--;
        // Position is stepped back unless bit 0 was just taken, so the same byte is reread for its
        // next bit. After bit 0, the following byte is next.
        if (bitIndex == -1)
            bitIndex = 7;
        else
            position--;

        return bitVal;
    }

    public void alignToByte() throws EOFException {
        // Reads the bitIndex+1 bits left in the byte. Example: after 3 bits, bitIndex is 4, so 5
        // more bits are read, leaving bitIndex at 7 and position on the next byte.
        if (bitIndex != 7) {
            readBits((bitIndex + 1));
        }
    }

    @Override
    public int read() {
        if (position < length) {
            // The & 0xff mask keeps byte values in 0..255, so -1 stays distinct as the
            // end-of-window marker.
            return data[(int) (((position++)) + startOffset)] & 0xff;
        } else {
            return -1;
        }
    }

    @Override
    public void seek(long position) {
        // Any value is accepted and cut to int; at or past length, reads return -1.
        this.position = (int) position;
    }

    @Override
    public long getPosition() {
        return position;
    }

    public long getAbsolutePosition() {
        // Index into data of the next byte, counting the window offset.
        return position + startOffset;
    }

    @Override
    public long getLength() {
        return length;
    }

    @Override
    public void readFully(byte[] bytes) {
        readFully(bytes, 0, bytes.length);
    }

    @Override
    public void readFully(byte[] bytes, int offset, int len) {
        Objects.requireNonNull(bytes);
        if (offset < 0 || len < 0 || offset + len > bytes.length) {
            throw new IndexOutOfBoundsException();
        }
        if (len == 0) {
            return;
        }

        long originalPosition = position;
        // Reads are clamped to the bytes left and shortfalls are not reported. Example: with 4
        // bytes left and len 10, 4 bytes are copied and the rest of the target range stays
        // unchanged.
        position = Math.min(position + len, length);
        if (position == originalPosition) return;
        System.arraycopy(data, (int) (originalPosition + startOffset), bytes, offset, (int) (position - originalPosition));
    }

    public boolean hasRemaining() {
        return position < length;
    }

    @Override
    public int skipBytes(int n) {
        long originalPosition = position;
        // Clamped the same way, and returns the number of bytes actually skipped.
        position = Math.min(position + n, length);
        return (int) (position - originalPosition);
    }

    public int peekUnsignedByte(int pos) throws EOFException {
        int ch = peekByte(pos);
        if (ch < 0) {
            throw new EOFException();
        }
        return ch;
    }

    private final int peekByte(int lookAhead) {
        // Reads relative to the current position without moving it; the mask keeps the result in
        // 0..255.
        return data[(int) (position + startOffset + lookAhead)] & 0xFF;
    }

    @Override
    public boolean readBoolean() throws EOFException {
        int ch = this.read();
        if (ch < 0) {
            throw new EOFException();
        }
        return (ch != 0);
    }

    @Override
    public byte readByte() throws EOFException {
        int ch = this.read();
        if (ch < 0) {
            throw new EOFException("startPos=" + startOffset + " curPos=" + position +
                    " length=" + length);
        }
        return (byte) ch;
    }

    @Override
    public int readUnsignedByte() throws EOFException {
        int ch = this.read();
        if (ch < 0) {
            throw new EOFException();
        }
        return ch;
    }

    @Override
    public short readShort() throws EOFException {
        int ch1 = this.read();
        int ch2 = this.read();
        if ((ch1 | ch2) < 0) {
            throw new EOFException();
        }
        // Big-endian, so the first byte is high. The (ch1 | ch2) < 0 test catches -1 from either
        // read.
        return (short) ((ch1 << 8) + (ch2));
    }

    @Override
    public int readUnsignedShort() throws EOFException {
        int ch1 = this.read();
        int ch2 = this.read();
        if ((ch1 | ch2) < 0) {
            throw new EOFException();
        }
        return (ch1 << 8) + (ch2);
    }

    @Override
    public char readChar() throws EOFException {
        int ch1 = this.read();
        int ch2 = this.read();
        if ((ch1 | ch2) < 0) {
            throw new EOFException();
        }
        return (char) ((ch1 << 8) + (ch2));
    }

    @Override
    public int readInt() throws EOFException {
        int ch1 = this.read();
        int ch2 = this.read();
        int ch3 = this.read();
        int ch4 = this.read();

        if ((ch1 | ch2 | ch3 | ch4) < 0) {
            throw new EOFException();
        }

        // Example: the bytes 00 00 01 02 give 258.
        return ((ch1 << 24) + (ch2 << 16) + (ch3 << 8) + (ch4));
    }

    @Override
    public long readLong() throws EOFException {
        // The low half is masked so that a negative int does not sign-extend into the high half.
        // Example: a low int of -1 adds 4294967295.
        return (((long) (readInt())) << 32L) + ((long) (readInt()) & 0xFFFFFFFFL);
    }

    @Override
    public float readFloat() throws EOFException {
        return Float.intBitsToFloat(readInt());
    }

    @Override
    public double readDouble() throws EOFException {
        return Double.longBitsToDouble(readLong());
    }

    @Override
    public String readLine() {
        return "";
    }

    @Override
    public String readUTF() {
        return "";
    }
}
