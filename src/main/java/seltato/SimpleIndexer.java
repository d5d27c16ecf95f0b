/*
 * Indexes non-JSON data as a document with a single section that holds the whole byte array
 * decoded as UTF-8.
 */
package seltato;

public class SimpleIndexer extends DataIndexer {

    static Document3 indexData(byte[] data) {
        return new DocumentBuilder()
                .withSection()
                    .addData(data)
                .getDocument();
    }
}
