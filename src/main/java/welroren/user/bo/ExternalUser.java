/*
 * A row for a person an organization knows by the hash of an e-mail address. validate demands the
 * organization id and the hash; every other field, the plain address included, may be null. The
 * contact fields mirror those of IdProfile.
 */
package welroren.user.bo;

import java.util.Date;

import seltato.LookupException;
import seltato.Entity;

/**
 * A user known only by the e-mail address (and its SHA-256 hash) of an organization, e.g. an
 * external signer, with name, phone and language; linked to a user id once registered.
 */
public class ExternalUser extends Entity {

    private static final long serialVersionUID = 20250101001L;

    private Long orgId;
    /**
     * The hash is required while the plain address is optional. This class does not compute the
     * hash, so whoever sets emailAddress must keep the two in step.
     */
    private String emailAddressSha256;
    private Date dateUsed;
    private Long userIdId;
    private String emailAddress;
    private String title;
    private String firstName;
    private String lastName;
    private String mobilePhoneNr;
    private String userLanguage;
    private String companyName;

    /**
     * Twelve names. The last, dateCreated, has no field in this class, and the phone number is
     * named mobilePhoneNr here, unlike mobilPhoneNr in IdProfile.
     */
    private static final String[] attributeNames = {"orgId", "emailAddressSha256", "dateUsed", "userIdId", "emailAddress", "title", "firstName", "lastName", "mobilePhoneNr", "userLanguage", "companyName", "dateCreated"};

    @Override
    public String[] defAttributes() {
        return attributeNames;
    }

    @Override
    public void validate() throws LookupException {
        // The organization id is checked before the hash. userIdId is not required, so a row not
        // linked to a user id still passes.
        checkRequired("orgId", orgId);
        checkRequired("emailAddressSha256", emailAddressSha256);
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public String getEmailAddressSha256() {
        return emailAddressSha256;
    }

    public void setEmailAddressSha256(String emailAddressSha256) {
        this.emailAddressSha256 = emailAddressSha256;
    }

    public Date getDateUsed() {
        return dateUsed;
    }

    public void setDateUsed(Date dateUsed) {
        this.dateUsed = dateUsed;
    }

    public Long getUserIdId() {
        return userIdId;
    }

    public void setUserIdId(Long userIdId) {
        this.userIdId = userIdId;
    }

    public String getEmailAddress() {
        return emailAddress;
    }

    public void setEmailAddress(String emailAddress) {
        this.emailAddress = emailAddress;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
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

    public String getMobilePhoneNr() {
        return mobilePhoneNr;
    }

    public void setMobilePhoneNr(String mobilePhoneNr) {
        this.mobilePhoneNr = mobilePhoneNr;
    }

    public String getUserLanguage() {
        return userLanguage;
    }

    public void setUserLanguage(String userLanguage) {
        this.userLanguage = userLanguage;
    }

    public String getCompanyName() {
        return companyName;
    }

    public void setCompanyName(String companyName) {
        this.companyName = companyName;
    }
}
