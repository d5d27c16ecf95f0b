/*
 * Holds one named setting value for an organization, and optionally for a single user, together
 * with the attribute names it reports through defAttributes. The name is kept in sigName, which
 * the inherited getName/setName pair reads and writes as well. check accepts the object only when
 * both the organization and the name are set; value and user may stay null.
 */
package welroren.secpki.bo;

import seltato.Entity;
import seltato.LookupException;

import welroren.bo.BoErrorType;

public class SigHistSettings extends Entity {
    private static final long serialVersionUID = 20250102001L;
    private Long orgId;
    private String sigName;
    private String value;
    /**
     * The user the setting belongs to, null for a setting of the whole organization.
     */
    private Long userIdId;

    /**
     * Six names for four fields: "name" is served by getName/setName over sigName, while
     * dateChanged and modifiedBy have no field in this class.
     */
    private static final String[] attributeNames = {"orgID", "name", "value", "userIdId", "dateChanged", "modifiedBy"};

    @Override
    public String[] defAttributes() {
        return attributeNames;
    }
    
    @Override
    public void check() throws LookupException {
        // The organization is tested first, so an object lacking both organization and name
        // reports only orgID.
        if (getOrgId() == null) {
            throw new LookupException(this, "orgID", BoErrorType.MISSING_VALUE);
        }
        if (getSigName() == null) {
            throw new LookupException(this, "name", BoErrorType.MISSING_VALUE);
        }
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public String getSigName() {
        return sigName;
    }

    public void setSigName(String sigName) {
        this.sigName = sigName;
    }

    /**
     * Returns the same field as getSigName, so a change through either setter shows up in both
     * getters.
     */
    @Override
    public String getName() {
        return sigName;
    }

    @Override
    public void setName(String aName) {
        this.sigName = aName;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public Long getUserIdId() {
        return userIdId;
    }

    public void setUserIdId(Long userIdId) {
        this.userIdId = userIdId;
    }
}
