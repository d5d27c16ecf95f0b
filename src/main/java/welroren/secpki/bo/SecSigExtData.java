/*
 * Declares a stored entity with no attributes of its own and a validate that checks nothing.
 */
package welroren.secpki.bo;

import seltato.Entity;
import seltato.LookupException;

/**
 * Extra data stored with an archived signature.
 */
public class SecSigExtData extends Entity {

	private static final long serialVersionUID = 20250801001L;

	/**
	 * Empty, so defAttributes returns a zero-length array.
	 */
	private static final String[] attributeNames = {

	};

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	@Override
	public void validate() throws LookupException {
	}
}
