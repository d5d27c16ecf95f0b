/*
 * Enforces the organisation's rule against one signer holding steps of the same action type.
 * checkSameSignerInSteps loads the portfolio's documents and ordered steps, confirms the given
 * step is among them, and then checks the whole portfolio through checkSignerNotReused, not just
 * that step. Both methods return at once when the workflow config forbids no same signer for the
 * org.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import welroren.workflow.bo.WflPfStepSigner;
import welroren.workflow.bo.WorkflDocument;
import welroren.workflow.bo.WorkflPfStep;
import welroren.workflow.bo.WorkflPortfolio;

@Service(module = PortalModule.SIGNATURE_PORTAL, scope = ScopeMode.REQUEST)
public class SameSignerValidator {

    @Injectable
    private Connection connection;
    @Injectable
    private SecSignSession context;
    @Injectable
    private WorkflowConfigService2 portfolioService;
    @Injectable
    private WorkflPortfolioStepService signerLister;
    @Injectable
    private WorkflowPortfolioService4 portfolioLoader;

    /**
     * Only steps whose action type forbids a same signer are scanned, and only they fill the maps.
     * The first step in which a user ID or external signer name appears is remembered, and each
     * later hit is compared with that step.
     */
    public void checkSignerNotReused(Long portfolioId, List<WorkflPfStep> stepList, List<WorkflDocument> portfolioDocuments, Long orgId) throws SQLException, ErrorCodeException, StatusException {
        if (!this.portfolioService.isAnySameSignerForbidden(orgId)) {
            return;
        }
        WorkflPortfolio portfolio = this.portfolioLoader.getPortfolio(orgId, portfolioId, this.context);
        Map<Long, WorkflPfStep> userStepMap = new HashMap();
        Map<String, WorkflPfStep> externalStepMap = new HashMap();
        WflActionOptionRepository actionOpDao = BusinessLogicRegistry.getInstance(WflActionOptionRepository.class);
        for (WorkflPfStep step : stepList) {
            Long actionTypeId = this.signerLister.getParentStepId(step.getWorkflowActionId());
            if (!this.portfolioService.isSameSignerForbidden(orgId, actionTypeId.intValue())) {
                continue;
            }
            for (WflPfStepSigner stepSigner : this.signerLister.listSignersByIds(step.getId(), portfolioId)) {
                SignerType signerType = new SignerType(stepSigner.getWorkflSignerTypeId().intValue());
                WorkflPfStep existingStep = null;
                // Signers with a user ID are keyed by that ID, and external signers without one
                // are keyed by signer name. Any other signer is ignored.
                if (stepSigner.getUserId() != null) {
                    if (userStepMap.get(stepSigner.getUserId()) != null) {
                        existingStep = userStepMap.get(stepSigner.getUserId());
                        // A delegate whose remembered step is this same step is skipped, so
                        // delegating within one step does not count as reuse.
                        if (BooleanUtils.isExactlyTrue(stepSigner.getIsDelegate()) && BooleanUtils.equalsNullSafe((Object) existingStep.getId(), (Object) step.getId())) {
                            continue;
                        }
                    } else {
                        userStepMap.put(stepSigner.getUserId(), step);
                    }
                } else if (signerType.isExternal()) {
                    if (externalStepMap.get(stepSigner.getSignerName()) != null) {
                        existingStep = externalStepMap.get(stepSigner.getSignerName());
                        if (BooleanUtils.isExactlyTrue(stepSigner.getIsDelegate()) && BooleanUtils.equalsNullSafe((Object) existingStep.getId(), (Object) step.getId())) {
                            continue;
                        }
                    } else {
                        externalStepMap.put(stepSigner.getSignerName(), step);
                    }
                }
                // Throws 400 only when both steps resolve to the same action type and
                // mergeStepItems returns shared items. Example: if user 5 signs steps A and B of
                // one action type and they share a document, B is rejected; without shared items
                // it passes.
                if (existingStep != null) {
                    Long existingActionTypeId = actionOpDao.getActionTypeId(existingStep.getWorkflowActionId(), this.connection);
                    if (actionTypeId.equals(existingActionTypeId) && CollectionUtils.isNotEmpty(this.signerLister.mergeStepItems(portfolio, portfolioDocuments, step, existingStep))) {
                        throw new ErrorCodeException("The " + (signerType.isExternal() ? "external signer" : "user") + " '" + stepSigner.getSignerName() + "' for action '" + WorkflowActionTypeDao.getTypeName(actionTypeId.intValue()) + "' was assigned as a signer for '" + WorkflowActionTypeDao.getTypeName(existingActionTypeId.intValue()) + "' in another step. This is not allowed according the workflow config.", 400);
                    }
                }
            }
        }
    }

    public void checkSameSignerInSteps(Long portfolioId, Long stepId, Long orgId) throws SQLException, ErrorCodeException, StatusException {
        if (!this.portfolioService.isAnySameSignerForbidden(orgId)) {
            return;
        }
        List portfolioDocuments = BusinessLogicRegistry.getInstance(WorkflDocumentDao2.class).listByPortfolio(portfolioId, false, this.connection);
        WorkflPfStepDao2 stepDao = BusinessLogicRegistry.getInstance(WorkflPfStepDao2.class);
        List<WorkflPfStep> stepList = stepDao.findOrderedByPortfolio(portfolioId, this.connection);
        // An empty step list, or a step ID not found in it, is reported as 500 before the signer
        // check runs.
        if (stepList.isEmpty()) {
            throw new ErrorCodeException("Cannot check portfolio step list for same signer. The portfolio with ID '" + portfolioId + "' does not have any workflow portfolio steps.", 500);
        }
        if (!stepList.stream().map(WorkflPfStep::getId).anyMatch(existingId -> existingId.equals(stepId))) {
            throw new ErrorCodeException("Cannot check portfolio step list for same signer. The portfolio step with ID '" + stepId + "' does not belong to the portfolio with ID '" + portfolioId + "'.", 500);
        }
        this.checkSignerNotReused(portfolioId, stepList, portfolioDocuments, orgId);
    }
}
