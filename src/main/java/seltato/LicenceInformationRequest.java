package seltato;

import java.io.Serializable;

/**
 * The request for the licence information of the server: the usage figures (accounts, signatures,
 * logins ...) counted against the limits of the licence. It takes no parameters.
 */
public class LicenceInformationRequest implements Serializable {

    /**
     * Serialized requests only deserialize while both sides agree on this value.
     */
    private static final long serialVersionUID = 100017L;
}
