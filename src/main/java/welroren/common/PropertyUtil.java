package welroren.common;

import java.awt.Color;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Properties read from settings files, with typed reads. Values are trimmed. Priority properties,
 * when set, win over the properties read from the files.
 */
public class PropertyUtil extends Properties {

    private static final long serialVersionUID = 1L;

    /**
     * Only getProperty consults the priority properties; get, containsKey and keySet see the file
     * values alone.
     */
    private Properties priorityProperties;

    public PropertyUtil() {
    }

    /**
     * Reads the properties file of the given name.
     */
    public PropertyUtil(String fileName) throws IOException {
        // A missing or unreadable file makes the constructor throw IOException.
        mergePropertyUtil(new File(fileName));
    }

    /**
     * Copies the given properties.
     */
    public PropertyUtil(Properties properties) {
        if (properties != null) {
            putAll(properties);
        }
    }

    /**
     * Reads a properties file into these properties; its keys replace keys already present.
     */
    public void mergePropertyUtil(File file) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            // load reads the stream as ISO 8859-1; try-with-resources closes the file even when
            // loading fails.
            load(in);
        }
    }

    /**
     * Reads properties in the properties file format from the given bytes into these properties.
     */
    public void mergeProperties(byte[] data) throws IOException {
        load(new ByteArrayInputStream(data));
    }

    public void setPriorityProperties(Properties priorityProperties) {
        this.priorityProperties = priorityProperties;
    }

    /**
     * @return the trimmed value, or null when the key is missing
     */
    @Override
    public String getProperty(String key) {
        String value = null;
        if (priorityProperties != null) {
            // A priority value wins even when it is blank; only a missing priority key falls
            // through to the file value.
            value = priorityProperties.getProperty(key);
        }
        if (value == null) {
            value = super.getProperty(key);
        }
        return value != null ? value.trim() : null;
    }

    @Override
    public String getProperty(String key, String defaultValue) {
        String value = getProperty(key);
        // A blank value comes back as "", not as the default; only a missing key gives the
        // default.
        return value != null ? value : defaultValue;
    }

    /**
     * A missing or blank value gives the default.
     *
     * @throws NumberFormatException when the value is set but is no decimal integer
     */
    public int getPropertyInt(String key, int defaultValue) {
        String value = getProperty(key);
        if (value == null || value.isEmpty()) {
            return defaultValue;
        }
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            throw new NumberFormatException("Property \"" + key + "\" is not an integer: \"" + value + "\"");
        }
    }

    /**
     * A colour written as "#rrggbb" or as "r,g,b" with decimal components.
     *
     * @throws NumberFormatException when the value is set but is no such colour
     */
    public Color getPropertyColor(String key, Color defaultValue) {
        String value = getProperty(key);
        if (value == null || value.isEmpty()) {
            return defaultValue;
        }
        // A parseInt failure and a component outside 0 to 255 are both IllegalArgumentExceptions,
        // so both end in the error below.
        try {
            if (value.startsWith("#")) {
                return Color.decode(value);
            }
            // "0, 51, 153" gives three parts, each trimmed; "0,51" has two parts and falls through
            // to the error.
            String[] parts = value.split(",");
            if (parts.length == 3) {
                return new Color(Integer.parseInt(parts[0].trim()), Integer.parseInt(parts[1].trim()),
                        Integer.parseInt(parts[2].trim()));
            }
        } catch (IllegalArgumentException e) {
            // falls through to the error below
        }
        throw new NumberFormatException("Property \"" + key + "\" is not a colour: \"" + value + "\"");
    }
}
