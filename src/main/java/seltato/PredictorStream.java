package seltato;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.text.ParseException;

/**
 * The data of a Flate or LZW stream with its predictor undone (PDF DecodeParms /Predictor): 2 is
 * the TIFF predictor, 10 to 15 the PNG predictors, where each row starts with its filter type.
 * Colors, BitsPerComponent and Columns come from the decode parameters (defaults 1, 8 and 1).
 */
public class PredictorStream extends ByteArrayInputStream {

    /**
     * @param data      the decompressed data, still predicted
     * @param predictor the /Predictor value
     * @param params    (can be null) the decode parameters
     * @throws ParseException a parameter is no number
     */
    public PredictorStream(byte[] data, int predictor, PdfDictionary params) throws ParseException {
        super(decode(data, predictor, params));
    }

    private static byte[] decode(byte[] data, int predictor, PdfDictionary params) throws ParseException {
        // A missing parameter gets its default, and a value below 1 becomes 1, so none of the
        // sizes below can reach zero.
        final int colors = params == null ? 1 : Math.max(1, params.getInt("Colors", 1));
        final int bits = params == null ? 8 : Math.max(1, params.getInt("BitsPerComponent", 8));
        final int columns = params == null ? 1 : Math.max(1, params.getInt("Columns", 1));
        // Whole bytes per pixel, rounded up and at least 1. Three 8-bit colors give 3, and one
        // 4-bit color gives 1.
        final int bytesPerPixel = Math.max(1, (colors * bits + 7) / 8);
        // Rows are rounded up to whole bytes. One 1-bit color over 10 columns gives (10 + 7) / 8 =
        // 2 bytes.
        final int rowLength = (colors * bits * columns + 7) / 8;
        if (predictor == 2) {
            return decodeTiff(data, rowLength, bytesPerPixel, bits, colors);
        }
        // Every value from 10 up is read as PNG, since each row names its own filter. A value of
        // 1, or any value from 3 to 9, returns the data unchanged.
        if (predictor >= 10) {
            return decodePng(data, rowLength, bytesPerPixel);
        }
        return data;
    }

    /** TIFF predictor 2: each component is the difference to the same component of the pixel before. */
    private static byte[] decodeTiff(byte[] data, int rowLength, int bytesPerPixel, int bits, int colors) {
        final byte[] out = data.clone();
        if (bits != 8) {
            // Only 8-bit components are handled; other depths are passed on as they are.
            return out;
        }
        // Differencing restarts on each row, so the first pixel of a row stays as stored. A short
        // last row is decoded up to the end of the data.
        for (int rowStart = 0; rowStart < out.length; rowStart += rowLength) {
            final int rowEnd = Math.min(out.length, rowStart + rowLength);
            for (int i = rowStart + bytesPerPixel; i < rowEnd; i++) {
                // Byte addition wraps modulo 256.
                out[i] = (byte) (out[i] + out[i - bytesPerPixel]);
            }
        }
        return out;
    }

    /** PNG predictors: a filter type byte, then the row filtered with None, Sub, Up, Average or Paeth. */
    private static byte[] decodePng(byte[] data, int rowLength, int bytesPerPixel) {
        final ByteArrayOutputStream out = new ByteArrayOutputStream(data.length);
        // Starts as all zeros, so Up, Average and Paeth see 0 above the first row.
        byte[] previous = new byte[rowLength];
        int pos = 0;
        while (pos < data.length) {
            // Filter 0 and any unknown filter type leave the row as read.
            final int filter = data[pos++] & 0xff;
            final byte[] row = new byte[rowLength];
            // A truncated last row is decoded and written only as far as the data goes.
            final int available = Math.min(rowLength, data.length - pos);
            System.arraycopy(data, pos, row, 0, available);
            pos += available;
            for (int i = 0; i < available; i++) {
                // Left reads the byte of this row that the loop has already decoded. Previous
                // holds the decoded row above.
                final int left = i >= bytesPerPixel ? row[i - bytesPerPixel] & 0xff : 0;
                final int up = previous[i] & 0xff;
                final int upLeft = i >= bytesPerPixel ? previous[i - bytesPerPixel] & 0xff : 0;
                final int raw = row[i] & 0xff;
                switch (filter) {
                    case 1:
                        row[i] = (byte) (raw + left);
                        break;
                    case 2:
                        row[i] = (byte) (raw + up);
                        break;
                    case 3:
                        // Summed as ints before halving, so 200 and 100 give 150 without wrapping.
                        row[i] = (byte) (raw + ((left + up) >> 1));
                        break;
                    case 4:
                        row[i] = (byte) (raw + paeth(left, up, upLeft));
                        break;
                    default:
                        break;
                }
            }
            out.write(row, 0, available);
            previous = row;
        }
        return out.toByteArray();
    }

    private static int paeth(int left, int up, int upLeft) {
        // Ties go to left, then up, then upLeft.
        final int p = left + up - upLeft;
        final int pa = Math.abs(p - left);
        final int pb = Math.abs(p - up);
        final int pc = Math.abs(p - upLeft);
        if (pa <= pb && pa <= pc) {
            return left;
        }
        return pb <= pc ? up : upLeft;
    }
}
