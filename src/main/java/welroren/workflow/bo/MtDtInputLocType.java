/*
 * Describes one input location type for metadata: a single text column without audit columns.
 * checkAttributes makes that text required and at most 255 characters long.
 */
package welroren.workflow.bo;

import seltato.LookupException;
import seltato.Entity;

import welroren.bo.BoErrorType;

/**
 * Business object for metadata input location types
 */
public class MtDtInputLocType extends Entity
{
    private static final long serialVersionUID = 20231001001L;
    private String inputLocation;
    /**
     * Database columns of this business object
     */
    private static final String[] attributeNames = {"inputLocation"};

    @Override
    public String[] defAttributes()
    {
        return attributeNames;
    }
    

    @Override
    public boolean hasAuditColumns()
    {
        return false;
    }

    @Override
    public void checkAttributes() throws LookupException
    {
        
        String inputLocation = getInputLocation();
        if (inputLocation == null)
        {
            throw new LookupException(this, "inputLocation", BoErrorType.REQUIRED);
        }
        else if (inputLocation.length() > 255)
        {
            // This TOO_LONG error carries no limit argument; a 256-character location is rejected
            // here.
            throw new LookupException(this, "inputLocation", BoErrorType.TOO_LONG);
        }
        
    }

    public String getInputLocation()
    {
        return inputLocation;
    }

}
