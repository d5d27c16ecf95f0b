/*
 * Serves the mobile app's binary request protocol on one client socket. handleMessage maps a
 * numeric message code to a typed ProtocolMessage and parses its ASN.1 body. processMessage then
 * runs it inside one database transaction, committed on success and rolled back on any exception.
 * Requests that need proof of key possession go through authenticateClient, which sends a random
 * challenge and keeps the request in a context; the app's challenge response (code 2) is checked
 * in verifyChallengeResponse, which fills currentSecSignId and currentDeviceIndex and then runs
 * the stored request through handleAuthenticatedMessage. Other requests authenticate with a stored
 * per-device auth token, or need no authentication.
 */
package seltato;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import welroren.bo.SigImg;
import welroren.mobile.bo.AppUpdateMsg;
import welroren.mobile.bo.GrpLoginMethod;
import welroren.mobile.bo.MobileDevice;
import welroren.mobile.bo.MobileDeviceType;
import welroren.mobile.bo.OidcClient;
import welroren.mobile.bo.SecSignID;
import welroren.mobile.bo.SecSignIDUse;
import welroren.pintan.bo.PinTanAdmin;
import welroren.user.bo.IdProfile;
import welroren.user.bo.UserConfig;
import welroren.user.bo.UserGroup;

/**
 * Handles the requests of the SecSign ID mobile app.
 */
public class MobileRequestHandler extends MobileRequestThread {
	/**
	 * Identity of the last challenge context taken by verifyChallengeResponse on this handler. The
	 * handlers reached through handleAuthenticatedMessage read it, and most of them answer result
	 * 21 when it is still null.
	 */
	private SecSignID currentSecSignId;
	/**
	 * Device index from the same challenge context as currentSecSignId. authenticateSession,
	 * denySession and getPendingSession unbox it with longValue() to reload the device record.
	 */
	private Long currentDeviceIndex;
	/**
	 * Protocol version from the last AsnSessionMessage; processMessage sets it to 0 when the
	 * message is of another class.
	 */
	private int msgVersion;
	/**
	 * Account service behind every lookup and update; its challenges and sessionLocks tables are
	 * split per organization through forOrg(orgId).
	 */
	private AccountService idService;
	/**
	 * Context of the last challenge sent by authenticateClient on this handler.
	 * verifyChallengeResponse uses it when the response carries no challenge ID, and closeSession
	 * clears it.
	 */
	private AuthContext pendingAuth;
	/**
	 * Message codes to refuse with result 101, read from the server options; may be null, in which
	 * case nothing is blocked.
	 */
	private Set<Long> blockedMsgIds;
	/**
	 * Organization that scopes every identity, session, challenge and configuration lookup made by
	 * this handler.
	 */
	private Long orgId;
	/**
	 * Web server request object, used only by testUserId to start an eID identification session;
	 * when null, a registration that requires eID answers -1.
	 */
	private SecSignIdWebServer webRequest;

	/**
	 * The blocked-code set is fetched once here and kept for the handler's lifetime.
	 */
	public MobileRequestHandler(AccountService idService, Socket clientSocket, Long orgId, SecSignIdWebServer webRequest)
	{
		// The superclass owns the socket and the response writing used by writeResponse and
		// sendResultCode.
		super(clientSocket,null);
		this.idService = idService;
		this.orgId = orgId;
		this.webRequest = webRequest;
		// Can be null if no codes are configured; processMessage checks for null before using it.
		blockedMsgIds = AppContext.getInstance().getServerOptions().getMobileBlockedMsgIds();
	}



	/**
	 * Builds the request object for a message code and fills it from the ASN.1 sequence;
	 * processMessage later casts it by the same code, so each case here must create the type that
	 * processMessage expects for that code.
	 */
	@Override
	public ProtocolMessage handleMessage(int messageCode, int version, Asn1Sequence data)
			throws ParseException
	{
		ProtocolMessage reqMsg;

		// Only versions 0 and 1 parse; for example version 2 ends with a ParseException at offset
		// 0 and nothing is built.
		if (version>1) {
			throw new ParseException("Unsupported message version " + version, 0);
		}

		// Message codes are protocol numbers; a code that is not listed here fails in the default
		// branch before processMessage is ever reached.
		switch (messageCode) {
			case 0:
				reqMsg = new ResultResponse(messageCode,version);
				break;
			case 1:
				reqMsg = new ChallengeParams(messageCode,version);
				break;
			case 2:
				reqMsg = new ChallengeResponse(messageCode,version);
				break;
			case 11:
				reqMsg = new DeviceRegistration(messageCode,version);
				break;
			case 15:
				reqMsg = new VersionNumberParams(messageCode,version);
				break;
			case 17:
				reqMsg = new UserIdentityMessage(messageCode,version);
				break;
			case 19:
				reqMsg = new SeltaToParamsThree(messageCode,version);
				break;
			case 21:
				reqMsg = new UserDataMessage(messageCode,version);
				break;
			case 22:
				reqMsg = new KeyRegistrationRequest(messageCode,version);
				break;
			case 23:
				reqMsg = new ServiceResponse(messageCode,version);
				break;
			case 25:
				reqMsg = new LocaleAwareParams(messageCode,version);
				break;
			case 27:
				reqMsg = new DeviceInfoMessage(messageCode,version);
				break;
			case 28:
				reqMsg = new SeltaToParamsOne(messageCode,version);
				break;
			case 30:
				reqMsg = new SessionDetails(messageCode,version);
				break;
			case 31:
				reqMsg = new SessionIdRequest(messageCode,version);
				break;
			case 42:
				reqMsg = new SimpleResponse2(messageCode,version);
				break;
			case 44:
				reqMsg = new SessionResponse2(messageCode,version);
				break;
			case 46:
				reqMsg = new RestorationMessage(messageCode,version);
				break;
			case 48:
				reqMsg = new EnableFlagRequest(messageCode,version);
				break;
			case 50:
				reqMsg = new DeviceDeleteRequest(messageCode,version);
				break;
			case 52:
				reqMsg = new PublicKeyResponse(messageCode,version);
				break;
			case 54:
				reqMsg = new DefaultSeltaToParams(messageCode,version);
				break;
			case 56:
				reqMsg = new SeltaToParamsSix(messageCode,version);
				break;
			case 58:
				reqMsg = new SeltaToParamsFour(messageCode,version);
				break;
			case 60:
				reqMsg = new DeviceAuthToken(messageCode, version);
				break;
			case 61:
				reqMsg = new AuthTokenRequest(messageCode, version);
				break;
			case 63:
				reqMsg = new DeviceAuthTokenResponse(messageCode, version);
				break;
			case 65:
				reqMsg = new ResendConfirmEmailRequest(messageCode, version);
				break;
			case 67:
				reqMsg = new SessionRequest(messageCode, version);
				break;
			case 68:
				reqMsg = new DeviceChangeMessage(messageCode,version);
				break;
			case 69:
				reqMsg = new SessionAuthRequest(messageCode, version);
				break;
			case 70:
				reqMsg = new ReservedMessage(messageCode, version);
				break;
			case 71:
				reqMsg = new UserAuthTokenRequest(messageCode, version);
				break;
			case 72:
				reqMsg = new ClaimsResponse(messageCode, version);
				break;
			case 5000:
				reqMsg = new ServiceInfoResponse(messageCode, version);
				break;
			case 5002:
				reqMsg = new AuthSessionIdTag(messageCode, version);
				break;
			case 5006:
				reqMsg = new AuthSessionRequest(messageCode, version);
				break;
			// An unlisted code, for example 3, is reported as a ParseException to the caller of
			// handleMessage.
			default:
				throw new ParseException("Unknown mobile device message type ID " + messageCode, 0);
		}
		// Parsing happens after the object is chosen so that each message class reads its own
		// fields from the sequence.
		reqMsg.parseAll (data);

		return reqMsg;
	}


	/**
	 * Handle all recognized messages: parse the input and send the output to the
	 * client.
	 *
	 * @param message
	 *            message read from client
	 * @return true if the result flag should be sent to the caller upon return
	 * @throws CodedAuthException
	 */
	@Override
	public boolean processMessage(ProtocolMessage message) throws CodedAuthException {
		// Only AsnSessionMessage subclasses carry the version, language and app metadata used
		// below; any other message gets result 1 in the else branch without touching the database.
		if (message instanceof AsnSessionMessage) {
			msgVersion = ((AsnSessionMessage)message).getVersionNumber();
			// The lowest accepted version is 65536, the same protocol version getServerInfo and
			// testUserId report; for example 65535 gets result 3 and true is returned so that
			// result flag is sent.
			if (msgVersion < 65536) {
				Logger.logError ("Unsupported SecSignIDMsg version " + msgVersion + "!");
				sendResultCode(3);
				return true;
			} // is the protocol version OK?
			Logger.logVerbose("Received a SecSign ID App message of type '" + message.getMessageCode()+"' ("+
					MessageNames.getMessageTypeName(message.getMessageCode())+")." );

			// The code is widened to long because the configured set holds Long values; an int key
			// would never match. Blocking is checked before maintenance mode, so a blocked code
			// gets 101 even during maintenance.
			if (blockedMsgIds != null && blockedMsgIds.contains( (long) message.getMessageCode())  ) {
				Logger.logWarning("Message of Type "+message.getMessageCode()+" will be blocked because this is configured in the secappserver.mobile.blocked.msgid.x properties.");
				sendResultCode(101);
				return true;
			}
			// During maintenance only remote addresses allowed by the application context are
			// served; all others get result 100 before any database connection is opened.
			if (!getAppContext().isMaintenanceAllowed(getRemoteAddress())) {
				Logger.logError("Message of class '"+message.getClass()+"' from client " + getRemoteAddress() + " will not be processed during maintenance mode!");
				sendResultCode(100);
				return true;
			}
			// Start time for the duration logged after the commit.
			long start = System.currentTimeMillis();
			Connection con = null;
			try {
				// One connection serves the whole request, so every handler below shares its
				// transaction.
				con = getDbConnection();
				// With auto-commit off, all writes of the request become visible together at
				// con.commit() or are undone together by the rollback handler.
				con.setAutoCommit(false);
				// make SQL connection and request-scoped session registry available to modules
				SecPkiSessionRegistry.getInstance().ensureRequestScope();
				// Registering the connection and the application context for this request lets
				// services reached from the handlers, such as the user configuration service in
				// createAccount, work on the same transaction; it must happen before the switch.
				SecPkiSessionRegistry.getInstance().registerRequestScoped(Connection.class, con);
				SecPkiSessionRegistry.getInstance().registerRequestScoped(AppContext.class, AppContext.getInstance());
				// Stays true unless authenticateClient or one of the share handlers reports
				// otherwise; the value is returned to the caller after the commit.
				boolean needResponse = true;
				switch (message.getMessageCode()) {
					case 2:
						Logger.logInfo("Processing mobile device CRAM response message.");
						verifyChallengeResponse((ChallengeResponse) message, con);
						break;
					case 11:
						Logger.logInfo("Processing mobile device register device message.");
						createAccount((DeviceRegistration)message, con);
						break;
					// These requests first need challenge-response proof: authenticateClient only
					// sends a challenge, and the request itself runs later in
					// handleAuthenticatedMessage when the code 2 response arrives.
					case 12:
					case 13:
					case 21:
					case 30:
					case 31:
					case 42:
					case 44:
					case 48:
					case 50:
					case 52:
					case 54:
					case 58:
					case 65:
					case 70:
					case 72:
						Logger.logInfo("Processing mobile device account access message.");
						needResponse = authenticateClient((BaseAuthSession)message,con);
						break;
					// An app update notice, if one matches, replaces the server information reply,
					// because checkAppUpdateMsg has then already sent the response.
					case 15:
						Logger.logInfo("Processing mobile device get server information message.");
						if (!checkAppUpdateMsg((AsnSessionMessage)message, con)) {
							getServerInfo(con);
						}
						break;
					case 17:
						Logger.logInfo("Processing mobile device test user ID message.");
						if (!checkAppUpdateMsg((AsnSessionMessage)message, con)) {
							testUserId((UserIdentityMessage) message, con);
						}
						break;
					// Like the group above, but an app update notice is checked first; when one is
					// sent no challenge is issued for these codes.
					case 19:
					case 22:
					case 23:
					case 28:
						Logger.logInfo("Processing mobile device account access message (checking for update msg)");
						if (!checkAppUpdateMsg((AsnSessionMessage) message, con)) {
							needResponse = authenticateClient((BaseAuthSession) message, con);
						}
						break;
					case 25:
						Logger.logInfo("Processing mobile device get identity info message");
						getIdentityInfo((LocaleAwareParams) message, con);
						break;
					case 27:
						Logger.logInfo("Processing mobile device update device token message");
						updateDeviceToken((DeviceInfoMessage) message, con);
						break;
					case 46:
						Logger.logVerbose("Processing mobile device validate-restoration-code message.");
						validateRestorationCode((RestorationMessage) message, con);
						break;
					case 56:
						Logger.logVerbose("Processing mobile device get-signing-ca message.");
						getCaList(con);
						break;
					case 60:
						Logger.logInfo("Processing mobile device authenticate session no cr message.");
						authenticateSessionNoCr((DeviceAuthToken) message, con);
						break;
					case 61:
						Logger.logInfo("Processing mobile device check for pending session message.");
						checkPendingSession((AuthTokenRequest) message, con);
						break;
					case 63:
						Logger.logInfo("Processing mobile device check for unconfirmed email addresses message.");
						checkUnconfirmedEmails((DeviceAuthTokenResponse) message, con);
						break;
					case 67:
						Logger.logInfo("Processing mobile device get app update notification message.");
						checkAppUpdateMsg((AsnSessionMessage)message, con);
						break;
					case 68:
						Logger.logInfo("Processing mobile device update device hash message");
						updateDeviceHash((DeviceChangeMessage) message, con);
						break;
					case 69:
						Logger.logInfo("Processing mobile device deny session no cr message.");
						denySessionNoCr((SessionAuthRequest) message, con);
						break;
					case 71:
						Logger.logInfo("Processing mobile device delete secsignid no cr message.");
						deleteSecSignIdNoCr((UserAuthTokenRequest) message, con);
						break;
					// The share handlers answer without a database transaction of their own; their
					// return value decides needResponse.
					case 1000:
						Logger.logInfo("Processing mobile device get encrypted share message");
						needResponse = handleEncryptedShareRequest((ServiceInfoParams) message);
						break;
					// poolDecryptedShare returns true in all cases, so this request always reports
					// that a response is needed.
					case 1002:
						Logger.logInfo("Processing mobile device pool decrypted token message");
						needResponse = poolDecryptedShare ((DecryptedShareResponse) message);
						break;
					case 5000:
						Logger.logInfo("Processing mobile device 'request auth session' message");
						requestAuthSession((ServiceInfoResponse) message, con);
						break;
					case 5002:
						Logger.logInfo("Processing mobile device 'get auth session state' message");
						getAuthSessionState((AuthSessionIdTag) message);
						break;
					case 5006:
						Logger.logInfo("Processing mobile device 'cancel auth session' message");
						cancelAuthSession((AuthSessionRequest) message, con);
						break;
					// Codes that handleMessage can parse but that have no case here end in this
					// branch with result 1, and the transaction is still committed.
					default: {
						Logger.logError("Unknown mobile message id: " + message.getMessageCode());
						sendResultCode(1); // send failure response
					}
				} // switch
				// Commit all transactions of this request
				con.commit();
				// Measured only on the success path; failed requests are not timed.
				long duration = System.currentTimeMillis()-start;
				Logger.logInfo("Mobile device request in "+duration +" milliseconds processed.");
				// Returned only after the commit, so the caller sees the result only for persisted
				// requests.
				return needResponse;
			}
			catch (Exception e) {
				Logger.logWarning("Rollback mobile device request");
				// A failing rollback is only logged, so the original failure is still the one
				// wrapped and thrown.
				try {
					getAppContext().getRollbackHandler().rollback(con, e);
				} catch (Exception e1) {
					Logger.logException(e1, "Rollback mobile device request failed");
				}
				// Wrapped in CodedAuthException so the caller gets one exception type for all
				// request failures.
				throw new CodedAuthException("Mobile request failed: " + e.getMessage(),e);
			} finally {
				// Runs after commit or rollback alike and releases the per-thread database and
				// LDAP connections used by this request.
				closeConnections();
				LdapConnector.closeThreadConnections();
			}
		} else {
			// Reset so no version from an earlier message on this handler is kept.
			msgVersion = 0;
			Logger.logError ("Message is not a subclass of 'SecSignIDMsg' but '"+message.getClass()+"'!");
			sendResultCode(1);

			return true;
		}

	} // processMessage

	/**
	 * Sends an app update notification if a matching rule exists for the app build, OS and language of the message.
	 *
	 * @return true if a response has already been sent
	 */
	private final boolean checkAppUpdateMsg (AsnSessionMessage message, Connection con)
	{
		// in case the message does not contain everything we need
		if (message.getAppBuildNumber() > 0L && message.getOsVersionType() > 0L && message.getOsType() > 0L && message.getLanguage() != null) {
			// A rule lookup needs the app build, OS version and OS type as positive numbers and a
			// non-null language; if any is absent, no rule is searched. Returning true tells the
			// caller that a response has already gone out and it must not answer again.
			Logger.logVerbose("Checking for App Update Msg to send to the app if it's too old or the OS is too old. AppBuild:"+message.getAppBuildNumber()+" OSVersion:"+AppUpdateMsgDao.ipv4ToString((int)message.getOsVersionType())+" OSType:"+MobileDeviceType.deviceTypeName((int)message.getOsType())+" Lang:"+message.getLanguage());

			// check if there is an UpdateMsg to send
			int lang = LanguageDao.codeToId (message.getLanguage());
			// The language code is mapped to its numeric ID for the rule search; the final flag is
			// true for every code except 28.
			AppUpdateMsg msg =
					new AppUpdateMsgDao(getAppContext(), null).findMatchingRule(Long.valueOf(message.getOsType()), Long.valueOf(message.getOsVersionType()), Long.valueOf(message.getAppBuildNumber()), Long.valueOf(lang), message.getMessageCode() != 28, con);
			// A matching rule is answered with result 3 and the rule's text, which replaces the
			// normal reply to the request.
			if (msg != null) {
				Logger.logVerbose("Found a matching app update msg rule: "+msg);
				sendResultCode(3, msg.getMsgTextString(), 1);
				return true;
			} else {
				Logger.logVerbose("No matching app update msg rule found");
				// Code 67 only asks for an update notice, so it gets an explicit result 0 when no
				// rule matches; the other codes continue with their normal handling.
				if (message.getMessageCode() == 67) {
					sendResultCode(0);
					return true;
				}
			}
		} else {
			// Without the metadata no notice can match, but code 67 still needs its answer of 0.
			Logger.logVerbose("No matching app update msg rule found because the msg is missing the needed metadata.");
			if (message.getMessageCode() == 67) {
				sendResultCode(0);
				return true;
			}
		}

		// False means nothing was sent and the caller goes on with its normal handling of the
		// message.
		return false;
	}



	/**
	 * Creates an authentication session on request of the app.
	 */
	private final void requestAuthSession (ServiceInfoResponse req, Connection con)
			throws StatusException
	{
		// Opens an authentication session for the requested identity through the account service.
		// The service name and the remote address are each passed twice, and the client label is
		// fixed. On success the response carries the session name, its expiry time and its pass
		// icons.
		AuthSessionResponse resp = new AuthSessionResponse(0);

		try {
			AuthSessionResult res =
					idService.createAuthSession(
							req.getSecSignId(),
							orgId,
							req.getServiceName(),
							getRemoteAddress(),
							req.getServiceName(),
							req.getServiceAddress(),
							getRemoteAddress(),
							"SecSign ID Api",
							"SecSign ID Api",
							true, true, false, null,
							0,null, null, con
					);

			// An error result is reported as result 22 and turned into a StatusException with
			// status 22, which the catch below reports again and rethrows.
			if (res.isError()) {
				String msg = res.getErrorMessage();
				Logger.logError(msg);
				sendResultCode(22, msg);
				throw new StatusException(msg, 22);
			} else {
				AuthSession2 ses = res.getSession();
				Logger.logInfo("SecSign ID authentication session '"+ ses.getSessionName() + "' created for '"+req.getSecSignId()+"' which will expire at "+ses.getExpiryTime()+".");
				resp.setExpirationDate(ses.getExpiryTime());
				resp.setAuthSessionId(ses.getSessionName());
				resp.setPassIcons(ses.getPassIcons());
			}
		}
		catch (StatusException ae) {
			// Any StatusException is sent to the app with its own status and rethrown, so
			// processMessage rolls back the transaction.
			int status = ae.getStatus();
			Logger.logError("Could not create an ID Server authentication session for the SecSign ID '"+ req.getSecSignId()+"': "+ae.getMessage()+", status = "+status);
			sendResultCode(status, ae.getMessage());
			throw ae;
		}

		// Reached only when the session was created.
		writeResponse(resp);

	}

	/**
	 * Reports the state of an authentication session.
	 */
	private final void getAuthSessionState (AuthSessionIdTag msg)
			throws StatusException
	{
		// Reads the state of an authentication session by ID and returns the state number together
		// with the user name stored in the session; no database connection is passed to the
		// service here.
		AuthSessionStateTag stateTag = new AuthSessionStateTag();

		try {
			// The session lookup is limited to this handler's organization.
			SessionStateResponse ssr = idService.getSessionState(msg.getAuthSessionId(), orgId);
			int status = ssr.getState();
			String rn = ssr.getStateName();
			Logger.logInfo("SecSign ID authentication session state "+status+" for session ID "+msg.getAuthSessionId()+", real user name is "+rn);
			stateTag.setAuthSessionState(status);
			stateTag.setSecSignInUserName(rn);
		}
		catch (StatusException ae) {
			int status = ae.getStatus();
			Logger.logError("Could not query the authentication session state for the ID Server auth session "+msg.getAuthSessionId()+"': "+ae.getMessage()+", status = "+status);
			sendResultCode(status, ae.getMessage());
			throw ae;
		}

		writeResponse(stateTag);
	}

	/**
	 * Cancels an authentication session.
	 */
	private final void cancelAuthSession (AuthSessionRequest req, Connection con)
		throws StatusException
	{
		// Cancels an authentication session on behalf of the app; the empty result response is
		// written only when the cancel succeeded.
		SimpleResponseOne resp = new SimpleResponseOne(0);

		try {
			// The remote address and the fixed client label are passed along with the session ID.
			idService.cancelAuthSession(
				req.getAuthSessionId(),
				getRemoteAddress(),
				"SecSign ID Api",
				orgId,
				con);

			Logger.logInfo("Canceled the ID Server authentication session with ID "+req.getAuthSessionId()+".");
		}
		catch (StatusException ae) {
			int status = ae.getStatus();
			Logger.logError("Could not release the authentication session for theID Server  auth session "+req.getAuthSessionId()+"': "+ae.getMessage()+", status = "+status);
			sendResultCode(status, ae.getMessage());
			throw ae;
		}

		writeResponse(resp);
	}

	/**
	 * Notify the supervisor class that a session has been closed. The pending authentication context will be forgotten!!!
	 */
	@Override
	public void closeSession() {
		// forget the pending challenge
		pendingAuth = null;
	}

	/**
	 * Authenticate the mobile device.
	 * 
	 * @param msg
	 *            the request message from one of the BaseAuthSession subclasses
	 * @param con
	 *            the open database connection
	 * @return true if the client sets up a response
	 * @throws CodedAuthException
	 * @throws StatusException 
	 */
	public boolean authenticateClient(BaseAuthSession msg, Connection con) throws CodedAuthException, StatusException
	{
		// Starts the challenge-response flow. The account status, the device's active flag, its
		// key ID and its key-exchange failure count are checked in turn; each refusal writes a
		// RemainingAttemptsTag, logs audit event 3350 and returns true. If all checks pass, a
		// fresh challenge context is stored both in the per-organization challenge table and in
		// pendingAuth, and the challenge is sent.
		String sessionUser = msg.getUserId();
		int sessionKeyId = msg.getKeyId();
		long deviceIndex = msg.getDeviceIndex();

		Logger.logInfo("Authenticating client for the SecSign ID '"+ sessionUser + "', device index "+deviceIndex);
		try {
			// try to get user identity & mobile device
			SecSignID sessionIdentity = findSecSignId (sessionUser, true, con);

			// check account status
			int status = idService.getUserStatus (sessionIdentity, con);
			// Statuses 1 and 4 pass; status 2 passes only for message code 22, which
			// handleAuthenticatedMessage routes to saveNewPublicKey, so a locked account can still
			// change its key. For example, status 2 with code 30 answers 23, status 3 answers 24
			// and status 5 answers 305.
			if (status != 1 && status != 4 && (status != 2 || msg.getMessageCode() != 22)) {
				String errorMsg;
				int err;
				switch (status) {
					case 2:
						errorMsg = "The SecSign ID is locked.";
						err = 23;
						break;
					case 3:
						errorMsg = "The SecSign ID is irrecoverably locked.";
						err = 24;
						break;
					default:
						errorMsg = "The SecSign ID is not active. (UserStatusType: "+status+")";
						err = 305;
				}
				Logger.logInfo("The SecSign ID is not active!");
				writeResponse(new RemainingAttemptsTag(err));
				getAuditService().logEvent(con, 3350L,
						"Access to the SecSign ID '"+sessionIdentity.getUserName() +"' denied. "+errorMsg,orgId);
				return true;
			}

			// get the mobile device (or throw SecException)
			MobileDevice mobDev = idService.getMobileDevice(sessionIdentity, deviceIndex, con);

			// A null or false temp-account flag on the device record refuses access with code 101.
			if (BooleanUtils.isNullOrFalse(mobDev.getIsTempAccount())) {
				writeResponse(new RemainingAttemptsTag(101));
				Logger.logInfo("Mobile device of identity account is not active!");
				getAuditService()
						.logEvent(con, 3350L,
								"Access to the SecSign ID '"+sessionIdentity.getUserName() +"' denied." +
										" Mobile device with device index "+mobDev.getDeviceIndex()+
										" of identity account is not active.",orgId);
				return true;
			}
			// The device's priority code must equal the key ID the app sent; for example stored 3
			// and sent 4 answers 7.
			if (mobDev.getPriorityCode().intValue() != sessionKeyId) {
				writeResponse(new RemainingAttemptsTag(7));
				Logger.logInfo("Key ID delivered by the client does not match the key ID of the identity account!");
				getAuditService().logEvent(con, 3350L,
						"Access to the SecSign ID '"+sessionIdentity.getUserName() + "' denied."+
								" The key ID of the client ("+sessionKeyId+") does not match the key ID of the mobile device ("+mobDev.getPriorityCode().intValue()+")"+
								" for device index "+mobDev.getDeviceIndex() ,orgId);
				return true;
			}
			// Limits come from the PIN/TAN admin settings of type 4; the key-exchange limit
			// defaults to 5 when unset.
			PinTanAdmin pinTanAdmin = idService.getPinTanAdmin(orgId, 4, con);
			// With the default limit, a device with 5 failed key exchanges is refused with 101,
			// and one with 4 may still try.
			int limit4KeyExchange = pinTanAdmin.getPinLockLimitKeyE() != null ? pinTanAdmin.getPinLockLimitKeyE().intValue() : 5;
			if (mobDev.getKeyChngAuthFails().intValue() >= limit4KeyExchange) {
				Logger.logInfo("Cannot authenticate client because the device has exceeded number of failed key exchange auth attempts:"+mobDev.getKeyChngAuthFails());
				writeResponse(new RemainingAttemptsTag(101));
				getAuditService().logEvent(con, 3350L,
						"Access to the SecSign ID '"+sessionIdentity.getUserName() +"' denied." +
								" Mobile device with device index "+mobDev.getDeviceIndex()+
								" has exceeded number of failed key exchange auth attemps ("+mobDev.getKeyChngAuthFails()+").",orgId);
				return true;
			}
			// The 32 random bytes are the lookup key of the context in the challenge table; the
			// bytes that are signed are generated separately in sendChallenge.
			Random rnd = AppContext.getRandom();
			byte[] challenge = new byte[32];
			rnd.nextBytes(challenge);
			// The context keeps the original request so it can run after the signature has been
			// verified.
			AuthContext ctx = new AuthContext(challenge, sessionIdentity, mobDev, msg);
			// put the challenge into the table of pending challenges
			idService.challenges.forOrg(orgId).put(new BinaryData(challenge), ctx);
			// memorize the expected challenge-response in the current instance of this class
			pendingAuth = ctx;

			// send the challenge back to the client
			sendChallenge(ctx);
			// The challenge has already been written; the result is true only when the socket is a
			// ByteArraySocket.
			return socket instanceof ByteArraySocket;
		}
		catch (StatusException ae) {
			// Status 2, which findSecSignId uses for an unknown identity, becomes result 21; every
			// other status becomes -1, and the exception is rethrown for rollback.
			Logger.logError("Client authentication aborted, due to: "+ae.getMessage());
			int remAttempts;
			if (ae.getStatus() == 2) {
				remAttempts = 21;
			} else {
				remAttempts = -1;
			}
			sendResultCode(remAttempts);
			throw ae;
		}
	}

	/**
	 * Prepare and send a challenge message to the client
	 * 
	 * @param ctx
	 *            the context with the prepared challenge
	 */
	public void sendChallenge(AuthContext ctx) throws StatusException {
		// generate the challenge
		Random rnd = AppContext.getRandom();
		// The app signs the SHA-256 hash of these 128 random bytes; verifyChallengeResponse hashes
		// exactly these stored bytes, so they must be kept in the context before the message is
		// sent.
		byte[] sig = new byte[128];
		rnd.nextBytes(sig);
		// Stored in the context that sits in both the challenge table and pendingAuth, so either
		// path finds it later.
		ctx.setSignature(sig);
		Logger.logVerbose("Sending a challenge to the mobile device with key ID "+ctx.getMobileDevice().getPriorityCode()+
				", device index "+ctx.getMobileDevice().getDeviceIndex()+" of SecSign ID '"+ctx.getSecSignId().getUserName()+"'.");
		// send a challenge to the client

		writeResponse(new ChallengeParams(ctx.getChallenge(),sig));
	}


	/**
	 * A challenge response signed with the private key has been received; verify
	 * the signature and, if it is OK, process the pending request.
	 * 
	 * @param msg
	 *            the received challenge response
	 * @param con
	 *            the current database connection
	 * @throws StatusException
	 */
	private final void verifyChallengeResponse (ChallengeResponse msg, Connection con) throws StatusException {
		// Completes the challenge-response flow. The context is found by challenge ID or taken
		// from pendingAuth, the access is logged, and the signature over the SHA-256 of the
		// context's random bytes is checked with the device's stored key. Success runs the stored
		// request; failure counts against either the key-exchange limit or the authentication
		// limits.
		InetAddress remAddr = getRemoteAddress();
		Logger.logVerbose("Challenge response received. Mobile device address "+remAddr.getHostAddress() +".");

		// first, check if the challenge ID is present
		byte[] challengeId = msg.getChallengeResponseSessionId();
		// A response without a challenge ID falls back to the context kept on this handler by
		// authenticateClient.
		BinaryData chall = (challengeId == null)? null : new BinaryData(challengeId);
		AuthContext ctx = (chall == null)? pendingAuth
				: idService.challenges.forOrg(orgId).get(chall);
		// The table entry is removed on first use, whether or not the signature is valid.
		if (chall != null) {
			// remove the challenge from the list of pending challenges
			idService.challenges.forOrg(orgId).remove(chall);
		}

		// An unknown challenge is only logged; no response is written by this method.
		if (ctx == null) {
			Logger.logError("Unexpected challenge response received!");
		} else {
			MobileDevice mobDev = ctx.getMobileDevice();
			byte[] signedChallenge = msg.getSignedChallenge();
			// The identity and device index are taken from the context here and read later by the
			// authenticated handlers.
			currentSecSignId = ctx.getSecSignId();
			currentDeviceIndex = mobDev.getDeviceIndex();

			// log the challenge response as login access of the mobile device
			SecSignIdUseBl authLogDao = new SecSignIdUseBl(getAppContext(), null);
			SecSignIDUse usrAcc = new SecSignIDUse();
			usrAcc.setSecSignIdId(currentSecSignId.getId());
			usrAcc.setUseTypeId(Long.valueOf(24L));
			usrAcc.setIpAddress( remAddr.getHostAddress() );
			usrAcc.setDeviceIndex(currentDeviceIndex);
			usrAcc.setMessageCode(Long.valueOf(ctx.getContext().getMessageCode()));
			try {
				authLogDao.insert(usrAcc, con);
			} catch (Exception ae) {
				throw new StatusException("Could not log the challenge response in the database: "+ae.getMessage(),10,ae);
			}

			// The hash is over the 128 random bytes from sendChallenge, not over the 32-byte
			// lookup key.
			Sha256Digest digest = new Sha256Digest();
			digest.update(ctx.getSignature());
			byte[] hash = digest.digest();
			boolean infoLogged = false;
			
			// Key type 1 uses the stored RSA modulus and exponent, and type 2 the stored ECC
			// public key; any other type, or a failed check, leaves infoLogged false and counts as
			// a failed login.
			if (mobDev.getPublicKeyType().longValue() == 1L && verifyRsaSignature(signedChallenge, hash, mobDev.getModulus(), mobDev.getPublicExponent())) {
				// signature verified!
				Logger.logVerbose("Client sucessfully authenticated.");
				infoLogged = true;
			} else if (mobDev.getPublicKeyType().longValue() == 2L && verifyEccSignature(signedChallenge, hash, mobDev.getEcPublicKey())) {
				// signature verified!
				infoLogged = true;
				Logger.logVerbose("Client sucessfully authenticated.");
			}
			
			// The failure counters are reset only when the device has consecutive failures, which
			// spares a write on the usual success path.
			if (infoLogged) {
				// OK, this was a valid signature; let's see what to do next
				if (mobDev.getConsecAuthFails().intValue() > 0) {
					// reset the counters of failed attempts after a successful authentication
					idService.resetAuthCounters(currentSecSignId, mobDev, remAddr, con);
				}
	
				// The stored request is run only after a verified signature, with currentSecSignId
				// and currentDeviceIndex already set.
				handleAuthenticatedMessage((ProtocolMessage) ctx.getContext(), con);
			} else {
				// invalid signature - login failed!
				String mobDevInfo = " MobileDevice["
						+"DeviceModel:"+mobDev.getDeviceModel()
						+",TypeId:"+mobDev.getTypeId()
						+",DateCreated:"+mobDev.getDateCreated()
						+",ConsecAuthFails:"+mobDev.getConsecAuthFails()
						+",OverallAuthFails:"+mobDev.getOverallAuthFails()
						+",KeyChngAuthFails:"+mobDev.getKeyChngAuthFails()
						+",publicKeyTypeId:"+mobDev.getPublicKeyType()
						+",deviceIndex:"+ mobDev.getDeviceIndex()
						+",savedInTEE:"+mobDev.getSavedInTee()
						+",osVersion:"+mobDev.getOsVersion()
						+",appBuild:"+mobDev.getAppBuild()
						+"]";
				// A failed key change (code 22) counts against the key-exchange limit, while every
				// other request counts against the consecutive and overall authentication limits.
				if (ctx.getContext().getMessageCode() == 22) {
					Logger.logError("Verification of signed challenge for key change failed. Wrong pwd provided by '"+this.currentSecSignId+"'?"+(mobDevInfo));
					handleFailedKeyExchange(currentSecSignId, mobDev, "Verification of signed challenge for key change failed.", con);
				} else {
					Logger.logError("Verification of signed challenge failed. Wrong pwd provided by '"+this.currentSecSignId+"'?"+(mobDevInfo));
					handleFailedAuth(currentSecSignId, mobDev, "Verification of signed challenge failed.", con);
				}
			}
		}
	}

	/**
	 * Processes a request after the client has been authenticated.
	 *
	 * @param msg
	 *            the request which required the authentication
	 * @param con
	 *            the current database connection
	 * @throws StatusException
	 */
	public void handleAuthenticatedMessage(ProtocolMessage msg, Connection con) throws StatusException {
		// Runs the request that authenticateClient deferred; each case casts to the class
		// handleMessage built for the same code, so the two switches must stay in step.
		switch (msg.getMessageCode()) {
			case 19:
				Logger.logVerbose("Processing authenticated mobile device get-account-info message.");
				getAccountInfo(con);
				break;
			case 21:
				Logger.logVerbose("Processing authenticated mobile device save-account-info message.");
				saveAccountInfo ((UserDataMessage) msg, con);
				break;
			case 22:
				Logger.logVerbose("Processing authenticated mobile device save-new-public-key message.");
				saveNewPublicKey ((KeyRegistrationRequest) msg, con);
				break;
			case 23:
				Logger.logVerbose("Processing authenticated mobile device verify-private-key message.");
				verifyPrivateKey();
				break;
			case 28:
				Logger.logVerbose("Processing authenticated mobile device get-pending-session message.");
				getPendingSession ((SeltaToParamsOne) msg, con);
				break;
			case 30:
				Logger.logVerbose("Processing authenticated mobile device authenticate-session message.");
				authenticateSession ((SessionDetails) msg, con);
				break;
			case 31:
				Logger.logVerbose("Processing authenticated mobile device deny-session message.");
				denySession ((SessionIdRequest) msg, con);
				break;
			case 42:
				Logger.logVerbose("Processing authenticated mobile device get-restoration-code message.");
				getRestorationCode();
				break;
			case 44:
				Logger.logVerbose("Processing authenticated mobile device get-devices-of-ID message.");
				getDevicesOfId((SessionResponse2) msg, con);
				break;
			case 48:
				Logger.logVerbose("Processing authenticated mobile device enable-restoration message.");
				enableRestoration((EnableFlagRequest) msg, con);
				break;
			case 50:
				Logger.logVerbose("Processing authenticated mobile device delete-mobile-device message.");
				deleteMobileDevice((DeviceDeleteRequest) msg, con);
				break;
			case 52:
				Logger.logVerbose("Processing authenticated mobile device request-certificate message.");
				requestCertificate((PublicKeyResponse) msg, con);
				break;
			case 54:
				Logger.logVerbose("Processing authenticated mobile device get-signing-permission message.");
				grantSigningPermission();
				break;
			case 58:
				Logger.logVerbose("Processing authenticated mobile device get-portal-profile message.");
				getPortalProfile(con);
				break;
			case 65:
				Logger.logVerbose("Processing authenticated mobile device resend-confirm-email message.");
				resendConfirmEmail(con);
				break;
			case 70:
				Logger.logVerbose("Processing authenticated mobile device delete-secsignid message.");
				deleteSecSignId((ReservedMessage) msg, con);
				break;
			case 72:
				Logger.logVerbose("Processing authenticated mobile device request-oids-authorization message.");
				requestOidcAuthCode((ClaimsResponse) msg, con);
				break;
			// Codes that can reach authenticateClient but have no case here, such as 12 and 13,
			// get result 1.
			default: {
				Logger.logError ("Unknown message id: " + msg.getMessageCode());
				sendResultCode (1); // send failure response
			}
		}
	}

	/**
	 * Handle a failed authentication.
	 * 
	 * @param sessionIdentity
	 *            the SecSign ID with which to authenticate
	 * @param mobDev
	 *            the mobile device which failed to authenticate
	 * @param msg
	 *            forensic information to be logged in case of an error (space not included)
	 * @param con
	 *            the current database connection
	 * @throws StatusException in case of a database error
	 */
	protected void handleFailedAuth(SecSignID sessionIdentity, MobileDevice mobDev, String msg, Connection con)
			throws StatusException {
		// Counts the current failure before it is stored, and locks the identity when either limit
		// is reached. The limits come from the PIN/TAN admin settings of type 4.
		InetAddress remAddr = getRemoteAddress();
		Logger.logVerbose("Failed authentication of mobile device with address "+remAddr.getHostAddress() +".");
		PinTanAdmin pinTanAdmin = idService.getPinTanAdmin(orgId, 4, con);
		Integer limit4AuthChallengeCont = pinTanAdmin.getPinLockLimit();
		// The consecutive limit defaults to 10 and the overall limit to 30 when the settings leave
		// them unset.
		int limit4Cont = limit4AuthChallengeCont != null ? limit4AuthChallengeCont.intValue() : 10;
		Integer limit4AuthChallengeOverall = pinTanAdmin.getPinLockLimitOver();
		int limit4Over = limit4AuthChallengeOverall != null ? limit4AuthChallengeOverall.intValue() : 30;
		
		// Remaining attempts are the limit minus failures already stored, minus one for this
		// failure; for example limit 10 with 8 stored failures leaves 1.
		int remainingContinuousAttempts = limit4Cont - mobDev.getConsecAuthFails().intValue();
		int remainingOverallAttempts = limit4Over - mobDev.getOverallAuthFails().intValue();
		// The extra minus one accounts for the current failure, which recordFailedAuth stores only
		// afterwards.
		remainingContinuousAttempts = remainingContinuousAttempts-1;
		remainingOverallAttempts = remainingOverallAttempts-1;
		// The app is told the smaller count; with 1 consecutive and 5 overall remaining it gets 1.
		int remainingAttempts = Math.min(remainingContinuousAttempts, remainingOverallAttempts);
		// The audit entry is written before any counter change; a failing insert aborts with
		// status 10.
		try {
			getAuditService().logEvent(con, 3350L,
					"Access to the SecSign ID '"+sessionIdentity.getUserName() +"' denied:"+msg +
							" Remaining attempts: "+ remainingAttempts + " Overall: "+remainingOverallAttempts+" Continuous: "+remainingContinuousAttempts,orgId);
		}
		catch (Exception ae) {
			throw new StatusException ("Could not insert log message into DB, due to "+ae.getMessage(),
					10,ae);
		}

		// Both counts still positive: the failure is recorded and the app gets code 5 with the
		// smaller remaining count.
		if (remainingContinuousAttempts > 0 && remainingOverallAttempts > 0) {
			// record the failed authentication attempt in the DB
			idService.recordFailedAuth (sessionIdentity, mobDev, remAddr, con);
			writeResponse(new RemainingAttemptsTag(5,remainingAttempts));
		} else {
			//temporary lock the account as too many login attempts failed
			idService.lockAccount (sessionIdentity, null, null, remAddr, "Locked by SecSign ID Server because to many failed login attempts.", con);
	
			// When a limit is reached the identity is locked and the failure is not stored through
			// recordFailedAuth. Code 8 is sent when the consecutive limit ran out, otherwise 9 for
			// the overall limit; for example 3 consecutive and 0 overall remaining gives 9.
			RemainingAttemptsTag msg1;
			if (remainingContinuousAttempts <= 0) {
				msg1 = new RemainingAttemptsTag(8, 0);
			} else {
				msg1 = new RemainingAttemptsTag(9, 0);
			}
			writeResponse(msg1);
		} // if

	}
	/**
	 * Counts a failed key change against the key-exchange limit, which defaults to 5. The device
	 * is reloaded so the count is current; remaining attempts are the limit minus stored failures
	 * minus one. For example, limit 5 with 4 stored failures leaves 0, so the identity is locked
	 * and code 10 is sent. The failure is recorded in both branches.
	 */
	protected void handleFailedKeyExchange(SecSignID sessionIdentity, MobileDevice mobDev, String msg, Connection con)
			throws StatusException {

		InetAddress remAddr = getRemoteAddress();
		Logger.logVerbose("Failed key exchange authentication for SecSign ID '" + sessionIdentity.getUserName() +
				"'. Mobile device address " + remAddr.getHostAddress() + ".");

		// fetch the up-to-date mobile device record
		MobileDevice currentMobDev = idService.getMobileDevice(sessionIdentity, mobDev.getDeviceIndex().longValue(), con);

		// get the key exchange failure counter
		PinTanAdmin pinTanAdmin = idService.getPinTanAdmin(orgId, 4, con);
		// Same PIN/TAN admin settings of type 4 as authenticateClient uses for its key-exchange
		// check.
		Integer keyChngAuthChallenge = pinTanAdmin.getPinLockLimitKeyE();
		int keyChngAuthFails = keyChngAuthChallenge != null ? keyChngAuthChallenge.intValue() : 5;
		// The minus one on the next line counts the current failure before recordFailedKeyExchange
		// stores it.
		int remainingAttempts = keyChngAuthFails - currentMobDev.getKeyChngAuthFails().intValue();
		remainingAttempts = remainingAttempts-1;

		try {
			getAuditService().logEvent(con, 3350L,
					"Access to the SecSign ID '" + sessionIdentity.getUserName() + "' denied:" + msg + "Remaining attempts: "+ remainingAttempts
					,orgId);
		} catch (Exception e) {
			throw new StatusException("Could not insert log message into DB, due to " + e.getMessage(), 10, e);
		}

		// A remaining count of zero or less locks the identity with no reason text before the
		// failure is recorded.
		if (remainingAttempts <= 0) {
			// account gets auto-locked! Send response to mobile device
			idService.lockAccount(sessionIdentity, null, null, remAddr, null, con);
			idService.recordFailedKeyExchange(sessionIdentity, mobDev, remAddr, con);
			writeResponse(new RemainingAttemptsTag(10, 0));
		} else {
			idService.recordFailedKeyExchange(sessionIdentity, mobDev, remAddr, con);
			writeResponse(new RemainingAttemptsTag(5, remainingAttempts));
		} // if
	} // handleFailedKeyExchange


	/**
	 * Process the {@link DeviceRegistration} message: create a new user account
	 * and user profile.
	 * 
	 * @param msg
	 *            the device registration message
	 * @throws SQLException
	 * @throws StatusException
	 * @throws ParseException
	 * @throws ErrorCodeException 
	 * @throws CodedAuthException 
	 */
	private final void createAccount(DeviceRegistration msg, Connection con) throws SQLException, CodedAuthException, ParseException, ErrorCodeException, StatusException {
		// Registers a new identity and device. An external password is first checked against an
		// onboarding session (when an OAuth client is configured) or against a single LDAP
		// connector; a password given without either is refused. The account is then created,
		// restoration is optionally enabled, a device auth token is issued, the identity joins
		// configured user groups and a required eID result is applied. For onboarding
		// registrations a callback follows once the response has been written.
		String id = msg.getUserId();
		String pwd = msg.getPassword();
		byte[] pubKey = msg.getPublicKey();
		byte[] sig = msg.getSignedPublicKey();
		InetAddress remAddr = getRemoteAddress();
		Logger.logInfo("Creating a SecSign ID account for user ID '"+ msg.getUserId() +
				"' requested from mobile device with address "+ remAddr.getHostAddress() +".");
		String sessionUserId = null;
		// perform the authentication against the external OAuth server or LDAP server if necessary
		OAuthClient oAuthClient = idService.getOAuthClient();
		List<LdapConnector> extLdapConnectors = null;
		if (getAppContext().getConfig().isLdapEnabled()) {
			extLdapConnectors = new LdapDirService(getAppContext(), null).getConnectorsForUseCase(1, orgId, con);
		}
		QrOnboardingSession sess = null;
		
		// With an OAuth client a password is required (result 301 otherwise).
		if (oAuthClient != null) { //check if externalPwd is a QR onboarding session pwd
			if (pwd == null) {
				Logger.logError("The user's temporary on boarding password / OAuth password is required to create a SecSign ID for him.");
				sendResultCode(301); // send failure response
				return;
			} // if
			// A message without an auth session ID is a new registration: the password must match
			// the first onboarding session of type 12 found for the user, since the loop either
			// returns on a mismatch or breaks on a match.
			if (msg.getAuthSessionId() == null) {
				List<?> sessions = getAppContext().getSessionManager().findSessions(id, 12, orgId, QrOnboardingSession.class);
				boolean isPin = true;
							
				if (!sessions.isEmpty() ) {
					Logger.logVerbose("Found "+sessions.size()+" Sessions for userID " + id);
					for (Object currentSession : sessions) {
						sess = (QrOnboardingSession) currentSession;
						Logger.logVerbose("Found an Temp Pass onboarding session for SecSignID " + sess.getSessionName());
						// A wrong onboarding password answers 300 at once; the OAuth server is not
						// asked in this method.
						if (!pwd.equals(sess.getPassword())) {
							Logger.logWarning("User's temporary on boarding password is not correct.");
							sendResultCode(300);
							return;
						}  else {
							Logger.logTrace("User's temporary on boarding password is correct.");
							isPin = false;
							// The session's QR payload becomes the session user ID passed to
							// account creation and is later used for the registration callback.
							sessionUserId = sess.getQrPayload();
							break;
						}
					}
				}
				// isPin stays true only when no onboarding session was found, which is answered
				// with 300.
				if (isPin || sess == null) {
					Logger.logError("Did not find onboarding session of a user with the Name '" + id + "'.");
					sendResultCode(300);
					return;
				}
			} else {
				// With an auth session ID the request restores an existing identity, and no
				// onboarding session is checked.
				Logger.logTrace("Restoring old ID");
			}
		} else if (extLdapConnectors != null) {
			// Exactly one LDAP connector must serve use case 1; zero or several answer -1.
			if (extLdapConnectors.size() != 1) {
				Logger.logError("Found " + extLdapConnectors.size()
						+ " LDAP connectors for the use case SecSign ID creation. Only one is supported.");
				sendResultCode(-1); // send failure response
				return;
			}
			LdapConnector extLdapConnector = extLdapConnectors.get(0);

			// As on the OAuth path, a missing LDAP password answers 301.
			if (pwd == null) {
				Logger.logError("The user's external LDAP password is required to create a SecSign ID for him.");
				sendResultCode(301); // send failure response
				return;
			} // if
			// authenticateUser reports a wrong password by throwing CodedAuthException, answered
			// with 300.
			try {
				extLdapConnector.authenticateUser(id, pwd);
				Logger.logTrace("User's external LDAP password is correct during SecSign ID creation.");
			} catch (CodedAuthException ae) {
				Logger.logException(ae, "Validation of the user's LDAP password during a SecSign ID creation failed.");
				sendResultCode(300); // send failure response
				return;
			} // try/catch

			// Group membership is enforced only if the connector suits use case 6 and lists
			// groups; belonging to any one group is enough.
			if (new LdapUseCaseService (getAppContext(), null).isSuitableForUseCase(extLdapConnector.getExtLdapDirId(), 6, con)) {
				String[] requiredGroups = extLdapConnector.getLdapUserAttributes();
				if(requiredGroups != null){
					Logger.logVerbose("Will only create the SecSign ID if the user is member of one of the groups '"+Arrays.toString(requiredGroups)+"' at the LDAP server '"+extLdapConnector.getLdapUrl()+"'.");
					boolean memberOfGroup = false;
					// A failed membership lookup is logged and counts as not being a member of
					// that group, and the loop moves on to the next group.
					for(String requiredGroup : requiredGroups){
						try {
							memberOfGroup = extLdapConnector.isMemberOfGroup(id, null, requiredGroup);

							if(memberOfGroup) {
								Logger.logVerbose("The SecSign ID '"+id+"' is member of group '"+requiredGroup+"' at the LDAP server '"+extLdapConnector.getLdapUrl()+"'.");
								break;
							}
						} catch (Exception e) {
							Logger.logException(e, "Could not check if the user is member of the group '"+requiredGroup+"' at the LDAP server '"+extLdapConnector.getLdapUrl()+"': "+e.getMessage());
						}
					}
					// No matching group answers 304 and stops registration.
					if(!memberOfGroup){
						Logger.logError("Will not create a SecSign ID for the LDAP user '"+id+"' since the user is not member of one of the required groups '"+Arrays.toString(requiredGroups)+"' at the LDAP server '"+extLdapConnector.getLdapUrl()+"'.");
						sendResultCode(304); // send failure response
						return;
					}
				}
			}
		} else if (pwd != null) {
			Logger.logError("The user's external password has been given for SecSign ID creation although the SecSign ID server is not configured to use an external OAuth nor LDAP server.");
			sendResultCode (302);
			return;
		}
		
		try {
			// The organization's user configuration comes through the registry that processMessage
			// prepared for this request.
			UserConfig organizationUserConfigOptions = SecPkiSessionRegistry.getInstance().getUserConfigService().getUserConfig(orgId );
			UserData ud = msg.getUserData();
			IdProfile profile = new IdProfile();
			profile.setFirstName(ud.getFirstName());
			profile.setLastName(ud.getLastName());
			profile.setEmailAddress(ud.getEmailAddress());
			profile.setDepartment(ud.getDepartment());
			boolean initializedCorrectly = false;
			String activAuthSessionId = null;
			String restoreAuthSessionId = msg.getAuthSessionId();
			Long presetUserIdId = null;
			// These local values are fixed for app registration: no activation session ID and no
			// preset user ID are passed, and the profile is not marked initialized.
			boolean avoidActivationButUpdateProfile = true;
			boolean preferSoftToken = false;
			boolean oneDevicePerUser = organizationUserConfigOptions.getOneMobDevicePerUsr();
			
			// Organizations that block mobile devices refuse new registrations with 101 but still
			// allow restorations, which carry an auth session ID.
			if(organizationUserConfigOptions.getBlockOnMobDevices() && restoreAuthSessionId == null) {
				Logger.logWarning("Cannot create a SecSign ID account for User ID '"+id+"' (Key ID = "+msg.getKeyId()+") because option 'blockonmobiledevices' is on!");
				sendResultCode(101);
				return;
			}
			
			// The app named in the message becomes the primary login method of the new identity.
			LoginMethodRef primaryLoginMethodRef = new LoginMethodRef(LoginMethod2.APP, msg.getAppName());
			int langId = LanguageDao.codeToId(msg.getLanguage());
			// Returns the index of the new device, used below to reload the device record and in
			// the response.
			long deviceIndex = idService.createAccount(id, null, activAuthSessionId,
						restoreAuthSessionId,
						msg.getDeviceType(), remAddr, String.valueOf(msg.getKeyId()), msg.getDeviceModel(),
						msg.getAppName(), msg.getOsVersion(), langId, msg.getSavedInTee(), 
						presetUserIdId,
						profile, initializedCorrectly, pubKey, sig, msg.getAppVersion(), msg.getPublicKeyInfo(), msg.getPublicKeyType(), msg.getDeviceIdHash(), avoidActivationButUpdateProfile, preferSoftToken, oneDevicePerUser, null, sessionUserId, msg.getDeviceToken(), null, primaryLoginMethodRef, orgId, con);
			Logger.logVerbose("Account for User ID '"+ id +"' (Key ID = "+msg.getKeyId()+" DeviceIndex="+deviceIndex+") created.");
			// These two checks only log warnings; registration continues.
			if(msg.getEmailAddress() != null && msg.getEmailAddress().isEmpty()){
				Logger.logWarning("Email Address is set in CreateAccountMsg but empty.");
			}
			if(msg.getEmailAddress() == null && Boolean.TRUE.equals(msg.getActivateRestore())){
				Logger.logWarning("Email Address is not set in CreateAccountMsg but activateRestore is set to true. This combination is not possible.");
			}

			String restorationCode = null;
			// The profile is updated when the organization activates restoration automatically or
			// when the app sent an email address.
			if (organizationUserConfigOptions.getActivateRestoratn() || msg.getEmailAddress() != null) {
				String textForLog = "";
				if(organizationUserConfigOptions.getActivateRestoratn()) {
					textForLog = " because automatically activation restoration is enabled by user config for org '" + organizationUserConfigOptions.getOrgId() + "'.";
				} else if(msg.getEmailAddress() != null) {
					textForLog = " because the app has sent an email address ("+msg.getEmailAddress()+") to the server.";
				}
				Logger.logVerbose("Activating Restoration and Updating ID Profile for "+id+textForLog);

				// The identity is reloaded because the account was only just created in this
				// transaction.
				SecSignID secSignId = findSecSignId (msg.getUserId(), true, con);
				IdProfile profile2 = idService.getIdProfile(secSignId, con);

				if (profile2 == null) {
					Logger.logError("Could not get account/profile information.");
					sendResultCode (-1); // send failure response
				} else {
					Logger.logVerbose("Updating ID Profile for email address '"+((msg.getEmailAddress() != null) ? msg.getEmailAddress() : profile2.getEmailAddress())+"'");
					// An email address from the app replaces the stored one; otherwise the stored
					// address is kept.
					profile2.setEmailAddress( (msg.getEmailAddress() != null) ? msg.getEmailAddress() : profile2.getEmailAddress() );
					InetAddress authServerIp = null;
					String authSessionId = null;
					InetAddress clientIp = getLocalAddress();
					String clientType = "SecSign App";
					idService.updateIdProfile (secSignId, remAddr, authServerIp, authSessionId, clientIp, clientType, profile2, initializedCorrectly,
							true, null, con);
					// Restoration is enabled when the organization option is on, or for a new
					// registration (no restore session) with an email address and activateRestore
					// null or true. For example, an email with activateRestore false only updates
					// the profile.
					if (organizationUserConfigOptions.getActivateRestoratn() || (restoreAuthSessionId == null && ((msg.getEmailAddress() != null && msg.getActivateRestore() == null) || (msg.getEmailAddress() != null && msg.getActivateRestore())))) {
						Logger.logVerbose("Activating Restoration for "+ id);
						// The returned restoration code is sent to the app in the response; the
						// flag after the two false values tells whether an OAuth client is
						// configured.
						restorationCode = idService.enableRestoration(id, orgId, true, false, null != oAuthClient, null, remAddr, con);
					} else {
						if (restoreAuthSessionId != null) {
							Logger.logVerbose("Restoration already activated for "+id+", only updating user profile.");
						} else {
							Logger.logVerbose("Not Activating Restoration for "+id+", only updating user profile.");
						}
					}
				}
			}
			
			// send back the response and the code
			DeviceRestore resp = new DeviceRestore(0, deviceIndex);
			// Null unless restoration was enabled above.
			resp.setRestoreCode(restorationCode);
			SecSignID secSignId = findSecSignId (msg.getUserId(), true, con);
			MobileDevice mobDev = idService.getMobileDevice(secSignId, deviceIndex, con);
			// The 32-byte random auth token is stored for the device and returned once; later
			// token-based requests (codes 60, 61, 63, 69, 71) are checked against it with
			// isAuthTokenValid.
			byte[] authToken = new byte[32];
			AppContext.getRandom().nextBytes(authToken);
			idService.setDeviceKey(mobDev, authToken, con);
			resp.setAuthToken(authToken);
			
			// add the new SecSign ID to the user groups unless a group login method of type 1 or 3 applies
			List<String> allUserGroups = new LinkedList<>();
			// Groups configured for login type 1 are the ones the new identity joins.
			List<UserGroup> userGroupsToJoin = UserGroupLookup.getUserGroupsForLoginType(orgId, con, Long.valueOf(1));
			List<GrpLoginMethod> loginMethods = UserGroupLookup.getLoginMethods("DASHBOARD", id, null, null, orgId, con);
			boolean skipAppToGroupRelationCreation = false;
			// A dashboard group login method of type 1 or 3 for this user skips the group
			// assignment.
			for (GrpLoginMethod m: loginMethods  ) {
				if (1 == m.getLoginMethodTypeId().intValue() || 3 == m.getLoginMethodTypeId().intValue()) {
					skipAppToGroupRelationCreation = true;
					break;
				}
			}
			
			for (UserGroup ugr : userGroupsToJoin) {
				allUserGroups.add(ugr.getName());
			}
			
			// Current group names come first, then the new ones; for example current A with new B
			// and C gives A, B, C for updateUserRoles.
			if (!allUserGroups.isEmpty() && !skipAppToGroupRelationCreation) {
				// get current groups of the SecSign ID user
				Long userIdId = secSignId.getUserIdId();
				// The names are read within this organization.
				String[] currentUsrGroups = new UserGroupDao2(getAppContext(), null).getGroupNames(userIdId, orgId, false, con);		
				String[] allUserGroupsNames = new String[currentUsrGroups.length+allUserGroups.size()];
				
				System.arraycopy(currentUsrGroups, 0, allUserGroupsNames, 0, currentUsrGroups.length);	
				for (int i = 0; i < allUserGroups.size(); i++) {
					String currentGroupName = allUserGroups.get(i);
					allUserGroupsNames[(currentUsrGroups.length+i)] = currentGroupName ;	
				}
				SecSignIdMemberRequest assignment = new SecSignIdMemberRequest();
				assignment.setUserIdId(userIdId.longValue());
				assignment.setUserGroupNames(allUserGroupsNames);
				assignment.setOrgId(orgId);					
				UserRoleDao2 userRoleDao2 = new UserRoleDao2 ( getAppContext(), null);
				// A failed group assignment answers -1 and returns without an exception, so
				// processMessage still commits the account created above.
				try {
					userRoleDao2.updateUserRoles(con, assignment);				
				} catch (Exception e) {
					Logger.logException(e,"Failed to assign the new SecSign ID to the usergroups for accessPass-only logins!");
					sendResultCode(-1); // send failure response
					return;
				}
			}
			
			//Eid
			secSignId = findSecSignId (msg.getUserId(), false, con);
			// With eID identification required by the server options and the profile not yet
			// verified, the app must prove a successful eID session.
			final boolean requireEidIdent = isEidRequired(secSignId, con);
			if (requireEidIdent) {
				Logger.logInfo("An eID identification is required for this user");
				// The TC token URL comes from testUserId, which sent it to the app as a notice.
				String tcTokenUrl = msg.getTcTokenUrl();
				if (tcTokenUrl == null) {
					throw new StatusException("The SecSign ID app has sent no TC Token URL for the required eID ident.", 14);
				} else {
					java.net.URL tcToken;
					try {
						tcToken = new java.net.URL(tcTokenUrl);
					} catch (MalformedURLException e) {
						throw new ErrorCodeException("Can't get Server Session from TC Token URL for the required eID flow.",e);
					}
					// The query is split on ampersands, and the first parameter starting with
					// eidSessionId or state names the server session; for example state=abc&x=1
					// gives abc.
					String[] parameters = tcToken.getQuery().split("&");
					String serverSessionIdParam = null;
					for (String param : parameters) {
						if (param.startsWith("eidSessionId")) {
							serverSessionIdParam = param;
							break;
						} else if (param.startsWith("state")) {
							serverSessionIdParam = param;
							break;
						}
					}
					// Every eID failure below is a StatusException with status 14, which the catch
					// maps to result -1.
					if (serverSessionIdParam == null) {
						throw new StatusException("The SecSign ID app has sent no valid TC Token URL for the required eID ident.", 14);
					} else {
						// The value is the text after the first equals sign of that parameter.
						String serverSessionId = serverSessionIdParam.split("=")[1];
						// The session must exist, be an EidServerSession, belong to the same user
						// (case ignored), have ended SUCCESSFUL and provide given and family
						// names.
						AbstractServerSession ses = AppContext.getInstance().getSessionManager().findSession(serverSessionId, orgId);
						if (ses != null) {
							if (ses instanceof EidServerSession) {
								EidServerSession eidSes = (EidServerSession) ses;
								
								if (!eidSes.getUserName().equalsIgnoreCase(msg.getUserId())) {
									throw new StatusException("Session "+serverSessionId+" has username "+eidSes.getUserName()+" but the CreateAccountMsg contains username "+msg.getUserId(), 14);
								}
								// Only a successful eID session updates the profile names and
								// marks the identity as verified.
								if (eidSes.getState() == EidSessionState.SUCCESSFUL) {
									EidAttributes eidData = eidSes.getIdentityAttributes();
									if (eidData.getGivenNames() == null || eidData.getFamilyNames() == null) {
										throw new StatusException("The required attributes are not set in the eID response.", 14);
									} else {
										InetAddress authServerIp = null;
										String authSessionId = null;
										InetAddress clientIp = getLocalAddress();
										String clientType = "SecSign App";
										IdProfile profile3 = idService.getIdProfile(secSignId, con);
										profile3.setFirstName(eidData.getFamilyNames()); // set first name to be the last name from the id card
										profile3.setLastName(eidData.getGivenNames()); // set last name to be the first name from the id card
										profile3.setIdentityVerified(Boolean.TRUE);
										idService.updateIdProfile (secSignId, remAddr, authServerIp, authSessionId, clientIp, clientType, profile3, false,
												false, null, con);
									}
								} else {
									throw new StatusException("Session "+serverSessionId+" has state "+eidSes.getState()+" but should be successful instead.", 14);
								}
							} else {
								throw new StatusException("Session "+serverSessionId+" is not of type EidServerSession but "+ses.getClass(), 14);
							}
						} else {
							throw new StatusException("Session "+serverSessionId+" does not exist.", 14);
						}	
					}
				}
			}
			// The response goes out only after every step above succeeded.
			writeResponse (resp);
		} // try
		catch (StatusException ae) {
			// Service statuses become app result codes: 1 to 20, 21 to 5, 29 to 103, 30 to 105, 31
			// to 106, 35 to 40, and anything else to -1.
			Logger.logError("Creating a new account failed due to: "+ae.getMessage());
			int errCode;
			switch (ae.getStatus()) {
			case 1:
				errCode = 20;
				break;
			case 21:
				errCode = 5;
				break;
			case 29:
				errCode = 103;
				break;
			case 30:
				errCode = 105;
				break;
			case 31:
				errCode = 106;
				break;
			case 35:
				errCode = 40;
				break;
			default:
				errCode = -1;
			}
			sendResultCode(errCode);
			// Rethrown so processMessage rolls back the whole registration.
			throw ae; // forward the exception for tracing
		} // try/catch
		// Only registrations that matched an onboarding session trigger the callback, after the
		// response is written and outside the try above.
		if(sess != null) {
			SecSignID secSignId = findSecSignId (msg.getUserId(), false, con);
			if(secSignId != null) {
				MobileDevice[] mobDovs =idService.listDevices(secSignId, (Long) null, con);
				String pushToken = "";
				if (mobDovs != null && mobDovs.length > 0) {
					// use the first one
					MobileDevice mobDov = mobDovs[0];
					// The first device's push token is base64-decoded and encoded again; with no
					// devices an empty string is sent.
					pushToken = Base64Codec.encode(Base64Codec.decode(mobDov.getPushToken().getValue()));
				}
				// The session's QR payload is sent as the user ID, and the session's server host
				// is used as the callback URL.
				sendRegistrationCallback(sess.getQrPayload(), sess.getServerHost(), pushToken);
			}
		}
	}


	/**
	 * Posts the user ID and device token as JSON to the callback URL on a new thread, so the
	 * mobile request does not wait for it. A null URL does nothing, and any error is only logged.
	 */
	private final void sendRegistrationCallback (final String userId, final String callbackUrl, final String pushToken) {
		if (callbackUrl != null) {
			// The thread works outside the request's database transaction and does not report back
			// to the app.
			Thread thread = new Thread() {
				@Override
				public void run() {
					setName("SecSignID-RegistrationCallback-" + ObjectIds.idOf(this));

					try {
						Map<String, String> params2 = new HashMap<>();
						params2.put("userId", userId);
						params2.put("deviceId", pushToken);
						
						// The JSON body holds the two keys userId and deviceId.
						String body = JsonFormatter.toJson(params2, false);
						byte[] bodyData = body.getBytes();
						Map<String, String> additionalHeaders = new HashMap<>();
						additionalHeaders.put("Accept", "application/json");

						// Up to 3 redirects and a 10-second timeout.
						int maxRedirects = 3;
						int timeoutTime = Integer.MAX_VALUE;
						int timeoutMillis = 10000;

						BlumBlumShubRandom rnd = AppContext.getRandom();
						TlsSessionCache cache = new TlsSessionCache(rnd);

						// TLS client authentication with the server's private key credentials is
						// used only when the server options ask for it.
						boolean tlsAuthAsClient = MobileRequestHandler.getAppContext().getServerOptions()
								.isTlsAuthAsClient();
						if (tlsAuthAsClient) {

							cache.setHandler(new PrivateKeyCredentials(
									MobileRequestHandler.getAppContext(),
									MobileRequestHandler.getAppContext().getServerOptions()));
						}

						Logger.logVerbose("Calling SecSign ID Registration Callback with URL "+callbackUrl+" and request body "+body+" and " + (tlsAuthAsClient ? "" : "no ") + "TLS client authentication");


						HttpRequest2 hr = new HttpRequest2(callbackUrl, "POST",
								cache, maxRedirects, timeoutTime, null,
								true,	timeoutMillis, additionalHeaders, bodyData,
								"application/json", false);

						hr.send();

						HttpResponse res = hr.readResponse(false);

						int responseCode = hr.getResponseCode();
						// Only HTTP 200 counts as success; any other code is logged together with
						// the response body.
						if(responseCode == 200) { // HTTP_OK
							Logger.logVerbose("Successfully called registration callback");
						} else {
								Logger.logError("Registration Callback returned error code "
										+ responseCode + " with Result: "+ new String(res.getBody(), StandardCharsets.UTF_8));
						}

				} catch (Exception e) {
					Logger.logException(e, "There was an error calling the registration callback");
				}
				}
			};
		thread.start();
		}
	}

	/**
	 * Fires only for sessions with exactly four attributes, where attribute 0 is the transaction
	 * ID key and attribute 2 the callback URL key. The POST carries no body, runs on its own
	 * thread and only logs errors. The session methods call it after the result code is sent,
	 * whatever the outcome.
	 */
	private final void sendAuthCallback (final AuthSession2 callbackSession) {
		if (callbackSession != null && callbackSession.getAttributes() != null && callbackSession.getAttributes().size() == 4 && callbackSession.getAttributes().get(0).equals("welroren.secsignid.rest.hpp.v1.Transaction.TransactionId") && callbackSession.getAttributes().get(2).equals("welroren.secsignid.rest.hpp.v1.Transaction.CallbackURL")) {
			Thread thread = new Thread() {
				@Override
				public void run() {
					setName("SecSignID-AuthenticationCallback-" + ObjectIds.idOf(this));

					// The attributes are read as key and value pairs, so the URL is the value at
					// index 3 after the key at index 2.
					String callbackUrl = callbackSession.getAttributes().get(3);
					if (callbackUrl != null) {
						try {

							Map<String, String> additionalHeaders = new HashMap<>();
							additionalHeaders.put("Accept", "application/json");

							int maxRedirects = 3;
							int timeoutTime = Integer.MAX_VALUE;
							int timeoutMillis = 10000;

							BlumBlumShubRandom rnd = AppContext.getRandom();
							TlsSessionCache cache = new TlsSessionCache(rnd);

							boolean tlsAuthAsClient = MobileRequestHandler.getAppContext().getServerOptions()
									.isTlsAuthAsClient();
							if (tlsAuthAsClient) {

								cache.setHandler(new PrivateKeyCredentials(
										MobileRequestHandler.getAppContext(),
										MobileRequestHandler.getAppContext().getServerOptions()));
							}

							Logger.logVerbose("Calling SecSign ID Authentication Callback with URL "+callbackUrl+" and " + (tlsAuthAsClient ? "" : "no ") + "TLS client authentication");


							// Same request settings as the registration callback, but the body is
							// null.
							HttpRequest2 hr = new HttpRequest2(callbackUrl, "POST",
									cache, maxRedirects, timeoutTime, null,
									true,	timeoutMillis, additionalHeaders, null,
									"application/json", false);

							hr.send();

							HttpResponse res = hr.readResponse(false);

							int responseCode = hr.getResponseCode();
							if(responseCode == 200) { // HTTP_OK
								Logger.logVerbose("Successfully called authentication callback");
							} else {
								Logger.logError("Authentication Callback returned error code "
										+ responseCode + " with Result: "+ new String(res.getBody(), StandardCharsets.UTF_8));
							}

						} catch (Exception e) {
							Logger.logException(e, "There was an error calling the authentication callback");
						}
					} else {
						Logger.logVerbose("AuthSession has no callbackUrl set, wont call the authentication callback");
					}
				}
			};
			thread.start();
		}
	}

	/**
	 * Sends the pending authentication session of the authenticated SecSign ID to the app.
	 *
	 * @param msg
	 *            the request containing the language of the app
	 * @param con
	 *            the current database connection
	 * @throws StatusException
	 */
	private final void getPendingSession(SeltaToParamsOne msg, Connection con)
			throws StatusException {

		// Finds the newest authentication session of the authenticated identity and, if it is
		// waiting, sends it with its pass icons, texts and a fresh device auth token.
		if (currentSecSignId != null) {
			AuthSessionResult sessionResult = idService.getSessionForSecSignId(currentSecSignId.getUserName(), orgId, con);

			AuthSession2 latestAuthSession = sessionResult.getSession();


			// A service error is answered with a SessionStatusTag that carries the service's error
			// status.
			if (sessionResult.isError()){
				SessionStatusTag resp = new SessionStatusTag();
				resp.setStatusCode(sessionResult.getErrorStatus());
				writeResponse(resp);
			} else {
				if (latestAuthSession != null) {
					Logger.logVerbose("State of session "+latestAuthSession.getSessionName()+" is "+ MessageNames.getSessionStateName(latestAuthSession.getState()));
					// check the session state
					boolean sessionFound = false;
					// The state check runs under the per-organization session lock that other
					// handlers also take through idService.sessionLocks.
					synchronized (idService.sessionLocks.forOrg(orgId)) {
						if (latestAuthSession.isStateIn(1,7) ||
								latestAuthSession.getState() == 7 ) {
							sessionFound = true;

						}
					} // synchronized
					// Sessions outside states 1 and 7 are answered with 22 in the else branch.
					if (sessionFound) {
						try {
							PassIconSessionParams pip = new PassIconSessionParams(0,latestAuthSession);

							pip.setPassIconPngData(latestAuthSession.getPassIcons());

							// the other icons are chosen by rotating from the session's icon
							int startAt = (latestAuthSession.getStateNum() + 1) % AuthSession2.getIconCount();
							pip.setOtherIcon1PngData(AuthSession2.getIcon(startAt));
							startAt = (startAt + 1) % AuthSession2.getIconCount();
							pip.setOtherIcon2PngData(AuthSession2.getIcon(startAt));
							startAt = (startAt + 1) % AuthSession2.getIconCount();
							pip.setOtherIcon3PngData(AuthSession2.getIcon(startAt));

							// A null service name or address is sent as an empty string.
							pip.setServiceName((latestAuthSession.getServiceName() == null) ? "" : latestAuthSession.getServiceName());
							pip.setServiceAddress((latestAuthSession.getServiceAddress() == null) ? "" : latestAuthSession.getServiceAddress());
							pip.setTransactionMetaInfo(latestAuthSession.getTransactionMetaInfo());

							// localized texts for the app's language override the defaults
							LocalizedStrings i18nTexts = latestAuthSession.getLocalized();
							// Localized texts in the app's language override the defaults: the
							// message, else the title, becomes the description, and options
							// replace the transaction meta info.
							if(i18nTexts != null){
								// get language ID from request
								int language = LanguageDao.codeToId(msg.getLanguage());

								// use the message or else the title as description
								if (i18nTexts.getMessage(language) != null) {
									pip.setDescription(i18nTexts.getMessage(language));
								} else if (i18nTexts.getTitle(language) != null) {
									pip.setDescription(i18nTexts.getTitle(language));
								}

								if (i18nTexts.getOptions(language) != null) {
									pip.setTransactionMetaInfo(i18nTexts.getOptions(language));
								}
								// The summary replaces the service address whenever localized
								// texts exist, even when the summary is null.
								pip.setServiceAddress(i18nTexts.getSummary());
							} // if


							// generate an authToken to authenticate further requests of the app
							MobileDevice mobDev = idService.getMobileDevice(currentSecSignId, currentDeviceIndex.longValue(),con);
							byte[] authToken = new byte[32];
							AppContext.getRandom().nextBytes(authToken);
							idService.setDeviceKey(mobDev, authToken, con);
							pip.setAuthToken(authToken);

							writeResponse(pip);
						} catch (IOException e) {
							sendResultCode(-1);
							Logger.logVerbose("Could not load pass icon data.");
						} // try/catch
					} else {
						// session expired or denied
						sendResultCode(22);
						Logger.logVerbose("No session pending for SecSign ID '"+currentSecSignId.getUserName()+"'.");
					}
				} else {
					sendResultCode(22);
					Logger.logVerbose("No session pending for SecSign ID '"+currentSecSignId.getUserName()+"'.");
				}
			}
		} else {
			// Without an identity from a challenge response the answer is 21.
			sendResultCode(21);
			Logger.logVerbose("No SecSign ID '"+currentSecSignId.getUserName()+"' found.");
		}
	} // getPendingSession


	/**
	 * Authenticates a session with the device auth token instead of a challenge response. The
	 * identity and device come from the message, and the session's user name is compared
	 * case-insensitively. On success the device's OS version, app build and language are updated;
	 * the result code is sent and the authentication callback is triggered.
	 */
	private final void authenticateSessionNoCr(DeviceAuthToken msg, Connection con) throws StatusException {
		int resultCode;
		try {
			long sessionId = msg.getSessionId();

			// first. get the session
			AuthSession2 authSession = idService.getAuthSession(sessionId, orgId);
			
			// A null session or token becomes a StatusException with status 10, answered with -1
			// by the catch below.
			if ((authSession == null) || (msg.getAuthToken() == null)) {
				throw new StatusException("AuthSession or AuthToken is null",10);
			}
			
			//find the SecSignID so we can verify the auth token
			SecSignID sessionIdentity = findSecSignId (msg.getUserId(), true, con);
			
			// get the mobile device (or throw SecException)
			MobileDevice mobDev = idService.getMobileDevice(sessionIdentity, msg.getDeviceIndex(), con);
			
			// Either check failing answers 34.
			if (authSession.getUserName().equalsIgnoreCase(msg.getUserId()) && AccountService.isAuthTokenValid(mobDev, msg.getAuthToken())) {
				
				InetAddress remIp = getRemoteAddress();

				Logger.logInfo("Authenticating session " + sessionId + " for " + authSession.getUserName() + "'. Mobile device address " + remIp.getHostAddress() +".");
				
				// The service returns true when the session moved to authenticated; false leads to
				// a code derived from the session state.
				if (idService.authenticateSession(sessionId, remIp, sessionIdentity, mobDev, con)) { // true if authentication succeeded
					resultCode = 0;
					String osv = msg.getDeviceInfo(); // get device info
					if (osv != null) {
						// let's keep MobileDevices up to date with OS versions
						MobileDeviceDao dao = new MobileDeviceDao(getAppContext(), null);
						// The where object selects the device by ID; the set object carries the OS
						// version and, when known, the build number and language.
						MobileDevice where = new MobileDevice();
						where.setId(mobDev.getId());
						MobileDevice set = new MobileDevice();
						set.setOsVersion(osv);
						// The build number is stored only when positive, and the language only
						// when codeToId returns a value above 0.
						if (msg.getAppBuildNumber() > 0L)
							set.setAppBuild(Long.valueOf(msg.getAppBuildNumber()));
						// set the language id if the app has sent a known language
						int langId = LanguageDao.codeToId(msg.getLanguage());
						if (langId > 0)
							set.setLanguageId(Long.valueOf(langId));
						try {
							dao.updateDevice(set,where,con);
						}
						catch (Exception ae) {
							throw new StatusException("Data base error when storing the os version for the SecSign ID with the name '"+mobDev.getSecSignId().getUserName()+"': "+ae.getMessage(), 10, ae);
						}
					}
				} else {
					// failed - send session status
					Logger.logVerbose("Could not authenticate the auth session");
					// sessionStatusCode turns the session state into a non-zero result; for
					// example state 5 gives 32.
					resultCode = sessionStatusCode(authSession);
				}
			} else {
				// authentication failed
				resultCode = 34;
			}

			// send the result code
			sendResultCode(resultCode);
			Logger.logVerbose("Session authentication result code = "+ResultResponse.describeResultCode(resultCode)+"("+resultCode+")");

			// The callback follows the result code, for success and failure alike.
			sendAuthCallback(authSession);

		}
		catch (StatusException ae) {
			// send an error response
			Logger.logError("Could not authenticate session, due to: "+ae.getMessage());
			// Status 5 is answered as 30 and every other status as -1; the exception is rethrown
			// so processMessage rolls back.
			int remAttempts = -1;
			if (ae.getStatus() == 5) {
				remAttempts = 30;
			}
			sendResultCode(remAttempts);
			throw ae;
		}
	}

	/**
	 * Validate the message: find the related session and validate it, check
	 * authentication, and if all went right, set the session to authenticated.
	 * If some of the steps failed, handle authentication failure.
	 * 
	 * @param msg
	 *            the message containing the session authentication request
	 * @param con
	 *            the current database connection
	 * @throws StatusException
	 */
	private final void authenticateSession(SessionDetails msg, Connection con)
			throws StatusException {
		// Authenticates a session for the identity verified by challenge response, using
		// currentSecSignId and currentDeviceIndex. Unlike the token variant, the user name must
		// match exactly, case included. A missing session answers 30.
		int resultCode;

		try {
			long sessionId = msg.getSessionId();

			// first. get the session
			AuthSession2 authSession = idService.getAuthSession(sessionId, orgId);

			// sessionStatusCode(null) gives 30; sendAuthCallback then receives null and does
			// nothing.
			if (authSession == null) {
				resultCode = sessionStatusCode(authSession);
			} else if (authSession.getUserName().equals(
					currentSecSignId.getUserName())) {

				InetAddress remIp = getRemoteAddress();

				Logger.logInfo("Authenticating session " + sessionId + " for " + authSession.getUserName() + "'. Mobile device address " + remIp.getHostAddress() +".");
				// get the mobile device (or throw SecException)
				MobileDevice mobDev = idService.getMobileDevice(currentSecSignId, currentDeviceIndex.longValue(), con);

				// The device is the one from the challenge context, not one named in this message.
				if (idService.authenticateSession(sessionId, remIp,
						currentSecSignId, mobDev, con)) { // true if authentication succeeded
						resultCode = 0;

						String osv = msg.getOsVersion(); // get device info
						if (osv != null) {
							// let's keep MobileDevices up to date with OS versions
							MobileDeviceDao dao = new MobileDeviceDao(getAppContext(), null);
							MobileDevice where = new MobileDevice();
							where.setId(mobDev.getId());
							MobileDevice set = new MobileDevice();
							set.setOsVersion(osv);
							if (msg.getAppBuildNumber() > 0L)
								set.setAppBuild(Long.valueOf(msg.getAppBuildNumber()));
							// set the language id if the app has sent a known language
							int langId = LanguageDao.codeToId(msg.getLanguage());
							if (langId > 0)
								set.setLanguageId(Long.valueOf(langId));
							try {
								dao.updateDevice(set,where,con);
							}
							catch (Exception ae) {
								throw new StatusException("Data base error when storing the os version for the SecSign ID with the name '"+mobDev.getSecSignId().getUserName()+"': "+ae.getMessage(), 10, ae);
							}
						}
				} else {
					// failed - send session status
					Logger.logVerbose("Could not authenticate the auth session");
					// For example a session in state 6 answers 33.
					resultCode = sessionStatusCode(authSession);
				}

			} else {
				// the session belongs to another SecSign ID
				resultCode = 34;
			}

			// send the result code
			sendResultCode(resultCode);
			Logger.logVerbose("Session authentication result code = "+ResultResponse.describeResultCode(resultCode)+"("+resultCode+")");

			// Called after the result code, as in the token variant.
			sendAuthCallback(authSession);

		}
		catch (StatusException ae) {
			// send an error response
			Logger.logError("Could not authenticate session, due to: "+ae.getMessage());
			int remAttempts = -1;
			if (ae.getStatus() == 5) {
				remAttempts = 30;
			}
			sendResultCode(remAttempts);
			throw ae;
		}
	}


	/**
	 * Token-based denial of a session: a valid device auth token and a case-insensitive user name
	 * match are required, and only a result code is sent back.
	 */
	private final void denySessionNoCr(SessionAuthRequest msg, Connection con) throws StatusException {
		// the protocol specification requires ONLY a result response
		InetAddress remIp = getRemoteAddress();
		Logger.logVerbose("Mobile device with address " + remIp.getHostAddress() + " denied a session.");
		int resultCode;
		try {
			long sessionId = msg.getSessionId();
			// first, get the session
			AuthSession2 authSession = idService.getAuthSession(sessionId, orgId);
			
			// A null session or token becomes status 10 and is answered with -1.
			if ((authSession == null) || (msg.getAuthToken() == null)) {
				throw new StatusException("AuthSession or AuthToken is null",10);
			}

			SecSignID sessionIdentity = findSecSignId (msg.getUserId(), true, con);

			// get the mobile device (or throw SecException)
			MobileDevice mobDev = idService.getMobileDevice(sessionIdentity, msg.getDeviceIndex(), con);
			// A failed token or owner check answers 34 without changing the session.
			if (authSession.getUserName().equalsIgnoreCase(msg.getUserId()) && AccountService.isAuthTokenValid(mobDev, msg.getAuthToken())) {

				Logger.logInfo("Denying session " + sessionId + " for " + authSession.getUserName() + "'.");
				// False from the service means the session could not be denied in its current
				// state.
				if (idService.denySession(sessionId, sessionIdentity, mobDev, remIp, con)) {
					// was authentication successfully denied?
					resultCode = 0;
				} else {
					// failed - send session status
					Logger.logVerbose("Could not deny the auth session");
					resultCode = sessionStatusCode(authSession);
				}
			} else {
				// the auth token or the session owner does not match
				resultCode = 34;
			}

			// send the result code
			sendResultCode(resultCode);
			Logger.logVerbose("Session denial result code = "+ResultResponse.describeResultCode(resultCode)+"("+resultCode+")");

			sendAuthCallback(authSession);

		} catch (StatusException ae) {
			// send an error response
			Logger.logError("Could not deny session, due to: "
					+ ae.getMessage());
			int remAttempts = -1;
			if (ae.getStatus() == 5) {
				remAttempts = 30;
			}
			sendResultCode(remAttempts);
			throw ae;
		}
	}
	/**
	 * Reject the session; the server connection has been already authenticated.
	 * 
	 * @param msg
	 *            the authentication session to be denied
	 * @param con
	 *            the current database connection
	 * @throws StatusException
	 */
	private final void denySession(SessionIdRequest msg, Connection con)
			throws StatusException {

		// the protocol specification requires ONLY a result response
		InetAddress remIp = getRemoteAddress();
		// Denies a session for the identity verified by challenge response; the user name must
		// match exactly, and a missing session answers 30.
		Logger.logVerbose("Mobile device with address " + remIp.getHostAddress() + " denied a session.");
		int resultCode;
		try {
			long sessionId = msg.getSessionId();
			// first, get the session
			AuthSession2 authSession = idService.getAuthSession(sessionId, orgId);

			// The same checks as authenticateSession, ending in denySession instead.
			if (authSession == null) {
				resultCode = sessionStatusCode(authSession);
			} else if (authSession.getUserName().equals(
					currentSecSignId.getUserName())) {
				Logger.logInfo("Denying session " + sessionId + " for " + authSession.getUserName() + "'.");
				// get the mobile device (or throw SecException)
				MobileDevice mobDev = idService.getMobileDevice(currentSecSignId, currentDeviceIndex.longValue(), con);
				// The device comes from the challenge context.
				if (idService.denySession(sessionId, currentSecSignId, mobDev,
						remIp, con)) {
					// was authentication successfully denied?
					resultCode = 0;
						} else {
					// failed - send session status
					Logger.logVerbose("Could not deny the auth session");
					resultCode = sessionStatusCode(authSession);
								}
			} else {
				// the session belongs to another SecSign ID
				resultCode = 34;
							}

			// send the result code
			sendResultCode(resultCode);
			Logger.logVerbose("Session denial result code = "+ResultResponse.describeResultCode(resultCode)+"("+resultCode+")");

			// The callback is tried even when the session is null; sendAuthCallback ignores null.
			sendAuthCallback(authSession);

		} catch (StatusException ae) {
			// send an error response
			Logger.logError("Could not deny session, due to: "
					+ ae.getMessage());
			int remAttempts = -1;
			if (ae.getStatus() == 5) {
				remAttempts = 30;
			}
			sendResultCode(remAttempts);
			throw ae;
				}
				}

	/**
	 * Return the appropriate non-zero result code based on the session status
	 * code.
	 * 
	 * @param session
	 *            authentication session, or null if the session was not found
	 *            in the database
	 * @return a non-zero ResultResponse code indicating the error cause
	 */
	private static int sessionStatusCode(AuthSession2 session) {
		// Maps a session that could not be used to a non-zero result: null gives 30, states 2 and
		// 3 give 31, state 5 gives 32, state 6 gives 33, and any other state, for example 4, gives
		// 36.
		if (session == null) {
			return 30;
		}
		// State 1, a waiting session, also falls to 36 here, since this is only called after an
		// operation failed.
		switch (session.getState()) {
			case 2:
			case 3:
				return 31;
			case 5:
				return 32;
			case 6:
				return 33;
			default:
				return 36;
		}
	} // statusCode
	/**
	 * Sends first name, last name, email and department from the stored profile of the identity
	 * verified by challenge; no profile answers -1 and no identity answers 21.
	 */
	private final void getAccountInfo(Connection con) throws StatusException {
		if(currentSecSignId != null){
			UserDataResponse resp = new UserDataResponse(0);
			IdProfile profile = idService.getIdProfile(currentSecSignId,con);
			
			if(profile == null){
				Logger.logError("Could not get account/profile information.");
				sendResultCode (-1); // send failure response
			} else {
				Integer fieldCount = 1000;
				resp.setUserData(new UserData(
						fieldCount,
						profile.getFirstName(),
						profile.getLastName(),
						profile.getEmailAddress(),
						profile.getDepartment()
				));
				writeResponse(resp);
			}
		}else{
			sendResultCode (21); // send failure response
		}
	}
	/**
	 * Replaces the profile's names, email and department with the app's values and stores the raw
	 * user data bytes as well; result 0 on success, -1 and a rethrow on failure.
	 */
	private final void saveAccountInfo(UserDataMessage msg, Connection con) throws StatusException {
		InetAddress remAddr = getRemoteAddress();
		Logger.logVerbose("Change personal data of a SecSign ID. Mobile device address " + remAddr.getHostAddress() +".");
		if(currentSecSignId != null){
			try{
				InetAddress authServerIp = null;
				String authSessionId = null;
				InetAddress clientIp = getLocalAddress();
				UserData ud = msg.getUserData();
		
				IdProfile profile = new IdProfile();
				profile.setFirstName(ud.getFirstName());
				profile.setLastName(ud.getLastName());
				profile.setEmailAddress(ud.getEmailAddress());
				profile.setDepartment(ud.getDepartment());
				// The raw bytes are passed alongside the four profile fields to updateIdProfile.
				byte[] userData = ud.getUserDataBytes();
				idService.updateIdProfile(currentSecSignId, remAddr,
										  authServerIp, authSessionId, clientIp,
										  "SecSign App", profile, false,
										  false, userData, con);
				sendResultCode (0);
			} catch(StatusException ae){
				Logger.logVerbose("Could not update the personal information of the SecSign ID: "+ae.getMessage());
				sendResultCode (-1); // send failure response
				throw ae;
			} // try/catch
	
		}else{
			// user does not match
			sendResultCode (21); // send failure response
		}
	}
	/**
	 * Stores a new device key after a verified challenge response; code 22 reaches here even for a
	 * locked identity. The new key must sign its own SHA-256 hash to prove possession, the
	 * key-exchange limit is checked again, and success may unlock the identity and resets all
	 * failure counters.
	 */
	private final void saveNewPublicKey(KeyRegistrationRequest msg, Connection con) throws StatusException {
		InetAddress remAddr = getRemoteAddress();
		Logger.logVerbose("Change the public key of a SecSign ID. Mobile device address " + remAddr.getHostAddress() +".");
		if(currentSecSignId != null){
			int keyId = msg.getNewKeyId();
			byte[] publicKey = msg.getPublicKey();
			byte[] signedData = msg.getSignedPublicKey();
			byte[] deviceIdHash = msg.getDeviceIdHash();
			byte[] apnsToken = msg.getDeviceToken();
			long deviceIndex = msg.getDeviceIndex();
			
			byte[] modulus = null, publicExponent = null;
			// A missing key answers 5, the same code as a bad signature.
			if(publicKey == null){
				Logger.logError("The public key is null.");
				sendResultCode (5); // send failure response
				return;
			}
			
			// an RSA key (type 1) is ASN.1 encoded and gets unwrapped into modulus and exponent
			if (msg.getPublicKeyType() == 1L) {
				// The sequence holds the modulus at index 0 and the exponent at index 1; decoding
				// errors answer 5.
				try {
					Asn1Sequence seq = (Asn1Sequence) Asn1Parser.parse(publicKey);
					AsnInteger modNumber = (AsnInteger)seq.getElement(0);
					AsnInteger expNumber = (AsnInteger)seq.getElement(1);
					
					modulus = modNumber.getBigInteger().toByteArray();
					publicExponent = expNumber.getBigInteger().toByteArray();
				}
				catch (Exception ae) {
					Logger.logError("Could not decode public key of message: "+ae.getMessage());
					sendResultCode (5); // send failure response
					return;
				} // try/catch
			}			

			// validate the signature
			Sha256Digest dig = new Sha256Digest();
			dig.update(publicKey);
			byte[] digest = dig.digest();
			// && binds tighter than ||, so this is (type 1 and RSA valid) or (type 2 and ECC
			// valid); any other type is false.
			boolean correct = msg.getPublicKeyType() == 1L && verifyRsaSignature(signedData, digest, modulus, publicExponent)
					|| msg.getPublicKeyType() == 2L && verifyEccSignature(signedData, digest, publicKey);

			if(!correct){
				Logger.logError("Verification of public key signature failed.");
				sendResultCode(5);
			} else {
				Logger.logVerbose("Public key signature successfully verified.");
				try {
					MobileDevice device = idService.getMobileDevice(currentSecSignId, deviceIndex, con);
					PinTanAdmin pinTanAdmin = idService.getPinTanAdmin(orgId, 4, con);
					int limit4KeyExchange = pinTanAdmin.getPinLockLimitKeyE() != null ? pinTanAdmin.getPinLockLimitKeyE().intValue() : 5;
					
					// Rechecked because failures may have been counted between the challenge and
					// this step; the default limit is 5.
					if (device.getKeyChngAuthFails().intValue() < limit4KeyExchange) { 
						idService.storeDeviceKeys(device, remAddr, modulus, publicExponent, publicKey ,(int)msg.getPublicKeyType(), keyId, deviceIdHash, apnsToken, msg.getDeviceModel(), msg.getOsVersion(), msg.getRegistrationInfo(), con );
						// Status 2 is unlocked once the new key is stored.
						if (idService.getUserStatus(currentSecSignId, con)==2) {
							idService.unlockAccount(currentSecSignId, null, null, remAddr, null, con);
						}
						// reset all counters of failed attempts
						if (device.getConsecAuthFails().intValue() > 0 || device.getOverallAuthFails().intValue() > 0 || device.getKeyChngAuthFails().intValue() > 0) { 
							// Called only when at least one of the three counters is above zero.
							idService.resetAllAuthCounters(currentSecSignId, device, remAddr, con);
						}
						sendResultCode (0);
					} else {
						Logger.logError("Key exchange failed because of exceeded key exchange attempt:"+device.getKeyChngAuthFails() );
						// Code 10 with 0 attempts left, as handleFailedKeyExchange sends when it
						// locks.
						writeResponse(new RemainingAttemptsTag(10, 0));
					}
				} catch(StatusException ae){
					Logger.logException(ae, "Could not update the public key");
					sendResultCode (-1); // send failure response
					throw ae;
				} // try/catch
			}
		}else{
			// user does not match
			sendResultCode (21); // send failure response
		}
	}
	/**
	 * Process the LocaleAwareParams message: report the status of a SecSign ID and its mobile device.
	 * 
	 * @throws StatusException if the message could not be processed
	 */
	private final void getIdentityInfo(LocaleAwareParams msg, Connection con) throws StatusException {
		// Reports, without any authentication, whether an identity and its device are consistent
		// with the app's data: status 0 when consistent, 7 when the key ID differs and -1 when no
		// device is found; identities with user status 3 skip the device check.
		int status = 0;
		String userName = msg.getUserId();
		long devIdx = msg.getDeviceIndex();
		try {
			String serverName = idService.getServerName(orgId,con);
			SecSignID identity = findSecSignId(msg.getUserId(), true, con);
			// check if the requested identity is fully set up
			int userStatus = idService.getUserStatus(identity, con);
			// For user status 3 the device is not looked up and status stays 0.
			if (userStatus != 3) {
				// get the mobile device (or throw SecException)
				MobileDevice mobDev = idService.getMobileDevice(identity, devIdx, con);
				
				// check if the account is consistent with the info from the mobile device
				if (mobDev != null) {
					// check if current key ID is different
					if (mobDev.getPriorityCode().intValue() != msg.getKeyId()) {
						status = 7;
					}
				} else {
					status = -1;
				}
			}
			// The response also carries the user status, server name and server version.
			IdentityInfoMessage resp = new IdentityInfoMessage(userName, status, userStatus, serverName, VersionInfo.getVersion());
			AuthSession2 session = idService.findAuthSession(identity.getUserName(), orgId);
			
			// An expiry date is added only for a session in state 1.
			if(session != null && session.getState() == 1){
				resp.setExpirationDate(session.getExpiryTime()); // only set session expiration date when there's a running session
			}
			writeResponse(resp);
		}	catch (StatusException ae) {
			Logger.logException(ae,"Could not get information about the identity '"+userName+"'");
			int remAttempts = -1;
			if (ae.getStatus() == 2) {
				remAttempts = 21;
			}
			sendResultCode(remAttempts);
			throw ae;
		}
	}

	/**
	 * Process the DeviceInfoMessage message
	 *
	 * @throws StatusException if the message could not be processed
	 */
	private final void updateDeviceToken (DeviceInfoMessage msg, Connection con) throws StatusException{
		// Updates the push token on every device of this organization that has the given type and
		// device hash; no authentication is required, and the answer is always 0 unless an
		// exception occurs.
		InetAddress remAddr = getRemoteAddress();
		Logger.logVerbose("Updating push notification device token "+  HexUtil.toHex(msg.getDeviceToken()) + " on the devices with the device hash "+ HexUtil.toHex(msg.getDeviceIdHash()) +  ". Mobile device address " + remAddr.getHostAddress() +".");
		// The remote address is passed to the service alongside the hash and the new token.
		idService.updateDeviceToken(orgId,msg.getDeviceType(),msg.getDeviceIdHash(), msg.getDeviceToken(), remAddr, con);
		sendResultCode (0);
	}

	/**
	 * Process the DeviceChangeMessage message
	 *
	 * @throws StatusException if the message could not be processed
	 */
	private final void updateDeviceHash (DeviceChangeMessage msg, Connection con) throws StatusException {
		// Replaces the old device hash with the new one for the given identity string and device
		// index; no authentication is required.
		InetAddress remAddr = getRemoteAddress();
		Logger.logVerbose("Updating device hash to: "+  HexUtil.toHexString(msg.getNewDeviceHash()) + " on the device with the old device hash: "+ HexUtil.toHexString(msg.getOldDeviceHash()) +  " for SecSignID " + msg.getDeviceHashString() + " and deviceIndex " + msg.getDeviceIndex() + ". Mobile device address " + remAddr.getHostAddress() +".");
		idService.updateDeviceHash(msg.getDeviceHashString(),orgId,msg.getDeviceIndex(),msg.getOldDeviceHash(), msg.getNewDeviceHash(), con);
		sendResultCode (0);
	}

	/**
	 * Sends the server information to the app.
	 */
	private final void getServerInfo(Connection con) throws StatusException {
		// Sends the server name, protocol version 65536 (the lowest version processMessage
		// accepts), software version, optional logo and PIN/TAN admin settings.
		String serverName = idService.getServerName(orgId, con);
			
		// result response for VersionNumberParam
		ServerInfoResponse result = new ServerInfoResponse(serverName, 65536, VersionInfo.getVersion());

		// The logo can be null and is then left out.
		byte[] logo = idService.getServerLogo(orgId, con);
		if (logo != null) {
			result.getServerInfo().setServerImagePngData(logo);
		} // if
		try {
			// A failure to load the admin settings answers 303 instead of the server information.
			PinTanAdmin pinTanAdmin = idService.getPinTanAdmin(orgId, 4, con);
			result.getServerInfo().setPinTanAdmin(pinTanAdmin);
		}
		catch (Exception ex) {
			Logger.logError(ex);
			sendResultCode(303);
			return;
		}
		writeResponse(result);
	} // getServerInfo
	
	/**
	 * Process the UserIdentityMessage message: check the external password if needed
	 * and report whether the user name already exists.
	 * 
	 * @throws SQLException 
	 * @throws ParseException 
	 */
	private final void testUserId(UserIdentityMessage msg, Connection con) throws SQLException, CodedAuthException, StatusException, ParseException {
		// Checks before registration whether a user name can be taken: an external password is
		// verified first, then the name is tested for reservation and existence. The server
		// information is returned with the answer, and when eID is required an identification
		// session is started and its TC token URL is sent as the notice.
		String userName = msg.getUserId();
		String externalPwd = msg.getPassword();
		// perform the authentication against the external oauth server or LDAP server if necessary
		OAuthClient oAuthClient = idService.getOAuthClient();
		List<LdapConnector> extLdapConnectors = null;
		if (getAppContext().getConfig().isLdapEnabled()) {
			extLdapConnectors = new LdapDirService(getAppContext(), null).getConnectorsForUseCase(1, orgId, con);
		}
		// With an OAuth client, a matching onboarding password is enough; the OAuth server is
		// asked only when no onboarding session exists.
		if (null != oAuthClient) {
			Logger.logVerbose("Testing password of UserID '" + userName + "' for TempPasswordAppOnboarding/OAuthConnector flow.");
			if (externalPwd == null) { // no password supplied, fail
				Logger.logError("The user's temporary on boarding password or external OAuth restore password is required to create a SecSign ID for him.");
				sendResultCode(301); // send failure response
				return;
			}
			// A wrong password for the first onboarding session answers 300 without trying the
			// OAuth server.
			List<?> sessions = getAppContext().getSessionManager().findSessions(userName, 12, orgId, QrOnboardingSession.class);
			boolean isPin = true;
			QrOnboardingSession sess = null;
			if (!sessions.isEmpty() ) {
				Logger.logVerbose("Found "+sessions.size()+" Sessions for userID " + userName);
				for (Object currentSession : sessions) {
					sess = (QrOnboardingSession) currentSession;
					Logger.logVerbose("Found an Temp Pass onboarding session for SecSignID " + sess.getSessionName());
					if (!externalPwd.equals(sess.getPassword())) {
						Logger.logWarning("User's temporary on boarding password is not correct.");
						sendResultCode(300);
						return;
					}  else {
						Logger.logTrace("User's temporary on boarding password is correct.");
						isPin = false;
						break;
					}
				}
			}
			// Without an onboarding session the password is checked by fetching the user's email
			// at the OAuth server; any error answers 300.
			if (isPin || sess == null) {
				Logger.logTrace("Did not find an onboarding server session of a user with the username '"+userName+"' during onboarding. Will check external OAuth server instead.");
				try {
					oAuthClient.fetchUserEmail(userName, externalPwd);
					Logger.logTrace("User's external OAuth password is correct.");
				}
				catch (Exception e) {
					Logger.logWarning("Validation of the user's external OAuth password to create a SecSign ID failed: " + e.getMessage());
					Logger.logError(e);
					sendResultCode(300); // send failure response
					return;
				}
			}
		} else if (null != extLdapConnectors) {
			Logger.logVerbose("Testing password of UserID '" + userName + "' for LDAPConnector flow.");
			if (extLdapConnectors.size() != 1) {
				Logger.logError("Found " + extLdapConnectors.size()
						+ " LDAP connectors for the use case SecSign ID creation to check if a SecSign ID exists. Only one is supported.");
				sendResultCode(-1); // send failure response
				return;
			}
			LdapConnector extLdapConnector = extLdapConnectors.get(0);
			
			// Unlike the OAuth branch, a missing LDAP password throws status 32 here instead of
			// answering 301.
			if (externalPwd == null) {
				throw new StatusException("The user's LDAP password is required to create a SecSign ID for him.", 32);
			} // if
			try {
				extLdapConnector.authenticateUser(userName, externalPwd);
				Logger.logTrace("User's external LDAP password is correct.");
			} catch (CodedAuthException ae) {
				Logger.logException(ae, "Validation of the user's LDAP password to create a SecSign ID failed.");
				sendResultCode(300); // send failure response
				return;
			} // try/catch
			
			
			// Same group rule as in createAccount: any one listed group is enough, and a failed
			// lookup counts as not a member.
			if (new LdapUseCaseService (getAppContext(), null).isSuitableForUseCase(extLdapConnector.getExtLdapDirId(), 6, con)) {
				String[] requiredGroups = extLdapConnector.getLdapUserAttributes();
				if (requiredGroups != null) {
					Logger.logVerbose("Will only create the SecSign ID if the user is member of one of the groups '"+Arrays.toString(requiredGroups)+"' at the LDAP server '"+extLdapConnector.getLdapUrl()+"'.");
					boolean memberOfGroup = false;
					for (String requiredGroup : requiredGroups){
						try {
							memberOfGroup = extLdapConnector.isMemberOfGroup(userName, null, requiredGroup);
							
							if (memberOfGroup) {
								Logger.logVerbose("The SecSign ID '"+userName+"' is member of group '"+requiredGroup+"' at the LDAP server '"+extLdapConnector.getLdapUrl()+"'.");
								break;
							}
						} catch (Exception e) {
							Logger.logException(e, "Could not check if the user is member of the group '"+requiredGroup+"' at the LDAP server '"+extLdapConnector.getLdapUrl()+"': "+e.getMessage());
						}
					}
					if (!memberOfGroup) {
						Logger.logError("Will not create a SecSign ID for the LDAP user '"+userName+"' since the user is not member of one of the required groups '"+Arrays.toString(requiredGroups)+"' at the LDAP server '"+extLdapConnector.getLdapUrl()+"'.");
						sendResultCode(304); // send failure response
						return;
					}
				}
			}
		} else if (externalPwd != null) {
			Logger.logError("The user's external OAuth password has been given although the SecSign ID server is not configured to use an external OAuth or LDAP server.");
			sendResultCode (302);
			return;
		}
		// any of these conditions result in accessDenied
		boolean accessDenied;
		// A reserved or unacceptable name, reported by checkUsername throwing, sets accessDenied.
		try {
			// username reserved
			idService.checkUsername(userName, orgId, con);
			accessDenied = false;
		}
		catch (Exception e) {
			Logger.logWarning("The chosen username is not acceptable: "+e.getMessage());
			accessDenied = true;
		}
		// active accounts and corrupt accounts
		SecSignID db = findSecSignId (userName, false, con);
		// An existing identity also sets it; the flag is sent to the app as "exists".
		accessDenied |= (db != null);
		String serverName = idService.getServerName(orgId, con);
		int protocolVersion = 65536;
		String version = VersionInfo.getVersion();
		// get the server logo image from the database (may be null for uninitialized server)
		byte[] logo = idService.getServerLogo(orgId, con);
		
		Logger.logVerbose("Username '"+ userName +"' "+((accessDenied)? "exists" : "doesn't exist"));
		
		// The response repeats the server information that getServerInfo sends.
		UserExistsResponse resp = new UserExistsResponse(accessDenied, serverName, protocolVersion, version);
		if (logo != null) {
			resp.getServerInfo().setServerImagePngData(logo);
		} // if
		try {
			PinTanAdmin pinTanAdmin = idService.getPinTanAdmin(orgId, 4, con);
			resp.getServerInfo().setPinTanAdmin(pinTanAdmin);
		}
		catch (Exception ex) {
			Logger.logError(ex);
			sendResultCode(303);
			return;
		}
		// For an unknown name db is null, so only the server option decides.
		final boolean requireEidIdent = isEidRequired(db, con);
		if (requireEidIdent) {
			Logger.logInfo("An eID identification is required for this user");
			if (webRequest == null) {
				Logger.logError("Can't request eID ident during SecSign ID registration because the webserver request is null.");
				sendResultCode(-1); // send failure response
				return;
			}
			// The identification session asks for first and last name, which createAccount later
			// copies into the profile.
			AuthRequestParams params = new AuthRequestParams()
			.requestFirstName(true).requestLastName(true);
			try {
				// The app returns this URL in its registration message, where createAccount reads
				// the session ID from the eidSessionId or state parameter.
				String url = EidResource.buildTcTokenUrl(EidResource.startIdentificationSession(webRequest, userName, params, "/", null, con), orgId, con);
				Logger.logInfo("Sending eID TC Token URL "+url+" to mobile app to request an identification by the user");
				resp.setNotice( url );
			} catch (ErrorCodeException e) {
				Logger.logException(e,"Can't create eID ident server session during SecSign ID registration");
				sendResultCode(-1); // send failure response
				return;
			}
		}
				
		writeResponse(resp);
	}

	/**
	 * Starts from the server option and turns it off for an existing identity whose profile is
	 * already marked identity-verified.
	 */
	private final boolean isEidRequired (SecSignID db, Connection con) throws StatusException {
		boolean requireEidIdent = AppContext.getInstance().getServerOptions().isMobileRequireEidIdentInSecSignApp();
		if (db != null) {
			Boolean idIdentVerif = idService.getIdProfile(db, con).getIdentityVerified();
			// The null check guards the unboxing of the Boolean.
			if (idIdentVerif != null && idIdentVerif == true){ 
				// dont ident if already done
				requireEidIdent = false;
				Logger.logInfo("An eID identification is required for this user but it is already marked as identified in the IDProfile so this step is skipped.");
			}
		}
		return requireEidIdent;
	}
	
	/**
	 * The private key has already been verified by the challenge response.
	 */
	private final void verifyPrivateKey() {
		// Reached only through handleAuthenticatedMessage, so the verified challenge response
		// already proved the private key.
		sendResultCode(0);
	}

	/**
	 * Prepare the RSA key and perform the signature test.
	 * 
	 * @param signature
	 *            the signature to be tested
	 * @param hash
	 *            the message digest
	 * @param modulus
	 *            the public key
	 * @param exponent
	 *            the other part of the public key
	 * @return true if the signature is correct
	 */
	protected static boolean verifyRsaSignature(byte[] signature,
			byte[] hash, byte[] modulus, byte[] exponent) {
		// Checks a raw RSA signature: the signature is raised to the exponent modulo the modulus
		// (all as unsigned big-endian numbers), PKCS#1 padding is removed and the result must
		// equal the hash.
		BigInteger mod = new BigInteger(1, modulus);
		BigInteger exp = new BigInteger(1, exponent);
		
		// perform the RSA test
		byte[] clearBA = new BigInteger(1, signature).modPow(exp, mod).toByteArray();
		
		// Keys under 1024 bits are refused; for example a 1023-bit modulus returns false.
		if (mod.bitLength() < 1024) {
			Logger.logError("Signature not accepted because the modulus length of the key is only "+mod.bitLength()+" bits.");
			return false;
		} // if

		// verify the hash signed by the private key
		byte[] unpadded;
		try {
			// When the first unpadding returns more than 32 bytes, the block is unpadded again
			// with the second argument true before the comparison.
			unpadded = RsaPadding.unpadPkcs1Hash(clearBA,false,null);
			if (unpadded != null && unpadded.length > 32) {
				unpadded = RsaPadding.unpadPkcs1Hash(clearBA,true,null);
			}
		}
		catch (ParseException ex) {
			// A padding error returns false; the log shows both the decrypted block and the
			// expected hash.
			Logger.logWarning("Padding check of signed challenge failed: "
					+ ex.getMessage()
					+ ". User may have entered a wrong PIN. Decrypted challenge = "
					+ HexUtil.toHexString(clearBA) + ". Challenge that should have been signed = "
					+ HexUtil.toHexString(hash));
			return false;
		}
		// Only a byte-for-byte match with the hash counts.
		if (!Arrays.equals(hash, unpadded)) {
			Logger.logError("Comparison of signed challenge failed: "+HexUtil.toHexString(hash)+" != "+HexUtil.toHexString(unpadded));
			return false;
		}else{
			return true; // the hash values matched
		}
	}

	
	/**
	 * Verify the signature of challenge using the ECC SecP256r1. The signature
	 * can be verified using the public key.
	 * 
	 */
	protected static boolean verifyEccSignature(byte[] signature,
			byte[] hash, byte[] eccPublicKey) {

		
		// Checks an ECDSA signature over the hash with the stored public key on the named curve.
		try {
			// The keys of the mobile devices are on curve secp256r1.
			EcKeyParams secp256r1 = EcKeyParams.create(new Asn1ObjectId("1.2.840.10045.3.1.7"));
			EcSignatureVerifier eccVerifier = new EcSignatureVerifier (secp256r1);
			
			// The public key is wrapped in an EcContentSigner, which the verifier uses as the key
			// holder.
			EcContentSigner ecdsa = new EcContentSigner ( secp256r1, eccPublicKey);

			// The signature must be a DER sequence; a ParseException returns false, and other
			// exceptions pass to the caller.
			return eccVerifier.verify ((Asn1Sequence) Asn1Parser.parse(signature),hash, ecdsa);			
		}
		catch (ParseException ex) {
			Logger.logWarning("Parsing of signed ECC SecP256r1 challenge failed: "+ ex.getMessage()+ ". Signed Data = " + HexUtil.toHexString(signature) + ". Original Data = " + HexUtil.toHexString(hash) + ". ECC Pub Key = "+HexUtil.toHexString(eccPublicKey));
			return false;
		}
	}

	/**
	 * Returns the restoration code held in the identity loaded during the challenge response; null
	 * or empty answers 106.
	 */
	private final void getRestorationCode() throws StatusException {
		// check buffered account settings
		if(currentSecSignId != null){
			String restCode = currentSecSignId.getRestoreCode();
			// The code is read from the loaded record, not fetched from the database again.
			if(null==restCode || restCode.isEmpty()){
				sendResultCode(106);
				return;
			}
			writeResponse(new RestorationCodeParams(0, restCode));
		} else {
			// user does not match
			sendResultCode (21); // send failure response
		}
	}

	/**
	 * Turns restoration on or off for the identity verified by challenge and returns any
	 * restoration code the service issues.
	 */
	private final void enableRestoration(EnableFlagRequest msg, Connection con) throws StatusException {
		boolean enabled = msg.isEnable();
		InetAddress ip = getRemoteAddress();
		if(currentSecSignId == null){
			sendResultCode (21); // send failure response
		}
		try {
			// The service returns the restoration code that is sent in the response.
			String restorationCode = idService.enableRestoration(currentSecSignId.getUserName(), orgId, enabled, false, false, null, ip, con);
			writeResponse(new SessionReasonTag(0, restorationCode));
		} catch (StatusException ae) {
			Logger.logException(ae,"Could not "+ ( ( enabled )? "en" : "dis" ) + "able restoration for SecSign ID '"+currentSecSignId.getUserName()+"'");
			int errCode;
			// Status 2 answers 21, status 17 answers 104, and anything else answers -1.
			switch (ae.getStatus()) {
				case 2:
					errCode = 21;
					break;
				case 17:
					errCode = 104;
					break;
				default:
					errCode = -1;
			}
			sendResultCode(errCode);
			throw ae;
		}
	}

	/**
	 * Checks a restoration code without challenge authentication. When OAuth or LDAP is
	 * configured, the external password is verified first, and OAuth also supplies the authorized
	 * email address; the service's result is written as the response.
	 */
	private final void validateRestorationCode(RestorationMessage msg, Connection con) throws SQLException, CodedAuthException, StatusException, ParseException {
		String userName = msg.getUserId();
		String externalPwd = msg.getPassword();
		String restoreCode = msg.getRestorationCode();
		InetAddress remAddr = getRemoteAddress();
		// Stays null unless the OAuth server reported an address.
		String authorizedEmailAddress = null;
		// perform the authentication against the external oauth server or LDAP server if necessary
		OAuthClient oAuthClient = idService.getOAuthClient();
		List<LdapConnector> extLdapConnectors = null;
		if (getAppContext().getConfig().isLdapEnabled()) {
			extLdapConnectors = new LdapDirService(getAppContext(), null).getConnectorsForUseCase(1, orgId, con);
		}
		// OAuth needs a password (301 otherwise), and a failed email lookup answers 300.
		if (null != oAuthClient) {
			if (externalPwd == null) {
				Logger.logError("The user's external OAuth password is required to query the user's e-mail address at the external OAuth server.");
				sendResultCode(301); // send failure response
				return;
			}
			// The address returned here is passed to the validation as the authorized email.
			try {
				authorizedEmailAddress = oAuthClient.fetchUserEmail(userName, externalPwd);
				Logger.logTrace("User's oAuth password is correct. The user's e-mail address reported by the external OAuth server is " + authorizedEmailAddress);
			}
			catch (Exception e) {
				Logger.logException(e, "Query of the user's e-mail address at the external OAuth server has failed.");
				sendResultCode(300); // send failure response
				return;
			}
		} else if (null != extLdapConnectors) {
			// LDAP needs exactly one connector; a missing password throws status 32.
			if (extLdapConnectors.size() != 1) {
				Logger.logError("Found " + extLdapConnectors.size()
						+ " LDAP connectors for the use case SecSign ID creation to validate a restoration code. Only one is supported.");
				sendResultCode(-1); // send failure response
				return;
			}
			LdapConnector extLdapConnector = extLdapConnectors.get(0);
			
			Logger.logVerbose("Validating the password of UserID '" + userName + "' for LDAPConnector flow to restore the SecSign ID.");
			if (externalPwd == null) {
				throw new StatusException("The user's LDAP password is required to restore a SecSign ID for him.", 32);
			} // if
			try {
				extLdapConnector.authenticateUser(userName, externalPwd);
				Logger.logTrace("User's external LDAP password for restoration is correct.");
			} catch (CodedAuthException ae) {
				Logger.logException(ae, "Validation of the user's LDAP password to restore a SecSign ID failed.");
				sendResultCode(300); // send failure response
				return;
			} // try/catch
			
		} else if (externalPwd != null) {
			// A password without OAuth or LDAP configured is refused with 302.
			Logger.logError("The user's external OAuth password has been given for SecSign ID restoration code validation although the SecSign ID server is not configured to use an external OAuth server.");
			sendResultCode (302);
			return;
		}
		try {
			// The service builds the whole response.
			writeResponse(idService.validateRestorationCode(userName, orgId, restoreCode, authorizedEmailAddress, remAddr, con));
		} catch (StatusException ae) {
			Logger.logError("Could not validate the restoration code of SecSign ID '" + userName + "', due to " + ae.getMessage());
			int errCode;
			// Statuses map to codes: 2 to 21, 17 to 104, 29 to 103, 31 to 106, 36 to 108, 39 to
			// 109 and 40 to 110; anything else answers -1.
			switch (ae.getStatus()) {
				case 2:
					errCode = 21;
					break;
				case 17:
					errCode = 104;
					break;
				case 29:
					errCode = 103;
					break;
				case 31:
					errCode = 106;
					break;
				case 36:
					errCode = 108;
					break;
				case 39:
					errCode = 109;
					break;
				case 40:
					errCode = 110;
					break;
				default:
					errCode = -1;
			}
			try {
				ResultResponse errResp = new ResultResponse(errCode);
				// Code 108 also carries the looked-up email address, and code 110 carries the
				// profile's mobile phone number in the email field.
				if (errCode == 108)
					errResp.setEmailAddress(idService.lookupEmailAddress(userName, orgId, authorizedEmailAddress, con));
				else if (errCode == 110) {
					SecSignID sid = findSecSignId(userName, true, con);
					IdProfile profile = idService.getIdProfile(sid, con);
					if (profile != null)
						errResp.setEmailAddress(profile.getMobilPhoneNr());
				}
				writeResponse(errResp);
			} catch (StatusException ae1) {
				Logger.logException(ae1, "Could not return result code to client");
			}
			// A failure to send the error response is only logged; the original exception is still
			// rethrown.
			throw ae;
		}
	}

	/**
	 * Lists every device of the identity verified by challenge; the null filter selects all
	 * devices.
	 */
	private final void getDevicesOfId(SessionResponse2 msg, Connection con)	throws StatusException {
		String userName = msg.getUserId();
		try {
			if (currentSecSignId != null) {
				// get the mobile device (or throw SecException)
				MobileDevice[] devList = idService.listDevices(currentSecSignId, (Long)null, con);
				// A null device list is logged as 0 devices.
				int devCount = (devList == null) ? 0 : devList.length;
				Logger.logTrace("Returning information about " + devCount + " mobile devices corresponding to SecSign ID " + currentSecSignId.getUserName());
				writeResponse(new MobileDeviceListTag(0,devList));
			} else {
				// user does not match
				sendResultCode (21); // send failure response
			}
		} catch (StatusException ae) {
			Logger.logException(ae,"Could not get information about the mobile devices of the identity '"+userName+"'");
			int errCode = -1;
			if (ae.getStatus() == 2) {
				errCode = 21;
			}
			sendResultCode(errCode);
			throw ae;
		}
	}

	/**
	 * Removes another device of the identity verified by challenge and returns the remaining
	 * devices.
	 */
	private final void deleteMobileDevice(DeviceDeleteRequest msg, Connection con)	throws StatusException {
		String userName = msg.getUserId();
		long devIdxToDelete = msg.getDeviceIndexToDelete();
		try {
			if(currentSecSignId != null){
				
				// check if we're about to delete the device that we authenticated with
				long devIdxToKeep = msg.getDeviceIndex();
				
				// The device used for this request cannot be removed; for example index 2 asking
				// to remove index 2 answers 107.
				if (devIdxToKeep == devIdxToDelete) {
					Logger.logError("Deletion of mobile device with index " + devIdxToKeep + " rejected since the caller " + currentSecSignId + " requested the deletion of the device which he authenticated this request with.");
					sendResultCode(107);
					return;
				}
				
				InetAddress clientIp = getRemoteAddress();
				// Removal is by user name and index within this organization.
				idService.removeDevice(currentSecSignId.getUserName(), devIdxToDelete, orgId, clientIp, con);
				Logger.logTrace("Removed the mobile device with index " + devIdxToDelete + " of SecSign ID " + currentSecSignId.getUserName() + ".");
				// The list is read again so the response shows the state after the removal.
				MobileDevice[] devList = idService.listDevices(currentSecSignId, (Long)null, con);
				int devCount = (devList == null) ? 0 : devList.length;
				Logger.logTrace("Returning information about " + devCount + " mobile devices corresponding to SecSign ID " + currentSecSignId.getUserName());			
				writeResponse(new DeviceListResponse(0,devList));
			} else {
				// user does not match
				sendResultCode (21); // send failure response
			}
		} catch (StatusException ae) {
			Logger.logException(ae,"Could not delete the mobile device with index " + devIdxToDelete + " of the SecSign ID '"+userName+"'");
			int errCode = -1;
			if (ae.getStatus() == 2) {
				errCode = 21;
			}
			sendResultCode(errCode);
			throw ae;
		}
	}
	
	/**
	 * Sign a certificate request
	 * @param msg
	 * @param con
	 * @throws StatusException
	 */
	private final void requestCertificate(PublicKeyResponse msg, Connection con)	throws StatusException {
		// Issues an X.509 certificate for an RSA key sent by the identity verified by challenge.
		// The key's self-signature is checked, the CA certificate and encrypted CA key are read
		// from configured files, and the profile may be updated. The subject comes from the
		// profile or the message, and the certificate is stored and returned.
		String userName = msg.getUserId();
		try {
			if (currentSecSignId == null) {
				// user does not exist
				sendResultCode (21); // send failure response
				return;
			}
			
			byte[] publicKey = msg.getPublicKey();
			byte[] signedData = msg.getSignedPublicKey();
			
			byte[] pubKeyAlt1;
			byte[] pubKeyAlt2;
			
			// Only RSA keys are accepted: the ASN.1 sequence must hold the modulus and the
			// exponent, or the answer is -1.
			try {
				// we need to ASN.1-unwrap RSA keys to get the RSA modulus from it
				Asn1Sequence seq = (Asn1Sequence) Asn1Parser.parse(publicKey);
				AsnInteger modNumber = (AsnInteger)seq.getElement(0);
				AsnInteger expNumber = (AsnInteger)seq.getElement(1);
				
				pubKeyAlt1 = modNumber.getBigInteger().toByteArray();
				pubKeyAlt2 = expNumber.getBigInteger().toByteArray();
			}
			catch (Exception ae) {
				Logger.logException(ae,"Could not decode public key of message");
				sendResultCode(-1);
				return;
			} // try/catch
			
			// validate the signature
			Sha256Digest dig = new Sha256Digest();
			dig.update(publicKey);
			
			// The key must sign the SHA-256 of its own encoding; a failed check answers -1.
			if(!verifyRsaSignature(signedData, dig.digest(), pubKeyAlt1, pubKeyAlt2)){
				Logger.logError("Verification of public key signature failed.");
				sendResultCode(-1);
				return;
			}
			Logger.logVerbose("Public key signature successfully verified.");
			
			// read the CA certificate and private key from a file
			ServerOptions opt = getAppContext().getServerOptions();
			X509CertImpl certCa;
			RsaPrivateCrtKey privKey;
			try {
				// Both file names must be configured; any read or decryption error answers 200.
				if(opt.getMobileSignatureApiCertFileName() == null){
					throw new Exception("No certificate filename is set in properties.");
				}
				if(opt.getMobileSignatureApiKeyFileName() == null){
					throw new Exception("No private key filename is set in properties.");
				}
				// The private key file is decrypted with the configured password before decoding.
				byte[] privKeySec = FileUtil.readBytes(opt.getMobileSignatureApiKeyFileName());
				byte[] certCaBa = FileUtil.readBytes(opt.getMobileSignatureApiCertFileName());
				
				String keyPwd = opt.getMobileSignatureApiPrivKeyPassword();
				certCa = new X509CertImpl(certCaBa);
				// read and decrypt the private key
				privKey = (RsaPrivateCrtKey) KeyEncryptor.decode(KeyEncryptor.decrypt(new ByteArrayInputStream(privKeySec), keyPwd));
			}
			catch (Exception ae) {
				Logger.logException(ae, "There was an error reading the server certificate to sign the user certificate for the SecSign ID '"+currentSecSignId+"'");
				sendResultCode(200);
				return;
			}// try/catch
			

			// update portal profile in db from incoming data
			if(opt.isMobileSignatureApiUpdatePortalProfile()){
				Logger.logVerbose("Updating Portal Profile");

				IdProfileDao dao = new IdProfileDao(getAppContext(), null);
				IdProfile WHERE = new IdProfile();
				WHERE.setUserIdId(currentSecSignId.getUserIdId());
				List<String> emptyFields = new ArrayList<String>();
				IdProfile SET = new IdProfile();
				if(msg.getCountry() != null) {
					emptyFields.add("country");
					SET.setCountry(msg.getCountry());
				}
				if(msg.getEmailAddress() != null) {
					emptyFields.add("emailAddress");
					SET.setEmailAddress(msg.getEmailAddress());
				}
				if(msg.getCity() != null) {
					emptyFields.add("city");
					SET.setCity(msg.getCity());
				}
				if(msg.getCompanyName() != null) {
					emptyFields.add("companyName");
					SET.setCompanyName(msg.getCompanyName());
				}
				if(msg.getState() != null) {
					emptyFields.add("state");
					SET.setState(msg.getState());
				}
				if(msg.getTitle() != null) {
					emptyFields.add("title");
					SET.setTitle(msg.getTitle());
				}
				if(msg.getFirstName() != null) {
					emptyFields.add("firstName");
					SET.setFirstName(msg.getFirstName());
				}
				if(msg.getMiddleName() != null) {
					emptyFields.add("middleName");
					SET.setMiddleName(msg.getMiddleName());
				}
				if(msg.getLastName() != null) {
					emptyFields.add("lastName");
					SET.setLastName(msg.getLastName());
				}
				// The name list is built from the same fields that were set.
				SET.setUpdateNullAttributes(emptyFields.toArray(new String[emptyFields.size()]));

				try {
					IdProfile existingProfile = dao.getBySecSignId(currentSecSignId, con);

					// Any change of email in either direction clears the verified flag; for
					// example stored address with none sent clears it, while none stored and none
					// sent does not.
					String currentEmail =(existingProfile != null)? existingProfile.getEmailAddress(): null;
					String msgEmail = msg.getEmailAddress();
					// a changed email address has to be verified again
					if ((currentEmail != null && !currentEmail.equals(msgEmail)) ||
							(msgEmail != null && !msgEmail.equals(currentEmail))) {
						SET.setEmailAddressVerifd(Boolean.FALSE);
					}

					dao.updateProfile(SET, WHERE, con);

					Logger.logVerbose("Personal data of SecSign ID '"+ currentSecSignId.getUserName() +"' updated.");
				} catch (Exception sexc) {
					throw new StatusException("Data base error when updating the personal data of the SecSign ID with the ID "+currentSecSignId.getId()+": "+sexc.getMessage(), 10, sexc);
				}
			}
			// set values
			DistinguishedName signInfo = new DistinguishedName();

			// The subject comes either from the stored portal profile or from the app's fields,
			// depending on the server option.
			if(opt.isMobileSignatureApiUsePortalProfile()) {
				Logger.logVerbose("Using Portal Profile Data for Certificate Generation");
				try {
					Long userIdId = currentSecSignId.getUserIdId();
					if (userIdId == null) {
						throw new StatusException("UserIdId is null", 10);
					}

					IdProfileDao idProfileDao = new IdProfileDao(getAppContext(), this);
					signInfo = idProfileDao.toContact(userIdId.longValue(), con);
				} catch (Exception e) {
					Logger.logError(e);
					sendResultCode(-1);
					return;
				}
			} else {
				Logger.logVerbose("Using User Supplied Data for Certificate Generation");
				// The surname field fills the common name, and the email address is placed in the
				// domain component.
				if(msg.getSurname() != null) {
					signInfo.setCommonName(msg.getSurname());
				}
				if(msg.getCountry() != null) {
					signInfo.setCountry(msg.getCountry());
				}
				if(msg.getEmailAddress() != null) {
					signInfo.setDomainComponent(msg.getEmailAddress());
				}
				if(msg.getCity() != null) {
					signInfo.setLocality(msg.getCity());
				}
				if(msg.getOrganizationalUnit() != null) {
					signInfo.addOrganizationalUnit(msg.getOrganizationalUnit());
				}
				if(msg.getCompanyName() != null) {
					signInfo.setOrganization(msg.getCompanyName());
				}
				if(msg.getState() != null) {
					signInfo.setState(msg.getState());
				}
				if(msg.getTitle() != null) {
					signInfo.setTitle(msg.getTitle());
				}
				if(msg.getFirstName() != null) {
					signInfo.setGivenName(msg.getFirstName());
				}
				if(msg.getLastName() != null) {
					signInfo.setSurname(msg.getLastName());
				}
			}
			Logger.logVerbose("Creating Signing Cert for " + signInfo.toString());
			
			// create certificate
			GregorianCalendar calendar = new GregorianCalendar();
			// Valid from now for the configured number of months; for example 24 ends two years
			// after issue.
			calendar.add(GregorianCalendar.MONTH, opt.getMobileSignatureApiValidityPeriod());
			X509CertImpl signedCert;
			try {
				// The certificate is signed with the CA key and carries the CA certificate as
				// issuer.
				signedCert = CertificateHashUtil.issueCertificate(pubKeyAlt1, pubKeyAlt2, privKey, certCa, signInfo, new Date(), calendar.getTime(), true);
			} catch (Exception ae) {
				Logger.logException(ae, "There was an error signing the user certificate for the SecSign ID '"+currentSecSignId+"'");
				sendResultCode(-1);
				return;
			}
			
			// persist the certificate in the db
			try {
				// The certificate write is committed here, before processMessage's own commit,
				// together with any earlier profile update.
				con.setAutoCommit(false);
				
				Long userIdId = currentSecSignId.getUserIdId();
				if (userIdId == null) {
					throw new StatusException("UserIdId is null", 10);
				}
				
				UserIdService2 userIdService = new UserIdService2(getAppContext(), this);
				// The user ID must exist in the database, or status 10 is thrown and the work is
				// rolled back.
				if (null == userIdService.getUserId(userIdId, con)) {
					throw new StatusException("No SecPKI user with ID " + userIdId + " found in data base.", 10);
				}
				
				boolean nullCertificate = false;
				Boolean globalDelete = null;
				boolean noLog = false;
				boolean certView = true;

				UserCertificateUpdate userCertificateUpdate = new UserCertificateUpdate();
				userCertificateUpdate.setUserIdId( Integer.valueOf( userIdId.intValue()));
				userCertificateUpdate.setCertificate( signedCert.getEncoded());
				// Stored with key usage value 1.
				userCertificateUpdate.setKeyUsage( Integer.valueOf (1) );
				userCertificateUpdate.setNoLog( noLog);
				userCertificateUpdate.setCertView( certView);
				userIdService.updateUserCertificate(userCertificateUpdate, nullCertificate, globalDelete, con);
				con.commit();
			}
			catch (Exception e) {
				try {
					Logger.logException(e,"Rollback Save Cert");
					getAppContext().getRollbackHandler().rollback(con, e);
				}
				catch (SQLException ee) {
					Logger.logException(ee,"Rollback Save Cert failed");
				}
				// Any storage error rolls back and answers -1.
				sendResultCode(-1);
				return;
			} finally {
				closeConnections();
			}
			
			// The response carries the encoded certificate.
			CertificateResponse resp = new CertificateResponse(0, signedCert.getEncoded());
			writeResponse(resp);
		} catch (StatusException ae) {
			Logger.logException(ae,"Could not create certificate for the SecSign ID '"+userName+"'");
			int errCode = -1;
			if (ae.getStatus() == 2) {
				errCode = 21;
			}
			sendResultCode(errCode);
			throw ae;
		}
	}
	
	/**
	 * Grants signing permission to any identity that passed the challenge, and answers 21
	 * otherwise.
	 */
	private final void grantSigningPermission() throws StatusException {
		if(currentSecSignId != null){
			Logger.logVerbose("Granting "+currentSecSignId+" permission to sign a document.");
			writeResponse(new PermissionResponse(0, true));
		} else {
			// user does not match
			sendResultCode (21); // send failure response
		}
	}
	
	/**
	 * Send the CA certificates from the database and from the configured files
	 * @param con
	 * @throws StatusException
	 */
	private final void getCaList(Connection con) throws StatusException {
		// Collects CA certificates for the app: from the database when the option is set, then
		// from numbered file names, with the signing certificate file last. If no file name is
		// configured at all, the answer is 200 even when database certificates were found.
		Logger.logVerbose("Getting CA list");
		
		ServerOptions opt = getAppContext().getServerOptions();
		
		// get certs from db
		List<byte[]> caCerts = new LinkedList<>();
		// Database certificates are scoped to this handler's organization.
		if (opt.isMobileSignatureApiUseCaFromDb()) {
			Logger.logVerbose("Getting CA list for OrgId "+this.orgId);
			try {
				// Each map entry holds an array of certificates.
				Iterator caEntries = getAppContext().getCertificateService(con).getCertificates(this.orgId, con).getMap().getEntries().entryIterator();
				while (caEntries.hasNext()) {
					for (X509CertImpl cert : (X509CertImpl[]) ((Map.Entry) caEntries.next()).getValue()) {
						// only CA certificates which may sign certificates are returned
						boolean canSignCerts = false;
						CertificateExtension[] keyUsageExt = cert.getExtensions(Asn1ObjectId.of(Asn1ObjectId.KEY_USAGE));
						// Only certificates with exactly one key usage extension that allows
						// certificate signing qualify.
						if (keyUsageExt != null && 1 == keyUsageExt.length && ((KeyUsageExtension) keyUsageExt[0]).getKeyCertSign()) {
							canSignCerts = true;
						}
						
						boolean canIssueCerts = false;
						CertificateExtension[] basicConstraintsExt = cert.getExtensions(Asn1ObjectId.of(Asn1ObjectId.BASIC_CONSTRAINTS));
						// The basic constraints extension must also mark a CA.
						if (basicConstraintsExt != null && 1 == basicConstraintsExt.length && ((BasicConstraints) basicConstraintsExt[0]).getCa()) {
							canIssueCerts = true;
						}
						// A maximum path length of -1 excludes the certificate.
						if (cert.getMaxPathLength() > -1 && canSignCerts && canIssueCerts) {
							caCerts.add(cert.getEncoded());
						}
					}
				}
			} catch (Exception e) {
				// Database errors are only logged, and the file certificates are still read.
				Logger.logError(e);
			}
			
		}
		
		// check if certs are defined via filenames
		int thisNum = -1;
		// Counts consecutive file names from index 0; for example names at 0 and 1 but not 2 leave
		// thisNum at 2.
		do {
			thisNum++;
		} while (opt.getMobileSignatureApiCaCertFileName(thisNum) != null);
		
		// The signing certificate takes one more slot at the end; for the example above thisNum
		// becomes 3.
		if (opt.getMobileSignatureApiCertFileName() != null) {
			thisNum++;
		}
		
		try {
			for (int x=0; x<thisNum; x++) {
				// The last index reads the signing certificate; all earlier indexes read the
				// numbered files.
				if (opt.getMobileSignatureApiCertFileName() != null && x==thisNum-1) {
					byte[] caCert = FileUtil.readBytes(opt.getMobileSignatureApiCertFileName());
					caCerts.add(caCert);
				} else {
					byte[] caCert = FileUtil.readBytes(opt.getMobileSignatureApiCaCertFileName(x));
					caCerts.add(caCert);
				}
			}
			
			// Checked after the loop, so thisNum 0 means no file name at all.
			if (thisNum == 0) {
				throw new Exception("No certificate filename is set in properties.");
			}
			
		}
		catch (Exception ae) {
			Logger.logException(ae, "There was an error reading the CA certificates for the SecSign ID '"+currentSecSignId+"'");
			sendResultCode(200);
			return;
		}// try/catch
		
		// A zero-length array gives toArray the element type.
		byte[][] caList = new byte[0][] ;
		caList = caCerts.toArray(caList);
		CaListResponse resp = new CaListResponse(0, caList);
		writeResponse(resp);
	}
	
	/**
	 * Returns the stored portal profile and the newest signature image of the identity verified by
	 * challenge; any error rolls back and answers -1.
	 */
	private final void getPortalProfile(Connection con) throws StatusException {
		if(currentSecSignId != null){
			Logger.logVerbose("Getting Portal Profile for "+ currentSecSignId +".");
			ServerInfoParams resp = new ServerInfoParams(0);
			try {
				// The read runs in its own commit, followed by closeConnections in the finally
				// block.
				con.setAutoCommit(false);
				if(currentSecSignId.getUserIdId() == null){
					throw new StatusException("UserIdId is null", 10);
				}
				IdProfileDao dao = new IdProfileDao(getAppContext(), this);
				IdProfile idProfile = dao.getBySecSignId(currentSecSignId, con);

				resp.setFirstName(idProfile.getFirstName());
				resp.setSurname(idProfile.getLastName());
				resp.setMiddleName(idProfile.getMiddleName());
				resp.setTitle(idProfile.getTitle());

				resp.setEmailAddress(idProfile.getEmailAddress());
				resp.setOrganization(idProfile.getCompanyName());
				resp.setStreet(idProfile.getAddress1());
				resp.setStreet2(idProfile.getAddress2());
				resp.setLocality(idProfile.getCity());
				resp.setPostalCode(idProfile.getZipCode());
				resp.setState(idProfile.getState());
				resp.setCountry(idProfile.getCountry());

				SignatureImageService sigImageDao = new SignatureImageService(getAppContext(), this);
				// The image is optional and is added only when one exists.
				SigImg sigImg = sigImageDao.findNewestByUser(currentSecSignId.getUserIdId(), con);
				if (sigImg != null)
					resp.setImage(sigImg.getImageData());

				// The commit ends this work before the response is written.
				con.commit();
			} catch (Exception e) {
				try {
					Logger.logException(e,"Rollback Get Portal Profile");
					getAppContext().getRollbackHandler().rollback(con, e);
				} catch (SQLException ee){
					Logger.logException(ee,"Rollback Get Portal Profile failed");
				}
				sendResultCode(-1);
				return;
			} finally {
				closeConnections();
			}

			writeResponse(resp);
		}else{
			sendResultCode (21); // send failure response
		}
	}
	

	/**
	 * Returns the pending session ID for an identity and device after the device auth token is
	 * verified; an empty or unknown identity answers -1 and a bad token answers 101, both with no
	 * session ID.
	 */
	private final void checkPendingSession(AuthTokenRequest msg, Connection con) throws StatusException {
		try {
			
			// Checked before any lookup, so an empty ID never reaches findSecSignId.
			if (msg.getSecSignId() == null || msg.getSecSignId().isEmpty()) {
				Logger.logWarning("Can't check for pending session because secsignid is null");
				writeResponse(new PendingSessionSignId(-1,null));
				return;
			}
			SecSignID id = findSecSignId (msg.getSecSignId(), false, con);
			if (id == null) {
				Logger.logWarning("Can't check for pending session because SecSignID "+msg.getSecSignId() + " does not exist.");
				writeResponse(new PendingSessionSignId(-1,null));
				return;
			}
			
			int errCode;
			String sessionId = null;
			// get the mobile device (or throw SecException)
			MobileDevice mobDev = idService.getMobileDevice(id, msg.getDeviceIndex(), con);
			// check authToken and send request to the app
			if (AccountService.isAuthTokenValid(mobDev, msg.getAuthToken())) {
				InetAddress remIp = getRemoteAddress();
				Logger.logInfo("Checking for pending session for '" + msg.getSecSignId() + "' (deviceIndex "+msg.getDeviceIndex()+"). Mobile device address " + remIp.getHostAddress() +".");
				errCode = 0;
			
				// check if there is a pending session
				sessionId = idService.getPendingSession(msg.getSecSignId().toLowerCase(), msg.getDeviceIndex(), orgId, con);
				
			} else {
				// The token is logged in hex.
				errCode = 101;
				Logger.logWarning("Can't check for pending session for '" + msg.getSecSignId() + "' (deviceIndex "+msg.getDeviceIndex()+") because the authToken is not valid ("+ HexUtil.toHex(msg.getAuthToken())+").");
			}
			// sessionId stays null when there is no pending session or the token check failed.
			writeResponse(new PendingSessionSignId(errCode, sessionId));
		}	catch (StatusException ae) {
			Logger.logError("Could not check for a pending session, due to: "+ae.getMessage());
			int errCode = -1;
			// Errors are answered in the same response format before the exception is rethrown.
			writeResponse(new PendingSessionSignId(errCode, null));
			throw ae;
		}
	}
	
	
	/**
	 * Lists hashes and validity values of unconfirmed email addresses after the device auth token
	 * is verified; with a bad token the answer is 101 with null lists.
	 */
	private final void checkUnconfirmedEmails(DeviceAuthTokenResponse msg, Connection con) throws StatusException {
		try {
			SecSignID id = findSecSignId (msg.getUserId(), true, con);
			// get the mobile device (or throw SecException)
			MobileDevice mobDev = idService.getMobileDevice(id, msg.getDeviceIndex(), con);
			List<String> unconfirmedEmailsHashes = null;
			List<String> unconfirmedEmailsValidity = null;

			int errCode;
			// check authToken and send request to the app
			if (AccountService.isAuthTokenValid(mobDev, msg.getAuthToken())) {
				InetAddress remIp = getRemoteAddress();
				Logger.logInfo("Checking for unconfirmed email addresses for '" + msg.getUserId() + "' (deviceIndex "+msg.getDeviceIndex()+"). Mobile device address " + remIp.getHostAddress() +".");
				errCode = 0;

				unconfirmedEmailsHashes = new ArrayList<>();
				unconfirmedEmailsValidity = new ArrayList<>();
				// The service fills the two lists in place, with the name lowercased.
				idService.getUnconfirmedEmails(msg.getUserId().toLowerCase(), orgId, msg.getDeviceIndex(), unconfirmedEmailsHashes, unconfirmedEmailsValidity, con);
				Logger.logInfo("Found " + unconfirmedEmailsHashes.size() + " unconfirmed email addresses.");
			} else {
				errCode = 101;
				Logger.logWarning("Can't check for unconfirmed email addresses for '" + msg.getUserId() + "' (deviceIndex "+msg.getDeviceIndex()+") because the authToken is not valid ("+ HexUtil.toHex(msg.getAuthToken())+").");
			}
			// The lists stay null, and are sent as null arrays, when the token was invalid.
			String[] emailHashes = (unconfirmedEmailsHashes != null)? unconfirmedEmailsHashes.toArray(new String[unconfirmedEmailsHashes.size()]) : null;
			String[] emailValidity = (unconfirmedEmailsValidity != null)? unconfirmedEmailsValidity.toArray(new String[unconfirmedEmailsValidity.size()]) : null;
			writeResponse(new UnconfirmedEmailsResponse(errCode, emailHashes, emailValidity));
		}	catch (StatusException ae) {
			Logger.logError("Could not check for unconfirmed email addresses, due to: "+ae.getMessage());
			int errCode = -1;
			// Errors still get a response of this type, with -1.
			writeResponse(new UnconfirmedEmailsResponse(errCode, null, null));
			throw ae;
		}
	}
	
	/**
	 * Resends the email confirmation for the identity verified by challenge; a service error
	 * answers -1 in the same response type.
	 */
	private final void resendConfirmEmail(Connection con) throws StatusException {
		if(currentSecSignId != null){
			Logger.logVerbose("Resending confirm email for "+ currentSecSignId +".");
			ResendEmailResponse resp = new ResendEmailResponse(0);
			try {
				// The name and organization are passed; the third argument is null.
				idService.resendConfirmEmail(currentSecSignId.getUserName(), orgId, null, con);
				writeResponse(resp);
			} catch (StatusException e) {
				Logger.logError("Could not resend confirm email, due to: "+e.getMessage());
				writeResponse(new ResendEmailResponse(-1));
				throw e;
			}
		}else{
			sendResultCode (21); // send failure response
		}
	}
	
	/**
	 * Deletes the identity verified by challenge; status 2 answers 21 and other statuses -1.
	 */
	private final void deleteSecSignId(ReservedMessage msg, Connection con) throws StatusException {
		String userName = msg.getUserId();
		long deviceIndex = msg.getDeviceIndex();
		try {
			if(currentSecSignId != null){
				MobileDevice mobDev = idService.getMobileDevice(currentSecSignId, deviceIndex, con);

				// Raises status 37 for system administrator members, which the catch answers with
				// -1.
				deleteSecSignIdAccount (currentSecSignId, mobDev, con);
				
				sendResultCode(0);
					
			} else {
				// user does not match
				sendResultCode (21); // send failure response
			}
		} catch (StatusException ae) {
			Logger.logException(ae,"Could not delete the SecSign ID '"+userName+"'");
			int errCode = -1;
			if (ae.getStatus() == 2) {
				errCode = 21;
			}
			sendResultCode(errCode);
			throw ae;
		} catch (CodedAuthException | SQLException e) {
			Logger.logException(e,"Could not delete the SecSign ID '"+userName+"'");
			// These errors answer -1 and are not rethrown, so processMessage still commits.
			sendResultCode(-1);
		}
	}
	
	/**
	 * Deletes an identity with the device auth token instead of a challenge response; a null token
	 * is status 10, and an invalid token answers -1.
	 */
	private final void deleteSecSignIdNoCr(UserAuthTokenRequest msg, Connection con) throws StatusException {
		try {
			if(msg.getAuthToken() == null) {
				throw new StatusException("AuthToken is null",10);
			}
			
			SecSignID sessionIdentity = findSecSignId(msg.getUserId(), true, con);
			MobileDevice mobDev = idService.getMobileDevice(sessionIdentity, msg.getDeviceIndex(), con);
			
			// The token of the named device must be valid.
			if (AccountService.isAuthTokenValid(mobDev, msg.getAuthToken()) ) {
				deleteSecSignIdAccount(sessionIdentity, mobDev, con);
				sendResultCode(0);
			} else {
				Logger.logVerbose("Auth Token not valid for SecSign ID " + msg.getUserId() );
				// An invalid token changes nothing.
				sendResultCode(-1);
			}
				
		} catch (StatusException ae) {
			Logger.logException(ae,"Could not delete the SecSign ID '"+msg.getUserId()+"'");
			int errCode = -1;
			if (ae.getStatus() == 2) {
				errCode = 21;
			}
			sendResultCode(errCode);
			throw ae;
		} catch (CodedAuthException | SQLException e) {
			Logger.logException(e,"Could not delete the SecSign ID '"+msg.getUserId()+"'");
			sendResultCode(-1);
		}
	}
	
	/**
	 * Shared by both delete paths: refuses identities in the system administrator group with
	 * status 37, then deletes the account through the service and logs the device data.
	 */
	public void deleteSecSignIdAccount(SecSignID sessionIdentity, MobileDevice mobDev, Connection con) throws StatusException, CodedAuthException, SQLException {
		boolean isSysAdmin = false;
		try {
			UserIdService2 userIdService = new UserIdService2(AppContext.getInstance(), null);
			// A failed membership lookup is logged and leaves isSysAdmin false.
			isSysAdmin = userIdService.isSysAdmin(userIdService.getUserId(sessionIdentity.getUserIdId(), con), con);
		} catch (Exception e) {
			Logger.logException(e,"Could not check whether the userId is member of the SysAdmin SysAdmin group");
		}
		// Status 37 stops the deletion before the service is called.
		if (isSysAdmin) {
			String message = "Will not delete the SecSignID '"+sessionIdentity.getUserName()+"' because it is member of the SysAdmin group.";
			throw new StatusException(message, 37);
		}
		String textForLog = " MobileDevice["
				+"DeviceModel:"+mobDev.getDeviceModel()
				+",TypeId:"+mobDev.getTypeId()
				+",DateCreated:"+mobDev.getDateCreated()
				+",ConsecAuthFails:"+mobDev.getConsecAuthFails()
				+",OverallAuthFails:"+mobDev.getOverallAuthFails()
				+",KeyChngAuthFails:"+mobDev.getKeyChngAuthFails()
				+",publicKeyTypeId:"+mobDev.getPublicKeyType()
				+",deviceIndex:"+ mobDev.getDeviceIndex()
				+",savedInTEE:"+mobDev.getSavedInTee()
				+",osVersion:"+mobDev.getOsVersion()
				+",appBuild:"+mobDev.getAppBuild()
				+"]";
	
		// The reason text names the device model that requested the deletion.
		this.idService.deleteAccount(sessionIdentity.getUserName(), orgId, true, "Deleted on MobileDevice "+mobDev.getDeviceModel(), con);
		Logger.logTrace("Executed Deletion Behavior for the SecSign ID "+ sessionIdentity.getUserName() +" according to the UserConfig." +
				" The deletion was requested from "+textForLog+" with mobile device address "+ getRemoteAddress().getHostAddress());
	}
	
	/**
	 * Creates an OAuth session for the identity verified by challenge and returns its
	 * authorization code and the client's redirect URI, after checking that the identity may use
	 * the client.
	 */
	private final void requestOidcAuthCode(ClaimsResponse msg, Connection con) throws StatusException{
		if(currentSecSignId != null) {
			List claims = msg.getClaims();
			Logger.logInfo("A OIDC Authorization Code was requested for SecSign ID "+currentSecSignId.getUserName()+" " +
					"and the claims " + CollectionUtils.join(claims, ",") );
			String clientId = null;
			OidcClient client;
			try {
				// The client is looked up within the identity's organization; any lookup error
				// becomes status 37.
				client = SecPkiSessionRegistry.getInstance().getOidcClientDao().findByClientId(clientId, currentSecSignId.getOrgId());
			} catch (Exception e) {
				throw new StatusException("Could not find a configured OpenID Connect client having the 'clientId' '"+clientId+"'.",37, e);
			}
		
			// check if user is allowed to use the oidcClient
			Logger.logVerbose("Check permissions of SecSignID '"+currentSecSignId.getUserName()+"' to generate an OAuth authorization code.");
			OidcClientUsrGroupDao dao = new OidcClientUsrGroupDao(AppContext.getInstance(), null);
			try {
				// Permission is checked through the client's user groups; a refusal or a database
				// error becomes status 37.
				if (!dao.isSecSignIdAllowed(client.getOrgId().longValue(), currentSecSignId.getUserName(), currentSecSignId.getOrgId(), con)) {
					throw new StatusException("The SecSign ID '"+currentSecSignId.getUserName()+"' is not allowed to have an OAuth authorization code generated" +
							" for a log-in at the OIDC client with ID "+client.getOrgId()+".",37);
				}
			} catch (CodedAuthException ae) {
				throw new StatusException("Could not check in the database if the SecSign ID '"+currentSecSignId.getUserName()+"' is allowed to have an " +
						"OAuth authorization code generated for a log-in at the OIDC client with ID "+client.getOrgId()+".",37, ae);
			}
		
			// The device's savedInTee flag is passed on to the OAuth session.
			Boolean savedInTee = idService.getMobileDevice(currentSecSignId, msg.getDeviceIndex(), con).getSavedInTee();

			// create an OAuth session 
			OAuthSession oAuthSession = OAuthSessionManager.getInstance().createSession(currentSecSignId.getUserName(), null, null, null, client, savedInTee, null);
		
			String redirectUri = client.getRedirectUri();
			String redirectBase;
			// A URI that already has a query gets an ampersand, else a question mark; for example
			// cb?x=1 becomes cb?x=1&. The result is used only in the log.
			if (redirectUri.indexOf('?') > 0) {
				redirectBase = redirectUri + '&';
			} else {
				redirectBase = redirectUri + '?';
			}

			// the authorization code itself is not logged
			String logMsg = "SecSign ID "+currentSecSignId.getUserName()+" has authenticated. Sending Redirect URL '"+redirectBase+"code=...' as specified in the OpenID Connect Authorize request.";
			Logger.logInfo(logMsg);
		
			AuthorizationCodeRequest resp = new AuthorizationCodeRequest(0);
			// The response carries the plain redirect URI, not the one with the code appended.
			resp.setAuthorizationCode(oAuthSession.getAuthCode().getValue());
			resp.setRedirectUrl(redirectUri);
		
			writeResponse(resp);
		} else {
			//user does not match, send failure response
			sendResultCode (21);
			Logger.logVerbose("No SecSign ID '"+currentSecSignId.getUserName()+"' found.");
		}	
	}
	

	/**
	 * Looks up an identity in this organization and converts errors to StatusException: status 2
	 * from CodedAuthException is kept, and everything else becomes 10.
	 */
	private final SecSignID findSecSignId (String userName, boolean orgAllowed, Connection con)	throws StatusException {
		SecSignIdBL secSignIdDao = new SecSignIdBL(getAppContext(), null);
		try {
			return secSignIdDao.findSecSignId(userName, orgId, orgAllowed, con);
		} catch (SQLException | CodedAuthException e) {
			int statusCode = 10;
			// Callers answer status 2 with result 21.
			if (e instanceof CodedAuthException && ((CodedAuthException)e).getStatus() == 2) {
				statusCode = 2;
			}
			throw new StatusException(e.getMessage(),statusCode,e);
		}
	} // findSecSignId

	/**
	 * Handle request from Auth Server to deliver the encrypted share for the modulus
	 * @param request
	 * @return true if the request has been rejected
	 * @throws StatusException 
	 */
	protected boolean handleEncryptedShareRequest(ServiceInfoParams request) throws StatusException {
		// Returns the encrypted share for a known starter key fingerprint; an unknown fingerprint
		// answers result 1 and returns true. A storage directory that is not configured, or a read
		// error, raises status 2.
		byte[] modulusFingerprint = request.getExtraData();
		Logger.logInfo("Client requests an encrypted share for the modulus fingerprint " + HexUtil.toHex(modulusFingerprint));

		boolean rejected = false;
		ResultCodeParams shareResponse;
		
		// The starter is looked up by the fingerprint sent in the message.
		PortalStarterKey portalStarter = PortalStarterKey.findByModulusHash(modulusFingerprint);
		if (null == portalStarter) {
			Logger.logError("There is no approved SecSign SDE starter with the specified modulus finger print " + HexUtil.toHex(modulusFingerprint));
			shareResponse = new ResultCodeParams(1, null);
			rejected = true;
		} else {
			// Without a storage service the share file cannot be found.
			if (!DocumentStorageService.isAvailable()) {
				throw new StatusException(
						"No directory to store the content of the transferred files has been configured."
						+ " Property secsignidportal.transferredfiles.contentdir must have a value.",
						2);
			} else {
				// The file name comes from the starter and sits in the storage content directory.
				File portalShareFile = new File(DocumentStorageService.getInstance().getContentDirectory(),
						portalStarter.encryptedShareFileName());

				Logger.logVerbose("Reading the encrypted share to start the SDE server for "+portalStarter.getOwnerName()+" from "+portalShareFile.getAbsolutePath());
				byte[] share;
				try {
					share = FileUtil.readFile(portalShareFile);
				}
				catch (IOException e) {
					throw new StatusException("Could not read the encrypted share to start the SDE server from a file: " + e.getMessage(),
							2, e);
				} // try/catch
				shareResponse = new ResultCodeParams(0, share);
			} // if
		} // if

		writeResponse(shareResponse);
		// processMessage uses this value as needResponse.
		return rejected;
	} // handleEncryptedShareRequest


	/**
	 * Pool the decrypted share from the SecSign ID Portal starter
	 * @param msg the message with the decrypted share to be pooled 
	 * @return always true
	 * @throws StatusException 
	 */
	protected boolean poolDecryptedShare(DecryptedShareResponse msg) throws StatusException {
		// Adds a decrypted share to the storage key pool and reports how many starters are still
		// needed; the other approved starters are emailed about the progress.
		PoolResultResponse poolResultResponse;
		byte[] modulusHash = msg.getModulusFingerprint();
		Logger.logVerbose("Client has sent a decrypted share for the modulus fingerprint " + HexUtil.toHex(modulusHash));

		// An unknown fingerprint answers 1 with -1 open.
		PortalStarterKey portalStarter = PortalStarterKey.findByModulusHash(modulusHash);
		if (null == portalStarter) {
			Logger.logError("There is no approved SecSign Portal starter with the specified modulus finger print " + HexUtil.toHex(modulusHash));
			poolResultResponse = new PoolResultResponse(1, -1);
		} else {
			Logger.logInfo("Pooling the decrypted share from " + portalStarter.getOwnerName() + ".");

			String email = null;
			try {
				// open is the number of shares still needed; 0 means the start is complete.
				int open = DocumentStorageService.getInstance().poolEncryptionKey(portalStarter.getOwnerName(), msg.getDecryptedShare());
				poolResultResponse = new PoolResultResponse(0, open);

				// create an e-mail notice
				email = portalStarter.getOwnerName() + " has contributed to start the SecSign ID Portal. ";
				// For example, open 2 produces an email saying 2 more starters are still required.
				if (open > 0) {
					email += open + " more starters are still required to complete the SecSign ID Portal start.";
				} else if (open == 0) { // the portal has been successfully started
					email += "The SecSign ID Portal start has completed.";
				} else {
					// A negative open value sends no email.
					email = null;
				} // if

			} catch (Exception e) {
				Logger.logError("The Shamir share of " + portalStarter.getOwnerName() + " could not be pooled: " + e.getMessage());
				Logger.logError(e);
				poolResultResponse = new PoolResultResponse(2, -1);
			} finally {
				// Runs whether or not the pooling succeeded.
				closeConnections();
			}

			if (null != email) {
				// The mail goes out after the pooling, and the response follows it.
				sendMailToPortalStarters(email, getAppContext());
			} // if
		} // if

		// The pool result is always written, so true is returned.
		writeResponse(poolResultResponse);
		return true;
	} // poolDecryptedShare


	/**
	 * Emails every approved starter; a missing admin sender address sends nothing, and a failure
	 * for one recipient is logged while the loop continues.
	 */
	public static void sendMailToPortalStarters(String message, AppContext context) {
		String adminFrom = context.getMailService().getSettings().getAdminFrom();
		// Without a sender address no mail is attempted.
		if (null == adminFrom) {
			Logger.logError("Cannot send an e-mail to the SecSign ID Portal starters since the property secappserver.mail.admin.from is missing in the properties file.");
		} else {
			// Recipients are the owner names of the approved starters.
			PortalStarterKey[] starters = PortalStarterKey.getApprovedStarters();
			for (PortalStarterKey starter : starters) {
				String to = starter.getOwnerName();
				Logger.logTrace("Sending an e-mail to Portal starter "+to);
				
				// Sent without attachments.
				try {
					context.sendMail(to, "SecSign ID Portal start requires your attention", message, adminFrom, (File[])null);
				} catch (StatusException ae) {
					Logger.logError("Could not send an e-mail to the SecSign ID Portal starter \"" + to + "\": " + ae.getMessage());
					Logger.logError(ae);
				}
			} // for
		}
		
	}
} // class MobileRequestHandler
