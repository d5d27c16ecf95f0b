package seltato;

import java.util.Date;

import welroren.secpki.api.SecPKIResponse;

/**
 * The answer to a CRL download for a trusted CA: the status and, on success, the date by which the
 * downloaded CRLs must be renewed (the earliest next update).
 */
public class SecPkiCrlResponse extends SecPKIResponse {

	private static final long serialVersionUID = 20250801001L;

	/**
	 * Null on error answers, since the status constructor never sets it.
	 */
	private Date crlDate;

	public SecPkiCrlResponse() {
	}

	public SecPkiCrlResponse(int status, String message) {
		super(status, message);
	}

	public Date getCrlDate() {
		return crlDate;
	}

	public void setCrlDate(Date crlDate) {
		this.crlDate = crlDate;
	}
}
