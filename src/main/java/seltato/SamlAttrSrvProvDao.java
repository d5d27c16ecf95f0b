/*
 * Data access for SamlAttrSrvProv rows, adding only the factory that supplies empty instances to
 * the inherited logic.
 */
package seltato;

import welroren.mobile.bo.SamlAttrSrvProv;

public class SamlAttrSrvProvDao extends AbstractDatabaseCheck<SamlAttrSrvProv>
{
    public SamlAttrSrvProvDao( AppContext context,
                               SecAppServerThread session )
    {
        super( context, session );
    }

    @Override protected SamlAttrSrvProv newBo()
    {
        return new SamlAttrSrvProv();
    }

}
