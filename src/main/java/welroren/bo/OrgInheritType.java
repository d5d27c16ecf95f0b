/*
 * An inheritance type that holds only a description; validate applies checkLength with a limit of
 * 255 to it and makes no required check.
 */
package welroren.bo;

import seltato.Entity;
import seltato.LookupException;

/**
 * org default inheritance type  
 */
public class OrgInheritType extends Entity {
    private static final long serialVersionUID = 20250411001L;

    private static final String[] attributeNames = { "Description" };

    @Override
    public String[] defAttributes() { return attributeNames; }

    @Override
    public void validate() throws LookupException {
        checkLength("Description", getDescription(), 255);
    }

}
