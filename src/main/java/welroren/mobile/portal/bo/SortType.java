/*
 * Names one sort type as an unversioned entity with Name as its one attribute; validate rejects a
 * missing name and any name over 255 characters.
 */
package welroren.mobile.portal.bo;

import seltato.Entity;
import seltato.LookupException;

import welroren.bo.BoErrorType;

public class SortType extends Entity{

    private static final long serialVersionUID = 100001L;

    private static final String attributeNames[] = new String[] {
            "Name",
    };


    @Override
    public void validate() throws LookupException {
        String name = getName();
        // A null name raises MISSING_VALUE before the length test, so the second check only sees a
        // real string; a name of 300 characters, for instance, raises VALUE_TOO_LONG.
        if (name == null) throw new LookupException(
                this,
                "Name",
                BoErrorType.MISSING_VALUE);
        if (name.length() > 255) throw new LookupException(
                this,
                "Name",
                BoErrorType.VALUE_TOO_LONG);
    }

    @Override
    public boolean isVersioned() {
        return false;
    }


    @Override
    public String[] defAttributes() {
        return attributeNames;
    }

}
