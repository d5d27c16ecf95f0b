/*
 * Holds an access of a user group to a data process within an organisation, with a flag for
 * whether child processes are included, and its own name. Rows are matched by the pair of process
 * and user group ids. getName and setName use the local name field in place of the inherited ones.
 */
package welroren.workflow.bo;

import seltato.Entity;

/**
 * Business entity for organisation process access
 */
public class OrgProcessAccess extends Entity
{
    private static final long serialVersionUID = 20220715001L;

    private static final String[] attributeNames =
        {"dataProcessID", "userGroupID", "includeChildren", "orgId", "name"};

    /**
     * Skalar bean attributes
     */
    protected Long dataProcessId;
    protected Long userGroupId;
    protected Boolean includeChildren;
    protected Long orgId;
    protected String name;

    @Override
    public String[] defAttributes()
    {
        return attributeNames;
    }

    /**
     * Two rows with the same process and group count as the same entry, whatever their
     * organisation or name.
     */
    @Override
    public String getUniqueKey()
    {
        return "DataProcessId,UserGroupId";
    }

    public Long getDataProcessId()
    {
        return dataProcessId;
    }

    public Long getUserGroupId()
    {
        return userGroupId;
    }

    public Boolean getIncludeChildren()
    {
        return includeChildren;
    }

    public void setDataProcessId(Long dataProcessId)
    {
        this.dataProcessId = dataProcessId;
    }

    public void setUserGroupId(Long userGroupId)
    {
        this.userGroupId = userGroupId;
    }

    public void setIncludeChildren(Boolean includeChildren)
    {
        this.includeChildren = includeChildren;
    }

    public Long getOrgId()
    {
        return orgId;
    }

    public void setOrgId(Long orgId)
    {
        this.orgId = orgId;
    }

    @Override
    public void setName(String name)
    {
        this.name = name;
    }

    @Override
    public String getName()
    {
        return name;
    }

}
