package seltato;

/**
 * LDAP result codes.
 */
public class LdapResultCodes {

	/**
	 * Returns the meaning of the result code.
	 * 
	 * @param resultCode the integer code
	 * @return the string with the error description
	 */
	public static String describeResultCode(int resultCode) {
		// Only code 49 has a name. Other codes come back as the bare number, e.g. 32 gives "(32)".
		if (resultCode == 49) {
			return "'invalid credentials' (49)";
		}
		return "(" + resultCode + ")";
	}
}
