/*
 * Connects Text entities to AbstractCrudService through the TextService business logic from the
 * registry, a factory for blank Text instances, and the injected connection.
 */
package seltato;

import java.sql.Connection;

import welroren.bo.Text;

@Service(module = PortalModule.IDSERVER, scope = ScopeMode.REQUEST)
public class TextDaoImpl extends AbstractCrudService<Text> implements TextDao {

    @Injectable
    private Connection connection;

    @Override
    protected BusinessLogic<Text> getDao() {
        return BusinessLogicRegistry.getInstance(TextService.class);
    }

    @Override
    protected Text newEntity() {
        return new Text();
    }

    @Override
    protected Connection getConnection() {
        return connection;
    }

}
