/*
 * Reads and replaces an organisation's duplicate-check configuration for identity profiles. GET
 * starts from a fixed set of known profile columns, all off, and switches on those named by the
 * stored config items. POST always deletes the old config, then inserts a new config and one item
 * per selected column, but only when the enable checkbox is set. Both methods check their own
 * permission first and need a session organisation; path parameters are rejected and PUT is not
 * allowed.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import welroren.user.bo.DuplCheckConf;
import welroren.user.bo.DuplCheckItem;

public class DuplicateCheckResource extends RestRequestHandler {

  @Override
  protected void executeGet(AppContext appContext, Connection connection)
      throws SQLException, StatusException, ErrorCodeException {
    // The configuration exists once per organisation, so path parameters are rejected.
    if (isRedirectEnabled()) {
      throw wrongParameterCountError();
    }

    // check for permission
    if (!AccessChecker.isAllowed(
        "welroren.secsignid.rest.v1.DuplicateCheck.getDuplicateCheckConfiguration",
        (ProviderSupplier) appContext, connection)) {
      throw new ErrorCodeException("User '" + AccessChecker.getCurrentUserName()
          + "' is not allowed to get duplicate check"
          + " configuration.", 403);
    }

    Long orgId = getSessionOrgId();
    if (orgId == null) {
      throw new ErrorCodeException("Cannot get duplicate check entries. OrgId is null.",
          500);
    }

    Logger.logInfo("Get duplicate check config for org " + orgId + " by user "
        + AccessChecker.getCurrentUserName());

    // The LinkedHashMap keeps the known profile columns in a fixed order, each false by default.
    // The same key set also serves as the list of valid column names further down.
    Map<String, Boolean> duplicateCheckItemsMap = new LinkedHashMap<>();
    duplicateCheckItemsMap.put("IdProfile.title", Boolean.FALSE);
    duplicateCheckItemsMap.put("IdProfile.nobilityTitle", Boolean.FALSE);
    duplicateCheckItemsMap.put("IdProfile.firstName", Boolean.FALSE);
    duplicateCheckItemsMap.put("IdProfile.middleName", Boolean.FALSE);
    duplicateCheckItemsMap.put("IdProfile.lastName", Boolean.FALSE);
    duplicateCheckItemsMap.put("IdProfile.birthDate", Boolean.FALSE);
    duplicateCheckItemsMap.put("IdProfile.birthPlace", Boolean.FALSE);
    duplicateCheckItemsMap.put("IdProfile.birthCountry", Boolean.FALSE);
    duplicateCheckItemsMap.put("IdProfile.emailAddress", Boolean.FALSE);
    duplicateCheckItemsMap.put("IdProfile.address1", Boolean.FALSE);
    duplicateCheckItemsMap.put("IdProfile.address2", Boolean.FALSE);
    duplicateCheckItemsMap.put("IdProfile.city", Boolean.FALSE);
    duplicateCheckItemsMap.put("IdProfile.zip", Boolean.FALSE);
    duplicateCheckItemsMap.put("IdProfile.state", Boolean.FALSE);
    duplicateCheckItemsMap.put("IdProfile.country", Boolean.FALSE);

    // These defaults are returned unchanged when the organisation has no config or a config
    // without items, so that state reads as disabled.
    Map<String, Object> duplicateCheckMap = new LinkedHashMap<>();
    duplicateCheckMap.put("enabled", Boolean.FALSE);
    duplicateCheckMap.put("profileupdate", Boolean.FALSE);
    duplicateCheckMap.put("ignorenullvalues", Boolean.FALSE);
    duplicateCheckMap.put("items", duplicateCheckItemsMap);

    IdProfileService idProfileService = new IdProfileService(appContext,
        getAuthContext());

    DuplCheckConf duplicateCheckConfig = idProfileService
        .findConfig(getSessionOrgId(), connection);
    if (duplicateCheckConfig == null) {
      Logger.logVerbose("Did not find a duplicate check config for org '" + orgId + "'.");
    } else {
      List<DuplCheckItem> duplicateCheckItems = duplicateCheckConfig.getDuplicateCheckItems();
      if (duplicateCheckItems == null || duplicateCheckItems.isEmpty()) {
        Logger.logVerbose(
            "Found a duplicate check config for org '" + orgId + "' but no corresponding "
                + "duplicate check items.");
      } else {
        boolean ignoreNullValues = false;
        boolean hasItemsSet = false;
        for (DuplCheckItem duplicateCheckItem : duplicateCheckItems) {
          // ignorenullvalues is true if any item has the flag set. POST writes the same flag on
          // every item, so stored items normally agree.
          ignoreNullValues |= duplicateCheckItem.getIgnoreNullValues();
          // Unrecognised column names are logged and skipped, and "enabled" becomes true only if
          // at least one column is recognised. For example, items firstName, lastName and
          // "Foo.bar" give enabled true, two columns set and a warning for the third.
          if (duplicateCheckItemsMap.get(duplicateCheckItem.getColumnName())
              == null) {
            // in case that a check item column name is not recognized
            Logger.logWarning("Duplicate check item from database '"
                + duplicateCheckItem.getColumnName() + "' is not valid.");
          } else {
            hasItemsSet = true;
            duplicateCheckItemsMap.put(duplicateCheckItem.getColumnName(), Boolean.TRUE);
          }
        }
        duplicateCheckMap.put("enabled", hasItemsSet);
        duplicateCheckMap.put("profileupdate", duplicateCheckConfig.getProfileUpdate());
        duplicateCheckMap.put("ignorenullvalues", ignoreNullValues);
        duplicateCheckMap.put("items", duplicateCheckItemsMap);
      }
    }
    resultMap = duplicateCheckMap;
  }

  @Override
  protected void executePost(AppContext appContext, Connection connection)
      throws SQLException, StatusException, ErrorCodeException {
    // check for permission
    if (!AccessChecker.isAllowed(
        "welroren.secsignid.rest.v1.DuplicateCheck.updateDuplicateCheckConfiguration",
        (ProviderSupplier) appContext, connection)) {
      throw new ErrorCodeException("User '" + AccessChecker.getCurrentUserName()
          + "' is not allowed to update duplicate check"
          + " configuration.", 403);
    }

    Logger.logInfo("Update duplicate check configuration.");

    // The permission check runs before this parameter check, so an unauthorised user gets 403 even
    // with a wrong path.
    if (isRedirectEnabled()) {
      throw wrongParameterCountError();
    }

    Long orgId = getSessionOrgId();
    if (orgId == null) {
      throw new ErrorCodeException("Cannot update duplicate check entries. OrgId is null.",
          500);
    }

    // The old config is deleted whether or not the check stays enabled. An unchecked or missing
    // checkbox therefore leaves the organisation with no config, which GET reports as disabled.
    IdProfileService idProfileService = new IdProfileService(appContext,
        getAuthContext());

    // first always remove any previous config
    idProfileService.deleteConfig(orgId, connection);

    // enable the duplicate check just if the checkbox is set
    if (Boolean.parseBoolean(getStringValue("enable-duplicate-check"))) {

      // prepare duplicate check config
      DuplCheckConf dcConfig = new DuplCheckConf();
      // The new config records the organisation, whether profile updates are checked (false when
      // that value is missing), the change time and the modifying user.
      dcConfig.setOrgId(orgId);
      dcConfig.setProfileUpdate(
          Boolean.valueOf(getStringValue("enable-duplicate-check-profile")));

      Date now = new Date();
      dcConfig.setDateChanged(now);
      Long userId = getSessionUserId();
      dcConfig.setModifiedBy(userId);

      try {
        idProfileService.insertConfig(dcConfig, connection);
      } catch (BoException e) {
        throw new ErrorCodeException(
            "Cannot insert updated duplicate check config: " + e.getMessage(),
            500, e);
      }

      DuplCheckItemDao dao = new DuplCheckItemDao(appContext, getAuthContext());
      Boolean enableIgnoreNullValues = Boolean
          .valueOf(getStringValue("ignore-null-values"));

      // Each request key starting with "IdProfile." whose value parses as true becomes one item;
      // "false", missing values or other text are skipped. Items reference dcConfig.getId(), which
      // is read after insertConfig, so the config must be inserted first.
      for (String name : this.getRequestData().keySet()) {
        // parse all IdProfile values which are set to yes in the
        // values map
        if (name.startsWith("IdProfile.")) {
          // write the idprofile value to the duplicate check table
          Boolean dsValue = Boolean.parseBoolean(getStringValue(name));
          if (dsValue) {
            DuplCheckItem item = new DuplCheckItem();
            item.setDuplCheckConfId(dcConfig.getId());
            item.setColumnName(name);
            // Every item gets the same ignore-null flag, taken from a single form value.
            item.setIgnoreNullValues(enableIgnoreNullValues);
            // try to insert the duplicate check entry into the
            // database
            try {
              dao.insertItem(item, connection);
            } catch (BoException e) {
              throw new ErrorCodeException(
                  "Cannot insert entry '" + name + "' into table DuplicateCheck: "
                      + e.getMessage(), 500, e);
            }
          }

        }
      }

    }
  }

  @Override
  protected void executePut(AppContext appContext, Connection connection)
      throws ErrorCodeException {
    // Updates go through POST only.
    throw methodNotAllowedError();
  }

  @Override
  protected Set<Integer> getAllowedMethods() {
    return adminMethods;
  }
}
