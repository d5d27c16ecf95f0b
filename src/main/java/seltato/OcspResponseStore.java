package seltato;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.dave.bo.CertOcspResp;

/**
 * Decides whether an OCSP response may be written to the CertOcspResp row of a certificate. Rows
 * are matched by issuer ID and serial number.
 */
public class OcspResponseStore extends BusinessLogic<CertOcspResp> {

	public OcspResponseStore(AppContext appContext, SecAppServerThread baseConnection) {
		super(appContext, baseConnection);
	}

	@Override
	protected CertOcspResp newBo() {
		return new CertOcspResp();
	}

	/**
	 * An OCSP response is written into the row of its certificate, so it is refused when the
	 * certificate has no row yet, unless the caller insists (then the import itself reports the
	 * missing row).
	 *
	 * @param insist
	 *            true to accept the response although the certificate has no row.
	 * @throws ErrorCodeException
	 *             If the row could not be read.
	 */
	public boolean isUpdateAccepted(Long issuerId, String serialNumber, byte[] encoded,
			boolean insist, Connection con) throws ErrorCodeException {
		CertOcspResp filter = new CertOcspResp();
		filter.setIssuerId(issuerId);
		filter.setSerialNumber(serialNumber);
		long rows;
		try {
			// Only counts the matching rows. None is read.
			rows = countRows(filter, con);
		} catch (SQLException ex) {
			// A read failure is reported with the code 500.
			throw new ErrorCodeException("Could not read the entry '" + issuerId + "-" + serialNumber
					+ "' in the table CertOcspResp: " + ex.getMessage(), 500, ex);
		}
		// Refused only when no row exists and the caller does not insist. With insist set, every
		// count passes.
		if (0 == rows && !insist) {
			Logger.logVerbose("No entry '" + issuerId + "-" + serialNumber
					+ "' in the table CertOcspResp to store the OCSP response in.");
			return false;
		}
		// Also true when several rows match.
		return true;
	}
}
