package seltato;

/**
 * Wraps a KeyTokenInterface object such that it implements the TLS client
 * credentials API.
 */
public class TlsCredentialsAdapter implements TlsClientCredentials {
	private KeyTokenInterface delegate;

	/**
	 * @param jceKey The key token to be wrapped.
	 */
	public TlsCredentialsAdapter(KeyTokenInterface jceKey) {
		this.delegate=jceKey;
	}
	
	@Override
	public X509CertImpl[] getCertificateChain() throws TlsAlertException {
		try {
			return delegate.getCertificateChain();
		}
		catch (Exception ex) {
			// Keeps both the message and the cause.
			throw new TlsAlertException(ex.getMessage(), ex);
		}
	}

	/**
	 * Signs the given hash. If a digest is given, the hash is encoded as
	 * DigestInfo first.
	 * 
	 * @param hash The hash to be signed.
	 * @throws TlsAlertException If signing fails.
	 */
	@Override
	public byte[] sign(byte[] hash, Digest digest, boolean saveSignature)
			throws TlsAlertException {
		try {
			// Passes both the raw hash and the DigestInfo form. They are the same array when no
			// digest is given.
			return delegate.signHash(
					hash, 
					digest==null? hash: RsaPadding.encodeDigestInfo(hash, digest) ,
					digest, 
					saveSignature, 
					false);
		}
		catch (Exception ex) {
			throw new TlsAlertException("TLS signature failed: "+ex.getMessage(), ex);
		}
	}

	/**
	 * @return true, iff the signature object has a private ec key.
	 * @throws TlsAlertException If the key type cannot be checked.
	 */
	@Override
	public boolean hasEcKey() throws TlsAlertException {
		try {
			// Only StatusException is converted here; runtime exceptions propagate unchanged.
			return delegate.hasEcKey();
		}
		catch (StatusException ex) {
			throw new TlsAlertException("Could not check if the TLS client authenticator has an elliptic curve key."
					+ ex.getMessage(), ex);
		}
	}
}
