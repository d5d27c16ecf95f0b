/*
 * Request-scoped CRUD service for FieldOption rows, where AbstractCrudService works through the
 * FieldOptionDao2 business logic, new FieldOption instances and the injected connection.
 */
package seltato;

import java.sql.Connection;

import welroren.forms.bo.FieldOption;

@Service(module = PortalModule.IDSERVER, scope = ScopeMode.REQUEST)
public class FieldOptionDaoImpl extends AbstractCrudService<FieldOption> implements FieldOptionDao {
    @Injectable()
    private Connection connection;

    @Override
    protected BusinessLogic<FieldOption> getDao() {
        return BusinessLogicRegistry.getInstance(FieldOptionDao2.class);
    }

    @Override
    protected FieldOption newEntity() {
        return new FieldOption();
    }

    @Override
    protected Connection getConnection() {
        return connection;
    }
}
