package seltato;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Packs files into a ZIP archive in memory.
 */
public final class ZipArchiver {

    /**
     * Holds only static methods, so no instances are made.
     */
    private ZipArchiver() {
    }

    /**
     * Creates a ZIP archive with one entry for each file, named by its file name.
     *
     * @param files the files to pack
     * @return the bytes of the ZIP archive
     * @throws IOException if an entry cannot be written, e.g. two files have the same name
     */
    public static byte[] createZip(HttpResponse... files) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The archive is complete only once the stream is closed, because closing writes the
        // central directory. The bytes are therefore read after the try block, not inside it.
        try (ZipOutputStream zipOut = new ZipOutputStream(bytes)) {
            for (HttpResponse file : files) {
                // A null file name makes ZipEntry throw NullPointerException. A name already used
                // in this archive makes putNextEntry throw ZipException.
                zipOut.putNextEntry(new ZipEntry(file.getFileName()));
                zipOut.write(file.getContent());
                zipOut.closeEntry();
            }
        }
        return bytes.toByteArray();
    }
}
