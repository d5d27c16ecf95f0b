package seltato;

import welroren.bo.Org;
import welroren.secpki.api.SecPKIResponse;
import welroren.user.bo.UserId;

/**
 * The answer to a SecPKI login: the organisations among which a user authenticated by certificate
 * has to choose, or the logged in user with the details the request asked for.
 */
public class OrgListResponse extends SecPKIResponse {

    /**
     * A fixed serial number keeps serialized responses readable across builds; change it only when
     * the serialized form changes incompatibly.
     */
    private static final long serialVersionUID = 100011L;

    /**
     * The organisations in which the certificate of the user has an account.
     */
    private Org[] orgs;

    /**
     * The logged in user, with person and user groups if the request asked for them.
     */
    private UserId userId;

    /**
     * Both fields start null and stay so until set, so readers must expect either one to be null.
     */
    public OrgListResponse() {
    }

    public Org[] getOrgs() {
        return orgs;
    }

    public void setOrgs(Org[] orgs) {
        this.orgs = orgs;
    }

    public UserId getUserId() {
        return userId;
    }

    public void setUserId(UserId userId) {
        this.userId = userId;
    }
}
