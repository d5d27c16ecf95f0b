/*
 * Request-scoped CRUD service for IpBlockLog rows, whose inherited code works through the
 * IpBlockLogDao2 business logic, new IpBlockLog instances and the injected connection.
 */
package seltato;

import java.sql.Connection;

import welroren.user.bo.IpBlockLog;

@Service(module = PortalModule.IDSERVER, scope = ScopeMode.REQUEST)
public class IpBlockLogDaoImpl extends AbstractCrudService<IpBlockLog> implements IpBlockLogDao {
    @Injectable()
    private Connection connection;

    @Override
    protected BusinessLogic<IpBlockLog> getDao() {
        return BusinessLogicRegistry.getInstance(IpBlockLogDao2.class);
    }

    @Override
    protected IpBlockLog newEntity() {
        return new IpBlockLog();
    }

    @Override
    protected Connection getConnection() {
        return connection;
    }
}
