/*
 * A row that links a column name to the DuplCheckConf that owns it. validate demands both the
 * owner id and the column name; ignoreNullValues stays optional.
 */
package welroren.user.bo;

import seltato.LookupException;
import seltato.Entity;

/**
 * A field of the ID profile (e.g. "IdProfile.lastName") that the duplicate check compares, and
 * whether empty values are left out.
 */
public class DuplCheckItem extends Entity {

    private static final long serialVersionUID = 20250101001L;

    private String columnName;
    /**
     * A Boolean object, so it may be null as well as true or false, and validate does not require
     * it.
     */
    private Boolean ignoreNullValues;
    private Long duplCheckConfId;

    private static final String[] attributeNames = {"columnName", "ignoreNullValues", "duplCheckConfId"};

    @Override
    public String[] defAttributes() {
        return attributeNames;
    }

    @Override
    public void validate() throws LookupException {
        // The owner id is checked before columnName, so this order decides which missing value is
        // met first.
        checkRequired("duplCheckConfId", duplCheckConfId);
        checkRequired("columnName", columnName);
    }

    public String getColumnName() {
        return columnName;
    }

    public void setColumnName(String columnName) {
        this.columnName = columnName;
    }

    public Boolean getIgnoreNullValues() {
        return ignoreNullValues;
    }

    public void setIgnoreNullValues(Boolean ignoreNullValues) {
        this.ignoreNullValues = ignoreNullValues;
    }

    public Long getDuplCheckConfId() {
        return duplCheckConfId;
    }

    public void setDuplCheckConfId(Long duplCheckConfId) {
        this.duplCheckConfId = duplCheckConfId;
    }
}
