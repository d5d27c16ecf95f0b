package seltato;

import java.awt.image.BufferedImage;

/**
 * The image data of one image that is already decoded.
 */
public class BufferedImageData extends ImageData {

    /** Makes the image the one image of the data. */
    public void setImage(BufferedImage image) {
        // The image list is cleared first, so exactly one image remains.
        getImages().clear();
        addImage(image);
    }
}
