/*
 * A SignUnit2 that signs with a smart card in a reader or with a software key, and checks its
 * certificates against CA certificates from the factory's resource loader. One constructor serves
 * reader-based cards, one creates an empty soft-key unit that its caller fills through
 * onCardInserted, and one loads key and certificate files and inserts the resulting token at once.
 * The chain validator and the certificate store are created lazily and cached, unless reader
 * features supply the validator. The CA certificate list is cached too and is cleared whenever a
 * card is inserted or removed or the unit is closed. No database is used: connections never count
 * as usable and the storage hooks do nothing.
 */
package seltato;

import java.beans.PropertyVetoException;
import java.io.IOException;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Random;

import org.jetbrains.annotations.NotNull;

public class CardSignUnit
    extends SignUnit2
{
    /**
     * TLS cache and timeouts for OCSP queries. The reader constructor and the file constructor set
     * it; the soft-key constructor does not.
     */
    private TlsSessionCacheHolder signOptions;
    /**
     * The factory that supplies resources and options; getFactory requires it to be non-null.
     */
    private AbstractSignUnitFactory resResolver;
    /**
     * Filled on first use by createChainValidator and used only when no reader features are
     * present.
     */
    private CertChainValidator2 chainValidator;
    /**
     * Filled on first use by loadCertificates.
     */
    private CertStoreProvider certRepository;

    protected CardSignUnit(CardConfig config, String rText, boolean optional, int cardId, long id, String label,
        ReaderConfig rCfg,
        boolean allowIgnorePinError, int minPinLength, int maxPinLength, boolean automatedInsert, boolean promptBeforeSign,
        boolean secureSign, boolean automatedVerifyCertificate, boolean automatedClearanceCheck, boolean allowClearanceCert,
        SigProcessFactory sigFactory, TextLookup textLookup, CardOptions options, AbstractSignUnitFactory resResolver,
        TokenListener tokenListener, SignUnitCallbacks callback, SignUnitEventListener[] eventListeners, SignatureCallback sigCallback,
        ReaderFeatures readerFeatures, TlsSessionCacheHolder sessionCacheHolder) throws SignException
    {
        super(config, rText, optional, cardId, id, label, rCfg, allowIgnorePinError, minPinLength, maxPinLength, automatedInsert,
            promptBeforeSign, secureSign, automatedVerifyCertificate, automatedClearanceCheck, false, allowClearanceCert, sigFactory,
            textLookup, options, resResolver, tokenListener, callback, eventListeners, sigCallback, readerFeatures, sessionCacheHolder);
        this.resResolver = resResolver;
        this.signOptions = sessionCacheHolder;
    }

    /**
     * Builds a soft-key unit without a token; createSoftKeySignUnits then calls onCardInserted to
     * give it one.
     */
    public CardSignUnit(int cardIndex, long slotId, String label, AbstractSignUnitFactory signFactory, TokenListener tokenListener,
        SignUnitCallbacks cih, SignUnitEventListener[] listener, SignatureCallback sigCallback, ReaderFeatures readerFeatures) {
        super((CardConfig)null, (String)null, false, cardIndex, slotId, label, (ReaderConfig)null,
            false, 0, 0, true, false, false, true, true,
            true, false, (SigProcessFactory)null, (TextLookup)null, (CardOptions)null, signFactory, tokenListener, cih,
            listener, sigCallback, readerFeatures, (TlsSessionCacheHolder)null);
        this.resResolver = signFactory;
    }

    /**
     * Reads the key file, and the certificate file when a name is given, into a soft-key token and
     * inserts it right away. Read failures surface as IOException, and a veto becomes an
     * IllegalStateException.
     */
    protected CardSignUnit(String certFilename, String keyFilename, String keyPassword, boolean allowIgnorePinError,
        boolean automatedVerifyCertificate, boolean automatedClearanceCheck, int cardId, long id, String label,
        TlsSessionCacheHolder signOptions, AbstractSignUnitFactory resResolver)
        throws StatusException, IOException
    {
        super(cardId, id, label, allowIgnorePinError, automatedVerifyCertificate, automatedClearanceCheck, true, resResolver);
        this.resResolver = resResolver;
        this.signOptions = signOptions;
        SoftKeyToken softToken = new SoftKeyToken(
            new PkcsCertificateData(FileUtil.readFile(keyFilename),
                (null == certFilename) ? (byte[][])null : new byte[][] { FileUtil.readFile(certFilename) }),
            keyPassword, new Random());
        try {
            onCardInserted(softToken, null, null);
        } catch (PropertyVetoException ex) {
            throw new IllegalStateException("Null listener vetoed: " + ex.getMessage(), ex);
        }
    }

    @Override
    protected boolean isConnectionUsable(Connection con) { return false; }

    /**
     * Validates the certificate's chain and, when checkOcsp is set, queries OCSP. The result code
     * is 1 for an invalid chain and 7 for a valid chain with OCSP off. With OCSP on it is 4 for
     * OCSP status 0, 3 for status 1 and 2 for any other status, and for status 1 the expiry date
     * becomes the response's next-update time when present. Example: a valid chain, checkOcsp true
     * and a status-1 response give result 3.
     */
    @Override
    protected CertificateInfo collectInfo(AbstractCertificate x509Cert, boolean checkOcsp, Connection con)
        throws SignException
    {
        Date expiryDate = x509Cert.getNotAfter();
        byte[] certData = x509Cert.getEncoded();
        String certInfo = "SN="+x509Cert.getSerialNumber();
        // isCA stays true unless the certificate is an X509CertImpl, which also adds its subject
        // to the info text.
        boolean isCA = true;
        if (x509Cert instanceof X509CertImpl) {
            isCA = false;
            certInfo += ", subject="+((X509CertImpl)x509Cert).getSubject().toDisplayString();
        }
        certInfo += ", issuer="+x509Cert.getIssuer().toDisplayString();

        ArrayList<String> chainErrors = new ArrayList<>();
        ArrayList<String> chainWarnings = new ArrayList<>();
        List<AbstractCertificate> chain = new ArrayList<>();
        int result;
        byte[] ocspResp = null;
        if (1 == createChainValidator(null, null).validate(
            x509Cert, new Date(), chainErrors, chainWarnings, chain, null, isClearanceAllowed(), this.autoClear, false, false))
        {
            result = (checkOcsp) ? 2 : 7;
            if (checkOcsp) {
                // The issuer for the OCSP query is taken from chain index 1, so a chain with fewer
                // than two entries aborts.
                if (2 > chain.size()) {
                    throw new SignException(false, "no CACert found -> OCSP not possible");
                }
                X509CertImpl caCert = (X509CertImpl)chain.get(1);
                OcspResponseData ocspResponse = new OcspResponseData();
                try {
                    new ReportGenerator(loadCertificates().getStore(),
                        this.signOptions.getSessionCache(), this.signOptions.getConnectTimeout(),
                        this.signOptions.getReadTimeout(), getFactory().getGeneralOptions())
                        .checkOcsp(x509Cert, caCert, true, ocspResponse, null, false,
                            createChainValidator(null, null));
                } catch (StatusException ex) {
                    // Status 319 is tolerated, and the code continues with whatever status the
                    // response object holds.
                    if (ex.getStatus() != 319) {
                        throw new SignException(ex.getStatus(), true, ex.getMessage(), ex);
                    }
                }
                ocspResp = ocspResponse.getEncoded();
                switch (ocspResponse.getCertStatus()) {
                  case 0:
                    result = 4;
                    break;
                  case 1:
                    {
                        result = 3;
                        Date nextUpdateTime = ocspResponse.getNextUpdate();
                        if (null != nextUpdateTime) {
                            expiryDate = nextUpdateTime;
                        }
                        break;
                    }
                  default:
                    break;
                }
            } else {
                Logger.logWarning("OCSP check required but disabled - SIGNATURES CREATED MAY NOT BE QUALIFIED");
            }
        } else {
            result = 1;
        }
        return new CertificateInfo(expiryDate, certData, ocspResp, certInfo, isCA, result);
    }

    /**
     * Reader features, when present, supply the validator on every call and nothing is cached.
     * Otherwise one validator over the CA store is built once, and slotId and con are ignored.
     */
    @Override
    public CertChainValidator2 createChainValidator(Long slotId, Connection con) {
        if (null != this.readerFeatures) {
            return this.readerFeatures.getChainValidator(slotId, con);
        }

        CertChainValidator2 validator = this.chainValidator;
        if (null == validator) {
            validator = new CertChainValidator2(loadCertificates().getCaCertStore());
            this.chainValidator = validator;
        }
        return validator;
    }

    /**
     * Builds the certificate store from the factory's resource loader on first use. getFactory
     * throws a NullPointerException when no factory is set.
     */
    private CertStoreProvider loadCertificates() {
        CertStoreProvider certRepository = this.certRepository;
        if (null == certRepository) {
            certRepository = new CertStoreProvider(getFactory().getResourceLoader());
            this.certRepository = certRepository;
        }
        return certRepository;
    }

    /**
     * Each call builds a new report generator over the certificate store, using the TLS cache and
     * the timeouts from signOptions.
     */
    @Override
    public ReportGenerator createReportGenerator(Connection con) {
        final ReportGenerator ocspChecker =
            new ReportGenerator(loadCertificates().getStore(),
                this.signOptions.getSessionCache(), this.signOptions.getConnectTimeout(), this.signOptions.getReadTimeout(),
                getGeneralOptions());
        return ocspChecker;
    }

    @Override
    protected long[] storeHashTreeEntries(byte[] signatureValue, byte[] hashTree, byte[][] digests, byte[] pkcsSignature,
        boolean withTimestamp, boolean deferred, Connection con)
    {
        return null;
    }

    @Override
    protected void storeSignatureInDatabase(byte[] signedContentData, byte[] signatureValue, long[] lastAdesHandleNumber,
        String documentType, Connection con)
    {}

    private X509CertImpl[] caCerts;

    /**
     * Returns the CA certificates above the signing certificate, or null when no factory is set,
     * and caches the list until a card event or close clears it. Chain index 0 is the signing
     * certificate and is skipped, intermediates are kept, and the last certificate is kept only if
     * it is not self-signed. Example: a chain of signing certificate, sub-CA and self-signed root
     * gives just the sub-CA. A failed validation leaves the chain null, so an empty array is
     * cached.
     */
    public X509CertImpl[] getCaCertificates()
        throws SignException
    {
        if (null == this.resResolver) {
            return null;
        } else {
            if (null == this.caCerts) {
                SourceKey<String, List<AbstractCertificate>, Integer> certStatus =
                    validateChain(getSigningCert());

                List<AbstractCertificate> chain = certStatus.getSecond();
                ArrayList<X509CertImpl> caCerts = new ArrayList<>();
                if (null != chain) {
                    for (int i=1; i<chain.size(); ++i) {
                        X509CertImpl cert = (X509CertImpl)chain.get(i);
                        boolean isCaCert;
                        if (i < chain.size() - 1) {
                            isCaCert = true;
                        } else {
                            // The last certificate counts only if it is not self-signed.
                            isCaCert = !cert.getSubject().equals(cert.getIssuer());
                        }
                        if (isCaCert) {
                            caCerts.add(cert);
                        }
                    }
                }
                this.caCerts = caCerts.toArray(new X509CertImpl[0]);
            }
            return this.caCerts;
        }
    }

    private final AbstractSignUnitFactory getFactory() {
        AbstractSignUnitFactory resResolver = this.resResolver;
        Objects.requireNonNull(resResolver, "No sign unit factory available");
        return resResolver;
    }

    /**
     * Throws on any validation error and otherwise returns the issuer status from validateChain;
     * checkCaCertificate does the same for the authentication certificate.
     */
    public Integer checkSignCertificate(boolean isOCSPStrict)
        throws StatusException, SignException
    {
        return validateCertificate(getSigningCert(), isOCSPStrict);
    }

    public Integer checkCaCertificate(boolean isOCSPStrict)
        throws StatusException, SignException
    {
        return validateCertificate(getAuthCert(), isOCSPStrict);
    }

    /**
     * isOCSPStrict only chooses the form of the exception: a plain StatusException when strict,
     * and one with status 4002 otherwise.
     */
    private final Integer validateCertificate(X509CertImpl sigCert, boolean isOCSPStrict)
        throws StatusException
    {
        SourceKey<String, List<AbstractCertificate>, Integer> certStatus =
            validateChain(sigCert);
        String errMsg = certStatus.getFirst();
        if (null != errMsg) {
            if (isOCSPStrict) {
                throw new StatusException(errMsg);
            }
            throw new StatusException(4002, errMsg);
        }
        return certStatus.getThird();
    }

    /**
     * Returns a triple of error, chain and status. On success the error is null and the chain and
     * issuer status are set; on any failure only the error message is set. A null certificate
     * yields a catalog message, and any exception is turned into its message.
     */
    private final SourceKey<String, List<AbstractCertificate>, Integer> validateChain(X509CertImpl sigCert)
    {
        String errMsg = null;
        List<AbstractCertificate> chain = new ArrayList<>();
        Integer chainStatus = null;

        try {
            if (null != sigCert) {
                CertChainValidator2 validator = createChainValidator(null, null);
                if (null == validator) {
                    throw new StatusException("cert chain validator is null");
                }
                ArrayList<String> errors = new ArrayList<>();
                ArrayList<String> warnings = new ArrayList<>();
                boolean allowPseudonyms = getGeneralOptions().isCertAllowPseudonym();
                boolean signCertNeeded = getGeneralOptions().isQualifiedCertRequired();
                boolean noRevCheck = false;
                boolean allowECC = getGeneralOptions().isCertAllowECC();
                ArrayList<String> chainErrors = new ArrayList<>();
                ArrayList<String> chainWarnings = new ArrayList<>();
                int isSigCert = validator.validate(sigCert, new Date(),
                    chainErrors, chainWarnings, chain, null, allowPseudonyms, allowECC, signCertNeeded, noRevCheck);
                int sigCertValid;
                // An undecided result is checked once more when secure PIN entry is available.
                if (-1 == isSigCert && supportsSecurePin() && supportsPinpad()) {
                    sigCertValid = validator.validate(sigCert, new Date(),
                        errors, warnings, chain, null, allowPseudonyms, allowECC, signCertNeeded, noRevCheck);
                } else {
                    // Without a second pass, the messages of the first pass are the ones reported.
                    errors.addAll( chainErrors );
                    warnings.addAll( chainWarnings );
                    sigCertValid = isSigCert;
                }
                if (1 != sigCertValid) {
                    Logger.logInfo("SignCert not valid");
                    for (String error : errors) {
                        Logger.logInfo(error);
                    }
                    // The last error message becomes the error of the result.
                    errMsg = errors.get(errors.size()-1);
                }

                // The issuer status is looked up in the validator's issuer registry by a CertId2
                // built from the issuer name and null.
                final CertId2 certId = new CertId2(sigCert.getIssuer(), null);
                chainStatus = validator.getIssuerRegistry().lookup(certId);

                // A test certificate overrides the registry status with 8.
                if (sigCert.isTestCertificate()) {
                    Logger.logWarning("Signature certificate seems to be a Medisign TEST certificate.");
                    chainStatus = 8;
                }
            } else {
                errMsg = MessageCatalog.getText(10280010);
            }
        } catch (Exception ex) {
            Logger.logException(ex);
            errMsg = ex.getMessage();
        }

        if (null == errMsg) {
            return new SourceKey<>(errMsg, chain, chainStatus);
        }
        return new SourceKey<>(errMsg, null, null);
    }

    @Override
    public void onCardInserted(SmartCard card, TokenListener tokenListener, Connection connection)
        throws PropertyVetoException, StatusException
    {
        // super runs first and then the cache is cleared, so getCaCertificates rebuilds the list
        // for the new card.
        super.onCardInserted(card, tokenListener, connection);
        this.caCerts = null;
    }

    @Override
    public void onCardRemoved() {
        super.onCardRemoved();
        this.caCerts = null;
    }

    @Override
    public void closeSignUnit()
        throws SignException
    {
        super.closeSignUnit();
        this.caCerts = null;
    }

    @Override
    protected void onBeforeSign(@NotNull SignJob job) {}
}
