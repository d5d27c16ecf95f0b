package seltato;

/**
 * A contact to store in a contact directory: the entry fields with the contact data and the user he is, when known.
 */
public class SecSignTO extends ContactEntry {

    /**
     * Changing it makes instances serialized before the change unreadable.
     */
    private static final long serialVersionUID = 1L;

    private String lastName;
    private String phone;
    private String mobilePhoneNr;
    private String department;
    private String companyName;
    private String signerStatus;
    private Long userId;

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getMobilePhoneNr() {
        return mobilePhoneNr;
    }

    public void setMobilePhoneNr(String mobilePhoneNr) {
        this.mobilePhoneNr = mobilePhoneNr;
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

    public String getSignerStatus() {
        return signerStatus;
    }

    public void setSignerStatus(String signerStatus) {
        this.signerStatus = signerStatus;
    }

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    /**
     * The contact of a posted entry form (secsignid, emailaddress, title, firstname, lastname,
     * department, companyname, mobilephonenr), each value in the member that the contact directory
     * reads it from: the SecSign ID as lastName, the first name as contactDirectoryName, the title
     * as signerStatus, the last name as title, the department as country, the company as city and
     * the mobile phone number as phone.
     */
    public static SecSignTO fromForm(java.util.Map<String, Object> form) {
        // userId and the declared department, companyName and mobilePhoneNr stay unset; those form
        // values land in country, city and phone, as the contact directory reads them.
        SecSignTO contact = new SecSignTO();
        // lastName holds the SecSign ID, so the form's last name goes to title below.
        contact.setLastName(MapValues.getString(form, "secsignid"));
        contact.setEmailAddress(MapValues.getString(form, "emailaddress"));
        // The title goes to signerStatus, since title itself takes the last name.
        contact.setSignerStatus(MapValues.getString(form, "title"));
        contact.setContactDirectoryName(MapValues.getString(form, "firstname"));
        contact.setTitle(MapValues.getString(form, "lastname"));
        contact.setCountry(MapValues.getString(form, "department"));
        contact.setCity(MapValues.getString(form, "companyname"));
        contact.setPhone(MapValues.getString(form, "mobilephonenr"));
        return contact;
    }
}
