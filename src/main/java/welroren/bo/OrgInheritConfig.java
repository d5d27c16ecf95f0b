/*
 * One inherited setting of an organization, keyed by orgId and configName. It holds an inheritance
 * type code, the visible, editable and hasCopy flags, and a default value of up to 4000
 * characters. equals and hashCode both rest on the same two fields, matching primaryKeyColumns,
 * and hasOwnId returns false, so a row has no separate id. validate requires orgId, the name (at
 * most 255 characters), the type and all three flags, and limits the description and defaultValue.
 */
package welroren.bo;

import java.util.Objects;

import seltato.Entity;
import seltato.LookupException;
import seltato.SeltaToMarker;

/**
 * org default inheritance config  
 */
public class OrgInheritConfig extends Entity implements SeltaToMarker {
    private static final long serialVersionUID = 20250507001L;

    private static final String[] attributeNames = {
            "orgId", "dateChanged", "modifiedBy", "configName", "inheritanceType", 
            "visible", "editable", "hasCopy", "defaultValue", "description" };
    private Long    orgId;
    private String  configName;
    private Long    inheritanceType;
    private Boolean visible;
    private Boolean editable;
    private Boolean hasCopy;
    private String  defaultValue;

    /**
     * getIdAttributeName names orgId alone, while primaryKeyColumns adds configName; only the pair
     * identifies a row.
     */
    @Override public String getIdAttributeName() { return "orgId"; }
    @Override public boolean isAuditable() { return false; }
    /**
     * Objects.hash accepts null fields, so a row without orgId or configName still hashes; with
     * both null the result is 961.
     */
    @Override public int hashCode() { return Objects.hash(orgId, configName); }
    /** One setting of an organization: equal where orgId and configName are, as the hash. */
    @Override
    public boolean equals(Object other) {
        // instanceof also rejects null, and an instance of a subclass with the same pair compares
        // equal.
        return other instanceof OrgInheritConfig && Objects.equals(orgId, ((OrgInheritConfig) other).orgId)
                && Objects.equals(configName, ((OrgInheritConfig) other).configName);
    }
    /** A row has no id of its own: orgId is a column like the others, and it is keyed by orgId and configName. */
    @Override public boolean hasOwnId() { return false; }
    @Override public String primaryKeyColumns() { return "orgId,configName"; }
    @Override
    public String toString() {
        return configName + "(orgid:" + orgId + ", inheritanceType:" + inheritanceType + ", visible:"
                + visible + ", editable:" + editable + ")";
    }

    @Override
    public void validate() throws LookupException { // description can be null!
        checkRequired("orgId", getOrgId());
        checkRequiredLength("configName", getConfigName(), 255);
        checkLength("Description", getDescription(), 255);
        checkRequired("inheritanceType", getInheritanceType());
        checkRequired("visible", getVisible());
        checkRequired("editable", getEditable());
        checkRequired("hascopy", getHasCopy());
        // defaultValue allows up to 4000 characters, far more than the 255 of the name and the
        // description.
        checkLength("defaultValue", getDefaultValue(), 4000);
    }

    @Override
    public String[] defAttributes() {
        return attributeNames;
    }

    public Long getOrgId() { return orgId; }  
    public void setOrgId(Long orgId) { this.orgId = orgId; }    
    public String getConfigName() { return configName; }   
    public void setConfigName(String configName) { this.configName = configName; }
    public Long getInheritanceType() { return inheritanceType; }
    public void setInheritanceType(Long inheritanceType) { this.inheritanceType = inheritanceType; }
    public Boolean getVisible() { return visible; }        
    public void setVisible(Boolean visible) {this.visible = visible; }
    public Boolean getEditable() { return editable; }        
    public void setEditable(Boolean editable) {this.editable = editable; }
    public Boolean getHasCopy() { return hasCopy; }       
    public void setHasCopy(Boolean hasCopy) {this.hasCopy = hasCopy; }
    public String getDefaultValue() { return defaultValue; }
    
}
