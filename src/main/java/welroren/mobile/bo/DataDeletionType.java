/*
 * Entity with a single Description attribute whose validate enforces presence and a length limit.
 */
package welroren.mobile.bo;

import seltato.Entity;
import seltato.LookupException;

import welroren.bo.BoErrorType;

public class DataDeletionType extends Entity {

	private static final long serialVersionUID = 20240321001L;

	private static final String ATTR_NAMES[] = { "Description" };

	@Override
	public String[] defAttributes() {
		return ATTR_NAMES;
	}

	
	/**
	 * Validates the attributes of this object, throwing exceptions for bad data.
	 */
	@Override
	public void validate() throws LookupException {
		// getDescription is inherited from Entity. super.validate is not called, so these two
		// checks are the whole validation.
		String description = getDescription();
		if (description == null)
			throw new LookupException(this, "Description", BoErrorType.ah);
		// 125 characters pass and 126 fail with BoErrorType.ai. The null check must come first, or
		// length() would throw NullPointerException on a missing description.
		if (description.length() > 125)
			throw new LookupException(this, "Description", BoErrorType.ai);
	}
}
