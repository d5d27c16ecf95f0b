/*
 * Makes sure that each organization has a row for each of eight named SAML settings, filling any
 * missing row with its default value. The public methods either load all org IDs or take one ID,
 * and both reach checkSettings. Errors are logged and not rethrown.
 */
package seltato;

import java.sql.Connection;
import java.util.Arrays;
import java.util.List;

import welroren.mobile.bo.SAMLSettings;

public final class SamlSettingsChecker {
// ------------------ Methods -----------------------------

   /**
    * Check the whole data base if all SamlSettings are available.
    * @param serverThread    the server thread
    * @param connection      the database connection.
    */
   public static void checkSamlSettings(final AppContext serverThread, final Connection connection) {
      try {
         Logger.logVerbose("Will check whether all SAML settings are available in the database.");

         // With no orgs (null), nothing is inserted. An empty array runs no iterations and still
         // logs success.
         final Long[] allOrgIds = new OrgDao(serverThread, null).getAllOrgIds(connection);
         if (null == allOrgIds) {
            Logger.logInfo("No Org exists yet so SAML settings are not yet available in the database.");
         } else {
            checkSettings(allOrgIds, serverThread, connection);
            Logger.logInfo("All SAML settings are available in the database.");
         }
      } catch (Exception e) {
         Logger.logWarning("Error during default SAML response attribute check");
         Logger.logException(e);
      }
   }

   /**
    * Check the whole data base if all SAML settings are available for the given OrgId.
    * @param orgId            the org ID.
    * @param serverThread    the server thread
    * @param connection      the database connection.
    */
   public static void checkSamlSettingsForOrg(final Long orgId, final AppContext serverThread,
         final Connection connection) {
      try {
         Logger.logVerbose("Will check whether all SAML settings are available in the database for org ID '" + orgId
               + "'.");
         checkSettings(new Long[] {orgId}, serverThread, connection);
         Logger.logInfo("All default SAML settings have been set in the database.");
      } catch (Exception e) {
         Logger.logWarning("Error during SAML settings check");
         Logger.logException(e);
      }
   }

   /**
    * Exceptions are swallowed here, so the callers still log success after a failed insert.
    */
   private static void checkSettings(final Long[] allOrgIds, final AppContext serverThread,
         final Connection connection) {
      try {
         // The eight setting objects are looked up once and then reused for every org in the loop
         // below.
         final List<SAMLSettings> settingsToUse = Arrays
               .asList(SamlSettingsBl.samlSettingByName("SAML_AUTH_METHOD"),
                     SamlSettingsBl.samlSettingByName("SAML_ENROLLMENT_SETTINGS"),
                     SamlSettingsBl.samlSettingByName("SAML_ENROLLMENT_SETTINGS_PRESETID_ACCOUNTNAME_ATTR"),
                     SamlSettingsBl.samlSettingByName("SAML_ENROLLMENT_SETTINGS_PRESETID_SOURCE_ATTR"),
                     SamlSettingsBl.samlSettingByName("SAML_RESPONSE_ATTR_NOT_FOUND_HANDLING"),
                     SamlSettingsBl.samlSettingByName("SAML_SSO_ACTIVE"),
                     SamlSettingsBl.samlSettingByName("SAML_SSO_SESSIONOVERRIDE"),
                     SamlSettingsBl.samlSettingByName("SAML_COMBINED_USERDIRECTORY"));

         final SamlSettingsBl dao = new SamlSettingsBl(serverThread, null);
         for (final Long currentOrgId : allOrgIds) {
            for (final SAMLSettings setting : settingsToUse) {
               // The org ID is set on the shared object before counting, so each check applies to
               // the current org.
               setting.setOrgId(currentOrgId);
               if (dao.count(setting, connection) < 1) {
                  // The default value is filled in only for a row that is about to be inserted;
                  // settings that already exist keep their stored value.
                  setting.setSettingValue(SamlSettingsBl.defaultSamlSetting(setting.getSettingName()));
                  dao.insert(setting, connection);
               }
            }
         }


      } catch (Exception e) {
         Logger.logWarning("Error during SAML setting check");
         Logger.logException(e);
      }
   }

}
