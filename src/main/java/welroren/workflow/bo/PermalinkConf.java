/*
 * Stores a permalink configuration for one organisation: the permalink text and the organisation
 * id, which item rows reference by id.
 */
package welroren.workflow.bo;

import seltato.Entity;

/**
 * Business object for permalink configurations
 */
public class PermalinkConf extends Entity
{

    private static final long serialVersionUID = 20241002001L;
    private static final String[] attributeNames = {"permalink", "orgId"};
    private String permalink;
    private Long orgId;

    @Override
    public String[] defAttributes()
    {
        return attributeNames;
    }

    /**
     * Writes the inherited id field directly, so the configuration id and the entity id are one
     * value.
     */
    public void setPermalinkConfId(Long id)
    {
        this.id = id;
    }

    public String getPermalink()
    {
        return permalink;
    }

    public void setPermalink(String permalink)
    {
        this.permalink = permalink;
    }

    public void setOrgId(Long orgId)
    {
        this.orgId = orgId;
    }

    public Long getOrgId() {
        return orgId;
    }

}
