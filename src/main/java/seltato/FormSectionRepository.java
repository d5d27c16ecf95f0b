/*
 * Gives FormSection its own typed EntityDao interface for FormSectionRepositoryImpl.
 */
package seltato;

import welroren.forms.bo.FormSection;

public interface FormSectionRepository  extends EntityDao<FormSection> {

}
