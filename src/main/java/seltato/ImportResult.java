package seltato;

import java.util.Collections;
import java.util.List;

/**
 * The counts of an import of certificates, OCSP responses and CRLs, with the messages of the items
 * that could not be imported.
 */
public class ImportResult {

    private final int imported;
    private final int skipped;
    private final int ocspImported;
    private final int ocspSkipped;
    private final int crlImported;
    private final int crlSkipped;
    private final List<String> errors;

    /**
     * @param imported
     *            Certificates imported.
     * @param skipped
     *            Certificates skipped because they were present already.
     * @param ocspImported
     *            OCSP responses imported.
     * @param ocspSkipped
     *            OCSP responses skipped because they were present already.
     * @param crlImported
     *            CRLs imported.
     * @param crlSkipped
     *            CRLs skipped because they were present already.
     * @param errors
     *            (can be null) One message for each item that was not imported.
     */
    public ImportResult(int imported, int skipped, int ocspImported, int ocspSkipped, int crlImported,
            int crlSkipped, List<String> errors) {
        this.imported = imported;
        this.skipped = skipped;
        this.ocspImported = ocspImported;
        this.ocspSkipped = ocspSkipped;
        this.crlImported = crlImported;
        this.crlSkipped = crlSkipped;
        // Null becomes an empty immutable list, so getErrors never returns null. A non-null list
        // is kept as given, not copied.
        this.errors = errors != null ? errors : Collections.<String>emptyList();
    }

    public int getImported() {
        return imported;
    }

    public int getSkipped() {
        return skipped;
    }

    public int getOcspImported() {
        return ocspImported;
    }

    public int getOcspSkipped() {
        return ocspSkipped;
    }

    public int getCrlImported() {
        return crlImported;
    }

    public int getCrlSkipped() {
        return crlSkipped;
    }

    /**
     * @return The messages of the items that were not imported, never null.
     */
    public List<String> getErrors() {
        // May be immutable (when no list was given); callers must not add to it.
        return errors;
    }
}
