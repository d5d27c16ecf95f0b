/*
 * Describes a revoked certificate row: its serial number, reason code and revocation date, with
 * links by id to a CRL history and a trusted CA. A chained instance set as nextCondition is handed
 * to addAndPattern as soon as it is set.
 */
package welroren.secpki.bo;

import java.util.Date;

import seltato.Entity;
import seltato.LookupException;

/**
 * A certificate listed as revoked in a CRL of a trusted certification authority.
 */
public class RevokedCert extends Entity {

	private static final long serialVersionUID = 20250801001L;

	private Long crlHistoryId;
	/**
	 * Not listed in attributeNames, so it is held on the object but is not one of its defined
	 * attributes.
	 */
	private RevokedCert nextCondition;
	private Long reasonCode;
	private Date revocationDate;
	private String serialNumber;
	private Long trustedCaId;

	private static final String[] attributeNames = {
		"crlHistoryId",
		"reasonCode",
		"revocationDate",
		"serialNumber",
		"trustedCaId"
	};

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	/**
	 * Only the serial number's length is checked, up to 255 characters; no field is required.
	 */
	@Override
	public void validate() throws LookupException {
		checkMaxLength("serialNumber", serialNumber, 255);
	}

	public Long getCrlHistoryId() {
		return crlHistoryId;
	}

	public void setCrlHistoryId(Long crlHistoryId) {
		this.crlHistoryId = crlHistoryId;
	}

	public RevokedCert getNextCondition() {
		return nextCondition;
	}

	public void setNextCondition(RevokedCert nextCondition) {
		this.nextCondition = nextCondition;
		// A null argument only clears the field; no pattern call is made.
		if (nextCondition != null) {
			try {
				addAndPattern(nextCondition);
			} catch (seltato.QbePatternConditionException e) {
				// The checked pattern exception is rethrown unchecked with its message and cause
				// kept, so the setter needs no throws clause.
				throw new IllegalStateException(e.getMessage(), e);
			}
		}
	}

	public Long getReasonCode() {
		return reasonCode;
	}

	public void setReasonCode(Long reasonCode) {
		this.reasonCode = reasonCode;
	}

	public Date getRevocationDate() {
		return revocationDate;
	}

	public void setRevocationDate(Date revocationDate) {
		this.revocationDate = revocationDate;
	}

	public String getSerialNumber() {
		return serialNumber;
	}

	public void setSerialNumber(String serialNumber) {
		this.serialNumber = serialNumber;
	}

	public Long getTrustedCaId() {
		return trustedCaId;
	}

	public void setTrustedCaId(Long trustedCaId) {
		this.trustedCaId = trustedCaId;
	}
}
