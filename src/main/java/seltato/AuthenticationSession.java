package seltato;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Random;

import javax.swing.SwingUtilities;

import welroren.common.PropertyUtil;
import welroren.secauthenticator.SecAuthenticator;

/**
 * Controls a SecAuthenticator login session at a SecRouter.
 * It tells whether a certificate is found for signing (hasAuthCertificate()),
 * sends the authentication request (sendRequest(...)),
 * checks the SecSign ID code (checkSecSignId(...)),
 * performs the login at the SecRouter (loginWithErrorDialog(...), loginAtSecRouter(...))
 * and handles SecSign ID logins.
 * Data for and from the inserted card are encrypted and decrypted
 * by encryptForCard(...) and decryptResponse(...).
 */
@SuppressWarnings("serial")
public class AuthenticationSession extends BaseApplication implements KeyTokenInterface, CardSessionListener {
    /**
     * File name of the program archive
     */
    private String archiveName;



    private SeltaToOptions settings;


    /**
     * TCP port of the SecRouter the client of this session wants to connect to
     */
    private int secRouterPort;

    /**
     * Host name or IP address of the SecRouter the client of this session wants to connect to
     */
    private String secRouterHost;

    /**
     * Name of the target secured ressource
     * */
    private String targetPath;

    /**
     * Set of binary certificate data of trusted SecRouters
     */
    private HashSet<BinaryData> trustedCertificates;

    /**
     * Validator for the certificate chain of the SecRouter's TLS certificate
     */
    private CertChainValidator2 chainValidator;

    /**
     * Handles the smart card and login operations of this session
     */
    private SecRouterClient secRouterClient;

    /**
     * Application that started this session, informed when the user cancels
     */
    private SecAuthenticator authenticator;


    /**
     * The session identification.
     * It is set by the SecRouter during the login and used as long as
     * the session lasts.
     */
    private String sessionId;

    /**
     * If the application was started with a session ID,
     * that ID is to be used for the authentication session
     * otherwise a null session ID is sent to get one from the SecRouter
     */
    private boolean hasSessionId;


    /**
     * Creates a session without priority properties, URL, session ID and target path.
     *
     * @param authenticator  application that started this session
     * @param properties     configuration properties, may be null to load them from the program archive
     * @param directories    passed on to the base class
     * @param archive        file name of the program archive, may be null for "SecAuthenticator.jar"
     * @param listener       the listener of this session
     * @throws StatusException  if the program archive or the properties could not be loaded
     */
    public AuthenticationSession(
        SecAuthenticator authenticator, Properties properties,
        String directories,
        String archive,
        ApplicationListener listener
    ) throws StatusException {
        // Delegates with no priority properties, URL, session ID or target path, so the session
        // asks the SecRouter for a new session ID and targets "/".
        this(
            authenticator, properties,
            null,
            directories,
            archive,
            null,
            listener,
            null,
            null
        );
    }

    /**
     * Loads the program archive and the configuration, reads the SecRouter
     * address and the trusted SecRouter certificates.
     *
     * @param authenticator  application that started this session
     * @param properties     configuration properties, may be null to load them from the program archive
     * @param priorityProperties  overriding property values, may be null
     * @param directories    passed on to the base class
     * @param archive file name of the program archive, may be null for "SecAuthenticator.jar"
     * @param securityManagerURL URL passed on to the base class, may be null
     * @param listener        the listener of this session
     * @param sessionId       the session identification this instance is to connect
     *                        to. May be null to start a new session at the SecRouter
     * @param targetPath      path of the target resource, may be null for "/"
     * @throws StatusException  if the program archive or the properties could not be loaded
     */
    public AuthenticationSession(
        SecAuthenticator authenticator, Properties properties,
        Properties priorityProperties,
        String directories,
        String archive,
        URL securityManagerURL,
        ApplicationListener listener,
        String sessionId,
        String targetPath
    ) throws StatusException {
        // The options object is built before any field of this class is set; without properties it
        // starts from an empty PropertyUtil and is filled later by loadProperties().
        super(
            new SeltaToOptions(null == properties ? new PropertyUtil() : new PropertyUtil(properties),priorityProperties), directories, securityManagerURL, null == archive ? "SecAuthenticator.jar" : archive, listener);

        Logger.logInfo("SecAuthenticator version " + VersionInfo.getBuildLabel());

        //save the program archive name, used by loadArchive() and loadProperties()
        this.archiveName = (null == archive ? "SecAuthenticator.jar" : archive);
        // The archive has to be set before TextResources below, which is built from getJarArchive().
        loadArchive();

        if (null != priorityProperties) {
            Logger.logInfo("Priority properties:");
            priorityProperties.list(System.out);
        }

        Logger.logInfo(
            "SecAuthenticator started with session ID " + sessionId + " and target path " + targetPath);
        this.authenticator = authenticator;
        // Records only whether a session ID was given at start; this flag is not updated when the
        // SecRouter later assigns one into sessionId.
        this.hasSessionId = (null != sessionId);
        this.sessionId = sessionId;
        this.targetPath = (null == targetPath ? "/" : targetPath);

        // settings must be assigned before loadProperties(), which merges into it.
        settings = (SeltaToOptions)getConfig();

        //without given properties, load them from the program archive
        if (null == properties) {
            // Given properties are used as they are; only a null argument makes the archive's
            // SecAuthenticator.properties be merged in.
            loadProperties();
        }
        // Set after the merge so that a language from the archive's properties takes effect.
        MessageCatalog.setLanguage(settings.getLanguage());

        String language = settings.getLanguage();
        String region = settings.getRegion();

        new TextResources(getJarArchive(), language, region);
        SessionRegistry.register(this);
        secRouterPort = settings.getSecRouterPort();
        // A negative port only brings up the error dialog; construction continues and the port is
        // kept as read.
        if(0>secRouterPort) {
            DialogFactory factory = getDialogFactory();
            //show an error dialog if no valid SecRouter port is configured
            factory
                .createErrorDialog(
                    getFrame(),
                    getMessageText(93130001)
                )
                .setVisible(true);
        }
        this.secRouterHost = settings.getSecRouterHost(secRouterHost);

        //prepare the set of trusted certificates
        int i=0;
        trustedCertificates = new HashSet<BinaryData>();
        byte[] secRouterCert;
        String secRouterCertFile;
        // File names are read for index 0, 1, 2, ... until the first index with no name, so a gap
        // in the numbering ends the list.
        while(null != (secRouterCertFile = settings.getTlsCert(i))) {
            secRouterCert = null;
            try {
                secRouterCert = loadResource(secRouterCertFile);
            }
            //a missing trusted certificate file does not stop the application
            catch(Exception e) {
                // A file that cannot be loaded is only logged and skipped; the index still
                // advances to the next configured name.
                Logger.logException(e);
                Logger.logWarning(
                        "Trusted SecRouter certificate "+secRouterCertFile
                        + " not found in download location: "+e
                );
            }

            if(null != secRouterCert) {
                Logger.logVerbose(
                        "Loaded trusted SecPKI server certificate "+secRouterCertFile
                );
                // Entries are later looked up with a new BinaryData of the server's encoded
                // certificate, so matching depends on BinaryData equality rather than identity.
                trustedCertificates.add(new BinaryData(secRouterCert));
            }
            i++;
        }
        // An empty set is not an error; verifyTlsCertificates() then falls back to chain
        // validation and host name matching.
        if(trustedCertificates.isEmpty()) {
            Logger.logInfo(
                "No SecRouter server trusted TLS certificate configured."
            );
        }
        else {
            Logger.logInfo(
                trustedCertificates.size()
                + " trusted SecPKI server TLS certificates configured."
            );
        }

        secRouterClient = new SecRouterClient(this);
    }


    /**
     * Loads this application's configuration property file
     * "SecAuthenticator.properties" from the application's JAR archive file.
     *
     * @throws StatusException if the program properties could not be loaded
     */
    private final void loadProperties() throws StatusException {
        byte[] configFileData = null;
        try {
            // An IOException from reading or merging becomes a StatusException naming the archive;
            // runtime exceptions pass through unchanged.
            configFileData = loadResource("SecAuthenticator.properties");
            settings.mergeProperties(configFileData);
        }
        catch(IOException io) {
            throw new StatusException(
                "Could not load properties "
                + "SecAuthenticator.properties"
                + " from program archive "
                +archiveName+": "
                +io
            );
        }
    }



    /**
     * Does nothing.
     */
    @Override
    protected void initialize() {}


    /**
     * Loads the program archive as JAR resource.
     *
     * @throws StatusException if the program archive could not be loaded
     */
    private final void loadArchive() throws StatusException {
        // Any exception, runtime ones included, is wrapped so that callers only see a
        // StatusException, with the cause kept.
        try { setJarArchive(new JarArchive(readArchive())); }
        catch(Exception e) {
            throw new StatusException(
                "Cannot load "+archiveName
                + " as JAR resource: "+e.getMessage(), e
            );
        }
    }

    /**
     * Reads the JAR file that is used as resource memory by
     * {@link #loadArchive()}
     *
     * @return contents of the program archive
     * @throws IOException if the file could not be read
     */
    private final byte[] readArchive() throws IOException{
        Logger.logInfo(
            "Using "+archiveName
            + " as resource JAR."
        );
        return new SecureFileUtil().readFileFromDirectory(archiveName, null);
    }



    /**
     * @return the configuration options of this session
     */
    public final SeltaToOptions getOptions() {
        return settings;
    }

    /** Same as {@link #getOptions()}: the options the session's windows are built from. */
    public final SeltaToOptions getWindow() {
        return getOptions();
    }

    /** The archive the images and texts of the session's windows are read from. */
    public JarArchive getResourceArchive() {
        return getJarArchive();
    }


    /**
     * Told when the session's dialog is asked for its window after it was closed: the session has
     * no window for its messages any more.
     */
    public void onWindowRequested() {
        Logger.logWarning("The SecAuthenticator dialog was asked for its window after it was closed.");
        setWindow(null);
    }


    /**
     * Passes the given listener on to the smart card handling.
     *
     * @param listener the listener to be passed on
     */
    public void forwardMessage(SignUnitEventListener listener) {
        secRouterClient.handleMessage(listener);
    }


    /**
     * Closes the smart card handling of this session.
     */
    @Override
    public void shutdown() {
        secRouterClient.close();
    }

    /**
     * @return the smart card of this session
     * @throws StatusException if the smart card could not be determined
     */
    public SmartCard getSmartCard() throws StatusException {
        return secRouterClient.getVerifiedCard();
    }

    /**
     * @return {@code true} if there is an active card, {@code false} otherwise
     */
    public boolean isCardActive() {
        return secRouterClient.hasActiveCard();
    }

    /**
     * Starts the login with the inserted card.
     *
     * @param mayEnterPin passed on to the login
     * @param userName    user name, may be {@code null}
     *          to load the stored one from the user directory
     * @throws StatusException if the login could not be started
     * @throws IOException if the login could not be started
     */
    public void performLogin(
        boolean mayEnterPin,
        String userName
    ) throws StatusException, IOException {
        SignUnitCallbacks signUnitCallbacks = null;
        ReaderFeatures scannerFeatures = null;
        CardConfig shieldUp = null;
        String previousId = null;
        CardOptions listener = null;
        boolean checkSecUrl = false;
        boolean forceVisibility = true;
        boolean displayInfo = true;
        boolean visual = false;
        boolean showAuthError = false;
        // A null user name is replaced by the one stored in the user directory; all other login
        // options are fixed here and only mayEnterPin varies.
        String username = (null != userName ? userName : SecRouterClient.loadUserName(getUserDirectory()));
        secRouterClient.startLogin(
            shieldUp, mayEnterPin, username,
            checkSecUrl,
            forceVisibility,
            displayInfo,
            visual,
            showAuthError,
            previousId,
            listener,
            signUnitCallbacks,
            scannerFeatures,
            this
        );
    }

    /**
     * @return the SecSign ID of this session or {@code null}
     */
    public String getSecSignId() {
        return secRouterClient.readSecSignId();
    }

    /**
     * @return {@code true} if a card is inserted, {@code false} otherwise
     */
    public boolean isCardInserted() {
        return secRouterClient.isCardPresent();
    }

    /**
     * @return the issuer certificates of the card
     * @throws StatusException if they could not be determined
     */
    public BigTypeHolder[] getIssuerCertificates(
    ) throws StatusException {
        return secRouterClient.listIssuerCertificates();
    }



    /**
     * @return the card reader of this session
     */
    @Override
    public CardReader2 getCardReader() {
        return secRouterClient.getReader();
    }

    @Override
    public void resumeCardSession() {
        secRouterClient.resume();
    }

    /**
     * Sends the authentication request.
     *
     * @param challenge the request data
     * @param authenticationToken  text passed on with the request
     * @throws SignException    if the request could not be sent
     */
    public void sendRequest(
        PkcsCertificateData challenge, String authenticationToken
    ) throws SignException {
        String algorithmName = null;
        byte[] pinHash = null;
        // The algorithm name and the PIN hash are always sent as null.
        secRouterClient.sendAuthRequest(challenge, authenticationToken, algorithmName, pinHash);
    }

    /**
     * Checks the given SecSign ID code.
     *
     * @param secSignIdCode  code to be checked
     * @throws StatusException if the check failed
     * @throws SignException if the check failed
     */
    public void checkSecSignId(String secSignIdCode)
    throws StatusException, SignException {
        secRouterClient.getCodeHandler(0).verifyCode(true, secSignIdCode, false);
    }

    /**
     * Signs the given challenge with the card.
     * Only the challenge and the flag {@code isTestChallenge} are used.
     *
     * @param serverSessionId  challenge to be signed
     * @param signatureAlgorithmOID  not used
     * @param hashAlgorithmOID  not used
     * @param nameOnly not used
     * @param isTestChallenge  passed on to the signing
     * @return the signed challenge
     * @throws StatusException if the challenge could not be signed
     */
    @Override
    public byte[] signHash(
        byte[] serverSessionId, byte[] signatureAlgorithmOID, Digest hashAlgorithmOID,
        boolean nameOnly, boolean isTestChallenge
    ) throws StatusException {
        // Only the challenge and the last flag reach the card; loginAtSecRouter() passes its
        // usePin in this flag.
        return(secRouterClient.signData(serverSessionId, isTestChallenge));
    }

    /**
     * @return array holding the authentication certificate of the card
     * @throws SignException if the certificate could not be read
     */
    @Override
    public X509CertImpl[] getCertificateChain(
    ) throws SignException {
        // Always a one-element array holding whatever getAuthCertificate() returned.
        return new X509CertImpl[] {secRouterClient.getAuthCertificate()};
    }

    /**
     * @return {@code true} if the authentication certificate has key information
     * @throws SignException if the certificate could not be read
     */
    @Override
    public boolean hasEcKey(
    ) throws SignException {
        // True only when the certificate carries key information, not merely when a certificate
        // exists.
        return (null != secRouterClient.getAuthCertificate().getKeyInfo());
    }

    /**
     * Determines the days left from today until
     * the authentication certificate of this session
     * expires.
     *
     * @return days left valid, -1 if there is no certificate
     *          or an error occurred
     */
    public int getDaysUntilExpiry() {
        try {
            long now = (new Date()).getTime();
            X509CertImpl[] certs = getCertificateChain();
            X509CertImpl 	authCert 	= null==certs ? null : certs[0];
            if(null == authCert) {
                return(-1);
            }
            // Milliseconds to whole days, truncated toward zero: 36 hours left is 129600000 ms,
            // giving 1; an expired certificate gives zero or a negative count.
            return((int)((authCert.getNotAfter().getTime()-now)/1000/3600/24));
        }
        catch(Exception e) {
            // Any exception while reading the certificate is logged and reported as -1.
            Logger.logException(e);
            return(-1);
        }
    }

    /**
     * Logs in at the SecRouter and shows an error dialog if that failed.
     * The dialog is closed automatically after ten seconds.
     *
     * @param secSignId SecSign ID to be stored, may be null
     * @return {@code true} if the login failed
     */
    public boolean loginWithErrorDialog(String secSignId) {
        String errorMessage = null;
        // Only StatusException is caught here; other exceptions propagate without a dialog.
        try {
            loginAtSecRouter(secSignId, false);
        }
        catch(StatusException se) {
            errorMessage = se.getMessage();
            Logger.logError("tlsConnectAndShowNextPage failed: "+errorMessage);
            // Error code 9 is handled as a user cancel, which informs the SecRouter and cancels
            // the authenticator; the error dialog is still shown afterwards.
            if(se.getStatus() == 9) {
                onUserCancel();
            }
            else {
                Logger.logException(se);
            }
        }
        if(errorMessage != null) {
            MessageDialog dialog;
            // A null SecSign ID selects the plain login failure text; otherwise the text names the
            // ID that could not be assigned.
            if(secSignId == null) {
                dialog = getDialogFactory().createMessageDialog(
                    getFrame(),
                    "Anmeldefehler",
                    "Ihre Anmeldung konnte nicht durchgef\u00fchrt werden: "+errorMessage
                );
            }
            else {
                dialog = getDialogFactory().createMessageDialog(
                    getFrame(),
                    "SecSign ID Zuordnungsfehler",
                    "Ihre SecSign ID \""+secSignId+"\" konnte nicht zugeordnet werden: "+errorMessage
                );
            }
            // The closer starts before setVisible, so the ten-second timer runs even if setVisible
            // blocks until the dialog is hidden.
            new ErrorDialogCloser(dialog).start();
            dialog.setVisible(true);
        }
        // Returns true on failure and false on success.
        return(errorMessage != null);
    }

    /**
     * Logs in at the SecRouter: sends the authentication certificate,
     * signs the received challenge and returns the signed challenge.
     *
     * @param secSignId SecSign ID to be stored, may be null
     * @param usePin passed on to the signing of the challenge
     * @return the session cookie sent by the SecRouter or null
     * @throws StatusException if the login failed
     */
    public String loginAtSecRouter(String secSignId, boolean usePin) throws StatusException {
        Logger.logInfo("Start login at SecRouter "+secRouterHost+":"+secRouterPort);
        X509CertImpl authCert = secRouterClient.getAuthCertificate();
        byte[] certData = authCert.getEncoded();
        Logger.logInfo(
            "Sending the authentication certificate SN="+authCert.getSerialNumber()
            +" of "+authCert.getSubject().getNameString()+" to SecRouter."
        );
        // The start-up session ID is sent only if one was given at construction; otherwise null
        // asks the SecRouter for a new one, also on a repeated login.
        GetChallengeResponse challengeResponse = (GetChallengeResponse)sendMessage(
            new GetChallengeRequest(hasSessionId ? sessionId : null, certData)
        );
        byte[] challenge = challengeResponse.getChallenge();
        // The SecRouter's session ID replaces any previous value and is used by all later requests
        // of this session.
        sessionId = challengeResponse.getSessionId();
        Logger.logInfo("SecAuthenticator session ID set by SecRouter to "+sessionId);
        byte[] signedChallenge;
        try {
            signedChallenge = signHash(challenge, null, null, false, usePin);
        }
        catch(Exception e) {
            // Signing failures of any kind, card errors included, become a StatusException.
            throw new StatusException(
                "Cannot sign the session ID from SecRouter: "+e.getMessage(), e
            );
        }
        // The SecSign ID is stored only after the challenge was signed, but before the SecRouter
        // has accepted it, so it stays stored even if the next request fails.
        if(null != secSignId) {
            storeSecSignId(secSignId);
        }
        Logger.logInfo("Returning the signed challenge value to SecRouter.");
        SecRouterMessage reply = sendMessage(
            new VerifySignedChallengeRequest(sessionId, signedChallenge, targetPath)
        );
        // Any successful reply other than a session cookie response yields null.
        if(reply instanceof VerifySignedChallengeResponse) {
            String cookie = ((VerifySignedChallengeResponse)reply).getSessionId();
            Logger.logInfo("Received the session cookie from SecRouter.");
            return(cookie);
        }
        return(null);
    }

    /**
     * Starts a SecSign ID login at the SecRouter.
     * Errors are shown in a dialog.
     *
     * @param secSignId the SecSign ID
     * @param serverHost host name or IP address of the SecSign ID server
     * @param serverPort TCP port of the SecSign ID server
     * @return the SecRouter's response, null if an error occurred
     */
    public CreateSecSignIdAuthSessionResponse startSecSignIdLogin(
        String secSignId,
        String serverHost, Integer serverPort
    ) {
        try {
            Logger.logInfo(
                "Start SecSign ID login at SecRouter "+secRouterHost
                +":"+secRouterPort
                +" with SecSign ID \""+secSignId+"\""
                + " of SecSign ID server "+serverHost+":"+serverPort
            );

            // These checks throw inside the try, so missing input ends in the error dialog and a
            // null return like any send failure.
            if(null==secSignId || secSignId.isEmpty()) {
                throw new StatusException(
                    "SecSign ID login not possible since no SecSign ID given."
                );
            }
            if(null==serverHost || serverHost.isEmpty()) {
                throw new StatusException(
                    "SecSign ID login not possible since no SecSign ID server name given."
                );
            }
            if(null==serverPort) {
                throw new StatusException(
                    "SecSign ID login not possible since no SecSign ID server port given."
                );
            }
            // A reply of another type fails this cast and is handled as an error, so the ID is
            // stored only after an accepted reply of the expected type.
            CreateSecSignIdAuthSessionResponse response =
                (CreateSecSignIdAuthSessionResponse)
                sendMessage(
                    new CreateSecSignIdAuthSessionRequest(
                        sessionId,
                        secSignId,
                        serverHost, serverPort
                    )
                )
            ;
            //store the SecSign ID for the next login
            storeSecSignId(secSignId);
            return(response);
        }
        catch(Exception e) {
            Logger.logException(e);
            MessageDialog dialog = getDialogFactory()
                .createMessageDialog(
                    getFrame(),
                    "SecSign ID login error",
                    "SecSign ID login could not be started: "+e.getMessage()
                );
            // Errors do not end the application here, unlike in queryLoginState().
            dialog.show();
        }
        return(null);
    }


    /**
     * Queries the state of the SecSign ID login session at the SecRouter.
     * On error, an error dialog is shown and the application exits.
     *
     * @param mayWait passed on with the request
     * @return the SecRouter's response
     */
    public GetSecSignIdAuthSessionStateResponse
    queryLoginState(boolean mayWait) {
        try {
            Logger.logInfo(
                "Querying the state of the SecSign ID login session "+sessionId
                +" at SecRouter "+secRouterHost
                +":"+secRouterPort+"."
            );
            return(
                (GetSecSignIdAuthSessionStateResponse)
                sendMessage(
                    new GetSecSignIdAuthSessionStateRequest(
                        sessionId, mayWait, targetPath
                    )
                )
            );
        }
        catch(Exception e) {
            Logger.logException(e);

            MessageDialog dialog = getDialogFactory()
                .createMessageDialog(
                    getFrame(),
                    "SecSign ID login error",
                    "SecSign ID login failed: "+e.getMessage()
                );
            dialog.show();
            // Any failure, including an unexpected reply type, exits the JVM with status 0 after
            // the dialog has been shown.
            System.exit(0);
        }
        return(null);
    }


    /**
     * Cancels the SecSign ID login session at the SecRouter.
     * Errors are only logged.
     */
    public void cancelSecSignIdLogin() {
        try {
            Logger.logInfo(
                "Canceling the SecSign ID login session "+sessionId
                +" at SecRouter "+secRouterHost+":"+secRouterPort+"."
            );
            // The request is sent even if no session ID has been set yet.
            sendMessage(
                new CancelSecSignIdAuthRequest(
                    sessionId
                )
            );
        }
        catch(Exception e) {
            // Failures are only logged; the caller gets no exception.
            Logger.logException(e);
            Logger.logError(
                "Could not cancel the SecSign ID login session "+sessionId
                +" at SecRouter "+secRouterHost+":"+secRouterPort+": "
                +e.getMessage()
            );
        }
    }


    /**
     * Sends a message to the SecRouter via HTTPS and checks the SecRouter's TLS certificate.
     *
     * @param msg  message to be sent, not null
     * @return the SecRouter's reply, never null
     * @throws StatusException if the message could not be sent, the certificate
     *          was not accepted or the SecRouter returned an error
     */
    public SecRouterMessage sendMessage(SecRouterMessage msg
    ) throws StatusException {
        // msg must not be null; its type is read before anything is sent.
        Logger.logVerbose(
            "Sending a message of type "+msg.getTypeName()
            +" to SecRouter "+secRouterHost+":"+secRouterPort
        );
        HttpRequest request;
        try {
            //send https POST request
            request = new HttpRequest2(
                "https://"
                +secRouterHost+":"+secRouterPort
                + "/~~~SecRouterMsg~~~",
                getSessionCache(),
                settings.getTlsMinVersionMinor(),
                settings.getTlsMaxVersionMinor(),
                (certs, path) -> verifyTlsCertificates(secRouterHost, certs), //checks the server certificates before the message is written
                false,
                60,
                null, //no special HTTP headers
                msg.toBytes(),
                "application/octet-stream", //binary data type
                true
            );
            request.send();
        }
        catch(IOException io) {
            throw new StatusException(
                "Could not send a message to SecRouter: "
                +io.getMessage(), io
            );
        }
        try {
            // The server certificate, already checked before the message was written, is checked
            // again before the response is parsed, so a reply from an unaccepted server is never
            // returned.
            verifyTlsCertificates(
                secRouterHost,
                request.getServerCertificates()
            );
        }
        catch(Exception e) {
            String errorText = "Could not get SecRouter's HTTPS certificate: "+e;
            // Any verification failure, whatever its type, is rethrown as a StatusException
            // carrying only the text.
            Logger.logException(e, errorText);
            throw new StatusException(errorText);
        }

        SecRouterMessage reply;
        try { reply = SecRouterMessage.parse(request.readResponse(false).getData()); }
        catch(Exception e) {
            String errorText = "Could not read or parse the response message from SecRouter: "+e;
            Logger.logException(e, errorText);
            throw new StatusException(errorText);
        }
        Logger.logVerbose(
            "Received a message of type "+reply.getTypeName()
            +" from SecRouter."
        );
        //check if an error message is given
        if(reply instanceof ResultCodeResponse) {
            ResultCodeResponse resultResponse = (ResultCodeResponse)reply;
            // Only ResultCodeResponse replies are checked: code 1 passes, any other code becomes a
            // StatusException with the SecRouter's message. Other reply types are returned
            // unchecked.
            if(1 != resultResponse.getResultCode()) {
                Logger.logError(
                    "SecRouter returned an error message."
                    +" Return code "+resultResponse.getResultCode()
                    +": "+resultResponse.getMessage()
                );
                throw new StatusException(resultResponse.getMessage());
            }
        }
        return(reply);
    }


    /**
     * Checks the TLS certificate chain sent by the SecRouter.
     * The certificate is accepted if it is one of the configured trusted
     * certificates. If no trusted certificate is configured, it is accepted
     * if its chain is valid and one of its subject names matches the host name.
     *
     * @param secRouterHost host name or IP address of the SecRouter server
     * @param certs certificates of the TLS server certificate chain
     * @throws StatusException if the certificate is not accepted
     */
    private final void verifyTlsCertificates(
        String secRouterHost,
        X509CertImpl[] certs
    ) throws StatusException {
        // A null or empty chain is rejected before any trust decision.
        if(null == certs || 1>certs.length) {
            throw new StatusException(
                "No SecRouter https certificate to check."
            );
        }
        X509CertImpl endEntityCert;
        X509CertImpl[] intermediateCerts;
        try {
            endEntityCert = certs[0];
            //copy the intermediates array to remove the end entity cert
            intermediateCerts = new X509CertImpl[certs.length-1];
            // With a single certificate the intermediates array is empty and the copy does
            // nothing.
            System.arraycopy(certs, 1, intermediateCerts, 0, certs.length-1);
        }
        catch(Exception e) {
            throw new StatusException(
                "Could not parse SecRouter's TLS certificates: "
                +e.getMessage(), e
            );
        }

        //accept the certificate if it is a configured trusted certificate
        if(null != trustedCertificates && trustedCertificates.contains(new BinaryData(certs[0].getEncoded()))) {
            // An exact byte match with a configured certificate accepts it without chain, validity
            // or host name checks.
            Logger.logInfo(
                "SecRouter's certificate of "+endEntityCert.getSubject().getNameString()
                + " is identical to a configured trusted certificate."
            );
            return;
        }
        boolean trustedConfigured = trustedCertificates != null && !trustedCertificates.isEmpty();
        // Once any trusted certificate is configured, chain validation is skipped and every
        // non-matching certificate is rejected.
        if(!trustedConfigured) {
            CertChainValidator2 validator = getChainValidator();
            // Without a program archive there is no validator, and the certificate ends up
            // rejected below.
            if(null != validator) {
                List<String> validationFailureLog=new ArrayList<String>();
                List<String> status = new ArrayList<String>();
                boolean verify = false;
                boolean certExpire = true;
                boolean saveDetails = false;
                boolean revocation = false;
                validator.setIntermediates(intermediateCerts);
                // Only a validate() result of 1 counts as a valid chain; any other value logs the
                // collected failure reasons and falls through to rejection.
                if(1!=validator.validate(
                    endEntityCert,
                    new Date(),
                    validationFailureLog,
                    status,
                    verify,
                    certExpire,
                    saveDetails,
                    revocation
                )) {
                    Logger.logWarning(
                        "SecRouter certificate of "+endEntityCert.getSubject().getNameString()
                        + " not accepted during certificate chain validation."
                    );
                    for(String failureReason : validationFailureLog) {
                        Logger.logWarning(failureReason);
                    }
                }
                else {
                    // A valid chain alone is not enough: one subject name must match the host name
                    // the request was sent to.
                    for(String subjectName : endEntityCert.getSubjectNames()) {
                        if(SecPkiServerCertVerifier.matchesHostName(secRouterHost, subjectName)) {
                            Logger.logVerbose(
                                "SecRouter certificate of "+endEntityCert.getSubject().getNameString()
                                + " contains the subject name \""+subjectName
                                + "\" which matches the connected host name \""+secRouterHost+"\"."
                            );
                            return;
                        }
                    }

                    Logger.logWarning(
                        "SecRouter certificate of "+endEntityCert.getSubject().getNameString()
                        + " does not contain a subject name matching"
                        + " the connected host name \""+secRouterHost+"\"."
                    );
                }
            }
        }

        // The certificate itself is logged only when trusted certificates are configured.
        String errors = trustedConfigured
            ? "SecRouter sent untrusted certificate "
            : "SecRouter's certificate not accepted, because"
            + " no trusted certificate was configured or"
            + " the configured URL failed. See above in the log."
            ;
        Logger.logError(
            errors
            + (trustedConfigured ? endEntityCert.toString() : "")
        );
        throw new StatusException(errors);
    }


    /**
     * @return the certificate chain validator, created from the
     *          program archive on first use; null if there is no archive
     */
    private final CertChainValidator2 getChainValidator() {
        JarArchive p = getJarArchive();
        // Created once from the archive's trust store and cached; while no archive is set, null is
        // returned and creation is retried on the next call.
        if(null == chainValidator && null != p) {
            CaCertStore store = new CaCertStoreLoader(p).load();
            chainValidator = new CertChainValidator2(
                store
            );
        }
        return chainValidator;
    }


    /**
     * Encrypts the given data for the card's encryption certificate.
     *
     * @param cleartextData the data to be encrypted
     * @return the encrypted data
     * @throws StatusException if the data could not be encrypted
     * @throws SignException if the card certificate could not be read
     */
    public byte[] encryptForCard(
        byte[] cleartextData
    ) throws StatusException, SignException {
        Random random = secRouterClient.getRandom();
        int keyLength = getOptions().getCipherId();
        // The data are encrypted for exactly one recipient, the card's own encryption certificate.
        byte[][] certificates = new byte[1][];
        certificates[0] = secRouterClient.getEncryptionCertificate().getEncoded();
        return(EnvelopeCrypto.encrypt(
            cleartextData, certificates, random, keyLength
        ));
    }


    /**
     * Decrypts a received CMS EnvelopedData structure,
     * returning its contained plaintext.
     * The recipient key is decrypted with the card,
     * using ECDH if the data contain an originator key.
     *
     * @param encryptedData encoded CMS EnvelopedData structure
     * @param usePin passed on to the key decryption of the card
     * @return the contained plaintext
     * @throws StatusException if the data are not encrypted for the card
     *         or could not be decoded or decrypted
     * @throws SignException if the card failed
     */
    public byte[] decryptResponse(byte[] encryptedData, boolean usePin)
            throws StatusException, SignException {
        EnvelopedData envelopedData;
        try{
            // A structure that is not a sequence or not EnvelopedData fails its cast and is
            // reported as undecodable.
            ContentInfo ci = new ContentInfo(
                    (Asn1Sequence) Asn1Parser.parse(encryptedData)
            );
            envelopedData = (EnvelopedData) ci.getDecodedContent();
        }
        catch(Exception e) {
            throw new StatusException(
                    "The encrypted data could not be decoded: "+e.getMessage(), e
            );
        }
        catch(OutOfMemoryError oe) {
            // OutOfMemoryError is an Error, not an Exception, so it needs its own handler to
            // become a StatusException.
            throw new StatusException(
                    "Not enough memory available to decode the encrypted data: "+oe.getMessage(), oe
            );
        }
        int index = -1;
        X509CertImpl cardCert = secRouterClient.getEncryptionCertificate();
        // Recipients are matched by issuer and serial number of the card's encryption certificate;
        // the first match is used.
        for(int i=0;envelopedData.getRecipientCount()>i;i++) {
            Logger.logInfo("Wanted issuer="+envelopedData.getRecipientIssuer(i).getNameString()
                    + ", SN="+envelopedData.getRecipientSerial(i));
            if(cardCert.getIssuer().equals(envelopedData.getRecipientIssuer(i))
                    && cardCert.getSerialNumber().equals(envelopedData.getRecipientSerial(i))) {
                index = i;
                break;
            }
        }
        // No matching recipient leaves index at -1, meaning the data were encrypted for another
        // card.
        if(0>index) {
            throw new StatusException(
                    "The encrypted data are not encrypted for the inserted smart card"
                    + " but for issuer="+cardCert.getIssuer().getNameString()
                    + ", SN="+cardCert.getSerialNumber()
            );
        }

        byte[] sessionKey;
        byte[] originatorKey = envelopedData.getOriginatorPublicKey(index);
        // An originator key marks key agreement: the card computes a key from it, from which the
        // session key is then derived.
        if(null != originatorKey) {
            //ECDH: derive the session key with the key computed by the card
            byte[] recipientKey = secRouterClient.decryptKey(originatorKey, usePin);
            try{ sessionKey = envelopedData.decryptKey(index, recipientKey); }
            catch(Exception e) {
                throw new StatusException(
                        "ECDH decryption failed: "+e.getMessage(), e
                );
            }
        }
        else {
            // Otherwise the card decrypts the transported key and the result is used directly as
            // the session key.
            byte[] recipientKey = secRouterClient.decryptKey(envelopedData.getEncryptedKey(index), usePin);
            sessionKey = recipientKey;
        }

        //now, decrypt the content with the session key
        try { return(envelopedData.decryptContent(sessionKey, null)); }
        catch(Exception e) {
            throw new StatusException(
                    "Decryption failed: "+e.getMessage(), e
            );
        }
    }


    /**
     * Informs the SecRouter that the user cancelled the login
     * and cancels the SecAuthenticator.
     */
    public void onUserCancel() {
        Logger.logInfo("SecAuthenticator cancelled");
        // Without a session ID the SecRouter cannot be told; this is only logged.
        if(null == sessionId) {
            Logger.logError(
                "Could not inform the SecRouter that"
                +" the user cancelled the log-in."
            );
        }
        else {
            try {
                sendMessage(
                    new AbortLoginRequest(
                        sessionId
                        , true //user cancel
                        , null //no error text, canceled by user
                    )
                )
                ;
            }
            catch(Exception e) {
                Logger.logError(
                    "Could not inform the SecRouter that"
                    +" the user cancelled the log-in: "+e.getMessage()
                );
            }
        }

        // Called in every case, even when the SecRouter could not be informed.
        authenticator.cancel();
    }

    /**
     * Informs the SecRouter about an error that occurred in the SecAuthenticator.
     *
     * @param errorMessage  error message to be sent to the SecRouter
     */
    public void reportError(String errorMessage) {
        Logger.logInfo("SecAuthenticator error: "+errorMessage);
        // Unlike onUserCancel(), this does not cancel the authenticator.
        if(null == sessionId) {
            Logger.logError(
                "Could not inform the SecRouter about the error occurred here in SecAuthenticator"
                +" since no session ID is known."
            );
        }
        else {
            try {
                sendMessage(
                    new AbortLoginRequest(
                        sessionId
                        , false // = internal error
                        , errorMessage
                    )
                )
                ;
            }
            catch(Exception e) {
                Logger.logError(
                    "Could not inform the SecRouter about the error occurred here in SecAuthenticator"
                    +": "+e.getMessage()
                );
            }
        }
    }



    /**
     * Returns the path of the file containing the previously used SecSign ID
     *
     * @return not null
     */
    private final String getPrevSecSignIdPath() {
        return(
                getUserDirectory()
                        + File.separator
                        + "seltaToPrevSecSignID.txt"
        );
    }

    /**
     * Stores the given SecSign ID
     * as the previously used SecSign ID.
     *
     * @param newSecSignId new SecSign ID to be stored
     */
    private final void storeSecSignId(String newSecSignId) {
        String path = getPrevSecSignIdPath();
        try {
            // Stored as UTF-8, the charset loadPrevSecSignId() decodes with; a write failure is
            // only logged.
            SecureFileUtil.writeFileTo(
                    new File(path),
                    newSecSignId.getBytes(StandardCharsets.UTF_8)
            );
        }
        catch(Exception e) {
            Logger.logError(
                    "Could not read or decode the previously used SecSign ID username stored in "
                    + path+": "+e.getMessage()
            );
        }
    }

    /**
     * Loads the previously used SecSign ID.
     *
     * @return previous SecSign ID, null if none stored or an error occurred
     *      loading it
     */
    public String loadPrevSecSignId() {
        File file = new File(getPrevSecSignIdPath());
        // A missing file yields null without logging; read or decode failures are logged and also
        // yield null.
        if(file.exists()) {
            try {
                return(
                    new String(
                        FileUtil.readFile(file),
                        StandardCharsets.UTF_8
                    )
                );
            }
            catch(Exception e) {
                Logger.logError(
                    "Could not read or decode the previously used SecSign ID username stored in "
                    + file.getAbsolutePath()+": "+e.getMessage()
                );
            }
        }
        return(null);
    }



    /**
     * Hides the given error message dialog after ten seconds.
     */
    class ErrorDialogCloser extends Thread {
        private MessageDialog dialog;
        public ErrorDialogCloser(MessageDialog d) {
            dialog = d;
        }
        @Override
        public void run() {
            int seconds = 10;
            // An interrupted sleep is logged and the dialog is hidden at once instead of after ten
            // seconds.
            try { sleep(seconds*1000); }
            catch(InterruptedException ie) {
                Logger.logError(
                    "Sleep interrupted"
                    + " before closing SecAuthenticator's error message"
                    + " dialog: "+ie.getMessage()
                );
            }
            // The dialog is hidden on the Swing event dispatch thread, since this closer runs on
            // its own thread.
            Logger.logInfo("Closing SecAuthenticator's error message dialog.");
            //close the dialog, using SwingUtilities
            SwingUtilities.invokeLater(
                    new Thread()	{
                        // invokeLater only calls run(); this Thread object is never started.
                        public void run()	{
                            dialog.setVisible(false);
                        }
                    }
            );
        }
    }
}
