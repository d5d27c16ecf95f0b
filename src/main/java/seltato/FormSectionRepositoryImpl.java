/*
 * Fills the hooks AbstractCrudService declares for FormSection: the business logic to delegate to,
 * a fresh entity, and the injected connection.
 */
package seltato;

import java.sql.Connection;

import welroren.forms.bo.FormSection;

@Service(module = PortalModule.IDSERVER, scope = ScopeMode.REQUEST)
public class FormSectionRepositoryImpl extends AbstractCrudService<FormSection> implements FormSectionRepository {

	@Injectable
	private Connection connection;
	
    @Override
    protected BusinessLogic<FormSection> getDao() {
        // Fetched from BusinessLogicRegistry on each call, keyed by FormSectionDao.class.
        return BusinessLogicRegistry.getInstance(FormSectionDao.class);
    }

    @Override
    protected FormSection newEntity() {
        return new FormSection();
    }
    
	@Override
	protected Connection getConnection() {
		return connection;
	}

}
