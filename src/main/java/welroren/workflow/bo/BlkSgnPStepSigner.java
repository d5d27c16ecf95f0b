/*
 * Links a bulk sign process to a workflow portfolio step signer as one row made of the two ids,
 * with no own id column and no audit columns. checkAttributes requires both ids to be present and
 * to be at least 1000.
 */
package welroren.workflow.bo;

import seltato.LookupException;
import seltato.Entity;

import welroren.bo.BoErrorType;

/**
 * Business object for the signers of a bulk sign process step
 */
public class BlkSgnPStepSigner extends Entity
{
    private static final long serialVersionUID = 20240716001L;
    private Long bulkSignProcessId;
    private Long wflPfStepSignerId;

    /**
     * Database columns of this business object
     */
    private static final String[] attributeNames = {"bulkSignProcessId", "wflPfStepSignerId"};

    @Override
    public String[] defAttributes()
    {
        return attributeNames;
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

    /**
     * Validates the attributes of this business object.
     * 
     * @throws LookupException if a reference id is missing or invalid
     */
    @Override
    public void checkAttributes() throws LookupException
    {

        Entity be = this;

        if (getBulkSignProcessId() == null)
        {
            throw new LookupException(be, "bulkSignProcessId", BoErrorType.REQUIRED);
        }
        else
        {
            // An id below 1000, such as 0 or 999, fails with the same REQUIRED type as a missing
            // one, so callers cannot tell the two cases apart by error type; 1000 itself passes.
            if (getBulkSignProcessId() < 1000L)
            {
                throw new LookupException(be, "bulkSignProcessId", BoErrorType.REQUIRED);
            }
        }
        if (getWflPfStepSignerId() == null)
        {
            throw new LookupException(be, "wflPfStepSignerId", BoErrorType.REQUIRED);
        }
        else
        {
            // The signer id follows the same rule: null and any value under 1000 both throw
            // REQUIRED.
            if (getWflPfStepSignerId() < 1000L)
            {
                throw new LookupException(be, "wflPfStepSignerId", BoErrorType.REQUIRED);
            }
        }
    }

    public Long getBulkSignProcessId()
    {
        return bulkSignProcessId;
    }

    public void setBulkSignProcessId(Long bulkSignProcessId)
    {
        this.bulkSignProcessId = bulkSignProcessId;
    }

    public Long getWflPfStepSignerId()
    {
        return wflPfStepSignerId;
    }

    public void setWflPfStepSignerId(Long wflPfStepSignerId)
    {
        this.wflPfStepSignerId = wflPfStepSignerId;
    }

}
