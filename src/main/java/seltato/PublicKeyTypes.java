package seltato;

/**
 * Names of the types of the devices' public keys, by the ids that the app's messages and the
 * devices carry (1 RSA, 2 elliptic curve).
 */
final class PublicKeyTypes {

	private PublicKeyTypes() {
	}

	/**
	 * @return the name of the key type, or an empty string for an unknown id
	 */
	static String nameOf(int publicKeyType) {
		// Ids other than 1 and 2 give "" rather than an exception, so callers must test for an
		// empty name.
		switch (publicKeyType) {
			case 1:
				return "RSA";
			case 2:
				return "EC";
			default:
				return "";
		}
	}
}
