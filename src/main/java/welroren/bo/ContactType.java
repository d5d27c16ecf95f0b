package welroren.bo;

import seltato.Entity;
import seltato.LookupException;

/**
 * A type of contact (address) of a person: the person's own address or a shipping address.
 */
public class ContactType extends Entity {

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
		checkRequired("description", getDescription());
		checkMaxLength("description", getDescription(), 255);
	}

	/** the address of the person itself */
	public static final Long PERSON = Long.valueOf(1L);
	/** the type a contact gets when none is given */
	public static final Long DEFAULT_CONTACT_TYPE = PERSON;
	/** the address that cards and letters are sent to */
	public static final Long SHIPPING_ADDRESS = Long.valueOf(2L);
}
