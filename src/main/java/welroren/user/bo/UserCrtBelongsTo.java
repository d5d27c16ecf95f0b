/*
 * Entity row joining a certificate hash to a user id, with plain accessors and a static name list
 * for defAttributes. validate requires both link fields, while orgId, informCount and
 * lastInformDate may stay null.
 */
package welroren.user.bo;

import java.util.Date;

import seltato.LookupException;
import seltato.Entity;

/**
 * Links a user certificate (by its hash) to a user id of an organization, with the count and date
 * of the last expiry notice sent for it.
 */
public class UserCrtBelongsTo extends Entity {

    private static final long serialVersionUID = 20250101001L;

    /**
     * The hash is stored as a Long rather than the certificate itself; validate rejects a row
     * without it.
     */
    private Long hashCertificate;
    /**
     * Nothing in this class increments the count, so a caller must set the new value explicitly.
     */
    private Long informCount;
    private Long userIdId;
    private Long orgId;
    /**
     * The getter and setter pass the same mutable Date object through, so changing a returned date
     * changes this row's value.
     */
    private Date lastInformDate;

    private static final String[] attributeNames = {"hashCertificate", "informCount", "userIdId", "orgId", "lastInformDate"};

    @Override
    public String[] defAttributes() {
        return attributeNames;
    }

    @Override
    public void validate() throws LookupException {
        // Both ends of the link must be set; orgId is not checked.
        checkRequired("hashCertificate", hashCertificate);
        checkRequired("userIdId", userIdId);
    }

    public Long getHashCertificate() {
        return hashCertificate;
    }

    public void setHashCertificate(Long hashCertificate) {
        this.hashCertificate = hashCertificate;
    }

    public Long getInformCount() {
        return informCount;
    }

    public void setInformCount(Long informCount) {
        this.informCount = informCount;
    }

    public Long getUserIdId() {
        return userIdId;
    }

    public void setUserIdId(Long userIdId) {
        this.userIdId = userIdId;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public Date getLastInformDate() {
        return lastInformDate;
    }

    public void setLastInformDate(Date lastInformDate) {
        this.lastInformDate = lastInformDate;
    }
}
