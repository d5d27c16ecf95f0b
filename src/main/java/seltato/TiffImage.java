package seltato;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

/**
 * The pages of a TIFF image (or of another image format the image readers know), each page an
 * image.
 */
public class TiffImage {

    private final List<BufferedImage> pages = new ArrayList<>();

    /**
     * Reads the pages of the image; pages read before are dropped.
     *
     * @param data the bytes of the image
     * @throws IOException if the data are no image the image readers know
     */
    public void load(byte[] data) throws IOException {
        // Earlier pages are dropped even when reading fails; after a failure the list holds only
        // the pages read before the error.
        pages.clear();
        try (ImageInputStream in = ImageIO.createImageInputStream(new ByteArrayInputStream(data))) {
            Iterator<ImageReader> readers = ImageIO.getImageReaders(in);
            if (!readers.hasNext()) {
                throw new IOException("Unknown image format");
            }
            // Only the first reader that recognises the data is used, even if others would.
            ImageReader reader = readers.next();
            try {
                reader.setInput(in);
                // Passing true makes the reader scan the whole stream to count the pages, so the
                // count is exact.
                int count = reader.getNumImages(true);
                for (int i = 0; i < count; i++) {
                    pages.add(reader.read(i));
                }
            }
            finally {
                // The reader is released here. The stream is closed by the enclosing try.
                reader.dispose();
            }
        }
    }

    public int getPageCount() {
        return pages.size();
    }

    /**
     * @param index the index of the page, from 0
     */
    public BufferedImage getPage(int index) {
        return pages.get(index);
    }

    /**
     * Replaces the page of the given index.
     */
    public void setPage(int index, BufferedImage page) {
        pages.set(index, page);
    }
}
