package seltato;

/**
 * A file built in memory for download or for a mail attachment, such as a zip archive of a
 * portfolio's documents or a signature report.
 */
public class GeneratedFile {

    private final String name;
    private final byte[] data;

    public GeneratedFile(String name, byte[] data) {
        this.name = name;
        this.data = data;
    }

    public String getName() {
        return name;
    }

    public byte[] getData() {
        return data;
    }

    /**
     * Null data counts as size 0. The array is kept and returned as given.
     */
    public int getSize() {
        return data == null ? 0 : data.length;
    }
}
