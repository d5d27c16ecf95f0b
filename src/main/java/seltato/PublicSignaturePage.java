/*
 * Serves the public signature page that an external signer reaches through a secret link, and
 * builds the links that lead to it. loadPageData checks that the session is a
 * PortalExternalSession2, sets finished flags on it and loads the step action's alternative
 * options. resolveRedirect may then store a "sendredirect" target in resultMap, and prepareView
 * fills the session with subtasks (form fields) and the result values the page needs. The
 * session's flags and subtasks persist between requests and are what getTemplateHtml reads later.
 * It picks the current subtask from the "SignaturePublic" parameter, bounces back to an earlier
 * blocking subtask if one exists, and otherwise assembles HTML from getTemplateIncludes and
 * placeholder substitution.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import welroren.forms.bo.FormInstance;
import welroren.user.bo.IdProfile;
import welroren.user.bo.UserId;
import welroren.workflow.bo.WflActionOption;
import welroren.workflow.bo.WorkflDocument;
import welroren.workflow.bo.WorkflPfDocCheck;
import welroren.workflow.bo.WorkflPfStep;
import welroren.workflow.bo.WorkflStepSigner;
import welroren.workflow.bo.WorkflowConf;
import welroren.workflow.bo.WorkflowContext;
import welroren.workflow.bo.WorkflowStep;
import welroren.workflow.bo.WorkflowTemplate;

/**
 * serverSession, step, portfolio and resultMap are used here without being declared, so they come
 * from SignaturePortalBasePage. Its loadPageData must run before the steps in this class.
 */
public class PublicSignaturePage extends SignaturePortalBasePage {
    /**
     * Set by prepareView and read afterwards by prepareWorkflowSubtasks. It stays null until
     * prepareView runs.
     */
    private WorkflowConf workflowConf;
    /**
     * Filled lazily by fillSignerDetails, so the EidAccess, OtpAccess and Ident subtasks of one
     * request share a single signer lookup.
     */
    private WorkflStepSigner stepSigner;
    /**
     * Holds only "supportinfo", which putSupportContext writes when the context has a support
     * message. When it was never written, getTemplateHtml substitutes the null it gets back.
     */
    private Map<String, String> extraInfo = new HashMap<String, String>();
    /**
     * Subtasks rendered without the shared includes template; getTemplateIncludes adds that
     * template for every other name. "Error" is in the set, so renderErrorPage also skips it.
     */
    private static final Collection<String> fullPageSubtasks =
        new HashSet<>(
            Arrays.asList(
                "Preview",
                "CheckDocument",
                "Sign",
                "Done",
                "Error"
            )
        );

    /**
     * The public signature page for the secret under the given base URL; the page, if given, goes
     * into parameter "s".
     */
    public static String buildUrl(String baseUrl, String secret, String page) {
        // For secret "abc" and page "Sign", the result is the base URL followed by the
        // SignaturePublic path, the segment "abc" and the parameter s=Sign.
        UrlBuilder builder = UrlBuilder
            .of(baseUrl)
            .appendPath( "/rest/signatureportal/v1/ui/SignaturePublic/" )
            .appendPath(secret);
        // A null page adds no "s" parameter, leaving just the secret path.
        if (page != null) {
            builder.addParam("s", page);
        }
        return builder.build();
    }

    /**
     * Passes a null query, so no "ExternSecret" segment is inserted and the page becomes the "s"
     * parameter.
     */
    public static String buildSecretSignatureUrl(Long orgId, String secret, String page) {
        return buildSignatureUrl(orgId, secret, null, page);
    }

    /**
     * The page is used as the query path segment rather than the "s" parameter. For page "Sign"
     * the path ends in Sign/ExternSecret/ followed by the secret. Both redirect producers,
     * resolveRedirect and renderRedirectPage, use this shape.
     */
    public static String buildSignatureUrlWithQuery(Long orgId, String secret, String page) {
        return buildSignatureUrl(orgId, secret, page, null);
    }

    /**
     * Segment order is fixed: SignaturePublic path, then the optional query and the literal
     * "ExternSecret", then the secret. resolveRedirect builds the same query/ExternSecret/secret
     * shape by hand from getBasePath.
     */
    public static String buildSignatureUrl(Long orgId, String secret, String query, String page) {
        UrlBuilder builder = UrlBuilder
            .forId(orgId)
            .appendPath( "/rest/signatureportal/v1/ui/SignaturePublic/" );
        
        // Both segments are appended together only when a query is given; with a null query the
        // secret directly follows the SignaturePublic path.
        if (query != null) {
            builder.appendPath(query).appendPath("ExternSecret");
        }
    
        builder.appendPath(secret);
        
        if (page != null) {
            builder.addParam("s", page);
        }
    
        return builder.build();
    }

    /**
     * Runs the whole request preparation in a fixed order. It validates the session, sets finished
     * flags, loads the alternative options, resolves a possible redirect and finally builds the
     * view. Steps that only make sense for an external session are gated by isExternalSession.
     */
    @Override
    protected void loadPageData(AppContext context, Connection db)
        throws SQLException, StatusException, ErrorCodeException {
        // Recorded before the base class loads its data, so it reflects whether the request
        // arrived without a session. resolveRedirect uses it to choose between its two main
        // branches.
        boolean unauthenticatedSession = serverSession == null;

        // An ErrorCodeException is rethrown unchanged so its own status code survives. Any other
        // failure in the base loading is reported as 404, because the secret from the URL could
        // not be read.
        try {
            super.loadPageData(context, db);
        } catch (ErrorCodeException e) {
            throw e;
        } catch (Exception e) {
            throw new ErrorCodeException("Could not read secret from url.", 404, e);
        }

        if (!isRedirectEnabled()) {
            throw wrongParameterCountError();
        }

        // Every later step casts serverSession to PortalExternalSession2. This check guarantees
        // those casts hold, and any other session type gets a 400.
        if (!(serverSession instanceof PortalExternalSession2)) {
            throw new ErrorCodeException(
                    "Could not process public signature request. Session is of wrong type.",
                    400
            );
        }

        loadExternalSession(context, db);

        // A missing step or portfolio is fatal only for external sessions. Otherwise loading
        // continues, and prepareView null-checks portfolio before setting portfoliofinished and
        // adding the Info subtask.
        if (step == null || portfolio == null) {
            if (isExternalSession()) {
                throw new ErrorCodeException("Could not find a portfolio and a step.", 404);
            }
        }

        serverSession.refresh();

        // Non-external sessions keep this empty list, so prepareView sees no alternative options
        // and adds no selection subtasks.
        List<WflActionOption> alternativeActionSigs = Collections.emptyList();

        // setFinishedFlags must come first because resolveRedirect reads the finished flags it
        // writes. The options are loaded before resolveRedirect because a selection is validated
        // against them.
        if (isExternalSession()) {
            setFinishedFlags();
            alternativeActionSigs = loadArchiveInfo(context, db);
            resolveRedirect(unauthenticatedSession, alternativeActionSigs, context, db);
        }

        // Runs even when resolveRedirect has stored a "sendredirect", so the session's subtasks
        // are still updated on a redirecting request.
        prepareView(alternativeActionSigs, context, db);
    }

    /**
     * Stores two session flags. A terminated portfolio marks both the portfolio and the step
     * finished; otherwise the portfolio is unfinished and the step flag follows
     * step.isCompleted().
     */
    private final void setFinishedFlags() {
        boolean portfolioFinished;
        boolean stepFinished;

        if (WorkflPfStatusDao.isTerminated(portfolio.getStatus().intValue())) {
            // Workflow is finished and terminated.
            portfolioFinished = true;
            stepFinished = true;
        } else {
            // Check current step for completion
            portfolioFinished = false;
            stepFinished = step.isCompleted();
        }

        // The flags outlive the request. resolveRedirect reads them, and so does the Done case of
        // getTemplateIncludes.
        PortalExternalSession2 portalSession = (PortalExternalSession2) serverSession;
        portalSession.setFlag("SigningPortfolioFinished", portfolioFinished);
        portalSession.setFlag("SigningStepFinished",      stepFinished);
    }

    /**
     * Returns every WflActionOption of the current step's workflow action, as found by the
     * repository. prepareView and resolveRedirect treat more than one entry as a choice the signer
     * must make.
     */
    private final List<WflActionOption> loadArchiveInfo(
            AppContext context,
            Connection db
    ) throws SQLException {
        WflActionOptionRepository repo =
                BusinessLogicRegistry.getInstance(WflActionOptionRepository.class);
        Long actionId = step.getWorkflowActionId();
        return repo.findByWorkflowActionId(actionId, db);
    }

    /**
     * Decides whether this request should end in a redirect, stored as "sendredirect" in
     * resultMap, and returns as soon as one is set. Priority is an explicit access-type choice,
     * then an action choice, then the finished/access checks. Only when no redirect is set are the
     * portfolio and step ids published.
     */
    private final void resolveRedirect(
            boolean unauthenticatedSession,
            List<WflActionOption> alternativeActionSigs,
            AppContext context,
            Connection db
    ) throws SQLException, ErrorCodeException, StatusException {
        PortalExternalSession2 portalSession = (PortalExternalSession2) serverSession;
        // The page name comes from the "SignaturePublic" parameter and may be null.
        // isUnauthenticatedStep treats null as an unauthenticated step.
        String unauthenticatedStep = getStringParam("SignaturePublic");

        // The comparison ignores case, so "delegate" also sets the flag. The flag is sticky on the
        // session; ensureDelegateSubtask later adds the Delegate subtask, and nothing here clears
        // it.
        if ("Delegate".equalsIgnoreCase(unauthenticatedStep)) {
            portalSession.setFlag("delegationDesired", Boolean.TRUE);
        }

        if (portalSession.isFlagSet("delegationDesired")) {
            resultMap.put("delegationdesired",
                    Boolean.TRUE);
        }

        // The signer picked an access type. The choice is validated against the loaded options,
        // and the request always ends by redirecting to the Sign page, whether or not the choice
        // was valid.
        if (getParameter(
                "selectalternativeaccess") != null) {
            Long id = getLongValue(
                    "selectalternativeaccess");

            // Objects.equals lets an option with a null access type id be compared without
            // failing.
            boolean accessOffered = alternativeActionSigs.stream()
                    .anyMatch(option -> Objects.equals(option.getAccessTypeId(), id));

            if (!accessOffered) {
                Logger.logWarning(
                        "Selected Alternative Access Type ID " + id
                                + " is not one of the available options");
            } else if (alternativeActionSigs.stream()
                    .map(WflActionOption::getAccessTypeId)
                    .distinct().count() > 1) {
                // Reached only when the choice is offered and at least two distinct access types
                // exist. For example, options with access types 1, 1 and 2 give a distinct count
                // of 2. The repository receives the step's action id and the chosen access type.
                WflActionOptionRepository repo =
                        BusinessLogicRegistry.getInstance(WflActionOptionRepository.class);
                repo.deleteOthersKeepingAccessType(step.getWorkflowActionId(), id, db);
            } else {
                Logger.logWarning(
                        "Selected Alternative Access Type ID " + id
                                + " but there is only one option");
            }

            // The redirect target is built with buildSignatureUrlWithQuery, so its path ends in
            // Sign/ExternSecret/ followed by the secret. The return skips the id publication at
            // the end.
            resultMap.put("sendredirect", buildSignatureUrlWithQuery(getSessionOrgId(),
                    portalSession.getSecret(), "Sign"));
            return;
        }

        // The value carries the action type id and the access type id separated by a comma. For
        // example, "5,2" gives action type 5 and access type 2.
        if (getParameter(
                "selectalternativeactionsig") != null) {
            String[] splittedIds = getParameter(
                    "selectalternativeactionsig")
                    .split(",");
            Long actionTypeId = Long.valueOf(splittedIds[0]);
            Long accessTypeId = Long.valueOf(splittedIds[1]);

            // The pair must match a single option on both ids; a match on only one of them is
            // treated as not offered.
            boolean actionOffered = alternativeActionSigs.stream()
                    .anyMatch(option -> Objects.equals(option.getWflActionTypeId(), actionTypeId)
                            && Objects.equals(option.getAccessTypeId(), accessTypeId));

            if (!actionOffered) {
                Logger.logWarning(
                        "Selected Alternative Action Type ID " + actionTypeId
                                + " with Access Type ID " + accessTypeId
                                + " is not one of the available options");
            } else if (alternativeActionSigs.size() > 1) {
                // This branch counts rows, not distinct pairs, so it runs whenever more than one
                // option exists and the chosen pair is among them.
                WflActionOptionRepository repo =
                        BusinessLogicRegistry.getInstance(WflActionOptionRepository.class);
                repo.deleteOthersKeepingActionTypeAndAccessType(step.getWorkflowActionId(), actionTypeId,
                        accessTypeId, db);
            } else {
                Logger.logWarning(
                        "Selected Alternative Action Type ID " + actionTypeId
                                + " but there is only one option");
            }

            // As with the access choice, the request always redirects to the Sign page and stops
            // here.
            resultMap.put("sendredirect", buildSignatureUrlWithQuery(getSessionOrgId(),
                    portalSession.getSecret(), "Sign"));
            return;
        }

        // Without a session on entry: a finished portfolio or step is sent to the Done page. Once
        // the Done page is requested, the signer may instead be sent to OTP or eID access. An
        // unfinished one is sent to the bare secret path unless the first path parameter already
        // is a session task.
        if (unauthenticatedSession) {
            boolean portfolioFinished =
                    portalSession.isFlagSet("SigningPortfolioFinished");
            boolean finished =
                    portalSession.isFlagSet("SigningStepFinished");

            if (portfolioFinished || finished) {
                // The Done case of getTemplateIncludes needs this flag together with a finished
                // flag to choose the progress status template.
                portalSession.setFlag("CheckPortfolioProgress", Boolean.TRUE);

                // Without this check the Done page would redirect to itself; once a "Done"
                // parameter is present, the redirect is skipped.
                if (!hasAnyParameter("Done")) {
                    resultMap.put("sendredirect", getBasePath() + "/"
                            + "Done" + "/ExternSecret/"
                            + portalSession.getSecret());
                    return;
                } else {
                    // OTP is checked before eID, so when both are required the signer goes to
                    // OtpAccess first. Neither redirect happens while the current page is already
                    // one of the unauthenticated steps.
                    if (getAccessChecker().isOtpRequired(portfolio, step)
                            && !isUnauthenticatedStep(unauthenticatedStep)) {
                        resultMap.put("sendredirect", getBasePath() + "/"
                                + "OtpAccess" + "/ExternSecret/"
                                + portalSession.getSecret());
                        return;
                    } else {
                        if (getAccessChecker().isEidRequired(portfolio, step)
                                && !isUnauthenticatedStep(unauthenticatedStep)) {
                            resultMap.put("sendredirect", getBasePath() + "/"
                                    + "EidAccess" + "/ExternSecret/"
                                    + portalSession.getSecret());
                            return;
                        }
                    }
                }
            } else {
                // The first path parameter must match the session's secret, or start with "V2_"
                // when the session is not a PortalExternalSession2. Otherwise the request is sent
                // to the base path plus the secret.
                if (!isSessionTask(getParam(0))) {
                    resultMap.put("sendredirect", getBasePath() + "/"
                            + portalSession.getSecret());
                    return;
                }
            }
        } else {
            // With a session on entry, nothing happens when the current page is the secret itself.
            // Any other page may be redirected to an access step, or back to the secret path if
            // the name is not a known subtask.
            if (!isSessionTask(unauthenticatedStep)) {

                // Access redirects apply only when the step action has exactly one option. With
                // none or several, no OTP or eID redirect is made here.
                if (BusinessLogicRegistry.getInstance(WflActionOptionRepository.class)
                        .findByWorkflowActionId(step.getWorkflowActionId(), db).size() == 1) {
                    // When OTP is required, eID is never checked, even if the current page is an
                    // unauthenticated step and no OTP redirect happens.
                    if (getAccessChecker().isOtpRequired(portfolio, step)) {
                        if (!isUnauthenticatedStep(unauthenticatedStep)) {
                            resultMap.put("sendredirect", getBasePath() + "/"
                                    + "OtpAccess" + "/ExternSecret/"
                                    + portalSession.getSecret());
                            return;
                        }
                    } else {
                        if (getAccessChecker().isEidRequired(portfolio, step)
                                && !isUnauthenticatedStep(unauthenticatedStep)) {
                            resultMap.put("sendredirect", getBasePath() + "/"
                                    + "EidAccess" + "/ExternSecret/"
                                    + portalSession.getSecret());
                            return;
                        }
                    }
                }

                // Page names that WorkflowActionSubtask does not recognise are sent back to the
                // secret path, which getTemplateHtml renders as the first subtask.
                if (!WorkflowActionSubtask.isKnownSubtask(unauthenticatedStep)) {
                    resultMap.put("sendredirect",
                            getBasePath() + "/" + portalSession.getSecret());
                    return;
                }
            }
        }

        // Reached only on requests that set no redirect.
        resultMap.put("portfolioid",       portfolio.getId());
        resultMap.put("workflowstepid",     step.getId());
        resultMap.put("signercanchangesigpos", portfolio.isSigPosBySigner());
    }

    /**
     * Fills the session with subtasks and resultMap with page values, using the alternative
     * options loaded earlier. It returns early when more than one access type or action remains to
     * choose. After the access-type return nothing else is prepared, including Done. After the
     * action return the OTP and eID subtasks exist, but signer data, workflow subtasks and Done do
     * not.
     */
    private final void prepareView(
            List<WflActionOption> alternativeActionSigs,
            AppContext context,
            Connection db
    ) throws SQLException, ErrorCodeException, StatusException {
        PortalExternalSession2 portalSession = (PortalExternalSession2) serverSession;
        // Must be loaded before prepareWorkflowSubtasks, which reads it on every call.
        workflowConf = loadWorkflowConf(getSessionOrgId(), context, db);
        WorkflowActionSubtask doneTask;

        // Reusing the Done subtask already in the session keeps a note set on an earlier request.
        // The subtask is added back at the end of this method.
        if (portalSession.hasFormField("Done")) {
            doneTask = portalSession.getFormField("Done");
        } else {
            doneTask = new WorkflowActionSubtask("Done");
        }

        boolean showExternInfoPage = workflowConf
                .getBoolean("showexterninfopage");

        resultMap.put("infopage", showExternInfoPage);

        // The flag is true when the status group equals 3. Without a portfolio, the flag keeps
        // whatever value it had.
        if (portfolio != null) {
            portalSession.setFlag("portfoliofinished",
                    Boolean.valueOf(
                            (WorkflPfStatusDao.toStatusGroup(portfolio.getStatusId().intValue())) == 3));
        }

        // Info is added only once, when the info page is configured and no Info subtask exists
        // yet, and only if the portfolio is unfinished or absent.
        if ((showExternInfoPage)) {
            if ((portalSession.getFormField("Info") == null)
                    && (!portalSession.isFlagSet("portfoliofinished")
                    || (portfolio == null))) {
                portalSession.addFormField(createInfoSubtask(context, db));
            }
        }

        // Access types are deduplicated in list order. For options with access types 4, 4 and 9
        // the list is [4, 9]; its size of 2 adds the AlternativeAccessOptions subtask and ends the
        // method.
        if (CollectionUtils.isNotEmpty(alternativeActionSigs)) {
            List<Long> alternativeAccessTypes = alternativeActionSigs
                    .stream().map(WflActionOption::getAccessTypeId)
                    .distinct().collect(Collectors.toList());
            resultMap.put("alternativeaccessprotectionstochoosefrom",
                    buildAccessOptionsJson(alternativeAccessTypes));

            if (alternativeAccessTypes.size() > 1) {
                portalSession
                        .addFormField(new WorkflowActionSubtask("AlternativeAccessOptions"));
                return;
            }

            // With a single access type, an AlternativeAccessOptions subtask left from an earlier
            // request is marked optional, so getTemplateHtml no longer redirects back to it.
            WorkflowActionSubtask alternativeAccessOptions = portalSession
                    .getFormField("AlternativeAccessOptions");
            if (alternativeAccessOptions != null) {
                alternativeAccessOptions.setOptional(true);
            }
        }

        // OTP access is prepared before eID access; both read the same portfolio and step.
        if (isExternalSession()) {
            prepareOtpAccess(context, db);
            prepareEidAccess(context, db);
        }

        // The first entry of the filtered list supplies the action type, which is stored under two
        // keys with the same int value. prepareView reads "workflowactiontypeid" again further
        // down.
        if (CollectionUtils.isNotEmpty(alternativeActionSigs)) {
            List<WflActionOption> filteredSigs = WflActionOptionRepository
                    .filterToSingleAccessType(alternativeActionSigs);
            Long wrklfACtiontypeId = filteredSigs.get(0).getWflActionTypeId();
            int actionTypeIdValue = wrklfACtiontypeId.intValue();
            resultMap.put("workflowactiontypeid", actionTypeIdValue);
            resultMap.put("wrklfactiontype", actionTypeIdValue);
            resultMap.put("alternativeactionstochoosefrom",
                    buildActionOptionsJson(filteredSigs));

            // More than one action left adds the AlternativeActions subtask and returns. Signer
            // fields, the data source, support info and the workflow subtasks are then skipped.
            if (filteredSigs.size() > 1) {
                portalSession
                        .addFormField(new WorkflowActionSubtask("AlternativeActions"));
                return;
            }

            // As with access options, a leftover AlternativeActions subtask becomes optional once
            // only one action remains.
            WorkflowActionSubtask alternativeActionsSubtask = portalSession
                    .getFormField("AlternativeActions");
            if (alternativeActionsSubtask != null) {
                alternativeActionsSubtask.setOptional(true);
            }

            resultMap.put("explicitrightsforaction",
                    WorkflowActionTypeDao.isEnabledForConf(
                            wrklfACtiontypeId.intValue(), workflowConf));
        }

        if (isExternalSession()) {
            putSignerFields(portalSession.getSigner(), resultMap);
        }

        // Regular sessions and open permalink sessions read the real portfolio and step. A
        // permalink session that is not open instead gets the PermalinkSignUp subtask and an empty
        // source built from the template's first step.
        PortfolioDataSource sd = null;

        if (!(serverSession instanceof PermalinkSession)
                || ((PermalinkSession) serverSession).isOpen()) {
            sd = new PortfolioDataAccess(portfolio, step, context, db);
        } else {
            // createPermalinkSubtask casts serverSession to PermalinkSession, which holds in this
            // branch because of the test above.
            portalSession.addFormField(createPermalinkSubtask(context, db));
            Long templateId = ((PermalinkSession) serverSession).getTemplateId();
            WorkflowTemplate template = loadWorkflowTemplate(templateId, context, db);
            // When an Info subtask exists, its token value is replaced by the template description
            // instead of the step short name set by createInfoSubtask.
            WorkflowActionSubtask infoSubtask = portalSession.getFormField("Info");

            if (infoSubtask != null) {
                infoSubtask.setTokenValue(template.getDescription());
            }

            portalSession.setFlag("wfstartedviapermalink", Boolean.TRUE);
            WorkflowStep firstStep = BusinessLogicRegistry
                    .getInstance(WorkflowStepDao.class)
                    .findFirstStep(templateId, db);
            List<WorkflStepSigner> stepSignerList = BusinessLogicRegistry
                    .getInstance(StepSignerDao.class).findBySigningStep(firstStep, db);

            // A first signer of type 7 supplies "workflowactiontypeid" from the first step's
            // action. Any other type sets CustomDoneMessage and a translated note on Done, and
            // leaves the action type unset.
            if (!stepSignerList.isEmpty()) {
                if (stepSignerList.get(0).getSignerType().intValue() == 7) {

                    Long actionTypeId = BusinessLogicRegistry
                            .getInstance(WflActionOptionRepository.class)
                            .getActionTypeId(firstStep.getWorkflowActionId(), db);
                    resultMap.put("workflowactiontypeid", actionTypeId.intValue());

                } else {
                    portalSession.setFlag("CustomDoneMessage", Boolean.TRUE);
                    doneTask.setNote(translateTemplate(new StringBuilder("82041418")).toString());
                }
            }

            sd = new EmptyWorkflowAccess(
                    firstStep.getWorkflowActionId(), context, db);
        }

        // The default is false; putSupportContext switches it to true when the context has a
        // support message.
        resultMap.put("customsupportinfo", Boolean.FALSE);

        if (isExternalSession()) {
            putSupportContext(context, db);
            ensureDelegateSubtask();
        }

        // The action type was stored either from the alternative options or from the permalink
        // branch. When it is absent, no workflow subtasks are prepared, so no Sign subtask is
        // added either.
        Integer actionTypeId = MapValues
                .getInteger(resultMap, "workflowactiontypeid");

        if (actionTypeId != null) {
            prepareWorkflowSubtasks(actionTypeId, alternativeActionSigs, sd,
                    context, db);
        }

        // A note set earlier, such as the permalink custom done note, takes precedence; the
        // delegation note fills Done only when it has none.
        if (portalSession.isFlagSet("delegated")) {
            if (doneTask.getNote() == null) {
                doneTask.setNote(translateTemplate(new StringBuilder("80000962")).toString());
            }

            resultMap.put("delegated", Boolean.TRUE);
        }

        portalSession.addFormField(doneTask);
    }

    /**
     * Writes the EidForAccessRequired flag on every call. When eID is required, an existing
     * EidAccess subtask is reused, or a new one is created with signer details, and it is added
     * back to the session. Otherwise an existing one is marked optional.
     */
    private final void prepareEidAccess(AppContext context, Connection db)
        throws SQLException, ErrorCodeException {
        PortalExternalSession2 portalSession = (PortalExternalSession2) serverSession;
        boolean eidRequired = getAccessChecker().isEidRequired(portfolio, step);
        portalSession.setFlag("EidForAccessRequired", Boolean.valueOf(eidRequired));

        if (eidRequired) {
            WorkflowActionSubtask eidAccess = portalSession.getFormField("EidAccess");

            if (eidAccess == null) {
                eidAccess = new WorkflowActionSubtask("EidAccess");
                fillSignerDetails(eidAccess, context, db);
            }

            portalSession.addFormField(eidAccess);
        } else {
            WorkflowActionSubtask eidAccess = portalSession.getFormField("EidAccess");

            if (eidAccess != null) {
                eidAccess.setOptional(true);
            }
        }
    }

    /**
     * Publishes the OTP access type and two flags, then adds the OtpAccess subtask when OTP is
     * required or access was already provided. For example, not required but already provided
     * gives allowAccess false and mandatory true. When neither applies, an existing OtpAccess
     * subtask is left unchanged.
     */
    private final void prepareOtpAccess(AppContext context, Connection db)
        throws SQLException, ErrorCodeException {
        PortalExternalSession2 portalSession = (PortalExternalSession2) serverSession;

        Long otpTypeForAccess = BusinessLogicRegistry
                .getInstance(WflActionOptionRepository.class)
                .getAccessTypeId(step.getWorkflowActionId(), db);
        boolean otpRequired = getAccessChecker().isOtpRequired(portfolio, step);
        boolean isAlreadyProvided = (null != getAccessChecker()
                .getProvidedAccess(portfolio.getId(), step.getId()));

        portalSession.setFlag("OtpForAccessRequired", Boolean.valueOf(otpRequired));
        portalSession.setFlag("OtpForAccessProvided", Boolean.valueOf(isAlreadyProvided));

        resultMap.put("otptypeforaccess", otpTypeForAccess);

        // The subtask is reused if present, but its template id, allowAccess and mandatory values
        // are rewritten on every request from the current checks.
        if ((otpRequired) || (isAlreadyProvided)) {
            WorkflowActionSubtask otpAccess = portalSession.getFormField("OtpAccess");

            if (otpAccess == null) {
                otpAccess = new WorkflowActionSubtask("OtpAccess");
                fillSignerDetails(otpAccess, context, db);
            }

            otpAccess.setTemplateId(otpTypeForAccess);
            otpAccess.setAllowAccess(otpRequired);
            otpAccess.setMandatory(isAlreadyProvided);
            portalSession.addFormField(otpAccess);
        }
    }

    /**
     * Builds one map per access type id, with the id under "AccessType" and a description made of
     * a translated label, ": " and the portal message for that id. For ids [4, 9] the JSON holds
     * two entries in that order.
     */
    private final String buildAccessOptionsJson(List<Long> altActionsOptsList) {
        List<Map<String, Object>> altActionOptMap = new ArrayList<Map<String, Object>>(altActionsOptsList.size());
        Iterator<Long> iterator = altActionsOptsList.iterator();

        while (iterator.hasNext()) {
            Long next = iterator.next();
            Map<String, Object> forEl = new HashMap<String, Object>();
            forEl.put("AccessType", next);
            forEl.put("Description",
                    getTranslatedText("82010018") + ": " + WorkflowMessages
                            .getPortalMessage(next.intValue(),
                                    getLanguage(), getEffectiveOrgId()));
            altActionOptMap.add(forEl);
        }

        return JsonFormatter.toJson(altActionOptMap, false);
    }

    /**
     * Adds the Delegate subtask once, only when the delegationDesired flag set by resolveRedirect
     * is present; an existing Delegate subtask is never duplicated.
     */
    private final void ensureDelegateSubtask() throws ErrorCodeException {
        PortalExternalSession2 portalSession = (PortalExternalSession2) serverSession;
        boolean hasDelegationSubtask = portalSession.hasFormField("Delegate");

        if (portalSession.isFlagSet("delegationDesired")) {
            if (!hasDelegationSubtask) {
                portalSession.addFormField(new WorkflowActionSubtask("Delegate"));
            }
        }
    }

    /**
     * Publishes the portfolio's workflow context for the support section. The context is cached on
     * the session and loaded only when the session has none and the portfolio names one. A support
     * message gets its placeholders filled and is stored in extraInfo for getTemplateHtml.
     */
    private final void putSupportContext(AppContext context, Connection db)
        throws SQLException, StatusException {
        PortalExternalSession2 portalSession = (PortalExternalSession2) serverSession;
        WorkflowContext workflowContext = portalSession.getWorkflowContext();

        if ((portfolio.getContextId() != null) && (workflowContext == null)) {
            workflowContext = BusinessLogicRegistry.getInstance(WorkflowContextDao.class)
                    .findById(portfolio.getContextId(), getSessionOrgId(), db);

            if (workflowContext != null) {
                portalSession.setWorkflowContext(workflowContext);
            }
        }

        if (workflowContext != null) {
            resultMap.put("contextname", workflowContext.getShortName());
            resultMap.put("supportmanual", workflowContext.getSupportManual());
            resultMap.put("supportwebsite", workflowContext.getSupportWebsite());

            // customsupportinfo becomes true only for a non-blank message; otherwise it keeps the
            // false set by prepareView.
            if (StringUtils.isNotBlank(workflowContext.getSupportMsg())) {
                resultMap.put("customsupportinfo", Boolean.TRUE);
                String lang = getLanguage();
                StringBuilder customContext = new StringBuilder(workflowContext.getSupportMsg());

                Map<String, String> replacements = new HashMap<String, String>();
                replacements.put("{supportemail}",
                        workflowContext.getSupportEmailAddres());
                replacements.put("{supportwebsite}",
                        workflowContext.getSupportWebsite());
                replacements.put("{supportmanual}",
                        workflowContext.getSupportManual());
                replacements.put("{supportphonenumber}",
                        workflowContext.getSupportPhoneNumber());

                // Days are turned into signature messages in the context's org with the current
                // language; a missing day becomes an empty string.
                if (workflowContext.getSupportStartDay() != null) {
                    replacements.put("{supportstartday}",
                            WorkflowMessages.getSignatureMessage(
                                            workflowContext.getSupportStartDay().intValue(), lang,
                                            workflowContext.getOrgId()));
                } else {
                    replacements.put("{supportstartday}", "");
                }

                if (workflowContext.getSupportEndDay() != null) {
                    replacements.put("{supportendday}",
                            WorkflowMessages.getSignatureMessage(
                                            workflowContext.getSupportEndDay().intValue(), lang,
                                            workflowContext.getOrgId()));
                } else {
                    replacements.put("{supportendday}", "");
                }

                // Hours are inserted as their plain number text, so an hour of 8 turns
                // "{supportstarthour}" into "8". A missing hour becomes an empty string.
                if (workflowContext.getSupportStartHour() != null) {
                    replacements.put("{supportstarthour}",
                            workflowContext.getSupportStartHour().toString());
                } else {
                    replacements.put("{supportstarthour}", "");
                }

                if (workflowContext.getSupportEndHour() != null) {
                    replacements.put("{supportendhour}",
                            workflowContext.getSupportEndHour().toString());
                } else {
                    replacements.put("{supportendhour}", "");
                }

                StringUtils.replacePlaceholders(customContext, replacements);
                extraInfo.put("supportinfo", customContext.toString());
            }
        } else {
            // Without a context the keys are still written, as nulls, so the template sees them
            // defined.
            resultMap.put("contextname", (String) null);
            resultMap.put("supportmanual", (String) null);
            resultMap.put("supportwebsite", (String) null);
        }
    }

    /**
     * The remote signature action types by type code, each with the key "available": the
     * advanced and qualified remote signature and the remote seal always, the simple remote
     * signature when a timestamp server for oversigning is configured.
     */
    private Map<Integer, Map> loadIdentMap(AppContext context, Connection db) {
        Map<Integer, Map> identMap = new HashMap<>();
        for (int typeId : WorkflowActionTypeDao.remoteTypes) {
            Map<String, Object> typeMap = new HashMap<>();
            // Only the simple remote signature depends on configuration. Every other remote type
            // is marked available unconditionally.
            boolean available = typeId != WorkflActionTypeTI.SIMPLE_REMOTE_SIGNATURE
                    || context.getServerConfig().getOversigTimeStampServerUrl() != null;
            typeMap.put("wflactiontypeid", typeId);
            typeMap.put("available", available);
            identMap.put(typeId, typeMap);
        }
        return identMap;
    }

    /** Whether the flag with the given key is true in the given map (false for no map). */
    private static boolean isAvailable(String key, Map<String, Object> typeMap) {
        return typeMap != null && MapValues.isTrue(typeMap, key);
    }

    /**
     * Builds the Info subtask. The creator name is the portfolio's started-by name if set,
     * otherwise the creator's user name when the creator id differs from NO_LIMIT, and otherwise
     * "Server". For sessions that are not external, every value stays null.
     */
    private final WorkflowActionSubtask createInfoSubtask(
            AppContext context,
            Connection db
    ) throws ErrorCodeException, StatusException, SQLException {
        String creatorName = null;
        IdProfile user = null;
        String email = null;
        if (isExternalSession()) {
            if (StringUtils.isNotBlank(portfolio.getStartedByName())) {
                creatorName = portfolio.getStartedByName();
            } else if (!Objects
                .equals(portfolio.getCreatorId(), UserIdService2.NO_LIMIT)) {
                UserId creatorId = getUserId(portfolio.getCreatorId(), context, db);
                creatorName = getUserName(portfolio.getCreatorId(), context, db);

                // The id profile is loaded only for creators whose user id type is 17; for other
                // creators the first and last name fields stay unset.
                if (creatorId.getUserIdTypeId().intValue() == 17) {
                    user = loadIdProfile(creatorName, false, context, db);
                }
            } else {
                creatorName = "Server";
            }

            email = step.getShortName();
        }

        WorkflowActionSubtask infoSubtask = new WorkflowActionSubtask("Info");
        // The subtask's generic fields carry the values to the template: context name holds the
        // creator, token value the step short name, context value the first name and token name
        // the last name.
        infoSubtask.setContextName(creatorName);
        infoSubtask.setTokenValue(email);

        if (user != null) {
            infoSubtask.setContextValue(user.getFirstName());
            infoSubtask.setTokenName(user.getLastName());
        }

        return infoSubtask;
    }

    /**
     * Prepares the permalink sign-up page. It publishes the template note, the permalink, whether
     * a phone number is needed and, when the template has a permalink configuration, its items as
     * JSON. It then returns a fresh PermalinkSignUp subtask.
     */
    private final WorkflowActionSubtask createPermalinkSubtask(
            AppContext context,
            Connection db
    ) throws ErrorCodeException, StatusException, SQLException {
        // A null session or template id stops here with a NullPointerException carrying the given
        // message.
        Objects.requireNonNull(serverSession,
                "Session has to be non-null for permalink sign-up");

        Long templateId = ((PermalinkSession) serverSession).getTemplateId();

        Objects.requireNonNull(templateId, "Permalink template ID was null");

        resultMap.put("internal", Boolean.FALSE);

        WorkflowTemplate template = BusinessLogicRegistry
                .getInstance(WorkflowTemplateDao.class).getTemplateById(templateId, db);

        // needphonenumber is taken from whether the template has a declined step.
        boolean needPhoneNumber = BusinessLogicRegistry
                .getInstance(WorkflowTemplateDao.class).hasDeclinedStep(templateId, db);
        resultMap.put("templatenote", template.getDescription());

        String permalink = BusinessLogicRegistry
                .getInstance(PermalinkConfDao.class)
                .getPermalink(template.getPermalinkConfId(), db);
        resultMap.put("permalink", permalink);
        resultMap.put("needphonenumber", needPhoneNumber);

        if (template.getPermalinkConfId() != null) {
            List<PermalinkConfigItem> permalinkConfItems = SecPkiSessionRegistry
                    .getInstance().getPermalinkService()
                    .getPermalinkDetails(template.getPermalinkConfId()).getConfig().getItems();
            // A null item list is treated as empty, so the published list then has no entries.
            List<Map<String, Object>> permalinkConfitemlist = (permalinkConfItems == null ? List.<PermalinkConfigItem>of() : permalinkConfItems).stream()
                    .map(TransferObject::toMap).collect(Collectors.toList());
            resultMap.put(
                    "permalinkconfitemlist",
                    JsonFormatter
                            .toJson(permalinkConfitemlist));
        }

        return new WorkflowActionSubtask("PermalinkSignUp");
    }

    /**
     * Adds the subtasks that belong to the step's action type: Preview and Ident for remote types,
     * Form, Upload, CheckDocument and Sign. Form, Upload and CheckDocument are marked resolved
     * when not needed, so later requests skip their lookups. The PortfolioDataSource from
     * prepareView supplies forms, documents and check steps.
     */
    private final void prepareWorkflowSubtasks(
            Integer actionTypeId,
            List<WflActionOption> alternativeActionSigs,
            final PortfolioDataSource sd,
            AppContext context,
            Connection db
    )
        throws SQLException, ErrorCodeException, StatusException {
        PortalExternalSession2 portalSession = (PortalExternalSession2) serverSession;
        boolean mobileSubtasks = WorkflowActionTypeDao
                .isRemoteType(actionTypeId.intValue());

        // A general signature counts as remote when no Ident subtask exists yet and any remote
        // type is both enabled in the configuration and available. For example, an enabled simple
        // remote signature without a timestamp server is unavailable, and the loop moves on to the
        // next type.
        if (actionTypeId.intValue() == WorkflActionTypeTI.GENERAL_SIGNATURE) {
            if (portalSession.getFormField("Ident") == null) {
                Map<Integer, Map> identMap = loadIdentMap(context, db);

                for (int currActionTypeId : identMap.keySet()) {
                    if (WorkflowActionTypeDao.isRemoteType(currActionTypeId)) {
                        boolean currEnabled = workflowConf.isEnabled(currActionTypeId);
                        boolean currAvailable = isAvailable("available",
                                MapValues.getMapByIntKey(identMap, currActionTypeId));

                        if ((currEnabled) && (currAvailable)) {
                            mobileSubtasks = true;
                            break;
                        }
                    }
                }
            }
        }

        boolean postalType = WorkflowActionTypeDao.isPostalEnabled(
                actionTypeId.intValue(), workflowConf);
        boolean signatureAvailable = workflowConf.isSignatureEnabled();
        // The page can skip identification when postal finishing or signing is available; the same
        // two values seed createIdentSubtask below.
        boolean canBeSkipped = (postalType) || (signatureAvailable);
        resultMap.put("isremotewrkflactiontype",        mobileSubtasks);
        resultMap.put("identificationcanbeskipped",     canBeSkipped);
        resultMap.put("allowed_postalfinish",   postalType);

        if (mobileSubtasks) {
            if (!portalSession.hasFormField("Preview")) {
                portalSession.addFormField(new WorkflowActionSubtask("Preview"));
            }

            // Ident is created only when the session has an email address and a workflow step. It
            // is then needed if postal or signature is available, or if there is not exactly one
            // provider, or not exactly one account. For example, one provider and one account with
            // neither option create no Ident, while two providers do.
            if (!portalSession.hasFormField("Ident")) {
                boolean createIdentSubtask = (postalType) || (signatureAvailable);
                boolean requiredConfigParam = (portalSession.getEmailAddress() != null)
                        && (portalSession.getWorkflowStep() != null);

                if (requiredConfigParam) {
                    List<?> providers = SecPkiSessionRegistry
                            .getInstance().getRemoteSigProvService().listProvs(true, getSessionOrgId());
                    Logger.logVerbose(
                            "Available remote signature provider for external user: "
                                    + providers);
                    createIdentSubtask |= CollectionUtils.isNullOrEmpty(providers)
                            || (CollectionUtils.sizeOf(providers) > 1);
                    List<?> userAccounts = BusinessLogicRegistry.getInstance(RemSigProvAccntManager.class)
                            .findAccountsByExternalUser(portalSession.getEmailAddress(), getSessionOrgId(), db);
                    Logger.logVerbose(
                            "Available remote signature provider accounts for external user: "
                                    + userAccounts);
                    createIdentSubtask |= (CollectionUtils.isNullOrEmpty(userAccounts)
                            || (CollectionUtils.sizeOf(userAccounts) > 1));

                    if (createIdentSubtask) {
                        WorkflowActionSubtask identSubtask = new WorkflowActionSubtask("Ident");
                        fillSignerDetails(identSubtask, context, db);
                        portalSession.addFormField(identSubtask);
                    }
                }
            }
        }

        boolean formsEnabled = context.getConfig().isFormsEnabled();
        List<WorkflDocument> documents = null;

        // The form check runs only while Form is neither resolved nor present. Its document list
        // is kept in documents for the Sign subtask below; otherwise documents stays null.
        if (formsEnabled) {
            if ((!portalSession.isResolved("Form")) && (portalSession.getFormField("Form") == null)) {

                boolean formSubtaskNeeded = false;
                List<FormInstance> formDataTypeDocuments;

                try {
                    formDataTypeDocuments = sd.getFormInstances();

                    if (!formDataTypeDocuments.isEmpty()) {
                        resultMap.put("hasforminstance", Boolean.TRUE);
                    }

                    documents = sd.getDocuments();
                    if (CollectionUtils.isNotEmpty(documents)) {
                        formSubtaskNeeded = documents.stream()
                                .anyMatch(WorkflDocTypeDao::isFormType);
                        if (documents.stream()
                                .anyMatch(WorkflDocTypeDao::isInfoType)) {
                            resultMap.put("hasdocumentform", Boolean.TRUE);
                        }
                    }

                } catch (SQLException | BoException e) {
                    // Lookup failures are wrapped in a StatusException that names the portfolio
                    // id.
                    throw new StatusException("Error while fetching for workflowPortfolioId "
                            + portfolio.getId() + " Reason: " + e.getLocalizedMessage(), e);
                }

                boolean hasFormInstances = !formDataTypeDocuments.isEmpty();

                // Form needs both a form instance and a form-type document; otherwise it is marked
                // resolved. The message key joins the form ids, so ids 12 and 15 give "12,15". In
                // this branch read-only and hidden both receive true.
                if (hasFormInstances && formSubtaskNeeded) {
                    WorkflowActionSubtask formSubtask = new WorkflowActionSubtask("Form");
                    // the form instance ids are passed as a comma separated list
                    formSubtask.setMessageKey(formDataTypeDocuments.stream()
                            .map(formInstance -> String.valueOf(formInstance.getFormId()))
                            .collect(Collectors.joining(",")));
                    formSubtask.setPortfolioId((Long) null);
                    formSubtask.setReadOnly(hasFormInstances);
                    formSubtask.setHidden(formsEnabled);

                    portalSession.addFormField(formSubtask);
                } else {
                    portalSession.markResolved("Form");
                }
            }
        }

        // Upload is decided once. A completed data source adds it, enabled only for the
        // upload-document action type; otherwise it is marked resolved.
        if (portalSession.getFormField("Upload") == null) {
            if (!portalSession.isResolved("Upload")) {
                try {
                    if (sd.isCompleted()) {
                        WorkflowActionSubtask uploadSubtask =
                                new WorkflowActionSubtask("Upload");

                        if (actionTypeId.intValue() == WorkflActionTypeTI.UPLOAD_DOCUMENT) {
                            uploadSubtask.setEnabled(Boolean.TRUE);
                        }

                        portalSession.addFormField(uploadSubtask);
                    } else {
                        portalSession.markResolved("Upload");
                    }
                } catch (SQLException e) {
                    throw new ErrorCodeException(
                            "Error while creating workflow subtask for upload documents for portfolio "
                                    + portfolio.getId() + " Reason: "
                                    + e.getLocalizedMessage(), e);
                }
            }
        }

        WorkflowActionSubtask checkDocumentSubtask =
                portalSession.getFormField("CheckDocument");
        List<WorkflPfDocCheck> allSteps = null;

        // CheckDocument is created once from the check steps and their document ids; with no steps
        // it is marked resolved.
        if ((checkDocumentSubtask == null)
                && (!portalSession.isResolved("CheckDocument"))) {
            try {
                allSteps = sd.getSteps();
            } catch (SQLException | BoException e) {
                throw new ErrorCodeException(
                        "Error while fetching all check document requests for workflowPortfolioId "
                                + portfolio.getId() + " Reason: " + e.getLocalizedMessage(), e);
            }

            if (CollectionUtils.isNotEmpty(allSteps)) {
                checkDocumentSubtask = new WorkflowActionSubtask("CheckDocument");
                checkDocumentSubtask.setDocumentIds(allSteps.stream().map(WorkflPfDocCheck::getWorkflowDocumentId)
                        .collect(Collectors.toList()));
                checkDocumentSubtask.setCompleted(true);

                portalSession.addFormField(checkDocumentSubtask);
            } else {
                portalSession.markResolved("CheckDocument");
            }
        }

        // The completion state is recomputed on every request, fetching the steps if this call did
        // not already. For steps with document ids 10 and null, completed is true; for 10 and 11
        // it is false.
        if (checkDocumentSubtask != null) {
            if (CollectionUtils.isNullOrEmpty(allSteps)) {
                try {
                    allSteps = sd.getSteps();
                } catch (SQLException | BoException e) {
                    throw new ErrorCodeException("Error while fetching all check document requests "
                            + "for workflowPortfolioId " + portfolio.getId()
                            + " Reason: " + e.getLocalizedMessage(), e);
                }
            }

            if (CollectionUtils.isNotEmpty(allSteps)) {
                checkDocumentSubtask.setCompleted(allSteps.stream()
                        .anyMatch(item -> item.getWorkflowDocumentId() == null));
            }
        }

        // The first option's approval id sets the session flags: 2 or 3 sets the OTP flag, and 6
        // or 7 sets the eID flag. Flags set on earlier requests are not cleared here.
        if (CollectionUtils.isNotEmpty(alternativeActionSigs)) {
            Long equalSigApprovalId = alternativeActionSigs.get(0).getSigApprovalId();

            if (equalSigApprovalId != null) {
                if ((equalSigApprovalId == 2) || (equalSigApprovalId == 3)) {
                    portalSession.setFlag("SigApprovalOtpRequired", Boolean.TRUE);
                } else {
                    if ((equalSigApprovalId.intValue() == 6)
                            || (equalSigApprovalId.intValue() == 7)) {
                        portalSession.setFlag("SigApprovalEidRequired", Boolean.TRUE);
                    }
                }
            }

            // The flag and the published value are the negation of canSign on the data source.
            boolean eidForSigApprovalDone = !sd.canSign();
            portalSession.setFlag("eidForSigApprovalDone", Boolean.valueOf(eidForSigApprovalDone));
            resultMap.put("eidforsigapprovaldone",
                    eidForSigApprovalDone);
            resultMap.put("sigappovaltype",
                    equalSigApprovalId);
        }

        // Every action type except upload gets a new Sign subtask on each call. With a
        // CheckDocument subtask, documents already listed for checking are excluded: documents 10,
        // 11 and 12 with check ids [11] give [10, 12].
        if (actionTypeId != WorkflActionTypeTI.UPLOAD_DOCUMENT) {
            WorkflowActionSubtask signSubtask = new WorkflowActionSubtask("Sign");

            if (checkDocumentSubtask != null) {
                if (CollectionUtils.isNullOrEmpty(documents)) {
                    documents = sd.getDocuments();
                }

                List<Long> docIdsToBeChecked = checkDocumentSubtask.getDocumentIds();
                List<Long> docIdsFiltered = documents.stream()
                        .map(WorkflDocumentView::getId)
                        .filter(id -> !docIdsToBeChecked.contains(id))
                        .collect(Collectors.toList());
                signSubtask.setDocumentIds(docIdsFiltered);
            }

            portalSession.addFormField(signSubtask);
        }
    }

    /**
     * A null page counts as unauthenticated, so resolveRedirect makes no OTP or eID redirect when
     * no page parameter is given.
     */
    private static boolean isUnauthenticatedStep(String subtask) {
        if (subtask == null) {
            return true;
        }

        return (subtask.equals("PermalinkSignUp")) || (subtask.equals("Info"))
                || (subtask.equals("ExternSecret"))
                || (subtask.equals("OtpAccess"))
                || (subtask.equals("EidAccess"));
    }

    /**
     * With an external session, a task matches only if the session accepts it as its secret;
     * otherwise any name starting with "V2_" counts. Null is never a session task.
     */
    private final boolean isSessionTask(String task) {
        if (task == null) {
            return false;
        }

        if ((serverSession == null)
                || !(serverSession instanceof PortalExternalSession2)) {
            return task.startsWith("V2_");
        } else {
            return ((PortalExternalSession2) serverSession).matchesSecret(task);
        }
    }

    /**
     * Copies the step signer's contact and name data into the given subtask. The signer is looked
     * up once per page instance, and any lookup failure becomes a 403 naming the session user.
     */
    private final void fillSignerDetails(WorkflowActionSubtask subtask, AppContext context,
        Connection db) throws ErrorCodeException {
        if (stepSigner == null) {
            try {
                stepSigner = findStepSigner(portfolio, step, false, context, db);
            } catch (Exception e) {
                throw new ErrorCodeException(
                        "User '" + serverSession.getUserName()
                                + "' is not allowed to sign this workflow. " + "("
                                + e.getMessage() + ")",
                        403, e);
            }

        }

        subtask.setUrl(stepSigner.getEmailAddress());

        // A phone number is shown with "+", the value from getDelta and the label masked by
        // maskLeft. The unmasked label goes into the error message field and the delta into the
        // sort order.
        if (StringUtils.isNotBlank(stepSigner.getMobilePhoneNr())) {
            ChangeLine phoneNumber = PhoneNumberFormatter.parse(stepSigner.getMobilePhoneNr());

            String maskedLastDigits = phoneNumber.getLabel();
            maskedLastDigits = StringUtils.maskLeft(maskedLastDigits, 3, true, '*', 5);
            String completePhoneNumber = "+" + phoneNumber.getDelta() + ' ';

            subtask.setRedirectUrl(completePhoneNumber + maskedLastDigits);
            subtask.setSortOrder(phoneNumber.getDelta());
            subtask.setErrorMessage(phoneNumber.getLabel());
        }

        subtask.setHelpText(stepSigner.getSignerTitle());
        subtask.setLabel(stepSigner.getSignerFirstName());
        subtask.setDescription(stepSigner.getSignerLastName());
    }

    @Override
    public StringBuilder renderErrorPage() {
        return buildHtml(getTemplateIncludes("Error")
                .toArray(new String[0]));
    }

    /**
     * Renders a page that points the browser at the given subtask's page, built with
     * buildSignatureUrlWithQuery. The message argument is a text key placed into %errormsg% before
     * the template is translated.
     */
    private final StringBuilder renderRedirectPage(final WorkflowActionSubtask currentFormField,
        final String message) {
        StringBuilder template = buildHtml("signatureportal/signatureportal_signature_external_redirect.html");

        Map<String, String> redirectPlaceholder = new HashMap<String, String>();
        final String redirectUrl = buildSignatureUrlWithQuery(getSessionOrgId(),
            ((PortalExternalSession2) serverSession).getSecret(),
            currentFormField.getSubtaskName());

        redirectPlaceholder.put("%redirecturl%", redirectUrl);
        redirectPlaceholder.put("%errormsg%", message);
        StringUtils.substitute(template, redirectPlaceholder, false);

        return translateTemplate(template);
    }

    @Override
    public boolean isExternalPage() {
        return true;
    }

    @Override
    public StringBuilder getTemplateHtml() {

        // An explicit Error parameter wins over every subtask, and so does a session that is no
        // external signer's (the request was refused before its page data were loaded).
        if (hasAnyParameter("Error") || !(serverSession instanceof PortalExternalSession2)) {
            return renderErrorPage();
        }

        PortalExternalSession2 portalSession = (PortalExternalSession2) serverSession;
        // Blank, "ExternSecret" and the session secret itself all mean "start at the first
        // subtask".
        String currentPage = getStringParam("SignaturePublic");

        if (StringUtils.isBlank(currentPage)
                || (currentPage.equals("ExternSecret"))
                || (isSessionTask(currentPage))) {
            WorkflowActionSubtask firstFormField = portalSession.getFirstFormField();
            currentPage = firstFormField.getSubtaskName();

            // If the first subtask has no name, rendering falls back to the Info page.
            if (currentPage == null) {
                Logger.logError("Did not find first subtask. Using 'Info' as default.");
                currentPage = "Info";
            }
        }

        // A missing subtask is only logged; rendering continues with a null form field.
        WorkflowActionSubtask currentFormField = portalSession.getFormField(currentPage);
        if (currentFormField == null) {
            Logger.logError("Did not find subtask for '" + currentPage + "'");
        } else {
            Logger.logVerbose("Rendering subtask '" + currentFormField.getSubtaskName() + "'");
        }

        Map<String, String> templateMap = DashboardLoginRouter.toTemplateMap(SoapRequestUtils.toPropertyMap(currentFormField, false));
        templateMap.put("%currentpage%", currentPage);

        // Walks the sorted subtasks up to the current one. The first earlier subtask that is
        // completed and not optional wins, and the page is replaced by a redirect to it. If the
        // current subtask is not in the list, every subtask is checked.
        boolean redirect = false;
        WorkflowActionSubtask firstOpenTask = null;
        List<WorkflowActionSubtask> sortedTasks = portalSession.getFormFieldsSorted();

        for (WorkflowActionSubtask subtask : sortedTasks) {
            if (subtask.equals(currentFormField)) {
                break;
            }

            if (subtask.getCompleted() && !subtask.getOptional()) {
                redirect = true;
                firstOpenTask = subtask;
                break;
            }
        }

        if (redirect) {
            return renderRedirectPage(firstOpenTask, "80000884");
        }

        // The includes are built for the current page name, not for the first subtask, once no
        // redirect applies.
        StringBuilder html = buildHtml(getTemplateIncludes(currentPage).toArray(new String[0]));

        SubtaskList subtaskList = new SubtaskList();
        subtaskList.addAll(sortedTasks);

        Map<String, String> replaceMap = new HashMap<String, String>();
        replaceMap.put("%subtasklist%", subtaskList.toJson());

        replaceMap.put("%supportinfo%", extraInfo.get("supportinfo"));
        // The subtask list and support text are substituted first. Session flags and the
        // %isPermaLink% value are then added to the template map, which is applied in a second
        // pass.
        StringUtils.substitute(html, replaceMap, false);

        templateMap.putAll(DashboardLoginRouter.toTemplateMap(portalSession.getFlags()));
        // %isPermaLink% is "true" only for a session of type 24.
        templateMap.put("%isPermaLink%", String.valueOf((serverSession.getType() == 24)));

        StringUtils.substituteAll(html, templateMap);
        return html;
    }

    /**
     * Returns the template files for one page in a fixed order: the shared includes (except for
     * full-page subtasks), the process list, then the page's own template. Unknown names, like
     * "Error", fall through to the error template.
     */
    protected List<String> getTemplateIncludes(String subtaskName) {
        List<String> includes = new ArrayList<String>();

        if (!fullPageSubtasks.contains(subtaskName)) {
            includes.add("signatureportal/signatureportal_signature_external_template_includes.html");
        }

        includes.add("signatureportal/signatureportal_signature_external_template_processlist.html");

        switch (subtaskName) {

        case "Info":
            includes.add("signatureportal/signatureportal_signature_external_info.html");
            break;
        
        case "Form":
            includes.add("signatureportal/signatureportal_signature_external_form.html");
            break;
        
        case "Upload":
            includes.add("signatureportal/signatureportal_signature_external_upload.html");
            break;

        case "CheckDocument":
            includes.add("signatureportal/signatureportal_signature.html");
            break;
            
        case "Ident":
            includes.add("signatureportal/signatureportal_signature_external_ident.html");
            break;
            
        case "Preview":
            includes.add("signatureportal/signatureportal_signature_external_preview.html");
            break;
            
        case "Delegate":
            includes.add("signatureportal/signatureportal_signature_external_delegate.html");
            break;
            
        // Sign adds an approval pattern: OTP takes precedence over eID when both flags are set.
        case "Sign": {
            includes.add("signatureportal/signatureportal_signature.html");
            PortalExternalSession2 portalSession = (PortalExternalSession2) serverSession;

            if (portalSession.isFlagSet("SigApprovalOtpRequired")) {
                includes.add("signatureportal/signatureportal_signature_otp_pattern.html");
            } else if (portalSession.isFlagSet("SigApprovalEidRequired")) {
                includes.add("signatureportal/signatureportal_signature_eid_pattern.html");
            }

            break;
        }
            
        case "OtpAccess":
            includes.add("signatureportal/signatureportal_signature_external_otpaccess.html");
            break;
            
        case "EidAccess":
            includes.add("signatureportal/signatureportal_signature_external_eidaccess.html");
            break;
            
        // Done shows the progress status when CheckPortfolioProgress and a finished flag are set.
        // Otherwise it shows the custom done page for delegation or a custom message, and the
        // signature status page in every other case.
        case "Done": {
            PortalExternalSession2 portalSession = (PortalExternalSession2) serverSession;

            if ((portalSession.isFlagSet("CheckPortfolioProgress"))
                    && ((portalSession.isFlagSet("SigningPortfolioFinished"))
                    || (portalSession.isFlagSet("SigningStepFinished")))) {
                includes.add("signatureportal/signatureportal_signatureprocess_status.html");
            } else if ((portalSession.isFlagSet("delegated"))
                    || (portalSession.isFlagSet("CustomDoneMessage"))) {
                includes.add("signatureportal/signatureportal_signature_external_done.html");
            } else {
                includes.add("signatureportal/signatureportal_signaturestatus.html");
            }

            break;
        }
            
        case "AlternativeAccessOptions":
            includes.add("signatureportal/signatureportal_signature_alternative_access_options.html");
            break;
            
        case "AlternativeActions":
            includes.add("signatureportal/signatureportal_signature_alternative_action_options.html");
            break;
            
        case "PermalinkSignUp":
            includes.add("signatureportal/signatureportal_signature_external_permalink.html");
            break;
            
        case "Error":
        default:
            includes.add("signatureportal/signatureportal_signature_external_error.html");
        }

        return includes;
    }
}
