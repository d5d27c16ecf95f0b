package seltato;

import java.net.InetAddress;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import welroren.mobile.bo.GrpLoginMethod;
import welroren.mobile.bo.SecSignID;
import welroren.mobile.bo.SecSignIDUse;
import welroren.user.bo.IdProfile;
import welroren.user.bo.UserConfig;
import welroren.user.bo.UserGroup;
import welroren.user.bo.UserIdLgnType;
import welroren.user.bo.UserIdTrustedId;

/**
 * A login session that moves through the SessionState steps. setUp must run before the step
 * methods, which read the method sets it fills.
 */
public class AuthSession extends BaseRequest {

    public enum SessionState {
        LOGIN,
        ONBOARDING,
        AUTH_METHOD,
        LOGIN_SUCCESSFUL
    }
    /**
     * ONBOARDING is entered through selectLoginMethod or startOnboarding, and finishOnboarding
     * leads back to LOGIN.
     */
    private SessionState state = SessionState.LOGIN;
    /** The TOTP secret (base64) handed out during onboarding, until the first code computed from it is confirmed. */
    private String tempTotpSecret;
    private boolean onboardingPending;
    private boolean passwordRequired;
    private boolean loginSucceeded;
    private boolean sessionReady;
    private boolean trustDvcNeedForLgn;
    private boolean showClearerErrors;
    private boolean alwOnbrdWithtAuth;
    private boolean fakePwLoginActive = true;
    private boolean passwordReset;
    private Long orgId;
    private boolean partiallyAuthenticated;
    private LoginMethod activeLoginMethod, onboardingLoginMethod;
    private Set<LoginMethod> allowedLoginMethods, setupLoginMethods;
    private SecSignID secSignId2;
    protected boolean ldapUser;
    private boolean loginError, ssoPending;
    private String ssoRedirectUrl;
    private String lastForwardUrl;
    private String baseUrl;
    private String redirectTarget;
    /** E-mail address entered during onboarding; used before the profile's address. */
    private String emailAddress;
    private List<String> stepHistory = new LinkedList<>();
    private boolean extendedTimeout;
    private boolean persistent;
    public static final Cookie ADMIN_USER = new Cookie("secsign-server-usr", "123", null, true, false, true);

    public AuthSession(String restContext, String callbackPageId, InetAddress address, String userAgent, Long orgId) {
        super(restContext, callbackPageId, address, userAgent, orgId);
        // This is 15 × 60 = 900 seconds.
        sessionTimeout = 15l * 60l;
    }

    @Override
    public int getType() {
        return 14;
    }

    public LoginMethod getActiveLoginMethod() {
        return activeLoginMethod;
    }

    public void setActiveLoginMethod(LoginMethod activeLoginMethod) {
        this.activeLoginMethod = activeLoginMethod;
    }

    public LoginMethod getOnboardingLoginMethod() {
        return onboardingLoginMethod;
    }

    public Set<LoginMethod> getAllowedLoginMethods() {
        return allowedLoginMethods;
    }

    public Set<LoginMethod> getSetupLoginMethods() {
        return setupLoginMethods;
    }

    public boolean hasActiveLoginMethods() {
        // An unset or empty set counts as having active methods. Otherwise at least one method
        // needs isLoginAllowed().
        if (allowedLoginMethods != null && !allowedLoginMethods.isEmpty()) {
            return allowedLoginMethods.stream().anyMatch(lm -> lm.isLoginAllowed());
        }
        return true;
    }

    public boolean needsOnboarding() {
        // Onboarding is needed when no allowed method has isLoginAllowed(), or when the active one
        // lacks it.
        if (!hasActiveLoginMethods()) {
            return true;
        }
        if (activeLoginMethod != null && !activeLoginMethod.isLoginAllowed()) {
            return true;
        }
        return false;
    }

    public boolean hasActiveLoginMethodWithPassword() {
        return activeLoginMethod != null && activeLoginMethod.isLoginAllowed();
    }

    /**
     * Gets a flag whether the login of this session still needs a password step.
     */
    public boolean isPasswordRequired() {
        return passwordRequired;
    }

    /**
     * Reads the trusted device cookie from the user and queries it from the database.
     * 
     * @param loginName the login name of the user trying to authenticate, not null
     * @param requestWrapper the current request which holds the cookie, not null
     * @param dbSession the DBSession, not null
     * @throws SQLException when a Database access error occurs
     * @throws StatusException when getting the SecSignId of the user failed
     */
    public void loadTrustedDeviceToken(String loginName, SecSignIdWebServer requestWrapper,
            AppContext dbSession, Connection con) throws SQLException, StatusException {
        logger.logVerbose("Login: Loads the trusted device token for the user: " + loginName);
        String trustedDeviceId;
        // An external ID already on the session is used before the cookie.
        if (getExternalId() != null) {
            trustedDeviceId = getExternalId();
        } else {
            trustedDeviceId = requestWrapper.getRequest().getCookieValue("secsign-server-usr");
        }
        if (StringUtils.isEmpty(trustedDeviceId)) {
            logger.logVerbose("Login: No trusted device token was found for the user: " + loginName);
            return;
        }

        UserTrustedIdDao dao = new UserTrustedIdDao(dbSession, requestWrapper.getAuthContext());
        List<UserIdTrustedId> list = dao.findByTrustedId(trustedDeviceId, con);
        // No match, or a token held by several users: the ADMIN_USER cookie is sent and the device
        // stays untrusted.
        if (list.size() != 1) {
            requestWrapper.addHeader(ADMIN_USER);
            logger.logVerbose("Login: Failed to load the trusted device token for the user '"
                    + loginName + "' because there was none found or one is assigned to more than one person!");
            return;
        }
        SecSignID id = loadSecSignId(loginName, getOrgId(), dbSession, con);
        Long trustedDeviceUserId = list.get(0).getUserIdId();
        // A token belonging to another user is ignored without a message. Only a token of this
        // user makes the session partially authenticated.
        if (!id.getUserIdId().equals(trustedDeviceUserId)) {
            return;
        }
        setExternalId(trustedDeviceId);
        partiallyAuthenticated = true;
        logger.logVerbose("Login: Successfully loaded the trusted device token for the user: " + loginName);

    }

    /**
     * Gets the value for the settings 'showClearerErrors', 'trustDvcNeedForLgn', 'alwOnbrdWithtAuth'
     * from the database and sets it accordingly.
     * 
     * @param dbSession the DBSession, not null
     */
    public void loadTrustDeviceSettings(AppContext dbSession, Connection con) {
        try {
            UserConfig config = SecPkiSessionRegistry.getInstance().getUserConfigDao().getUserConfig(getOrgId());
            trustDvcNeedForLgn = config.getTrustDvcNeedForLgn();
            showClearerErrors = config.getShowClearerErrors();
            alwOnbrdWithtAuth = config.getAlwOnbrdWithtAuth();
            fakePwLoginActive = config.getFakePwLoginActive();
        } catch (StatusException | SQLException | ErrorCodeException ex) {
            // On failure only trustDvcNeedForLgn is set, to true, so trusted devices are demanded.
            // The other flags keep their earlier values, and fakePwLoginActive starts as true.
            trustDvcNeedForLgn = true;
            logger.logException(ex, "Login: Failed to load the setting for active trusted devices from the database!");
        }
    }

    /**
     * Binds the session to sId and loads its methods and settings. Returns false when sId is null
     * or no method is set up, otherwise true. Throws when the user's org is neither the default
     * org nor a tenant of it.
     */
    public boolean setUp(SecSignID sId, SecSignIdWebServer requestWrapper, AppContext dbSession, Connection con) throws ErrorCodeException {
        logger.logVerbose("Login: Setting up login session for user " + sId);
        if (sId == null) {
            return false;
        }
        // This is set before any lookup, because getLoginUserName() reads the user name from it.
        secSignId2 = sId;
        Long sessionOrgId = secSignId2.getOrgId();
        if (!BooleanUtils.equalsNullSafe(sessionOrgId, getDefaultOrgId())) {
            logger.logWarning("Login: The org ID of the session is different than the org ID of the SecSign ID user to be logged in: "
                    + secSignId2.getOrgId() + " != " + getDefaultOrgId() + ". Will check if the user is part of a tenant.");
            try {
                // The user is refused for a tenant whose parent is another org, or for an org that
                // is not a tenant at all.
                if ((OrgDao.isTenant(sessionOrgId, con) && !BooleanUtils.equalsNullSafe(getDefaultOrgId(), OrgDao.getParentOrgId(sessionOrgId, con)))
                        || !OrgDao.isTenant(sessionOrgId, con)) {
                    logger.logError("Login: The user '" + secSignId2.getUserName() + "' is neither part of the Org " + getDefaultOrgId()
                            + " nor of any of it's tenants.");
                    throw new ErrorCodeException("This user is not allowed to login!");
                }
            } catch (StatusException ex) {
                throw new ErrorCodeException("Can't check parentorgid for " + sessionOrgId + " because it's not a tenant", ex);
            }
        }
        // From here on getOrgId() returns the user's org instead of the default org.
        orgId = sessionOrgId;
        allowedLoginMethods = loadAllowedLoginMethods(getLoginUserName(), dbSession, con);
        // Resets the flags so that a session set up again starts a clean login.
        onboardingLoginMethod = null;
        onboardingPending = false;
        passwordRequired = false;
        partiallyAuthenticated = false;
        baseUrl = null;
        redirectTarget = null;
        passwordReset = BooleanUtils.isExactlyTrue(sId.getResetPassword());
        // The settings must be read before the trusted-device check, which only runs when they
        // demand trusted devices.
        loadTrustDeviceSettings(dbSession, con);
        if (trustDvcNeedForLgn) {
            try {
                loadTrustedDeviceToken(getLoginUserName(), requestWrapper, dbSession, con);
            } catch (SQLException | StatusException ex) {
                // A failed check is only logged. The session stays not partially authenticated and
                // the login goes on.
                logger.logException(ex, "Login: Failed to validate the trusted device id cookie for the user: " + getLoginUserName());
            }
        }
        Long loginMethodId = null;
        try {
            loginMethodId = loadActiveLoginMethodId(dbSession, con);
            // This needs allowedLoginMethods loaded first, because set-up methods are filtered
            // against it.
            setupLoginMethods = loadSetupLoginMethods(dbSession, con);
        } catch (SQLException | StatusException ex) {
            logger.logException(ex, "Login: Failed to get the active login method and setup login methods for the user: " + getLoginUserName());
        }

        // With no group-based method, one method is derived and the user is added to that login
        // type's groups. LDAP users and users whose latest use has type id 28 get PASSWORD.
        // Everyone else gets the profile's login type, or PASSWORD when they have no device.
        if (allowedLoginMethods.isEmpty()) {
            logger.logWarning("Login: Failed to initialize a proper login session. No allowed login methods found for the user '"
                    + getLoginUserName() + "' ! Use the old logintype to assign the user to the according user groups.");
            LoginMethod lm = null;
            try {
                IdProfile profile = new IdProfileDao(dbSession, null).getBySecSignId(sId, con);
                LdapDirService eldm = new LdapDirService(dbSession, null);
                List<LdapConnector> listofconnectors = eldm.getConnectorsForUseCase(3, getOrgId(), con);
                boolean usersexists = false;
                Long id = profile.getExtLdapDirId();
                // The connectors are searched only when the profile has no directory id or the
                // session is not marked as LDAP. The search stops at the first connector that
                // knows the user.
                if (id == null || !ldapUser) {
                    if (listofconnectors != null && !listofconnectors.isEmpty()) {
                        logger.logVerbose("Login: The user '" + getLoginUserName() + "' will be looked up in all active LDAPs.");
                        for (LdapConnector connector : listofconnectors) {
                            usersexists = connector.userExists(sId.getUserName());
                            if (usersexists) {
                                break;
                            }
                        }
                    }
                }

                if (id == null && !usersexists && !ldapUser) {
                    logger.logVerbose("Login: The user '" + getLoginUserName() + "' was not found to be an LDAP user. Will check past login history.");
                    SecSignIDUse use = new SecSignIdUseBl(dbSession, null).findLatestUse(sId.getId(), (String) null, con);
                    if (use != null && use.getSecSignIdUseTypeId() != null && use.getSecSignIdUseTypeId().intValue() == 28) {
                        logger.logVerbose("Login: The user '" + getLoginUserName() + "' last logged in using a password so this will be set as the login method.");
                        lm = LoginMethod.PASSWORD;
                    } else {
                        // Attempt to figure out the default loginType from the sId object.
                        lm = LoginMethod.fromCode(sId.getLoginTypeId());

                        logger.logVerbose("Login: The user '" + getLoginUserName() + "' login type from profile is: " + lm);
                        // Re-check, if the user should actually have a password method
                        if (lm != LoginMethod.PASSWORD) {
                            logger.logVerbose("Login: The set login type from the profile is not password for the user '"
                                    + getLoginUserName() + "'. Making sure that they have a device setup that allows for a SecSignId app login.");
                            boolean hasDevice = dbSession.getDeviceDao().hasDevice(sId, con);

                            if (!hasDevice) {
                                logger.logVerbose("Login: No device was found for the user '"
                                        + getLoginUserName() + "'. Will default them to login using a password.");
                                lm = LoginMethod.PASSWORD;
                            }
                        }
                    }
                } else {
                    logger.logVerbose("Login: The user '" + getLoginUserName() + "' was found to be an LDAP user and will be set to login using password.");
                    lm = LoginMethod.PASSWORD;
                }
                assignLoginTypeGroups(lm.getCode(), sId, dbSession, con);
            } catch (StatusException | SQLException e) {
                logger.logException(e, "Login: Failed to add the SecSignID '" + getLoginUserName() + "' to the user groups for the LoginType '" + (lm != null ? lm.getLoginTypeName() : "null") + "(" + lm + ")'");
            }
            // Afterwards both sets hold just the derived method, so the single-method rule below
            // makes it active.
            allowedLoginMethods = new HashSet<>();
            allowedLoginMethods.add(lm);
            setupLoginMethods = new HashSet<>();
            setupLoginMethods.add(lm);
        }
        // A stored method the user is no longer allowed to use is dropped.
        activeLoginMethod = LoginMethod.fromLongCode(loginMethodId);
        if (!allowedLoginMethods.contains(activeLoginMethod)) {
            logger.logVerbose("Login: No active login method found for the user :" + getLoginUserName());
            activeLoginMethod = null;
        }
        // Set-up methods are a subset of the allowed ones, so one of each means the same method.
        // It becomes active even over a stored choice.
        if (allowedLoginMethods.size() == 1 && setupLoginMethods.size() == 1) {
            logger.logVerbose("Login: One active login method and one set up login method were found for the user '"
                    + getLoginUserName() + "' will set that login method as the active method.");
            activeLoginMethod = allowedLoginMethods.stream().findFirst().get();
        }
        // A method whose isOnboardingAllowed() is true starts with a password step.
        if (activeLoginMethod != null && activeLoginMethod.isOnboardingAllowed()) {
            logger.logVerbose("Login: The active login method requires a password login.");
            passwordRequired = true;
        }

        // The session is ready even when false is returned. False only tells the caller that no
        // method is set up, which the log accepts for password-only LDAP users.
        sessionReady = true;
        if (setupLoginMethods.isEmpty()) {
            logger.logVerbose("Login: No set up login methods found in the SecSign-ID-Server for the user '" + getLoginUserName()
                    + "'. If this user comes from an LDAP server and shall use a password-only login, then this is ok.");
            return false;
        }
        return true;
    }

    // Assignes the matching groups to the SecSignID.
    private final void assignLoginTypeGroups(int lm, SecSignID sId, AppContext dbSession, Connection con) throws StatusException, SQLException{
        Long orgid = getOrgId();
        List<String> list = new LinkedList<String>();

        for (UserGroup group : UserGroupLookup.getUserGroupsForLoginType(orgid, con, Long.valueOf(lm))) {
            list.add(group.getName());
        }
        if (!list.isEmpty()) {
            Long userid = sId.getUserIdId();

            // The login-type groups are appended to the user's current groups. For example, 2
            // current groups and 3 login-type groups give an array of 5. A failed role update is
            // only logged, while lookup errors propagate.
            String[] groups = new UserGroupDao2(dbSession, null).getGroupNames(userid, orgid, false, con);
            int currentGroupsLength = groups.length;
            String[] newGroups = Arrays.copyOf(groups, groups.length + list.size());
            for (int i = 0; i < list.size(); i++) {
                String groupName = list.get(i);
                newGroups[currentGroupsLength + i] = groupName;
            }
            SecSignIdMemberRequest request = new SecSignIdMemberRequest();
            request.setUserIdId(userid.longValue());
            request.setUserGroupNames(newGroups);
            request.setOrgId(orgid);
            UserRoleDao2 rDao = new UserRoleDao2(dbSession, null);
            try {
                rDao.updateUserRoles(con, request);
            } catch (Exception ex) {
                logger.logException(ex, "Login: Failed to assign the SecSign ID to the usergroups to replace the deprecated login types!");
            }
        }
    }

    public SecSignID getLoginSecSignId() {
        return secSignId2;
    }

    /** True while no SecSign ID belongs to this session. */
    public boolean isAnonymous() {
        return secSignId2 == null;
    }

    /**
     * Sets the active authentication method and switches to onboarding or base login
     * depending on the the availability of the selected auth method.
     * 
     * @param newMethod the new auth method, not null
     * @return flag indicating whether the new method is allowed
     */
    public boolean selectLoginMethod(LoginMethod newMethod) {
        boolean found = allowedLoginMethods.contains(newMethod);
        boolean setup = setupLoginMethods.contains(newMethod);
        logger.logVerbose("Login: Attempt to set loginMethod " + newMethod.toString() + " (" + newMethod.getLoginTypeDescription() + ") for user:" + getLoginUserName());

        // A method that is not allowed returns false and changes nothing.
        if (found) {
            logger.logFine("Login: New loginMethod is allowed.");
            if (setup) {
                logger.logVerbose("Login: New loginMethod is setup.");
                state = SessionState.LOGIN;
                activeLoginMethod = newMethod;
                this.passwordRequired = shouldRequirePassword();
                this.onboardingPending = false;
                this.stepHistory.add("(new login method selected -> " + newMethod + ")");
            } else {
                logger.logVerbose("Login: New loginMethod is not setup.");
                // activeLoginMethod is kept so that it can confirm the identity. Confirmation is
                // pending unless alwOnbrdWithtAuth is set.
                state = SessionState.ONBOARDING;
                onboardingLoginMethod = newMethod;
                onboardingPending = !alwOnbrdWithtAuth;
                stepHistory.add("(new login method selected -> " + newMethod + " and needs to be onboarded)");
            }
            return true;
        }
        logger.logVerbose("Login: New loginMethod is not allowed.");
        return false;
    }

    /**
     * Checks whether the current step requires a password authorization.
     * 
     * @return true if password authorization is required, else false
     */
    private final boolean shouldRequirePassword() {
        // LDAP users never get a password step here. With onboarding pending, the password is
        // needed until partial authentication. Otherwise it depends on the active method, which
        // must not be null.
        if (ldapUser) {
            return false;
        }
        if (onboardingPending) {
            if (!partiallyAuthenticated) {
                return true;
            }
        } else {
            return activeLoginMethod.isLoginAllowed();
        }
        return false;
    }

    /**
     * Sets the currently active auth method if available, regardless of the currently active method.
     * 
     * @param methodId the id of the authentication method to be set
     * @return true when the method was set, false otherwise
     */
    public boolean setAuthMethod(Integer methodId) {
        LoginMethod loginMethod = LoginMethod.fromCode(methodId);
        // Only set-up methods are accepted. passwordRequired can be set here but is never cleared.
        boolean setup = setupLoginMethods.contains(loginMethod);
        logger.logVerbose("Login: Attempt to set authMethod for user:" + getLoginUserName());

        if (setup) {
            logger.logFine("Login: New authMethod is setup.");
            activeLoginMethod = loginMethod;
            if (activeLoginMethod.isOnboardingAllowed()) {
                passwordRequired = true;
            }
            return true;
        }
        logger.logFine("Login: new authMethod is not setup.");
        return false;
    }

    private final Set<LoginMethod> loadAllowedLoginMethods(String loginName, AppContext dbSession, Connection con) {
        logger.logVerbose("Login: Looking up the allowed login methods for: " + loginName);

        Set<LoginMethod> allowedList = new HashSet<LoginMethod>();
        // A null login name or a failed lookup gives an empty set, which makes setUp derive a
        // method.
        if (loginName != null) {
            try {
                final List<GrpLoginMethod> grpLoginMethods = UserGroupLookup.getLoginMethods("DASHBOARD", loginName, getClientAddress(), this, getDefaultOrgId(), con);
                grpLoginMethods.forEach(method -> allowedList.add(LoginMethod.fromLongCode(method.getLoginMethodId())));
            } catch (StatusException | SQLException ex) {
                logger.logException(ex, "Login: Failed to get login methods for the user '" + loginName + "'");
            }
        }
        return allowedList;
    }

    private final Set<LoginMethod> loadSetupLoginMethods(AppContext dbSession, Connection con)
            throws ErrorCodeException, SQLException, StatusException {
        logger.logVerbose("Login: Looking up the set up login methods for: " + getLoginUserName());

        // This local variable shadows the field and leaves it unchanged.
        SecSignID secSignId2 = loadSecSignId(getLoginUserName(), getOrgId(), dbSession, con);
        Set<?> ids = dbSession.getDeviceDao().getSetupMethods(secSignId2, ldapUser, con);
        Set<LoginMethod> result = new HashSet<>();
        // The result is the allowed methods whose code the device data lists. For example, allowed
        // {A, B} with only A's code listed gives {A}.
        for (LoginMethod lm : allowedLoginMethods) {
            if (ids.contains(lm.getCode())) {
                result.add(lm);
            }
        }
        return result;
    }

    public Map<String, Object> loginWithSso(String ipAddress, SecSignIdWebServer requestWrapper, Connection con) throws ErrorCodeException {
        // isSsoAllowed() always returns true, so this always forwards. It clears the marker and
        // cookie like completeAuthentication, but makes none of its database updates.
        if (isSsoAllowed()) {
            logger.logVerbose("Login: The settings allow for SSO and as there is already a logged in session in this browser, the user will be forwarded as logged in.");
            logoutSessionMarker();
            requestWrapper.addHeader(AuthSession.createOnboardingCookie());
            return updateStepSigners(ipAddress, con);
        }
        throw new ErrorCodeException("Login: The session attempted to skip the login even though it's not allowed!");
    }

    /**
     * Processes the current login step together with the step to that is set to be next.
     * The method also handles forwarding to the default url.
     * 
     * @param currentState the new state after the client response
     * @param currentMethod the new login method after the client response
     * @param ipAddress the target to forward to once logged in, may be null
     * @param dbSession the AppContext
     * @return a Map containing the forwarding header to make the client forward to the next step
     * @throws ErrorCodeException when any error occurs that should not allow the login to continue
     */
    public Map<String, Object> runSteps(SessionState currentState, LoginMethod currentMethod, String ipAddress, SecSignIdWebServer requestWrapper,
            AppContext dbSession, Connection con) throws ErrorCodeException {
        // An active server session in this browser skips all remaining steps.
        if (requestWrapper != null) {
            AbstractServerSession wrapper = requestWrapper.getCurrentServerSession();
            if (wrapper != null && wrapper.isActive() && isSsoAllowed()) {
                return loginWithSso(ipAddress, requestWrapper, con);
            }
        }
        if (secSignId2 != null) {
            // The user is reloaded on every step so that later checks see current data.
            secSignId2 = SecPkiSessionRegistry.getInstance().getSecSignIdService().findSecSignIdByName(secSignId2.getUserName(), secSignId2.getOrgId(), false, false);
        }
        logger.logVerbose("Login: Determine the next step for the login for: " + getLoginUserName());
        // After a login error, only the password page is served.
        if (loginError) {
            logger.logWarning("Login: A login error occured for the user '" + getLoginUserName()
                    + "', they will now be forwarded to the Fake-PW login page. This should only happen"
                    + " when the Fake-PW login is active. Most common fault is a non-existing or locked user.");
            return forwardTo("rest/login/v1/Password");
        }
        // The flags must reflect the step just taken before the next step is chosen.
        updateStateFlags(currentState, currentMethod);

        SessionStep ss = determineNextStep(currentState, currentMethod);
        logger.logVerbose("Login: The next step for the user '" + getLoginUserName() + "' is: " + ss);
        if (ss == null && activeLoginMethod != null) {
            dumpSession();
            // The error code is the key from buildStateKey, so the session state can be read from
            // the user's report.
            throw new ErrorCodeException("Something went wrong. Please try again. If this error keeps showing up, provide your Admin with this error code: '"
                    + buildStateKey(currentState, currentMethod) + "'", 500);
        }
        // The directory already checked the password. The step is treated as a finished
        // LOGIN/PASSWORD and the next step is chosen again.
        if (ldapUser && ss != null && ss.state == SessionState.LOGIN && ss.method == LoginMethod.PASSWORD) {
            addStep("Skipping the password login step as this is an LDAP login");
            logger.logVerbose("Login: The next step would be a password login for a two step login of password + another method. "
                    + "But as this is an LDAP login after the password was already entered, another password login is not needed. "
                    + "Will skip to the 2nd step.");
            return runSteps(SessionState.LOGIN, LoginMethod.PASSWORD, ipAddress, requestWrapper, dbSession, con);
        }
        // With no active method, the user either confirms the identity for onboarding or picks a
        // method.
        if (activeLoginMethod == null) {
            if (onboardingPending) {
                return forwardToSetup();
            }
            return forwardToLoginMethod();
        }
        if (ss != null && ss.state == SessionState.LOGIN_SUCCESSFUL) {
            return completeAuthentication(ipAddress, requestWrapper, dbSession, con);
        }
        // Without a trusted device, and for a method whose isLoginAllowed() is false,
        // MAIL_OTP_WITH_PW takes this step's place. determineNextStep goes back to the active
        // method afterwards.
        if (!partiallyAuthenticated && trustDvcNeedForLgn && !activeLoginMethod.isLoginAllowed()) {
            logger.logVerbose("Login: The server settings require a user to be trusted and they are not on a trusted device, yet. "
                    + "The login is without a two step login of password + another factor. So we will replace the password login "
                    + "by a MailOtp. After which the normal login will resume.");
            ss = new SessionStep(SessionState.LOGIN, LoginMethod.MAIL_OTP_WITH_PW);
        }
        return forwardTo(buildStepUrl(ss));
    }

    /**
     * Triggers the forwarding to a login method for cases where the active login method is not known.
     * 
     * @return a Map containing the forwarding instructions
     */
    private final Map<String, Object> forwardToLoginMethod() {
        logger.logVerbose("Login: Determining which login method the user will be forwarded to as they don't have an active login method, yet.");

        String forwardTarget;
        // A single allowed and set-up method becomes active. It starts with PASSWORD when
        // isOnboardingAllowed() is true.
        if (allowedLoginMethods.size() == 1 && setupLoginMethods.size() == 1) {
            activeLoginMethod = allowedLoginMethods.stream().findFirst().get();
            logger.logVerbose("Login: There is only one allowed login method for the user '" + getLoginUserName()
                    + "' so it will be considered being the active login method.");
            SessionStep step;
            if (activeLoginMethod.isOnboardingAllowed()) {
                step = new SessionStep(SessionState.LOGIN, LoginMethod.PASSWORD);
            } else {
                step = new SessionStep(SessionState.LOGIN, activeLoginMethod);
            }
            forwardTarget = buildStepUrl(step);
        } else if (!partiallyAuthenticated && trustDvcNeedForLgn) {
            logger.logVerbose("Login: the user '" + getLoginUserName()
                    + "' isn't partially authenticated yet and thus is not allowed to view the available methods");
            SessionStep step;
            if (setupLoginMethods.stream().anyMatch(LoginMethod::isOnboardingAllowed)) {
                step = new SessionStep(SessionState.LOGIN, LoginMethod.PASSWORD);
            } else {
                step = new SessionStep(SessionState.LOGIN, LoginMethod.MAIL_OTP_WITH_PW);
            }
            forwardTarget = buildStepUrl(step);
        } else {
            forwardTarget = AuthMethodHandler.authMethodPath;
        }

        logger.logVerbose("Login: The user will be forwarded to '" + forwardTarget + "' for their login.");
        return forwardTo(forwardTarget);
    }

    /**
     * Triggers the forwarding to setup of a new login method.
     * 
     * @return a Map containing the forwarding instructions
     */
    private final Map<String, Object> forwardToSetup() {
        SessionStep nextStep;
        logger.logVerbose("Login: No active login method found for the user '" + getLoginUserName()
                + "' but one is needed for the selected auth method");
        if (setupLoginMethods.size() > 1) {
            String nextStepUrl = AuthMethodHandler.authMethodPath + "/Setup";
            logger.logVerbose("Login: Provide auth method selection filtered by set up methods for the user " + getLoginUserName());
            return forwardTo(nextStepUrl);
        }
        // A single set-up method becomes active and confirms the identity.
        if (setupLoginMethods.size() == 1) {
            logger.logVerbose("Login: Only one setup method was found for the user: " + getLoginUserName());
            activeLoginMethod = setupLoginMethods.stream().findFirst().get();
            if (shouldRequirePassword()) {
                passwordRequired = true;
                nextStep = new SessionStep(SessionState.LOGIN, LoginMethod.PASSWORD);
            } else if (!partiallyAuthenticated && trustDvcNeedForLgn) {
                logger.logVerbose("Login: The user '" + getLoginUserName() + "' is not partially logged in -> needs to enter a mail otp first.");
                nextStep = new SessionStep(SessionState.LOGIN, LoginMethod.MAIL_OTP_WITH_PW);
            } else {
                nextStep = new SessionStep(SessionState.LOGIN, activeLoginMethod);
            }
            final String url = buildStepUrl(nextStep);
            return forwardTo(url);
        }
        logger.logError("Login: Failed to find a loginmethod for '" + getLoginUserName() + "' to confirm it's identity to onboard a new loginmethod");
        // With nothing set up to confirm the identity, loginError limits the session to the
        // password step.
        loginError = true;
        addStep("User needs to confirm their identity before setting up a new login method but no login method is setup.");
        return forwardTo("rest/login/v1/Password");

    }

    public Map<String, Object> loginTenantUser(String ipAddress, SecSignIdWebServer requestWrapper,
            AppContext dbSession, Connection con) throws ErrorCodeException {
        // This is the second leg of the tenant redirect and accepts only a complete login of the
        // request's org.
        if (!requestWrapper.getOrgId().equals(getOrgId()) || !isLoginComplete()) {
            throw new ErrorCodeException("Login: This is not a valid tenant login!", 400);
        }
        return completeAuthentication(ipAddress, requestWrapper, dbSession, con);
    }
    

    /**
     * Finishes the login session and builds the response to give the browser information to forward this user
     * to their requested service.
     * 
     * @param ipAddress the target to forward to once logged in, may be null
     * @param dbSession the AppContext
     * @return a Map containing the forwarding information
     * @throws ErrorCodeException when any error occurs that should not allow the login to continue
     */
    protected Map<String, Object> completeAuthentication(String ipAddress, SecSignIdWebServer requestWrapper,
            AppContext dbSession, Connection con) throws ErrorCodeException {
        // Tenant users finish on the tenant's base URL. The session ID goes URL-encoded into the
        // query, and the login ends through loginTenantUser.
        if (!requestWrapper.getOrgId().equals(getOrgId())) {
            logger.logVerbose("Login: The user is of a tenant of the parent org. Will redirect to the tenant org and then finish the login.");
            final String baseUrl = OrgConfigDao.getBaseUrl(getOrgId());
            return forwardTo("/rest/login/v1/DashboardLogin?tenantredirect&id=" + StringUtils.urlEncode(getSessionId()), baseUrl);
        }
        logger.logVerbose("Login: Successfully logged in the user: " + getLoginUserName());

        logoutSessionMarker();

        requestWrapper.addHeader(AuthSession.createOnboardingCookie());

        // A token is created only when none was loaded and the settings demand trusted devices.
        if (getExternalId() == null && trustDvcNeedForLgn) {
            generateTrustedDeviceToken(dbSession, con);
        }
        // Failures of the following database updates are logged and do not stop the login.
        try {
            saveActiveLoginMethod(Long.valueOf(activeLoginMethod.getCode()), dbSession, con);
            logger.logVerbose("Login: Successfully set '" + activeLoginMethod.getLoginTypeName() + "' as the active login method for the user: " + getLoginUserName());
        } catch (DatabaseException2 | StatusException | SQLException | BoException ex) {
            logger.logException(ex, "Login: Failed to save the active Login method " + activeLoginMethod.toString() + " (" + activeLoginMethod.getLoginTypeDescription()
                    + ") for user '" + getLoginUserName() + "' to the database!");
        }
        try {
            resetPinErrorCount(secSignId2, con);
        } catch (ErrorCodeException ex) {
            logger.logException(ex, "Failed to reset the users '" + secSignId2.getUserName() + "' pin error counter.");
        }

        Integer resourceId = activeLoginMethod.getResourceId();
        if (resourceId != null) {
            try {
                logSecSignIdUse(requestWrapper.getRequest().getUserAgent(), resourceId, getClientAddress(), dbSession, con);
            } catch (ErrorCodeException ex) {
                logger.logException(ex, "Login: An error occured when trying to log the secSignIDUse for the user '" + secSignId2.getUserName()
                        + "'. No useType was found for the currently active login method: " + activeLoginMethod);
            }
        } else {
            logger.logError("Login: An error occured when trying to log the secSignIDUse for the user '" + secSignId2.getUserName()
                    + "'. No useType was found for the currently active login method: " + activeLoginMethod);
        }
        // Extended timeout
        if (this.isExtendedTimeout()) {
            // With an extended timeout no server session is opened, and the user goes to the SSO
            // redirect URL.
            return forwardTo(getSsoRedirectUrl());
        }
        AbstractServerSession newSession = requestWrapper.openSession(null, getLoginUserName(), 1, true);
        newSession.setLdapDir(getLdapDir());
        newSession.login(con);
        return forwardToDefaultUrl(ipAddress, con);
    }

    private final void resetPinErrorCount(@NotNull SecSignID toReset, Connection con) throws ErrorCodeException {
        Objects.requireNonNull(toReset, "Could not update or reset PIN error count. SecSignIdToResetCounterFor is null.");
        try {
            final UserStatusService uss = ServiceLocator.getInstance(UserStatusService.class);
            // Records a new status built from the user's last one, with the reset flag true.
            uss.recordUserStatus(con, uss.getLastUserStatus(con, toReset.getUserIdId()), "Reset PIN error count due to successful SecSign ID login.", toReset.getUserIdId(),
                    true);
        } catch (StatusException | DatabaseException2 | SQLException ex) {
            throw new ErrorCodeException("Could not update or reset PIN error count: " + ex.getMessage(),
                    500, ex);
        }
    }

    protected Map<String, Object> forwardToDefaultUrl(String ipAddress, Connection con) throws ErrorCodeException {
        // The order is the SSO redirect URL, then the ipAddress argument as target URL, then the
        // default org's base URL.
        if (StringUtils.isNotEmpty(ssoRedirectUrl)) {
            return forwardTo(ssoRedirectUrl);
        }
        if (StringUtils.isNotEmpty(ipAddress)) {
            return forwardTo(ipAddress);
        }
        final String baseUrl = OrgConfigDao.getBaseUrl(getDefaultOrgId());
        return forwardTo(baseUrl);
    }

    /**
     * Builds the forward after the authentication was completed. Sessions of a login for a client
     * (SAML, OpenID Connect) forward to that client instead.
     * @param reference the target to forward to, may be null
     */
    protected Map<String, Object> updateStepSigners(String reference, Connection con) throws ErrorCodeException {
        return forwardToDefaultUrl(reference, con);
    }

    /**
     * Gets the ID of the client the login is for, or null for a login to this server.
     */
    public String getClientId() {
        return null;
    }

    /**
     * Gets the secret of the client the login is for, or null for a login to this server.
     */
    public String getClientSecret() {
        return null;
    }

    /**
     * Gets the key of the client the login is for, or null for a login to this server.
     */
    public byte[] getClientKey() {
        return null;
    }

    /**
     * Gets the title of the login page: the name of the client the login is for, or null for the
     * login page of this server.
     */
    public String getLoginTitle() {
        return getClientId();
    }

    /**
     * Gets the text the client the login is for shows on the login page, or null.
     */
    public String getLoginDescription() {
        return null;
    }

    /**
     * Gets the logo the client the login is for shows on the login page, or null.
     */
    public byte[] getLoginLogo() {
        return null;
    }

    public void updateStateFlags(SessionState newState, LoginMethod newAuthMethod) {
        // A password step demanded by a two-step method is now satisfied, and that also counts as
        // partial authentication.
        if (passwordRequired && newAuthMethod == LoginMethod.PASSWORD) {
            logger.logVerbose("Login: The user '" + getLoginUserName() + "' confirmed the password auth needed for the current AuthMethod '"
                    + activeLoginMethod + "'");
            passwordRequired = false;
            partiallyAuthenticated = true;
        }
        // Without a trusted device, a MAIL_OTP_WITH_PW or PASSWORD login makes the session
        // partially authenticated. isStepAllowed lets exactly these two requests through for this
        // state.
        if (!partiallyAuthenticated && trustDvcNeedForLgn && newState == SessionState.LOGIN
                && (newAuthMethod == LoginMethod.MAIL_OTP_WITH_PW || newAuthMethod == LoginMethod.PASSWORD)) {
            logger.logVerbose("Login: The user '" + getLoginUserName() + "' partially logged in");
            partiallyAuthenticated = true;
        }
        // Identity was confirmed with a method of the active family, so the new method may now be
        // onboarded.
        if (onboardingPending && state == SessionState.ONBOARDING && isSameLoginFamily(activeLoginMethod, newAuthMethod)) {
            logger.logVerbose("Login: The user '" + getLoginUserName() + "' confirmed the current AuthMethod '"
                    + activeLoginMethod + "' to onboard the new AuthMethod '" + onboardingLoginMethod + "'");
            onboardingPending = false;
        }

        // A LOGIN step of the active method's family ends the login. A PASSWORD login while a
        // password reset is pending does not count, because that user must first set a new
        // password.
        if (newState == SessionState.LOGIN && isSameLoginFamily(activeLoginMethod, newAuthMethod)
                && !(passwordReset && newAuthMethod == LoginMethod.PASSWORD)) {
            logger.logVerbose("Login: Successfully logged in the user '" + getLoginUserName() + "' using the current AuthMethod '" + activeLoginMethod + "'");
            loginSucceeded = true;
        }
        // LDAP users with exactly one allowed and one set-up method are done whatever step was
        // just taken, and the active method is forced to PASSWORD.
        if (ldapUser && allowedLoginMethods.size() == 1 && setupLoginMethods.size() == 1) {
            logger.logVerbose("Login: Successfully logged in the user '" + getLoginUserName() + "' using LDAP");
            loginSucceeded = true;
            activeLoginMethod = LoginMethod.PASSWORD;
        }

        // This runs last so the success check above still saw passwordReset set. After the new
        // password is set the user must log in with it, hence passwordRequired.
        if (passwordReset && newState == SessionState.ONBOARDING && newAuthMethod == LoginMethod.PASSWORD) {
            passwordReset = false;
            passwordRequired = true;
            logger.logVerbose("Login: The user entered their valid password but is flagged internally for having to reset their"
                    + " password. The user will be forwarded to password onboarding.");
        }
    }

    public void generateTrustedDeviceToken(AppContext dbSession, Connection con) {
        logger.logVerbose("Login: Generate a trusted device token for the user '" + getLoginUserName());
        UserTrustedIdDao dao = new UserTrustedIdDao(dbSession, null);
        try {
            SecSignID id = loadSecSignId(getLoginUserName(), getOrgId(), dbSession, con);
            // The token becomes the external ID, which loadTrustedDeviceToken reads before the
            // cookie.
            setExternalId(dao.generateTrustedId(getUserAgent(), id.getUserIdId(), con));
        } catch (SQLException | StatusException | DatabaseException2 e) {
            logger.logException(e, "Login: Failed to save the trusted device id for user '" + getLoginUserName() + "' to the database!");
        }
    }

    /**
     * Tests wether two login methods are of the same family.
     * 
     * @param advancedMethod the first method to be tested, may be null
     * @param basicMethod the second method to be tested, may be null
     * @return true if the given methods are of the same family, else false
     */
    protected static boolean isSameLoginFamily(LoginMethod advancedMethod, LoginMethod basicMethod) {
        // A method whose getParentMethod() is null matches nothing, not even itself. Two methods
        // match only through the same non-null parent.
        if (advancedMethod == null || basicMethod == null) {
            return false;
        }
        LoginMethod parentA = advancedMethod.getParentMethod();
        LoginMethod parentM = basicMethod.getParentMethod();
        return parentM != null && parentA == parentM;
    }

    /**
     * Determines the next login step.
     * 
     * @param currentState the current state of the session, may be null
     * @param currentMethod the current method of the session, may be null
     * @return the next step
     */
    public SessionStep determineNextStep(SessionState currentState, LoginMethod currentMethod) {
        // This is not a pure query. The onboarding branches change onboardingPending,
        // activeLoginMethod, passwordRequired and state, so it runs once per request and after
        // updateStateFlags.
        logger.logVerbose("Login: Finding the next login step for user: " + getLoginUserName());

        // This runs before any state check. Once an untrusted device has been confirmed with
        // MAIL_OTP_WITH_PW, the user goes on to the active method, provided that method is not
        // MAIL_OTP_WITH_PW itself and its isLoginAllowed() is false.
        if (partiallyAuthenticated && trustDvcNeedForLgn && currentMethod == LoginMethod.MAIL_OTP_WITH_PW && activeLoginMethod != LoginMethod.MAIL_OTP_WITH_PW
                && activeLoginMethod != null && !activeLoginMethod.isLoginAllowed()) {
            logger.logVerbose("Login: The user '" + getLoginUserName() + "' successfully completed their MailOtp login marking this device as trusted "
                    + "and can now continue with their assigned login method.");
            return new SessionStep(SessionState.LOGIN, activeLoginMethod);
        }
        if (state == SessionState.ONBOARDING) {
            // LDAP users skip the identity check. With no active method, PASSWORD becomes active
            // and the user goes straight to onboarding. With an active method, the password demand
            // is dropped.
            if (ldapUser) {
                if (activeLoginMethod == null) {
                    logger.logVerbose("Login: The LDAP user '" + getLoginUserName() + "' has no active login method and will now onboard: " + onboardingLoginMethod);
                    onboardingPending = false;
                    activeLoginMethod = LoginMethod.PASSWORD;
                    return new SessionStep(SessionState.ONBOARDING, onboardingLoginMethod);
                } else {
                    logger.logVerbose("Login: The LDAP user '" + getLoginUserName() + "' has an active login method and wants to onboard.");
                    passwordRequired = false;
                }
            }
            // Onboarding needs the identity confirmed first. A pending password step comes before
            // the active method.
            if (onboardingPending) {
                if (passwordRequired) {
                    logger.logVerbose("Login: The user '" + getLoginUserName() + "' needs to auth before setting up a new login method and that method includes a password login.");
                    return new SessionStep(SessionState.LOGIN, LoginMethod.PASSWORD);
                } else {
                    logger.logVerbose("Login: The user '" + getLoginUserName() + "' needs to auth before setting up a new login method.");
                    return new SessionStep(SessionState.LOGIN, activeLoginMethod);
                }
            } else if (currentState == SessionState.ONBOARDING) {
                logger.logVerbose("Login: The user '" + getLoginUserName() + "' successfully set up their new login method and can now login using the same.");
                finishOnboarding();
                if (passwordRequired && activeLoginMethod != null && activeLoginMethod.isOnboardingAllowed()) {
                    return new SessionStep(SessionState.LOGIN, LoginMethod.PASSWORD);
                } else {
                    return new SessionStep(SessionState.LOGIN, activeLoginMethod);
                }
            }
            logger.logVerbose("Login: The user '" + getLoginUserName() + "' successfully authed and can now setup their new login method");
            return new SessionStep(SessionState.ONBOARDING, onboardingLoginMethod);
        } else if (state == SessionState.LOGIN && currentState == null && currentMethod == null) {
            if (passwordRequired) {
                logger.logVerbose("Login: The user '" + getLoginUserName()
                        + "' selected a login method with a password so they will first be forwarded to the password login.");
                return new SessionStep(SessionState.LOGIN, LoginMethod.PASSWORD);
            }
            if (loginSucceeded) {
                logger.logVerbose("Login: The user '" + getLoginUserName() + "' will be considered logged in as the session was flagged to skip any login steps.");
                return new SessionStep(SessionState.LOGIN_SUCCESSFUL, activeLoginMethod);
            }
            logger.logVerbose("Login: The user '" + getLoginUserName() + "' selected a login method and now will be forwarded to it.");
            return new SessionStep(SessionState.LOGIN, activeLoginMethod);
        } else if (state == SessionState.LOGIN && passwordReset && currentMethod == LoginMethod.PASSWORD) {
            logger.logVerbose("Login: The user '" + getLoginUserName() + "' completed the password login but their password is flagged as temporary"
                    + " so now they have to set a new password first.");
            return new SessionStep(SessionState.ONBOARDING, LoginMethod.PASSWORD);
        } else if (currentState == SessionState.ONBOARDING && currentMethod == LoginMethod.PASSWORD) {
            logger.logVerbose("Login: The user '" + getLoginUserName() + "' the user had to set a password as their previous"
                    + " password was flagged as temporary. Now the login can continue.");
            return new SessionStep(SessionState.LOGIN, LoginMethod.PASSWORD);
        } else if (state == SessionState.LOGIN && activeLoginMethod != null && activeLoginMethod.isOnboardingAllowed()
                && !passwordRequired && LoginMethod.PASSWORD == currentMethod && activeLoginMethod != currentMethod) {

            logger.logVerbose("Login: The user '" + getLoginUserName() + "' completed their password login and can now login using their secondary login method.");
            return new SessionStep(SessionState.LOGIN, activeLoginMethod);
        } else {
            // Only a login of the active family with every condition of isLoginComplete() met ends
            // the login. Any other request falls through to null, which runSteps turns into an
            // error when a method is active.
            if (state == SessionState.LOGIN && currentState == SessionState.LOGIN
                    && isSameLoginFamily(currentMethod, activeLoginMethod) && isLoginComplete()) {
                logger.logVerbose("Login: The user '" + getLoginUserName() + "' successfully logged in and can now "
                        + "be forwarded to the respective service.");
                return new SessionStep(SessionState.LOGIN_SUCCESSFUL, activeLoginMethod);
            }
        }
        return null;
    }

    /**
     * Gets the url of the specified step for the rest resource to be called according to that step. 
     * 
     * @param step not null
     * @return The url of the next step
     */
    protected String buildStepUrl(SessionStep step) {
        Objects.requireNonNull(step, "Cannot get the url of next step. The session step if is null.");
        // LOGIN with a method gives "rest/login/v1/" plus the method's path name. States other
        // than LOGIN and ONBOARDING add no segment, and step.method must not be null.
        StringBuilder ret = new StringBuilder("rest/");
        if (step.state == SessionState.LOGIN) {
            ret.append("login");
        } else if (step.state == SessionState.ONBOARDING) {
            ret.append("onboarding");
        }
        ret.append("/v1/").append(step.method.getPathName());
        return ret.toString();
    }

    private final void finishOnboarding() {
        // This has no effect outside ONBOARDING.
        if (state == SessionState.ONBOARDING) {
            state = SessionState.LOGIN;
            activeLoginMethod = onboardingLoginMethod;
            loginSucceeded = false;
        }
    }

    /**
     * Finds out whether the current request is allowed.
     *
     * @param currentState the current state of the session, may be null.
     * @param currentMethod the current method of the session, may be null.
     * @return true if the given current data equals the expected step
     */
    protected boolean isStepAllowed(SessionState currentState, LoginMethod currentMethod, boolean logStepAllowed) {
        // The rules are checked in order and the first match decides. logStepAllowed only adds log
        // lines; it never changes the result.
        logger.logVerbose("Login: Determining whether the requested request '" + currentState + "/" + currentMethod
                + " is allowed for the user: " + getLoginUserName());

        // Allows the password login if 2 methods are needed for login.
        if (passwordRequired && currentState == SessionState.LOGIN && currentMethod == LoginMethod.PASSWORD) {
            return true;
        }
        if (logStepAllowed) {
            logger.logVerbose("Login - CurrentStepAllowed: The user '" + getLoginUserName()
                    + "' is not required by the two step login method to login using a password.");
        }

        // While onboarding is pending, every LOGIN request is decided here, and only the active
        // family may confirm the identity. The rules below are never reached for it.
        if (onboardingPending && currentState == SessionState.LOGIN) {
            // User can confirm their identity with any login of the same AuthFamily using LOGIN/<authMethod>
            return isSameLoginFamily(currentMethod, activeLoginMethod);
        }
        if (logStepAllowed) {
            logger.logVerbose("Login - CurrentStepAllowed: The user '" + getLoginUserName() + "' is not in need to authorize (likely to then onboard a new login method).");
        }

        // Only password logins are allowed for partial login, there is still a requirement for trusted devices
        if (!partiallyAuthenticated && trustDvcNeedForLgn && currentState == SessionState.LOGIN
                && (currentMethod == LoginMethod.MAIL_OTP_WITH_PW || currentMethod == LoginMethod.PASSWORD)) {
            return true;
        }
        if (logStepAllowed) {
            logger.logVerbose("Login - CurrentStepAllowed: The user '" + getLoginUserName() + "' does not need to be partially authenticated.");
        }
        // If the password reset flag is set, password onboarding is allowed
        if (passwordReset && currentState == SessionState.ONBOARDING && currentMethod == LoginMethod.PASSWORD) {
            return true;
        }
        if (logStepAllowed) {
            logger.logVerbose("Login - CurrentStepAllowed: The user '" + getLoginUserName() + "' does not need to reset their password.");
        }
        // A signup session may request the password policy page.
        if (this instanceof SignUpSession && currentState == SessionState.ONBOARDING && currentMethod == LoginMethod.PASSWORD) {
            return true;
        }
        if (logStepAllowed) {
            logger.logVerbose("Login - CurrentStepAllowed: The user '" + getLoginUserName() + "' is not requesting the pw policy during signup.");
        }

        // Checks for the other cases if the requested data is equal to the expected states.
        if (currentState == state) {
            if (currentState == SessionState.LOGIN) {
                return state == SessionState.LOGIN && isSameLoginFamily(currentMethod, activeLoginMethod);
            } else if (currentState == SessionState.ONBOARDING) {
                // Onboarding is allowed among login methods of the same family
                return state == SessionState.ONBOARDING && isSameLoginFamily(currentMethod, onboardingLoginMethod);
            }
        } else {
            if (logStepAllowed) {
                logger.logVerbose("Login - CurrentStepAllowed: The requested sessionState is not equal to the state expected by the session for the user :" + getLoginUserName());
                logger.logError("Login: The requested step by the user'" + getLoginUserName() + "' is neither a password login for a two step login, a login to then onboard"
                        + " a new login method, a partial login to access more information like the available login methods, or a "
                        + "request to set a new password." + "They are requesting state '" + currentState + "' and method '" + currentMethod
                        + "' while the session is of state '" + state + "' and the method '" + activeLoginMethod
                        + "'(acive)/'" + onboardingLoginMethod + "'(toBeOnboarded)");
            }
        }
        return false;
    }

    /**
     * Static function to test if the requested login step is allowed.
     * 
     * @param requestWrapper the current session, may be null
     * @param currentState the current state that the session has, may be null
     * @param currentMethod the current login method that the session has, may be null
     * @return true if the requested step is allowed for the current session and login state,
     * false otherwise
     */
    public static boolean isRequestAllowed(AbstractServerSession requestWrapper, SessionState currentState, LoginMethod currentMethod) {
        if (requestWrapper == null) {
            logger.logError("Login: The current request is without a session and thus not allowed.");
            return false;
        }

        if (!(requestWrapper instanceof AuthSession)) {
            logger.logError("Login: The current request is requested by a session that is not part of the login and thus not allowed.");
            logger.logError("Login: The requesting session is of the type: " + AbstractServerSession.describeType(requestWrapper.getType()));
            return false;
        }
        AuthSession session = (AuthSession) requestWrapper;

        // After a login error, only LOGIN/PASSWORD passes.
        if (session.loginError) {
            logger.logError("Login: An error occured during the login and has to be solved before the login can continue.");
            session.dumpSession();
            return currentState == SessionState.LOGIN && currentMethod == LoginMethod.PASSWORD;
        }

        // Step is allowed
        if (session.isStepAllowed(currentState, currentMethod, false)) {
            logger.logVerbose("Login: The requested request '" + currentState + "/" + currentMethod
                    + " is allowed for the user: " + session.getLoginUserName());
            return true;
        }
        // Step not allowed 
        session.isStepAllowed(currentState, currentMethod, true); // logging
        logger.logVerbose("Login: The login session is of the type: " + AbstractServerSession.describeType(requestWrapper.getType()));
        session.dumpSession();
        return false;
    }

    /**
     * Prints a log-overview of the current session.
     */
    protected void dumpSession() {
        logger.logVerbose("Login - SessionDump: The login session is of the type: " + AbstractServerSession.describeType(getType()));
        String userName = getLoginUserName();
        // A null set is logged as "null", the join of one null element.
        String[] allowedMethods = allowedLoginMethods != null ? allowedLoginMethods.stream().map(Object::toString).toArray(String[]::new) : new String[1];
        logger.logVerbose("Login - SessionDump: The allowed login methods for '" + userName + "' are: " + String.join(", ", allowedMethods));
        String[] setupMethods = setupLoginMethods != null ? setupLoginMethods.stream().map(Object::toString).toArray(String[]::new) : new String[1];
        logger.logVerbose("Login - SessionDump: The setup login methods for '" + userName + "' are: " + String.join(", ", setupMethods));
        logCurrentStep();
        logger.logVerbose("Login - SessionDump: Will now list all steps the user '" + userName + "' experienced in this session.");
        List<String> logs = this.stepHistory;
        for (int i = 0; i < logs.size(); i++) {
            logger.logVerbose("Login: The login step nr " + i + " of the user '" + userName + " was: " + logs.get(i));
        }
    }

    /**
     * Prints a log of the current expected login state/step.
     */
    protected void logCurrentStep() {
        logger.logVerbose("Login - SessionDump: The currently expected step is: "
                + new SessionStep(state, state == SessionState.ONBOARDING ? onboardingLoginMethod : activeLoginMethod).toString());
    }

    private final boolean isLoginComplete() {
        // All four conditions must hold. A pending onboarding or password step blocks completion
        // even after a successful login.
        return !onboardingPending && !passwordRequired && state == SessionState.LOGIN && loginSucceeded;
    }

    private final void logSecSignIdUse(String userAgent, int method, InetAddress ip, AppContext dbSession, Connection con) throws ErrorCodeException {
        logger.logVerbose("Login: Updating the SecSignIDUse table for the user: " + getLoginUserName());
        SecSignIdUseBl secBl = new SecSignIdUseBl(dbSession, null);
        // The stated address is cut down to 255 characters.
        String statedAddress = StringUtils.abbreviate(OrgConfigDao.getBaseUrl(getOrgId()), 255);
        try {
            SecSignID secSignID = secSignId2;

            SecSignIDUse use = new SecSignIDUse();
            use.setSecSignIdId(secSignID.getId());
            use.setSecSignIdUseTypeId(Long.valueOf(method));
            // The same client address is stored as service and mobile address, and null when
            // unknown.
            use.setServiceIpAddr(ip == null ? null : ip.getHostAddress());
            use.setServiceStatedAddr(statedAddress);
            use.setServiceType("SecSign ID REST");
            use.setPluginName("SecSign ID Server");
            use.setMobileIpAddr(ip == null ? null : ip.getHostAddress());
            use.setBrowserUserAgent(userAgent);
            secBl.insertUse(use, con);
        } catch (DatabaseException2 e) {
            throw new ErrorCodeException("Could not log the new login in the database: " + e.getErrorType(), e);
        } catch (Exception e) {
            throw new ErrorCodeException("Could not log the new login in the database: " + e.getMessage(), e);
        }
    }

    protected Map<String, Object> forwardTo(String uriPath) {
        return forwardTo(uriPath, "");
    }

    protected Map<String, Object> forwardTo(String uriPath, @NotNull String baseUrl) {
        Objects.requireNonNull(baseUrl, "Cannot build forward header. BaseUrl is null.");
        // Exactly one trailing slash is removed and a leading slash is added. For example, base
        // "x/" with path "rest/y" gives "x/rest/y", and the empty default base gives "/rest/y".
        if (baseUrl.endsWith("/")) {
            baseUrl = baseUrl.substring(0, baseUrl.length() - 1);
        }
        Map<String, Object> header = new HashMap<String, Object>();
        if (!uriPath.startsWith("/")) {
            uriPath = "/" + uriPath;
        }
        String url = baseUrl + uriPath;
        // While onboarding is pending, every forward carries the code of the method to onboard.
        // isOnboardingPending() ensures that method is not null.
        if (isOnboardingPending()) {
            url += "?confirm&method=" + onboardingLoginMethod.getCode();
        }
        logger.logVerbose("Login: Forwarding the user '" + getLoginUserName() + "' to the URL: " + url);
        // Kept for forwardAgain and forwardAfterDenied.
        lastForwardUrl = url;
        header.put("sendredirect", url);
        this.stepHistory.add(url);
        return header;
    }

    /**
     * Attempt to forward the user to their intended page or forwards them back to the
     * current page if the intended page isn't allowed and if there was no further step found.
     * 
     * @param stepId the step_id which was determined to be not allowed (can be found out #isStepAllowed or #isRequestAllowed)
     * @return a header map with the redirection url
     * @throws ErrorCodeException when no page is allowed for this user
     */
    public Map<String, Object> forwardAfterDenied(SessionStep stepId) throws ErrorCodeException {
        logger.logVerbose("Login: The user " + secSignId2.getUserName()
                + " requested a page they're not allowed to request (anymore). "
                + "Attempting to forward them to the page they were intended to access.");
        // Nothing was forwarded yet, so there is no page to send the user back to.
        if (StringUtils.isEmpty(lastForwardUrl)) {
            logger.logVerbose("Login: Failed to forward the user '" + secSignId2.getUserName()
                    + "' again as they weren't previously forwarded.");
            throw new ErrorCodeException("This request is not allowed! Error code: LOGIN-RTL-Z1");
        }
        if (lastForwardUrl.equals(buildStepUrl(stepId))) {
            logger.logError("Login: Aborted Login! The user '" + getLoginUserName()
                    + "' tried to access a page they were forwarded to before that is now not "
                    + "allowed anymore! StepID: " + stepId);

            throw new ErrorCodeException("This request is not allowed! Error code: LOGIN-RTL-Z2");
        }
        return forwardAgain();
    }

    public Map<String, Object> forwardAgain() throws ErrorCodeException {
        if (StringUtils.isNotEmpty(lastForwardUrl)) {
            logger.logVerbose("Login: The user '" + getLoginUserName() + "' will be forwarded again.");
            return forwardTo(lastForwardUrl);
        }
        logger.logVerbose("Login: The user '" + secSignId2.getUserName() + "' broke the matrix. Impressive.");
        throw new ErrorCodeException("This request is not allowed! Error code: LOGIN-RTL-Z3");
    }

    public Map<String, Object> forwardToStep(SessionState state, LoginMethod method) throws ErrorCodeException {
        SessionStep step = new SessionStep(state, method);
        return forwardAfterDenied(step);
    }

    /**
     * Retrieves the active login method of the given user.
     * 
     * @param dbSession the DBSession to be used, not null
     * @throws SQLException when loading the login method from the database failed
     */
    public Long loadActiveLoginMethodId(AppContext dbSession, Connection con) throws SQLException {
        logger.logFine("Login: Retrieves the active login method of the user: " + getLoginUserName());
        UserIdLgnTypeDao dao = new UserIdLgnTypeDao(dbSession, null);

        Long userIdId = getLoginSecSignId().getUserIdId();
        
        UserIdLgnType type = new UserIdLgnType();
        type.setUserIdId(userIdId);
        List<UserIdLgnType> list = dao.findByExample(type, con);
        // No row or several rows give null, and setUp then finds no stored method.
        if (list.size() == 1) {
            return list.get(0).getLoginTypeId();
        }
        return null;
    }

    /**
     * Sets the given login method as the active one of the user, first deleting the old one.
     * 
     * @param newId the id of the new login method
     * @param dbSession the DBSession to be used, not null
     * @throws SQLException when saving the login method failed
     */
    private final void saveActiveLoginMethod(Long newId, AppContext dbSession, Connection con) throws DatabaseException2, StatusException, SQLException, BoException {
        logger.logFine("Login: Sets the active login method of the user: " + getLoginUserName());
        UserIdLgnTypeDao dao = new UserIdLgnTypeDao(dbSession, null);

        Long userIdId = getLoginSecSignId().getUserIdId();
        
        UserIdLgnType type = new UserIdLgnType();
        type.setUserIdId(userIdId);
        // All of the user's rows are deleted before the insert, which leaves one row for
        // loadActiveLoginMethodId to read.
        dao.deleteBoCount(type, con);
        type.setLoginTypeId(newId);
        dao.insert(type, con);
    }
    
    private final String buildStateKey(SessionState expectedState, LoginMethod expectMethod) {
        // The format is "<expected step>/<onboarding method or _>/<pending 1|0>/<password required
        // 1|0>/<given step>", with each step written by SessionStep.toString().
        String key = "";
        key += new SessionStep(state, activeLoginMethod);
        key += "/";
        key += onboardingLoginMethod != null ? onboardingLoginMethod.toString() : "_";
        key += "/";

        key += onboardingPending ? "1" : "0";
        key += "/";
        key += passwordRequired ? "1" : "0";
        key += "/";
        key += new SessionStep(expectedState, expectMethod);

        return key;
    }

    public SessionState getState() {
        return state;
    }

    public String getTempTotpSecret() {
        return tempTotpSecret;
    }

    public void setTempTotpSecret(String tempTotpSecret) {
        this.tempTotpSecret = tempTotpSecret;
    }

    public String getLoginUserName() {
        if (secSignId2 == null) {
            return getLoginName();
        }
        return secSignId2.getUserName();
    }

    /**
     * Triggers an onboarding sequence for login methods.
     */
    public Map<String, Object> startOnboarding() {
        // Onboarding always begins with setting a password. passwordReset is what lets
        // isStepAllowed accept ONBOARDING/PASSWORD.
        state = SessionState.ONBOARDING;
        onboardingPending = false;
        passwordRequired = false;
        passwordReset = true;
        // The current method is kept for onboarding only when isOnboardingAllowed() is true.
        onboardingLoginMethod = activeLoginMethod != null && activeLoginMethod.isOnboardingAllowed() ? activeLoginMethod : null;
        ssoPending = true;

        SessionStep step = new SessionStep(SessionState.ONBOARDING, LoginMethod.PASSWORD);
        return forwardTo(buildStepUrl(step));
    }

    /**
     * Tracks the login session and flags the error flag which prevents the user from logging in successfully
     * unless they enter their password optionally
     * @param loginError true if the an error occured that should not allow the login to continue, else false
     */
    public void setLoginError(boolean loginError) {
        this.loginError = loginError;
    }

    public boolean isLoginError() {
        return loginError;
    }

    /**
     * Marks whether the entered user name belongs to a SecSign ID of this server; the password
     * step reads it through {@link #isSsoPending()}.
     */
    public void setSecSignIdKnown(boolean known) {
        this.ssoPending = known;
    }

    /**
     * The key of the step the session expects, as the error codes of the login show it.
     */
    public String getStateKey() {
        return buildStateKey(state, state == SessionState.ONBOARDING ? onboardingLoginMethod : activeLoginMethod);
    }

    /** Whether the password is checked by this server rather than by a user directory. */
    public boolean isLocalLoginForced() {
        return !ldapUser;
    }

    /**
     * Ends the login of a user who cannot log in (unknown or locked): with the login settings of
     * the organisation, the session goes on to the password step only, which refuses every password.
     */
    public void finishLogin(AppContext dbSession, Connection con) {
        loadTrustDeviceSettings(dbSession, con);
        // loginError limits runSteps and isRequestAllowed to LOGIN/PASSWORD.
        loginError = true;
        sessionReady = true;
    }

    public boolean isSsoPending() {
        return ssoPending;
    }
    
    public void setSsoPending(boolean ssoPending) {
        this.ssoPending = ssoPending;
    }
    
    public void setPartiallyAuthenticated(boolean partiallyAuthenticated) {
        this.partiallyAuthenticated = partiallyAuthenticated;
    }

    public boolean isLdapUser() {
        return ldapUser;
    }

    public void enableLdapPasswordLogin() {
        ldapUser = true;
        // setupLoginMethods must already exist, which means after setUp.
        setupLoginMethods.add(LoginMethod.PASSWORD);
    }

    /**
     * Marks the given session as an ldap user session
     */
    public void markLdapUser() {
        ldapUser = true;
    }

    public void setSsoRedirectUrl(String ssoRedirectUrl) {
        this.ssoRedirectUrl = ssoRedirectUrl;
    }

    public String getSsoRedirectUrl() {
        return ssoRedirectUrl;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public String getEmailAddress() {
        return emailAddress;
    }

    public void setEmail(String emailAddress) {
        this.emailAddress = emailAddress;
    }

    public String getRedirectTarget() {
        return redirectTarget;
    }

    public void setRedirectTarget(String redirectTarget) {
        this.redirectTarget = redirectTarget;
    }

    public boolean isSessionReady() {
        return sessionReady;
    }

    protected void setSessionReady(boolean sessionReady) {
        this.sessionReady = sessionReady;
    }

    public void addStep(String logStep) {
        stepHistory.add(logStep);
    }

    public void addSteps(List<String> logSteps) {
        stepHistory.addAll(logSteps);
    }

    public List<String> getStepHistory() {
        return stepHistory;
    }

    /**
     * A dummy function unused in the AuthSession.
     */
    @Override
    protected void initialize(Connection con) {
    }

    @Override
    protected String getSessionName() {
        return "secsign-server-login-onboarding";
    }

    /**
     * Creates the onboarding cookie without a value.
     */
    public static Cookie createOnboardingCookie() {
        return new Cookie("secsign-server-login-onboarding", null, null, true, false, true);
    }

    /**
     * Gets a flag whether the session isn't currently onboarding or logging in.
     */
    public boolean isComplete() {
        // True before setUp, after setComplete(true), when nothing was forwarded yet, or when the
        // last forward was "/".
        return !isSessionReady() || StringUtils.isEmpty(getLastForwardUrl()) || getLastForwardUrl().equals("/");
    }

    /**
     * Gets a flag whether all steps of the login are done, so that the login can be completed.
     */
    public boolean canComplete() {
        return isLoginComplete();
    }

    /**
     * Completes the login in the database: the trusted device token where one is needed, the
     * active login method of the user and the reset of the PIN error counter.
     */
    public void complete(AppContext dbSession, Connection con) throws ErrorCodeException {
        if (getExternalId() == null && trustDvcNeedForLgn) {
            generateTrustedDeviceToken(dbSession, con);
        }
        try {
            saveActiveLoginMethod(Long.valueOf(activeLoginMethod.getCode()), dbSession, con);
        } catch (DatabaseException2 | StatusException | SQLException | BoException ex) {
            logger.logException(ex, "Login: Failed to save the active Login method " + activeLoginMethod.toString() + " ("
                    + activeLoginMethod.getLoginTypeDescription() + ") for user '" + getLoginUserName() + "' to the database!");
        }
        // Unlike in completeAuthentication, a failed PIN reset propagates here.
        resetPinErrorCount(secSignId2, con);
    }

    /**
     * Marks the login as completed: the session then takes no further login steps (see
     * {@link #isComplete()}).
     */
    public void setComplete(boolean complete) {
        setSessionReady(!complete);
    }

    /**
     * Sets the state of the given auth session (3: authenticated, see {@link AuthSession2}); the
     * REST handler marks the bound auth session so before it logs the user in.
     */
    public void setAuthSessionState(AuthSession2 authSession, int state) {
        if (authSession != null) {
            authSession.setState(state);
        }
    }

    /**
     * Check whether trusted device number is needed for the login
     */
    public boolean isTrustedDeviceRequired(AppContext dbSession, Connection con) {
        // Before setUp the device counts as needing trust. While a login is in progress it does
        // not.
        if (!isSessionReady()) {
            return true;
        }
        if (!StringUtils.isEmpty(getLastForwardUrl()) && !getLastForwardUrl().equals("/")) {
            return false;
        }
        // For a method whose isLoginAllowed() is true, the org setting is read fresh. A read
        // failure counts as required.
        if (hasActiveLoginMethodWithPassword()) {
            try {
                UserConfig currentUserConfig
                        = SecPkiSessionRegistry.getInstance().getUserConfigDao().getUserConfig(getOrgId());
                if (currentUserConfig.getTrustDvcNeedForLgn()) {
                    return true;
                }
            } catch (StatusException | SQLException | ErrorCodeException ex) {
                logger.logException(ex, "Failed to load the setting for active trusted devices from the database!");
                return true;
            }
            return false;
        }
        return true;
    }

    public String getLastForwardUrl() {
        return lastForwardUrl;
    }

    public boolean isShowClearerErrors() {
        return showClearerErrors;
    }

    /** Shows the detailed error messages to the user of this session. */
    public void showClearerErrors() {
        showClearerErrors = true;
    }

    public boolean isAlwOnbrdWithtAuth() {
        return alwOnbrdWithtAuth;
    }
    
    public boolean isOnboardingPending() {
        // All three conditions are needed. forwardTo relies on onboardingLoginMethod being
        // non-null.
        return onboardingPending && onboardingLoginMethod != null && state == SessionState.ONBOARDING;
    }
    
    public boolean isTrustDvcNeedForLgn() {
        return trustDvcNeedForLgn;
    }

    public boolean hasMultipleAllowedMethods() {
        return allowedLoginMethods.size() > 1;
    }

    public void setLoginSucceeded(boolean loginSucceeded) {
        this.loginSucceeded = loginSucceeded;
    }
    
    public String getOnboardingUrl() {
        return null;
    }
    
    public String getLoginUrl() {
        return null;
    }

    public byte[] getRequestBody() {
        return null;
    }

    public static boolean isSsoAllowed() {
        return true;
    }
    
    /**
     * This is an inner class, so each step holds its enclosing session. Its fields are public and
     * can change after construction.
     */
    public class SessionStep {

        public SessionState state;
        public LoginMethod method;

        public SessionStep(SessionState state, LoginMethod method) {
            this.state = state;
            this.method = method;
        }

        @Override
        public String toString() {
            return "Session state (" + (state != null ? state.toString() : "null") + ") Login method (" + (method != null ? method.toString() : "null") + ")";
        }

    }
    
    public boolean isExtendedTimeout() {
        return extendedTimeout;
    }

    public void extendTimeout() {
        // This is 30 × 60 = 1800 seconds, twice the 900-second default set in the constructor.
        this.sessionTimeout = 30 * 60;
        this.extendedTimeout = true;
    }

    /** Whether the session outlives the browser session of its user. */
    public boolean isPersistent() {
        return persistent;
    }

    public void setPersistent(boolean persistent) {
        this.persistent = persistent;
    }
    
    public Long getOrgId() {
        // Falls back to the default org until setUp assigns the user's org.
        return orgId == null ? getDefaultOrgId() : orgId;
    }

}
