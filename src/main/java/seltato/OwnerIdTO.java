/*
 * Carries a contact directory entry's id and seven text values as plain properties; no accessor
 * checks, trims or converts a value, so null or empty text passes through unchanged.
 */
package seltato;

/**
 * The changed values of a contact directory entry, sent by the client; the owner id is the id of
 * the entry they belong to.
 */
public class OwnerIdTO extends TransferObject {

    /**
     * Changing this value makes streams written with the old value fail to deserialize into this
     * class.
     */
    private static final long serialVersionUID = 5309817345563207741L;

    /**
     * Boxed, so it stays null until an entry id has been set.
     */
    private Long ownerId;
    private String emailAddress;
    private String title;
    private String firstName;
    private String lastName;
    private String department;
    private String companyName;
    /**
     * Kept as text, so leading zeros and a plus sign stay as given.
     */
    private String mobilePhoneNr;

    public Long getOwnerId() {
        return ownerId;
    }

    public void setOwnerId(Long ownerId) {
        this.ownerId = ownerId;
    }

    /**
     * Returned as set; no address format is checked here.
     */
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

    public String getDepartment() {
        return department;
    }

    public void setDepartment(String department) {
        this.department = department;
    }

    public String getCompanyName() {
        return companyName;
    }

    public void setCompanyName(String companyName) {
        this.companyName = companyName;
    }

    public String getMobilePhoneNr() {
        return mobilePhoneNr;
    }

    public void setMobilePhoneNr(String mobilePhoneNr) {
        this.mobilePhoneNr = mobilePhoneNr;
    }
}
