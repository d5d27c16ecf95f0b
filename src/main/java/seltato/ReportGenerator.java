package seltato;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import welroren.common.GeneralOptions;

/**
 * Checks the revocation status of certificates with OCSP: it asks the responder that a certificate
 * names (or a given one) and verifies OCSP responses, fetched or read from a signature or a cache.
 * A response is accepted when its signature is valid, the responder is the issuer of the
 * certificate, a responder the issuer authorised, or has a chain the given chain validator trusts,
 * and it answers for the certificate. The outcome goes into an {@link OcspResponseData} together
 * with the messages of the check; a revoked certificate ends the check with status 308, a responder
 * chain that is not trusted with 311, a certificate without OCSP URL with 316.
 */
public class ReportGenerator
{
	/** The certificate is revoked at the time checked. */
	public static final int STATUS_REVOKED = 308;
	/** The OCSP response is missing, malformed, not successful or does not answer for the certificate. */
	public static final int STATUS_BAD_RESPONSE = 309;
	/** The signature of the OCSP response is not valid. */
	public static final int STATUS_BAD_SIGNATURE = 310;
	/** The certificate chain of the OCSP responder is not trusted. */
	public static final int STATUS_UNTRUSTED_RESPONDER = 311;
	/** The responder does not know the certificate. */
	public static final int STATUS_UNKNOWN_CERTIFICATE = 312;
	/** The nonce of the response does not match the request. */
	public static final int STATUS_NONCE_MISMATCH = 313;
	/** The responder cannot be reached. */
	public static final int STATUS_NO_CONNECTION = 314;
	/** No OCSP URL is known for the certificate. */
	public static final int STATUS_NO_OCSP_URL = 316;

	/**
	 * Each request with a nonce carries 16 fresh random bytes.
	 */
	private static final int NONCE_LENGTH = 16;

	/**
	 * Volatile, so a map replaced by applyMapping is seen by checks on other threads. It is never
	 * null, because both the constructor and applyMapping substitute an empty map.
	 */
	private volatile Map<CertId2, NamedText> trustCenterNames;
	private final TlsSessionCache sessionCache;
	private final int connectTimeout;
	private final int readTimeout;
	private final GeneralOptions options;

	/**
	 * @param trustCenterNames (can be null) the names of the trust centers by the subject of their
	 *            CA certificates, for the messages
	 * @param sessionCache (can be null) the TLS context of the requests to the responders
	 * @param connectTimeout milliseconds to wait for a connection to a responder
	 * @param readTimeout milliseconds to wait for the answer of a responder
	 * @param options (can be null) the settings: the TLS versions of the requests
	 */
	public ReportGenerator(Map<CertId2, NamedText> trustCenterNames, TlsSessionCache sessionCache, int connectTimeout,
		int readTimeout, GeneralOptions options)
	{
		this.trustCenterNames = trustCenterNames == null ? new HashMap<CertId2, NamedText>() : trustCenterNames;
		this.sessionCache = sessionCache;
		this.connectTimeout = connectTimeout;
		this.readTimeout = readTimeout;
		this.options = options;
	}

	/**
	 * Replaces the names of the trust centers.
	 */
	public void applyMapping(Map<CertId2, NamedText> mapping)
	{
		this.trustCenterNames = mapping == null ? new HashMap<CertId2, NamedText>() : mapping;
	}

	// ================= online checks ================================================================

	/**
	 * Asks the OCSP responder of the certificate for its status at the check date of the result and
	 * verifies the answer.
	 *
	 * @param cert the certificate to check
	 * @param issuer the certificate of its issuer
	 * @param useNonce whether the request carries a nonce that the response has to repeat
	 * @param result receives the response and the outcome; its check date is the time checked (now
	 *            if none is set)
	 * @param ocspUrl (can be null) the responder to ask when the certificate names none
	 * @param onlyGivenUrl true to ask the given responder even when the certificate names one
	 * @param validator checks the chain of a responder that is not the issuer
	 * @throws StatusException if no response can be got, it is not valid or the certificate is revoked
	 */
	public void generateOcspRequest(AbstractCertificate cert, X509CertImpl issuer, boolean useNonce,
		OcspResponseData result, String ocspUrl, boolean onlyGivenUrl, CertChainValidator2 validator)
		throws StatusException
	{
		// generateOcspRequest and checkOcsp run the same check.
		requestStatus(cert, issuer, useNonce, result, ocspUrl, onlyGivenUrl, validator);
	}

	/**
	 * @see #generateOcspRequest(AbstractCertificate, X509CertImpl, boolean, OcspResponseData, String,
	 *      boolean, CertChainValidator2)
	 */
	public void checkOcsp(AbstractCertificate cert, X509CertImpl issuer, boolean useNonce, OcspResponseData result,
		String ocspUrl, boolean onlyGivenUrl, CertChainValidator2 validator) throws StatusException
	{
		requestStatus(cert, issuer, useNonce, result, ocspUrl, onlyGivenUrl, validator);
	}

	/**
	 * As {@link #generateOcspRequest}, with a nonce, for a certificate check request.
	 *
	 * @param certType (can be null) the type of certificate the check request names, for the messages
	 */
	public void fetchOcspResponse(AbstractCertificate cert, X509CertImpl issuer, Integer certType,
		OcspResponseData result, String ocspUrl, boolean onlyGivenUrl, CertChainValidator2 validator)
		throws StatusException
	{
		if (certType != null)
			Logger.logTrace("OCSP check of a certificate of type " + certType + ".");
		// A nonce is always sent here.
		requestStatus(cert, issuer, true, result, ocspUrl, onlyGivenUrl, validator);
	}

	private void requestStatus(AbstractCertificate cert, X509CertImpl issuer, boolean useNonce,
		OcspResponseData result, String ocspUrl, boolean onlyGivenUrl, CertChainValidator2 validator)
		throws StatusException
	{
		List<String> urls = responderUrls(cert, ocspUrl, onlyGivenUrl);
		// With no responder to ask, the check fails with 316 before any request is built.
		if (urls.isEmpty())
		{
			String text = "No OCSP URL is known for the certificate " + describe(cert) + ".";
			result.addLogMessage(text);
			throw new StatusException(STATUS_NO_OCSP_URL, text);
		}

		// One encoded request serves every responder, so all of them see the same nonce.
		OcspRequest request = new OcspRequest(issuer, cert);
		byte[] nonce = null;
		if (useNonce)
		{
			nonce = sessionCache != null ? sessionCache.generateBytes(NONCE_LENGTH) : RandomBytes.generate(NONCE_LENGTH);
			request.setNonce(new AsnOctetString(nonce));
		}
		byte[] encodedRequest = request.getEncoded();

		StatusException lastError = null;
		// Responders are asked in order. Only a failure to get an answer moves on to the next one.
		// A response that fails verification ends the check, and no later responder is asked.
		for (String url : urls)
		{
			byte[] encodedResponse;
			try
			{
				encodedResponse = post(url, encodedRequest);
			}
			catch (Exception e)
			{
				String text = "The OCSP responder " + url + " cannot be asked for the status of " + describe(cert) + ": "
					+ e.getMessage();
				Logger.logWarning(text);
				result.addLogMessage(text);
				lastError = new StatusException(STATUS_NO_CONNECTION, text, e);
				continue;
			}
			// The response is stored before verification, so a rejected one stays in the result.
			result.setResponse(encodedResponse);
			result.addLogMessage("OCSP response of " + encodedResponse.length + " bytes received from " + url + ".");
			verify(cert, issuer, encodedResponse, result, validator, nonce, useNonce);
			return;
		}
		// lastError is set here: the list is not empty, and every pass either returned or set it.
		throw lastError;
	}

	/**
	 * The responders to ask: the one given alone, or the ones the certificate names and after them
	 * the given one.
	 */
	private static List<String> responderUrls(AbstractCertificate cert, String ocspUrl, boolean onlyGivenUrl)
	{
		// A LinkedHashSet keeps the order and drops duplicates. A given URL equal to the
		// certificate's is asked once.
		Set<String> urls = new LinkedHashSet<String>();
		// Only a given URL together with onlyGivenUrl replaces the certificate's responders.
		// Without a given URL, onlyGivenUrl has no effect.
		if (!onlyGivenUrl || ocspUrl == null)
		{
			CertificateExtension[] extensions = cert.getExtensions(Asn1ObjectId.of(Asn1ObjectId.AUTHORITY_INFO_ACCESS));
			if (extensions != null)
			{
				for (CertificateExtension extension : extensions)
				{
					if (extension instanceof AuthorityInfoAccess)
					{
						String url = ((AuthorityInfoAccess) extension).getOcspUrl();
						if (url != null && !url.trim().isEmpty())
							urls.add(url.trim());
					}
				}
			}
		}
		if (ocspUrl != null && !ocspUrl.trim().isEmpty())
			urls.add(ocspUrl.trim());
		return new ArrayList<String>(urls);
	}

	private byte[] post(String url, byte[] encodedRequest) throws Exception
	{
		Map<String, String> headers = new HashMap<String, String>();
		headers.put("Accept", "application/ocsp-response");
		// Milliseconds become whole seconds, rounded up and at least 1. For example, 1500 and 3000
		// give 3, and 0 and 0 give 1.
		int timeoutSeconds = Math.max(1, (Math.max(connectTimeout, readTimeout) + 999) / 1000);
		int minVersion = options == null ? 0 : options.getTlsMinVersionMinor();
		int maxVersion = options == null ? 0 : options.getTlsMaxVersionMinor();
		HttpRequest2 request = new HttpRequest2(url, "POST", sessionCache, minVersion, maxVersion, null, true,
			timeoutSeconds, headers, encodedRequest, "application/ocsp-request", true);
		try
		{
			request.send();
			HttpResponse response = request.readResponse(false);
			int code = request.getResponseCode();
			// A non-2xx status counts as a connection failure, so requestStatus goes on to the
			// next responder.
			if (code < 200 || code > 299)
				throw new StatusException(STATUS_NO_CONNECTION, "The OCSP responder " + url + " answered with HTTP status " + code + ".");
			return response.getContent();
		}
		finally
		{
			// The request is closed on every path, also when reading fails.
			request.close();
		}
	}

	// ================= verification of responses at hand =============================================

	/**
	 * Verifies an encoded OCSP response for the certificate at the check date of the result.
	 *
	 * @param cert the certificate to check
	 * @param issuer the certificate of its issuer
	 * @param response the encoded OCSP response
	 * @param result receives the outcome
	 * @param validator checks the chain of a responder that is not the issuer
	 * @param nonce (can be null) the nonce of the request the response answers
	 * @param checkNonce true if the response has to repeat a given nonce
	 * @throws StatusException if the response is not valid or the certificate is revoked
	 */
	public void checkRevocation(AbstractCertificate cert, X509CertImpl issuer, byte[] response, OcspResponseData result,
		CertChainValidator2 validator, byte[] nonce, boolean checkNonce) throws StatusException
	{
		if (response == null)
		{
			String text = "There is no OCSP response for " + describe(cert) + ".";
			result.addLogMessage(text);
			throw new StatusException(STATUS_BAD_RESPONSE, text);
		}
		// The response is stored before verification, so a rejected one stays in the result.
		result.setResponse(response);
		verify(cert, issuer, response, result, validator, nonce, checkNonce);
	}

	/**
	 * Verifies a parsed OCSP response, see {@link #checkRevocation}.
	 */
	public void verifyOcspResponse(AbstractCertificate cert, X509CertImpl issuer, OcspResponse response,
		OcspResponseData result, CertChainValidator2 validator, byte[] nonce, boolean checkNonce) throws StatusException
	{
		byte[] encoded = response.getEncoded();
		result.setResponse(encoded);
		verify(cert, issuer, response, result, validator, nonce, checkNonce);
	}

	private void verify(AbstractCertificate cert, X509CertImpl issuer, byte[] encoded, OcspResponseData result,
		CertChainValidator2 validator, byte[] nonce, boolean checkNonce) throws StatusException
	{
		OcspResponse response;
		try
		{
			response = new OcspResponse(encoded);
		}
		catch (Exception e)
		{
			throw fail(result, STATUS_BAD_RESPONSE, "The OCSP response for " + describe(cert) + " cannot be read: "
				+ e.getMessage(), e);
		}
		verify(cert, issuer, response, result, validator, nonce, checkNonce);
	}

	private void verify(AbstractCertificate cert, X509CertImpl issuer, OcspResponse response, OcspResponseData result,
		CertChainValidator2 validator, byte[] nonce, boolean checkNonce) throws StatusException
	{
		int responseStatus = response.getResponseStatusCode();
		result.setResponseStatus(responseStatus);
		// The status is checked first; a response other than successful carries no signed answer
		// to verify.
		if (responseStatus != OcspResponse.statusSuccessful)
			throw fail(result, STATUS_BAD_RESPONSE, "The OCSP responder refused the request for " + describe(cert) + ": "
				+ response.getResponseStatusText() + ".", null);

		// Without a check date, the status is judged for now.
		Date checkDate = result.getCheckDate() == null ? new Date() : result.getCheckDate();

		// the signature and the responder
		try
		{
			if (!response.verifySignature(issuer))
				throw fail(result, STATUS_BAD_SIGNATURE, "The signature of the OCSP response for " + describe(cert)
					+ " is not valid.", null);
		}
		catch (StatusException e)
		{
			// Rethrown as is, so the invalid-signature failure is not reported again as "cannot be
			// verified".
			throw e;
		}
		catch (Exception e)
		{
			throw fail(result, STATUS_BAD_SIGNATURE, "The signature of the OCSP response for " + describe(cert)
				+ " cannot be verified: " + e.getMessage(), e);
		}
		// The responder is checked only after its signature has been verified.
		checkResponder(cert, issuer, response, result, validator);

		// the nonce
		if (nonce != null)
		{
			// The nonce is checked only when one was sent.
			AnyValue responseNonce = response.getNonce();
			byte[] returned = null;
			try
			{
				returned = responseNonce == null || responseNonce.getValue() == null ? null
					: responseNonce.getValue().getContent();
			}
			catch (java.io.IOException e)
			{
				throw fail(result, STATUS_NONCE_MISMATCH, "The nonce of the OCSP response for " + describe(cert)
					+ " cannot be read: " + e.getMessage(), e);
			}
			// A missing nonce is tolerated unless checkNonce is set. A returned value matches if
			// it equals the nonce or ends with it; for example, 18 bytes whose last 16 are the
			// nonce.
			if (returned == null)
			{
				if (checkNonce)
					throw fail(result, STATUS_NONCE_MISMATCH, "The OCSP response for " + describe(cert)
						+ " does not repeat the nonce of the request.", null);
			}
			else if (!Arrays.equals(returned, nonce) && !endsWith(returned, nonce))
			{
				throw fail(result, STATUS_NONCE_MISMATCH, "The nonce of the OCSP response for " + describe(cert)
					+ " does not match the request.", null);
			}
		}

		// the answer for the certificate
		SingleResp single = findSingleResponse(response, cert);
		// Entries are matched by serial number only; a response with no entry for it fails with
		// 309.
		if (single == null)
			throw fail(result, STATUS_BAD_RESPONSE, "The OCSP response does not answer for " + describe(cert) + ".", null);
		// The next update is stored before the status is judged, so it is kept for revoked and
		// unknown certificates too.
		result.setNextUpdate(single.getNextUpdate());
		Date now = new Date();
		// A thisUpdate more than 5 minutes (300000 ms) ahead of the local clock is rejected.
		// Smaller skews are tolerated.
		if (single.getThisUpdate() != null && single.getThisUpdate().getTime() > now.getTime() + 5 * 60 * 1000L)
			throw fail(result, STATUS_BAD_RESPONSE, "The OCSP response for " + describe(cert) + " is dated in the future ("
				+ single.getThisUpdate() + ").", null);

		String responder = trustCenterName(issuer);
		int certStatus = single.getCertStatus();
		if (certStatus == SingleResp.STATUS_REVOKED)
		{
			Date revoked = single.getRevocationTime();
			// Revocation at or before the check date, or at an unknown time, counts as revoked. A
			// later revocation means valid at the check date, with a warning.
			if (revoked == null || !revoked.after(checkDate))
			{
				result.setCertStatus(OcspResponseData.CERT_STATUS_REVOKED);
				String text = "The certificate " + describe(cert) + " has been revoked"
					+ (revoked == null ? "" : " at " + revoked)
					+ (single.getRevocationReason() == null ? "" : " (reason " + single.getRevocationReason() + ")")
					+ ", says the OCSP responder" + responder + ".";
				// report gives null when the result keeps no report list; only then is the flag
				// skipped.
				LogMessage message = report(result, text, response.getProducedAt());
				if (message != null)
					message.setFatal(true);
				throw fail(result, STATUS_REVOKED, text, null);
			}
			// revoked after the time checked: valid then
			result.setCertStatus(OcspResponseData.CERT_STATUS_GOOD);
			result.setWarning(true);
			String text = "The certificate " + describe(cert) + " was valid at " + checkDate + " and has been revoked at "
				+ revoked + ", says the OCSP responder" + responder + ".";
			LogMessage message = report(result, text, response.getProducedAt());
			if (message != null)
				message.setWarning(true);
			return;
		}
		// Any status other than good or revoked is treated as unknown and fails with 312.
		if (certStatus != SingleResp.STATUS_GOOD)
		{
			result.setCertStatus(OcspResponseData.CERT_STATUS_UNKNOWN);
			throw fail(result, STATUS_UNKNOWN_CERTIFICATE, "The OCSP responder" + responder + " does not know the certificate "
				+ describe(cert) + ".", null);
		}
		result.setCertStatus(OcspResponseData.CERT_STATUS_GOOD);
		// The response vouches only up to when it was produced; an earlier one is accepted with a
		// warning.
		if (response.getProducedAt() != null && response.getProducedAt().before(checkDate))
		{
			// a status from before the time checked
			result.setWarning(true);
			result.addLogMessage("The OCSP response was produced at " + response.getProducedAt() + ", before the time checked ("
				+ checkDate + ").");
		}
		report(result, "The certificate " + describe(cert) + " is not revoked, says the OCSP responder" + responder + ".",
			response.getProducedAt());
	}

	/**
	 * The responder is the issuer, was authorised by the issuer, or has a chain the validator trusts.
	 */
	private static void checkResponder(AbstractCertificate cert, X509CertImpl issuer, OcspResponse response,
		OcspResponseData result, CertChainValidator2 validator) throws StatusException
	{
		X509CertImpl responder = response.getSigningCert();
		// Without a signing certificate, or when the issuer signed, the responder needs no further
		// check.
		if (responder == null || responder.equals(issuer))
			return;
		try
		{
			// Authorised means issued by the issuer: the names match and the issuer's key verifies
			// the certificate. Errors here are only logged, and the validator decides.
			if (issuer != null && responder.getIssuer().equals(issuer.getSubject()) && responder.verify(issuer))
			{
				result.addLogMessage("The OCSP responder " + responder.getSubjectText() + " was authorised by the issuer.");
				return;
			}
		}
		catch (Exception e)
		{
			Logger.logVerbose("The OCSP responder certificate is not issued by the issuer of the certificate: " + e.getMessage());
		}
		if (validator == null)
			throw fail(result, STATUS_UNTRUSTED_RESPONDER, "The certificate chain of the OCSP responder "
				+ responder.getSubjectText() + " cannot be checked.", null);
		List<String> messages = new ArrayList<String>();
		// The chain is judged when the response was produced, or now if that is unknown.
		Date at = response.getProducedAt() == null ? new Date() : response.getProducedAt();
		if (validator.validateChain(responder, at, messages, null) != CertChainValidator2.VALID)
			throw fail(result, STATUS_UNTRUSTED_RESPONDER, "The certificate chain of the OCSP responder "
				+ responder.getSubjectText() + " is not trusted: " + String.join(" ", messages), null);
	}

	private static SingleResp findSingleResponse(OcspResponse response, AbstractCertificate cert)
	{
		SingleResp[] singles = response.getSingleResponses();
		if (singles == null)
			return null;
		BigInteger serial = cert.getSerialNumber();
		for (SingleResp single : singles)
		{
			CertId id = single.getCertId();
			if (id != null && serial.equals(id.getSerialNumber()))
				return single;
		}
		return null;
	}

	private static boolean endsWith(byte[] data, byte[] tail)
	{
		// A value shorter than the nonce cannot end with it.
		if (data.length < tail.length)
			return false;
		return Arrays.equals(Arrays.copyOfRange(data, data.length - tail.length, data.length), tail);
	}

	private String trustCenterName(X509CertImpl issuer)
	{
		if (issuer == null)
			return "";
		// Looked up by the issuer's subject alone, with null as the second part.
		NamedText name = trustCenterNames.get(new CertId2(issuer.getSubject(), null));
		// Gives "" or " of <name>", so it can be appended directly after "responder".
		return name == null || name.getValue() == null ? "" : " of " + name.getValue();
	}

	private static LogMessage report(OcspResponseData result, String text, Date producedAt)
	{
		result.addLogMessage(text);
		result.addSummary(text);
		List<LogMessage> report = result.getReport();
		if (report == null)
			return null;
		// The production time is attached to the entry when known.
		LogMessage message = producedAt == null ? new LogMessage(text, (String) null) : new LogMessage(text, producedAt);
		report.add(message);
		return message;
	}

	private static StatusException fail(OcspResponseData result, int status, String text, Exception cause)
	{
		// Every failure is logged in the result and, when a report list exists, added as a fatal
		// entry. The caller throws the returned exception.
		result.addLogMessage(text);
		List<LogMessage> report = result.getReport();
		if (report != null)
		{
			LogMessage message = new LogMessage(text, (String) null);
			message.setFatal(true);
			report.add(message);
		}
		return cause == null ? new StatusException(status, text) : new StatusException(status, text, cause);
	}

	private static String describe(AbstractCertificate cert)
	{
		if (cert instanceof X509CertImpl)
			return ((X509CertImpl) cert).getSubjectText();
		// Certificates other than X.509 are described by issuer and serial number.
		return "issuer=" + cert.getIssuer() + ", SN=" + cert.getSerialNumber();
	}
}
