package seltato;

import java.sql.Connection;

import welroren.user.bo.UsrCntngntPckg;

/**
 * DAO for user contingent data.
 *
 * This is a wrapper to allow dependency injection.
 */
@Service(module = PortalModule.IDSERVER, scope = ScopeMode.REQUEST)
public class UsrCntngntPckgDao extends AbstractCrudService<UsrCntngntPckg> implements UsrCntngntPckgRepository {

    /** The applications DB connection. */
    @Injectable
    private Connection connection;

    /** @inheritDoc The delegate business logic. */
    @Override
    protected BusinessLogic<UsrCntngntPckg> getDao() {
        // The business logic is looked up in the registry on each call; this wrapper keeps no
        // instance.
        return BusinessLogicRegistry.getInstance(ContingentPackageService.class);
    }

    /** @inheritDoc Create an empty UsrCntngntPckg instance. */
    @Override
    protected UsrCntngntPckg newEntity() {
        return new UsrCntngntPckg();
    }

    /** @inheritDoc Return the applications DB Connection. */
    @Override
    protected Connection getConnection() {
        // Returns the injected connection, which is null until injection has run.
        return connection;
    }

}
