package seltato;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.workflow.bo.WorkflowContext;
import welroren.workflow.bo.WorkflowTemplate;

/**
 * This class generates the template edit page.
 */
public class SignaturePortalTemplatePage extends SignaturePortalBasePage {
    /**
     * {@inheritDoc}
     */
    @Override
    protected void loadPageData(AppContext appContext, Connection connection) throws SQLException, StatusException, ErrorCodeException {
        // context for templates.
        if (hasAnyParameter("Context")) {
            String context = this.getParameter("Context");
            // A numeric Context value is taken as a context ID and, when that context exists, replaced
            // by that context's short name. Any other value is passed to the page as given.
            if (StringUtils.isNumeric(context)) {
                WorkflowContext ctx = loadContext(Long.valueOf(Long.parseLong(context)), appContext, connection);
                if (ctx != null) {
                    context = ctx.getShortName();
                }
            }
            pageData.put("contextwf", context);
        } else {
            pageData.put("contextwf", null);
        }

        // template to edit?
        String sTId = getFirstParameter("tid");
        if (sTId != null) {
            // edit existing template
            Long tId = Long.valueOf(sTId);
            // Editing an existing template requires update rights on it. A non-numeric tid makes
            // Long.valueOf throw NumberFormatException.
            checkAccess(tId, "welroren.secsignid.rest.signatureportal.v1.SPTemplate.updateWorkflowTemplate", true, false, true, appContext, connection);

            WorkflowTemplate wt = loadWorkflowTemplate(tId, appContext, connection);
            // The template's own context overrides whatever the Context parameter set.
            if (wt.getContextId() != null) {
                WorkflowContext ctx = loadContext(wt.getContextId(), appContext, connection);
                if (ctx != null) {
                    pageData.put("contextwf", ctx.getShortName());
                }
            }
        } else {
            // Without tid the editor opens for a new template, so either create or update rights
            // are enough.
            checkAnyAccess(new String[]{"welroren.secsignid.rest.signatureportal.v1.SPTemplate.createWorkflowTemplate",
                    "welroren.secsignid.rest.signatureportal.v1.SPTemplate.updateWorkflowTemplate"}, appContext, connection);
        }

        putFeatureFlags(pageData, appContext, accessChecker, connection);

        super.loadPageData(appContext, connection);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public StringBuilder getTemplateHtml() {
        return buildHtml("signatureportal/signatureportal_template.html");
    }

}
