package seltato;

import java.sql.Connection;

import welroren.mobile.bo.UsrGrpExtGrpMap;

/**
 * DAO for user group mapping data.
 *
 * This is a wrapper to allow dependency injection.
 */
@Service(module = PortalModule.IDSERVER, scope = ScopeMode.REQUEST)
public class UsrGrpExtGrpMapDao extends AbstractCrudService<UsrGrpExtGrpMap> implements UsrGrpExtGrpMapRepository {

    /** The applications DB connection. */
    @Injectable
    private Connection connection;

    /** @inheritDoc The delegate business logic. */
    @Override
    protected BusinessLogic<UsrGrpExtGrpMap> getDao() {
        // The business logic is looked up in the registry on each call; this wrapper keeps no
        // instance.
        return BusinessLogicRegistry.getInstance(GroupAssignmentService.class);
    }

    /** @inheritDoc Create an empty UsrGrpExtGrpMap instance. */
    @Override
    protected UsrGrpExtGrpMap newEntity() {
        return new UsrGrpExtGrpMap();
    }

    /** @inheritDoc Return the applications DB Connection. */
    @Override
    protected Connection getConnection() {
        // Returns the injected connection, which is null until injection has run.
        return connection;
    }

}
