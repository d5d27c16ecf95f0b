package seltato;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;

/**
 * Reads DER encoded ASN.1 elements into AsnObject trees and writes DER identifier and length
 * octets. Indefinite lengths (BER) are accepted when reading: the content up to the end-of-contents
 * octets is collected and treated as if it had a definite length.
 */
public final class Asn1Parser {

    /** The class bits of an identifier octet. */
    public static final int CLASS_UNIVERSAL = 0x00;
    public static final int CLASS_APPLICATION = 0x40;
    public static final int CLASS_CONTEXT = 0x80;
    public static final int CLASS_PRIVATE = 0xc0;

    /** The constructed bit of an identifier octet. */
    public static final int CONSTRUCTED = 0x20;

    private Asn1Parser() {
    }

    /**
     * Parses one DER element that must fill the whole byte array.
     */
    public static AsnObject parse(byte[] der) throws ParseException {
        if (null == der) {
            throw new ParseException("No DER data to parse.", 0);
        }
        ByteArrayInputStream in = new ByteArrayInputStream(der);
        AsnObject obj;
        try {
            obj = parse(in);
        } catch (EOFException e) {
            throw new ParseException("Truncated DER encoding: " + e.getMessage(), der.length);
        } catch (IOException e) {
            throw new ParseException("Cannot read DER encoding: " + e.getMessage(), 0);
        }
        // A ByteArrayInputStream reports exactly the bytes still unread, so anything left over
        // means trailing data after the one element.
        if (in.available() > 0) {
            throw new ParseException("Found " + in.available() + " extra bytes after the DER element.",
                    der.length - in.available());
        }
        return obj;
    }

    /**
     * Same as parse(byte[]).
     */
    public static AsnObject decode(byte[] der) throws ParseException {
        return parse(der);
    }

    /**
     * Same as parse(InputStream).
     */
    public static AsnObject read(InputStream in) throws ParseException, IOException {
        return parse(in);
    }

    /**
     * Reads exactly one DER element from the stream, no byte more.
     *
     * @throws EOFException if the stream ends before or inside the element
     * @throws ParseException if the bytes are no valid encoding
     */
    public static AsnObject parse(InputStream in) throws ParseException, IOException {
        return parse(in, -1L);
    }

    /**
     * Reads exactly one DER element from the stream whose whole encoding must not be longer than
     * maxLength bytes (no limit if negative).
     */
    public static AsnObject parse(InputStream in, long maxLength) throws ParseException, IOException {
        // An empty stream raises EOFException rather than ParseException, so callers can tell a
        // clean end of input from a bad encoding.
        int first = in.read();
        if (first < 0) {
            throw new EOFException("End of stream before a DER element.");
        }
        int tagClass = first & 0xc0;
        boolean constructed = (first & CONSTRUCTED) != 0;
        int headerLength = 1;
        int tagNumber = first & 0x1f;
        if (tagNumber == 0x1f) {
            // High tag number form: base 128, bit 8 set on all but the last octet.
            tagNumber = 0;
            int b;
            do {
                b = readByte(in);
                headerLength++;
                // A first group of 0x80 would only add a leading zero to the tag number, so it is
                // refused as not minimal.
                if (tagNumber == 0 && b == 0x80) {
                    throw new ParseException("Tag number with leading zero octet.", headerLength);
                }
                // Checked before the shift: a value at most Integer.MAX_VALUE >> 7 still fits in a
                // non-negative int after taking seven more bits.
                if (tagNumber > (Integer.MAX_VALUE >> 7)) {
                    throw new ParseException("Tag number too large.", headerLength);
                }
                tagNumber = (tagNumber << 7) | (b & 0x7f);
            } while ((b & 0x80) != 0);
        }
        int lengthByte = readByte(in);
        headerLength++;
        byte[] content;
        // 0x80 alone means indefinite length. Only constructed elements may use it, because only
        // their content is made of elements that can end in end-of-contents octets.
        if (lengthByte == 0x80) {
            if (!constructed) {
                throw new ParseException("Indefinite length for a primitive element with tag "
                        + tagNumber + ".", headerLength);
            }
            // The two extra bytes are the end-of-contents octets 00 00, which must still fit after
            // the header.
            if (maxLength >= 0 && headerLength + 2 > maxLength) {
                throw new ParseException("DER element is longer than the " + maxLength
                        + " bytes available.", headerLength);
            }
            // The budget passed on is what is left after this header.
            content = readIndefinite(in, maxLength < 0 ? -1L : maxLength - headerLength);
        } else {
            long length;
            if ((lengthByte & 0x80) == 0) {
                length = lengthByte;
            } else {
                int count = lengthByte & 0x7f;
                // This allows at most four length octets. For example 84 FF FF FF FF gives
                // 4294967295, which still fits in the long without sign trouble. The value 0x80
                // was handled above, so count is at least 1 here.
                if (count > 4) {
                    throw new ParseException("DER length of " + count + " octets is not supported.",
                            headerLength);
                }
                length = 0;
                for (int i = 0; i < count; i++) {
                    length = (length << 8) | readByte(in);
                    headerLength++;
                }
            }
            // The limit is checked before any content is read, so an oversized length never makes
            // the code read past the allowed bytes.
            if (maxLength >= 0 && length + headerLength > maxLength) {
                throw new ParseException("DER element of " + (length + headerLength)
                        + " bytes is longer than the " + maxLength + " bytes available.", headerLength);
            }
            // This keeps the length within int range so the cast below cannot wrap.
            if (length > Integer.MAX_VALUE - 8) {
                throw new ParseException("DER length " + length + " too large.", headerLength);
            }
            // readNBytes stops early only at end of stream, so a short array means the element is
            // truncated.
            content = in.readNBytes((int) length);
            if (content.length < length) {
                throw new EOFException("DER element with tag " + tagNumber + " has only "
                        + content.length + " of " + length + " content bytes.");
            }
        }
        // Content of the other classes stays unread until the caller says whether it is explicitly
        // or implicitly tagged.
        if (tagClass != CLASS_UNIVERSAL) {
            return new Asn1TaggedObject(tagClass, tagNumber, constructed, content);
        }
        return create(tagNumber, constructed, content);
    }

    /**
     * Builds the object of a universal type from its content octets. Also used to read implicitly
     * tagged content as the given universal type.
     */
    public static AsnObject create(int tagNumber, boolean constructed, byte[] content)
            throws ParseException {
        switch (tagNumber) {
        case 1:
            return new AsnBoolean(content);
        case 2:
            return new AsnInteger(content);
        case 3:
            return new AsnBitString(content);
        case 4:
            // The two-argument form records that the OCTET STRING was encoded as constructed.
            return constructed ? new AsnOctetString(content, true) : new AsnOctetString(content);
        case 5:
            if (content.length != 0) {
                throw new ParseException("NULL with " + content.length + " content bytes.", 0);
            }
            // NULL must have empty content, and all NULLs share one instance.
            return AsnNull.NULL;
        case 6:
            try {
                return new Asn1ObjectId(content);
            } catch (IllegalArgumentException e) {
                // The object identifier constructor signals bad content with
                // IllegalArgumentException, so it is turned into a ParseException here.
                throw new ParseException(e.getMessage(), 0);
            }
        case 10:
            return new AsnEnumerated(content);
        case 12:
            return new AsnUtf8String(content);
        case 16:
            return new Asn1Sequence(content, true);
        case 17:
            return new Asn1Sequence(content, false);
        case 19:
            return new AsnPrintableString(content);
        case 22:
            return new AsnIa5String(content, (byte) 22);
        case 18:
        case 20:
        case 21:
        case 25:
        case 26:
        case 27:
        case 28:
            return new AsnCharacterString(content, (byte) tagNumber);
        case 23:
        case 24:
            return new Asn1Time(content, tagNumber == 24);
        case 30:
            return new AsnBmpString(content);
        case 0:
            // Tag 0 is valid only as end-of-contents inside an indefinite length, and parseOrEnd
            // catches that case before parse is called.
            throw new ParseException("Unexpected end-of-contents octets.", 0);
        default:
            // Universal tags up to 30 with no class of their own are kept as raw bytes. The
            // identifier keeps the constructed bit so they can be written back as read.
            if (tagNumber > 30) {
                throw new ParseException("Unknown universal tag " + tagNumber + ".", 0);
            }
            return new AsnTaggedBytes(content, (byte) (tagNumber | (constructed ? CONSTRUCTED : 0)));
        }
    }

    /**
     * Writes the identifier and length octets of a DER element.
     *
     * @param out the stream to write to
     * @param tag the tag number; a negative value is a complete identifier octet as a signed byte
     * @param contextSpecific whether the tag is of the context specific class
     * @param constructed whether the content consists of DER elements
     * @param length the length of the content
     * @return the number of bytes written
     */
    public static int writeTagAndLength(OutputStream out, int tag, boolean contextSpecific,
            boolean constructed, long length) throws IOException {
        int tagClass = contextSpecific ? CLASS_CONTEXT : CLASS_UNIVERSAL;
        // A negative tag is a whole identifier octet, for example (byte) 0xA0 = -96 gives 0xA0. In
        // that case contextSpecific is ignored, and only the constructed bit is added.
        if (tag < 0) {
            int identifier = tag & 0xff;
            if (constructed) {
                identifier |= CONSTRUCTED;
            }
            out.write(identifier);
            return 1 + writeLength(out, length);
        }
        return writeIdentifier(out, tagClass, constructed, tag) + writeLength(out, length);
    }

    /**
     * Same as writeTagAndLength(OutputStream, int, boolean, boolean, long).
     */
    public static int writeHeader(OutputStream out, int tag, boolean contextSpecific,
            boolean constructed, long length) throws IOException {
        return writeTagAndLength(out, tag, contextSpecific, constructed, length);
    }

    /**
     * Writes the identifier octets of the given class, constructed bit and tag number.
     *
     * @return the number of bytes written
     */
    public static int writeIdentifier(OutputStream out, int tagClass, boolean constructed,
            int tagNumber) throws IOException {
        int first = tagClass | (constructed ? CONSTRUCTED : 0);
        // Numbers 0 to 30 fit in the low five bits. 31 in those bits announces the high tag number
        // form.
        if (tagNumber < 0x1f) {
            out.write(first | tagNumber);
            return 1;
        }
        out.write(first | 0x1f);
        // This counts the seven-bit groups. For tag 200, 200 >>> 7 = 1, so there are two groups,
        // written as 9F 81 48 for the universal class.
        int groups = 1;
        for (int t = tagNumber >>> 7; t != 0; t >>>= 7) {
            groups++;
        }
        for (int i = groups - 1; i >= 0; i--) {
            int b = (tagNumber >>> (7 * i)) & 0x7f;
            out.write(i > 0 ? b | 0x80 : b);
        }
        return 1 + groups;
    }

    /**
     * Writes DER length octets, in short form below 128 and in the shortest long form otherwise.
     *
     * @return the number of bytes written
     */
    public static int writeLength(OutputStream out, long length) throws IOException {
        if (length < 0) {
            throw new IOException("Negative DER length " + length);
        }
        if (length < 0x80) {
            out.write((int) length);
            return 1;
        }
        int count = 0;
        // This counts the bytes needed. For 300 = 0x12C there are two, written as 82 01 2C.
        for (long l = length; l != 0; l >>>= 8) {
            count++;
        }
        out.write(0x80 | count);
        for (int i = count - 1; i >= 0; i--) {
            out.write((int) (length >>> (8 * i)) & 0xff);
        }
        return 1 + count;
    }

    /**
     * Strips identifier and length octets off a DER encoding.
     *
     * @return the content octets
     */
    static byte[] contentOf(byte[] der) throws ParseException {
        if (der.length < 2) {
            throw new ParseException("DER encoding shorter than two bytes.", 0);
        }
        // The value of the length octets is not checked. The content is taken to be every byte
        // after them.
        int pos = 1;
        if ((der[0] & 0x1f) == 0x1f) {
            // This skips the continuation octets of a high tag number; the pos++ below then steps
            // over its last octet.
            while (pos < der.length && (der[pos] & 0x80) != 0) {
                pos++;
            }
            pos++;
        }
        if (pos >= der.length) {
            throw new ParseException("DER encoding without length octets.", pos);
        }
        int lengthByte = der[pos++] & 0xff;
        // 0x80 alone is an indefinite length and has no length octets after it.
        if ((lengthByte & 0x80) != 0 && lengthByte != 0x80) {
            pos += lengthByte & 0x7f;
        }
        if (pos > der.length) {
            throw new ParseException("Truncated DER length octets.", der.length);
        }
        byte[] content = new byte[der.length - pos];
        System.arraycopy(der, pos, content, 0, content.length);
        return content;
    }

    /**
     * Collects the encodings of the elements up to the end-of-contents octets, which together must
     * not be longer than maxLength bytes (no limit if negative).
     */
    private static byte[] readIndefinite(InputStream in, long maxLength)
            throws ParseException, IOException {
        ByteArrayOutputStream content = new ByteArrayOutputStream();
        while (true) {
            // Two bytes are held back for the end-of-contents octets. For example, a limit of 10
            // with 6 bytes collected leaves 2 for the next element.
            long left = maxLength < 0 ? -1L : maxLength - content.size() - 2;
            if (maxLength >= 0 && left < 0) {
                throw new ParseException("DER element is longer than the " + maxLength
                        + " content bytes available.", 0);
            }
            AsnObject element = parseOrEnd(in, left);
            if (null == element) {
                return content.toByteArray();
            }
            // The element is written out again rather than copied, so nested indefinite lengths
            // end up in definite form.
            element.encodeTo(content);
        }
    }

    /**
     * Reads one element of at most maxLength bytes (no limit if negative), or returns null on
     * end-of-contents octets.
     */
    private static AsnObject parseOrEnd(InputStream in, long maxLength)
            throws ParseException, IOException {
        // This gives one byte of lookahead. The pending byte is consumed by the first read in
        // parse, so nothing is lost when the wrapper is dropped.
        PushbackStream pushback = new PushbackStream(in);
        int first = readByte(pushback);
        // A zero first octet can only be end-of-contents here, and the octet after it must also be
        // zero.
        if (first == 0) {
            if (readByte(pushback) != 0) {
                throw new ParseException("Malformed end-of-contents octets.", 0);
            }
            return null;
        }
        pushback.unread(first);
        return parse(pushback, maxLength);
    }

    private static int readByte(InputStream in) throws IOException {
        int b = in.read();
        if (b < 0) {
            throw new EOFException("End of stream inside a DER header.");
        }
        return b;
    }

    /**
     * A stream that can give back one byte.
     */
    private static final class PushbackStream extends InputStream {
        private final InputStream in;
        private int pending = -1;

        PushbackStream(InputStream in) {
            this.in = in;
        }

        void unread(int b) {
            this.pending = b;
        }

        @Override
        public int read() throws IOException {
            if (this.pending >= 0) {
                int b = this.pending;
                this.pending = -1;
                return b;
            }
            return this.in.read();
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            // The InputStream contract requires a read of zero bytes to return 0 without blocking.
            if (len == 0) {
                return 0;
            }
            // Only the pending byte is returned on this call. Callers such as readNBytes keep
            // reading until they have enough.
            if (this.pending >= 0) {
                b[off] = (byte) this.pending;
                this.pending = -1;
                return 1;
            }
            return this.in.read(b, off, len);
        }
    }
}
