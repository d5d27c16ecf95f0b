/*
 * Fills the hooks AbstractCrudService declares for IdCard: the business logic to delegate to, a
 * fresh entity, and the injected connection.
 */
package seltato;

import java.sql.Connection;

import welroren.user.bo.IdCard;

@Service(module = PortalModule.IDSERVER, scope = ScopeMode.REQUEST)
public class IdCardRepositoryImpl extends AbstractCrudService<IdCard> implements IdCardRepository {

    @Injectable
    private Connection connection;

    @Override
    protected BusinessLogic<IdCard> getDao() {
        // Fetched from BusinessLogicRegistry on each call, keyed by IdCardDao.class.
        return BusinessLogicRegistry.getInstance(IdCardDao.class);
    }

    @Override
    protected IdCard newEntity() {
        return new IdCard();
    }

    @Override
    protected Connection getConnection() {
        return connection;
    }

}
