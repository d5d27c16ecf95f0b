/*
 * Serves REST requests about a SecSign ID's mobile devices: listing them, changing the account
 * password and deleting devices. GET and POST dispatch on the first path parameter, and every
 * branch also requires isRedirectEnabled(); otherwise the request fails with 400. Listing needs a
 * valid password token, checked by checkPasswordToken, and collapses devices that share a hash.
 * Password change and device deletion wrap a ChangePasswordAction or DeleteMobileDeviceAction into
 * a new auth session and return its fields in resultMap. The one exception is a server-required
 * reset, which writes the password at once. PUT is always rejected.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import welroren.mobile.bo.MobileDevice;
import welroren.mobile.bo.SecSignID;

public class MobileDeviceService extends RestRequestHandler {
	@Override
	protected Set<Integer> getAllowedMethods() {
		return allowedMethods;
	}

	@Override
	protected void executeGet(final AppContext appContext, final Connection conn) throws SQLException, ErrorCodeException {
		// GET accepts only "DeviceList" (case-insensitive), while POST reaches the same listing
		// through "GetDeviceList".
		if (isRedirectEnabled() && getParam(0).equalsIgnoreCase("DeviceList")) {
			listDevices(appContext, conn);
		}
		else {
			throw new ErrorCodeException("Unknown Parameters", 400/* BAD_REQUEST */);
		}
	}

	/**
	 * Lists the mobile devices of the SecSign ID, keeping only the device with the highest index per device hash.
	 */
	private final void listDevices(final AppContext appContext, final Connection conn) throws ErrorCodeException, SQLException {
		// The ID is resolved first because checkPasswordToken compares the token's secsignid claim
		// and iat against this ID's user name and token invalidation date.
		final SecSignID id = findSecSignId(getParameter("secsignid"), true, appContext, conn);
		final String passwordTokenStr = getParameter("passwordtoken");
		if (passwordTokenStr == null) {
			throw new ErrorCodeException("Passwordtoken is not set", 400);
		}
		// The token is checked before the access rule, so an unparsable or foreign token fails
		// with 400 even for callers lacking the permission.
		checkPasswordToken(passwordTokenStr, id);
		Logger.logVerbose("PasswordToken for SecSignID " + id.getUserName() + " is valid.");

		if (!AccessChecker.hasAccess("welroren.secsignid.rest.v2.SDK.getDeviceList", appContext, conn)) {
			throw new ErrorCodeException("User '" + AccessChecker.getUsername() + "' is not allowed to get the mobile device list of a secsign id.", 403/* FORBIDDEN */);
		}

		try {
			final MobileDevice[] mobileDevices = getIdServerClient().getMobileDevices(id, (Long) null, conn);
			Logger.logVerbose("Got " + mobileDevices.length + " MobileDevices for SecSignID " + id.getUserName());
			// Devices are keyed by device hash, and for each hash the one with the highest index
			// wins. For example, (hash A, index 3), (A, 7) and (B, 5) leave A→7 and B→5. With
			// equal indexes the first one seen stays, because the comparison is strict.
			final Map<Object, MobileDevice> devices = new HashMap<>();
			for (final MobileDevice device : mobileDevices) {
				if (devices.containsKey(device.getDeviceHash())) {
					if (devices.get(device.getDeviceHash()).getIndex() < device.getIndex()) {
						devices.put(device.getDeviceHash(), device);
					}
				}
				else {
					devices.put(device.getDeviceHash(), device);
				}
			}
			final List<MobileDevice> list = new ArrayList<>(devices.values());
			// HashMap values have no defined order, so the result is sorted by ascending index;
			// the example above yields B(5), then A(7).
			list.sort(Comparator.comparing(MobileDevice::getIndex));

			final SecSignIdUseBl useDao = new SecSignIdUseBl(appContext, getAuthContext());
			
			final List<Map<String, Object>> result = new ArrayList<>();
			for (final MobileDevice mobileDevice : list) {
				final Map<String, Object> elRes = new HashMap<>();

				elRes.put("Name", mobileDevice.getName());
				elRes.put("Index", mobileDevice.getIndex());
				elRes.put("Created", mobileDevice.getCreated());
				elRes.put("Type", mobileDevice.getType());
				// The hash is returned in EncodingUtil's encoded form, which is what DeleteDevice
				// decodes from its devicehash parameter.
				elRes.put("Hash", EncodingUtil.encode(mobileDevice.getDeviceHash().getValue()));
				
				// One lookup runs per listed device, keyed by the user identifier and the device
				// index.
				final Date date = useDao.findLatestUseOfDevice(id.getUserIdentifier(), mobileDevice.getIndex(), conn);
				
				// LastLogin is the numeric 0 when no use is recorded, otherwise the Date itself.
				elRes.put("LastLogin", date != null ? date : 0);

				result.add(elRes);
			}
			Logger.logVerbose("Returning filtered list with " + list.size() + " MobileDevices for SecSignID " + id.getUserName());
			resultMap.put("devicelist", result);
		}
		catch (final CodedAuthException dbException) {
			// A CodedAuthException from fetching or inspecting devices becomes a 500 that keeps
			// the cause.
			throw new ErrorCodeException("Can't get mobile devices for SecSign ID " + id.getUserName() + ": " + dbException.getMessage(), 500/* INTERNAL_SERVER_ERROR */, dbException);
		}
	}

	/**
	 * Handles the GetDeviceList, ChangePassword and DeleteDevice actions. Any other action, or
	 * redirect being disabled, yields 400.
	 */
	@Override
	protected void executePost(final AppContext appContext, final Connection conn) throws SQLException, StatusException, ErrorCodeException {
		if (isRedirectEnabled() && getParam(0).equalsIgnoreCase("GetDeviceList")) {
			listDevices(appContext, conn);
		}
		else if (isRedirectEnabled() && getParam(0).equalsIgnoreCase("ChangePassword")) {
			// Unlike listing, the access check comes before resolving the ID, and no password
			// token is needed; the old password is checked instead.
			if (!AccessChecker.hasAccess("welroren.secsignid.rest.v2.SDK.changePassword", appContext, conn)) {
				throw new ErrorCodeException("User '" + AccessChecker.getUsername() + "' is not allowed to change the password of a secsign id.", 403/* FORBIDDEN */);
			}

			final SecSignID id = findSecSignId(getParameter("secsignid"), true, appContext, conn);
			final String oldPwd = getParameter("oldpassword");
			final String newPwd = getParameter("newpassword");
			// isreset defaults to false when the parameter is absent.
			boolean isreset = false;
			if (hasParameter("isreset")) {
				isreset = getBoolValue("isreset");
			}
			// Only "en" and "de" produce a challenge page; any other language leaves challengePage
			// null when the auth session is created.
			String language = getParameter("language");
			if (language == null) {
				language = "en";
			}

			boolean isPwdCorrect = false;
			try {
				// check the old password. If it is wrong, we directly send an error.
				isPwdCorrect = getIdServerClient().checkPassword(id, oldPwd, getClientAddress(), getCurrentSession().getLoginName(), false, false, false, false, 401/* UNAUTHORIZED */, conn);
			}
			catch (final ErrorCodeException apiEx) {
				// ErrorCodeExceptions from checkPassword, such as the 401 requested through its
				// argument, pass through unchanged. Any other exception becomes a 401 that keeps
				// the cause.
				throw apiEx;
			}
			catch (final Exception ex) {
				throw new ErrorCodeException("Password is not correct for SecSign ID '" + id.getUserName() + "'.", 401/* UNAUTHORIZED */, ex);
			}
			// A plain false result, without an exception, is also a 401.
			if (!isPwdCorrect) {
				throw new ErrorCodeException("Password is not correct for SecSign ID '" + id.getUserName() + "'.", 401/* UNAUTHORIZED */);
			}

			if (isreset) {
				// isreset=true is accepted only when the ID's resetPassword flag is TRUE. A null
				// or false flag gives 403, so a client cannot skip the confirming auth session on
				// its own.
				if (id.getResetPassword() == null || !id.getResetPassword().booleanValue()) {
					Logger.logWarning("Client sents isreset=true but the resetpassword flag on the SecSign ID " + id.getUserName() + " is not actually set. This is not allowed.");
					throw new ErrorCodeException("Client wants to change the password without 2FA but this is only allowed if the password reset " + "was required by the server", 403/* FORBIDDEN */);
				}
			}

			// If the new password fails the policy check, the else branch below answers 400.
			if (getIdServerClient().checkPasswordPolicy(newPwd, oldPwd, id.getUserName(), null, 2, getSessionOrgId(), conn)) {
				if (isreset) {
					Logger.logVerbose("Old password is correct and new password matches the password policy. " + "Will set the new password for SecSign ID " + id.getUserName() + " because this a required password change by the server.");
					try {
						// On the reset path the new password is written immediately through
						// SecSignIdBL, with no auth session. Failures map to 500, and resultMap is
						// not replaced.
						final SecSignIdBL bl = new SecSignIdBL(appContext, null);
						bl.updatePassword(id, newPwd, false, conn);
					}
					catch (CodedAuthException | StatusException | SQLException e) {
						throw new ErrorCodeException("Could not update the user password: " + e.getMessage(), 500, e);
					}
				}
				else {
					Logger.logVerbose("Old password is correct and new password matches the password policy. Will start a 2FA auth session for SecSign ID " + id.getUserName() + " to confirm the password change.");

					final String serviceName = "SecSign ID Server";
					final String serviceEntityAddress = OrgConfigDao.getBaseUrl(getEffectiveOrgId());

					final Map<String, Object> returnTemplate = new HashMap<>();
					returnTemplate.put("secsignid", id.getUserName());
					returnTemplate.put("servicename", serviceName);
					returnTemplate.put("serviceaddress", serviceEntityAddress);

					LocalizedStrings challengePage = null;
					if (language.equals("en")) {
						challengePage = new LocalizedStrings("Please confirm password change.", "Please confirm the password change for \"" + id.getUserName() + "\".", null);
					}
					else if (language.equals("de")) {
						challengePage = new LocalizedStrings("Bitte bestätigen Sie die Passwortänderung.", "Bitte bestätigen Sie die Änderung vom Passwort für \"" + id.getUserName() + "\".", null);
					}
					final List<AuthSessionAction> actions = new ArrayList<>(1);
					// The new password is handed to the auth session as an action instead of being
					// written here.
					actions.add(new ChangePasswordAction(newPwd));

					try {
						final AuthSession2 response = createAuthSession(id.getUserName(), serviceName, serviceEntityAddress, "SecSign ID REST", serviceName, false, true, false, challengePage, 0, null, actions, conn);
						addAuthSessionFields(returnTemplate, response);
					}
					catch (final ErrorCodeException e) {
						// Error code 2000006 is not rethrown. It is stored under "exception", so
						// the response still carries secsignid, servicename and serviceaddress.
						// Every other error code propagates.
						if (e.getErrorCode() == 2000006) {
							returnTemplate.put("exception", e);
						}
						else {
							throw e;
						}
					}
					// resultMap is replaced wholesale by the template, together with any auth
					// session fields.
					resultMap = returnTemplate;
				}
			}
			else {
				throw new ErrorCodeException("New password does not match the password policy for SecSign ID '" + id.getUserName() + "'.", 400/* BAD_REQUEST */);
			}
		}
		else if (isRedirectEnabled() && getParam(0).equalsIgnoreCase("DeleteDevice")) {
			if (!AccessChecker.hasAccess("welroren.secsignid.rest.v2.SDK.deleteDevice", appContext, conn)) {
				throw new ErrorCodeException("User '" + AccessChecker.getUsername() + "' is not allowed to delete the mobile device of a secsign id.", 403/* FORBIDDEN */);
			}

			final SecSignID id = findSecSignId(getParameter("secsignid"), true, appContext, conn);
			final String deviceHashStr = getParameter("devicehash");
			if (deviceHashStr == null) {
				throw new ErrorCodeException("DeviceHash is null", 400);
			}
			String language = getParameter("language");
			if (language == null) {
				language = "en";
			}

			// check devicehash
			final List<MobileDevice> deviceList;
			final MobileDeviceDao mobDevDao = new MobileDeviceDao(appContext, null);
			try {
				// The encoded hash is decoded and matched only against devices owned by this ID. A
				// hash that belongs to another user's device therefore yields an empty list and a
				// 403.
				deviceList = mobDevDao.findByOwnerAndDeviceHash(id.getUserIdentifier(), EncodingUtil.decode(deviceHashStr), conn);
			}
			catch (final CodedAuthException dbException) {
				throw new ErrorCodeException("Can't check device hash", 500, dbException);
			}
			if (deviceList.isEmpty()) {
				throw new ErrorCodeException("There are no devices with the DeviceHash " + deviceHashStr, 403/* FORBIDDEN */);
			}

			Logger.logVerbose("Received request to delete " + deviceList.size() + " MobileDevices with deviceHash " + deviceHashStr + ". Will start a 2FA auth session for SecSign ID " + id.getUserName() + " to confirm the device deletion.");

			final String serviceName = "SecSign ID Server";
			final String serviceEntityAddress = OrgConfigDao.getBaseUrl(getEffectiveOrgId());

			final Map<String, Object> returnTemplate = new HashMap<>();
			returnTemplate.put("secsignid", id.getUserName());
			returnTemplate.put("servicename", serviceName);
			returnTemplate.put("serviceaddress", serviceEntityAddress);

			LocalizedStrings challengePage = null;
			if (language.equals("en")) {
				challengePage = new LocalizedStrings("Please confirm device deletion.", "Please confirm the deletion of devices for \"" + id.getUserName() + "\".", null);
			}
			else if (language.equals("de")) {
				challengePage = new LocalizedStrings("Bitte bestätigen Sie die Gerätelöschung.", "Bitte bestätigen Sie die Löschung von Geräten für \"" + id.getUserName() + "\".", null);
			}
			final List<AuthSessionAction> actions = new ArrayList<>(1);
			// The action receives the devicehash string exactly as posted, not the decoded value.
			actions.add(new DeleteMobileDeviceAction(deviceHashStr));
			try {
				final AuthSession2 response = createAuthSession(id.getUserName(), serviceName, serviceEntityAddress, "SecSign ID REST", serviceName, false, true, false, challengePage, 0, null, actions, conn);
				addAuthSessionFields(returnTemplate, response);
			}
			catch (final ErrorCodeException e) {
				// As in ChangePassword, error 2000006 is reported in the map instead of being
				// thrown.
				if (e.getErrorCode() == 2000006) {
					returnTemplate.put("exception", e);
				}
				else {
					throw e;
				}
			}
			resultMap = returnTemplate;
		}
		else {
			throw new ErrorCodeException("Unknown Parameters", 400/* BAD_REQUEST */);
		}
	}

	@Override
	protected void executePut(final AppContext appContext, final Connection conn) throws ErrorCodeException {
		// PUT is rejected unconditionally.
		throw methodNotAllowedError();
	}

	/**
	 * Token must verify
	 * Username must match
	 * password-token claim must be true
	 * Token must not be issued before the password token invalidation date of the SecSign ID
	 * @throws ErrorCodeException
	 */
	public static void checkPasswordToken(final String passwordTokenStr, final SecSignID secSignId) throws ErrorCodeException {
		final JsonParser2 passwordToken;
		try {
			// Any parse failure becomes a 400 that keeps the ParseException as its cause.
			passwordToken = new JsonParser2(passwordTokenStr);
		}
		catch (final ParseException e2) {
			Logger.logError("Cannot parse the token");
			throw new ErrorCodeException("The token is not parsable: " + e2.getMessage(), 400, e2);
		}
		try {
			// A false verification result and a ParseException during verification both end in
			// 400.
			if (!JwtTokenHandler.verifyToken(passwordToken)) {
				Logger.logError("The token is not valid");
				throw new ErrorCodeException("The token is not valid", 400);
			}
		}
		catch (final ParseException e) {
			Logger.logError("Cannot verify the token");
			throw new ErrorCodeException("The token is not valid: " + e.getMessage(), 400, e);
		}

		// Boolean.parseBoolean yields true only for "true" in any case, so a missing claim or any
		// other value is rejected.
		if (!Boolean.parseBoolean(passwordToken.getClaim("password-token"))) {
			throw new ErrorCodeException("The token is not a password token", 400);
		}
		// User names are compared case-insensitively.
		if (!secSignId.getUserName().equalsIgnoreCase(passwordToken.getClaim("secsignid"))) {
			throw new ErrorCodeException("The token is for another user (Token-User: " + passwordToken.getClaim("secsignid") + ", Request-User: " + secSignId.getUserName() + ").", 400);
		}
		if (secSignId.getPwdTknInvalidDate() != null) {
			final Date invalidDate = secSignId.getPwdTknInvalidDate();
			// iat is read as epoch seconds, so "1000" maps to 1000 seconds after the epoch. A
			// missing or non-numeric iat makes Long.parseLong throw NumberFormatException, which
			// is not converted to an ErrorCodeException.
			final Date tokenIatDate = Date.from(Instant.ofEpochSecond(Long.parseLong(passwordToken.getClaim("iat"))));
			// The comparison is strict, so a token issued one second before the invalidation
			// instant is rejected and one issued exactly at it is accepted.
			if (tokenIatDate.before(invalidDate)) {
				final SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy HH:mm:ss z");
				throw new ErrorCodeException("The token is not valid because pwd tokens older than " + sdf.format(invalidDate) + " are invalid and this token was issued at " + sdf.format(tokenIatDate), 400);
			}
		}
	}
}
