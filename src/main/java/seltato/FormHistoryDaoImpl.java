/*
 * Request-scoped CRUD service for FormHistory rows, backed by the FormHistoryService business
 * logic, new FormHistory objects and the injected connection that AbstractCrudService uses.
 */
package seltato;

import java.sql.Connection;

import welroren.workflow.bo.FormHistory;

@Service(module = PortalModule.IDSERVER, scope = ScopeMode.REQUEST)
public class FormHistoryDaoImpl extends AbstractCrudService<FormHistory> implements FormHistoryDao {
    @Injectable()
    private Connection connection;

    @Override
    protected BusinessLogic<FormHistory> getDao() {
        return BusinessLogicRegistry.getInstance(FormHistoryService.class);
    }

    @Override
    protected FormHistory newEntity() {
        return new FormHistory();
    }

    @Override
    protected Connection getConnection() {
        return connection;
    }
}
