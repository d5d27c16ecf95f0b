/*
 * Reads and writes an organization's SAML settings through SamlSettingsBl. GET collects the stored
 * values into the result map and splits the comma-joined auth methods back into an array. POST
 * joins the submitted auth methods, normalizes the auth method and missing-attribute handling
 * values, then replaces each named setting row for the current organization in a fixed key order.
 * PUT is refused.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import welroren.mobile.bo.SAMLSettings;

public class SamlSettingsResource extends RestRequestHandler
{
	@Override
	protected void executeGet(AppContext appContext, Connection conn)
	{
		resultMap = collectSettings(appContext, conn);
	}

	private final Map<String, Object> collectSettings(AppContext appContext, Connection conn)
	{
		Map<String, Object> result = new HashMap<>();
		SamlSettingsBl bl = new SamlSettingsBl(appContext, getDbConfig());
		Long orgId = this.getOrgId();
		try
		{
			// The auth methods are stored as one comma-separated string, so "1,3" becomes ["1",
			// "3"].
			result.put("auth_method", bl.getAuthMethod(orgId, conn).split(","));
			result.put("missing_attr_handling", bl.getAttrNotFoundHandling(orgId, conn));
			result.put("enrollment_settings", bl.getEnrollmentSettings(orgId, conn));
			result.put("ldap_username_attr", bl.getEnrollmentAccountNameAttr(orgId, conn));
			result.put("ldap_preset_id_attr", bl.getEnrollmentSourceAttr(orgId, conn));
			result.put("sso_active", bl.isSsoActive(orgId, conn).toString());
			result.put("sso_override", bl.isSessionOverride(orgId, conn).toString());
			result.put("combined_dir", bl.isCombinedUserDirectory(orgId, conn));
		}
		catch (SQLException ex)
		{
			// On SQLException the error is only logged, and the map is returned with whatever
			// entries were put before the failing call, so GET still succeeds.
			Logger.logException(ex);
			Logger.logError("Failed to load SAML settings!" + ": " + ex.getMessage());
		}

		return result;
	}

	@Override
	protected void executePost(AppContext appContext, Connection conn) throws ErrorCodeException
	{
		List<String> selectedBookedPrincipals = this.getStringList("auth_method");
		// Joins the methods with commas and then drops the last one: ["1", "3"] gives "1,3," and
		// then "1,3".
		String selectedAuthMethods = "";
		for (String authMethod : selectedBookedPrincipals)
			selectedAuthMethods += authMethod + ",";
		// strip the trailing separator
		if (!selectedAuthMethods.isEmpty())
			selectedAuthMethods = selectedAuthMethods.substring(0, selectedAuthMethods.length() - 1);

		// keys and vals are parallel arrays, with vals[i] holding the value for keys[i], so both
		// must keep the same order and length.
		String[] keys = new String[]{"SAML_AUTH_METHOD",
									 "SAML_RESPONSE_ATTR_NOT_FOUND_HANDLING",
									 "SAML_SSO_ACTIVE",
									 "SAML_SSO_SESSIONOVERRIDE",
									 "SAML_ENROLLMENT_SETTINGS",
									 "SAML_ENROLLMENT_SETTINGS_PRESETID_ACCOUNTNAME_ATTR",
									 "SAML_ENROLLMENT_SETTINGS_PRESETID_SOURCE_ATTR",
									 "SAML_COMBINED_USERDIRECTORY"
		};

		String[] vals = new String[]{selectedAuthMethods,
									 this.getParameter("missing_attr_handling"),
									 this.getParameter("sso_active"),
									 this.getParameter("sso_override"),
									 this.getParameter("enrollment_settings"),
									 this.getParameter("ldap_username_attr"),
									 this.getParameter("ldap_preset_id_attr"),
									 this.getParameter("combined_dir")};

		String[] allowedAuthValues = {"1", "3", "2", "4", "5", "6"};
		// contains checks for substrings, so a value containing any allowed digit is kept as is,
		// for example "1,3"; an empty selection or "9" falls back to "1".
		if(Arrays.stream(allowedAuthValues).noneMatch(vals[0]::contains))
			vals[0] = "1";

		String[] allowedHandling = {"empty", "none", "die"};
		// A missing value, or one containing none of the allowed words, becomes none.
		if(vals[1] == null || Arrays.stream(allowedHandling).noneMatch(vals[1]::contains))
			vals[1] = "none";

		SamlSettingsBl bl = new SamlSettingsBl(appContext, getDbConfig());
		for(int i=0; i<keys.length; i++)
		{
			SAMLSettings settingToSet = new SAMLSettings();
			SAMLSettings conditionalSetting = new SAMLSettings();
			settingToSet.setSettingName(keys[i]);
			// Blank values are not stored as given; the setting is built through
			// setValueFromParams with the settingValue field instead.
			if(StringUtils.isBlank(vals[i]))
				settingToSet.setValueFromParams(new String[]{"settingValue"});
			else
				settingToSet.setSettingValue(vals[i]);
			// The row to replace is matched by setting name and current organization.
			conditionalSetting.setSettingName(keys[i]);
			conditionalSetting.setOrgId(getOrgId());

			try
			{
				bl.replaceBo(settingToSet, conditionalSetting, conn);
				Logger.logInfo("Set SAMLSetting: '" + keys[i] + "' to: '" + vals[i]+"'");
			}
			catch (BoException | StatusException | SQLException e)
			{
				// The first failure stops the loop with a 400, and settings replaced in earlier
				// iterations are not reverted here.
				throw new ErrorCodeException("Failed to update SAML settings: " + e.getMessage(), 400, e);
			}
		}
	}

	@Override
	protected void executePut(AppContext appContext, Connection conn) throws ErrorCodeException
	{
		throw methodNotAllowedError();
	}

	@Override
	protected Set<Integer> getAllowedMethods()
	{
		return methodsGetPost;
	}

}
