package seltato;

import welroren.bo.DashboardConfig;

/**
 * A Data Access Object (DAO) for interacting with the database to manage
 * DashboardConfig entities.
 *
 * <p>This DAO provides operations to fetch and persist dashboard configuration
 * information in the data store. </p>
 */
public class DashboardConfigDao extends BusinessLogic<DashboardConfig> {

    /**
     * Constructs a new DashboardConfigDao.
     *
     * @param context the application context containing configuration and
     *                shared resources.
     * @param session the current application server session used for database
     *                access and authentication context.
     */
    public DashboardConfigDao(AppContext context, SecAppServerThread session) {
        super(context, session);
    }

    /**
     * No custom queries. This factory supplies blank DashboardConfig instances for the inherited
     * BusinessLogic operations.
     */
    @Override
    protected DashboardConfig newBo() {
        return new DashboardConfig();
    }
}
