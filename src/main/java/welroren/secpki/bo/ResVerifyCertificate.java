/*
 * Carries the result of a certificate check as a response. It is built either empty or with a
 * status code and message passed on to the base response.
 */
package welroren.secpki.bo;

import welroren.secpki.api.SecPKIResponse;

/**
 * The response to a certificate verification, with the result of the check.
 */
public class ResVerifyCertificate extends SecPKIResponse {

	private static final long serialVersionUID = 20250801001L;

	private CertificateCheckResult certCheckResult;

	/**
	 * Leaves the check result null for setCertCheckResult to fill.
	 */
	public ResVerifyCertificate() {
	}

	public ResVerifyCertificate(int statusCode, String statusMessage) {
		super(statusCode, statusMessage);
	}

	public CertificateCheckResult getCertCheckResult() {
		return certCheckResult;
	}

	public void setCertCheckResult(CertificateCheckResult certCheckResult) {
		this.certCheckResult = certCheckResult;
	}
}
