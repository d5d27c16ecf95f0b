/*
 * Runs identity registration and verification against a remote signing service for one
 * organisation's account. Each instance holds account credentials and an optional person. Each
 * public operation except the static checks first gets an API session through getOrCreateSession.
 * That method reuses a session cached under the same login, organisation and environment when it
 * can be refreshed, and logs in anew otherwise, keeping the result in a cache shared by all
 * instances. Registration looks the user up first, then either resumes through the signer status
 * or creates a verification for the person. Person and signer-status lookups log their errors and
 * return null instead of throwing.
 */
package seltato;

import java.sql.Connection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Connects to the signing service.
 */
public class SignMeIdentityVerifier implements SignMeIdentity {

  /**
   * Required: a null value makes the constructor throw, and it is part of the session cache key.
   */
  protected final Long orgId;
  /**
   * Checked by substring to pick between the two service base URLs, and part of the session cache
   * key.
   */
  protected String environment;
  protected String clientId;
  protected String clientSecret;

  protected SignMePersonData person;
  /**
   * The login name, API key and secret, and the client id and secret (clientId, clientSecret
   * above) are handed unchanged to the session login.
   */
  protected String loginName;
  protected String apiKey;
  protected String apiSecret;
  /**
   * When null or empty, it is set to FT_E_ID on the first verification start, and that value stays
   * for later calls on this instance.
   */
  protected String identityVerificationType;

  /**
   * Built once on first use; later changes to loginName or environment do not alter it.
   */
  private String sessionKey;
  /**
   * Shared by every instance in the process, so instances with equal login name, organisation and
   * environment share one session.
   */
  private static final Map<String, /*sessionKey*/ SignMeApiSession> sessionCache = Collections.synchronizedMap(new HashMap<>());

  /**
   * Valid tokens are 64 alphanumeric characters.
   */
  public static boolean isValidToken(final String o) {
      if (null == o) {
          return false;
      }
      
      // E.g. a 64-character string of letters and digits passes, while 63 characters, or 64 with
      // one hyphen, fails.
      return o.length() == 64 && StringUtils.isAlphanumeric(o);
  }
  
  public static boolean isValidTokenValue(final Object o) {
      // String.valueOf turns null into the text "null", which is four characters long and so fails
      // the length check.
      return isValidToken(String.valueOf(o));
  }
  
  public SignMeIdentityVerifier(final String environment,
      final Long orgId, 
      final String loginName,
      final String apiKey, final String apiSecret,
      final String clientId, final String clientSecret,
      final String identityVerificationType) throws StatusException {
    
    // The licence check runs before any field is set, so no instance exists without the licence
    // option.
    if (!AppContext.getInstance().getLicence().isSignMeLicensed()) {
      throw new StatusException("Cannot create instance of SignMeRemoteSigner/SignMeIdentityVerifier. Licence option is missing.");
    }

    this.orgId = orgId;
    // A null orgId still throws NullPointerException here, so no instance is returned.
    Objects.requireNonNull(orgId, "OrgID is null in sign-me identifier/signer class.");
    this.environment = environment;
    this.loginName = loginName;
    this.apiKey = apiKey;
    this.apiSecret = apiSecret;
    this.clientId = clientId;
    this.clientSecret = clientSecret;
    this.identityVerificationType = identityVerificationType;
  }

  /**
   * Sets the person values used by
   * {@link #startRegistration(String, String, SigProcessNames, Connection)} and
   * {@link #startShadowVerification(SigProcessNames, Connection)}.
   * 
   * @param person
   */
  public void setPerson(final SignMePersonData person) {
    this.person = person;
  }
  
  /**
   * Returns the person that was set with {@link #setPerson(SignMePersonData)}.
   */
  public SignMePersonData getPerson() {
    return person;
  }
  
  /**
   * To access the account in the signing service.
   * 
   * @return Base url for the signing service.
   */
  public String getBaseUrl() {
    // Any environment containing "cloud-ref" selects the reference host and any other value
    // selects the production host; a null environment throws NullPointerException.
    return environment.contains("cloud-ref") ?
        "https://cloud-ref.sign-me.de/signature/start" :
        "https://cloud.sign-me.de/signature/start";
  }

  /**
   * Opens or refreshes the sign-me API session.
   * 
   * @throws SignMeException
   * @throws ErrorCodeException
   */
  public void openSession() throws SignMeException, ErrorCodeException {
    // Passing true asks a cached session to refresh before it is reused.
    getOrCreateSession( /* refreshExisting = */ true);
  }
  
  private final String getSessionKey() {
    if (null == sessionKey) {
      // E.g. login "user1", organisation 7 and environment "prod" give "user1@org-7@prod".
      sessionKey = loginName + "@org-" + orgId + "@" + environment;
    }
    return sessionKey;
  }
  
  protected synchronized SignMeApiSession getOrCreateSession(final boolean refreshExisting) throws SignMeException, ErrorCodeException {
    // A cached session is reused only if refreshSession returns true; a false result or a refresh
    // failure falls through to a new login.
    final SignMeApiSession existing = sessionCache.get(getSessionKey());
    try {
      if (null != existing && existing.refreshSession(refreshExisting)) {
        Logger.logVerbose("A sign-me API session exists for org '" + existing.getAccountId() + "' and will be reused.");
        return existing;
      }
    } catch (SignMeException | ErrorCodeException ex) {
      // Refresh errors are logged, not rethrown, so a broken session is replaced instead of
      // failing the call.
      Logger.logError("Cannot refresh existing sign-me API session: " + ex.getMessage());
    }
    
    Logger.logVerbose("Create new Signme Api session for org '" + orgId + "'.");
    // Login errors reach the caller and leave the cache unchanged.
    final SignMeApiSession created = SignMeApiSession.login(
      environment, clientId, clientSecret, 
      loginName, apiKey, apiSecret, orgId);
    // Replaces any earlier entry under the same key.
    sessionCache.put(getSessionKey(), created);
    return created;
  }
  
  /**
   * Registers the person set with {@link #setPerson(SignMePersonData)} under the given user name.
   * If a person with this user name already exists, its signer status is checked and
   * an identity verification process is started if needed.
   * 
   * @param userName
   * @param token
   * @throws SignMeException
   * @throws ErrorCodeException
   */
  public IdentityVerificationProcess startRegistration(final String userName, 
      final String token, final SigProcessNames processNames, Connection con) throws ErrorCodeException, SignMeException  {
    final SignMeApiSession api = getOrCreateSession( /* refreshExisting = */ true);
    // The user name is checked first so that an existing identity is resumed rather than
    // registered again.
    final IdentityDetails existingPerson = api.getIdentity(userName, /* signerId = */ null);
    if (null != existingPerson) {
      Logger.logInfo("Found existing person/identity " + existingPerson + ". Check identity state.");
      return resumeOrStartVerification(api, userName, processNames, con);
    }
    
    final SignMePersonData person = getPerson();
    // A null or all-null person gives nothing to register and ends in the ErrorCodeException
    // below.
    if (null != person && !person.isEmpty()) {
      Logger.logInfo("Will register person with '" + userName + "' and with values: " + SignMeApiSession.maskSecrets(person.toValueMap()));
      final IdentityVerificationProcess verificationProcess = api.createIdentityVerificationForPerson(identityVerificationType, userName, token, person, processNames, con);
      Logger.logInfo("Created identity verification process '" + verificationProcess.getProcessId() + "'.");
      Logger.logInfo("Sign-me user name '" + userName + "'.");
      // The result can be null when the new process carries no signer status yet.
      if (null != verificationProcess.getResult()) {
        Logger.logInfo("Signer identity id '" + verificationProcess.getResult().getSignerIdentityId() + "'.");
      } else {
        Logger.logInfo("No signer identity id in identity verification process.");
      }
      return verificationProcess;
    }
    
    throw new ErrorCodeException("The person cannot be registered due to missing values.");
  }
  
  public IdentityVerificationProcess startVerification(String userName, SigProcessNames processNames, Connection con) throws ErrorCodeException, SignMeException {
    return startVerificationProcess(getOrCreateSession( /* refreshExisting = */ true), userName, processNames, con);
  }
  
  private final IdentityVerificationProcess startVerificationProcess(SignMeApiSession api, String userName, SigProcessNames processNames, Connection con) throws ErrorCodeException, SignMeException {
    // The default is written to the field, so later calls on this instance use it too.
    if (StringUtils.isNullOrEmpty(identityVerificationType)) {
      Logger.logInfo("Did not find identity verification type in properties. Use default FT_E_ID");
      identityVerificationType = "FT_E_ID";
    }
    Logger.logInfo("Create identity verification process for user '" + userName + "' with identity verification type '" + identityVerificationType);
    IdentityVerificationProcess ivp = api.createReidentificationProcess(identityVerificationType, userName, processNames, con);
    Logger.logInfo("Identity verification process '" + ivp.getProcessId() + "' valid until " + ivp.getUsableEndTimestamp());
    Logger.logInfo("Identity verification process: " + ivp.toMap());
    // When the service returned neither an external key nor a link for the user to follow, the
    // process is read once more to get its current state.
    if (null == ivp.getExternalProcessKey() && null == ivp.getExternalProcessLink()) {
      ivp = checkVerificationProcess(api, userName, ivp.getProcessId());
    }
    return ivp;
  }

  /**
   * Registers the person set with {@link #setPerson(SignMePersonData)} and starts an
   * identity verification process for a shadow account.
   * 
   * @return The created verification process with
   * <ul>
   * <li>{@link IdentityVerificationProcess#getIdentityId()}  The ID of the identity in the signing service.</li>
   * <li>{@link IdentityVerificationProcess#getProcessId()}   The ID of the verification process in the signing service.</li>
   * </ul>
   * @throws ErrorCodeException
   * @throws SignMeException
   */
  public IdentityVerificationProcess startShadowVerification(SigProcessNames processNames, Connection con) throws ErrorCodeException, SignMeException {
    final SignMeApiSession api = getOrCreateSession( /* refreshExisting = */ true);
    // Unlike startRegistration, no existing identity is looked up; a new shadow account
    // verification is created whenever the person has values.
    final SignMePersonData person = getPerson();
    if (null != person && !person.isEmpty()) {
      Logger.logInfo("Will register person and start identity verification process for shadow account and with values: " + SignMeApiSession.maskSecrets(person.toValueMap()));
      final IdentityVerificationProcess verificationProcess = api.createShadowAccountVerification(identityVerificationType, person, processNames, con);
      Logger.logInfo("Created identity verification process '" + verificationProcess.getProcessId() + "'.");
      Logger.logInfo("Sign-me identity id '" + verificationProcess.getIdentityId() + "'.");
      if (null != verificationProcess.getResult()) {
        Logger.logInfo("Signer identity id '" + verificationProcess.getResult().getSignerIdentityId() + "'.");
      } else {
        Logger.logInfo("No signer identity id in identity verification process.");
      }
      return verificationProcess;
    }
      
    throw new ErrorCodeException("The person cannot be registered due to missing values.");
  }
  
  
  public IdentityVerificationProcess startSignerVerification(final String signerIdentityId, final SigProcessNames processNames, Connection con) throws ErrorCodeException, SignMeException {
    final SignMeApiSession api = getOrCreateSession(/* refreshExisting */ true);
    return startSignerVerificationProcess(api, signerIdentityId, processNames, con);
  }
  
  private final IdentityVerificationProcess startSignerVerificationProcess(final SignMeApiSession api, final String signerIdentityId, final SigProcessNames processNames, Connection con) throws ErrorCodeException, SignMeException {
    // Same default as in startVerificationProcess, stored in the same field.
    if (StringUtils.isNullOrEmpty(identityVerificationType)) {
      Logger.logInfo("Did not find identity verification type in properties. Use default FT_E_ID");
      identityVerificationType = "FT_E_ID";
    }
    Logger.logInfo("Create identity verification process for signer idenity id '" + signerIdentityId + "' with identity verification type '" + identityVerificationType);
    // The signer identity id takes the place of the user name here and is passed on to
    // checkVerificationProcess, where it only reaches the log.
    IdentityVerificationProcess ivp = api.createShadowReidentificationProcess(identityVerificationType, signerIdentityId, processNames, con);
    Logger.logInfo("Identity verification process '" + ivp.getProcessId() + "' valid until " + ivp.getUsableEndTimestamp());
    Logger.logInfo("Identity verification process: " + ivp.toMap());
    if (null == ivp.getExternalProcessKey() && null == ivp.getExternalProcessLink()) {
      ivp = checkVerificationProcess(api, signerIdentityId, ivp.getProcessId());
    }
    return ivp;
  }
  
  /**
   * Returns the person details (if any) for the specified <code>userName</code>.
   */
  public IdentityDetails findPersonByName(final String userName) {
    return lookupPerson(userName, /* signerIdentityId = */ null);
  }
  
  /**
   * Returns the person details (if any) for the specified <code>signerIdentityId</code>.
   */
  public IdentityDetails findPersonByIdentityId(final String signerIdentityId) {
    return lookupPerson(/* user name =*/ null, signerIdentityId);
  }
  
  private final IdentityDetails lookupPerson(final String userName, final String signerIdentityId) {
    try {
      // Any failure, including a failed login, is logged and gives null, so null means either not
      // found or an error.
      final SignMeApiSession api = getOrCreateSession(/* refresh = */ true);
      return api.getIdentity(userName, signerIdentityId);
    } catch (final Exception ex) {
      Logger.logExceptionWithText(ex, "Could not get person");
    }
    return null;
  }
  
  public SignerStatus getSignerStatusByName(String userName) {
    SignerStatus status = null;
    try {
      final SignMeApiSession api = getOrCreateSession(/* refresh = */ true);
      // Errors from the session or the lookup are logged and leave status null.
      status = fetchSignerStatusByName(api, userName);
    } catch (final Exception ex) {
      Logger.logExceptionWithText(ex, "Could not get signer status");
    }
    return status;
  }
  
  private static SignerStatus fetchSignerStatusByName(final SignMeApiSession api, String userName) throws ErrorCodeException, SignMeException {
    return api.getSignerStatus(userName, /* signerIdentityId = */ null, null);
  }
  
  public SignerStatus getSignerStatusById(final String signerIdentityId) {
    SignerStatus status = null;
    try {
      final SignMeApiSession api = getOrCreateSession(/* refresh = */ true);
      status = fetchSignerStatusById(api, signerIdentityId);
    } catch (final SignMeException ex) {
      if ("E001.000.04/040004".equals(ex.getErrorCode())) {
      }
      Logger.logExceptionWithText(ex, "Could not get signer status with signer identity id");
    } catch (final Exception ex) {
      Logger.logExceptionWithText(ex, "Could not get signer status with signer identity id");
    }
    return status;
  }
  
  private static SignerStatus fetchSignerStatusById(final SignMeApiSession api, final String signerIdentityId) throws ErrorCodeException, SignMeException {
    return api.getSignerStatus(/* userName = */ null, signerIdentityId, null);
  }
  
  private final IdentityVerificationProcess resumeOrStartVerification(SignMeApiSession api, String userName, SigProcessNames processNames, Connection con) throws ErrorCodeException, SignMeException {
    // Errors here reach the caller, unlike in getSignerStatusByName, so registration fails when
    // the status cannot be read.
    SignerStatus signerStatus = fetchSignerStatusByName(api, userName);
    if (null == signerStatus) {
      Logger.logInfo("Got no signerstatus for user name '" + userName + "'. Start new identity verification process.");
    } else {
      Logger.logInfo("Got signerstatus for user name '" + userName + "': " + signerStatus.toMap());
    }
    
    // An existing signer who needs no new identification and token gets a bare process holding
    // only the status, with no process id; e.g. existing and not needing returns here, while
    // existing and needing starts a new process.
    if (null != signerStatus && signerStatus.isSignerExisting() && !signerStatus.isSignerNeedsIdentificationAndTokenCreation()) {
      final IdentityVerificationProcess vp = new IdentityVerificationProcess();
      vp.setResult(signerStatus);
      return vp;
    }
    
    if (null != signerStatus) {
      Logger.logInfo("Got signerstatus for user name '" + userName + "' but isSignerExisting is " + signerStatus.isSignerExisting() + 
          " and isSignerNeedsIdentificationAndTokenCreation is " + signerStatus.isSignerNeedsIdentificationAndTokenCreation() + ". Start new identity verification process.");
    }
    // Reached for a null status, a signer who does not exist, or one who needs identification and
    // token creation.
    return startVerificationProcess(api, userName, processNames, con);
  }
  
  /**
   * Fetches the current state of an identity verification process.
   * 
   * @param userName   Key that identifies the signer.
   * @param processId  The verification identity process Id used to track the verification.
   * @throws ErrorCodeException
   * @throws SignMeException
   */
  public IdentityVerificationProcess checkVerification(String userName, String processId) throws ErrorCodeException, SignMeException {
    return checkVerificationProcess(getOrCreateSession( /* refreshExisting = */ true), userName, processId);
  }
  
  private final IdentityVerificationProcess checkVerificationProcess(SignMeApiSession api, String userName, String processId) throws ErrorCodeException, SignMeException {
    Logger.logInfo("Check identity verification process for '" + userName + "' and identity verification process id '" + processId + ".");
    // Uses the current identityVerificationType, which may be the default set earlier; the user
    // name only goes to the log.
    final IdentityVerificationProcess ret = api.getIdentityVerificationProcess(processId, identityVerificationType);
    IdentityVerificationState state = ret.getState();
    Logger.logInfo("VerificationProcess " + ret.getProcessId() + " reached state: " + state);
    return ret;
  }


  /**
   * Cancels the identity verification process.
   * 
   * @param processId  Identity verification process id.
   * @return Always <code>null</code>.
   * @throws ErrorCodeException
   * @throws SignMeException
   */
  public IdentityVerificationProcess removePerson(String processId) throws ErrorCodeException, SignMeException {
    // The cancelled process is not returned, so callers always get null.
    getOrCreateSession( /* refreshExisting = */ true).cancelIdentityVerificationProcess(processId);
    return null;
  }
  
  /**
   * Accepts either the enum value or its stored text; null becomes the text "null" and so never
   * matches.
   */
  public static boolean isLawfullyVerifiedValue(Object verificationProcessState) {
    if (verificationProcessState instanceof IdentityVerificationState) {
      return isLawfullyVerified((IdentityVerificationState) verificationProcessState);
    } else {
      // Otherwise the state is compared by its string value.
      return String.valueOf(verificationProcessState).equals(IdentityVerificationState.LAWFULLY_VERIFIED_HIGH.getName());
    }
  }
  
  public static boolean isLawfullyVerified(IdentityVerificationState state) {
    // Only the HIGH level counts; every other state, including null, gives false.
    return state == IdentityVerificationState.LAWFULLY_VERIFIED_HIGH;
  }
}
