/*
 * Wraps FidoManager's WebAuthn steps as static calls with no state of their own, passing the DAO
 * and Connection through unchanged. Login takes two calls: createRequestOptions or
 * startAuthentication builds the request options, then verifyAuthentication or
 * finishAuthentication checks the signed response. Onboarding likewise pairs
 * createRegistrationOptions with registerCredential. Where only an origin is given, rpIdOf turns
 * it into the relying party ID.
 */
package seltato;

import java.io.IOException;
import java.net.URI;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.Date;

import welroren.mobile.bo.SecSignID;

/**
 * The FIDO2 steps of the login and onboarding pages, on {@link FidoManager}: the relying party is
 * given directly or taken from the page's origin.
 */
public final class FidoProtocol {

	/**
	 * All members are static, so no instance is ever needed.
	 */
	private FidoProtocol() {
	}

	/** The relying party ID of an origin: its host name. */
	static String rpIdOf(String origin) throws StatusException {
		try {
			String host = new URI(origin).getHost();
			// A string without scheme such as "b.test" parses as a bare path, so its host is null
			// and the call fails with status 400 rather than returning null.
			if (host == null) {
				throw new StatusException("The origin " + origin + " has no host.", 400);
			}
			return host;
		} catch (java.net.URISyntaxException e) {
			throw new StatusException("The origin " + origin + " is no URI.", 400);
		}
	}

	public static PublicKeyCredentialRequestOptions createRequestOptions(String origin, SecSignID user, String hardwareTokenOrPlatformAuthenticator,
			FidoCredentialDao dao, Connection con) throws StatusException, SQLException {
		// Same as startAuthentication except that the relying party ID is derived from the origin
		// first.
		return FidoManager.startAuthentication(rpIdOf(origin), user, hardwareTokenOrPlatformAuthenticator, dao, con);
	}

	public static PublicKeyCredentialRequestOptions startAuthentication(String rpId, SecSignID user, String hardwareTokenOrPlatformAuthenticator,
			FidoCredentialDao dao, Connection con) throws StatusException, SQLException {
		return FidoManager.startAuthentication(rpId, user, hardwareTokenOrPlatformAuthenticator, dao, con);
	}

	public static Date verifyAuthentication(SecSignID user, String credentialId, String clientDataJSON, String authenticatorData, String signature,
			String userHandle, FidoCredentialDao dao, Connection con) throws StatusException, SQLException, ParseException, IOException {
		// Identical to finishAuthentication; both names reach the same FidoManager call.
		return FidoManager.finishAuthentication(user, credentialId, clientDataJSON, authenticatorData, signature, userHandle, dao, con);
	}

	public static Date finishAuthentication(SecSignID user, String credentialId, String clientDataJSON, String authenticatorData, String signature,
			String userHandle, FidoCredentialDao dao, Connection con) throws StatusException, SQLException, ParseException, IOException {
		return FidoManager.finishAuthentication(user, credentialId, clientDataJSON, authenticatorData, signature, userHandle, dao, con);
	}

	/**
	 * The creation options of a new credential; the origin, when given, must belong to the relying
	 * party.
	 */
	public static PublicKeyCredentialCreationOptions createRegistrationOptions(String rpId, String rpName, SecSignID user, String userName,
			String userDisplayName, String credentialNickname, String hardwareTokenOrPlatformAuthenticator, String origin, FidoCredentialDao dao,
			Connection con) throws StatusException, SQLException {
		// A null origin skips the check, so the rpId is then taken as given.
		if (origin != null) {
			String host = rpIdOf(origin);
			// The host must equal rpId or be a subdomain of it, ignoring case: with rpId "b.test",
			// "login.b.test" passes but "xb.test" fails, because the leading dot is required.
			if (!(host.equalsIgnoreCase(rpId) || host.toLowerCase().endsWith("." + rpId.toLowerCase()))) {
				throw new StatusException("The origin " + origin + " does not belong to the relying party " + rpId + ".", 400);
			}
		}
		// The origin is used only for the check above and is not passed on.
		return FidoManager.startRegistration(rpId, rpName, user, userName, userDisplayName, credentialNickname, hardwareTokenOrPlatformAuthenticator, null,
				dao, con);
	}

	public static void registerCredential(SecSignID user, String credentialId, String clientDataJSON, String attestationObject, FidoCredentialDao dao,
			Connection con) throws StatusException, SQLException, ParseException, IOException {
		FidoManager.finishRegistration(user, credentialId, clientDataJSON, attestationObject, dao, con);
	}
}
