package seltato;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

import welroren.mobile.bo.SamlIdentityProv;

/**
 * The SAML HTTP-Redirect binding of a service provider: the AuthnRequest is deflated, Base64 and
 * URL encoded into the query of the identity provider's URL, optionally signed, and recorded as
 * sent so that the response can be matched to it.
 */
public final class RedirectUrlBuilder {

	private RedirectUrlBuilder() {
	}

	/**
	 * The AuthnRequest to an identity provider of the organisation: sent to its single sign-on URL,
	 * the organisation's base URL as issuer, its name ID policy and authentication flags.
	 */
	public static AuthnRequestBuilder createSamlRequest(SamlIdentityProv idp, Long orgId) throws SamlException {
		String entityId = OrgConfigDao.getBaseUrl(orgId);
		// Both the issuer and the assertion consumer URL come from the organisation's base URL.
		// For example, identity provider "corp" gives <base>/SamlIdentityBrokerLogin/corp.
		AuthnRequestBuilder request = new AuthnRequestBuilder(idp.getSsoServiceUrl()).setIssuer(entityId)
				.setAssertionConsumerUrl(entityId + "/SamlIdentityBrokerLogin/" + idp.getName()).setForceAuthn(idp.isForceAuthn())
				.setPassive(Boolean.TRUE.equals(idp.getIsPassive()));
		// Without a configured policy, the request names no name ID format.
		if (idp.getNameIdPolicy() != null) {
			request.setNameIdFormat(SamlIdentityProvDao.toNameIdFormat(idp.getNameIdPolicy()));
		}
		return request;
	}

	/**
	 * Same as createSamlRequest.
	 */
	public static AuthnRequestBuilder buildAuthnRequest(SamlIdentityProv idp, Long orgId) throws SamlException {
		return createSamlRequest(idp, orgId);
	}

	/**
	 * The redirect URL of a request to an identity provider.
	 *
	 * @param relayState     the URL to go to after the login, may be null
	 * @param assertConsAttr "true" to name the assertion consumer URL in the request; otherwise the
	 *                       identity provider uses the one of the metadata
	 * @param idpName        the name under which the request is recorded
	 * @param forceAuthn     the request asks for a new authentication (test logins)
	 * @param signingKey     signs the URL when not null
	 */
	public static String createRedirectUrl(AuthnRequestBuilder request, String relayState, Long orgId, String assertConsAttr, String idpName,
			boolean forceAuthn, KeyEntry signingKey) throws IOException, SamlException {
		// Anything but "true" in any case, including null, drops the assertion consumer URL.
		if (!Boolean.parseBoolean(assertConsAttr)) {
			request.setAssertionConsumerUrl(null);
		}
		// This can only turn forced authentication on; false keeps the request's own setting.
		if (forceAuthn) {
			request.setForceAuthn(true);
		}
		return build(request, relayState, orgId, request.getDestination(), idpName, forceAuthn, signingKey);
	}

	/**
	 * Same as createRedirectUrl.
	 */
	public static String buildRedirectUrl(AuthnRequestBuilder request, String relayState, Long orgId, String assertConsAttr, String idpName,
			boolean forceAuthn, KeyEntry signingKey) throws IOException, SamlException {
		return createRedirectUrl(request, relayState, orgId, assertConsAttr, idpName, forceAuthn, signingKey);
	}

	/**
	 * Encodes the request into the URL of the receiver and records it as sent.
	 *
	 * @param receiverUrl the URL that receives the request
	 */
	public static String build(AuthnRequestBuilder request, String relayState, Long orgId, String receiverUrl, String idpName, boolean forceAuthn,
			KeyEntry signingKey) throws IOException, SamlException {
		if (receiverUrl == null || receiverUrl.isEmpty()) {
			throw new SamlException("No URL to send the SAML request to is configured for " + idpName + ".");
		}
		// The steps must stay in this order: UTF-8 bytes, raw DEFLATE, Base64, URL encoding. The
		// receiver undoes them in reverse.
		String samlRequest = StringUtils.urlEncode(Base64Codec.encode(deflate(request.build().getBytes(StandardCharsets.UTF_8))));
		// The relay state goes URL-encoded both to the signer and into the unsigned query.
		String encodedRelayState = relayState == null ? null : StringUtils.urlEncode(relayState);
		String query;
		if (signingKey != null) {
			query = SamlUrlSignatureUtil.signRedirectUrl(samlRequest, null, encodedRelayState, signingKey);
		} else {
			query = "SAMLRequest=" + samlRequest + (encodedRelayState != null ? "&RelayState=" + encodedRelayState : "");
		}
		// The request is recorded only after encoding and signing succeeded, so a failed build
		// leaves no record. Forced authentication is recorded if either the argument or the
		// request asks for it.
		SamlIdentityBroker.storeSentSamlRequest(request.getId(), idpName, orgId, forceAuthn || request.isForceAuthn());
		// A receiver URL that already has a query gets the parameters appended with "&".
		return receiverUrl + (receiverUrl.contains("?") ? "&" : "?") + query;
	}

	/** Raw DEFLATE (no zlib header), as the redirect binding requires. */
	private static byte[] deflate(byte[] data) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// nowrap = true leaves out the zlib header and checksum.
		Deflater deflater = new Deflater(Deflater.DEFLATED, true);
		try (DeflaterOutputStream dos = new DeflaterOutputStream(out, deflater)) {
			dos.write(data);
		} finally {
			// Closing the stream does not end a deflater passed in, so its native memory is
			// released here.
			deflater.end();
		}
		return out.toByteArray();
	}
}
