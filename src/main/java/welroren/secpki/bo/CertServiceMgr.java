/*
 * Describes one certificate service connection for an organization: a manager type, an active
 * flag, a URL, a sign unit id, a product name and two revocation passwords. validate needs every
 * one of these fields and caps each string at 255 characters. The class is otherwise a plain
 * getter/setter bean.
 */
package welroren.secpki.bo;

import seltato.Entity;
import seltato.LookupException;

import welroren.bo.BoErrorType;

/**
 * Suppresses unused-code warnings for the whole class.
 */
@SuppressWarnings("unused")
public class CertServiceMgr extends Entity {

	private static final long serialVersionUID = 20210422001L;

	private Long orgId;
	private Long certSrvMgrTypeId;
	private Boolean active;
	private String url;
	private Long signUnitId;
	private String certProductName;
	private String subjRevocationPwd;
	private String thirdPartyRevocPwd;
	
	/**
	 * Eight names in field order; defAttributes returns this static array without copying it.
	 */
	private static final String[] attributeNames = {
		"OrgId", 
		"CertSrvMgrTypeId", 
		"Active", 
		"Url",
		"SignUnitId",
		"CertProductName",
		"SubjRevocationPwd",
		"ThirdPartyRevocPwd",
	};

	/**
	 * Returns the current attribute names
	 */
	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	/**
	 * Runs the checks in field order and throws at the first failure, so only one problem is ever
	 * reported. The ids and Active only need to be non-null. Each string must be non-null and at
	 * most 255 characters: a 255-character URL passes, a 256-character one gives VALUE_TOO_LONG.
	 */
	@Override
	public void validate() throws LookupException {
		if (this.getOrgId() == null) {
			throw new LookupException(this, "OrgId", BoErrorType.MISSING_VALUE);
		}
		if (this.getCertSrvMgrTypeId() == null) {
			throw new LookupException(this, "CertSrvMgrTypeId", BoErrorType.MISSING_VALUE);
		}
		if (this.getActive() == null) {
			throw new LookupException(this, "Active", BoErrorType.MISSING_VALUE);
		}
		// str is reused for each string field, so read it together with the getter assigned just
		// above.
		String str = this.getUrl();
		if (str == null) {
			throw new LookupException(this, "Url", BoErrorType.MISSING_VALUE);
		}
		if (str.length() > 255) {
			throw new LookupException(this, "Url", BoErrorType.VALUE_TOO_LONG);
		}
		if (this.getSignUnitId() == null) {
			throw new LookupException(this, "SignUnitId", BoErrorType.MISSING_VALUE);
		}
		// The error names this attribute certProductName, with a lower-case first letter.
		str = this.getCertProductName();
		if (str == null) {
			throw new LookupException(this, "certProductName", BoErrorType.MISSING_VALUE);
		}
		if (str.length() > 255) {
			throw new LookupException(this, "certProductName", BoErrorType.VALUE_TOO_LONG);
		}
		str = this.getSubjRevocationPwd();
		if (str == null) {
			throw new LookupException(this, "SubjRevocationPwd", BoErrorType.MISSING_VALUE);
		}
		if (str.length() > 255) {
			throw new LookupException(this, "SubjRevocationPwd", BoErrorType.VALUE_TOO_LONG);
		}
		// Last check; once it passes, every field has been checked.
		str = this.getThirdPartyRevocPwd();
		if (str == null) {
			throw new LookupException(this, "ThirdPartyRevocPwd", BoErrorType.MISSING_VALUE);
		}
		if (str.length() > 255) {
			throw new LookupException(this, "ThirdPartyRevocPwd", BoErrorType.VALUE_TOO_LONG);
		}
	}

	// *********************************************************************
	// getters
	// *********************************************************************
	public Long getOrgId() {
		return orgId;
	}

	public Long getCertSrvMgrTypeId() {
		return certSrvMgrTypeId;
	}

	public Boolean getActive() {
		return active;
	}

	public String getUrl() {
		return url;
	}

	public Long getSignUnitId() {
		return signUnitId;
	}

	public String getCertProductName() {
		return certProductName;
	}

	public String getSubjRevocationPwd() {
		return subjRevocationPwd;
	}

	public String getThirdPartyRevocPwd() {
		return thirdPartyRevocPwd;
	}

	// *********************************************************************
	// setters
	// *********************************************************************
	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}

	public void setCertSrvMgrTypeId(Long certSrvMgrTypeId) {
		this.certSrvMgrTypeId = certSrvMgrTypeId;
	}

	public void setActive(Boolean active) {
		this.active = active;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setSignUnitId(Long signUnitId) {
		this.signUnitId = signUnitId;
	}

	public void setCertProductName(String certProductName) {
		this.certProductName = certProductName;
	}

	public void setSubjRevocationPwd(String subjRevocationPwd) {
		this.subjRevocationPwd = subjRevocationPwd;
	}

	public void setThirdPartyRevocPwd(String thirdPartyRevocPwd) {
		this.thirdPartyRevocPwd = thirdPartyRevocPwd;
	}

}
