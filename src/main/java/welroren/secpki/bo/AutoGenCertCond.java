/*
 * Ties an organization and an optional email domain to a certificate profile id. validate enforces
 * the required ids and the domain length. compareTo, equals and hashCode all rest on the same
 * three fields, ordered profile, domain, organization, so the object can serve as a sorted or
 * hashed key.
 */
package welroren.secpki.bo;

import seltato.Entity;
import seltato.LookupException;

import welroren.bo.BoErrorType;

public class AutoGenCertCond extends Entity implements Comparable<AutoGenCertCond> {

	private static final long serialVersionUID = 20230313001L;

	private static final String[] attributeNames = {
			"OrgId",
			"EmailDomain",
			"CertProfileId",
	};

	private Long orgId;
	private String emailDomain;
	private Long certProfileId;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	/**
	 * Checks in order OrgId, EmailDomain, CertProfileId and throws on the first failure; a null
	 * domain is allowed.
	 */
	@Override
	public void validate() throws LookupException {
		if (this.getOrgId() == null) {
			throw new LookupException(this, "OrgId", BoErrorType.MISSING_VALUE);
		}
		String emailDomain = this.getEmailDomain();
		// 255 characters pass; 256 fail with VALUE_TOO_LONG.
		if ((emailDomain != null) && (emailDomain.length() > 255)) {
			throw new LookupException(this, "EmailDomain", BoErrorType.VALUE_TOO_LONG);
		}
		if (this.getCertProfileId() == null) {
			throw new LookupException(this, "CertProfileId", BoErrorType.MISSING_VALUE);
		}
	}

	public Long getOrgId() {
		return orgId;
	}

	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}

	public String getEmailDomain() {
		return emailDomain;
	}

	public void setEmailDomain(String emailDomain) {
		this.emailDomain = emailDomain;
	}

	public Long getCertProfileId() {
		return certProfileId;
	}

	public void setCertProfileId(Long certProfileId) {
		this.certProfileId = certProfileId;
	}

	/**
	 * Both objects need non-null certProfileId and orgId, as validate demands; a null one throws
	 * NullPointerException. For example, profile 2 sorts before profile 5 whatever the domains
	 * are.
	 */
	@Override
	public int compareTo(AutoGenCertCond other) {

		// 1. check cert profile ID
		int checkResult = this.certProfileId.compareTo(other.getCertProfileId());
		if (0 != checkResult) {
			return checkResult;
		}

		// 2. check email domain
		if (this.emailDomain == null) {
			if (other.getEmailDomain() == null) {
				checkResult = 0;
			} else {
				checkResult = -1;
			}
		} else {
			if (other.getEmailDomain() == null) {
				checkResult = 1;
			} else {
				// Plain String order, case-sensitive: "Example.com" and "example.com" differ.
				checkResult = this.emailDomain.compareTo(other.getEmailDomain());
			}
		}
		if (0 != checkResult) {
			return checkResult;
		}

		// 3. check organization
		return this.orgId.compareTo(other.getOrgId());
	}

	/**
	 * Equal exactly when compareTo gives 0, so it needs the same non-null ids as compareTo.
	 */
	@Override
	public boolean equals(Object other) {
		if (! (other instanceof AutoGenCertCond) ) {
			return false;
		}
		return this.compareTo((AutoGenCertCond) other) == 0;
	}

	/**
	 * Equal objects share certProfileId and orgId, so they hash alike. Unequal ones may collide:
	 * profile 3 with org 7 and profile 4 with org 6 both give 10.
	 */
	@Override
	public int hashCode() {
		return this.certProfileId.intValue() + this.orgId.intValue();
	}
}
