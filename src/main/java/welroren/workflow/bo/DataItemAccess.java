/*
 * Ties a user group to a data item as an access association. The unique key and the
 * includeChildren access attribute tell the inherited association logic how rows are matched and
 * what they grant. getGroupEntity and getTargetEntity hand the linked group and item objects to
 * that logic.
 */
package welroren.workflow.bo;

import seltato.Entity;

import welroren.bo.AccessAssociation;
import welroren.user.bo.UserGroup;

/**
 * Business object für data item access
 */
public class DataItemAccess extends AccessAssociation
{
    private static final long serialVersionUID = 20191030001L;

    protected Long userGroupId;
    protected Long dataItemId;

    protected UserGroup userGroup;
    protected DataItem dataItem;
    
    /**
     * Rows are unique per pair of data item and user group.
     */
    protected static String uniqueKey = "DataItemId,UserGroupId";
    
    private static final String[] attributeNames = 
                {"dataItemID", "userGroupID", "includeChildren"};

    /**
     * Database columns returned as access attributes
     */
    protected static String[] includeChildrenAttributes =
        {"includeChildren"};

    @Override
    public String[] defAttributes()
    {
        return attributeNames;
    }

    @Override
    public String[] getAccessAttributes()
    {
        return includeChildrenAttributes;
    }

    @Override
    public String getUniqueKey() {
        return uniqueKey;
    }

    public void setDataItemId(Long dataItemId)
    {
        this.dataItemId = dataItemId;
    }
    
    public void setUserGroupId(Long userGroupId)
    {
        this.userGroupId = userGroupId;
    }

    public Long getDataItemId()
    {
        return dataItemId;
    }

    public Long getUserGroupId()
    {
        return userGroupId;
    }

    /**
     * The group and target come from the object fields, not from the ids, so both are null until
     * those fields are filled.
     */
    @Override
    public Entity getGroupEntity()
    {
        return getUserGroup();
    }
    
    @Override
    public Entity getTargetEntity()
    {
        return getDataItem();
    }
    
    public UserGroup getUserGroup()
    {
        return userGroup;
    }

    public DataItem getDataItem()
    {
        return dataItem;
    }
}
