/*
 * Holds, for one organization, six Long ids, one for each signing purpose named by the fields:
 * root, CRL, trust list, OCSP, timestamp and certificate export. The record has no id of its own
 * and is keyed by OrgId. Its attribute names follow the field order. Every field is a plain
 * getter/setter pair. validate accepts any state.
 */
package welroren.secpki.bo;

import seltato.Entity;

public class ActiveSoftSign extends Entity {

	private static final long serialVersionUID = 20220223001L;

	private Long orgId;
	private Long rootSignUnit;
	private Long crlSignUnit;
	private Long trustListSignUnit;
	private Long ocspSignUnit;
	private Long timestampSignUnit;
	private Long certExportSignUnit;

	/**
	 * Seven names, orgId first and then the six sign-unit fields in declaration order.
	 * defAttributes hands out this one static array, so all instances share it.
	 */
	private static final String[] attributeNames = {"orgId",
		"rootSignUnit", "crlSignUnit", "trustListSignUnit",
		"ocspSignUnit", "timestampSignUnit", "certExportSignUnit"};

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	/**
	 * Reports no id attribute; getKeyAttributes below names OrgId as the key instead.
	 */
	@Override
	public boolean hasIdAttribute() {
		return false;
	}

	@Override
	public String getKeyAttributes() {
		return "OrgId";
	}

	/**
	 * Checks nothing, so every field, orgId included, may still be null after validation.
	 */
	@Override
	public void validate() {
	}

	public Long getOrgId() {
		return orgId;
	}

	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}

	public Long getRootSignUnit() {
		return rootSignUnit;
	}

	public void setRootSignUnit(Long rootSignUnit) {
		this.rootSignUnit = rootSignUnit;
	}

	public Long getCrlSignUnit() {
		return crlSignUnit;
	}

	public void setCrlSignUnit(Long crlSignUnit) {
		this.crlSignUnit = crlSignUnit;
	}

	public Long getTrustListSignUnit() {
		return trustListSignUnit;
	}

	public void setTrustListSignUnit(Long trustListSignUnit) {
		this.trustListSignUnit = trustListSignUnit;
	}

	public Long getOcspSignUnit() {
		return ocspSignUnit;
	}

	public void setOcspSignUnit(Long ocspSignUnit) {
		this.ocspSignUnit = ocspSignUnit;
	}

	public Long getTimestampSignUnit() {
		return timestampSignUnit;
	}

	public void setTimestampSignUnit(Long timestampSignUnit) {
		this.timestampSignUnit = timestampSignUnit;
	}

	public Long getCertExportSignUnit() {
		return certExportSignUnit;
	}

	public void setCertExportSignUnit(Long certExportSignUnit) {
		this.certExportSignUnit = certExportSignUnit;
	}
}
