/*
 * Describes one column of a permalink configuration: its name, position, alias and whether it is
 * mandatory. The row has no id column and no audit columns, and is identified by the configuration
 * id together with the column name.
 */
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
    private String columnName;
    private Long columnIndex;
    private String columnAlias;
    private Boolean mandatoryColumn;

    @Override
    public String getUniqueKey()
    {
        // A configuration can hold each column name only once; the same name under another
        // configuration is a separate row.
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

    public void setColumnName(String value)
    {
        columnName = value;
    }

    public String getColumnName() {
        return columnName;
    }

    /**
     * columnIndex and columnAlias are stored as given, with no range or length check in this
     * class.
     */
    public void setColumnIndex(Long value)
    {
        columnIndex = value;
    }

    public Long getColumnIndex() {
        return columnIndex;
    }

    public void setColumnAlias(String value)
    {
        columnAlias = value;
    }

    public String getColumnAlias() {
        return columnAlias;
    }

    public void setMandatoryColumn(Boolean value)
    {
        mandatoryColumn = value;
    }

    public Boolean getMandatoryColumn() {
        return mandatoryColumn;
    }

}
