/*
 * Schema check bound to the XaipCont business object, which newBo creates for the shared
 * BlSchemaCheck logic.
 */
package seltato;

import welroren.secappserver.archisafe.bo.XaipCont;

public class XaipContSchemaCheck extends BlSchemaCheck<XaipCont> {

    public XaipContSchemaCheck(AppContext appContext, SecAppServerThread thread, String blName, String tableName) {
        super(appContext, thread, blName, tableName);
    }

    @Override
    protected XaipCont newBo() {
        return new XaipCont();
    }
}
