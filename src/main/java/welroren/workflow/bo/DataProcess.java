package welroren.workflow.bo;

import seltato.Entity;
import seltato.StringUtils;

/**
 * Business object for data processes
 */
public class DataProcess extends Entity implements Comparable<DataProcess>
{
    private static final long serialVersionUID = 20191030001L;
    
    /**
     * Database columns of this business object
     */
    private static final String[] attributeNames =
        {"shortName", "parentId", "childNr"};

    @Override
    public String[] defAttributes()
    {
        return attributeNames;
    }

    @Override
    public String toString() {
        // Falls back from full name to short name to getName whenever the previous value is empty.
        String fnm = getFullName();
        if (StringUtils.isEmpty(fnm)) {
            fnm = getShortName();
        }
        if (StringUtils.isEmpty(fnm)) {
            return getName();
        } else {
            return fnm;
        }
    }

    @Override
    public int compareTo(DataProcess dataProcess)
    {
        // Any instance sorts after null. Otherwise the order follows sortKey alone.
        if (dataProcess == null)
        {
            return 1;
        }
        return sortKey.compareTo(dataProcess.sortKey);
    }
}
