/*
 * Holds one row of a view that joins a SecSign ID's user name and user id with its organization,
 * status type id, last login and profile contact fields. defAttributes returns one static array of
 * ten names, shared by all instances. Nothing is validated, so any field may be null.
 */
package welroren.user.bo;

import java.util.Date;

import seltato.Entity;

/**
 * A read-only row of the view over all SecSign IDs: user name, user id, organization, status,
 * last login and the profile name, e-mail address and mobile phone number.
 */
public class AllSecSignIDUse extends Entity {

    private static final long serialVersionUID = 20250101001L;

    private String userName;
    private Long userIdId;
    private Long orgId;
    private String emailAddress;
    /**
     * A Long id of a status type, not the status itself; this class does not map it to a name.
     */
    private Long userStatusTypeId;
    private Date lastLoginDate;
    private String firstName;
    private String lastName;
    private String mobilPhoneNr;

    /**
     * Ten names in a fixed order; the last, dateCreated, has no field declared in this class. The
     * phone number is named mobilPhoneNr here, as in IdProfile, while ExternalUser uses
     * mobilePhoneNr, so code working on both must use both names.
     */
    private static final String[] attributeNames = {"userName", "userIdId", "orgId", "emailAddress", "userStatusTypeId", "lastLoginDate", "firstName", "lastName", "mobilPhoneNr", "dateCreated"};

    @Override
    public String[] defAttributes() {
        return attributeNames;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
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

    public String getEmailAddress() {
        return emailAddress;
    }

    public void setEmailAddress(String emailAddress) {
        this.emailAddress = emailAddress;
    }

    public Long getUserStatusTypeId() {
        return userStatusTypeId;
    }

    public void setUserStatusTypeId(Long userStatusTypeId) {
        this.userStatusTypeId = userStatusTypeId;
    }

    public Date getLastLoginDate() {
        return lastLoginDate;
    }

    public void setLastLoginDate(Date lastLoginDate) {
        this.lastLoginDate = lastLoginDate;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getMobilPhoneNr() {
        return mobilPhoneNr;
    }

    public void setMobilPhoneNr(String mobilPhoneNr) {
        this.mobilPhoneNr = mobilPhoneNr;
    }
}
