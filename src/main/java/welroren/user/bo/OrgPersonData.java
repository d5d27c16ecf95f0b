package welroren.user.bo;

import seltato.LookupException;
import seltato.Entity;

/**
 * A person data type an organization uses, with its position (sort) and its status for the
 * organization (e.g. {@link #STATUS_OPTIONAL}).
 */
public class OrgPersonData extends Entity {

    private static final long serialVersionUID = 20250101001L;

    /** Person data status of a field the user may leave empty. */
    public static final Long STATUS_OPTIONAL = Long.valueOf(2L);

    private Long orgId;
    private Long sort;
    private Long personDataStatusId;
    private Long personDataTypeId;

    /**
     * The names match the fields one to one, in this order.
     */
    private static final String[] attributeNames = {"orgId", "sort", "personDataStatusId", "personDataTypeId"};

    @Override
    public String[] defAttributes() {
        return attributeNames;
    }

    @Override
    public void validate() throws LookupException {
        // sort and personDataStatusId are not required, so the status may be null.
        checkRequired("orgId", orgId);
        checkRequired("personDataTypeId", personDataTypeId);
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public Long getSort() {
        return sort;
    }

    public void setSort(Long sort) {
        this.sort = sort;
    }

    public Long getPersonDataStatusId() {
        return personDataStatusId;
    }

    public void setPersonDataStatusId(Long personDataStatusId) {
        this.personDataStatusId = personDataStatusId;
    }

    public Long getPersonDataTypeId() {
        return personDataTypeId;
    }

    public void setPersonDataTypeId(Long personDataTypeId) {
        this.personDataTypeId = personDataTypeId;
    }
}
