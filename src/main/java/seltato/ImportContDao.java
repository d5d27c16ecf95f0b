/*
 * Lets the shared business-logic base create empty ImportCont objects for the given context and
 * session.
 */
package seltato;

import welroren.secpki.bo.ImportCont;

public class ImportContDao extends BusinessLogic<ImportCont> {
    public ImportContDao(final AppContext context, final SecAppServerThread session) {
        super(context, session);
    }

    @Override
    protected ImportCont newBo() {
        return new ImportCont();
    }
}
