/*
 * Builds signature units from three sources and serves shared resources to them. searchCardReaders
 * walks the reader indices configured in the options and then appends software-certificate units.
 * searchConnectorCards asks a lazily created ConnectorClient for cards and keeps at most one of
 * them, and createSoftKeySignUnits wraps a single in-memory certificate bundle. During a search
 * the signUnits list is the shared state: each new unit is added to it, cancelSearch resets every
 * listed unit and nulls the list, and a search that then finds it null raises a SignException
 * instead of adding a unit. The constructor can load a server JAR, whose entries back the
 * signature image, the driver resources and the OID tables, plus a resource JAR that serves as the
 * resource loader.
 */
package seltato;

import java.beans.PropertyVetoException;
import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.util.LinkedList;
import java.util.Random;

import welroren.common.GeneralOptions;

public abstract class AbstractSignUnitFactory extends ServiceContext2
        implements ServiceContext {
    /**
     * Source of the TLS session cache that is handed to the connector client and to
     * software-certificate units; getContext returns it.
     */
    private TlsSessionCacheHolder context;
    private JarArchive serverJar;
    private JarArchive resourceJar;
    private GeneralOptions options;
    /**
     * Holds the units collected by the running search. It is null before any search, after each
     * search returns and after cancelSearch, and a running search detects cancellation by finding
     * it null.
     */
    private LinkedList<SignUnit2> signUnits;
    /**
     * Created on first use by getConnectorClient and reused until resetConnectorClient clears it.
     */
    private ConnectorClient connectorClient;

    /**
     * A failure to read the server JAR, or to parse it or the resource JAR, ends construction with
     * a SignException that keeps the cause. The flag for loading files as CA certificates is
     * applied on every path that completes.
     */
    protected AbstractSignUnitFactory(GeneralOptions options, TlsSessionCacheHolder context, boolean loadFilesAsCacert, String serverJarFilename)
        throws SignException
    {
        this.context = context;
        this.options = options;
        // Without a server JAR filename no JAR files are loaded as resources.
        if (null != serverJarFilename) {
            byte[] jarBytes;
            try {
                jarBytes = FileUtil.readFile(serverJarFilename);
                Logger.logInfo("Loaded the server's JAR file as resource JAR from the working directory.");
            } catch (Exception e) {
                throw new SignException(false, "Could not load SecSignerServer's JAR: " + e.getMessage(), e);
            }
            try {
                // loadServerJar stores the archive and initialises the OID tables from it. An OID
                // failure is only logged there and does not abort construction.
                loadServerJar(new JarArchive(jarBytes));
                String resourceJar = options.getResourceJarName();
                // The resource JAR is optional and is built from the name the options return,
                // separately from the server JAR bytes.
                if (null != resourceJar) {
                    setResourceJar(new JarArchive(resourceJar));
                }
            } catch (IOException e) {
                throw new SignException(false, "Could not parse the content of the SecPKI server JAR: " + e.getMessage(), e);
            }
        }
        setLoadFilesAsCaCert(loadFilesAsCacert);
    }

    /**
     * Builds one CardSignUnit per configured reader index and starts each unit's card search as
     * soon as it is listed. It then adds software-certificate units and returns everything
     * collected. Reader names come from options.getCardReader(id) for ids 0, 1, 2 and so on, and
     * only id 0 falls back to the cardReader argument. Example: with readers configured for ids 0
     * and 1, the loop creates two card units, stops at id 2 and numbers the soft-cert units 2, 3
     * and so on.
     */
    public SignUnit2[] searchCardReaders(GeneralOptions options, CardConfig config, String cardReader, boolean optional,
        boolean useSoftCerts, int minPinLength, int maxPinLength, boolean checkRevocation, boolean checkExpert,
        boolean supportsPinpad, boolean verifyCertificate, boolean clearLoginWhenRemoved, boolean allowClearance,
        SigProcessFactory sigFactory, TextLookup textLookup, CardOptions cardOptions,
        SignUnitCallbacks callback, SignUnitEventListener eventListener, SignatureCallback sigCallback,
        ReaderFeatures readerFeatures, TlsSessionCacheHolder sessionCacheHolder) throws SignException
    {
        int cardReaderId = 0;
        this.signUnits = new LinkedList<>();
        // Install smart card signature units.
        while (true) {
            String nextCardReader = options.getCardReader(cardReaderId);
            if (null == nextCardReader && 0 == cardReaderId) {
                nextCardReader = cardReader;
            }
            // When optional, the first reader is tried even without a configured name.
            if (null == nextCardReader && (0 != cardReaderId || !optional)) {
                // Running out of configured readers is the normal end once at least one reader
                // exists, so only an empty configuration is logged as a warning.
                String message = "No entry \"" + GeneralOptions.getCardReaderPropName(cardReaderId) +
                    "\" in property file. " + cardReaderId + " smart card readers configured.";
                if (0 == cardReaderId) {
                    Logger.logWarning(message);
                }
                else {
                    Logger.logVerbose(message);
                }
                // Install software cert signature units (if option is set).
                for (int swSigId = 0; useSoftCerts && null != options.getSoftCertKeyFilename(swSigId); ++swSigId) {
                    try {
                        // The key file with index swSigId becomes a unit labelled with the key
                        // file's name without its directories. The matching certificate file and
                        // password are read with the same index.
                        String keyFile = options.getSoftCertKeyFilename(swSigId);
                        String label = new File(keyFile).getName();
                        Logger.logInfo("Initialising soft cert signature unit " + swSigId + "/" + cardReaderId +
                            " with label " + label);
                        String keyPassword = options.getSoftCertKeyPassword(swSigId);
                        SignUnit2 signUnit = new CardSignUnit(options.getSoftCertCertFilename(swSigId), keyFile, keyPassword,
                            supportsPinpad, verifyCertificate, clearLoginWhenRemoved, cardReaderId, cardReaderId,
                            label, getContext(), this);
                        Logger.logInfo("Soft cert signature unit " + swSigId + "/" + cardReaderId + " ok.");
                        this.signUnits.add(signUnit);
                    } catch (Exception e) {
                        Logger.logException(e);
                        Logger.logError("Could not initialise soft cert signature unit " + swSigId + "/" + cardReaderId +
                            ": " + e);
                    }
                    // This is incremented even when a unit fails, so soft-cert ids continue the
                    // reader numbering and no id is reused.
                    ++cardReaderId;
                }
                // Transfer the collected SignUnit instances as an array.
                SignUnit2[] result = (null == this.signUnits) ? new SignUnit2[0] : this.signUnits.toArray(new SignUnit2[0]);
                // Reset for allowing cancellation of card queries.
                this.signUnits = null;
                return result;
            }
            // The per-card token listener comes from the callbacks when they are given; otherwise
            // the unit gets null.
            TokenListener tokenListener = null;
            if (null != callback) {
                tokenListener = callback.getCardInfo(cardReaderId);
            }
            try {
                SignUnit2 signUnit = new CardSignUnit(config, nextCardReader, true, cardReaderId, cardReaderId,
                    nextCardReader, this.readerConfig,
                    useSoftCerts, minPinLength, maxPinLength, checkRevocation,
                    checkExpert, supportsPinpad, verifyCertificate, clearLoginWhenRemoved, allowClearance,
                    sigFactory, textLookup, cardOptions, this, tokenListener, callback,
                    collectListeners(callback, eventListener, cardReaderId), sigCallback, readerFeatures,
                    sessionCacheHolder);
                // cancelSearch may null the list while the unit is being built. Throwing here
                // sends the cancellation through the same catch as a construction failure.
                if (null == this.signUnits) {
                    throw new SignException(false, "getSignUnits interrupted, because the search was canceled.");
                }
                this.signUnits.add(signUnit);
                // The unit is listed before its search starts, so cancelSearch can reach it and
                // reset it.
                signUnit.startCardSearch();
            } catch (SignException ex) {
                Logger.logException(ex);
                String errorMsg = "Could not initialise card reader " + cardReaderId + ": " + ex;
                Logger.logWarning(errorMsg);
                // Without software certificates, a reader failure aborts the whole search. With
                // them, the failure is reported and the next reader index is tried.
                if (false == useSoftCerts) {
                    throw ex;
                }
                reportError(errorMsg);
            }
            ++cardReaderId;
        }
    }

    /**
     * Asks the connector for its cards, turns at most one of them into a ConnectorSignUnit and
     * returns the collected units as an array, which is empty when nothing was created. Cards
     * whose handle the CardConfig already holds are skipped, and each new handle is recorded
     * there. cardReaderId stays 0 throughout, so the preferred-card check applies to every card:
     * with cardHandle "A" and card labels "B" then "A", the first card is skipped and the second
     * is used.
     */
    public SignUnit2[] searchConnectorCards(CardConfig config, String cardHandle, ConnectorConfig connectorCfg,
        boolean isOptional, int minPinLength, int maxPinLength, boolean verifyExpert, boolean verifyCertificate,
        boolean supportsPinpad, boolean automatedVerify,
        boolean clearLoginWhenRemoved, boolean allowClearance, SigProcessFactory sigFactory, TextLookup textLookup,
        CardOptions options, SignUnitCallbacks callback, SignUnitEventListener eventListener, SignatureCallback sigCallback,
        ReaderFeatures readerFeatures) throws SignException
    {
        this.signUnits = new LinkedList<>();
        // A missing or inactive connector configuration is an error even when isOptional is set.
        if (!(null != connectorCfg && connectorCfg.isActive())) {
            throw new SignException(false, "A gematik connector is not active in the configuration dialog.");
        }
        ConnectorCard[] connectorCards = null;
        Logger.logInfo("Asking the gematik connector about detected smart cards.");
        try {
            // The client is created once, so the configuration passed on the first call stays in
            // use until resetConnectorClient.
            connectorCards = getConnectorClient(connectorCfg).getCards();
        } catch (Exception e) {
            Logger.logException(e);
            String errorMessage = "Could not query the cards available at the Connector: " + e;
            Logger.logError(errorMessage);
            // An optional search only reports the failure. connectorCards then stays null, which
            // yields an empty result.
            if (!isOptional) {
                throw new SignException(true, errorMessage);
            }
            reportError(errorMessage);
        }
        if (null != connectorCards) {
            int cardReaderId = 0;
            String cardReader = null;
            for (ConnectorCard cardInfo : connectorCards) {
                if (null != config && config.containsCard(cardInfo.getCardHandle())) {
                    continue;
                }
                String theHandle = cardInfo.getCardHandle();
                String label = cardInfo.getCardLabel();
                Logger.logInfo("Trying the card of \"" + cardInfo.getCardHolderName() + "\" with handle " + "\"" + theHandle + "\".");
                // Install the card when found the first time.
                if (null != config) {
                    // The handle is recorded before the preferred-card check, so a card skipped
                    // below is also marked as known and is skipped by this config on later
                    // searches.
                    config.addCard(cardInfo.getCardHandle());
                }
                if (0 == cardReaderId) {
                    if (null == cardHandle || cardHandle.equals(label)) {
                        cardReader = cardHandle;
                    }
                    else {
                        Logger.logInfo("Skipping the card \"" + label + "\" since it is not the preferred card " +
                            "\"" + cardHandle + "\".");
                        continue;
                    }
                }
                TokenListener tokenListener = null;
                if (null != callback) {
                    tokenListener = callback.getCardInfo(cardReaderId);
                }
                // Without a preferred handle, both cardReader and preferredCard are null.
                String preferredCard = cardReader;
                try {
                    SignUnit2 nextSignUnit =
                        new ConnectorSignUnit(config, cardInfo, cardReader, cardReaderId,
                            preferredCard,
                            this.readerConfig, isOptional, minPinLength, maxPinLength, verifyExpert, verifyCertificate,
                            getContext(), supportsPinpad, automatedVerify, clearLoginWhenRemoved, allowClearance,
                            sigFactory, textLookup, options, this, tokenListener, callback,
                            collectListeners(callback, eventListener, cardReaderId), sigCallback, readerFeatures);
                    // A cancellation during construction becomes a SignException that the catch
                    // below handles like any other construction failure.
                    if (null == this.signUnits) {
                        throw new SignException(false, "getSignUnits at Connector interrupted, " +
                            "because the search was canceled.");
                    }
                    this.signUnits.add(nextSignUnit);
                } catch (SignException ex) {
                    Logger.logException(ex);
                    String errMessage = "Could not initialise card readers at connector " + cardReaderId + ": " + ex;
                    Logger.logWarning(errMessage);
                    // A non-optional search passes the failure on. An optional one reports it and
                    // returns whatever was collected.
                    if (!isOptional) {
                        throw ex;
                    }
                    reportError(errMessage);
                }
                // Stop search after the first card has been found.
                break;
            }
        }

        // Transfer the collected SignUnit instances as an array.
        SignUnit2[] result = (null == this.signUnits) ? new SignUnit2[0] : this.signUnits.toArray(new SignUnit2[0]);
        // Reset for allowing cancellation of card queries.
        this.signUnits = null;
        return result;
    }

    /**
     * Wraps an in-memory certificate bundle as a single soft-key unit with card index 0 and slot
     * 0. The unit is built without a token and then receives it through onCardInserted. The
     * signUnits list is not touched, so cancelSearch has no effect on this call.
     */
    public SignUnit2[] createSoftKeySignUnits(PkcsCertificateData certificateBundle, String keyPassword,
        SignUnitCallbacks callback, SignUnitEventListener eventListener, SignatureCallback sigCallback,
        ReaderFeatures readerFeatures) throws SignException
    {
        try {
            int softKeyCardId = 0;
            long softKeySlotId = 0L;
            TokenListener tokenListener = null;
            if (null != callback) {
                tokenListener = callback.getCardInfo(softKeyCardId);
            }
            // The unit's label is the display form of the signature certificate's subject.
            SoftKeyToken softToken = new SoftKeyToken(certificateBundle, keyPassword, new Random());
            String label = softToken.getSignatureCertificate().getSubject().toDisplayString();
            CardSignUnit signUnit = new CardSignUnit(softKeyCardId, softKeySlotId, label, this,
                tokenListener, callback, collectListeners(callback, eventListener, softKeyCardId), sigCallback, readerFeatures);
            SignUnit2[] signUnits = new SignUnit2[] { signUnit };
            signUnit.onCardInserted(softToken, tokenListener, null);
            return signUnits;
        } catch (StatusException ex) {
            // Token failures and veto failures are both wrapped in a SignException that keeps the
            // original cause.
            String err = "Error at soft key init: " + ex.getMessage();
            throw new SignException(false, err, ex);
        } catch (PropertyVetoException ex) {
            Logger.logError("Veto at soft key init");
            throw new SignException(false, ex.getMessage(), ex);
        }
    }

    /**
     * Returns null, not an empty array, when no active connector configuration is given; query
     * failures propagate to the caller.
     */
    public ConnectorCard[] getConnectorCards(ConnectorConfig connectorCfg)
        throws IOException, ParseException, StatusException
    {
        if (null != connectorCfg && connectorCfg.isActive()) {
            return getConnectorClient(connectorCfg).getCards();
        }
        return null;
    }

    /**
     * Lazily creates the shared client with the TLS minor-version range from the options and the
     * session cache of the context. The connectorCfg argument only matters on the call that
     * creates the client.
     */
    private final ConnectorClient getConnectorClient(ConnectorConfig connectorCfg)
        throws IOException, ParseException, StatusException
    {
        if (null == this.connectorClient) {
            final int minVersion = this.options.getTlsMinVersionMinor();
            final int maxVersion = this.options.getTlsMaxVersionMinor();
            this.connectorClient = new ConnectorClient(connectorCfg, getContext().getSessionCache(), minVersion, maxVersion);
        }
        return this.connectorClient;
    }

    /**
     * The next getConnectorClient call builds a new client from the configuration it is then
     * given.
     */
    public void resetConnectorClient() {
        this.connectorClient = null;
    }

    protected TlsSessionCacheHolder getContext() {
        return this.context;
    }

    /**
     * Collects the listeners for one card: the general eventListener first, then the card-specific
     * listener from the callbacks. Either one is left out when null, so the array may be empty.
     */
    private static SignUnitEventListener[] collectListeners(SignUnitCallbacks cih,
        SignUnitEventListener eventListener, int cardId)
    {
        LinkedList<SignUnitEventListener> listeners = new LinkedList<SignUnitEventListener>();
        if (null != eventListener) {
            listeners.add(eventListener);
        }
        if (null != cih) {
            cih.getCardInfo(cardId);
            SignUnitEventListener eh = cih.getListener(cardId);
            if (null != eh) {
                listeners.add(eh);
            }
        }
        return listeners.toArray( new SignUnitEventListener[0] );
    }

    /**
     * Resets the reader of every unit listed by the running search and nulls the list. A search
     * still constructing a unit then throws, and a search that reaches its result step afterwards
     * returns an empty array.
     */
    public void cancelSearch() {
        Logger.logInfo("Canceling all smart card search threads.");
        if (null != this.signUnits) {
            for (SignUnit2 signUnit : this.signUnits) {
                Logger.logInfo("Canceling smart card search thread in " + signUnit);
                signUnit.resetCardReader();
            }
            this.signUnits = null;
        }
    }

    /**
     * A configured directory is made absolute against the working directory. Otherwise the user
     * directory is joined with the configured subdirectory name; for example "/home/u" and "cfg"
     * give "/home/u/cfg" where the separator is "/".
     */
    @Override
    protected String getConfigDirectory()
    {
        String configDirPath = getGeneralOptions().getConfigDir();
        if (null == configDirPath) {
            configDirPath = getUserDirectory() + File.separator + getGeneralOptions().getConfigSubDirName();
        } else {
            String absPath = new File(configDirPath).getAbsolutePath();
            if (null != absPath) {
                configDirPath = absPath;
            }
        }
        return configDirPath;
    }

    private final static String getUserDirectory() {
        // On Windows, we use the USERPROFILE environment variable instead of user.home.
        String userHome = null;
        String osName = System.getProperty("os.name");
        if (osName.contains("Windows")) {
            try {
                userHome = System.getenv("USERPROFILE");
            } catch (Throwable ex) {
                Logger.logWarning("Cannot query USERPROFILE: " + ex.getMessage());
            }
        }
        // Falls back to user.home when the system is not Windows, when USERPROFILE is unset or
        // when reading it failed.
        return (null != userHome) ? userHome : System.getProperty("user.home");
    }

    /**
     * Keeps the archive for the image and driver lookups below and initialises the OID tables in
     * the language and region from the options. A StatusException from that step is logged and not
     * rethrown.
     */
    protected void loadServerJar(JarArchive jar) {
        this.serverJar = jar;
        final GeneralOptions opt = this.options;
        final String language = opt.getLanguage();
        final String region = opt.getRegion();
        // Initialise the OID tables from the server JAR.
        try {
            new OidInitializer(this.serverJar, language, region);
        } catch (StatusException ex) {
            Logger.logException(ex, "Cannot init OIDs");
        }
    }

    @Override
    public JarArchive getResourceLoader() {
        return this.resourceJar;
    }

    public void setResourceJar(JarArchive jar) {
        this.resourceJar = jar;
    }

    @Override
    protected byte[] getSignatureImage() {
        // Both resource lookups return null when no server JAR was loaded.
        return (null == serverJar) ? null :
            serverJar.getEntry("welroren/pdf/resources/gfx/signericon.jpg");
    }

    @Override
    protected byte[] getDriverResource(String resourceName) {
        // Driver resources live under the driver/ folder of the server JAR; for example "x.dll" is
        // read from entry "driver/x.dll".
        return (null == serverJar) ? null :
            serverJar.getEntry("driver/" + resourceName);
    }

    @Override
    public GeneralOptions getGeneralOptions() {
        return this.options;
    }

    @Override
    public ButtonFactory getCallbacks() {
        // This class supplies no button factory.
        return null;
    }
}
