package seltato;

public class ContactInfo extends TransferObject {

    private static final long serialVersionUID = 20250606001L;

    private String title;

    private String firstName;

    private String lastName;

    private String email;

    private String phone;

    /** The one-time secret of the invitation sent to this contact. */
    private String otp;

    /**
     * The argument order is the one of the invitations: email, firstName, lastName, title; phone
     * stays null.
     */
    public ContactInfo(final String email, final String firstName, final String lastName, final String title) {
        this.email = email;
        this.firstName = firstName;
        this.lastName = lastName;
        this.title = title;
    }

    /**
     * Empty instance; only title and firstName can be set afterwards.
     */
    public ContactInfo() {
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

    public String getEmail() {
        return this.email;
    }

    public String getPhone() {
        return this.phone;
    }

    public String getOtp() {
        return this.otp;
    }

    public void setOtp(final String otp) {
        this.otp = otp;
    }
}
