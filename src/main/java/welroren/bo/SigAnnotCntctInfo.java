/*
 * Holds a single contactKey string as an entity. validate checks it against a maximum length of
 * 4000 characters, and it is the only attribute listed.
 */
package welroren.bo;

import seltato.Entity;
import seltato.LookupException;

/**
 * The contact information shown in a signature annotation.
 */
public class SigAnnotCntctInfo extends Entity {

	private static final long serialVersionUID = 20250801001L;

	private String contactKey;

	private static final String[] attributeNames = {
		"contactKey"
	};

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	@Override
	public void validate() throws LookupException {
		checkMaxLength("contactKey", contactKey, 4000);
	}

	public String getContactKey() {
		return contactKey;
	}

	public void setContactKey(String contactKey) {
		this.contactKey = contactKey;
	}
}
