package welroren.user.bo;

/**
 * A user as read from an LDAP directory (Active Directory): the ID profile built from its
 * attributes, its common name, account name and user principal name.
 */
public class ActiveDirectoryUserProfile {

    /**
     * The profile is fixed at construction, and a null one is not rejected. The three names are
     * set later and stay null until then.
     */
    private final IdProfile idProfile;
    private String cn;
    private String userAccount;
    private String userPrincipalName;

    public ActiveDirectoryUserProfile(IdProfile idProfile) {
        this.idProfile = idProfile;
    }

    public IdProfile getIdProfile() {
        return idProfile;
    }

    public String getCn() {
        return cn;
    }

    public void setCn(String cn) {
        this.cn = cn;
    }

    public String getUserAccount() {
        return userAccount;
    }

    public void setUserAccount(String userAccount) {
        this.userAccount = userAccount;
    }

    public String getUserPrincipalName() {
        return userPrincipalName;
    }

    public void setUserPrincipalName(String userPrincipalName) {
        this.userPrincipalName = userPrincipalName;
    }
}
