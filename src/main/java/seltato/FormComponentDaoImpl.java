/*
 * Request-scoped CRUD service for FormComponent rows that adds a bulk update of the required flag,
 * run directly on the registered business logic with the injected connection.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import welroren.forms.bo.FormComponent;

@Service(module = PortalModule.IDSERVER, scope = ScopeMode.REQUEST)
public class FormComponentDaoImpl extends AbstractCrudService<FormComponent> implements FormComponentDao {
    @Injectable()
    private Connection connection;

    @Override
    protected BusinessLogic<FormComponent> getDao() {
        return BusinessLogicRegistry.getInstance(FormComponentDao2.class);
    }

    @Override
    protected FormComponent newEntity() {
        return new FormComponent();
    }

    @Override
    protected Connection getConnection() {
        return connection;
    }

    @Override
    public void updateRequiredState(final boolean isRequired, final Long formId, List<Integer> sequences) throws DaoException {
        try {
            final FormComponent updateObj = new FormComponent();
            updateObj.setIsRequired(isRequired);

            // queryObj selects the rows, those with the given formId and a sequence in the list,
            // while updateObj carries only the new flag.
            final FormComponent queryObj = new FormComponent();
            queryObj.setFormId(formId);
            queryObj.addInCondition("sequence", 12, sequences);

            // replaceBo takes the values first and the selection second.
            getDao().replaceBo(updateObj, queryObj, connection);
        } catch (BoException | SQLException e) {
            throw new DaoException("Error while updating form component required state", e);
        } catch (StatusException e) {
            throw new DaoException("Error while updating form component required state", e.getStatus(), e);
        }
    }
}
