package seltato;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;

import welroren.mobile.bo.MobileDevice;

/**
 * Single worker thread that drains a bounded queue of push requests and posts each one to the
 * Firebase Cloud Messaging v1 endpoint. Only the first organization's push settings are used.
 */
public class GcmPushQueue extends Thread {

	private AppContext database;

	private AccountService deviceService;
	private JsonObject serviceAccount;

	/**
	 * Holds at most 50 entries (see the constructor). Producers never block, and extra requests
	 * are dropped.
	 */
	private ArrayBlockingQueue<PushRequest> queue;

	/**
	 * Cached OAuth bearer token. Null means a new one is requested before the next send. It is
	 * cleared whenever Firebase answers UNAUTHENTICATED.
	 */
	private String accessToken;

	private final int tlsMinVersion;
	private final int tlsMaxVersion;
	private TlsSessionCache tokenCache;


	/**
	 * Creates a new {@link GcmPushQueue} object and loads the push notification settings from the database.
	 * 
	 * @param service		The service used to look up the mobile devices.
	 * @param database		The application context providing database connections and configuration.
	 */
	public GcmPushQueue(AccountService service, AppContext database){
		// offer() is used on this queue, so when 50 entries are waiting, new requests are
		// discarded instead of blocking the caller.
		this.queue = new ArrayBlockingQueue<PushRequest>(50);
		this.setName("GCM-queue"+ObjectIds.idOf(this)+">"+ObjectIds.currentId());
		this.database = database;
		this.deviceService = service;
		
		// If loading the settings fails, the transaction is rolled back and the error is
		// swallowed. serviceAccount then stays null and enqueue discards every request until
		// reloadSettings succeeds.
		Connection conn = null;
		try{
			conn = database.getConnection();

			Long orgId = database.getFirstOrgId(conn);
			this.reloadSettings(orgId, conn);

			database.commit(conn);
			
		}catch (Exception e)
		{
			database.rollback(conn, e);
		}
		finally
		{
			database.releaseConnection(conn);
		}
		
		this.tokenCache = new TlsSessionCache(AppContext.getRandom(), 3600L);
		// The TLS bounds are assigned after the try block, so they are set even when loading the
		// settings failed.
		this.tlsMinVersion = database.getConfig().getTlsMinVersionMinor();
		this.tlsMaxVersion = database.getConfig().getTlsMaxVersionMinor();
	}

	@Override
	public synchronized void start(){
		super.start();
		Logger.logInfo("Google Firebase Cloud Messaging Queue started.");
	}

	
	/**
	 * Adds a push request to the queue.
	 * @param req	The push request to send.
	 */
	public void enqueue(PushRequest req){
		// Checked here and again in run(), because reloadSettings can clear the account while
		// requests are still waiting.
		if (serviceAccount == null) {
			Logger.logVerbose("Discarded the Google push notification request since the android firebase service account is "
					+ "not set in the push notification settings in the dashboard.");
			return;
		}
		
		if (!queue.offer(req)) {
			Logger.logError("Discarded the Google push notification request since the waiting queue is full. Can't add Entry for SecSignID "
							+ req.getSecSignId().getName() + " and mobileDeviceIndex " + req.getDeviceIndex());
		} else {
			Logger.logVerbose("Added Entry to Google push notification waiting queue: SecSignID " + req.getSecSignId().getName()
							+ ", mobileDeviceIndex " + req.getDeviceIndex());
		}
	}

	/**
	 * Sends a push notification: it is queued like any other request.
	 */
	public void sendPush(PushRequest req) {
		enqueue(req);
	}

	/**
	 * Reads push requests from the queue and tries to deliver them.
	 */
	@Override
	public void run(){
		Logger.logVerbose("Starting run loop for Google push notification waiting queue");
		// The loop never exits. An interrupt is logged and the thread keeps serving after a
		// one-second pause, so interrupting does not stop it.
		while (true){

			PushRequest req;
			try{
				Logger.logVerbose("Waiting for next entry in Google push notification waiting queue");
				req = queue.take();
				Logger.logVerbose("Got next entry in Google push notification waiting queue");

			}catch (InterruptedException e){
				Logger.logError("GCM queue interrupted in take()");
				Logger.logException(e);
				try { Thread.sleep(1000); } catch (InterruptedException ex) {
					Logger.logError("GCM queue interrupted while waiting before the next run");
					Logger.logException(ex);
				}
				continue;
			}

			// The settings may have been cleared after this entry was queued. The entry is dropped
			// rather than retried.
			JsonObject account = serviceAccount;
			if (account == null) {
				Logger.logError("Google Firebase Service Account is not set. Skipping entry in push notification waiting queue");
				continue;
			}
			String projectId = account.getString("project_id");

			Connection conn = null;
			try{
				// Find the corresponding mobile device
				conn = database.getConnection();

				MobileDevice device = deviceService.findDevice(req.getSecSignId(), req.getDeviceIndex(), conn);

				Long orgId = req.getSecSignId().getOrgId();
				String hostport = database.getConfig().getHostPort(orgId).toString();
				if (device.getPushToken() != null){
					String deviceToken = new String(device.getPushToken().getBytes());

					String userBefore = null;
					String deviceBefore = null;
					// Stays -1 for restore requests. It is only used in the log lines.
					long deviceIndex = -1;
					String pushMessage = null;

					
					// An unknown request type leaves pushMessage null. Nothing is sent, and the
					// transaction is still committed below.
					if (req instanceof LoginRequest2) {
						LoginRequest2 loginRequest = (LoginRequest2) req;
						userBefore = loginRequest.getSecSignId().getName();
						deviceBefore = loginRequest.getDeviceName();
						pushMessage = buildLoginMessage(loginRequest, deviceToken, hostport);
						deviceIndex = loginRequest.getDeviceIndex();
						Logger.logInfo("Sending Google login push notification to " + userBefore 
								+ " (Index " + deviceIndex + ") [" + deviceBefore + "]: \"" + deviceToken + "\"");

					} else if (req instanceof RestoreRequest) {
						RestoreRequest restoreRequest = (RestoreRequest) req;
						userBefore = restoreRequest.getSecSignId().getName();
						deviceBefore = restoreRequest.getText();
						long restoreTime = restoreRequest.getDate().getTime();
						pushMessage = buildRestoreMessage(restoreRequest, deviceToken, hostport);
						Logger.logInfo("Sending Google restore push notification to " + userBefore 
								+ " [" + deviceBefore + ", restoreDate=" + restoreTime + "]: \"" + deviceToken + "\"");

					} else if (req instanceof TransactionRequest) {
						TransactionRequest transactionRequest = (TransactionRequest) req;
						userBefore = transactionRequest.getSecSignId().getName();
						deviceBefore = transactionRequest.getDeviceName();
						pushMessage = buildTransactionMessage(transactionRequest, deviceToken, hostport);
						deviceIndex = transactionRequest.getDeviceIndex();
						Logger.logInfo("Sending Google transaction push notification to " + userBefore 
								+ " (Index " + deviceIndex + ") [" + deviceBefore + "]: \"" + deviceToken + "\"");

					} else if (req instanceof InfoRequest) {
						InfoRequest infoRequest = (InfoRequest) req;
						userBefore = infoRequest.getSecSignId().getName();
						pushMessage = buildInfoMessage(infoRequest, deviceToken, hostport);
						deviceIndex = infoRequest.getDeviceIndex();
						Logger.logInfo("Sending Google info push notification to " + userBefore 
								+ " (Index " + deviceIndex + "): \"" + deviceToken + "\"");
						
					} else {
						Logger.logError("Can't send google push notification because the type is unknown: " 
								+ req.getClass().getName());
					}

					// Ask for the access token
					if (this.accessToken == null)
						this.accessToken = FirebaseAccessTokenProvider.requestAccessToken(serviceAccount);

					// Either a null message or a failed token request skips the send for this
					// entry only.
					if (pushMessage != null && this.accessToken != null) {
						try {
							sendMessage(projectId, req, pushMessage, conn);
						} catch (CodedAuthException ex) {
							// Code 37 is raised by sendMessage only for ACCESS_TOKEN_EXPIRED. The
							// retry happens once. If the second attempt fails, the exception
							// reaches the outer catch and the transaction is rolled back.
							if (ex.getCode() == 37) {
								// Token has expired. Refresh it and try again
								Logger.logInfo("Requesting a new access token for the firebase push server and retrying the last request.");
								this.accessToken = FirebaseAccessTokenProvider.requestAccessToken(serviceAccount);
								sendMessage(projectId, req, pushMessage, conn);
							} else
								throw ex;
						}
						
					} else
						Logger.logError("Can't send firebase push notification because the message or the access token is null");
					
				}else{
					Logger.logWarning("Google push notification could not be sent, because DeviceToken == null for SecSignID " 
							+ req.getSecSignId().getName() + " and mobileDeviceIndex " + req.getDeviceIndex());
				}

				// Also commits any device-token removal that sendMessage made on this same
				// connection.
				database.commit(conn);

			} catch (Exception e) {
				// A failure rolls back a pending token removal as well. The request is not
				// re-queued.
				database.rollbackWithMessage(conn, "Google push notification could not be sent", e);

			} finally {
				database.releaseConnection(conn);
			}
		}
	}

	
	/**
	 * Posts one message and classifies the JSON body. Outcomes: "name" means success; an expired
	 * token throws code 37; UNREGISTERED, INVALID_ARGUMENT and SENDER_ID_MISMATCH clear the stored
	 * token; anything else is only logged.
	 */
	private final void sendMessage(String projectId, PushRequest pushReq, String pushMessage, Connection conn) 
			throws MalformedURLException, IOException, StatusException, UnsupportedEncodingException, JsonParseException, 
				   AuthException2, CodedAuthException, BoException, SQLException {
		// Send the request to the Firebase push server
		Map<String,String> headers = new HashMap<String, String>();
		// Reads the field at call time, so the retry in run() picks up the refreshed token.
		headers.put("Authorization", "Bearer " + accessToken);

		Logger.logVerbose("FCM Message: " + pushMessage);
		
		String firebaseUrl = "https://fcm.googleapis.com/v1/projects/" + projectId + "/messages:send";
		HttpRequest2 firebaseRequest = new HttpRequest2(firebaseUrl, "POST", tokenCache, tlsMinVersion, 
														tlsMaxVersion, null, false, 20, 
														headers, pushMessage.getBytes(StandardCharsets.UTF_8), 
														"application/json", false, false);
		firebaseRequest.send();
		HttpResponse firebaseResponse = firebaseRequest.getResponse(false);
		
		// Get the response data from the server
		String firebaseResponseData = new String(firebaseResponse.getBody(), StandardCharsets.UTF_8);
		// The HTTP status is only logged. The outcome is decided from the JSON body alone.
		int firebaseHttpCode = firebaseRequest.getResponseCode();
		
		// The body and status are read before close().
		firebaseRequest.close();

		// Handle the server responses
		JsonObject responseJson = JsonParser.parse(firebaseResponseData);
		if (responseJson.has("name")) {
			// The message was successfully sent to the FCM server and 
			// the server returned the unique identifier of the message
			Logger.logInfo("Android Firebase push notification successfully sent (" + responseJson.getString("name") + ")");

		} else if (responseJson.has("error")) {
			String errorCode = responseJson.getObject("error").getString("code");
			String errorStatus = responseJson.getObject("error").getString("status");
			String errorMessage = responseJson.getObject("error").getString("message");
			
			// Any UNAUTHENTICATED answer forces a new token on the next send, even when the reason
			// is not expiry.
			if (errorStatus.equals("UNAUTHENTICATED"))
				this.accessToken = null;
			
			// Only the first entry of "details" is inspected.
			if (errorStatus.equals("UNAUTHENTICATED") && responseJson.getObject("error").has("details") &&
				responseJson.getObject("error").getArray("details").getObject(0).getString("reason").equals("ACCESS_TOKEN_EXPIRED")) {
				// If the access token for the push server has expired, every further request 
				// is also going to fail. So, we want to re-send the request with a new access token

				Logger.logInfo("The access token for the firebase push notification server has expired.");
				// The code 37 must stay in step with the check in run().
				throw new CodedAuthException("Access Token expired", 37);
				
			} else if (errorCode.equals("404") && errorStatus.equals("NOT_FOUND") && responseJson.getObject("error").has("details") &&
					responseJson.getObject("error").getArray("details").getObject(0).has("errorCode") &&
					responseJson.getObject("error").getArray("details").getObject(0).getString("errorCode").equals("UNREGISTERED")) {
				
				// The FCM token was unregistered and should therefore be removed from the database. 
				// As we just received an error sending a push notification, we directly remove the 
				// token from the database
				Logger.logVerbose("Received error from Firebase server with HTTP code " + firebaseHttpCode + 
								  " Msg:" + pushMessage + " and response: " + firebaseResponseData);
				Logger.logInfo("There was a Google API error sending firebase push notification to android device. Error:"
						+ errorCode + " Status:" + errorStatus + " Message: " + errorMessage);
				Logger.logInfo("Removing android push Token from DB because it is not registered for SecSign ID '" 
								+ pushReq.getSecSignId().getName() + "' and deviceIndex " + pushReq.getDeviceIndex());
				
				// Remove the device push token from the database
				removeDeviceToken(pushReq, conn);

			} else if (errorCode.equals("400") && errorStatus.equals("INVALID_ARGUMENT")) {
				// The device token (push token) is invalid and can't be used to send push 
				// notifications to the associated device
				Logger.logVerbose("Received error from Firebase server with HTTP code " + firebaseHttpCode + 
								  " Msg:" + pushMessage + " and response: " + firebaseResponseData);
				// Any 400 INVALID_ARGUMENT answer removes the stored token, regardless of the
				// details.
				Logger.logError("There was a Google API error sending firebase push notification to android device. Error:"
						+ errorCode + " Status:" + errorStatus + " Message: " + errorMessage);
				Logger.logInfo("Removing android push Token from DB because it is not a valid push token for SecSign ID '" 
								+ pushReq.getSecSignId().getName() + "' and deviceIndex " + pushReq.getDeviceIndex());

				// Remove the device push token from the database
				removeDeviceToken(pushReq, conn);
				
			} else if (errorCode.equals("403") && errorStatus.equals("PERMISSION_DENIED") && responseJson.getObject("error").has("details") &&
					   responseJson.getObject("error").getArray("details").getObject(0).has("errorCode") &&
					   responseJson.getObject("error").getArray("details").getObject(0).getString("errorCode").equals("SENDER_ID_MISMATCH")) {
				// The FCM token does not match the sender id
				Logger.logVerbose("Received error from Firebase server with HTTP code " + firebaseHttpCode + 
								  " Msg:" + pushMessage + " and response: " + firebaseResponseData);
				Logger.logError("There was a Google API error sending firebase push notification to android device. Error:"
						+ errorCode + " Status:" + errorStatus + " Message: " + errorMessage);
				Logger.logInfo("Removing android push Token from DB because it is not a valid push token for SecSign ID '" 
								+ pushReq.getSecSignId().getName() + "' and deviceIndex " + pushReq.getDeviceIndex());
				
				// Remove the device push token from the database
				removeDeviceToken(pushReq, conn);
				
			} else {
				Logger.logVerbose("Received error from Firebase server with HTTP code " + firebaseHttpCode + 
								  " Msg:" + pushMessage + " and response: " + firebaseResponseData);
				Logger.logError("There was a Google API error sending firebase push notification to android device. Error:" 
						+ errorCode + " Status:" + errorStatus + " Message: " + errorMessage);
			}
			
		} else {
			Logger.logVerbose("Received error from Firebase server with HTTP code " + firebaseHttpCode + 
							  " Msg:" + pushMessage + " and response: " + firebaseResponseData);
			Logger.logError("There was an error sending the push notification but the endpoint returned no known error code");
		}
	}
	
	
	/**
	 * Clears deviceToken and tokenUpdateDate on the row matching this device index and SecSignID
	 * database id. It runs in the caller's transaction, so it only persists when run() commits.
	 */
	private final void removeDeviceToken(PushRequest pushReq, Connection conn)
			throws StatusException, SQLException, LookupException, BoException {
		MobileDeviceDao deviceDao = new MobileDeviceDao(AppContext.getInstance(), null);
		MobileDevice filter = new MobileDevice();
		filter.setDeviceIndex(Long.valueOf(pushReq.getDeviceIndex()));
		filter.setSecSignId(pushReq.getSecSignId().getDbId());
		MobileDevice setAttributes = new MobileDevice();
		setAttributes.setNullColumns("deviceToken", "tokenUpdateDate"); // Null token
		deviceDao.update(setAttributes, filter, conn);
	}
	

	/**
	 * Builds a type "1" (login) message. The TTL is the remaining time to expiry in whole seconds.
	 * For example, 90,500 ms left gives "90s", because integer division truncates.
	 */
	private static String buildLoginMessage(LoginRequest2 req, String deviceToken, String hostport) {
		// Create the data for the push message
		Map<String, String> data = new HashMap<String, String>();
		data.put("type", "1");
		data.put("server", escapeJson(req.getDeviceName()));
		data.put("userID", req.getSecSignId().getName());
		data.put("hostport", hostport);
		// An authSessionType of 0 is left out of the payload entirely.
		if (req.getAuthSessionType() != 0){
			data.put("authSessionType", String.valueOf(req.getAuthSessionType()));
		}
		
		// Create the android options for the push message
		Map<String, String> android = new HashMap<String, String>();
		android.put("ttl", (int) ((req.getDate().getTime() - new Date().getTime()) / 1000) + "s");
		android.put("priority", "high");
		
		// Create the 'message' element for the JSON push message
		Map<String, Object> message = new HashMap<String, Object>();
		message.put("data", data);
		message.put("token", deviceToken);
		message.put("android", android);

		// Create the root JSON object
		Map<String, Object> jsonRoot = new HashMap<String, Object>();
		jsonRoot.put("message", message);

		// Create a json object from the Firebase message
		return JsonFormatter.toJson(jsonRoot, false);
	}
	
	
	/**
	 * Builds a type "2" (restore) message. Unlike the other message types, its TTL is fixed and
	 * does not depend on an expiry date.
	 */
	private static String buildRestoreMessage(RestoreRequest req, String deviceToken, String hostport) {
		// Create the data for the push message
		Map<String, String> data = new HashMap<String, String>();
		data.put("type", "2");										// Message type for restore request
		data.put("devicename", escapeJson(req.getText()));
		data.put("restoredsecsignid", req.getSecSignId().getName());	// SecSignID to restore
		data.put("devicetype", String.valueOf(req.getVersion()));
		data.put("restoreDate", String.valueOf(req.getDate().getTime()));
		data.put("hostport", hostport);
		if(req.getAuthSessionType() != 0){
			data.put("authSessionType", String.valueOf(req.getAuthSessionType()));
		}
		
		// Create the android options for the push message
		Map<String, String> android = new HashMap<String, String>();
		android.put("ttl", "604800s");								// 7 days
		android.put("priority", "high");
		
		// Create the 'message' element for the JSON push message
		Map<String, Object> message = new HashMap<String, Object>();
		message.put("data", data);
		message.put("token", deviceToken);
		message.put("android", android);

		// Create the root JSON object
		Map<String, Object> jsonRoot = new HashMap<String, Object>();
		jsonRoot.put("message", message);

		// Create a json object from the Firebase message
		return JsonFormatter.toJson(jsonRoot, false);
	}
	
	
	/**
	 * Builds a type "3" (transaction) message. The TTL is computed the same way as for login.
	 */
	private static String buildTransactionMessage(TransactionRequest req, String deviceToken, String hostport) {
		// Create the data for the push message
		Map<String, String> data = new HashMap<String, String>();
		data.put("type", "3");
		data.put("server", escapeJson(req.getDeviceName()));
		data.put("userID", req.getSecSignId().getName());
		data.put("transactionMsg", escapeJson(req.getText()));
		data.put("hostport", hostport);
		if (req.getAuthSessionType() != 0) {
			data.put("authSessionType", String.valueOf(req.getAuthSessionType()));
		}

		// Create the android options for the push message
		Map<String, String> android = new HashMap<String, String>();
		android.put("ttl", (int) ((req.getDate().getTime() - new Date().getTime()) / 1000) + "s");
		android.put("priority", "high");
		
		// Create the 'message' element for the JSON push message
		Map<String, Object> message = new HashMap<String, Object>();
		message.put("data", data);
		message.put("token", deviceToken);
		message.put("android", android);

		// Create the root JSON object
		Map<String, Object> jsonRoot = new HashMap<String, Object>();
		jsonRoot.put("message", message);

		// Create a json object from the Firebase message
		return JsonFormatter.toJson(jsonRoot, false);
	}
	
	
	/**
	 * Builds a type "4" (info) message. The TTL is computed the same way as for login.
	 */
	private static String buildInfoMessage(InfoRequest req, String deviceToken, String hostport) {
		// Create the data for the push message
		Map<String, String> data = new HashMap<String, String>();
		data.put("type", "4");
		data.put("userID", req.getSecSignId().getName());
		data.put("infoText", escapeJson(req.getText()));
		data.put("hostport", hostport);
		if (req.getAuthSessionType() != 0) {
			data.put("authSessionType", String.valueOf(req.getAuthSessionType()));
		}

		// Create the android options for the push message
		Map<String, String> android = new HashMap<String, String>();
		android.put("ttl", (int) ((req.getDate().getTime() - new Date().getTime()) / 1000) + "s");
		android.put("priority", "high");
		
		// Create the 'message' element for the JSON push message
		Map<String, Object> message = new HashMap<String, Object>();
		message.put("data", data);
		message.put("token", deviceToken);
		message.put("android", android);

		// Create the root JSON object
		Map<String, Object> jsonRoot = new HashMap<String, Object>();
		jsonRoot.put("message", message);

		// Create a json object from the Firebase message
		return JsonFormatter.toJson(jsonRoot, false);
	}

	
	/**
	 * Backslashes are doubled before quotes are escaped. In the reverse order, the backslash added
	 * before each quote would be doubled again. Example: a"b\c becomes a\"b\\c. A null input
	 * throws.
	 */
	private static String escapeJson(String str) {
		return str.replaceAll("\\\\", "\\\\\\\\").replaceAll("\"", "\\\\\"");
	}
	

	
	/**
	 * Only the first organization's settings are supported, so any other orgId is replaced by it.
	 * orgId must not be null. A failure is logged and keeps the previous account.
	 */
	public void reloadSettings(Long orgId, Connection conn) {

		if (!orgId.equals(database.getFirstOrgId(conn))) {
			Logger.logWarning("Given OrgID " + orgId + " when reloading push settings from db does not "
							+ "equal the org id " + database.getFirstOrgId(conn) + " of the first org and will be "
							+ "ignored, as we currently only support push notifications settings in the first org.");

			orgId = database.getFirstOrgId(conn);
		}

		// Get the settings from the database. We get them directly from the Database.
		try {
			PushNotiSettingsBl settingsBl = new PushNotiSettingsBl(database, null);
			byte[] serviceAccountData = settingsBl.findByOrgId(orgId, conn).getFirebaseServiceAccount();
			if (serviceAccountData == null) {
				Logger.logVerbose("No Google Android Firebase Service Account is set. "
						+ "Push Notifications for Android are disabled.");
				this.serviceAccount = null;
				
			} else {
				// Parse the service account settings from the byte array
				JsonObject parsedServiceAccount = FirebaseAccessTokenProvider.parseServiceAccount(serviceAccountData);
				Logger.logInfo("Loaded Google Android Firebase Service Account for Project ID " + parsedServiceAccount.getString("project_id")
						+ " from DB. Push Notifications for Android are enabled.");
				// Assigned only after parsing succeeds, so a stored account that cannot be parsed
				// leaves the previous one in place.
				this.serviceAccount = parsedServiceAccount;
			}
		} catch (Exception ex) {
			Logger.logException(ex, "Getting push notification settings from db failed");
		}
	}
}
