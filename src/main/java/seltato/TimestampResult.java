package seltato;

/**
 * A signed timestamp response with the algorithms it was signed with and the certificate of the
 * timestamp signer.
 */
public class TimestampResult {

    private final byte[] derBytes;
    private final AlgorithmIdentifier signatureAlgorithm;
    private final AlgorithmIdentifier digestAlgorithm;
    private final X509CertImpl signingCertificate;

    /**
     * @param derBytes
     *            the DER encoded timestamp response
     * @param signatureAlgorithm
     *            the signature algorithm of the timestamp token
     * @param digestAlgorithm
     *            the digest algorithm of the timestamp signature
     * @param signingCertificate
     *            the certificate of the timestamp signer
     */
    public TimestampResult(byte[] derBytes, AlgorithmIdentifier signatureAlgorithm, AlgorithmIdentifier digestAlgorithm,
            X509CertImpl signingCertificate) {
        // The caller's array is stored and returned as it is, so callers must not change it
        // afterwards.
        this.derBytes = derBytes;
        this.signatureAlgorithm = signatureAlgorithm;
        this.digestAlgorithm = digestAlgorithm;
        this.signingCertificate = signingCertificate;
    }

    /**
     * @return the DER encoded timestamp response
     */
    public byte[] getDerBytes() {
        return derBytes;
    }

    public AlgorithmIdentifier getSignatureAlgorithm() {
        return signatureAlgorithm;
    }

    public AlgorithmIdentifier getDigestAlgorithm() {
        return digestAlgorithm;
    }

    public X509CertImpl getSigningCertificate() {
        return signingCertificate;
    }
}
