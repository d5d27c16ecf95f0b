package seltato;

import java.io.ByteArrayOutputStream;

/**
 * A growing buffer of bytes, as lines of a stream are read into it. Its array is handed out
 * without copying: the first {@link #length()} bytes are the content.
 */
public class LineBuffer extends ByteArrayOutputStream {

    private final int increment;

    /**
     * @param initialSize the bytes it holds before it grows
     */
    public LineBuffer(int initialSize) {
        this(initialSize, 0);
    }

    /**
     * @param initialSize the bytes it holds before it grows
     * @param increment   the bytes it grows by at least when full; 0 to double its size
     */
    public LineBuffer(int initialSize, int increment) {
        // At least 1, so that doubling always enlarges the array.
        super(Math.max(1, initialSize));
        this.increment = Math.max(0, increment);
    }

    private void ensureRoom(int more) {
        int needed = count + more;
        if (needed > buf.length) {
            // Growth covers at least what is needed. Example: a full 16-byte array and 20 more
            // bytes gives max(36, 32) = 36; with increment 8 it gives max(36, 24) = 36.
            int grown = increment > 0 ? buf.length + increment : buf.length * 2;
            buf = java.util.Arrays.copyOf(buf, Math.max(needed, grown));
        }
    }

    @Override
    public synchronized void write(int b) {
        ensureRoom(1);
        buf[count++] = (byte) b;
    }

    @Override
    public synchronized void write(byte[] bytes, int off, int len) {
        ensureRoom(len);
        System.arraycopy(bytes, off, buf, count, len);
        count += len;
    }

    public int length() {
        return count;
    }

    public int getLength() {
        return count;
    }

    /**
     * The buffer's array itself; only its first {@link #length()} bytes count.
     */
    public byte[] getBuffer() {
        // Growing replaces the array, so a reference held from here goes stale after later writes.
        return buf;
    }

    public byte[] getBytes() {
        return buf;
    }

    /**
     * Empties the buffer; it stays usable.
     */
    @Override
    public void close() {
        // ByteArrayOutputStream.close does nothing; here it empties the buffer instead.
        reset();
    }
}
