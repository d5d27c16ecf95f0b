/*
 * Fills the hooks AbstractCrudService declares for FormSectionComp: the business logic to delegate
 * to, a fresh entity, and the injected connection.
 */
package seltato;

import java.sql.Connection;

import welroren.forms.bo.FormSectionComp;

@Service(module = PortalModule.IDSERVER, scope = ScopeMode.REQUEST)
public class FormSectionCompRepositoryImpl extends AbstractCrudService<FormSectionComp> implements FormSectionCompRepository {

	@Injectable
	private Connection connection;
	
    @Override
    protected BusinessLogic<FormSectionComp> getDao() {
        // Fetched from BusinessLogicRegistry on each call, keyed by FormSectionCompDao.class.
        return BusinessLogicRegistry.getInstance(FormSectionCompDao.class);
    }

    @Override
    protected FormSectionComp newEntity() {
        return new FormSectionComp();
    }
    
	@Override
	protected Connection getConnection() {
		return connection;
	}

}
