/*
 * Schema check bound to the XaipMetaDataObj business object, which newBo creates for the shared
 * BlSchemaCheck logic.
 */
package seltato;

import welroren.secappserver.archisafe.bo.XaipMetaDataObj;

public class XaipMetaDataObjSchemaCheck extends BlSchemaCheck<XaipMetaDataObj> {

    public XaipMetaDataObjSchemaCheck(AppContext appContext, SecAppServerThread thread, String blName, String tableName) {
        super(appContext, thread, blName, tableName);
    }

    @Override
    protected XaipMetaDataObj newBo() {
        return new XaipMetaDataObj();
    }
}
