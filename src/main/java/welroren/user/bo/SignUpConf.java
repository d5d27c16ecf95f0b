package welroren.user.bo;

import java.util.List;
import java.util.function.Predicate;

import seltato.LookupException;
import seltato.Entity;

/**
 * The sign-up settings of an organization for one use case: the items a new user enters, which of
 * them make up the user name and which are mandatory, the groups and login types given to new users
 * and the invitation settings.
 */
public class SignUpConf extends Entity {

    private static final long serialVersionUID = 20250101001L;

    private List<SignUpItem> signUpItems;
    private Long pubSignUpPath;
    private Long orgId;
    private Long usecase;
    private Boolean enableIdReuse;
    private String languageCode;
    /**
     * The ids are held as one string; this class does not parse or check its format.
     */
    private String userGroupIds;
    private String loginTypeIds;
    private Boolean enableDiffMail;
    private Long cntngntUserTypeId;
    private Long inviteDuration;
    private Long visibility;
    private Boolean eIdIdentActive;

    /**
     * The sign-up items are not listed, so they are not among these attributes and stay null until
     * setSignUpItems is called. "modifiedBy" and "name" are listed although this class declares no
     * fields for them.
     */
    private static final String[] attributeNames = {"pubSignUpPath", "orgId", "usecase", "enableIdReuse", "languageCode", "userGroupIds", "loginTypeIds", "enableDiffMail", "cntngntUserTypeId", "inviteDuration", "visibility", "eIdIdentActive", "modifiedBy", "name"};

    @Override
    public String[] defAttributes() {
        return attributeNames;
    }

    @Override
    public void validate() throws LookupException {
        // Only the org id is required. The use case, language and every flag may be null, so
        // callers must handle null Booleans.
        checkRequired("orgId", orgId);
    }

    public List<SignUpItem> getSignUpItems() {
        return signUpItems;
    }

    public void setSignUpItems(List<SignUpItem> signUpItems) {
        this.signUpItems = signUpItems;
    }

    public Long getPubSignUpPath() {
        return pubSignUpPath;
    }

    public void setPubSignUpPath(Long pubSignUpPath) {
        this.pubSignUpPath = pubSignUpPath;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public Long getUsecase() {
        return usecase;
    }

    public void setUsecase(Long usecase) {
        this.usecase = usecase;
    }

    public Boolean getEnableIdReuse() {
        return enableIdReuse;
    }

    public void setEnableIdReuse(Boolean enableIdReuse) {
        this.enableIdReuse = enableIdReuse;
    }

    public String getLanguageCode() {
        return languageCode;
    }

    public void setLanguageCode(String languageCode) {
        this.languageCode = languageCode;
    }

    public String getUserGroupIds() {
        return userGroupIds;
    }

    public void setUserGroupIds(String userGroupIds) {
        this.userGroupIds = userGroupIds;
    }

    public String getLoginTypeIds() {
        return loginTypeIds;
    }

    public void setLoginTypeIds(String loginTypeIds) {
        this.loginTypeIds = loginTypeIds;
    }

    public Boolean getEnableDiffMail() {
        return enableDiffMail;
    }

    public void setEnableDiffMail(Boolean enableDiffMail) {
        this.enableDiffMail = enableDiffMail;
    }

    public Long getCntngntUserTypeId() {
        return cntngntUserTypeId;
    }

    public void setCntngntUserTypeId(Long cntngntUserTypeId) {
        this.cntngntUserTypeId = cntngntUserTypeId;
    }

    public Long getInviteDuration() {
        return inviteDuration;
    }

    public void setInviteDuration(Long inviteDuration) {
        this.inviteDuration = inviteDuration;
    }

    public Long getVisibility() {
        return visibility;
    }

    public void setVisibility(Long visibility) {
        this.visibility = visibility;
    }

    public Boolean geteIdIdentActive() {
        return eIdIdentActive;
    }

    public void seteIdIdentActive(Boolean eIdIdentActive) {
        this.eIdIdentActive = eIdIdentActive;
    }

    /**
     * The column names of the sign-up items that make up the user name, in the order of the items;
     * empty when the items are not loaded.
     */
    public String[] getValueNamesOfSignUpItemsForUsername() {
        // Boolean.TRUE.equals counts an unset (null) flag as false, so such an item is left out
        // rather than causing a NullPointerException.
        return columnNamesOf(item -> Boolean.TRUE.equals(item.getForUserName()));
    }

    /**
     * The column names of the mandatory sign-up items, in the order of the items; empty when the
     * items are not loaded.
     */
    public String[] getMandatorySignUpItems() {
        // An item whose mandatory flag is null counts as optional.
        return columnNamesOf(item -> Boolean.TRUE.equals(item.getMandatoryColumn()));
    }

    private String[] columnNamesOf(Predicate<SignUpItem> filter) {
        // Without the items this returns an empty array, never null, so callers can iterate
        // without a check.
        if (signUpItems == null) {
            return new String[0];
        }
        // The result keeps the list order and does not remove duplicates. For example, items
        // "email" (flag true), "phone" (false) and "email" (true) give {"email", "email"}. An item
        // with a null column name adds a null entry.
        return signUpItems.stream().filter(filter).map(SignUpItem::getColumnName).toArray(String[]::new);
    }
}
