/*
 * Places a raster image on a page as a JPEG image XObject. loadImage must run first: it decodes
 * the bytes with ImageIO to learn the pixel size and stores a JPEG re-encoding. The page then
 * calls writeDictionary to fill the XObject dictionary and appendContent to draw the image through
 * a scaling matrix and a Do operator under the element's resource name.
 */
package seltato;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.text.ParseException;

import javax.imageio.ImageIO;

public class ImageElement extends PageElement {
    /**
     * JPEG bytes produced by loadImage. The field is null until then, which validate rejects.
     */
    private byte[] imageData;

    /**
     * Pixel size read in loadImage. It is written as the XObject's Width and Height and is also
     * the drawn size when the bounds size is 0.
     */
    private int nativeWidth, nativeHeight;

    @Override
    public void validate() {
        super.validate();
        if(this.imageData == null)
            throw new IllegalStateException("Image data cannot be null");

        // Unlike other elements, 0 is allowed here and means the native size.
        if(this.getWidth() < 0)
            throw new IllegalStateException("Width cannot be less than 0");

        if(this.getHeight() < 0)
            throw new IllegalStateException("Height cannot be less than 0");
    }

    @Override
    public boolean needsXObject() {
        return true;
    }

    @Override
    public void appendContent(PdfDocumentBuilder documentBuilder, PdfPage page, StringBuilder destContentBuilder) {
        super.appendContent(documentBuilder, page, destContentBuilder);
        // A width or height of 0 falls back to the native pixel size, which loadImage always reads.
        final int _nw = this.getWidth() == 0 ? this.nativeWidth : this.getWidth(),
                _nh = this.getHeight() == 0 ? this.nativeHeight: this.getHeight();
        // cm scales the unit image square to _nw by _nh. Because r.y is the top edge, the
        // lower-left y is r.y - _nh. For example, on a page 800 high, bounds (40,100,200,0) with
        // native height 150 give 200 0 0 150 40 550 cm.
        final Rectangle r =  page.toPdfRect(this.getBounds());
        destContentBuilder.append(_nw).append(" ")
                .append("0").append(" ")
                .append("0").append(" ")
                .append(_nh).append(" ")
                .append(r.getX()).append(" ")
                .append(r.getY() - _nh).append(" ")
                .append("cm").append("\n");
        // PdfPage.render assigns the name before appendContent runs, so it matches the XObject
        // resource key.
        destContentBuilder.append("/").append(this.getName()).append(" ").append("Do").append("\n");
    }

    @Override
    public void writeDictionary(PdfDictionary dictionary) {
        try {
            dictionary.put("Type", PdfName.XOBJECT);
            dictionary.put("Subtype", PdfName.IMAGE);
            dictionary.put("Filter", PdfName.DCT_DECODE);
            // The colour space is read from the JPEG bytes themselves.
            dictionary.put("ColorSpace", new PdfName(JpegCodec.colorSpaceOf(this.imageData)));
            dictionary.put("Width", new PdfInteger(nativeWidth));
            dictionary.put("Height", new PdfInteger(nativeHeight));
            dictionary.put("BitsPerComponent", PdfInteger.EIGHT);
            dictionary.setStream(this.imageData, false);
        } catch (ParseException ex) {
            // On failure the error is logged and the dictionary may be left only partly filled.
            Logger.logException(ex, "Cannot write SubDictionary stream content");
        }
    }

    public ImageElement loadImage(byte[] imageDataIn) throws IOException {

        ByteArrayInputStream bais = new ByteArrayInputStream(imageDataIn);
        // ImageIO.read returns null when no installed reader recognises the data, which is why the
        // explicit check follows.
        BufferedImage nativeImage = ImageIO.read(bais);
        if(nativeImage == null)
            throw new IOException("Couldn't read image data");
        this.nativeWidth = nativeImage.getWidth();
        this.nativeHeight = nativeImage.getHeight();

        this.imageData = JpegCodec.encodeJpeg(imageDataIn,null,false);
        if(this.imageData == null)
            throw new IOException("Couldn't convert image data to JPEG");

        return this;
    }

}
