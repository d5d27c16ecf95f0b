package seltato;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * The TLS client authentication of a sign unit: TLS settings whose SSL context presents the
 * sign unit's key and certificate chain as client credentials and trusts the runtime's
 * default trust store.
 */
public class AuthContext2 extends TlsConfig
{
	/**
	 * @param sslContext the SSL context, set up with the client key.
	 */
	public AuthContext2(SSLContext sslContext)
	{
		super(sslContext);
	}

	/**
	 * Sets up the client authentication from a PKCS#12 key store holding one key with its chain.
	 * @param pkcs12   the key store.
	 * @param password its password.
	 * @throws StatusException if the key store cannot be read or the SSL context not set up.
	 */
	public static AuthContext2 fromPkcs12(byte[] pkcs12, char[] password) throws StatusException
	{
		try
		{
			KeyStore store = KeyStore.getInstance("PKCS12");
			store.load(new ByteArrayInputStream(pkcs12), password);
			KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			factory.init(store, password);
			SSLContext context = SSLContext.getInstance("TLS");
			context.init(factory.getKeyManagers(), null, null);
			return new AuthContext2(context);
		}
		catch (GeneralSecurityException | IOException e)
		{
			throw new StatusException("Cannot set up the TLS client authentication: " + e.getMessage(), e);
		}
	}
}
