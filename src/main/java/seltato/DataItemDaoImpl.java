/*
 * Request-scoped CRUD service for DataItem rows, backed by the DataItemService business logic and
 * the injected connection that AbstractCrudService reaches through these overrides.
 */
package seltato;

import java.sql.Connection;

import welroren.workflow.bo.DataItem;

@Service(module = PortalModule.IDSERVER, scope = ScopeMode.REQUEST)
public class DataItemDaoImpl extends AbstractCrudService<DataItem> implements DataItemDao {
	 @Injectable()
	private Connection connection;
	
	@Override
	protected BusinessLogic<DataItem> getDao() {
		return BusinessLogicRegistry.getInstance(DataItemService.class);
	}

	@Override
	protected DataItem newEntity() {
		return new DataItem();
	}

	@Override
	protected Connection getConnection() {

		return connection;
	}

}
