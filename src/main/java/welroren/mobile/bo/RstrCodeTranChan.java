/*
 * Holds a lookup row with an id field and an inherited description. validate requires the id and a
 * description of at most 255 characters, and the id alone forms the unique key.
 */
package welroren.mobile.bo;

import seltato.Entity;
import seltato.LookupException;

import welroren.bo.BoErrorType;

public class RstrCodeTranChan extends Entity {

	private static final long serialVersionUID = 20240716001L;
	/**
	 * The class declares only a getter for this id.
	 */
	private Long rstrCodeTranChanId;

	private static final String attributeNames[] = { "description" };
	
	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	@Override
	public void validate() throws LookupException {
		
		// The id is checked before the description, so an object missing both reports
		// rstrCodeTranChanId.
		if (getRstrCodeTranChanId() == null) {
			throw new LookupException(this, "rstrCodeTranChanId", BoErrorType.VALUE_REQUIRED);
		}
		
		String description = getDescription();
		if (description == null) {
			throw new LookupException(this, "Description", BoErrorType.VALUE_REQUIRED);
		} else if (description.length() > 255) {
			throw new LookupException(this, "Description", BoErrorType.VALUE_TOO_LONG);
		}
	}

	public Long getRstrCodeTranChanId() {
		return rstrCodeTranChanId;
	}

	@Override
	public String getUniqueKey() {
		return "rstrCodeTranChanId";
	}

}
