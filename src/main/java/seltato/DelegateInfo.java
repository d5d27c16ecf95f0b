package seltato;

import java.io.Serializable;

/**
 * The person a signer delegates a workflow step to: name, title, email, phone (as one number or
 * as country code and trailing number) and the delegation scenario.
 */
public class DelegateInfo implements Serializable, DelegateRequest {

    /**
     * Serialized instances are matched by this number; changing it breaks reading instances
     * written with the old one.
     */
    private static final long serialVersionUID = 1L;

    private String firstName;
    private String lastName;
    private String title;
    private String email;
    private String phoneNumber;
    private String phoneCountryCode;
    /**
     * Together with phoneCountryCode, this holds the phone number in parts, as an alternative to
     * phoneNumber.
     */
    private String phoneTrailingNumber;
    private String delegationScenario;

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

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    /** The whole phone number as given; null when it was given in parts. */
    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getPhoneCountryCode() {
        return phoneCountryCode;
    }

    public void setPhoneCountryCode(String phoneCountryCode) {
        this.phoneCountryCode = phoneCountryCode;
    }

    public String getPhoneTrailingNumber() {
        return phoneTrailingNumber;
    }

    public void setPhoneTrailingNumber(String phoneTrailingNumber) {
        this.phoneTrailingNumber = phoneTrailingNumber;
    }

    public String getDelegationScenario() {
        return delegationScenario;
    }

    public void setDelegationScenario(String delegationScenario) {
        this.delegationScenario = delegationScenario;
    }

    @Override
    public String getEmailAddress() {
        // Same value as getEmail, under the name that DelegateRequest uses.
        return email;
    }

    /** The country code of the phone number. */
    @Override
    public String getStreet() {
        // DelegateRequest carries the country of the phone number in getStreet, so the country
        // code is passed on here.
        return phoneCountryCode;
    }

    /** The phone number after the country code. */
    @Override
    public String getPhone() {
        // Only the trailing number is passed on; phoneNumber is not passed through DelegateRequest
        // at all.
        return phoneTrailingNumber;
    }

    /** The delegate form has no organisation field. */
    @Override
    public String getOrganizationName() {
        return null;
    }

    @Override
    public String getDelegationType() {
        // Same value as getDelegationScenario, under the name that DelegateRequest uses.
        return delegationScenario;
    }
}
