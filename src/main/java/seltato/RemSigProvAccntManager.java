/*
 * Keeps the remote signature provider account rows of an org up to date: lookups,
 * create-or-update, identity and person data updates, deletions, and two scheduled jobs. One job
 * deletes inactive accounts and the other mails warnings about expiring identifications. Rows
 * belong to an org and to an internal user id or an external user id. Nearly every method builds a
 * RemSigProvAccnt as a query-by-example for the findByExample, countRows, deleteBo, deleteBoCount,
 * replaceBo and insertBo helpers it inherits, and updates pair a patch object with the new values
 * with a filter object holding the key. The public create-or-update methods all go through
 * upsertAccount, and methods that touch the database take the caller's Connection; none here opens
 * or closes one.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import welroren.bo.OrgSchedule;
import welroren.secpki.bo.RemSigProvAccnt;
import welroren.user.bo.ExternalUser;
import welroren.user.bo.IdProfile;
import welroren.user.bo.UserId;
import welroren.workflow.bo.WorkflowConf;

/**
 * Binds the generic business logic to RemSigProvAccnt rows, so the inherited helpers used below
 * read and write account rows through example objects of this type.
 */
public class RemSigProvAccntManager extends BusinessLogic<RemSigProvAccnt> {

  /**
   * Both arguments go to the superclass. The context supplies the license and the default locale,
   * and the session is passed on to the user, profile and external user services created in the
   * methods below.
   */
  public RemSigProvAccntManager(AppContext context, SecAppServerThread session) {
    super(context, session);
  }

  /**
   * Factory hook required by BusinessLogic; returns a fresh, empty account object on each call.
   */
  @Override
  protected RemSigProvAccnt newBo() {
    return new RemSigProvAccnt();
  }


  /**
   * Reports whether the inactive-account deletion job may run. Only the remote signature license
   * decides, and a false result is also written to the info log so a skipped job leaves a trace.
   */
  public boolean isDeletionThreadEnabled() {
    boolean enabled = context.getLicense().isRemoteSignatureLicensed();
    if (!enabled) {
      Logger.logInfo("Remote signature account deletion " +
      		"thread not started, because it is disabled in the licence.");
    }
    return enabled;
  }

  /**
   * Deletes the org's accounts that have not been used for a configured number of days, in two
   * independent passes. One pass covers rows with an internal user id, the other rows with an
   * external user id, and each has its own org attribute. A pass runs only when its attribute is
   * present and parses to a positive number, so a missing attribute, 0 or a negative value leaves
   * those rows alone.
   */
  public void deleteInactiveAccounts(OrgSchedule sched,
      Connection cnx)
      throws StatusException, SQLException, BoException {
    Long orgId = sched.getOrgId();
    Map<String, String> orgAttsMap;
    try {
      // Org attributes come from the shared config cache; its ErrorCodeException is rewrapped so
      // callers see a StatusException instead.
      orgAttsMap = SecPkiSessionRegistry.getInstance().getConfigCache().getOrgAttributes(orgId);
    } catch (ErrorCodeException e) {
      throw new StatusException(e.getMessage(), e);
    }
    
    // -1 is the disabled default used when the attribute is absent; the check below treats any
    // value that is not positive the same way.
    int inactiveDays = -1;
    if (orgAttsMap.get(
        "delete_remotesigprov_account_internaluser_inactive")
        != null) {
      // Integer.parseInt throws an unchecked NumberFormatException for a value that is not a whole
      // number, which ends the job before either pass runs.
      inactiveDays = Integer.parseInt(orgAttsMap.get(
          "delete_remotesigprov_account_internaluser_inactive"));
    }
    if (inactiveDays > 0) {
      // The cutoff is now minus the configured days. For example, 90 gives a date 90 days ago, and
      // rows whose last use date lies before it are deleted.
      Date dateBefore = DateUtils.daysFromNow(-1 * inactiveDays);
      
      Logger.logTrace("Checking remote signature provider accounts of internal users of org '"
          + orgId + "' for inactivity of " + inactiveDays + " days "
          + "(last use date before " + dateBefore + ").");
      
      RemSigProvAccnt filter = new RemSigProvAccnt();
      filter.setOrgId(orgId);
      // Restricts this pass to rows with a user id set, leaving external-user rows to the second
      // pass.
      filter.setNotNullFields(new String[] {"userIdId"});
      // 9: last use date before the given date
      filter.addFilter("dateUsed", 9, dateBefore);
      // deleteBoCount returns the number of deleted rows, which is used here only for the trace
      // log.
      long deletedRows = deleteBoCount(filter, cnx);
      Logger.logTrace("Deleted " + deletedRows + " remote signature provider accounts of internal users of org '"
          + orgId + "' for inactivity of " + inactiveDays + " days.");
    }
    
    
    int inactiveDaysExt = -1;
    if (orgAttsMap.get(
        "delete_remotesigprov_account_externaluser_inactive")
        != null) {
      inactiveDaysExt = Integer.parseInt(orgAttsMap.get(
          "delete_remotesigprov_account_externaluser_inactive"));
    }
    // Same rule as the internal pass but driven by its own attribute, so the two kinds of user can
    // have different retention, or one pass can be disabled while the other runs.
    if (inactiveDaysExt > 0) {
      Date dateBefore = DateUtils.daysFromNow(-1 * inactiveDaysExt);
      
      Logger.logTrace("Checking remote signature provider accounts of external users of org '"
          + orgId + "' for inactivity of " + inactiveDaysExt + " days "
          + "(last use date before " + dateBefore + ").");
      
      RemSigProvAccnt filter = new RemSigProvAccnt();
      filter.setOrgId(orgId);
      // This pass matches rows with an external user id only.
      filter.setNotNullFields(new String[] {"externalUserId"});
      // 9: last use date before the given date
      filter.addFilter("dateUsed", 9, dateBefore);
      long deletedRows = deleteBoCount(filter, cnx);
      Logger.logTrace("Deleted " + deletedRows + " remote signature provider accounts of external users of org '"
          + orgId + "' for inactivity of " + inactiveDaysExt + " days.");
    }
  }

  
  
  
  /**
   * Reports whether the identification expiry warning job may run. It needs both the signature
   * portal license and the remote signature license, and logs at info level when either is
   * missing.
   */
  public boolean isIdentWarningEnabled() {
    boolean enabled = context.getLicense().isSignaturePortalLicensed() && context.getLicense().isRemoteSignatureLicensed();
    if (!enabled) {
      Logger.logInfo("Signature Portal remote signature identification expiration warning "
          + "thread not started, because it is disabled in the licence.");
    }
    return enabled;
  }

  /**
   * This method scans the user accounts for which the remote identification is expiring.
   * Keeping the inform count and the inform date of the account
   * the number and last date of notifications is recorded.
   * Using org-specific notification/expiration durations it is computed whether the user has to be informed.
   * User notifications is done using an email message.
   */
  public void warnExpiringIdentifications(OrgSchedule sched,
      Connection cnx) throws StatusException, SQLException, BoException {

    // get workflow conf
    Long orgId = sched.getOrgId();
    WorkflowConf conf;
    try {
      conf = SecPkiSessionRegistry.getInstance().getConfigCache().getWorkflowConf(orgId);
    } catch (ErrorCodeException e) {
      throw new StatusException(e.getMessage(), e);
    }
    // An org without a workflow configuration gets no warnings; the method returns quietly instead
    // of failing.
    if (conf == null) {
      return;
    }

    // get notification/expiration time intervals
    int expirationDays = conf.getIdentExpiryWarningDays();
    // Length of the warning window in days; 0 or less disables warnings for the org.
    if (expirationDays <= 0) {
      return;
    }
    // Number of mails allowed per account within the window. Values below 1 are raised to 1, so
    // the division further down is never by zero and at least one warning is allowed.
    int notifications = conf.getIdentExpiryWarningCount();
    if (notifications < 1) {
      notifications = 1;
    }

    // End of the window, which is now plus expirationDays. With 30 days, accounts whose
    // identification ends between now and 30 days ahead qualify.
    Date dateValidUntil = DateUtils.daysFromNow(expirationDays);
    Date now = new Date();

    // query qualifying accounts (user accounts for which the remote identification is expiring)
    Logger.logTrace("Checking signature portal user remote signature account " 
        + "identification status expiring between " + now + " and " + dateValidUntil);
    // The query loads accounts of the org whose identification end lies inside the window and
    // whose informCount is still below the allowed number, so fully warned accounts are not loaded
    // at all.
    RemSigProvAccnt filter = new RemSigProvAccnt();
    filter.setOrgId(orgId);
    // 7: after or same, 9: before, 8: less than
    filter.addFilter("identValidUntil", 7, now);
    filter.addFilter("identValidUntil", 9, dateValidUntil);
    filter.addFilter("informCount", 8, Long.valueOf(notifications));
    for (RemSigProvAccnt bo : findByExample(filter, cnx)) {
      Long uId = bo.getUserIdId();
      // Rows without an internal user id, such as those of external users, are skipped, because
      // the address and names come from the internal user's profile.
      if (uId == null) {
        continue;
      }
      
      // check whether to inform the user
      boolean sendMail = false;
      // A null inform date means no warning has been sent yet, so the first mail goes out without
      // any spacing check.
      if (bo.getInformDate() == null) {
        // First notification
        sendMail = true;
      } else {
        // Has user been notified the defined number of times?
        if (bo.getInformCount() < notifications) {
          // Not notified often enough, check if last notification has been long enough ago
          Date nextInfoDate = DateUtils.daysFromNow(-(expirationDays / notifications));
          
          // Warnings are spaced evenly across the window. With 30 days and 3 notifications the
          // interval is 30 / 3 = 10 days, so the next mail goes out only when the previous one is
          // more than 10 days old. Integer division rounds down: 10 / 3 gives 3 days, and 2 / 3
          // gives 0, in which case any earlier inform date qualifies.
          if (bo.getInformDate().before(nextInfoDate)) {
            sendMail = true;
          }
        }
      }
      
      if (sendMail) {
        // The mail is sent before the counter is updated. If sending throws, the exception leaves
        // the method, this account and the remaining ones are not updated, and the account stays
        // eligible for the next run.
        sendIdentExpiryWarning(conf, bo, uId, cnx);
        
        // update counter and informDate
        RemSigProvAccnt filterX = new RemSigProvAccnt();
        filterX.setRemSigProvAccntId(bo.getRemSigProvAccntId());
        RemSigProvAccnt patch = new RemSigProvAccnt();
        patch.setInformDate(now);
        // The count is advanced from the value loaded in this run. The inform date is set to the
        // same instant used for the query, and the spacing check compares against it on the next
        // run.
        patch.setInformCount(Long.valueOf(bo.getInformCount().longValue() + 1L));
        // The filter holds only the account id and the patch carries only the two warning fields.
        replaceBo(patch, filterX, cnx);
      }
    }
  }
  
  /**
   * Builds and sends one expiry warning mail to an internal user, filling the name, provider name
   * and end date placeholders of an org-specific mail pattern. A failing user or profile lookup is
   * logged rather than thrown; if it leaves no email address, the method returns without sending.
   * Failures of the send itself become a StatusException.
   */
  private final void sendIdentExpiryWarning(
      WorkflowConf conf, RemSigProvAccnt remSigAccnt, Long useridid, Connection cnx)
      throws StatusException {
    
    // get user info
    int rspLangId = 0;
    String emailAddr = null;
    String firstName = null;
    String lastName = null;
    UserId userId = null;
    // The user id is kept as the mail recipient and for the warning log; the profile supplies the
    // names, the address and the preferred language.
    try {
      userId = new UserIdService2(context, session).getUserId(useridid, cnx);
      IdProfile profile = new IdProfileDao(context, session).getByUserIdId(useridid, cnx);
      firstName = profile.getFirstName();
      lastName = profile.getLastName();
      emailAddr = profile.getEmailAddress();
      rspLangId = LanguageDao.codeToId(profile.getLanguage());
    } catch (SQLException | StatusException e) {
      Logger.logException(e);
    }
    
    // With no address, no mail can be sent. A warning is logged and the method returns normally,
    // so the caller still advances the account's inform counter and date.
    if (StringUtils.isEmpty(emailAddr)) {
      Logger.logWarning("Cannot inform user " + userId + " with userIdId '" + useridid
          + "' about user remote signature account identification expiration as no email address is known.");
      return;
    }
    
    // get language
    if (rspLangId < 1) {
      // take portal language as default
      rspLangId = LanguageDao.codeToId(context.getDefaultLocale().getLanguage());    
      // organization may override the used language
      if (conf.getLanguageId() != null) {
        // Language precedence: the profile language when it maps to an id of 1 or more; otherwise
        // the org's configured language id when it is positive; otherwise the portal default
        // locale. The org setting is consulted only when the profile gives no usable language.
        int ov = conf.getLanguageId().intValue();
        if (ov > 0) {
          rspLangId = ov;
        }
      }
    }
    
    // get date and provider name
    Date identDate = remSigAccnt.getIdentValidUntil();
    // The end date comes from the row loaded by the caller's query, and the provider name is
    // derived from the account's provider type id.
    String rspName = RemSigProvTypeService.providerName(remSigAccnt.getRemSigProvTypeId());
    
    
    // Get and send email
    final String langId = LanguageDao.idToLanguageCode(rspLangId);
    // The end date is rendered in medium date and time style for the chosen language tag, so users
    // see it in their own format.
    String dateString = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, Locale.forLanguageTag(langId)).format(identDate);
    
    // Keys are the placeholder tokens as they appear in the pattern text; a name missing from the
    // profile goes into the map as null.
    Map<String, String> attMap = new HashMap<>();
    attMap.put("%FIRSTNAME%", firstName);
    attMap.put("%LASTNAME%", lastName);
    attMap.put("%REMOTE_SIGNATURE_PROVIDER%", rspName);
    attMap.put("%IDENTIFICATION_END_DATE%", dateString);
    try {
      // The pattern is chosen by a fixed id and the org, and the mail is addressed by user id
      // rather than by the raw address. Any exception from building or sending is wrapped into a
      // StatusException.
      EmailPatterns.createPattern(
        48, conf.getOrgId()
      ).withPlaceholders(attMap)
        .addUserRecipient(userId)
        .setLanguage(langId)
        .send(cnx);
    } catch (Exception e) {
      throw new StatusException(e.getMessage(), e);
    }
  }
  
  
  
  
  

  /**
   * Loads one account by id within one org. Both arguments are required. No match returns null,
   * and more than one match is treated as a data error and throws.
   */
  public RemSigProvAccnt getAccount(Long remoteSigProviderAccId, Long orgId, Connection cnx)
      throws StatusException, SQLException {
    if (remoteSigProviderAccId == null) {
      throw new StatusException("Cannot get remote signature accounts for remSigProvAccntId. " +
      		"remSigProvAccntId is null.");
    }
    if (orgId == null) {
      throw new StatusException("Cannot get remote signature accounts for remSigProvAccntId. " +
          "OrgId is null.");
    }

    RemSigProvAccnt example = new RemSigProvAccnt();
    example.setRemSigProvAccntId(remoteSigProviderAccId);
    example.setOrgId(orgId);

    // The id and the org are both part of the example, so an account of another org is reported as
    // not found.
    List<RemSigProvAccnt> result = findByExample(example, cnx);
    if (result.isEmpty()) {
      return null;
    }
    if (result.size() > 1) {
      throw new StatusException("Found " + result.size() + " entries in RemSigProvAccnt with ID '"
          + remoteSigProviderAccId + "' for org ID ' " + orgId + "'. Must be exactly 1!");
    }
    return result.get(0);
  }

  /** The account with the id in any org; null if there is none. */
  public RemSigProvAccnt findAccountById(Long remoteSigProviderAccId, Connection cnx) throws SQLException {
    // Unlike getAccount, this method neither restricts by org nor rejects duplicates. A null id
    // returns null without a query, and with several matches the first row returned wins.
    if (remoteSigProviderAccId == null) {
      return null;
    }
    RemSigProvAccnt example = new RemSigProvAccnt();
    example.setRemSigProvAccntId(remoteSigProviderAccId);
    List<RemSigProvAccnt> result = findByExample(example, cnx);
    return result.isEmpty() ? null : result.get(0);
  }

  /**
   * Pass-through to the inherited findByExample with the caller's example unchanged.
   */
  public List<RemSigProvAccnt> findMatchingAccounts(RemSigProvAccnt example, Connection cnx) throws SQLException {
    return findByExample(example, cnx);
  }

  /**
   * Pass-through to deleteBoCount with the caller's example; returns the number of deleted rows.
   */
  public long deleteAccountsMatching(RemSigProvAccnt example, Connection cnx) throws StatusException, SQLException {
    return deleteBoCount(example, cnx);
  }

  /**
   * Deletes the given account by its id and org through deleteAccount, so both must be set on the
   * object or a StatusException follows.
   */
  public void deleteAccountRecord(RemSigProvAccnt account, Connection cnx) throws StatusException, SQLException {
    deleteAccount(account.getRemSigProvAccntId(), account.getOrgId(), cnx);
  }

  /**
   * Delegates to findAccountsByUserIdAndType with a null provider type id; that method checks the
   * arguments.
   */
  @NotNull
  public List<RemSigProvAccnt> findAccountsForUser(Long userIdId, Long orgId,
      Connection cnx)
      throws StatusException, SQLException {
    return findAccountsByUserIdAndType(userIdId, null, orgId, cnx);
  }
  
  
  /**
   * The user id and the org are required and throw a StatusException when null, while the type id
   * may be null. Results are ordered by provider type id, ascending.
   */
  @NotNull
  public List<RemSigProvAccnt> findAccountsByUserIdAndType(Long userIdId,
      Long remSigProvTypeId, Long orgId, Connection cnx)
      throws StatusException, SQLException {
    if (userIdId == null) {
      throw new StatusException("Cannot get remote signature accounts for useridid. "
          + "UserIdId is null.");
    }
    if (orgId == null) {
      throw new StatusException("Cannot get remote signature accounts for useridid. "
          + "OrgId is null.");
    }

    RemSigProvAccnt example = new RemSigProvAccnt();
    example.setUserIdId(userIdId);
    example.setOrgId(orgId);
    example.setRemSigProvTypeId(remSigProvTypeId);
    example.setOrderBy("remSigProvTypeId ASC");

    return findByExample(example, cnx);
  }

  /**
   * Builds the same example and ordering as findAccountsByUserIdAndType, so both return the same
   * rows in the same order.
   */
  @NotNull
  public List<RemSigProvAccnt> findAccountsByUserIdAndTypeOrdered(Long userIdId,
      Long remSigProvTypeId, Long orgId, Connection cnx)
      throws StatusException, SQLException {
    if (userIdId == null) {
      throw new StatusException("Cannot get remote signature accounts for useridid. "
          + "UserIdId is null.");
    }
    if (orgId == null) {
      throw new StatusException("Cannot get remote signature accounts for useridid. "
          + "OrgId is null.");
    }

    RemSigProvAccnt example = new RemSigProvAccnt();
    example.setUserIdId(userIdId);
    example.setOrgId(orgId);
    example.setRemSigProvTypeId(remSigProvTypeId);
    example.setOrderBy("remSigProvTypeId ASC");

    return findByExample(example, cnx);
  }

  /**
   * Delegates with a null provider type id; the external user may be created along the way, as
   * described for findAccountsByExternalUserAndType.
   */
  @NotNull
  public List<RemSigProvAccnt> findAccountsByExternalUser(String externalUserName, Long orgId,
      Connection cnx)
      throws StatusException, SQLException, ErrorCodeException {
    return findAccountsByExternalUserAndType(externalUserName, null, orgId, cnx);
  }

  /**
   * Finds the accounts of an external user given by name. The name is first resolved to an
   * ExternalUser of the org. When none exists, one is created from the org's external user
   * settings, so this lookup can write to the database.
   */
  @NotNull
  public List<RemSigProvAccnt> findAccountsByExternalUserAndType(String externalUserName,
      Long remSigProvTypeId, Long orgId, Connection cnx)
      throws StatusException, SQLException {
    if (externalUserName == null) {
      throw new StatusException("Cannot get remote signature accounts for "
          + "external user name. "
          + "External user name is null.");
    }
    if (orgId == null) {
      throw new StatusException("Cannot get remote signature accounts for "
          + "external user name. "
          + "OrgId is null.");
    }

    // The service is created per call with this manager's context and session.
    ExternalUserService eusvc = new ExternalUserService(context, session);
    ExternalUser userAcc = eusvc.getByUsername(externalUserName, orgId, cnx);
    // For an unknown name, the org's workflow configuration supplies the settings for the new
    // external user; a config cache failure is rewrapped as a StatusException.
    if (userAcc == null) {
      WorkflowConf conf;
      try {
        conf = SecPkiSessionRegistry.getInstance().getConfigCache().getWorkflowConf(orgId);
      } catch (ErrorCodeException e) {
        throw new StatusException(e.getMessage(), e);
      }
      userAcc = eusvc.upsertUser(externalUserName,
          conf.getExternalUserSettings(), orgId, cnx);
    }

    RemSigProvAccnt example = new RemSigProvAccnt();
    example.setExternalUserId(userAcc.getId());
    example.setOrgId(orgId);
    example.setRemSigProvTypeId(remSigProvTypeId);
    example.setOrderBy("remSigProvTypeId ASC");
    // The query uses the resolved external user id, not the name, and is ordered by provider type
    // id, ascending.
    return findByExample(example, cnx);
  }
  
  /**
   * Same resolution and query as findAccountsByExternalUserAndType, but without the org null
   * check, and an ErrorCodeException from the config cache propagates unchanged instead of being
   * wrapped.
   */
  public List<RemSigProvAccnt> findExternalUserAccounts(
      String externalUserName, Long remSigProvTypeId, Long orgId, Connection cnx)
      throws StatusException, SQLException, ErrorCodeException {
    if (externalUserName == null) {
      throw new StatusException("Cannot get remote signature accounts for "
          + "external user name. "
          + "External user name is null.");
    }
    
    ExternalUserService eusvc = new ExternalUserService(context, session);
    ExternalUser userAcc = eusvc.getByUsername(externalUserName, orgId, cnx);
    if (userAcc == null) {
      WorkflowConf conf;
      conf = SecPkiSessionRegistry.getInstance().getConfigCache().getWorkflowConf(orgId);
      userAcc = eusvc.upsertUser(externalUserName,
          conf.getExternalUserSettings(), orgId, cnx);
    }

    RemSigProvAccnt example = new RemSigProvAccnt();
    example.setExternalUserId(userAcc.getId());
    example.setOrgId(orgId);
    example.setRemSigProvTypeId(remSigProvTypeId);
    example.setOrderBy("remSigProvTypeId ASC");
    return findByExample(example, cnx);
  }

  /**
   * Creates or updates an internal user's account keyed by provider username. The identity id is
   * passed as null because upsertAccount accepts only one of the two.
   */
  public RemSigProvAccnt createOrUpdateAccount(Long userIdId,
      String remSigProvUserName, Long remSigProvTypeId, Long orgId,
      Connection cnx)
      throws StatusException, SQLException {
    return upsertAccount(remSigProvUserName, null, userIdId, null, remSigProvTypeId, orgId, cnx);
  }
  
  /**
   * Same for an external user, who is resolved or created by name inside upsertAccount.
   */
  public RemSigProvAccnt createOrUpdateExternalAccount(String externalUserName,
      String remSigProvUserName, Long remSigProvTypeId, Long orgId,
      Connection cnx)
      throws StatusException, SQLException {
    return upsertAccount(remSigProvUserName, null, null,
        externalUserName, remSigProvTypeId, orgId, cnx);
  }
  
  
  /**
   * Creates or updates an internal user's account keyed by identity id, with the username left
   * null.
   */
  public RemSigProvAccnt createOrUpdateAccountByIdentity(
      Long userIdId, String signmeIdentityId, Long remSigProvTypeId, Long orgId,
      Connection cnx)
      throws StatusException, SQLException {
    return upsertAccount(null, signmeIdentityId, userIdId, null,
        remSigProvTypeId, orgId, cnx);
  }
  
  /**
   * External-user variant keyed by identity id, with the username left null.
   */
  public RemSigProvAccnt createOrUpdateExternalAccountByIdentity(
      String externalUserName, String signmeIdentityId, Long remSigProvTypeId, Long orgId,
      Connection cnx)
      throws StatusException, SQLException {
    return upsertAccount(null, signmeIdentityId, null,
        externalUserName, remSigProvTypeId, orgId, cnx);
  }

  /**
   * Sets a new provider username on an existing account. The identity id slot is null, so
   * applyAccountUpdate takes the username branch.
   */
  public void updateAccountUsername(
      Long remoteSigProviderAccId, String remSigProvUserName,
      Long remSigProvTypeId, Long orgId, Connection cnx)
      throws StatusException, SQLException {
    applyAccountUpdate(remoteSigProviderAccId, null, remSigProvUserName,
        remSigProvTypeId, orgId, cnx);
  }

  /**
   * Sets a new identity id on an existing account, with the username slot null.
   */
  public void updateAccountIdentityId(
      Long remoteSigProviderAccId, String signmeIdentityId,
      Long remSigProvTypeId, Long orgId, Connection cnx)
      throws StatusException, SQLException {
    applyAccountUpdate(remoteSigProviderAccId, signmeIdentityId, null,
        remSigProvTypeId, orgId, cnx);
  }

  /**
   * Patches one existing account with either a username or an identity id, never both and never
   * neither, after checking that it belongs to the given org and provider type. The patch also
   * resets the parameter and identification flags to false and the inform counter to 0, which
   * makes the account eligible for expiry warnings again.
   */
  private final void applyAccountUpdate(Long remoteSigProviderAccId,
      String signmeIdentityId, String remSigProvUserName,
      Long remSigProvTypeId, Long orgId, Connection cnx)
      throws StatusException, SQLException {

    if (StringUtils.isEmpty(signmeIdentityId)
        && StringUtils.isEmpty(remSigProvUserName)) {
      throw new StatusException("Cannot update remote signature account. "
          + "Neither remote signature username nor remote signature identity id was specified.");
    }
    if (StringUtils.isNotEmpty(signmeIdentityId)
        && StringUtils.isNotEmpty(remSigProvUserName)) {
      throw new StatusException("Cannot update remote signature account. "
          + "Both, remote signature username and remote signature identity id, was specified.");
    }

    // the account to be updated
    RemSigProvAccnt origRemSigProvAccnt = findById(
        remoteSigProviderAccId, cnx);
    
    // Stops a known id from being used to patch another org's account or an account of a different
    // provider; both mismatches throw before anything is written.
    if (!SoapRequestUtils.equalsNullSafe(origRemSigProvAccnt.getOrgId(), orgId)) {
      throw new StatusException("Cannot update remote signature account. "
          + "The remote signature account belongs to a different org.");
    }
    if (!SoapRequestUtils.equalsNullSafe(origRemSigProvAccnt.getRemSigProvTypeId(),
        remSigProvTypeId)) {
      throw new StatusException("Cannot update remote signature account. "
          + "The remote signature account belongs to another "
          + "remote signature provider.");
    }

    RemSigProvAccnt patch = new RemSigProvAccnt();

    // remote signature user account data
    List<String> identitySet = new ArrayList<>();
    // Only the column for the supplied value is written; the other identity column is not part of
    // the patch.
    if (StringUtils.isNotEmpty(signmeIdentityId)) {
      patch.setSignmeIdentityId(signmeIdentityId);
      identitySet.add("signmeIdentityId");
    } else {
      patch.setRemSigProvUserName(remSigProvUserName);
      identitySet.add("remSigProvUserName");
    }
    // The org is written with the value that was just checked to equal the stored one.
    patch.setOrgId(orgId);
    patch.setParamsRequired(Boolean.FALSE);
    patch.setIdRequired(Boolean.FALSE);
    patch.setInformCount(Long.valueOf(0));

    // where orig. object
    RemSigProvAccnt filter = new RemSigProvAccnt();
    // The filter uses only the id of the row loaded by findById, since the org was checked above.
    filter.setRemSigProvAccntId(origRemSigProvAccnt.getRemSigProvAccntId());

    try {
      // A BoException from the update is reported as a StatusException that carries the account
      // id.
      replaceBo(patch, filter, cnx);
    } catch (BoException e) {
      throw new StatusException("Cannot update rem sig account "
          + "with ID '" + origRemSigProvAccnt.getRemSigProvAccntId() + "': "
          + e.getMessage(), e);
    }
  }

  /**
   * Creates or updates the account for one owner and provider type. Exactly one of username and
   * identity id must be non-empty. An owner must be given: the internal user id wins when both it
   * and an external name are set, and having neither throws. The full row is built first, then
   * matched against the owner's rows of the same type; the match is replaced or a new row is
   * inserted, and the built object is returned.
   */
  private final RemSigProvAccnt upsertAccount(String remSigProvUserName,
      String signmeIdentityId, Long userIdId, String externalUserName,
  Long remSigProvTypeId, Long orgId, Connection cnx)
  throws StatusException, SQLException {

    if (StringUtils.isEmpty(signmeIdentityId)
        && StringUtils.isEmpty(remSigProvUserName)) {
      throw new StatusException("Cannot create or update remote signature account. "
          + "Neither remote signature username nor remote signature identity id was specified.");
    }
    if (StringUtils.isNotEmpty(signmeIdentityId)
        && StringUtils.isNotEmpty(remSigProvUserName)) {
      throw new StatusException("Cannot create or update remote signature account. "
          + "Both, remote signature username and remote signature identity id, was specified.");
    }

    // The object serves as both the inserted row and the replace patch, so the last use date, the
    // active flag and the warning state are set afresh on each call.
    RemSigProvAccnt now = new RemSigProvAccnt();

    // the account to be created or updated
    now.setSignmeIdentityId(signmeIdentityId);
    // Where the username is stored depends on the provider type. The SignMe type uses
    // remSigProvUserName, the Swisscom type uses altUserName, and for any other type the username
    // is not put on the row.
    if (RemSigProvTypeService.isSignMe(remSigProvTypeId)) {
      now.setRemSigProvUserName(remSigProvUserName);
    } else if (RemSigProvTypeService.isSwisscom(remSigProvTypeId)) {
      now.setAltUserName(remSigProvUserName);
    }
    now.setRemSigProvTypeId(remSigProvTypeId);
    now.setOrgId(orgId);
    now.setActive(Boolean.TRUE);
    now.setDateUsed(new Date());
    now.setParamsRequired(Boolean.FALSE);
    now.setIdRequired(Boolean.FALSE);
    now.setInformCount(Long.valueOf(0));

    List<RemSigProvAccnt> existingList;
    // For an internal owner, the candidates are that user's accounts of this type in the org.
    if (userIdId != null) {
      now.setUserIdId(userIdId);
      existingList = findAccountsByUserIdAndType(userIdId, remSigProvTypeId, orgId, cnx);
    } else if (externalUserName != null) {
      ExternalUserService eusvc = new ExternalUserService(context, session);
      ExternalUser externalUser;
      try {
        // An external owner is fetched or created by name and its id is stored on the row; any
        // failure becomes a StatusException.
        externalUser = eusvc.getOrCreateUser(externalUserName, orgId, cnx);
      } catch (StatusException | SQLException | ErrorCodeException e) {
        throw new StatusException(e.getMessage(), e);
      }
      
      now.setExternalUserId(externalUser.getId());
      // The candidates are then looked up by name through findAccountsByExternalUserAndType, which
      // resolves the same user again.
      existingList = findAccountsByExternalUserAndType(
          externalUserName, remSigProvTypeId, orgId, cnx);
    } else {
      throw new StatusException("Cannot create or update a remote siganture provider account. "
          + "Neither UserId nor external username was given.");
    }

    // find original object
    RemSigProvAccnt origRemSigProvAccnt = null;
    // The first existing account whose identity id and stored username both equal the given
    // values is updated. Otherwise a new row is inserted.
    for (RemSigProvAccnt example : existingList) {
      // The username is compared with the same type-dependent column it is stored in. For example,
      // with the Swisscom type a username 'abc' matches a row whose altUserName is 'abc' and whose
      // identity id is null. Objects.equals treats two nulls as equal, so a call by identity id
      // matches rows with no stored username.
      if (Objects.equals(signmeIdentityId, example.getSignmeIdentityId())
          && Objects.equals(remSigProvUserName, RemSigProvTypeService.isSwisscom(remSigProvTypeId)
              ? example.getAltUserName() : example.getRemSigProvUserName())) {
        origRemSigProvAccnt = example;
        break;
      }
    }
    
    // where orig. object
    if (origRemSigProvAccnt != null) {
      
      RemSigProvAccnt filter = new RemSigProvAccnt();
      filter.setRemSigProvAccntId(origRemSigProvAccnt.getRemSigProvAccntId());

      try {
        // Replaces the matched row by its id with the freshly built values.
        replaceBo(now, filter, cnx);
      } catch (BoException e) {
        throw new StatusException("Cannot update rem sig account "
            + "with ID '" + origRemSigProvAccnt.getRemSigProvAccntId() + "': "
            + e.getMessage(), e);
      }
      
      // The id is copied from the filter so that the returned object identifies the updated row.
      now.setRemSigProvAccntId(filter.getRemSigProvAccntId());
      
    } else { // newly created
      
      try {
        // When no row matches, a new account is inserted from the built object.
        insertBo(now, cnx);
      } catch (BoException e) {
        throw new StatusException("Cannot insert new rem sig account: " + e.getMessage(), e);
      }
    }

    // Both branches return the built object, not a freshly read row.
    return now;
  }

  /**
   * Stamps the current time as the last use date of one account, which moves it past the cutoff
   * used by deleteInactiveAccounts.
   */
  public void updateLastUseDate(
      Long remoteSigProviderAccId, Connection cnx)
      throws StatusException, SQLException {
    if (remoteSigProviderAccId == null) {
      throw new StatusException("Cannot update last use date of remote signature account. " 
          + "RemSigAccountId is null.");
    }

    RemSigProvAccnt patch = new RemSigProvAccnt();
    patch.setDateUsed(new Date());

    RemSigProvAccnt filter = new RemSigProvAccnt();
    filter.setRemSigProvAccntId(remoteSigProviderAccId);

    try {
      long result = replaceBo(patch, filter, cnx);
      // Zero updated rows is accepted as well as one, so an unknown id passes without error; only
      // more than one row raises a StatusException.
      if (result <= 1) {
        // OK
      } else {
        throw new StatusException("Updated " + result + " remote signature provider accounts with ID '"
            + remoteSigProviderAccId + "'. Must be exactly 1!.");
      }
    } catch (BoException e) {
      throw new StatusException("Cannot update rem sig account "
          + "with ID '" + remoteSigProviderAccId + "': "
          + e.getMessage(), e);
    }
  }
  
  /**
   * Returns all accounts of the org with no ordering given; a null org throws.
   */
  @NotNull
  public List<RemSigProvAccnt> findAccountsByOrg(Long orgId, Connection cnx)
      throws StatusException, SQLException {
    if (orgId == null) {
      throw new StatusException("Cannot get remote signature accounts for org. "
          + "Org ID is null.");
    }

    RemSigProvAccnt example = new RemSigProvAccnt();
    example.setOrgId(orgId);

    return findByExample(example, cnx);
  }
  
  /**
   * Deletes the org's internal-user accounts of provider type ids 2 and 1 that have both a user id
   * and an identity id. It runs two deletes and adds their counts: for example, 3 rows of type 2
   * and 5 of type 1 return 8.
   */
  public long deleteInternalShadowAccounts(Long orgId, Connection cnx) throws StatusException, SQLException {
    if (orgId == null) {
      throw new StatusException("Cannot delete internal signme shadow accounts. "
          + "OrgId is null.");
    }

    RemSigProvAccnt testAccountFilter = new RemSigProvAccnt();
    testAccountFilter.setOrgId(orgId);
    testAccountFilter.setRemSigProvTypeId(Long.valueOf(2L));
    testAccountFilter.setNotNullFields(new String[] {
        "userIdId",
        "SignmeIdentityId"});
    long deleted = deleteBoCount(testAccountFilter, cnx);
    Logger.logVerbose("Deleted " + deleted + " internal signme test shadow accounts.");
    
    // The second delete uses the same conditions with type id 1; rows with a username but no
    // identity id are kept by both deletes.
    RemSigProvAccnt accountFilter = new RemSigProvAccnt();
    accountFilter.setOrgId(orgId);
    accountFilter.setRemSigProvTypeId(Long.valueOf(1L));

    accountFilter.setNotNullFields(new String[] {
        "userIdId", 
        "SignmeIdentityId"});
    long deleted1 = deleteBoCount(accountFilter, cnx);
    Logger.logVerbose("Deleted " + deleted1 + " internal signme shadow accounts.");
    deleted += deleted1;

    return deleted;
  }

  /**
   * Mirror of deleteInternalShadowAccounts for rows with an external user id: type ids 2 and 1,
   * identity id required, counts summed.
   */
  public long deleteExternalShadowAccounts(Long orgId, Connection cnx) throws StatusException, SQLException {
    if (orgId == null) {
      throw new StatusException("Cannot delete external signme shadow accounts. "
          + "OrgId is null.");
    }
    
    RemSigProvAccnt testAccountFilter = new RemSigProvAccnt();
    testAccountFilter.setOrgId(orgId);
    testAccountFilter.setRemSigProvTypeId(Long.valueOf(2L));
    testAccountFilter.setNotNullFields(new String[] {
        "externalUserId",
        "SignmeIdentityId"});
    long deleted = deleteBoCount(testAccountFilter, cnx);
    Logger.logVerbose("Deleted " + deleted + " external signme test shadow accounts.");
    
    RemSigProvAccnt accountFilter = new RemSigProvAccnt();
    accountFilter.setOrgId(orgId);
    accountFilter.setRemSigProvTypeId(Long.valueOf(1L));
    accountFilter.setNotNullFields(new String[] {
        "externalUserId",
        "SignmeIdentityId"});
    long deleted1 = deleteBoCount(accountFilter, cnx);
    Logger.logVerbose("Deleted " + deleted1 + " external signme shadow accounts.");
    deleted += deleted1;

    return deleted;
  }

  
  /**
   * Removes the account rows of one internal user in the org with no restriction on type or
   * identity fields; both ids are required.
   */
  public long deleteInternalAccountsForUser(
      final Long useridid,
      Long orgId, Connection cnx)
      throws StatusException, SQLException {
    if (orgId == null) {
      throw new StatusException("Cannot delete internal remote signature provider accounts. " 
          + "OrgId is null.");
    }
    if (useridid == null) {
      throw new StatusException("Cannot delete internal remote signature provider accounts. " 
          + "UserIdId is null.");
    }
    
    RemSigProvAccnt patch0 = new RemSigProvAccnt();
    patch0.setOrgId(orgId);
    patch0.setUserIdId(useridid);
    long deleted = deleteBoCount(patch0, cnx);

    Logger.logVerbose("Deleted " + deleted
        + " internal remote signature accounts for user "
        + "with ID '" + useridid + "' in org " 
        + "with ID '" + orgId + "'.");
    
    return deleted;
  }

  /**
   * Removes the org's accounts that have an external user id set, whichever user it is.
   */
  public long deleteExternalAccountsForOrg(Long orgId, Connection cnx)
      throws StatusException, SQLException {
    if (orgId == null) {
      throw new StatusException("Cannot delete external remote signature provider accounts. " 
          + "OrgId is null.");
    }
    RemSigProvAccnt patch = new RemSigProvAccnt();
    patch.setOrgId(orgId);
    patch.setNotNullFields(new String[] { "externalUserId" });
    long deleted = deleteBoCount(patch, cnx);

    Logger.logVerbose("Deleted "
        + deleted
        + " external remote signature accounts in org with ID '" + orgId
        + "'.");
    
    return deleted;
  }

  /**
   * Removes the accounts of one external user id in the org; both ids are required.
   */
  public long deleteExternalAccountsForUser(
      Long externalUserIdId,
      Long orgId, Connection cnx)
      throws StatusException, SQLException {
    if (orgId == null) {
      throw new StatusException("Cannot delete external remote signature provider accounts. " 
          + "OrgId is null.");
    }
    if (externalUserIdId == null) {
      throw new StatusException("Cannot delete external remote signature provider accounts. " 
          + "ExternalUserId is null.");
    }
    // delete all accounts of the external user
    RemSigProvAccnt filter = new RemSigProvAccnt();
    filter.setOrgId(orgId);
    filter.setExternalUserId(externalUserIdId);

    long result = deleteBoCount(filter, cnx);

    Logger.logVerbose("Deleted "
        + result
        + " external remote signature accounts for external user "
        + "with ID '" + externalUserIdId + "' in org with ID '" + orgId
        + "'.");
    
    return result;
  }  
  

  /**
   * Deletes one account by id, limited to the org through the example. Unlike the deletes that
   * return a count, this method does not examine the result of deleteBo.
   */
  public void deleteAccount(
      Long remoteSigProviderAccId,
      Long orgId, Connection cnx)
      throws StatusException, SQLException {
    if (remoteSigProviderAccId == null) {
      throw new StatusException("Cannot delete remote signature provider account. " 
          + "RemSigProvAccntId is null.");
    }
    if (orgId == null) {
      throw new StatusException("Cannot delete remote signature provider account. " 
          + "OrgId is null.");
    }
    RemSigProvAccnt example = new RemSigProvAccnt();
    example.setOrgId(orgId);
    example.setRemSigProvAccntId(remoteSigProviderAccId);
    deleteBo(example, cnx);
  }
  
  // ----------------------------------------------------------------------------------------------------------------
  public void updateIdentValidity(
      @NotNull Long remSigAccntId,
      Date identValidUntil,
      String identStatus,
      String minIdentStatus,
      boolean paramsRequired,
      boolean idRequired,
      @NotNull Long orgId, Connection cnx)
      throws StatusException, SQLException, AnnotationFieldException {
    
    // Writes the identification validity fields of one account. The checks use
    // Objects.requireNonNull, so a missing argument raises a NullPointerException with the given
    // message rather than a StatusException. An account that getAccount does not find is handled
    // the same way.
    Objects.requireNonNull(remSigAccntId, "Cannot update ident validity date for remote signature account. " 
        + "remSigProvAccntId is null.");
    Objects.requireNonNull(orgId, "Cannot update ident validity date for remote signature account. " 
        + "OrgId is null.");

    // account to update
    RemSigProvAccnt account = getAccount(remSigAccntId, orgId, cnx);
    Objects.requireNonNull(account, "Did not find remote signature provider account "
        + "with ID '" + remSigAccntId + "' "
        + "in org with ID '" + orgId + "'.");
    
    // set date and nullify some fields
    List<String> nulls = new ArrayList<>();
    RemSigProvAccnt patch = new RemSigProvAccnt();
    // A null argument is collected as a null field, so its column is cleared rather than left
    // unchanged. For example, passing only a date with null statuses sets the date and empties
    // both status columns.
    addUpdateField(patch, "IdentValidUntil", identValidUntil, nulls);
    addUpdateField(patch, "IdentStatus", identStatus, nulls);
    addUpdateField(patch, "MinIdentStatus", minIdentStatus, nulls);
    
    // The two flags are primitives, so they are written on every call.
    patch.setParamsRequired(Boolean.valueOf(paramsRequired));
    patch.setIdRequired(Boolean.valueOf(idRequired));
    
    if (!nulls.isEmpty()) {
      patch.setNullFields(nulls.toArray(new String[0]));
    }
    
    // where orig. object
    RemSigProvAccnt filter = new RemSigProvAccnt();
    // The update filter repeats the org, so the account checked above and the row updated are the
    // same.
    filter.setRemSigProvAccntId(remSigAccntId);
    filter.setOrgId(orgId);

    long counter;
    try {
      counter = replaceBo(patch, filter, cnx);
    } catch (BoException e) {
      throw new StatusException("Cannot update entry in table RemSigProvAccnt "
          + "for ID '" + remSigAccntId + "' "
          + "with org ID ' " + orgId + "': "
          + e.getMessage(), e);
    }
      
    // Any count other than one updated row is an error, unlike updateLastUseDate, which accepts
    // zero.
    if (counter != 1) {
      throw new StatusException("Updated " + counter
          + " entries in table RemSigProvAccnt "
          + "for ID '" + remSigAccntId + "' "
          + "with org ID ' " + orgId + "'. Must be exactly one!");
    }
  }

  
  
  
  
  /**
   * Picks a label for the account: the provider username first, then the identity id, then the
   * alternative username. Returns null for a null account or when all three are null. A
   * Swisscom-type row, which keeps its username in altUserName, is therefore shown by its identity
   * id when one is set.
   */
  public static String getDisplayName(RemSigProvAccnt remSigProvAccnt) {
    if (remSigProvAccnt == null) {
      return null;
    }
    if (remSigProvAccnt.getRemSigProvUserName() != null) {
      return remSigProvAccnt.getRemSigProvUserName();
    }
    if (remSigProvAccnt.getSignmeIdentityId() != null) {
      return remSigProvAccnt.getSignmeIdentityId();
    }
    if (remSigProvAccnt.getAltUserName() != null) {
      return remSigProvAccnt.getAltUserName();
    }
    return null;
  }
  
  /**
   * True only for a non-null account whose identity id is non-empty; an empty string counts as
   * absent.
   */
  public static boolean hasSignmeIdentity(RemSigProvAccnt remSigProvAccnt) {
    if (remSigProvAccnt == null) {
      return false;
    }
    return StringUtils.isNotEmpty(
        remSigProvAccnt.getSignmeIdentityId());
  }

  
  
  
  // ----------------------------------------------------------------------------------------------------------------
    
  public void updatePersonData(
      @NotNull Long remSigAccntId, 
      String creatingOrgId, 
      String createdTimestamp, 
      String modifiedTimestamp, 
      String preferredLanguage, 
      String academicTitle, 
      String artisticName, 
      String givenName, 
      String lastName, 
      String dateOfBirth, 
      String placeOfBirth, 
      String nationality, 
      String mobilePhoneNumber, 
      String street, 
      String city, 
      String state, 
      String country, 
      String zipCode, 
      @NotNull Long orgId, Connection cnx)
      throws StatusException, SQLException, AnnotationFieldException {
    
    // Writes the person data of one account with the same checks and patch pattern as
    // updateIdentValidity. All 17 fields are part of each call, a null argument clears its column,
    // and exactly one row must be updated.
    Objects.requireNonNull(remSigAccntId, "Cannot update person data for remote signature account. " 
        + "remSigProvAccntId is null.");
    Objects.requireNonNull(orgId, "Cannot update person data for remote signature account. " 
        + "OrgId is null.");

    // account to update
    RemSigProvAccnt account = getAccount(remSigAccntId, orgId, cnx);
    Objects.requireNonNull(account, "Did not find remote signature provider account "
        + "with ID '" + remSigAccntId + "' "
        + "in org with ID '" + orgId + "'.");
    
    // set the given fields and nullify the missing ones
    List<String> nulls = new ArrayList<>();
    RemSigProvAccnt patch = new RemSigProvAccnt();
    addUpdateField(patch, "creatingOrgId", creatingOrgId, nulls);
    addUpdateField(patch, "createdTimestamp", createdTimestamp, nulls);
    addUpdateField(patch, "modifiedTimestamp", modifiedTimestamp, nulls);
    addUpdateField(patch, "preferredLanguage", preferredLanguage, nulls);
    addUpdateField(patch, "academicTitle", academicTitle, nulls);
    addUpdateField(patch, "artisticName", artisticName, nulls);
    addUpdateField(patch, "givenName", givenName, nulls);
    addUpdateField(patch, "lastName", lastName, nulls);
    addUpdateField(patch, "dateOfBirth", dateOfBirth, nulls);
    addUpdateField(patch, "placeOfBirth", placeOfBirth, nulls);
    addUpdateField(patch, "nationality", nationality, nulls);
    addUpdateField(patch, "mobilePhoneNumber", mobilePhoneNumber, nulls);
    addUpdateField(patch, "street", street, nulls);
    addUpdateField(patch, "city", city, nulls);
    addUpdateField(patch, "state", state, nulls);
    addUpdateField(patch, "country", country, nulls);
    addUpdateField(patch, "zipCode", zipCode, nulls);
    
    if (!nulls.isEmpty()) {
      patch.setNullFields(nulls.toArray(new String[0]));
    }
    
    // where orig. object
    RemSigProvAccnt filter = new RemSigProvAccnt();
    filter.setRemSigProvAccntId(remSigAccntId);
    filter.setOrgId(orgId);

    long counter;
    try {
      counter = replaceBo(patch, filter, cnx);
    } catch (BoException e) {
      throw new StatusException("Cannot update person data in table RemSigProvAccnt "
          + "for ID '" + remSigAccntId + "' "
          + "with org ID ' " + orgId + "': "
          + e.getMessage(), e);
    }
      
    if (counter != 1) {
      throw new StatusException("Updated " + counter
          + " entries in table RemSigProvAccnt "
          + "for ID '" + remSigAccntId + "' "
          + "with org ID ' " + orgId + "'. Must be exactly one!");
    }
  }
  
  /**
   * Sets one value on the patch by field name, or records the name for clearing when the value is
   * null. setAttribute takes the field name as given and may throw AnnotationFieldException.
   */
  private final void addUpdateField(
      final RemSigProvAccnt patch,
      String field, 
      Object value,
      List<String> nulls) throws AnnotationFieldException {
    
    if (value == null) {
      nulls.add(field);
      return;
    }
    setAttribute(patch, field, value);
  }

  
  // ----------------------------------------------------------------------------------------------------------------
  
  
  public boolean existsAccount(Long remAccId, Connection cnx) throws SQLException {
    // True only when exactly one row has the id, in any org, so zero or duplicate rows both give
    // false. A null id throws a NullPointerException.
    Objects.requireNonNull(remAccId, "Cannot check remote signature account."
        + " Remote signature account id is null.");

    RemSigProvAccnt example = new RemSigProvAccnt();
    example.setRemSigProvAccntId(remAccId);

    if (countRows(example, cnx) == 1) {
      return true;
    }
    return false;
  }
  
  /**
   * Converts the account to a map through boToMap and adds three date-of-birth entries: the parsed
   * Date under dateofbirthz, its ISO form under dateofbirth, and the stored provider string under
   * dateofbirth_rsp.
   */
  @NotNull
  public static Map<String, Object> accountToDateOfBirthMap(@NotNull RemSigProvAccnt account) {
    Map<String, Object> map = boToMap(account);
    
    if (account.getDateOfBirth() != null) {
      try {
        // Parsing happens before any put, so a value that cannot be parsed adds none of the three
        // keys and the error is only logged.
        Date tz = DateUtils.parseDate(account.getDateOfBirth());
        
        map.put("dateofbirthz", tz);
        map.put("dateofbirth", DateUtils.formatIsoDate(tz));
        map.put("dateofbirth_rsp", account.getDateOfBirth());
      } catch (ParseException e) {
        Logger.logException(e);
      }
    } else {
      // Without a stored date, the three keys are still added, mapped to null, so consumers find
      // the keys present.
      map.put("dateofbirthz", null);
      map.put("dateofbirth", null);
      map.put("dateofbirth_rsp", null);
    }
    
    return map;
  }

  
}
