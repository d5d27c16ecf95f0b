/*
 * Holds one named configuration value per organisation, keyed by orgId and name, with no id column
 * and no generated id; it adds no validate rules of its own.
 */
package welroren.mobile.portal.bo;

import seltato.Entity;

public class PortalConfig extends Entity {

    private static final long serialVersionUID = 20250715001L;
    private static final String[] attributeNames = {
            "orgId",
            "name",
            "value",
            "dateChanged",
            "modifiedBy"
    };

    @Override
    public String[] defAttributes() {
        return attributeNames;
    }

    @Override
    public String getKeyColumns() {
        return "orgId,name";
    }

    @Override
    public boolean isIdGenerated() {
        return false;
    }

    @Override
    public boolean hasIdColumn() {
        return false;
    }
}
