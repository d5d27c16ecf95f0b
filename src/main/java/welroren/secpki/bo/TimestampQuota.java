/*
 * Entity for a user's timestamp quota: a total count, a remaining count, the user reference and a
 * validity window, all listed in attributeNames. The quota ID accessors are another name for the
 * inherited row ID. The remaining-quota accessors are another name for remainingTimestamps, so a
 * value set through either name is read back through both.
 */
package welroren.secpki.bo;

import java.util.Date;

import seltato.Entity;
import seltato.LookupException;

/**
 * A quota of timestamps for a user and period.
 */
public class TimestampQuota extends Entity {

	private static final long serialVersionUID = 20250801001L;

	private Long numTimestamps;
	private Long remainingTimestamps;
	private Long userIdId;
	private Date validFrom;
	private Date validUntil;

	private static final String[] attributeNames = {
		"numTimestamps",
		"remainingTimestamps",
		"userIdId",
		"validFrom",
		"validUntil"
	};

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	/**
	 * No rules are enforced here: a remaining count above numTimestamps passes, and so does a
	 * validUntil before validFrom.
	 */
	@Override
	public void validate() throws LookupException {
	}

	public Long getNumTimestamps() {
		return numTimestamps;
	}

	public void setNumTimestamps(Long numTimestamps) {
		this.numTimestamps = numTimestamps;
	}

	/** The ID of the quota (the row's ID). */
	public Long getQuotaId() {
		return getId();
	}

	public void setQuotaId(Long quotaId) {
		setId(quotaId);
	}

	/** The same attribute as remainingTimestamps. */
	public Long getRemainingQuota() {
		return remainingTimestamps;
	}

	public void setRemainingQuota(Long remainingQuota) {
		this.remainingTimestamps = remainingQuota;
	}

	public Long getRemainingTimestamps() {
		return remainingTimestamps;
	}

	public void setRemainingTimestamps(Long remainingTimestamps) {
		this.remainingTimestamps = remainingTimestamps;
	}

	public Long getUserIdId() {
		return userIdId;
	}

	public void setUserIdId(Long userIdId) {
		this.userIdId = userIdId;
	}

	public Date getValidFrom() {
		return validFrom;
	}

	public void setValidFrom(Date validFrom) {
		this.validFrom = validFrom;
	}

	public Date getValidUntil() {
		return validUntil;
	}

	public void setValidUntil(Date validUntil) {
		this.validUntil = validUntil;
	}
}
