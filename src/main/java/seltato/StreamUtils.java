package seltato;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Utility class for input/output streams.
 */
public class StreamUtils {

    /**
     * Read bytes from input stream.
     * 
     * @param input Input stream to read.
     * @return Bytes as array.
     * @throws IOException in case of I/O errors.
     */
    public static byte[] readBytes(final InputStream input) throws IOException {
        // The whole stream is buffered in memory, and the input is not closed.
        final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        copy(input, buffer);
        return buffer.toByteArray();
    }

    /**
     * Copy all bytes from the {@code input} to the {@code output} stream. After copy both streams will be closed.
     *
     * @param input  the input stream to read bytes from.
     * @param output the output stream to write bytes to.
     * @return The number of copied bytes up to {@code Long.MAX_VALUE}.
     * @throws IOException in case of I/O errors.
     */
    public static long copyAndClose(final InputStream input, final OutputStream output) throws IOException {
        // Both streams are closed only after a successful copy; if copying throws, the exception
        // leaves both open.
        final long result = copy(input, output);
        input.close();
        output.close();
        return result;
    }

    /**
     * Copy all bytes from the {@code input} to the {@code output} stream without closing them.
     */
    public static long copy(final InputStream input, final OutputStream output) throws IOException {
        // The loop ends only when read returns a negative value; a zero-length read just loops
        // again. The count is a long, so totals past Integer.MAX_VALUE are kept.
        final byte[] buffer = new byte[10024];
        long result = 0L;
        int len;
        while (0 <= (len = input.read(buffer))) {
            output.write(buffer, 0, len);
            result += len;
        }
        return result;
    }

    /**
     * Copies max. {@code count} bytes.
     *
     * @param input  the input stream to read bytes from.
     * @param output the output stream to write bytes to.
     * @param count  The bytecount to copy.
     * @return bytes copied.
     * @throws IOException if not exactly {@code count} bytes could be read, or another I/O error occurs.
     */
    public static long copyBytes(final InputStream input, final OutputStream output, final long count) throws IOException {
        // Always strict: a source that ends early raises IOException instead of returning a
        // smaller count.
        return copyBytesStrict(input, output, count, true);
    }

    /**
     * Copy bytes from input stream to output.
     * 
     * @param input  the input stream to read bytes from.
     * @param output the output stream to write bytes to.
     * @param count  the number of bytes to copy. Reading exactly this number of bytes is guaranteed only if
     *               {@code strict} is {@code true}.
     * @param strict boolean flag if the number of bytes must be exactly {@code count}.
     * @return The number of bytes read.
     * @throws IOException if {@code strict} is {@code true} and not exactly {@code count} bytes could be read.
     */
    public static long copyBytesStrict(final InputStream input, final OutputStream output, final long count,
                                       final boolean strict) throws IOException {
        final byte[] buffer = new byte[10024];
        long written = 0L;
        long remaining = count;
        // A count of zero or less reads nothing and returns 0.
        while (0 < remaining) {
            // Never asks for more than remains, so no byte past count is consumed. For example,
            // count 15000 reads at most 10024 bytes, then at most 4976. The min also keeps the int
            // cast in range.
            int read = input.read(buffer, 0, (int) Math.min(remaining, buffer.length));

            if (0 > read) {
                if (strict) {
                    // The source has a shorter length than expected
                    throw new IOException("expected bytecount: " + count + ", read: " + (count - remaining));
                } else {
                    // A non-strict early end returns -1 if nothing at all was read, otherwise the
                    // partial count.
                    return (written < 1) ? -1 : written;
                }
            }

            output.write(buffer, 0, read);

            remaining -= read;
            written += read;
        }
        // remaining == 0
        return written;
    }

    /**
     * Like {@link #copyBytesStrict} but also update the given digests with the copied bytes.
     */
    public static long copyBytesNotifying(final InputStream input, final OutputStream output, final long count,
                                          final boolean strict, final Digest... digests) throws IOException {
        // Without digests this behaves exactly like copyBytesStrict.
        if (null == digests)
            return copyBytesStrict(input, output, count, strict);
        final byte[] buffer = new byte[10024];
        long written = 0L;
        long remaining = count;
        int read;

        while (0 < remaining) {
            if (0 > (read = input.read(buffer, 0, (int) Math.min(remaining, buffer.length)))) {
                if (strict) {
                    throw new IOException("expected bytecount: " + count + ", read: " + (count - remaining));
                } else {
                    return (written < 1) ? -1 : written;
                }
            }
            output.write(buffer, 0, read);
            remaining -= read;
            written += read;
            // Each digest is fed the same chunk that was just written, in stream order.
            for (final Digest digest : digests) {
                digest.update(buffer, 0, read);
            }
        }

        // remaining == 0
        return written;
    }

    /**
     * Same as {@link #copy} but also update the given digests with copied bytes.
     */
    public static long copyNotifying(final InputStream input, final OutputStream output, final Digest[] digests)
            throws IOException {
        // Without digests this behaves exactly like copy, which needs an output.
        if (null == digests)
            return copy(input, output);
        final byte[] buffer = new byte[10024];
        long written = 0L;
        int read;
        while (0 <= (read = input.read(buffer))) {
            // With digests the output may be null, so a stream can be hashed without writing it
            // anywhere.
            if (null != output) {
                output.write(buffer, 0, read);
            }
            written += read;
            for (final Digest digest : digests) {
                digest.update(buffer, 0, read);
            }
        }
        return written;
    }

    /**
     * Copy from the given input stream to the given output stream until a boundary is found.
     * <p>
     * If an output stream is given, bytes up to but excluding the boundary are copied there.
     * <p>
     * In either case, after performing this method the input stream is positioned right after the boundary.
     * <p>
     *
     * @param input    the input stream to read bytes from.
     * @param output   the output stream to write bytes to or {@code null} to simply skip until boundary.
     * @param boundary the boundary bytes to search for.
     * @throws IOException if boundary is not found while reading the stream until EOF, or another I/O error occurs.
     */
    public static void copyUntilBoundary(final BufferedInputStream input, final OutputStream output, final byte[] boundary)
            throws IOException {

        // Holds one full chunk plus a carried-over tail of boundary.length bytes.
        final byte[] buffer = new byte[10024 + boundary.length];

        long totalRead = 0L, mark = 0L, written = 0L;

        int matchPos;
        int bufferedBytes = 0;

        // The mark limit exceeds one buffer fill, so the reset after a hit stays valid; it is
        // renewed after each miss.
        input.mark(buffer.length + 1); // always a budget beyond the intended buffer size

        // Prepare the matcher to find the boundary
        final BoundaryMatcher matcher = new BoundaryMatcher(boundary);

        for (; ; ) {
            // New bytes are appended after the carried-over tail.
            final int len = input.read(buffer, bufferedBytes, buffer.length - bufferedBytes);
            if (0 > len) {
                break;
            } else {
                totalRead += len;
                bufferedBytes += len;
            }

            // A search needs at least a whole boundary in the buffer.
            if (bufferedBytes >= boundary.length) {
                // Find boundary within the buffer
                matchPos = matcher.indexOf(buffer, 0, bufferedBytes);

                if (0 <= matchPos) {
                    // Boundary found: the buffer starts right after the bytes already moved out of it
                    // ('written'), so the boundary starts at stream position written + matchPos.
                    // mark is the stream position of the last mark.
                    totalRead = written + matchPos;

                    // Write all but the boundary bytes to the output stream
                    if (null != output) {
                        output.write(buffer, 0, matchPos);
                    }

                    // Reset the stream and skip the bytes up to the end of the boundary
                    input.reset(); // back to the last mark
                    // Counts the bytes from the last mark to the end of the boundary. For example,
                    // mark 100, written 96, matchPos 10, boundary length 4: the boundary spans
                    // positions 106 to 109, so 10 bytes are read again.
                    long bytesLeft = totalRead + boundary.length - mark;
                    int readAgain = input.read(buffer, 0, (int) bytesLeft);
                    if (readAgain != bytesLeft) {
                        throw new IOException("The number of bytes read again after finding the boundary is " +
                                readAgain + " but should have been " + bytesLeft);
                    } else {
                        // we're done, input stream points right behind boundary
                        return;
                    }
                } else {
                    // mark only if boundary has not been found. Otherwise the reset above would not return
                    // to the position before the boundary.
                    input.mark(buffer.length + 1);
                    // The mark sits after every buffered byte, so it lies past the kept tail; mark
                    // and written differ by the tail length.
                    mark = totalRead;

                    // Write all bytes except for the last 'boundary.length' to the output stream,
                    // because otherwise we might leave behind part of the boundary in our next write.
                    // The last 'boundary.length' bytes are moved to the beginning of the buffer for
                    // the next read.
                    final int lengthWithoutSuspendedBoundaryStart = bufferedBytes - boundary.length;
                    // When exactly boundary.length bytes are buffered, nothing is written; they
                    // all stay for the next read.
                    if (0 < lengthWithoutSuspendedBoundaryStart) {
                        if (null != output) {
                            output.write(buffer, 0, lengthWithoutSuspendedBoundaryStart);
                        }
                        written += lengthWithoutSuspendedBoundaryStart;
                        // The kept tail is exactly boundary.length bytes, so a boundary split
                        // across two reads is still found on the next pass.
                        System.arraycopy(buffer, lengthWithoutSuspendedBoundaryStart, buffer, 0,
                                bufferedBytes - lengthWithoutSuspendedBoundaryStart);
                        bufferedBytes -= lengthWithoutSuspendedBoundaryStart;
                    }
                }
            }
        }
        // reached end of stream before the boundary was found.
        throw new IOException("Searched boundary not found in stream until EOF.");
    }

    public static String readLine(final InputStream input) throws IOException, EOFException {
        // The line end is stripped, and a last line without a line end is returned without an
        // exception.
        return readLineWithEol(input, false, false);
    }

    /**
     * Read a single line from the input stream, using the specified parameters.
     *
     * @param input             the input stream to read from.
     * @param addEol            a flag controlling whether the extracted line should include the line end
     *                          characters (<CR>, <LF> or <CR><LF>).
     * @param throwOnTruncation a flag controlling whether an {@link EOFException} is thrown when the line was
     *                          ended by the end of the stream.
     * @return the next single line, or {@code null} if the stream ended before any character was read.
     * <strong>This line includes eventual whitespace characters. Only <CR>, <LF>, and a <CR>-<LF> pair
     * are removed from the end.</strong>
     * @throws IOException  in case of I/O errors.
     * @throws EOFException if {@code throwOnTruncation} is set and the line was ended by the end of the stream.
     *                      The message holds the line read.
     */
    public static String readLineWithEol(final InputStream input,
                                         final boolean addEol,
                                         final boolean throwOnTruncation) throws IOException, EOFException {
        final LineBuffer line = new LineBuffer(100, 200);
        int nextChar;
        boolean eof = false;
        for (; ; ) {
            try {
                nextChar = input.read();
            } catch (final EOFException ex_eof) {
                nextChar = -1;
            }

            if (0 > nextChar) {
                eof = true;
                break;
            }
            // 13 is <CR> and 10 is <LF>; <CR>, <LF> and <CR><LF> each end one line.
            if (13 == nextChar) {
                if (addEol) {
                    line.write(13);
                }
                // swallow an <LF> following the <CR>
                input.mark(1);
                nextChar = input.read();
                if (10 == nextChar) {
                    if (addEol) {
                        line.write(10);
                    }
                } else {
                    // A <CR> as the last byte of the stream sets eof, so throwOnTruncation reports
                    // that line as truncated.
                    if (0 > nextChar) {
                        eof = true;
                    } else {
                        try {
                            input.reset();
                        } catch (final Exception ex) {
                            line.close();
                            throw new IOException("No <LF> after <CR>", ex);
                        }
                    }
                }
                break;
            }
            if (10 == nextChar) {
                if (addEol) {
                    line.write(10);
                }
                break;
            }
            // Bytes map one-to-one onto ISO-8859-1 characters below, so multi-byte encodings are
            // not decoded.
            line.write((byte) nextChar);
        }
        // Returns null only for an empty line at end of stream; an empty line ended by a line end
        // gives "".
        if (0 == line.length() && eof) {
            line.close();
            return null;
        }
        final String aLine = new String(line.getBuffer(), 0, line.length(), StandardCharsets.ISO_8859_1);
        line.close();
        if (eof
                && throwOnTruncation) {
            throw new EOFException(aLine);
        }
        return aLine;
    }

}
