package welroren.workflow.bo;

import seltato.Entity;

import welroren.bo.AccessAssociation;
import welroren.user.bo.UserGroup;

/**
 * Business object for process access
 */
public class ProcessAccess extends AccessAssociation
{
    private static final long serialVersionUID = 20191030001L;

    protected Long dataProcessId;
    protected Long userGroupId;

    protected DataProcess dataProcess;
    protected UserGroup userGroup;
    protected static String uniqueKey = "DataProcessId,UserGroupId";

    private static final String[] attributeNames =
        {"dataProcessID", "userGroupID", "includeChildren", "denied"};

    /**
     * True for an access that refuses the group the process, false or null for one that grants it.
     */
    protected Boolean denied;


    @Override
    public String[] defAttributes()
    {
        return attributeNames;
    }

    @Override
    public String[] getAccessAttributes()
    {
        // Returns every column, including both ids. DataItemAccess, by contrast, returns only
        // includeChildren.
        return defAttributes();
    }

    @Override
    public String getUniqueKey()
    {
        return uniqueKey;
    }

    public void setDataProcessId(Long dataProcessId)
    {
        this.dataProcessId = dataProcessId;
    }

    public void setUserGroupId(Long userGroupId)
    {
        this.userGroupId = userGroupId;
    }

    /**
     * @return True if the access also covers the children of the process, as
     *         {@link #getInclChildren()}.
     */
    public Boolean getIncludeChildren()
    {
        return getInclChildren();
    }

    public void setIncludeChildren(Boolean includeChildren)
    {
        setInclChildren(includeChildren);
    }

    /**
     * Gives unset flags their default before the access is stored: an access covers the process
     * alone and grants it.
     */
    public void normalize()
    {
        if (getInclChildren() == null)
        {
            setInclChildren(Boolean.FALSE);
        }
        if (denied == null)
        {
            denied = Boolean.FALSE;
        }
    }

    public Boolean getDenied()
    {
        return denied;
    }

    public void setDenied(Boolean denied)
    {
        this.denied = denied;
    }

    public Long getDataProcessId()
    {
        return dataProcessId;
    }

    public Long getUserGroupId()
    {
        return userGroupId;
    }

    @Override
    public Entity getGroupEntity()
    {
        return getUserGroup();
    }

    @Override
    public Entity getTargetEntity()
    {
        return getDataProcess();
    }

    /**
     * @return the dataProcess
     */
    public DataProcess getDataProcess()
    {
        return dataProcess;
    }

    /**
     * @param dataProcess the dataProcess to set
     */
    public void setDataProcess(DataProcess dataProcess)
    {
        this.dataProcess = dataProcess;
        // Keeps dataProcessId in step with the object, and null clears the id. Setting
        // dataProcessId directly does not update dataProcess.
        setDataProcessId(dataProcess != null ? dataProcess.getPrimaryKey() : null);
    }

    public UserGroup getUserGroup()
    {
        return userGroup;
    }

    public void setUserGroup(UserGroup userGroup)
    {
        this.userGroup = userGroup;
        // Same for the user group, but the id comes from getId rather than getPrimaryKey.
        setUserGroupId(userGroup != null ? userGroup.getId() : null);
    }

}
