/*
 * Reads a Photoshop document from its fixed header, through its length-prefixed sections, to the
 * merged image data, and turns the channel planes into one RGB image for the result. countImages
 * and read share readHeader and skipSection, which move a ByteBuffer forward in the file's order,
 * so calls must keep that order. A buffer that ends early surfaces as an exception, which
 * countImages turns into 0 and read into an ImageException.
 */
package seltato;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

/**
 * Reads Photoshop documents: their merged (composite) image, in 8 bit grayscale or RGB, raw or
 * run length encoded.
 */
public class PsdReader extends ImageDataReader {

    private static final int GRAYSCALE = 1;
    private static final int RGB = 3;

    /**
     * The number of images of a Photoshop document: its layers, or one for a document without
     * layers; 0 when the data are no Photoshop document.
     */
    public static int countImages(byte[] bytes) {
        try {
            ByteBuffer psd = ByteBuffer.wrap(bytes);
            readHeader(psd);
            skipSection(psd); // colour mode data
            skipSection(psd); // image resources
            // Once the colour mode and resource sections are skipped, the buffer stands at the
            // length of the layer and mask section, and after that at the length of its layer
            // information.
            int layerAndMaskLength = psd.getInt();
            if (layerAndMaskLength == 0 || psd.getInt() == 0) {
                return 1;
            }
            // The layer count may be stored negative, so its absolute value is taken, and a count
            // of 0 still gives one image.
            return Math.max(1, Math.abs(psd.getShort()));
        } catch (ImageException | BufferUnderflowException | IllegalArgumentException e) {
            return 0;
        }
    }

    @Override
    public void read(BitReader source) throws ImageException, IOException {
        ByteBuffer psd = ByteBuffer.wrap(remaining(source));
        try {
            int[] header = readHeader(psd);
            int channels = header[0], height = header[1], width = header[2], mode = header[3];
            // header[4] is the depth and header[3] the colour mode, in readHeader's order.
            if (header[4] != 8 || (mode != GRAYSCALE && mode != RGB)) {
                throw new ImageException("Only Photoshop documents of 8 bit grayscale or RGB are read, not depth "
                        + header[4] + " in colour mode " + mode + ".");
            }
            skipSection(psd);
            skipSection(psd);
            skipSection(psd); // layers and masks
            // 0 means raw planes and 1 means PackBits rows; any other value is rejected below.
            int compression = psd.getShort();
            byte[][] planes = new byte[channels][width * height];
            if (compression == 0) {
                for (byte[] plane : planes) {
                    psd.get(plane);
                }
            } else if (compression == 1) {
                // The table holds one unsigned 16 bit byte count per row of every channel, channel
                // by channel, so row y of channel c is at c * height + y.
                int[] rowLengths = new int[channels * height];
                for (int i = 0; i < rowLengths.length; i++) {
                    rowLengths[i] = psd.getShort() & 0xFFFF;
                }
                for (int c = 0; c < channels; c++) {
                    for (int y = 0; y < height; y++) {
                        unpackRow(psd, rowLengths[c * height + y], planes[c], y * width, width);
                    }
                }
            } else {
                throw new ImageException("Photoshop image data of compression " + compression + " are not read.");
            }
            BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
            for (int i = 0; i < width * height; i++) {
                int r = planes[0][i] & 0xFF;
                // A grayscale image repeats channel 0 in all three colours; channels after the
                // third, such as alpha, are never used.
                int g = mode == RGB ? planes[1][i] & 0xFF : r;
                int b = mode == RGB ? planes[2][i] & 0xFF : r;
                // Pixel i lies at column i % width and row i / width; with width 4, i = 6 gives
                // (2, 1).
                image.setRGB(i % width, i / width, (r << 16) | (g << 8) | b);
            }
            getResult().addImage(image);
        } catch (BufferUnderflowException | IndexOutOfBoundsException e) {
            throw new ImageException("The Photoshop document is cut off.", e);
        }
    }

    /** Checks the signature and version; gives channels, height, width, colour mode and depth. */
    private static int[] readHeader(ByteBuffer psd) throws ImageException {
        if (psd.getInt() != 0x38425053 || psd.getShort() != 1) {
            throw new ImageException("The data are no Photoshop document.");
        }
        // Six bytes between the version and the channel count are skipped unread.
        psd.position(psd.position() + 6);
        int channels = psd.getShort();
        int height = psd.getInt();
        int width = psd.getInt();
        int depth = psd.getShort();
        int mode = psd.getShort();
        return new int[] { channels, height, width, mode, depth };
    }

    private static void skipSection(ByteBuffer psd) {
        int length = psd.getInt();
        psd.position(psd.position() + length);
    }

    /** Unpacks one PackBits row of the given encoded length into the plane. */
    private static void unpackRow(ByteBuffer psd, int length, byte[] plane, int offset, int width) {
        int end = psd.position() + length;
        int x = 0;
        // Decoding stops at the row's encoded end or once width bytes are written, whichever comes
        // first; a short row leaves the rest of the row at 0.
        while (psd.position() < end && x < width) {
            int n = psd.get();
            // A count n from 0 to 127 copies the next n + 1 bytes as they are.
            if (n >= 0) {
                for (int i = 0; i <= n && x < width; i++) {
                    plane[offset + x++] = psd.get();
                }
            } else if (n != -128) {
                byte value = psd.get();
                for (int i = 0; i <= -n && x < width; i++) {
                    plane[offset + x++] = value;
                }
            }
        }
        // Jumping to the row's end by its byte count skips any bytes left after the row is full,
        // so the next row starts at its own offset.
        psd.position(end);
    }
}
