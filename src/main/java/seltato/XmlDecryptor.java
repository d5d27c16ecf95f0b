/*
 * Decrypts an EncryptedData element in two stages: unwrapKey uses the recipient's RSA private key
 * to recover the content key from the EncryptedKey inside KeyInfo, then decrypt applies AES-GCM or
 * AES-CBC to the element's own CipherValue and returns the plain bytes as UTF-8 text. algorithmOf
 * reads the Algorithm attribute of an EncryptionMethod child, and cipherValueOf Base64-decodes a
 * CipherData/CipherValue child. Missing or duplicated elements raise ParseException, and
 * cryptographic failures raise CryptoException. XmlEncryptor reuses these URI constants to label
 * what it writes.
 */
package seltato;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.text.ParseException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;
import javax.crypto.spec.SecretKeySpec;

/**
 * Decrypts an xenc:EncryptedData element (XML Encryption 1.1) whose key is carried in its KeyInfo as
 * xenc:EncryptedKey, encrypted for the RSA key of the recipient. Supported: AES-CBC and AES-GCM
 * content encryption, RSA-OAEP and RSA PKCS#1 v1.5 key transport.
 */
public class XmlDecryptor {

	/**
	 * decrypt chooses the AES mode only by the "-gcm" or "-cbc" suffix of the URI, so the AES key
	 * size follows from the length of the unwrapped key, not from the URI.
	 */
	static final String AES128_CBC = "http://www.w3.org/2001/04/xmlenc#aes128-cbc";
	static final String AES192_CBC = "http://www.w3.org/2001/04/xmlenc#aes192-cbc";
	static final String AES256_CBC = "http://www.w3.org/2001/04/xmlenc#aes256-cbc";
	static final String AES128_GCM = "http://www.w3.org/2009/xmlenc11#aes128-gcm";
	static final String AES192_GCM = "http://www.w3.org/2009/xmlenc11#aes192-gcm";
	static final String AES256_GCM = "http://www.w3.org/2009/xmlenc11#aes256-gcm";
	/**
	 * unwrapKey compares the key transport URIs exactly, so any other URI is rejected as
	 * unsupported.
	 */
	static final String RSA_OAEP_MGF1P = "http://www.w3.org/2001/04/xmlenc#rsa-oaep-mgf1p";
	static final String RSA_OAEP = "http://www.w3.org/2009/xmlenc11#rsa-oaep";
	static final String RSA_1_5 = "http://www.w3.org/2001/04/xmlenc#rsa-1_5";

	private final XmlElement encryptedData;
	/**
	 * Decryption succeeds only with an RsaPrivateCrtKey; unwrapKey checks this before any RSA
	 * work.
	 */
	private final KeyEntry key;

	public XmlDecryptor(XmlElement encryptedData, KeyEntry key) {
		this.encryptedData = encryptedData;
		this.key = key;
	}

	/**
	 * @return the decrypted content (an XML element as text)
	 */
	public String decrypt() throws ParseException, CryptoException {
		if (encryptedData == null) {
			throw new ParseException("No EncryptedData element.", 0);
		}
		// The algorithm is read before the key is unwrapped, so a missing EncryptionMethod fails
		// as ParseException without touching the private key.
		String dataAlgorithm = algorithmOf(encryptedData);
		// getChild throws ParseException when more than one KeyInfo or EncryptedKey child is
		// present.
		XmlElement keyInfo = encryptedData.getChild("KeyInfo");
		XmlElement encryptedKey = keyInfo == null ? null : keyInfo.getChild("EncryptedKey");
		if (encryptedKey == null) {
			throw new ParseException("The EncryptedData carries no EncryptedKey.", 0);
		}
		byte[] contentKey = unwrapKey(encryptedKey);
		byte[] cipherValue = cipherValueOf(encryptedData);
		try {
			byte[] plain;
			if (dataAlgorithm.endsWith("-gcm")) {
				Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
				// The first 12 bytes are the IV, and the rest is ciphertext followed by the
				// 128-bit tag. For example, a 60-byte value splits into 12 IV bytes, 32 plain
				// bytes and 16 tag bytes; a wrong tag throws a GeneralSecurityException, which is
				// rethrown as CryptoException.
				cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(contentKey, "AES"), new GCMParameterSpec(128, cipherValue, 0, 12));
				plain = cipher.doFinal(cipherValue, 12, cipherValue.length - 12);
			} else if (dataAlgorithm.endsWith("-cbc")) {
				Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
				// The first 16 bytes are the IV. The cipher runs with NoPadding, so the padding is
				// stripped by hand below.
				cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(contentKey, "AES"), new IvParameterSpec(cipherValue, 0, 16));
				byte[] padded = cipher.doFinal(cipherValue, 16, cipherValue.length - 16);
				// The last byte gives the padding length. For example, 32 decrypted bytes ending
				// in 0x05 leave 27 plain bytes; empty output yields 0, which is rejected.
				int pad = padded.length == 0 ? 0 : padded[padded.length - 1] & 0xff;
				if (pad < 1 || pad > 16 || pad > padded.length) {
					throw new CryptoException("The decrypted data has an invalid padding.");
				}
				plain = Arrays.copyOf(padded, padded.length - pad);
			} else {
				throw new CryptoException("Unsupported content encryption " + dataAlgorithm);
			}
			return new String(plain, StandardCharsets.UTF_8);
		} catch (GeneralSecurityException e) {
			throw new CryptoException("Cannot decrypt the EncryptedData: " + e.getMessage(), e);
		}
	}

	private byte[] unwrapKey(XmlElement encryptedKey) throws ParseException, CryptoException {
		if (!(key instanceof RsaPrivateCrtKey)) {
			throw new CryptoException("Decrypting XML needs an RSA private key.");
		}
		RsaPrivateCrtKey rsa = (RsaPrivateCrtKey) key;
		XmlElement method = encryptedKey.getChild("EncryptionMethod");
		String algorithm = algorithmOf(encryptedKey);
		try {
			// The JCA private key is rebuilt from all eight CRT components of the key entry.
			PrivateKey privateKey = KeyFactory.getInstance("RSA").generatePrivate(new RSAPrivateCrtKeySpec(rsa.getModulus(), rsa.getPublicExponent(),
					rsa.getPrivateExponent(), rsa.getPrimeP(), rsa.getPrimeQ(), rsa.getPrimeExponentP(), rsa.getPrimeExponentQ(), rsa.getCrtCoefficient()));
			Cipher cipher;
			if (RSA_1_5.equals(algorithm)) {
				cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
				cipher.init(Cipher.DECRYPT_MODE, privateKey);
			} else if (RSA_OAEP_MGF1P.equals(algorithm) || RSA_OAEP.equals(algorithm)) {
				// Without a DigestMethod, or with an unrecognised one, OAEP hashes with SHA-1.
				String digest = digestName(method == null ? null : method.getChild("DigestMethod"), "SHA-1");
				// Only the XML Encryption 1.1 rsa-oaep URI reads an MGF child; rsa-oaep-mgf1p
				// always uses MGF1 with SHA-1.
				String mgfDigest = RSA_OAEP.equals(algorithm) ? digestName(method == null ? null : method.getChild("MGF"), "SHA-1") : "SHA-1";
				cipher = Cipher.getInstance("RSA/ECB/OAEPPadding");
				// PSpecified.DEFAULT means an empty OAEP label.
				cipher.init(Cipher.DECRYPT_MODE, privateKey,
						new OAEPParameterSpec(digest, "MGF1", new MGF1ParameterSpec(mgfDigest), PSource.PSpecified.DEFAULT));
			} else {
				throw new CryptoException("Unsupported key transport " + algorithm);
			}
			return cipher.doFinal(cipherValueOf(encryptedKey));
		} catch (GeneralSecurityException e) {
			throw new CryptoException("Cannot decrypt the EncryptedKey: " + e.getMessage(), e);
		}
	}

	/** The JCA name of the digest named in the Algorithm attribute of the element. */
	private static String digestName(XmlElement element, String def) {
		if (element == null || element.getAttribute("Algorithm") == null) {
			return def;
		}
		String uri = element.getAttribute("Algorithm").getValue(false);
		// Matching is by suffix, so a URI ending in "sha256" gives SHA-256, and a URI matching
		// none of these returns the caller's default.
		if (uri.endsWith("sha256") || uri.endsWith("mgf1sha256")) {
			return "SHA-256";
		}
		if (uri.endsWith("sha384") || uri.endsWith("mgf1sha384")) {
			return "SHA-384";
		}
		if (uri.endsWith("sha512") || uri.endsWith("mgf1sha512")) {
			return "SHA-512";
		}
		return def;
	}

	private static String algorithmOf(XmlElement element) throws ParseException {
		XmlElement method = element.getChild("EncryptionMethod");
		if (method == null || method.getAttribute("Algorithm") == null) {
			throw new ParseException("The element " + element.getName() + " has no EncryptionMethod.", 0);
		}
		return method.getAttribute("Algorithm").getValue(false);
	}

	private static byte[] cipherValueOf(XmlElement element) throws ParseException {
		XmlElement cipherData = element.getChild("CipherData");
		XmlElement cipherValue = cipherData == null ? null : cipherData.getChild("CipherValue");
		if (cipherValue == null) {
			throw new ParseException("The element " + element.getName() + " has no CipherValue.", 0);
		}
		// Whitespace is removed first so that line-wrapped Base64 text decodes.
		return Base64Codec.decode(cipherValue.getTextContent().replaceAll("\\s", ""));
	}
}
