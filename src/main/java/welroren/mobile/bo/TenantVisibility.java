package welroren.mobile.bo;

import seltato.Entity;
import seltato.LookupException;

import welroren.bo.BoErrorType;

/**
 * Lookup entity with a description only. validate() requires it and caps it at 125 characters: 125
 * passes and 126 throws TOO_LONG.
 */
public class TenantVisibility extends Entity {
	
	private static final long serialVersionUID = 20250716001L;
	
	private static final String [] attributeNames = {
			"description"
			};

	/**
	 * Subclasses overriding this MUST set the attributeNames field to a corresponding name vector
	 */
	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	/**	
	 * Validate this BO instance. 
	 * Throws LookupException if not valid.
	 */
	@Override
	public void validate() throws LookupException {
		String description;

		if ((description = getDescription()) == null)
			throw new LookupException(this, "Description", BoErrorType.MISSING);
		else if (description.length() > 125) 
			throw new LookupException(this, "Description", BoErrorType.TOO_LONG);			
	}
	

}
