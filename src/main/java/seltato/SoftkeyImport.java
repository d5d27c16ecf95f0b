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
     * @param certSource      the key material
     * @param password        the password of the key material
     * @param keyName         the key's alias name
     */
    public SoftkeyImport(SoftKeyToken.CertificateSource certSource, String password, String keyName,
						 String algorithmRef) throws StatusException
    {
	this.keyName = keyName;
	loadFromSource(certSource, password, algorithmRef,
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
