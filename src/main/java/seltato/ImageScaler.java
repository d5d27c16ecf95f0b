package seltato;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * Scales images, e.g. the logos put into mails.
 */
public final class ImageScaler {

    private ImageScaler() {
    }

    /**
     * Reads the image and scales it to the given height. With keepAspectRatio the width follows
     * the height in the image's proportions; otherwise the image becomes a square of that size.
     *
     * @param imageBytes the encoded image (PNG, JPEG, GIF, BMP)
     * @param height the height of the result in pixels, at least 1
     * @throws IOException when there is no image or it cannot be read
     */
    public static BufferedImage scale(byte[] imageBytes, int height, boolean keepAspectRatio) throws IOException {
        if (imageBytes == null || imageBytes.length == 0) {
            throw new IOException("No image to scale.");
        }
        if (height < 1) {
            throw new IOException("Cannot scale an image to a height of " + height + " pixels.");
        }

        // ImageIO.read returns null when no installed reader recognises the data.
        BufferedImage source = ImageIO.read(new ByteArrayInputStream(imageBytes));
        if (source == null) {
            throw new IOException("The image data has no readable image format.");
        }

        // Without keepAspectRatio the result is a square of height by height.
        int width = height;
        if (keepAspectRatio) {
            // Example: a 400x100 source at height 50 gives 400 * 50 / 100 = 200. A 10x1000 source
            // at height 20 rounds 0.2 to 0, so the max keeps the width at 1. The double product
            // avoids int overflow.
            width = Math.max(1, (int) Math.round((double) source.getWidth() * height / source.getHeight()));
        }

        // ARGB keeps the transparency of the source.
        BufferedImage target = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = target.createGraphics();
        try {
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
            g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g.drawImage(source, 0, 0, width, height, null);
        } finally {
            // The graphics are disposed even when drawing throws.
            g.dispose();
        }
        return target;
    }
}
