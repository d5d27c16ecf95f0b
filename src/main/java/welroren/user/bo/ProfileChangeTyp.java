package welroren.user.bo;

import seltato.LookupException;
import seltato.Entity;

/**
 * A type of profile change (e.g. 1 the mobile phone number), with its description.
 */
public class ProfileChangeTyp extends Entity {

    private static final long serialVersionUID = 20250101001L;

    /**
     * The description comes from the base entity, so it is the only attribute listed and no field
     * is declared here.
     */
    private static final String[] attributeNames = {"description"};

    @Override
    public String[] defAttributes() {
        return attributeNames;
    }

    @Override
    public void validate() throws LookupException {
        // The description is read through the inherited getter, since this class holds no field of
        // its own for it.
        checkRequired("description", getDescription());
    }
}
