/*
 * Converts PDF stream data encoded with one of six filters back to raw bytes, using only static
 * methods and no shared state. decode maps each filter name, its abbreviation or the abbreviation
 * with a leading slash to a per-filter method. Flate data is inflated with java.util.zip.Inflater.
 * If that fails, GZIP is tried, and then one more attempt is made with the last byte dropped. Any
 * Predictor entry is applied afterwards. LZW and CCITT image data go to their decoder classes,
 * with output buffers sized by decodedImageSize, while ASCII85 input is read group by group until
 * a group signals the end.
 */
package seltato;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.util.zip.DataFormatException;
import java.util.zip.GZIPInputStream;
import java.util.zip.Inflater;

public final class FilterDecoder {

    /**
     * Names are matched exactly and case-sensitively by the String switch, so a null filter throws
     * NullPointerException and any other unlisted name throws ParseException with error offset -1.
     */
    public static byte[] decode(final byte[] data, final String filter, final PdfDictionary decodeParams) throws ParseException {
        switch (filter) {
            case "FlateDecode":
            case "Fl":
            case "/Fl":
                return decodeFlate(data, decodeParams);
            case "CCITTFaxDecode":
            case "CCF":
            case "/CCF":
                return decodeCcitt(data, decodeParams);
            case "LZWDecode":
            case "LZW":
            case "/LZW":
                return decodeLzw(data, decodeParams);
            case "ASCIIHexDecode":
            case "AHx":
            case "/AHx":
                return decodeAsciiHex(data);
            case "ASCII85Decode":
            case "A85":
            case "/A85":
                return decodeAscii85(data);
            case "RunLengthDecode":
            case "RL":
            case "/RL":
                return decodeRunLength(data);
            default:
                throw new ParseException("Filter " + filter + " is not supported", -1);
        }
    }

    /**
     * This function decodes byte data encoded using the PDF RunLength filter.
     *
     * @param data the data to be decoded
     * @return the decoded data
     */
    public static byte[] decodeRunLength(final byte[] data) {
        // Null input yields null rather than an empty array, so callers must handle both.
        if (null == data) {
            return null;
        }

        final ByteArrayOutputStream outBuf = new ByteArrayOutputStream(data.length);
        // c holds the current length byte, i walks the input, and each branch leaves i on the last
        // byte it used so that the loop's i++ reaches the next length byte.
        for (int c = 0, length = data.length, i = 0; i < length; i++) {
            c = data[i];
            // Converts the signed Java byte to 0..255, for example -128 becomes 128 and -1 becomes
            // 255.
            c += c < 0 ? 256 : 0;
            // A length byte of 128 marks end of data; setting i to length ends the loop and
            // ignores any bytes after it.
            if (c == 128) {
                // EOD
                i = length;
            } else if (c > 128) {
                // Length bytes 129..255 repeat the following byte 257 - c times, so 255 gives 2
                // copies and 129 gives 128 copies.
                int j = i + 1;
                byte b = data[j];
                for (c = 257 - c; c > 0; c--) {
                    outBuf.write(b);
                }
                // Steps over the repeated byte so it is not read as the next length byte.
                i++;
            } else {
                int j;
                // Length bytes 0..127 copy the next c + 1 bytes literally, so a length of 2 copies
                // the three bytes at i+1, i+2 and i+3.
                for (c++, i++, j = 0; j < c; i++, j++) {
                    outBuf.write(data[i]);
                }
                // The copy loop leaves i one past the last literal, and this step back lets the
                // outer i++ land on the next length byte.
                i--;
            }
        }

        // Closing a ByteArrayOutputStream has no effect, so the empty catch only satisfies the
        // checked exception.
        try {
            outBuf.close();
        } catch (IOException e1) {
            // ignored
        }

        return outBuf.toByteArray();
    }

    /**
     * This will decode some LZW encoded data.
     *
     * @param encodedData the data to decode
     * @param parameters specific decode parameters
     * @return the decoded data
     */
    public static byte[] decodeLzw(final byte[] encodedData, final PdfDictionary parameters) throws ParseException {
        // Without parameters the data is plain LZW with no predictor step.
        if (null == parameters) {
            return decodeLzwData(encodedData);
        } else {
            // Predictor, Width and Height keep their defaults of 1, 0 and 0 unless the entry is a
            // PdfInteger.
            int predictor = 1;
            PdfBaseObject predObj = parameters.get("Predictor");
            if (predObj instanceof PdfInteger) {
                predictor = ((PdfNumber) predObj).intValue();
            }
            int width = 0;
            predObj = parameters.get("Width");
            if (predObj instanceof PdfInteger) {
                width = ((PdfNumber) predObj).intValue();
            }
            int height = 0;
            predObj = parameters.get("Height");
            if (predObj instanceof PdfInteger) {
                height = ((PdfNumber) predObj).intValue();
            }
            // Only inline images carry Width and Height; a stream's parameters give Columns, Colors
            // and BitsPerComponent, which the predictor reads as the Flate path does.
            if (0 == width || 0 == height) {
                // This path decodes first and then lets PredictorStream read the predictor
                // settings from the same parameters dictionary.
                final byte[] decoded = decodeLzwData(encodedData);
                // A predictor of 1 means no prediction, so the decoded bytes are returned
                // unchanged.
                return 1 == predictor ? decoded : new PredictorStream(decoded, predictor, parameters).readAllBytes();
            }
            // With both Width and Height nonzero, decoding and prediction happen together inside
            // LzwDecoder through applyPredictor.
            return applyPredictor(encodedData, predictor, width, height);
        }
    }

    /**
     * This will decode some LZW encoded data.
     *
     * @param data the data to decode
     * @return the decoded data
     */
    public static byte[] decodeLzwData(final byte[] data) {
        // Both leading bytes are read, so data must hold at least two bytes; this flavour is only
        // logged and decoding still goes ahead.
        if (data[0] == 0x00 && data[1] == 0x01) {
            Logger.logError("LZW flavour (00 01 ...) is not supported");
        }

        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final LzwDecoder decoder = new LzwDecoder(0, 0, 0, 0);
        try {
            // An IOException is swallowed, so a broken stream returns whatever bytes were written
            // to out before the failure.
            decoder.decodeStream(data, out);
        } catch (IOException e1) {
            // ignored, whatever was decoded so far is returned
        }

        return out.toByteArray();
    }

    /**
     * Decode data using given predictor values.
     *
     * @param encodedData the data to decode
     * @param predictor predictor value
     * @param width width value
     * @param height height value
     * @return the decoded data
     */
    public static byte[] applyPredictor(
            final byte[] encodedData, final int predictor, final int width, final int height) {
        // Components are fixed at 8 bits, so rowLength equals width, for example (100 * 8 + 7) >>
        // 3 = 100 bytes.
        final int bitsPerComponent = 8;
        final int rowLength = (width * bitsPerComponent + 7) >> 3;
        // The buffer holds height * rowLength bytes, and decodedImageSize throws
        // IllegalArgumentException when that is negative or above its limit.
        final byte[] out = new byte[decodedImageSize(height, rowLength, encodedData)];

        // The last argument works out to (8 + 7) >> 3 = 1 byte per component.
        final LzwDecoder decoder = new LzwDecoder(width, height, predictor, (bitsPerComponent + 7) >> 3);
        // The decoder fills out in place; positions it does not write keep their initial zero.
        decoder.decodeBytes(encodedData, out);

        return out;
    }

    /**
     * Decodes a string of ASCIIHex encoded bytes.
     *
     * @param encodedData the bytes to decode
     * @return the decoded bytes
     */
    public static byte[] decodeAsciiHex(final byte[] encodedData) throws ParseException {
        // read the data line by line
        final StringBuilder sb = new StringBuilder();
        try {
            // readLine strips line terminators, so CR and LF never reach the digit loop; the bytes
            // are read with the platform default charset.
            final BufferedReader buf = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(encodedData)));
            for (String line; ((line = buf.readLine()) != null); ) {
                sb.append(line);
            }
            buf.close();
        } catch (final Exception exception) {
            // Any read failure is turned into a ParseException with offset -2.
            throw new ParseException("error reading stream data in asci-mode:" + exception.getMessage(), -2);
        }

        int c = 0;
        int cdigit = 0;

        final ByteArrayOutputStream out = new ByteArrayOutputStream(encodedData.length);
        final char[] digits = new char[2];
        for (int i = 0, is = sb.length(); i < is; ) {
            c = sb.charAt(i++);
            // Characters that are not hex digits, such as spaces, are skipped silently; the
            // non-short-circuit & and | give the same result as && and || here.
            if (((c >= '0') & (c <= '9')) | ((c >= 'a') & (c <= 'f')) | ((c >= 'A') & (c <= 'F'))) {
                // Digits are buffered until a pair is complete, so a pair may be split by ignored
                // characters, as in "4 1" giving 0x41.
                digits[cdigit++] = (char) c;
                if (cdigit == 2) {
                    // combine both hex digits into one byte
                    out.write(Integer.parseInt(new String(digits), 16));
                    cdigit = 0;
                }
            }
            // '>' ends the data, and anything after it is ignored even if it contains hex digits.
            if (c == '>') {
                break;
            }
        }

        // An odd final digit is treated as if followed by '0', so a trailing "A" yields the byte
        // 0xA0.
        if (cdigit == 1) {
            digits[1] = '0';
            out.write(Integer.parseInt(new String(digits), 16));
        }

        try {
            out.close();
        } catch (final IOException e1) {
            // ignore
        }

        return out.toByteArray();
    }

    /**
     * Decodes ASCII85 encoded data.
     *
     * @param encodedData the bytes to decode
     * @return the decoded byte data
     * @throws ParseException 
     */
    public static byte[] decodeAscii85(final byte[] encodedData) throws ParseException {
        // Groups are read and appended until one is flagged as the last, which happens with the
        // "~>" marker or with a partial group.
        final ByteArrayInputStream in = new ByteArrayInputStream(encodedData);
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        ByteFlagPair p;
        do {
            p = readAscii85Group(in);
            try {
                // write(byte[]) is inherited from OutputStream and declares IOException, which is
                // why the catch is needed.
                out.write(p.getBs());
            } catch (final Exception exception) {
                throw new ParseException("IOException in decodeASCII85Decode on BAOS: " + exception.getMessage(), 0);
            }
        } while (!p.isFlag()); // Ends with a group where isEnd is true
        return out.toByteArray();
    }

    /**
     * Reads one group of up to five digits and returns its bytes plus a flag that is true when the
     * group ends the data.
     */
    private static ByteFlagPair readAscii85Group(final InputStream in) throws ParseException {
        final int c0 = readAscii85Char(in);
        // A 'z' at the start of a group stands for four zero bytes and does not end the data.
        if (c0 == 'z') {
            return new ByteFlagPair(new byte[4], false);
        }

        final int c1 = readAscii85Char(in);
        if (c1 == 'z') {
            throw new ParseException("ASCII85 group contains z at pos 1.", 0);
        }
        // "~>" at a group boundary ends the data with no further bytes.
        if (c0 == '~') {
            if (c1 != '>') {
                throw new ParseException("ASCII85 group contains ~ at pos 0 but '" + (char) c1 + "' at pos 2.", 0);
            }
            return new ByteFlagPair(new byte[0], true);
        }

        // Subtracting '!' turns each digit character into a value from 0 to 84.
        final int a = c0 - '!';
        if (c1 == '~') {
            throw new ParseException("ASCII85 group contains ~ at pos 1.", 0);
        }
        final int b = c1 - '!';

        final int c2 = readAscii85Char(in);
        if (c2 == 'z') {
            throw new ParseException("ASCII85 group contains z at pos 2.", 0);
        }
        final int c3 = readAscii85Char(in);
        if (c3 == 'z') {
            throw new ParseException("ASCII85 group contains z at pos 3.", 0);
        }

        // missing digits of a final partial group are padded with 'u'
        int c = 84;
        // 84 is 'u' - '!', the largest digit, so padded positions round the partial value up
        // before its low bytes are dropped.
        int d = 84;
        int e = 84;
        int byteCount;
        // A final group of n digits followed by "~>" yields n - 1 bytes, so two digits give 1
        // byte, three give 2 and four give 3.
        if (c2 == '~') {
            if (c3 != '>') {
                throw new ParseException("ASCII85 group contains ~ at pos 3 but '" + (char) c3 + "' at pos 4.", 0);
            }
            byteCount = 1;
        } else {
            c = c2 - '!';
            final int c4 = readAscii85Char(in);
            if (c4 == 'z') {
                throw new ParseException("ASCII85 group contains z at pos 4.", 0);
            }
            if (c3 == '~') {
                if (c4 != '>') {
                    throw new ParseException("ASCII85 group contains ~ at pos 4 but '~' at pos 5.", 0);
                }
                byteCount = 2;
            } else {
                d = c3 - '!';
                if (c4 == '~') {
                    if (readAscii85Char(in) != '>') {
                        throw new ParseException("ASCII85 group contains ~ at pos 5 but '" + (char) c3 + "' at pos 6.", 0);
                    }
                    byteCount = 3;
                } else {
                    e = c4 - '!';
                    byteCount = 4;
                }
            }
        }

        // Digits are weighted by powers of 85, since 52200625 = 85^4, 614125 = 85^3 and 7225 =
        // 85^2.
        long nextFiveBytes = a * 52200625 + b * 614125 + c * 7225 + d * 85 + e;

        // Five base-85 digits can exceed 32 bits, for example "uuuuu", so any value above 2^32 - 1
        // is rejected.
        if (nextFiveBytes > 4294967295L) {
            throw new ParseException("Value of ASCII85 group is too large: " + nextFiveBytes, 0);
        }

        final byte[] bytes = new byte[byteCount];
        for (int i = 0; i < byteCount; i++) {
            // Bytes come out big-endian, with byte i taking bits 24 - 8i to 31 - 8i, so a partial
            // group keeps only its high-order bytes.
            bytes[i] = (byte) ((nextFiveBytes >> (8 * (3 - i))) & 0xff);
        }
        // Fewer than four bytes only happens with an end marker, so it doubles as the end flag.
        return new ByteFlagPair(bytes, byteCount < 4);
    }

    /**
     * Whitespace is skipped, meaning NUL, tab, LF, form feed (12), CR and space; running out of
     * input throws ParseException. Characters '!' to 'u' are accepted along with 'z' and '~', and
     * '>' is accepted because it lies in that range.
     */
    private static int readAscii85Char(final InputStream in) throws ParseException {
        int c;
        // skip whitespace
        do {
            try {
                c = in.read();
            } catch (final Exception exception) {
                throw new ParseException("IOException in getNextAscii85NonWhitespaceChar:" + exception.getMessage(), 0);
            }
            if (0 > c) {
                throw new ParseException("Premature ASCII85 input end", 0);
            }
        } while (0 == c || '\t' == c || '\n' == c || 12 == c || '\r' == c || ' ' == c);
        if (c < '!' || (c > 'u' && ('z' != c && '~' != c))) {
            throw new ParseException("Illegal ASCII 85 character: " + (char) c, 0);
        }
        return c;
    }

    /**
     * Decodes CCITTFax encoded bytes.
     *
     * @return the decoded bytes
     */
    public static byte[] decodeCcitt(final byte[] encodedData, final PdfDictionary decodeParams) {
        // Height defaults to 0 when there are no parameters or the entry is not a PdfInteger.
        int height = 0;
        final PdfBaseObject pdfObject = null == decodeParams ? null : decodeParams.get("Height");
        if (pdfObject instanceof PdfInteger) {
            height = ((PdfNumber) pdfObject).intValue();
        }

        return decodeCcittParams(encodedData, height, decodeParams);
    }

    public static byte[] decodeCcittParams(
            final byte[] encodedData, int height, final PdfDictionary decodeParams) {
        PdfBaseObject obj = null;
        // K defaults to 0 when it is absent.
        int k = 0;
        if (decodeParams != null) {
            obj = decodeParams.get("K");
        }
        if (obj != null) {
            k = ((PdfNumber) obj).intValue();
        }
        // the sign of K selects the encoding scheme
        int cc = 0;
        // K > 0 passes 2 to CcittFaxDecoder, K < 0 passes 4 and K = 0 passes 3.
        if (k > 0) {
            cc = 2;
        } else if (k < 0) {
            cc = 4;
        } else {
            cc = 3;
        }

        // A nonzero Rows entry overrides the height taken from Height or from the caller.
        if (decodeParams != null) {
            obj = decodeParams.get("Rows");
            if (null != obj) {
                final int tmp = ((PdfNumber) obj).intValue();
                if (0 != tmp) {
                    height = tmp;
                }
            }
        }

        // When decodeParams is null, obj stays null, so the Columns and BlackIs1 defaults below
        // apply.
        if (decodeParams != null) {
            obj = decodeParams.get("Columns");
        }
        // Columns defaults to 1728 pixels per row.
        int columns = 1728;
        if (null != obj) {
            columns = ((PdfNumber) obj).intValue();
        }

        if (decodeParams != null) {
            obj = decodeParams.get("BlackIs1");
        }
        // BlackIs1 defaults to false, which triggers the inversion after decoding.
        boolean blackIs1 = false;
        if (null != obj) {
            blackIs1 = ((PdfBoolean) obj).value;
        }

        // Each pixel is one bit and rows are padded to whole bytes, so 1728 columns give 216 bytes
        // per row and 10 columns give 2.
        final int rowLength = (columns + 7) >> 3;

        final byte[] decodedData = new byte[decodedImageSize(height, rowLength, encodedData)];

        final CcittFaxDecoder decoder = new CcittFaxDecoder(columns, height, 1, cc);
        // Decoder failures are only logged, and the buffer is returned with whatever the decoder
        // wrote before it failed.
        try {
            decoder.decode(encodedData, decodedData);
        } catch (final ArrayIndexOutOfBoundsException exception) {
            Logger.logWarning("ArrayIndexOutOfBoundsException: " + exception.getMessage());
        } catch (final NullPointerException exception) {
            Logger.logWarning("NullPointerException: " + exception.getMessage());
        } catch (final Exception exception) {
            Logger.logException(exception);
        }

        // With BlackIs1 false, every byte is inverted; 255 - b flips all eight bits, so 0x00
        // becomes 0xFF and 0x0F becomes 0xF0.
        if (!blackIs1) {
            for (int i = 0, is = decodedData.length; i < is; i++) {
                decodedData[i] = (byte) (255 - decodedData[i]);
            }
        }

        return decodedData;
    }


    /**
     * Computes the buffer size for a decoded image, limited like the Flate output:
     * ten times the input size, but never below 20000000 bytes.
     */
    private static int decodedImageSize(final int rows, final int rowLength, final byte[] encodedData) {
        // The product is taken in long, so large dimensions such as 50000 rows of 50000 bytes do
        // not wrap before the check.
        final long size = (long) rows * rowLength;
        // The limit is ten times the input length but never below 20000000, so a 3000000-byte
        // input allows 30000000 bytes; null input counts as length 0.
        final long maxAllowedSize = Math.max((null == encodedData ? 0L : encodedData.length) * 10L, 20000000L);
        // Negative dimensions or a size above the limit throw IllegalArgumentException instead of
        // allocating the buffer.
        if (rows < 0 || rowLength < 0 || size > maxAllowedSize) {
            throw new IllegalArgumentException("Decoded image size of " + rows + " rows of " + rowLength + " bytes is out of range");
        }
        return (int) size;
    }

    /**
     * This will decompress some Flate encoded data.
     *
     * @param encodedData the data to decode
     * @param decodeParams specific decode parameters
     * @return the decoded data
     * @throws ParseException
     */
    public static byte[] decodeFlate(final byte[] encodedData, final PdfDictionary decodeParams) throws ParseException {
        // Starts the first attempt, which is allowed to retry once with its last byte removed.
        return inflate(encodedData, decodeParams, true, false);
    }

    private static byte[] inflate(final byte[] encodedData, final PdfDictionary decodeParams, boolean starting, boolean truncating)
            throws ParseException {
        // Null or empty input returns null, so the predictor step is skipped too.
        if (null == encodedData || 0 == encodedData.length) {
            return null;
        }

        // skip a leading CR in front of the compressed data
        byte[] encodedArr = encodedData;
        // A single leading CR is dropped by copying the rest into a new array.
        if (encodedArr[0] == '\r') {
            final byte[] tmp = new byte[encodedArr.length - 1];
            System.arraycopy(encodedArr, 1, tmp, 0, tmp.length);
            encodedArr = tmp;
        }
        // The retry run drops the final byte of the already CR-stripped array.
        if (truncating) {
            final byte[] tmp = new byte[encodedArr.length - 1];
            System.arraycopy(encodedArr, 0, tmp, 0, encodedArr.length - 1);
            encodedArr = tmp;
        }

        // Decompress the bytes
        final Inflater decompressor = new Inflater();
        // The whole compressed array is handed to the Inflater at once.
        decompressor.setInput(encodedArr);

        // stop once the output exceeds ten times the input size, but never below 20000000 bytes
        final int maxAllowedSize = Math.max(encodedArr.length * 10, 20000000);
        // Output starts at the input length and grows as needed.
        final ByteArrayOutputStream out = new ByteArrayOutputStream(encodedArr.length);
        try {
            // The scratch buffer matches the input length but is capped at 512000 bytes per
            // inflate call.
            final byte[] temp = new byte[Math.min(encodedArr.length, 512000)];
            do {
                // The loop ends when the stream is finished, when no input remains or when the
                // size limit is passed.
                if (decompressor.finished()) {
                    break;
                }
                int bytesRead = decompressor.inflate(temp);
                out.write(temp, 0, bytesRead);
                // Output already inflated is kept when the limit is reached; only further
                // inflation stops.
                if (out.size() > maxAllowedSize) {
		    Logger.logWarning("Stop inflating of FlateDecode Filter as heap space error prevention threshold " + maxAllowedSize + " has been reached. Current size of decompressed stream is: " + out.size());
                    break;
                }
            } while (0 != decompressor.getRemaining());
        } catch (DataFormatException datex) {
            // fall back to GZIP decoding
            Logger.logError("Could not deflate stream content due to: " + datex.getMessage() + ". Will try a second run using GZIPInputStream.");
            try {
                // Any GZIP output is appended after the bytes already in out from the failed
                // inflate.
                final GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(encodedArr));
                StreamUtils.copy(in, out);
            } catch (final IOException ioex) {
                Logger.logException(ioex);
                // Only the first run retries; if the retry also fails, or this is already the
                // retry, a ParseException is thrown.
                if (starting) {
                    Logger.logError("Could not deflate stream content using GZIPInputStream due to: " + ioex.getMessage() + ". Will try a second run without last byte.");
                    try {
                        return inflate(encodedArr, decodeParams, false, true);
                    } catch (final Exception e) {
                        Logger.logError("Second try to deflate stream content failed too: " + e.getMessage());
                    }
                }
                Logger.logException(datex);
                throw new ParseException("Decompress error in " + (starting ? "first" : "second") + " run: " + datex, 0);
            }
        } catch (final Exception e) {
            // Any other exception releases the Inflater, then either retries without the last byte
            // or throws a ParseException naming the run.
            decompressor.end();
            if (starting) {
                Logger.logError("Could not deflate stream content due to: " + e.getMessage() + ". Will try a second run without last byte.");
                try {
                    return inflate(encodedArr, decodeParams, false, true);
                } catch (final Exception f) {
                    Logger.logError("Second try to deflate stream content failed too: " + f.getMessage());
                }
            }
            Logger.logException(e);
            throw new ParseException("Decompress error in " + (starting ? "first" : "second") + " run: " + e, 0);
        } finally {
            // the decompressor will be garbage collected but we can make sure that the native resources are released early
            decompressor.end();
        }

        byte[] decompressedBytes = out.toByteArray();
	// Predictor defaults to 1, meaning the inflated bytes are returned without any prediction
	// step.
	int predictor = 1;
        if (decodeParams != null) {
            // The Predictor entry is cast straight to PdfInteger and has no instanceof check like
            // the LZW path.
            PdfInteger pred = (PdfInteger) decodeParams.get("Predictor");
            if (null != pred) {
                predictor = pred.intValue();
            }
        }
        if (predictor != 1 ) {
            try {
                PredictorStream stream = new PredictorStream(decompressedBytes, predictor, decodeParams);
		// Predictor output is written back over decompressedBytes from index 0, and validcount
		// counts the bytes written.
		int b,validcount = 0;
                for (; -1 != (b = stream.read());) {
                    decompressedBytes[validcount] = (byte)b;
                    validcount++;
                }
                stream.close();
                // When fewer bytes come out than went in, only the written prefix is kept, so 1010
                // inflated bytes that yield 1000 are copied into a new 1000-byte array.
                if (0 < (decompressedBytes.length - validcount)) {
                    byte[] validarray = new byte[validcount];
                    System.arraycopy(decompressedBytes, 0, validarray, 0, validcount);
                    decompressedBytes = validarray;
                }
            } catch (final Exception ex) {
                // permit processing to continue until content analysed
                Logger.logException(ex, "error while applying predictor");
            }
        }
        // With Predictor 1 or absent, this is exactly the inflated output.
        return decompressedBytes;
    }

}
