package seltato;

/**
 * A file to put into an archive: its content, its name and what kind of entry it is (null when it
 * is none of the archive entry types).
 */
public class DocumentEntry {

    private final byte[] content;

    private final String name;

    private final ArchiveEntryType type;

    public DocumentEntry(byte[] content, String name, ArchiveEntryType type) {
        // The array is kept as given, so changes made by the caller show through getContent.
        this.content = content;
        this.name = name;
        this.type = type;
    }

    public byte[] getContent() {
        return content;
    }

    public String getName() {
        return name;
    }

    public ArchiveEntryType getType() {
        return type;
    }

    @Override
    public String toString() {
        // For example, "a.pdf (T)" for type T, and just "a.pdf" without a type.
        return name + (type == null ? "" : " (" + type + ")");
    }
}
