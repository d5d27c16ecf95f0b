package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import welroren.workflow.bo.WorkflApprovData;
import welroren.workflow.bo.WorkflPfStep;
import welroren.workflow.bo.WorkflPortfolio;
import welroren.workflow.bo.WorkflowConf;

public class PortfolioActionHandler
  extends RestResourceBase
{
  private static final int[] cancelStatusIds = { 1, 2, 6, 7 };
  private static final int[] approvalStatusIds = { 24, 1, 6, 7, 3 };
  private static final int[] approvalStatusCodes = { 1 , 6 };
  private static final int[] denialStatusIds = { 2, 6 };

  
  /**
   * The WorkflowStep segment is added only when stepId is given, and the username query parameter
   * only when username is given. download-portfolio is always the last path part.
   */
  public static String buildPortfolioDownloadUrl(final WorkflPortfolio portfolio, final Long stepId, final String username) {
    final UrlBuilder urlBuilder = UrlBuilder.of(portfolio.getBaseUrl()).
        path("/rest/signatureportal/v1/SPPortfolio/").
        pathId(portfolio.getId());
    if (stepId != null) {
      urlBuilder.path("WorkflowStep").pathId(stepId);
    }
    if (username != null) {
      urlBuilder.param("username", username);
    }
    
    return urlBuilder.endpoint("download-portfolio").build();
  }
  
  public static String buildSignatureDownloadUrl(final WorkflPortfolio portfolio, final String signaturePid) {
    return UrlBuilder.join(portfolio.getBaseUrl(), "/rest/signatureportal/v1/ui/SignatureDownload/", signaturePid);
  }

  @Override
  protected Set<Integer> getSupportedStatuses() {
    return supportedStatuses;
  }
  
  @Override
  protected void execute(AppContext appContext, Connection conn) throws SQLException, StatusException, ErrorCodeException {
    loadPortfolioContext(appContext, conn);
    // Status 0 is the listing mode. Explicit portfolioIds return summaries only; otherwise the
    // search filters plus the "started" and "deleted" flags are used.
    if (getPortfolioStatus() == 0) {
      Set<Long> portfolioIds = MapValues.getLongSet(getParams(), "portfolioIds");
      if (portfolioIds.isEmpty()) {
        Set<NamedValue2<?>> vals = buildSearchFilters();
        Boolean loaded = MapValues.getBooleanOrNull(getParams(), "deleted");
        Boolean set = MapValues.getBooleanOrNull(getParams(), "started");
        WorkflowPortfolioService pfService = SecPkiSessionRegistry.getInstance().getPortfolioService();
        // Only an exact true for "trash" limits the search to getPortfolioId(). Note that the
        // "started" value is passed before the "deleted" value.
        if (SoapRequestUtils.isExactlyTrue(getParamValue("trash"))) {
          result = pfService.getPortfolioData(getPortfolioId(), set, loaded, vals);
        } else {
          result = pfService.getAllPortfolioData(vals, set, loaded);
        }
      } else {
        SecPkiSessionRegistry reg = SecPkiSessionRegistry.getInstance();
        result = reg.getPortfolioService().getPortfolioSummaries(portfolioIds);
      }
    } else if (hasRole("WfPfAnnotOptions")) {
      result = getAnnotationOptions(appContext, conn);
    } else {
      String downloadProtocol = settings.firstValue("PortfolioProcess", "Download", "DownloadProtocol");
      if (!StringUtils.isBlank(downloadProtocol)) {
        result = performAction(downloadProtocol, getParams(), appContext, conn);
      } else {
        String uid = getStringParam("Creator");
        String uid2 = getStringParam("Signer");
        // Signer takes precedence over User, and either of them takes precedence over Creator.
        if (uid2 == null) {
          uid2 = getStringParam("User");
        }
        Set<NamedValue2<?>> vals = buildSearchFilters();
        Long userId;
        if (StringUtils.isNotBlank(uid2)) {
          // A non-numeric id throws NumberFormatException here.
          userId = Long.valueOf(uid2);
          boolean pending = hasRole("Pending");
          SecPkiSessionRegistry reg = SecPkiSessionRegistry.getInstance();
          result = reg.getPortfolioService().getPortfolioDataByFlag(userId, pending, vals);
        } else {
          Object processId;
          Long portfolioId;
          if (StringUtils.isNotBlank(uid)) {
            userId = Long.valueOf(uid);
            Boolean puid = MapValues.getBooleanOrNull(getParams(), "deleted");
            Boolean builder = MapValues.getBooleanOrNull(getParams(), "started");

            SecPkiSessionRegistry reg = SecPkiSessionRegistry.getInstance();
            result = reg.getPortfolioService().getPortfolioData(userId, builder, puid, vals);
          } else if ((processId = getStringParam("SignatureProcess")) != null) {
            result = getSignatureProcessStatus((String)processId, appContext, conn);
          } else {
            portfolioId = getLongParam("SPPortfolio");
            Long stepId = getLongParam("WorkflowStep");
            result = getPortfolioDetails(portfolioId, stepId, appContext, conn);
          }
        }
      }
    }
  }

  /**
   * A filter is added only for a parameter that is present, so with no filters given the set is
   * empty.
   */
  private final Set<NamedValue2<?>> buildSearchFilters() {
    Set<NamedValue2<?>> result = new HashSet<>();
    Long templateId = getLongParam("TemplateId");
    if (templateId != null) {
      result.add(new NamedValue2<>("WorkflowTemplateId", templateId));
    }
    Long statusId = getLongParam("WorkflPfStatusId");
    if (statusId != null) {
      result.add(new NamedValue2<>("WorkflPfStatusId", statusId));
    }
    String workflowName = getStringParam("WorkflowName");
    if (workflowName != null) {
      result.add(new NamedValue2<>("WorkflowName", workflowName));
    }
    return result;
  }

  @Override
  protected void routeAction(AppContext appContext, Connection conn) throws SQLException, StatusException, ErrorCodeException {
    loadStepContext(appContext, conn);
    loadPortfolioContext(appContext, conn);
    // firstValue picks the first configured entry in this order, so the earlier names take
    // precedence when several are set.
    String cmd = settings.firstValue("VerifySignedDocuments", "DenyPostalApproval", "ApproveSignedDocuments", "DenySignedDocuments",
        "AskForPostalApproval", "Cancel", "Revoke", "UndoRevoke", "Refuse", "Resubmit", "Delete", "AddBack",
        "Finish", "Sign", "Approve", "Deny", "AllowInval", "DenyInval", "Delegate", "Inform");
    if (!StringUtils.isBlank(cmd)) {
      result = performAction(cmd, getParams(), appContext, conn);
      // For Sign, a process is created from the request parameters after performAction has run,
      // using the same SPPortfolio id.
      if (cmd.equals("Sign")) {
        Long processId = getLongParam("SPPortfolio");
        Map<String, Object> params = getParams();
        SecPkiSessionRegistry reg = SecPkiSessionRegistry.getInstance();
        reg.getProcessService().createProcess(processId, Collections.singletonList(params), getWorkflowId());
      }
    } else if (hasRole("Signer")) {
      Long portfolioId = getLongParam("SPPortfolio");
      WorkflPortfolio portfolio = getPortfolio(portfolioId, appContext, conn);
      result = updatePortfolio(portfolio, appContext, conn, getParams());
      if (hasRole("Start")) {
        updateSteps(portfolioId, (List<Map<String, Object>>)null, (List<Map<String, Object>>)null, appContext, conn);
      }
    } else if (hasRole("SecSignerWebRun")) {
      Long portfolioIds = getLongParam("SPPortfolio");
      Long stepId = getLongParam("WorkflowStep");
      result = getPortfolioDetails(portfolioIds, stepId, appContext, conn);
    } else if (hasRole("Resort")) {
      Long portfolioIds = getLongParam("SPPortfolio");
      result = resortDocuments(portfolioIds, getParams(), appContext, conn);
    } else if (hasRole("Merge")) {
      Long portfolioIds = getLongParam("SPPortfolio");
      result = mergeDocuments(portfolioIds, getParams(), appContext, conn);
    } else if (hasRole("WfPfAnnotOptions")) {
      result = updateAnnotationOptions(appContext, conn);
    } else {
      Long portfolioId = getLongParam("SPPortfolio");
      Long stepId = getLongParam("WorkflowStep");
      result = processPortfolio(portfolioId, stepId, getParams(), appContext, conn);
    }
  }

  @Override
  protected void validateAction(AppContext appContext, Connection conn) throws SQLException, StatusException, ErrorCodeException {
    // The WorkflowStep branch deletes the step and is taken before isActionAllowed is consulted;
    // every other request must pass that check before processSteps runs.
    if (hasRole("WorkflowStep")) {
      Long portfolioId = getLongParam("SPPortfolio");
      Long stepId = getLongParam("WorkflowStep");
      deleteWorkflowStep(portfolioId, stepId, appContext, conn);
    } else if (!isActionAllowed()) {
      throw invalidActionException();
    } else {
      processSteps(getStepByIndex(0), hasRole("Delete"), appContext, conn);
    }
  }
  
  private final Map<String, Object> performAction(final String cmd, final Map<String, Object> params, final AppContext appContext, final Connection conn) throws ErrorCodeException, SQLException, StatusException {
    switch(cmd) {
      case "Resubmit": {
        final Long portfolioId2 = toFlagId(cmd);
        WorkflPortfolio portfolio2 = SecPkiSessionRegistry.getInstance().getPortfolioService().loadPortfolio(portfolioId2, false);
        try {
          // The clone id is written into the shared result map, so result must already be a map
          // when this runs.
          result.put("clonepid", resubmitPortfolio(portfolio2, appContext, conn));
        } catch (BoException e) {
          throw new StatusException("Could not create a clone of portfolio " + portfolioId2 + ": ", e);
        }
      } break;
      case "Refuse": {
        final Long portfolioId2 = toFlagId(cmd);
        WorkflPortfolio portfolio2 = SecPkiSessionRegistry.getInstance().getPortfolioService().loadPortfolio(portfolioId2, false);
        if (portfolio2 == null) {
          throw new StatusException("Portfolio could not be found.");
        }
        final Long stepId2 = portfolio2.getCurrentStepId();
        WorkflPfStep step2 = SecPkiSessionRegistry.getInstance().getStepDao().findStep(stepId2);
        if (step2 == null) {
          throw new StatusException("Step could not be found.");
        }
        
        SecPkiSessionRegistry.getInstance().getWorkflowService().refuseStep(portfolio2, step2, getParams());
      } break;
      // This case and the Download cases are not in routeAction's command list. They are reached
      // when execute passes a configured download protocol value to performAction.
      case "PortfolioProcess":
        if ((getPortfolioStatus() == 2) || (getPortfolioStatus() == 4)) {
          result = getPortfolioVerificationResults(getLongParam("SPPortfolio"), getLongParam("WorkflowStep"), appContext, conn);
        } else {
          throw invalidActionException();
        }
        break;
      case "Cancel":
      case "Delete":
        // Cancel and Delete share this path; the flag passed on is true only for Delete.
        WorkflPortfolio portfolio = getPortfolio(toFlagId(cmd), appContext, conn);
        cancelOrDeletePortfolio(portfolio, "Delete".equals(cmd), appContext, conn);
        break;
      case "Revoke":
        portfolio = getPortfolio(toFlagId(cmd), appContext, conn);
        revokeWorkflowDocument(portfolio, appContext, conn);
        break;
      case "UndoRevoke":
        portfolio = getPortfolio(toFlagId(cmd), appContext, conn);
        undoRevocation(portfolio, appContext, conn);
        break;
      case "AddBack":
        portfolio = getPortfolio(toFlagId(cmd), appContext, conn);
        restorePortfolio(portfolio, appContext, conn);
        break;
      case "VerifySignedDocuments":
        verifyExternalSignatures(toFlagId(cmd), appContext, conn);
        break;
      case "ApproveSignedDocuments":
        finishStepWithRevisions(toFlagId(cmd), appContext, conn);
        break;
      case "DenySignedDocuments":
        rejectStep(toFlagId(cmd), appContext, conn);
        break;
      case "AskForPostalApproval":
        addPostalApproval(toFlagId(cmd), appContext, conn);
        break;
      case "DenyPostalApproval":
        rejectStepWithoutCleanup(toFlagId(cmd), appContext, conn);
        break;
      case "AllowInval": {
        Long portfolioId = toFlagId(cmd);
        WorkflPortfolio portfolio2 = SecPkiSessionRegistry.getInstance().getPortfolioService().loadPortfolio(portfolioId, false);
        WorkflPfStepDao stepDao = new WorkflPfStepDao(appContext, getSchema());
        WorkflPfStep step2 = null;
        // A current step already on the portfolio is preferred; only when it is absent is the step
        // loaded by its id. If neither is there, the request fails.
        if (portfolio2.getCurrentStep() != null) {
          step2 = portfolio2.getCurrentStep();
        } else if (portfolio2.getCurrentStepId() != null) {
          step2 = stepDao.loadById(portfolio2.getCurrentStepId(), conn);
        }
        if (step2 == null) {
          throw new StatusException("Step of portfolio with ID " + portfolioId + " could not be found.");
        }
        
        WorkflowService workflowService = SecPkiSessionRegistry.getInstance().getWorkflowService();
        workflowService.allowInvalidation(portfolio2, step2);
      } break;
      case "DenyInval": {
        Long portfolioId = toFlagId(cmd);
        WorkflPortfolio portfolio2 = SecPkiSessionRegistry.getInstance().getPortfolioService().loadPortfolio(portfolioId, false);
        WorkflPfStepDao stepDao = new WorkflPfStepDao(appContext, getSchema());
        WorkflPfStep step2 = null;
        if (portfolio2.getCurrentStep() != null) {
          step2 = portfolio2.getCurrentStep();
        } else if (portfolio2.getCurrentStepId() != null) {
          step2 = stepDao.loadById(portfolio2.getCurrentStepId(), conn);
        }
        if (step2 == null) {
          throw new StatusException("Step of portfolio with ID " + portfolioId + " could not be found.");
        }
        
        WorkflowService workflowService = SecPkiSessionRegistry.getInstance().getWorkflowService();
        workflowService.denyInvalidation(portfolio2, step2);
      } break;
      case "Sign":
        result = signAndFinish(toFlagId(cmd), getSignerId(appContext, conn), params, appContext, conn);
        break;
      case "Finish": {
        String comment = getStringParam(cmd);
        Long portfolioId = toFlagId(cmd);
        String stepParam = getStringParam("WorkflowStep");
        // A missing WorkflowStep stays null; a non-numeric value throws NumberFormatException.
        Long stepId2 = stepParam == null ? null : Long.valueOf(stepParam);
        result = processAndFinish(portfolioId, stepId2, comment, appContext, conn);
      } break;
      case "Download":
      case "DownloadProtocol":
        result = getPortfolioDetails(toFlagId(cmd), null, appContext, conn);
        break;
      case "Inform":
        informSigners(getLongParam("SPPortfolio"), appContext, conn);
        break;
      case "Delegate": {
        DelegateInfo delegateInfo = mapDelegateUser(params);
        final Map<String, Object> helper = delegateToSigner(toFlagId(cmd), getLongParam("WorkflowStep"), delegateInfo, appContext, conn);
        // mark an external session as delegated
        if (this.accessChecker instanceof PortalExternalSession2) {
          if (Objects.equals(helper.get("delegated"), Boolean.TRUE)) {
            ((PortalExternalSession2) this.accessChecker).setFlag("delegated", Boolean.TRUE);
          }
        }
        // Delegate, Approve and Deny return their own map directly instead of reaching the shared
        // return of result at the end.
        return helper;
      }
      case "Approve": 
        return approveDelegation(toFlagId(cmd), getLongParam("WorkflowStep"), getLongParam(cmd), appContext, conn); 
      case "Deny": 
        return denyDelegation(toFlagId(cmd), getLongParam("WorkflowStep"), getLongParam(cmd), appContext, conn);
      // A command with no case here is rejected as an unknown action.
      default:
        throw unknownActionException();
    }
    return result;
  }

  //validates the delegation request and hands it on according to the workflow configuration
  private final Map<String, Object> delegateToSigner(final Long portfolioId, final Long stepId, final DelegateInfo delegateInfo, final AppContext appContext, final Connection conn) throws ErrorCodeException {
    try {
      WorkflowConf wfConf = loadWorkflowConf(getWorkflowId(), appContext, conn);
      // Delegation must be enabled in the workflow configuration before any validation runs. With
      // direct delegation the signer is inserted at once; otherwise only an approval record is
      // stored, which approveDelegation or denyDelegation later resolves.
      if (!wfConf.allowsSignerDelegation()) {
        throw new StatusException("Signers may not delegate their workflow step action, see workflowconf.allowsignerdelegat");
      }
      validateDelegateRequest(portfolioId, stepId, delegateInfo, appContext, conn);
      final boolean directDelegation = wfConf.allowsDirectDelegation();
      if (directDelegation) {
        insertSignerDelegate(portfolioId, stepId, delegateInfo, appContext, conn);
      } else {
        addSignerDelegateApproval(portfolioId, stepId, delegateInfo, appContext, conn);
        result.put("delegated", Boolean.TRUE);
      }
    } catch (StatusException | SQLException | ErrorCodeException e) {
      Logger.logException(e);
      final String errorMessage = "Error while handling signer delegation request. Reason: " + e.getLocalizedMessage();
      // The original status code is carried over only for ErrorCodeException; StatusException and
      // SQLException are rethrown without a code.
      if (e instanceof ErrorCodeException) {
        int statusCode = ((ErrorCodeException) e).getErrorCode();
        throw new ErrorCodeException(errorMessage, statusCode, e);
      } else {
        throw new ErrorCodeException(errorMessage, e);
      }
    }
    return result;
  }

  private final void validateDelegateRequest(final Long portfolioId, final Long stepId, final DelegateInfo delegateInfo, final AppContext appContext, final Connection conn) throws ErrorCodeException {
    try {
      final boolean emailEmpty = StringUtils.isBlank(delegateInfo.getEmail());
      if (emailEmpty) {
        throw new ErrorCodeException("user email was empty", 400);
      }
      final WorkflPfStep step = getStep(stepId, appContext, conn);
      DelegateValidator delegateValidator = getValidator();
      final boolean needsPhone = delegateValidator.isRequired(step);
      if (needsPhone) {
        final boolean hasPhoneNumber = StringUtils.isNotBlank(delegateInfo.getPhoneNumber());
        final boolean hasCountryCode = StringUtils.isNotBlank(delegateInfo.getPhoneCountryCode());
        final boolean hasTrailingNumber = StringUtils.isNotBlank(delegateInfo.getPhoneTrailingNumber());
        // A phone is complete when either the full number is given or both the country code and
        // the trailing part are given. For example, a country code alone with no full number is
        // rejected with 400.
        if (!hasPhoneNumber && (!hasCountryCode || !hasTrailingNumber)) {
          throw new ErrorCodeException("user phone number was empty or incomplete", 400);
        }
      }
    } catch (SQLException | ErrorCodeException e) {
      // A SQLException has no code of its own and becomes 500; an ErrorCodeException keeps its
      // code, for example 400 from the checks above.
      int status = 500;
      if (e instanceof ErrorCodeException) {
        status = ((ErrorCodeException)e).getErrorCode();
      }
      throw new ErrorCodeException("Error while validating delegate request. Reason: " + e.getLocalizedMessage(), status, e);
    } 
  }

  //executes the delegation stored in the approval data and records the approval
  private final Map<String, Object> approveDelegation(final Long portfolioId, final Long stepId, final Long approvalId, final AppContext appContext, final Connection conn) throws ErrorCodeException {
    try {
      WorkflPortfolio portfolio = getPortfolio(portfolioId, appContext, conn);
      // The portfolio status is updated with approvalStatusCodes before the approval data is
      // looked up, so the status change is made even if the lookup then fails.
      SecPkiSessionRegistry.getInstance().getStatusService().updateStatus(portfolio, approvalStatusCodes, null);
      
      startProcess(portfolio, stepId, "welroren.secsignid.rest.signatureportal.v1.SPPortfolio.processPortfolio", false, true, appContext, conn);
      WorkflowApprovDataDao approvalDao = new WorkflowApprovDataDao(appContext, getSchema());
      WorkflApprovData findData = new WorkflApprovData();
      findData.setId(approvalId);
      // The lookup matches by approval id alone, and only the first hit is used.
      List<WorkflApprovData> results = approvalDao.findApprovalData(findData, conn);
      if (results.isEmpty()) {
        throw new ErrorCodeException("Error while trying to approve a signer delegate request with no approval data", 404);
      }
      final WorkflApprovData approvalData = results.get(0);
      
      DelegateInfo delegateInfo = new DelegateInfo();
      delegateInfo.setEmail(approvalData.getEmail());
      delegateInfo.setTitle(approvalData.getTitle());
      delegateInfo.setFirstName(approvalData.getFirstName());
      delegateInfo.setLastName(approvalData.getLastName());
      delegateInfo.setPhoneNumber(approvalData.getPhoneNumber());
      // The stored approval data is turned back into a DelegateInfo, so insertSignerDelegate sees
      // the same scenario name that was saved when the request was made.
      delegateInfo.setDelegationScenario(WorkflowApprovDataDao.getScenarioName(approvalData.getScenario()));
      
      final Long delegateStepId = insertSignerDelegate(portfolioId, stepId, delegateInfo, appContext, conn);
      recordHistory(portfolio, delegateStepId, PortfolioEvent2.create(portfolio, 17, null), appContext, conn);
    } catch (StatusException | SQLException | ErrorCodeException e) {
      final String errorMessage = "Error while handling approval of delegation request. Reason: " + e.getLocalizedMessage();
      throw new ErrorCodeException(errorMessage, e);
    } 
    return result;
  }

  //records the denial and denies the step
  private final Map<String, Object> denyDelegation(final Long portfolioId, final Long stepId, final Long approvalId, final AppContext appContext, final Connection conn) throws ErrorCodeException {
    try {
      WorkflPortfolio portfolio = getPortfolio(portfolioId, appContext, conn);
      SecPkiSessionRegistry.getInstance().getStatusService().updateStatus(portfolio, approvalStatusCodes, null);

      startProcess(portfolio, stepId, "welroren.secsignid.rest.signatureportal.v1.SPPortfolio.processPortfolio", false, true, appContext, conn);
      final WorkflPfStep step = getStep(stepId, appContext, conn);

      // Event 18 is recorded and sent before denyStep runs, so the history entry exists even if
      // the denial step throws.
      PortfolioEvent2 event = PortfolioEvent2.create(portfolio, 18, null);
      recordHistory(portfolio, step.getId(), event, appContext, conn);
      notifyEvent(portfolio, step, event);

      denyStep(portfolio, step, false, appContext, conn);
    } catch (StatusException | SQLException | ErrorCodeException e) {
      final String errorMessage = "Error while handling denial of delegation request. Reason: " + e.getLocalizedMessage();
      throw new ErrorCodeException(errorMessage, e);
    }
    return result;
  }

  //either create a signer delegate according to scenario or NOP
  private final Long insertSignerDelegate(final Long portfolioId, final Long stepId, final DelegateInfo delegateInfo, final AppContext appContext, final Connection conn) throws StatusException {
    Long wfStepId = stepId;
    try {
      // The cache is refreshed before the delegate is inserted, so the signer lookups done during
      // delegation see current data.
      final WorkflowApprovDataDao.DelegationScenario scenario = WorkflowApprovDataDao.DelegationScenario.fromScenarioName(delegateInfo.getDelegationScenario());
      SecPkiSessionRegistry.getInstance().refreshCache();
      final Map<String, Object> signer = WorkflowSignerDelegator.toSignerMap(delegateInfo);
        // The default branch does nothing, so an unrecognised scenario leaves the step unchanged
        // and returns the incoming stepId.
        switch (scenario) {
        default: {
          break;
        }
        case DELEGATE_TO_OTHER_SIGNER: {
          delegateToOtherSigner(portfolioId, stepId, signer, appContext, conn);
          result.put("delegated", Boolean.TRUE);
          break;
        }
        case DELEGATE_FIRST_TO_CHECKER: {
          // Only this scenario replaces the returned step id, so callers such as approveDelegation
          // record history against the new checker step rather than the original one.
          wfStepId = delegateFirstToChecker(portfolioId, stepId, delegateInfo, appContext, conn);
          result.put("delegated", Boolean.TRUE);
          break;
        }
        // Unlike the other two scenarios, this one does not put "delegated" into result, so the
        // Delegate caller will not flag an external session.
        case DELEGATE_ALSO_TO_SECOND_SIGNER: {
          delegateAlsoToSecond(portfolioId, stepId, delegateInfo, appContext, conn);
          break;
        }
        }
      } catch (StatusException | ErrorCodeException | SQLException e) {
            final String errorMessage = "Error while inserting signer delegate. Reason: " + e.getLocalizedMessage();
            throw new StatusException(errorMessage, e);
      }
      return wfStepId;
  }

  /**
   * Only the split phone fields (country code and trailing part) are read from the request; the
   * phone number field is never set here, so the delegate check passes only when both split parts
   * are present or the validator does not require a phone.
   */
  private static DelegateInfo mapDelegateUser(final Map<String, Object> delegatedUserData) {
    DelegateInfo delegateInfo = new DelegateInfo();
    delegateInfo.setFirstName(MapValues.getString(delegatedUserData, "userfirstname"));
    delegateInfo.setLastName(MapValues.getString(delegatedUserData, "userlastname"));
    delegateInfo.setTitle(MapValues.getString(delegatedUserData, "usertitle"));
    delegateInfo.setEmail(MapValues.getString(delegatedUserData, "useremail"));
    delegateInfo.setPhoneCountryCode(MapValues.getString(delegatedUserData, "userphonenumbercountrycode"));
    delegateInfo.setPhoneTrailingNumber(MapValues.getString(delegatedUserData, "userphonenumbertrailing"));
    delegateInfo.setDelegationScenario(MapValues.getString(delegatedUserData, "delegationscenario"));
    return delegateInfo;
  }

}
