/*
 * A signing unit that hands its database and validation work to a SignUnitSecPKIConnector, which
 * each constructor creates from the given connection after the superclass constructor returns. The
 * first constructor builds a reader-backed unit and then initialises the card reader. The second
 * imports private key and certificate chain bytes as a softkey token and treats that token as an
 * inserted card. The third only sets a validity window. Clearance checking combines the superclass
 * result, the unit ID, certificate qualification and the personal-number rule with the connector's
 * user and group check.
 */
package seltato;

import java.beans.PropertyVetoException;
import java.sql.Connection;

import org.jetbrains.annotations.NotNull;

class SignUnit extends SignUnit2
{
    /**
     * Assigned in all three constructors right after the superclass constructor. Constructing it
     * throws SignException when no organization ID can be resolved, so a unit never exists without
     * a usable connector.
     */
    protected SignUnitSecPKIConnector signUnitConnector;

    /**
     * Passes the caller's reader, card and signing options to the superclass along with fixed
     * values: true as the third argument, false after sigWithPIN, and null in several slots.
     */
    protected SignUnit(String label, long validFrom, long validTo, String description,
            ReaderConfig readerConfig, boolean clearanceAllowed, int changePinLeft,
            int changkePukLeft, boolean limitedSignature, boolean signTime,
            boolean ocspCheckDisabled, boolean useRSAwithMGF1, boolean sigWithPIN,
            boolean signedAttributesAllowed, SigProcessFactory processFactory,
            TextLookup textLookup, CardOptions cardOptions, SignUnitEventListener[] listenerArr,
            SignatureCallback callback, ServiceContext2 serviceContext, Connection connection)
            throws SignException
    {
        super(null, label, true, validFrom, validTo, description, readerConfig, clearanceAllowed,
                changePinLeft, changkePukLeft, limitedSignature, signTime, ocspCheckDisabled,
                useRSAwithMGF1, sigWithPIN, false, signedAttributesAllowed, processFactory,
                textLookup, cardOptions, serviceContext, null, null,
                listenerArr, callback, null, null);
        // Created before initCardReader so that the connector already exists for every overridden
        // hook called from then on.
        this.signUnitConnector = new SignUnitSecPKIConnector(this, connection);

        initCardReader();
    }

    protected SignUnit(byte[] privateKey, byte[] certChain, String alias, String password,
           String encKey, long encKeyAlgRef, long sigAlgRef, String label, boolean startReleased,
           boolean readerRequired, boolean ocspCheckDisabled, ServiceContext2 serviceContext,
           Connection connection) throws SignException, StatusException
    {
        super(encKeyAlgRef, sigAlgRef, label, startReleased,
                readerRequired, ocspCheckDisabled, true, serviceContext);

        this.signUnitConnector = new SignUnitSecPKIConnector(this, connection);

        // Wraps the raw key and chain bytes in a softkey token; encKey is passed as its algorithm
        // reference, and false marks the key material as not yet decrypted.
        SoftkeyImport softkeyImport = new SoftkeyImport(privateKey, certChain, alias, password, encKey, false);

        // getSignUnitInfo puts the key and chain into a PKCS#12 store under a random one-time
        // password and builds the TLS client authentication context from it.
        this.signUnitInfo = softkeyImport.getSignUnitInfo();

        try {
            // The imported token goes through the same onCardInserted path as a physical card, so
            // both the superclass and the connector register it. With a null listener a veto is
            // not expected, so PropertyVetoException becomes an IllegalStateException.
            onCardInserted(softkeyImport, (TokenListener) null, connection);
        } catch (PropertyVetoException e) {
            throw new IllegalStateException("Null listener vetoed: " + e.getMessage(), e);
        }

        // Runs after onCardInserted so that a signing certificate is available; the subject name
        // replaces the label given to the constructor.
        setLabel(getSigningCert().getSubject().getName());
    }

    /**
     * Builds the connector only; no card, key or reader is attached here.
     */
    protected SignUnit(long validFrom, long validTo, String label, boolean startReleased,
            boolean readerRequired, boolean ocspDisabled, ServiceContext2 serviceContext,
            Connection connection) throws SignException
    {
        super(validFrom, validTo, label, startReleased,
                readerRequired, ocspDisabled, true, serviceContext);
        this.signUnitConnector = new SignUnitSecPKIConnector(this, connection);
    }

    /**
     * Answers with the connector's lock check: true only when a user ID linked to the signing
     * certificate has last status type 2.
     */
    @Override
    protected boolean isConnectionUsable(Connection connection) throws SignException
    {
        X509CertImpl signingCert = getSigningCert();
        return this.signUnitConnector.isUserIdLocked(signingCert, connection);
    }

    @Override
    protected CertificateInfo collectInfo(AbstractCertificate cert, boolean checkRevocation,
                                           Connection connection) throws SignException
    {
        return this.signUnitConnector.checkCertificate(cert, checkRevocation, connection);
    }

    @Override
    public CertChainValidator2 createChainValidator(Long signatureId, Connection connection)
    {
        return this.signUnitConnector.getCertChainValidator(signatureId, connection);
    }

    @Override
    public ReportGenerator createReportGenerator(Connection connection)
    {
        return this.signUnitConnector.getOcspValidator(connection);
    }

    @Override
    protected long[] storeHashTreeEntries(byte[] fileHash, byte[] signatureHash, byte[][] hashChain,
            byte[] chainHash, boolean checkChain, boolean archive, Connection connection)
            throws StatusException
    {
        // Yields null when archive is false, because the connector then writes nothing to the hash
        // archive.
        return this.signUnitConnector.storeFileSignatureHash(
                fileHash, signatureHash, hashChain, chainHash, checkChain, archive, connection);
    }

    @Override
    protected void storeSignatureInDatabase(byte[] signedData, byte[] hashChainEntry,
            long[] archiveIds, String detachedSignature, Connection connection) throws StatusException
    {
        // The connector commits the given connection after inserting the signature.
        this.signUnitConnector.storeSignature(signedData,
                hashChainEntry, archiveIds, detachedSignature, connection);
    }

    @Override
    protected void consumeSignCount()
    {
        super.consumeSignCount();
    }

    /**
     * Applies its filters in order and stops at the first that fails: superclass clearance, the
     * exact unit ID when one is requested, the qualified flag when a certificate type is
     * requested, the personal-number rule, and last the connector's user or group check. Example:
     * a requestedId of 5 on a unit whose ID is 7 returns false before the certificate is read.
     */
    @Override
    public boolean checkClearance(Long requestedId, Long requestedUserId, Long requestedUserGroupId,
            Boolean requestedCertType, boolean allowPersonalNumber, Connection connection)
    {
        if (!super.checkClearance(requestedId, requestedUserId, requestedUserGroupId,
                                  requestedCertType, allowPersonalNumber, connection)) {
            return false;
        }

        if (null != requestedId) {
            if (getSignUnitId() != requestedId.longValue()) {
                Logger.logFine(this + " is not suitable for the signature request," +
                        " since it does not have the required ID " + requestedId + ".");
                return false;
            }

            Logger.logVerbose(this + " is suitable for the signature request, since it has the ID " +
                    getSignUnitId());
        }

        X509CertImpl signingCert = null;
        // getSigningCert throws SignException when there is no card; that case is reported as
        // unsuitable and is not propagated.
        try {
            signingCert = getSigningCert();

            if (null != requestedCertType &&
                    requestedCertType.booleanValue() != signingCert.isQualified()) {
                return false;
            }

            // A certificate carrying a personal number passes only when allowPersonalNumber is
            // true, and in that case the connector's database check is skipped entirely.
            return ((allowPersonalNumber || !signingCert.hasPersonalNumber()) &&
                    this.signUnitConnector.isSuitableForSignature(signingCert,
                            requestedUserId, requestedUserGroupId, connection));
        } catch (SignException e) {
            Logger.logVerbose(this + " is not suitable for this request," +
                    " because it does not have a card.");
            return false;
        }
    }

    @Override
    public int estimateSignatureSize(X509CertImpl signingCert, X509CertImpl[] chain,
            AttributeCertificate[] attributeCerts, Long certId, Connection connection)
            throws StatusException
    {
        // Only certId is used; the size comes from the workflow configuration for that ID, not
        // from the certificates passed in.
        return this.signUnitConnector.getPadesSignatureSize(certId, connection);
    }

    @Override
    public void onCardInserted(SmartCard card, TokenListener listener, Connection connection)
            throws PropertyVetoException, StatusException
    {
        // Superclass handling runs first. The connector then creates a user ID for the card's
        // signature certificate if none exists, and a failure there surfaces as StatusException.
        super.onCardInserted(card, listener, connection);
        this.signUnitConnector.smartCardInserted(card, listener, connection);
    }

    @Override
    protected void onBeforeSign(@NotNull SignJob signJob) {
        // Publishes the job's connection in the request scope.
        if (signJob.getConnection() != null) {
            // The scope is ensured first so that registering the connection has a request scope to
            // go into.
            SecPkiSessionRegistry.getInstance().ensureRequestScope();
            SecPkiSessionRegistry.getInstance().registerRequestScoped(Connection.class, signJob.getConnection());
        }
    }
}
