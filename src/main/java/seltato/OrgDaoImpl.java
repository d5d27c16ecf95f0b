/*
 * Request-scoped CRUD service for Org rows, where AbstractCrudService draws on the business logic
 * registered under OrgDao, new Org objects and the injected connection.
 */
package seltato;

import java.sql.Connection;

import welroren.bo.Org;

@Service(module = PortalModule.IDSERVER, scope = ScopeMode.REQUEST)
public class OrgDaoImpl extends AbstractCrudService<Org>
    implements OrgDao2
{
    @Injectable()
    private Connection connection;

    @Override
    protected BusinessLogic<Org> getDao() {
        return BusinessLogicRegistry.getInstance(OrgDao.class);
    }

    @Override
    protected Org newEntity() {
        return new Org();
    }

    @Override
    protected Connection getConnection() {
        return connection;
    }
}
