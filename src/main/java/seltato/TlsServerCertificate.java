package seltato;

import java.security.PrivateKey;

/**
 * Wraps a WelroRen internal key management and signature object such that
 * it implements the TLS server credentials API, i.e. a certificate chain
 * together with the private key of its first certificate.
 */
public class TlsServerCertificate implements TlsServerCredentials {

	/**
     * The wrapped signature object holding the certificate chain and the
     * private key.
	 */
	private SoftKeyToken credentials;

	/**
	 * @param data The signature object to be wrapped.
	 */
	public TlsServerCertificate(SoftKeyToken data) {
		// Stores the given object itself.
		this.credentials=data;
	}
	
    /**
     * Returns the certificate chain of the signature object. The first
     * certificate on the list is the 'end-entity' certificate that is sent
     * to the SSL client.
     * 
     * @return The certificate chain.
     */
    @Override
    public X509CertImpl[] getCertificateChain() {
        return credentials.getCertificateChain();
    }

    /**
     * Decrypts the given data with the private key.
     * 
     * @param docmsg The data to be decrypted
     * @return decrypted data
     * @throws TlsAlertException if anything goes wrong.
     */
    @Override
    public byte[] decrypt(byte[] docmsg) throws TlsAlertException {
    	try {
    		// Failures are logged and rethrown as TlsAlertException carrying only the message text
    		// of the original exception.
    		return credentials.decrypt(docmsg);
    	}
    	catch (Exception ex){
    		Logger.logException(ex);
    		throw new TlsAlertException("TLS decryption failed: " + ex);
    	}
    }

    /**
     * Signs the given hash with the private key.
     *
     * @param hash The hash to be signed.
     * @param digest The digest algorithm of the hash. If null, the hash is
     *        signed as it is, otherwise it is encoded as DigestInfo first.
     * @param padding Passed on to the signature object.
     * @return the signature
     * @throws TlsAlertException if anything goes wrong.
     */
	@Override
	public byte[] sign(byte[] hash, Digest digest, boolean padding) throws TlsAlertException {
    	try {
    		// Passes both the raw hash and the encoded form. With a null digest, both are the same
    		// array.
    		return credentials.sign(hash, 
    			(digest==null? hash: RsaPadding.encodeDigestInfo(hash, digest)),
    			digest, padding);
    	}
    	catch (Exception ex){
    		Logger.logException(ex);
    		throw new TlsAlertException("TLS signature failed: " + ex);
    	}
	}

	/**
	 * Returns the private key of the signature object.
	 * 
	 * @return the private key
	 * @throws TlsAlertException if the key cannot be read.
	 */
	@Override
	public PrivateKey getPrivateKey() throws TlsAlertException {
		try {
			return credentials.getPrivateKey();
		}
		catch (Exception ex) {
			throw new TlsAlertException("TLS server key not available: " + ex.getMessage(), ex);
		}
	}

	/**
	 * Returns true, iff the first certificate has an EC public key.
	 * 
	 * @return true, iff the first certificate has an EC public key.
	 */
	@Override
	public boolean hasEcKey() {
		// Only the first certificate is examined. A null or empty chain makes this throw.
		return (null!=getCertificateChain()[0].getEcPublicKey());
	}

}
