/*
 * Defines a lookup entity whose id the caller supplies rather than having it generated, which
 * persists Description and LogSubjectTypeId, sorts by id and prints as its description.
 */
package welroren.log.bo;

import seltato.Entity;

public class ActionCodeType extends Entity implements Comparable<ActionCodeType> {

    private static final long serialVersionUID = 20211024001L;

    @Override
    public boolean isIdGenerated() {
        return false;
    }

    private static final String[] attributeNames = {"Description", "LogSubjectTypeId"};

    /**
     * Standard constructor.
     */
    public ActionCodeType() {
    }

    @Override
    public String[] defAttributes() {
        return attributeNames;
    }

    /**
     * A null argument, or one with a null id, ranks below this object; if only this id is null,
     * this ranks first; two set ids compare in Long order, so 3 sorts before 7.
     */
    public int compareTo(ActionCodeType actionToCompare) {
        if (actionToCompare == null) {
            return 1;
        }
        if (actionToCompare.id == null) {
            return 1;
        }
        if (id == null) {
            return -1;
        }
        return id.compareTo(actionToCompare.id);
    }

    public String toString() {
        return getDescription();
    }

}
