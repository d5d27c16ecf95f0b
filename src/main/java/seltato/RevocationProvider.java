package seltato;

/**
 * Provides revocation data of certificates from a cache or an offline store, so a verification
 * need not ask the OCSP responder.
 */
public interface RevocationProvider {

    /**
     * The DER encoded OCSP response stored for the certificate.
     *
     * @param encodedCertificate the DER encoding of the certificate
     * @return the response, or null when none is stored
     */
    byte[] getOcspResponse(byte[] encodedCertificate);
}
