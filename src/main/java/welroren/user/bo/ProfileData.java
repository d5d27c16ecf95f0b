package welroren.user.bo;

/**
 * The name, contact and company data of a user, whatever object holds it (an ID profile, a
 * workflow signer, ...).
 */
public interface ProfileData {

    String getUserName();

    void setUserName(String userName);

    String getTitle();

    void setTitle(String title);

    String getFirstName();

    void setFirstName(String firstName);

    String getLastName();

    void setLastName(String lastName);

    String getEmailAddress();

    void setEmailAddress(String emailAddress);

    String getMobilePhoneNr();

    void setMobilePhoneNr(String mobilePhoneNr);

    /**
     * The company name can only be read through this interface, because no setter for it is
     * declared here.
     */
    String getCompanyName();
}
