/*
 * A sign unit with no signing device and no certificates. createSignature stores on the sign job a
 * suffix that ByteUtils.createSuffix builds from the content hash, the digest, the LTV flag, the
 * job's PIN code, request ID and rank, and this unit's info. The hash-signing, count-consuming and
 * card-requiring methods do nothing. The status and clearance queries answer true and the
 * certificate getters return null, while checkSignatureAllowed and isConnectionUsable answer
 * false.
 */
package seltato;

import java.io.InputStream;
import java.sql.Connection;
import java.util.Date;

/**
 * Sign unit without a signing device. Creating a signature only sets a suffix computed from the content hash on the
 * sign job; all checks succeed.
 */
public class NullSignProcess extends SignUnit {

    protected NullSignProcess(int id, String user, boolean remote, boolean counting, boolean clearcontrolled,
                              ServiceContext2 ctx, Connection con)
            throws SignException
    {
        // All constructor arguments go straight to SignUnit, with 0 fixed as the second one.
        super(id, 0, user, remote, counting, clearcontrolled, ctx, con);

    }

    @Override
    protected void createSignature(SignJob signJob, SignJobPart signJobPart, byte[] toBeSigned, byte[] contentHash,
                                   InputStream docStream, Digest algorithm, X509CertImpl signingCert,
                                   AttributeCertificate[] crlArray, X509CertImpl[] chainCertArray,
                                   Date signingDate, boolean isHybrid, boolean ltv, String sigType)
            throws SignException
    {
        // Of the parameters, only contentHash, algorithm and ltv feed the suffix, together with
        // values taken from the job. toBeSigned, docStream, the certificates and signingDate are
        // not read.
        byte[] suffix = ByteUtils.createSuffix(contentHash, algorithm, ltv, signJob.getPinCode(),
                                      signJob.getRequestId(), signJob.getRequestRank(), getSignUnitInfo());
        // Setting the suffix on the job is the whole result of signing here; nothing is returned
        // or written anywhere else.
        signJob.setSuffix(suffix);


    }

    @Override
    protected void signHashes(SignJob[] messageHashes, SealOptions sealOptions, String pin, boolean hashGiven,
                              RemoteCertChoice remoteCertChoice) {

    }

    @Override
    protected void completeHashSignatures(SignJob pnorNone) {

    }

    @Override
    public X509CertImpl getSigningCert() {
        return null;
    }

    @Override
    public byte[] getSigningCertBytes() {
        return null;
    }

    @Override
    public X509CertImpl getAuthCert() {
        return null;
    }

    @Override
    public X509CertImpl getDecryptCert() {
        return null;
    }

    @Override
    protected AttributeCertificate[] getAttributeCerts(X509CertImpl signingCert) {
        // Returns an empty array rather than null, so callers can loop over the result without a
        // null check.
        return new AttributeCertificate[0];
    }

    @Override
    protected boolean checkSignatureAllowed(Long reqID, Connection con) {
        return false;
    }

    @Override
    public boolean isSoftCard() {
        return true;
    }

    @Override
    public boolean isReadyToSign() {
        return true;
    }

    @Override
    public boolean hasCertificates() {
        return true;
    }

    @Override
    public boolean isPinVerified() {
        return true;
    }

    @Override
    protected void consumeSignCount() {

    }

    @Override
    protected boolean isSignCountAvailable() {
        return true;
    }

    @Override
    public String getCardHashAlgorithm() {
        // Fixed to SHA-256, since no card is asked.
        return "SHA-256";
    }

    @Override
    public boolean supportsRsaPss() {
        return true;
    }

    @Override
    public boolean checkClearance(Long userID, Long orgID, Long genericRequestId, Boolean withSeal,
                                  boolean isAsnControlledDataProtectedContent, Connection con) {
        return true;
    }

    @Override
    protected void requireCard() {

    }

    @Override
    protected boolean isConnectionUsable(Connection con) {
        return false;
    }

    @Override
    public boolean isRemote() {
        return true;
    }
}
