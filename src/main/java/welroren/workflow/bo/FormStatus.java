package welroren.workflow.bo;

import seltato.Entity;

/**
 * Business object für form status values
 */
public class FormStatus extends Entity
{
    private static final long serialVersionUID = 20221230001L;
    
    /**
     * Database columns of this business object
     */
    private static final String[] attributeNames =
        {"description"};

    @Override
    public String[] defAttributes()
    {
        return attributeNames;
    }
    
    /**
     * Status rows carry only a description, without audit columns.
     */
    @Override
    public boolean hasAuditColumns()
    {
        return false;
    }
}
