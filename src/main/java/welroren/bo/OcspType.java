/*
 * An OCSP type that carries only a description. validate requires it and limits it to 512
 * characters, where the description checks of the other classes here stop at 255.
 */
package welroren.bo;

import seltato.Entity;
import seltato.LookupException;

/**
 * OCSP type, includes description
 */
public class OcspType extends Entity {
	private static final long serialVersionUID = 100010L;

	private static final String[] attributeNames = { "Description" };

	@Override
	public String[] defAttributes() { return attributeNames; }

	public OcspType() {	 }

	/**
	 * Unlike OrgType siblings, only auditing is turned off here; isVersioned is not overridden.
	 */
	@Override public boolean isAuditable() { return false; }

	@Override
	public void validate() throws LookupException {
		// validate description
		String description = getDescription();
		if (description == null) {
			throw new LookupException(this, "Description", BoErrorType.REQUIRED);
		}
		else {
			if (description.length() > 512) {
				throw new LookupException(this, "Description", BoErrorType.TOO_LONG);
			}
		}
	}

}
