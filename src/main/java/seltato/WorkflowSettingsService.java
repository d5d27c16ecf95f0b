/*
 * Request-scoped CRUD service for WorkflowSettings. It supplies its base class with the DAO from
 * WorkflowConfigService2, fresh entities from newEntity and the injected connection from
 * getConnection.
 */
package seltato;

import java.sql.Connection;

import welroren.workflow.bo.WorkflowSettings;

@Service(module = PortalModule.SIGNATURE_PORTAL, scope = ScopeMode.REQUEST)
public class WorkflowSettingsService extends AbstractCrudService<WorkflowSettings> implements WorkflowSettingsRepository {
    @Injectable
    private Connection connection;

    @Override
    protected BusinessLogic<WorkflowSettings> getDao() {
        return WorkflowConfigService2.getWorkflowSettingsDao();
    }

    @Override
    protected WorkflowSettings newEntity() {
        return new WorkflowSettings();
    }

    @Override
    protected Connection getConnection() {
        return connection;
    }

}
