/*
 * Handles REST requests for remote-signature identities: it checks and stores provider accounts,
 * starts or cancels identity verification processes and saves the caller's profile data. GET
 * returns the remote signature state for a workflow action, POST picks addIdentity, checkIdentity
 * or registerIdentity by which parameter is present, and DELETE either clears the context bean
 * caches or cancels a process. Registration runs loadRemoteSigProv, a licence check and a history
 * record, then startRegistration, which chooses between reidentify and createIdentityProcess and
 * turns the outcome into the map that registerIdentity reads back. All paths read the shared
 * session, whose type selects between an external portal signer keyed by e-mail and an internal
 * user keyed by id. The context bean's account cache is filled here and read back by reidentify as
 * a last fallback.
 */
package seltato;

import java.net.InetAddress;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

import welroren.secpki.bo.IdentVerifyHstry;
import welroren.secpki.bo.RemSigProvAccnt;
import welroren.secpki.bo.RemoteSigProv;
import welroren.user.bo.ExternalUser;
import welroren.user.bo.IdProfile;
import welroren.workflow.bo.WorkflStepSigner;
import welroren.workflow.bo.WorkflowConf;

public class RemoteSigIdentityAction extends RestResourceBase {
  @Override
  protected Set<Integer> getAllowedActionIds() {
    return allowedActionIds;
  }

  @Override
  protected void handleGet(AppContext appContext, Connection connection)
      throws SQLException, StatusException, ErrorCodeException {
    // GET only works on the bare resource; any path segment is rejected with invalidActionCount.
    if (getSegmentCount() == 0) {
      Long workflowAction = getLongParam("workflowAction");
      result = getContextBean().getRemoteSignatureState(workflowAction);
    } else {
      throw invalidActionCount();
    }
  }

  @Override
  protected void handlePost(AppContext appContext, Connection connection)
      throws SQLException, StatusException, ErrorCodeException {
    // The parameters are tested in this order, so a request carrying several of them runs only the
    // first match; a request with none gets unknownAction.
    if (hasParam("AddIdentity")) {
      result = addIdentity(appContext, connection);
    } else if (hasParam("CheckIdentity")) {
      result = checkIdentity(appContext, connection);
    } else if (hasParam("RegisterIdentity")) {
      result = registerIdentity(appContext, connection);
    } else {
      throw unknownAction();
    }
  }

  @Override
  protected void handleDelete(AppContext appContext, Connection connection)
      throws SQLException, StatusException, ErrorCodeException {
    // Exactly one segment plus a Cache parameter only clears caches; any other request with
    // segments cancels the process named by segment 0. For example "/abc?Cache" clears caches,
    // while "/abc/x?Cache" cancels process "abc".
    if (getSegmentCount() == 1 && hasParam("Cache")) {
      getContextBean().clearAllCaches();
    } else if (getSegmentCount() >= 1) {
      cancelIdentityProcess(getPathSegment(0),
          getLongParam("RemoteSigProvider"), getLongParam("Account"),
          appContext, connection);
    } else {
      throw unknownAction();
    }
  }

  /**
   * Loads the active remote signature provider named by the request value "remotesigprovid".
   */
  private final RemoteSigProv loadRemoteSigProv(Map<String, Object> params, AppContext appContext,
      Connection connection) throws StatusException, ErrorCodeException, SQLException {
    // A missing id is rejected before any lookup; otherwise getActiveProv decides what is returned
    // for the current organisation, and callers other than addIdentity use the result without a
    // null check.
    Long remoteSigProvId = JsonParams.getLong(params, "remotesigprovid");
    if (remoteSigProvId == null) {
      throw unknownPostedValueError("remotesigprovid");
    }
    return SecPkiSessionRegistry.getInstance().getRemoteSigProvService()
        .getActiveProv(remoteSigProvId, true, getOrgId());
  }

  /**
   * Counts the licence, creates a verification history entry and starts the process through
   * startRegistration; only providers of the isSignMe type get past this, all others end in a 501
   * error after the first licence check.
   */
  private final Map<String, Object> registerIdentity(AppContext appContext, Connection connection)
      throws StatusException, ErrorCodeException, SQLException {
    boolean isExternalSession = session instanceof PortalExternalSession2;
    RemoteSigProv remoteSigProv = loadRemoteSigProv(getParams(), appContext, connection);
    Long tenantId = getTenantId();
    String externalUsername = null;
    Long userId;
    // For an external signer, the licence is charged to the owner of the portfolio tied to the
    // session's workflow, and the signer e-mail is kept as the external username for the second
    // count.
    if (isExternalSession) {
      userId = SecPkiSessionRegistry.getInstance().getPortfolioService().findPortfolio(((PortalExternalSession2) session).getWorkflowId())
          .getOwnerId();
      externalUsername = ((PortalExternalSession2) session).getSignerEmail();
    } else {
      userId = getSessionUserId();
    }
    try {
      // This first database check runs before any provider call, so an exhausted licence fails
      // fast; both exception types become 400 errors, and ContingentException is translated from
      // its code and replacements.
      LicenceCounters.getInstance().countRemoteIdentificationDb(1, userId, tenantId, connection);
    } catch (ContingentException licenceEx) {
      throw new ErrorCodeException(translateTextWithParams(licenceEx.getCode(), licenceEx.getReplacements()),
          400, licenceEx);
    } catch (LicenceCounterException licenceEx) {
      throw new ErrorCodeException("Licence is exhausted for identity verification. "
          + "Please contact the support to increase your licence limits", 400, licenceEx);
    }

    IdentVerifyHstryDao historyDao = new IdentVerifyHstryDao(appContext, getDbConfig());
    IdentVerifyHstry history;
    // External sessions have no user id, so the history entry is created without one and carries
    // the signer e-mail as its user name instead.
    if (isExternalSession) {
      history = historyDao.createVerifyHistory(tenantId, null, connection);
      history.setUserName(((PortalExternalSession2) session).getSignerEmail());
    } else {
      history = historyDao.createVerifyHistory(tenantId, userId, connection);
    }
    history.setRemSigProvTypeId(remoteSigProv.getProviderType());
    history.setDateCreated(new Date());
    if (RemSigProvTypeService.isSignMe(remoteSigProv.getProviderType())) {
      // startRegistration's map supplies the process id and validity date; when identificationtype
      // is absent it is defaulted to "default" below.
      Map<String, Object> processData = startRegistration(remoteSigProv, appContext, connection);
      history.setIdentificationId((String) processData.get("identificationid"));
      history.setIdentificationType((String) processData.get("identificationtype"));
      history.setDateValid((Date) processData.get("datevalid"));
      InetAddress address = getClientAddress();
      String userAgent = getRequest().getUserAgent();
      // A client address that cannot be determined leaves the stored IP address null.
      history.setBrowserIpAddr(address == null ? null : address.getHostAddress());
      history.setBrowserUserAgent(userAgent);
      if (history.getIdentificationType() == null) {
        history.setIdentificationType("default");
      }
      // With no identification id, for example the empty map returned when no process was created
      // or the signer-status map, no history row is stored and the second licence count is
      // skipped.
      if (history.getIdentificationId() == null) {
        AppLog.logInfo("No identification process was started: " + history.describe());
      } else {
        try {
          historyDao.insert(history, connection);
        } catch (BoException dbEx) {
          throw new ErrorCodeException("Cannot store identity verification history entry in database: "
              + dbEx.getMessage(), 500, dbEx);
        }
        // the licence is only counted once a process was actually started
        try {
          LicenceCounters.getInstance().countRemoteIdentification(1, userId, tenantId, externalUsername);
        } catch (LicenceCounterException licenceEx) {
          throw new ErrorCodeException("Licence is exhausted for identity verification. "
              + "Please contact the support to increase your licence limits", 400, licenceEx);
        } catch (ContingentException licenceEx) {
          throw new ErrorCodeException(translateTextWithParams(licenceEx.getCode(), licenceEx.getReplacements()),
              400, licenceEx);
        }
      }
      // Cleared in both cases so the next GET state request sees the new situation.
      getContextBean().clearIdentityStateCache();
      return processData;
    }
    throw new ErrorCodeException("Cannot start identity verification process because an unknown "
        + "remote signature provider is configured.", 501);
  }

  /**
   * Checks the named account with the provider and, if it exists, may persist it and caches it;
   * the returned map is the account data from that check whether or not the account exists.
   */
  private final Map<String, Object> addIdentity(AppContext appContext, Connection connection)
      throws StatusException, ErrorCodeException, SQLException {
    RemoteSigProv remoteSigProv = loadRemoteSigProv(getParams(), appContext, connection);
    if (remoteSigProv == null) {
      throw new ErrorCodeException("Cannot add identity. Wrong remote signature provider id. "
          + "Remote signature provider was not found.", 400);
    }
    RemSigProvAccnt account = new RemSigProvAccnt();
    account.setProviderType(remoteSigProv.getProviderType());
    String accountName = null;
    String identifierId = null;
    // Only the isSignMe provider type reads an account name, from the parameters remsigusername
    // and remsigaccountname; a blank name is a 400 error.
    if (RemSigProvTypeService.isSignMe(remoteSigProv.getProviderType())) {
      accountName = getStringParam("remsigusername", "remsigaccountname");
      if (StringUtils.isBlank(accountName)) {
        throw new ErrorCodeException("Cannot add identity. Remote signature account name is null.", 400);
      }
      account.setUserName(accountName);
    }
    AccountCheckResult checkResult = getContextBean().checkAccount(remoteSigProv, account);
    boolean isExternalSession = session instanceof PortalExternalSession2;
    // An account the provider does not know is only logged: nothing is stored or cached, but the
    // provider cache is still reset below.
    if (!checkResult.exists()) {
      AppLog.logVerbose("Remote signature provider account '" + accountName + "' does not exists.");
    } else {
      // external signers only store the account on request
      if (!isExternalSession || StringUtils.isTrue(getStringParam("saveaccount"))) {
        // Reached for every internal session and for external signers that sent saveaccount as
        // true.
        RemSigProvAccntManager accountManager = new RemSigProvAccntManager(appContext, getDbConfig());
        WorkflowConf cfg = loadWorkflowConf(getOrgId(), appContext, connection);
        if (isExternalSession) {
          // For external signers, nothing is persisted unless the workflow configuration enables
          // external users; the account then stays the unsaved one built above.
          if (cfg.isExternalEnabled()) {
            WorkflStepSigner signer = ((PortalExternalSession2) session).getSigner();
            boolean notifyEnabled = cfg.isNotifyEnabled();
            // The external user record is upserted from the signer's session data before the
            // account that refers to the signer e-mail is written.
            ExternalUser user = new ExternalUserService(appContext, getDbConfig())
                .upsertUserOrAnonymized(signer.getSignerEmail(), signer.getMobilePhoneNr(),
                    signer.getSignerTitle(), signer.getSignerFirstName(), signer.getSignerLastName(),
                    signer.getMailLanguage(), notifyEnabled, getOrgId(), connection);
            AppLog.logVerbose("Created external user " + user);
            // A name-based account takes precedence over an identifier-based one; with neither,
            // the in-memory account is kept.
            if (accountName != null) {
              account = accountManager.createOrUpdateExternalAccount(signer.getSignerEmail(), accountName,
                  remoteSigProv.getProviderType(), getOrgId(), connection);
            } else if (identifierId != null) {
              account = accountManager.createOrUpdateExternalAccountByIdentity(signer.getSignerEmail(),
                  identifierId, remoteSigProv.getProviderType(), getOrgId(), connection);
            }
          }
        } else if (accountName != null) {
          account = accountManager.createOrUpdateAccount(getSessionUserId(), accountName,
              remoteSigProv.getProviderType(), getOrgId(), connection);
        } else if (identifierId != null) {
          account = accountManager.createOrUpdateAccountByIdentity(getSessionUserId(), identifierId,
              remoteSigProv.getProviderType(), getOrgId(), connection);
        }
      }
      // The account is cached under its provider type as an int, whether or not it was saved, so
      // reidentify can fall back to it later.
      getContextBean().cacheAccount(remoteSigProv.getProviderType().intValue(), account);
    }
    getContextBean().resetProviderCache();
    return checkResult.getAccountData();
  }

  /**
   * Runs the same provider check as addIdentity without storing an account, saves the caller's
   * profile through saveProfile and returns only the status part of the check.
   */
  private final Map<String, Object> checkIdentity(AppContext appContext, Connection connection)
      throws StatusException, ErrorCodeException, SQLException {
    RemoteSigProv remoteSigProv = loadRemoteSigProv(getParams(), appContext, connection);
    RemSigProvAccnt account = new RemSigProvAccnt();
    account.setProviderType(remoteSigProv.getProviderType());
    account.setUserName(getStringParam("remsigusername", "remsigaccountname"));
    AccountCheckResult checkResult = getContextBean().checkAccount(remoteSigProv, account);
    saveProfile(getOrgId(), appContext, connection);
    return checkResult.getStatusData();
  }

  /**
   * Checks the provider type, derives per-session flags, builds return URLs, then either
   * re-identifies an existing account or creates a new process, and converts the outcome into the
   * map that registerIdentity reads.
   */
  private final Map<String, Object> startRegistration(RemoteSigProv remoteSigProv,
      AppContext appContext, Connection connection)
      throws StatusException, SQLException, ErrorCodeException {
    AppLog.logInfo("Register identity for sign-me " + remoteSigProv);
    if (!RemSigProvTypeService.isSignMe(remoteSigProv.getProviderType())) {
      throw new ErrorCodeException("Cannot register identity for signme. "
          + "The remote signature provider is of type "
          + RemSigProvTypeService.providerName(remoteSigProv.getProviderType()));
    }

    Long organisationId = getOrgId();
    WorkflowConf cfg = loadWorkflowConf(organisationId, appContext, connection);
    Long userId;
    String externalUsername;
    boolean reidentifyForbidden;
    boolean accountSaveAllowed;
    boolean autoIdentify;
    // The flags passed on to createIdentityProcess map as reidentifyForbidden to isShadow,
    // accountSaveAllowed to accountSaveAllowed and autoIdentify to sendNotifications. External
    // sessions take them from the workflow configuration; internal sessions always save the
    // account and always send notifications.
    if (session instanceof PortalExternalSession2) {
      userId = null;
      externalUsername = ((PortalExternalSession2) session).getSignerEmail();
      reidentifyForbidden = cfg.isReidentifyAllowed();
      accountSaveAllowed = cfg.isExternalEnabled();
      autoIdentify = accountSaveAllowed;
    } else {
      userId = getSessionUserId();
      externalUsername = null;
      reidentifyForbidden = cfg.isPlaceholderAllowed();
      accountSaveAllowed = true;
      autoIdentify = true;
    }

    // Precedence is the redirecturl parameter, then the request URL, then getRedirectUrl; a
    // redirecturl that is present but blank is used as it is.
    String targetUrl = getStringParam("redirecturl");
    if (targetUrl == null) {
      targetUrl = getRequest().getRequestUrl();
      if (StringUtils.isBlank(targetUrl)) {
        targetUrl = getRedirectUrl(appContext, connection);
      }
    }

    String onSuccess = getStringParam("successdlg");
    String onError = getStringParam("errordlg");
    String onCancel = getStringParam("canceldlg");
    SigProcessNames signMeActions = buildReturnUrls(targetUrl, onSuccess, onError, onCancel);

    KeyValuePair<IdentityVerificationProcess, RemSigProvAccnt> outcome;
    // Boolean.parseBoolean accepts only "true" ignoring case, so a missing or other value starts a
    // new process instead of re-identifying.
    if (Boolean.parseBoolean(getStringParam("reidentify"))) {
      outcome = reidentify(remoteSigProv, getLongParam("remsigaccountid"),
          userId, organisationId, externalUsername, signMeActions, appContext, connection);
    } else {
      AppLog.logVerbose("New identity verification process is created for identity.");
      PhoneNumber mobilePhoneNr = getPhoneNumber("mobilephonenr");
      PhoneNumber landlineNr = getPhoneNumber("landlinenr");
      // At least one phone number is required; with neither the request fails with 400 before the
      // provider is contacted.
      if ((mobilePhoneNr != null) || (landlineNr != null)) {
        String username = getStringParam("username");
        String password = getStringParam("password");
        String address = getStringParam("address1");

        SignMePersonData personObj = new SignMePersonData();
        // All request parameters populate the person first, and the phone fields set after it
        // override whatever populateFrom put there.
        personObj.populateFrom(getParams());
        personObj.setPhoneNumber(mobilePhoneNr != null ? mobilePhoneNr.format() : null);
        personObj.setCountry(landlineNr != null ? landlineNr.format() : null);
        if (StringUtils.isBlank(personObj.getNationality()) && (address != null)) {
          personObj.setNationality(address);
        }
        //Start a new SignMe registration process (identity verification) for an user.
        outcome = createIdentityProcess(remoteSigProv, userId, organisationId, externalUsername,
            username, password, reidentifyForbidden, accountSaveAllowed, autoIdentify,
            personObj, signMeActions, appContext, connection);
        // The new account is cached so a later re-identification without a stored account can
        // still find it.
        getContextBean().cacheAccount(remoteSigProv.getProviderType().intValue(), outcome.getValue());
      } else {
        throw new ErrorCodeException("At least one phone number must be specified.", 400);
      }
    }

    Map<String, Object> result = new HashMap<>();
    // Three result shapes: no process gives an empty map; a usable process that already has a
    // result gives the signer-status map, which has no identificationid, so no history row
    // follows; anything else gives the process map plus URL, id and validity date.
    if (outcome.getKey() == null) {
      AppLog.logInfo("Neither an identity verification process nor "
          + "a registration process was created for SecSign ID '" + session.getSecSignId() + "'.");
    } else if (outcome.getKey().isUsable() && (outcome.getKey().getResult() != null)) {
      AppLog.logInfo("No identity verification process was started "
          + "as the user is already identified and has a signer status.");
      SignMeSignerRequest signerRequest = new SignMeSignerRequest();
      signerRequest.applySignerStatus(outcome.getKey().getResult());
      result = signerRequest.toFullMap();
    } else {
      result = outcome.getKey().toMap();
      String processURL = outcome.getKey().getProcessUrl();
      if (StringUtils.isNotBlank(processURL)) {
        String accountName = outcome.getValue().getUserName();
        // USERNAME is added only when the shadow path was not used and the account has a name; LO
        // is appended to every non-blank process URL.
        if (!reidentifyForbidden && StringUtils.isNotBlank(accountName)) {
          processURL = CrlUrl.appendQuery(processURL, KeyValuePair.of("USERNAME", accountName));
        }
        processURL = CrlUrl.appendQuery(processURL, KeyValuePair.of("LO", "M"));
        result.put("identityverificationprocessurl", processURL);
      }
      result.put("identificationid", outcome.getKey().getProcessId());
      try {
        // A timestamp that cannot be parsed is only logged; the map then lacks datevalid and the
        // history entry gets a null validity date.
        result.put("datevalid", DateUtils.parseXmlDateTime(outcome.getKey().getUsableEndTimestamp()));
      } catch (ParseException e) {
        AppLog.logException(e);
      }
    }

    return result;
  }

  /**
   * Starts a provider process for a new identity. The shadow path needs no username and yields an
   * identifier id; the other path requires a username. The returned account may be persisted or
   * only held in memory, depending on the flags.
   */
  private final KeyValuePair<IdentityVerificationProcess, RemSigProvAccnt> createIdentityProcess(
      RemoteSigProv remoteSigProv, Long userId, Long organisationId, String externalUsername,
      String username, String password, boolean isShadow, boolean accountSaveAllowed,
      boolean sendNotifications, SignMePersonData personObj, SigProcessNames signMeActions,
      AppContext appContext, Connection connection)
      throws ErrorCodeException, StatusException, SQLException {

    // The verifier gets the provider's credentials and environment; a null verification type is
    // passed as null rather than the string "null".
    SignMeIdentityVerifier identiService = new SignMeIdentityVerifier(
        remoteSigProv.getEnvironment(),
        remoteSigProv.getOrgId(), remoteSigProv.getLoginName(),
        remoteSigProv.getApiKey(), remoteSigProv.getApiSecret(),
        remoteSigProv.getClientId(), remoteSigProv.getClientSecret(),
        Objects.toString(remoteSigProv.getIdentityVerificationType(), null));
    // Any exception while setting the person data becomes a 400 error, before anything is saved.
    try {
      identiService.setPerson(personObj);
    } catch (Exception e) {
      throw new ErrorCodeException(
          "Cannot parse additional values for person identification: "
              + e.getMessage(), 400, e);
    }

    // The profile is saved before the provider is called, so it stays saved even if the process
    // start fails afterwards.
    saveProfile(organisationId, appContext, connection);

    IdentityVerificationProcess identityProcess;
    RemSigProvAccnt account = new RemSigProvAccnt();
    account.setProviderType(remoteSigProv.getProviderType());
    if (isShadow) {
      try {
        identityProcess = identiService.startShadowVerification(signMeActions, connection);
        String identifierId = identityProcess.getIdentityId();
        // When saving is allowed, an internal user id wins over the external username, and having
        // neither is a 400 error; otherwise the account only carries the identifier id in memory.
        if (accountSaveAllowed) {
          if (userId != null) {
            account = BusinessLogicRegistry.getInstance(RemSigProvAccntManager.class)
                .createOrUpdateAccountByIdentity(userId, identifierId,
                    remoteSigProv.getProviderType(), organisationId, connection);
          } else if (externalUsername != null) {
            account = BusinessLogicRegistry.getInstance(RemSigProvAccntManager.class)
                .createOrUpdateExternalAccountByIdentity(externalUsername, identifierId,
                    remoteSigProv.getProviderType(), organisationId, connection);
          } else {
            throw new ErrorCodeException("Cannot save remote signature provider account. "
                + "UserId and external username are both null.", 400);
          }
        } else {
          account.setIdentifierId(identifierId);
        }
      } catch (SignMeException signMeEx) {
        AppLog.logException(signMeEx);
        // this error code is tolerated; the process then gets a preset signer status
        String errorCode = "E002.000.27/08001b";
        if (!errorCode.equals(signMeEx.getErrorCode())) {
          throw new ErrorCodeException(signMeEx.getMessageFor(getSessionLanguage()), signMeEx);
        }
        // On the tolerated error the process is a placeholder whose result is REGISTERED, and the
        // account stays the unsaved one carrying only the provider type.
        identityProcess = new IdentityVerificationProcess();
        identityProcess.setResult(SignerStatus.REGISTERED);
      }
    } else {
      // Outside the shadow path a non-blank username is required; the account carries it even when
      // it is not persisted.
      if (!StringUtils.isBlank(username)) {
        account.setUserName(username);
        try {
          identityProcess = identiService.startRegistration(username, password,
              signMeActions, connection);
          // Persisting depends on sendNotifications; without an internal user id the account is
          // written for the external username.
          if (sendNotifications) {
            if (userId != null) {
              account = BusinessLogicRegistry.getInstance(RemSigProvAccntManager.class)
                  .createOrUpdateAccount(userId, username, remoteSigProv.getProviderType(),
                      organisationId, connection);
            } else {
              account = BusinessLogicRegistry.getInstance(RemSigProvAccntManager.class)
                  .createOrUpdateExternalAccount(externalUsername, username,
                      remoteSigProv.getProviderType(), organisationId, connection);
            }
          }
        } catch (SignMeException signMeEx) {
          AppLog.logException(signMeEx);
          // this error code is tolerated; the process then gets a preset signer status
          String errorCode = "E002.000.27/08001b";
          if (!errorCode.equals(signMeEx.getErrorCode())) {
            throw new ErrorCodeException(signMeEx.getMessageFor(getSessionLanguage()), signMeEx);
          }
          identityProcess = new IdentityVerificationProcess();
          identityProcess.setResult(SignerStatus.REGISTERED);
          // The tolerated error still persists the account, so a user who is already registered
          // keeps a stored account.
          if (sendNotifications) {
            if (userId != null) {
              account = BusinessLogicRegistry.getInstance(RemSigProvAccntManager.class)
                  .createOrUpdateAccount(userId, username, remoteSigProv.getProviderType(),
                      getOrgId(), connection);
            } else {
              account = BusinessLogicRegistry.getInstance(RemSigProvAccntManager.class)
                  .createOrUpdateExternalAccount(externalUsername, username,
                      remoteSigProv.getProviderType(), getOrgId(), connection);
            }
          }
        }
      } else {
        throw new ErrorCodeException("Could not create account and start identity "
            + "verification process. Given username is null", 400);
      }
    }
    return KeyValuePair.of(identityProcess, account);
  }

  /**
   * Finds the account to re-identify in this order: the given account id, the first stored account
   * for the user or external username, the cached account, then a username or identifierid request
   * parameter. It then starts verification by identifier id when the account has one, otherwise by
   * username.
   */
  private final KeyValuePair<IdentityVerificationProcess, RemSigProvAccnt> reidentify(
      RemoteSigProv remoteSigProv, Long accountId, Long userId, Long organisationId,
      String externalUsername, SigProcessNames signMeActions, AppContext appContext,
      Connection connection) throws ErrorCodeException, StatusException, SQLException {
    IdentityVerificationProcess identityProcess;
    AppLog.logVerbose("Identity must be re-identified.");
    SignMeIdentityVerifier signMeIdentiService = new SignMeIdentityVerifier(
        remoteSigProv.getEnvironment(),
        remoteSigProv.getOrgId(), remoteSigProv.getLoginName(),
        remoteSigProv.getApiKey(), remoteSigProv.getApiSecret(),
        remoteSigProv.getClientId(), remoteSigProv.getClientSecret(),
        Objects.toString(remoteSigProv.getIdentityVerificationType(), null));
    //Try to load the account
    RemSigProvAccnt account;
    if (accountId != null) {
      account = BusinessLogicRegistry.getInstance(RemSigProvAccntManager.class)
          .getAccount(accountId, organisationId, connection);
    } else {
      List<RemSigProvAccnt> accounts;
      if (userId != null) {
        accounts = BusinessLogicRegistry.getInstance(RemSigProvAccntManager.class)
            .findAccountsByUserIdAndTypeOrdered(userId,
                remoteSigProv.getProviderType(), organisationId, connection);
      } else if (externalUsername != null) {
        accounts = BusinessLogicRegistry.getInstance(RemSigProvAccntManager.class)
            .findExternalUserAccounts(externalUsername,
                remoteSigProv.getProviderType(), organisationId, connection);
      } else {
        // Without an account id the lookup needs either a user id or an external username; with
        // neither it fails with 400.
        throw new ErrorCodeException("Cannot start reidentification for user. "
            + "Neither UsyerId nor external username was given.", 400);
      }

      if (!accounts.isEmpty()) {
        // The first entry is taken, so the manager's ordering decides which of several accounts is
        // re-identified.
        account = accounts.get(0);
      } else {
        // With no stored account, the account cached by addIdentity or startRegistration for this
        // provider type is used.
        account = getContextBean().getCachedAccount(remoteSigProv.getProviderType().intValue());
      }

    }

    if (account == null) {
      // An account built from request parameters has no provider type and skips the type check
      // below.
      String username = getStringParam("username");
      if (StringUtils.isNotBlank(username)) {
        account = new RemSigProvAccnt();
        account.setUserName(username);
      } else {
        String indentityId = getStringParam("identifierid");
        if (StringUtils.isNotBlank(indentityId)) {
          account = new RemSigProvAccnt();
          account.setIdentifierId(indentityId);
        }
      }
    } else {
      // Accounts that were loaded or cached must belong to the isSignMe provider type.
      if (!RemSigProvTypeService.isSignMe(account.getProviderType())) {
        throw new ErrorCodeException("Cannot re-identity user"
            + "for signme. The remote signature account belongs to remote signature "
            + "provider of type " + RemSigProvTypeService.providerName(account.getProviderType()));
      }
    }
    // Neither a username nor an identifier id leaves nothing to verify, so this fails with 500.
    if ((account == null) || ((account.getUserName() == null) && (account.getIdentifierId() == null))) {
      throw new ErrorCodeException("Could not re-identify account and start identity "
          + "verification process. Username and signer identity id is null.", 500);
    }

    try {
      // hasSignmeIdentity decides the verification route: by signer identifier id or by username.
      if (RemSigProvAccntManager.hasSignmeIdentity(account)) {
        identityProcess = signMeIdentiService.startSignerVerification(account.getIdentifierId(),
            signMeActions, connection);
      } else {
        identityProcess = signMeIdentiService.startVerification(account.getUserName(),
            signMeActions, connection);
      }
    } catch (SignMeException signMeEx) {
      AppLog.logException(signMeEx);
      // this error code is tolerated; the process then gets a preset signer status
      String errorCode = "E002.000.27/08001b";
      if (!errorCode.equals(signMeEx.getErrorCode())) {
        throw new ErrorCodeException(signMeEx.getMessageFor(getSessionLanguage()), signMeEx);
      }

      identityProcess = new IdentityVerificationProcess();

      identityProcess.setResult(SignerStatus.REGISTERED);

      // On the tolerated error the account is cached so later requests can find it again.
      getContextBean().cacheAccount(remoteSigProv.getProviderType().intValue(), account);
    }
    return KeyValuePair.of(identityProcess, account);
  }

  /**
   * Each return URL is the target URL with its dialog name appended when one is given. A result
   * longer than 254 characters falls back to the bare target URL, independently for each of the
   * three, so a 260-character success URL reverts while the error and cancel URLs keep their
   * dialogs.
   */
  private final SigProcessNames buildReturnUrls(String targetUrl,
      @Nullable String onSuccess, @Nullable String onError, @Nullable String onCancel) {
    String successUrl = targetUrl, errorUrl = targetUrl, cancelUrl = targetUrl;
    if (StringUtils.isNotBlank(onSuccess)) {
      successUrl = CrlUrl.append(successUrl, onSuccess);
      if (successUrl.length() > 254) {
        successUrl = targetUrl;
      }
    }
    if (StringUtils.isNotBlank(onError)) {
      errorUrl = CrlUrl.append(errorUrl, onError);
      if (errorUrl.length() > 254) {
        errorUrl = targetUrl;
      }
    }
    if (StringUtils.isNotBlank(onCancel)) {
      cancelUrl = CrlUrl.append(cancelUrl, onCancel);
      if (cancelUrl.length() > 254) {
        cancelUrl = targetUrl;
      }
    }

    return new SigProcessNames(successUrl, errorUrl, cancelUrl);
  }

  /**
   * Removes the process at the provider and may delete the linked account; providers not of the
   * isSignMe type are accepted without any action or error.
   */
  private final void cancelIdentityProcess(String processId, Long remoteSigProvId,
      Long accountId, AppContext appContext, Connection connection)
      throws ErrorCodeException, SQLException, StatusException {
    AppLog.logInfo("Cancel identity verification process '" + processId
        + "' for session user '" + session.getUserName() + "'.");

    if (remoteSigProvId == null) {
      throw unknownPostedValueError("RemoteSigProvider");
    }

    Long organisationId = getOrgId();
    // The provider is looked up with getProv here, not with the getActiveProv lookup used by
    // loadRemoteSigProv.
    RemoteSigProv remoteSigProv = SecPkiSessionRegistry.getInstance().getRemoteSigProvService()
        .getProv(remoteSigProvId, organisationId);
    if (remoteSigProv == null) {
      throw notFound("RemoteSigProvider", remoteSigProvId);
    } else if (RemSigProvTypeService.isSignMe(remoteSigProv.getProviderType())) {
      SignMeIdentityVerifier identiService = new SignMeIdentityVerifier(
          remoteSigProv.getEnvironment(),
          remoteSigProv.getOrgId(), remoteSigProv.getLoginName(),
          remoteSigProv.getApiKey(), remoteSigProv.getApiSecret(),
          remoteSigProv.getClientId(), remoteSigProv.getClientSecret(),
          Objects.toString(remoteSigProv.getIdentityVerificationType(), null));
      try {
        // The provider removal comes first; if it fails, the request fails and the stored account
        // is left untouched.
        identiService.removePerson(processId);
      } catch (SignMeException signMeEx) {
        throw new ErrorCodeException(signMeEx.getMessageFor(getSessionLanguage()), signMeEx);
      }

      // The account is deleted only when an id was sent and its identifier id passes isValidToken;
      // caches are cleared whenever an account id was sent, even if nothing was deleted.
      if (accountId != null) {
        try {
          RemSigProvAccnt signmeAccount = BusinessLogicRegistry.getInstance(RemSigProvAccntManager.class)
              .getAccount(accountId, organisationId, connection);
          if ((signmeAccount != null) && SignMeIdentityVerifier.isValidToken(
              signmeAccount.getIdentifierId())) {
            BusinessLogicRegistry.getInstance(RemSigProvAccntManager.class).deleteAccount(signmeAccount.getId(),
                organisationId, connection);
          }
        } catch (StatusException | SQLException e) {
          // Lookup and delete failures are wrapped into one error with a common message.
          throw wrapError("Could not delete remote signature provider account", e);
        }
        getContextBean().clearAllCaches();
      }
    }
  }

  /**
   * Stores profile data for the caller. External signers always get an upsert of their external
   * user, filled only when saveinprofile is true; internal users get a profile update only when
   * saveinprofile is true.
   */
  private final void saveProfile(Long organisationId, AppContext appContext, Connection connection)
      throws StatusException, SQLException, ErrorCodeException {
    boolean isExternalSession = session instanceof PortalExternalSession2;
    boolean accountSaveAllowed = Boolean.parseBoolean(getStringParam("saveinprofile"));
    WorkflowConf cfg = loadWorkflowConf(organisationId, appContext, connection);
    Long sessionUserId = null;
    String externalEmail = null;
    if (isExternalSession) {
      externalEmail = ((PortalExternalSession2) session).getSignerEmail();
    } else {
      sessionUserId = getSessionUserId();
    }

    if (isExternalSession) {
      // The workflow's notify setting is passed in the same argument position as notifyEnabled in
      // addIdentity's upsert.
      boolean accountSaveAllowed_ = cfg.isNotifyEnabled();
      ExternalUserService extUserService = new ExternalUserService(appContext, getDbConfig());
      String newTitle = null, newFirstname = null, newLastname = null,
          newPhone = null, newLanguage = null;

      if (accountSaveAllowed) {
        WorkflStepSigner signer = ((PortalExternalSession2) session).getSigner();
        // Each field prefers the request parameter and falls back to the signer's session value
        // when the parameter is blank.
        newTitle = getStringParam("title");
        if (StringUtils.isBlank(newTitle)) {
          newTitle = signer.getSignerTitle();
        }

        newFirstname = getStringParam("firstname");
        if (StringUtils.isBlank(newFirstname)) {
          newFirstname = signer.getSignerFirstName();
        }

        newLastname = getStringParam("lastname");
        if (StringUtils.isBlank(newLastname)) {
          newLastname = signer.getSignerLastName();
        }

        PhoneNumber phone = getPhoneNumber("mobilephonenr");
        if (phone == null) {
          newPhone = signer.getMobilePhoneNr();
        } else {
          // A parsed phone number is stored as its raw number, while the signer fallback is used
          // as stored.
          newPhone = phone.getNumber();
        }

        newLanguage = getStringParam("language");
        if (StringUtils.isBlank(newLanguage)) {
          newLanguage = signer.getMailLanguage();
        }
      }
      // When saveinprofile is not true, every profile field is passed as null and only the e-mail,
      // notify flag and organisation carry values.
      extUserService.upsertUserOrAnonymized(externalEmail, newPhone, newTitle, newFirstname,
          newLastname, newLanguage, accountSaveAllowed_, organisationId, connection);
    } else if (accountSaveAllowed) {
      IdProfileDao idProfileDao = new IdProfileDao(appContext, getDbConfig());
      // The current profile comes from buildIdProfile, and the new profile carries only the
      // session user id.
      IdProfile currProfile = buildIdProfile(new ArrayList<>());
      IdProfile newProfile = new IdProfile();
      newProfile.setUserIdId(sessionUserId);
      try {
        idProfileDao.updateProfile(currProfile, newProfile, connection);
        // Commits all pending work on the shared connection, which on the registration path
        // includes the licence count and history creation done earlier on it.
        connection.commit();
      } catch (BoException dbEx) {
        throw new ErrorCodeException("Cannot save profile data in database: " + dbEx.getMessage(),
            500, dbEx);
      }
    }
  }
}
