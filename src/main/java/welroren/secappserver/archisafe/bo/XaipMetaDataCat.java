package welroren.secappserver.archisafe.bo;

import seltato.Entity;
import seltato.LookupException;

import welroren.bo.BoErrorType;

/**
 * The business object class XaipMetaDataCat represents a meta data category.
 * 
 */
public class XaipMetaDataCat extends Entity {

	private static final long serialVersionUID = 100002L;

	private static final String[] attributeNames = { "Name" };

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	// --- Validation -------------------------------------------------------------------------

	/**
	 * Checks the persistent entity for data consistency. This methods checks if all necessary
	 * attributes are set and within the conditions validation rules.
	 *
	 * @throws LookupException
	 *             if validation fails (i.e. the entity object does not contain consistent data)
	 */
	@Override
	public void validate() throws LookupException {
		// The name is required and may be up to 100 characters. Null raises BoErrorType.ah and
		// anything longer raises BoErrorType.ai.
		String sName = getName();
		if (sName == null) {
			throw new LookupException(this, "Name", BoErrorType.ah);
		}
		else if (sName.length() > 100) {
			throw new LookupException(this, "Name", BoErrorType.ai);
		}
	}
}
