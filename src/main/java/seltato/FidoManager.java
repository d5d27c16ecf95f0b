/*
 * Implements the relying party side of WebAuthn registration and authentication as stateless
 * static calls, with each challenge kept in the database between the start and finish of a
 * ceremony. Registration is two steps. startRegistration inserts an unfinished credential holding
 * a fresh challenge, and finishRegistration finds that entry by the echoed challenge, checks
 * client data, origin and RP ID hash, then fills in the key and clears the challenge.
 * Authentication follows the same pattern. startAuthentication writes one challenge into every
 * credential of the user for the RP, and finishAuthentication checks the answer against it and
 * then verifies the signature with the stored COSE key. Every finish step clears the challenge so
 * that each challenge is answered at most once.
 */
package seltato;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PSSParameterSpec;
import java.security.spec.RSAPublicKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Map;

import welroren.mobile.bo.FidoCredential;
import welroren.mobile.bo.SecSignID;

/**
 * The relying party side of FIDO2/WebAuthn: creation and request options with a fresh challenge,
 * and the checks of the authenticator's answers (client data, authenticator data, signature).
 * Credentials are kept by {@link FidoCredentialDao}: a registration starts as an unfinished entry
 * holding the challenge; an authentication stores the challenge in the user's credentials.
 */
public final class FidoManager {

	/** Time the browser gives the user, in milliseconds. */
	public static final long TIMEOUT_MS = 120000L;
	/**
	 * 32 random bytes encode to 43 unpadded base64url characters (32 * 8 / 6 = 42.67, rounded up).
	 */
	private static final int CHALLENGE_BYTES = 32;
	/**
	 * Placed in front of the raw 32-byte OKP key so that X509EncodedKeySpec can read it as an
	 * encoded Ed25519 key.
	 */
	private static final byte[] ED25519_X509_PREFIX = { 0x30, 0x2a, 0x30, 0x05, 0x06, 0x03, 0x2b, 0x65, 0x70, 0x03, 0x21, 0x00 };

	private FidoManager() {
	}

	/**
	 * The same string is stored in the credential and sent to the browser; the client echoes it in
	 * clientData.challenge, which the finish methods compare after normalizeB64.
	 */
	private static String newChallenge() {
		return Base64.getUrlEncoder().withoutPadding().encodeToString(RandomBytes.generate(CHALLENGE_BYTES));
	}

	/**
	 * Maps the standard Base64 alphabet to the URL-safe one and strips padding, so "ab+/cQ=="
	 * becomes "ab-_cQ"; stored challenges and credential IDs go through this so a client's choice
	 * of alphabet or padding does not break string equality.
	 */
	private static String normalizeB64(String b64) {
		String s = b64.trim().replace('+', '-').replace('/', '_');
		while (s.endsWith("=")) {
			s = s.substring(0, s.length() - 1);
		}
		return s;
	}

	private static byte[] decodeB64(String b64) {
		return Base64.getUrlDecoder().decode(normalizeB64(b64));
	}

	/**
	 * Null or empty gives no attachment preference in the options.
	 */
	private static AuthenticatorAttachment attachmentOf(String hardwareTokenOrPlatformAuthenticator) {
		if (hardwareTokenOrPlatformAuthenticator == null || hardwareTokenOrPlatformAuthenticator.isEmpty()) {
			return null;
		}
		return AuthenticatorAttachment.fromValue(hardwareTokenOrPlatformAuthenticator);
	}

	/**
	 * Starts a registration: stores an unfinished credential with the challenge and returns the
	 * options for {@code navigator.credentials.create()}.
	 */
	public static PublicKeyCredentialCreationOptions startRegistration(String rpId, String rpName, SecSignID user, String userName, String userDisplayName,
			String credentialNickname, String hardwareTokenOrPlatformAuthenticator, String browserUserAgent, FidoCredentialDao dao, Connection con)
			throws StatusException, SQLException {
		String challenge = newChallenge();
		List<CredentialDescriptor> exclude = new ArrayList<>();
		// Every credential this user already has for the RP goes into the exclude list, so the
		// browser can refuse to register a second credential on the same authenticator.
		for (FidoCredential existing : dao.findByOrgAndRpId(user.getId(), rpId, con)) {
			exclude.add(new CredentialDescriptor(new BinaryData(decodeB64(existing.getCredentialId())), null));
		}
		FidoCredential pending = new FidoCredential();
		pending.setSecSignIdId(user.getId());
		pending.setOwnerId(user.getUserIdId());
		pending.setRpId(rpId);
		pending.setRpName(rpName);
		pending.setCredNickname(credentialNickname);
		pending.setLastSentChallenge(challenge);
		// finishRegistration accepts only entries with this flag and this challenge, and clears
		// both when done.
		pending.setUnfinished(Boolean.TRUE);
		pending.setAuthAttachment(hardwareTokenOrPlatformAuthenticator);
		// Stored as a formatted string in the server's local time zone.
		pending.setCreated(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
		try {
			dao.insert(pending, con);
		} catch (BoException e) {
			throw new StatusException("Cannot store the FIDO registration of " + user.getUserName() + ": " + e.getMessage(), e);
		}
		// Order is the preference offered to the authenticator: ES256 first, then RS256, then
		// PS256.
		List<CredentialAlgParam> algorithms = new ArrayList<>();
		algorithms.add(new CredentialAlgParam(CoseAlgorithm.ES256));
		algorithms.add(new CredentialAlgParam(CoseAlgorithm.RS256));
		algorithms.add(new CredentialAlgParam(CoseAlgorithm.PS256));
		// The user handle is the decimal ID in UTF-8, base64url without padding; ID 42 gives the
		// bytes "42" and the handle "NDI".
		String handle = Base64.getUrlEncoder().withoutPadding().encodeToString(String.valueOf(user.getId()).getBytes(StandardCharsets.UTF_8));
		AuthenticatorSelectionCriteria selection = new AuthenticatorSelectionCriteria(attachmentOf(hardwareTokenOrPlatformAuthenticator), Boolean.FALSE,
				"discouraged", UserVerificationRequirement.PREFERRED);
		// Attestation NONE asks for no attestation statement, which matches finishRegistration
		// storing but not checking it.
		return new PublicKeyCredentialCreationOptions(new PublicKeyCredentialRpEntity(rpId, rpName), challenge,
				new PublicKeyCredentialUserEntity(handle, userName, userDisplayName), algorithms, Long.valueOf(TIMEOUT_MS), AttestationConveyance.NONE,
				selection, exclude);
	}

	/**
	 * Finishes a registration: checks the client data against the stored challenge and the relying
	 * party, reads the new credential from the attestation object and stores it.
	 */
	public static void finishRegistration(SecSignID user, String credentialId, String clientDataJSON, String attestationObject, FidoCredentialDao dao,
			Connection con) throws StatusException, SQLException, ParseException, IOException {
		// Requiring type webauthn.create keeps an authentication answer from being used to finish
		// a registration.
		JsonObject clientData = parseClientData(clientDataJSON, "webauthn.create");
		String challenge = normalizeB64(clientData.getString("challenge"));
		FidoCredential pending = null;
		// If several entries match, the last one in the result wins; entries of other users or
		// already finished ones are skipped.
		for (FidoCredential c : dao.findByChallenge(challenge, con)) {
			if (user.getId() != null && user.getId().equals(c.getSecSignIdId()) && Boolean.TRUE.equals(c.getUnfinished())) {
				pending = c;
			}
		}
		if (pending == null) {
			throw new StatusException("No FIDO registration of " + user.getUserName() + " was started with this challenge.", 403);
		}
		checkOrigin(clientData.getString("origin"), pending.getRpId());

		// The attestation object is decoded here to reach authData and fmt, and decoded again
		// below only to store its raw bytes.
		Object decoded = new CborInputStream(new ByteArrayInputStream(decodeB64(attestationObject))).readItem();
		if (!(decoded instanceof Map)) {
			throw new ParseException("The attestation object is no CBOR map.", 0);
		}
		Map<?, ?> attObj = (Map<?, ?>) decoded;
		Object authDataBytes = attObj.get("authData");
		if (!(authDataBytes instanceof byte[])) {
			throw new ParseException("The attestation object has no authData.", 0);
		}
		AuthenticatorData authData = AuthenticatorData.parse((byte[]) authDataBytes);
		// The RP ID hash is checked before anything from the credential data is trusted or stored.
		checkRpIdHash(authData, pending.getRpId());
		if (authData.getCredentialId() == null || authData.getPublicKey() == null) {
			throw new ParseException("The authenticator data holds no attested credential.", 0);
		}
		// Compares raw bytes rather than strings, so the encoding the client used for credentialId
		// does not matter.
		if (!Arrays.equals(authData.getCredentialId().getBytes(), decodeB64(credentialId))) {
			throw new StatusException("The credential ID does not match the attested credential.", 403);
		}
		// check that the public key can be used
		toPublicKey(authData.getPublicKey());

		// Stored normalized so that finishAuthentication, which normalizes its input before the
		// lookup, finds it.
		pending.setCredentialId(normalizeB64(credentialId));
		// Encoded with the standard Base64 alphabet; finishAuthentication decodes it with
		// Base64.getDecoder to match.
		pending.setPublicKeyCose(Base64.getEncoder().encodeToString(authData.getPublicKeyCose().getBytes()));
		pending.setAttFormat(String.valueOf(attObj.get("fmt")));
		// Only fmt "none" is recorded as verified; any other format is stored as "not verified"
		// because its statement is not checked.
		pending.setAttVerified("none".equals(attObj.get("fmt")) ? "none" : "not verified");
		pending.setRawAttObj(decodeB64(attestationObject));
		pending.setLastSentChallenge(null);
		// Lists the cleared challenge as an attribute to write even though it is null, so the
		// stored entry no longer matches a findByChallenge for the same answer.
		pending.addUpdateNullAttributes("lastSentChallenge");
		pending.setUnfinished(Boolean.FALSE);
		update(pending, dao, con);
		Logger.logInfo("Registered FIDO credential for " + user.getUserName() + " and relying party " + pending.getRpId());
	}

	/**
	 * Starts an authentication: stores a new challenge in the user's credentials of the relying
	 * party and returns the options for {@code navigator.credentials.get()}.
	 */
	public static PublicKeyCredentialRequestOptions startAuthentication(String rpId, SecSignID user, String hardwareTokenOrPlatformAuthenticator,
			FidoCredentialDao dao, Connection con) throws StatusException, SQLException {
		// Fails with 404 when the user has no credential for this RP, before any challenge is
		// written.
		List<FidoCredential> credentials = dao.findByOrgAndRpId(user.getId(), rpId, con);
		if (credentials.isEmpty()) {
			throw new StatusException("The SecSign ID " + user.getUserName() + " has no FIDO credential for " + rpId + ".", 404);
		}
		// One challenge is shared by all the user's credentials for the RP; a later start
		// overwrites it, so only the most recent options can be answered.
		String challenge = newChallenge();
		List<CredentialDescriptor> allow = new ArrayList<>();
		for (FidoCredential c : credentials) {
			c.setLastSentChallenge(challenge);
			update(c, dao, con);
			allow.add(new CredentialDescriptor(new BinaryData(decodeB64(c.getCredentialId())), null));
		}
		return new PublicKeyCredentialRequestOptions(challenge, Long.valueOf(TIMEOUT_MS), rpId, allow, UserVerificationRequirement.PREFERRED);
	}

	/**
	 * Finishes an authentication: checks the client data against the sent challenge, the
	 * authenticator data against the relying party and the signature with the credential's key.
	 *
	 * @return the time of this authentication
	 */
	public static Date finishAuthentication(SecSignID user, String credentialId, String clientDataJSON, String authenticatorData, String signature,
			String userHandle, FidoCredentialDao dao, Connection con) throws StatusException, SQLException, ParseException, IOException {
		// Looks up by the normalized ID and then requires the credential to belong to this user,
		// giving 403 otherwise.
		FidoCredential credential = dao.findByCredentialId(normalizeB64(credentialId), con);
		if (credential == null || user.getId() == null || !user.getId().equals(credential.getSecSignIdId())) {
			throw new StatusException("The FIDO credential is not registered for " + user.getUserName() + ".", 403);
		}
		JsonObject clientData = parseClientData(clientDataJSON, "webauthn.get");
		String challenge = normalizeB64(clientData.getString("challenge"));
		// A null stored challenge means none is outstanding or it is already used, and any answer
		// is refused.
		if (credential.getLastSentChallenge() == null || !challenge.equals(credential.getLastSentChallenge())) {
			throw new StatusException("The FIDO answer is not for the challenge sent.", 403);
		}
		checkOrigin(clientData.getString("origin"), credential.getRpId());
		byte[] authDataBytes = decodeB64(authenticatorData);
		AuthenticatorData authData = AuthenticatorData.parse(authDataBytes);
		checkRpIdHash(authData, credential.getRpId());

		// The COSE key is decoded from the stored form written by finishRegistration.
		Object cose = new CborInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(credential.getPublicKeyCose()))).readItem();
		if (!(cose instanceof Map)) {
			throw new ParseException("The stored FIDO public key is no COSE key.", 0);
		}
		try {
			// The signed data is the raw authenticator data followed by SHA-256 over the exact
			// clientDataJSON string as received. With 37 bytes of authenticator data this gives 37
			// + 32 = 69 bytes, and parsing and re-serializing the JSON would change the hash.
			byte[] clientDataHash = MessageDigest.getInstance("SHA-256").digest(clientDataJSON.getBytes(StandardCharsets.UTF_8));
			byte[] signed = new byte[authDataBytes.length + clientDataHash.length];
			System.arraycopy(authDataBytes, 0, signed, 0, authDataBytes.length);
			System.arraycopy(clientDataHash, 0, signed, authDataBytes.length, clientDataHash.length);
			if (!verify((Map<?, ?>) cose, signed, decodeB64(signature))) {
				throw new StatusException("The FIDO signature of " + user.getUserName() + " is not valid.", 403);
			}
		} catch (GeneralSecurityException e) {
			throw new StatusException("The FIDO signature cannot be checked: " + e.getMessage(), e);
		}
		Date now = new Date();
		credential.setDateLastAuth(now);
		// the challenge is used up: a second answer to it is refused
		credential.setLastSentChallenge(null);
		credential.addUpdateNullAttributes("lastSentChallenge");
		update(credential, dao, con);
		return now;
	}

	/**
	 * Turns the DAO's LookupException into a StatusException so that callers see one exception
	 * type.
	 */
	private static void update(FidoCredential credential, FidoCredentialDao dao, Connection con) throws StatusException, SQLException {
		try {
			dao.updateBo(credential, con);
		} catch (LookupException e) {
			throw new StatusException("Cannot store the FIDO credential: " + e.getMessage(), e);
		}
	}

	/**
	 * Any parser failure becomes a ParseException at offset 0. The type must match exactly, and a
	 * missing challenge or origin is refused here, so callers can read both without null checks.
	 */
	private static JsonObject parseClientData(String clientDataJSON, String expectedType) throws ParseException {
		JsonObject json;
		try {
			json = JsonParser.parse(clientDataJSON);
		} catch (Exception e) {
			throw new ParseException("The FIDO client data is no JSON: " + e.getMessage(), 0);
		}
		if (!expectedType.equals(json.getString("type"))) {
			throw new ParseException("The FIDO client data has type " + json.getString("type") + " instead of " + expectedType + ".", 0);
		}
		if (json.getString("challenge") == null || json.getString("origin") == null) {
			throw new ParseException("The FIDO client data lacks challenge or origin.", 0);
		}
		return json;
	}

	/** The origin's host must be the relying party ID or one of its subdomains. */
	private static void checkOrigin(String origin, String rpId) throws StatusException {
		String host;
		try {
			host = new URI(origin).getHost();
		} catch (Exception e) {
			host = null;
		}
		if (host == null || rpId == null || !(host.equalsIgnoreCase(rpId) || host.toLowerCase().endsWith("." + rpId.toLowerCase()))) {
			throw new StatusException("The FIDO origin " + origin + " does not belong to the relying party " + rpId + ".", 403);
		}
	}

	/**
	 * The first field of the authenticator data must be SHA-256 over the UTF-8 bytes of rpId.
	 * Every Java platform provides SHA-256, so a NoSuchAlgorithmException is turned into an
	 * unchecked error.
	 */
	private static void checkRpIdHash(AuthenticatorData authData, String rpId) throws StatusException {
		try {
			byte[] expected = MessageDigest.getInstance("SHA-256").digest(rpId.getBytes(StandardCharsets.UTF_8));
			if (!Arrays.equals(expected, authData.getRpIdHash().getBytes())) {
				throw new StatusException("The authenticator data is for another relying party than " + rpId + ".", 403);
			}
		} catch (java.security.NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Matches any Number key by its long value, so labels decoded as Integer or Long both work;
	 * text keys are ignored and a missing label gives null.
	 */
	private static Object coseValue(Map<?, ?> key, long label) {
		for (Map.Entry<?, ?> e : key.entrySet()) {
			if (e.getKey() instanceof Number && ((Number) e.getKey()).longValue() == label) {
				return e.getValue();
			}
		}
		return null;
	}

	/**
	 * The public key of a COSE key (RFC 8152): EC2 P-256/P-384/P-521, RSA or OKP Ed25519.
	 */
	public static PublicKey toPublicKey(Map<?, ?> coseKey) throws StatusException {
		// Label 1 is the key type. A missing or non-numeric label throws NullPointerException or
		// ClassCastException here, which the catch below reports as an invalid key.
		Object kty = coseValue(coseKey, 1);
		try {
			long type = ((Number) kty).longValue();
			if (type == 2) {
				long crv = ((Number) coseValue(coseKey, -1)).longValue();
				// COSE curve identifiers 1, 2 and 3 map to the JCA names for P-256, P-384 and
				// P-521.
				String curve = crv == 1 ? "secp256r1" : crv == 2 ? "secp384r1" : crv == 3 ? "secp521r1" : null;
				if (curve == null) {
					throw new StatusException("Unsupported COSE curve " + crv);
				}
				AlgorithmParameters params = AlgorithmParameters.getInstance("EC");
				params.init(new ECGenParameterSpec(curve));
				ECParameterSpec spec = params.getParameterSpec(ECParameterSpec.class);
				// BigInteger(1, ...) reads the coordinates as unsigned, so a coordinate whose
				// first byte has the high bit set stays positive.
				ECPoint point = new ECPoint(new BigInteger(1, (byte[]) coseValue(coseKey, -2)), new BigInteger(1, (byte[]) coseValue(coseKey, -3)));
				return KeyFactory.getInstance("EC").generatePublic(new ECPublicKeySpec(point, spec));
			}
			if (type == 3) {
				// For RSA, label -1 holds the modulus and label -2 the public exponent.
				return KeyFactory.getInstance("RSA").generatePublic(
						new RSAPublicKeySpec(new BigInteger(1, (byte[]) coseValue(coseKey, -1)), new BigInteger(1, (byte[]) coseValue(coseKey, -2))));
			}
			if (type == 1) {
				// For OKP only the key bytes at label -2 are read; the curve label is not checked.
				byte[] x = (byte[]) coseValue(coseKey, -2);
				byte[] der = Arrays.copyOf(ED25519_X509_PREFIX, ED25519_X509_PREFIX.length + x.length);
				System.arraycopy(x, 0, der, ED25519_X509_PREFIX.length, x.length);
				return KeyFactory.getInstance("Ed25519").generatePublic(new X509EncodedKeySpec(der));
			}
			throw new StatusException("Unsupported COSE key type " + type);
		} catch (GeneralSecurityException | ClassCastException | NullPointerException e) {
			throw new StatusException("The COSE public key is invalid: " + e, e);
		}
	}

	/** Verifies a WebAuthn signature with the COSE key and its algorithm. */
	public static boolean verify(Map<?, ?> coseKey, byte[] data, byte[] signature) throws StatusException, GeneralSecurityException {
		PublicKey key = toPublicKey(coseKey);
		Object algValue = coseValue(coseKey, 3);
		// A key without an algorithm label is verified as ES256 (-7).
		long alg = algValue instanceof Number ? ((Number) algValue).longValue() : -7;
		Signature verifier;
		if (alg == -7) {
			verifier = Signature.getInstance("SHA256withECDSA");
		} else if (alg == -35) {
			verifier = Signature.getInstance("SHA384withECDSA");
		} else if (alg == -36) {
			verifier = Signature.getInstance("SHA512withECDSA");
		} else if (alg == -257) {
			verifier = Signature.getInstance("SHA256withRSA");
		} else if (alg == -258) {
			verifier = Signature.getInstance("SHA384withRSA");
		} else if (alg == -259) {
			verifier = Signature.getInstance("SHA512withRSA");
		} else if (alg == -37) {
			verifier = Signature.getInstance("RSASSA-PSS");
			// PS256 uses SHA-256 with MGF1-SHA-256, a 32-byte salt and trailer field 1.
			verifier.setParameter(new PSSParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, 32, 1));
		} else if (alg == -8) {
			verifier = Signature.getInstance("Ed25519");
		} else {
			throw new StatusException("Unsupported COSE algorithm " + alg);
		}
		// Returns false for a well-formed but wrong signature; a malformed signature throws
		// SignatureException, which finishAuthentication reports as a StatusException.
		verifier.initVerify(key);
		verifier.update(data);
		return verifier.verify(signature);
	}
}
