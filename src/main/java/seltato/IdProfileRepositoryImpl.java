/*
 * Fills the hooks AbstractCrudService declares for IdProfile: the business logic to delegate to, a
 * fresh entity, and the injected connection.
 */
package seltato;

import java.sql.Connection;

import welroren.user.bo.IdProfile;

@Service(module = PortalModule.IDSERVER, scope = ScopeMode.REQUEST)
public class IdProfileRepositoryImpl extends AbstractCrudService<IdProfile> implements IdProfileRepository {

    @Injectable
    private Connection connection;

    @Override
    protected BusinessLogic<IdProfile> getDao() {
        // Fetched from BusinessLogicRegistry on each call, keyed by IdProfileDao.class.
        return BusinessLogicRegistry.getInstance(IdProfileDao.class);
    }

    @Override
    protected IdProfile newEntity() {
        return new IdProfile();
    }

    @Override
    protected Connection getConnection() {
        return connection;
    }

}
