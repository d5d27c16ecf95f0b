/*
 * Holds a revoked certificate's serial number, revocation date and reason as a stored entity, with
 * all three listed as attributes.
 */
package welroren.secpki.bo;

import java.util.Date;

import seltato.Entity;
import seltato.LookupException;

/**
 * A revoked certificate with the time and reason of its revocation.
 */
public class RevokedCertificat extends Entity {

	private static final long serialVersionUID = 20250801001L;

	private Date revocationDate;
	/**
	 * A numeric reason held as a Long; no range is checked here.
	 */
	private Long revocationReason;
	private String serialNumber;

	private static final String[] attributeNames = {
		"revocationDate",
		"revocationReason",
		"serialNumber"
	};

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	/**
	 * Only the serial number is checked, for a length of at most 255; this check requires no
	 * field.
	 */
	@Override
	public void validate() throws LookupException {
		checkMaxLength("serialNumber", serialNumber, 255);
	}

	public Date getRevocationDate() {
		return revocationDate;
	}

	public void setRevocationDate(Date revocationDate) {
		this.revocationDate = revocationDate;
	}

	public Long getRevocationReason() {
		return revocationReason;
	}

	public void setRevocationReason(Long revocationReason) {
		this.revocationReason = revocationReason;
	}

	public String getSerialNumber() {
		return serialNumber;
	}

	public void setSerialNumber(String serialNumber) {
		this.serialNumber = serialNumber;
	}
}
