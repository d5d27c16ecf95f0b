package welroren.mobile.bo;

import seltato.Entity;
import seltato.LookupException;

/**
 * A use case an external LDAP directory can serve (account creation, login, profile data, signer search ...).
 * The names of the use cases are the descriptions of this table.
 */
public class LdapUseCaseType extends Entity {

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
		// The description is required and may have at most 255 characters.
		checkRequired("description", getDescription());
		checkMaxLength("description", getDescription(), 255);
	}

	/**
	 * @return a name of the use case id for log texts
	 */
	public static String getName(int useCaseId) {
		// Only the number is used, not the stored description. For example, 3 gives "LDAP use case
		// 3".
		return "LDAP use case " + useCaseId;
	}
}
