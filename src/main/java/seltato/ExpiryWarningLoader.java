/*
 * Ties BusinessLogic to CrtProfExpiryWrn; newBo returns a new instance built with its no-argument
 * constructor.
 */
package seltato;

import welroren.ca.certmanage.bo.CrtProfExpiryWrn;

public class ExpiryWarningLoader extends BusinessLogic<CrtProfExpiryWrn>
{
    public ExpiryWarningLoader(AppContext appContext, SecAppServerThread secApp)
    {
        super(appContext, secApp);
    }

    @Override
    protected CrtProfExpiryWrn newBo()
    {
        return new CrtProfExpiryWrn();
    }    
}
