package seltato;

/**
 * A signature request at a remote signature service (Swisscom All-in Signing Service): the documents to
 * sign, the state of the request and its outcome. A request the user still has to approve is pending,
 * with the URL the user approves it at; a completed request holds the signatures in its sign jobs.
 */
public class SignRequest3 {

	private final String requestId;
	private final String credentialId;
	private final String signerName;
	private final boolean singleSignature;
	private final SignJob[] signJobs;
	private final String codeVerifier;

	/**
	 * These flags are independent: complete() and dispose() clear pending, nothing clears
	 * completed, and timedOut only changes through its setter.
	 */
	private boolean pending;
	private boolean completed;
	private boolean timedOut;
	private boolean cancelled;
	private String responseId;
	private String consentUrl;
	private String requestUri;
	private String state;
	private String errorMessage;
	private byte[][] ocspResponses;
	private String code;
	private String refId;

	/**
	 * @param requestId the id of the request at the service
	 * @param credentialId (may be null) the credential of the signer at the service
	 * @param signerName (may be null) the claimed identity of the signer
	 * @param singleSignature whether one document is signed, not a batch
	 * @param signJobs the documents to sign; they receive the signatures
	 * @param codeVerifier (may be null) the PKCE code verifier of the user's approval
	 */
	public SignRequest3(String requestId, String credentialId, String signerName, boolean singleSignature,
			SignJob[] signJobs, String codeVerifier) {
		this.requestId = requestId;
		this.credentialId = credentialId;
		this.signerName = signerName;
		this.singleSignature = singleSignature;
		this.signJobs = signJobs;
		this.codeVerifier = codeVerifier;
	}

	public String getRequestId() {
		return requestId;
	}

	/** The id of the signature process at the service, the same as the request id. */
	public String getProcessId() {
		// The same value as getRequestId.
		return requestId;
	}

	public String getCredentialId() {
		return credentialId;
	}

	public String getSignerName() {
		return signerName;
	}

	public boolean isSingleSignature() {
		return singleSignature;
	}

	public SignJob[] getSignJobs() {
		return signJobs;
	}

	/** The sign jobs, which hold the signatures once the request is completed. */
	public SignJob[] getResults() {
		// The same array as getSignJobs.
		return signJobs;
	}

	public String getCodeVerifier() {
		return codeVerifier;
	}

	/**
	 * Marks the request as waiting for the user's approval.
	 *
	 * @param responseId the id under which the service answers the request later
	 * @param consentUrl the URL the user approves the signature at
	 */
	public void setPending(String responseId, String consentUrl) {
		// Does not reset completed, cancelled or timedOut; callers set these states in order.
		this.pending = true;
		this.responseId = responseId;
		this.consentUrl = consentUrl;
	}

	public boolean isPending() {
		return pending;
	}

	public String getResponseId() {
		return responseId;
	}

	public String getConsentUrl() {
		return consentUrl;
	}

	/** Marks the request as completed: the sign jobs hold the signatures. */
	public void complete() {
		this.completed = true;
		// A completed request no longer waits for consent.
		this.pending = false;
	}

	public boolean isCompleted() {
		return completed;
	}

	/**
	 * Ends the use of the request: one not completed counts as cancelled, and it waits for no
	 * consent any more.
	 */
	public void dispose() {
		// A completed request is never marked cancelled, so its signatures stay usable after
		// dispose.
		if (!this.completed)
			this.cancelled = true;
		this.pending = false;
		// The consent URL is dropped so it is no longer offered; responseId, state and code stay.
		this.consentUrl = null;
	}

	public void setTimedOut(boolean timedOut) {
		this.timedOut = timedOut;
	}

	public boolean isTimedOut() {
		return timedOut;
	}

	public void setCancelled(boolean cancelled) {
		this.cancelled = cancelled;
	}

	public boolean isCancelled() {
		return cancelled;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	/**
	 * @return the error of the request: the service's message, else a text for a request the user let time
	 *         out or cancelled; null if there is no error
	 */
	public String getError() {
		// Order matters: the service's message wins, then the time-out, then the cancellation. A
		// timed-out request that is disposed is also cancelled but reports the time-out.
		if (null != errorMessage) {
			return errorMessage;
		}
		if (timedOut) {
			return "The signature request " + requestId + " timed out.";
		}
		if (cancelled) {
			return "The signature request " + requestId + " was cancelled.";
		}
		return null;
	}

	public void setRequestUri(String requestUri) {
		this.requestUri = requestUri;
	}

	public String getRequestUri() {
		return requestUri;
	}

	public void setState(String state) {
		this.state = state;
	}

	public String getState() {
		return state;
	}

	/** The revocation information of the signing certificates, as returned with the signatures. */
	public void setOcspResponses(byte[][] ocspResponses) {
		this.ocspResponses = ocspResponses;
	}

	public byte[][] getOcspResponses() {
		return ocspResponses;
	}

	/** The code the service sent back with the user's approval (redirect path value "Code"). */
	public void setCode(String code) {
		this.code = code;
	}

	public String getCode() {
		return code;
	}

	/** The reference of the approval at the service (redirect path value "RefId"). */
	public void setRefId(String refId) {
		this.refId = refId;
	}

	public String getRefId() {
		return refId;
	}
}
