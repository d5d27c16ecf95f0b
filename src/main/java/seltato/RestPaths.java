package seltato;

/**
 * Paths of REST resources, as the handlers are mapped in rest-routes.properties.
 */
public final class RestPaths {

    /** The smartcard resource, rest.v2.Smartcard. */
    public static final String SMARTCARD = "/rest/v2/Smartcard";

    private RestPaths() {
    }
}
