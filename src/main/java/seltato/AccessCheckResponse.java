package seltato;

import welroren.secpki.api.SecPKIResponse;

/**
 * The answer to a {@link CheckDataItemAccessRequest}: status 0 when access is granted, with the
 * access message the user's data item grant gave.
 */
public class AccessCheckResponse extends SecPKIResponse {

    /**
     * Keep this value fixed so serialized responses stay readable across builds.
     */
    private static final long serialVersionUID = 100010L;

    /**
     * Stays null unless set, also on a granted response.
     */
    private String accessMessage;

    public AccessCheckResponse() {
    }

    public AccessCheckResponse(int statusCode, String statusMsg) {
        super(statusCode, statusMsg);
    }

    public String getAccessMessage() {
        return accessMessage;
    }

    public void setAccessMessage(String accessMessage) {
        this.accessMessage = accessMessage;
    }
}
