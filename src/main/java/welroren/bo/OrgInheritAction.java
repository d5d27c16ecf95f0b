/*
 * Records whether a named action is enabled for an organization, with an optional description.
 * validate needs orgId, a name of at most 255 characters and the enabled flag.
 */
package welroren.bo;

import java.util.Objects;

import seltato.Entity;
import seltato.LookupException;

/**
 * org default inheritance action config  
 */
public class OrgInheritAction extends Entity {
    private static final long serialVersionUID = 20250414001L;

    private static final String[] attributeNames = { 
    		"orgId", "dateChanged", "modifiedBy", "actionName", "enabled", "description" };
    private Long    orgId;
    private String  actionName;
    private Boolean enabled;

    /**
     * orgId is named as the id attribute, yet it is also a field of its own with a plain setter,
     * unlike OrgConfig, which maps orgId onto Entity's id.
     */
    @Override public String getIdAttributeName() { return "orgId"; }
    @Override public boolean isAuditable() { return false; }
    @Override public int hashCode() { return Objects.hash(orgId, actionName); }
    @Override
    public String toString() { 
        // Prints as the name followed by the org and flag, e.g. "export(orgid:7, enabled:true)".
        return actionName + "(orgid:" + orgId + ", enabled:" + enabled + ")";
    }
    @Override
    public String[] defAttributes() { return attributeNames; }

    @Override
    public void validate() throws LookupException { // description can be null!
        checkRequired("orgId", getOrgId());
        checkRequiredLength("actionName", getActionName(), 255);
        checkRequired("enabled", getEnabled());
        checkLength("Description", getDescription(), 255);
    }

    public Long getOrgId() { return orgId; }  
    public void setOrgId(Long orgId) { this.orgId = orgId; }
    public String getActionName() { return actionName; }        
    public Boolean getEnabled() { return enabled; }

}
