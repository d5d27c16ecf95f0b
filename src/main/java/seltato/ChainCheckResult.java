package seltato;

/**
 * The result of checking a signer certificate and its chain: the status of the chain validation,
 * the chain found, the key usage findings and the signature level of the issuing CA.
 */
public class ChainCheckResult {

    private final boolean keyUsageValid;
    private final boolean nonRepudiationMissing;
    private final int status;
    private final boolean qualifiedSignerInfo;
    private final boolean extended;
    private final AbstractCertificate[] chain;
    /**
     * An Integer so that an unknown level can be null; callers must check for null before
     * unboxing.
     */
    private final Integer signatureLevel;

    /**
     * @param keyUsageValid         the key usage allows signing (digitalSignature or nonRepudiation)
     * @param nonRepudiationMissing the nonRepudiation key usage is required but not set
     * @param status                the status of the chain validation (1 = valid)
     * @param qualifiedSignerInfo   the issuing CA issues qualified certificates
     * @param extended              the issuing CA is of an extended type
     * @param chain                 the certificate chain found, the nearest issuer first
     * @param signatureLevel        the signature level of the issuing CA, or null when unknown
     */
    public ChainCheckResult(boolean keyUsageValid, boolean nonRepudiationMissing, int status,
            boolean qualifiedSignerInfo, boolean extended, AbstractCertificate[] chain, Integer signatureLevel) {
        this.keyUsageValid = keyUsageValid;
        this.nonRepudiationMissing = nonRepudiationMissing;
        this.status = status;
        this.qualifiedSignerInfo = qualifiedSignerInfo;
        this.extended = extended;
        // A null chain is stored as an empty array, so getChain never returns null and callers can
        // loop over it without a check.
        this.chain = (null == chain) ? new AbstractCertificate[0] : chain;
        this.signatureLevel = signatureLevel;
    }

    public boolean isKeyUsageValid() {
        return keyUsageValid;
    }

    public boolean isNonRepudiationMissing() {
        return nonRepudiationMissing;
    }

    public int getStatus() {
        return status;
    }

    public boolean isQualifiedSignerInfo() {
        return qualifiedSignerInfo;
    }

    public boolean isExtended() {
        return extended;
    }

    /**
     * The chain found; never null.
     */
    public AbstractCertificate[] getChain() {
        // The stored array itself is returned, not a copy, so a change made by a caller shows in
        // this result.
        return chain;
    }

    public Integer getSignatureLevel() {
        return signatureLevel;
    }
}
