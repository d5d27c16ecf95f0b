package seltato;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Reads and writes whole files.
 */
public class FileUtil {

    /**
     * Protected rather than private so that subclasses can still be declared; all members are
     * static.
     */
    protected FileUtil() {
    }

    /** The whole content of the file. */
    public static byte[] readFile(String fileName) throws IOException {
        return readBytes(new File(fileName));
    }

    /** At most the first maxLength bytes of the file. */
    public static byte[] readFile(String fileName, int maxLength) throws IOException {
        try (InputStream in = new FileInputStream(fileName)) {
            // Stops at end of file, so the result may be shorter than maxLength; a negative
            // maxLength throws IllegalArgumentException.
            return in.readNBytes(maxLength);
        }
    }

    /** The whole content of the file. */
    public static byte[] readFile(File file) throws IOException {
        return readBytes(file);
    }

    /** The whole content of the file. */
    public static byte[] readBytes(String fileName) throws IOException {
        return readBytes(new File(fileName));
    }

    /** The whole content of the file. */
    public static byte[] readBytes(File file) throws IOException {
        return Files.readAllBytes(file.toPath());
    }

    /** The whole content of the file. */
    public static byte[] readFileBytes(String fileName) throws IOException {
        return readBytes(new File(fileName));
    }

    /** The whole content of the file. */
    public static byte[] readFileBytes(File file) throws IOException {
        return readBytes(file);
    }

    /**
     * Reads the named files of the folder that exist, in the given order, each with its name.
     * Missing files are left out, so the result is empty when none exists.
     */
    public static HttpResponse[] readFiles(String folder, String... fileNames) throws IOException {
        List<HttpResponse> found = new ArrayList<>();
        for (String name : fileNames) {
            File file = new File(folder, name);
            // isFile() skips both missing names and directories, so a directory of the same name
            // is left out silently.
            if (file.isFile()) {
                found.add(new HttpResponse(readBytes(file), name));
            }
        }
        // The order follows fileNames, not the folder listing; an empty fileNames gives an empty
        // array.
        return found.toArray(new HttpResponse[0]);
    }

    /** True when a file or directory of this name exists. */
    public static boolean exists(String fileName) {
        // A null name counts as missing instead of throwing.
        return fileName != null && new File(fileName).exists();
    }

    /**
     * The lines of a UTF-8 text file, without line ends; null when the file cannot be read.
     */
    public static String[] readTextLines(File file) {
        try {
            // Bytes that are not valid UTF-8 raise a MalformedInputException, an IOException, so
            // they also end in null.
            return Files.readAllLines(file.toPath(), StandardCharsets.UTF_8).toArray(new String[0]);
        } catch (IOException e) {
            Logger.logException(e);
            return null;
        }
    }

    /** Writes the bytes to the file, replacing what it held. */
    public static void writeBytes(File file, byte[] content) throws IOException {
        writeFile(file, content);
    }

    /** Writes the bytes to the file, replacing what it held. */
    public static void writeFile(File file, byte[] content) throws IOException {
        // Creates the file or truncates an existing one; a missing parent directory makes this
        // throw.
        Files.write(file.toPath(), content);
    }

    /**
     * Writes the content to the file, replacing what it held: bytes as they are, a map as one
     * "key: value" line per entry, other collections as one line per element, anything else as its
     * text. Text is written as UTF-8 with CRLF line ends.
     */
    public static void writeToFile(File file, Object content) throws IOException {
        // Checked first so that raw bytes are written unchanged instead of as the array's toString
        // text.
        if (content instanceof byte[]) {
            writeFile(file, (byte[]) content);
            return;
        }
        StringBuilder sb = new StringBuilder();
        // Entries follow the map's own iteration order, e.g. {a=1} gives "a: 1\r\n".
        if (content instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) content).entrySet()) {
                sb.append(e.getKey()).append(": ").append(e.getValue()).append("\r\n");
            }
        } else if (content instanceof Iterable) {
            for (Object line : (Iterable<?>) content) {
                sb.append(line).append("\r\n");
            }
        } else {
            // A null content is appended as the text "null".
            sb.append(content);
        }
        writeFile(file, sb.toString().getBytes(StandardCharsets.UTF_8));
    }
}
