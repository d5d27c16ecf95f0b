package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import welroren.workflow.bo.WflPfStepSigner;
import welroren.workflow.bo.WorkflPfStep;
import welroren.workflow.bo.WorkflPortfolio;
import welroren.workflow.bo.WorkflowConf;
import welroren.workflow.bo.WorkflowStep;

public class PortfolioActionHandler extends BasePage {

    private final Map<String, Object> processPortfolio(@NotNull Long workflowPortfolioId, Long workflowStepId, Map<String, Object> jsonParams, AppContext dbSession, Connection conn) throws StatusException, SQLException, ErrorCodeException {
        Objects.requireNonNull(workflowPortfolioId, "Cannot process portfolio. Given portfolioID must not be null.");

        WorkflPortfolio portfolio = loadPortfolio(workflowPortfolioId, false, dbSession, conn);
        Long userId = getSessionUserId();
        if (userId == null && !(accessChecker instanceof PortalExternalSession2)) {
            throw errorFor("Session userid is null but the session is not an SignaturePortalExternSession instance.");
        }

        String logPrefix = "Process portfolio with ID '" + portfolio.getId() + "' with session user '" + accessChecker.getUserName() + "' with useridid '" + getSessionUserId() + "'";
        Logger.logInfo(logPrefix);

        SecPkiSessionRegistry.getInstance().getPortfolioLocker().lock(portfolio, 6, 7);

        if (portfolio.getPortfolioType().equals(47)) {
            throw new ErrorCodeException("Workflow portfolio with ID '" + workflowPortfolioId + "' is currently waiting for approval.", 500);
        }

        Map<String, Object> result = new HashMap<>();
        result.put("success", Boolean.FALSE);
        result.put("movedtonextstep", Boolean.FALSE);

        WorkflowConf workflowConf = loadWorkflowConf(getSessionOrgId(), dbSession, conn);

        WorkflPfStep workflowStep;
        if (workflowStepId != null) {
            workflowStep = loadStep(workflowStepId, dbSession, conn);
        } else {
            workflowStep = SecPkiSessionRegistry.getInstance().getStepService().findStep(portfolio, userId, true);
        }

        checkPortfolioAction(portfolio, workflowStep.getId(), "welroren.secsignid.rest.signatureportal.v1.SPPortfolio.processPortfolio", true, false, dbSession, conn);

        if (!confirmAgreement(getRequestData(), portfolio, workflowStep, dbSession, conn)) {
            if (getParameter(new String[] {"invalidated"}) != null) {
                if (SecPkiSessionRegistry.getInstance().getInvalidationService().needsApproval(portfolio, getRequestData())) {
                    result.put("invalidation_needs_approval", Boolean.TRUE);
                } else {
                    if (!SecPkiSessionRegistry.getInstance().getInvalidationService().isTerminated(portfolio, getRequestData())) {
                        result.put("terminated_after_invalidation", Boolean.FALSE);
                    } else if (SecPkiSessionRegistry.getInstance().getInvalidationService().isRefused(portfolio, getRequestData())) {
                        result.put("refused_after_invalidation", Boolean.TRUE);
                    }
                }
            }

            result.put("success", Boolean.FALSE);
            return result;
        }

        if (accessChecker instanceof PortalExternalSession2) {
            if (!workflowStep.getId().equals(((PortalExternalSession2) accessChecker).getWorkflowStepId())) {
                throw new ErrorCodeException(
                    "Cannot sign portfolio with ID '" + portfolio.getId() + "' in external page. " +
                        "The user is not a signer of the workflow step with ID '" + workflowStep.getId() + "' " +
                        "in workflow with ID '" + portfolio.getWorkflowTemplateId() + "'.",
                    400
                );
            }

            int actionId = SecPkiSessionRegistry.getInstance().getStepService().getActionTypeId(workflowStep.getWorkflowActionId()).intValue();
            if (!IdConverter.isNotLocalSignature(actionId)) {
                throw new ErrorCodeException(
                    "The signing action '" + IdConverter.getTypeName(actionId) + "' cannot be done by an external signer.",
                    491
                );
            }
        } else if (!isUserStepSigner(portfolio, userId, workflowStep, dbSession, conn)) {
            throw new ErrorCodeException(
                "Cannot sign portfolio with ID '" + portfolio.getId() + "'. " +
                    "The user is not a signer of the workflow step with ID '" + workflowStep.getId() + "' " +
                    "in workflow with ID '" + portfolio.getWorkflowTemplateId() + "'.",
                400
            );
        }

        if (BooleanUtils.isExactlyTrue(workflowStep.getProcessed())) {
            throw new ErrorCodeException(
                "Could not process portfolio with ID '" + portfolio.getId() + "' in workflow step with ID '" + workflowStep.getId() + "' as the workflow step was already processed.",
                500
            );
        }

        // All requested documents must be uploaded before the workflow step can be finished
        validateUploadDocuments(portfolio, workflowStep, dbSession, conn);

        List<Map<String, Object>> forms = JsonParams.getMapList(jsonParams, "forms");
        Map<String, Object> filledForms = JsonParams.getValue(jsonParams, new String[] {"filledForms"});
        final WorkflowFormService formService = SecPkiSessionRegistry.getInstance().getFormService();
        try {
            formService.createFormsForStep(
                workflowStep,
                portfolio,
                null,
                ServiceLocator.getInstance(WorkflDocumentDao2.class).nameToIdMap(portfolio.getId(), conn),
                forms,
                filledForms,
                false,
                false,
                true,
                getClientAddress(),
                getContext().getUserName(),
                getLocalAddress()
            );
        } catch (SQLException | StatusException | ErrorCodeException | DataAccessException e) {
            throw new ErrorCodeException("Error while updating forms for portfolio " + workflowPortfolioId, e);
        }


        attachExternalSignatures(portfolio, workflowStep, dbSession, conn);

        if (BooleanUtils.isNullOrFalse(portfolio.getSignerAreOrdered())) {
            conn.commit();
        }

        if(!JsonParams.isMapEmpty(filledForms)) {
            Group2 formData = formService.parseFilledForms(filledForms);
            formService.saveFormFieldValues(portfolio, true, BooleanUtils.isExactlyTrue(portfolio.getSignerAreOrdered()), false, false, formData, getClientAddress(), workflowStep);
        }


        try {
            boolean defaultCmsTsp = BooleanUtils.isExactlyTrue(workflowConf.isCreateTsp());

            String createTspString = getParameter(new String[] {"createtsp"});
            if (createTspString != null) {
                defaultCmsTsp = Boolean.parseBoolean(createTspString);
            }

            int actionTypeId = SecPkiSessionRegistry.getInstance().getStepService().getActionTypeId(workflowStep.getWorkflowActionId()).intValue();

            Integer newActionTypeId = getIntegerParameter(new String[] {"chosenactiontype"});
            if (newActionTypeId != null) {
                if (newActionTypeId.intValue() == 26) {
                    WflPfStepDao2 workflpfstepdao = new WflPfStepDao2(dbSession, getAuthContext());
                    workflpfstepdao.updateActionType(workflowStep, Long.valueOf(newActionTypeId.longValue()), conn);
                }
                Logger.logVerbose(
                    "Workflow action type was supposed to be '" + IdConverter.getTypeName(actionTypeId) + "'. " +
                        "The user has performed '" + IdConverter.getTypeName(newActionTypeId.intValue()) + "'."
                );
                actionTypeId = newActionTypeId;
            }

            Long stepUnitId = getLongValue(new String[] {"softsignunit"});
            if (hasParameter("sealcertid")) {
                stepUnitId = getLongValue(new String[] {"sealcertid"});
            }
            boolean softsignRequired = BooleanUtils.isExactlyTrue(workflowConf.isSoftSignRequired()) && requiresSignerCheck(portfolio, workflowStep, dbSession, conn);

            switch (actionTypeId) {
                case 1:
                case 26:
                    publishEvent(PortfolioStepPair2.createPair(portfolio, workflowStep, result), newActionTypeId, dbSession, conn);
                    break;
                case 2:
                case 24:
                    Map<String, Object> resultValues = processSignature(portfolio, workflowStep, actionTypeId, jsonParams, dbSession, conn);
                    result.putAll(resultValues);
                    if ("SIGNED".equalsIgnoreCase((String) resultValues.get("signaturestate"))) {
                        publishEvent(PortfolioStepPair2.createPair(portfolio, workflowStep, result), newActionTypeId, dbSession, conn);
                    }
                    break;
                case 3:
                case 4:
                case 5:
                case 19: {
                    resultValues = processRemoteSignature(
                        portfolio,
                        workflowStep,
                        actionTypeId,
                        stepUnitId,
                        defaultCmsTsp,
                        actionTypeId == 19,
                        softsignRequired,
                        jsonParams,
                        dbSession,
                        conn
                    );
                    result.putAll(resultValues);
                    if ("SIGNED".equalsIgnoreCase((String) resultValues.get("signaturestate"))) {
                        publishEvent(PortfolioStepPair2.createPair(portfolio, workflowStep, result), newActionTypeId, dbSession, conn);
                    }
                    break;
                }
                case 20: {
                    if (!dbSession.getLicense().isAction20Enabled()) {
                        throw new ErrorCodeException("Action type not enabled by license: " + actionTypeId, 500);
                    }

                    createFilledForms(portfolio, (WorkflowStep) workflowStep, dbSession, conn);
                    publishEvent(PortfolioStepPair2.createPair(portfolio, workflowStep, result), newActionTypeId, dbSession, conn);
                    break;
                }
                case 23: {
                    if (!dbSession.getLicense().isAction23Enabled()) {
                        throw new ErrorCodeException("Action type not enabled by license: " + actionTypeId, 500);
                    }

                    publishEvent(PortfolioStepPair2.createPair(portfolio, workflowStep, result), newActionTypeId, dbSession, conn);
                    break;
                }
                case 22: {
                    if (!dbSession.getLicense().isAction22Enabled()) {
                        throw new ErrorCodeException("Action type not enabled by license: " + actionTypeId, 500);
                    }

                    publishEvent(PortfolioStepPair2.createPair(portfolio, workflowStep, result), newActionTypeId, dbSession, conn);
                    break;
                }
                case 8:
                case 9:
                case 17:
                case 18: {
                    result.putAll(processDocumentSignature(portfolio, workflowStep, actionTypeId, softsignRequired, getRequestData(), dbSession, conn));
                    break;
                }
                default:
                    throw new ErrorCodeException("Unknown workflow action type " + IdConverter.getTypeName(actionTypeId), 500);
            }

            return result;
        } catch (Exception e) {
            conn.rollback();

            recordStatusChange(
                portfolio,
                null,
                new DeletionStatusChange(
                    portfolio,
                    6,
                    e.getMessage()
                ),
                dbSession,
                conn
            );
            conn.commit();

            throw e;
        }
    }

    protected void validateUploadDocuments(WorkflPortfolio portfolio, WorkflPfStep workflowStep, AppContext dbSession, Connection conn) throws StatusException, ErrorCodeException {
        if (!dbSession.getLicense().isAction22Enabled()) {
            return;
        }


        try {
            PortfolioUploadDocDao portfoliouploaddocDao = new PortfolioUploadDocDao(dbSession, getAuthContext());
            List<Document2> docFields = portfoliouploaddocDao.findDocumentDetails(portfolio.getId(), workflowStep.getId(), conn);
            if(!CollectionUtils.isNotEmpty(docFields)) {
                return;
            }

            for (Document2 field : docFields) {
                if (BooleanUtils.isExactlyTrue(field.getSigned())) {
                    if (field.getFiles() == null) {
                        throw new ErrorCodeException("Cannot finish workflow step " + workflowStep.getId() + " as there is a missing requested document: " + field.getName8(), 500);
                    }
                }
            }
        } catch (SQLException e) {
            throw new ErrorCodeException("Error while validating upload documents for workflowPortfolioId " + portfolio.getId() + " Reason: " + e.getLocalizedMessage(), e);
        }
    }

    final boolean confirmAgreement(Map<String, Object> requestData, WorkflPortfolio portfolio, WorkflPfStep workflowStep, AppContext dbSession, Connection conn) throws StatusException, SQLException, ErrorCodeException {
        Boolean agree = JsonParams.getBooleanOrNull(requestData, "agree");

        if (agree == null) {
            throw new ErrorCodeException(
                "Did not send whether the user agreed or declined the portfolio with ID '" + portfolio.getId() + "' " +
                    "in the workflow step with ID '" + workflowStep.getId() + "' " +
                    "in workflow with ID '" + portfolio.getWorkflowTemplateId() + "'.",
                400
            );
        } else if (agree) {
            if (!(accessChecker instanceof PortalExternalSession2)) {
                int actionId = SecPkiSessionRegistry.getInstance().getStepService().getActionTypeId(workflowStep.getWorkflowActionId()).intValue();
                String signClassName = IdConverter.getSignatureClassName(actionId);
                if (signClassName != null) {
                    verifySignatureClass(signClassName, dbSession, conn);
                }
            }

            if (getApprovalChecker().requiresPassword(portfolio, workflowStep)) {
                throw new ErrorCodeException("User must approve the signature creation or the workflow step with a password first.", 488);
            }
            if (getApprovalChecker().requiresOtp(portfolio, workflowStep)) {
                throw new ErrorCodeException("User must approve the signature creation or the workflow step with an OTP first.", 487);
            }
            if (getApprovalChecker().requiresEidIdent(portfolio, workflowStep)) {
                throw new ErrorCodeException("User must approve the signature creation or the workflow step with an eID ident first.", 487);
            }
            return true;
        } else {
            SecPkiSessionRegistry.getInstance().getInvalidationService().recordDenial(portfolio, workflowStep, getRequestData());
            return false;
        }
    }

    protected Map<String, Object> updatePortfolio(WorkflPortfolio portfolio, AppContext dbSession, Connection conn, Map<String, Object> requestData) throws ErrorCodeException, StatusException, SQLException {
        checkPortfolioAction(portfolio, null, "welroren.secsignid.rest.signatureportal.v1.SPPortfolio.updatePortfolio", false, true, dbSession, conn);

        List<PortfolioHolder> events = collectSteps(portfolio, dbSession, conn, requestData);
        saveResult(events, dbSession, conn);

        Map<String, Object> result = new HashMap<>();
        try {
            unlockPortfolio(portfolio, portfolio.getWorkflPfStepId(), true, dbSession, conn);
        } catch (ErrorCodeException | StatusException | SQLException e) {
            throw new StatusException("Error while unlocking WorkflPortfolio for workflowPortfolioId " + portfolio.getId() + " Reason: " + e.getLocalizedMessage(), e);
        }
        result.put("success", Boolean.TRUE);
        return result;
    }

    protected List<PortfolioHolder> collectSteps(WorkflPortfolio portfolio, AppContext dbSession, Connection conn, Map<String, Object> requestData) throws StatusException {
        List<PortfolioHolder> eventHolders = new ArrayList();
        List<Map<String, Object>> workflowSteps = JsonParams.getMapList(requestData, "steps");
        if (workflowSteps == null) {
            workflowSteps = new ArrayList();
        }

        int ordinalNumber = 0;
        for (Map<String, Object> stepWithSigners : workflowSteps) {
            stepWithSigners.put("procuration", getParameter(new String[] {"procuration"}));
            try {
                boolean processed = false;
                List<PortfolioHolder> stepEvents = new ArrayList();

                WorkflPfStep workflowStep = addStep(portfolio, stepWithSigners, requestData, dbSession, conn, ordinalNumber);
                boolean added = false;
                if (workflowStep == null) {
                    workflowStep = loadStep(getLongFromMap("id", stepWithSigners), dbSession, conn);
                    if (!workflowStep.getProcessed()) {
                        processed = processStep(portfolio, workflowStep, stepWithSigners, stepEvents, dbSession, conn);
                    }
                } else {
                    added = true;
                }

                if (workflowStep.getId() != null) {
                    updateStep(workflowStep, stepWithSigners, dbSession, conn);
                }

                if (!stepEvents.isEmpty()) {
                    eventHolders.addAll(stepEvents);
                }

                if (added || processed) {
                    WorkflPfStep reloadedStep = reloadStep(workflowStep.getId(), false, dbSession, conn);
                    WflPfStepSigner addedSigner = bindStepSigner(portfolio, reloadedStep, true, dbSession, conn);
                    StepHolder pair;
                    int event;
                    if (added) {
                        StepAndSignerPair pair2 = new StepAndSignerPair();
                        pair2.setStep2(reloadedStep);
                        pair2.setStepSigner(addedSigner);
                        pair = pair2;
                        event = 29;
                    } else {
                        StepPair pair2 = new StepPair();
                        pair2.setFromStep(workflowStep);
                        pair2.setToStep(reloadedStep);
                        pair = pair2;
                        event = 28;
                    }
                    recordEvent(portfolio, workflowStep, pair, PortfolioEvent2.fromCode(event), null);
                    for (PortfolioHolder eventHolder : stepEvents) {
                        int eventCode;
                        if (eventHolder instanceof StepSignerPair) {
                            eventCode = 13;
                        } else if (eventHolder instanceof WorkstepIdPair || eventHolder instanceof IdPair) {
                            eventCode = 28;
                        } else  if (eventHolder instanceof WorkstepIdHolder) {
                            eventCode = 37;
                        } else  if (eventHolder instanceof StepIdHolder) {
                            eventCode = 38;
                        } else  if (eventHolder instanceof SignerIdHolder) {
                            eventCode = 39;
                        } else  if (eventHolder instanceof SigningIdHolder) {
                            eventCode = 35;
                        } else  if (eventHolder instanceof ApprovalIdHolder) {
                            eventCode = 36;
                        } else if (eventHolder instanceof StringListHolder) {
                            eventCode = 40;
                        } else if (eventHolder instanceof StringListWrapper) {
                            eventCode = 40;
                        } else {
                            continue;
                        }
                        recordEvent(portfolio, workflowStep, eventHolder, PortfolioEvent2.fromCode(eventCode), null);
                    }
                }

                ordinalNumber += 1;
            } catch (Exception e) {
                throw new StatusException("Error while updating WorkflPortfolio for workflowPortfolioId " + portfolio.getId() + " Reason: " + e.getLocalizedMessage(), e);
            }
        }
        return eventHolders;
    }

    protected WorkflPfStep addStep(WorkflPortfolio portfolio, Map<String, Object> workflowStepTupel, Map<String, Object> requestData, AppContext dbSession, Connection conn, int ordinalNumber) throws StatusException, ErrorCodeException, SQLException {
        if (BooleanUtils.isNullOrFalse(addNewStep(portfolio, workflowStepTupel, dbSession, conn))) {
            return null;
        }

        WorkflPfStep step = null;
        try {
            step = addNewStepInternal(portfolio, workflowStepTupel, ordinalNumber, null, requestData, JsonParams.getMapList(requestData, "forms"), JsonParams.getValue(requestData, new String[]{"filledForms"}), true, dbSession, conn);
        } catch (ErrorCodeException | StatusException | SQLException e) {
            throw new StatusException("Error while addind a step to WorkflPortfolio for workflowPortfolioId " + portfolio.getId() + " Reason: " + e.getLocalizedMessage(), e);
        }

        try {
            SecPkiSessionRegistry.getInstance().getSignerChecker().checkSameSigner(portfolio.getId(), step.getId(), getSessionOrgId());
        } catch (StatusException | SQLException se) {
            throw new ErrorCodeException("Cannot check workflow portfolio steps for same signer.", 500, se);
        }

        return step;
    }

    protected void updateStep(WorkflPfStep workflowStep, Map<String, Object> workflowStepTupel, AppContext dbSession, Connection conn) throws StatusException {
        final WflPfStepDao2 stepDao = new WflPfStepDao2(dbSession, getAuthContext());
        WorkflPfStep newStepFields = new WorkflPfStep();
        newStepFields.setCreatedDate(new Date());
        newStepFields.setUserId(getSessionUserId());
        newStepFields.setNote((String) workflowStepTupel.get("note"));
        newStepFields.setWelcomeNote((String) workflowStepTupel.get("welcomenote"));

        final WflActionOptionDao actionOptionDao = new WflActionOptionDao(dbSession, getAuthContext());
        final WorkflowActionDao workflowActionDao = new WorkflowActionDao(dbSession, getAuthContext());

        final Long oldWfstepWfactionId = workflowStep.getWorkflowActionId();
        boolean newAction = false;

        try {
            Long oldActionType = actionOptionDao.getActionTypeId(workflowStep.getWorkflowActionId(), conn);
            Long oldSigApprovalType = actionOptionDao.getSigApprovalTypeId(workflowStep.getWorkflowActionId(), conn);
            Long actionType = getLongFromMap("action", workflowStepTupel);

            if (!oldActionType.equals(actionType)) {
                if (actionOptionDao.hasMultipleOptions(oldWfstepWfactionId, conn)) {
                    throw new StatusException("Can't update update the action type of a WorkflPfStep because it contains multiple alternative options and not just one.");
                } else {
                    Long newStateId = workflowActionDao.insertWorkflowAction(actionType, oldSigApprovalType, conn);
                    newStepFields.setActionId(newStateId);
                    workflowStep.setActionId(newStateId);
                    newAction = true;
                }
            }

        } catch (SQLException | DatabaseException2 se) {
            throw new StatusException("Error while updating WorkflPfStep for workflpfstepid " + workflowStepTupel.get("id") + " and setting new WorkflowAction Reason: " + se.getLocalizedMessage(), se);
        }

        WorkflPfStep condition = new WorkflPfStep();
        condition.setId(workflowStep.getId());
        try {
            long updatedCount = stepDao.updateStepFields(newStepFields, condition, conn);
            Logger.logVerbose("Updated " + updatedCount + " workflow steps with ID '" + workflowStep.getId() + "'.");

            if (newAction) {
                workflowActionDao.deleteWorkflowAction(oldWfstepWfactionId, conn);
            }
        } catch (DatabaseException2 | SQLException se) {
            throw new StatusException("Error while updating WorkflPfStep for workflpfstepid " + workflowStepTupel.get("id") + " Reason: " + se.getLocalizedMessage(), se);
        }

    }

    protected boolean processStep(WorkflPortfolio portfolio, WorkflPfStep workflowStep, Map<String, Object> workflowStepTupel, List<PortfolioHolder> eventHolders, AppContext dbSession, Connection conn) throws StatusException, SQLException, ErrorCodeException {
        if (BooleanUtils.isNullOrFalse(editStep(portfolio, workflowStepTupel, dbSession, conn))) {
            return false;
        }
        updateStepAccess(portfolio, workflowStep, workflowStepTupel, eventHolders, dbSession, conn);
        updateSignatureApproval(portfolio, workflowStep, workflowStepTupel, eventHolders, dbSession, conn);
        updateDocAccess(workflowStep, workflowStepTupel, eventHolders, dbSession, conn);
        updateSigners(workflowStep, workflowStepTupel, eventHolders, portfolio, dbSession, conn);
        updateDocSigAnnots(workflowStep, workflowStepTupel, eventHolders, portfolio, dbSession, conn);
        updateManagersAndObservers(workflowStep, workflowStepTupel, eventHolders, portfolio, dbSession, conn);
        return true;
    }

    protected void updateSignatureApproval(WorkflPortfolio portfolio, WorkflPfStep workflowStep, Map<String, Object> workflowStepTupel, List<PortfolioHolder> eventHolders, AppContext dbSession, Connection conn) throws StatusException, ErrorCodeException {
        final WflPfStepDao2 stepDao = new WflPfStepDao2(dbSession, getAuthContext());
        WorkflPfStep newStepFields = new WorkflPfStep();
        WorkflPfStep condition = new WorkflPfStep();
        condition.setId(workflowStep.getId());

        final WflActionOptionDao actionOptionDao = new WflActionOptionDao(dbSession, getAuthContext());
        Long actionType;
        Long oldSigApprovalType;
        try {
            actionType = actionOptionDao.getActionTypeId(workflowStep.getWorkflowActionId(), conn);
            oldSigApprovalType = actionOptionDao.getSigApprovalTypeId(workflowStep.getWorkflowActionId(), conn);
        } catch (SQLException se) {
            throw new StatusException("Can't get WorkflowAction: " + se.getMessage(), se);
        }

        Long newAuthenticationType;
        Map<String, Object> authMap = JsonParams.getValue(workflowStepTupel, new String[]{"auth"});
        if (authMap == null) {
            if (oldSigApprovalType.intValue() != 1) {
                try {
                    Long oldWorkflowStateId = workflowStep.getWorkflowActionId();
                    WorkflowActionDao workflowActionDao = new WorkflowActionDao(dbSession, getAuthContext());
                    if (actionOptionDao.hasMultipleOptions(oldWorkflowStateId, conn)) {
                        throw new StatusException("Can't delete the sig approval type of a WorkflPfStep because it contains multiple alternative options and not just one.");
                    } else {
                        newAuthenticationType = workflowActionDao.insertWorkflowAction(actionType, Long.valueOf(1L), conn);
                        newStepFields.setActionId(newAuthenticationType);
                        workflowStep.setActionId(newAuthenticationType);
                        long updatedCount = stepDao.updateStepFields(newStepFields, condition, conn);
                        Logger.logVerbose("Updated " + updatedCount + " workflow steps with ID '" + workflowStep.getId() + "'.");
                        workflowActionDao.deleteWorkflowAction(oldWorkflowStateId, conn);
                    }

                } catch (SQLException | DatabaseException2 se) {
                    throw new StatusException("Error while updating WorkflPfStep for workflpfstepid " + workflowStepTupel.get("id") + " and setting new WorkflowAction Reason: " + se.getLocalizedMessage(), se);
                }
                getApprovalChecker().clearApproval(portfolio, workflowStep);
            }
            return;
        }

        Boolean confirmAuth = getBoolFromMap("confirm", authMap);
        if (WorkflAccessTypeDao.getAccessTypeId(JsonParams.getValue(authMap, new String[]{"methodconfirm"})) != oldSigApprovalType.intValue() && confirmAuth) {
            WflPfStepSigner wflPfStepSigner = new WflPfStepSigner();
            boolean changedSigning = false;

            PhoneNumber stepPhoneNr = getPhoneNumberFromMap("phonenumber", authMap);
            if (stepPhoneNr != null) {
                changedSigning = true;
                wflPfStepSigner.setMobilePhoneNr(stepPhoneNr.getNumber());
            }

            String stepMail = (String) authMap.get("mail");
            if (StringUtils.isNotBlank(stepMail)) {
                changedSigning = true;
                wflPfStepSigner.setEmailAddress(stepMail);
            }

            newAuthenticationType = Long.valueOf(WorkflAccessTypeDao.getAccessTypeId((String) authMap.get("method")));
            final IdPair event = new IdPair();
            event.setPortfolio(portfolio);
            event.setStep(workflowStep);
            eventHolders.add(event);

            try {
                if (!oldSigApprovalType.equals(newAuthenticationType)) {

                    final Long oldWorkflowStateId = workflowStep.getWorkflowActionId();
                    final WorkflowActionDao workflowActionDao = new WorkflowActionDao(dbSession, getAuthContext());
                    if (actionOptionDao.hasMultipleOptions(oldWorkflowStateId, conn)) {
                        throw new StatusException("Can't update the sig approval type of a WorkflPfStep because it contains multiple alternative options and not just one.");
                    } else {
                        final Long newWorkflowStateId = workflowActionDao.insertWorkflowAction(actionType, newAuthenticationType, conn);
                        newStepFields.setActionId(newWorkflowStateId);
                        workflowStep.setActionId(newWorkflowStateId);
                        final long updatedCount = stepDao.updateStepFields(newStepFields, condition, conn);
                        Logger.logVerbose("Updated " + updatedCount + " workflow steps with ID '" + workflowStep.getId() + "'.");
                        workflowActionDao.deleteWorkflowAction(oldWorkflowStateId, conn);
                        event.setFirstId(oldSigApprovalType);
                        event.setSecondId(newAuthenticationType);
                        getApprovalChecker().clearApproval(portfolio, workflowStep);
                    }
                }
            } catch (SQLException | DatabaseException2 | ErrorCodeException se) {
                throw new StatusException("Error while updating WorkflPfStep for workflpfstepid " + workflowStepTupel.get("id") + " and setting new WorkflowAction Reason: " + se.getLocalizedMessage(), se);
            }

            if (changedSigning) {
                final WflPfStepSignerDao2 stepSignerDao = new WflPfStepSignerDao2(dbSession, getAuthContext());
                final WflPfStepSigner condition2 = new WflPfStepSigner();
                condition2.setWorkflPfStepId(workflowStep.getId());
                try {
                    stepSignerDao.updateSignerFields(wflPfStepSigner, condition2, conn);
                } catch (DatabaseException2 | SQLException e) {
                    throw new StatusException("Error while saving WorkflPfStepSigner (WorkflPfSigApprov changed) Reason: " + e.getLocalizedMessage(), e);
                }
            }
        }
    }

    protected Boolean checkStepNotProcessed(Map<String, Object> workflowStepTupel, WorkflPortfolio portfolio, AppContext dbSession, Connection conn) throws StatusException, SQLException, ErrorCodeException {
        Long workflPfStepId = JsonParams.getLong(workflowStepTupel, new String[]{"id"});
        if (workflPfStepId == null) {
            return Boolean.FALSE;
        }
        WorkflPfStep workflowStep = loadStep(workflPfStepId, dbSession, conn);
        if (workflowStep != null) {
            if (BooleanUtils.isExactlyTrue(workflowStep.getProcessed())) {
                throw new StatusException("Workflow step was already processed and cannot be modified. workflpfstepid " + workflPfStepId);
            }
        }

        return Boolean.TRUE;

    }

    protected Boolean addNewStep(WorkflPortfolio portfolio, Map<String, Object> workflowStepTupel, AppContext dbSession, Connection conn) throws StatusException, SQLException, ErrorCodeException {
        Boolean added = getBoolFromMap("added", workflowStepTupel);
        if (!added) {
            Logger.logVerbose("Update portfolio has skipped adding the already existing step " + workflowStepTupel.get("id"));
            return Boolean.FALSE;
        }
        checkStepNotProcessed(workflowStepTupel, portfolio, dbSession, conn);
        return Boolean.TRUE;
    }

    protected Boolean editStep(WorkflPortfolio portfolio, Map<String, Object> workflowStepTupel, AppContext dbSession, Connection conn) throws StatusException, SQLException, ErrorCodeException {
        if (workflowStepTupel.get("modified") == null) {
            Logger.logVerbose("Update portfolio has skipped editing the unmodified step " + workflowStepTupel.get("id"));
            return Boolean.FALSE;
        }
        checkStepNotProcessed(workflowStepTupel, portfolio, dbSession, conn);
        return Boolean.TRUE;
    }


}
