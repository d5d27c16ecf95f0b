package seltato;

/**
 * A sign request at the CSC API.
 */
public class SignRequest2 {

	/**
	 * The documents to sign via remote signature service.
	 */
	private SignJob[]documents;
	/**
	 * The authorization URL at the CSC-based remote signature provider to redirect to.
	 */
	private String authorizationUrl;
	/**
	 * The state as to be sent in the authorization URL and returned on the redirect URI.
	 */
	private String state;
	/**
	 * The CSC credential ID after the sign process was started.
	 */
	private String credentialId;
	/**
	 * The nonce (verifier) for the PKCE flow.
	 */
	private String nonce;
	/**
	 * The OCSP responses sent with signatures.
	 */
	private byte[][]ocspResponses;
	/**
	 * Set to true if all signatures were created successfully.
	 */
	private boolean complete;
	/**
	 * The signed flag.
	 */
	private boolean signed;
	/**
	 * The timestamped flag.
	 */
	private boolean timestamped;
	/**
	 * Optional remote key ID.
	 */
	private String remoteKeyId;
	private String authorizationCode;

	/**
	 * Constructor.
	 * 
	 * @param authUrl The URL the browser is to be redirected to for signature approval.
	 * @param docs The documents to sign via remote signature service.
	 * @param nonce The code challenge nonce for the PKCE authorization code flow.
	 */
	public SignRequest2(String authUrl, SignJob[] docs, String nonce) {
		// State, credential ID and OCSP responses stay null until their setters run, and all flags
		// start false.
		super();
		this.authorizationUrl = authUrl;
		this.documents = docs;
		this.nonce=nonce;
	}

	/**
	 * @return The documents to sign via remote signature service.
	 */
	public SignJob[] getDocuments() {
		// Returns the array itself. Signature suffixes written into its jobs are therefore visible
		// to every holder of this request.
		return documents;
	}
	
	/**
	 * @return The authorization URL at the CSC-based remote signature provider to redirect to.
	 */
	public String getAuthorizationUrl() {
		return authorizationUrl;
	}
	
	public String getState() {
		return state;
	}
	
	public void setState(String state) {
		this.state = state;
	}

	public String getCredentialId() {
		return credentialId;
	}

	public void setCredentialId(String credentialId) {
		this.credentialId = credentialId;
	}

	/**
	 * The nonce is the PKCE code verifier. It must come back unchanged when the authorization code
	 * is exchanged for a token.
	 */
	public String getNonce() {
		return nonce;
	}
	
	public void setOcspResponses(byte[][] ocspResponses) {
		this.ocspResponses = ocspResponses;
	}

	/**
	 * Returns the stored array itself. applySignDocResponse puts the newest responses before
	 * earlier ones.
	 */
	public byte[][] getOcspResponses() {
		return ocspResponses;
	}
	
	/**
	 * Sets the completed flag to true.
	 */
	public void markComplete() {
		this.complete=true;
	}
	
	/**
	 * @return true if all signatures were created successfully.
	 */
	public boolean isComplete() {
		return this.complete;
	}

	/**
	 * Without a setter in this class, signed and timestamped stay false.
	 */
	public boolean isSigned() {
		return signed;
	}

	public boolean isTimestamped() {
		return timestamped;
	}
	
	public String getRemoteKeyId() {
		return remoteKeyId;
	}

	/** The OAuth authorization code of the user's approval, for retrieving the signatures. */
	public void setAuthorizationCode(String authorizationCode) {
		this.authorizationCode = authorizationCode;
	}

	public String getAuthorizationCode() {
		return authorizationCode;
	}
}
