/*
 * Fills the hooks AbstractCrudService declares for FormInstance: the business logic to delegate
 * to, a fresh entity, and the injected connection.
 */
package seltato;

import java.sql.Connection;

import welroren.forms.bo.FormInstance;

@Service(module = PortalModule.IDSERVER, scope = ScopeMode.REQUEST)
public class FormInstanceRepositoryImpl extends AbstractCrudService<FormInstance> implements FormInstanceRepository {

	@Injectable
	private Connection connection;
	
    @Override
    protected BusinessLogic<FormInstance> getDao() {
        // Fetched from BusinessLogicRegistry on each call, keyed by FormInstanceDao.class.
        return BusinessLogicRegistry.getInstance(FormInstanceDao.class);
    }

    @Override
    protected FormInstance newEntity() {
        return new FormInstance();
    }
    
	@Override
	protected Connection getConnection() {
		return connection;
	}

}
