/*
 * Request-scoped CRUD service implementing PinDao for Pin rows, whose inherited code uses the
 * PinAccountManager business logic, new Pin instances and the injected connection.
 */
package seltato;

import java.sql.Connection;

import welroren.pintan.bo.Pin;

/**
 * Implementation for a dao to access the pin table
 */
@Service(module = PortalModule.IDSERVER, scope = ScopeMode.REQUEST)
public class PinDaoImpl extends AbstractCrudService<Pin> implements PinDao {
    @Injectable()
    private Connection connection;

    @Override
    protected BusinessLogic<Pin> getDao() {
        return BusinessLogicRegistry.getInstance(PinAccountManager.class);
    }

    @Override
    protected Pin newEntity() {
        return new Pin();
    }

    @Override
    protected Connection getConnection() {
        return connection;
    }
}
