package welroren.user.bo;

import seltato.LookupException;
import seltato.Entity;

/**
 * A user agent (browser or app) string seen at a login.
 */
public class UserAgent extends Entity {

    private static final long serialVersionUID = 20250101001L;

    /**
     * Only the description is stored; it holds the user agent string.
     */
    private static final String[] attributeNames = {"description"};

    @Override
    public String[] defAttributes() {
        return attributeNames;
    }

    @Override
    public void validate() throws LookupException {
        // An agent without its string is rejected.
        checkRequired("description", getDescription());
    }
}
