/*
 * An entity with no attributes of its own: defAttributes returns an empty array and validate makes
 * no checks.
 */
package welroren.bo;

import seltato.Entity;
import seltato.LookupException;

/**
 * A SecPKI server of the installation.
 */
public class SecPKIServer extends Entity {

	private static final long serialVersionUID = 20250801001L;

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
