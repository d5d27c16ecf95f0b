/*
 * Serves as the FieldDao for Field entities by giving AbstractCrudService the FieldDao2 business
 * logic from BusinessLogicRegistry, new Field objects and the injected Connection.
 */
package seltato;

import java.sql.Connection;

import welroren.forms.bo.Field;

@Service(module = PortalModule.IDSERVER, scope = ScopeMode.REQUEST)
public class FieldDBRepository extends AbstractCrudService<Field> implements FieldDao {

  @Injectable
  private Connection connection;

  @Override
  protected BusinessLogic<Field> getDao() {
    return BusinessLogicRegistry.getInstance(FieldDao2.class);
  }

  @Override
  protected Field newEntity() {
    return new Field();
  }

  @Override
  protected Connection getConnection() {
    return connection;
  }
}
