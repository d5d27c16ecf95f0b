package seltato;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.util.zip.DeflaterOutputStream;

/**
 * Compresses data for the FlateDecode filter.
 */
public final class FlateCompressor {

    /**
     * Flate compresses given byte data.
     *
     * @param dataToCompress the data to compress
     * @return the compressed data
     * @throws ParseException 
     */
    public static byte[] deflate(final byte[] dataToCompress) throws ParseException {

        // Compress the bytes
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // DeflaterOutputStream writes the zlib format, which FlateDecode reads.
        DeflaterOutputStream compresser = new DeflaterOutputStream(output);
        try {
            compresser.write(dataToCompress);
            compresser.flush();
            // close() finishes the compressed stream, so toByteArray must come after it.
            compresser.close();
        } catch (final IOException exception) {
            throw new ParseException("Compress error: " + exception, 0);
        }

        return output.toByteArray();
    }

}
