package seltato;

import java.util.HashMap;
import java.util.Map;

/**
 * Readable names of object identifiers: of hash and signature algorithms, and of the names
 * {@link Asn1ObjectId#getShortName()} knows (name attributes, elliptic curves).
 */
public final class OidNames {

	/**
	 * The built-in names. register can add to these and also replace them.
	 */
	private static final Map<String, String> ALGORITHM_NAMES = new HashMap<>();

	static {
		ALGORITHM_NAMES.put("1.3.14.3.2.26", "SHA-1");
		ALGORITHM_NAMES.put("2.16.840.1.101.3.4.2.4", "SHA-224");
		ALGORITHM_NAMES.put("2.16.840.1.101.3.4.2.1", "SHA-256");
		ALGORITHM_NAMES.put("2.16.840.1.101.3.4.2.2", "SHA-384");
		ALGORITHM_NAMES.put("2.16.840.1.101.3.4.2.3", "SHA-512");
		ALGORITHM_NAMES.put("2.16.840.1.101.3.4.2.7", "SHA3-224");
		ALGORITHM_NAMES.put("2.16.840.1.101.3.4.2.8", "SHA3-256");
		ALGORITHM_NAMES.put("2.16.840.1.101.3.4.2.9", "SHA3-384");
		ALGORITHM_NAMES.put("2.16.840.1.101.3.4.2.10", "SHA3-512");
		ALGORITHM_NAMES.put("1.3.36.3.2.1", "RIPEMD-160");
		ALGORITHM_NAMES.put("1.2.840.113549.1.1.1", "RSA");
		ALGORITHM_NAMES.put("1.2.840.113549.1.1.5", "SHA-1 with RSA");
		ALGORITHM_NAMES.put("1.2.840.113549.1.1.14", "SHA-224 with RSA");
		ALGORITHM_NAMES.put("1.2.840.113549.1.1.11", "SHA-256 with RSA");
		ALGORITHM_NAMES.put("1.2.840.113549.1.1.12", "SHA-384 with RSA");
		ALGORITHM_NAMES.put("1.2.840.113549.1.1.13", "SHA-512 with RSA");
		ALGORITHM_NAMES.put("1.2.840.113549.1.1.10", "RSASSA-PSS");
		ALGORITHM_NAMES.put("1.2.840.10045.2.1", "EC");
		ALGORITHM_NAMES.put("1.2.840.10045.4.1", "ECDSA with SHA-1");
		ALGORITHM_NAMES.put("1.2.840.10045.4.3.1", "ECDSA with SHA-224");
		ALGORITHM_NAMES.put("1.2.840.10045.4.3.2", "ECDSA with SHA-256");
		ALGORITHM_NAMES.put("1.2.840.10045.4.3.3", "ECDSA with SHA-384");
		ALGORITHM_NAMES.put("1.2.840.10045.4.3.4", "ECDSA with SHA-512");
		ALGORITHM_NAMES.put("1.2.840.10040.4.1", "DSA");
		ALGORITHM_NAMES.put("1.3.101.112", "Ed25519");
		ALGORITHM_NAMES.put("1.3.101.113", "Ed448");
	}

	private OidNames() {
	}

	/**
	 * Adds or replaces the readable name of an object identifier.
	 * @param oid the identifier in dotted form
	 * @param name its name
	 */
	public static synchronized void register(String oid, String name) {
		// Trimmed so that getName, which trims too, finds it. Registering " 1.3.14.3.2.26"
		// replaces the SHA-1 name.
		ALGORITHM_NAMES.put(oid.trim(), name);
	}

	/**
	 * Same as {@link #getName(String)}: a name that is no object identifier is kept as it is.
	 */
	public static String format(String oid) {
		// An alias of getName.
		return getName(oid);
	}

	/**
	 * @param oid an object identifier in dotted form, e.g. "2.16.840.1.101.3.4.2.1"
	 * @return its name, e.g. "SHA-256", else the identifier itself; null for null
	 */
	public static String getName(String oid) {
		if (oid == null) {
			return null;
		}
		// The trimmed text is used for the lookups, but the untrimmed input is what returns on
		// failure.
		String dotted = oid.trim();
		String name = ALGORITHM_NAMES.get(dotted);
		if (name != null) {
			return name;
		}
		try {
			// Falls back to the short name of Asn1ObjectId for identifiers not in the map.
			return new Asn1ObjectId(dotted).getShortName();
		} catch (RuntimeException e) {
			// No valid dotted identifier: shown as it is.
			return oid;
		}
	}

	/**
	 * @param oid an object identifier as stored, e.g. "2.5.4.3"
	 * @return its dotted string form; text that is no valid identifier as it is; null for null
	 */
	public static String toOidString(String oid) {
		if (oid == null) {
			return null;
		}
		try {
			// On any RuntimeException the input returns untrimmed.
			return new Asn1ObjectId(oid.trim()).toOidString();
		} catch (RuntimeException e) {
			return oid;
		}
	}
}
