/*
 * Defines a lookup entity that persists only a description, and it accepts the description only
 * when present and no longer than 125 characters.
 */
package welroren.mobile.bo;

import seltato.LookupException;
import seltato.Entity;

import welroren.bo.BoErrorType;

public class CntngntPayType extends Entity {

    private static final long serialVersionUID = 20250716001L;

    private static final String[] attributeNames = {"description"};

    public CntngntPayType() {
    }

    @Override
    public String[] defAttributes() {
        return attributeNames;
    }

    /**
     * A 125-character description passes, a 126-character one raises TOO_LONG, and a null one
     * raises REQUIRED first.
     */
    @Override
    public void validate() throws LookupException {
        final String description = getDescription();

        if (description == null) {
            throw new LookupException(this, "Description", BoErrorType.REQUIRED);
        }
        if (description.length() > 125) {
            throw new LookupException(this, "Description", BoErrorType.TOO_LONG);
        }
    }
}
