/*
 * Gives FormInstance its own typed EntityDao interface for FormInstanceRepositoryImpl.
 */
package seltato;

import welroren.forms.bo.FormInstance;

public interface FormInstanceRepository extends EntityDao<FormInstance> {
	

}
