/*
 * Serves a REST resource for an organization's push notification settings. GET loads the stored
 * PushNotiSettings through PushNotiSettingsBl and fills resultMap with certificate expiry dates
 * and subject names, hosts, ports, bundle ids and Firebase service-account fields;
 * getTemplateBuilder then substitutes these into an HTML template. POST either sends a test push
 * to one device, or updates at most one of the Android, iOS or Mac sections, chosen by which
 * request parameter is present, then saves with saveForOrg and reloads the matching push service.
 * Uploaded certificates are re-exported under a generated password when possible and test-loaded
 * into a PKCS12 KeyStore before the save. A static import copies configured certificate files into
 * the database for an org that has none stored yet.
 */
package seltato;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;

import welroren.mobile.bo.PushNotiSettings;
import welroren.mobile.bo.SecSignID;
import welroren.pintan.bo.PinTanAdmin;

/**
 * Get and update push notifications settings.
 *
 */
public class PushNotificationSettingsHandler extends RestRequestHandler {

	@Override
	protected Set<Integer> getAllowedMethods() {
		return allowedMethods;
	}

	@Override
	protected void executeGet(final AppContext appContext, final Connection connection) throws ErrorCodeException {

		// Runs before the redirect and permission checks, so a failure here ends the request
		// before anything else is looked at.
		checkFirstOrgUser(appContext, connection);

		// GET only serves the plain settings view; when isRedirectEnabled() is true the request is
		// rejected with wrongParameterCountError().
		if (isRedirectEnabled())
			throw wrongParameterCountError();
		
		// Reading needs the getSettings permission; a refusal becomes a 403 that names the current
		// user.
		if (!AccessChecker.isAllowed("welroren.secsignid.rest.v2.PushNotificationSettings.getSettings",
				(ProviderSupplier) appContext, connection))
			throw new ErrorCodeException(
					"User '" + AccessChecker.getUserName() + "' is not allowed to get push notification settings info.",
					403);

		PushNotiSettingsBl pushNotificationSettingsBl = new PushNotiSettingsBl(appContext, getAuthContext());
		
		try {
			// Everything from this lookup down to the JavaVersion entry runs inside one try, so
			// any exception, including a lookup or JSON parse failure, is turned into the 403 at
			// the end of the method.
			PushNotiSettings pushNotiSettings = pushNotificationSettingsBl.findByOrgId(getOrgId(), connection);
			 
			// Both iOS keys are preset to empty strings so the template still gets a value for
			// them when no certificate or no password is stored.
			resultMap.put("iOSValidUntil", "");
			resultMap.put("iOSCertName", "");
			if (pushNotiSettings.getIosCert() != null  && pushNotiSettings.getIosCertPassword() != null) {
				try {
					// Parses the stored PKCS bundle with its stored password; on success the
					// certificate's expiry date and subject common name replace the empty
					// defaults.
					SoftKeyToken token = new SoftKeyToken(new PkcsCertificateData(pushNotiSettings.getIosCert(), (byte[][]) null), pushNotiSettings.getIosCertPassword(), AppContext.getCryptoProvider());
					resultMap.put("iOSValidUntil", token.getCertificate().getValidUntil());
					resultMap.put("iOSCertName", token.getCertificate().getSubject().getCommonName());
				} catch (Exception e) {
					// Any parse failure leaves iOSValidUntil empty and puts an error text in the
					// name slot, so one bad certificate does not fail the whole GET.
					resultMap.put("iOSCertName", "Can't parse the certificate. The password is probably wrong.");
				}
			}
			resultMap.put("macValidUntil", "");
			resultMap.put("macCertName", "");
			// Same handling as the iOS certificate, using the Mac certificate and password and the
			// mac* keys.
			if (pushNotiSettings.getMacCert() != null  && pushNotiSettings.getMacCertPassword() != null) {
				try {
					SoftKeyToken token = new SoftKeyToken(new PkcsCertificateData(pushNotiSettings.getMacCert(), (byte[][]) null), pushNotiSettings.getMacCertPassword(), AppContext.getCryptoProvider());
					resultMap.put("macValidUntil", token.getCertificate().getValidUntil());
					resultMap.put("macCertName", token.getCertificate().getSubject().getCommonName());
				} catch (Exception e) {
					resultMap.put("macCertName", "Can't parse the certificate. The password is probably wrong.");
				}
			}
			resultMap.put("iOSHost", pushNotiSettings.getIosHost());
			resultMap.put("iOSPort", pushNotiSettings.getIosPort());
			resultMap.put("iOSBundleId", pushNotiSettings.getIosBundleId());
			resultMap.put("macHost", pushNotiSettings.getMacHost());
			resultMap.put("macPort", pushNotiSettings.getMacPort());
			resultMap.put("macBundleId", pushNotiSettings.getMacBundleId());
			
			// The three Firebase values stay empty unless a service account is stored; then its
			// JSON is parsed and project_id, client_email and private_key_id are read from it.
			String projectId = "";
			String email = "";
			String keyId = "";
			if (pushNotiSettings.getFirebaseServiceAccount() != null) {
				JsonObject json = FirebaseAccessTokenProvider.parseServiceAccount(pushNotiSettings.getFirebaseServiceAccount());
				projectId = json.getString("project_id");
				email = json.getString("client_email");
				keyId = json.getString("private_key_id");
			}
			resultMap.put("firebaseProjectId", projectId);
			resultMap.put("firebaseEmail", email);
			resultMap.put("firebaseKeyId", keyId);
			// The running Java version is only shown when its major number is below 11; from 11 on
			// the entry is an empty string.
			if (getJavaMajorVersion() < 11)
				resultMap.put("JavaVersion", System.getProperty("java.version"));
			else
				resultMap.put("JavaVersion", "");

		} catch (Exception e1) {
			// The cause is attached, but the message always speaks of permission, whatever
			// actually failed.
			throw new ErrorCodeException(
					"User '" + AccessChecker.getUserName() + "' is not allowed to get Push Notification Settings.",
					403, e1);
		}
	}
 
	@Override
	public StringBuilder getTemplateBuilder() {
		// Relies on executeGet having filled resultMap first; toStringMap turns those entries into
		// the values replacePlaceholders puts into the template.
		StringBuilder template = loadTemplate("pattern/pattern_pushnotificationsettings.html");

		StringUtils.replacePlaceholders(template, toStringMap(resultMap));
 
		return template;
	}

	@Override
	protected void executePost(final AppContext appContext, final Connection connection)
			throws StatusException, ErrorCodeException {
		
		checkFirstOrgUser(appContext, connection);

		// Updating needs the updateSettings permission, and this check comes before every branch
		// below, including the test push.
		if (!AccessChecker.isAllowed("welroren.secsignid.rest.v2.PushNotificationSettings.updateSettings",
				(ProviderSupplier) appContext, connection))
			throw new ErrorCodeException(
					"User '" + AccessChecker.getUserName() + "' is not allowed to update Push Notification settings info.",
					403);

		// Test push path: exactly three path parameters, the first equal to "TestPushNotification"
		// ignoring case, then a user name and a device index, e.g. [TestPushNotification, <user>,
		// 2].
		if (isRedirectEnabled() && getParamCount() == 3 && "TestPushNotification".equalsIgnoreCase(getParam(0))) {
			// testing push notification
		
			String userName = getParam(1);
			SecSignID secSignID = findSecSignId(userName, true, appContext, connection);
			
			// The device index comes from the third path parameter; together with the looked-up ID
			// it selects the mobile device.
			Long deviceIndex = getParamLong(2);
			Logger.logVerbose("Sending test push notification to SecSign ID " + secSignID.getUserName() + " with DeviceIndex " + deviceIndex);
			int pushType;
			try {
				// The stored device type picks the push service below; a CodedAuthException from
				// the device lookup is rethrown as a StatusException carrying its message and
				// cause.
				pushType = getIdServerClient().getMobileDevice(secSignID, deviceIndex, connection).getDeviceType().intValue();
			}catch(CodedAuthException e1){
				throw new StatusException("Can't get MobileDevice for SecSign ID " + secSignID.getUserName() + " with deviceIndex " + deviceIndex + ": " + e1.getMessage(), e1);
			}
			
			// One request object, stamped with the current time and the caller's display name, is
			// handed to whichever push service is chosen.
			TransactionRequest transactionRequest = new TransactionRequest(secSignID, deviceIndex, "SecSign ID Server", new Date(), "Test Push Notification send by " + AccessChecker.getUserDisplayName());
			// A device type other than 1, 2 or 3 sends nothing, and the method still returns
			// normally.
			switch (pushType) {
			case 1: // iOS
				getIdServerClient().getIosPushService().sendPush(transactionRequest);				
				break;
			case 2: // Android
				getIdServerClient().getAndroidPushService().sendPush(transactionRequest);
				break;
			case 3: // Mac
				getIdServerClient().getMacPushService().sendPush(transactionRequest);
				break;
			default:
				break;
			}
			
			// Returning here keeps a test-push request from also falling into the settings-update
			// branches.
			return;
		}

		// The branch is chosen by which parameter is present, checked in the order android,
		// iOSHost, macHost; a POST carrying none of them changes nothing.
		if (hasParam("android")) {			
			HttpResponse firebaseServiceAccountResponse = getRequest().getUploadedFile("firebaseServiceAccount");
			// No uploaded file gives null, which later clears the stored service account.
			byte[] firebaseServiceAccount = firebaseServiceAccountResponse == null ? null: firebaseServiceAccountResponse.getContent();
			String firebaseProjectId = "Not Set";
			if (firebaseServiceAccount != null) {
				// This parse only feeds the log line and sits outside the try below, so an
				// exception here is not turned into the 403 message.
				JsonObject json = FirebaseAccessTokenProvider.parseServiceAccount(firebaseServiceAccount);
				firebaseProjectId = "Firebase Project ID " + (json.getString("project_id"));
			}
 			Logger.logVerbose("Updating Android Push Notification Settings: firebaseServiceAccount=" + firebaseProjectId);

			try {
				PushNotiSettingsBl pushNotificationSettingsBl = new PushNotiSettingsBl(appContext, getAuthContext());

				PushNotiSettings pushNotiSettings = pushNotificationSettingsBl.findByOrgId(getOrgId(), connection);
				pushNotiSettings.setFirebaseServiceAccount(firebaseServiceAccount);
				// Besides storing null, the field name is passed to setEmptyFields; the iOS and
				// Mac branches do the same for the fields they clear.
				if (firebaseServiceAccount == null)
					pushNotiSettings.setEmptyFields(new String[] { "fbServiceAccntJson" });
				pushNotificationSettingsBl.saveForOrg(pushNotiSettings, getOrgId(), connection);
				
				// The Android push service is only reloaded after saveForOrg has returned without
				// an exception.
				getIdServerClient().getAndroidPushService().reloadSettings(getOrgId(), connection);
			} catch (Exception e1) {
				throw new ErrorCodeException(
						"User '" + AccessChecker.getUserName() + "' is not allowed to update Push Notification Settings.",
						403, e1);
			}
		} else if (hasParam("iOSHost")) {
			String iOSHost = getStringValue("iOSHost");
			String iOSPort = getStringValue("iOSPort");
			String iOSBundleId = getStringValue("iOSBundleId");
			String iOSPassword = getStringValue("iOSPassword");
			// When keepPushCertificate is true the stored certificate and password are left
			// untouched and any uploaded file is ignored.
			Boolean iOSKeepPushCertificate = getBoolValue("keepPushCertificate");

			HttpResponse iOSCertFileResponse = getRequest().getUploadedFile("iOSCertFile");
			byte[] iOSCertFileContent = iOSCertFileResponse == null ? null : iOSCertFileResponse.getContent();

			Logger.logVerbose("Updating iOS Push Notification Settings: iOSHost=" + iOSHost + " iOSPort=" + iOSPort
					+ " iOSBundleId=" + iOSBundleId + " iOSCertFile=" + iOSCertFileContent + " keepPushCertificate="
					+ iOSKeepPushCertificate);
			// A new file with no password is refused before the stored settings are read, unless
			// the keep flag is set; this exception is thrown outside the try, so it keeps its own
			// message.
			if (iOSCertFileContent != null && iOSPassword == null && (iOSKeepPushCertificate == null || iOSKeepPushCertificate == false))
				throw new ErrorCodeException("Password for the certificate file is missing.",
						403);

			try {
				PushNotiSettingsBl pushNotificationSettingsBl = new PushNotiSettingsBl(appContext, getAuthContext());

				PushNotiSettings pushNotiSettings = pushNotificationSettingsBl.findByOrgId(getOrgId(), connection);
				List<String> leerFelder = new LinkedList<String>();
				pushNotiSettings.setOrgId(getOrgId());
				pushNotiSettings.setIosHost(iOSHost);
				// An empty or non-numeric port makes Long.parseLong throw NumberFormatException,
				// which the generic catch turns into the permission-style 403.
				pushNotiSettings.setIosPort(Long.parseLong(iOSPort));
				pushNotiSettings.setIosBundleId(iOSBundleId);
				// Both null and an empty string are listed in leerFelder, but only null makes the
				// code below derive the bundle id from the certificate.
				if (iOSBundleId == null || iOSBundleId.isEmpty())
					leerFelder.add("iOSBundleId");
				if (iOSKeepPushCertificate == null || iOSKeepPushCertificate == false) {
					if (iOSCertFileContent != null) {
						// A StatusException raised while parsing the upload with the given
						// password is reported by the catch below as a probably wrong password.
						SoftKeyToken token = new SoftKeyToken(new PkcsCertificateData(iOSCertFileContent, (byte[][]) null),
								iOSPassword, AppContext.getCryptoProvider());
						// With no bundle id sent, it is taken from the certificate common name;
						// extractBundleId returns null when the name does not match its pattern.
						if (iOSBundleId == null)
							pushNotiSettings.setIosBundleId(extractBundleId(token.getCertificate().getSubject().getCommonName()));
						// only save with random password if we have the ability
						try {
							// The bundle is re-exported under a generated password; if the export
							// throws, the uploaded bytes and the user's password are kept and only
							// a warning is logged.
							String rndPass = generatePkcs12Password();
							byte[][] exportedKeys = token.exportKeys(rndPass, true);
							// Password and bytes are replaced only after exportKeys succeeds, so
							// the stored pair always belongs together.
							iOSPassword = rndPass;
							iOSCertFileContent = exportedKeys[0];
						    Logger.logVerbose("Saved pkcs12 with new random password");
						} catch (Exception e) {
						    Logger.logWarning("Can't export pkcs12 with new random password");
						}
						pushNotiSettings.setIosCert(iOSCertFileContent);
						pushNotiSettings.setIosCertPassword(iOSPassword);
						
						// test loading the certificate
						KeyStore keyStore = KeyStore.getInstance("PKCS12");
						// This test load runs before saveForOrg, so a bundle the JDK cannot open
						// aborts the request and nothing is saved; an IOException here gives the
						// ASCII-password message.
						keyStore.load(new ByteArrayInputStream(iOSCertFileContent), iOSPassword.toCharArray());
						KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
						keyManagerFactory.init(keyStore, iOSPassword.toCharArray());
					} else {
						// Without the keep flag and without a file, certificate and password are
						// cleared, and both names go into leerFelder.
						pushNotiSettings.setIosCert((byte[]) null);
						pushNotiSettings.setIosCertPassword((String) null);
						leerFelder.add("iOSCert");
						leerFelder.add("iOSPassword");
					}
				}
				// setEmptyFields is only called when at least one field was cleared or left empty.
				if (leerFelder.isEmpty() == false)
					pushNotiSettings.setEmptyFields(CollectionUtils.toArray(leerFelder));
				pushNotificationSettingsBl.saveForOrg(pushNotiSettings, getOrgId(), connection);
				
				getIdServerClient().getIosPushService().reloadConnection(connection, getOrgId(), false);
			} catch (IOException e1) {
				throw new ErrorCodeException("Can't parse the certificate file. Only ASCII passwords are allowed.",
						403, e1);
			} catch (StatusException e1) {
				throw new ErrorCodeException(
						"Can't parse the certificate file. The password for the certificate is probably wrong.",
						403, e1);
			} catch (Exception e1) {
				throw new ErrorCodeException(
						"User '" + AccessChecker.getUserName() + "' is not allowed to update Push Notification Settings.",
						403, e1);
			}
		} else if (hasParam("macHost")) {
			// Same steps as the iOS branch, reading the mac* parameters and the macCertFile
			// upload; the keepPushCertificate parameter name is shared by both branches.
			String macHost = getStringValue("macHost");
			String macPort = getStringValue("macPort");
			String macBundleId = getStringValue("macBundleId");
			String macPassword = getStringValue("macPassword");
			Boolean macKeepPushCertificate = getBoolValue("keepPushCertificate");

			HttpResponse macCertFileResponse = getRequest().getUploadedFile("macCertFile");
			byte[] macCertFileContent = macCertFileResponse == null ? null : macCertFileResponse.getContent();

			Logger.logVerbose("Updating Mac Push Notification Settings: macHost=" + macHost + " macPort=" + macPort
					+ " macBundleId=" + macBundleId + " macCertFile=" + macCertFileContent + " keepPushCertificate="
					+ macKeepPushCertificate);
			// A Mac file without a password is refused here, before any database access, unless
			// keepPushCertificate is set.
			if (macCertFileContent != null && macPassword == null && (macKeepPushCertificate == null || macKeepPushCertificate == false))
				throw new ErrorCodeException("Password for the certificate file is missing.",
						403);

			try {
				PushNotiSettingsBl pushNotificationSettingsBl = new PushNotiSettingsBl(appContext, getAuthContext());

				PushNotiSettings pushNotiSettings = pushNotificationSettingsBl.findByOrgId(getOrgId(), connection);
				List<String> leerFelder = new LinkedList<String>();
				pushNotiSettings.setMacHost(macHost);
				pushNotiSettings.setMacPort(Long.parseLong(macPort));
				pushNotiSettings.setMacBundleId(macBundleId);
				if (macBundleId == null || macBundleId.isEmpty())
					leerFelder.add("macBundleId");
				// As for iOS, the stored Mac certificate is only replaced or cleared when the keep
				// flag is absent or false.
				if (macKeepPushCertificate == null || macKeepPushCertificate == false) {
					if (macCertFileContent != null) {
						SoftKeyToken token = new SoftKeyToken(new PkcsCertificateData(macCertFileContent, (byte[][]) null),
								macPassword, AppContext.getCryptoProvider());
						if (macBundleId == null)
							pushNotiSettings.setMacBundleId(extractBundleId(token.getCertificate().getSubject().getCommonName()));
						// only save with random password if we have the ability
						try {
							String rndPass = generatePkcs12Password();
							byte[][] exportedKeys = token.exportKeys(rndPass, true);
							macPassword = rndPass;
							macCertFileContent = exportedKeys[0];
						    Logger.logVerbose("Saved pkcs12 with new random password");
						} catch (Exception e) {
						    Logger.logWarning("Can't export pkcs12 with new random password");
						}
						pushNotiSettings.setMacCert(macCertFileContent);
						pushNotiSettings.setMacCertPassword(macPassword);
						
						// test loading the certificate
						KeyStore keyStore = KeyStore.getInstance("PKCS12");
						// Test load of the possibly re-exported Mac bundle; a failure skips
						// saveForOrg and the service reload.
						keyStore.load(new ByteArrayInputStream(macCertFileContent), macPassword.toCharArray());
						KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
						keyManagerFactory.init(keyStore, macPassword.toCharArray());
					} else {
						pushNotiSettings.setMacCert((byte[]) null);
						pushNotiSettings.setMacCertPassword((String) null);
						leerFelder.add("macCert");
						leerFelder.add("macPassword");
					}
				}
				if (leerFelder.isEmpty() == false)
					pushNotiSettings.setEmptyFields(CollectionUtils.toArray(leerFelder));
				pushNotificationSettingsBl.saveForOrg(pushNotiSettings, getOrgId(), connection);
				
				// Reloads the Mac push service after the save, passing true where the iOS branch
				// passes false.
				getIdServerClient().getMacPushService().reloadConnection(connection, getOrgId(), true);
			} catch (IOException e1) {
				throw new ErrorCodeException("Can't parse the certificate file. Only ASCII passwords are allowed.",
						403, e1);
			} catch (StatusException e1) {
				throw new ErrorCodeException(
						"Can't parse the certificate file. The password for the certificate is probably wrong.",
						403, e1);
			} catch (Exception e1) {
				throw new ErrorCodeException(
						"User '" + AccessChecker.getUserName() + "' is not allowed to update Push Notification Settings.",
						403, e1);
			}
		}
	}

	@Override
	protected void executePut(final AppContext appContext, final Connection connection) throws ErrorCodeException {

		// PUT is always refused; updates go through POST.
		throw methodNotAllowedError();
	}

	/**
	 * The whole common name must match; the group captures the letters, digits and dots after
	 * "Push Services: ". A name of that form ending in com.example.app yields com.example.app,
	 * while one whose id contains a hyphen fails matches() and gives null with a warning.
	 */
	public static String extractBundleId(String commonName) {

		// common name looks like "Apple iOS Push Services: <bundle id>"
		Pattern CERT_CN = Pattern.compile("Apple.*Push Services: ([a-zA-Z0-9\\.]*)");

		Matcher matcher = CERT_CN.matcher(commonName);
		if (matcher.matches() == false) {
			Logger.logWarning(
					"Can't get bundle id from push notification certificate common name because it won't match the regex: "
							+ commonName);
			return null;
		}
		return matcher.group(1);
	}

	/**
	 * @deprecated This is used only for push certificate settings migration from properties to database
	 */
	@Deprecated
	public static void importSettingsFromProperties(Long orgId, final AppContext appContext,
			final Connection connection)
			throws IOException, StatusException, KeyStoreException, NoSuchAlgorithmException,
			UnrecoverableKeyException, SQLException, BoException, CertificateException {
		// The import builds its PushNotiSettingsBl with a null second argument, unlike the request
		// paths, which pass getAuthContext().
		PushNotiSettingsBl pushNotificationSettingsBl = new PushNotiSettingsBl(appContext, null);
		PushNotiSettings pushNotiSettings = pushNotificationSettingsBl.findByOrgId(orgId, connection);
		boolean somethingImported = false;

		// iOS is imported only when the database holds no iOS certificate and the configuration
		// names both a file and a password, so a repeated run leaves an already imported
		// certificate alone.
		if (pushNotiSettings.getIosCert() == null && appContext.getConfig().getIosPushCertFile()!=null && appContext.getConfig().getIosPushCertPassword()!=null ) {
			Logger.logVerbose("Will try to import the Apple iOS Push Notification Settings from the secappserver.mobile.aps.* properties to the DB");
 
			somethingImported = true;
			String iOSCertFile = appContext.getConfig().getIosPushCertFile(); 
			String iOSCertPassword = appContext.getConfig().getIosPushCertPassword();
			File certFile = new File(iOSCertFile);
			// The raw file bytes are kept as the fallback stored value in case the re-export below
			// fails.
			byte[] iOSCert = Files.readAllBytes(certFile.toPath());

			// test loading the certificate
			SoftKeyToken token = new SoftKeyToken(null, iOSCertFile, iOSCertPassword, "",
					AppContext.getCryptoProvider());

			// File size and modification time are read only for the log line.
			BasicFileAttributes attributes = Files.readAttributes(certFile.toPath(), BasicFileAttributes.class);
			Logger.logVerbose("Apple iOS Push Notification Cert \"" + token.getCertificate().getSubject().getCommonName()
					+ "\" loaded from \"" + iOSCertFile + "\" with size " + attributes.size() + " and lastModified at "
					+ new Date(attributes.lastModifiedTime().toMillis()) + ". Valid until "
					+ token.getCertificate().getValidUntil());
			// Host is chosen from the configured address compared ignoring case: the legacy
			// sandbox name maps to the sandbox host, and null, the legacy production name or any
			// other value map to the production host; the port is 443 in every case.
			String iOSPush = appContext.getConfig().getIosPushAddress();
			String iosHost;
			int iosPort;
			if (iOSPush == null) {
				Logger.logVerbose(
						"Apple Push Notification address is not set in property. Will use default value of 'api.push.apple.com:443'.");
				iosHost = "api.push.apple.com";
				iosPort = 443;
			} else {
				if (iOSPush.equalsIgnoreCase("gateway.push.apple.com")) {
					Logger.logVerbose(
							"Apple Push Notification address is set to 'gateway.push.apple.com' which is not supported anymore. Will use default value of 'api.push.apple.com:443'.");
					iosHost = "api.push.apple.com";
					iosPort = 443;
				} else if (iOSPush.equalsIgnoreCase("gateway.sandbox.push.apple.com")) {
					Logger.logVerbose(
							"Apple Push Notification address is set to 'gateway.sandbox.push.apple.com' which is not supported anymore. Will use default value of 'api.sandbox.push.apple.com:443'.");
					iosHost = "api.sandbox.push.apple.com";
					iosPort = 443;
				} else { // probably field is empty or wrong entry is used
					Logger.logVerbose(
							"Apple Push Notification address is set to incorrect value of " + iOSPush + " in property. Will use default value of 'api.push.apple.com:443'.");
					iosHost = "api.push.apple.com";
					iosPort = 443;
				} 
			}
			// only save with random password if we have the ability
			try {
				// Same re-export as in executePost; a failure keeps the file bytes and the
				// configured password.
				String rndPass = PushNotificationSettingsHandler.generatePkcs12Password();
				byte[][] exportedKeys = token.exportKeys(rndPass, true);
				iOSCertPassword = rndPass;
				iOSCert = exportedKeys[0];
			    Logger.logVerbose("Saved pkcs12 with new random password");
			} catch (Exception e) {
			    Logger.logWarning("Can't export pkcs12 with new random password");
			}

			// store certificate
			pushNotiSettings.setIosCert(iOSCert);
			pushNotiSettings.setIosCertPassword(iOSCertPassword);
			// Here the bundle id always comes from the certificate common name and is null when
			// extractBundleId finds no match.
			pushNotiSettings.setIosBundleId(extractBundleId(token.getCertificate().getSubject().getCommonName()));
			pushNotiSettings.setIosHost(iosHost);
			pushNotiSettings.setIosPort((long) iosPort);
			
			// test
			KeyStore keyStore = KeyStore.getInstance("PKCS12");
			// An exception from this test throws out of the method before saveForOrg, so an import
			// that fails for one platform saves neither platform.
			keyStore.load(new ByteArrayInputStream(iOSCert), iOSCertPassword.toCharArray());
			KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			keyManagerFactory.init(keyStore, iOSCertPassword.toCharArray());
		}
		
		// Mac import follows the same rules, using the Mac file, password and address settings.
		if (pushNotiSettings.getMacCert() == null && appContext.getConfig().getMacPushCertFile()!=null && appContext.getConfig().getMacPushCertPassword()!=null) {
			Logger.logVerbose("Will try to import the Apple Mac Push Notification Settings from the secappserver.mobile.aps.* properties to the DB");
 
			somethingImported = true;
			String macCertFile = appContext.getConfig().getMacPushCertFile(); 
			String macCertPassword = appContext.getConfig().getMacPushCertPassword();
			File certFile = new File(macCertFile);
			byte[] macCert = Files.readAllBytes(certFile.toPath());
			
			// test loading the certificate
			SoftKeyToken token = new SoftKeyToken(null, macCertFile, macCertPassword, "",
					AppContext.getCryptoProvider());

			BasicFileAttributes attributes = Files.readAttributes(certFile.toPath(), BasicFileAttributes.class);
			Logger.logVerbose("Apple Mac Push Notification Cert \"" + token.getCertificate().getSubject().getCommonName()
					+ "\" loaded from \"" + macCertFile + "\" with size " + attributes.size() + " and lastModified at "
					+ new Date(attributes.lastModifiedTime().toMillis()) + ". Valid until "
					+ token.getCertificate().getValidUntil());
			String macPush = appContext.getConfig().getMacPushAddress();
			String macHost;
			int macPort;
			if (macPush == null) {
				Logger.logVerbose(
						"Apple Push Notification address is not set in property. Will use default value of 'api.push.apple.com:443'.");
				macHost = "api.push.apple.com";
				macPort = 443;
			} else {
				if (macPush.equalsIgnoreCase("gateway.push.apple.com")) {
					Logger.logVerbose(
							"Apple Push Notification address is set to 'gateway.push.apple.com' which is not supported anymore. Will use default value of 'api.push.apple.com:443'.");
					macHost = "api.push.apple.com";
					macPort = 443;
				} else if (macPush.equalsIgnoreCase("gateway.sandbox.push.apple.com")) {
					Logger.logVerbose(
							"Apple Push Notification address is set to 'gateway.sandbox.push.apple.com' which is not supported anymore. Will use default value of 'api.sandbox.push.apple.com:443'.");
					macHost = "api.sandbox.push.apple.com";
					macPort = 443;
				} else { // probably field is empty or wrong entry is used
					Logger.logVerbose(
							"Apple Push Notification address is set to incorrect value of " + macPush + " in property. Will use default value of 'api.push.apple.com:443'.");
					macHost = "api.push.apple.com";
					macPort = 443;
				} 
			}

			// only save with random password if we have the ability
			try {
				String rndPass = PushNotificationSettingsHandler.generatePkcs12Password();
				byte[][] exportedKeys = token.exportKeys(rndPass, true);
				macCertPassword = rndPass;
				macCert = exportedKeys[0];
			    Logger.logVerbose("Saved pkcs12 with new random password");
			} catch (Exception e) {
			    Logger.logWarning("Can't export pkcs12 with new random password");
			}

			// store certificate
			pushNotiSettings.setMacCert(macCert);
			pushNotiSettings.setMacCertPassword(macCertPassword);
			pushNotiSettings.setMacBundleId(extractBundleId(token.getCertificate().getSubject().getCommonName()));
			pushNotiSettings.setMacHost(macHost);
			pushNotiSettings.setMacPort((long) macPort); 
			
			// test
			KeyStore keyStore = KeyStore.getInstance("PKCS12");
			keyStore.load(new ByteArrayInputStream(macCert), macCertPassword.toCharArray());
			KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			keyManagerFactory.init(keyStore, macCertPassword.toCharArray());
		}
		
		// A single save at the end, and only when at least one platform was imported.
		if (somethingImported) {
			pushNotificationSettingsBl.saveForOrg(pushNotiSettings, orgId, connection);
			Logger.logVerbose("Imported Push Notification settings from property file into DB. Please check the push notification settings for correctness by going to the Dashboard -> Server Configuration -> Push Notification Settings.");
			Logger.logVerbose("Imported Settings: " + pushNotiSettings);
		}
		
	}
	
	/**
	 * A "1.8.*" value loses its "1." prefix and becomes "8.*", then is cut at the first dot,
	 * giving 8; "11" has no dot or dash and is parsed whole. Without a dot, the string is cut at
	 * the first dash instead.
	 */
	public static int getJavaMajorVersion() {
        String javaVersion = System.getProperty("java.version");
        
        // old JavaVersions are "1.8.*" for example
        if (javaVersion.startsWith("1."))
        	javaVersion = javaVersion.substring(2);
        
        int first = javaVersion.indexOf('.');
        int second = javaVersion.indexOf('-');
        int i;
        if (first > -1)
        	i = first;
        else if (second > -1)
        	i = second;
        else 
        	i = javaVersion.length();
        
        javaVersion = javaVersion.substring(0, i);
        
        return Integer.parseInt(javaVersion);
	}

	/**
	 * Requests an 8-character password from the listed letters and digits, with at least two
	 * digits, two upper-case and two lower-case letters, as generated by
	 * AccountService.generatePin.
	 */
	private static String generatePkcs12Password() {
		 PinTanAdmin admin = new PinTanAdmin();
		 admin.setPinLength(8);
		 admin.setMinDigits(2);
		 admin.setMinUpperCaseLetters(2);
		 admin.setMinLowerCaseLetters(2);
		 admin.setAllowedChars("1234567890QWERTZUIOPASDFGHJKLYXCVBNMqwertzuiopasdfghjklyxcvbnm");
		 
		 return AccountService.generatePin(admin);
	}
}
