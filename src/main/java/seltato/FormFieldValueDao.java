/*
 * Typed EntityDao for FormFieldValue entities that adds no methods.
 */
package seltato;

import welroren.forms.bo.FormFieldValue;

public interface FormFieldValueDao extends EntityDao<FormFieldValue> {

}
