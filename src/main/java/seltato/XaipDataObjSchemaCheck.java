/*
 * Schema check bound to the XaipDataObj business object, which newBo creates for the shared
 * BlSchemaCheck logic.
 */
package seltato;

import welroren.secappserver.archisafe.bo.XaipDataObj;

public class XaipDataObjSchemaCheck extends BlSchemaCheck<XaipDataObj> {

    public XaipDataObjSchemaCheck(AppContext appContext, SecAppServerThread thread, String blName, String tableName) {
        super(appContext, thread, blName, tableName);
    }

    @Override
    protected XaipDataObj newBo() {
        return new XaipDataObj();
    }
}
