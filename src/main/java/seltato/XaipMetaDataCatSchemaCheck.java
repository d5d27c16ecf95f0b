/*
 * Schema check bound to the XaipMetaDataCat business object, which newBo creates for the shared
 * BlSchemaCheck logic.
 */
package seltato;

import welroren.secappserver.archisafe.bo.XaipMetaDataCat;

public class XaipMetaDataCatSchemaCheck extends BlSchemaCheck<XaipMetaDataCat> {

    public XaipMetaDataCatSchemaCheck(AppContext appContext, SecAppServerThread thread, String blName, String tableName) {
        super(appContext, thread, blName, tableName);
    }

    @Override
    protected XaipMetaDataCat newBo() {
        return new XaipMetaDataCat();
    }
}
