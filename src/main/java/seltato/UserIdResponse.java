package seltato;

import welroren.secpki.api.SecPKIResponse;

/**
 * The answer to a request on a user (UserID): the status and the id of the user concerned.
 */
public class UserIdResponse extends SecPKIResponse {

    private static final long serialVersionUID = 100015L;

    /**
     * deleteUserId sets it only on success; its error responses 1200 and 1300 leave it null.
     */
    private Long userIdId;

    public UserIdResponse() {
    }

    public UserIdResponse(int status, String message) {
        super(status, message);
    }

    public Long getUserIdId() {
        return userIdId;
    }

    public void setUserIdId(Long userIdId) {
        this.userIdId = userIdId;
    }
}
