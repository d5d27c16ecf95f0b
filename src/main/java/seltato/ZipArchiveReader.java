package seltato;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * A ZIP archive read from memory: iterates over the names of its files (directories are left
 * out) in the order they are stored, and gives the content of each.
 */
public class ZipArchiveReader implements Iterable<String> {

    /**
     * The insertion-ordered map keeps the stored order. A name stored twice keeps its first
     * position but gets the content read last.
     */
    private final Map<String, byte[]> entries = new LinkedHashMap<String, byte[]>();

    /**
     * Reads all files of the archive.
     *
     * @param zipContent the bytes of the ZIP archive
     * @throws IOException if the bytes are not a readable ZIP archive
     */
    public ZipArchiveReader(byte[] zipContent) throws IOException {
        if (null == zipContent) {
            throw new IOException("No ZIP archive given.");
        }
        // The byte-array stream holds no resource, but read closes it like any other stream.
        read(new ByteArrayInputStream(zipContent));
    }

    /**
     * Reads all files of the archive from the stream, and closes it.
     *
     * @throws IOException if the stream is not a readable ZIP archive
     */
    public ZipArchiveReader(InputStream zipStream) throws IOException {
        read(zipStream);
    }

    private void read(InputStream zipStream) throws IOException {
        // Closing the ZipInputStream also closes the given stream, even when reading fails.
        try (ZipInputStream in = new ZipInputStream(zipStream)) {
            ZipEntry entry;
            while (null != (entry = in.getNextEntry())) {
                if (!entry.isDirectory()) {
                    // Each file's whole content is held in memory.
                    entries.put(entry.getName(), in.readAllBytes());
                }
                // Skips whatever is left of the current entry, including a directory's data.
                in.closeEntry();
            }
        }
    }

    /**
     * The number of files in the archive.
     */
    public int size() {
        return entries.size();
    }

    /**
     * The content of the file of the given name.
     *
     * @throws IllegalArgumentException if the archive holds no file of that name
     */
    public byte[] readEntry(String name) {
        byte[] content = entries.get(name);
        // Stored contents are never null, so null here only means the name is absent.
        if (null == content) {
            throw new IllegalArgumentException("The ZIP archive holds no file " + name + ".");
        }
        return content;
    }

    /**
     * The names of the files, in the order they are stored.
     */
    @Override
    public Iterator<String> iterator() {
        // Iterates over a copy of the names, so a later close does not disturb an iteration in
        // progress; remove is refused.
        return Collections.unmodifiableList(new ArrayList<String>(entries.keySet())).iterator();
    }

    /**
     * Releases the contents read.
     */
    public void close() {
        // Afterwards size is 0 and readEntry throws for every name.
        entries.clear();
    }
}
