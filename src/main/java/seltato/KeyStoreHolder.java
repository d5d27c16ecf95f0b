package seltato;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;

import javax.imageio.IIOImage;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOInvalidTreeException;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.plugins.tiff.TIFFDirectory;
import javax.imageio.plugins.tiff.TIFFField;
import javax.imageio.plugins.tiff.TIFFTag;
import javax.imageio.stream.ImageOutputStream;

/**
 * A TIFF document as {@link TiffReader} reads it: its pages with their metadata and the options to
 * write them with. A signature can be put into each page; {@link #encode()} writes the document
 * with the signatures in a private field of their pages.
 */
public class KeyStoreHolder
{
	/** The private TIFF field that holds the signature of a page. */
	public static final int SIGNATURE_TAG = 65000;

	/**
	 * Tag 65000 lies in the range TIFF leaves for private fields; the type mask admits only
	 * UNDEFINED, that is raw bytes.
	 */
	private static final TIFFTag SIGNATURE_FIELD = new TIFFTag("Signature", SIGNATURE_TAG, 1 << TIFFTag.TIFF_UNDEFINED);

	private final List<IIOImage> pages;

	private final ImageWriteParam options;

	private final byte[][] signatures;

	KeyStoreHolder(List<IIOImage> pages, ImageWriteParam options)
	{
		this.pages = pages;
		this.options = options;
		// One slot per page, null while a page has no signature.
		this.signatures = new byte[pages.size()][];
	}

	public int getPageCount()
	{
		return pages.size();
	}

	/**
	 * @param index the page, 0 for the first one
	 */
	public IIOImage getPage(int index)
	{
		return pages.get(index);
	}

	/**
	 * @return the options the pages are written with
	 */
	public ImageWriteParam getOptions()
	{
		return options;
	}

	/**
	 * Puts the signature into the page, replacing one put in before.
	 * @param index the page, 0 for the first one
	 */
	public void insertSignature(byte[] signature, int index)
	{
		if (index < 0 || index >= signatures.length)
			throw new IndexOutOfBoundsException("The TIFF document has no page " + index + "; it has " + signatures.length + " pages.");
		// The array is kept as given, not copied, so later changes to it show in encode().
		signatures[index] = signature;
	}

	/**
	 * @return the document with its pages and their signatures
	 */
	public byte[] encode() throws IOException
	{
		ImageWriter writer = TiffReader.createWriter();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (ImageOutputStream stream = javax.imageio.ImageIO.createImageOutputStream(out))
		{
			writer.setOutput(stream);
			// All pages go into one multi-page TIFF, without stream metadata.
			writer.prepareWriteSequence(null);
			for (int i = 0; i < pages.size(); i++)
			{
				IIOImage page = pages.get(i);
				IIOMetadata metadata = page.getMetadata();
				if (null != signatures[i])
					metadata = withSignature(metadata, signatures[i]);
				// The page's image and thumbnails are written with the metadata chosen above;
				// pages without a signature keep theirs unchanged.
				writer.writeToSequence(new IIOImage(page.getRenderedImage(), page.getThumbnails(), metadata), options);
			}
			writer.endWriteSequence();
		}
		finally
		{
			// The writer is disposed even when writing fails.
			writer.dispose();
		}
		// The stream is closed before this point, so everything it buffered has reached out.
		return out.toByteArray();
	}

	private static IIOMetadata withSignature(IIOMetadata metadata, byte[] signature) throws IOException
	{
		try
		{
			TIFFDirectory directory = TIFFDirectory.createFromMetadata(metadata);
			// The count is the byte length, one value per byte of UNDEFINED data; a field with the
			// same tag already in the page is replaced.
			directory.addTIFFField(new TIFFField(SIGNATURE_FIELD, TIFFTag.TIFF_UNDEFINED, signature.length, signature));
			return directory.getAsMetadata();
		}
		catch (IIOInvalidTreeException e)
		{
			throw new IOException("Cannot put the signature into the TIFF page: " + e.getMessage(), e);
		}
	}
}
