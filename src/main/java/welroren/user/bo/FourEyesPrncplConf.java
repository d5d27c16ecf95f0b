/*
 * One row per organization and data process name, holding whether the second-admin confirmation is
 * switched on. Its attribute list also names dateChanged and modifiedBy, which this class does not
 * declare.
 */
package welroren.user.bo;

import seltato.LookupException;
import seltato.Entity;

/**
 * Whether a data process (e.g. changing a user status) of an organization needs a second admin to
 * confirm it (four-eyes principle).
 */
public class FourEyesPrncplConf extends Entity {

    private static final long serialVersionUID = 20250101001L;

    private Long orgId;
    private String dataProcessName;
    /**
     * A Boolean object that validate does not require, so it may be null as well as true or false.
     */
    private Boolean active;

    private static final String[] attributeNames = {"orgId", "dataProcessName", "active", "dateChanged", "modifiedBy"};

    @Override
    public String[] defAttributes() {
        return attributeNames;
    }

    @Override
    public void validate() throws LookupException {
        checkRequired("orgId", orgId);
        checkRequired("dataProcessName", dataProcessName);
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public String getDataProcessName() {
        return dataProcessName;
    }

    public void setDataProcessName(String dataProcessName) {
        this.dataProcessName = dataProcessName;
    }

    public Boolean getActive() {
        return active;
    }

    public void setActive(Boolean active) {
        this.active = active;
    }
}
