package welroren.user.bo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import seltato.LookupException;
import seltato.Entity;

import welroren.bo.BoErrorType;
import welroren.pintan.bo.Pin;
import welroren.workflow.bo.DataItem;

/**
 * A user account of an organization: a person (or a PIN account, a SecSign ID, ...) known under
 * one user id type. The user id type tells which kind of account it is, e.g. 4 for a PIN account
 * and 17 for a SecSign ID.
 */
public class UserId extends Entity {

    private static final long serialVersionUID = 20250101001L;

    private Long orgId;
    private Long userIdTypeId;
    private Long personId;

    /** Loaded on demand, not stored with this row. */
    private Person person;
    private Pin pin;
    private UserStatus userStatus;
    private UserIdType userIdType;
    private UserCertificate loginUserCert;
    /**
     * The array passed to setUserGroups is stored as given, not copied, and may be null.
     */
    private UserGroup[] userGroups;
    /**
     * This list is final and created with the object, so getUserCertificates never returns null.
     */
    private final List<UserCertificate> userCertificates = new ArrayList<>();

    private static final String[] attributeNames = {"orgId", "userIdTypeId", "personId", "dateCreated"};

    @Override
    public String[] defAttributes() {
        return attributeNames;
    }

    @Override
    public void validate() throws LookupException {
        // Only orgId and userIdTypeId are checked. personId may be null, as it is for an account
        // without a person.
        if (getOrgId() == null) {
            throw new LookupException(this, "orgId", BoErrorType.REQUIRED);
        }
        if (getUserIdTypeId() == null) {
            throw new LookupException(this, "userIdTypeId", BoErrorType.REQUIRED);
        }
    }

    /**
     * The id of this user id; the same as {@link #getId()}.
     */
    public Long getUserIdId() {
        return getId();
    }

    public void setUserIdId(Long userIdId) {
        // Setting the user id sets the entity id itself, so getId and getUserIdId always agree.
        setId(userIdId);
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public Long getUserIdTypeId() {
        return userIdTypeId;
    }

    public void setUserIdTypeId(Long userIdTypeId) {
        this.userIdTypeId = userIdTypeId;
    }

    public Long getPersonId() {
        return personId;
    }

    public void setPersonId(Long personId) {
        this.personId = personId;
    }

    public Person getPerson() {
        return person;
    }

    /**
     * Also sets the person id; null clears it.
     */
    public void setPerson(Person person) {
        this.person = person;
        // If the person has no id yet, personId becomes null even though a person is set.
        this.personId = person != null ? person.getId() : null;
    }

    public Pin getPin() {
        return pin;
    }

    public void setPin(Pin pin) {
        this.pin = pin;
    }

    public UserStatus getUserStatus() {
        return userStatus;
    }

    public void setUserStatus(UserStatus userStatus) {
        this.userStatus = userStatus;
    }

    public UserIdType getUserIdType() {
        return userIdType;
    }

    public void setUserIdType(UserIdType userIdType) {
        this.userIdType = userIdType;
    }

    public UserCertificate getLoginUserCert() {
        return loginUserCert;
    }

    public void setLoginUserCert(UserCertificate loginUserCert) {
        this.loginUserCert = loginUserCert;
    }

    public UserGroup[] getUserGroups() {
        return userGroups;
    }

    public void setUserGroups(UserGroup[] userGroups) {
        this.userGroups = userGroups;
    }

    /**
     * The certificates added with {@link #addUserCertificate(UserCertificate)}; the list itself,
     * not a copy.
     */
    public List<UserCertificate> getUserCertificates() {
        return userCertificates;
    }

    public void addUserCertificate(UserCertificate userCertificate) {
        userCertificates.add(userCertificate);
    }

    /**
     * Checks whether one of the user's groups grants access to the data item, by the namespaces
     * the groups allow ({@link UserGroup#getDataItemsAllowed()}) and the wildcards of
     * {@link DataItem#findMatchingKey(Map, String)}.
     *
     * @return the matching allowed name of the first group that grants access, or null
     */
    public String allowDataItem(String dataItemName) {
        // A null group array or a null name gives null, the same result as no match.
        if (userGroups == null || dataItemName == null) {
            return null;
        }
        // Groups are tried in array order and the first match wins. Null groups and groups without
        // a loaded allowed map are skipped.
        for (UserGroup group : userGroups) {
            if (group == null || group.getDataItemsAllowed() == null) {
                continue;
            }
            String key = DataItem.findMatchingKey(group.getDataItemsAllowed(), dataItemName);
            if (key != null) {
                return key;
            }
        }
        return null;
    }

    /**
     * The person's name if the person is loaded, else the id; with {@code withId} the id follows
     * in brackets.
     */
    public String toString(boolean withId) {
        String name = null;
        if (person != null) {
            String first = person.getFirstName();
            String last = person.getLastName();
            // Missing parts are left out and blanks trimmed. First "Ann" with last null gives
            // "Ann"; "Ann" and "Lee" give "Ann Lee".
            name = ((first != null ? first + " " : "") + (last != null ? last : "")).trim();
        }
        if (name == null || name.isEmpty()) {
            // With no usable name, the id is returned even when withId is false. A null id gives
            // the text "null".
            return String.valueOf(getId());
        }
        // For id 42: "Ann Lee (42)" with withId, "Ann Lee" without.
        return withId ? name + " (" + getId() + ")" : name;
    }
}
