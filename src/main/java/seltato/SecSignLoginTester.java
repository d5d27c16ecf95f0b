package seltato;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

import welroren.http.TCPHostPort;
import welroren.secpki.api.SecPKIApiException;
import welroren.secpki.api.SecPkiApiOptions;

/**
 * The SecSign ID login tester opens authentication sessions at a server and answers the authentication sessions as a virtual
 * iPhone app would do. This way a running SecSign ID server can be checked.
 * 
 */
public class SecSignLoginTester extends RequestSender {

    /** How many milli seconds log in should last at most. */
    private int slowLoginMillis;

    /**
     * How many milliseconds account creation should last at most. The other TCP side can not be controlled and a delay can be
     * caused by the software or the connection, it uses. This delay must not be a problem.
     */
    private int slowAccountCreateMillis;

    /** How many accounts shall be kept at most. */
    private static final int ACCOUNT_COUNT_MAX = 80;

    /**
     * Selects the server interface and the request layout used by runLoginTest.
     */
    private enum LoginMode {
        /** The login to the SecSign ID API server shall be tested. */
        loginModeNormal,

        /** The login to the two step authentication API server shall be tested. */
        loginModeTwoStep,

        /** The user release shall be tested. */
        loginModeTransactionRelease,

        /** The XS2A interface shall be tested with payment requests (PIS). */
        loginModePis,

        /** The XS2A interface shall be tested with account information requests (AIS). */
        loginModeAis
    };

    /** SecSign ID accounts which have already been created and can be used for login tests. */
    private ArrayList<SecSignAccount> accounts;

    /** The primary SecSign ID server. */
    private TCPHostPort primaryServer;

    /** For fail over: The secondary SecSign ID server. */
    private TCPHostPort secondaryServer;

    /** The API user name to log into the API server. */
    private String apiUser;

    /** The API password for the API server. */
    private String apiPassword;

    /** The OpenID Connect user name to log into the server to do an OpenID Connect authentication. */
    private String oidcUser;
    
    /** The OpenID Connect password to log into the server to do an OpenID Connect authentication. */
    private String oidcPassword;


    /**
     * The delay in seconds before the next login test is started. It is doubled after each error.
     */
    private long retryDelayMinutes;

    /** The default delay in seconds between two successive login tests by a client. */
    private long baseRetryDelayMinutes;

    /**
     * The delay in seconds before the creation of another SecSign ID is started. It is doubled after each error.
     */
    private int accountCreateDelayMinutes;

    /** The default delay in seconds between two successive account creation tests. */
    private int baseAccountCreateDelayMinutes;

    /** The life time of a SecSign ID key pair in minutes. */
    private int keyLifetimeMinutes;
    
    /** The time to wait in milliseconds between runs of the speed test. */
    private int speedTestPauseMillis;
    
    /** The number of runs for the speed test. */
    private int speedTestRuns;
    
    /** The first several test runs shall not be counted because they are warmup runs. */
    private int speedTestWarmupRuns;

    /** OpenID Connect authorization codes shared by the authorization and token exchange tests. */
    private final ConcurrentLinkedQueue<String> oidcAuthorizationCodes = new ConcurrentLinkedQueue<String>();

    /** OpenID Connect redirect values shared by the authorization and token exchange tests. */
    private final ConcurrentLinkedQueue<String> oidcRedirectUris = new ConcurrentLinkedQueue<String>();

    /**
     * A tester of the SecSign ID servers that the SecPKI API properties name ({@link SecPKIApi}):
     * the server of index 0 is the primary one, that of index 1 the secondary one, else the primary
     * again. A login slower than 30 s or an account creation slower than 10 s is reported; the
     * delays between the tests are 60 s, and a SecSign ID is used for a day.
     */
    public SecSignLoginTester() throws SecPKIApiException, StatusException {
        super(new BlumBlumShubRandom(new SecureRandom()), new TlsSessionCache(new BlumBlumShubRandom(new SecureRandom())));
        SecPkiApiOptions options = SecPKIApi.loadOptions();
        this.primaryServer = new TCPHostPort(options.getSecAppServer(0), options.getSecAppServerPort(0));
        this.secondaryServer = null == options.getSecAppServer(1) ? this.primaryServer
            : new TCPHostPort(options.getSecAppServer(1), options.getSecAppServerPort(1));
        this.accounts = new ArrayList<SecSignAccount>();
        this.slowLoginMillis = 30000;
        this.slowAccountCreateMillis = 10000;
        this.baseRetryDelayMinutes = this.retryDelayMinutes = 60;
        this.baseAccountCreateDelayMinutes = this.accountCreateDelayMinutes = 60;
        this.keyLifetimeMinutes = 24 * 60;
    }

    /**
     * Creates a SecSign ID at the primary server and logs in with it once, answering the login
     * session as the app does.
     */
    public static void main(String[] args) throws Exception {
        SecSignLoginTester tester = new SecSignLoginTester();
        SecSignAccount account = tester.createAccount("temp-delete-me-" + tester.randomString(12), null);
        tester.exchangeMessage(tester.primaryServer, buildCreateAccountMessage(account, null, null), 11, false);
        tester.accounts.add(account);
        tester.runLoginTest(tester.primaryServer, tester.apiUser, tester.apiPassword, tester.oidcUser, tester.oidcPassword,
            LoginMode.loginModeNormal, false, true, 1);
        Logger.logInfo("SecSign ID \"" + account.getSecSignId() + "\" logged in at " + tester.primaryServer + ".");
    }

    /** Start testing a SecSignID login now. 
     * @throws IOException 
     * @throws ParseException 
     * @throws StatusException */
    private final void runLoginTest(TCPHostPort server, String secSignIdApiUser, String secSignIdApiPassword, String commercialIdUser, String commercialIdPassword, LoginMode loginMode, boolean doDeny, boolean sendChallengeToEmulatedApp, long counter) throws StatusException, IOException, ParseException,
            UnsupportedEncodingException {
        /* Choose a SecSignID that has been created before. */
        SecSignAccount account = null;
        // The list is shared with AccountCreatorThread, which adds and prunes accounts under the
        // same lock. Selection and removal of expired accounts must stay inside this block.
        synchronized (this.accounts) {
            // Expired accounts are removed one at a time until a usable one is found. If all are
            // expired, the list ends up empty and the test fails with a StatusException instead of
            // using a stale ID.
            while (null == account) {
                if (this.accounts.isEmpty()) {
                    throw new StatusException("The list of SecSign IDs is empty or almost empty (" + this.accounts.size() + "). Cannot test a login now.");
                }

                int accountIndex;
                // Random.nextInt requires a positive bound, and with one account size - 1 would be
                // 0, so that case picks index 0 directly.
                if (this.accounts.size() < 2) {
                    accountIndex = 0;
                }
                else {
                    accountIndex = this.getClient().nextInt(this.accounts.size() - 1);
                }
                account = this.accounts.get(accountIndex);

                if (account.isExpired()) {
                    Logger.logInfo("Removing the SecSign ID \"" + account.getSecSignId()
                            + "\" because it is too old and the server will also remove it soon.");
                    this.accounts.remove(accountIndex);
                    account = null;
                }
            }
        }

        /* Create an authentication session at the selected server. */
        long startTime = System.currentTimeMillis();

        /* Assemble the URI of the SecSignID login. */
        Map<String, Object> jsonParameters = new HashMap<String, Object>();

        String oidcRequestUniqueId = null;
        String uri = "https://" + server.getHostName() + ":" + server.getPort();
        String sessionIdQueryPath, requestType;
        String httpBasicAuthUser = null;
        String httpBasicAuthPassword = null;
        boolean expectIcon;    
        // Only normal login and transaction release reach the server without a stored password.
        // Two step, AIS and PIS need account.getPassword(), and accounts from AccountCreatorThread
        // are created with a null password.
        switch (loginMode) {
        case loginModeNormal:
            // The service name ends with the test counter, so the sessions of one thread are
            // distinguishable, e.g. "...test%20" followed by 7 for the seventh test.
            uri += "/rest/v2/AuthSession?secsignid=" + account.getSecSignId() + "&servicename=WelroRen%20automated%20SecSign%20ID%20test%20" + counter;
            sessionIdQueryPath = "/rest/v2/AuthSession/";
            expectIcon = true;
            break;
        case loginModeTwoStep:
            String password = account.getPassword();
            if (null == password) {
                throw new StatusException("Can not test the two step authentication because no password has been stored for the SecSign ID \"" + account.getSecSignId());
            }
            uri += "/rest/v2/TwoStepAuth";
            sessionIdQueryPath = "/rest/v2/TwoStepAuth/";
            jsonParameters.put("secsignid", account.getSecSignId());
            jsonParameters.put("password", password);
            // Two step and transaction release authenticate with the API credentials, while AIS
            // and PIS use the OpenID Connect credentials.
            httpBasicAuthUser = secSignIdApiUser;
            httpBasicAuthPassword = secSignIdApiPassword;
            expectIcon = true;
            break;
        case loginModeTransactionRelease:
            password = account.getPassword();
            if (null == password) {
                throw new StatusException("Can not test the transaction release because no password has been stored for the SecSign ID \"" + account.getSecSignId());
            }
            uri += "/rest/v2/TransactionRelease?secsignid=" + URLEncoder.encode(account.getSecSignId(), "UTF-8") + "&password=" + URLEncoder.encode(password, "UTF-8") + counter;
            sessionIdQueryPath = "/rest/v2/TransactionRelease/";
            httpBasicAuthUser = secSignIdApiUser;
            httpBasicAuthPassword = secSignIdApiPassword;
            
            // Add a payment description.
            String transactionTitle = "Payment release";
            String transactionText = "Example payment release for health check";
            if ((null != transactionTitle) && (null != transactionText)) {
                uri += "&transactiontitle=" + URLEncoder.encode(transactionTitle, "UTF-8");
                uri += "&transactiondescr=" + URLEncoder.encode(transactionText, "UTF-8");
            }
            
            expectIcon = false;
            break;
        case loginModeAis:
            // AIS and PIS first obtain a short-term token. It is sent in the JSON body here and
            // later as the authorizationToken query parameter of every state query.
            oidcRequestUniqueId = this.fetchOidcShortTermToken(server, commercialIdUser, commercialIdPassword, account);
            jsonParameters.put("authorizationToken", oidcRequestUniqueId);

            uri += "/rest/xs2a/v1/XS2ATwoStepAuth/ais-consent";
            sessionIdQueryPath = "/rest/xs2a/v1/XS2ATwoStepAuth/";     

            // Assemble AIS login parameters.
            jsonParameters.put("tppName", "Very trustworthy FinTech");
            jsonParameters.put("xs2aResourceId", "AIS test resource");
            jsonParameters.put("accounts", new String[] { "all-accounts" });
            jsonParameters.put("recurring", "true");
            jsonParameters.put("validUntil", "2019-04-15T14:47:14.889Z");
            httpBasicAuthUser = commercialIdUser;
            httpBasicAuthPassword = commercialIdPassword;
            expectIcon = false;
            break;
        case loginModePis:
            oidcRequestUniqueId = this.fetchOidcShortTermToken(server, commercialIdUser, commercialIdPassword, account);
            jsonParameters.put("authorizationToken", oidcRequestUniqueId);

            uri += "/rest/xs2a/v1/XS2ATwoStepAuth/pis-payment";
            sessionIdQueryPath = "/rest/xs2a/v1/XS2ATwoStepAuth/";            

            // Assemble PIS login parameters.
            jsonParameters.put("tppName", "Your favourite book shop");
            jsonParameters.put("xs2aResourceId", "PIS test resource");

            // "paymentDetails":
            Map<String,Object> paymentDetails = new HashMap<>();
            jsonParameters.put("paymentDetails",paymentDetails);

            paymentDetails.put("serviceType","CROSS_BORDER");
            // "identifications":
            Map<String,Object> identifications = new HashMap<>();
            identifications.put("identificationType","UUID");
            identifications.put("identifier","Test");
            paymentDetails.put("identifications",new Map[] { identifications} );
            
            // "request":
            Map<String,Object> request = new HashMap<>();
            paymentDetails.put("request",request);
            request.put("remitterAccountNumber","0004572004");
            request.put("batchBooking",false);

            // "payments":
            Map<String,Object> payment = new HashMap<>();
            payment.put("beneficiaryName","Theo Waigel");

            Map<String,Object> beneficiaryAddress = new HashMap<>();
            payment.put("beneficiaryAddress",beneficiaryAddress);
            beneficiaryAddress.put("extendedInformation","Finanzministerium");
            beneficiaryAddress.put("streetName","Wiener Gassl");
            beneficiaryAddress.put("buildingNumber","72");
            beneficiaryAddress.put("postalCode","1853");
            beneficiaryAddress.put("city","Bonn");
            beneficiaryAddress.put("country","DE");

            payment.put("beneficiaryAccountNumber","AT611904300234573201");
            payment.put("beneficiaryAgentBic","AAALSARIALK");

            // "amount":
            Map<String,Object> amount = new HashMap<>();
            amount.put("currency","USD");
            amount.put("amount",170);
            payment.put("amount",amount);

            payment.put("remittanceInformation","info");
            payment.put("chargeBearer","REMITTER");

            request.put("payments",new Map[] { payment } );

            // "metadata":
            Map<String,Object> metadata = new HashMap<>();
            paymentDetails.put("metadata",metadata);

            metadata.put("inputChannel","XS2A");
            metadata.put("executionMode","IMMEDIATE");
            metadata.put("submitterUserName","Otto Normalbürger");
            metadata.put("submitterPersonId",1);
            metadata.put("submissionTimestamp","2019-04-25T15:06:04Z");
            metadata.put("authorizationTimeStamp","2019-04-25T15:04:04Z");
            metadata.put("submitterIpAddress","10.9.4.36");
            metadata.put("digitallySigned",false);

            // The SEPA scheduling information is sent empty.
            Map<String,Object> schedulingInformation = new HashMap<>();
            // The scheduling information is a sibling of paymentDetails at the top level of the
            // request, not nested inside it.
            jsonParameters.put("schedulingInformation",schedulingInformation);

            httpBasicAuthUser = commercialIdUser;
            httpBasicAuthPassword = commercialIdPassword;
            expectIcon = false;
            break;
        default:
            throw new StatusException("Illegal login mode.");
        }
        
        byte[] serializedParameters;
        // Modes that put everything into the query string (normal login and transaction release)
        // send a GET without a body. Modes with JSON parameters send a POST.
        if (jsonParameters.isEmpty()) {
            serializedParameters = null;
            requestType = "GET";
        }
        else {
            serializedParameters = JsonFormatter.toJson(jsonParameters, true, true).getBytes(StandardCharsets.UTF_8);
            requestType = "POST";
        }
        
        /* Assemble HTTP request headers to do Basic Auth to access the URL. */
        Map<String, String> headers = new HashMap<String, String>();
        
        // A JSON response is expected.
        headers.put("Accept", "application/json");
                    
        // Basic authentication that is used to identify the external application that uses the SecSign ID Server, e.g. the back-end payment server.
        if ((null != httpBasicAuthUser) && (null != httpBasicAuthPassword)) {            
            String usernameAndPassword = httpBasicAuthUser + ":" + httpBasicAuthPassword;            
            String basicAuth = Base64Codec.encode(usernameAndPassword.getBytes(StandardCharsets.UTF_8));
            headers.put("Authorization", "Basic " + basicAuth);
        }
        
        HttpResponse httpReponse;
        try {
            // As named in OidcTokenExchangeTest, 3 is the retry count and Integer.MAX_VALUE the
            // timeout in milliseconds. The same positional values are used for all HTTP calls
            // here.
            httpReponse = HttpRequest.httpRequest(uri, requestType, headers, serializedParameters, "application/json", false, true, this.getConfig(), 3, Integer.MAX_VALUE, null, false);
        } catch (Exception e) {
            throw new StatusException("Could not create an authentication session for SecSign ID \"" + account.getSecSignId() + ": " + e.getMessage(), e);
        }
        // If the response names no charset in its content type, the body is decoded as UTF-8.
        String contentTypeCharset = httpReponse.getCharset();
        if (null == contentTypeCharset) {
            contentTypeCharset = "UTF-8";
        }
        String responseUrl = new String(httpReponse.getBody(), contentTypeCharset);

        /* Parse the JSON response. */
        JsonObject jsonObject;
        try {
            jsonObject = JsonParser.parse(responseUrl);
        } catch (JsonParseException e1) {
            throw new StatusException("Cannot parse JSON data from the HTTP request body to create an authentication session: " + e1.getMessage(), e1);
        }
        String passGuardianIconString = jsonObject.getString("authsessionicondata");
        String authSessionstring = jsonObject.getString("authsessionid");

        /* Parse the authentication session ID. */
        long authSessionId;
        try {
            // A missing "authsessionid" ends up here as well, because Long.parseLong rejects null
            // with an exception.
            authSessionId = Long.parseLong(authSessionstring);
        } catch (Exception e) {
            throw new StatusException("Received an invalid SecSign ID login session ID from the server: " + e.getMessage() + " Create auth session JSON response: "
                    + responseUrl, e);
        }

        /* Decode the access pass image. */
        if (expectIcon) {
            if (null == passGuardianIconString) {
                throw new StatusException("Received no pass icon for SecSign ID \"" + account.getSecSignId() + "\".");
            }
            /* The decoded image itself is not needed. */
            Base64Codec.decode(passGuardianIconString);
        }
        Logger.logInfo("Received a pass icon with for SecSign ID \"" + account.getSecSignId() + "\", authSessionID=" + authSessionId);

        // False makes getAuthSessionState send GET. True would send DELETE and end the session on
        // the server.
        boolean queryDeleteSessionToFreeTheSessionContext = false;
        int sessionState = this.getAuthSessionState(server, sessionIdQueryPath, authSessionId, oidcRequestUniqueId, account.getSecSignId(), queryDeleteSessionToFreeTheSessionContext, httpBasicAuthUser, httpBasicAuthPassword);
        Logger.logInfo("The authentication session with ID " + authSessionId + " for SecSign ID \"" + account.getSecSignId() + "\" has the state "
                + SecSignIdStateResponse.describeState(sessionState));
        /* The session must still be pending (state 1 or 7). */
        if ((1 != sessionState) && (7 != sessionState)) {
            throw new StatusException("The authentication session with ID " + authSessionId + " for SecSign ID \"" + account.getSecSignId() + "\" has the state "
                    + SecSignIdStateResponse.describeState(sessionState)
                    + " right after creation of the auth session, but the state should have been PENDING at this point.");
        }

        /* Emulate the app, which answers the pending session. */
        if (sendChallengeToEmulatedApp) {
            this.respondToPendingSession(server, account, doDeny, false);
        }

        // The loop polls once a second and has no upper bound. It ends only when the state leaves
        // 1 and 7 or a query throws.
        while (true) {
            if ((1 != sessionState)
                    && (7 != sessionState)) {
                break;
            }
            sessionState = this.getAuthSessionState(server, sessionIdQueryPath, authSessionId, oidcRequestUniqueId, account.getSecSignId(), queryDeleteSessionToFreeTheSessionContext, httpBasicAuthUser, httpBasicAuthPassword);
            Logger.logInfo("The authentication session with ID " + authSessionId + " for SecSign ID \"" + account.getSecSignId() + "\" has the state "
                    + SecSignIdStateResponse.describeState(sessionState) + ".");

            long endTime = System.currentTimeMillis();
            long duration = endTime - startTime;
            // The check runs on every poll, so once the limit is passed a warning e-mail is sent
            // for each further second the session stays pending. For example, with a 5000 ms limit
            // and a login of 8 s, about three e-mails are sent.
            if (duration > this.slowLoginMillis) {
                String message_server_slow = "The login took " + duration + " milli seconds at " + server + ".";
                Logger.logWarning(message_server_slow);
                message_server_slow += "\n\nsecsign id       : " + account.getSecSignId();
                message_server_slow += "\nauth session id  : " + authSessionId;
                message_server_slow += "\ntest counter     : " + counter;
                this.sendNotificationEmail("SecSign ID monitor login too slow at " + server.getHostName(), message_server_slow, false, false);
            }

            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                Logger.logException(e, "SecSign ID tester interrupted during the sleep to wait for the SecSignApp to authenticate the session");
            }
        }

        /* Test whether the state is correct: 4 after denying, 3 after authenticating. */

        if (sessionState != (doDeny ? 4 : 3)) {
            throw new StatusException("The authentication session with ID " + authSessionId + " for SecSign ID \"" + account.getSecSignId() + "\" has the state "
                    + SecSignIdStateResponse.describeState(sessionState) + " after " + (doDeny ? "denying" : "authenticating") + " the auth session, but the state should have been "
                    + (doDeny ? "DENIED" : "AUTHENTICATED") + " at this point.");
        }
    }

    /**
     * Retrieve a challenge and sign it. If the server reports that there is a pending authentication session, send the signed challenge.
     * Otherwise terminate the login.
     * 
     * @param doDeny Whether the "deny" button shall be pressed. Otherwise the "allow" button will be pressed.
     * @param acceptNoAuthSession Whether "no auth session found" is an acceptable result.
     * 
     * @throws StatusException
     * @throws IOException
     * @throws ParseException
     */
    private final void respondToPendingSession(TCPHostPort server, SecSignAccount account, boolean doDeny, boolean acceptNoAuthSession) throws IOException, StatusException,
            ParseException {
        /* Connect to the server and get the challenge to get the pending authentication session. */
        Logger.logInfo("Asking the server for pending session.");
        // The first round trip (message type 28) only identifies the SecSign ID through a
        // challenge-response. The pending session ID comes from the second exchange (type 2).
        Asn1Sequence getPendingSessionMessage = this.buildPendingSessionQuery(account);
        ChallengeResponse serverResponse = (ChallengeResponse) this.exchangeMessage(server, getPendingSessionMessage, 28, false);
        byte[] challenge = serverResponse.getChallenge();
        Logger.logInfo("Received the CRAM challenge " + HexUtil.toHex(challenge) + " to get the pending session.");

        /* Answer the challenge from the server and send the signed challenge back to the server again. */
        byte[] signedChallenge = SecSignLoginTester.signChallenge(account.getKeyPair(), challenge);
        Logger.logInfo("Sending the signed challenge back to the server to get the pending session.");
        Asn1Sequence challengeResponseMessage = SecSignLoginTester.buildChallengeResponseMessage(serverResponse.getSessionId(), signedChallenge);
        // Only this exchange may answer "no auth session found" (result 22) without an error, and
        // only when acceptNoAuthSession is set. A null result then means there is nothing to
        // answer.
        PendingSessionResponse pendingSession = (PendingSessionResponse) this.exchangeMessage(server, challengeResponseMessage, 2, acceptNoAuthSession);

        /* Above challenge-response was rather to identify the SecSign ID. Now check whether there is a pending authentication session. */
        if (null == pendingSession) {
            Logger.logInfo("There is no pending session for the SecSign ID '" + account.getSecSignId() + "'.");
            return;
        }
        Logger.logInfo((doDeny ? "Denying" : "Authenticating") + " the session " + pendingSession.getSessionId() + " at the server.");

        /* Send back the request to authenticate the session. */
        Asn1Sequence responseMessage = this.buildPendingSessionAnswer(account, pendingSession.getSessionId());
        // Once a pending session exists, a missing session is always treated as an error.
        boolean acceptNoSession = false;
        // Type 31 denies the session and type 30 authenticates it. The server answers with a
        // second challenge that must be signed before the decision takes effect.
        serverResponse = (ChallengeResponse) this.exchangeMessage(server, responseMessage, doDeny ? 31
                : 30, acceptNoSession);
        challenge = serverResponse.getChallenge();
        Logger.logInfo("Received the CRAM challenge " + HexUtil.toHex(challenge) + " to " + (doDeny ? "deny" : "authenticate") + " the session " + pendingSession.getSessionId());

        /* Answer the challenge from the server and send the signed challenge back to the server again. */
        signedChallenge = SecSignLoginTester.signChallenge(account.getKeyPair(), challenge);
        Logger.logInfo("Sending the signed challenge back to the server to " + (doDeny ? "deny" : "authenticate") + " the session.");
        challengeResponseMessage = SecSignLoginTester.buildChallengeResponseMessage(serverResponse.getSessionId(), signedChallenge);
        // The reply to the final challenge-response is parsed but not returned. Its only effect is
        // an exception on a non-zero result code.
        this.exchangeMessage(server, challengeResponseMessage, 2, acceptNoSession);
    }

    /**
     * Exchanges the SecSign ID and its stored password for a short-term authorization token. It
     * fails when no password is stored, when "pwdcorrect" is missing or not "true", or when no
     * token is returned.
     */
    private final String fetchOidcShortTermToken(TCPHostPort server, String oidcHttpBasicAuthUser, String oidcHttpBasicAuthPassword, SecSignAccount account) throws StatusException, UnsupportedEncodingException {

        Map<String, Object> parameters = new HashMap<String, Object>();
        String uri = "https://" + server.getHostName() + ":" + server.getPort() + "/rest/xs2a/v1/XS2ATwoStepAuth/"; 

        String password = account.getPassword();
        if (null == password) {
            throw new StatusException("Can not test the AIS or PIS authentication because no password has been stored for the SecSign ID \"" + account.getSecSignId());
        }
        parameters.put("secsignid", account.getSecSignId());
        parameters.put("password", password);

        byte[] serialisedParameters = JsonFormatter.toJson(parameters, true, true).getBytes(StandardCharsets.UTF_8);

        /* Assemble HTTP request headers to do Basic Auth to access the URL. */
        Map<String, String> headers = new HashMap<String, String>();

        // A JSON response is expected.
        headers.put("Accept", "application/json");
        
        // Basic authentication that is used to identify the external application that uses the SecSign ID Server, e.g. the back-end payment server.
        if ((null != oidcHttpBasicAuthUser) && (null != oidcHttpBasicAuthPassword)) {            
            String usernameAndPassword = oidcHttpBasicAuthUser + ":" + oidcHttpBasicAuthPassword;            
            String basicAuth = Base64Codec.encode(usernameAndPassword.getBytes(StandardCharsets.UTF_8));
            headers.put("Authorization", "Basic " + basicAuth);
        }

        HttpResponse httpReponse;
        try {
            httpReponse = HttpRequest.httpRequest(uri, "POST", headers, serialisedParameters, "application/json", false, true, 
                                                  this.getConfig(), 3, Integer.MAX_VALUE, null, false);
        } catch (Exception e) {
            throw new StatusException("Could not create a short term OpenID Connect token for SecSign ID \"" + account.getSecSignId() + ": " + e.getMessage(), e);
        }
        String contentTypeCharset = httpReponse.getCharset();
        if (null == contentTypeCharset) {
            contentTypeCharset = "UTF-8";
        }
        String responseUrl = new String(httpReponse.getBody(), contentTypeCharset);

        /* Parse the JSON response. */
        JsonObject jsonObject;
        try {
            jsonObject = JsonParser.parse(responseUrl);
        } catch (JsonParseException e1) {
            throw new StatusException("Cannot parse JSON data from the HTTP request body to create an OpenID Connect short term token: " + e1.getMessage(), e1);
        }
        // The token is read before the password check but checked only after it, so a wrong
        // password is reported even when a token is present.
        String shortTermToken = jsonObject.getString("authorizationToken");

        String isPasswordCorrectString = jsonObject.getString("pwdcorrect");

        /* Was the password correct? */
        if (null == isPasswordCorrectString) {
            throw new StatusException("Received no pwdcorrect in the short term token request for SecSign ID \"" + account.getSecSignId() + "\".");
        }
        boolean isPwdCorrect;
        try {
            // Boolean.parseBoolean yields true only for "true", ignoring case. Any other text
            // counts as a wrong password and ends in the exception below.
            isPwdCorrect = Boolean.parseBoolean(isPasswordCorrectString);
        } catch (Exception e) {
            throw new StatusException("Received an invalid pwdcorrect boolean from the server: " + e.getMessage(), e);
        }
        if (!isPwdCorrect) {
            throw new StatusException("Received no OpenID Connect short term token for SecSign ID \"" + account.getSecSignId() + "\".");
        }

        if (null == shortTermToken) {
            throw new StatusException("Received no OpenID Connect short term token for SecSign ID \"" + account.getSecSignId() + "\".");
        }
        return (shortTermToken);
    }

    /**
     * @param oidcRequestId The OpenID Connect token or null.
     * @return The auth session state.
     * @throws StatusException
     * @throws UnsupportedEncodingException
     */
    private final int getAuthSessionState(TCPHostPort server, String authSessionIdQuery, long authSessionId, String oidcRequestId, String secSignId, boolean deleteSession, String httpBasicAuthUser, String httpBasicAuthPassword) throws StatusException,
            UnsupportedEncodingException {
        // authSessionIdQuery ends with "/", so the numeric session ID becomes the last path
        // segment, e.g. ".../rest/v2/AuthSession/12345".
        String uri = "https://" + server.getHostName() + ":" + server.getPort() + authSessionIdQuery + authSessionId;
        // A token is appended only for AIS and PIS, where runLoginTest passes the short-term
        // token. Otherwise oidcRequestId is null.
        if (null != oidcRequestId) {
            uri += "?authorizationToken=" + URLEncoder.encode(oidcRequestId, "UTF-8");
        }

        /* Assemble HTTP request headers to do Basic Auth to access the URL. */
        Map<String, String> headers = new HashMap<String, String>();

        // A JSON response is expected.
        headers.put("Accept", "application/json");
        
        // Basic authentication that is used to identify the external application that uses the SecSign ID Server, e.g. the back-end payment server.
        if ((null != httpBasicAuthUser) && (null != httpBasicAuthPassword)) {            
            String usernameAndPassword = httpBasicAuthUser + ":" + httpBasicAuthPassword;            
            String basicAuth = Base64Codec.encode(usernameAndPassword.getBytes(StandardCharsets.UTF_8));
            headers.put("Authorization", "Basic " + basicAuth);
        }
        
        HttpResponse httpResponse;
        try {
            httpResponse = HttpRequest.httpRequest(uri, deleteSession ? "DELETE" : "GET", headers, null, null, false, true, this.getConfig(), 3, Integer.MAX_VALUE, null, false);
        } catch (Exception e) {
            throw new StatusException("Could not determine the state of the authentication session with ID " + authSessionId + " for SecSign ID \"" + secSignId + ": " + e.getMessage(),
                    e);
        }
        String contentTypeCharset = httpResponse.getCharset();
        if (null == contentTypeCharset) {
            contentTypeCharset = "UTF-8";
        }

        /* Parse the JSON response. */
        JsonObject jsonObject;
        try {
            String s = new String(httpResponse.getBody(), contentTypeCharset);
            jsonObject = JsonParser.parse(s);
        } catch (Exception e1) {
            throw new StatusException("Cannot parse JSON data from the HTTP request body to query the authentication session state: " + e1.getMessage(), e1);
        }
        // A missing "authsessionstate" makes Integer.parseInt throw, so it is reported as an
        // invalid state.
        String stateString = jsonObject.getString("authsessionstate");

        /* Parse the authentication session state. */
        int sessionState;
        try {
            sessionState = Integer.parseInt(stateString);
        } catch (Exception e) {
            throw new StatusException("Received an invalid SecSign ID authentication session state from the server: " + e.getMessage(), e);
        }

        return sessionState;
    }

    /**
     * Send the request message and receive the answer from the server.
     * 
     * @param server The server to connect to.
     * @param requestMessage The request to be sent.
     * @param messageType The content type number of the request.
     * @param acceptNoSession Whether the response "no auth session found" is acceptable.
     * @return The response from the server or null, if no pending sessions were found and this was acceptable.
     * @throws IOException
     * @throws StatusException
     * @throws ParseException
     */
    private final ServerResponse exchangeMessage(TCPHostPort server, Asn1Sequence requestMessage, int messageType, boolean acceptNoSession) throws IOException, StatusException,
            ParseException {
        int messageIndex;

        seltato.ServerResponse serverResponse = this.sendRequest(server, requestMessage, messageType);
        Asn1Sequence requestSequence;
        requestSequence = serverResponse.getPayload();
        int responseType = serverResponse.getMessageType();
        switch (responseType) {
        case 0:
        case 41:
            messageIndex = checkMessageVersion(requestSequence);
            AsnInteger resultObject = (AsnInteger) requestSequence.getElement(messageIndex);
            int resultValue = resultObject.getBigInteger().intValue();
            /* Result code 22: no auth session found. */
            if ((0 != resultValue) && (!acceptNoSession || (22 != resultValue))) {
                throw new StatusException("Received SecSign ID server result code " + resultValue);
            }
            Logger.logInfo("Received SecSign ID server result code " + resultValue + ".");
            messageIndex++;

            if (22 == resultValue) {
                /* Return null, which means that no pending authentication session is waiting to be replied. */
                return null;
            }

            // Optional tagged items are read only for response type 0. A type 41 reply ends after
            // its result code and always returns null.
            if (responseType == 0) {
                for (; messageIndex < requestSequence.size(); messageIndex++) {
                    Asn1TaggedObject nextItem = (Asn1TaggedObject) requestSequence.getElement(messageIndex);
                    switch (nextItem.getTagNo()) {
                    /* Message. */
                    case 100:
                        String message_str = nextItem.getObject(12).toString();
                        Logger.logInfo("The SecSign ID server added the message \"" + message_str + "\".");
                        break;

                    /* Message Type ID. */
                    case 101:
                        AsnInteger message_type_id_obj = (AsnInteger) nextItem.getObject(10);
                        int message_type_id = message_type_id_obj.getBigInteger().intValue();
                        Logger.logInfo("The SecSign ID server added the message type ID " + message_type_id + ".");
                        break;
                    default:
                        Logger.logWarning("Received an unknown optional parameter type " + nextItem.getTagNo() + " in the result code message.");
                    }
                }
            }
            // Result messages carry no payload for the caller, so success and "no session" both
            // return null. Callers that cast the result must expect a different response type.
            return null;
        case 1:
            // The CRAM challenge is always the first element after the version. The session ID is
            // optional, so ChallengeResponse may carry a null session ID when tag 119 is absent.
            messageIndex = checkMessageVersion(requestSequence);

            // First data item: SHA-256 CRAM challenge.
            AsnOctetString authSessionChallengeObject = (AsnOctetString) requestSequence.getElement(messageIndex);
            byte[] authSessionChallenge = authSessionChallengeObject.getOctets();
            messageIndex++;

            // Optional parameters.
            byte[] pendingSessionId = null;
            for (; messageIndex < requestSequence.size(); messageIndex++) {
                Asn1TaggedObject nextItem = (Asn1TaggedObject) requestSequence.getElement(messageIndex);
                switch (nextItem.getTagNo()) {
                case 119:
                    // The message content is an OCTET STRING.
                    AsnOctetString sessionIdOctetString = (AsnOctetString) nextItem.getObject(4);
                    try {
                        pendingSessionId = sessionIdOctetString.getOctets();
                    } catch (IOException e) {
                        Logger.logException(e);
                        throw new ParseException("Could not decode the challenge-response-session-ID.", 0);
                    }
                    break;
                default:
                    Logger.logWarning("Received an unknown optional parameter type " + nextItem.getTagNo() + " in the challenge message.");
                }
            }

            return new ChallengeResponse(pendingSessionId, authSessionChallenge);
            
        case 73:
            messageIndex = checkMessageVersion(requestSequence);
            resultObject = (AsnInteger) requestSequence.getElement(messageIndex);
            resultValue = resultObject.getBigInteger().intValue();
            if (0 != resultValue) {
                throw new StatusException("Received SecSign ID server result code " + resultValue + " in request OIDC authorization result message.");
            }
            
            messageIndex++;
            String oidcRequestAuthorizationCode = requestSequence.getElement(messageIndex).toString();
            messageIndex++;
            String oidcRequestState = requestSequence.getElement(messageIndex).toString();
            return new OidcRequestResponse(oidcRequestAuthorizationCode, oidcRequestState);
            
        case 29:
            // The get-pending-session reply has a fixed layout after the result code: session ID,
            // four PNG pass icons, server name, server address and server trust, then optional
            // tagged items. Every fixed element must be present, or getElement or a cast fails.
            messageIndex = checkMessageVersion(requestSequence);
            resultObject = (AsnInteger) requestSequence.getElement(messageIndex);
            resultValue = resultObject.getBigInteger().intValue();
            if (0 != resultValue) {
                throw new StatusException("Received SecSign ID server result code " + resultValue + " in get pending session result message.");
            }
            Logger.logInfo("Received SecSign ID server result code " + resultValue + " in get pending session result message.");

            messageIndex++;
            AsnInteger pendingSessionIdObject = (AsnInteger) requestSequence.getElement(messageIndex);
            BigInteger pendingSessionIdValue = pendingSessionIdObject.getBigInteger();
            Logger.logInfo("Pending session ID " + pendingSessionIdValue);
            
            messageIndex++;
            AsnOctetString passIconObject = (AsnOctetString) requestSequence.getElement(messageIndex);
            byte[] passIcon = passIconObject.getOctets();
            Logger.logInfo("Correct Icon PNG " + passIcon.length + " bytes");
                        
            messageIndex++;
            passIconObject = (AsnOctetString) requestSequence.getElement(messageIndex);
            passIcon = passIconObject.getOctets();
            Logger.logInfo("Other Icon 1 PNG " + passIcon.length + " bytes");

            messageIndex++;
            passIconObject = (AsnOctetString) requestSequence.getElement(messageIndex);
            passIcon = passIconObject.getOctets();
            Logger.logInfo("Other Icon 2 PNG " + passIcon.length + " bytes");

            messageIndex++;
            passIconObject = (AsnOctetString) requestSequence.getElement(messageIndex);
            passIcon = passIconObject.getOctets();
            Logger.logInfo("Other Icon 3 PNG " + passIcon.length + " bytes");    

            messageIndex++;
            String serverName = requestSequence.getElement(messageIndex).toString();
            Logger.logInfo("Server name: " + serverName);
            
            messageIndex++;
            String serverAddress = requestSequence.getElement(messageIndex).toString();
            Logger.logInfo("Server address: " + serverAddress);
            
            messageIndex++;
            AsnInteger serverTrust = (AsnInteger) requestSequence.getElement(messageIndex);
            int serverTrustValue = serverTrust.getBigInteger().intValue();
            Logger.logInfo("Server trust: " + serverTrustValue);

            messageIndex++;
            for (; messageIndex < requestSequence.size(); messageIndex++) {
                Asn1TaggedObject nextItem = (Asn1TaggedObject) requestSequence.getElement(messageIndex);
                switch (nextItem.getTagNo()) {
                    
                    /* Message. */
                case 100:
                    String message_str = nextItem.getObject(12).toString();
                    Logger.logInfo("The SecSign ID server added the message \"" + message_str + "\".");
                    break;
                    
                    /* Message Type ID. */
                case 101:
                    AsnInteger message_type_id_obj = (AsnInteger) nextItem.getObject(10);
                    int message_type_id = message_type_id_obj.getBigInteger().intValue();
                    Logger.logInfo("The SecSign ID server added the message type ID " + message_type_id + ".");
                    break;

                    /* Flag whether access pass icons shall be shown */
                case 105:
                    AsnBoolean bool = (AsnBoolean) nextItem.getObject(1);
                    boolean showPassIcons = bool.getValue();
                    Logger.logInfo("The server wants us to show access pass icons = " + showPassIcons);
                    break;
                
                case 109:
                    AsnOctetString authTokenObject = (AsnOctetString) nextItem.getObject(4);
                    byte[] authTokenRaw;
                    try {
                        authTokenRaw = authTokenObject.getOctets();
                    } catch (IOException e) {
                        throw new ParseException("Could not decode the authToken: " + e.getMessage(), 0);
                    }
                    Logger.logInfo("The server has sent us the auth token " + HexUtil.toHex(authTokenRaw) + ".");
                    break;
                    
                case 113:
                    AsnUtf8String transactionText = (AsnUtf8String) nextItem.getObject(12);
                    Logger.logInfo("The server has sent us the transaction text \"" + transactionText.toString() + "\" for the pending session.");
                    break;
                default:
                    Logger.logWarning("Received an unknown optional parameter type " + nextItem.getTagNo() + " in the pending sessions result message.");
                }
            }
            return new PendingSessionResponse(pendingSessionIdValue);
        case 24:
            // The remaining-attempts element is read before the result code is checked, so it must
            // be present even when the result is non-zero.
            messageIndex = checkMessageVersion(requestSequence);
            resultObject = (AsnInteger) requestSequence.getElement(messageIndex);
            resultValue = resultObject.getBigInteger().intValue();
            messageIndex++;
            AsnInteger remainingAttemptsObject = (AsnInteger) requestSequence.getElement(messageIndex);
            int remainingAttempts = remainingAttemptsObject.getBigInteger().intValue();
            if (0 != resultValue) {
                throw new StatusException("Received SecSign ID server result code " + resultValue + " in failed authentication result message. " + remainingAttempts+" remaining attempts.");
            }
            Logger.logInfo("Received SecSign ID server result code " + resultValue + " in failed authentication result message. "+remainingAttempts+ " remaining attempts.");
            return null;
        case 32:
            // A frozen-ID reply with result 0 is logged only and returns null. The re-activation
            // happens through the challenge-response exchange that follows, not here.
            messageIndex = checkMessageVersion(requestSequence);
            resultObject = (AsnInteger) requestSequence.getElement(messageIndex);
            resultValue = resultObject.getBigInteger().intValue();
            if (0 != resultValue) {
                throw new StatusException("Received SecSign ID server result code " + resultValue + " in frozed SecSign ID result message.");
            }
            Logger.logInfo("The SecSign ID Server reports that the SecSign ID is frozen. It will be re-activated now with a challenge response authentication.");
            return null;
        case 47:
            messageIndex = checkMessageVersion(requestSequence);
            resultObject = (AsnInteger) requestSequence.getElement(messageIndex);
            resultValue = resultObject.getBigInteger().intValue();
            messageIndex++;
            if (0 != resultValue) {
                throw new StatusException("Received SecSign ID server result code " + resultValue + " in validate restoration code result message.");
            }
            
            String restorationTransactionIdString = requestSequence.getElement(messageIndex).toString();
            Logger.logInfo("Restoration transaction ID: "+restorationTransactionIdString);
            
            messageIndex++;
            String codeSentToEmailAddressString = requestSequence.getElement(messageIndex).toString();
            Logger.logInfo("The ephemeral restoration code has been sent to the e-mail address: "+codeSentToEmailAddressString);
            
            return new RestorationCodeResponse(restorationTransactionIdString,codeSentToEmailAddressString);
        // Any response type not listed here aborts the exchange. This includes a type that is
        // valid in the protocol but not expected at this call site.
        default:
            throw new StatusException("Received a SecSign ID mobile device message response of type " + responseType);
        }
    }

    /**
     * Check the message version.
     * 
     * @param requestSequence
     * @return The index of the next element.
     * @throws StatusException
     */
    static private int checkMessageVersion(Asn1Sequence requestSequence) throws StatusException {
        AsnInteger versionObject = (AsnInteger) requestSequence.getElement(0);
        int versionValue = versionObject.getBigInteger().intValue();
        // Every reply must start with this exact version value, which is the same constant placed
        // first in every request built here.
        if (versionValue != 65536) {
            throw new StatusException("Received a SecSign ID mobile device message response body of version " + versionValue);
        }
        // Element 0 is the version, so callers continue reading at index 1.
        return 1;
    }

    /**
     * Create a SecSign ID account locally, but do not register it at the server yet.
     * 
     * @param userName The user name of the account.
     * @param password The password of the account. Can be null.
     */
    private final SecSignAccount createAccount(String userName, String password) throws StatusException {
        /* Generate a key pair. */
        int rsaKeyLengthBit;
        // nextInt(10) is 0 in one case out of ten, so about 90% of accounts get 1024-bit keys and
        // about 10% get 2048-bit keys.
        if (this.getClient().nextInt(10) > 0) {
            rsaKeyLengthBit = 1024;
        }
        else {
            rsaKeyLengthBit = 2048;
        }
        Logger.logInfo("Creating a SecSign ID account for \"" + userName + "\" with a " + rsaKeyLengthBit + " bits RSA key.");
        int errorCount = 0;
        RsaKeyPair keyPair = null;
        // Key generation is retried on an exception. Failures 1 to 9 are logged, and the tenth
        // failure throws a StatusException.
        while (null == keyPair) {
            try {
                RsaKeyGenerator keyGenerator = new RsaKeyGenerator(rsaKeyLengthBit, this.getClient());
                keyPair = keyGenerator.generate();
            } catch (Exception e) {
                /* Severe error. */
                Logger.logException(e);

                errorCount++;
                String errorMessage = "Cannot generate key: " + e;
                if (errorCount < 10) {
                    Logger.logError(errorMessage);
                }
                else {
                    throw new StatusException(errorMessage);
                }
            }
        }

        /* Generate a counter start value. */
        int randomInt = this.getClient().nextInt();

        /* Generate a secret. */
        byte[] secret = new byte[36];
        this.getClient().nextBytes(secret);

        /* Calculate the SHA-256 secret hash. */
        Sha256Digest secretDigestCalculator = new Sha256Digest();
        secretDigestCalculator.update(secret);
        byte[] secretHash = secretDigestCalculator.digest();

        return new SecSignAccount(keyPair, userName, password, randomInt, secretHash, this.keyLifetimeMinutes);
    }

    /**
     * @param account The SecSign ID account credentials.
     * @param accountState The account state. Can be null.
     * @param testEmailAddress A test e-mail address. Can be null.
     * @return The create account message containing the public key and its signature.
     * @throws StatusException
     */
    static private Asn1Sequence buildCreateAccountMessage(SecSignAccount account, String accountState, String testEmailAddress) throws StatusException {
        RsaKeyPair keyPair = account.getKeyPair();
        RsaPublicKey publicKey = keyPair.getPublicKey();

        // Element order is positional and read by the server in this order: version, SecSign ID,
        // counter, protocol state, hash list, encoded public key, signature, secret hash, then the
        // optional tagged values 10022 and 10023. Do not reorder or insert elements.
        Asn1Sequence message = new Asn1Sequence(true);

        message.addElement(new AsnInteger(BigInteger.valueOf(65536)));
        message.addElement(new AsnUtf8String(account.getSecSignId()));
        message.addElement(new AsnInteger(BigInteger.valueOf(account.getCounter())));

        /* Use the protocol state 1. */
        AsnEnumerated state = new AsnEnumerated(BigInteger.ONE);
        message.addElement(state);
        Asn1Sequence hashList = new Asn1Sequence(true);
        hashList.addElement(new AsnInteger(BigInteger.valueOf(65536)));
        message.addElement(hashList);

        /* RSA key. */
        Asn1Sequence publicKeySequence = new Asn1Sequence(true);
        publicKeySequence.addElement(new AsnInteger(publicKey.getModulus()));
        publicKeySequence.addElement(new AsnInteger(publicKey.getPublicExponent()));
        byte[] rsaPublicKeyBytes = publicKeySequence.getEncoded();
        message.addElement(new AsnOctetString(rsaPublicKeyBytes));

        /* Signature. */
        byte[] signature = SecSignLoginTester.signChallenge(keyPair, rsaPublicKeyBytes);
        message.addElement(new AsnOctetString(signature));

        /* The hash of the account secret. */
        byte[] secrets = account.getSecret();
        // This is the SHA-256 hash stored by createAccount, not the raw 36-byte secret. The raw
        // secret is never kept.
        message.addElement(new AsnOctetString(secrets));

        if (null != accountState) {
            Asn1TaggedObject keyValue = new Asn1TaggedObject(new AsnUtf8String(accountState), 10022, true);
            message.addElement(keyValue);
        }
        if (null != testEmailAddress) {
            Asn1TaggedObject taggedObject = new Asn1TaggedObject(new AsnUtf8String(testEmailAddress), 10023, true);
            message.addElement(taggedObject);
        }

        return message;
    }

    /**
     * Get the pending authentication session.
     * 
     * @param account The account to get the pending authentication session for.
     */
    private final Asn1Sequence buildPendingSessionQuery(SecSignAccount account) {
        Logger.logInfo("Getting the pending authentication session at the iPhone App for the SecSign ID account for \"" + account.getSecSignId() + "\".");

        Asn1Sequence message = new Asn1Sequence(true);

        message.addElement(new AsnInteger(BigInteger.valueOf(65536)));
        message.addElement(new AsnUtf8String(account.getSecSignId()));
        message.addElement(new AsnInteger(BigInteger.valueOf(account.getCounter())));

        return message;
    }

    /**
     * Build an OpenID Connect authorization request with two test claims.
     * 
     * @param account The account to request the authorization for.
     */
    private final Asn1Sequence buildOidcRequestMessage(SecSignAccount account) {
        Asn1Sequence message = new Asn1Sequence(true);

        // Like the pending-session query, this starts with version, SecSign ID and counter. The
        // claims follow as a nested sequence of UTF-8 strings.
        message.addElement(new AsnInteger(BigInteger.valueOf(65536)));
        message.addElement(new AsnUtf8String(account.getSecSignId()));
        message.addElement(new AsnInteger(BigInteger.valueOf(account.getCounter())));

        List<String> claims = new ArrayList<>(2);
        claims.add("claim1");
        claims.add("claim2");
        
        Asn1Sequence claimsSequence = new Asn1Sequence(true);

        for (String claim : claims) {
            claimsSequence.addElement(new AsnUtf8String(claim));
        }
        
        message.addElement(claimsSequence);
        
        return message;
    }

    /**
     * Create a message that sends the signed challenge back to the server.
     * 
     * @param pendingSessionId The pending session ID from the previous server response.
     * @param signature The signature of the challenge that has been received from the server.
     * @return The message, which is now ready to be sent to the server.
     */
    static private Asn1Sequence buildChallengeResponseMessage(byte[] pendingSessionId, byte[] signature) {
        Asn1Sequence message = new Asn1Sequence(true);

        message.addElement(new AsnInteger(BigInteger.valueOf(65536)));
        message.addElement(new AsnOctetString(signature));
        // Tag 119 is the same tag from which exchangeMessage reads the session ID of a challenge
        // message, so the server gets back the ID it sent with the challenge.
        message.addElement(new Asn1TaggedObject(new AsnOctetString(pendingSessionId), 119, true));

        return message;
    }

    /**
     * Build an answer to the pending session which authenticates the session.
     * 
     * @param account The account with the signature key pair.
     * @param pendingSessionId The pending session ID returned by the server.
     */
    private final Asn1Sequence buildPendingSessionAnswer(SecSignAccount account, BigInteger pendingSessionId) {
        Asn1Sequence message = new Asn1Sequence(true);

        message.addElement(new AsnInteger(BigInteger.valueOf(65536)));
        message.addElement(new AsnUtf8String(account.getSecSignId()));
        message.addElement(new AsnInteger(BigInteger.valueOf(account.getCounter())));
        // The session ID from the type 29 reply is sent back unchanged as an INTEGER after the
        // account fields.
        message.addElement(new AsnInteger(pendingSessionId));

        return message;
    }

    /**
     * Calculate the server response to a SecSign ID challenge.
     * 
     * @param keyPair A SecSign ID RSA asymmetric key pair.
     * @param challenge The challenge received from the server.
     * @return The signature of the challenge.
     */
    static private byte[] signChallenge(RsaKeyPair keyPair, byte[] challenge) throws StatusException {
        Sha256Digest digest = new Sha256Digest();
        digest.update(challenge);
        byte[] sha256 = digest.digest();
        // The SHA-256 hash of the challenge is PKCS#1 padded with block type 1 to the modulus
        // length in bytes and then raised to the private exponent. For a 1024-bit key the padded
        // block is 1024 / 8 = 128 bytes; for 2048 bits it is 256 bytes.
        byte[] paddedHash = RsaPadding.pkcs1Pad(sha256, keyPair.getPublicKey().getModulus().bitLength() / 8, (byte) 1);
        // The signum 1 makes the padded block a positive number, so a leading byte with its top
        // bit set is not read as a negative two's complement value.
        BigInteger resultBigInteger = keyPair.getPrivateKey().decryptRaw(new BigInteger(1, paddedHash));       
        // BigInteger.toByteArray returns the minimal two's complement form, so the result holds
        // only the significant bytes of the RSA result plus a sign byte where one is needed.
        byte[] signedPacket = resultBigInteger.toByteArray();
        return signedPacket;
    }

    /**
     * Create a random base 62 string that can be used, e.g., as a prefix for names.
     * 
     * @param stringLength The length of the string.
     * @return A random string.
     */
    private final String randomString(int stringLength) {
        // A length of 0 yields an empty string. A negative length makes the array allocation
        // throw.
        char[] randomCharacters = new char[stringLength];
        for (int i = 0; i < stringLength; i++) {
            // The values 0 to 25 map to 'A' to 'Z', 26 to 51 map to 'a' to 'z', and 52 to 61 map
            // to '0' to '9'. For example, 30 gives 'e' and 55 gives '3'.
            int num = this.getClient().nextInt(62);
            if (num < 26) {
                randomCharacters[i] = (char) ('A' + num);
            }
            else {
                if (num < 52) {
                    randomCharacters[i] = (char) ('a' + (num - 26));
                }
                else {
                    randomCharacters[i] = (char) ('0' + (num - 52));
                }
            }
        }
        return new String(randomCharacters);
    }

    /**
     * This class emulates iPhone Apps, which log into the SecSign ID Server.
     */
    class SecSignAppEmulator extends Thread {
        /** The account to be used for the login attempts. */
        private SecSignAccount account;

        /**
         * True, if the emulated SecSign ID App shall press the "deny" button. Otherwise the "allow" button will be pressed.
         */
        private boolean doDeny;

        /**
         * Run a SecSign ID login test to verify that the login works.
         */
        @Override
        public void run() {
            long counter = 0;
            boolean usePrimarySecSignIdServer = true;
            while (usePrimarySecSignIdServer) {
                counter++;

                // The flag is always true here, so the name always reads "primary".
                String serverName = (usePrimarySecSignIdServer ? "primary" : "secondary") + " SecSign ID Server";
                TCPHostPort server;
                if (usePrimarySecSignIdServer) {
                    server = SecSignLoginTester.this.primaryServer;
                }
                else {
                    server = SecSignLoginTester.this.secondaryServer;
                }

                Logger.logInfo("The emulated SecSignApp will look for a pending SecSign ID session at the " + serverName + ". The user will "
                        + (this.doDeny ? "deny" : "allow") + " the login.");

                try {
                    // acceptNoAuthSession is true, so finding no pending session counts as success
                    // and only resets the delay.
                    SecSignLoginTester.this.respondToPendingSession(server, this.account, this.doDeny, true);

                    /* Reset the retry delay, because the last connection was a success. */
                    SecSignLoginTester.this.retryDelayMinutes = SecSignLoginTester.this.baseRetryDelayMinutes;

                    /* Wait before the next check. */
                    Thread.sleep(1000 * SecSignLoginTester.this.retryDelayMinutes);
                } catch (Exception e) {
                    // retryDelayMinutes is the outer field shared with LoginTestThread, so a
                    // failure or a success in either thread changes the wait of both. Each failure
                    // doubles it, e.g. 30 becomes 60, then 120.
                    SecSignLoginTester.this.retryDelayMinutes = 2 * SecSignLoginTester.this.retryDelayMinutes;

                    String message = "The SecSignApp authentication test failed in test " + counter + " at the " + serverName + ": " + e.getMessage();
                    Logger.logException(e, message);

                    String hostName;
                    if (null == server) {
                        hostName = "<null>";
                    }
                    else {
                        hostName = server.getHostName();
                    }
                    String title = "Emulated SecSignApp login error at " + hostName;
                    try {
                        SecSignLoginTester.this.sendNotificationEmail(title, message, false, true);
                    } catch (StatusException e1) {
                        Logger.logException(e1, "SecSign ID tester could not send an e-mail about a failed app authentication test");
                    }

                    try {
                        // After an error the next try follows after a fixed 3 seconds, independent
                        // of the doubled delay. The doubled value only takes effect after a later
                        // success resets it.
                        Thread.sleep(3000);
                    } catch (InterruptedException e1) {
                        Logger.logException(e1, "The emulated SecSignApp has been interrupted during the sleep after an error");
                    }
                }
            }
        }
    }

    /**
     * This class tests the login to the SecSign ID API Server. The test is done on the primary or the secondary server with a random
     * decision. This way a failed login can even be detected if one of the servers is down.
     */
    class LoginTestThread extends Thread {
        /** Whether the login mode is chosen at random. Otherwise the normal login is tested with an emulated app. */
        private boolean randomMode;

        /** The thread ignores the "allow" and always presses the button "deny". */
        private boolean doDeny;

        /**
         * Run a SecSign ID login test to verify that the login works.
         */
        @Override
        public void run() {
            long counter = 0;
            while (true) {
                counter++;

                // Each test picks the primary or the secondary server with equal chance, so the
                // tests keep running when one of them is down.
                boolean usePrimarySecSignIdServer = SecSignLoginTester.this.getClient().nextBoolean();

                LoginMode loginMode;
                // In random mode each of the five modes has a chance of one in five, and value 4
                // maps to transaction release. Without random mode the normal login is always
                // tested.
                switch (this.randomMode ? SecSignLoginTester.this.getClient().nextInt(5) : 0) {
                case 0:
                    loginMode = LoginMode.loginModeNormal;
                    break;
                case 1:
                    loginMode = LoginMode.loginModeTwoStep;
                    break;
                case 2:
                	loginMode = LoginMode.loginModeAis;
                    break;
                case 3:
                	loginMode = LoginMode.loginModePis;
                    break;
                default:
                	loginMode = LoginMode.loginModeTransactionRelease;
                    break;
                }

                String serverName = (usePrimarySecSignIdServer ? "primary" : "secondary") + " SecSign ID Server";
                TCPHostPort server;
                if (usePrimarySecSignIdServer) {
                    server = SecSignLoginTester.this.primaryServer;
                }
                else {
                    server = SecSignLoginTester.this.secondaryServer;
                }

                Logger.logInfo("Test " + loginMode + " at the " + serverName + ". The user will " + (this.doDeny ? "deny" : "allow") + " the login.");

                try {
                    // The app is emulated inline only when the mode is not random. In random mode
                    // the session must be answered elsewhere within the pending phase.
                    SecSignLoginTester.this.runLoginTest(server, SecSignLoginTester.this.apiUser, SecSignLoginTester.this.apiPassword, SecSignLoginTester.this.oidcUser, SecSignLoginTester.this.oidcPassword, loginMode, this.doDeny, !this.randomMode /* Emulate the app. */,
                            counter);

                    /* Reset the retry delay, because the last connection was a success. */
                    SecSignLoginTester.this.retryDelayMinutes = SecSignLoginTester.this.baseRetryDelayMinutes;
                    // Success resets the shared delay to the base value and waits that many
                    // seconds, e.g. 30 gives 30,000 ms.
                    Thread.sleep(1000 * SecSignLoginTester.this.retryDelayMinutes);
                } catch (Exception e) {
                    SecSignLoginTester.this.retryDelayMinutes = 2 * SecSignLoginTester.this.retryDelayMinutes;

                    String message = "The login test failed in test " + counter + " at the " + serverName + ": " + e.getMessage();
                    Logger.logException(e, message);

                    String hostName;
                    if (null == server) {
                        hostName = "<null>";
                    }
                    else {
                        hostName = server.getHostName();
                    }
                    String title = "SecSign ID monitor login error at " + hostName;
                    try {
                        SecSignLoginTester.this.sendNotificationEmail(title, message, false, true);
                    } catch (StatusException e1) {
                        Logger.logException(e1, "SecSign ID tester could not send an e-mail about a failed login test");
                    }

                    try {
                        Thread.sleep(3000);
                    } catch (InterruptedException e1) {
                        Logger.logException(e1, "The login has been interrupted during the sleep after an error");
                    }
                }

            }
        }
    }

    /**
     * This class tests the account creation at the API Server. The test is done on the primary or the secondary server with a random
     * decision. This way a failed account creation can even be detected if one of the servers is down.
     */
    class AccountCreatorThread extends Thread {

        /**
         * Run a SecSign ID account creation test to verify that the account creation works.
         */
        @Override
        public void run() {
            long counter = 0;
            // These are declared outside the loop so the error handler can name them. If the
            // failure happens before a server is chosen, they are still null, or hold the previous
            // round's values, and the host name reads "<null>".
            String serverName = null;
            TCPHostPort server = null;
            while (true) {
                try {
                    /* Create a new account. */
                    int randomStringLength = 12 + SecSignLoginTester.this.getClient().nextInt(6);
                    String userName = "temp-delete-me-" + SecSignLoginTester.this.randomString(randomStringLength);
                    SecSignAccount freshAccount = SecSignLoginTester.this.createAccount(userName, null);

                    boolean usePrimarySecSignIdServer = SecSignLoginTester.this.getClient().nextBoolean();

                    serverName = (usePrimarySecSignIdServer ? "primary" : "secondary") + " SecSign ID Server";
                    if (usePrimarySecSignIdServer) {
                        server = SecSignLoginTester.this.primaryServer;
                    }
                    else {
                        server = SecSignLoginTester.this.secondaryServer;
                    }

                    /* Create an account at the API Server. */
                    long startTime = System.currentTimeMillis();
                    Asn1Sequence createAccountMessage = SecSignLoginTester.buildCreateAccountMessage(freshAccount, null, null);
                    // Message type 11 registers the locally created account. Only after this call
                    // succeeds is the account added to the shared list used by login tests.
                    exchangeMessage(server, createAccountMessage, 11, false);

                    long endTime = System.currentTimeMillis();
                    long duration = endTime - startTime;

                    // The counter counts successful creations only, because it is incremented
                    // after the exchange.
                    counter++;
                    Logger.logInfo(counter + "th account created in " + duration + " ms at the " + serverName + ".");
                    if (duration > SecSignLoginTester.this.slowAccountCreateMillis) {
                        String message_server_slow = "The account creation took " + duration + " milli seconds at " + server + ".";
                        Logger.logWarning(message_server_slow);
                        String email_subject_server_slow = "SecSign ID monitor account creation too slow at " + server.getHostName();
                        SecSignLoginTester.this.sendNotificationEmail(email_subject_server_slow, message_server_slow, false, false);
                    }

                    /* Reset the retry delay, because the last connection was a success. */
                    SecSignLoginTester.this.accountCreateDelayMinutes = SecSignLoginTester.this.baseAccountCreateDelayMinutes;

                    /* Return and re-use the SecSignID account. */
                    synchronized (SecSignLoginTester.this.accounts) {
                        SecSignLoginTester.this.accounts.add(freshAccount);

                        /* Prune the list. By adding large sleep times it can happen that its grows without bounds. */
                        if (SecSignLoginTester.this.accounts.size() > ACCOUNT_COUNT_MAX) {
                            // Remove each account with a probability of one in ten.
                            for (Iterator<SecSignAccount> iterator = SecSignLoginTester.this.accounts.iterator(); iterator.hasNext();) {
                                iterator.next();
                                if (SecSignLoginTester.this.getClient().nextInt(10) < 1) {
                                    iterator.remove();
                                }
                            }
                        }
                    }

                    /* Run the first test fast to fill the account list. */
                    long sleepTimeMilliSeconds;
                    // Only the first successful creation (counter 1) waits 5000 ms. All later ones
                    // wait the configured delay.
                    if (counter < 1 + 1) {
                        sleepTimeMilliSeconds = 5000;
                    }
                    else {
                        // The delay is used as seconds, e.g. 60 gives 60,000 ms.
                        sleepTimeMilliSeconds = 1000L * SecSignLoginTester.this.accountCreateDelayMinutes;
                    }
                    Thread.sleep(sleepTimeMilliSeconds);
                } catch (Exception e) {
                    // Each failure doubles the delay, and the error sleep below is ten times that
                    // delay. For example, a base of 60 becomes 120 after one failure, so the
                    // thread sleeps 1,200,000 ms (20 minutes) before the next try.
                    SecSignLoginTester.this.accountCreateDelayMinutes = 2 * SecSignLoginTester.this.accountCreateDelayMinutes;

                    String message = "The account creater test failed in test " + counter + " at the " + serverName + ": " + e.getMessage();
                    Logger.logException(e, message);

                    String hostName;
                    if (null == server) {
                        hostName = "<null>";
                    }
                    else {
                        hostName = server.getHostName();
                    }
                    String title = "SecSign ID monitor account creation error at " + hostName;
                    try {
                        SecSignLoginTester.this.sendNotificationEmail(title, message, false, true);
                    } catch (StatusException e1) {
                        Logger.logException(e1, "SecSign ID tester could not send an e-mail");
                    }

                    try {
                        Thread.sleep(1000L * SecSignLoginTester.this.accountCreateDelayMinutes * 10L);
                    } catch (InterruptedException e1) {
                        Logger.logException(e1, "SecSign ID tester interrupted during the sleep after an error");
                    }
                }

            }
        }
    }

    /**
     * This class tests the OpenID Connect Authorisation Request at the API Server.
     */
    class OidcAuthorizationTest implements ServerTest {
        /**
         * Codes and redirect values filled by OidcAuthorizationTest and consumed by
         * OidcTokenExchangeTest.
         */
        private ConcurrentLinkedQueue<String> authorizationCodes = SecSignLoginTester.this.oidcAuthorizationCodes;
        private ConcurrentLinkedQueue<String> redirectUris = SecSignLoginTester.this.oidcRedirectUris;
        
        @Override
        public String getName() {
            return "UC20";
        }

        @Override
        public void runTest(SecSignAccount account) throws IOException, StatusException, ParseException {
            Asn1Sequence oidcRequestMessage = SecSignLoginTester.this.buildOidcRequestMessage(account);
            // Message type 72 starts the OpenID Connect request. The challenge answer below is
            // expected to return a type 73 reply with the code and the second value.
            ChallengeResponse serverResponse = (ChallengeResponse) exchangeMessage(SecSignLoginTester.this.primaryServer, oidcRequestMessage, 72, false);
            byte[] challenge = serverResponse.getChallenge();

            byte[] signature = SecSignLoginTester.signChallenge(account.getKeyPair(), challenge);
            Asn1Sequence challengeResponseMessage = SecSignLoginTester.buildChallengeResponseMessage(serverResponse.getSessionId(), signature);
            OidcRequestResponse oidcResponse = (OidcRequestResponse) exchangeMessage(SecSignLoginTester.this.primaryServer, challengeResponseMessage, 2, true);
            
            // Each successful run queues one code and one value for OidcTokenExchangeTest, which
            // consumes them in FIFO order.
            authorizationCodes.add(oidcResponse.getCode());
            redirectUris.add(oidcResponse.getRedirectUri());
        }
    }

    /**
     * This class tests the OpenID Connect Token Exchange at the API Server.
     */
    class OidcTokenExchangeTest implements ServerTest {
        private ConcurrentLinkedQueue<String> authorizationCodes = SecSignLoginTester.this.oidcAuthorizationCodes;
        private ConcurrentLinkedQueue<String> redirectUris = SecSignLoginTester.this.oidcRedirectUris;
        
        @Override
        public String getName() {
            return "UC21";
        }

        @Override
        public void runTest(SecSignAccount account) throws IOException, StatusException {
            int numRetries = 3;
            int millisTimeout = Integer.MAX_VALUE;
            
            Map<String , String> headers = new HashMap<>();
            // Encode using basic encoding  
            String encoded_basic = Base64Codec.encode("OIDC_CLIENT_ID:OIDC_CLIENT_SECRET");
            headers.put("Authorization", "Basic "+encoded_basic);
            
            // poll removes one authorization code per run, so every exchange needs a new code from
            // a prior OidcAuthorizationTest run. An empty queue yields null, which is placed in
            // the form body as the text "null".
            String authorizationCode = authorizationCodes.poll();
            String url_parameters = "grant_type=authorization_code&code="+authorizationCode+"&redirect_uri="+URLEncoder.encode(redirectUris.poll());
            
                               
            HttpRequest.httpRequest(
                    "https://" + SecSignLoginTester.this.primaryServer.getHostName() + ":" + SecSignLoginTester.this.primaryServer.getPort() + "/OpenID_Token",
                    "POST", headers, url_parameters.getBytes((Charset.defaultCharset())), "application/x-www-form-urlencoded", false, true,
                    SecSignLoginTester.this.config, numRetries, millisTimeout, null, false);
        }
    }
    
    /**
     * A single timed operation for SpeedTestRunner. getName only labels the log output.
     */
    interface ServerTest {
        public String getName();
        public void runTest(SecSignAccount account) throws IOException, StatusException, ParseException;
    }

    /**
     * Runs one ServerTest repeatedly and logs the average, minimum and maximum of the counted
     * runs.
     */
    class SpeedTestRunner implements Runnable {
        private SecSignAccount account;
        private ServerTest test;
        private int totalMillis;
        private int maxMillis;
        private int minMillis;
        private int[] results;
        
        @Override
        public void run() {
            try {
            for (int i = 0; i < speedTestRuns; i++) {
                long start = System.currentTimeMillis();
                test.runTest(account);
                long time = System.currentTimeMillis() - start;
                // The results array must hold at least speedTestRuns entries. Warmup runs are
                // recorded here as well, even though they are excluded from the totals.
                results[i] = (int) time;
                if (i >= speedTestWarmupRuns) {
                    totalMillis += time;
                    // Zero stands for "no value yet", so the first counted run sets the minimum
                    // and the maximum.
                    if (minMillis == 0) {
                        minMillis = (int) time;
                    } else {
                        minMillis = Math.min(minMillis, (int) time);
                    }
                    if (maxMillis == 0) {
                        maxMillis = (int) time;
                    } else {
                        maxMillis = Math.max(maxMillis, (int) time);
                    }
                }
                // The pause is inside the timed loop but outside the measured interval, so it
                // never adds to a result.
                Thread.sleep(speedTestPauseMillis);
            }
            // Warmup runs are not counted, so speedTestRuns must exceed speedTestWarmupRuns.
            // Otherwise the integer division throws, and the catch below ends the process. For
            // example, 10 runs with 2 warmup runs and 4010 ms in total give 501 ms.
            totalMillis = totalMillis / (speedTestRuns  - speedTestWarmupRuns);
            Logger.logInfo(test.getName() + ": thread average time for " + (speedTestRuns  - speedTestWarmupRuns) + " runs: " + totalMillis + " ms. Min: " + minMillis + " ms. Max: " + maxMillis + " ms. Results: " + Arrays.toString(results));
            } catch (Exception e) {
                Logger.logException(e, "Exception during speedtest. Aborting test");
                // Any failed run ends the whole JVM, not just this runner thread.
                System.exit(1);
            }
        }
        
    }
    
    /**
     * This class can be used to check that the secondary SecSign ID Server which has been terminated will wake up after a period of
     * time.
     */
    class AliveCheckServer implements Runnable {
        /**
         * The TCP server port to open. Port numbers below 1024 can only be opened by superusers.
         */
        private int port;

        /** Start accepting requests and terminate existing connections. */
        @Override
        public void run() {
            ServerSocket serverSocket = null;
            // If the port cannot be opened, serverSocket stays null and run returns without
            // accepting anything.
            try {
                serverSocket = new ServerSocket(this.port);
            } catch (Exception e) {
                Logger.logException(e, "Could not open the server port " + this.port + " for incoming alive-check connections.");
            }

            // The accept loop never ends. Each connection is closed right away, so a client only
            // learns that the port accepts connections.
            while ((null != serverSocket)) {
                /* Get the next connection. */
                Socket acceptedConnection;
                try {
                    acceptedConnection = serverSocket.accept();

                    /* Terminate the connection. */
                    Logger.logVerbose("Incoming alive-check connection. Closing it.");
                    acceptedConnection.close();
                } catch (Exception e) {
                    Logger.logException(e, "Could not accept the incoming alive-check connection");
                }
            }
        }
    }

    /**
     * A locally held SecSign ID with its key pair, counter, secret hash and expiry. The password
     * is null for accounts made by AccountCreatorThread.
     */
    class SecSignAccount {
        /** The SecSign ID RSA asymmetric key pair. */
        private RsaKeyPair keyPair;

        /** The SecSign ID. */
        private String secSignId;

        /**
         * The API password that is usually used for the two step authentication.
         */
        private String password;

        /** The SecSign ID account counter. */
        private int counter;

        /**
         * The SHA-256 hash of a 36 byte secret, which is sent to the server when the account is created.
         */
        private byte[] secret;

        /** The point of time when the key pair expires and a new SecSign ID will be needed. */
        private long expiresAt;

        /**
         * Store a SecSign ID and the corresponding key pair.
         * 
         * @param keyPair The key pair to be stored.
         * @param secSignId The SecSign ID to be stored.
         * @param password The password to be stored.
         * @param counter The next counter value.
         * @param secretHash The SHA-256 hash of a secret to be paired with the SecSign ID.
         * @param keyLifetimeMinutes The life time of the key pair in minutes.
         */
        SecSignAccount(RsaKeyPair keyPair, String secSignId, String password, int counter, byte[] secretHash, long keyLifetimeMinutes) {
            this.keyPair = keyPair;
            this.counter = counter;
            this.secSignId = secSignId;
            this.password = password;
            this.secret = secretHash;
            
            // The account expires after the given life time.
            this.expiresAt = System.currentTimeMillis() + 60000 * keyLifetimeMinutes;
            Logger.logInfo("The SecSign ID \"" + secSignId + "\" will be used until " + new Date(this.expiresAt));
        }

        /**
         * Get the SecSign ID RSA asymmetric key pair.
         * 
         * @return The SecSign ID RSA asymmetric key pair.
         */
        public RsaKeyPair getKeyPair() {
            return keyPair;
        }

        /**
         * Get the SecSign ID.
         * 
         * @return The SecSign ID.
         */
        public String getSecSignId() {
            return secSignId;
        }

        /**
         * Get the password, which has been used for the SecSign ID.
         * 
         * @return The password.
         */
        public String getPassword() {
            return password;
        }

        /**
         * Get the next SecSign ID counter value.
         * 
         * @return The next SecSign ID counter value.
         */
        public int getCounter() {
            return counter;
        }

        /**
         * Get the stored secret hash.
         * 
         * @return The secret hash.
         */
        public byte[] getSecret() {
            return secret;
        }

        /**
         * Return whether the key pair and the SecSign ID are too old to be used for further tests.
         * 
         * @return Whether the key pair is expired and will be removed from the server soon.
         */
        public boolean isExpired() {
            // The account counts as expired only once the current time is strictly past expiresAt.
            return System.currentTimeMillis() - this.expiresAt > 0;
        }
    }
    
    class RestorationCodeResponse extends ServerResponse {
        private String transactionId;
        private String email;
        
        public RestorationCodeResponse(String transactionId, String email) {
            this.transactionId = transactionId;
            this.email = email;
        }
    }
    
    /**
     * Built from a type 73 reply: the first element after the result code is the code, and the
     * second is stored as the redirect URI.
     */
    class OidcRequestResponse extends ServerResponse {
        private String code;
        private String redirectUri;
        
        public OidcRequestResponse(String code, String redirectUri) {
            this.code = code;
            this.redirectUri = redirectUri;
        }
        
        public String getCode() {
            return code;
        }
        
        public String getRedirectUri() {
            return redirectUri;
        }   
    }
    
    /**
     * Holds the numeric ID of a pending session, which buildPendingSessionAnswer places in its
     * answer.
     */
    class PendingSessionResponse extends ServerResponse {
        /** The pending session ID. */
        private BigInteger pendingSessionId;

        public PendingSessionResponse(BigInteger pendingSessionId) {
            this.pendingSessionId = pendingSessionId;
        }

        public BigInteger getSessionId() {
            return pendingSessionId;
        }
    }
    
    /**
     * The challenge to sign and the session ID to echo back with tag 119 in the challenge-response
     * message.
     */
    class ChallengeResponse extends ServerResponse {
        /** The challenge sent by the server. */
        private byte[] challenge;

        /** The pending session ID sent by the server. */
        private byte[] sessionId;

        public ChallengeResponse(byte[] sessionId, byte[] challenge) {
            this.sessionId = sessionId;
            this.challenge = challenge;
        }

        public byte[] getChallenge() {
            return this.challenge;
        }

        public byte[] getSessionId() {
            return this.sessionId;
        }
    }

    /**
     * The common return type of exchangeMessage. Result-only replies return null instead of an
     * instance.
     */
    abstract class ServerResponse {        
        protected ServerResponse() {}
    }
}
