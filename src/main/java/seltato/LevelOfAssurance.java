package seltato;

/**
 * Provides a list with available levels of assurance. See these
 * levels as a reference accompanied by a method {@link #fromUri(String)} that allows
 * for a simple conversion between uri and level of assurance instance.
 *
 */
public enum LevelOfAssurance {

    BUND_UNDEFINED("http://bsi.bund.de/eID/LoA/undefined"),
    BUND_NORMAL("http://bsi.bund.de/eID/LoA/normal"),
    BUND_SUBSTANTIELL("http://bsi.bund.de/eID/LoA/substantiell"),
    BUND_HOCH("http://bsi.bund.de/eID/LoA/hoch"),
    EIDAS_LOW("http://eidas.europa.eu/LoA/low"),
    EIDAS_SUBSTANTIAL("http://eidas.europa.eu/LoA/substantial"),
    EIDAS_HIGH("http://eidas.europa.eu/LoA/high");

    private final String uri;

    LevelOfAssurance(String uri) {
        this.uri = uri;
    }

    public String getUri() {
        return uri;
    }

    public static LevelOfAssurance fromUri(String levelOfAssuranceUri) {
        for (LevelOfAssurance loa : values()) {
            // The comparison ignores case; an unknown or null URI matches nothing, so the method
            // returns null and callers must check for it.
            if (loa.uri.equalsIgnoreCase(levelOfAssuranceUri)) {
                return loa;
            }
        }
        return null;
    }

}
