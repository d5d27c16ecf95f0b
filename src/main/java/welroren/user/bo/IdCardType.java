/*
 * A lookup row with only a description, read through the inherited getDescription. validate
 * rejects a row without one, as GenderType does.
 */
package welroren.user.bo;

import seltato.LookupException;
import seltato.Entity;

/**
 * A type of ID card, with its description.
 */
public class IdCardType extends Entity {

    private static final long serialVersionUID = 20250101001L;

    private static final String[] attributeNames = {"description"};

    @Override
    public String[] defAttributes() {
        return attributeNames;
    }

    @Override
    public void validate() throws LookupException {
        checkRequired("description", getDescription());
    }
}
