package welroren.workflow.bo;

import java.util.Map;

import seltato.Entity;

/**
 * Business object für data items
 */
public class DataItem extends Entity
{
    private static final long serialVersionUID = 20191030001L;

    /**
     * Database columns of this business object
     */
    private static final String[] attributeNames = 
             {"shortName", "orgId", "description", "parentId", "childNr", "statusId"};

    /**
     * Stelle, an der der datencode in den Baum eingebaut wird
     */
    protected Long parentId;

    private String shortName;

    private Long orgId;

    private Long childNr;

    /**
     * Status of the data item, 0 for a new one
     */
    private Long statusId;

    /**
     * Determine if some entry in the Map could be used to act for a data item
     * 
     * @param accessMap a map with data item names as keys
     * @param dataItem the data item, Access is required to
     * @return the matching key
     */
    public static String findMatchingKey(Map<String, ?> accessMap, String dataItem)
    {
        String key = dataItem;
        // A key mapped to null counts as absent.
        if (accessMap.get(key) != null)
        {
            return key;
        }
        int slash = key.lastIndexOf('/');
        while (slash >= 1)
        {
            key = dataItem.substring(0, slash + 1) + "*";
            if (accessMap.get(key) != null)
            {
                return key;
            }
            slash = dataItem.substring(0, slash).lastIndexOf('/');
        }
        // Dummyname wie TEST.*
        int point = dataItem.lastIndexOf('.');
        while (point >= 1)
        {
            key = dataItem.substring(0, point + 1) + "*";
            if (accessMap.get(key) != null)
            {
                return key;
            }
            point = dataItem.substring(0, point).lastIndexOf('.');
        }
        return null;
    }

    @Override
    public String[] defAttributes()
    {
        return attributeNames;
    }

    public void setParentId(Long parentId)
    {
        this.parentId = parentId;
    }

    public Long getParentId()
    {
        return parentId;
    }

    /**
     * The name of a data item is its short name.
     */
    @Override
    public String getName()
    {
        return shortName;
    }

    @Override
    public void setName(String name)
    {
        setShortName(name);
    }

    public String getShortName()
    {
        return shortName;
    }

    public void setShortName(String shortName)
    {
        this.shortName = shortName;
    }

    public Long getStatusId()
    {
        return statusId;
    }

    public void setStatusId(Long statusId)
    {
        this.statusId = statusId;
    }

    public Long getOrgId()
    {
        return orgId;
    }

    public void setOrgId(Long orgId)
    {
        this.orgId = orgId;
    }

    public Long getChildNr()
    {
        return childNr;
    }

    public void setChildNr(Long childNr)
    {
        this.childNr = childNr;
    }
}
