/*
 * Holds a certificate holder's personal data as a transfer object with unchecked getters and
 * setters, and offers static access to the server's licence through the application context.
 */
package seltato;

/**
 * The personal data of a certificate holder, as kept in the ID profile: name, company and contact.
 */
public class Certificate extends TransferObject {

    /**
     * Fixed serialization version; Java serialization rejects a stream written with a different
     * value, so change it only when the serialized form must break.
     */
    private static final long serialVersionUID = 1L;

    /** Salutation for mails. */
    private String mailSalutation;

    /** Academic title. */
    private String title;

    private String firstName;

    private String lastName;

    private String companyName;

    private String emailAddress;

    /** Whether the e-mail address was verified. */
    private Boolean emailAddressVerifd;

    private String mobilePhoneNr;

    private String zipCode;

    /**
     * All fields start as null, including the verified flag, so null there means not yet known
     * rather than false.
     */
    public Certificate() {
    }

    /** The licence of the server (see {@link AppContext#getLicenceConfig()}). */
    public static LicenceConfig getLicence() {
        // Static and unrelated to the holder's fields: each call asks the application context
        // singleton, which must already be available.
        return AppContext.getInstance().getLicenceConfig();
    }

    public String getMailSalutation() {
        return this.mailSalutation;
    }

    public void setMailSalutation(final String mailSalutation) {
        this.mailSalutation = mailSalutation;
    }

    public String getTitle() {
        return this.title;
    }

    public void setTitle(final String title) {
        this.title = title;
    }

    public String getFirstName() {
        return this.firstName;
    }

    public void setFirstName(final String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return this.lastName;
    }

    public void setLastName(final String lastName) {
        this.lastName = lastName;
    }

    public String getCompanyName() {
        return this.companyName;
    }

    public void setCompanyName(final String companyName) {
        this.companyName = companyName;
    }

    public String getEmailAddress() {
        return this.emailAddress;
    }

    /**
     * Like every setter here, stores the value exactly as given, with no format check or trimming.
     */
    public void setEmailAddress(final String emailAddress) {
        this.emailAddress = emailAddress;
    }

    /**
     * May return null; unboxing it into a boolean without a null check throws
     * NullPointerException.
     */
    public Boolean getEmailAddressVerifd() {
        return this.emailAddressVerifd;
    }

    public void setEmailAddressVerifd(final Boolean emailAddressVerifd) {
        this.emailAddressVerifd = emailAddressVerifd;
    }

    public String getMobilePhoneNr() {
        return this.mobilePhoneNr;
    }

    public void setMobilePhoneNr(final String mobilePhoneNr) {
        this.mobilePhoneNr = mobilePhoneNr;
    }

    public String getZipCode() {
        return this.zipCode;
    }

    public void setZipCode(final String zipCode) {
        this.zipCode = zipCode;
    }
}
