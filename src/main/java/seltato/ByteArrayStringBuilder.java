package seltato;

import java.nio.charset.Charset;

/**
 * Provides the capability to conveniently append raw bytes to a String.
 * <p/>
 * The {@link #toString()} method of this class is invalidated by purpose. To
 * decode the buffered bytes as String, {@link #decode(Charset)} must be
 * called.
 */
public class ByteArrayStringBuilder {

    /** Handles the bytes that were appended. */
    private LineBuffer buffer;

    /**
     * Creates a new, empty instance with a default size of 32 bytes.
     */
    public ByteArrayStringBuilder() {
        // 32 bytes is only the initial capacity.
        this(32);
    }

    /**
     * Creates a new, empty instance of a custom size.
     * @param size initial capacity of the underlying byte array.
     */
    public ByteArrayStringBuilder(final int size) {
        this.buffer = new LineBuffer(size);
    }

    /**
     * Appends a byte to this buffer.
     * @param b byte argument.
     */
    public void writeByte(final byte b) {
        this.buffer.write(b);
    }

    /**
     * Appends several raw bytes to this buffer.
     * @param bytes bytes to append
     * @param off offset to the array
     * @param len number of bytes to append
     */
    public void writeBytes(final byte[] bytes, final int off, final int len) {
        this.buffer.write(bytes, off, len);
    }

    /**
     * Always throws IllegalArgumentException. To decode the bytes appended to
     * this builder, {@link #decode(Charset)} must be called.
     * @see #decode(Charset)
     * @return throws
     */
    @Override
    public String toString() {
        // Throws so the bytes are never turned into text with an implicit charset; decode must be
        // used instead.
        throw new IllegalArgumentException("ByteArrayStringBuilder method " +
                "toString must be called with an instance of CharSet.");
    }

    /**
     * Returns a String representation of this buffer. Invoking this method
     * repeatedly yields differing results depending on the given charset and
     * the contents of this buffer at the time of invocation.
     * @param charset charset to use - must not be null
     * @return String
     * @throws NullPointerException if the charset is null
     */
    public String decode(final Charset charset) {
        // Only the first getLength() bytes of the array are decoded. The same bytes can give
        // different text under different charsets, and a null charset throws NullPointerException.
        return new String(this.buffer.getBytes(), 0, this.buffer.getLength(),
                charset);
    }

}
