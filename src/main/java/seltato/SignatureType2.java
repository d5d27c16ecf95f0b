package seltato;

import java.util.Locale;

/**
 * The forms of the signatures of a sealing request: a PDF signature inside the document, or a detached
 * CMS signature of the document.
 */
public enum SignatureType2 {

	/** A signature embedded in the PDF document (PAdES). */
	PADES("pades"),

	/** A detached CMS signature (CAdES) of the document, which itself stays unchanged. */
	CADES_DETACHED("cades-detached");

	private final String name;

	SignatureType2(String name) {
		this.name = name;
	}

	/**
	 * @return the name the requests use, e.g. "cades-detached"
	 */
	public String getName() {
		return name;
	}

	/**
	 * @param name the name the requests use, in any case
	 * @return the signature type of the name
	 * @throws ErrorCodeException (400) if no signature type has the name
	 */
	public static SignatureType2 fromName(String name) throws ErrorCodeException {
		if (name != null) {
			// Trimmed and lower-cased with Locale.ROOT, so " PAdES " finds PADES on any default
			// locale.
			String lowerName = name.trim().toLowerCase(Locale.ROOT);
			for (SignatureType2 type : values()) {
				if (type.name.equals(lowerName)) {
					return type;
				}
			}
		}
		// A null name and an unknown name both end here; the message shows the name as given, null
		// as "null".
		throw new ErrorCodeException("Unknown signature type '" + name + "'. Known are 'pades' and 'cades-detached'.", 400);
	}
}
