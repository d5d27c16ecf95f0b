package seltato;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * The entries of a JAR (ZIP) archive held in memory, keyed by their path inside the archive. Each
 * entry keeps its bytes, its modification time and its path as file name; folders are not kept.
 */
public class JarResources {

    /**
     * The file entries of the archive by path, in the order the archive holds them.
     */
    protected final Map<String, HttpResponse> entries = new LinkedHashMap<>();

    /**
     * An empty archive; a subclass loads the content with {@link #loadBytes(byte[])}.
     */
    protected JarResources() {
    }

    /**
     * Loads the given bytes as the content of a JAR file.
     *
     * @throws IOException the bytes are no readable JAR (ZIP) archive
     */
    public JarResources(final byte[] bytes) throws IOException {
        loadBytes(bytes);
    }

    /**
     * Reads all file entries of the JAR file given as bytes; an entry read before of the same
     * path is replaced.
     *
     * @throws IOException the bytes are no readable JAR (ZIP) archive
     */
    protected void loadBytes(final byte[] bytes) throws IOException {
        // Null gives an IOException, like unreadable bytes, so callers handle one exception type.
        if (bytes == null) {
            throw new IOException("No JAR content given.");
        }
        try (ZipInputStream zis = new ZipInputStream(new ByteArrayInputStream(bytes))) {
            ZipEntry entry;
            while ((entry = zis.getNextEntry()) != null) {
                if (!entry.isDirectory()) {
                    final byte[] data = StreamUtils.readBytes(zis);
                    // getTime() is -1 when the archive holds no time for the entry. A repeated
                    // name replaces the bytes but keeps the map position of the first entry.
                    entries.put(entry.getName(), new HttpResponse(data, entry.getTime(), null, entry.getName(), null, null));
                }
                zis.closeEntry();
            }
        }
    }

    /**
     * The files below the folders of a class path directory, keyed by their path from that
     * directory as a JAR keys its entries (for the folder "www": "www/secsignid/...").
     *
     * @throws IOException a folder cannot be read
     */
    public static JarResources fromDirectory(final java.io.File root, final String... folders) throws IOException {
        final JarResources resources = new JarResources();
        final java.nio.file.Path base = root.toPath();
        for (final String folder : folders) {
            // Walking a folder that does not exist throws a NoSuchFileException, an IOException;
            // the stream is closed because it keeps directories open.
            try (java.util.stream.Stream<java.nio.file.Path> files = java.nio.file.Files.walk(base.resolve(folder))) {
                // Iterated through an Iterable rather than forEach, so the IOException of
                // readAllBytes can leave the loop.
                for (final java.nio.file.Path file : (Iterable<java.nio.file.Path>) files.filter(java.nio.file.Files::isRegularFile)::iterator) {
                    // On Windows the separator is a backslash; the replace gives JAR-style keys
                    // such as "www/a/b.js".
                    final String name = base.relativize(file).toString().replace(java.io.File.separatorChar, '/');
                    resources.entries.put(name, new HttpResponse(java.nio.file.Files.readAllBytes(file),
                            java.nio.file.Files.getLastModifiedTime(file).toMillis(), null, name, null, null));
                }
            }
        }
        return resources;
    }

    /**
     * The bytes of the entry with the given path inside the archive; null when there is none.
     */
    public byte[] getEntryBytes(final String path) {
        final HttpResponse entry = path == null ? null : entries.get(path);
        return entry == null ? null : entry.getContent();
    }

    /**
     * The entry with the given path inside the archive, with its bytes and modification time; null
     * when there is none.
     */
    public HttpResponse loadResource(final String path) {
        return path == null ? null : entries.get(path);
    }

    /**
     * Whether the archive holds a file entry of the given path.
     */
    public boolean exists(final String path) {
        return path != null && entries.containsKey(path);
    }
}
