package seltato;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * JPEG encoding of images for PDF image XObjects (DCTDecode) and the PDF colour space of JPEG data.
 */
public final class JpegCodec {

    private JpegCodec() {
    }

    /**
     * The image data as JPEG. With keepJpeg, data that already is a JPEG is returned as it is;
     * anything else is decoded and encoded again, transparent parts drawn on the background
     * (white when null).
     *
     * @return the JPEG data, or null when the data is no image that can be read
     */
    public static byte[] encodeJpeg(byte[] imageData, Color background, boolean keepJpeg) throws IOException {
        if (imageData == null) {
            return null;
        }
        // Only the first two bytes are checked, so such data is returned unchanged without being
        // decoded.
        if (keepJpeg && isJpeg(imageData)) {
            return imageData;
        }
        final BufferedImage image = ImageIO.read(new ByteArrayInputStream(imageData));
        if (image == null) {
            return null;
        }
        BufferedImage rgb = image;
        // Images of other types, e.g. with alpha or in gray, are drawn onto an RGB image;
        // transparent parts take the background colour.
        if (image.getType() != BufferedImage.TYPE_INT_RGB) {
            rgb = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
            final Graphics2D g = rgb.createGraphics();
            g.drawImage(image, 0, 0, background != null ? background : Color.WHITE, null);
            g.dispose();
        }
        return ImageUtils.encodeJpeg(rgb);
    }

    /**
     * The PDF colour space name of JPEG data, from the number of components of its frame header:
     * DeviceGray for one, DeviceCMYK for four, else DeviceRGB.
     */
    public static String colorSpaceOf(byte[] jpeg) {
        final int components = componentCount(jpeg);
        if (components == 1) {
            return "DeviceGray";
        }
        if (components == 4) {
            return "DeviceCMYK";
        }
        return "DeviceRGB";
    }

    private static boolean isJpeg(byte[] data) {
        // More than three bytes are needed, so short or empty data counts as no JPEG.
        return data.length > 3 && (data[0] & 0xFF) == 0xFF && (data[1] & 0xFF) == 0xD8;
    }

    /** The component count of the first start-of-frame segment, or -1 when there is none. */
    private static int componentCount(byte[] data) {
        if (data == null || !isJpeg(data)) {
            return -1;
        }
        int pos = 2;
        // pos + 3 must lie inside the data, so that both length bytes can be read.
        while (pos + 3 < data.length) {
            if ((data[pos] & 0xFF) != 0xFF) {
                return -1;
            }
            final int marker = data[pos + 1] & 0xFF;
            if (marker == 0xFF) {
                // A 0xFF fill byte before a marker is skipped one byte at a time.
                pos++;
                continue;
            }
            // End of image or start of scan reached with no frame header before it, so there is
            // none to read.
            if (marker == 0xD9 || marker == 0xDA) {
                return -1;
            }
            final int length = ((data[pos + 2] & 0xFF) << 8) | (data[pos + 3] & 0xFF);
            // Within 0xC0 to 0xCF, the three excluded codes are no frame headers.
            final boolean startOfFrame = marker >= 0xC0 && marker <= 0xCF && marker != 0xC4 && marker != 0xC8 && marker != 0xCC;
            if (startOfFrame) {
                // Marker 2, length 2, precision 1, height 2 and width 2 bytes put the count at pos
                // + 9, e.g. at 11 for a frame at 2.
                final int index = pos + 9;
                return index < data.length ? data[index] & 0xFF : -1;
            }
            // The length counts its own two bytes but not the marker, e.g. a segment at 2 with
            // length 16 leads to 20.
            pos += 2 + length;
        }
        return -1;
    }
}
