/*
 * Serves the admin REST endpoints for user signup, choosing the action from the first path
 * parameter. GET lists open invites, requested invites or the signup configurations; POST saves a
 * configuration, approves requests or sends email invites; PUT deletes configurations or single
 * invites. Every branch first checks isRedirectEnabled and then a named permission before doing
 * any work, and it writes its results into the inherited resultMap. Invites go through one path:
 * contacts are de-duplicated, a SignUpConf is chosen, usernames may be filtered, SignUpInviteDao
 * creates the invite records, and sendInviteEmail mails each link. A failed email is counted, not
 * thrown.
 */
package seltato;

import java.net.HttpURLConnection;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import welroren.mobile.bo.SignUpInvite;
import welroren.user.bo.SignUpConf;
import welroren.user.bo.SignUpItem;

/**
 * REST handler whose GET, POST and PUT overrides dispatch on getParam(0) compared
 * case-insensitively. Each branch is guarded by an accessChecker permission string or, for reading
 * configurations, by checkWorkflowRights.
 */
public class SignUpAdmin extends RestRequestHandler {

    /**
     * Either redirect being disabled or an unmatched first parameter ends in
     * unknownParameterError. The "invite" branch only matches when the "resend" parameter is also
     * true, so a plain GET on "invite" falls through to that error.
     */
    @Override
    protected void executeGet(AppContext appContext, Connection connection) throws SQLException, StatusException, ErrorCodeException {
        if (isRedirectEnabled()) {
            if (getParam(0).equalsIgnoreCase("invites")) {
                if (!accessChecker.isAllowed("welroren.secsignid.rest.v1.SignUp.getSignUpInviteList", appContext, connection)) {
                    throw new ErrorCodeException("User '" + accessChecker.getUserName() + "' is not allowed to view the signup invite list.", HttpURLConnection.HTTP_FORBIDDEN);
                }
                // The returned map is keyed by invite email address and is placed under
                // "activeinvites". It is empty when there are no open invites.
                Map<String, Object> inviteMap = getSignUpInviteMap(appContext, connection);
                resultMap.put("activeinvites", inviteMap);
            } else if (getParam(0).equalsIgnoreCase("invite") && isParamTrue("resend")) {
                if (!accessChecker.isAllowed("welroren.secsignid.rest.v1.SignUp.sendSignUpInvite", appContext, connection)) {
                    throw new ErrorCodeException("User '" + accessChecker.getUserName() + "' is not allowed to view the signup invite list.", HttpURLConnection.HTTP_FORBIDDEN);
                }
                // The invite id comes from the second path parameter. Long.valueOf throws
                // NumberFormatException if it is missing or not numeric.
                resendInvite(Long.valueOf(getParam(1)), getEffectiveOrgId(), appContext, connection);
            } else if (getParam(0).equalsIgnoreCase("requests")) {
                if (!accessChecker.isAllowed("welroren.secsignid.rest.v1.SignUp.getSignUpRequestList", appContext, connection)) {
                    throw new ErrorCodeException("User '" + accessChecker.getUserName() + "' is not allowed to view the signup request list.", HttpURLConnection.HTTP_FORBIDDEN);
                }
                Map<String, Object> requestMap = getSignUpRequestMap(appContext, connection);
                resultMap.put("activerequests", requestMap);
            } else if (getParam(0).equalsIgnoreCase("config")) {
                // Unlike the other branches, this one checks checkWorkflowRights with the
                // TENANT_ADMIN role, not only accessChecker.isAllowed.
                if (!checkWorkflowRights("welroren.secsignid.rest.v1.SignUp.getSignUpConfiguration", Collections.singletonList(TenantRole.TENANT_ADMIN), appContext)) {
                    throw new ErrorCodeException("User '" + accessChecker.getUserName() + "' is not allowed to get signup configuration.", HttpURLConnection.HTTP_FORBIDDEN);
                }
                // The resultMap keys are the usecase names returned by toUsecaseName. Usecase 0
                // holds a map of configurations keyed by id, usecase 1 holds the single external
                // configuration, and "default" holds a freshly built default configuration.
                String usecaseName = SignUpConfigService.toUsecaseName(0);
                resultMap.put(usecaseName, getConfigsForUsecase(0, appContext, connection));
                usecaseName = SignUpConfigService.toUsecaseName(1);
                resultMap.put(usecaseName, getSignUpConfigMap(appContext, connection));
                // get the default config
                resultMap.put("default", getDefaultConfigMap());
            } else {
                throw unknownParameterError();
            }
        } else {
            throw unknownParameterError();
        }
    }

    /**
     * Loads the external configuration for the effective organization and passes it through
     * mapUserGroupIds before flattening it into a map. Both steps must run in this order, because
     * the map is built from the returned object.
     */
    private final Map<String, Object> getSignUpConfigMap(AppContext appContext, Connection connection) throws SQLException, StatusException, ErrorCodeException {
        SignUpConf signUpConf = SecPkiSessionRegistry.getInstance().getSignUpConfigService().loadExternalConfig(getEffectiveOrgId());
        signUpConf = SecPkiSessionRegistry.getInstance().getSignUpConfigService().mapUserGroupIds(signUpConf);
        return signUpConfToMap(signUpConf);
    }

    /**
     * Each configuration returned by listConfigs is run through mapUserGroupIds and stored under
     * its id as a string. A configuration with a null id is stored under "default", so a later
     * null-id entry replaces an earlier one in the HashMap.
     */
    private final Map<String, Object> getConfigsForUsecase(int usecase, AppContext appContext, Connection connection) throws SQLException, StatusException, ErrorCodeException {
        Map<String, Object> active = new HashMap<>();

        List<SignUpConf> configs = SecPkiSessionRegistry.getInstance().getSignUpConfigService().listConfigs(usecase,
                getEffectiveOrgId());

        for (SignUpConf signUpConf : configs) {
            signUpConf = SecPkiSessionRegistry.getInstance().getSignUpConfigService().mapUserGroupIds(signUpConf);
            Map<String, Object> configs1 = signUpConfToMap(signUpConf);
            active.put(signUpConf.getId() == null ? "default" : signUpConf.getId().toString(), configs1);
        }
        return active;
    }

    /**
     * The default is built from getSessionOrgId, not from the effective org id that the other
     * lookups use.
     */
    private final Map<String, Object> getDefaultConfigMap() {
        SignUpConf defaultConfig = SignUpConfigService.createDefaultConfig(getSessionOrgId());
        return signUpConfToMap(defaultConfig);
    }

    /**
     * A new DAO is built with the request's app and auth context, and it lists the open invites of
     * the effective org. Each invite becomes a data map enriched with a formatted creation date
     * and its signup link. Entries are keyed by email address, so two invites for the same address
     * leave only the last one.
     */
    private final Map<String, Object> getSignUpInviteMap(AppContext appContext, Connection connection) throws StatusException {
        SignUpInviteDao signUpInvImpl = new SignUpInviteDao(appContext, getAuthContext());
        List<SignUpInvite> invites = signUpInvImpl.listOpenInvites(getEffectiveOrgId(), connection);
        Map<String, Object> inviteMap = new HashMap<>();
        if (invites.isEmpty()) {
            return inviteMap;
        }
        for (SignUpInvite invite : invites) {
            Map<String, Object> signUpFields = signUpInviteToMap(invite);

            Date dateCreated = invite.getCreatedDate();
            if (dateCreated != null) {
                // A SimpleDateFormat instance is created per entry because that class is not
                // thread-safe. The pattern gives values like 2001.02.03 04:05:06.
                SimpleDateFormat formatter = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss");
                String dateString = formatter.format(dateCreated);
                signUpFields.put("datecreated", dateString);
            }
            // The link is the server base URL joined with "/", then the signup path, then
            // "?secret=" and the URL-encoded OTP of the invite.
            signUpFields.put("inviteurl", StringUtils.joinPath(getServerBaseUrl(), "/") + SignUpHandler.signupPath + "?secret=" + StringUtils.urlEncode(invite.getOtp()));
            inviteMap.put(invite.getEmailAddress(), signUpFields);
        }
        return inviteMap;
    }

    /**
     * Flattens an invite into a field map through the inherited toDataMap. Both listing methods
     * add their own keys to the returned map.
     */
    private static Map<String, Object> signUpInviteToMap(SignUpInvite invite) {
        return toDataMap(invite);
    }

    /**
     * Same shape as getSignUpInviteMap but for requested invites. These entries get a creation
     * date but no invite URL.
     */
    private final Map<String, Object> getSignUpRequestMap(AppContext appContext, Connection connection) throws StatusException {
        SignUpInviteDao signUpInvImpl = new SignUpInviteDao(appContext, getAuthContext());
        List<SignUpInvite> requests = signUpInvImpl.listRequestedInvites(getEffectiveOrgId(), connection);
        Map<String, Object> requestMap = new HashMap<>();
        if (requests.isEmpty()) {
            return requestMap;
        }
        for (SignUpInvite request : requests) {
            Map<String, Object> signUpFields = signUpInviteToMap(request);
            Date dateCreated = request.getCreatedDate();
            if (dateCreated != null) {
                SimpleDateFormat formatter = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss");
                String dateString = formatter.format(dateCreated);
                signUpFields.put("datecreated", dateString);
            }
            requestMap.put(request.getEmailAddress(), signUpFields);
        }
        return requestMap;
    }

    /**
     * Dispatches the POST actions. If redirect is disabled or the first parameter matches no
     * branch, the method returns without an error and without writing to resultMap.
     */
    @Override
    protected void executePost(AppContext appContext, Connection connection) throws SQLException, StatusException, ErrorCodeException {
        if (isRedirectEnabled()) {
            if (getParam(0).equalsIgnoreCase("config")) {
                if (!accessChecker.isAllowed("welroren.secsignid.rest.v1.SignUp.updateSignUpConfiguration", appContext, connection)) {
                    throw new ErrorCodeException("User '" + accessChecker.getUserName() + "' is not allowed to update signup configuration.", HttpURLConnection.HTTP_FORBIDDEN);
                }
                saveSignUpConfiguration(appContext, connection);
            } else if (getParam(0).equalsIgnoreCase("approverequest")) {
                if (!accessChecker.isAllowed("welroren.secsignid.rest.v1.SignUp.sendSignUpInvite", appContext, connection)) {
                    throw new ErrorCodeException("User '" + accessChecker.getUserName() + "' is not allowed to invite a user for signup.", HttpURLConnection.HTTP_FORBIDDEN);
                }
                // Approval needs "approvedrequests" to be true, and then reads it as a list of
                // ids. Long.valueOf on "configid" throws NumberFormatException if that parameter
                // is absent. An empty id list sends nothing.
                if (isParamTrue("approvedrequests")) {
                    List<Long> requestList = getLongList("approvedrequests");
                    Long configId = Long.valueOf(getParameter("configid"));
                    if (!requestList.isEmpty()) {
                        sendInvitesForRequests(requestList, configId, appContext, connection);
                    }
                }
            } else if (getParam(0).equalsIgnoreCase("emailinvite")) {
                if (!accessChecker.isAllowed("welroren.secsignid.rest.v1.SignUp.sendSignUpInvite", appContext, connection)) {
                    throw new ErrorCodeException("User '" + accessChecker.getUserName() + "' is not allowed to invite a user for signup.", HttpURLConnection.HTTP_FORBIDDEN);
                }
                Long configId = getLongValue("configid");
                // Two ways to invite: a single contact given by emailtoinvite, givenname and
                // lastname, or a bulk CSV upload signalled by emailattr. Any other combination
                // fails with wrongParameterCountError.
                if (hasAllParameters("emailtoinvite", "givenname", "lastname")) {
                    String email = getParameter("emailtoinvite");
                    // The seat limits are checked only for tenant organizations. Non-tenants go
                    // straight to the email check and sending.
                    if (OrgDao.isTenant(getEffectiveOrgId(), connection)) {
                        Long limit = BusinessLogicRegistry.getInstance(OrgRestrictionDao.class)
                                .getRestriction(getEffectiveOrgId(), connection).getMaxSecSignUsers();
                        if (limit != null) {
                            long activeInvites = BusinessLogicRegistry.getInstance(SignUpInviteDao.class)
                                    .countActiveInvites(getEffectiveOrgId(), connection);
                            long activeRegs = BusinessLogicRegistry.getInstance(UserIdService2.class)
                                    .countActiveSecSignIds(getEffectiveOrgId(), connection);
                            // Open invites count against the limit like registered IDs. Example:
                            // with limit 10, 7 active IDs and 3 open invites, 7 + 3 >= 10, so the
                            // request is refused with 403. The second message text, which also
                            // includes the invite count, is used whenever at least one invite is
                            // open.
                            if (activeInvites + activeRegs >= limit) {
                                String msg = String.format(getTranslatedText("71000576"), activeRegs);
                                if (activeInvites > 0) {
                                    msg = String.format(getTranslatedText("71000577"), activeRegs, activeInvites);
                                }
                                throw new ErrorCodeException(msg, HttpURLConnection.HTTP_FORBIDDEN);
                            }
                        }
                        SignUpConfigService configService = SecPkiSessionRegistry.getInstance()
                                .getSignUpConfigService();
                        Long contigentUserTypeId = configService.getConfigById(configId, getEffectiveOrgId())
                                .getCntngntUserTypeId();
                        TenantUserRestriDao tenantRedtriDao = SecPkiSessionRegistry.getInstance()
                                .getTenantUserRestriDao();
                        try {
                            // The per-user-type limit applies only when the chosen configuration
                            // names a contingent user type and a tenant restriction row exists for
                            // the org. Pending invites are counted by looking up the configuration
                            // for each open invite's getCreatedBy value and comparing its
                            // contingent user type.
                            if (contigentUserTypeId != null && tenantRedtriDao.existsByOrgId(getEffectiveOrgId())) {
                                PaymentUserInfoDao paymentDao = SecPkiSessionRegistry.getInstance()
                                        .getPaymentUserInfoDao();
                                int maxCount = tenantRedtriDao.getMaxCount(getEffectiveOrgId(), contigentUserTypeId);
                                int currentCount = paymentDao.countPaymentUserInfos(getEffectiveOrgId(),
                                        contigentUserTypeId);
                                List<SignUpInvite> openInvites = BusinessLogicRegistry.getInstance(SignUpInviteDao.class)
                                        .listOpenInvites(getEffectiveOrgId(), connection);
                                int pendingCount = 0;
                                for (SignUpInvite pendingInvite : openInvites) {
                                    if (pendingInvite.getCreatedBy() != null) {
                                        SignUpConf config = configService.getConfigById(pendingInvite.getCreatedBy(),
                                                getEffectiveOrgId());
                                        Long configUserTypeId = config.getCntngntUserTypeId();
                                        if (configUserTypeId != null && configUserTypeId.equals(contigentUserTypeId)) {
                                            pendingCount++;
                                        }
                                    }
                                }
                                // Example: maxCount 5, 3 existing payment user infos and 2
                                // matching open invites give 5 <= 5, so the invite is refused.
                                // With 1 pending invite, 5 <= 4 is false and sending goes on.
                                if (maxCount <= (currentCount + pendingCount)) {
                                    String msg = String.format(getTranslatedText("71000752"), (long) maxCount,
                                            (long) currentCount, (long) pendingCount);
                                    throw new ErrorCodeException(msg, HttpURLConnection.HTTP_FORBIDDEN);
                                }
                            }
                        } catch (DaoException e) {
                            // A DAO failure while counting is reported as 500 and stops the
                            // invite, rather than skipping the limit check.
                            throw new ErrorCodeException("Can't check tenant user restiction", HttpURLConnection.HTTP_INTERNAL_ERROR, e);
                        }
                    }
                    // This check runs after the limit checks, so a blank email on a tenant still
                    // costs those DAO lookups before it is rejected.
                    if (!StringUtils.hasText(email)) {
                        throw wrongParameterCountError();
                    }
                    // The single contact is wrapped in a one-element list so it shares the bulk
                    // path in sendInvites. The optional "title" parameter may be null.
                    sendInvites(Collections.singletonList(
                            new ContactInfo(
                                    email,
                                    getParameter("givenname"),
                                    getParameter("lastname"),
                                    getParameter("title")
                            )
                    ), configId, getEffectiveOrgId(), appContext, connection);
                } else if (isParamTrue("emailattr")) {
                    // Any StatusException from the parameter check, the CSV parsing or sendInvites
                    // becomes a 400. "success" is set only after sendInvites returns normally.
                    try {
                        requireParameters("emailattr", "fieldvalues", "givennameattr", "lastnameattr");

                        sendInvites(
                                createInvitesFromCsv(
                                        (Map<String, Object>) getParameters().get("fieldvalues"),
                                        getParameter("emailattr"),
                                        getParameter("titleattr"),
                                        getParameter("givennameattr"),
                                        getParameter("lastnameattr")
                                ),
                                configId,
                                getEffectiveOrgId(),
                                appContext, connection
                        );

                        resultMap.put("success", true);
                    } catch (StatusException e) {
                        throw new ErrorCodeException("Cannot invite the user for the posted CSV formatted data.", HttpURLConnection.HTTP_BAD_REQUEST, e);
                    }
                } else {
                    throw wrongParameterCountError();
                }
            }
        }
    }

    /**
     * Turns parallel CSV columns into ContactInfo rows: entry i of each column forms contact i.
     * The null checks and the blank-name check must pass before any column is read.
     */
    private final List<ContactInfo> createInvitesFromCsv(@NotNull Map<String, Object> fieldValues, @NotNull String emailAttrName, String titleAttrName, @NotNull String givenNameAttrName, @NotNull String lastNameAttrName) throws StatusException {
        Objects.requireNonNull(fieldValues, "Can't create signup invites from csv because fieldValues is null");
        Objects.requireNonNull(emailAttrName, "Can't create signup invites from csv because emailAttrName is null");
        Objects.requireNonNull(givenNameAttrName, "Can't create signup invites from csv because givennameAttrName is null");
        Objects.requireNonNull(lastNameAttrName, "Can't create signup invites from csv because lastnameAttrName is null");

        if (StringUtils.anyBlank(lastNameAttrName, emailAttrName, givenNameAttrName)) {
            throw new StatusException(HttpURLConnection.HTTP_BAD_REQUEST, "Cannot create SignUp invites from CSV because not all required attribute names were provided.");
        }

        // Each column is read by its attribute name and cast to a Collection of strings. A name
        // with no entry in fieldValues makes get return null, so toArray throws
        // NullPointerException.
        String[] emails = ((Collection<String>) fieldValues.get(emailAttrName)).toArray(new String[0]);
        String[] givenNames = ((Collection<String>) fieldValues.get(givenNameAttrName)).toArray(new String[0]);
        String[] lastNames = ((Collection<String>) fieldValues.get(lastNameAttrName)).toArray(new String[0]);
        String[] titles;

        if (fieldValues.get(titleAttrName) != null) {
            titles = ((Collection<String>) fieldValues.get(titleAttrName)).toArray(new String[0]);
        } else {
            // The title column is optional. Without it, an array of nulls of the email column's
            // length keeps the length check below and the indexing in the loop valid.
            titles = new String[emails.length];
        }

        // All four columns must have the same length. Example: 3 emails, 3 given names and 2 last
        // names are rejected with 400 before any contact is built.
        if (emails.length != givenNames.length || emails.length != lastNames.length || emails.length != titles.length) {
            throw new StatusException(HttpURLConnection.HTTP_BAD_REQUEST, "The CSV file was faulty and did not contain equal amount of entries for the required values for the invites.");
        }

        List<ContactInfo> invites = new ArrayList<>(emails.length);

        for (int i = 0; i < emails.length; i++) {
            // Indices are added in ascending order, so add(i, …) only appends and keeps the row
            // order of the CSV.
            invites.add(i, new ContactInfo(emails[i], givenNames[i], lastNames[i], titles[i]));
        }

        return invites;
    }

    /**
     * Turns stored signup requests into invites through startSignUpRequests and mails each one.
     * Failures are logged and collected in a local set, and this method writes no counts to
     * resultMap.
     */
    private final void sendInvitesForRequests(List<Long> requestList, Long configId, AppContext appContext, Connection connection) throws ErrorCodeException, StatusException, SQLException {
        SignUpInviteDao signUpInvImpl = new SignUpInviteDao(appContext, getAuthContext());

        Logger.logVerbose("SignUp: Checking for pending SignUp invites for the provided emails. If no pending invite is found, a new invite will be created.");
        Long creatorId = null;
        // The creator id stays null when no accessChecker is set.
        if (accessChecker != null) {
            creatorId = accessChecker.getUserIdObject().getId();
        }
        List<SignUpInvite> signUpInviteList = signUpInvImpl.startSignUpRequests(requestList,
                21, configId, creatorId, getEffectiveOrgId(), connection);

        Logger.logVerbose("SignUp: Out of " + requestList.size() + " requests " + signUpInviteList.size() + " were started.");
        Set<String> invitesFailed = new HashSet<>(); //email addresses for which no email could be send (or whose initial invite failed somehow)

        // resolveLanguage is used here, while sendInvites builds its language itself.
        String language = resolveLanguage(appContext);

        Logger.logVerbose("SignUp: Start sending invite emails in language '" + language + "'.");
        for (SignUpInvite signUpInvite : signUpInviteList) {
            Logger.logVerbose("Send new signup invite for email " + signUpInvite.getEmailAddress());
            try {
                sendInviteEmail(TransferObject.copyToTo(signUpInvite, new ContactInfo()), language, getEffectiveOrgId(), appContext, connection);
            } catch (Exception e) {
                Logger.logException(e, "SignUp: Failed to invite '" + signUpInvite.getEmailAddress() + "'");
                invitesFailed.add(signUpInvite.getEmailAddress());
            }
        }
    }

    /**
     * Returns false both when the name is taken and when the availability check throws
     * ErrorCodeException. A failed check therefore counts as "not available".
     */
    private final boolean isUsernameUnique(String username, AppContext appContext, Connection connection) {
        try {
            return OrgTenantUtils.isUsernameAvailable(username, getEffectiveOrgId(), false, connection);
        } catch (ErrorCodeException e) {
            Logger.logException(e, "Failed to check if this username is unique.");
            return false;
        }
    }

    /**
     * validateUsername signals rejection by throwing CodedAuthException, so reaching the return
     * statement means the name passed.
     */
    private final boolean isUsernameAllowed(String username, AppContext appContext, Connection connection) {
        try {
            getIdServerClient().validateUsername(username, getEffectiveOrgId(), connection);
            return true;
        } catch (CodedAuthException e) {
            Logger.logVerbose("SignUp: The username '" + username + "' is not allowed and no invite will be send.");
            Logger.logException(e);
            return false;
        }
    }

    /**
     * Creates signup invites for the given contacts and sends each of them an email with the invite link.
     *
     * @param contacts All contacts that shall be invited.
     * @param configId signup configuration. If it is null, the login
     *                 configuration is used
     * @param orgId    The organization of the new invites.
     * @param appContext The application context.
     * @param connection The database connection.
     */
    public void sendInvites(@NotNull List<ContactInfo> contacts, Long configId, @NotNull Long orgId, AppContext appContext, Connection connection) throws ErrorCodeException, SQLException, StatusException {
        Objects.requireNonNull(orgId, "Can't create the signup invites because orgid is null");

        if (CollectionUtils.isNullOrEmpty(contacts)) {
            throw new ErrorCodeException("No invites given", HttpURLConnection.HTTP_BAD_REQUEST);
        }

        Logger.logVerbose("SignUp: " + contacts.size() + " entries provided to invite.");
        resultMap.put("entriesprovided", (long) contacts.size());

        //trim and lowercase the entries, they are used as keys of the map below
        contacts.forEach(contactInvite -> contactInvite.setFirstName(contactInvite.getFirstName().trim().toLowerCase()));

        //drop entries without text and keep only the first of identical ones:
        Map<String, ContactInfo> uniqueInvites = contacts.stream()
                .filter(contactInvite -> StringUtils.hasText(contactInvite.getFirstName()))
                .collect(Collectors.toMap(
                        ContactInfo::getFirstName,
                        Function.identity(),
                        (invite1, invite2) -> invite1
                ));

        // Reached when every contact had a blank key after trimming.
        if (uniqueInvites.isEmpty()) {
            throw new ErrorCodeException("No emails given", HttpURLConnection.HTTP_BAD_REQUEST);
        }

        SignUpConf signUpConf;
        // Without a configId the organization's login configuration is used. Otherwise the
        // configuration is looked up by id within orgId.
        if (configId == null) {
            signUpConf = SecPkiSessionRegistry.getInstance().getSignUpConfigService().loadLoginConfig(orgId);
        } else {
            signUpConf = SecPkiSessionRegistry.getInstance().getSignUpConfigService().getConfigById(configId, orgId);
        }

        // Username filtering runs only when ID reuse is null or false.
        if (SoapRequestUtils.isNullOrFalse(signUpConf.getEnableIdReuse())) {
            // if we can't reuse Id's, filter out the users whose usernames are neither allowed nor available

            // only when the username is built from the email alone
            String[] fieldValuesForUsername = signUpConf.getValueNamesOfSignUpItemsForUsername();
            // Applies only when "email" is the only signup item used to build the username. An
            // email is dropped only when it is both not allowed and not unique. The keys are
            // collected into a list first, because removing from uniqueInvites while streaming its
            // key set would throw ConcurrentModificationException.
            if (fieldValuesForUsername.length == 1 && "email".equalsIgnoreCase(fieldValuesForUsername[0])) {

                uniqueInvites.keySet()
                        .stream()
                        .filter(email -> !isUsernameAllowed(email, appContext, connection))
                        .filter(email -> !isUsernameUnique(email, appContext, connection))
                        .collect(Collectors.toList())
                        .forEach(uniqueInvites::remove);
            }
        }

        // When every entry was filtered out, "sendinvites" is 0 and the method returns before
        // creating any invite, so "uniqueentries" is never written.
        if (uniqueInvites.isEmpty()) {
            Logger.logWarning("All provided emails were filtered out because they wouldn't be able to create a SecSignID with the current settings.");
            resultMap.put("sendinvites", 0L);
            return;
        }

        Logger.logVerbose("SignUp: " + uniqueInvites.size() + " unique entries were found.");
        resultMap.put("uniqueentries", (long) uniqueInvites.size());

        // Uses the registry's shared DAO instance, unlike the request-scoped DAO built in
        // sendInvitesForRequests.
        SignUpInviteDao signUpInvImpl = BusinessLogicRegistry.getInstance(SignUpInviteDao.class);

        Logger.logVerbose("SignUp: Checking for pending SignUp invites for the provided emails. If no pending invite is found, a new invite will be created.");
        Long creatorId = null;
        if (accessChecker != null) {
            creatorId = accessChecker.getUserIdObject().getId();
        }
        // The DAO finds or creates one invite per contact, and each is tied to the chosen
        // configuration's id and to the creator, if any.
        List<SignUpInvite> signUpInviteList = signUpInvImpl.createInvitesForEmails(uniqueInvites.values(),
                21, creatorId, signUpConf.getId(), orgId, connection);

        Logger.logVerbose("SignUp: Determined a SignUp invite for every provided email.");

        // Only a two-character "language" parameter is taken as given. Otherwise getLanguage() is
        // used, and the current user's language is supplied when that is empty.
        String language = getParameter("language");
        if (language == null || language.length() != 2) {
            // fall back to the configured language or the language of the current user
            language = SoapRequestUtils.orElseGetSupplied(getLanguage(),
                    () -> appContext.getCurrentUser().getLanguage());
        }

        // Each send is wrapped in its own try, so one failed email does not stop the rest. The
        // address is recorded instead.
        Set<String> invitesFailed = new HashSet<>(); //email addresses for which no email could be send (or whose initial invite failed somehow)
        Logger.logVerbose("SignUp: Start sending invite emails in language '" + language + "'.");
        for (SignUpInvite signUpInvite : signUpInviteList) {
            Logger.logVerbose("Send new signup invite for email " + signUpInvite.getEmailAddress());
            try {
                sendInviteEmail(TransferObject.copyToTo(signUpInvite, new ContactInfo()), language, orgId, appContext, connection);
            } catch (Exception e) {
                Logger.logException(e, "SignUp: Failed to invite '" + signUpInvite.getEmailAddress() + "'");
                invitesFailed.add(signUpInvite.getEmailAddress());
            }
        }

        // The success count is the number of unique entries minus the failures. Example: 5 unique
        // entries with 1 failed send gives sendinvites 4 and unsendinvites 1.
        Long successfulSends = ((long) uniqueInvites.size() - (long) invitesFailed.size());

        Logger.logVerbose("SignUp: " + successfulSends + " invites were successfully send, " + invitesFailed.size() + " invites couldn't be send.");
        resultMap.put("sendinvites", successfulSends);
        resultMap.put("unsendinvites", (long) invitesFailed.size());
    }

    /**
     * Builds the recipient from the ContactInfo copied out of an invite. Its getFirstName value is
     * used as the address, getEmail as the title, and getTitle as the secret that is URL-encoded
     * into the signup link.
     */
    private final void sendInviteEmail(ContactInfo contactInfo, String language, Long orgId, AppContext appContext, Connection connection) throws ErrorCodeException, StatusException {
        ContactTO contact = new ContactTO();
        String emailTo = contactInfo.getFirstName();
        contact.setEmailAddress(emailTo);
        contact.setLastName(contactInfo.getLastName());
        contact.setTitle(contactInfo.getEmail());
        contact.setPhone(contactInfo.getPhone());

        Logger.logVerbose("Sending new signup invite to email " + emailTo);
        String signupBaseUrl = StringUtils.joinPath(getServerBaseUrl(), "/") + SignUpHandler.signupPath;
        String signupurl = signupBaseUrl + "?secret=" + StringUtils.urlEncode(contactInfo.getTitle());
        // The fine-level log masks the secret, so the full link appears only inside the email.
        Logger.logFine("The invite URL for the email " + emailTo + " is : " + signupBaseUrl + "?secret=***");
        try {
            // The pattern builder fills the EMAIL_ADDRESS and SIGNUP_LINK placeholders. A false
            // result from sendTo is turned into a 500 ErrorCodeException, so callers see every
            // failed send as an exception.
            if (!EmailPatterns.createPattern(15, orgId)
                    .withPlaceholder("EMAIL_ADDRESS", emailTo)
                    .withPlaceholder("SIGNUP_LINK", signupurl)
                    .addRecipient(contact)
                    .sendTo(language, connection)) {
                throw new ErrorCodeException("Can't invite for a signup because the email can't be sent", HttpURLConnection.HTTP_INTERNAL_ERROR);
            }
        } catch (CodedAuthException e) {
            String error = "Failed to send the invite signup mail for the email '" + emailTo + "'";
            Logger.logVerbose(error);
            throw new ErrorCodeException(error, e);
        }
    }

    /**
     * Resending needs the given orgId to equal getOrganizationId, and the invite id must exist.
     * Otherwise the result is a 400. deleteInvite, which calls refreshInvite on the DAO, runs
     * before the email. If the email then fails, the error is wrapped in a StatusException.
     */
    private final void resendInvite(@NotNull Long signUpInviteId, @NotNull Long orgId, AppContext appContext, Connection connection) throws SQLException, StatusException {
        Objects.requireNonNull(orgId, "Can't resend the signup invite because orgid is null");
        Objects.requireNonNull(signUpInviteId, "Can't resend the signup invite because inviteId is null");

        if (!getOrganizationId().equals(orgId)) {
            throw new StatusException(HttpURLConnection.HTTP_BAD_REQUEST, "Invalid orgId");
        }

        SignUpInvite invite = BusinessLogicRegistry.getInstanceIn(SignUpInviteDao.class, getAuthContext()).findById(signUpInviteId, connection);
        if (invite == null) {
            throw new StatusException(HttpURLConnection.HTTP_BAD_REQUEST, "Invalid signUpInviteId");
        }

        deleteInvite(signUpInviteId, connection);

        String language = resolveLanguage(appContext);
        Logger.logVerbose("Send new signup invite for email " + invite.getEmailAddress());
        try {
            sendInviteEmail(TransferObject.copyToTo(invite, new ContactInfo()), language, orgId, appContext, connection);
        } catch (Exception e) {
            throw new StatusException("SignUp: Failed to resend invite for: " + invite.getEmailAddress(), e);
        }
    }

    /**
     * Example: "de" is kept; a blank value or "deu" falls back to getLanguage(). If that is null,
     * the current user's language is used, so the result can still be null only if the user has
     * none.
     */
    private final String resolveLanguage(AppContext appContext) {
        String language = getParameter("language");
        if (StringUtils.isBlank(language) || language.length() != 2) {
            language = getLanguage();
        }
        if (language == null) {
            language = appContext.getCurrentUser().getLanguage();
        }

        return language;
    }

    /**
     * Any StatusException from refreshInvite is reported as a 400 naming the invite id.
     */
    private final void deleteInvite(Long signUpInviteId, Connection connection) throws SQLException, StatusException {
        try {
            BusinessLogicRegistry.getInstanceIn(SignUpInviteDao.class, getAuthContext()).refreshInvite(signUpInviteId, connection);
        } catch (StatusException ex) {
            throw new StatusException(HttpURLConnection.HTTP_BAD_REQUEST, "No signup invite exists in this org with the provided id: " + signUpInviteId, ex);
        }
    }

    /**
     * Builds a SignUpConf and its signup items from the POST parameters, then hands them to
     * saveConfig. A "configid" that is blank, "default" or "new" leaves id null. Missing
     * "inviteduration" or "pubsignuppath" makes Long.valueOf throw NumberFormatException.
     * Boolean.valueOf yields false for any value other than "true", ignoring case.
     */
    private final void saveSignUpConfiguration(AppContext appContext, Connection connection) throws StatusException, SQLException, ErrorCodeException {
        if (!isParamTrue("usecase")) {
            throw new StatusException("The provided SignUp config is missing a usecase!");
        }

        String configName = getParameter("configname");
        String sId = getParameter("configid");
        Long id = null;
        if (StringUtils.hasText(sId) && !StringUtils.equalsIgnoreCase("default", sId) && !StringUtils.equalsIgnoreCase("new", sId)) {
            id = Long.valueOf(sId);
        }
        Long usecase = (long) SignUpConfigService.parseUsecase(getParameter("usecase"));
        // The creator passed to saveConfig and to findOrCreateTypeId is the session organization
        // id, while modifiedBy is the user id taken from accessChecker.
        Long creatorId = getSessionOrgId();
        String usergroups = getParameter("usergroupIDs");
        List<Long> logintypeids = getLongList("logintypeids");
        String loginIds = null;
        Long inviteDuration = Long.valueOf(getParameter("inviteduration"));
        Long pubSignUpPath = Long.valueOf(getParameter("pubsignuppath"));
        Boolean enableIdReuse = Boolean.valueOf(getParameter("enableidreuse"));
        Boolean enableDiffMail = Boolean.valueOf(getParameter("enabledifferingmail"));
        Boolean eIdIdentActive = Boolean.valueOf(getParameter("eididentactive"));
        String signUpLanguage = getParameter("signuplanguage");
        Long userId = accessChecker.getUserIdObject().getUserIdId();
        Long visibility = getLongValue("visibility");
        Long cntngntUserTypeId = getLongValue("cntngntusertypeid");
        // Login type ids are stored as a comma-joined string. Example: [1, 4] becomes "1,4".
        if (logintypeids != null) {
            loginIds = logintypeids.stream().map(Object::toString).collect(Collectors.joining(","));
        }
        List<Map<String, Object>> fields = MapValues.getMapList(getParameters(), "signupitems");
        List<SignUpItem> entries = new ArrayList<>();
        for (int i = 0; i < fields.size(); i++) {
            // Each "signupitems" entry carries its settings under "field". Its list position
            // becomes the column index.
            Map<String, Object> map = (Map<String, Object>) fields.get(i).get("field");
            SignUpItem item = new SignUpItem();
            String name = (String) map.get("name");
            String alias = (String) map.get("alias");
            Boolean mandatory = (Boolean) map.get("mandatory");
            Boolean forUsername = (Boolean) map.get("username");

            // A custom field is stored as a person data type found or created with the alias as
            // its text. The item name becomes "ext_" plus that type id, and the alias is cleared.
            if ("ext_custom".equals(name)) {
                //if "custom field" is selected, we create a person datatype with the selected text as alias to represent that custom field type
                PersonDataTypeDao typeDao = new PersonDataTypeDao(appContext, getAuthContext());
                Long customId = typeDao.findOrCreateTypeId(connection, alias, creatorId, true);
                if (customId == null) {
                    throw internalError("Failed to create a personDataType for the new custom value!");
                }
                name = "ext_" + customId.longValue();
                alias = "";
            }
            // An item used for the username is forced to be mandatory. A missing "username" flag
            // is null here, and unboxing it throws NullPointerException.
            if (forUsername) {
                mandatory = true;
            }
            item.setColumnIndex(i);
            item.setColumnName(name);
            item.setColumnAlias(alias);
            item.setMandatoryColumn(mandatory);
            item.setForUserName(forUsername);
            entries.add(item);
        }

        SignUpConf signUpConf = new SignUpConf();
        signUpConf.setName(configName);
        signUpConf.setUsecase(usecase);
        signUpConf.setPubSignUpPath(pubSignUpPath);
        signUpConf.setUserGroupIds(usergroups);
        signUpConf.setLoginTypeIds(loginIds);
        signUpConf.setInviteDuration(inviteDuration);
        signUpConf.setModifiedBy(userId);
        signUpConf.setEnableIdReuse(enableIdReuse);
        signUpConf.setEnableDiffMail(enableDiffMail);
        signUpConf.seteIdIdentActive(eIdIdentActive);
        signUpConf.setLanguageCode(signUpLanguage);
        signUpConf.setVisibility(visibility);
        signUpConf.setCntngntUserTypeId(cntngntUserTypeId);

        // A null contingent user type and blank user groups are registered through
        // addUpdateNullAttributes by attribute name.
        if (cntngntUserTypeId == null) {
            signUpConf.addUpdateNullAttributes("cntngntUserTypeId");
        }

        if (StringUtils.isBlank(usergroups)) {
            signUpConf.addUpdateNullAttributes("userGroupIDs");
        }
        SecPkiSessionRegistry.getInstance().getSignUpConfigService().saveConfig(id, signUpConf, entries, creatorId);
    }

    /**
     * Both branches check the deleteSignUpConfiguration permission. "config" deletes every id in
     * the second path parameter, one at a time. "invite" deletes one invite scoped to the
     * effective org.
     */
    @Override
    protected void executePut(AppContext appContext, Connection connection) throws ErrorCodeException, SQLException, StatusException {
        if (isRedirectEnabled()) {
            if (getParam(0).equalsIgnoreCase("config")) {
                if (!accessChecker.isAllowed("welroren.secsignid.rest.v1.SignUp.deleteSignUpConfiguration", appContext, connection)) {
                    throw new ErrorCodeException("User '" + accessChecker.getUserName() + "' is not allowed to get signup configuration.", HttpURLConnection.HTTP_FORBIDDEN);
                }
                Long[] configIds = getParamLongArray(1);
                // Ids are deleted one by one with no rollback here, so an exception midway leaves
                // the earlier ids deleted and no "msg" in resultMap.
                for (Long configId : configIds) {
                    deleteSignUpConfig(configId, appContext, connection);
                }
                resultMap.put("msg", "Configs " + Arrays.toString(configIds) + " were deleted.");
            } else if (getParam(0).equalsIgnoreCase("invite")) {
                if (!accessChecker.isAllowed("welroren.secsignid.rest.v1.SignUp.deleteSignUpConfiguration", appContext, connection)) {
                    throw new ErrorCodeException("User '" + accessChecker.getUserName() + "' is not allowed to get signup configuration.", HttpURLConnection.HTTP_FORBIDDEN);
                }
                Long inviteId = Long.valueOf(getParam(1));
                BusinessLogicRegistry.getInstanceIn(SignUpInviteDao.class, getAuthContext()).deleteInvite(inviteId, getEffectiveOrgId(), connection);
            } else {
                throw unknownParameterError();
            }
        } else {
            throw unknownParameterError();
        }
    }

    /**
     * Deletes through the configuration service, scoped to the effective org, and logs only after
     * deleteConfig returns.
     */
    private final void deleteSignUpConfig(Long id, AppContext appContext, Connection connection) throws SQLException, StatusException, ErrorCodeException {
        SecPkiSessionRegistry.getInstance().getSignUpConfigService().deleteConfig(id, getEffectiveOrgId());
        Logger.logVerbose("The signUpConf with the ID '" + id + "' was successfully deleted!");
    }

    /**
     * Returns the inherited allowedMethods set unchanged.
     */
    @Override
    protected Set<Integer> getAllowedMethods() {
        return allowedMethods;
    }

    /**
     * Returns null, because this handler produces only REST results and no HTML page.
     */
    @Override
    public HtmlTemplatePage createPageResponse(Connection con) {
        return null;
    }
}
