/*
 * Binds the inherited BusinessLogic data-access methods to BBSExportHstry records; newBo supplies
 * the empty record they fill.
 */
package seltato;

import welroren.mobile.bo.BBSExportHstry;

public class BbsExportHstryDao extends BusinessLogic<BBSExportHstry>
{

    public BbsExportHstryDao(AppContext context, SecAppServerThread session)
    {
        super(context, session);
    }

    @Override
    protected BBSExportHstry newBo()
    {
        return new BBSExportHstry();
    }
}
