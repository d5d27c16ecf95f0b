package welroren.pintan.bo;

import seltato.Entity;
import seltato.LookupException;

import welroren.bo.BoErrorType;

/**
 * The class PolicyType contains the description of a policy type.
 * 
 */
public class PolicyType extends Entity {

	/**
	 * The serial version is fixed so that serialized instances stay compatible with this class.
	 */
	private static final long serialVersionUID = 20230615001L;

	private static final String[] attributeNames = { "Description" };

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	/**
	 * The id of the policy type (column PolicyTypeId).
	 */
	public Long getTypeId() {
		return getId();
	}

	// --- Validation -------------------------------------------------------------------------

	/**
	 * Checks the persistent entity for data consistency. This method checks if all necessary
	 * attributes are set and within the conditions validation rules.
	 *
	 * @throws LookupException
	 *             if validation fails (i.e. the entity object does not contain consistent data)
	 */
	@Override
	public void validate() throws LookupException {
		// A null description fails with BoErrorType.ah and one over 125 characters fails with
		// BoErrorType.ai. Exactly 125 characters still passes.
		String description = getDescription();
		if (description == null) {
			throw new LookupException(this, "Description", BoErrorType.ah);
		}
		else if (description.length() > 125) {
			throw new LookupException(this, "Description", BoErrorType.ai);
		}
	}
}
