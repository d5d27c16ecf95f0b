/*
 * Request-scoped Component service that supplies only the injected connection, the ComponentDao
 * from the registry and new Component instances; all CRUD logic is inherited from
 * AbstractCrudService.
 */
package seltato;

import java.sql.Connection;

import welroren.forms.bo.Component;

@Service(module = PortalModule.IDSERVER, scope = ScopeMode.REQUEST)
public class ComponentServiceImpl extends AbstractCrudService<Component> implements ComponentService {

    @Injectable
    private Connection connection;

    @Override
    protected BusinessLogic<Component> getDao() {
        return BusinessLogicRegistry.getInstance(ComponentDao.class);
    }

    @Override
    protected Component newEntity() {
        return new Component();
    }

    @Override
    protected Connection getConnection() {
        return connection;
    }
}
