package welroren.secpki.bo;

import seltato.Entity;
import seltato.LookupException;

/**
 * The lock held while the over hashes of signed documents are computed.
 */
public class OverHashLock extends Entity {

	private static final long serialVersionUID = 20250801001L;

	/**
	 * The list is empty: no attributes are declared here, and validate checks nothing.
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
