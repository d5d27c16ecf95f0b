package welroren.mobile.bo;

import seltato.Entity;
import seltato.LookupException;

import welroren.bo.BoErrorType;

/**
 * Lookup type for SecSignID uses. validate() only checks Description: it must be present and at
 * most 100 characters.
 */
public class SecSignIDUseType extends Entity {
	
	// Serializable
	private static final long serialVersionUID = 20230315001L;
	
	private Boolean saveActive;

	//
	private static final String [] attributeNames = {
			"Description", // internal name
			"saveActive", // internal name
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
		String descr;

		if ((descr = getDescription()) == null)
			throw new LookupException(this, "Description", BoErrorType.MISSING);
		else if (descr.length() > 100) 
			throw new LookupException(this, "Description", BoErrorType.TOO_LONG);			
	}

	/**
	 * Boolean wrapper, so callers must handle null before unboxing.
	 */
	public Boolean getSaveActive() {
		return saveActive;
	}

	public void setSaveActive(Boolean saveActive) {
		this.saveActive = saveActive;
	}

	/**
	 * Whether uses of this type are recorded (saveActive is set); null counts as not recorded.
	 */
	public boolean isRecorded() {
		return Boolean.TRUE.equals(saveActive);
	}
	
	
}
