package seltato;

import java.awt.image.BufferedImage;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * An Image loader that determines the format of the image and calls the corresponding image reader.
 * 
 */
public final class ImageLoader {
	
	/**
	 * Size of the 8-byte JBIG2 header, the longest signature in ImageSignatures. detectFormat
	 * reads one byte more than this from the start of the input.
	 */
	public static final int jbig2HeaderLength = ImageSignatures.jbig2FileHeader.length;
	
	/**
	 * Uses the same format codes as decodeImage. Codes 0 and 6 can hold several images and are
	 * counted by their reader, 1 to 5 count as one image, and any other code counts as none.
	 */
	public static int getImageCount(byte[] bytes) {
		switch(HashEncoder.identify(bytes)) {
			case 0:
				return TiffReader.countImages(bytes);
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
				return 1;
			case 6:
				return PsdReader.countImages(bytes);
			default:
				return 0;
		}
	}

	/**
	 * Reads an image from a byte array and returns the pixel data.
	 * 
	 * @param bytes the image data as byte array
	 * @throws ImageException in case the data format is invalid
	 */
	public static ImageData readImage(byte[] bytes) throws ImageException, IOException {
		return decodeImage(new BitReader(bytes));
	}
	
	private static ImageData decodeImage(BitReader source) throws ImageException, IOException, FormatException, CorruptDataException, ReadException {
		switch (detectFormat(source)) {
			case 0:
				TiffReader tiffReader = new TiffReader();
				try {
					tiffReader.read(source);
				} catch (Exception e) {
					Logger.logException(e);
					throw new ImageException("error decoding tiff-image: " + e.getMessage(), e);
				}
				return tiffReader.getResult();
				
			case 1: 
				Jpeg2000Reader jpeg2000Reader = new Jpeg2000Reader();
				try {
					jpeg2000Reader.read(source);
				} catch(Exception e) {
					source.seek(0L);
					if (e instanceof IllegalArgumentException) {
						jpeg2000Reader.addError(source.toByteArray(), 1002);
					} else {
						jpeg2000Reader.addError(source.toByteArray(), 1000);
					}
				}
				return jpeg2000Reader.getResult();
			
			case 2:
				BufferedImage image = ImageIO.read(source);
				BufferedImageData imageData = new BufferedImageData();
				imageData.setImage(image);
				return imageData;
				
			case 3:
				Jbig2Reader jbigDataReader = new Jbig2Reader();
				jbigDataReader.read(source);
				return jbigDataReader.getResult();
			
			case 4:
				IcoReader icoDataReader = new IcoReader();
				icoDataReader.read(source);
				return icoDataReader.getResult();
				
			case 5:
				ImageDataReader imageDataReader = new ImageDataReader();
				imageDataReader.read(source);
				return imageDataReader.getResult();
				
			case 6:
				PsdReader psdReader = new PsdReader();
				psdReader.read(source);
				return psdReader.getResult();
	
			default: throw new ImageException("no image data available or graphic format not supported!");
		}
	}
	
	/**
	 * Returns the number of channels in the image.
	 * 
	 * @param bytes data of image
	 * @return the used number of channels
	 */
	public static int getChannelCount(byte[] bytes) {
		// Returns 3 only when identify gives code 1 and the bytes also pass the JPEG 2000 check;
		// all other input counts as 1 channel.
		return HashEncoder.identify(bytes) == 1 &&
			   Jpeg2000Reader.isJpeg2000(bytes)
			   ? 3 : 1;
	}

	private static int detectFormat(BitReader source) {
		try {
			long pos = source.getPosition();
			// Empty input maps to -1, so decodeImage throws its "not supported" ImageException.
			if (source.getLength() == 0L) {
				return -1;
			}
			
			// Always reads from offset 0 whatever the current position, then seeks back so the
			// chosen reader starts where the caller left the stream.
			byte[] buf = new byte[jbig2HeaderLength+1];
			source.seek(0L);
			source.readFully(buf);
			source.seek(pos);
			return HashEncoder.identify(buf);
		} catch (Exception e) {
			Logger.logException(e);
			return -1;
		}
	}
}
