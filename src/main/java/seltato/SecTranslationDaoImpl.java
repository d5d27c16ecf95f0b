/*
 * Connects SecTranslation entities to the generic AbstractCrudService by supplying the registry's
 * business-logic instance, a factory for blank entities and the injected connection; the Service
 * annotation marks the class request-scoped.
 */
package seltato;

import java.sql.Connection;

import welroren.bo.SecTranslation;

@Service(module = PortalModule.IDSERVER, scope = ScopeMode.REQUEST)
public class SecTranslationDaoImpl extends AbstractCrudService<SecTranslation> implements SecTranslationDao2 {

    @Injectable
    private Connection connection;

    @Override
    protected BusinessLogic<SecTranslation> getDao() {
        return BusinessLogicRegistry.getInstance(SecTranslationDao.class);
    }

    @Override
    protected SecTranslation newEntity() {
        return new SecTranslation();
    }

    @Override
    protected Connection getConnection() {
        return connection;
    }

}
