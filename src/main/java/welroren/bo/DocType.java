/*
 * Entity for a document type that declares only the inherited description attribute; validate
 * requires it and caps it at 255 characters.
 */
package welroren.bo;

import seltato.Entity;
import seltato.LookupException;

/**
 * A type of document.
 */
public class DocType extends Entity {

	private static final long serialVersionUID = 20250801001L;

	private static final String[] attributeNames = {
		"description"
	};

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	@Override
	public void validate() throws LookupException {
		// The required check runs before the length check.
		checkRequired("description", getDescription());
		checkMaxLength("description", getDescription(), 255);
	}
}
