/*
 * Request-scoped CRUD service for Country rows, where the inherited AbstractCrudService code works
 * through the CountryBl business logic, new Country instances and the injected connection supplied
 * below.
 */
package seltato;

import java.sql.Connection;

import welroren.bo.Country;

/**
 * Implementation for a dao to access the country table
 */
@Service(module = PortalModule.IDSERVER, scope = ScopeMode.REQUEST)
public class CountryDaoImpl extends AbstractCrudService<Country> implements CountryDao {
    @Injectable()
    private Connection connection;

    @Override
    protected BusinessLogic<Country> getDao() {
        return BusinessLogicRegistry.getInstance(CountryBl.class);
    }

    @Override
    protected Country newEntity() {
        return new Country();
    }

    @Override
    protected Connection getConnection() {
        return connection;
    }
}
