/*
 * Request-scoped CRUD service for WrflPfStepChange records. It supplies its base class with the
 * DAO from BusinessLogicRegistry, fresh entities from newEntity and the injected connection from
 * getConnection.
 */
package seltato;

import java.sql.Connection;

import welroren.workflow.bo.WrflPfStepChange;

@Service(module = PortalModule.SIGNATURE_PORTAL, scope = ScopeMode.REQUEST)
public class WorkflowStepChangeService extends AbstractCrudService<WrflPfStepChange> implements WorkflowStepChangeRepository {
    @Injectable
    private Connection connection;

    @Override
    protected BusinessLogic<WrflPfStepChange> getDao() {
        return BusinessLogicRegistry.getInstance(WrflPfStepChangeDao.class);
    }

    @Override
    protected WrflPfStepChange newEntity() {
        return new WrflPfStepChange();
    }

    @Override
    protected Connection getConnection() {
        return connection;
    }

}
