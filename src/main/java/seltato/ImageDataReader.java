package seltato;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

/**
 * Decodes image data with the image readers of the Java runtime that know its format: every image
 * the data hold. The readers of particular formats decode with it what the runtime knows of them.
 */
public class ImageDataReader {

    /**
     * One result collects the images and errors of every read call on this reader.
     */
    private final ImageData result = new ImageData();

    /**
     * Decodes the images of the input from its current position on.
     *
     * @throws ImageException when no installed reader knows the format
     */
    public void read(BitReader source) throws ImageException, IOException {
        // The whole rest of the input is copied into memory before decoding.
        byte[] data = remaining(source);
        try (ImageInputStream in = ImageIO.createImageInputStream(new ByteArrayInputStream(data))) {
            Iterator<ImageReader> readers = ImageIO.getImageReaders(in);
            if (!readers.hasNext()) {
                throw new ImageException("No image reader knows the format of the image data.");
            }
            // Only the first reader that claims the format is used. Other readers are not tried if
            // it fails.
            ImageReader reader = readers.next();
            try {
                // seekForwardOnly is false, so the reader may go back to reach each image.
                // ignoreMetadata is true, so metadata is skipped.
                reader.setInput(in, false, true);
                // With allowSearch true, the reader may scan the whole stream to count the images.
                int count = reader.getNumImages(true);
                for (int i = 0; i < count; i++) {
                    result.addImage(reader.read(i));
                }
            } finally {
                // The reader is disposed even when reading throws. The stream is closed by
                // try-with-resources.
                reader.dispose();
            }
        }
    }

    /** The bytes of the input from its current position to its end. */
    protected static byte[] remaining(BitReader source) {
        // The difference is cast to int, so the rest of the input must fit in an int-sized array.
        byte[] data = new byte[(int) (source.getLength() - source.getPosition())];
        source.readFully(data);
        return data;
    }

    /** Records an error with the data it concerns (1000: not decodable, 1002: malformed). */
    public void addError(byte[] data, int code) {
        result.addError(data, code);
    }

    public ImageData getResult() {
        return result;
    }
}
