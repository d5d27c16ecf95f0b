/*
 * Request-scoped CRUD service implementing FormRepository for Form rows, backed by the FormDao
 * business logic and the injected connection through the overrides below.
 */
package seltato;

import java.sql.Connection;

import welroren.forms.bo.Form;

@Service(module = PortalModule.IDSERVER, scope = ScopeMode.REQUEST)
public class FormDaoImpl extends AbstractCrudService<Form> implements FormRepository {
    @Injectable()
    private Connection connection;

    @Override
    protected BusinessLogic<Form> getDao() {
        return BusinessLogicRegistry.getInstance(FormDao.class);
    }

    @Override
    protected Form newEntity() {
        return new Form();
    }

    @Override
    protected Connection getConnection() {
        return connection;
    }
}
