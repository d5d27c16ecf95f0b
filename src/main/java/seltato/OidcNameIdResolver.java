/*
 * Resolves the value of an OpenID Connect name-ID claim for a user from the source attribute named
 * in the mapping. The literal "secSignID" returns the given ID as it is. Every other attribute
 * first loads the user's SecSignID record and IdProfile through the AccountService on the caller's
 * connection. Email, first name and last name come from the profile, while "group" joins the names
 * from internal, external and mapped user groups, each when it is enabled. A missing value either
 * throws or is logged and yields null, and a value containing commas is returned as several
 * values.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import welroren.mobile.bo.OidcTokenAttrib;
import welroren.mobile.bo.SecSignID;
import welroren.user.bo.IdProfile;
import welroren.user.bo.UserGroup;

public class OidcNameIdResolver {
   public SingleOrMultiString resolveNameId(
         OidcTokenAttrib nameIdMapping, Long orgId, String secSignId, boolean throwExceptionIfValueMissing, Connection conn
   ) throws ErrorCodeException {
      AppContext context = AppContext.getInstance();
      SingleOrMultiString result = null;
      String nameIdSrcAttrName = nameIdMapping.getSourceAttrName();

      // This name ID attribute is taken as it is and needs no database values.
      if ("secSignID".equalsIgnoreCase(nameIdSrcAttrName)) {
         return new SingleOrMultiString(secSignId);
      }

      AccountService accSrvc = context.getAccountService();
      SecSignID secsignid;
      IdProfile idProfile;
      try {
         // Lookup failures are reported as an ErrorCodeException with status 500; the attribute
         // names below are compared ignoring case.
         secsignid = accSrvc.findSecSignId(secSignId, orgId, true, conn);
         idProfile = accSrvc.findIdProfile(secsignid, conn);
      } catch (CodedAuthException e) {
         throw new ErrorCodeException("Could not find the authenticated Keyhaven ID in the database for IdP initiated OIDC: "
               + e.getMessage(), 500, e);
      }

      String idpValue;
      if ("email".equalsIgnoreCase(nameIdSrcAttrName)) {
         // The address is used only when its verified flag is TRUE; a missing profile, a missing
         // flag or a FALSE flag all leave the value null.
         idpValue = null == idProfile ? null : (null == idProfile.getEmailAddressVerifd() ? null : (idProfile.getEmailAddressVerifd().booleanValue() ? idProfile.getEmailAddress() : null));
         // Notify admin log if they didn't confirm their e-mail address yet.
         if (idProfile != null && idProfile.getEmailAddress() != null && Boolean.FALSE.equals(idProfile.getEmailAddressVerifd())) {
            Logger.logWarning("The user has an e-mail address set but it will not be included into the OIDC response because it has not been verified yet.");
         }
      } else if ("firstName".equalsIgnoreCase(nameIdSrcAttrName)) {
         idpValue = null == idProfile ? null : idProfile.getFirstName();
      } else if ("lastName".equalsIgnoreCase(nameIdSrcAttrName)) {
         idpValue = null == idProfile ? null : idProfile.getLastName();
      } else if ("group".equalsIgnoreCase(nameIdSrcAttrName)) {
         Logger.logInfo("Get user groups of keyhaven id '" + secSignId + "'");
         List<String> userGroupNames = new ArrayList();
         // Each group source is switched on only by an explicit TRUE; null counts as off, and with
         // all three off the name list stays empty.
         if (Boolean.TRUE.equals(nameIdMapping.getUseInternalGroups())) {
            UserGroupDao2 userGroupDao = new UserGroupDao2(context, null);
            try {
               List<UserGroup> intUserGroups = userGroupDao.findByUserIdWithOptions(
                     secsignid.getUserIdId(), false, true, conn);
               if (!intUserGroups.isEmpty()) {
                  for(UserGroup intUsrGrp : intUserGroups) {
                     userGroupNames.add(intUsrGrp.getName());
                  }
               }
            } catch (SQLException | StatusException e) {
               throw new ErrorCodeException("Could not get the internal usergroups of '"
                     + secSignId + "': " + e.getMessage(), 500, e);
            }
         }

         if (Boolean.TRUE.equals(nameIdMapping.getUseExternalGroups())) {
            // External groups: only LdapGroup results are kept from the directories selected for
            // this org.
            UserGroupResolver cds = UserGroupResolver.forOrg(null, orgId);
            cds = cds.selectByType(UserDirectoryType.LDAP, 14);
            cds = cds.selectByType(UserDirectoryType.AZUREAD);
            List<? extends DirectoryGroup> ldapUserGroups;
            try {
               ldapUserGroups = cds.findExternalUserGroups(secsignid.getUserName(), null, conn, false);
               for(DirectoryGroup genericUserGroup : ldapUserGroups) {
                  if (genericUserGroup instanceof LdapGroup) {
                     userGroupNames.add(genericUserGroup.getName());
                  }
               }
            } catch (StatusException e) {
               throw new ErrorCodeException("Could not get external usergroups of '"
                     + secSignId + "': " + e.getMessage(), 500, e);
            }
         }

         // Mapped groups: only GroupAuthRule results are kept. Names from the three sources are
         // appended in that order, and duplicates are not removed.
         if (Boolean.TRUE.equals(nameIdMapping.getUseMappedGroups())) {
            UserGroupResolver cds = UserGroupResolver.forOrg(null, orgId);
            cds = cds.selectByType(UserDirectoryType.LDAP, 14);
            cds = cds.selectByType(UserDirectoryType.AZUREAD);
            List<DirectoryGroup> ldapUserGroups;
            try {
               ldapUserGroups = cds.findMappedUserGroups(secsignid.getUserName(), null, conn, false);
               for(DirectoryGroup genericUserGroup : ldapUserGroups) {
                  if (genericUserGroup instanceof GroupAuthRule) {
                     userGroupNames.add(genericUserGroup.getName());
                  }
               }
            } catch (StatusException e) {
               throw new ErrorCodeException("Could not get mapped usergroups of '"
                     + secSignId + "': " + e.getMessage(), 500, e);
            }
         }

         StringBuilder ugnb = new StringBuilder();

         for(String ugnm : userGroupNames) {
            ugnb.append(ugnm + ",");
         }

         // Drops the trailing comma; for example, the names admins and dev give "admins,dev". With
         // no group names the value is the empty string, not null, so the missing-value handling
         // below does not apply.
         if (ugnb.length() != 0) {
            idpValue = ugnb.substring(0, ugnb.length() - 1);
         } else {
            idpValue = "";
         }
      } else {
         throw new ErrorCodeException("Illegal OIDC nameID source attribute name '" + nameIdSrcAttrName
               + "' for Keyhaven ID Server's data base.", 500);
      }

      // Null here means the user has no stored value. With throwExceptionIfValueMissing false, the
      // method logs a warning and returns null instead of failing.
      if (null == idpValue) {
         if (throwExceptionIfValueMissing) {
            throw new ErrorCodeException("Cannot generate a OIDC response for Keyhaven ID '"
                  + secSignId + "' because the '" + nameIdSrcAttrName
                  + " shall be used as NameID in the OIDC reponse but no such value for this user is stored in the database of the Keyhaven ID Server.",
                  500);
         }

         Logger.logWarning("Cannot include the OIDC response source attribute '" + nameIdSrcAttrName
               + "' for Keyhaven ID '" + secSignId
               + "' since no value for this attribute is stored in the database of the Keyhaven ID Server for this user.");
      }

      if (idpValue != null) {
         // A comma-separated value becomes a multi-valued result, so "admins,dev" yields two
         // values, while a single name or the empty group string stays a single value.
         if (idpValue.contains(",")) {
            result = new SingleOrMultiString(idpValue.split(","));
         } else {
            result = new SingleOrMultiString(idpValue);
         }
      } else {
         result = null;
      }

      return result;
   }
}
