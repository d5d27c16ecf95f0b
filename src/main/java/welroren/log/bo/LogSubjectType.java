/*
 * Defines a lookup entity with a caller-supplied id that persists Description and
 * LogSubjectTypeId, sorts by id and prints as its description.
 */
package welroren.log.bo;

import seltato.Entity;

public class LogSubjectType extends Entity implements Comparable<LogSubjectType> {

	private static final long serialVersionUID = 100007L;

    @Override
    public boolean isIdGenerated() {
        return false;
    }

    private static final String[] attributeNames =
            {"Description", "LogSubjectTypeId"};

    public LogSubjectType() {}

    public String[] defAttributes() {
        return attributeNames;
    }

    /**
     * A null argument or null argument id ranks below this object; a null own id against a set one
     * ranks first; otherwise ids compare numerically, for example 2 before 5.
     */
    public int compareTo(LogSubjectType actionToCompare) {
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
