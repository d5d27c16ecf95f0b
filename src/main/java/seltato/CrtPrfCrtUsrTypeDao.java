package seltato;

import welroren.ca.certmanage.bo.CrtPrfCrtUsrType;

/**
 * Business logic for {@link CrtPrfCrtUsrType} objects.
 */
public class CrtPrfCrtUsrTypeDao extends BusinessLogic<CrtPrfCrtUsrType> {
    /**
     * Constructor.
     * 
     * @param appContext Application context.
     * @param caller     Calling thread.
     */
    public CrtPrfCrtUsrTypeDao(AppContext appContext, SecAppServerThread caller) {
        super(appContext, caller);
    }

    /**
     * The base class calls this to get an empty business object. Each call returns a new instance.
     */
    @Override
    protected CrtPrfCrtUsrType newBo() {
        return new CrtPrfCrtUsrType();
    }
}
