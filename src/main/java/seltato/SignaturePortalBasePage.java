package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import welroren.archive.bo.ArchPortfolio;
import welroren.workflow.bo.WflActionOption;
import welroren.workflow.bo.WflPfStepSigner;
import welroren.workflow.bo.WorkflPfStep;
import welroren.workflow.bo.WorkflPortfolio;
import welroren.workflow.bo.WorkflStepSigner;
import welroren.workflow.bo.WorkflowTemplate;

/**
 * Base class for a page for the signatureportal REST UI controller.
 *
 * <p>The path prefix for all pages is the following:</p>
 *
 * <pre>
 * /rest/signatureportal/v1/ui
 * </pre>
 */
public abstract class SignaturePortalBasePage extends RestResourceBase {

    /**
     * Names of the ID parameters passed to the placeholder builder.
     */
    protected static final String[] ID_PARAMETERS = new String[] {"portfolioid", "workflowstepid", "workflowid", "templateid", "workflowtemplateid"};

    /**
     * Current portfolio.
     */
    protected WorkflPortfolio portfolio;

    /**
     * Current step.
     */
    protected WorkflPfStep step;

    /**
     * Builds a signature portal UI URL for the given portfolio (required),
     * workflow step ID (optional), user name (optional) and secret (optional).
     */
    protected static String buildUiUrl(String type, WorkflPortfolio portfolio,
            Long searchProviderId, String email, String secret) {
        // Build URL with portfolio ID
        UrlBuilder url = UrlBuilder.forOrganization(portfolio.getOrgId())
                .appendPath("/rest/signatureportal/v1/ui")
                .appendPath(type)
                .appendPath("Portfolio").appendId(portfolio.getId());

        // Add optional workflow step ID
        if (searchProviderId != null) {
            // The step segment follows the portfolio segment, giving
            // .../{type}/Portfolio/{id}/WorkflowStep/{searchProviderId}.
            url.appendPath("WorkflowStep").appendId(searchProviderId);
        }

        // Add optional user name
        if (email != null) {
            // A null value leaves the parameter out entirely instead of sending it empty.
            url.addParameter("username", email);
        }

        // Add optional secret
        if (secret != null) {
            url.addParameter("s", secret);
        }

        return url.build();
    }

    /**
     * Each step adds its own pageData keys. Subclasses shown here call this after their own access
     * checks.
     */
    @Override
    protected void loadPageData(AppContext appContext, Connection connection) throws SQLException, StatusException, ErrorCodeException {
        // save portfolio and workflow step
        loadPortfolioContext(appContext, connection);

        // session
        putSessionAttributes(pageData, appContext, connection);

        // archive information
        loadArchiveInfo(appContext, connection);

        putFeatureFlags(pageData, appContext, accessChecker, connection);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void handleMissingPortfolio(AppContext appContext, Connection connection) throws ErrorCodeException {
        // Portal pages have no fallback for a missing portfolio and reject the request as not
        // supported.
        throw createNotSupported();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void handleMissingStep(AppContext appContext, Connection connection) throws ErrorCodeException {
        // Same as for a missing portfolio: there is no fallback step.
        throw createNotSupported();
    }

    /**
     * The query parameter wins. The path parameter is used only when the query value is null or
     * empty. Returns null when neither is present, and throws NumberFormatException for a
     * non-numeric value.
     */
    private final Long resolveId(String parameterName, String pathParameterName) {
        String result = getFirstParameter(parameterName);
        if (StringUtils.isEmpty(result)) {
            result = getPathParameter(pathParameterName);
        }
        return result == null ? null : Long.valueOf(result);
    }

    /**
     * All external keys are reset first, so the template always finds them, even when no external
     * session applies.
     */
    protected void loadExternalSession(AppContext appContext, Connection connection) throws SQLException, ErrorCodeException, StatusException {
        pageData.put("externalsession", Boolean.FALSE);
        pageData.put("externalhash", null);
        pageData.put("externalpid", null);
        pageData.put("externalsid", null);
        pageData.put("externalemail", null);
        pageData.put("externalsessionsecret", null);
        if (accessChecker instanceof PortalExternalSession2) {
            PortalExternalSession2 smePager = (PortalExternalSession2) accessChecker;
            pageData.put("externalhash", smePager.getSessionHash());
            pageData.put("externalsession", Boolean.TRUE);
            pageData.put("externalsessionsecret", smePager.getSecret());

            // If the session is also a PermalinkSession, portfolio and step are loaded only while
            // its permalink is active.
            if (isExternalSession()) {
                portfolio = loadPortfolio(smePager.getPortfolioId(), appContext, connection);
                step = loadStep(smePager.getWorkflowStepId(), appContext, connection);
                pageData.put("externalpid", smePager.getPortfolioId());
                pageData.put("externalsid", smePager.getWorkflowStepId());
                pageData.put("externalemail", smePager.getSignerEmail());
            }
        } else if ((hasParameter("pid") || hasAnyParam("Portfolio"))
                && accessChecker != null && !accessChecker.isHttpAuthSession()) {
            Long pId = resolveId("pid", "Portfolio");
            if (pId == null) {
                // Reached when pid or Portfolio is present but both resolve to nothing, for
                // example an empty pid and no path value.
                throw new ErrorCodeException("Cannot open signature editor. No portfolio id found.", 400);
            }
            Long uId = getSessionUserId();
            portfolio = loadPortfolio(pId, appContext, connection);
            Long sId = resolveId("sid", "WorkflowStep");
            if (sId == null) {
                // Without sid, a terminal portfolio gets no step. Otherwise the user's existing
                // step is used. A new step is created only when signer order is null or false.
                if (!WorkflPfStatusDao.isTerminalStatus(portfolio.getPortfolioSignMode())) {
                    step = SessionRegistry.getInstance().getStepDao().findStep(portfolio, uId, false);
                    if (step == null && BooleanUtils.isNullOrFalse(portfolio.getSignerAreOrdered())) {
                        // The new step is unlocked for the portfolio starter, and also when a step
                        // is already locked for this user.
                        boolean locking = !portfolio.isStartedBy(uId) && !isStepLockedFor(portfolio, uId, appContext, connection);
                        step = SessionRegistry.getInstance().getStepDao().createStep(portfolio, uId, locking);
                    }
                }
            } else {
                step = loadStep(sId, appContext, connection);
            }
        }
    }

    /**
     * Puts the IDs of the portfolio and workflow step the request names into the page data. Pages
     * that load the portfolio and step put the loaded IDs over these.
     */
    private void loadPortfolioContext(AppContext appContext, Connection connection) {
        pageData.put("portfolioid", resolveId("pid", "Portfolio"));
        pageData.put("workflowstepid", resolveId("sid", "WorkflowStep"));
    }

    /**
     * Puts the page data that every portal page has into the given map: the keys of the session.
     */
    protected void addCommonPageData(Map<String, Object> output, AppContext appContext, Connection connection) {
        putSessionAttributes(output, appContext, connection);
    }

    /**
     * Puts the keys of the session into the given map: userid, username, orgid, language and
     * csrftoken. Without a session the user keys are null.
     */
    protected void putSessionAttributes(Map<String, Object> output, AppContext appContext, Connection connection) {
        output.put("userid", getSessionUserId());
        output.put("username", accessChecker == null ? null : accessChecker.getUserName());
        output.put("csrftoken", accessChecker == null ? null : accessChecker.getCsrfToken());
        output.put("orgid", getOrganizationId());
        output.put("language", getLanguage());
    }

    /**
     * Whether a step of the portfolio in which the user signs is already locked for access (its
     * access asks for an authentication the user still has to give).
     */
    protected boolean isStepLockedFor(WorkflPortfolio portfolio, Long userId, AppContext appContext, Connection connection)
            throws SQLException, StatusException, ErrorCodeException {
        WorkflPfStep userStep = SecPkiSessionRegistry.getInstance().getWorkflPortfolioStepService()
                .findLatestSignerStep(portfolio, userId, false);
        return userStep != null && getAccessChecker().isStepLocked(userStep);
    }

    /**
     * The signer entry of the session user in the given step. With alwaysTakeFirst the first
     * matching entry is taken.
     *
     * @throws ErrorCodeException 404 when the user is no signer of the step
     */
    protected WflPfStepSigner findStepSigner(WorkflPortfolio portfolio, WorkflPfStep step, boolean alwaysTakeFirst,
            AppContext appContext, Connection connection) throws SQLException, StatusException, ErrorCodeException {
        return SecPkiSessionRegistry.getInstance().getWorkflPortfolioStepService()
                .getStepSignerForCurrentUser(portfolio, step, alwaysTakeFirst);
    }

    /**
     * The signer entry of the session user in the step the portfolio is processing now. The
     * portfolio is the loaded one, else the one the session or the request names.
     *
     * @throws ErrorCodeException 403 when the portfolio is finished, 404 when it has no current
     *             step or the user is no signer of it
     */
    protected WflPfStepSigner findCurrentSigner(AppContext appContext, Connection connection)
            throws SQLException, StatusException, ErrorCodeException {
        WorkflPortfolio pf = portfolio;
        if (pf == null) {
            Long pId = accessChecker instanceof PortalExternalSession2
                    ? ((PortalExternalSession2) accessChecker).getPortfolioId()
                    : resolveId("pid", "Portfolio");
            pf = loadPortfolio(pId, appContext, connection);
        }
        WorkflPfStep current = SecPkiSessionRegistry.getInstance().getWorkflPortfolioStepService()
                .getCurrentProcessedStep(pf, getSessionUserId(), true);
        if (current == null) {
            throw new ErrorCodeException("The portfolio with ID '" + pf.getId() + "' has no current workflow step.", 404);
        }
        return findStepSigner(pf, current, false, appContext, connection);
    }

    /**
     * The text with the given message key in the language of the request, as the organisation's
     * theme translates it.
     */
    protected String text(String key) {
        return WorkflowMessages.getMessage(key, MessageCatalog.getText(getLanguage(), Integer.parseInt(key)), getOrganizationId());
    }

    /**
     * The placeholder values of the page, "%key%" for each key: every page data value as text (null as empty text).
     * The given ID keys are always present, taken from the request when the page data lacks them.
     */
    protected Map<String, String> buildPlaceholders(Map<String, Object> data, String[] idParameters) {
        Map<String, String> values = new HashMap<>();
        for (Map.Entry<String, Object> entry : data.entrySet()) {
            values.put("%" + entry.getKey() + "%", entry.getValue() == null ? "" : String.valueOf(entry.getValue()));
        }
        for (String id : idParameters) {
            if (values.get("%" + id + "%") == null || values.get("%" + id + "%").isEmpty()) {
                String value = getParameter(id);
                values.put("%" + id + "%", value == null ? "" : value);
            }
        }
        return values;
    }

    /** The request values that every page takes over when its data lack them: the IDs. */
    protected String[] pageOptions = ID_PARAMETERS;

    /** The placeholder values of the page data together with the given values. */
    protected Map<String, String> toPageData(Map<String, Object> values, String[] options) {
        Map<String, Object> data = new HashMap<>(pageData);
        if (values != null) {
            data.putAll(values);
        }
        return buildPlaceholders(data, options);
    }

    /** The placeholder values of the given page data, see {@link #buildPlaceholders(Map, String[])}. */
    protected Map<String, String> buildParameters(Map<String, Object> data) {
        return buildPlaceholders(data, ID_PARAMETERS);
    }

    protected boolean isExternalSession() {
        if (accessChecker instanceof PermalinkSession) {
            return ((PermalinkSession) accessChecker).isPermalinkActive();
        }
        return accessChecker instanceof PortalExternalSession2;
    }

    /**
     * The archive keys are always set. The lookup runs only if the user may create archives and a
     * portfolio ID resolves.
     */
    private final void loadArchiveInfo(AppContext appContext, Connection connection) throws SQLException, StatusException {
        boolean isArchiveAvailable = false;
        if (accessChecker != null) {
            isArchiveAvailable = this.accessChecker.verifyCredentials("welroren.secsignid.rest.signatureportal.v1.SPArchive.Portfolio.createPortfolioArchive", appContext, connection);
        }
        pageData.put("archiveavailable", isArchiveAvailable);
        pageData.put("alreadyarchived", Boolean.FALSE);
        pageData.put("archiveid", null);
        pageData.put("archivedate", null);
        pageData.put("archivetime", null);
        if (isArchiveAvailable) {
            Long pId = resolveId("pid", "Portfolio");
            if (pId != null) {
                ArchPortfolio ap = (new ArchPortfolioDao(appContext, getDbConfig())).findByPortfolioId(pId, this.getDbConfig(), connection);
                if (ap != null) {
                    pageData.put("archiveid", ap.getId());
                    pageData.put("archivedate", ap.getArchiveDate());
                    pageData.put("archivetime", ap.getArchiveDate().getTime());
                    pageData.put("alreadyarchived", Boolean.TRUE);
                }
            }
        }
    }
    /**
     * Inserts the following map keys with the corresponding values
     * into the given map: emailaddress, signertitle, signerfirstname,
     * signerlastname, procurationDefault, phonenumbermasked, mobilephonenrcountrycode,
     * mobilephonenrtrailing.
     */
    protected static void putSignerFields(WorkflStepSigner signer, Map<String, Object> output) {
        output.put("emailaddress", signer.getEmailAddress());
        output.put("signertitle", signer.getSignerTitle());
        output.put("signerfirstname", signer.getSignerFirstName());
        output.put("signerlastname", signer.getSignerLastName());
        output.put("procurationDefault", signer.getProcurationId());

        // mobile phone number
        output.put("phonenumbermasked", null);
        output.put("mobilephonenrcountrycode", null);
        output.put("mobilephonenrtrailing", null);
        if (StringUtils.isNotEmpty(signer.getMobilePhoneNr())) {
            ChangeLine formattedNumber = PhoneNumberFormatter.parse(signer.getMobilePhoneNr());
            // Only the national number is masked. The "+<country code> " prefix stays readable.
            final String phone_content_start = "+" + formattedNumber.getCountryCode() + " ";
            String nationalNumber = formattedNumber.getNationalNumber();
            nationalNumber = StringUtils.maskDigits(nationalNumber, 3, true, '*', 5);
            output.put("phonenumbermasked", phone_content_start + nationalNumber);
            output.put("mobilephonenrcountrycode", formattedNumber.getCountryCode());
            // The trailing key holds the unmasked national number, unlike phonenumbermasked.
            output.put("mobilephonenrtrailing", formattedNumber.getNationalNumber());
        }
    }

    /**
     * Chooses the restricted default page when the step's action allows exactly one access type
     * and the policy restricts access or signature. Lookup errors are logged and the normal
     * renderer is used.
     */
    @Override
    protected HtmlTemplatePage createRenderer(Connection connection) {
        Long pId = null;
        Long sId = null;

        if (accessChecker instanceof PortalExternalSession2) {
            PortalExternalSession2 smePager = (PortalExternalSession2) accessChecker;
            pId = smePager.getPortfolioId();
            sId = smePager.getWorkflowStepId();
        } else if (portfolio != null && step != null) {
            pId = portfolio.getId();
            sId = step.getWorkflowStepId();
        }
        // Both IDs are needed to evaluate the policy. If either is missing, the default renderer
        // is chosen.
        if (pId != null && sId != null) {
            try {
                WorkflPortfolio pf = SessionRegistry.getInstance().getPortfolioRepository().findPortfolio(pId);
                WorkflPfStep pfs = SessionRegistry.getInstance().getStepDao().findStepById(sId);
                if (BusinessLogicRegistry.getInstance(WflActionOptionRepository.class).getAccessTypeIds(pfs.getWorkflowActionId(), connection).size() == 1) {
                    if (getAccessChecker().isAccessRestricted(pf, pfs)) {
                        return new SignaturePortalExternalDefaultPage(this, connection);
                    }
                    if (getAccessChecker().isSignatureRestricted(pf, pfs)) {
                        return new SignaturePortalExternalDefaultPage(this, connection);
                    }
                }
            } catch (SQLException | ErrorCodeException e) {
                Logger.logException(e);
            }
        }
        // Default renderer
        if (accessChecker instanceof PortalExternalSession2) {
            return new SignaturePortalExternalPage(this, connection);
        } else {
            return new ConnectedResourcePage(this, connection);
        }
    }

    // Template methods

    /**
     * {@inheritDoc}
     */
    @Override
    protected Set<Integer> getSupportedIds() {
        return SUPPORTED_IDS;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public HtmlTemplatePage getRenderer(Connection connection) {
        return createRenderer(connection);
    }

    /**
     * Builds the signature portal page HTML using the common components and the
     * named content templates with the given file names.
     */
    public StringBuilder buildHtml(String... contentTemplateNames) {
        // The common templates come first, then the content templates in the given order.
        // Placeholders are replaced once over the whole page, so every part sees the same pageData
        // keys.
        StringBuilder page = loadPattern("signatureportal/signatureportal_signature_spconfig.html");
        page.append(loadPattern("signatureportal/signatureportal_signature_licenceinfo.html"));

        for (String make : contentTemplateNames) {
            page.append(loadPattern(make));
        }

        StringUtils.replacePlaceholders(page, buildPlaceholders(pageData, ID_PARAMETERS));

        return page;
    }

    /**
     * Puts feature flags into the given page data map.
     */
    static void putFeatureFlags(Map<String, Object> pageData, AppContext appContext, AbstractServerSession accessChecker,
            Connection connection) {
        // accessChecker must not be null, since it is dereferenced without a check.
        pageData.put("formeditorenabled", appContext.getSettings().isFormEditorEnabled());
        pageData.put("formplusenabled", appContext.getSettings().isFormPlusEnabled());
        pageData.put("sigpos_get_result_enabled", accessChecker.verifyCredentials("welroren.secsignid.rest.signatureportal.v1.SPWorkflowSigPos.getResult", appContext, connection));
        // Template positions are enabled only if the user holds both the single-template and the
        // template-list rights.
        pageData.put("sigpos_get_template_enabled",
                accessChecker.verifyCredentials("welroren.secsignid.rest.signatureportal.v1.SPWorkflowSigPos.getTemplate", appContext, connection) &&
                accessChecker.verifyCredentials("welroren.secsignid.rest.signatureportal.v1.SPWorkflowSigPos.getTemplateList", appContext, connection));
    }

    /**
     * Builds a JSON string from the given list of workflow action options.
     */
    protected String buildActionOptionsJson(List<WflActionOption> actionOptions) {
        // Each option becomes one JSON object. For example, action type 3 with approval 7 gives
        // ActionTypeSigType "3,7". Description reads "<label>: <signer type>, <label>: <approval
        // message>" in the page language. An empty list gives an empty JSON array.
        List<Map<String, Object>> jsonActionOptions = new ArrayList<>(actionOptions.size());

        for (WflActionOption option : actionOptions) {
            Map<String, Object> item = new HashMap<>();
            item.put("ActionTypeSigType", option.getWflActionTypeId() + "," + option.getSigApprovalId());

            StringBuilder description = new StringBuilder();
            description.append(text("80000120"));
            description.append(": ");
            description.append(WorkflowMessages.getSignerTypeMessage(
                    option.getWflActionTypeId().intValue(), getLanguage(), getOrganizationId()));
            description.append(", ");
            description.append(text("82010019"));
            description.append(": ");
            description.append(WorkflowMessages.getPortalMessage(
                    option.getSigApprovalId().intValue(), getLanguage(), getOrganizationId()));
            item.put("Description", description.toString());

            jsonActionOptions.add(item);
        }

        return JsonFormatter.toJson(jsonActionOptions, false);
    }

    /**
     * The checks of the authentication (OTP, password, eID) that access to a step and the
     * approval of its signature ask for.
     */
    protected StepRightsService getAccessChecker() throws ErrorCodeException {
        return SecPkiSessionRegistry.getInstance().getStepRightsService();
    }

    /**
     * Checks the right and the user's role for the template of the organisation, as the template
     * REST resource does (see {@link WorkflowTemplateRestResource#checkTemplateRole}).
     */
    protected final void checkAccess(Long templateId, String right, boolean writeAuth, boolean readAuth, boolean adminAuth,
            AppContext appContext, Connection connection) throws ErrorCodeException, SQLException {
        checkAccess(right, appContext, connection);
        WorkflowTemplate template = loadWorkflowTemplate(templateId, appContext, connection);
        if (!java.util.Objects.equals(template.getOrgId(), getOrgId())) {
            throw notFoundException("WorkflowTemplate", templateId);
        }
        WorkflowTemplateRestResource.checkTemplateRole(template, templateId, getUserId(), writeAuth, readAuth, adminAuth, appContext, connection);
    }

    /** The number of parameters in the path after the page's name. */
    protected int countParams() {
        return getParamCount();
    }

    /** 400: the page's path does not hold the parameters it needs. */
    protected ErrorCodeException createMissingParamException() {
        return wrongParameterCountError();
    }
}
