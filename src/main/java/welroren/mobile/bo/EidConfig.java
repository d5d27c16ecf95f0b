/*
 * Per-organization eID settings keyed by orgId alone, with no generated id and no caching.
 * configTypeSelect picks a type whose name toString looks up through EidConfigTypeDao. The
 * remaining fields are two private keys as byte arrays, two URLs and four OIDC values, all stored
 * and returned as given without checks.
 */
package welroren.mobile.bo;

import seltato.Entity;
import seltato.EidConfigTypeDao;

public class EidConfig extends Entity {

	private static final long serialVersionUID = 20240422001L;
	
	private Long orgId;

	private Long configTypeSelect;
	/**
	 * Byte arrays are stored and returned by reference, so a caller that edits the array after
	 * setReqSigningPrivKey or getReqSigningPrivKey changes the key held here; the same applies to
	 * respDecrypPrivKey.
	 */
	private byte[] reqSigningPrivKey;
	private byte[] respDecrypPrivKey;

	/**
	 * samlReqReceiverUrl and issuerUrl are separate from oidcIdentityProvId-side oidcIssuerUrl;
	 * setting one issuer URL leaves the other unchanged.
	 */
	private String samlReqReceiverUrl;
	private String issuerUrl;

	private String oidcEndpoint;
	private String oidcClientId;
	private String oidcClientSecret;
	private String oidcIssuerUrl;
	
	private static final String ATTR_NAMES[] = { "orgId", "configTypeSelect", "reqSigningPrivKey", "respDecrypPrivKey", "samlReqReceiverUrl", "issuerUrl", "oidcEndpoint", "oidcClientId", "oidcClientSecret", "oidcIssuerUrl" };

	@Override
	public String[] defAttributes() {
		return ATTR_NAMES;
	}

	/**
	 * Only orgId is named as the key, spelled as in ATTR_NAMES.
	 */
	@Override
	public String defKeys() {
		return "orgId";
	}

	@Override
	public boolean isIdGenerated() {
		return false;
	}

	@Override
	public boolean isCacheable() {
		return false;
	}

	/**
	 * When configTypeSelect is not set, the type name is printed as null.
	 * Only orgId and the type name are printed; key bytes, URLs and OIDC
	 * client values do not appear.
	 */
	@Override
	public String toString() {
		// intValue narrows the Long, so a value outside int range wraps before it reaches
		// getTypeName; for configTypeSelect 2 the call is getTypeName(2).
		return "eID Config [orgId=" + orgId + " configTypeSelect=" + (configTypeSelect == null ? null : EidConfigTypeDao.getTypeName(configTypeSelect.intValue())) + "]";
	}

	public Long getOrgId() {
		return orgId;
	}

	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}

	public Long getConfigTypeSelect() {
		return configTypeSelect;
	}

	public void setConfigTypeSelect(Long configTypeSelect) {
		this.configTypeSelect = configTypeSelect;
	}

	public byte[] getReqSigningPrivKey() {
		return reqSigningPrivKey;
	}

	public void setReqSigningPrivKey(byte[] reqSigningPrivKey) {
		this.reqSigningPrivKey = reqSigningPrivKey;
	}

	public byte[] getRespDecrypPrivKey() {
		return respDecrypPrivKey;
	}

	public void setRespDecrypPrivKey(byte[] respDecrypPrivKey) {
		this.respDecrypPrivKey = respDecrypPrivKey;
	}

	public String getSamlReqReceiverUrl() {
		return samlReqReceiverUrl;
	}

	public void setSamlReqReceiverUrl(String samlReqReceiverUrl) {
		this.samlReqReceiverUrl = samlReqReceiverUrl;
	}

	public String getIssuerUrl() {
		return issuerUrl;
	}

	public void setIssuerUrl(String issuerUrl) {
		this.issuerUrl = issuerUrl;
	}

	public String getOidcEndpoint() {
		return oidcEndpoint;
	}

	public void setOidcEndpoint(String oidcEndpoint) {
		this.oidcEndpoint = oidcEndpoint;
	}

	public String getOidcClientId() {
		return oidcClientId;
	}

	public void setOidcClientId(String oidcClientId) {
		this.oidcClientId = oidcClientId;
	}

	public String getOidcClientSecret() {
		return oidcClientSecret;
	}

	public void setOidcClientSecret(String oidcClientSecret) {
		this.oidcClientSecret = oidcClientSecret;
	}

	public String getOidcIssuerUrl() {
		return oidcIssuerUrl;
	}

	public void setOidcIssuerUrl(String oidcIssuerUrl) {
		this.oidcIssuerUrl = oidcIssuerUrl;
	}

}
