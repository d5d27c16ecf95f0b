package welroren.user.bo;

import seltato.LookupException;
import seltato.Entity;

/**
 * A user contingent: a number of users an organization (or a tenant of it) may register,
 * managed by an admin and joined with an invitation code.
 */
public class UserContingent extends Entity {

    /**
     * The attribute list names createdBy and dateCreated, which are not declared in this class.
     * Only orgId and admin are checked in validate; invitecode, confirmRequired and tenantId may
     * stay null.
     */
    private static final long serialVersionUID = 20250101001L;

    private Long orgId;
    private Long admin;
    private String invitecode;
    private Boolean confirmRequired;
    private Long tenantId;

    private static final String[] attributeNames = {"orgId", "admin", "invitecode", "confirmRequired", "tenantId", "createdBy", "dateCreated"};

    @Override
    public String[] defAttributes() {
        return attributeNames;
    }

    @Override
    public void validate() throws LookupException {
        checkRequired("orgId", orgId);
        checkRequired("admin", admin);
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public Long getAdmin() {
        return admin;
    }

    public void setAdmin(Long admin) {
        this.admin = admin;
    }

    public String getInvitecode() {
        return invitecode;
    }

    public void setInvitecode(String invitecode) {
        this.invitecode = invitecode;
    }

    public Boolean getConfirmRequired() {
        return confirmRequired;
    }

    public void setConfirmRequired(Boolean confirmRequired) {
        this.confirmRequired = confirmRequired;
    }

    public Long getTenantId() {
        return tenantId;
    }

    public void setTenantId(Long tenantId) {
        this.tenantId = tenantId;
    }

    /**
     * The id of this contingent; the same as {@link #getId()}.
     */
    public Long getUserContingentId() {
        // This is an alias and holds no field of its own, so it follows any change made through
        // setId.
        return getId();
    }
}
