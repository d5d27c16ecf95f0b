/*
 * Holds only the organization id of a warning setting as its single attribute; validate requires
 * it to be set.
 */
package welroren.user.bo;

import seltato.LookupException;
import seltato.Entity;

/**
 * The certificate expiry warning settings of an organization.
 */
public class UserCertExpWrn extends Entity {

    private static final long serialVersionUID = 20250101001L;

    private Long orgId;

    /**
     * orgId is the only listed attribute and also the only field.
     */
    private static final String[] attributeNames = {"orgId"};

    @Override
    public String[] defAttributes() {
        return attributeNames;
    }

    @Override
    public void validate() throws LookupException {
        checkRequired("orgId", orgId);
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }
}
