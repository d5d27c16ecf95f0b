/*
 * Records one expiry warning rule for a certificate profile: the warnCertHolder and warnRegistAuth
 * flags and a warning time held both as warnTime and warnTimeMinutes. All five fields are listed
 * as attributes and exposed through plain get/set pairs.
 */
package welroren.ca.certmanage.bo;

import seltato.Entity;
import seltato.LookupException;

/**
 * A warning before certificates of a certificate profile expire: when and to whom.
 */
public class CrtProfExpiryWrn extends Entity {

	private static final long serialVersionUID = 20250801001L;

	private Long certProfileId;
	private Boolean warnCertHolder;
	private Boolean warnRegistAuth;
	private Long warnTime;
	private Long warnTimeMinutes;

	private static final String[] attributeNames = {
		"certProfileId",
		"warnCertHolder",
		"warnRegistAuth",
		"warnTime",
		"warnTimeMinutes"
	};

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	/**
	 * Performs no checks, so null flags, a null certProfileId and any warnTime or warnTimeMinutes
	 * value, negative or zero included, pass validation.
	 */
	@Override
	public void validate() throws LookupException {
	}

	public Long getCertProfileId() {
		return certProfileId;
	}

	public void setCertProfileId(Long certProfileId) {
		this.certProfileId = certProfileId;
	}

	public Boolean getWarnCertHolder() {
		return warnCertHolder;
	}

	public void setWarnCertHolder(Boolean warnCertHolder) {
		this.warnCertHolder = warnCertHolder;
	}

	public Boolean getWarnRegistAuth() {
		return warnRegistAuth;
	}

	public void setWarnRegistAuth(Boolean warnRegistAuth) {
		this.warnRegistAuth = warnRegistAuth;
	}

	public Long getWarnTime() {
		return warnTime;
	}

	public void setWarnTime(Long warnTime) {
		this.warnTime = warnTime;
	}

	public Long getWarnTimeMinutes() {
		return warnTimeMinutes;
	}

	public void setWarnTimeMinutes(Long warnTimeMinutes) {
		this.warnTimeMinutes = warnTimeMinutes;
	}
}
