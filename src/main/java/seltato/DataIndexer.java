package seltato;

/**
 * Chooses an indexer by content: JSON data is indexed page by page, anything else as plain text.
 */
public abstract class DataIndexer {

    /**
     * Parses the given data into the {@code Document3} instance.
     *
     * @param data  The data to be indexed into a structured document. Use UTF-8 byte sequence for decoding text.
     * @return the document object,
     *          or {@code null} in case of any problem detected during the data processing.
     * @throws ErrorCodeException if the given data is {@code null}.
     *
     * **/
    public static Document3 index(byte[] data) throws ErrorCodeException {


        // Null is reported with error code 422 instead of returning null.
        if (data == null)
            throw new ErrorCodeException(
                    "Cannot index data. Given data is null.", 422);

        if (StringUtils.isJsonData(data)) {
            return BlockIndexer.indexData(data);
        } else {
            // Non-JSON data becomes one section with the bytes decoded as UTF-8.
            return SimpleIndexer.indexData(data);
        }
    }
}
