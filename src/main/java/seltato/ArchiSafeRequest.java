package seltato;

import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPKIResponse;

/**
 * Base class for ArchiSafe requests.
 *
 */
public abstract class ArchiSafeRequest extends SecPKIRequest {

	/** Request ID of the incoming request message */
	private String requestId;

	/** The profile (name) to use. */
	private String profile;

	/** The optional inputs XML elements */
	private XmlElement optionalInputs;

	/** Whether the request was secured */
	private boolean secure;

	/**
	 * Initializes the base class
	 *
	 * @param sec
	 *            The request was secured
	 * @param request
	 *            the request node
	 * @param optionalInputsAllowed
	 *            Throw an exception if optional inputs are supplied, but not supported.
	 * @throws RequestException if the optional inputs are invalid or not supported
	 */
	protected ArchiSafeRequest(boolean sec, XmlElement request, boolean optionalInputsAllowed) throws RequestException {
		super();
		this.secure = sec;

		// Get the request ID of the document.
		PrefixedName pn = request.getChildValue("RequestID");
		// RequestID and Profile are optional; when absent, their getters return null.
		if (null != pn) {
			this.requestId = pn.toString();
		}
		pn = request.getChildValue("Profile");
		if (null != pn) {
			this.profile = pn.toString();
		}

		// Get the optional inputs, if there are any
		XmlElement[] optionalInputsNodes = request.getChildren("OptionalInputs");
		// A null children array counts as zero nodes.
		int optionalInputsLen = null == optionalInputsNodes ? 0 : optionalInputsNodes.length;
		// More than one OptionalInputs node is rejected with 1/5 even where optional inputs are
		// allowed. The 1/10 check applies only to exactly one node.
		if (optionalInputsLen > 1) {
			throw new RequestException(1, 5,
					"ArchiSafe request contains " + optionalInputsLen + " OptionalInputs nodes. It must contain at most one.");
		}
		if (optionalInputsLen > 0) {
			this.optionalInputs = optionalInputsNodes[0];
			if (!optionalInputsAllowed) {
				throw new RequestException(1, 10,
						"OptionalInputs are not supported in this ArchiSafe request.");
			}
		}
	}

	/**
	 * @return the request ID
	 */
	public String getRequestId() {
		return this.requestId;
	}

	/**
	 * @return the profile
	 */
	public String getProfile() {
		return this.profile;
	}

	/**
	 * @return the optional inputs element
	 */
	protected XmlElement getOptionalInputs() {
		return this.optionalInputs;
	}

	/**
	 * Generate a response object with an error status.
	 * 
	 */
	public abstract TresorResponse buildResponse(String errText, int errCode);

	/**
	 * Is this connection/request secure?
	 *
	 * @return true, if is secure
	 */
	public boolean isSecure() {
		return this.secure;
	}

	/**
	 * Generate a response object with an error status.
	 * 
	 */
	@Override
	public SecPKIResponse getErrorResponse(int errCode, String errMsg) {

		// Every error response from here is built with status 4 and the message as text; errCode
		// is not passed on.
		return this.buildResponse(errMsg, 4);
	}
}
