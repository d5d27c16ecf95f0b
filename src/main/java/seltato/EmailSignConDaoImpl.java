/*
 * Request-scoped CRUD service for EmailSignCon rows that also implements deleteByOrgId by calling
 * the registered business logic directly with the injected connection.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;

import org.jetbrains.annotations.NotNull;

import welroren.secpki.bo.EmailSignCon;

@Service(module = PortalModule.IDSERVER, scope = ScopeMode.REQUEST)
public class EmailSignConDaoImpl extends AbstractCrudService<EmailSignCon>
    implements EmailSignConDao2
{
    @Injectable()
    private Connection connection;

    @Override
    protected BusinessLogic<EmailSignCon> getDao() {
        return BusinessLogicRegistry.getInstance(EmailSignConDao.class);
    }

    @Override
    protected EmailSignCon newEntity() {
        return new EmailSignCon();
    }

    @Override
    protected Connection getConnection() {
        return connection;
    }

    @Override
    public long deleteByOrgId(@NotNull Long orgId) throws StatusException {
        try {
            // This skips the inherited CRUD helpers and hands the connection field straight to the
            // business logic, and any SQLException is wrapped in a StatusException naming the
            // organization.
            return getDao().deleteByOrgId(orgId, connection);
        } catch (SQLException e) {
            throw new StatusException("Cannot delete the EmailSignCon rows of organization " + orgId, e);
        }
    }
}
