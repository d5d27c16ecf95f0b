package seltato;

import welroren.mobile.bo.SecSignID;
import welroren.secpki.bo.ContactDirGroup;
import welroren.user.bo.IdProfile;
import welroren.user.bo.UserGroup;
import welroren.user.bo.UserId;

/**
 * The recipient of an e-mail: a user, a SecSign ID or a bare e-mail address, with the name and
 * contact data known of him, the language of his mails (signer level: the language id), his role
 * in the workflow the mail is about, and the user or contact group he was addressed through.
 */
public class ContactTO extends TransferObject {

    private static final long serialVersionUID = 7104936418950532016L;

    private String emailAddress;
    private String firstName;
    private String lastName;
    private String title;
    private String department;
    private String companyName;
    private String phone;
    private String displayName;
    private String userName;
    private String contactDirectoryName;
    private String signerStatus;
    private UserTO.Role role;
    /**
     * A primitive, so it is 0 when never set, not null.
     */
    private int signerLevel;
    private UserId userId;
    private SecSignID secSignId;
    private IdProfile idProfile;
    private UserGroup userGroup;
    private ContactDirGroup contactDirectoryGroup;

    public String getEmailAddress() {
        return emailAddress;
    }

    public void setEmailAddress(String emailAddress) {
        this.emailAddress = emailAddress;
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

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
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

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getContactDirectoryName() {
        return contactDirectoryName;
    }

    public void setContactDirectoryName(String contactDirectoryName) {
        this.contactDirectoryName = contactDirectoryName;
    }

    public String getSignerStatus() {
        return signerStatus;
    }

    public void setSignerStatus(String signerStatus) {
        this.signerStatus = signerStatus;
    }

    public UserTO.Role getRole() {
        return role;
    }

    public void setRole(UserTO.Role role) {
        this.role = role;
    }

    public int getSignerLevel() {
        return signerLevel;
    }

    public void setSignerLevel(int signerLevel) {
        this.signerLevel = signerLevel;
    }

    public UserId getUserId() {
        return userId;
    }

    public void setUserId(UserId userId) {
        this.userId = userId;
    }

    public SecSignID getSecSignId() {
        return secSignId;
    }

    public void setSecSignId(SecSignID secSignId) {
        this.secSignId = secSignId;
    }

    public IdProfile getIdProfile() {
        return idProfile;
    }

    public void setIdProfile(IdProfile idProfile) {
        this.idProfile = idProfile;
    }

    public UserGroup getUserGroup() {
        return userGroup;
    }

    public void setUserGroup(UserGroup userGroup) {
        this.userGroup = userGroup;
    }

    public ContactDirGroup getContactDirectoryGroup() {
        return contactDirectoryGroup;
    }

    public void setContactDirectoryGroup(ContactDirGroup contactDirectoryGroup) {
        this.contactDirectoryGroup = contactDirectoryGroup;
    }

    public ContactTO() {
    }

    /**
     * A recipient known by his user name and profile, mailed at the given address.
     */
    public static ContactTO create(String userName, IdProfile profile, String emailAddress) {
        // The names are copied from the profile only here; a later setProfile or setIdProfile
        // leaves them as they are.
        ContactTO contact = new ContactTO();
        contact.setUserName(userName);
        contact.setEmailAddress(emailAddress);
        // Writes the same field as setIdProfile.
        contact.setProfile(profile);
        // Without a profile, both names stay null.
        if (profile != null) {
            contact.setFirstName(profile.getFirstName());
            contact.setLastName(profile.getLastName());
        }
        return contact;
    }

    /**
     * A recipient known only by his e-mail address.
     */
    public static ContactTO create(String emailAddress) {
        ContactTO contact = new ContactTO();
        contact.setEmailAddress(emailAddress);
        return contact;
    }

    /**
     * The owner of a SecSign ID (may be null: an empty recipient).
     */
    public static ContactTO create(SecSignID secSignId) {
        ContactTO contact = new ContactTO();
        // A null SecSign ID gives a contact with every field unset, so getRecipientId returns
        // null.
        if (secSignId != null) {
            contact.setSecSignId(secSignId);
            // The ID name becomes the user name, which is what toString shows.
            contact.setUserName(secSignId.getIdName());
        }
        return contact;
    }

    /**
     * Only delegates to create(String), as forEmailAddress does.
     */
    public static ContactTO fromEmail(String emailAddress) {
        return create(emailAddress);
    }

    public static ContactTO forEmailAddress(String emailAddress) {
        return create(emailAddress);
    }

    /**
     * A user, mailed at the address of his profile.
     */
    public static ContactTO forUser(UserId userId) {
        return forUser(userId, null);
    }

    /**
     * A user, mailed at the given address (null: the address of his profile).
     */
    public static ContactTO forUser(UserId userId, String emailAddress) {
        // The address is stored as given, null included; nothing is looked up here.
        ContactTO contact = new ContactTO();
        contact.setUserId(userId);
        contact.setEmailAddress(emailAddress);
        return contact;
    }

    public static ContactTO forSecSignId(SecSignID secSignId) {
        return forSecSignId(secSignId, null);
    }

    /**
     * The owner of a SecSign ID, mailed at the given address (null: the address of his profile).
     */
    public static ContactTO forSecSignId(SecSignID secSignId, String emailAddress) {
        ContactTO contact = create(secSignId);
        // create(SecSignID) sets no address, so this overwrites nothing.
        contact.setEmailAddress(emailAddress);
        return contact;
    }

    /**
     * The profile of the recipient; the same as {@link #getIdProfile()}.
     */
    public IdProfile getProfile() {
        return idProfile;
    }

    /**
     * Writes idProfile only; firstName and lastName keep their values.
     */
    public void setProfile(IdProfile profile) {
        this.idProfile = profile;
    }

    /**
     * The id recorded as recipient in the e-mail history: the SecSign ID's id, else the user's id.
     */
    public Long getRecipientId() {
        // When both are set, the SecSign ID wins; with neither set, the result is null.
        if (secSignId != null) {
            return secSignId.getId();
        }
        return userId != null ? userId.getId() : null;
    }

    @Override
    public String toString() {
        if (userName != null) {
            return userName + (emailAddress != null ? " <" + emailAddress + ">" : "");
        }
        // With neither a name nor an address, the result is the text "null".
        return String.valueOf(emailAddress);
    }
}
