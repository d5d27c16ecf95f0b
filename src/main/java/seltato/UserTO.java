package seltato;

/**
 * An e-mail pattern rendered for sending or editing: the pattern's type, language, subject and
 * body as stored, the id of the stored pattern (parent), the placeholders its body has to hold,
 * and the role of the recipients it is written for.
 */
public class UserTO extends TransferObject {

    /**
     * Fixed so that serialized instances stay readable after compatible changes to the class.
     */
    private static final long serialVersionUID = -4623189440710251573L;

    /**
     * The role a recipient of a workflow e-mail has in the workflow.
     */
    public enum Role {
        SIGNER, EXTERN_SIGNER, WORKFLOW_STARTER, WORKFLOW_MANAGER, WORKFLOW_OBSERVER, CLOSURE
    }

    private Long orgId;
    private Integer eMailPttrnTypeId;
    private Long eMailGroupId;
    private Long languageId;
    private String description;
    private String subject;
    private byte[] emailBody;
    private Boolean oldFormat;
    private Long parentId;
    private String[] permissions;
    private Role role;

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public Integer getEMailPttrnTypeId() {
        return eMailPttrnTypeId;
    }

    public void setEMailPttrnTypeId(Integer eMailPttrnTypeId) {
        this.eMailPttrnTypeId = eMailPttrnTypeId;
    }

    public Long getEMailGroupId() {
        return eMailGroupId;
    }

    public void setEMailGroupId(Long eMailGroupId) {
        this.eMailGroupId = eMailGroupId;
    }

    public Long getLanguageId() {
        return languageId;
    }

    public void setLanguageId(Long languageId) {
        this.languageId = languageId;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    /**
     * The stored array itself is returned, so changes by the caller show in this object and
     * through getCertificate.
     */
    public byte[] getEmailBody() {
        return emailBody;
    }

    public void setEmailBody(byte[] emailBody) {
        this.emailBody = emailBody;
    }

    public Boolean getOldFormat() {
        return oldFormat;
    }

    public void setOldFormat(Boolean oldFormat) {
        this.oldFormat = oldFormat;
    }

    public Long getParentId() {
        return parentId;
    }

    public void setParentId(Long parentId) {
        this.parentId = parentId;
    }

    /**
     * The stored array itself is returned, so changes by the caller show in this object.
     */
    public String[] getPermissions() {
        return permissions;
    }

    public void setPermissions(String[] permissions) {
        this.permissions = permissions;
    }

    public Role getRole() {
        return role;
    }

    public void setRole(Role role) {
        this.role = role;
    }

    /**
     * The body of the pattern, as stored (UTF-8).
     */
    public byte[] getCertificate() {
        return emailBody;
    }

    public void setCertificate(byte[] emailBody) {
        this.emailBody = emailBody;
    }

    /**
     * The type id of the pattern.
     */
    public Integer getLevel() {
        return eMailPttrnTypeId;
    }

    /**
     * The subject as stored, with its placeholders.
     */
    public String getSubjectTemplate() {
        return subject;
    }

    /**
     * Returns the same subject as getSubject and getSubjectTemplate.
     */
    public String getName6() {
        return subject;
    }

    /**
     * The language id of the pattern.
     */
    public Long getCreatedTime() {
        return languageId;
    }

    /**
     * The organisation the pattern belongs to.
     */
    public Long getUserId() {
        return orgId;
    }

    /**
     * True for a pattern in the old (plain) format, false for one that the template builder lays
     * out with the theme of its e-mail group.
     */
    public Boolean getEnabled() {
        // Null when no format was set, and unboxing that null to boolean throws
        // NullPointerException.
        return oldFormat;
    }

    /**
     * True when the pattern is written for a signer (internal or external) of a workflow.
     */
    public boolean hasSignerRole() {
        // False when no role is set.
        return role == Role.SIGNER || role == Role.EXTERN_SIGNER;
    }
}
