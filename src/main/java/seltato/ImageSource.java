package seltato;

import java.awt.image.RenderedImage;

/**
 * Content of a printable document that supplies one image per page.
 */
public interface ImageSource {

    /**
     * @param pageIndex the zero-based page index
     * @return the image of that page
     */
    RenderedImage getImage(int pageIndex);

}
