/*
 * Makes sure that each organization has the six default SAML response attribute rows, inserting
 * only those it lacks. The two public entry points either load every org ID or wrap a single ID,
 * and both hand off to one shared loop. Every exception is logged and swallowed, so none of the
 * methods throws to its caller.
 */
package seltato;

import java.sql.Connection;
import java.util.Arrays;
import java.util.List;

import welroren.mobile.bo.SamlRespAttrib;

public final class SamlResponseAttribChecker {
// ------------------ Methods -----------------------------

   /**
    * Check the whole data base if all SamlRespAttrib are available.
    * @param serverThread    the server thread
    * @param connection      the database connection.
    */
   public static void checkDefaultAttributes(final AppContext serverThread, final Connection connection) {
      try {
         Logger.logVerbose("Will check whether all default SAML response attributes are available in the database.");

         // A null result means no org exists and nothing is inserted. An empty array skips the
         // loop but still logs the success message.
         final Long[] allOrgIds = new OrgDao(serverThread, null).getAllOrgIds(connection);
         if (null == allOrgIds) {
            Logger.logInfo("No Org exists yet so default SAML response attributes have not been set in the database.");
         } else {
            checkAttributes(allOrgIds, serverThread, connection);
            Logger.logInfo("All default SAML response attributes have been set in the database.");
         }
      } catch (Exception e) {
         Logger.logWarning("Error during default SAML response attribute check");
         Logger.logException(e);
      }
   }

   /**
    * Check the whole data base if all SAML response attributes are available for the given OrgId.
    * @param orgId            the org ID.
    * @param serverThread    the server thread
    * @param connection      the database connection.
    */
   public static void checkDefaultAttributesForOrg(final Long orgId, final AppContext serverThread,
         final Connection connection) {
      try {
         Logger.logVerbose(
               "Will check whether all default SAML response attributes are available in the database for org ID '"
                     + orgId + "'.");
         // The single ID is wrapped in a one-element array so that the same loop as the all-orgs
         // path is used.
         checkAttributes(new Long[] {orgId}, serverThread, connection);
         Logger.logInfo("All default SAML response attributes have been set in the database.");
      } catch (Exception e) {
         Logger.logWarning("Error during default SAML response attribute check");
         Logger.logException(e);
      }
   }

   /**
    * Any failure is caught and logged inside this method. The callers therefore log their success
    * message even when an insert failed partway through.
    */
   private static void checkAttributes(final Long[] allOrgIds, final AppContext serverThread,
         final Connection connection) {
      try {
         final String groupUrl = "http://schemas.xmlsoap.org/claims/Group";
         final String commonNameUrl = "http://schemas.xmlsoap.org/claims/CommonName";
         final String firstNameUrl = "http://schemas.xmlsoap.org/ws/2005/05/identity/claims/givenname";
         final String lastNameUrl = "http://schemas.xmlsoap.org/ws/2005/05/identity/claims/surname";
         final String upnUrl = "http://schemas.xmlsoap.org/ws/2005/05/identity/claims/upn";
         final String mailUrl = "http://schemas.xmlsoap.org/ws/2005/05/identity/claims/emailaddress";

         // Both the email address claim and the UPN claim map to the email field, so each org gets
         // two rows with that source.
         final List<SamlRespAttrib> attribsToUse = Arrays
               .asList(SamlRespAttribDao.createAttrib(mailUrl, "email", true),
                     SamlRespAttribDao.createAttrib(upnUrl, "email", true),
                     SamlRespAttribDao.createAttrib(commonNameUrl, "secSignID", true),
                     SamlRespAttribDao.createAttrib(firstNameUrl, "firstName", true),
                     SamlRespAttribDao.createAttrib(lastNameUrl, "lastName", true),
                     SamlRespAttribDao.createAttrib(groupUrl, "group", true));

         final SamlRespAttribDao dao = new SamlRespAttribDao(serverThread, null);
         // The same six attribute objects are reused for every org. The org ID must be set before
         // count and insert so that each row is checked and written for the current org.
         for (final Long currentOrgId : allOrgIds) {
            for (final SamlRespAttrib attrib : attribsToUse) {
               attrib.setOrgId(currentOrgId);

               // An insert happens only when the DAO counts no matching row, so existing rows are
               // never changed and repeated runs add nothing.
               if (dao.count(attrib, connection) < 1) {
                  dao.insert(attrib, connection);
               }
            }
         }
      } catch (Exception e) {
         Logger.logWarning("Error during default SAML response attribute check");
         Logger.logException(e);
      }
   }

}
