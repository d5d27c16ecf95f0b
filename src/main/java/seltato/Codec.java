package seltato;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

/**
 * Encodes single pages of a TIFF document; the encoded page is what the signature of the page
 * covers.
 */
public class Codec
{
	protected Codec()
	{
	}

	/**
	 * @return the page with its metadata as a TIFF document of one page
	 */
	public static byte[] encodePage(IIOImage page, ImageWriteParam options) throws IOException
	{
		ImageWriter writer = TiffReader.createWriter();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (ImageOutputStream stream = ImageIO.createImageOutputStream(out))
		{
			writer.setOutput(stream);
			// No stream metadata is passed; the page's own metadata travels in the IIOImage.
			writer.write(null, page, options);
		}
		finally
		{
			writer.dispose();
		}
		// Read only after try-with-resources has closed the stream, so its buffered bytes have
		// reached out.
		return out.toByteArray();
	}
}
