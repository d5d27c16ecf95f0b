/*
 * Records one export of a user's data to the BBS, including the ids of the user, person and
 * client, and whether this was the first letter. It also stores the export result and error text,
 * the ids of whoever exported and confirmed it, a restore code, and a full postal and email
 * address with language. attributeNames gives the persisted columns in order. validate requires
 * only the user id and the creation date, so every other field may stay null. A second set of
 * shorter accessor names reads and writes the same fields, so two names can reach one value.
 */
package welroren.mobile.bo;

import seltato.LookupException;
import seltato.Entity;

import welroren.bo.BoErrorType;

public class BBSExportHstry extends Entity {

    private static final long serialVersionUID = 20190521001L;

    /**
     * This field is shared by the getUserIdId/setUserIdId pair and the getUserId/setUserId pair.
     */
    private Long userIdId;
    private Long personId;
    private Long clientId;
    private Boolean firstLetter;
    /**
     * Also returned by getActive; a null value means no result has been stored yet.
     */
    private Boolean bbsExportStatus;
    private String bbsExportError;
    private Long exportedBy;
    private Long confirmedBy;
    private String restoreCode;
    private String language;
    private String emailAddress;
    private String title;
    private String firstName;
    private String lastName;
    private String address1;
    private String address2;
    private String co;
    private String city;
    private String zipCode;
    private String state;
    private String country;

    /**
     * dateCreated is listed here but declared in no field of this class, so its value is read
     * through the inherited getDateCreated that validate uses.
     */
    private static final String[] attributeNames = {
            "userIdId", "personId", "clientId", "dateCreated", "firstLetter", "bbsExportStatus", "bbsExportError", "exportedBy",
            "confirmedBy", "restoreCode", "language", "emailAddress", "title", "firstName", "lastName", "address1", "address2", "co",
            "city", "zipCode", "state", "country"
    };

    public BBSExportHstry() {
    }

    @Override
    public String[] defAttributes() {
        return attributeNames;
    }

    /**
     * Checks userIdId before dateCreated, and a failure on the first stops the second from being
     * checked.
     */
    @Override
    public void validate() throws LookupException {
        if (getUserIdId() == null) {
            throw new LookupException(this, "userIdId", BoErrorType.REQUIRED);
        }

        if (getDateCreated() == null) {
            throw new LookupException(this, "dateCreated", BoErrorType.REQUIRED);
        }
    }

    public Long getUserIdId() {
        return userIdId;
    }

    public void setUserIdId(Long userIdId) {
        this.userIdId = userIdId;
    }

    public Long getPersonId() {
        return personId;
    }

    public void setPersonId(Long personId) {
        this.personId = personId;
    }

    public Long getClientId() {
        return clientId;
    }

    public void setClientId(Long clientId) {
        this.clientId = clientId;
    }

    public Boolean getFirstLetter() {
        return firstLetter;
    }

    public void setFirstLetter(Boolean firstLetter) {
        this.firstLetter = firstLetter;
    }

    public Boolean getBbsExportStatus() {
        return bbsExportStatus;
    }

    public void setBbsExportStatus(Boolean bbsExportStatus) {
        this.bbsExportStatus = bbsExportStatus;
    }

    public String getBbsExportError() {
        return bbsExportError;
    }

    public void setBbsExportError(String bbsExportError) {
        this.bbsExportError = bbsExportError;
    }

    public Long getExportedBy() {
        return exportedBy;
    }

    public void setExportedBy(Long exportedBy) {
        this.exportedBy = exportedBy;
    }

    public Long getConfirmedBy() {
        return confirmedBy;
    }

    public void setConfirmedBy(Long confirmedBy) {
        this.confirmedBy = confirmedBy;
    }

    public void setRestoreCode(String restoreCode) {
        this.restoreCode = restoreCode;
    }

    public String getRestoreCode() {
        return restoreCode;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public String getLanguage() {
        return language;
    }

    public String getEmailAddress() {
        return emailAddress;
    }

    public void setEmailAddress(String emailAddress) {
        this.emailAddress = emailAddress;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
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

    public String getAddress1() {
        return address1;
    }

    public void setAddress1(String address1) {
        this.address1 = address1;
    }

    public String getAddress2() {
        return address2;
    }

    public void setAddress2(String address2) {
        this.address2 = address2;
    }

    public String getCo() {
        return co;
    }

    public void setCo(String co) {
        this.co = co;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getZipCode() {
        return zipCode;
    }

    public void setZipCode(String zipCode) {
        this.zipCode = zipCode;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    /**
     * These two methods are aliases of getUserIdId and setUserIdId, so a write through one is seen
     * through the other.
     */
    public Long getUserId() {
        return userIdId;
    }

    public void setUserId(Long userIdId) {
        this.userIdId = userIdId;
    }

    /**
     * Alias of getEmailAddress, with no matching setter; set the value through setEmailAddress.
     */
    public String getEmail() {
        return emailAddress;
    }

    /**
     * Alias of getZipCode; set the value through setZipCode.
     */
    public String getZip() {
        return zipCode;
    }

    /** Whether the export succeeded. */
    public Boolean getActive() {
        return bbsExportStatus;
    }

    /**
     * Alias of getBbsExportError; it is null when no error text was stored.
     */
    public String getErrorMsg() {
        return bbsExportError;
    }

}
