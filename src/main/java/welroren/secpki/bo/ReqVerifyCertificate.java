/*
 * Holds one certificate's bytes as a request with a fixed operation name.
 */
package welroren.secpki.bo;

import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPKIResponse;

/**
 * A request to verify a certificate: the certificate, DER encoded.
 */
public class ReqVerifyCertificate extends SecPKIRequest {

	private static final long serialVersionUID = 20250801001L;

	private byte[] certificate;

	@Override
	public String getRequestName() {
		return "welroren.secappserver.pki.PKIUserSecAppServer.reqVerifyCertificate";
	}

	/**
	 * Returns the response class for certificate checks rather than a generic error response, with
	 * certCheckResult left null.
	 */
	@Override
	public SecPKIResponse getErrorResponse(int status, String errorMessage) {
		return new ResVerifyCertificate(status, errorMessage);
	}

	public byte[] getCertificate() {
		return certificate;
	}

	public void setCertificate(byte[] certificate) {
		this.certificate = certificate;
	}
}
