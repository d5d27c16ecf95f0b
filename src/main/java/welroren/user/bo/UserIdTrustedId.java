/*
 * Links a user id to a trusted id string and the user agent recorded with it. validate requires
 * the user id and the trusted id.
 */
package welroren.user.bo;

import seltato.LookupException;
import seltato.Entity;

/**
 * A trusted device id of a user id, with the user agent it was trusted for.
 */
public class UserIdTrustedId extends Entity {

    private static final long serialVersionUID = 20250101001L;

    private Long userIdId;
    private String trustedId;
    /**
     * May be null, since validate does not check it.
     */
    private String userAgent;

    /**
     * The names follow the field order. The same static array is handed out by each defAttributes
     * call.
     */
    private static final String[] attributeNames = {"userIdId", "trustedId", "userAgent"};

    @Override
    public String[] defAttributes() {
        return attributeNames;
    }

    @Override
    public void validate() throws LookupException {
        // Both ids are required; userAgent is left out of the checks.
        checkRequired("userIdId", userIdId);
        checkRequired("trustedId", trustedId);
    }

    public Long getUserIdId() {
        return userIdId;
    }

    public void setUserIdId(Long userIdId) {
        this.userIdId = userIdId;
    }

    public String getTrustedId() {
        return trustedId;
    }

    public void setTrustedId(String trustedId) {
        this.trustedId = trustedId;
    }

    public String getUserAgent() {
        return userAgent;
    }

    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }
}
