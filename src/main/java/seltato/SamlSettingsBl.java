package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import welroren.mobile.bo.SAMLSettings;

public class SamlSettingsBl extends BusinessLogic<SAMLSettings> {

	/**
	 * Values for the SAML Settings, which should be used in within the default configuration
	 */
	public static String defaultSamlSetting(final String samlSetting) {

		// Keys not listed, e.g. SAML_ENROLLMENT_SETTINGS, return null. A null key throws
		// NullPointerException, since a switch on a String rejects null.
		switch (samlSetting) {
			case "SAML_SSO_ACTIVE":
				return "true";
			case "SAML_SSO_SESSIONOVERRIDE":
				return "false";
			case "SAML_AUTH_METHOD":
				return "1";
			case "SAML_COMBINED_USERDIRECTORY":
				return "false";
			case "SAML_RESPONSE_ATTR_NOT_FOUND_HANDLING":
				return "none";
			default:
				return null;
		}
	}

	public SamlSettingsBl(final AppContext context, final SecAppServerThread session) {
		super(context, session);
	}

	@Override
	protected SAMLSettings newBo() {
		return new SAMLSettings();
	}

	/**
	 * Query DB for SAML key SAML_SSO_ACTIVE
	 * Default: true
	 */
	public Boolean isSsoActive(final Long orgId, final Connection con) throws SQLException {
		// Boolean.valueOf is true only for "true" in any case. Null or any other text gives false.
		return Boolean.valueOf(loadSamlSetting("SAML_SSO_ACTIVE", orgId, con));
	}

	/**
	 * Query DB for SAML key SAML_SSO_SESSIONOVERRIDE
	 * Default: false
	 */
	public Boolean isSessionOverride(final Long orgId, final Connection con) throws SQLException {
		// Any stored text other than "true", ignoring case, reads as false.
		return Boolean.valueOf(loadSamlSetting("SAML_SSO_SESSIONOVERRIDE", orgId, con));
	}

	/**
	 * Query DB for SAML key SAML_AUTH_METHOD
	 */
	public String getAuthMethod(final Long orgId, final Connection con) throws SQLException {
		return loadSamlSetting("SAML_AUTH_METHOD", orgId, con);
	}

	/**
	 * Query DB for SAML key SAML_ENROLLMENT_SETTINGS
	 */
	public String getEnrollmentSettings(final Long orgId, final Connection con) throws SQLException {
		return loadSamlSetting("SAML_ENROLLMENT_SETTINGS", orgId, con);
	}

	/**
	 * Query DB for SAML key SAML_ENROLLMENT_SETTINGS_PRESETID_ACCOUNTNAME_ATTR
	 */
	public String getEnrollmentAccountNameAttr(final Long orgId, final Connection con) throws SQLException {
		return loadSamlSetting("SAML_ENROLLMENT_SETTINGS_PRESETID_ACCOUNTNAME_ATTR", orgId, con);
	}

	/**
	 * Query DB for SAML key SAML_COMBINED_USERDIRECTORY
	 * Default: false
	 */
	public Boolean isCombinedUserDirectory(final Long orgId, final Connection con) throws SQLException {
		// Any stored text other than "true", ignoring case, reads as false.
		return Boolean.valueOf(loadSamlSetting("SAML_COMBINED_USERDIRECTORY", orgId, con));
	}

	/**
	 * Query DB for SAML key SAML_ENROLLMENT_SETTINGS_PRESETID_SOURCE_ATTR
	 */
	public String getEnrollmentSourceAttr(final Long orgId, final Connection con) throws SQLException {
		return loadSamlSetting("SAML_ENROLLMENT_SETTINGS_PRESETID_SOURCE_ATTR", orgId, con);
	}

	/**
	 * Query DB for SAML key SAML_RESPONSE_ATTR_NOT_FOUND_HANDLING
	 * Default: none
	 */
	public String getAttrNotFoundHandling(final Long orgId, final Connection con) throws SQLException {
		return loadSamlSetting("SAML_RESPONSE_ATTR_NOT_FOUND_HANDLING", orgId, con);
	}

	/**
	 * Gets the SAML setting with the given key from the DB for given org.
	 */
	private final String loadSamlSetting(final String samlKey, final Long orgId, final Connection con) throws SQLException {
		// Both the key and the org ID are set, so each setting is looked up per org.
		final SAMLSettings _exampleBo = samlSettingByName(samlKey);
		_exampleBo.setOrgId(orgId);

		final List<SAMLSettings> samlSettingsList = findByExample(_exampleBo, con);

		// Zero or several rows throw SQLException. This loader never falls back to
		// defaultSamlSetting, whatever the getters' docs say.
		if (samlSettingsList.size() != 1) {
			throw new SQLException("Only one " + samlKey + " should be defined. " + samlSettingsList.size() + " entries found!");
		}

		final SAMLSettings resultBO = samlSettingsList.get(0);

		Logger.logVerbose("The value for the SAML setting: " + samlKey + "\' is : \'" + resultBO.getSettingValue() + "\'");

		return resultBO.getSettingValue();
	}

	/**
	 * Create a new SAMLSettings object with given SAML key set
	 */
	public static SAMLSettings samlSettingByName(final String samlSetting) {
		// Only the key is set; callers add the org ID themselves.
		final SAMLSettings samlSettingsBO = new SAMLSettings();
		samlSettingsBO.setSettingName(samlSetting);
		return samlSettingsBO;
	}
}
