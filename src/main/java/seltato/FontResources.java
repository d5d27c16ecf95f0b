package seltato;

import java.io.IOException;

/**
 * The font programs shipped with the server as class path resources (fonts/&lt;name&gt;.ttf beside
 * this class), for fonts that are embedded into PDF form field appearances.
 */
public final class FontResources {

    private FontResources() {
    }

    /**
     * The TrueType program of the font with the given name; null when no font of that name is
     * shipped or it cannot be read.
     */
    public static byte[] getFontData(String fontName) {
        // A name with a slash or ".." could reach outside the fonts folder, so it is refused.
        if (fontName == null || fontName.isEmpty() || fontName.contains("/") || fontName.contains("..")) {
            return null;
        }
        final String path = "fonts/" + fontName + ".ttf";
        // The path is relative to this class's package; checking first lets a missing font return
        // null without logging.
        if (FontResources.class.getResource(path) == null) {
            return null;
        }
        try {
            return ResourceLoader.readResource(path);
        } catch (IOException e) {
            Logger.logException(e, "Cannot read the font program " + path);
            return null;
        }
    }
}
