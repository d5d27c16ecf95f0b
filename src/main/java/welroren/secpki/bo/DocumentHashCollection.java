/*
 * An Entity with no fields of its own: defAttributes returns an empty name list, and validate
 * accepts every instance.
 */
package welroren.secpki.bo;

import seltato.Entity;
import seltato.LookupException;

/**
 * A collection of hashes of documents.
 */
public class DocumentHashCollection extends Entity {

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
