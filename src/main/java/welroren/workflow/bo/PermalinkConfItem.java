package welroren.workflow.bo;

import seltato.Entity;

/**
 * Businessobjekt für die Einträge einer Permalink-Konfiguration
 */
public class PermalinkConfItem extends Entity
{

    private static final long serialVersionUID = 20241002001L;
    private static final String[] attributeNames =
        {"permalinkConfId", "columnName", "columnIndex", "columnAlias", "mandatoryColumn"};
    private Long permalinkConfId;

    @Override
    public String getUniqueKey()
    {
        // With no id column, an item is identified by its configuration and column name. Each
        // column name therefore appears once per configuration.
        return "permalinkConfId,columnName";
    }

    @Override
    public boolean hasIdColumn()
    {
        return false;
    }

    @Override
    public boolean hasAuditColumns()
    {
        return false;
    }

    @Override
    public String[] defAttributes()
    {
        return attributeNames;
    }

    public void setPermalinkConfId(Long longValue)
    {
        permalinkConfId = longValue;
    }

    public Long getPermalinkConfId() {
        return permalinkConfId;
    }

}
