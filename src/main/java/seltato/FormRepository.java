package seltato;

import welroren.forms.bo.Form;

/**
 * Typed EntityDao view of Form; it declares no methods of its own.
 */
public interface FormRepository extends EntityDao<Form> {

	// marker interface
	
}
