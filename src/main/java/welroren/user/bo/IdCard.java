/*
 * A row linking a person to an ID card type. validate demands only personId, so a card may be
 * stored without a type.
 */
package welroren.user.bo;

import seltato.LookupException;
import seltato.Entity;

/**
 * An ID card of a person, of an {@link IdCardType}.
 */
public class IdCard extends Entity {

    private static final long serialVersionUID = 20250101001L;

    private Long personId;
    /**
     * Refers to an IdCardType row; it is optional and may be null.
     */
    private Long idCardTypeId;

    private static final String[] attributeNames = {"personId", "idCardTypeId"};

    @Override
    public String[] defAttributes() {
        return attributeNames;
    }

    @Override
    public void validate() throws LookupException {
        checkRequired("personId", personId);
    }

    public Long getPersonId() {
        return personId;
    }

    public void setPersonId(Long personId) {
        this.personId = personId;
    }

    public Long getIdCardTypeId() {
        return idCardTypeId;
    }

    public void setIdCardTypeId(Long idCardTypeId) {
        this.idCardTypeId = idCardTypeId;
    }
}
