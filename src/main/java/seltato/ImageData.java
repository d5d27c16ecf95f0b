package seltato;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

/**
 * The images that image data decode to, one a page or layer, and the codes of the errors met while
 * decoding (1000: the data cannot be decoded, 1002: the data are malformed), each with the data
 * concerned.
 */
public class ImageData {

    private final List<BufferedImage> images = new ArrayList<>();

    /**
     * errorCodes and errorData are parallel lists. addError appends to both, so index i of one
     * belongs to index i of the other.
     */
    private final List<Integer> errorCodes = new ArrayList<>();

    private final List<byte[]> errorData = new ArrayList<>();

    /**
     * The internal lists are returned, so changes through them affect this object.
     */
    public List<BufferedImage> getImages() {
        return images;
    }

    public void addImage(BufferedImage image) {
        // Null images are dropped, so the list only holds decoded images.
        if (image != null) {
            images.add(image);
        }
    }

    public List<Integer> getErrorCodes() {
        return errorCodes;
    }

    public List<byte[]> getErrorData() {
        return errorData;
    }

    void addError(byte[] data, int code) {
        errorData.add(data);
        errorCodes.add(code);
    }
}
