package seltato;

/**
 * Paths of REST resources, as the handlers are mapped in rest-routes.properties.
 */
public final class RestPaths {

    /** The smartcard resource, rest.v2.Smartcard. */
    public static final String SMARTCARD = "/rest/v2/Smartcard";

    /**
     * The eID identification of workflow step signers (EidIdentification), where the eID flow
     * returns to; without the leading slash.
     */
    public static String basePath() {
        // Unlike SMARTCARD, this path has no leading slash, so code that joins it to a base
        // supplies the separator itself.
        return "rest/signatureportal/v1/EidIdentification";
    }

    private RestPaths() {
    }
}
