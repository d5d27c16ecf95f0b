package seltato;

/**
 * Implementations take and return whole files in memory as byte arrays.
 */
public interface DocumentConverter {

    /**
     * Converts a document of a file format to a document of another file format
     * @param input a valid file as byte array
     * @param inputFileExtension format to convert from
     * @param outputFileExtension format to convert to
     * @return converted file as byte array
     */
    byte[] convert(byte[] input, String inputFileExtension, String outputFileExtension);
}
