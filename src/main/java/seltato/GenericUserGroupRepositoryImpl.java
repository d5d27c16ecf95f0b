/*
 * Fills the hooks AbstractCrudService declares for GenericUserGroup: the business logic to
 * delegate to, a fresh entity, and the injected connection.
 */
package seltato;

import java.sql.Connection;

import welroren.mobile.bo.GenericUserGroup;

@Service(module = PortalModule.IDSERVER, scope = ScopeMode.REQUEST)
public class GenericUserGroupRepositoryImpl extends AbstractCrudService<GenericUserGroup> implements GenericUserGroupRepository {

    @Injectable
    private Connection connection;

    @Override
    protected BusinessLogic<GenericUserGroup> getDao() {
        // Fetched from BusinessLogicRegistry on each call, keyed by GenericUserGroupBo.class
        // rather than a Dao class.
        return BusinessLogicRegistry.getInstance(GenericUserGroupBo.class);
    }

    @Override
    protected GenericUserGroup newEntity() {
        return new GenericUserGroup();
    }

    @Override
    protected Connection getConnection() {
        return connection;
    }

}
