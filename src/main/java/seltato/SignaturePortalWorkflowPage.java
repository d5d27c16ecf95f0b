package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import welroren.workflow.bo.WorkflPortfolio;
import welroren.workflow.bo.WorkflowContext;
import welroren.workflow.bo.WorkflowTemplate;

/**
 * This page generates the workflow page for a portfolio, a workflow template or a new workflow.
 *
 * <p>The parameters are checked in this order:</p>
 *
 * <ul>
 *     <li>if pid is given the portfolio with the given pid is loaded and access to it is checked</li>
 *     <li>else if tid is given access to the template with the given tid is checked</li>
 *     <li>else access to using templates or starting workflows is checked</li>
 * </ul>
 */
public class SignaturePortalWorkflowPage extends SignaturePortalBasePage {

    /**
     * Used when neither portfolio nor template is given. Holding either right grants access.
     */
    @SuppressWarnings("squid:S1192")
    private static final String[] WORKFLOW_ENDPOINTS = new String[] {"welroren.secsignid.rest.signatureportal.v1.SPTemplate.useWorkflowTemplate",
            "welroren.secsignid.rest.signatureportal.v1.SPWorkflow.startWorkflow"};

    /**
     * Variable is used to select the edit mode.
     */
    protected boolean editMode;

    /**
     * Variable is used to select the start or existing portfolio state.
     */
    protected boolean startMode;

    /**
     * Variable is used to select data for portfolio resubmission.
     */
    protected boolean resubmissionMode;

    /**
     * pid is the current portfolio and oldpid is its getLockedBy value. If the resubmission
     * service fails, the error is logged and only these two keys are returned.
     */
    protected Map<String,Object> buildResubmissionMap(@NotNull final WorkflPortfolio portfolio, AppContext appContext) {
        Objects.requireNonNull(portfolio, "Given portfolio must not be null.");

        Map<String,Object> m = new HashMap<>();
        m.put("pid", portfolio.getId());        // current id
        m.put("oldpid", portfolio.getLockedBy()); // old id

        try {
            m.putAll(SessionRegistry.getInstance().getResubmissionService().buildMap(portfolio, false));
        } catch (StatusException | SQLException | ErrorCodeException e) {
            Logger.logError("Error while gathering information for portfolio resubmission: " + e.getMessage());
        }

        return m;
    }


    /**
     * {@inheritDoc}
     *
     * <p>The general optional parameters tid, pid and sid are not allowed to have conflicting values with the parameter.</p>
     *
     * <p>If the value A0 is set to pid in the general parameters and A1 is set via the get request syntax and A0 ≠ A1
     * then a conflict exception will be thrown and the execution stops.</p>
     */
    @Override
    protected void loadPageData(AppContext appContext, Connection connection) throws SQLException, StatusException, ErrorCodeException {
        // Check general params for conflicts
        String tId = getFirstParameter("tid");
        String pId = getFirstParameter("pid");
        String sId = getFirstParameter("sid");

        // The path value replaces the query value. A non-empty query value that differs ends the
        // request with 409. An empty query value is simply replaced.
        if (hasAnyParameter("Portfolio")) {
            String val = getParameter("Portfolio");
            if (StringUtils.isNotEmpty(pId) && !pId.equals(val)) {
                throw new ErrorCodeException("The portfolio id parameter in url does not match the get parameter in query.", 409);
            }
            pId = val;
        }

        if (hasAnyParameter("Template")) {
            String val = getParameter("Template");
            if (StringUtils.isNotEmpty(tId) && !tId.equals(val)) {
                throw new ErrorCodeException("The workflow template id parameter in url does not match the get parameter in query.", 409);
            }
            tId = val;
        }

        // Workflow and Template both feed tid, so each must also agree with the other.
        if (hasAnyParameter("Workflow")) {
            String val = getParameter("Workflow");
            if (StringUtils.isNotEmpty(tId) && !tId.equals(val)) {
                throw new ErrorCodeException("The workflow template id parameter in url does not match the get parameter in query.", 409);
            }
            tId = val;
        }

        if (hasAnyParameter("WorkflowStep")) {
            String val = getParameter("WorkflowStep");
            if (StringUtils.isNotEmpty(sId) && !sId.equals(val)) {
                throw new ErrorCodeException("The workflow step id parameter in url does not match the get parameter in query.", 409);
            }
            sId = val;
        }

        WorkflPortfolio portfolio = null;

        if (StringUtils.isNotEmpty(pId)) { // portfolio mode
            portfolio = loadPortfolio(Long.valueOf(pId), appContext, connection);
            // The portfolio's template is used only when no tid was given by any parameter.
            if (tId == null && portfolio.getWorkflowTemplateId() != null) {
                tId = portfolio.getWorkflowTemplateId().toString();
            }
            // Portfolio mode needs update rights on the portfolio, plus step rights when sid is
            // given.
            checkPortfolioPermission(portfolio, null, "welroren.secsignid.rest.signatureportal.v1.SPPortfolio.updatePortfolio", false, true, appContext, connection);
            if (StringUtils.isNotEmpty(sId)) {
                checkPortfolioPermission(portfolio, Long.valueOf(sId), "welroren.secsignid.rest.signatureportal.v1.SPWorkflowStep.updateWorkflowStepPortfolio", false, true, appContext, connection);
            }
        } else if (StringUtils.isNotEmpty(tId)) { // template mode
            checkAccess(Long.valueOf(tId), "welroren.secsignid.rest.signatureportal.v1.SPTemplate.useWorkflowTemplate", false, true, true, appContext, connection);
        } else { // neither portfolio nor template given
            checkAnyAccess(WORKFLOW_ENDPOINTS, appContext, connection);
        }

        // Base page data is loaded only after the access checks above.
        super.loadPageData(appContext, connection);

        // Context info for UI selection of contexts.
        if (hasAnyParameter("Context")) {
            String context = this.getParameter("Context");
            if (StringUtils.isNumeric(context)) {
                WorkflowContext ctx = loadContext(Long.valueOf(Long.parseLong(context)), appContext, connection);
                context = ctx.getShortName();
            }
            pageData.put("contextwf", context);
        } else {
            pageData.put("contextwf", null);
        }

        // The template's context, once resolved, overrides the Context parameter.
        if (StringUtils.isNotEmpty(tId)) {
            WorkflowTemplate wt = loadWorkflowTemplate(Long.valueOf(tId), appContext, connection);
            if (wt != null) {
                if (wt.getContextId() != null) {
                    WorkflowContext ctx = loadContext(wt.getContextId(), appContext, connection);
                    if (ctx != null) {
                        pageData.put("contextwf", ctx.getShortName());
                    }
                }
            }
        }

        // Since no collision of the general parameters is possible, this will put the ids in the page data context.
        pageData.put("tid", tId);     // Workflow template ID
        pageData.put("pid", pId);     // Portfolio ID
        pageData.put("sid", sId);     // Workflow step ID

        // Edit or start mode
        editMode = hasAnyParameter("Edit");
        // Start mode covers drafts and new workflows. A bulk-sign portfolio opened with Edit is
        // not in start mode.
        startMode = PortfolioCleanupService.isStateDraft(portfolio) || portfolio == null;

        if (portfolio != null && portfolio.getBulkSignGroupId() != null && editMode) {
            startMode = false;
        }

        // A portfolio with getLockedBy set always renders as a resubmission: edit on, start off,
        // whatever Edit says.
        if (portfolio != null && portfolio.getLockedBy() != null) {
            pageData.putAll(buildResubmissionMap(portfolio, appContext));
            editMode = true;
            resubmissionMode = true;
            startMode = false;
        }

        pageData.put("editmode", editMode);
        pageData.put("markedforresubmission", resubmissionMode);
        pageData.put("portfoliostarted", !startMode);

        // bulk sign data
        if (portfolio != null) {
            // With no portfolio the key is absent rather than false.
            pageData.put("isbulksignportfolio", portfolio.getBulkSignGroupId() != null);
        }

        putFeatureFlags(pageData, appContext, accessChecker, connection);
    }

    /**
     * Builds the workflow page and removes the blocks of the modes that are not active.
     */
    @Override
    public StringBuilder getTemplateHtml() {
        // Relies on the modes set in loadPageData. In resubmission mode the resubmission block
        // replaces the edit block even though editMode is true.
        StringBuilder html = buildHtml("signatureportal/signatureportal_workflow.html");
        if (!startMode) {
            StringUtils.removeBlock(html, "%workflow-start-mode%");
        }

        if (!editMode) {
            StringUtils.removeBlock(html, "%workflow-edit-mode%");
        }

        if (resubmissionMode) {
            StringUtils.removeBlock(html, "%workflow-edit-mode%");
        } else {
            StringUtils.removeBlock(html, "%workflow-resubmission-mode%");
        }

        return html;
    }

}
