package seltato;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.plugins.tiff.TIFFImageReadParam;
import javax.imageio.stream.ImageInputStream;

/**
 * Reads all pages of a TIFF document, with their metadata, into a {@link KeyStoreHolder}.
 */
public class TiffReader
{
	private KeyStoreHolder holder;

	/**
	 * Reads the pages of the document.
	 * @throws IOException if the data are no TIFF document that can be read
	 */
	public void load(byte[] data) throws IOException
	{
		ImageReader reader = createReader();
		ImageWriter writer = createWriter();
		try (ImageInputStream in = ImageIO.createImageInputStream(new ByteArrayInputStream(data)))
		{
			// Metadata is kept (the last argument is false) because readAll returns it with each
			// page, and the pages are written again from it.
			reader.setInput(in, false, false);
			int count = reader.getNumImages(true);
			List<IIOImage> pages = new ArrayList<>(count);
			// Private fields of the pages are read too, so that they are written again.
			TIFFImageReadParam param = new TIFFImageReadParam();
			param.setReadUnknownTags(true);
			for (int i = 0; i < count; i++)
				pages.add(reader.readAll(i, param));
			// The pages are written again with the compression they were read with.
			ImageWriteParam options = writer.getDefaultWriteParam();
			options.setCompressionMode(ImageWriteParam.MODE_COPY_FROM_METADATA);
			// The holder is only replaced once every page has been read; on an exception it keeps
			// its earlier value.
			holder = new KeyStoreHolder(pages, options);
		}
		finally
		{
			reader.dispose();
			writer.dispose();
		}
	}

	/** The pages of the TIFF document as images, read by {@link #read(BitReader)}. */
	private final ImageData result = new ImageData();

	/**
	 * Reads the pages of the document from the current position of the input on, as images.
	 * @throws IOException if the data are no TIFF document that can be read
	 */
	public void read(BitReader source) throws IOException
	{
		// The rest of the input, from the current position on, is read into memory at once, so its
		// length has to fit an int.
		byte[] data = new byte[(int) (source.getLength() - source.getPosition())];
		source.readFully(data);
		ImageReader reader = createReader();
		try (ImageInputStream in = ImageIO.createImageInputStream(new ByteArrayInputStream(data)))
		{
			// Only pixels are needed here, so metadata is ignored.
			reader.setInput(in, false, true);
			int count = reader.getNumImages(true);
			// Pages are appended to the pages of earlier calls; the result is never cleared.
			for (int i = 0; i < count; i++)
				result.addImage(reader.read(i));
		}
		finally
		{
			reader.dispose();
		}
	}

	/** @return the pages read by {@link #read(BitReader)} */
	public ImageData getResult()
	{
		return result;
	}

	/**
	 * @return the document read by {@link #load(byte[])}, null before
	 */
	public KeyStoreHolder getHolder()
	{
		return holder;
	}

	/**
	 * @return the number of pages of a TIFF document, 0 if the data cannot be read as one
	 */
	public static int countImages(byte[] data)
	{
		// A RuntimeException from a malformed document is also caught and counted as 0 pages,
		// after being logged.
		try (ImageInputStream in = ImageIO.createImageInputStream(new ByteArrayInputStream(data)))
		{
			ImageReader reader = createReader();
			try
			{
				reader.setInput(in, false, true);
				return reader.getNumImages(true);
			}
			finally
			{
				reader.dispose();
			}
		}
		catch (IOException | RuntimeException e)
		{
			Logger.logException(e);
			return 0;
		}
	}

	static ImageReader createReader() throws IOException
	{
		// The first registered TIFF reader is used.
		Iterator<ImageReader> readers = ImageIO.getImageReadersByFormatName("tiff");
		if (!readers.hasNext())
			throw new IOException("No TIFF reader available.");
		return readers.next();
	}

	static ImageWriter createWriter() throws IOException
	{
		Iterator<ImageWriter> writers = ImageIO.getImageWritersByFormatName("tiff");
		if (!writers.hasNext())
			throw new IOException("No TIFF writer available.");
		return writers.next();
	}
}
