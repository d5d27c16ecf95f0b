package seltato;

/**
 * Headers of various widespread image file formats.
 * 
 */
public interface ImageSignatures {

	//--------- sample index and bit depth arrays ----------
	/**
	 * Index array with the single value 0.
	 */
	int[] singleZeroIndex = { 0 };
	/**
	 * Array with 3 values for values 0, 1, 2.
	 */
	int[] indexTriple = { 0, 1, 2 };
	/**
	 * Array with 4 index values for values 0, 1, 2, 3.
	 */
	int[] indexQuad = { 0, 1, 2, 3 };


	/**
	 * BitsPerSample for a single value of 8 Bits.<br>
	 */
	int[] bitDepthSingle = { 8 };
	/**
	 * BitsPerSample for RGB-values of 8, 8, 8 Bits.<br>
	 */
	int[] rgbBitDepths = { 8, 8, 8 };
	/**
	 * BitsPerSample for RGB-values of 8, 8, 8 Bits.<br>
	 * Same as {@link #rgbBitDepths}.
	 */
	int[] rgbBitDepthsAlt = { 8, 8, 8 }; //colors in 8bits
	/**
	 * BitsPerSample for RGBA-values of 8, 8, 8, 8 Bits.<br>
	 */
	int[] rgbaBitDepths = { 8, 8, 8, 8 }; //colors in 8bits


	//--------- BYTES-Stuff ---------

	byte[] zeroNegOnePattern	= { 0x00, (byte) 0xff };
	byte[] negOneZeroPattern	= { (byte) 0xff, 0x00 };

	byte[] tiffLittleEndianMagic = { 0x49, 0x49, 0x2A, 0x00 };// II*. : Little endian
	byte[] tiffBigEndianMagic	= { 0x4D, 0x4D, 0x00, 0x2A };// MM.* : Big endian
	/**
	 * Prefix shared by jpegJfifMarker and jpegAdobeMarker. Matching only these two bytes also
	 * accepts JPEG data with other markers after it.
	 */
	byte[] jpegStartMarker		  	= { (byte)0xff, (byte)0xd8 };

	byte[] jpegJfifMarker		  	= { (byte)0xff, (byte)0xd8, (byte)0xff, (byte)0xe0 };	// JPEG (jpg) file with APP0 (JFIF) marker
	byte[] jpegAdobeMarker 	  		= { (byte)0xff, (byte)0xd8, (byte)0xff, (byte)0xee };	// JPEG (jpg) file, Adobe marker

	byte[] jfifIdentifier      		= { 0x4a, 0x46, 0x49, 0x46 };		  	// J F I F: ASCII 'JFIF'-string
	byte[] exifIdentifier     		= { 0x45, 0x78, 0x69, 0x66 };			// E x i f: ASCII 'Exif'-string

	byte[] jbig2FileHeader			= { (byte) 0x97, 0x4A, 0x42, 0x32, 0x0D, 0x0A, 0x1A, 0x0A }; //jbig2-graphics
	/**
	 * Only the first four bytes of the PNG signature, so a match does not check the bytes that
	 * follow.
	 */
	byte[] pngSignature 		  	= { (byte)0x89, 'P', 'N', 'G'};
	byte[] gif89aHeader			= { 'G', 'I', 'F', '8', '9', 'a'};
	byte[] gif87aHeader			= { 'G', 'I', 'F', '8', '7', 'a'};
	byte[] bmpHeader			= { 'B', 'M' };
	byte[] psdHeader 			= { '8','B', 'P', 'S' };
	/**
	 * Only four bytes and starts with zero bytes, so a match on it alone is weaker than on the
	 * longer signatures.
	 */
	byte[] icoHeader            = { 0,0,1,0 };
}
