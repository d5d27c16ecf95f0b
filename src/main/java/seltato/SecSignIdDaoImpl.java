/*
 * Request-scoped IDSERVER service backing SecSignIdDao with AbstractCrudService: the three
 * overrides give it the injected connection, new SecSignID instances and the business logic
 * registered for SecSignIdBL.
 */
package seltato;

import java.sql.Connection;

import welroren.mobile.bo.SecSignID;

@Service(module = PortalModule.IDSERVER, scope = ScopeMode.REQUEST)
public class SecSignIdDaoImpl extends AbstractCrudService<SecSignID> implements SecSignIdDao {

    @Injectable
    private Connection connection;

    @Override
    protected BusinessLogic<SecSignID> getDao() {
        return BusinessLogicRegistry.getInstance(SecSignIdBL.class);
    }

    @Override
    protected SecSignID newEntity() {
        return new SecSignID();
    }

    @Override
    protected Connection getConnection() {
        return connection;
    }

}
