/*
 * Serves read requests for signature annotations by picking one of four lookups from the path
 * parameters present and storing its map in resultMap. fetch loads the workflow context before any
 * branching. It then routes to one of four lookups: starter annotations for a workflow action, a
 * setting plus its external-signer counterpart for SigAnnot, the details of one action for a user,
 * or the list for a portfolio. Each lookup checks rights first and only then asks a manager taken
 * from the SecPkiSessionRegistry singleton. Deletion is refused, and update runs a permission
 * check.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

import welroren.bo.SigAnnotation;
import welroren.workflow.bo.WorkflPortfolio;
import welroren.workflow.bo.WorkflowContext;

/**
 * Resource handler for signature annotations.
 */
public class SignatureAnnotationResource extends BaseWorkflowProtocolResource
{
    @Override
    protected Set<Integer> getSupportedIds()
    {
        return sigAnnotIds;
    }

    @Override
    protected void fetch(AppContext appCtx, Connection conn) throws SQLException, StatusException,
            ErrorCodeException

    {
        // Loaded before branching, so a failure here ends every fetch, including the detail and
        // list lookups that do not use the context.
        WorkflowContext workflowContext = loadWorkflowContext(appCtx, conn);

        // In effect any request with WorkflowAction and none of Portfolio, WorkflowStep, User or
        // SigAnnot lands here; the first two clauses are special cases of the third. Example:
        // WorkflowAction plus Initials takes this branch, while WorkflowAction plus Portfolio
        // falls through.
        if ((getParamCount() == 1 && hasAnyParam("WorkflowAction"))
                || (getParamCount() == 2 && hasAnyParam("WorkflowAction") && hasAnyParam("Initials"))
                || (hasAnyParam("WorkflowAction")
                && !(hasAnyParam("Portfolio")
                || hasAnyParam("WorkflowStep")
                || hasAnyParam("User")
                || hasAnyParam("SigAnnot"))))
        {
            resultMap = getStarterAnnotations(workflowContext, appCtx, conn);
        }
        else if (hasAnyParam("SigAnnot"))
        {
            // Parsed with Long.valueOf, so a non-numeric SigAnnot ends in a NumberFormatException
            // rather than an ErrorCodeException.
            resultMap = getAnnotationsWithExternal(Long.valueOf(getStringParam("SigAnnot")),
                     workflowContext, appCtx, conn);
        }
        else
        {
            Long workflPfStepId = getLongParam("WorkflowStep");
            Long portfolioId = getLongParam("Portfolio");
            String action = getStringParam("WorkflowAction");
            String user = getStringParam("User");

            // Details need both User and WorkflowAction; otherwise Portfolio selects the list, and
            // WorkflowStep without Portfolio is rejected as an unknown parameter.
            if ((user != null) && (action != null))
            {
                int actionInt = Integer.parseInt(action);
                resultMap = getAnnotationDetails(workflPfStepId, portfolioId, Long.valueOf(user), actionInt, appCtx, conn);
            }
            else if (portfolioId != null)
            {
                resultMap = getAnnotationList(portfolioId, workflPfStepId, appCtx, conn);
            }
            else
            {
                throw unknownParameterError();
            }
        }
    }

    @Override
    protected void update(AppContext appCtx, Connection conn) throws ErrorCodeException
    {
        checkPermission("welroren.secsignid.rest.v1.SignatureAnnotation.updateSignatureAnnotation", appCtx, conn);
    }

    @Override
    protected void delete(AppContext appCtx, Connection conn) throws ErrorCodeException
    {
        throw methodNotAllowedError();
    }

    private final Map<String, Object> getAnnotationList(Long portfolioId, Long workflPfStepId, AppContext appCtx,
            Connection conn) throws SQLException, ErrorCodeException, StatusException
    {
        WorkflPortfolio portfolio = loadPortfolio(portfolioId, appCtx, conn);

        authorizeOperation(portfolio, workflPfStepId,
                 "welroren.secsignid.rest.v1.SignatureAnnotation.getSignatureAnnotationList",
                 workflPfStepId != null, true, appCtx, conn);

        return SecPkiSessionRegistry.getInstance().getSigAnnotationManager().listForPortfolio(portfolioId,
                 workflPfStepId);
    }

    private final Map<String, Object> getAnnotationDetails(Long workflPfStepId, Long portfolioId, Long SMBUserId,
            int action, AppContext appCtx, Connection conn) throws SQLException, ErrorCodeException
    {
        WorkflPortfolio portfolio = loadPortfolio(portfolioId, appCtx, conn);

        // Callers asking about their own user id skip the portfolio authorization; anyone else, or
        // a missing id, must pass it. The portfolio is loaded either way.
        if ((SMBUserId == null) || !SMBUserId.equals(getSessionUserId()))
        {
            authorizeOperation(portfolio, workflPfStepId,
                     "welroren.secsignid.rest.v1.SignatureAnnotation.getSignatureAnnotationDetails",
                     true, true, appCtx, conn);
        }

        // parseBoolean is true only for the text true in any case, so an absent includeicons means
        // no icons; Initials counts by presence, not by value.
        boolean includeIcon = Boolean.parseBoolean(getParameter("includeicons"));
        boolean isInitials = hasAnyParam("Initials");

        return SecPkiSessionRegistry.getInstance().getWorkflowActionAnnotManager().getForAction(Long.valueOf(action),
                 includeIcon, isInitials, getEffectiveOrgId());
    }

    private final Map<String, Object> getStarterAnnotations(WorkflowContext workflowContext, AppContext appCtx,
            Connection conn) throws StatusException, SQLException, ErrorCodeException
    {
        requireAccessRights("welroren.secsignid.rest.signatureportal.v1.SPSignatureAnnotation.getSigAnnotationForWorkflowActionList",
                 Collections.singletonList(WorkflowRole.WORKFLOW_STARTER), appCtx);

        boolean includeIcon = Boolean.parseBoolean(getParameter("includeicons"));
        boolean isInitials = hasAnyParam("Initials");

        return SecPkiSessionRegistry.getInstance().getWorkflowActionAnnotManager().getForContext(workflowContext,
                 includeIcon, isInitials, getEffectiveOrgId());
    }

    private final Map<String, Object> getAnnotationsWithExternal(Long annotationId, WorkflowContext workflowContext,
            AppContext appCtx, Connection conn) throws StatusException, SQLException, ErrorCodeException
    {
        // The same starter check as getStarterAnnotations runs before either setting is read.
        requireAccessRights("welroren.secsignid.rest.signatureportal.v1.SPSignatureAnnotation.getSigAnnotationForWorkflowActionList",
                 Collections.singletonList(WorkflowRole.WORKFLOW_STARTER), appCtx);

        // Inverted flag: includeicons=true keeps images in the main setting, and an absent or
        // other value strips them; the external setting below always keeps its images.
        boolean remTextOnly = !Boolean.parseBoolean(getParameter("includeicons"));
        Map<String, Object> resultMap = sigAnnotSettingToMap(SecPkiSessionRegistry.getInstance()
                 .getSigAnnotSettingManager().getSetting(annotationId.intValue(), workflowContext,
                 getEffectiveOrgId()), remTextOnly);
        // settings for external signers use the annotation ID offset by 1000
        int externalInt = 1000 + annotationId.intValue();
        // Example: SigAnnot 5 reads settings 5 and 1005. The put needs sigAnnotSettingToMap to
        // return a mutable map.
        resultMap.put("externalannotsettings", sigAnnotSettingToMap(SecPkiSessionRegistry.getInstance()
                 .getSigAnnotSettingManager().getSetting(externalInt, workflowContext, getEffectiveOrgId()), false));

        return resultMap;
    }

    /** The map of an annotation setting; with textOnly its images are left out. */
    private static Map<String, Object> sigAnnotSettingToMap(SigAnnotation setting, boolean textOnly)
    {
        final Map<String, Object> map = SigAnnotationService.annotationToMap(setting);
        // Each image is removed together with its mime type key, so no type entry is left without
        // its image; this needs annotationToMap to return a mutable map.
        if (textOnly)
        {
            map.remove("signericonimg");
            map.remove("signericonimgmimetype");
            map.remove("backgroundimg");
            map.remove("backgroundimgmimetype");
        }
        return map;
    }
}
