/*
 * Gives FormSectionComp its own typed EntityDao interface for FormSectionCompRepositoryImpl.
 */
package seltato;

import welroren.forms.bo.FormSectionComp;

public interface FormSectionCompRepository extends EntityDao<FormSectionComp> {

}
