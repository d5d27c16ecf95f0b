/*
 * Stores a SAML setting as a name and value pair for an organisation, with no own id and no
 * standard attributes. The organisation and setting name together form the unique key. No validate
 * override is declared, so the inherited validate applies.
 */
package welroren.mobile.bo;

import seltato.Entity;

public class SAMLSettings extends Entity {
	private static final long serialVersionUID = 318591856661573147L;

	private String settingName;
	private String settingValue;
	private Long orgId;

	private static final String attributeNames[] = { "settingName", "settingValue", "orgId" };

	@Override
	public boolean hasOwnId() {
		return false;
	}

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	@Override
	public boolean usesStandardAttributes() {
		return false;
	}

	public String getSettingName() {
		return settingName;
	}

	public void setSettingName(String settingName) {
		this.settingName = settingName;
	}

	public String getSettingValue() {
		return settingValue;
	}

	public void setSettingValue(String settingValue) {
		this.settingValue = settingValue;
	}

	public Long getOrgId() {
		return orgId;
	}

	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}
	
	@Override
	public String getUniqueKey() {
		// Two rows with the same organisation and setting name share a key; the value is not part
		// of it.
		return "orgId,settingName";
	}
	
}
