package seltato;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.PublicKey;
import java.security.cert.CertificateFactory;
import java.text.ParseException;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts XML content for the holder of a certificate (XML Encryption 1.1): the content with a
 * fresh AES-256-GCM key, the key with RSA-OAEP (MGF1, SHA-1) for the certificate's RSA key. The
 * result is an xenc:EncryptedData element carrying the key as xenc:EncryptedKey in its ds:KeyInfo.
 */
public class XmlEncryptor {

	private static final String NS_DS = "http://www.w3.org/2000/09/xmldsig#";
	private static final String NS_XENC = "http://www.w3.org/2001/04/xmlenc#";
	private static final String TYPE_ELEMENT = "http://www.w3.org/2001/04/xmlenc#Element";

	private final XmlElement encryptedData;

	/**
	 * @param plainXml           the XML (an element) to encrypt
	 * @param certificate        the certificate of the recipient (RSA key)
	 * @param dsPrefix           the namespace prefix of XML Signature elements
	 * @param xencPrefix         the namespace prefix of XML Encryption elements
	 * @param includeCertificate put the certificate into the KeyInfo of the EncryptedKey
	 * @param context            the context (random source)
	 */
	public XmlEncryptor(String plainXml, X509CertImpl certificate, String dsPrefix, String xencPrefix, boolean includeCertificate, AppContext context)
			throws ParseException, CryptoException, IOException {
		byte[] encoded = certificate.getEncoded();
		if (encoded == null) {
			throw new ParseException("The certificate has no encoding.", 0);
		}
		try {
			PublicKey publicKey = CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(encoded)).getPublicKey();
			byte[] contentKey = RandomBytes.generate(32);
			byte[] iv = RandomBytes.generate(12);
			Cipher aes = Cipher.getInstance("AES/GCM/NoPadding");
			aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(contentKey, "AES"), new GCMParameterSpec(128, iv));
			byte[] ct = aes.doFinal(plainXml.getBytes(StandardCharsets.UTF_8));
			byte[] dataValue = new byte[iv.length + ct.length];
			System.arraycopy(iv, 0, dataValue, 0, iv.length);
			System.arraycopy(ct, 0, dataValue, iv.length, ct.length);

			Cipher rsa = Cipher.getInstance("RSA/ECB/OAEPWithSHA-1AndMGF1Padding");
			rsa.init(Cipher.ENCRYPT_MODE, publicKey);
			byte[] keyValue = rsa.doFinal(contentKey);

			encryptedData = new XmlElement(xencPrefix, "EncryptedData");
			encryptedData.declareNamespace(xencPrefix, NS_XENC);
			encryptedData.setAttribute("Type", TYPE_ELEMENT);
			XmlElement dataMethod = new XmlElement(xencPrefix, "EncryptionMethod");
			dataMethod.setAttribute("Algorithm", XmlDecryptor.AES256_GCM);
			encryptedData.addChild(dataMethod);

			XmlElement keyInfo = new XmlElement(dsPrefix, "KeyInfo");
			keyInfo.declareNamespace(dsPrefix, NS_DS);
			XmlElement encryptedKey = new XmlElement(xencPrefix, "EncryptedKey");
			XmlElement keyMethod = new XmlElement(xencPrefix, "EncryptionMethod");
			keyMethod.setAttribute("Algorithm", XmlDecryptor.RSA_OAEP_MGF1P);
			XmlElement digestMethod = new XmlElement(dsPrefix, "DigestMethod");
			digestMethod.setAttribute("Algorithm", "http://www.w3.org/2000/09/xmldsig#sha1");
			keyMethod.addChild(digestMethod);
			encryptedKey.addChild(keyMethod);
			if (includeCertificate) {
				XmlElement certKeyInfo = new XmlElement(dsPrefix, "KeyInfo");
				XmlElement x509Data = new XmlElement(dsPrefix, "X509Data");
				XmlElement x509Cert = new XmlElement(dsPrefix, "X509Certificate");
				x509Cert.addChild(new XmlText(Base64Codec.encode(encoded)));
				x509Data.addChild(x509Cert);
				certKeyInfo.addChild(x509Data);
				encryptedKey.addChild(certKeyInfo);
			}
			encryptedKey.addChild(cipherData(xencPrefix, keyValue));
			keyInfo.addChild(encryptedKey);
			encryptedData.addChild(keyInfo);
			encryptedData.addChild(cipherData(xencPrefix, dataValue));
		} catch (GeneralSecurityException e) {
			throw new CryptoException("Cannot encrypt the XML data: " + e.getMessage(), e);
		}
	}

	private static XmlElement cipherData(String xencPrefix, byte[] value) {
		XmlElement cipherData = new XmlElement(xencPrefix, "CipherData");
		XmlElement cipherValue = new XmlElement(xencPrefix, "CipherValue");
		cipherValue.addChild(new XmlText(Base64Codec.encode(value)));
		cipherData.addChild(cipherValue);
		return cipherData;
	}

	/**
	 * @return the xenc:EncryptedData element
	 */
	public XmlElement getEncryptedData() {
		return encryptedData;
	}
}
