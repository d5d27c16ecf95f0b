package welroren.log.bo;

import seltato.Entity;

/**
 * Links an alert admin to an action code type, a data process and an organisation, all held as
 * ids.
 */
public class LogMessageAlert extends Entity {

    private static final long serialVersionUID = 100004L;

    protected Long alertAdminId;
    protected Long actionCodeTypeId;
    protected Long dataProcessId;
    protected Long orgId;

    /**
     * Each entry is a declared field name with its first letter upper-cased.
     */
    private static final String[] attributeNames = {"AlertAdminId", "ActionCodeTypeId", "DataProcessId", "OrgId"};

    /**
     * Standard constructor.
     */
    public LogMessageAlert() {
    }

    @Override
    public String[] defAttributes() {
        return attributeNames;
    }



    /**
     * @param alertAdminId The alertAdminId to set.
     */
    public void setAlertAdminId(Long alertAdminId) {
        this.alertAdminId = alertAdminId;
    }

    public Long getAlertAdminId() {
        return alertAdminId;
    }

    /**
     * @return Returns the ActionCodeTypeId.
     */
    public Long getActionCodeTypeId() {
        return actionCodeTypeId;
    }

    /**
     * @param actionCodeTypeId The actionCodeTypeId to set.
     */
    public void setActionCodeTypeId(Long actionCodeTypeId) {
        this.actionCodeTypeId = actionCodeTypeId;
    }

    /**
     * @param dataProcessId The dataProcessId to set.
     */
    public void setDataProcessId(Long dataProcessId) {
        this.dataProcessId = dataProcessId;
    }

    public Long getDataProcessId() {
        return dataProcessId;
    }

    /**
     * @param orgId The orgId to set.
     */
    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public Long getOrgId() {
        return orgId;
    }
}
