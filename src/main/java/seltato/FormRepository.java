package seltato;

import java.util.List;

import welroren.forms.bo.Form;

/**
 * Typed EntityDao view of Form.
 */
public interface FormRepository extends EntityDao<Form> {

	// marker interface

	/**
	 * The form that matches the pattern (usually by id), or null when none does.
	 */
	default Form findForm(Form pattern) throws DaoException {
		List<Form> forms = findMatching(pattern);
		return forms.isEmpty() ? null : forms.get(0);
	}
}
