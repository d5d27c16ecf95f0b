/*
 * Builds the remote-signature state that the signature portal shows its session user, as one map.
 * The map holds the available providers with the user's accounts and identity states, the
 * providers for sealing, and workflow flags. Providers are first narrowed by licence and
 * permissions or by document type (getEnabledProviders), then by workflow action enablement
 * (getAvailableProviders). Accounts are looked up by signer email for external sessions and by
 * user id otherwise. Per-session caches hold the account list, one chosen account per provider
 * type, and SignMe identity states for 60 seconds. Building the state can also delete stored
 * accounts judged broken and clear caches.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import welroren.secpki.bo.RemSigProvAccnt;
import welroren.secpki.bo.RemoteSigProv;
import welroren.workflow.bo.WorkflowConf;

@Service(module = PortalModule.SIGNATURE_PORTAL, scope = ScopeMode.REQUEST)
public class RemoteSignatureStateService {

  /**
   * Keys inside the session caches. The identity state key is only a prefix; checkIdentityState
   * extends it with the user name and provider type.
   */
  private static String providerListCacheKey = "RemoteSignatureProviderListForSessionUser";
  private static String accountListCacheKey = "RemoteSignatureAccountListForSessionUser";
  private static String identityStateCacheKey = "IdentityStateOfSessionUser";

  @Injectable
  private AppContext licenceManager;
  @Injectable
  private Connection connection;

  /**
   * Scopes every cache to this session. Whether it is a PortalExternalSession2 changes account
   * lookup, provider filtering and the config flags.
   */
  @Injectable
  private AbstractServerSession sessionUser;
  @Injectable
  private IdProfileLookup profileService;
  @Injectable
  private AnnotationSettingsBuilder workflowConfService;
  @Injectable
  private RemoteSigProvService2 providerRepository;

  /**
   * Account id of the session, used only by the hasAnySigType filter in getRemoteSignatureState.
   */
  private final Long getSessionUserId() {
    return sessionUser.getAccountId();
  }

  /**
   * Returns the session's org id. It is passed as the owner id to workflow config lookups,
   * provider listing, account reads and writes, and cache eviction.
   */
  @NotNull
  private final Long getSessionUserPersonId() {
    return sessionUser.getOrgId();
  }

  /**
   * Session cache for this class with String keys and AccountList values. It holds the account
   * list under accountListCacheKey.
   */
  @NotNull
  private final Cache<String, AccountList> getAccountListCache() {
    return CacheManager.getInstance().sessionCacheFor(RemoteSignatureStateService.class, sessionUser, String.class,
        AccountList.class);
  }

  /**
   * Session cache keyed by provider type that holds the one account chosen for that type. Expiry
   * is switched off with withExpiry(false).
   */
  @NotNull
  private final Cache<Integer, RemSigProvAccnt> getAccountCache() {
    return CacheManager.getInstance().sessionCacheFor(RemoteSignatureStateService.class, sessionUser, Integer.class,
        RemSigProvAccnt.class).withExpiry(false);
  }

  /**
   * Session cache for SignMe identity results. Entries are written with a 60 second TTL by
   * checkIdentityState.
   */
  @NotNull
  private final Cache<String, RemoteSigProvSettings> getIdentityStateCache() {
    return CacheManager.getInstance().sessionCacheFor(RemoteSignatureStateService.class, sessionUser, String.class,
        RemoteSigProvSettings.class);
  }

  /**
   * A null targetTypeId keeps all available providers. Type 21 keeps providers with any signature
   * type for the session account. A type that WorkflowActionTypeDao calls remote keeps providers
   * supporting that type. Any other type yields an empty list, which still produces a state map
   * with empty provider lists.
   */
  public Map<String, Object> getRemoteSignatureState(final Long targetTypeId)
      throws StatusException, SQLException, ErrorCodeException {
    final List<RemoteSigProv> remoteSigProvList = getAvailableProviders();
    final List<RemoteSigProv> filteredProviders;
    if (targetTypeId != null) {
      if (targetTypeId.intValue() == 21) {
        filteredProviders = remoteSigProvList.stream()
            .filter(remoteSigProv -> RemoteSigProvService2.hasAnySigType(remoteSigProv, getSessionUserId()))
            .collect(Collectors.toList());
      } else if (WorkflowActionTypeDao.isRemoteType(targetTypeId.intValue())) {
        filteredProviders = remoteSigProvList.stream()
            .filter(remoteSigProv -> RemoteSigProvService2.supportsType(remoteSigProv, targetTypeId.intValue()))
            .collect(Collectors.toList());
      } else {
        filteredProviders = Collections.emptyList();
      }
    } else {
      filteredProviders = remoteSigProvList;
    }
    // Pairs each filtered provider with the session user's accounts and the current id profile.
    final List<ProviderAccountGroup> providerAccounts = ProviderAccountGroup.groupByProvider(filteredProviders,
        getAccountList(),
        profileService.getCurrentIdProfile());

    // Must run before the loop below: it fills each group's account settings and may drop whole
    // provider groups.
    refreshAccountStates(providerAccounts);

    final Map<String, Object> stateMap = new HashMap<>();
    final List<Map<String, Object>> userRemsigProvList = new ArrayList<>(providerAccounts.size());

    for (ProviderAccountGroup providerAccount : providerAccounts) {
      // account
      final List<Map<String, Object>> remSigProvConfigList = new ArrayList<>();
      for (KeyValuePair<RemSigProvAccnt, RemoteSigProvSettings> accountProviderPair : providerAccount.getAccountSettings()) {
        remSigProvConfigList.add(accountProviderPair.getValue().toFullMap());
      }
      // provider
      final Map<String, Object> remSigProv = toProviderMap(providerAccount.getProvider());
      // Swisscom and Cloud Signature Consortium providers never list the user's accounts. They
      // always show one placeholder map built from an empty account.
      if (RemSigProvTypeService.isSwisscom(providerAccount.getProvider().getProviderType())
          || RemSigProvTypeService.isCloudSignatureConsortium(providerAccount.getProvider().getProviderType())) {
        remSigProv.put("accounts",
            Collections.singletonList(EntityMapper.boToMap(new RemSigProvAccnt())));
      } else {
        remSigProv.put("accounts", remSigProvConfigList);
      }

      // getCachedAccount returns null when nothing was cached or when the cached account's record
      // no longer exists. Either way sessionaccount is null.
      final RemSigProvAccnt cachedAccount = this.getCachedAccount(providerAccount.getProvider().getProviderType().intValue());
      if (cachedAccount != null) {
        remSigProv.put("sessionaccount", getIdentityState(providerAccount.getProvider(), cachedAccount).toFullMap());
      } else {
        remSigProv.put("sessionaccount", null);
      }

      userRemsigProvList.add(remSigProv);
    }

    stateMap.put("userremsigprovlist", userRemsigProvList);

    // list of providers for *sealing*
    final List<Map<String, Object>> sealRemSigProvList = new ArrayList<>(providerAccounts.size());
    for (RemoteSigProv provider : filteredProviders) {
      if (RemoteSigProvService2.supportsType(provider, 17)) {
        sealRemSigProvList.add(toProviderMap(provider));
      }
    }
    stateMap.put("sealingremsigprovlist", sealRemSigProvList);

    // config
    stateMap.put("config", getWorkflowConfigMap());

    // remove broken accounts
    removeBrokenAccounts(stateMap);

    return stateMap;
  }

  /**
   * Builds the provider list on every call and stores the result in the session provider-list
   * cache.
   */
  public List<RemoteSigProv> getAvailableProviders() throws SQLException, StatusException, ErrorCodeException {
    Logger.logInfo("Get remote signature provider list for session user '" + sessionUser.getUserName() + "'");

    final Cache<String, ProviderList> cache =
        CacheManager.getInstance().sessionCacheFor(RemoteSignatureStateService.class, sessionUser,
            String.class, ProviderList.class);
    if (cache.isCached(providerListCacheKey)) {
      // a cached list is not reused; the list is rebuilt on every call
    }

    // Starts from the licence- and permission-filtered providers, which are then narrowed by the
    // session org's workflow config.
    List<RemoteSigProv> enabledProviders = getEnabledProviders();

    // Without the workflow licence option the result is empty, even when providers are enabled.
    if (enabledProviders != null && licenceManager.getLicence().hasWorkflowOption()) {
      final WorkflowConf workflowConf = workflowConfService.getWorkflowConf(getSessionUserPersonId());
      final Predicate<Integer> actionEnabledCheck;
      // For external sessions, any exception from the external check is logged and counts as
      // disabled. The internal check is called without a catch.
      if (sessionUser instanceof PortalExternalSession2) {
        actionEnabledCheck = providerType -> {
          try {
            return workflowConf.isActionEnabledForExternal(providerType);
          } catch (Exception exception) {
            Logger.logException(exception);
            return false;
          }
        };
      } else {
        actionEnabledCheck = providerType -> workflowConf.isActionEnabledForInternal(providerType);
      }
      // A provider is removed only if none of its four capabilities is both supported and enabled
      // as an action (types 9, 8, 17, 18). For example, a provider supporting sealing and simple
      // signature is kept if action 18 is enabled, even with 17 disabled.
      for (final Iterator<RemoteSigProv> iterator = enabledProviders.iterator(); iterator.hasNext();) {
        final RemoteSigProv remoteSigProv = iterator.next();
        if ((!remoteSigProv.supportsQualifiedSignature()
            || !actionEnabledCheck.test(9))
            && (!remoteSigProv.supportsAdvancedSignature()
                || !actionEnabledCheck.test(8))
            && (!remoteSigProv.supportsSealing()
                || !actionEnabledCheck.test(17))
            && (!remoteSigProv.supportsSimpleSignature()
                || !actionEnabledCheck.test(18))) {
          iterator.remove();
        }
      }
    } else {
      enabledProviders = Collections.emptyList();
    }

    // The list is wrapped in ProviderList to match the cache's value type. The value returned by
    // put is handed back to the caller.
    return cache.put(providerListCacheKey, ProviderList.wrap(enabledProviders));
  }

  /**
   * Once cached, the list is reused until clearAllCaches, clearAccountCache or resetProviderCache
   * clears the account-list cache.
   */
  public List<RemSigProvAccnt> getAccountList() throws StatusException, SQLException, ErrorCodeException {
    Logger.logInfo(
        "Get remote signature provider account list for session user '" + sessionUser.getUserName() + "'");

    final Cache<String, AccountList> cache = getAccountListCache();

    if (cache.isCached(accountListCacheKey)) {
      return cache.get(accountListCacheKey);
    }

    List<RemSigProvAccnt> accountList;
    // External sessions find accounts by signer email and internal ones by user id. Both lookups
    // are scoped to the session org id.
    if (sessionUser instanceof PortalExternalSession2) {
      accountList = ServiceLocator.getInstance(RemSigProvAccntManager.class)
          .findAccountsByExternalUser(((PortalExternalSession2)sessionUser).getSignerEmail(), getSessionUserPersonId(), connection);
    } else {
      accountList = ServiceLocator.getInstance(RemSigProvAccntManager.class)
          .findAccountsForUser(sessionUser.getUserIdObject().getId(), getSessionUserPersonId(), connection);
    }

    return cache.put(accountListCacheKey, AccountList.wrap(accountList));
  }

  /**
   * Attaches identity settings to every account of every group. For SignMe, an account that has a
   * SignMe identity but whose display name is not a valid token is deleted when stored. Its whole
   * provider group is then removed, and break skips that group's remaining accounts. Removing
   * through the iterator requires the list from groupByProvider to be modifiable.
   */
  private final void refreshAccountStates(final List<ProviderAccountGroup> providerAccounts)
      throws ErrorCodeException, StatusException, SQLException {
    // Nothing to refresh for a null or empty list.
    if (CollectionUtils.isNullOrEmpty(providerAccounts)) {
      return;
    }
    final RemSigProvAccntManager accountService = ServiceLocator.getInstance(RemSigProvAccntManager.class);

    for (Iterator<ProviderAccountGroup> providerIterator = providerAccounts.iterator(); providerIterator.hasNext();) {
      final ProviderAccountGroup providerGroup = providerIterator.next();
      final RemoteSigProv provider = providerGroup.getProvider();

      // add identity/account state flags to each remote sig provider
      final List<RemSigProvAccnt> accounts = providerGroup.getAccounts();
      for (final RemSigProvAccnt account : accounts) {
        if (RemSigProvTypeService.isSignMe(provider.getProviderType())) {
          Logger.logInfo("Get remote identity verification state for remote signature account '" + account
              + "' for remote signature provider '" + RemSigProvTypeService.providerName(account.getProviderType())
              + "'");

          final String userName = RemSigProvAccntManager.getDisplayName(account);
          final boolean hasSignmeIdentity = RemSigProvAccntManager.hasSignmeIdentity(account);
          final boolean isValidSignmeIdentityId = SignMeIdentityVerifier.isValidToken(userName);

          if (hasSignmeIdentity && !isValidSignmeIdentityId) {
            if (account.getRecordId() != null) {
              accountService.deleteAccount(account.getRecordId(), getSessionUserPersonId(), connection);
            }
            providerIterator.remove();
            break;
          } else {
            providerGroup.addAccountSettings(account, getIdentityState(provider, account));
          }
        } else {
          providerGroup.addAccountSettings(account, getIdentityState(provider, account));
        }
      }
    }
  }

  /**
   * A SignMe account exists when SignMe knows the signer; the other providers keep no accounts to look up.
   */
  public AccountCheckResult checkAccount(final @NotNull RemoteSigProv provider, final @NotNull RemSigProvAccnt account)
      throws ErrorCodeException, StatusException, SQLException {
    final RemoteSigProvSettings state = getIdentityState(provider, account);
    // The identity state is computed for every provider type, so the result always carries it. An
    // unknown provider type throws before a result is built.
    return new AccountCheckResult(!RemSigProvTypeService.isSignMe(provider.getProviderType()) || state.isEnabled(), state);
  }

  /**
   * Chooses the state source by provider type. SignMe asks SignMe (with one retry allowed), and
   * Swisscom is derived from the provider itself. DocuSign and Cloud Signature Consortium always
   * get create(true, true), and any other type throws code 501. Provider and account are set on
   * whichever result comes back.
   */
  public RemoteSigProvSettings getIdentityState(final @NotNull RemoteSigProv provider, final @NotNull RemSigProvAccnt account)
      throws ErrorCodeException, StatusException, SQLException {
    final RemoteSigProvSettings providerResult;
    if (RemSigProvTypeService.isSignMe(provider.getProviderType())) {
      Logger.logInfo("Get remote identity verification state for remote signature account '" + account
          + "' for remote signature provider '" + RemSigProvTypeService.providerName(account.getProviderType()) + "'");
      providerResult = checkIdentityState(provider, account, true);
    } else if (RemSigProvTypeService.isSwisscom(provider.getProviderType())) {
      Logger.logInfo("Get remote identity verification state for remote signature provider '"
          + RemSigProvTypeService.providerName(provider.getProviderType()) + "'");
      providerResult = getSwisscomIdentityState(provider);
    } else if (RemSigProvTypeService.isDocusign(provider.getProviderType())) {
      providerResult = RemoteSigProvSettings.create(true, true);
    } else if (RemSigProvTypeService.isCloudSignatureConsortium(provider.getProviderType())) {
      providerResult = RemoteSigProvSettings.create(true, true);

    } else {
      throw new ErrorCodeException("Cannot check identity verification state because an unknown remote signature provider (type "
          + provider.getProviderType() + ") is configured.", 501);
    }
    providerResult.setRemoteSigProv(provider);
    providerResult.setAccount(account);

    return providerResult;
  };


  /**
   * Queries SignMe for the signer behind the account's display name and copies person data and
   * verification state onto the stored account or, if unstored, onto the account object. The
   * result is cached per user name and provider type. retry allows one extra round that checks a
   * pending verification process.
   */
  @NotNull
  private final RemoteSigProvSettings checkIdentityState(@NotNull final RemoteSigProv signMeProv,
      @NotNull final RemSigProvAccnt account,
      boolean retry) throws StatusException, SQLException {
    SignMeSignerRequest result = new SignMeSignerRequest();
    final String userName = RemSigProvAccntManager.getDisplayName(account);
    // With a blank display name an empty request is returned at once and nothing is cached.
    if (StringUtils.isBlank(userName)) {
      Logger.logInfo("Will not check sigme identity state as sigme username or signme signer identity id is missing.");
      return result;
    }
    if (RemoteSigProvService2.isValidProv(signMeProv)) {
      return result;
    }

    // For example, user name "user1" and provider type 2 give the key
    // "IdentityStateOfSessionUser::user1::forType:2".
    final String signerStatusCacheKey = identityStateCacheKey + "::" + userName + "::forType:" + signMeProv.getProviderType();

    final Cache<String, RemoteSigProvSettings> identityStateCache = getIdentityStateCache();
    // A cache hit returns without contacting SignMe, so the person data and verification updates
    // below are skipped until the entry expires.
    if (identityStateCache.isCached(signerStatusCacheKey)) {
      RemoteSigProvSettings cachedResult = identityStateCache.lookup(signerStatusCacheKey);
      cachedResult.setActive(true);

      Logger.logInfo("Use identity state for user '" + userName + "' from cache: "
          + JsonFormatter.toJson(cachedResult.toMap()));
      return cachedResult;
    }

    Logger.logInfo("Will check if '" + userName + "' is known to signme remote signature provider.");

    final SignMeIdentityVerifier signMeClient = new SignMeIdentityVerifier(signMeProv.getEnvironment(),
        signMeProv.getOrgId(),
        signMeProv.getLoginName(),
        signMeProv.getApiKey(),
        signMeProv.getApiSecret(),
        signMeProv.getClientId(),
        signMeProv.getClientSecret(),
        Objects.toString(signMeProv.getIdentityVerificationType(), null));

    result.setRemoteSigProv(signMeProv);
    result.setBaseUrl(signMeClient.getBaseUrl());

    final SignerStatus signerIdentity;
    final IdentityDetails identityDetails;

    // A display name that is a valid SignMe token is used as identity id; any other name is looked
    // up as a signer name.
    boolean isValidSignmeIdentityId = SignMeIdentityVerifier.isValidToken(userName);
    if (isValidSignmeIdentityId) {
      final String signerIdentityId = userName;
      signerIdentity = signMeClient.getSignerStatusById(signerIdentityId);
      identityDetails = signMeClient.findPersonByIdentityId(signerIdentityId);
    } else {
      final String signerName = userName;
      signerIdentity = signMeClient.getSignerStatusByName(signerName);
      identityDetails = signMeClient.findPersonByName(signerName);
    }

    // With no signer status the result keeps only the provider and base URL, and it is still
    // cached for 60 seconds.
    if (signerIdentity == null) {
      Logger.logVerbose("Got no signerstatus for user name '" + userName + "'.");
    } else {
      result.setPerson(identityDetails);
      result.applySignerStatus(signerIdentity);

      Logger.logVerbose("Got signerstatus for user name/identity id '" + userName + "' / '"
          + signerIdentity.getSignerIdentityId() + "': "
          + JsonFormatter.toJson(signerIdentity.getStatusData()));

      // USERNAME is appended only for name-based lookups. LO=M is appended to every activation
      // URL.
      if (StringUtils.isNotBlank(signerIdentity.getActivationUrl())) {
        String activateUrl = signerIdentity.getActivationUrl();
        if (!isValidSignmeIdentityId && StringUtils.isNotBlank(userName)) {
          activateUrl = CrlUrl.appendQuery(activateUrl, KeyValuePair.of("USERNAME", userName));
        }
        result.setActivationUrl(CrlUrl.appendQuery(activateUrl, KeyValuePair.of("LO", "M")));

        // Unless the signer is LAWFULLY_VERIFIED_HIGH, the pending process is checked, with errors
        // only logged. The whole lookup is then redone once with retry false, and that result
        // replaces this one. The code below still uses the first lookup's signer status and
        // details.
        if (retry && signerIdentity.getVerificationState() != IdentityVerificationState.LAWFULLY_VERIFIED_HIGH) {
          try {
            final IdentityVerificationProcess checkResult = signMeClient.checkVerification(userName, signerIdentity.getPendingProcessId());
            Logger.logVerbose(
                "Checked identity verification process " + signerIdentity.getPendingProcessId() + ": " + checkResult);
          } catch (ErrorCodeException | SignMeException exception) {
            Logger.logException(exception);
          }
          result = (SignMeSignerRequest) checkIdentityState(signMeProv, account, false);
        }

      }

      // Stored person fields listed in the same order as the identityDetails values compared
      // below. The two lists must stay aligned field by field, or equal data would count as
      // changed.
      final List<String> savedPersonData = Arrays.asList(account.getCreatingOrgId(),
          account.getCreatedTimestamp(), account.getModifiedTimestamp(), account.getPreferredLanguage(),
          account.getAcademicTitle(), account.getArtisticName(), account.getGivenName(), account.getLastName(),
          account.getDateOfBirth(), account.getPlaceOfBirth(), account.getNationality(),
          account.getMobilePhoneNumber(), account.getStreet(), account.getCity(), account.getState(),
          account.getCountry(),
          account.getZipCode());

      // update saved person data
      if (account.getRecordId() != null && !savedPersonData.equals(Arrays.asList(identityDetails.getCreatingOrganizationId(),
          identityDetails.getCreatedTimestamp(),
          identityDetails.getModifiedTimestamp(),
          identityDetails.getPreferredLanguage(),
          identityDetails.getAcademicTitle(),
          identityDetails.getArtisticName(),
          identityDetails.getGivenNames(),
          identityDetails.getFamilyNames(),
          identityDetails.getDateOfBirth(),
          identityDetails.getPlaceOfBirth(),
          identityDetails.getNationality(),
          identityDetails.getMobilePhoneNumber(),
          identityDetails.getStreet(),
          identityDetails.getCity(),
          identityDetails.getState(),
          identityDetails.getCountry(),
          identityDetails.getZipCode()))) {
        // Only stored accounts (with a record id) are updated. A failure is logged and the
        // identity state is still returned.
        try {
          ServiceLocator.getInstance(RemSigProvAccntManager.class).updatePersonData(account.getRecordId(),
              identityDetails.getCreatingOrganizationId(),
              identityDetails.getCreatedTimestamp(),
              identityDetails.getModifiedTimestamp(),
              identityDetails.getPreferredLanguage(),
              identityDetails.getAcademicTitle(),
              identityDetails.getArtisticName(),
              identityDetails.getGivenNames(),
              identityDetails.getFamilyNames(),
              identityDetails.getDateOfBirth(),
              identityDetails.getPlaceOfBirth(),
              identityDetails.getNationality(),
              identityDetails.getMobilePhoneNumber(),
              identityDetails.getStreet(),
              identityDetails.getCity(),
              identityDetails.getState(),
              identityDetails.getCountry(),
              identityDetails.getZipCode(),
              getSessionUserPersonId(),
              connection);
        } catch (BoException | StatusException | SQLException exception) {
          Logger.logException(exception,
              "Cannot update person data of remote signature provider account '" + account + "': "
                  + exception.getMessage());
        }
      }
      // The state and process id become strings, with null kept as null. Nothing is written when
      // both the state and the verified timestamp are null.
      final String lastVerifiedState = Objects.toString(signerIdentity.getVerificationState(), null);
      final String lastVerificationProcessId = Objects.toString(signerIdentity.getVerificationProcessId(), null);
      final Date lastVerifiedTimestamp = signerIdentity.getVerifiedTimestamp();
      if (lastVerifiedState != null || lastVerifiedTimestamp != null) {
        final boolean valid = signerIdentity.isValid();
        final boolean complete = signerIdentity.isComplete();
        // A stored account is written only if the timestamp, state, process id, completeness or
        // validity differs from what it holds. An unstored account just gets the values set in
        // memory.
        if (account.getRecordId() != null) {
          // update state
          if (!DateUtils.isSameInstant(account.getIdentValidUntil(), lastVerifiedTimestamp)
              || !BooleanUtils.equalsNullSafe((Object) account.getIdentStatus(), (Object) lastVerifiedState)
              || !BooleanUtils.equalsNullSafe((Object) account.getMinIdentStatus(),
                  (Object) lastVerificationProcessId)
              || !BooleanUtils.equalsNullSafe((Object) account.getParamsRequired(), (Object) complete)
              || !BooleanUtils.equalsNullSafe((Object) account.getIdRequired(), (Object) valid)) {
            try {
              ServiceLocator.getInstance(RemSigProvAccntManager.class).updateIdentValidity(account.getRecordId(),
                  lastVerifiedTimestamp,
                  lastVerifiedState,
                  lastVerificationProcessId,
                  complete,
                  valid,
                  getSessionUserPersonId(),
                  connection);
            } catch (Exception exception) {
              Logger.logException(exception);
            }
          }
        } else {
          account.setIdentValidUntil(lastVerifiedTimestamp);
          account.setIdentStatus(lastVerifiedState);
          account.setMinIdentStatus(lastVerificationProcessId);
          account.setParamsRequired(complete);
          account.setIdRequired(valid);
        }
      }
    }
    // cache state for 1 min
    return identityStateCache.putWithTtl(signerStatusCacheKey, result, 60000L);
  }

  /**
   * Accepts only provider types 3 and 4 and throws code 415 for any other. The result is
   * create(false) when isValidProv reports true and create(true) otherwise.
   */
  private final RemoteSigProvSettings getSwisscomIdentityState(final @NotNull RemoteSigProv swisscomProvider)
      throws ErrorCodeException, SQLException {
    final int provType = swisscomProvider.getProviderType().intValue();
    if (provType != 3 && provType != 4) {
      throw new ErrorCodeException("Cannot get identity state for Swisscom. The identity verification provider is of type "
          + provType, 415);
    }
    if (RemoteSigProvService2.isValidProv(swisscomProvider)) {
      return SwisscomAccountResult.create(false);
    } else {
      return SwisscomAccountResult.create(true);
    }
  }

  /**
   * Flags use "___" keys. Shadow account, user account, registration data changes and ident button
   * come in external and internal variants, chosen by the session type. The save and phone-number
   * flags are the same for both.
   */
  private final Map<String, Object> getWorkflowConfigMap()
      throws StatusException, SQLException, ErrorCodeException {
    final Long uid = getSessionUserPersonId();
    final WorkflowConf config = workflowConfService.getWorkflowConf(uid);

    final boolean isExternalPortalSession = sessionUser instanceof PortalExternalSession2;

    final boolean useShadowAccount = isExternalPortalSession ? config.useShadowAccountForExternal()
        : config.useShadowAccountForInternal();

    final Map<String, Object> settings = new HashMap<>();
    settings.put("___external", isExternalPortalSession);
    settings.put("___shadowaccount", useShadowAccount);

    settings.put("___allowuseraccount", isExternalPortalSession ? config.allowUserAccountForExternal()
        : config.allowUserAccountForInternal());
    settings.put("___allowregistrationdatachanges", isExternalPortalSession
        ? config.allowRegistrationDataChangesForExternal() : config.allowRegistrationDataChangesForInternal());
    settings.put("___savedatainprofile", config.saveDataInProfile());
    settings.put("___saveaccountexternal", config.saveAccountExternal());

    settings.put("___showlandlinenrfields", config.showLandlineNrFields());
    settings.put("___showmobilephonenrfields", config.showMobilePhoneNrFields());
    settings.put("___showallphonenrfields", config.showAllPhoneNrFields());
    settings.put("___showidentbutton", isExternalPortalSession ? config.showIdentButtonForExternal()
        : config.showIdentButtonForInternal());

    return settings;
  }

  /**
   * Without the remote signature licence option, or with no provider listed for the org, the
   * result is an empty list.
   */
  public List<RemoteSigProv> getEnabledProviders() throws SQLException, StatusException, ErrorCodeException {
    if (!licenceManager.getLicence()
        .hasRemoteSignatureOption()) {
      Logger.logWarning("Cannot get state of remote signature for user '" + sessionUser.getUserName()
          + "'. Licence option is missing. Inform the administrator.");
      return Collections.emptyList();
    }

    // Copied into an ArrayList so removeIf below can change it.
    final List<RemoteSigProv> providers = new ArrayList<>(providerRepository.listProvs(true, getSessionUserPersonId()));

    if (providers.isEmpty()) {
      Logger.logInfo("No remote signature provider configured.");
      return Collections.emptyList();
    }

    // External sessions skip the permission checks and are filtered by document type. When
    // loadDocumentId returns null, that type defaults to 9.
    if (sessionUser instanceof PortalExternalSession2) {
      int typeOfDocument = 9;
      final Long documentId = ((PortalExternalSession2)sessionUser).loadDocumentId(connection);
      if (documentId != null) {
        typeOfDocument = documentId.intValue();
      }
      return RemoteSigProvService2.filterProvsByType(providers, typeOfDocument);
    }

    // check user rights
    final boolean allowSimplePortalSig = sessionUser.checkPermission(
        "welroren.secsignid.rest.signatureportal.v1.RemoteSignature.Simple.Signature",
        licenceManager,
        connection);
    final boolean allowAdvancedPortalSig = sessionUser.checkPermission(
        "welroren.secsignid.rest.signatureportal.v1.RemoteSignature.Advanced.Signature",
        licenceManager,
        connection);
    final boolean allowQualifiedPortalSig = sessionUser.checkPermission(
        "welroren.secsignid.rest.signatureportal.v1.RemoteSignature.Qualified.Signature",
        licenceManager,
        connection);
    final boolean allowSealingPortalSig = sessionUser.checkPermission(
        "welroren.secsignid.rest.signatureportal.v1.RemoteSignature.DigitalSeal.Signature",
        licenceManager,
        connection);

    // With none of the four rights the user gets no providers, and a warning is logged.
    final boolean allowPortalSig = allowSimplePortalSig || allowAdvancedPortalSig || allowQualifiedPortalSig
        || allowSealingPortalSig;
    if (!allowPortalSig) {
      Logger.logWarning("User '" + sessionUser.getUserName()
          + "' is not allowed to sign remotely due to insufficient user rights by data process rights.");
      return Collections.emptyList();
    }

    // A provider stays only if at least one of its capabilities is both supported and permitted.
    // For example, a provider offering only qualified signature is dropped for a user holding only
    // the simple signature right.
    providers.removeIf(provider -> !(provider.supportsQualifiedSignature() && allowQualifiedPortalSig)
        && !(provider.supportsAdvancedSignature() && allowAdvancedPortalSig)
        && !(provider.supportsSealing() && allowSealingPortalSig)
        && !(provider.supportsSimpleSignature() && allowSimplePortalSig));

    return providers;
  }

  /**
   * Starts from the mapped entity, removes the partner account and HTTP basic auth credential
   * keys, and adds display fields for provider and identity verifier.
   */
  public Map<String, Object> toProviderMap(final RemoteSigProv remSigProvider) {
    final Map<String, Object> remSigProviderMap = EntityMapper.boToMap(remSigProvider);

    if (remSigProvider.getSignUnit() != null) {
      remSigProviderMap.put("signunitname", remSigProvider.getSignUnit());
    } else {
      remSigProviderMap.put("signunitname", null);
    }
    remSigProviderMap.remove("partneraccount");
    remSigProviderMap.remove("partneraccountpwd");
    remSigProviderMap.remove("httpbasicauthuser");
    remSigProviderMap.remove("httpbasicauthpwd");
    remSigProviderMap.put("belongstodifferentorg", remSigProvider.belongsToDifferentOrg());
    final Long remSigProvType = remSigProvider.getProviderType();
    remSigProviderMap.put("remsigtype", RemSigProvTypeService.providerName(remSigProvType));
    remSigProviderMap.put("remotesigprovname", remSigProvider.getName());
    remSigProviderMap.put("remotesigprovicon",
        RemoteSigProvResource.getIconName(remSigProvType.intValue()));

    // Only providers of type 5 get the dsasignurl entry.
    if (remSigProvider.getProviderType().intValue() == 5) {
      remSigProviderMap.put("dsasignurl", remSigProvider.getDsaSignUrl());
    }
    // A blank provider name falls back to the provider type's display name.
    String idVerifierName = remSigProvider.getName();
    if (StringUtils.isBlank(idVerifierName)) {
      idVerifierName = RemSigProvTypeService.providerName(remSigProvider.getProviderType());
    }

    remSigProviderMap.put("identityverifierid", remSigProvider.getRecordId()); // remsigprovid
    remSigProviderMap.put("identityverifiername", idVerifierName);
    remSigProviderMap.put("identityverifier",
        RemSigProvTypeService.providerName(remSigProvider.getProviderType())); // provider name
    remSigProviderMap.put("identityverifiertype", remSigProvider.getProviderType());
    remSigProviderMap.put("identityverifiericon",
        RemoteSigProvResource.getIconName(remSigProvider.getProviderType().intValue()));
    remSigProviderMap.put("identityverifierurl", null);
    return remSigProviderMap;
  }

  /**
   * An account entry counts as broken when its signmeidentityid is a valid token value, it has
   * both state keys, and it is either not lawfully verified or signingpossible is not true.
   * Entries without a remsigprovaccntid are kept.
   */
  private final void removeBrokenAccounts(final @NotNull Map<String, Object> remoteSignatureState)
      throws SQLException, StatusException {
    Objects.requireNonNull(remoteSignatureState, "Cannot detect necessary re-identification. Given result map must not be null.");
    if (remoteSignatureState.get("userremsigprovlist") == null) {
      return;
    }
    // Ids are collected during iteration and deleted only after all providers are scanned.
    final List<Long> brokenAccountIds = new ArrayList<>();
    final List<Map<String, Object>> providerList = JsonParams.getMapList(remoteSignatureState,
        "userremsigprovlist");
    for (final Map<String, Object> provider : providerList) {
      if (!JsonParams.isMapEmpty(provider) && provider.get("accounts") != null) {
        final List<Map<String, Object>> accountList = JsonParams.getMapList(provider,
            "accounts");
        for (Iterator<Map<String, Object>> iterator = accountList.iterator(); iterator.hasNext();) {
          final Map<String, Object> account = iterator.next();
          if (account.containsKey("signmeidentityid")) {
            final Object signmeidentityid = account.get("signmeidentityid");
            if (SignMeIdentityVerifier.isValidTokenValue(signmeidentityid)
                && account.containsKey("currentidentityverificationstate")
                && account.containsKey("signingpossible")
                && (!SignMeIdentityVerifier
                    .isLawfullyVerifiedValue(account.get("currentidentityverificationstate"))
                    || !JsonParams.isTrue(account, "signingpossible"))) {
              // broken identity
              final Long remsigprovaccntid = JsonParams.getLong(account,
                  "remsigprovaccntid");
              if (remsigprovaccntid != null) {
                Logger.logInfo(
                    "Removing broken remote signature provider account with ID: "
                        + account.get("remsigprovaccntid") + '.');
                brokenAccountIds.add(JsonParams.getLong(account, "remsigprovaccntid"));
                iterator.remove();
              }
            }
          }
        }
      }
    }
    // Nothing is deleted or cleared unless at least one broken account was found.
    if (!brokenAccountIds.isEmpty()) {
      final RemSigProvAccntManager accountService = new RemSigProvAccntManager(licenceManager,
          null);
      for (final Long brokenAccountId : brokenAccountIds) {
        accountService.deleteAccount(brokenAccountId, getSessionUserPersonId(), connection);
      }
      clearAllCaches();
    }
  }

  /**
   * Keeps one account per provider type; caching another account for the same type replaces it.
   */
  public void cacheAccount(final int provType, final @NotNull RemSigProvAccnt account) {
    getAccountCache().put(provType, account);
  }

  /** Same as {@link #getCachedAccount(int)}: the account used for the provider type when none is given. */
  public RemSigProvAccnt getDefaultAccount(final int provType) {
    return getCachedAccount(provType);
  }

  /**
   * A cached account whose record no longer exists clears the whole account cache for every
   * provider type, and null is returned. An account without a record id is returned unchecked. On
   * an SQL error the cached account is returned after logging.
   */
  public RemSigProvAccnt getCachedAccount(final int provType) {
    RemSigProvAccnt remSigProvAccnt = this.getAccountCache().lookup(provType);
    try {
      if (remSigProvAccnt != null && remSigProvAccnt.getRecordId() != null
          && !ServiceLocator.getInstance(RemSigProvAccntManager.class)
              .existsAccount(remSigProvAccnt.getRecordId(), connection)) {
        getAccountCache().clear();
        remSigProvAccnt = null;
      }
    } catch (SQLException exception) {
      Logger.logException(exception);
    }
    return remSigProvAccnt;
  }

  /**
   * Clears the account list and identity states but leaves the per-type account cache and the
   * provider list in place.
   */
  public void clearAllCaches() {
    getAccountListCache().clear();
    getIdentityStateCache().clear();
  }

  /**
   * Clears the provider-list caches for the session org id, then the account list.
   */
  public void resetProviderCache() {
    CacheManager.getInstance().clearSessionCachesOfType(getSessionUserPersonId(), RemoteSignatureStateService.class,
        String.class,
        ProviderList.class);
    clearAccountCache();
  }

  /** Drops the cached accounts and identity states after the accounts were changed. */
  public void refresh() {
    clearAllCaches();
  }

  public void clearAccountCache() {
    getAccountListCache().clear();
  }

  /**
   * Evicts this class's session entries for the session org id through CacheManager, passing 6.
   */
  public void initCache() {
    CacheManager.getInstance().evictSessionEntries(getSessionUserPersonId(), RemoteSignatureStateService.class, 6);
  }

  public void clearIdentityStateCache() {
    getIdentityStateCache().clear();
  }

  /**
   * Concrete list type so the session cache can be typed by ProviderList.class. The constructor
   * copies the given providers into the new list.
   */
  private static class ProviderList extends ArrayList<RemoteSigProv> {
    private static final long serialVersionUID = 4501693287505488461L;

    public static ProviderList wrap(final List<RemoteSigProv> providers) {
      return new ProviderList(providers);
    }

    public ProviderList(final List<RemoteSigProv> providers) {
      addAll(providers);
    }
  }

  /**
   * Concrete list type so the session cache can be typed by AccountList.class. The constructor
   * copies the given accounts into the new list.
   */
  private static class AccountList extends ArrayList<RemSigProvAccnt> {
    private static final long serialVersionUID = -1228176870166581804L;

    public static AccountList wrap(final List<RemSigProvAccnt> userAccounts) {
      return new AccountList(userAccounts);
    }

    public AccountList(final List<RemSigProvAccnt> userAccounts) {
      addAll(userAccounts);
    }
  }

}
