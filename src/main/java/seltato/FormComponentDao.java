package seltato;

import java.util.List;

import welroren.forms.bo.FormComponent;

/**
 * Entity dao for FormComponent that adds a bulk update of the required flag.
 */
public interface FormComponentDao extends EntityDao<FormComponent> {

    /**
     * Updates the required state of the form components of the given form
     * whose sequence is contained in the list.
     */
    void updateRequiredState(final boolean isRequired, final Long formId, List<Integer> sequences) throws DaoException;
}
