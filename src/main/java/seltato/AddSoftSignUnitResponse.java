package seltato;

import welroren.secpki.api.SecPKIResponse;

/**
 * The answer to the addition of a soft sign unit: the id the server gave it.
 */
public class AddSoftSignUnitResponse extends SecPKIResponse {

    private static final long serialVersionUID = 100001L;

    private long id;

    /**
     * Answer of a successful call; the id is 0 until setId is called.
     */
    public AddSoftSignUnitResponse() {
    }

    /**
     * Answer of a failed call; the id stays 0.
     */
    public AddSoftSignUnitResponse(int status, String message) {
        super(status, message);
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }
}
