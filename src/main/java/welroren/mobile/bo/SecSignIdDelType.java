/*
 * Holds a description row keyed by the type id that getKeyNames names. validate needs both the id
 * and the description, and the description may be at most 255 characters long.
 */
package welroren.mobile.bo;

import seltato.Entity;
import seltato.LookupException;

import welroren.bo.BoErrorType;

/**
 * The reason for SecSignID Deletion. 
 */
public class SecSignIdDelType extends Entity {
	
	// Serializable
	private static final long serialVersionUID = 20240716001L;
	
	// Attributes
	private Long secSignIdDelTypeId;
	
	//
	private static final String [] attributeNames = {
			"description"
			};
	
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

		// The checks run in this order: id, then a missing description, then its length. Only the
		// first failure is thrown, so a null description never reaches the length test.
		if (getSecSignIdDelTypeId() == null) 
			throw new LookupException(this, "SecSignIdDelTypeId", BoErrorType.MISSING);
		if ((description = getDescription()) == null) 
			throw new LookupException(this, "Description", BoErrorType.MISSING);
		// The limit includes 255: a 255-character description passes and a 256-character one
		// throws TOO_LONG.
		if (description.length() > 255) 
			throw new LookupException(this, "Description", BoErrorType.TOO_LONG);			
	}

	public Long getSecSignIdDelTypeId() {
		return secSignIdDelTypeId;
	}

	@Override
	public String getKeyNames() {
		// Names the key as a string. getSecSignIdDelTypeId reads the field of that name.
		return "secSignIdDelTypeId";
	}

}
