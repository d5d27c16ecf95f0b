/*
 * Serves the onboarding signup REST endpoint, turning public visits, invite links and eID
 * identifications into a new SecSign ID account. A GET first decides whether the visitor must be
 * sent to the root page or through an eID identification. It then either restores a session from
 * an invite secret or opens a signup session according to the configured public signup path, or
 * returns the form items of an existing session. A POST either starts an invite or invite request
 * for an email address, or validates the submitted form, builds the username and creates the
 * account, its profile, groups, password and contingent. The inherited session field is replaced
 * during GET and read back during POST, so a POST that completes a signup depends on a session
 * opened by an earlier GET; results reach the client only through resultMap.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import welroren.mobile.bo.CntngntTemplate;
import welroren.mobile.bo.CntngntUserType;
import welroren.mobile.bo.SecSignID;
import welroren.mobile.bo.SignUpInvite;
import welroren.user.bo.IdProfile;
import welroren.user.bo.SignUpConf;
import welroren.user.bo.SignUpItem;
import welroren.user.bo.UserConfig;
import welroren.user.bo.UserContingent;
import welroren.user.bo.UserGroup;
import welroren.user.bo.UsrCntngntAssign;

/**
 * Request handler whose methods share the session and resultMap fields; several private helpers
 * cast session to SignUpSession and so must only run after a signup session is in place.
 */
public class SignUpHandler extends RestRequestHandler implements ProtectedPageHandler {

    /**
     * Base path for every redirect back into the signup flow; an invite secret, when present, is
     * appended as an encoded query parameter.
     */
    public static String signupPath = "/rest/onboarding/v1/Signup";

    @Override
    protected Set<Integer> getAllowedMethods() {
        return allowedMethods;
    }

    @Override
    protected void executeGet(AppContext dbSession, Connection conn) throws SQLException, StatusException, ErrorCodeException {
        // A visitor with an active server session is already signed in, so the response is reduced
        // to a redirect to the root and nothing else is evaluated.
        final AbstractServerSession cw = getCurrentServerSession();
        if (cw != null && cw.isActive()) {
            resultMap.clear();
            resultMap.put("sendredirect", "/");
            return;
        }
        // An authentication session of any other kind is ended and dropped so the checks below
        // treat the request as having no session and may open a fresh signup session.
        if (session instanceof AuthSession && !(session instanceof SignUpSession)) {
            session.end();
            session = null;
        }
        final Long orgId = getOrganizationId();
        final SignUpConf signUpConf = SecPkiSessionRegistry.getInstance().getSignUpConfigService().getPublicConfig(orgId);
        EidAttributes eidResponse = null;
        // The eID branch needs no session and a config, plus either an active eID provider with
        // signup allowed or the extspusr parameter. Example: path 2, eID active, no secret and no
        // extspusr makes isSignUpAllowed false, so eID is skipped and the code falls through to
        // the email form.
        if (session == null //open new session
                && signUpConf != null //config is present
                && ((BooleanUtils.isExactlyTrue(signUpConf.geteIdIdentActive()) //eid provider is enabled
                && isSignUpAllowed(signUpConf)) //signup is allowed
                || hasParameter("extspusr")) //if we're returning from eID render form anyway to cover completed eid processes
                ) {
            //get identity of user
            if (!hasParameter("eidSessionId")) {
                //start eID session
                String fullPath = signupPath;
                // The invite secret is carried in the return path so that, after the eID round
                // trip, the secret branch below can still restore the invite.
                String secret = getParameter(new String[]{"secret"});
                if (StringUtils.isNotBlank(secret)) {
                    fullPath += "?secret=" + StringUtils.encode(secret);
                }
                // The requested attributes come from the signup config; the client is redirected
                // to the identification start and this request ends here without touching the
                // session.
                final EidServerSession started = EidResource.startIdentificationSession(this, null, SignUpItemDao.buildRequestedAttributes(signUpConf), fullPath, "71000418", conn);
                resultMap.put("sendredirect", started.getRedirectPath());
                return;
            } else {
                //get identity after we were redirected after successful completion
                String eidId = getParameter(new String[]{"eidSessionId"});
                // The eidSessionId returned by the identification is resolved in the session store
                // for the effective organization; the cast requires that the stored session is an
                // EidServerSession.
                EidServerSession eidSession = (EidServerSession) AppContext.getInstance().getSessionStore().findSession(eidId, getEffectiveOrgId());
                // Any state other than SUCCESSFUL, such as a cancelled identification, sends the
                // user back to the signup start, keeping the secret, so the flow can be retried.
                if (eidSession.getState() != EidSessionState.SUCCESSFUL) {
                    //eID identification failed or cancelled
                    String fullPath = signupPath;
                    String secret = getParameter(new String[]{"secret"});
                    if (StringUtils.isNotBlank(secret)) {
                        fullPath += "?secret=" + StringUtils.encode(secret);
                    }
                    resultMap.put("sendredirect", fullPath);
                    return;
                }
                // Held until the end of the method, where it is stored in the signup session that
                // exists by then.
                eidResponse = eidSession.getIdentityAttributes();
            }
        }
        // An invite secret takes precedence over the public config, so an invite can be restored
        // even when no public signup config exists.
        if (hasParameter("secret")) {
            restoreInviteSession(orgId, dbSession, conn);
        } else if (signUpConf == null) {
            Logger.logVerbose("Signup: No signup config found.");
            throw new ErrorCodeException("This request is not allowed! Error code: LOGIN-RTL-S1");
        } else {
            // Only an active session is reused; the cast requires any active session here to be a
            // SignUpSession.
            SignUpSession signUpSession = null;
            if (session != null && session.isActive()) {
                signUpSession = (SignUpSession) session;
            }
            if (signUpSession == null) {
                /*
                  No active session -> two cases are possible:
                  - signupPath is active (1, 2 or 3) - create new session in this case
                  - any other signupPath - show error message
                */
                if (hasParameter("extspusr") && eidResponse != null) {

                    /*
                     * this is a user coming from eid identification
                     */
                    Logger.logVerbose("Signup - SignPortal: A user arrived after finishing an eID ident. Setting up a session to allow the setup of a new account.");
                    // A user returning from eID gets a new signup session that is marked ready,
                    // takes the user name from the email parameter and remembers the config; the
                    // cookie header binds later requests to it.
                    SignUpSession signupSession = (SignUpSession) openSession(null, null, 11, false);
                    signupSession.initialize(null, null, null, orgId, null);
                    signupSession.setReady(true);
                    signupSession.setUserName(getParameter(new String[]{"email"}));
                    signupSession.setSignUpConf(signUpConf);
                    this.session = signupSession;
                    addHeader(signupSession.createCookie());

                } else {
                    // Chooses what an anonymous visitor sees: 1 opens a signup session directly, 2
                    // asks for an email to send an invite to, 3 asks for an email to request an
                    // invite for, and any other value yields an error message.
                    switch (signUpConf.getPubSignUpPath().intValue()) {
                        case 1:
                            /*
                               Open session to remember signUpConf
                            */
                            Logger.logVerbose("Signup: No signup session for requstand  public page is active. Will show the view for the user to set up a SecSign ID.");
                            // The session keeps the config so that the POST which completes the
                            // signup reads the same config through getSignUpConf.
                            SignUpSession signupSession = (SignUpSession) openSession(null, null, 11, false);
                            signupSession.initialize(null, null, null, orgId, null);
                            signupSession.setSignUpConf(signUpConf);
                            this.session = signupSession;
                            addHeader(signupSession.createCookie());
                            break;
                        case 2:
                            Logger.logVerbose("Signup: No signup session for request and two step signup is active. Request an email adress to send an invite to.");
                            // The sendemail flag tells the client to show the email form, whose
                            // POST with first path parameter "email" is handled by executePost.
                            resultMap.put("sendemail", Boolean.TRUE);
                            break;
                        case 3:
                            Logger.logVerbose("Signup: No signup session for request and request based signup is active. Request an email adress to request an invite for.");
                            resultMap.put("sendemail", Boolean.TRUE);
                            resultMap.put("signuprequest", Boolean.TRUE);
                            break;
                        default:
                            //SignUp config is not active, so just return an error message
                            boolean allowClearErrors = loadUserConfig(orgId, dbSession).getShowClearerErrors();
                            Logger.logVerbose("Signup: No signup session found. And public signup is disabled. Possibly called with an expired signup invite.");
                            String errorMsg = allowClearErrors?
                                    "Public signup is disabled and your SignUp invite has expired. Please request another invite.":
                                    "Your SignUp invite has expired.";
                            resultMap.put("errormsg", errorMsg);
                            return;
                    }
                }
            } else {
                //session not null and active
                Logger.logVerbose("A valid signup session was found. Return known account values.");
                // The value from shouldRequirePassword is used as the session's email address: it
                // is returned to the client and decides whether the password field is shown.
                String emailAddress = signUpSession.shouldRequirePassword();
                SignUpConf conf = signUpSession.getSignUpConf();
                resultMap.put("email", emailAddress);
                boolean showPwd = SignUpConfigService.isVisibleToLoginType(conf, emailAddress);
                resultMap.put("showpwd", showPwd);
                // If there are items to fill, put it in the result.
                if (conf.getSignUpItems() != null) {
                    List<SignUpItem> items = conf.getSignUpItems();
                    if (!items.isEmpty()) {
                        // Collects one map per signup item, in config order, for the client form.
                        List items2 = new LinkedList();
                        //check if we have eid identity that we can use to preset the signup items
                        EidAttributes eidIdentity = signUpSession.forwardToSetup();
                        if (eidIdentity != null) {
                            SignUpItemDao.presetSignUpItems(eidIdentity, items);
                        }
                        for (SignUpItem item : items) {
                            SignUpItemDao.fillFallbackAlias(item, dbSession, conn);
                            // The email item always takes the session's address; it is locked only
                            // when that address is not blank and EnableDiffMail is null or false,
                            // so a user may change it when different addresses are allowed.
                            if (item.getColumnName().equals("email")) { //fill in email address from signup session
                                item.setPresetValue(emailAddress);
                                if (StringUtils.isNotBlank(emailAddress) && //email address was provided
                                        BooleanUtils.isNullOrFalse(conf.getEnableDiffMail())) { //customer does not allow different email address on signup
                                    item.setImmutable(true);
                                }
                            }
                            items2.add(signUpItemToMap(item));
                        }
                        resultMap.put("signupitems", items2.toArray());
                    }
                }
            }
        }
        // Applies to a session opened or restored anywhere above; the eID response is kept as
        // invite info so the later POST can fill the profile and check mandatory values against
        // it.
        if (this.session != null && this.session instanceof SignUpSession) {
            if (eidResponse != null) {
                SignUpSession signUpSession = (SignUpSession)this.session;
                signUpSession.setInviteInfo(eidResponse);
                if (hasParameter("extspusr")) {
                    //set redirect path and extend the timeout of the signup session
                    String portalRedirectPath = getParameter(new String[]{"redirect"});
                    // The redirect target is the redirect parameter with the eID session id
                    // appended, and the session timeout is extended for the user who came from the
                    // identification.
                    signUpSession.setRedirectTarget(portalRedirectPath+"?eidSessionId="+getParameter(new String[]{"eidSessionId"}));
                    signUpSession.extendTimeout();
                }
            }
        }
    }

    /**
     * Checks if a secret is given or the public signup path is enabled.
     */
    private final boolean isSignUpAllowed(SignUpConf signUpConf) {
        // A secret always allows signup; without one only path 1 does. Example: path 3 without a
        // secret returns false, so no eID identification is started for that visitor.
        if (hasParameter("secret")) {
            return true;
        }
        int path = signUpConf.getPubSignUpPath().intValue();
        if (path == 1) {
            return true;
        }
        if (path == 2 || path == 3) {
            return false;
        }
        return false;
    }

    @Override
    protected void executePost(AppContext dbSession, Connection conn) throws SQLException, StatusException, ErrorCodeException {
        // POST works with the effective organization id, both for loading the config and for
        // storing invites and accounts.
        Long orgId = getEffectiveOrgId();
        // The email branch handles the form shown for paths 2 and 3; every other POST is treated
        // as completing an account signup.
        if (isRedirectEnabled() && getParam(0).equalsIgnoreCase("email")) {
            String email = getParameter(new String[]{"email"});
            String firstName = getParameter(new String[]{"givenname"});
            String lastName = getParameter(new String[]{"lastname"});
            String title = getParameter(new String[]{"title"});
            SignUpConf signUpConf = SecPkiSessionRegistry.getInstance().getSignUpConfigService().getPublicConfig(orgId);
            final int signUpPath = signUpConf.getPubSignUpPath().intValue();
            // Email, given name and last name are required; the title is optional and may be null
            // in the contact info.
            if (!StringUtils.allNotBlank(new String[]{email, firstName, lastName})) {
                Logger.logVerbose("Signup: Server will not start a two step signup process. Public signup isn't active.");
                throw new ErrorCodeException("Please provide email, firstname and lastname to start the SignUp process. Error code: LOGIN-RTL-S3", 400);
            }
            // Path 2 sends the invite at once through a SignUpAdmin request; path 3 only creates
            // or updates an invite request for later approval; for any other path nothing is
            // stored and the response stays empty.
            if (signUpPath == 2) {
                SignUpAdmin signUpAdmin = createRequest(SignUpAdmin.class, this);
                signUpAdmin.sendInvites(Collections.singletonList(new ContactInfo(email, firstName, lastName, title)), signUpConf.getId(), orgId, dbSession, conn);
            } else if (signUpPath == 3) {
                ServiceLocator.getInstance(SignUpInviteDao.class).createOrUpdateRequest(email, signUpConf.getId(), getEffectiveOrgId(), conn);
            }
        } else {
            // Completing a signup needs the session opened by a previous GET; without it the
            // client receives an error message and an exception.
            SignUpSession signUpSession = (SignUpSession) session;
            if (signUpSession == null) {
                Logger.logVerbose("Signup: No signup session provided.");
                resultMap.put("errormsg", "Please try reloading the page or follow your invitiation link again. If the error persists, contact your admin!");
                throw new ErrorCodeException("This request is not allowed! Error code: LOGIN-RTL-S4");
            } else {

                String mailFromFE = getParameter(new String[]{"email"});
                String password = getParameter(new String[]{"pw"});

                SignUpConf conf = signUpSession.getSignUpConf();

                // use the external config if the login is complete
                if (signUpSession.isLoginComplete()) {
                    // Once the login is complete, the external config replaces the session's
                    // config, so mandatory items, password visibility and the username items all
                    // come from it.
                    conf = SecPkiSessionRegistry.getInstance().getSignUpConfigService().loadExternalConfig(orgId);
                }
                
                // check for mandatory values
                String[] mandatoryValues = conf.getMandatorySignUpItems();
                boolean showPwnField = SignUpConfigService.isVisibleToLoginType(conf, mailFromFE);
                // The form is rejected when a mandatory parameter is missing or when the password
                // is blank while the password field is shown for this email.
                if ((mandatoryValues != null && !hasAllParameters(mandatoryValues)) ||
                        (StringUtils.isBlank(password) && showPwnField)) {
                        // The array text loses its brackets for the message. Example: mandatory
                        // values firstname and lastname give "[firstname, lastname]", shown as
                        // "firstname, lastname".
                        String missingVals = Arrays.toString(mandatoryValues);
                        // With eID attributes in the session, only the mandatory names that were
                        // not sent as parameters are checked, and the request continues when the
                        // eID response covers all of them.
                        if(signUpSession.forwardToSetup() != null) {
                            // get mandatory values that were not provided as parameters
                            List<String> missingMandatoryVal = Arrays.stream(mandatoryValues).filter(item -> !hasParameter(item)).collect(Collectors.toList());
                            // check if the eID response provides all missing values
                            if (!hasMandatoryValues(signUpSession.forwardToSetup(), missingMandatoryVal)) {
                                resultMap.put("errormsg",
                                        "Not all values set! The values " + missingVals.substring(1, missingVals.length() - 1) +
                                                " and password MUST be provided!");
                                return;
                            }
                        } else {
                            resultMap.put("errormsg",
                                    "Not all values set! The values " + missingVals.substring(1, missingVals.length() - 1) +
                                            " and password MUST be provided!");
                            return;
                        }
                }
                
                if (StringUtils.isNotBlank(signUpSession.shouldRequirePassword()) && !StringUtils.equalsIgnoreCase(mailFromFE,
                        signUpSession.shouldRequirePassword())) {
                    Logger.logInfo(
                            "Signup: The user that got invited using the e-mail '" + signUpSession.shouldRequirePassword()
                            + "' is using the e-mail '" + mailFromFE + "' instead to signup.");
                    // With EnableDiffMail on, a different address is only logged; otherwise the
                    // signup stops with an error.
                    if (conf.getEnableDiffMail()) {
                        if (StringUtils.isBlank(mailFromFE)) {
                        }
                    } else {
                        throw new ErrorCodeException(
                                "The provided e-mail is not identical to the e-mail that got invited!");
                    }
                }

                // create username
                StringBuilder builder = new StringBuilder();
                // The username is the concatenation of the configured parameters in config order,
                // with absent ones skipped. Example: items givenname and lastname with values
                // "Ann" and "Lee" give "AnnLee", which createSecSignId lowercases to "annlee".
                String[] valueNamesOfSignUpItemsForUsername = conf.getValueNamesOfSignUpItemsForUsername();
                for (String name : valueNamesOfSignUpItemsForUsername) {
                    String parameter = getParameter(new String[]{name});
                    if (parameter != null) {
                        builder.append(parameter);
                    }
                }
                final String sSecSignId = builder.toString();
                // An existing name is refused unless ID reuse is enabled; a new name must also
                // pass the id server's name validation, whose DatabaseException is reported as an
                // unavailable username.
                if (findSecSignId(sSecSignId, false, dbSession, conn) != null && !conf.getEnableIdReuse()) {
                    Logger.logError("Signup: The user tried to create a SecSignID that already exists!");
                    resultMap.put("errormsg", "This username is not available!");
                    return;
                } else {
                    try {
                        getIdServerClient().validateSecSignIdName(sSecSignId, orgId, conn);
                    } catch (DatabaseException e) {
                        Logger.logError("Signup: The user tried to create a SecSignID with a name that is not allowed! Name: " + sSecSignId);
                        resultMap.put("errormsg", "This username is not available!");
                        return;
                    }
                }

                // The map returned by createSecSignId is not used; the account is looked up again
                // by name to get the stored SecSignID.
                createSecSignId(sSecSignId, orgId, null, null, dbSession, conn);
                SecSignID secSignID = findSecSignIdWithFlag(sSecSignId, orgId, true, false, dbSession, conn);
                // forwardToLoginMethod holds the id of the invite that started this session; its
                // state is updated for the new user so the invite link can continue the
                // onboarding.
                if (signUpSession.forwardToLoginMethod() != null && secSignID != null) {
                    Long inviteId = signUpSession.forwardToLoginMethod();
                    SignUpInviteDao signUpInviteDao = ServiceLocator.getInstance(SignUpInviteDao.class);
                    signUpInviteDao.setInviteState(secSignID.getUserIdId(), inviteId, orgId, conn);
                    Logger.logVerbose("SignUp: The SignUpInvite state was changed to 'IN_ONBOARDING'. Now the link of the invitation can be used as an onboarding link for the user: " + sSecSignId);
                }
                // Check if the admin set an usertype for the new user, and assign it
                if (secSignID != null && signUpSession.finishOnboarding() != null) {
                    Logger.logVerbose("Signup: Assigning contingent user type that was set by the admin in the invitation");
                    assignUserContingent(secSignID, signUpSession.finishOnboarding(), dbSession, conn);
                }
                if (secSignID != null) {
                    // completeSignUp runs in every case, but when the configured initial status is
                    // 0 its result is replaced by the userinactive flag, so the new user is not
                    // passed on.
                    UserConfig userConfig = loadUserConfig(orgId, dbSession);
                    Map<String, Object> signUpResultMap = signUpSession.completeSignUp(secSignID, this, dbSession, conn);
                    Integer statusAfterOnboarding = userConfig.getInitSecSignStatus();

                    // New users stay inactive after the onboarding process.
                    if (statusAfterOnboarding != null && statusAfterOnboarding == 0) {
                        resultMap.put("userinactive", true);
                    } else {
                        resultMap.putAll(signUpResultMap);
                    }
                } else {
                    // A failed lookup after creation ends the request with an internal error as
                    // well as an error entry.
                    resultMap.put("error", "Couldn't create the SecSignID!");
                    throw internalError("Failed to create the new SecSignID!");
                }
            }
        }
    }

    /**
     * Assigns the specified user type to the specified user.
     * @param secSignId specifies the user
     * @param contingentUserTypeId identifies the user type to assign
     * @param dbSession database access
     * @param conn database connection
     * @throws StatusException if dao fails
     * @throws SQLException if db access fails
     * @throws ErrorCodeException if user type cannot be assigned
     */
    private final void assignUserContingent(SecSignID secSignId, Long contingentUserTypeId, AppContext dbSession, Connection conn) throws StatusException, SQLException, ErrorCodeException {
        // For a non-tenant organization a new contingent is created, the user is assigned to it
        // and one package per inactive template of the type is created; for a tenant only the
        // tenant's user restriction for the type is checked. Both paths then set the user type in
        // the payment user info and call the user group service.
        final CntngntUserTypeDao userTypeDao = SecPkiSessionRegistry.getInstance().getUserTypeDao();
        final CntngntTemplateDao templateDao = SecPkiSessionRegistry.getInstance().getTemplateDao();
        final PaymentUserInfoDao infoDao = SecPkiSessionRegistry.getInstance().getPaymentUserInfoDao();
        CntngntUserType userType;
        List<CntngntTemplate> templates;
        try {
            // A DataAccessException from either lookup becomes a 500 error naming the requested
            // type id.
            userType = userTypeDao.findUserTypeById(contingentUserTypeId);
            templates = templateDao.findInactiveByUserType(contingentUserTypeId, getEffectiveOrgId());
        } catch (DataAccessException ex) {
            throw new ErrorCodeException("Can't get user type with id " + contingentUserTypeId, 500, ex);
        }
        Logger.logInfo("Will assign user type " + userType.getName() + " (" + userType.getOrgId() + ") to user " + secSignId.getUserName() + " on orgId " + getEffectiveOrgId());
        if(!OrgDao.isTenant(getEffectiveOrgId(), conn)) {
            /*
             * if the current organization is not a tenant, the packages are assigned to the user directly
             */
            Logger.logInfo("Assigning " + templates.size() + " Contingent Templates to User Contingent.");
            // The new contingent has the new user as admin, the session user as creator, requires
            // confirmation and gets a generated invite code.
            final UserContingentDao contingentDao = ServiceLocator.getInstance(UserContingentDao.class);
            final UserContingent userContingent = new UserContingent();
            userContingent.setAdmin(secSignId.getUserIdId());
            userContingent.setOrgId(getEffectiveOrgId());
            userContingent.setDateCreated(new Date());
            userContingent.setCreatedBy(getSessionUserId());
            userContingent.setConfirmRequired(true);
            userContingent.setInvitecode(contingentDao.generateInviteCode(conn));
            try {
                contingentDao.insert(userContingent, conn);
            } catch (Exception ex) {
                throw new ErrorCodeException("Can't create new contingent: " + ex.getMessage(), ex);
            }
            // The user's assignment to the contingent is stored as already confirmed.
            final UsrCntngntAssign userContingentAssign = new UsrCntngntAssign();
            userContingentAssign.setUserIdID(secSignId.getUserIdId());
            userContingentAssign.setUserContingentId(userContingent.getUserContingentId());
            userContingentAssign.setConfirmed(true);
            try {
                ServiceLocator.getInstance(ContingentAssignService.class).insert(userContingentAssign, conn);
            } catch (Exception ex) {
                throw new ErrorCodeException("Can't insert user into new contingent: " + ex.getMessage(), ex);
            }
            // The contingent is read back by SecSignID to obtain the id that every package below
            // is attached to; a missing result stops the assignment.
            final UserContingent forwardedUserContingent = contingentDao.findBySecSignId(secSignId, conn);
            if (forwardedUserContingent == null) {
                throw new ErrorCodeException("Cant get newly created user contigent", 500);
            }

            // One package per inactive template of the user type, each named after the type and
            // created with the value 1 in that argument position.
            for (CntngntTemplate template : templates) {
                ContingentPackageService.createPackage(template, userType.getName(), null,
                        secSignId.getUserIdId(), getEffectiveOrgId(), null, null, null,
                        1, forwardedUserContingent.getId(), null, conn);
            }
        } else {
            /*
             * if the current organization is a tenant, check whether the tenant's user restriction
             * for this user type allows another user
             */
            Logger.logInfo("Will not assign Contingent Templates to User Contingent because its a tenant and the tenant already has the contingent assigned.");
            // The limit is enforced only when a restriction exists. Example: maxCount 5 with 5
            // users of this type throws, while 4 users lets the signup continue.
            TenantUserRestriDao restrictionDao = SecPkiSessionRegistry.getInstance().getTenantUserRestrictionDao();
            try {
                if(restrictionDao.existsByOrgId(getOrganizationId())) {
                    int maxCount = restrictionDao.getMaxCount(getEffectiveOrgId(), contingentUserTypeId);
                    int currentCount = infoDao.countPaymentUserInfos(getEffectiveOrgId(), contingentUserTypeId);
                    if(maxCount <= currentCount) {
                        throw new ErrorCodeException("Can't invite new user with user type " + userType.getName() + " because " +
                                "the maximum is " + maxCount + " and the tenant already has " + currentCount + " users of this type.");
                    }
                    Logger.logInfo("The current TenantUserRestri for user type " + userType.getName() +
                            " is " + maxCount + " and the tenant has " + currentCount +
                            " users of this type. This invite is allowed.");
                } else {
                    Logger.logInfo("There is no TenantUserRestri set for this tenant.");
                }
            } catch (DataAccessException ex) {
                throw new ErrorCodeException("Can't check TenantUserRestri", 500, ex);
            }
        }

        Logger.logInfo("Setting PaymentUserInfo.cntngntUserTypeId for this user to " + contingentUserTypeId);
        try {
            // Runs for tenants and non-tenants alike, linking the user to the contingent user
            // type.
            infoDao.setUserType(contingentUserTypeId, secSignId.getUserIdId(), getEffectiveOrgId());
        } catch (DataAccessException ex) {
            throw new ErrorCodeException("Can't set payment user info", 500, ex);
        }

        Logger.logInfo("Assigning user groups to user");
        UserGroupService userGroupService = SecPkiSessionRegistry.getInstance().getUserGroupService();
        try {
            // Called with the new user, the user type and the effective organization; lookup and
            // data-access failures both become a 500 error.
            userGroupService.removeUserContingent(secSignId.getUserIdId(), contingentUserTypeId, getEffectiveOrgId());
        } catch (LookupException | DataAccessException ex) {
            throw new ErrorCodeException("Can't add user groups to new user", 500, ex);
        }
    }

    @Override
    protected void executePut(AppContext dbSession, Connection conn) throws ErrorCodeException {
        // The endpoint accepts no PUT; the request is always answered with a method-not-allowed
        // error.
        throw methodNotAllowedError();
    }

    /**
     * Restores the session for the invite targeted by the secret request parameter.
     * @param orgId organization in which to perform the session resume
     * @param dbSession database access
     * @param conn database connection
     * @throws ErrorCodeException if no secret is given or the invite cannot be validated
     */
    private final void restoreInviteSession(Long orgId, AppContext dbSession, Connection conn) throws ErrorCodeException {
        // The secret acts as a one-time code; it is looked up together with the organization, so
        // an invite of another organization is not found.
        String otp = getParameter(new String[]{"secret"});
        if (otp == null) {
            throw new ErrorCodeException("No secret provided!", 400);
        }
        // Every exception in this block, including the one for an unknown invite, reaches the
        // caller as a 500 "Failed to validate signup invite!" error wrapping the cause.
        try {
            Logger.logVerbose("Will check if there is any signup invite for this otp");
            SignUpInviteDao inviteDao = ServiceLocator.getInstance(SignUpInviteDao.class);
            SignUpInvite invite = inviteDao.findByOtpAndOrgId(otp, orgId, conn);
            if (invite == null) {
                throw new ErrorCodeException("Failed to find the invite belonging to this code!");
            } else {
                Logger.logVerbose("Found signup invite for provided secret");
                // The created session replaces the handler's session even when it is null; a null
                // result means the invite could not be resumed and only an error message is
                // returned.
                AuthSession session = (AuthSession) SessionFactory.createFromInvite(invite,this,dbSession,conn);
                this.session = session;
                if (session != null) {
                    addHeader(session.createCookie());
                } else {
                    resultMap.put("errormsg","This invite expired, please try again.");
                }
                //if we have resumed an eid enrollment session, continue with form dialogue
                if (session instanceof EnrollmentSession) {
                    resultMap.putAll(session.runSteps(null,null,null,this,dbSession,conn));
                }
            }
        } catch (Exception ex) {
            throw new ErrorCodeException("Failed to validate signup invite!", 500, ex);
        }
    }

    /**
     * Creates a new SecSignID (and an associated account).
     * The profile is filled from eID data or alternatively from the information provided by the user.
     *
     * @param sSecSignId the sec sign id
     * @param orgId the org id
     * @param publicKey public key of token. Only necessary when creating token.
     * @param sPin the pin password
     * @throws ErrorCodeException if the SecSignID cannot be created
     */
    private final Map<String, Object> createSecSignId(String sSecSignId, Long orgId, byte[] publicKey, String sPin, AppContext dbSession, Connection conn) throws ErrorCodeException {
        try {
            // The name is lowercased before the blank check and before every lookup and creation
            // below.
            String extendedSecSignId = sSecSignId.toLowerCase();

            // Check secsignid.
            if (StringUtils.isBlank(extendedSecSignId)) {
                throw new ErrorCodeException("Cannot create a SecSignID with empty username.", 400);
            }

            // Requires the current session to be a SignUpSession; the invite is only loaded when
            // the session refers to one.
            SignUpSession signUpSession = (SignUpSession) session;
            SignUpInvite invite = null;
            if (signUpSession.forwardToLoginMethod() != null) {
                invite = ServiceLocator.getInstance(SignUpInviteDao.class).findById(signUpSession.forwardToLoginMethod(), conn);
            }

            // The same config choice as in executePost: the external config once the login is
            // complete, otherwise the session's config.
            SignUpConf signUpConf = signUpSession.getSignUpConf();
            // use the external config if the login is complete
            if (signUpSession.isLoginComplete()) {
                signUpConf = SecPkiSessionRegistry.getInstance().getSignUpConfigService().loadExternalConfig(orgId);
            }

            if (signUpConf == null) {
                throw new ErrorCodeException("Failed to load signup config!", 500);
            }
            Logger.logInfo("Create SecSign ID with new name '" + extendedSecSignId + "'.");
            //build profile from available information
            IdProfile profile = buildIdProfile((Collection<String>) null);
            if (StringUtils.isBlank(profile.getEmailAddress())) {
                //if no email address exists in profile, take the one of the signup session
                profile.setEmailAddress(((SignUpSession)session).shouldRequirePassword());
            }
            if(signUpSession.forwardToSetup() != null) {
                SignUpItemDao.fillProfileFromEid(profile,signUpSession.forwardToSetup());
            }

            // Check if secsignid already exists.
            SecSignID sS = findSecSignId(extendedSecSignId, false, dbSession, conn);

            // The email is marked for verification when the profile address equals the session
            // address exactly, case included; two null values also count as equal.
            boolean verifyEmail =
                    Objects.equals(profile.getEmailAddress(), ((SignUpSession) session).shouldRequirePassword());
            // Create secsign id with profile
            if (sS == null) {
                ServiceLocator.getInstance(IdProfileService.class).save(profile, null, orgId, conn);
                Long userCreatorId = getSessionUserId();
                boolean accountCreation = true;
                String description = describeSignUpSource(signUpSession.forwardToLoginMethod(), dbSession, conn);
                LoginMethodRef loginMethodRef = new LoginMethodRef(LoginMethod2.SIGNUP, description);
                getIdServerClient().createSecSignIdWithProfile(extendedSecSignId, null, orgId, profile, verifyEmail, publicKey, accountCreation, sPin, userCreatorId, loginMethodRef, conn);
                Logger.logInfo("Created SecSign ID with username '" + extendedSecSignId + "' in org '" + dbSession.getOrgShortName(orgId, conn) + "'.");
            } else {
                String description = getSessionInfo().describe();
                getIdServerClient().updateSecSignId(sS, null, null, description, null, "SignUp", profile, verifyEmail, false, null, conn);
            }

            Map<String, Object> secSignIdMap = new HashMap<>();
            secSignIdMap.put("secsignid", extendedSecSignId);

            // Now the invited email address is good
            if (invite != null && StringUtils.equalsIgnoreCase(profile.getEmailAddress(), invite.getEmailAddress())) {
                profile.setEmailAddressVerifd(true);
                Logger.logInfo("Setting the e-mail address as confirmed for SecSign ID  '" + sS + "'.");
            }

            // Fill out profile data
            SecSignID newSecId = findSecSignIdWithFlag(extendedSecSignId, orgId, true, false, dbSession, conn);
            IdProfile newSecIdProfile = new IdProfile();
            newSecIdProfile.setUserIdId(newSecId.getUserIdId());
            ServiceLocator.getInstance(IdProfileDao.class).updateProfile(profile, newSecIdProfile, conn);

            //update extended person data
            List<SignUpItem> extendedUserData = signUpConf.getSignUpItems().stream().filter(e -> e.getColumnName().startsWith("ext_")).collect(Collectors.toList());
            if (extendedUserData != null && !extendedUserData.isEmpty()) {
                for (SignUpItem extendedSignUpItem : extendedUserData) {
                    String columnName = extendedSignUpItem.getColumnName();
                    if (hasParameter(columnName)) {
                        int column = Integer.parseInt(columnName.substring(4));
                        String value = getParameter(new String[]{columnName});
                        ServiceLocator.getInstance(SecSignIdBL.class).updateExtPersonData(newSecId.getUserName(), getEffectiveOrgId(), column, new String[]{value}, conn);
                    }
                }
            }

            // assign groups for common users to the new SecSign ID
            Set<Long> userGroupIds = SecPkiSessionRegistry.getInstance().getSignUpConfigService().getUserGroupIds(signUpConf);
            if (!userGroupIds.isEmpty()) {
                updateUserGroups(newSecId.getUserIdId(), userGroupIds, true, dbSession, conn);
            }

            // Update the group assignments of the user
            Set<Long> loginTypeGroupIds = SecPkiSessionRegistry.getInstance().getSignUpConfigService().getLoginTypeGroupIds(signUpConf);
            if (!loginTypeGroupIds.isEmpty()) {
                updateUserGroups(newSecId.getUserIdId(), loginTypeGroupIds, true, dbSession, conn);
            }

            // The password is set only when the password field is visible for this config and
            // address.
            String pw = getParameter(new String[]{"pw"});
            int pinLocalGen = 2;
            if (SignUpConfigService.isVisibleToLoginType(signUpConf, profile.getEmailAddress())) {
                setUserPassword(newSecId, pw, false, pinLocalGen, dbSession, conn);
            }
            //update the login type
            Integer loginTypeEmail = 2;
            SecSignIdBL secSignIdDao = ServiceLocator.getInstance(SecSignIdBL.class);
            secSignIdDao.updateLoginType(newSecId, loginTypeEmail, conn);
            Logger.logInfo("Successfully created the SecSign ID '" + extendedSecSignId + "'.");
            return secSignIdMap;

        } catch (Exception e) {
            int resultCode = 500;
            if (e instanceof DatabaseException) {
                resultCode = 400;
            }
            throw new ErrorCodeException("SecSign ID cannot be created: " + e.getMessage(), resultCode, e);
        }
    }

    /**
     * The request of the sign-up; its description is stored as origin detail of an updated SecSign ID.
     */
    private final HttpRequest3 getSessionInfo() {
        // Gives the current request, whose describe text is stored as the origin detail when an
        // existing SecSign ID is updated.
        return getRequest();
    }

    /**
     * Picks the origin text from the invite: no invite id means public signup, inviter null or -1
     * means two step signup, invite state 0 means invited by the named inviter, state 5 means
     * requested and approved; any other state yields null.
     */
    private final String describeSignUpSource(Long forwardToLoginMethod, AppContext dbSession, Connection conn) throws SQLException, ErrorCodeException, StatusException {
        if (forwardToLoginMethod == null) {
            //this particular public signup is not tied to an invitation
            return "User signed up using the public SignUp.";
        }
        SignUpInviteDao inviteDao = ServiceLocator.getInstance(SignUpInviteDao.class);
        SignUpInvite invite = inviteDao.findById(forwardToLoginMethod, conn);
        Long inviterId = invite.getInviterId();
        if(inviterId == null || inviterId.equals(-1l)) {
            return "User signed up using the two step public SignUp.";
        }
        SecSignID inviter = getSecSignIdForUser(inviterId, dbSession, conn);
        if(invite.getSignUpInviteState() == Long.valueOf(0L)) {
            return "User was invited to sign up by " + inviter.getUserName() + " (" + inviterId + ")";
        }
        if(invite.getSignUpInviteState() == Long.valueOf(5L)) {
            return "User requested a SignUp and was approved by " + inviter.getUserName() + " (" + inviterId + ")";
        }
        return null;
    }

    /**
     * Assigns user groups to a user account. This does not remove them from the old groups when using the 'overwriteAssignments' flag.
     */
    protected void updateUserGroups(long userIdId, Set<Long> userGroupIds, boolean overwriteAssignments, AppContext dbSession, Connection conn) throws ErrorCodeException, SQLException {
        // With overwriteAssignments the caller's set is extended in place with the user's current
        // groups, so the update sends the union; groups named "Anonymous" or without a name are
        // left out and so dropped.
        if (overwriteAssignments) {
            // Exclude anonymous user group
            try {
                List<UserGroup> groups = ServiceLocator.getInstance(UserGroupDao2.class).findByUserIdWithOptions(userIdId, false, false, conn);
                for (UserGroup group : groups) {
                    // anonymous group is not allowed
                    if (group.getName() != null && !group.getName().equalsIgnoreCase("Anonymous")) {
                        userGroupIds.add(group.getId());
                    } else {
                        Logger.logWarning("User was member of the group 'Anonymous' which is not allowed. Ignore this group to remove user as a member.");
                    }
                }
            } catch (StatusException e) {
                Logger.logError("Cannot get usergroups of user with id '" + userIdId + "'");
                throw new ErrorCodeException("User groups of user cannot be updated: " + e.getMessage(), 500, e);

            }
        }

        // The request uses the session's organization id; the response is checked before the cache
        // is cleared, so a rejected update leaves the cache as it was.
        Long[] groups = userGroupIds.toArray(new Long[0]);
        SecSignIdMemberRequest userGroupAssignmentRequest = new SecSignIdMemberRequest();
        userGroupAssignmentRequest.setUserIdId(userIdId);
        userGroupAssignmentRequest.setUserGroupIds(groups);
        userGroupAssignmentRequest.setOrgId(getSessionOrgId());

        SignatureUnitResponse response;
        try {
            response = ServiceLocator.getInstance(UserRoleDao2.class).updateUserRoles(conn, userGroupAssignmentRequest);
        } catch (Exception e) {
            throw new ErrorCodeException("User groups of user cannot be updated: " + e.getMessage(), 500, e);
        }
        checkPkiResponse(response);
        clearCache();
    }

    /**
     * Sets a password for the SecSignID.
     * @param secSignId the SecSignID to set the password for
     * @param password the new password
     * @param rememberLogin not used
     * @param pinLocalGen the password generation mode passed to the id server
     * @throws ErrorCodeException if the password cannot be updated
     */
    private final void setUserPassword(SecSignID secSignId, String password, boolean rememberLogin, int pinLocalGen, AppContext dbSession, Connection conn) throws ErrorCodeException, StatusException {
        Logger.logInfo("Set user password for secsignid  '" + secSignId.getUserName() + "'.");
        // The stored password is updated only when the id server reports success; a false result
        // skips the update without raising an error.
        boolean noError = getIdServerClient().setPassword(password, null, secSignId.getUserName(), null, pinLocalGen, getSessionOrgId(), conn);
        if (noError) {
            try {
                ServiceLocator.getInstance(SecSignIdBL.class).updatePassword(secSignId, password, false, conn);
            } catch (Exception ex) {
                throw new ErrorCodeException("The password cannot be updated for '" + secSignId.getUserName() + "': " + ex.getMessage(), 500, ex);
            }
        }
    }

    /**
     * Maps each mandatory form name to an eID attribute: firstname and middlename use the given
     * names, address1 and address2 the street, birthcountry the nationality. Any name without a
     * mapping fails the check. Example: ["lastname", "email"] returns false even when the family
     * name is present, because "email" hits the default case.
     */
    private final boolean hasMandatoryValues(EidAttributes eidResponse, List<String> mandatoryItems) {
        // in case there are no mandatory values then we return true
        if (mandatoryItems == null || mandatoryItems.isEmpty())
            return true;

        // every mandatory value must be present in the eID response
        for (String s : mandatoryItems) {
            switch (s) {
            case "firstname":
            case "middlename":
                if (StringUtils.isBlank(eidResponse.getGivenNames()))
                    return false;
                break;
            case "lastname":
                if (StringUtils.isBlank(eidResponse.getFamilyNames()))
                    return false;
                break;
            case "title":
                if (StringUtils.isBlank(eidResponse.getAcademicTitle()))
                    return false;
                break;
            case "birthdate":
                if (StringUtils.isBlank(eidResponse.getDateOfBirth()))
                    return false;
                break;
            case "birthplace":
                if (StringUtils.isBlank(eidResponse.getPlaceOfBirth()))
                    return false;
                break;
            case "birthcountry":
                if (StringUtils.isBlank(eidResponse.getNationality()))
                    return false;
                break;
            case "address1":
            case "address2":
                if (StringUtils.isBlank(eidResponse.getStreet()))
                    return false;
                break;
            case "city":
                if (StringUtils.isBlank(eidResponse.getCity()))
                    return false;
                break;
            case "zip":
                if (StringUtils.isBlank(eidResponse.getZipCode()))
                    return false;
                break;
            case "state":
                if (StringUtils.isBlank(eidResponse.getState()))
                    return false;
                break;
            case "country":
                if (StringUtils.isBlank(eidResponse.getCountry()))
                    return false;
                break;

            default:
                return false;
            }
        }
        // all values found in the eID response
        return true;
    }
}
