package seltato;

import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPKIResponse;

/**
 * A request to download and import the CRLs from the URLs stored for a trusted CA.
 */
public class SecPkiCrlRequest extends SecPKIRequest {

	private static final long serialVersionUID = 20250801001L;

	/**
	 * The trusted CA whose stored CRL URLs are downloaded.
	 */
	private Long trustedCaId;

	@Override
	public String getRequestName() {
		return "welroren.secappserver.pki.PKITrustcenterSecAppServer.reqDownloadCRLs";
	}

	@Override
	public SecPKIResponse getErrorResponse(int status, String errorMessage) {
		// Of the answer type, so errors come back as a SecPkiCrlResponse with their status.
		return new SecPkiCrlResponse(status, errorMessage);
	}

	public Long getTrustedCaId() {
		return trustedCaId;
	}

	public void setTrustedCaId(Long trustedCaId) {
		this.trustedCaId = trustedCaId;
	}
}
