package seltato;

/**
 * The data record of a signature as the signature check sees it: the revocation data stored under
 * the DER encoding of each certificate.
 */
public interface SignatureOptions extends RevocationProvider
{
	/**
	 * @return the value stored under the name, null if there is none
	 */
	byte[] getAttribute(byte[] name);

	/**
	 * The OCSP response is the value stored under the encoding of the certificate.
	 */
	@Override
	default byte[] getOcspResponse(byte[] encodedCertificate) {
		// OCSP responses share the attribute store, keyed by the certificate's DER bytes. A
		// certificate with no entry gives null.
		return getAttribute(encodedCertificate);
	}
}
