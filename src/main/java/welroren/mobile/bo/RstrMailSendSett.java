/*
 * Holds a lookup row made of its own id field and the inherited description. The id alone is the
 * unique key, and validate needs both values with the description capped at 255 characters.
 */
package welroren.mobile.bo;

import seltato.Entity;
import seltato.LookupException;

import welroren.bo.BoErrorType;

public class RstrMailSendSett extends Entity {

	private static final long serialVersionUID = 20240716001L;
	/**
	 * Only a getter is declared for this id in the class.
	 */
	private Long rstrMailSendSettId;

	private static final String attributeNames[] = { "description" };
	
	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	@Override
	public void validate() throws LookupException {
		
		// This runs before the description check, so a missing id is reported even when the
		// description is also null or too long.
		if (getRstrMailSendSettId() == null) {
			throw new LookupException(this, "rstrMailSendSettId", BoErrorType.VALUE_REQUIRED);
		}
		
		String description = getDescription();
		if (description == null) {
			throw new LookupException(this, "Description", BoErrorType.VALUE_REQUIRED);
		} else if (description.length() > 255) {
			throw new LookupException(this, "Description", BoErrorType.VALUE_TOO_LONG);
		}
	}

	public Long getRstrMailSendSettId() {
		return rstrMailSendSettId;
	}

	@Override
	public String getUniqueKey() {
		return "rstrMailSendSettId";
	}

}
