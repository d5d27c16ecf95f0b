package welroren.workflow.bo;

import java.util.Date;

import seltato.LookupException;
import seltato.Entity;

import welroren.bo.BoErrorType;

/**
 * Business object for bulk sign processes
 */
public class BulkSignProcess extends Entity
{
    private static final long serialVersionUID = 20240708001L;
    private Long bulkSignProcessId;
    private Date dateCreated;
    /**
     * Database columns of this business object
     */
    private static final String[] attributeNames =
        {"dateCreated"};

    @Override
    public String[] defAttributes()
    {
        return attributeNames;
    }

    @Override
    public void checkAttributes() throws LookupException
    {
        // dateCreated is the only listed column and must not be null.
        if(getDateCreated() == null) {
            throw new LookupException(this, "dateCreated", BoErrorType.REQUIRED);    
        }
    }

    /**
     * Unique identifier of the bulk sign process
     * @return bulk sign process id
     */
    public Long getBulkSignProcessId()
    {
        return bulkSignProcessId;
    }

    public void setBulkSignProcessId(Long bulkSignProcessId)
    {
        this.bulkSignProcessId = bulkSignProcessId;
    }

    /**
     * Creation date of the bulk sign process
     * @return Creation date of the bulk sign process
     */
    @Override
    public Date getDateCreated() {
        // Overrides the inherited accessor to use this class's own dateCreated field, the one
        // checkAttributes tests.
        return dateCreated;
    }

    /**
     * Set creation date of the bulk sign process
     * @param dateCreated creation date of the bulk sign process
     */
    @Override
    public void setDateCreated(Date dateCreated) {
        this.dateCreated = dateCreated;
    }
}
