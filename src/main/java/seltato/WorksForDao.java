package seltato;

import welroren.user.bo.WorksFor;

/**
 * Database access to the links between persons and the organisations they work for (table
 * WorksFor).
 */
public class WorksForDao extends BusinessLogic<WorksFor> {

    public WorksForDao(AppContext context, SecAppServerThread session) {
        super(context, session);
    }

    @Override
    protected WorksFor newBo() {
        // Returns a new, empty WorksFor on every call, so no instance is shared between calls.
        return new WorksFor();
    }
}
