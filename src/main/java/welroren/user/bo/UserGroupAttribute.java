/*
 * Entity row holding a named value for one user group; validate requires the group id and the name
 * but not the value. Two setters, setUserGroupID and setUserGroupId, write the same field.
 */
package welroren.user.bo;

import seltato.LookupException;
import seltato.Entity;

/**
 * A named attribute of a user group, e.g. "UrlAfterLogin".
 */
public class UserGroupAttribute extends Entity {

    private static final long serialVersionUID = 20250101001L;

    private String attributeValue;
    private String attributeName;
    /**
     * The capital ID spelling is repeated exactly in attributeNames and in validate.
     */
    private Long userGroupID;

    private static final String[] attributeNames = {"attributeValue", "attributeName", "userGroupID"};

    @Override
    public String[] defAttributes() {
        return attributeNames;
    }

    @Override
    public void validate() throws LookupException {
        // attributeValue may be null; only the group and the name are required.
        checkRequired("userGroupID", userGroupID);
        checkRequired("attributeName", attributeName);
    }

    public String getAttributeValue() {
        return attributeValue;
    }

    public void setAttributeValue(String attributeValue) {
        this.attributeValue = attributeValue;
    }

    public String getAttributeName() {
        return attributeName;
    }

    public void setAttributeName(String attributeName) {
        this.attributeName = attributeName;
    }

    public Long getUserGroupID() {
        return userGroupID;
    }

    public void setUserGroupID(Long userGroupID) {
        this.userGroupID = userGroupID;
    }

    /** Same as {@link #setUserGroupID(Long)}, under the name the group deletion sets. */
    public void setUserGroupId(Long userGroupId) {
        // This writes the same field as setUserGroupID, so a later call to either setter
        // overwrites the other. There is no matching getUserGroupId.
        this.userGroupID = userGroupId;
    }
}
