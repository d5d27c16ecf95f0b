package seltato;

import welroren.mobile.bo.DataDeletionType;

/**
 * Class for data deletion types.
 */
public class DataDeletionTypeDao extends BusinessLogic<DataDeletionType> {

    /**
     * Constructor.
     *
     * @param aContext Context.
     * @param aSession Session.
     */
    public DataDeletionTypeDao(final AppContext aContext, final SecAppServerThread aSession) {
        super(aContext, aSession);
    }

    @Override
    protected DataDeletionType newBo() {
        return new DataDeletionType();
    }

    /**
     * Translates deletion type ID to user-friendly description.
     *
     * @param typeId Deletion type ID.
     *
     * @return User-friendly description of data deletion type.
     */
    public static String describeDeletionType(int typeId) {
        switch (typeId) {
            case 1:
                return "Usage History";

            case 2:
                return "Transaction History";

            case 3:
                return "SecSign ID";

            default:
                return "Unknown (" + typeId + ")";
        }
    }

}
