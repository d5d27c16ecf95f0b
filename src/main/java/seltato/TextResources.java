package seltato;

import java.util.Locale;

/**
 * Sets up the localized texts of a client application: the language and region of the user
 * become the default locale and the language of the message catalogue, and the program archive is
 * checked for the text bundle of that language.
 */
public class TextResources {

    /**
     * @param archive  the program archive, may be null
     * @param language the language code, e.g. "de"; null or empty keeps the present language
     * @param region   the region code, e.g. "DE", may be null
     */
    public TextResources(JarArchive archive, String language, String region) {
        // Returns before anything changes, so the default locale and the catalogue language stay
        // as they were.
        if (null == language || language.trim().isEmpty()) {
            return;
        }
        String lang = language.trim();
        // A null region becomes "", which gives a locale of the language alone, e.g. "de".
        String country = null == region ? "" : region.trim();
        // This sets the default locale of the whole JVM, not only of this client.
        Locale.setDefault(new Locale(lang, country));
        MessageCatalog.setLanguage(lang);
        if (null != archive) {
            String bundle = MessageCatalog.BUNDLE_NAME + "_" + lang + ".properties";
            // Warns only when neither the archive entry nor a catalogue bundle exists; e.g. "de"
            // looks for BUNDLE_NAME + "_de.properties". A null archive skips the check.
            if (null == archive.getEntry(bundle) && null == MessageCatalog.getBundle(lang)) {
                Logger.logWarning("No texts for the language " + lang + " found; the texts are shown"
                    + " in the default language.");
            }
        }
    }
}
