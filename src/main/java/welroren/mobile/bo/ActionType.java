package welroren.mobile.bo;

import seltato.LookupException;
import seltato.Entity;

import welroren.bo.BoErrorType;

/**
 * The id is not generated and is read through getActionTypeId. The constants below are the id
 * values known in code.
 */
public class ActionType extends Entity {

    public static final Integer ACTION_TYPE_1 = 1;
    public static final Integer ACTION_TYPE_2 = 2;
    public static final Integer ACTION_TYPE_3 = 3;

    public static final Integer ACTION_TYPE_20 = 20;
    public static final Integer ACTION_TYPE_21 = 21;
    public static final Integer ACTION_TYPE_22 = 22;
    public static final Integer ACTION_TYPE_23 = 23;

    /** A change waiting for confirmation (four eyes): an update. */
    public static final Integer UPDATE = ACTION_TYPE_2;
    /** A deletion; for an id profile shadow the export of the data to the BBS. */
    public static final Integer DELETE = ACTION_TYPE_3;
    public static final Integer BBS_EXPORT = ACTION_TYPE_3;
    /** Locking the user is a change of his status: an update. */
    public static final Integer LOCK = ACTION_TYPE_2;
    /** Renaming the SecSign ID (the new name is kept with the shadow): an update. */
    public static final Integer MIGRATION = ACTION_TYPE_2;
    public static final Integer UPDATE_MOBILE_PHONE_NUMBER = ACTION_TYPE_20;
    public static final Integer UPDATE_AND_SEND_PASSWORD_LETTER = ACTION_TYPE_21;
    /** Setting a date for the deletion grace period starts or prolongs it. */
    public static final Integer SET_DELETION_GRACE_PERIOD = ACTION_TYPE_22;
    public static final Integer ACTION_TYPE_DLT_START_GR_PERIOD = ACTION_TYPE_22;
    public static final Integer ACTION_TYPE_DLT_PROLONG_GR_PERIOD = ACTION_TYPE_22;
    public static final Integer REMOVE_DELETION_GRACE_PERIOD = ACTION_TYPE_23;

    private static final long serialVersionUID = 20240716001L;

    private Integer actionTypeId;

    @Override
    public boolean isIdGenerated() {
        return false;
    }

    /**
     * actionTypeId is not listed here because it is the id column named by getIdColumnName.
     */
    private static final String[] attributeNames = {"Description"};

    /**
     * Standard constructor.
     */
    public ActionType() {
    }

    @Override
    public String[] defAttributes() {
        return attributeNames;
    }

    /**
     * Requires an id and a description of at most 255 characters. A 255-character description
     * passes, 256 fails, and an empty one passes.
     */
    @Override
    public void validate() throws LookupException {
        if (getActionTypeId() == null) {
            throw new LookupException(this, "ActionTypeId", BoErrorType.REQUIRED);
        }

        String description = getDescription();
        if (description == null) {
            throw new LookupException(this, "Description", BoErrorType.REQUIRED);
        }
        if (description.length() > 255) {
            throw new LookupException(this, "Description", BoErrorType.TOO_LONG);
        }
    }

    public Integer getActionTypeId() {
        return actionTypeId;
    }

    /**
     * The key column is actionTypeId rather than the default id column name.
     */
    @Override
    public String getIdColumnName() {
        return "actionTypeId";
    }

}
