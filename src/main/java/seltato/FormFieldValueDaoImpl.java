/*
 * Request-scoped CRUD service for FormFieldValue rows, where AbstractCrudService runs its
 * operations with the FormFieldValueDao2 business logic, fresh FormFieldValue objects and the
 * injected connection.
 */
package seltato;

import java.sql.Connection;

import welroren.forms.bo.FormFieldValue;

@Service(module = PortalModule.IDSERVER, scope = ScopeMode.REQUEST)
public class FormFieldValueDaoImpl extends AbstractCrudService<FormFieldValue> implements FormFieldValueDao {
    @Injectable()
    private Connection connection;

    @Override
    protected BusinessLogic<FormFieldValue> getDao() {
        return BusinessLogicRegistry.getInstance(FormFieldValueDao2.class);
    }

    @Override
    protected FormFieldValue newEntity() {
        return new FormFieldValue();
    }

    @Override
    protected Connection getConnection() {
        return connection;
    }
}
