package seltato;

/**
 * Softkey token whose key material is loaded when it is constructed.
 */
public class SoftkeyImport extends SoftKeyToken
{
    /**
     * Kept as given: getKeyName returns it unchanged, and getDecryptedKeyName decrypts it on every
     * call.
     */
    private String keyName;

    /**
     * Loads the key of a PKCS#12 key file; the certificates of the source are added to its chain.
     *
     * @param certSource      the certificate files of the chain
     * @param keyFileName     the PKCS#12 file holding the private key
     * @param keyName         the key's alias name; null for the first key of the file
     * @param password        the password of the key file
     */
    public SoftkeyImport(final SoftKeyToken.CertificateSource certSource, final String keyFileName, String keyName,
						 String password) throws StatusException
    {
	this.keyName = keyName;
	SoftKeyToken.CertificateSource keyFirst = new SoftKeyToken.CertificateSource() {
		@Override
		public String getPropertyName(int slot) {
			return 0 == slot ? "private key file" : certSource.getPropertyName(slot - 1);
		}

		@Override
		public String getCertificateFileName(int slot) {
			return 0 == slot ? keyFileName : certSource.getCertificateFileName(slot - 1);
		}
	};
	loadFromSource(keyFirst, password, keyName,
		       AppContext.getInstance().getServerOptions(),
		       AppContext.getSecurityContext());
    }


    /**
     * Loads the token from a raw private key and certificate chain; the alias becomes the key
     * name.
     */
    public SoftkeyImport(byte[] privateKey, byte[] certChain, String alias, String password,
						 String algorithmRef, boolean isDecrypted) throws StatusException
    {
		this.keyName = alias;
		loadKeyMaterial(privateKey, certChain, password, algorithmRef, isDecrypted,
				AppContext.getInstance().getServerOptions(),
				AppContext.getSecurityContext());
    }

    /**
     * The key and chain of this token as TLS client authentication: they are put into a
     * PKCS#12 key store protected by a random one-time password, from which the SSL context
     * takes its key manager.
     */
    public AuthContext2 getSignUnitInfo() throws StatusException
    {
	byte[] pw = new byte[16];
	new java.security.SecureRandom().nextBytes(pw);
	String password = java.util.HexFormat.of().formatHex(pw);
	return AuthContext2.fromPkcs12(exportKeys(password, true)[0], password.toCharArray());
    }

    /**
     * The key and its chain as PKCS#12, protected with the new password; see exportKeys.
     */
    public byte[][] importKeys(String password, boolean withChain) throws StatusException
    {
	return exportKeys(password, withChain);
    }

    /**
     * @return the decrypted key name
     */
    @Override
    protected String getDecryptedKeyName()
    {
	return PasswordUtil.decryptPassword(this.keyName);
    }

    @Override
    protected String getKeyName()
    {
	return this.keyName;
    }

}
