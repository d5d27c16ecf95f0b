/*
 * Holds a SAML attribute format type lookup row. It has an inherited description, required and
 * capped at 255 characters, and a fixedType flag that validate requires to be non-null.
 */
package welroren.mobile.bo;

import seltato.Entity;
import seltato.LookupException;

import welroren.bo.BoErrorType;

public class SamlAttrFrmtType extends Entity {

	private static final long serialVersionUID = 20170712001L;
	private static final String attributeNames[] = { "Description", "FixedType" };

	private Boolean fixedType;
	
	@Override
	public String[] defAttributes() {
		return attributeNames;
	}
	
	@Override
	public void validate() throws LookupException {
		String description = getDescription();
		if (description == null) {
			throw new LookupException(this, "Description", BoErrorType.VALUE_REQUIRED);
		}
		else if (description.length() > 255){
			throw new LookupException(this, "Description", BoErrorType.VALUE_TOO_LONG);
		}
		// The flag is checked after the description, so a missing flag is only reported once the
		// description passes; false is accepted.
		if (getFixedType() == null) {
			throw new LookupException(this, "FixedType", BoErrorType.VALUE_REQUIRED);
		}
	}
	
	public Boolean getFixedType() {
		return fixedType;
	}
}
