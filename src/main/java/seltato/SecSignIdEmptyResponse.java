package seltato;

import welroren.secpki.api.SecPKIResponse;

/**
 * A response without additional data.
 *
 */
public class SecSignIdEmptyResponse extends SecPKIResponse {

    /**
     * The serialVersionUID of this class.
     */
    private static final long serialVersionUID = 20191209001L;

}
