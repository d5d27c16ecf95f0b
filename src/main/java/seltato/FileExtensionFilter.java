package seltato;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import javax.swing.filechooser.FileFilter;

import org.jetbrains.annotations.NotNull;

/**
 * A filter which accepts all files with known extensions.
 *
 * Extensions are case insensitive, the period at the beginning is not necessary. A asterisk is accepted, too.
 */
public class FileExtensionFilter extends FileFilter implements java.io.FileFilter {

    private List<String> extensions = new ArrayList<String>();
    private String description;
    private boolean extensionMatch;

    /**
     * Constructs a FileExtensionFilter using a list of extensions.
     *
     * Example:
     * <pre>
     *   new FileExtensionFilter(".jpg .jpeg");
     * </pre>
     *
     * @param ext a list of extensions, separated by SPACE, comma or semicolon
     */
    public FileExtensionFilter(String ext) {
        this(ext, null);
    }

    /**
     * Constructs a FileExtensionFilter using a list of extensions and a description.
     *
     * Example:
     * <pre>
     *   new FileExtensionFilter(".jpg .jpeg", "JPEG Image Images");
     * </pre>
     *
     * @param ext a list of extensions, separated by SPACE, comma or semicolon
     * @param description a readable description of the extension list
     */
    public FileExtensionFilter(String ext, String description) {
        this(ext, description, true);
    }

    /**
     * Constructs a FileExtensionFilter using a list of extensions and a description.
     *
     * Example:
     * <pre>
     *   new FileExtensionFilter(".jpg .jpeg", "JPEG Image Images", true);
     * </pre>
     *
     * @param ext a list of extensions, separated by SPACE, comma or semicolon
     * @param description a readable description of the extension list
     * @param mode true, if only the extension in the file name is considered, false, if any suffix match is sufficient.
     */
    public FileExtensionFilter(@NotNull String ext, String description, boolean mode) {
        // Splits at space, comma and semicolon, then strips one leading "*" and one leading ".":
        // "*.jpg", ".jpg" and "jpg" all become "jpg". A lone "*" becomes an empty string, which
        // matches every name in suffix mode and none in extension mode.
        StringTokenizer tokenizer = new StringTokenizer(ext, " ,;");
        while (tokenizer.hasMoreTokens()) {
            String token = tokenizer.nextToken();
            if (token.startsWith("*")) {
                token = token.substring(1);
            }
            if (token.startsWith(".")) {
                token = token.substring(1);
            }
            this.extensions.add(token);
        }
        this.description = description;
        this.extensionMatch = mode;
    }

    @Override
    public boolean accept(File file) {
        // Directories are always accepted so a file chooser can still enter them.
        if (file.isDirectory()) {
            return true;
        }

        // No extensions accepts every file.
        if (extensions.isEmpty()) {
            return true;
        }

        return matchesName(file.getName());
    }

    public boolean matchesName(String name) {
        if (extensionMatch) {
            // get name extension from file
            int dotIndex = name.lastIndexOf('.');
            // "README" and "archive." have no extension. Only the part after the last dot counts,
            // so "a.tar.gz" matches "gz" but not "tar.gz".
            if (dotIndex < 0 || dotIndex >= name.length() - 1) {
                // if no dot in the name or a dot as last character, no extension match
                return false;
            }
            String extension = name.substring(dotIndex + 1);

            for (String ext : extensions) {
                if (extension.equalsIgnoreCase(ext)) {
                    return true;
                }
            }
        }
        // otherwise match each of the extensions as a suffix
        else {
            // Suffix mode ignores dot boundaries: "jpg" also matches "notajpg".
            String filename = name.toLowerCase();
            for (String ext : extensions) {
                if (filename.endsWith(ext.toLowerCase())) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public String getDescription() {
        // Description "Images" with jpg and png gives "Images ( *.jpg *.png)"; without a
        // description only " *.jpg *.png".
        StringBuilder stringbuilder = new StringBuilder();
        if (description != null) {
            stringbuilder.append(description);
            stringbuilder.append(" (");
        }
        for (String ext : extensions) {
            stringbuilder.append(" *." + ext);
        }
        if (description != null) {
            stringbuilder.append(")");
        }
        return stringbuilder.toString();
    }
}
