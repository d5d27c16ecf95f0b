package seltato;

import welroren.mobile.bo.SamlServiceProv;

/**
 * Data access object for service provider. Like every BusinessLogic step, this BL has a context ({@link AppContext}) and a session ({@link SecAppServerThread}).
 */
@ManagedBy(SamlIdpConfigManager.class)
public class SamlServiceProvDao extends BusinessLogic<SamlServiceProv>
{
    public SamlServiceProvDao( AppContext context,
                               SecAppServerThread session )
    {
        super( context, session );
    }

    /**
     * Supplies the empty business object the base class fills for its generic operations.
     */
    @Override protected SamlServiceProv newBo()
    {
        return new SamlServiceProv();
    }
}
