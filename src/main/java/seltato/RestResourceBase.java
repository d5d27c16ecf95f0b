package seltato;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import welroren.bo.SigAnnotation;
import welroren.forms.bo.FormWorkflPfStep;
import welroren.forms.bo.FormWorkflowStep;
import welroren.mobile.bo.SecSignID;
import welroren.workflow.bo.WflPfStepSigner;
import welroren.workflow.bo.WorkflDocTmplt;
import welroren.workflow.bo.WorkflDocument;
import welroren.workflow.bo.WorkflPfStep;
import welroren.workflow.bo.WorkflStepSigner;
import welroren.workflow.bo.WorkflowStep;
import welroren.workflow.bo.WorkflPortfolio;
import welroren.workflow.bo.WorkflowConf;
import welroren.workflow.bo.WorkflowContext;
import welroren.workflow.bo.WorkflowTemplate;

/**
 * Base of the REST resources and UI pages of the signature portal. It answers a request by the
 * HTTP method: GET goes to the read handler, POST to the create handler, PUT to the update handler
 * and DELETE to the delete handler. A resource overrides the handlers for the methods it serves
 * and names these methods in its set of supported method ids; any other method is answered with
 * 405.
 *
 * <p>The resources name the handlers and the method set in several ways (handleGet, fetch, doGet,
 * read, ...). Each name is a step of one chain here, so a resource overrides whichever name it
 * uses; a handler no resource overrides ends in 405.</p>
 *
 * <p>Pages fill {@link #pageData} in {@link #loadPageData} and are drawn by the renderer that
 * {@link #getRenderer(Connection)} returns.</p>
 */
public abstract class RestResourceBase extends RestRequestHandler {

    // Method sets of the resources, by the methods each one serves.

    /** Archived portfolios: read, update and delete. */
    protected static final Set<Integer> ACTION_TYPES = Sets.of(METHOD_GET, METHOD_HEAD, METHOD_PUT, METHOD_DELETE);
    /** Form field values: read, store and delete. */
    protected static final Set<Integer> allowedCodes = Sets.of(METHOD_GET, METHOD_HEAD, METHOD_POST, METHOD_DELETE);
    /** Portfolio actions: read, run an action and delete steps. */
    protected static final Set<Integer> supportedStatuses = Sets.of(METHOD_GET, METHOD_HEAD, METHOD_POST, METHOD_DELETE);
    /** Portfolio locks and step signers: read, set (PUT, PATCH) and release. */
    protected static final Set<Integer> allowedTypes = Sets.of(METHOD_GET, METHOD_HEAD, METHOD_PUT, METHOD_PATCH, METHOD_DELETE);
    /** Portfolio workflow: read, create and update. */
    protected static final Set<Integer> actionTypeIds = GET_POST_PUT_METHODS;
    /** Remote signature identities: read, create and delete. */
    protected static final Set<Integer> allowedActionIds = Sets.of(METHOD_GET, METHOD_HEAD, METHOD_POST, METHOD_DELETE);
    /** Signature annotations: read, update and delete. */
    protected static final Set<Integer> sigAnnotIds = Sets.of(METHOD_GET, METHOD_HEAD, METHOD_PUT, METHOD_DELETE);
    /** Signature images: read, update and delete. */
    protected static final Set<Integer> sigImgIds = Sets.of(METHOD_GET, METHOD_HEAD, METHOD_PUT, METHOD_DELETE);
    /** Workflow presets: read, update and delete. */
    protected static final Set<Integer> handledTypes = Sets.of(METHOD_GET, METHOD_HEAD, METHOD_PUT, METHOD_DELETE);
    /** Signature positions: read, store and delete. */
    protected static final Set<Integer> allowedIds = Sets.of(METHOD_GET, METHOD_HEAD, METHOD_POST, METHOD_DELETE);
    /** Signature requests: read and create. */
    protected static final Set<Integer> getAndPostActions = GET_POST_METHODS;
    /** Single steps: read, update and delete. */
    protected static final Set<Integer> docViewTypes = Sets.of(METHOD_GET, METHOD_HEAD, METHOD_PUT, METHOD_DELETE);
    /** Document page previews: read only. */
    protected static final Set<Integer> DOCUMENT_ACTION_TYPES = GET_METHODS;
    /** Software signature units: read, update and delete. */
    protected static final Set<Integer> softSignUnitIds = Sets.of(METHOD_GET, METHOD_HEAD, METHOD_PUT, METHOD_DELETE);
    /** Document uploads: read, upload and delete. */
    protected static final Set<Integer> uploadStepTypes = Sets.of(METHOD_GET, METHOD_HEAD, METHOD_POST, METHOD_DELETE);
    /** Workflow action lists: read, create and update. */
    protected static final Set<Integer> workflowActionTypeIds = GET_POST_PUT_METHODS;
    /** Document access: read only. */
    protected static final Set<Integer> readOnlyDocumentTypes = GET_METHODS;
    /** Workflow documents: read, upload and delete. */
    protected static final Set<Integer> documentTypes = Sets.of(METHOD_GET, METHOD_HEAD, METHOD_POST, METHOD_DELETE);
    /** Portfolio management: create and delete. */
    protected static final Set<Integer> writeDocumentTypes = Sets.of(METHOD_POST, METHOD_DELETE);
    /** Portal views: read and update. */
    protected static final Set<Integer> allowedStatuses = Sets.of(METHOD_GET, METHOD_HEAD, METHOD_PUT);
    /** Signer data: read, store and delete. */
    protected static final Set<Integer> signerStepTypes = Sets.of(METHOD_GET, METHOD_HEAD, METHOD_POST, METHOD_DELETE);
    /** Workflow templates: read, store and delete. */
    protected static final Set<Integer> validIds = Sets.of(METHOD_GET, METHOD_HEAD, METHOD_POST, METHOD_DELETE);
    /** Document templates: read, upload and delete. */
    protected static final Set<Integer> templateStepTypes = Sets.of(METHOD_GET, METHOD_HEAD, METHOD_POST, METHOD_DELETE);
    /** Pages: load and process. */
    protected static final Set<Integer> supportedIds = GET_POST_METHODS;

    /**
     * This is the same set object as allowedCodes, not a copy, so both name GET, HEAD, POST and
     * DELETE.
     */
    protected static final Set<Integer> supportedCodes = allowedCodes;
    /** Password checks: post only. */
    protected static final Set<Integer> postOnlyActions = POST_METHODS;
    /** Participant searches: read only. */
    protected static final Set<Integer> getOnlyActions = GET_METHODS;
    /** Read-only document patterns: read only. */
    protected static final Set<Integer> readAllowedStates = GET_METHODS;
    /** Document patterns: read, create and delete. */
    protected static final Set<Integer> managePortfolioAllowedStates = Sets.of(METHOD_GET, METHOD_HEAD, METHOD_POST, METHOD_DELETE);

    /**
     * Values for the page template, filled by {@link #loadPageData}: the result map of the
     * request, so that a page answers its data as JSON too.
     */
    protected Map<String, Object> pageData = resultMap;

    /**
     * The result a handler builds; when set it becomes the result of the request.
     */
    protected Map<String, Object> result;

    /**
     * The result under the name some resources use: at first the result map of the request
     * itself; a map assigned to it becomes the result of the request.
     */
    protected Map<String, Object> responseData = resultMap;

    /** The result map the request started with, to tell whether {@link #responseData} was assigned. */
    private final Map<String, Object> initialResult = resultMap;

    // ---------------------------------------------------------------- supported methods

    @Override
    protected Set<Integer> getAllowedMethods() {
        // Each step of this chain only calls the next one. The first step a resource overrides, in
        // this order, decides the set, and the steps after it are no longer asked unless the
        // override calls super.
        return getSupportedIds();
    }

    protected Set<Integer> getSupportedIds() {
        return getAllowedTypes();
    }

    protected Set<Integer> getAllowedTypes() {
        return getActionTypeIds();
    }

    protected Set<Integer> getActionTypeIds() {
        return getDocumentTypes();
    }

    protected Set<Integer> getDocumentTypes() {
        return getValidIds();
    }

    protected Set<Integer> getValidIds() {
        return actionTypes();
    }

    protected Set<Integer> actionTypes() {
        return getAllowedCodes();
    }

    protected Set<Integer> getAllowedCodes() {
        return getSupportedStatuses();
    }

    protected Set<Integer> getSupportedStatuses() {
        return getAllowedActionIds();
    }

    protected Set<Integer> getAllowedActionIds() {
        return getHandledTypes();
    }

    protected Set<Integer> getHandledTypes() {
        return getAllowedIds();
    }

    protected Set<Integer> getAllowedIds() {
        return getSupportedActions();
    }

    protected Set<Integer> getSupportedActions() {
        return getAllowedStepTypes();
    }

    protected Set<Integer> getAllowedStepTypes() {
        return getAllowedStatuses();
    }

    protected Set<Integer> getAllowedStatuses() {
        return getAllowedStates();
    }

    protected Set<Integer> getAllowedStates() {
        return getAllowedActionTypeIds();
    }

    /**
     * The last step of the chain: GET only, so a resource that names no set can only be read.
     */
    protected Set<Integer> getAllowedActionTypeIds() {
        // This is reached only when no step before it in the chain is overridden.
        return GET_METHODS;
    }

    /**
     * A result built in {@link #result} replaces the result map of the request.
     */
    private void takeResult() {
        // The result field is checked first. responseData counts only when it now holds a map
        // other than the one the request started with. The comparisons are by identity, so a
        // handler that only fills the starting map in place changes nothing here. pageData is
        // never read, so assigning a new map to pageData does not reach the result.
        if (result != null && result != resultMap) {
            resultMap = result;
        } else if (responseData != null && responseData != initialResult && responseData != resultMap) {
            // This branch is reached only when result is null or already is the result map.
            resultMap = responseData;
        }
    }

    /**
     * The result of the request, also when a handler built it in {@link #result} or
     * {@link #responseData}.
     */
    @Override
    public Map<String, Object> getResultMap() {
        // The result is taken again on every read, so a map assigned to result or responseData
        // after the handler returned still becomes the result.
        takeResult();
        return super.getResultMap();
    }

    // ---------------------------------------------------------------- GET

    @Override
    protected void executeGet(AppContext appContext, Connection conn) throws SQLException, StatusException, ErrorCodeException {
        handleGet(appContext, conn);
        // This is not reached when the handler throws, so a result that a failing handler built
        // half way is not taken over here.
        takeResult();
    }

    protected void handleGet(AppContext appContext, Connection conn) throws SQLException, StatusException, ErrorCodeException {
        // As with the method sets, the first overridden step of this chain wins. The chain ends in
        // loadPageData, which loads nothing by default, so a resource that overrides no step
        // answers GET with the result map as it is, not with 405.
        fetch(appContext, conn);
    }

    protected void fetch(AppContext appContext, Connection conn) throws SQLException, StatusException, ErrorCodeException {
        fetchResponse(appContext, conn);
    }

    protected void fetchResponse(AppContext appContext, Connection conn) throws SQLException, StatusException, ErrorCodeException {
        execute(appContext, conn);
    }

    protected void execute(AppContext appContext, Connection conn) throws SQLException, StatusException, ErrorCodeException {
        doGet(appContext, conn);
    }

    protected void doGet(AppContext appContext, Connection conn) throws SQLException, StatusException, ErrorCodeException {
        read(appContext, conn);
    }

    protected void read(AppContext appContext, Connection conn) throws SQLException, StatusException, ErrorCodeException {
        load(appContext, conn);
    }

    protected void load(AppContext appContext, Connection conn) throws SQLException, StatusException, ErrorCodeException {
        getConfiguration(appContext, conn);
    }

    /**
     * The last read handler: a page loads its data for the template.
     */
    protected void getConfiguration(AppContext appContext, Connection conn) throws SQLException, StatusException, ErrorCodeException {
        loadPageData(appContext, conn);
    }

    // ---------------------------------------------------------------- POST

    @Override
    protected void executePost(AppContext appContext, Connection conn) throws SQLException, StatusException, ErrorCodeException {
        handlePost(appContext, conn);
        takeResult();
    }

    protected void handlePost(AppContext appContext, Connection conn) throws SQLException, StatusException, ErrorCodeException {
        handleCreate(appContext, conn);
    }

    protected void handleCreate(AppContext appContext, Connection conn) throws SQLException, StatusException, ErrorCodeException {
        routeAction(appContext, conn);
    }

    protected void routeAction(AppContext appContext, Connection conn) throws SQLException, StatusException, ErrorCodeException {
        doPost(appContext, conn);
    }

    protected void doPost(AppContext appContext, Connection conn) throws SQLException, StatusException, ErrorCodeException {
        save(appContext, conn);
    }

    protected void save(AppContext appContext, Connection conn) throws SQLException, StatusException, ErrorCodeException {
        saveResource(appContext, conn);
    }

    protected void saveResource(AppContext appContext, Connection conn) throws SQLException, StatusException, ErrorCodeException {
        process(appContext, conn);
    }

    /**
     * This is the end of the POST chain: a resource that overrides none of its steps answers POST
     * with 405.
     */
    protected void process(AppContext appContext, Connection conn) throws SQLException, StatusException, ErrorCodeException {
        throw methodNotAllowedError();
    }

    // ---------------------------------------------------------------- PUT

    @Override
    protected void executePut(AppContext appContext, Connection conn) throws SQLException, StatusException, ErrorCodeException {
        handlePut(appContext, conn);
        takeResult();
    }

    protected void handlePut(AppContext appContext, Connection conn) throws SQLException, StatusException, ErrorCodeException {
        handleUpdate(appContext, conn);
    }

    protected void handleUpdate(AppContext appContext, Connection conn) throws SQLException, StatusException, ErrorCodeException {
        update(appContext, conn);
    }

    protected void update(AppContext appContext, Connection conn) throws SQLException, StatusException, ErrorCodeException {
        doPut(appContext, conn);
    }

    protected void doPut(AppContext appContext, Connection conn) throws SQLException, StatusException, ErrorCodeException {
        updateConfiguration(appContext, conn);
    }

    protected void updateConfiguration(AppContext appContext, Connection conn) throws SQLException, StatusException, ErrorCodeException {
        // This is the end of the PUT chain: without an overridden step, PUT is answered with 405.
        throw methodNotAllowedError();
    }

    // ---------------------------------------------------------------- DELETE

    @Override
    protected void executeDelete(AppContext appContext, Connection conn) throws SQLException, StatusException, ErrorCodeException {
        handleDelete(appContext, conn);
        takeResult();
    }

    @Override
    protected void executePatch(AppContext appContext, Connection conn) throws SQLException, StatusException, ErrorCodeException {
        patch(appContext, conn);
        takeResult();
    }

    protected void patch(AppContext appContext, Connection conn) throws SQLException, StatusException, ErrorCodeException {
        // PATCH has this single handler; unless it is overridden, PATCH is answered with 405.
        throw methodNotAllowedError();
    }

    protected void handleDelete(AppContext appContext, Connection conn) throws SQLException, StatusException, ErrorCodeException {
        delete(appContext, conn);
    }

    protected void delete(AppContext appContext, Connection conn) throws SQLException, StatusException, ErrorCodeException {
        validateAction(appContext, conn);
    }

    protected void validateAction(AppContext appContext, Connection conn) throws SQLException, StatusException, ErrorCodeException {
        remove(appContext, conn);
    }

    protected void remove(AppContext appContext, Connection conn) throws SQLException, StatusException, ErrorCodeException {
        doDelete(appContext, conn);
    }

    protected void doDelete(AppContext appContext, Connection conn) throws SQLException, StatusException, ErrorCodeException {
        deleteResource(appContext, conn);
    }

    protected void deleteResource(AppContext appContext, Connection conn) throws SQLException, StatusException, ErrorCodeException {
        deleteConfiguration(appContext, conn);
    }

    protected void deleteConfiguration(AppContext appContext, Connection conn) throws SQLException, StatusException, ErrorCodeException {
        deny(appContext, conn);
    }

    protected void deny(AppContext appContext, Connection conn) throws SQLException, StatusException, ErrorCodeException {
        // This is the end of the DELETE chain: without an overridden step, DELETE is answered with
        // 405.
        throw methodNotAllowedError();
    }

    // ---------------------------------------------------------------- pages

    /**
     * Fills {@link #pageData} for the page template. Resources that are no pages load nothing.
     */
    protected void loadPageData(AppContext appContext, Connection connection) throws SQLException, StatusException, ErrorCodeException {
    }

    /**
     * Called when the request names no portfolio that can be loaded.
     */
    protected void handleMissingPortfolio(AppContext appContext, Connection connection) throws ErrorCodeException {
        throw itemNotFoundError("Portfolio", getParameter("Portfolio"));
    }

    /**
     * Called when the request names no workflow step that can be loaded.
     */
    protected void handleMissingStep(AppContext appContext, Connection connection) throws ErrorCodeException {
        throw itemNotFoundError("WorkflowStep", getParameter("WorkflowStep"));
    }

    /**
     * The page that draws this request's result; by default the page the session type calls for.
     */
    protected HtmlTemplatePage createRenderer(Connection connection) {
        return createProcessor(connection);
    }

    public HtmlTemplatePage createProcessor(Connection connection) {
        // This must call the superclass method directly. This class overrides createPageResponse,
        // which comes here through getRenderer and createRenderer, so a plain call would recurse
        // without end.
        return super.createPageResponse(connection);
    }

    /**
     * The page of an HTML request: the renderer that the resource chooses.
     */
    @Override
    protected HtmlTemplatePage createPageResponse(Connection connection) {
        return getRenderer(connection);
    }

    public HtmlTemplatePage getRenderer(Connection connection) {
        return createRenderer(connection);
    }

    /**
     * The HTML view of the result: the first of the view hooks a resource overrides.
     */
    @Override
    public StringBuilder buildView() {
        // The first hook a resource overrides in this chain wins; the hooks after it are not
        // called.
        return getTemplateHtml();
    }

    public StringBuilder getTemplateHtml() {
        return renderHtml();
    }

    public StringBuilder renderHtml() {
        return buildPage();
    }

    public StringBuilder buildPage() {
        return renderDetails();
    }

    public StringBuilder renderDetails() {
        return renderErrorPage();
    }

    public StringBuilder renderErrorPage() {
        return buildExternalUserDump();
    }

    public StringBuilder buildExternalUserDump() {
        return renderDialog();
    }

    /**
     * The last view hook: no view, so the result is sent as data.
     */
    public StringBuilder render() {
        // Null means there is no HTML view.
        return null;
    }

    /**
     * The result drawn as a dialog; by default the same as {@link #render()}.
     */
    public StringBuilder renderDialog() {
        return render();
    }

    /**
     * Whether the resource answers without a logged in user.
     */
    public boolean allowsAnonymousAccess() {
        // This reads the loginRequired flag directly, not isLoginRequired, so external pages do
        // not count as anonymous here.
        return !loginRequired;
    }

    /**
     * Whether the session of an external signer (a portal external session) may use the resource.
     */
    public boolean isExternalSessionAllowed() {
        return false;
    }

    /**
     * Whether the page is shown to external signers rather than to users of the portal.
     */
    public boolean isExternalPage() {
        return isExternalSessionAllowed();
    }

    /**
     * External pages are open to callers that are not logged in.
     */
    @Override
    protected boolean isLoginRequired(Connection conn) {
        // An external page never requires a login, whatever the superclass decides.
        return super.isLoginRequired(conn) && !isExternalPage();
    }

    /**
     * Whether the page lets the user change what it shows.
     */
    public boolean isEditable() {
        return true;
    }

    /**
     * Whether the session may use the resource at all; by default when a session is present.
     */
    protected boolean checkAccess() {
        // This is true whenever a session object is present; no right is checked.
        return accessChecker != null;
    }

    /**
     * Whether the session is granted the resource: when it may change what the resource shows.
     */
    protected boolean isAccessGranted() {
        // isAccessGranted and isReadOnly both follow isEditable, so overriding isEditable flips
        // both.
        return isEditable();
    }

    /**
     * Whether the session may only look: it may not change what the resource shows.
     */
    protected boolean isReadOnly() {
        return !isEditable();
    }

    // ---------------------------------------------------------------- request values

    /**
     * The parameters of the request: query values and posted values.
     */
    protected Map<String, Object> getParams() {
        return getParameters();
    }

    /**
     * True when the request path names the given segment, such as "Portfolio" or "Signer".
     */
    protected boolean hasRole(String segment) {
        return hasAnyParam(segment);
    }

    /**
     * True when the request path names all of the given segments.
     */
    protected boolean matchesPath(String[] segments) {
        for (String segment : segments) {
            if (!hasAnyParam(segment)) {
                return false;
            }
        }
        return true;
    }

    /** The number of parameters in the request path. */
    protected int paramCount() {
        return getParamCount();
    }

    /** The number of parameters in the request path. */
    protected int getPathDepth() {
        return getParamCount();
    }

    /** The name of the resource in the request path, the last part of its base path, such as "SPProcuration". */
    protected String getResourceParamName() {
        final String basePath = getBasePath();
        // Example: the base path "rest/v2/SPProcuration" gives "SPProcuration". A path without a
        // slash is returned whole, as lastIndexOf gives -1.
        return basePath.substring(basePath.lastIndexOf('/') + 1);
    }

    /** The path parameter at the index as a number. */
    protected Long getLongSegment(int index) {
        return getParamLong(index);
    }

    /** The number of parameters in the request path. */
    protected int getSegmentCount() {
        return getParamCount();
    }

    protected boolean isParameterSet(String key) {
        return hasParameter(key);
    }

    protected Boolean getBoolParameter(String[] keys) {
        return getBoolValue(keys);
    }

    protected String getString(String key) {
        return getStringParam(key);
    }

    protected static Long getLong(String key, Map<String, Object> values) {
        return getLongFromMap(key, values);
    }

    /** The number of parameters in the request path. */
    protected int getPathParameterCount() {
        return getParamCount();
    }

    /** The user ID of the session, as {@link #getSessionUserId()}. */
    protected Long getSessionUser() {
        return getSessionUserId();
    }

    /** True when the request path has no parameters after the resource name. */
    protected boolean isRootPath() {
        return getParamCount() == 0;
    }

    /** The ID given for the named part of the request path, such as "Portfolio"; as {@link #getLongParam(String)}. */
    protected Long getIdForPathPart(String part) {
        return getLongParam(part);
    }

    /**
     * A resource of the given class bound to the request of the given resource, e.g. to use its
     * checks.
     */
    protected <T extends RestRequestHandler> T getComponent(Class<T> type, RestRequestHandler source) throws ErrorCodeException {
        try {
            // The new resource shares the session, request and path of the source. type.cast fails
            // with ClassCastException when the created object is not of the class.
            return type.cast(RestRequestFactory.instantiate(type, source.getAuthContext(), source.getRequest(), source.getPath(),
                    source.getOriginId(), source.userSession));
        } catch (ReflectiveOperationException e) {
            throw internalError(type.getSimpleName(), e);
        }
    }

    /** The parameters in the request path. */
    protected List<String> getPathParameters() {
        return params.getPathParams();
    }

    /** The path parameter at the index as a number. */
    protected Long getPathParameterAsLong(int index) {
        return getParamLong(index);
    }

    /**
     * The step comment as a map: its attributes with its id under the key that requests use for it.
     */
    protected static Map<String, Object> messageToMap(welroren.workflow.bo.WorkflPfMessage message, AppContext appContext, Connection connection) {
        Map<String, Object> messageMap = toDataMap(message);
        // This overwrites any value toDataMap put under this key.
        messageMap.put("workflpfmessageid", message.getId());
        return messageMap;
    }

    /** The ID at the index of the request path. */
    protected Long getPathId(int index) {
        return getParamLong(index);
    }

    /** The details of the portfolio step with the ID, as the step service gives them for its portfolio. */
    protected Map<String, Object> getStepDetails(Long stepId, AppContext appContext, Connection dbConn) throws SQLException, ErrorCodeException {
        final WorkflPortfolioStepService stepService = SecPkiSessionRegistry.getInstance().getWorkflPortfolioStepService();
        final WorkflPfStep step = stepService.getPortfolioStep(stepId);
        if (step == null) {
            // The step is read before the portfolio, so an unknown step gives 404 without any
            // portfolio being read.
            throw itemNotFoundError("WorkflPfStep", stepId);
        }
        final WorkflPortfolio portfolio = SecPkiSessionRegistry.getInstance().getWorkflowPortfolioService().getPortfolio(step.getPortfolioId());
        return stepService.getStepDetails(step, portfolio);
    }

    /** The number of parameters in the request path. */
    protected int getUrlParamCount() {
        return getParamCount();
    }

    protected boolean hasUrlParams() {
        return getParamCount() > 0;
    }

    protected String getUrlParam(int index) {
        return getParam(index);
    }

    protected Long getUrlParamAsLong(int index) {
        return getParamLong(index);
    }

    /** The comma separated ids of a path parameter. */
    protected Long[] getUrlParamAsLongs(int index) {
        return getParamLongArray(index);
    }

    /** The first of the named request values that is set. */
    protected String getRequestParam(String... keys) {
        return getParameter(keys);
    }

    protected String getParamByNames(String[] keys) {
        return getParameter(keys);
    }

    protected boolean hasRequestParam(String key) {
        return hasParameter(key);
    }

    /** The ids of a request value given as a list or as comma separated text. */
    protected List<Long> getListParam(String key) {
        return getLongList(key);
    }

    /** The ids of a request value given as a list or as comma separated text. */
    protected List<Long> getLongParamList(String key) {
        return getLongList(key);
    }

    /** The texts of a request value given as a list. */
    protected List<String> getStringParamList(String key) {
        return getStringList(key);
    }

    /** The first of the named request values that is set. */
    protected String getParamValue(String[] keys) {
        return getParameter(keys);
    }

    /** The path parameter at the index. */
    protected String getSegment(int index) {
        return getParam(index);
    }

    /** Whether the first path parameter is one of the names, ignoring case. */
    protected boolean isSegmentOneOf(String... names) {
        // Without path parameters, the answer is false before getParam(0) is asked.
        if (getParamCount() < 1) {
            return false;
        }
        final String segment = getParam(0);
        for (String name : names) {
            if (name.equalsIgnoreCase(segment)) {
                return true;
            }
        }
        return false;
    }

    /** Whether the request path names a resource (has a first path parameter). */
    protected boolean hasResourceId() {
        return getParamCount() > 0;
    }

    /** The path parameter at the index as a number. */
    protected Long getIdFromSegment(int index) {
        return getParamLong(index);
    }

    /** The comma separated ids of a path parameter. */
    protected Long[] getIdsFromSegment(int index) {
        return getParamLongArray(index);
    }

    /** The URL path of this resource, without path parameters. */
    protected String getResourceUrl() {
        return getBasePath();
    }

    /** The path of the request, for messages. */
    protected String getRequestUrl() {
        return getFullPath();
    }

    /** The id under either of two names. */
    protected Long getLongParamByAlias(String key, String alias) {
        final Long value = getLongParam(key);
        // The alias is asked only when the first name gives no value.
        return value != null ? value : getLongParam(alias);
    }

    /** The connection of the request, which the data access objects take as their session. */
    protected ServerConnection getSessionContext() {
        return getAuthContext();
    }

    /** The connection of the request as the data access objects take it. */
    protected ServerConnection getDataContext() {
        return getAuthContext();
    }

    /** The session of the request. */
    protected AbstractServerSession getContext() {
        return accessChecker;
    }

    /** The SecSign ID of the user of the request, or null. */
    protected SecSignID getCurrentUser() {
        return AccessChecker.getCurrentUser();
    }

    protected Long getLoggedInUserId() {
        return getSessionUserId();
    }

    protected Long getOrganisationId() {
        return getSessionOrgId();
    }

    /** The organisation whose configuration applies to the request. */
    protected Long getConfigScope() {
        return getSessionOrgId();
    }

    /** The hash of the session, or null without a session. */
    protected Long getSessionHash() {
        // This gives null without a session rather than an exception.
        return accessChecker == null ? null : accessChecker.getSessionHash();
    }

    protected Long currentOrgId() {
        return getSessionOrgId();
    }

    protected java.util.Locale currentLocale() {
        return getLocale();
    }

    /** The value of the request parameter after the named path segment. */
    protected String getPathParameter(String name) {
        return getStringParam(name);
    }

    protected String getPathParam(String name) {
        return getStringParam(name);
    }

    protected Long getNamedUrlParamAsLong(String name) {
        return getLongParam(name);
    }

    protected Long getNamedLongParam(String name) {
        return getLongParam(name);
    }

    /** The path parameter at the index. */
    protected String getPathString(int index) {
        return getParam(index);
    }

    /** The first value of a query or posted parameter. */
    /** The value of the first of the named parameters that the request gives. */
    protected String getFirstParameter(String[] names) {
        return getParamValue(names);
    }

    protected String getFirstParameter(String name) {
        return getParameter(name);
    }

    /** A query or posted parameter as a number. */
    protected Long getLongParameter(String name) {
        return getLongValue(name);
    }

    /** A query or posted parameter as a number; the path parameter of that name when none was sent. */
    protected Long getLongParameterAny(String name) {
        Long value = getLongParameter(name);
        // A query or posted value wins over the path parameter of the same name.
        return value != null ? value : getLongParam(name);
    }

    /** True when the request path has the segment, or a value of that name was sent. */
    protected boolean hasRequestFlag(String name) {
        return hasAnyParam(name);
    }

    /** The non-empty request value of that name, if one was sent. */
    protected java.util.Optional<String> getOptionalParameter(String name) {
        return java.util.Optional.ofNullable(getParameter(name));
    }

    /** True when the request path names the given action segment. */
    protected boolean hasAction(String action) {
        return hasAnyParam(action);
    }

    /** A template of the class path, such as "pattern/pattern_error.html". */
    protected StringBuilder readTemplate(String templatePath) {
        return loadPattern(templatePath);
    }

    /** Same as {@link #readTemplate(String)}. */
    protected StringBuilder renderTemplate(String templatePath) {
        return readTemplate(templatePath);
    }

    /** The values of a result as the placeholder values of a template. */
    protected Map<String, String> renderTemplate(Map<String, Object> values) {
        return toStringMap(values);
    }

    protected StringBuilder renderTemplate(Map<String, Object> values, String template, boolean renderRest) {
        return renderMap(values, template, renderRest);
    }

    protected String toJson(Map<String, Object> values) {
        return JsonFormatter.toJson(values);
    }

    /**
     * Reads a PDF document.
     *
     * @throws ErrorCodeException 400 when the data are no readable PDF document
     */
    public static PdfDocument2 loadPdf(byte[] data) throws ErrorCodeException {
        try {
            return new PdfDocument2(data);
        } catch (java.text.ParseException | PdfException e) {
            // This is 400 for data the caller sent. verifySignature answers a PDF document it
            // cannot read with 422 instead.
            throw new ErrorCodeException("The data are no readable PDF document: " + e.getMessage(), 400, e);
        }
    }

    protected PdfDocument2 openPdf(byte[] data) throws ErrorCodeException {
        return loadPdf(data);
    }

    /**
     * Verifies a signature: a signed PDF document, or a signature with the document it signs.
     * Each signer of the signature is checked on its own. The result holds "sigcheckresult"
     * (true when there is a signer and every signer is valid), "signerslist" (per signer its
     * "signerindex", "sigcheckresult" and "checkmessages") and, with withReport, the HTML
     * "verificationreport" of all checks.
     *
     * @param timeStamp (may be null) a time stamp of the signature
     * @param document (may be null) the signed document of a detached signature
     * @param signature the signature or the signed PDF document
     * @param evidenceRecords (may be null) evidence records that cover the signature
     * @param requiredAdmissionOid (may be null) the profession a signer must be admitted to; it is
     *            listed with the signers, as no certificate of this server carries admissions
     * @param ignoreOcspInSignature whether OCSP responses embedded in the signature are left out
     *            of the revocation check
     * @param ltaOrgId (may be null) the organisation of the long-term archive, listed with the signers;
     *            with it, the signature is put into the long-term hash archive ("ltaentryexists")
     * @param conf (may be null) the workflow settings of the organisation; the report is in the
     *            language of the request
     */
    protected Map<String, Object> verifySignature(HttpResponse timeStamp, HttpResponse document, HttpResponse signature,
            byte[][] evidenceRecords, boolean withReport, String requiredAdmissionOid, boolean ignoreOcspInSignature,
            Long ltaOrgId, WorkflowConf conf, Connection conn) throws ErrorCodeException {
        // This is checked before anything is parsed or archived, so a request without a signature
        // stores nothing in the archive.
        if (signature == null || !signature.hasContent()) {
            throw new ErrorCodeException("There is no signature to verify.", 400);
        }
        byte[] signatureBytes = signature.getContent();
        int signerCount = 1;
        // A signature that is no PDF document counts as one signer: the detached signature given
        // with its document.
        if (StringUtils.isPdf(signatureBytes)) {
            try {
                // A PDF document has one signer per embedded signature. With none, the loop does
                // not run, and sigcheckresult is false with an empty signer list.
                signerCount = new PdfDocument2(signatureBytes).getSignatureCount();
            } catch (java.text.ParseException | PdfException e) {
                // This is 422 because the data were detected as PDF but cannot be parsed; loadPdf
                // answers the same failure with 400.
                throw new ErrorCodeException("The signed document cannot be read: " + e.getMessage(), 422, e);
            }
        }
        ReportValidatorProvider provider = new ReportChainValidatorProvider(AppContext.getInstance());
        List<Map<String, Object>> signers = new java.util.ArrayList<>();
        List<LogMessage> messages = new java.util.ArrayList<>();
        // This starts true only with at least one signer, so a PDF document without signatures is
        // never reported valid. Example: two signers, the second invalid, give true and then
        // false, so the overall result is false.
        boolean allValid = signerCount > 0;
        Boolean ltaEntryExists = null;
        if (ltaOrgId != null) {
            try {
                // The archive is written once per call, before and regardless of the checks of the
                // signers. A failure is only logged and reported as ltaentryexists false, and the
                // verification goes on.
                ltaEntryExists = new HashArchiveStore(AppContext.getInstance(), getDaoContext()).archiveSignature(signatureBytes, conn);
            } catch (StatusException | SQLException | BoException | java.text.ParseException e) {
                Logger.logException(e, "The signature '" + signature.getFileName() + "' cannot be put into the long term archive.");
                ltaEntryExists = Boolean.FALSE;
            }
        }
        for (int i = 0; i < signerCount; i++) {
            // The index i picks which signature of a PDF document is checked; all other arguments
            // are the same for each signer.
            SignatureResult result = SignatureValidator.validate(provider, signatureBytes, null, signature.getFileName(),
                    document == null ? null : document.getContent(), null, null,
                    timeStamp == null ? null : timeStamp.getContent(), null, evidenceRecords, 0, null,
                    !ignoreOcspInSignature, false, i, null, null, false, null, false, false, false, null, conn);
            // Only the result value 1 counts as valid; every other value makes the signer invalid.
            boolean valid = result.getResult() == 1;
            // The non-short-circuit and keeps every signer checked and listed even after one has
            // failed.
            allValid &= valid;
            Map<String, Object> signer = new HashMap<>();
            signer.put("signerindex", i);
            signer.put("sigcheckresult", valid);
            signer.put("checkmessages", result.getEntries());
            // This value is only echoed in each signer entry; nothing here checks the admission.
            signer.put("requiredadmissionprofessionoid", requiredAdmissionOid);
            signer.put("ltaorgid", ltaOrgId);
            signer.put("ltaentryexists", ltaEntryExists);
            signers.add(signer);
            // The messages of all signers are gathered so that the report covers every check.
            messages.addAll(result.getMessages());
        }
        Map<String, Object> verification = new HashMap<>();
        verification.put("sigcheckresult", allValid);
        verification.put("signerslist", signers);
        if (withReport) {
            // Without a language in the request, the report is in English.
            String language = getLanguage() == null ? "en" : getLanguage();
            verification.put("verificationreport",
                    SignatureValidator.generateHtmlReport(messages, language).getBytes(java.nio.charset.StandardCharsets.UTF_8));
        }
        return verification;
    }

    /** Same as {@link #validateUploads(List, AppContext, Connection)}. */
    protected void processUploadedFiles(List<HttpResponse> uploads, AppContext appContext, Connection conn) throws ErrorCodeException {
        validateUploads(uploads, appContext, conn);
    }

    /**
     * Checks uploaded files before their content is used: each must carry data.
     *
     * @throws ErrorCodeException 400 for an upload without data
     */
    protected void validateUploads(List<HttpResponse> uploads, AppContext appContext, Connection conn) throws ErrorCodeException {
        for (HttpResponse upload : uploads) {
            // The null check comes first, so a missing entry gives 400 rather than an exception.
            // An empty list passes.
            if (upload == null || !upload.hasContent() || upload.getData().length == 0) {
                throw new ErrorCodeException("The uploaded file '" + (upload == null ? null : upload.getFileName()) + "' is empty.", 400);
            }
        }
    }

    // ---------------------------------------------------------------- workflow objects

    /**
     * The workflow document with the given id, read with all its data when withAll is set.
     *
     * @throws ErrorCodeException 404 when there is none
     */
    protected welroren.workflow.bo.WorkflDocument getWorkflowDocument(Long documentId, boolean withAll, AppContext appContext, Connection conn)
            throws SQLException, StatusException, ErrorCodeException {
        welroren.workflow.bo.WorkflDocument document = new WorkflDocumentDao2(appContext, getDaoContext()).loadDocument(documentId, withAll, conn);
        if (document == null) {
            throw itemNotFoundError("workflow document", (Object) documentId);
        }
        return document;
    }

    /**
     * Checks that the workflow template exists and belongs to the organisation of the session.
     *
     * @throws ErrorCodeException 404 when there is none, 403 when it belongs to another organisation
     */
    protected void checkWorkflowAccess(Long workflowTemplateId, AppContext appContext, Connection conn) throws ErrorCodeException {
        WorkflowTemplate template = loadWorkflowTemplate(workflowTemplateId, appContext, conn);
        // A template without an organisation passes for every session. A session without an
        // organisation is refused any template that has one.
        if (template.getOrgId() != null && !template.getOrgId().equals(getSessionOrgId())) {
            throw new ErrorCodeException("The workflow template with ID " + workflowTemplateId + " belongs to another organisation.", 403);
        }
    }

    /** The first path parameter as an ID; null when there is none. */
    protected static Long parseFirstId(List<String> pathParameters) {
        // Surrounding spaces are dropped first. A first parameter that is no number throws
        // NumberFormatException.
        return pathParameters == null || pathParameters.isEmpty() ? null : Long.valueOf(pathParameters.get(0).trim());
    }

    /**
     * The workflow portfolio with the given id.
     *
     * @throws ErrorCodeException 404 when there is none, 500 when it cannot be read
     */
    protected WorkflPortfolio loadPortfolio(Long portfolioId, AppContext appContext, Connection conn) throws ErrorCodeException {
        final WorkflPortfolio portfolio;
        try {
            // A null ID is not looked up and ends in the 404 below.
            portfolio = portfolioId == null ? null
                    : BusinessLogicRegistry.getInstance(PortfolioCleanupService.class).getPortfolio(portfolioId, conn);
        } catch (SQLException | StatusException e) {
            throw createInternalError("Cannot load the portfolio with ID " + portfolioId, e);
        }
        if (portfolio == null) {
            throw itemNotFoundError("Portfolio", portfolioId);
        }
        return portfolio;
    }

    /**
     * The portfolio with the given id, or null when there is none.
     */
    protected WorkflPortfolio findPortfolio(Long portfolioId, AppContext appContext, Connection conn) throws SQLException, StatusException {
        // Unlike loadPortfolio, read errors reach the caller unchanged, and a missing portfolio
        // gives null, not 404.
        return portfolioId == null ? null
                : BusinessLogicRegistry.getInstance(PortfolioCleanupService.class).getPortfolio(portfolioId, conn);
    }

    /**
     * The portfolio with the given id, read by the portfolio service; with includeStepsAndDocuments
     * its steps and documents are read with it.
     *
     * @throws ErrorCodeException 404 when there is none, 500 when it cannot be read
     */
    protected WorkflPortfolio loadPortfolio(Long portfolioId, boolean includeStepsAndDocuments, AppContext appContext, Connection conn) throws ErrorCodeException {
        final WorkflPortfolio portfolio;
        try {
            // This reads through the portfolio service rather than PortfolioCleanupService, and
            // only SQLException is turned into 500.
            portfolio = portfolioId == null ? null
                    : SecPkiSessionRegistry.getInstance().getPortfolioService().loadPortfolio(portfolioId, includeStepsAndDocuments);
        } catch (SQLException e) {
            throw createInternalError("Cannot load the portfolio with ID " + portfolioId, e);
        }
        if (portfolio == null) {
            throw itemNotFoundError("Portfolio", portfolioId);
        }
        return portfolio;
    }

    protected WorkflPortfolio getPortfolio(Long portfolioId, AppContext appContext, Connection conn) throws SQLException, ErrorCodeException {
        return loadPortfolio(portfolioId, appContext, conn);
    }

    /**
     * The workflow step with the given id.
     *
     * @throws ErrorCodeException 404 when there is none, 500 when it cannot be read
     */
    protected WorkflPfStep loadStep(Long stepId, AppContext appContext, Connection conn) throws ErrorCodeException {
        final WorkflPfStep step;
        try {
            step = stepId == null ? null : BusinessLogicRegistry.getInstance(WorkflPfStepDao2.class).loadById(stepId, conn);
        } catch (SQLException | StatusException e) {
            throw createInternalError("Cannot load the workflow step with ID " + stepId, e);
        }
        if (step == null) {
            throw itemNotFoundError("WorkflowStep", stepId);
        }
        return step;
    }

    /**
     * The workflow template with the given id.
     *
     * @throws ErrorCodeException 404 when there is none, 500 when it cannot be read
     */
    protected WorkflowTemplate loadWorkflowTemplate(Long templateId, AppContext appContext, Connection conn) throws ErrorCodeException {
        final WorkflowTemplate template;
        try {
            template = templateId == null ? null
                    : BusinessLogicRegistry.getInstance(WorkflowTemplateDao.class).getTemplateById(templateId, conn);
        } catch (SQLException | StatusException e) {
            throw createInternalError("Cannot load the workflow template with ID " + templateId, e);
        }
        if (template == null) {
            throw itemNotFoundError("WorkflowTemplate", templateId);
        }
        return template;
    }

    /**
     * The workflow context with the given id in the organisation of the session.
     *
     * @throws ErrorCodeException 404 when there is none, 500 when it cannot be read
     */
    protected WorkflowContext loadContext(Long contextId, AppContext appContext, Connection conn) throws ErrorCodeException {
        final WorkflowContext context;
        try {
            // The context is looked up within the session organisation, so a context of another
            // organisation is answered with 404, not 403.
            context = contextId == null ? null
                    : BusinessLogicRegistry.getInstance(WorkflowContextDao.class).findById(contextId, getSessionOrgId(), conn);
        } catch (SQLException | StatusException e) {
            throw createInternalError("Cannot load the workflow context with ID " + contextId, e);
        }
        if (context == null) {
            throw itemNotFoundError("WorkflowContext", contextId);
        }
        return context;
    }

    protected WorkflowConf getWorkflowConf(Long orgId, AppContext appContext, Connection conn) throws ErrorCodeException {
        return loadWorkflowConf(orgId, appContext, conn);
    }

    protected WorkflPfStep getPortfolioStep(Long stepId, AppContext appContext, Connection conn) throws SQLException, ErrorCodeException {
        return loadStep(stepId, appContext, conn);
    }

    /**
     * The workflow template a new portfolio is created from, as the request names it; null when the
     * portfolio is created without a template.
     */
    protected WorkflowTemplate findWorkflowTemplate(AppContext appContext, Connection conn) throws SQLException, ErrorCodeException {
        // A value sent in the query or body wins over a path parameter of the same name.
        final Long templateId = getLongParameterAny("templateid");
        return templateId == null ? null : loadWorkflowTemplate(templateId, appContext, conn);
    }

    /**
     * A new, unsaved portfolio for the template and the preset (either may be null).
     */
    protected WorkflPortfolio buildPortfolio(Long workflowTemplateId, Long presetId, AppContext appContext, Connection conn) throws ErrorCodeException, StatusException, SQLException {
        final WorkflPortfolio portfolio = new WorkflPortfolio();
        portfolio.setWorkflowTemplateId(workflowTemplateId);
        portfolio.setWorkflowPresetId(presetId);
        return portfolio;
    }

    /**
     * The organisation a new portfolio belongs to: the session's, else the default organisation.
     */
    protected Long getDefaultOrgId(final AppContext appContext, final Connection dbc) {
        final Long orgId = getSessionOrgId();
        return orgId != null ? orgId : OrgDao.getDefaultOrgId(appContext, dbc);
    }

    /**
     * The user who creates and starts a new portfolio: the session user. A session without a user
     * gives a 403 error.
     */
    protected Long getDefaultUserId(final AppContext appContext, final Connection dbc) throws ErrorCodeException {
        final Long userId = getSessionUserId();
        if (userId == null) {
            throw new ErrorCodeException("A workflow can only be created by a logged in user.", 403);
        }
        return userId;
    }

    /**
     * Stores a new portfolio built from the request for the template and the preset (either may be
     * null) and returns its ID. Without an organisation or a user, those of the session are taken, else
     * the template's organisation and creator. The portfolio has status 1 (created) and the defaults of
     * {@link PortfolioCleanupService#createPortfolio}; with start set, it is marked as started by the
     * user now.
     */
    protected Long createWorkflowInstance(final Long workflowTemplateId, final Long givenOrgId, final Long givenUserId, final Long presetId, final Boolean start, final AppContext appContext, final Connection dbc) throws SQLException, StatusException, ErrorCodeException {
        // The template is read only when an ID is given and the organisation or the user is
        // missing, so an unknown template ID fails with 404 only then.
        final WorkflowTemplate template = workflowTemplateId != null && (givenOrgId == null || givenUserId == null) ? loadWorkflowTemplate(workflowTemplateId, appContext, dbc) : null;
        // The order is: the given organisation, then the session's, then the template's. Only with
        // neither a session organisation nor a template does getDefaultOrgId fall back to the
        // default organisation. Example: no given organisation, no session organisation and a
        // template of organisation 7 give 7.
        final Long orgId = givenOrgId != null ? givenOrgId : getSessionOrgId() != null || template == null ? getDefaultOrgId(appContext, dbc) : template.getOrgId();
        // The order is: the given user, then the session user, then the template's creator. With
        // no session user and no template, getDefaultUserId rejects the request with 403.
        final Long userId = givenUserId != null ? givenUserId : getSessionUserId() != null || template == null ? getDefaultUserId(appContext, dbc) : template.getCreatorId();
        final WorkflPortfolio portfolio = buildPortfolio(workflowTemplateId, presetId, appContext, dbc);
        final WorkflPortfolio defaults = PortfolioCleanupService.createPortfolio(portfolio.getName(), userId, orgId);
        portfolio.setPortfolioName(defaults.getName());
        portfolio.setCreatedDate(defaults.getCreatedDate());
        // The changed date starts equal to the created date.
        portfolio.setChangedDate(defaults.getCreatedDate());
        portfolio.setUserId(userId);
        portfolio.setOrgId(orgId);
        portfolio.setTransactionId(defaults.getTransactionId());
        portfolio.setPortfolioType(defaults.getPortfolioType());
        portfolio.setPortfolioSignMode(defaults.getPortfolioSignMode());
        // Only settings that buildPortfolio left null take the defaults, so a resource that
        // overrides buildPortfolio can preset them.
        if (portfolio.getSignerAreOrdered() == null) {
            portfolio.setSignerAreOrdered(defaults.getSignerAreOrdered());
        }
        if (portfolio.getPdfOnly() == null) {
            portfolio.setPdfOnly(defaults.getPdfOnly());
        }
        if (portfolio.getSealDocsAtEnd() == null) {
            portfolio.setSealDocsAtEnd(defaults.getSealDocsAtEnd());
        }
        // The status is set after the defaults are taken, so it is 1 whatever the defaults hold.
        portfolio.setStatusId(1);
        if (Boolean.TRUE.equals(start)) {
            portfolio.setStartedBy(userId);
            // The portfolio counts as started at the same instant it was created.
            portfolio.setDateStarted(defaults.getCreatedDate());
        }
        try {
            BusinessLogicRegistry.getInstance(PortfolioCleanupService.class).insertBo(portfolio, dbc);
        } catch (BoException e) {
            throw createInternalError("Cannot create a workflow portfolio for template ID '" + workflowTemplateId + "'.", e);
        }
        // The ID is read from the portfolio object after the insert.
        Logger.logVerbose("Created workflow portfolio with ID '" + portfolio.getId() + "' for user '" + userId + "' in org '" + orgId + "'.");
        return portfolio.getId();
    }

    /**
     * Links the portfolio to its organisation and to the user as its starter. For a resubmission the
     * refused portfolio given as oldpid is recorded as the one it resubmits.
     */
    protected void linkPortfolio(final Long workflowPortfolioId, final Long orgId, final Long userId, final boolean resubmission, final AppContext appContext, final Connection dbc) throws SQLException, StatusException, ErrorCodeException {
        // A fresh object carrying only the ID and the values set here is handed to
        // updatePortfolio.
        final WorkflPortfolio link = new WorkflPortfolio();
        link.setId(workflowPortfolioId);
        link.setOrgId(orgId);
        link.setStartedBy(userId);
        if (resubmission) {
            // oldpid is read only for a resubmission; without it, no resubmission ID is recorded.
            final String oldPid = getParameter(new String[]{"oldpid"});
            if (oldPid != null) {
                link.setResubmissionId(parseLong(oldPid));
            }
        }
        BusinessLogicRegistry.getInstance(PortfolioCleanupService.class).updatePortfolio(link, dbc);
    }

    /**
     * Takes the template into the new portfolio: its context, email group and signer settings where
     * the request left them unset, its note (or the note of the given request) when the portfolio has
     * none, one portfolio step for each template step, in their order, with the signers of that
     * step as its active signers and an instance of each form of that step, and a document for each
     * document of the template. The portfolio is then
     * linked to its starter (without a given user, the one it was created for).
     */
    protected void updateWorkflowPortfolio(final Long workflowTemplateId, final Long workflowPortfolioId, final Long orgId, final Long userId, final Request request, final AppContext appContext, final Connection dbc) throws SQLException, StatusException, ErrorCodeException {
        // Template and portfolio are both loaded before anything is written, so an unknown ID
        // gives 404 with nothing changed.
        final WorkflowTemplate template = loadWorkflowTemplate(workflowTemplateId, appContext, dbc);
        final WorkflPortfolio portfolio = loadPortfolio(workflowPortfolioId, appContext, dbc);
        // The starter is taken before the portfolio is updated, so it is the one stored when this
        // call began.
        final Long starterId = userId != null ? userId : portfolio.getStarterId();
        portfolio.setWorkflowTemplateId(workflowTemplateId);
        if (portfolio.getWorkflowContextId() == null) {
            portfolio.setWorkflowContextId(template.getWorkflowContextId());
        }
        if (portfolio.getEMailGroupId() == null) {
            portfolio.setEMailGroupId(template.getEMailGroupId());
        }
        // Presence in the request decides, not the value: when either name was sent, the
        // template's ordering is not applied.
        if (getParameter("isordered", "signerareordered") == null) {
            portfolio.setSignerAreOrdered(template.isSignerAreOrdered());
        }
        if (!isParameterSet("sigposbysigner")) {
            portfolio.setSigPosBySigner(Boolean.valueOf(template.getSigPosBySigner()));
        }
        // The note order is: the portfolio's own note, then the note of the given request, then
        // the template's note.
        if (!StringUtils.hasText(portfolio.getNote())) {
            portfolio.setNote(request != null && StringUtils.hasText(request.getNote()) ? request.getNote() : template.getWorkflowNote());
        }
        final PortfolioCleanupService portfolioDao = BusinessLogicRegistry.getInstance(PortfolioCleanupService.class);
        // The portfolio is written before its steps, so a failure in a later step insert leaves it
        // updated on this connection.
        portfolioDao.updatePortfolio(portfolio, dbc);

        final WorkflPfStepDao2 stepDao = BusinessLogicRegistry.getInstance(WorkflPfStepDao2.class);
        for (final WorkflowStep templateStep : new WorkflowStepDao(appContext, SecAppServerThread.create()).findByTemplate(workflowTemplateId, dbc)) {
            final WorkflPfStep step = new WorkflPfStep();
            step.setPortfolioId(workflowPortfolioId);
            step.setWorkflowTemplateId(workflowTemplateId);
            // The template's index is copied, which keeps the order of the steps in the portfolio.
            step.setWorkflowIndex(templateStep.getWorkflowIndex());
            step.setShortName(templateStep.getShortName());
            step.setDescription(templateStep.getDescription());
            step.setNote(templateStep.getNote());
            step.setWelcomeNote(templateStep.getWelcomeNote());
            step.setUploadNote(templateStep.getUploadNote());
            step.setWorkflowActionId(templateStep.getWorkflowActionId());
            step.setProcessed(Boolean.FALSE);
            step.setDeleted(Boolean.FALSE);
            try {
                // The step is inserted first, as the signers and forms below are linked to it by
                // step.getId().
                stepDao.insertBo(step, dbc);
                for (final WorkflStepSigner templateSigner : new StepSignerDao(appContext, SecAppServerThread.create()).findBySigningStep(templateStep, dbc)) {
                    final WflPfStepSigner signer = BusinessLogic.copyAll(templateSigner, new WflPfStepSigner());
                    // The ID is cleared so that no ID taken over from the template signer goes
                    // into the insert.
                    signer.setId(null);
                    signer.setWorkflPfStepId(step.getId());
                    signer.setPortfolioId(workflowPortfolioId);
                    signer.setActive(Boolean.TRUE);
                    // Boolean.TRUE.equals turns a null flag of the template into false.
                    signer.setIsDelegate(Boolean.TRUE.equals(templateSigner.getIsDelegate()));
                    signer.setIsSubstitute(Boolean.TRUE.equals(templateSigner.getIsSubstitute()));
                    signer.setIsExtern(Boolean.TRUE.equals(templateSigner.getIsExtern()));
                    signer.setIsPlaceholder(Boolean.TRUE.equals(templateSigner.getIsPlaceholder()));
                    BusinessLogicRegistry.getInstance(WflPfStepSignerDao2.class).insertSigner(signer, dbc);
                }
                // Only the template step ID is set, so the search by example finds the forms of
                // that step.
                final FormWorkflowStep formPattern = new FormWorkflowStep();
                formPattern.setWorkflowStepId(templateStep.getId());
                for (final FormWorkflowStep stepForm : BusinessLogicRegistry.getInstance(FormWorkflowStepDao2.class).findByExample(formPattern, dbc)) {
                    final FormWorkflPfStep formOfStep = new FormWorkflPfStep();
                    formOfStep.setFormId(stepForm.getFormId());
                    formOfStep.setSequence(stepForm.getSequence());
                    // Each step form gets a new form instance, so the same form in two steps
                    // yields two instances.
                    formOfStep.setFormInstanceId(BusinessLogicRegistry.getInstance(FormInstanceDao.class).insert(stepForm.getFormId(), dbc).getId());
                    formOfStep.setWorkflPfStepId(step.getId());
                    BusinessLogicRegistry.getInstance(FormWorkflPfStepDao2.class).insertBo(formOfStep, dbc);
                }
            } catch (BoException | DatabaseException2 e) {
                // Steps and signers written before the failure are not removed here.
                throw createInternalError("Cannot create the steps of workflow portfolio with ID '" + workflowPortfolioId + "' from template ID '" + workflowTemplateId + "'.", e);
            }
        }
        final WorkflDocumentDao2 documentDao = BusinessLogicRegistry.getInstance(WorkflDocumentDao2.class);
        for (final WorkflDocTmplt templateDocument : new WorkflDocTmpltDao2(appContext, SecAppServerThread.create()).listTemplates(workflowTemplateId, true, dbc)) {
            final WorkflDocument document = new WorkflDocument();
            document.setPortfolioId(workflowPortfolioId);
            // Both names take the file name of the template document.
            document.setContentName(templateDocument.getFileName());
            document.setOriginalName(templateDocument.getFileName());
            document.setContent(WorkflDocumentDao2.readDocumentData(templateDocument));
            document.setWorkflowDocIndex(templateDocument.getDocIndex());
            try {
                documentDao.saveDocument(document, dbc);
            } catch (BoException e) {
                throw createInternalError("Cannot take document " + templateDocument.getId() + " of template ID '" + workflowTemplateId + "' into the workflow portfolio.", e);
            }
        }
        // Without a given organisation, the portfolio's own is used. This link is never a
        // resubmission.
        linkPortfolio(workflowPortfolioId, orgId != null ? orgId : portfolio.getOrgId(), starterId, false, appContext, dbc);
    }

    /**
     * The URL of the page that the handler class serves, for the organisation of the request.
     */
    protected String getPageUrl(Class<?> pageClass) {
        String path = RestRequestFactory.getRestClassName(pageClass);
        // Example: a handler class name "welroren.secsignid.portal.Overview" becomes the path
        // "/portal/Overview". Names outside that package keep their full package in the path.
        if (path.startsWith("welroren.secsignid.")) {
            path = path.substring("welroren.secsignid.".length());
        }
        return UrlBuilder.forId(getRequestOrgId()).appendPath("/" + path.replace('.', '/')).build();
    }

    /**
     * Records the event in the history of the portfolio, at the step (may be null).
     */
    protected void logPortfolioEvent(WorkflPortfolio portfolio, WorkflPfStep step, PortfolioEvent2 event) throws ErrorCodeException, StatusException, SQLException {
        SecPkiSessionRegistry.getInstance().getPortfolioService().createHistoryEntry(portfolio, step, event);
    }

    /**
     * The multipart content of the request, with its uploaded files.
     */
    protected HttpRequest3 getMultipartData() {
        return getRequest();
    }

    /**
     * The parameters of the request as text.
     */
    protected Map<String, String> getRequestParams() {
        return toStringMap(getParameters());
    }

    // ---------------------------------------------------------------- permissions

    /**
     * Rejects the request with 403 unless the session has the right and may act on the portfolio:
     * as a signer of the step (of any step when stepId is null) when allowSigner is set, as its
     * starter, one of its managers or observers when allowStarter is set. An external session
     * passes only as the signer of its own step. Without a portfolio only the right is checked.
     */
    /** Same as {@link #checkPortfolioPermission}. */
    protected void checkAccess(WorkflPortfolio portfolio, Long stepId, String right, boolean allowSigner,
            boolean allowStarter, AppContext appContext, Connection conn) throws ErrorCodeException, SQLException, StatusException {
        checkPortfolioPermission(portfolio, stepId, right, allowSigner, allowStarter, appContext, conn);
    }

    /** Same as {@link #checkPortfolioPermission}. */
    protected void authorizeOperation(WorkflPortfolio portfolio, Long stepId, String right, boolean allowSigner,
            boolean allowStarter, AppContext appContext, Connection conn) throws ErrorCodeException, SQLException, StatusException {
        checkPortfolioPermission(portfolio, stepId, right, allowSigner, allowStarter, appContext, conn);
    }

    protected void checkPortfolioPermission(WorkflPortfolio portfolio, Long stepId, String right, boolean allowSigner,
            boolean allowStarter, AppContext appContext, Connection conn) throws ErrorCodeException, SQLException, StatusException {
        // The right is checked first and for every caller, even the starter. Without a portfolio,
        // nothing more is checked.
        checkAccess(right, appContext, conn);
        if (portfolio == null) {
            return;
        }
        // An external session passes only as the signer of its own step; allowStarter has no
        // effect for it.
        if (accessChecker instanceof PortalExternalSession2) {
            Long externalStepId = ((PortalExternalSession2) accessChecker).getWorkflowStepId();
            // A null stepId accepts the external step, whichever it is, but that step must still
            // belong to this portfolio.
            if (allowSigner && externalStepId != null && (stepId == null || stepId.equals(externalStepId))
                    && portfolio.getId().equals(loadStep(externalStepId, appContext, conn).getPortfolioId())) {
                return;
            }
        }
        else {
            Long userId = getSessionUserId();
            // Starter, managers and observers are checked before signers, so they pass without a
            // step being loaded.
            if (userId != null && allowStarter && (portfolio.isStartedBy(userId) || isPortfolioManagerOrObserver(portfolio, userId, appContext, conn))) {
                return;
            }
            // A session without a user ID skips both checks and gets 403.
            if (userId != null && allowSigner) {
                // A null stepId loads no step, and the signer check then covers any step of the
                // portfolio.
                WorkflPfStep step = stepId == null ? null : loadStep(stepId, appContext, conn);
                if (SecPkiSessionRegistry.getInstance().getWorkflPortfolioStepService().isUserSignerInPortfolio(portfolio, userId, step)) {
                    return;
                }
            }
        }
        throw new ErrorCodeException("The session user may not access the portfolio with ID '" + portfolio.getId() + "'.", 403);
    }

    /**
     * userId must not be null, as each match calls userId.equals.
     */
    protected boolean isPortfolioManagerOrObserver(WorkflPortfolio portfolio, Long userId, AppContext appContext, Connection conn) throws SQLException {
        for (welroren.workflow.bo.WorkflPfManager manager : new PortfolioManagerDao(appContext, null).findByPortfolioId(portfolio.getId(), conn)) {
            if (userId.equals(manager.getUserIdId())) {
                return true;
            }
        }
        for (welroren.workflow.bo.WorkflPfObserver observer : new PortfolioObserverDao(appContext, null).findByPortfolioId(portfolio.getId(), conn)) {
            if (userId.equals(observer.getUserIdId())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Rejects the request with 403 unless the session has the named right.
     */
    protected void checkAccess(String right, AppContext appContext, Connection conn) throws ErrorCodeException {
        // A missing session is refused like a missing right, with 403.
        if (accessChecker == null || !accessChecker.checkAccess(right, appContext, conn)) {
            throw new ErrorCodeException("Access denied: the session lacks the right '" + right + "' for REST url '"
                    + getFullPath() + "'.", 403);
        }
    }

    /**
     * Rejects the request with 403 unless the session has one of the named rights.
     */
    protected void checkAnyAccess(String[] rights, AppContext appContext, Connection conn) throws ErrorCodeException {
        // A missing session is refused like a missing right, with 403.
        if (accessChecker == null || !accessChecker.authenticate(rights, appContext, conn)) {
            throw new ErrorCodeException("Access denied: the session lacks the rights for REST url '" + getFullPath() + "'.", 403);
        }
    }

    /** Whether the session may use the resource; see {@link #checkAccess()}. */
    protected boolean hasAccess() {
        return checkAccess();
    }

    protected void checkPermission(String right, AppContext appContext, Connection conn) throws ErrorCodeException {
        checkAccess(right, appContext, conn);
    }

    protected void checkRight(String right, AppContext appContext, Connection conn) throws ErrorCodeException {
        checkAccess(right, appContext, conn);
    }

    protected void requireRestPermission(String right, AppContext appContext, Connection conn) throws ErrorCodeException {
        checkAccess(right, appContext, conn);
    }

    protected void checkMethodPermission(String right, AppContext appContext, Connection conn) throws ErrorCodeException {
        checkAccess(right, appContext, conn);
    }

    // ---------------------------------------------------------------- errors

    /** 400: the request path does not fit the resource. */
    protected ErrorCodeException invalidPathException() {
        // The message names the HTTP method, so a 400 tells which method the path did not fit.
        return new ErrorCodeException("Invalid path '" + getFullPath() + "' for method " + getRequest().getMethod() + ".", 400);
    }

    /** 400: the parameters of the request do not fit the resource. */
    protected ErrorCodeException invalidRequest() {
        return unknownParameterError();
    }

    /** 400: the action named in the request is not known. */
    protected ErrorCodeException unknownAction() {
        return new ErrorCodeException("Unknown action in REST url '" + getFullPath() + "'.", 400);
    }

    /** 400: the action named in the request is not allowed in the current state. */
    protected ErrorCodeException invalidActionException() {
        return new ErrorCodeException("The action of REST url '" + getFullPath() + "' is not allowed.", 400);
    }

    /** 400: a parameter has a value that does not fit. */
    protected ErrorCodeException invalidParameter(String name, Object value) {
        return new ErrorCodeException("Invalid value '" + value + "' of parameter '" + name + "' in REST url '"
                + getFullPath() + "'.", 400);
    }

    /** 400: the request path is not served by this resource. */
    protected ErrorCodeException unsupportedUrlError() {
        return invalidPathException();
    }

    /** 400: the parameters in the request path do not fit the resource. */
    protected ErrorCodeException invalidUrlParamsError() {
        return wrongParameterCountError();
    }

    /** 405: the request is not supported by this resource. */
    protected ErrorCodeException createUnsupportedException() {
        return methodNotAllowedError();
    }

    protected ErrorCodeException createNotSupported() {
        return methodNotAllowedError();
    }

    /** 400 with the given reason. */
    protected ErrorCodeException badRequest(String message) {
        return new ErrorCodeException(message, 400);
    }

    /** 409 with the given reason. */
    protected ErrorCodeException conflictError(String message) {
        return new ErrorCodeException(message, 409);
    }

    /** 405: the HTTP method is not served by this resource. */
    protected ErrorCodeException unsupportedMethodError() {
        return methodNotAllowedError();
    }

    /** 400: the number of path parameters does not fit the action. */
    protected ErrorCodeException invalidActionCount() {
        return wrongParameterCountError();
    }

    /** 405: the action is not served by this resource. */
    protected ErrorCodeException actionNotAllowed() {
        return methodNotAllowedError();
    }

    /** 500: a service of the server failed. */
    protected ErrorCodeException newServiceError(String message) {
        return new ErrorCodeException(message, 500);
    }

    /** 500: a service of the server failed. */
    protected ErrorCodeException newServiceError(String message, Exception cause) {
        return new ErrorCodeException(message, 500, cause);
    }

    /** Same as {@link #newServiceError(String, Exception)}. */
    protected ErrorCodeException serverError(String message, Exception cause) {
        return newServiceError(message, cause);
    }

    protected StatusException createStatusException(String message, Exception cause) {
        return new StatusException(message, cause);
    }

    /** 400 with the given reason. */
    protected ErrorCodeException badRequestError(String message) {
        return badRequest(message);
    }

    /** 403: the session may not use this resource. */
    protected ErrorCodeException createReadOnlyException() {
        return new ErrorCodeException("The session may not change this resource.", 403);
    }

    protected ErrorCodeException accessDeniedException() {
        return new ErrorCodeException("Access denied for REST url '" + getFullPath() + "'.", 403);
    }

    /** 500 for a failed data operation. */
    protected ErrorCodeException wrapError(String message, Exception cause) {
        return createInternalError(message, cause);
    }

    /** 404: the named item was not found. */
    protected ErrorCodeException notFound(String type, Object qualifier) {
        return itemNotFoundError(type, qualifier);
    }

    /** 404: the named item was not found. */
    protected ErrorCodeException notFoundException(String type, Object qualifier) {
        return itemNotFoundError(type, qualifier);
    }

    /** 405: the HTTP method or path is not served by this resource. */
    protected ErrorCodeException unsupportedMethodException() {
        return methodNotAllowedError();
    }

    /** 500: the data is in a state it must never be in. */
    protected ErrorCodeException illegalStateException(String message) {
        return new ErrorCodeException(message, 500);
    }

    // ---------------------------------------------------------------- signing documents

    /** Seconds the signing of documents waits for a sign unit. */
    private static final int SIGN_WAIT_SECONDS = 60;

    /** The signature annotation that the organisation of the session uses for the annotation type. */
    protected SigAnnotation loadSigAnnotation(int annotationType, AppContext appContext, Connection conn) throws ErrorCodeException {
        // The annotation is looked up for the organisation of the session.
        return SecPkiSessionRegistry.getInstance().getSigAnnotationService().getAnnotationForType(annotationType, getSessionOrgId());
    }

    /**
     * The signer of a document: with a visible stamp, one appearance at each signature position
     * ("page", "left", "top", "width", "height"), else one invisible appearance. The main
     * annotation gives the size, reason, location and contact of the appearance, the date
     * annotation whether the date is shown; the stamp text is its description.
     *
     * @param signer (may be null) the profile of the signing user, whose name the appearance shows
     */
    protected List<WorkflowSigner> createSigners(WorkflDocument document, List<Map<String, Object>> sigPositions, boolean stampVisible,
            String stampText, boolean isSeal, SigAnnotation mainAnnotation, SigAnnotation dateAnnotation, Map<String, Object> requestParams,
            welroren.user.bo.IdProfile signer, AppContext appContext, Connection conn) throws StatusException {
        List<DocumentInfo> appearances = new ArrayList<>();
        // Without a visible stamp, or without positions, one empty position gives one invisible
        // appearance. A visible stamp with an empty position list gives no appearance at all.
        List<Map<String, Object>> positions = stampVisible && sigPositions != null ? sigPositions : java.util.Collections.singletonList(new HashMap<>());
        for (Map<String, Object> position : positions) {
            DocumentInfo appearance = PdfSignatureAppender.parseSignature(JsonFormatter.toJson(position));
            if (mainAnnotation != null) {
                // A width or height given in the position wins over the annotation's.
                if (mainAnnotation.getWidth() != null && !position.containsKey("width")) {
                    appearance.setWidth(mainAnnotation.getWidth().intValue());
                }
                if (mainAnnotation.getHeight() != null && !position.containsKey("height")) {
                    appearance.setHeight(mainAnnotation.getHeight().intValue());
                }
                appearance.setReason(mainAnnotation.getReason());
                appearance.setLocation(mainAnnotation.getLocation());
                // When a profile is given, the signer's display name replaces the annotation's
                // contact info.
                appearance.setContactInfo(signer != null ? signer.getDisplayString() : mainAnnotation.getContactInfo());
            }
            // The date is shown only with a date annotation that is not hidden; a null hidden flag
            // counts as shown.
            appearance.setShowDate(dateAnnotation != null && !Boolean.TRUE.equals(dateAnnotation.getHidden()));
            appearance.setDisplay(stampVisible);
            appearance.setDescription(stampText);
            if (appearance.getPositionArray() != null) {
                // The page index is the first value of the position array.
                appearance.setPageIndex(appearance.getPositionArray()[0]);
            }
            appearances.add(appearance);
        }
        List<WorkflowSigner> signers = new ArrayList<>();
        // There is one signer for the whole call, holding every appearance.
        signers.add(new WorkflowSigner(isSeal, appearances));
        return signers;
    }

    /**
     * Signs the documents of the entries with a soft sign unit of the user of the signing
     * certificate (the one the seal or sign configuration names), else with the sign units of the server; a
     * remote signature provider is not called. PAdES puts the signature into each PDF document,
     * CAdES makes a detached signature of each document, or of its SHA-256 hash when the hashes
     * were supplied in place of the documents. With timeStamp, each PDF document gets a document
     * time stamp and each detached signature a signature time stamp from the time stamp server of
     * the settings.
     *
     * @return the signed PDF documents (PAdES) or the signature files (CAdES), named after their documents
     */
    protected SignResult signDocuments(List<SignDocumentEntry> entries, Long remoteSigProvId, Long certUserId, boolean isSeal,
            boolean timeStamp, SignatureType2 signatureType, boolean suppliedDocHashes, AppContext appContext, Connection conn)
            throws StatusException, SQLException, ErrorCodeException, IOException {
        boolean pades = signatureType == SignatureType2.PADES;
        SignJob[] jobs = new SignJob[entries.size()];
        for (int i = 0; i < jobs.length; i++) {
            byte[] content = entries.get(i).getDocument().getContent();
            // With supplied hashes, the content is the hash of the document and goes through the
            // other constructor.
            jobs[i] = suppliedDocHashes ? new SignJob(content, null, null, null, null, null, null, null, null, null, conn)
                    : new SignJob(content, conn);
            // format 3: the signature goes into the PDF document
            jobs[i].setRetryCount(pades ? 3 : 0);
            // the sign units read the settings of the organisation of the job from here
            jobs[i].setSizeLimit(getSessionOrgId());
            List<DocumentInfo> appearances = new ArrayList<>();
            // The appearances of all signers of an entry go into one job.
            for (WorkflowSigner signer : entries.get(i).getSignatures()) {
                appearances.addAll(signer.getAppearances());
            }
            jobs[i].setRecipients(appearances.toArray(new DocumentInfo[0]));
        }
        try {
            // Without a certificate user, no soft sign unit is chosen and the unit stays null.
            SignUnit2 unit = certUserId == null ? null : appContext.getSoftSignManager().selectSoftSignUnit(certUserId, null,
                    getSessionOrgId(), null, null, conn);
            // One call signs all jobs, waiting up to SIGN_WAIT_SECONDS (60 seconds) for a unit. A
            // failure fails the whole batch with 500, and no document is returned.
            appContext.getSignUnitManager().signDocuments(jobs, unit, null, null, null, null, false, true, SIGN_WAIT_SECONDS, conn);
        } catch (SignException e) {
            throw new ErrorCodeException("The documents cannot be signed: " + e.getMessage(), 500, e);
        }
        SignatureService signatureService = new SignatureService(appContext, getDaoContext());
        List<PdfDocument> signedDocuments = new ArrayList<>();
        List<HttpResponse> signatures = new ArrayList<>();
        for (int i = 0; i < jobs.length; i++) {
            // When a job has a suffix, it is used in place of the signed data.
            byte[] signed = jobs[i].getSuffix() != null ? jobs[i].getSuffix() : jobs[i].getSignedData();
            String name = entries.get(i).getDocument().getFileName();
            try {
                if (pades) {
                    PdfDocument2 pdf = new PdfDocument2(signed);
                    if (timeStamp) {
                        byte[] stamped = pdf.prepareForTimestamp(8000, null, null, null, null, false);
                        pdf.insertTimestamp(signatureService.requestTimestamp(stamped, null).getEncoded());
                        // The document is parsed again from its bytes so that the returned
                        // document holds the inserted time stamp.
                        pdf = new PdfDocument2(pdf.toByteArray());
                    }
                    pdf.setName(name);
                    signedDocuments.add(new PdfDocument(pdf));
                } else {
                    // Example: "contract.pdf" gives the signature file "contract.pdf.p7s".
                    signatures.add(new HttpResponse(timeStamp ? signatureService.addSignatureTimeStamps(signed) : signed, name + ".p7s"));
                }
            } catch (java.text.ParseException | PdfException e) {
                // A signed result that cannot be read or stamped fails the whole call; documents
                // finished before are not returned.
                throw new ErrorCodeException("The signed document " + name + " cannot be completed: " + e.getMessage(), 500, e);
            }
        }
        return new SignResult(signedDocuments, signatures);
    }
}
