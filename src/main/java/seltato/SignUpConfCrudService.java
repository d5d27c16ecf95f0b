package seltato;

import java.sql.Connection;

import welroren.user.bo.SignUpConf;

/**
 * Request-scoped access to the sign-up configurations in the database, the service the registry
 * hands out for {@link SignUpConfDao}.
 */
@Service(module = PortalModule.IDSERVER, scope = ScopeMode.REQUEST)
public class SignUpConfCrudService extends AbstractCrudService<SignUpConf> implements SignUpConfDao {

    @Injectable
    private Connection connection;

    @Override
    protected BusinessLogic<SignUpConf> getDao() {
        return InheritableConfigManager.getRepository(SignUpConf.class);
    }

    @Override
    protected Connection getConnection() {
        return connection;
    }
}
