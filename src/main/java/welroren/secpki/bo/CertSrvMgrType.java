/*
 * Describes a certificate service manager type by short name and description. It declares no
 * fields and reads both values through inherited getters. validate requires both and caps each at
 * 255 characters.
 */
package welroren.secpki.bo;

import seltato.Entity;
import seltato.LookupException;

import welroren.bo.BoErrorType;

public class CertSrvMgrType extends Entity {

	private static final long serialVersionUID = 20210422001L;

	private static final String[] attributeNames = {
		"ShortName", 
		"Description", 
	};

	/**
	 * Returns the current attribute names
	 */
	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	/**
	 * Short name is checked before description; the first failure throws.
	 */
	@Override
	public void validate() throws LookupException {
		String str = this.getShortName();
		if (str == null) {
			throw new LookupException(this, "ShortName", BoErrorType.MISSING_VALUE);
		}
		if (str.length() > 255) {
			// 255 characters pass; 256 fail.
			throw new LookupException(this, "ShortName", BoErrorType.VALUE_TOO_LONG);
		}
		str = this.getDescription();
		if (str == null) {
			throw new LookupException(this, "Description", BoErrorType.MISSING_VALUE);
		}
		if (str.length() > 255) {
			throw new LookupException(this, "Description", BoErrorType.VALUE_TOO_LONG);
		}
	}

}
