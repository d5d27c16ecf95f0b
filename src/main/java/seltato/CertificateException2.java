package seltato;

import java.text.ParseException;

/**
 * An algorithm (signature or hash) that is not supported; carries the algorithm as details.
 */
public class CertificateException2 extends ParseException {

    private static final long serialVersionUID = 1L;

    /** The unsupported algorithm, as named or as dotted OID. */
    private final String details;

    public CertificateException2(String message, String details) {
        // The error offset is always 0; the algorithm is reported through getDetails instead.
        super(message, 0);
        this.details = details;
    }

    public String getDetails() {
        return details;
    }
}
