package seltato;

import java.io.IOException;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.text.ParseException;
import java.util.Date;

/**
 * A TLS server authentication that falls back to a self-signed dummy
 * certificate for connection tests if no suitable TLS server certificate
 * can be located or the lookup fails.
 */
public class DummyFallbackTlsServer extends AcmeTlsServerAuthentication {
	
	/**
	 * Shared by all instances. It stays null after a failed creation, so the next fallback tries
	 * to create it again.
	 */
	private static TlsServerCredentials dummyCertificate;

	public DummyFallbackTlsServer(AppContext appContext,
			BlumBlumShubRandom rand, long maxLifetimeMillis) throws StatusException {
		super(appContext, rand, maxLifetimeMillis);
	}

	/**
	 * If no suitable certificate can be found, return a dummy Let's Encrypt
	 * certificate that is created on first use.
	 */
	@Override
	public TlsServerCredentials getServerCredentials(
			String dnsName) {
		try {
			// Any exception from the parent lookup switches to the dummy certificate. This
			// includes the TlsAlertException thrown when no chain is configured.
			return super.getServerCredentials(dnsName);

		} catch (Exception ex) {
			// Return Dummy Lets Encrpyt Cert for Connection Test
			if (dummyCertificate == null) {
				try {
					// The same password protects the keystore in createDummyCertificate and
					// unlocks it below, so both uses must stay equal.
					String keypassword = "DummyPassword";
					byte[] certBytes = createDummyCertificate(keypassword).getEncoded();
					// The dummy keystore carries no revocation data.
					PkcsCertificateData keystore = new PkcsCertificateData(certBytes, (byte[][]) null);
					SoftKeyToken chain = new SoftKeyToken(keystore, keypassword, new SecureRandom());
					dummyCertificate = new TlsServerCertificate(chain);
				} catch (Exception err) {
					Logger.logVerbose("Can't create dummy key for lets encrpyt: " + err);
				}
			}
			Logger.logVerbose("Returning Dummy Lets Encrypt Cert for Connection Test");
			// Null if the dummy could not be created.
			return dummyCertificate;

		}
	}
	
	/**
	 * Creates a self-signed TLS server certificate for use as a placeholder.
	 * 
	 * @param keystorePassword
	 *            The password to protect the PKCS#12 keystore.
	 * @return a non-null (invalid!) placeholder certificate
	 */
	public static ProtectedKeystore createDummyCertificate(
			String keystorePassword) throws StatusException, CryptoException, IOException, ParseException {

		BlumBlumShubRandom rand = new BlumBlumShubRandom(new SecureRandom());

		Digest digest = DigestFactory.getInstance("SHA256");

		// Set up the certificate
		X509CertImpl x509cert = new X509CertImpl(digest);
		DistinguishedName name = new DistinguishedName();
		name.setCommonName("Lets Encrypt Dummy Cert");
		name.setOrganization("Lets Encrypt Dummy Cert");
		x509cert.setSubject(name);
		x509cert.setNotBefore(new Date());
		x509cert.setNotAfter(new Date());
		RsaKeyPair assymetricKey = new RsaKeyGenerator(1024, rand).generateKeyPair();
		RsaPublicKey publicKey = assymetricKey.getPublicKey();
		RsaPrivateCrtKey privateKey = assymetricKey.getPrivateKey();
		BigInteger modulus = publicKey.getModulus();
		byte[] publicExponent = publicKey.getPublicExponent().toByteArray();
		byte[] modulusAsBytes = modulus.toByteArray();
		// Issuer equals subject, and the certificate's own private key signs it.
		x509cert.setIssuer(name); // self-signed
		RsaPrivateCrtKey issuerKey = privateKey;
		// Every dummy certificate has serial number 1.
		x509cert.setSerialNumber(new BigInteger("1", 10));
		x509cert.setRsaPublicKey(modulusAsBytes, publicExponent);

		// Self-sign cert with issuerprivatekey using RSA-PSS
		// General information on algorithms
		x509cert.encodeToBeSigned();
		// The PSS fields must be set before the to-be-signed bytes are encoded again below,
		// because those bytes are what gets signed. Salt length equals the digest length, 32 bytes
		// for SHA-256.
		RsaPssParams parameters = new RsaPssParams(digest.getAlgorithmId(), digest.getDigestLength());
		Asn1ObjectId algOid = Asn1ObjectId.copyOf(Asn1ObjectId.RSASSA_PSS);
		x509cert.setSignatureParameters(parameters);
		x509cert.setRsaPssParams(parameters);
		x509cert.setSignatureAlgorithm(algOid);
		x509cert.setTbsSignatureAlgorithm(algOid);

		// Compute PSS signature
		byte[] toBeSignedBytes = x509cert.encodeToBeSigned();
		int saltSize = digest.getDigestLength();
		// Block size in bytes: a 1024-bit modulus gives 128.
		int blockSize = issuerKey.getModulus().bitLength() / 8;
		byte[] salt = new byte[saltSize];
		rand.nextBytes(salt);
		Digest tbsDigest = digest.copy();
		tbsDigest.update(toBeSignedBytes);
		byte[] encoded = RsaPadding.encodePss(tbsDigest.doFinal(), digest, blockSize, salt);
		// The raw private-key operation on the PSS-encoded block yields the signature value.
		byte[] encodedAndEncryptedBytes = issuerKey.decryptBytes(encoded);
		// Brings the signature to exactly the modulus length, 128 bytes here, even when the
		// big-integer result has fewer leading bytes.
		byte[] encodedAndEncrypted = ByteUtils.toFixedLength(encodedAndEncryptedBytes,
				issuerKey.getModulus().bitLength() / 8);
		x509cert.setSignature(encodedAndEncrypted);

		// Put cert and private key into PKCS#12 keystore
		Pkcs12Store p12 = new Pkcs12Store(new X509CertImpl[] { x509cert }, null, null, privateKey, null, null);

		return new ProtectedKeystore(p12, keystorePassword);
	}
}
