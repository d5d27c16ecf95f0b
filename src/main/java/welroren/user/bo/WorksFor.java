/*
 * Holds one row linking an organization id to a person id; validate passes both to the inherited
 * checkRequired, so neither id may be left unset.
 */
package welroren.user.bo;

import seltato.LookupException;
import seltato.Entity;

/**
 * Links a person to an organization it works for.
 */
public class WorksFor extends Entity {

    private static final long serialVersionUID = 20250101001L;

    private Long orgId;
    private Long personId;

    /**
     * The names that defAttributes reports; each one matches one of the two fields and its getter
     * and setter.
     */
    private static final String[] attributeNames = {"orgId", "personId"};

    @Override
    public String[] defAttributes() {
        return attributeNames;
    }

    @Override
    public void validate() throws LookupException {
        checkRequired("orgId", orgId);
        checkRequired("personId", personId);
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public Long getPersonId() {
        return personId;
    }

    public void setPersonId(Long personId) {
        this.personId = personId;
    }
}
