package seltato;

/**
 * A PKCS#12 keystore together with the password that protects it in its encoded form.
 */
public class ProtectedKeystore {

	private final Pkcs12Store store;
	/**
	 * Kept only so that getEncoded can protect the encoded form. getStore gives the content
	 * without it.
	 */
	private final String password;

	/**
	 * @param store    the keystore content (certificate chain and private key)
	 * @param password the password that protects the encoded keystore
	 */
	public ProtectedKeystore(Pkcs12Store store, String password) {
		this.store = store;
		this.password = password;
	}

	public Pkcs12Store getStore() {
		return store;
	}

	/**
	 * @return the keystore as PKCS#12 file content, protected with the password
	 */
	public byte[] getEncoded() throws CryptoException {
		// Encodes the store with the stored password on each call.
		return store.encode(password);
	}
}
