/*
 * Reads and replaces an org's four-eyes configuration, which marks individual permission keys as
 * needing confirmation. GET starts from a fixed, ordered list of known keys that all default to
 * false. It then overlays the active flags stored for the current org, reporting enabled=true
 * exactly when at least one row exists. POST deletes every stored row for the org first and then
 * inserts one row per posted permission key, but only if the enable parameter is true. When that
 * parameter is false, the org is left with no rows, and pending shadow data can optionally be
 * purged. Both verbs work only on the collection URL and refuse a path ID.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import welroren.user.bo.FourEyesPrncplConf;

public class FourEyesResource extends RestRequestHandler
{
  @Override
  protected void executeGet(AppContext appContext, Connection connection) throws SQLException, ErrorCodeException
  {
    // Unlike POST, this checks the path shape before the permission check.
    if (isRedirectEnabled())
      throw wrongParameterCountError();
    if (!AccessChecker.isAllowed("welroren.secsignid.rest.v1.FourEyesPrinciple.getFourEyesConfiguration", (ProviderSupplier) appContext, connection))
      throw new ErrorCodeException("User '" + AccessChecker.getUserName() + "' is not allowed to get four eyes principle configuration.", 403);
    final Long orgId = getCurrentOrgId();
    // Without an org, neither the query filter nor the response could be scoped, so this is
    // reported as a 500.
    if (orgId == null)
      throw new ErrorCodeException("Cannot get four eyes principle entries. OrgId is null.", 500);
    AppLog.logInfo("Get four eyes principle config for org " + orgId + " by user " + AccessChecker.getUserName());
    final Map<String, Object> formMap = new LinkedHashMap<>();
    // A LinkedHashMap keeps the keys in insertion order, so responses always list items in the
    // order below. Each default is Boolean.FALSE, never null, which lets a null lookup later mean
    // "unknown key".
    final Map<String, Object> itemMap = new LinkedHashMap<>();
    itemMap.put("welroren.secsignid.rest.v1.User.updateUserStatus", Boolean.FALSE);
    itemMap.put("welroren.secsignid.rest.v1.User.lockUser", Boolean.FALSE);
    itemMap.put("welroren.secsignid.rest.v1.User.unlockUser", Boolean.FALSE);
    itemMap.put("welroren.secsignid.rest.v1.PINAccount.updatePINAccountStatus", Boolean.FALSE);
    itemMap.put("welroren.secsignid.rest.v1.PINAccount.lockUser", Boolean.FALSE);
    itemMap.put("welroren.secsignid.rest.v1.PINAccount.unlockUser", Boolean.FALSE);
    itemMap.put("welroren.secsignid.rest.v1.SecSignId.updateUserStatus", Boolean.FALSE);
    itemMap.put("welroren.secsignid.rest.v1.SecSignId.blockSecSignID", Boolean.FALSE);
    itemMap.put("welroren.secsignid.rest.v1.SecSignId.unblockSecSignID", Boolean.FALSE);
    itemMap.put("welroren.secsignid.rest.v1.SecSignId.lockIrrevocably", Boolean.FALSE);
    itemMap.put("welroren.secsignid.rest.v1.SecSignId.lockInactiveSecSignIdAutomatically", Boolean.FALSE);
    itemMap.put("welroren.secsignid.rest.v1.User.deleteUserContact", Boolean.FALSE);
    itemMap.put("welroren.secsignid.rest.v1.SecSignId.deleteUserContact", Boolean.FALSE);
    itemMap.put("welroren.secsignid.rest.v1.SecSignId.updateUserPersonData", Boolean.FALSE);
    itemMap.put("welroren.secsignid.rest.v1.SecSignId.updateUserIdProfileData", Boolean.FALSE);
    itemMap.put("welroren.secsignid.rest.v1.SecSignId.updateMobilePhoneNumber", Boolean.FALSE);
    itemMap.put("welroren.secsignid.rest.v1.SecSignId.migrateSecSignId", Boolean.FALSE);
    itemMap.put("welroren.secsignid.rest.v1.SecSignId.updateMobileDevices", Boolean.FALSE);
    itemMap.put("welroren.secsignid.rest.v1.SecSignId.deleteMobileDevices", Boolean.FALSE);
    itemMap.put("welroren.secsignid.rest.v1.SecSignId.unblockMobileDevices", Boolean.FALSE);
    itemMap.put("welroren.secsignid.rest.v1.SecSignId.blockMobileDevices", Boolean.FALSE);
    itemMap.put("welroren.secsignid.rest.v1.SecSignId.resetUserPassword", Boolean.FALSE);
    itemMap.put("welroren.secsignid.rest.v1.SecSignId.updateUserPasswordUnverified", Boolean.FALSE);
    itemMap.put("welroren.secsignid.rest.v1.SecSignId.updateBBSAndExportData", Boolean.FALSE);
    itemMap.put("welroren.secsignid.rest.v1.SecSignId.updateExtGUID", Boolean.FALSE);
    itemMap.put("welroren.secsignid.rest.v1.SecSignId.updateExtLoginName", Boolean.FALSE);
    itemMap.put("welroren.secsignid.rest.v1.SecSignId.updateExtPersonId", Boolean.FALSE);
    itemMap.put("welroren.secsignid.rest.v1.SecSignId.updateExtCustomerId", Boolean.FALSE);
    itemMap.put("welroren.secsignid.rest.v1.SecSignId.updateExtEPPNShibboleth", Boolean.FALSE);
    itemMap.put("welroren.secsignid.rest.v1.SecSignId.updateExtEmployeeNumber", Boolean.FALSE);
    itemMap.put("welroren.secsignid.rest.v2.SecSignId.updateDeletionGracePeriod", Boolean.FALSE);
    final FourEyesConfService service = new FourEyesConfService(appContext, getDaoContext());
    final FourEyesPrncplConf qbe = new FourEyesPrncplConf();
    qbe.setOrgId(orgId);
    final List<FourEyesPrncplConf> list = service.findByExample(qbe, connection);
    // "enabled" is not stored as its own value. It is derived from whether the org has any rows,
    // which POST only creates when the feature is switched on.
    if (list.isEmpty())
    {
      formMap.put("enabled", Boolean.FALSE);
      formMap.put("items", itemMap);
    }
    else
    {
      for (FourEyesPrncplConf d : list)
      {
        String pName = d.getDataProcessName();
        // Stored names not in the fixed list are logged and dropped, so the response never gains
        // keys beyond the defaults above.
        if (itemMap.get(pName) == null)
          AppLog.logWarning("Four eyes principle item from database '" + pName + "' is not valid.");
        else
          itemMap.put(pName, d.getActive());
      }
      // When rows exist, the response lists every known key: those with stored rows show their
      // stored flag, and the rest keep FALSE.
      formMap.put("enabled", Boolean.TRUE);
      formMap.put("items", itemMap);
    }
    resultMap = formMap;
  }

  @Override
  protected void executePost(AppContext appContext, Connection connection) throws SQLException, StatusException, ErrorCodeException
  {
    // Here the permission check runs before the path-shape check, so an unauthorized call with an
    // ID gets 403 rather than the wrong-parameter-count error.
    if (!AccessChecker.isAllowed("welroren.secsignid.rest.v1.FourEyesPrinciple.updateFourEyesConfiguration", (ProviderSupplier) appContext, connection))
      throw new ErrorCodeException("User '" + AccessChecker.getUserName() + "' is not allowed to update four eyes principle configuration.", 403);
    AppLog.logInfo("Update four eyes principle configuration.");
    if (isRedirectEnabled())
      throw wrongParameterCountError();
    final Long orgId = getCurrentOrgId();
    if (orgId == null)
      throw new ErrorCodeException("Cannot update four eyes principle entries. OrgId is null.", 500);
    final FourEyesConfService service = new FourEyesConfService(appContext, getDaoContext());
    FourEyesPrncplConf qbe = new FourEyesPrncplConf();
    qbe.setOrgId(orgId);
    // All existing rows for the org are removed before any inserts. A POST therefore fully
    // replaces the configuration, and keys left out of the request are not kept.
    service.deleteByExample(qbe, connection);
    /*
      Check if form was posted with enable four eyes principle parameter. If the parameter was present insert a four eyes principle record
      for every posted data process name.
     */
    if (Boolean.parseBoolean(getParameter(new String[]
    {
      "enable-foureyes-principle"
    })))
    {
      // All rows written by one request share this user ID and one timestamp.
      Long ownerId = getCurrentUserId();
      Date currentDate = new Date();
      for (String key : getRequestMap().keySet())
      {
        // Only request keys carrying the permission-key prefix are stored. Other posted fields,
        // such as the enable flag itself, are skipped. Keys are not checked against the GET list
        // here, so unknown ones are stored and later ignored by GET with a warning.
        if (key.startsWith("welroren.secsignid.rest"))
        {
          final FourEyesPrncplConf d = new FourEyesPrncplConf();
          d.setDataProcessName(key);
          // Boolean.valueOf turns "true" in any case into TRUE, and any other value, including
          // "on", into FALSE.
          d.setActive(Boolean.valueOf(getParameter(new String[]
          {
            key
          })));
          d.setOrgId(orgId);
          d.setDateChanged(currentDate);
          d.setModifiedBy(ownerId);
          try
          {
            service.insert(d, connection);
          }
          catch (BoException ex)
          {
            throw new ErrorCodeException("Cannot insert entry '" + key + "' into table FourEyesPrncplConf: " + ex.getMessage(), 500, ex);
          }
        }
      }
    }
    else
    {
      // In this branch no rows are inserted, so the org is left with an empty configuration and
      // GET will report enabled=false.
      final Long oid = getCurrentOrgId();
      if (Boolean.parseBoolean(getParameter(new String[]
      {
        "delete-confirmation-items"
      })))
      {
        // the items get deleted from the database tables too.
        long countOfDeletedUserStatusShadowItems = new UserStatusShadowService(appContext, null).deleteByOrgId(oid, connection);
        // The seven shadow tables are purged one after another for the same org, and each count is
        // logged. An exception partway stops the remaining deletes and skips clearCache.
        AppLog.logInfo("Deleted " + countOfDeletedUserStatusShadowItems + " entries in user status shadow table.");

        long countOfDeletedIdProfileShadowItems = new IdProfileShadowDao(appContext, null).deleteByOrgId(oid, connection);
        AppLog.logInfo("Deleted " + countOfDeletedIdProfileShadowItems + " entries in profile shadow table.");

        long countOfDeletedSecSignIDShadowItems = new SecSignIDShadowDao(appContext, null).deleteByOrgId(oid, connection);
        AppLog.logInfo("Deleted " + countOfDeletedSecSignIDShadowItems + " entries in secsign id shadow table.");

        long countOfDeletedPersonShadowItems = new PersonShadowDao(appContext, null).deleteByOrgId(oid, connection);
        AppLog.logInfo("Deleted " + countOfDeletedPersonShadowItems + " entries in person shadow table.");

        long countOfDeletedContactShadowItems = new ContactShadowBl(appContext, null).deleteByOrgId(oid, connection);
        AppLog.logInfo("Deleted " + countOfDeletedContactShadowItems + " entries in contact shadow table.");

        long countOfDeletedExtPersDatShadowItems = new ExtPersDatShadowDao(appContext, null).deleteByOrgId(oid, connection);
        AppLog.logInfo("Deleted " + countOfDeletedExtPersDatShadowItems + " entries in ext person data shadow table.");

        long countOfDeletedMobDeviceShadowItems = new MobDeviceShadowDao(appContext, null).deleteByOrgId(oid, connection);
        AppLog.logInfo("Deleted " + countOfDeletedMobDeviceShadowItems + " entries in mobile device shadow table.");
      }
    }
    // Reached after both branches complete, so cached state is refreshed whether the principle was
    // enabled or disabled.
    clearCache();
  }

  @Override
  protected void executePut(AppContext appContext, Connection connection) throws ErrorCodeException
  {
    // Updates go through POST only; PUT is always rejected.
    throw methodNotAllowedError();
  }

  @Override
  protected Set<Integer> getAllowedMethods()
  {
    return DEFAULT_METHODS;
  }
}
