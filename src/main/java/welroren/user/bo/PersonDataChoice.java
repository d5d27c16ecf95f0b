/*
 * Holds one selectable value for a person data type, linked by personDataTypeId; validate requires
 * both the type id and the value.
 */
package welroren.user.bo;

import seltato.LookupException;
import seltato.Entity;

/**
 * A value a person data field of a type may be chosen from.
 */
public class PersonDataChoice extends Entity {

    private static final long serialVersionUID = 20250101001L;

    private Long personDataTypeId;
    private String value;

    /**
     * Only these two names are listed, and the same static array is returned on every
     * defAttributes call.
     */
    private static final String[] attributeNames = {"personDataTypeId", "value"};

    @Override
    public String[] defAttributes() {
        return attributeNames;
    }

    @Override
    public void validate() throws LookupException {
        checkRequired("personDataTypeId", personDataTypeId);
        checkRequired("value", value);
    }

    public Long getPersonDataTypeId() {
        return personDataTypeId;
    }

    public void setPersonDataTypeId(Long personDataTypeId) {
        this.personDataTypeId = personDataTypeId;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
