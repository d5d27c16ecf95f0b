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
        {"shortName", "parentId", "childNr", "orgId", "description"};

    /**
     * The organization the process belongs to
     */
    private Long orgId;

    /**
     * Orders data processes by their full dot name, then by id; it reads the names when compared, so
     * it follows renames and moves in the tree.
     */
    private final transient SortKey sortKey = new SortKey();

    private final class SortKey implements Comparable<SortKey>
    {
        @Override
        public int compareTo(SortKey other)
        {
            String own = getFullName();
            String others = other.owner().getFullName();
            int cmp = own == null ? (others == null ? 0 : -1) : (others == null ? 1 : own.compareTo(others));
            if (cmp != 0)
            {
                return cmp;
            }
            Long id = getId();
            Long otherId = other.owner().getId();
            return id == null ? (otherId == null ? 0 : -1) : (otherId == null ? 1 : id.compareTo(otherId));
        }

        private DataProcess owner()
        {
            return DataProcess.this;
        }
    }

    /**
     * @return the dot com name of the process, from the top of the tree down to it
     */
    public String getFullName()
    {
        return getDotName();
    }

    /**
     * Whether an access grant without subprocesses reaches this process: it ends the resolved
     * path (no child loaded below it), so it is the process asked for and not one of its parents.
     */
    public boolean isAccessible()
    {
        return isLeaf();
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
