/*
 * Request-scoped CRUD service for LicenceOldIds rows, backed by the LicenceOldIdsBl business
 * logic, fresh LicenceOldIds objects and the injected connection handed to AbstractCrudService.
 */
package seltato;

import java.sql.Connection;

import welroren.mobile.bo.LicenceOldIds;

@Service(module = PortalModule.IDSERVER, scope = ScopeMode.REQUEST)
public class LicenceOldIdsDaoImpl extends AbstractCrudService<LicenceOldIds>
    implements LicenceOldIdsDao
{
    @Injectable()
    private Connection connection;

    @Override
    protected BusinessLogic<LicenceOldIds> getDao() {
        return BusinessLogicRegistry.getInstance(LicenceOldIdsBl.class);
    }

    @Override
    protected LicenceOldIds newEntity() {
        return new LicenceOldIds();
    }

    @Override
    protected Connection getConnection() {
        return connection;
    }
}
