/*
 * Serves remote signature provider accounts over REST: GET reads one account or all accounts of
 * the session org, POST creates or modifies one account from request parameters, and PUT deletes
 * accounts. PUT deletes either by a user named in the Extern or Intern parameter or by a batch of
 * account IDs. Each path checks permissions through session.isAllowed and compares org IDs before
 * handing storage work to RemSigProvAccntManager. Results go into the inherited resultMap, which
 * getTemplateBuilder renders, and every successful change ends with a context bean refresh.
 */
package seltato;

import java.net.HttpURLConnection;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import welroren.mobile.bo.SecSignID;
import welroren.secpki.bo.RemSigProvAccnt;
import welroren.user.bo.ExternalUser;

public class RemoteSignatureAccountResource extends RestRequestHandler {

  @Override
  protected void executeGet(final AppContext appContext, final Connection connection) throws SQLException, StatusException, ErrorCodeException {
      // The number of path parameters selects the action: one is an account ID for details, none
      // lists the whole org, and any other count is rejected.
      if (getParamCount() == 1) {
          resultMap = getAccountDetails(getParamLong(0), appContext, connection);
      } else if (getParamCount() == 0) {
          resultMap = getAccountList(appContext, connection);
      } else {
          throw wrongParameterCountError();
      }
  }

  @Override
  protected void executePost(final AppContext appContext, final Connection connection) throws SQLException, StatusException, ErrorCodeException {

    // The account is parsed before the parameter count is checked, so a non-numeric useridid or
    // remsigprovtypeid makes Long.valueOf throw NumberFormatException on both the create and
    // modify paths.
    RemSigProvAccntManager remSigProvAccntService = new RemSigProvAccntManager(appContext, this.getAuthContext());
    RemSigProvAccnt parsedAccount = this.buildAccountFromRequest(); // Unfinished parsed account, later to be inserted via service method
    Set<Long> changedUserIdIds = new HashSet<>();

    if (getParamCount() == 1) { // Modify a specific account

      Long remSigProvAccntID = getParamLong(0);
      RemSigProvAccnt savedAccount = null;
      try {
        // Any lookup exception is logged and swallowed, so a failed read ends in the same
        // not-found error as a missing row.
        savedAccount = remSigProvAccntService.findAccountById(remSigProvAccntID, connection);
      } catch (Exception ex) {
        Logger.logException(ex);
      }

      if (savedAccount == null) {
        throw itemNotFoundError("RemSigProvAccnt", remSigProvAccntID);
      }

      Long sessionUserIdID = this.getSessionUserId();
      // Owners may edit their own account only while keeping it assigned to themselves. Example:
      // session user 5, stored owner 5 and useridid 7 means a reassignment, so the update
      // permission is required. A missing useridid also needs it, because equals(null) is false.
      if (!(sessionUserIdID.equals(savedAccount.getUserIdId()) && sessionUserIdID.equals(parsedAccount.getUserIdId()))) {
        if (!session.isAllowed("welroren.secsignid.rest.v1.RemoteSignatureAccount.updateUserRemoteSignatureAccounts", appContext, connection)) {
          throw new ErrorCodeException("User '" + session.getUserName() + "' is not allowed to create remote signature account.", HttpURLConnection.HTTP_FORBIDDEN);
        }
      }

      // This check runs after the permission check, so even a permitted user cannot touch an
      // account stored under another org.
      if (!this.getSessionOrgId().equals(savedAccount.getOrgId())) {
        throw new ErrorCodeException("User '" + session.getUserName() + "' is not allowed to delete remote signature account in another org.", HttpURLConnection.HTTP_FORBIDDEN);
      }

      if (savedAccount.getUserIdId() != null) {
        changedUserIdIds.add(savedAccount.getUserIdId());
      }
      if (parsedAccount.getUserIdId() != null) {
        changedUserIdIds.add(parsedAccount.getUserIdId());
      }

      // Update the account either by User Name or by Identity ID

      if (StringUtils.hasText(parsedAccount.getRemSigProvUserName())) { // Update by User Name
        remSigProvAccntService.updateAccountUsername(remSigProvAccntID, parsedAccount.getRemSigProvUserName(), parsedAccount.getRemSigProvTypeId(), getSessionOrgId(), connection);

      } else { // Update by Identity ID

        remSigProvAccntService.updateAccountIdentityId(remSigProvAccntID, parsedAccount.getSignMeIdentityId(), parsedAccount.getRemSigProvTypeId(), getSessionOrgId(), connection);
      }

    } else if (getParamCount() == 0) { // Create new account

      // Creating an account for another user, or with no useridid at all, needs the create
      // permission; users may create their own without it.
      if (!this.getSessionUserId().equals(parsedAccount.getUserIdId())) {
        if (!session.isAllowed("welroren.secsignid.rest.v1.RemoteSignatureAccount.createUserRemoteSignatureAccounts", appContext, connection)) {
          throw new ErrorCodeException("User '" + session.getUserName() + "' is not allowed to create remote signature account.", HttpURLConnection.HTTP_FORBIDDEN);
        }
      }

      if (parsedAccount.getUserIdId() != null) {
        changedUserIdIds.add(parsedAccount.getUserIdId());
      }

      // The same rule as the modify path applies: a user name with text takes precedence over the
      // identity ID.
      if (StringUtils.hasText(parsedAccount.getRemSigProvUserName())) {
        remSigProvAccntService.createOrUpdateAccount(parsedAccount.getUserIdId(), parsedAccount.getRemSigProvUserName(), parsedAccount.getRemSigProvTypeId(), this.getSessionOrgId(), connection);
      } else {
        remSigProvAccntService.createOrUpdateAccountByIdentity(parsedAccount.getUserIdId(), parsedAccount.getSignMeIdentityId(), parsedAccount.getRemSigProvTypeId(), this.getSessionOrgId(), connection);
      }

    } else {
      throw wrongParameterCountError();
    }

    // Runs only after a successful create or update, because every failure above throws first.
    this.getContextBean().refresh();
  }

  @Override
  protected void executePut(final AppContext appContext, final Connection connection) throws SQLException, StatusException, ErrorCodeException {

    // With two path parameters, the target user comes from the named parameters Extern and Intern,
    // not from the path values themselves.
    if (getParamCount() == 2) {
      if (!session.isAllowed("welroren.secsignid.rest.v1.RemoteSignatureAccount.deleteRemoteSignatureAccounts", appContext, connection)) {
        throw new ErrorCodeException("User '" + session.getUserName() + "' is not allowed to delete remote signature account.", HttpURLConnection.HTTP_FORBIDDEN);
      }

      // Get the parameters and determine if this target is an
      // External User or an Internal User

      String optionalParam1 = this.getStringParam("Extern");
      String optionalParam2 = this.getStringParam("Intern");

      // At least one of the two must have text. If both do, the Extern branch is taken and Intern
      // is ignored.
      if (StringUtils.isBlank(optionalParam1) && StringUtils.isBlank(optionalParam2)) {
        throw unknownParameterError();
      }

      RemSigProvAccntManager remSigProvAccntService = new RemSigProvAccntManager(
              appContext, getAuthContext());

      if (StringUtils.hasText(optionalParam1)) { // External user

          ExternalUser extUser = new ExternalUserService(appContext, getAuthContext())
                .getByUsername(optionalParam1, getSessionOrgId(), connection);

          // External users are looked up by user name within the session org, so a name from
          // another org ends as not found.
          if (extUser == null) {
              throw itemNotFoundError("ExternalUser", optionalParam1);
          }

          // Removes every account of that external user in the session org and reports the store's
          // own count under deletedaccounts.
          long numDeleted = remSigProvAccntService.deleteExternalAccountsForUser(extUser.getId(), getSessionOrgId(), connection);
          Logger.logVerbose("Deleted " + numDeleted + " remote signature provider accounts for external username '"
                            + optionalParam1
                            + "'.");
          resultMap.put("deletedaccounts", numDeleted);

      } else { // Internal user

          // For internal users, the name resolves to a SecSignID, whose user ID selects the
          // accounts to delete.
          SecSignID secSignID = this.loadSecSignId(optionalParam2, appContext, connection);

          if (secSignID == null) {
              throw itemNotFoundError("SecSignID", optionalParam2);
          }

          long numDeleted = remSigProvAccntService.deleteInternalAccountsForUser(secSignID.getUserIdId(), getSessionOrgId(), connection);
          Logger.logVerbose("Deleted " + numDeleted + " remote signature provider accounts for internal username '"
                            + optionalParam2
                            + "'.");
          resultMap.put("deletedaccounts", numDeleted);
      }

      getContextBean().refresh();

      // Both delete paths refresh the context bean and then clear the cache.
      this.clearCache();

    } else if (getParamCount() == 1) { // Batch delete

      // With one path parameter, the value is read as an array of account IDs for a batch delete.
      Long[] accountIDs = this.getParamLongArray(0);

      // Holders of the delete permission get a single filtered bulk delete. Everyone else goes
      // through deleteAccount per ID, which allows only their own accounts. That loop stops at the
      // first ID that is missing or not allowed, and the IDs before it have already been passed to
      // deleteAccountRecord.
      if (session.isAllowed("welroren.secsignid.rest.v1.RemoteSignatureAccount.deleteRemoteSignatureAccounts", appContext, connection)) {
        this.deleteAccounts(accountIDs, appContext, connection);
      } else {

        List<Long> changedUserIdIds = new ArrayList<>();
        for (Long id : accountIDs) {
          Long changedUserIdId = this.deleteAccount(id, appContext, connection);
          if (changedUserIdId != null) {
            changedUserIdIds.add(changedUserIdId);
          }
        }
      }

      // The reported count comes from the requested ID array, not from the rows the store actually
      // removed.
      resultMap.put("deletedaccounts", (long) ByteUtils.count(accountIDs));
      this.getContextBean().refresh();

      this.clearCache();

    } else {
      throw wrongParameterCountError();
    }
  }

  // LOCAL METHODS *********************************************************************************

  // <editor-fold desc="LOCAL METHODS">

  private final KeyValuePair<List<Long>, List<Long>> deleteAccounts(final Long[] accountIDs, final AppContext appContext, final Connection ds) throws ErrorCodeException, SQLException {

    // Null or empty input returns null before any query runs.
    if ((accountIDs == null) || (accountIDs.length < 1)) {
      return null;
    }

    RemSigProvAccntManager remSigProvAccntService = new RemSigProvAccntManager(appContext, this.getAuthContext());

    // The filter object carries the session org ID together with the ID list, and the same object
    // drives both the find and the delete.
    RemSigProvAccnt accountMandator = new RemSigProvAccnt(); // dummy object to include all parameters for filtering
    accountMandator.setOrgId(this.getSessionOrgId());

    try {
      accountMandator.addFilter(
              "remSigProvAccntId",
              java.sql.Types.VARCHAR,
              Arrays.asList(accountIDs));
    } catch (BoException ex) {
      throw createInternalError("Could not delete the remote signature account", ex);
    }

    // Matches are read before deleting, because their owner IDs are needed afterwards. If nothing
    // matches, null is returned and nothing is deleted.
    List<RemSigProvAccnt> accountList = remSigProvAccntService.findMatchingAccounts(accountMandator, ds);
    if (accountList.isEmpty()) {
      return null;
    }

    try {
      long delNum = remSigProvAccntService.deleteAccountsMatching(accountMandator, ds);
      Logger.logVerbose("Deleted " + delNum + " entries in RemSigProvAccnt.");
    } catch (StatusException | SQLException ex) {
      throw createInternalError("Could not delete the remote signature account", ex);
    }

    List<Long> changedUserIdIds = new ArrayList<>();
    List<Long> changedExtUserIds = new ArrayList<>();
    // Each account lands in at most one list, and a set user ID takes precedence over an external
    // user ID.
    for (RemSigProvAccnt account : accountList) {
      if (account.getUserIdId() != null) {
        changedUserIdIds.add(account.getUserIdId());
      } else if (account.getExternalUserId() != null) {
        changedExtUserIds.add(account.getExternalUserId());
      }
    }

    return KeyValuePair.of(changedUserIdIds, changedExtUserIds);
  }

  /**
   * Deletes one account after ownership and org checks and returns its owner user ID, which is
   * null when no user ID is set.
   */
  private final Long deleteAccount(final Long accountID, final AppContext appContext, final Connection ds) throws ErrorCodeException {

    RemSigProvAccnt parsedAccount;
    RemSigProvAccntManager remSigProvAccntService = new RemSigProvAccntManager(appContext, this.getAuthContext());

    parsedAccount = null;
    try {
      parsedAccount = remSigProvAccntService.findAccountById(accountID, ds);
    } catch (Exception ex) {
      Logger.logException(ex);
    }

    if (parsedAccount == null) {
      throw itemNotFoundError("RemSigProvAccnt", accountID);
    }

    // The delete permission is needed only for accounts the session user does not own.
    if (!this.getSessionUserId().equals(parsedAccount.getUserIdId())) {
      if (!session.isAllowed("welroren.secsignid.rest.v1.RemoteSignatureAccount.deleteRemoteSignatureAccounts", appContext, ds)) {
        throw new ErrorCodeException("User '" + session.getUserName() + "' is not allowed to delete remote signature account.", HttpURLConnection.HTTP_FORBIDDEN);
      }
    }

    // The org check applies even to permitted users, so accounts of other orgs can never be
    // deleted here.
    if (!this.getSessionOrgId().equals(parsedAccount.getOrgId())) {
      throw new ErrorCodeException("User '" + session.getUserName() + "' is not allowed to  delete remote signature account in another org.", HttpURLConnection.HTTP_FORBIDDEN);
    }

    try {
      remSigProvAccntService.deleteAccountRecord(parsedAccount, ds);
    } catch (StatusException | SQLException ex) {
      throw createInternalError("Could not delete the remote signature account", ex);
    }

    // The ID is read from the object loaded before deletion, so it is still available once the row
    // is gone.
    return parsedAccount.getUserIdId();
  }

  private final Map<String, Object> getAccountDetails(final Long accountID, final AppContext appContext, final Connection ds) throws ErrorCodeException, StatusException, SQLException {

    // The permission is checked before the ID is validated, so unauthorised callers get a
    // forbidden error even if their ID is malformed.
    if (!session.isAllowed("welroren.secsignid.rest.v1.RemoteSignatureAccount.getRemoteSignatureAccountDetails", appContext, ds)) {
      throw new ErrorCodeException("User '" + session.getUserName() + "' is not allowed to get details of a remote signature account.", HttpURLConnection.HTTP_FORBIDDEN);
    }

    if (accountID == null) {
      throw parseParameterError("Remote Signature Provider Account ID");
    }

    RemSigProvAccntManager remSigProvAccntService = new RemSigProvAccntManager(appContext, this.getAuthContext());
    RemSigProvAccnt parsedAccount = remSigProvAccntService.findAccountById(getParamLong(0), ds);

    // An account from another org is reported as not found rather than forbidden, so its existence
    // is not confirmed.
    if (parsedAccount != null && !this.getSessionOrgId().equals(parsedAccount.getOrgId())) {
      throw itemNotFoundError("RemSigProvAccnt", accountID);
    }

    return RemSigProvAccntManager.accountToDateOfBirthMap(parsedAccount);
  }

  private final Map<String, Object> getAccountList(final AppContext appContext, final Connection ds) throws ErrorCodeException, StatusException, SQLException {

    if (!session.isAllowed("welroren.secsignid.rest.v1.RemoteSignatureAccount.getRemoteSignatureAccountsList", appContext, ds)) {
      throw new ErrorCodeException("User '" + session.getUserName() + "' is not allowed to get list of a remote signature accounts.", HttpURLConnection.HTTP_FORBIDDEN);
    }

    // Results are keyed by the account primary key as a string. An org with no accounts yields an
    // empty map.
    Map<String, Object> ret = new HashMap<>();
    RemSigProvAccntManager remSigProvAccntService = new RemSigProvAccntManager(appContext, this.getAuthContext());
    List<RemSigProvAccnt> resultList = remSigProvAccntService.findAccountsByOrg(this.getSessionOrgId(), ds);
    if (resultList.isEmpty()) {
      return ret;
    }

    // Load all external users from the list
    Set<Long> externalUserIdSet
            = resultList.stream()
                    .map(RemSigProvAccnt::getExternalUserId)
                    .filter(Objects::nonNull)
                    .collect(Collectors.toSet());

    ExternalUserService externalUserService = new ExternalUserService(appContext, this.getAuthContext());
    // Collectors.toMap throws IllegalStateException if two loaded users share a primary key.
    Map<Long, ExternalUser> fullExternalUserList
            = externalUserService.getByIds(externalUserIdSet, this.getSessionOrgId(), ds)
                    .stream()
                    .collect(Collectors.toMap(ExternalUser::getPrimaryKey, Function.identity()));

    // Load all seccurity identities from the list
    Set<Long> userIdIdSet
            = resultList.stream()
                    .map(RemSigProvAccnt::getUserIdId)
                    .filter(Objects::nonNull)
                    .collect(Collectors.toSet());

    SecSignIdBL secSignIdBO = new SecSignIdBL(appContext, this.getAuthContext());
    List<SecSignID> secSignIDList = secSignIdBO.findByUserIdIds(userIdIdSet, true, ds);

    Map<Long, SecSignID> fullSecSignIDList;
    // An empty lookup yields an empty mutable map, so buildAccountMap can call get without a null
    // check.
    if (!secSignIDList.isEmpty()) {
      fullSecSignIDList = secSignIDList.stream()
              .collect(Collectors.toMap(SecSignID::getUserIdId, Function.identity()));
    } else {
      fullSecSignIDList = new HashMap<>();
    }


    // Assign the information to the received Remote Signature Provider Accounts list
    for (RemSigProvAccnt account : resultList) {
      Map<String, Object> accountMap = buildAccountMap(account, fullSecSignIDList, fullExternalUserList);
      ret.put(account.getPrimaryKey().toString(), accountMap);
    }

    return ret;
  }

  /**
   * Builds one account's response map and adds display names from the preloaded user maps, without
   * any further database access.
   */
  private static Map<String, Object> buildAccountMap(
          final RemSigProvAccnt account,
          final Map<Long, SecSignID> fullSecSignIDList,
          final Map<Long, ExternalUser> fullExternalUserList) {
    Map<String, Object> accountMap = RemSigProvAccntManager.accountToDateOfBirthMap(account);
    // The provider name is resolved from the account's provider type ID.
    accountMap.put("remsigprovidername", RemSigProvTypeService.providerName(account.getRemSigProvTypeId()));

    // Both name keys are written as null first, so every entry has them even when no matching user
    // was loaded.
    accountMap.put("externalusername", null);
    accountMap.put("secsignidusername", null);

    // Add the external username of external user accounts
    if (account.getExternalUserId() != null) {
      ExternalUser externalUser = fullExternalUserList.get(account.getExternalUserId());
      if (externalUser != null) {
        if (externalUser.getEmailAddress() != null) {
          accountMap.put("externalusername",externalUser.getEmailAddress());
        } else { // use the mail address SHA
          accountMap.put("externalusername", externalUser.getEmailAddressSha256());
        }
      }
    } // Add the secsignid username of secsignid accounts
    else if (account.getUserIdId() != null) {
      SecSignID secSignID = fullSecSignIDList.get(account.getUserIdId());
      if (secSignID != null) {
        accountMap.put("secsignidusername", secSignID.getUserName());
      }
    }
    return accountMap;
  }

  /**
   * Builds an account from the request parameters and scopes it to the session org. Missing
   * parameters stay null, and numeric fields go through Long.valueOf.
   */
  private final RemSigProvAccnt buildAccountFromRequest() {

    RemSigProvAccnt parsedAccount = new RemSigProvAccnt();
    parsedAccount.setOrgId(this.getSessionOrgId());
    String userIdIdParam = this.getParameter(new String[]{"useridid"});
    parsedAccount.setUserIdId(userIdIdParam == null ? null : Long.valueOf(userIdIdParam));
    String remSigProvTypeIdParam = this.getParameter(new String[]{"remsigprovtypeid"});
    parsedAccount.setRemSigProvTypeId(remSigProvTypeIdParam == null ? null : Long.valueOf(remSigProvTypeIdParam));
    parsedAccount.setRemSigProvUserName(this.getParameter(new String[]{"remsigprovusername"}));
    parsedAccount.setSignMeIdentityId(this.getParameter(new String[]{"signmeidentityid"}));

    return parsedAccount;
  }

  // </editor-fold>

  @Override
  public Set<Integer> getAllowedMethods() {
    return allowedMethods;
  }

  @Override
  public StringBuilder getTemplateBuilder() {

    // When a redirect is enabled, no body is rendered.
    if (this.isRedirectEnabled()) {
      return null;
    }

    // Renders the resultMap filled by the execute methods under the name remsigaccounts.
    return renderMap(resultMap, "remsigaccounts", true);
  }
}
