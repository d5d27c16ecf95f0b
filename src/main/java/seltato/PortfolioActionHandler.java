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
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.stream.Collectors;
import org.jetbrains.annotations.NotNull;
import welroren.bo.SigAnnotation;
import welroren.secpki.bo.CertificateCheckResult;
import welroren.secpki.bo.DocumentSig;
import welroren.secpki.bo.DocumentSigCheckResult;
import welroren.secpki.bo.RemSigProvAccnt;
import welroren.secpki.bo.RemoteSigHstry;
import welroren.secpki.bo.RemoteSigProv;
import welroren.secpki.bo.ReqVerifySignature;
import welroren.secpki.bo.ResVerifySignature;
import welroren.user.bo.IdProfile;
import welroren.user.bo.UserCertificate;
import welroren.user.bo.UserCrtBelongsTo;
import welroren.workflow.bo.WfPfAnnotOptions;
import welroren.workflow.bo.WflPfDocSigAnnot;
import welroren.workflow.bo.WflPfStepSigner;
import welroren.workflow.bo.WorkflDocHistory;
import welroren.workflow.bo.WorkflDocument;
import welroren.workflow.bo.WorkflPfApproval;
import welroren.workflow.bo.WorkflPfDocAccess;
import welroren.workflow.bo.WorkflPfManager;
import welroren.workflow.bo.WorkflPfObserver;
import welroren.workflow.bo.WorkflProtConf;
import welroren.workflow.bo.WorkflRevsnDoc;
import welroren.workflow.bo.WorkflStepSigner;
import welroren.workflow.bo.WorkflowHistory;
import welroren.workflow.bo.WorkflowPreset;
import welroren.workflow.bo.WorkflowStep;

public class PortfolioActionHandler
  extends RestResourceBase
{
  // status IDs checked before a workflow is canceled
  private static final int[] cancelStatusIds = { 1, 2, 6, 7 };
  // status IDs checked before a portfolio is deleted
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
    if (getSegmentCount() == 0) {
      Set<Long> portfolioIds = MapValues.getLongSet(getParams(), "portfolioIds");
      if (portfolioIds.isEmpty()) {
        Set<NamedValue2<?>> vals = buildSearchFilters();
        Boolean loaded = MapValues.getBooleanOrNull(getParams(), "deleted");
        Boolean set = MapValues.getBooleanOrNull(getParams(), "started");
        WorkflowPortfolioService pfService = SecPkiSessionRegistry.getInstance().getPortfolioService();
        // Only an exact true for "trash" limits the search to getPortfolioId(). Note that the
        // "started" value is passed before the "deleted" value.
        if ("true".equals(getRequestParam("trash"))) {
          result = pfService.getPortfolioData(getPortfolioId(), set, loaded, vals);
        } else {
          result = pfService.getPortfoliosData(vals, set, loaded);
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
        WorkflPfStep step2 = SecPkiSessionRegistry.getInstance().getWorkflPortfolioStepService().findStep(stepId2);
        if (step2 == null) {
          throw new StatusException("Step could not be found.");
        }
        
        SecPkiSessionRegistry.getInstance().getWorkflowService().refuseStep(portfolio2, step2, getParams());
      } break;
      // This case and the Download cases are not in routeAction's command list. They are reached
      // when execute passes a configured download protocol value to performAction.
      case "PortfolioProcess":
        if ((getSegmentCount() == 2) || (getSegmentCount() == 4)) {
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
        WorkflPfStepDao2 stepDao = new WorkflPfStepDao2(appContext, getDaoContext());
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
        WorkflPfStepDao2 stepDao = new WorkflPfStepDao2(appContext, getDaoContext());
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
      SecPkiSessionRegistry.getInstance().getPortfolioStatusChecker().checkStatusInArrays(portfolio, approvalStatusCodes, null);
      
      checkPortfolioAccess(portfolio, stepId, "welroren.secsignid.rest.signatureportal.v1.SPPortfolio.processPortfolio", false, true, appContext, conn);
      WorkflowApprovDataDao approvalDao = new WorkflowApprovDataDao(appContext, getDaoContext());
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
      recordEvent(portfolio, delegateStepId, PortfolioEvent2.create(portfolio, 17, null), appContext, conn);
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
      SecPkiSessionRegistry.getInstance().getPortfolioStatusChecker().checkStatusInArrays(portfolio, approvalStatusCodes, null);

      checkPortfolioAccess(portfolio, stepId, "welroren.secsignid.rest.signatureportal.v1.SPPortfolio.processPortfolio", false, true, appContext, conn);
      final WorkflPfStep step = getStep(stepId, appContext, conn);

      // Event 18 is recorded and sent before denyStep runs, so the history entry exists even if
      // the denial step throws.
      PortfolioEvent2 event = PortfolioEvent2.create(portfolio, 18, null);
      recordEvent(portfolio, step.getId(), event, appContext, conn);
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


    private final Map<String, Object> processPortfolio(@NotNull Long workflowPortfolioId, Long workflowStepId, Map<String, Object> jsonParams, AppContext dbSession, Connection conn) throws StatusException, SQLException, ErrorCodeException {
        Objects.requireNonNull(workflowPortfolioId, "Cannot process portfolio. Given portfolioID must not be null.");

        WorkflPortfolio portfolio = loadPortfolio(workflowPortfolioId, false, dbSession, conn);
        Long userId = getSessionUserId();
        if (userId == null && !(accessChecker instanceof PortalExternalSession2)) {
            throw errorFor("Session userid is null but the session is not an SignaturePortalExternSession instance.");
        }

        String logPrefix = "Process portfolio with ID '" + portfolio.getId() + "' with session user '" + accessChecker.getUserName() + "' with useridid '" + getSessionUserId() + "'";
        Logger.logInfo(logPrefix);

        SecPkiSessionRegistry.getInstance().getPortfolioStatusChecker().checkStatusAllowedForUser(portfolio, 6, 7);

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
            workflowStep = SecPkiSessionRegistry.getInstance().getWorkflPortfolioStepService().findStep(portfolio, userId, true);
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

            int actionId = SecPkiSessionRegistry.getInstance().getWorkflPortfolioStepService().getActionTypeId(workflowStep.getWorkflowActionId()).intValue();
            if (!WorkflowActionTypeDao.isNotLocalSignature(actionId)) {
                throw new ErrorCodeException(
                    "The signing action '" + WorkflowActionTypeDao.getTypeName(actionId) + "' cannot be done by an external signer.",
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
        final WorkflowFormService formService = SecPkiSessionRegistry.getInstance().getWorkflowFormService();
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


        attachAvailableExternalSignatures(portfolio, workflowStep, dbSession, conn);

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

            int actionTypeId = SecPkiSessionRegistry.getInstance().getWorkflPortfolioStepService().getActionTypeId(workflowStep.getWorkflowActionId()).intValue();

            Integer newActionTypeId = getIntegerParameter(new String[] {"chosenactiontype"});
            if (newActionTypeId != null) {
                if (newActionTypeId.intValue() == 26) {
                    WorkflPfStepDao2 workflpfstepdao = new WorkflPfStepDao2(dbSession, getAuthContext());
                    workflpfstepdao.updateActionType(workflowStep, Long.valueOf(newActionTypeId.longValue()), conn);
                }
                Logger.logVerbose(
                    "Workflow action type was supposed to be '" + WorkflowActionTypeDao.getTypeName(actionTypeId) + "'. " +
                        "The user has performed '" + WorkflowActionTypeDao.getTypeName(newActionTypeId.intValue()) + "'."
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
                    throw new ErrorCodeException("Unknown workflow action type " + WorkflowActionTypeDao.getTypeName(actionTypeId), 500);
            }

            return result;
        } catch (Exception e) {
            conn.rollback();

            recordStatusChange(
                portfolio,
                null,
                new PortfolioEvent2(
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
                        throw new ErrorCodeException("Cannot finish workflow step " + workflowStep.getId() + " as there is a missing requested document: " + field.getName(), 500);
                    }
                }
            }
        } catch (SQLException e) {
            throw new ErrorCodeException("Error while validating upload documents for workflowPortfolioId " + portfolio.getId() + " Reason: " + e.getLocalizedMessage(), e);
        }
    }

    final boolean confirmAgreement(Map<String, Object> requestData, WorkflPortfolio portfolio, WorkflPfStep workflowStep, AppContext dbSession, Connection conn) throws StatusException, SQLException, ErrorCodeException {
        Boolean agree = MapValues.getBooleanOrNull(requestData, "agree");

        if (agree == null) {
            throw new ErrorCodeException(
                "Did not send whether the user agreed or declined the portfolio with ID '" + portfolio.getId() + "' " +
                    "in the workflow step with ID '" + workflowStep.getId() + "' " +
                    "in workflow with ID '" + portfolio.getWorkflowTemplateId() + "'.",
                400
            );
        } else if (agree) {
            if (!(accessChecker instanceof PortalExternalSession2)) {
                int actionId = SecPkiSessionRegistry.getInstance().getWorkflPortfolioStepService().getActionTypeId(workflowStep.getWorkflowActionId()).intValue();
                String signClassName = WorkflowActionTypeDao.getSignatureClassName(actionId);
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
                        pair2.setNewStep(reloadedStep);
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
            SecPkiSessionRegistry.getInstance().getSameSignerValidator().checkSameSignerInSteps(portfolio.getId(), step.getId(), getSessionOrgId());
        } catch (StatusException | SQLException se) {
            throw new ErrorCodeException("Cannot check workflow portfolio steps for same signer.", 500, se);
        }

        return step;
    }

    protected void updateStep(WorkflPfStep workflowStep, Map<String, Object> workflowStepTupel, AppContext dbSession, Connection conn) throws StatusException {
        final WorkflPfStepDao2 stepDao = new WorkflPfStepDao2(dbSession, getAuthContext());
        WorkflPfStep newStepFields = new WorkflPfStep();
        newStepFields.setCreatedDate(new Date());
        newStepFields.setUserId(getSessionUserId());
        newStepFields.setNote((String) workflowStepTupel.get("note"));
        newStepFields.setWelcomeNote((String) workflowStepTupel.get("welcomenote"));

        final WflActionOptionRepository actionOptionDao = new WflActionOptionRepository(dbSession, getAuthContext());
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
        final WorkflPfStepDao2 stepDao = new WorkflPfStepDao2(dbSession, getAuthContext());
        WorkflPfStep newStepFields = new WorkflPfStep();
        WorkflPfStep condition = new WorkflPfStep();
        condition.setId(workflowStep.getId());

        final WflActionOptionRepository actionOptionDao = new WflActionOptionRepository(dbSession, getAuthContext());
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
        if (WorkflowAccessTypeDao.getAccessTypeId(JsonParams.getValue(authMap, new String[]{"methodconfirm"})) != oldSigApprovalType.intValue() && confirmAuth) {
            WflPfStepSigner wflPfStepSigner = new WflPfStepSigner();
            boolean changedSigning = false;

            PhoneNumber stepPhoneNr = getPhoneNumber("phonenumber", authMap);
            if (stepPhoneNr != null) {
                changedSigning = true;
                wflPfStepSigner.setMobilePhoneNr(stepPhoneNr.getNumber());
            }

            String stepMail = (String) authMap.get("mail");
            if (StringUtils.isNotBlank(stepMail)) {
                changedSigning = true;
                wflPfStepSigner.setEmailAddress(stepMail);
            }

            newAuthenticationType = Long.valueOf(WorkflowAccessTypeDao.getAccessTypeId((String) authMap.get("method")));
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

  // Updates made to a workflow step (signers, document signature annotations, managers and observers,
  // document access, step access) and the moving of portfolios on to their next workflow step.

	/**
	 * These portfolio states are passed to the state validator in signAndFinish, together with
	 * state 7.
	 */

	/**
	 * Applies the signer changes of one step. Each entry flagged "modified" that is not a
	 * substitute is updated from its "originalState" to its new values. External signers are
	 * registered again and an old/new pair is reported only when the email or phone changed.
	 * Failures are rethrown with the signer's name.
	 */
	protected void updateSigners(WorkflPfStep item, Map<String, Object> jsonTree, List<PortfolioHolder> returnObjects, WorkflPortfolio workflPortfolio, AppContext ctx, Connection connection) throws StatusException, SQLException, ErrorCodeException
	{

		Map<String, Object> originalTree = null;
		Map<String, Object> authJsonTree = MapValues.getMapByKeys(jsonTree, new String[] { "auth" });

		List<Map<String, Object>> signerJsonTrees = MapValues.getMapList(jsonTree, "signers");

		Long workflowConfId = this.getConfigScope();

		WorkflowConf workflowConf = this.getWorkflowConf(workflowConfId, ctx, connection);

		boolean updateIssuedCertificates = false;

		for (Map<String, Object> signerJsonTree : signerJsonTrees)
		{

			// Only the presence of the "modified" key counts, so an entry holding "modified":
			// false is still processed.
			if (signerJsonTree.get("modified") == null || this.getBooleanValue("issubstitute", signerJsonTree))
			{
				continue;
			}
			WflPfStepSignerDao2 signerDao = new WflPfStepSignerDao2(ctx, this.getDaoContext());

			try
			{
				originalTree = MapValues.getMapByKeys(signerJsonTree, new String[] { "originalState" });
				// The original state is built without the auth tree, and the new state below is
				// built with it.
				WorkflStepSigner originalStepSigner = this.createStepSigner(item, originalTree, null, updateIssuedCertificates, ctx, connection);
				WflPfStepSigner originalsigner = new WflPfStepSigner();
				BusinessLogic.copyAll(originalStepSigner, originalsigner);
				originalsigner.setWorkflStepSignerId((Long) null);
				originalsigner.setStepId(item.getId());

				originalsigner.setPortfolioId(item.getPortfolioId());

				// The update's match criteria: the whole original state by default, or only the ID
				// when the entry carries "signerid".
				WflPfStepSigner relationsigner = originalsigner;
				Long originalId = this.getLongValue("signerid", signerJsonTree);
				this.getLongValue("signerid", originalTree);

				if (originalId != null)
				{
					relationsigner = new WflPfStepSigner();
					relationsigner.setId(originalId);
				}
				WorkflStepSigner newStepSigner = this.createStepSigner(item, signerJsonTree, authJsonTree, updateIssuedCertificates, ctx, connection);
				WflPfStepSigner newsigner = new WflPfStepSigner();
				BusinessLogic.copyAll(newStepSigner, newsigner);
				newsigner.setWorkflStepSignerId((Long) null);
				newsigner.setStepId(item.getId());

				newsigner.setPortfolioId(item.getPortfolioId());

				// The new ID is kept aside and cleared so the update does not write the ID column.
				// It is restored below for the returned old/new pair.
				Long newSignerId = newsigner.getId();

				newsigner.setId((Long) null);

				signerDao.initMissingAttributes(newsigner, Arrays.asList(new String[] { "active", "extSignerSecret" }));
				long updated = signerDao.update(newsigner, relationsigner, connection);

				Logger.info("Updated " + updated + " workflow portfolio step signer.");

				// Nothing more to do when no row changed or the contact data stayed the same
				if (updated == 0L || SoapRequestUtils.equalsNullSafe(originalStepSigner.getContactEmail(), newsigner.getContactEmail()) && SoapRequestUtils.equalsNullSafe(originalStepSigner.getContactPhone(), newsigner.getContactPhone()))
				{
					continue;
				}

				if (SignerType.isExternalSigner(newsigner))
				{
					// Whether a PIN is sent follows the workflow configuration.
					boolean sendSigSetPin = workflowConf.getSendSignerPin();
					(new ExternalUserService(ctx, this.getDaoContext())).registerExternalSigner(newsigner.getContactEmail(), newsigner.getMobilePhoneNr(), newsigner.getLanguage(), newsigner.getFirstName(), newsigner.getLastName(), newsigner.getSalutation(), sendSigSetPin, workflowConfId, connection);
				}

				// Without an ID of its own, the new signer takes the original's ID, so both halves
				// of the pair name the same row.
				if (newSignerId != null)
				{
					newsigner.setId(newSignerId);
				}
				else
				{
					newsigner.setId(originalsigner.getId());
				}

				StepSignerPair signerHolder = new StepSignerPair();
				signerHolder.setPortfolio(workflPortfolio);
				signerHolder.setFromSigner(originalsigner);
				signerHolder.setToSigner(newsigner);
				signerHolder.setStep(item);
				returnObjects.add(signerHolder);
			}
			catch (ErrorCodeException | SQLException | BoException e)
			{
				throw new StatusException("Error while modifying WorkflPfStepSigner for name " + signerJsonTree.get("name") + " Reason: " + e.getLocalizedMessage(), e);
			}
		}
	}

	/**
	 * Rewrites the signature annotations of one step. Entries flagged "modified" are updated by
	 * "wflpfdocsigannotid", and entries flagged "added" are inserted. "modified" wins when both
	 * flags are present. Annotations of the step not listed are then deleted.
	 */
	protected void updateDocSigAnnots(WorkflPfStep workflPfStep, Map<String, Object> jsonTree, List<PortfolioHolder> returnObject, WorkflPortfolio workflPortfolio, AppContext ctx, Connection connection) throws StatusException, ErrorCodeException
	{

		Long id = null;
		WflPfDocSigAnnotDao annotationDao = new WflPfDocSigAnnotDao(ctx, this.getDaoContext());

		try
		{
			MailSettings mailSettings = this.loadMailSettings(jsonTree, workflPortfolio.getId(), ctx, connection);
			Set<Long> existingIds = new HashSet<>();
			List<Map<String, Object>> sigpositions = MapValues.getMapList(jsonTree, "sigpos");

			if (CollectionUtils.isNotEmpty(sigpositions))
			{
				for (Map<String, Object> jsonfields : sigpositions)
				{
					// The ID is read before the added/modified check so that every listed
					// annotation counts as kept, including unchanged ones.
					id = MapValues.getLong(jsonfields, new String[] { "wflpfdocsigannotid" });

					if (id != null)
					{
						existingIds.add(id);
					}

					if (jsonfields.get("added") != null || jsonfields.get("modified") != null)
					{
						SignatureBinding binding = this.createSignatureBinding(mailSettings, jsonfields, null, null, false, ctx, connection);
						WflPfDocSigAnnot newSigAnnot = new WflPfDocSigAnnot();
						newSigAnnot.setDocumentId(binding.getDocumentId());
						newSigAnnot.setPage(binding.getPage());
						newSigAnnot.setId(binding.getId());
						newSigAnnot.setX(binding.getX());
						newSigAnnot.setY(binding.getY());
						newSigAnnot.setWidth(binding.getWidth());
						newSigAnnot.setHeight(binding.getHeight());
						newSigAnnot.setStepId(workflPfStep.getId());
						newSigAnnot.setPortfolioId(workflPortfolio.getId());

						if (jsonfields.get("modified") != null)
						{
							WflPfDocSigAnnot oldSigAnnot = new WflPfDocSigAnnot();
							oldSigAnnot.setId(id);
							annotationDao.update(newSigAnnot, oldSigAnnot, connection);
							SignerIdHolder signerIdHolder = new SignerIdHolder(newSigAnnot.getId());
							signerIdHolder.setStep(workflPfStep);
							signerIdHolder.setPortfolio(workflPortfolio);
							returnObject.add(signerIdHolder);
						}
						else if (jsonfields.get("added") != null)
						{
							annotationDao.insert(newSigAnnot, connection);
							// The inserted annotation's ID joins the kept set so the delete pass
							// below does not remove it.
							existingIds.add(newSigAnnot.getId());
							StepIdHolder holder = new StepIdHolder(newSigAnnot.getId());
							holder.setStep(workflPfStep);
							holder.setPortfolio(workflPortfolio);
							returnObject.add(holder);
						}
					}
				}
			}

			// If no entry carries an ID and nothing was added, the kept set is empty and no
			// annotation of the step is deleted, so an empty or missing "sigpos" list never clears
			// the step.
			if (!existingIds.isEmpty())
			{
				// Annotations of this step whose IDs are not in the kept set are removed
				WflPfDocSigAnnot signers = new WflPfDocSigAnnot();
				signers.setStepId(workflPfStep.getId());
				signers.setPortfolioId(workflPortfolio.getId());
				signers.setAttribute("wflPfDocSigAnnotId", 13, existingIds);
				// The select uses the same criteria as the delete and must run before it, so the
				// IDs of the removed annotations can still be reported.
				List<WflPfDocSigAnnot> deletedAnnotations = annotationDao.find(signers, connection);

				if (!deletedAnnotations.isEmpty())
				{
					annotationDao.delete(signers, connection);
					Iterator<WflPfDocSigAnnot> iterator = deletedAnnotations.iterator();

					while (iterator.hasNext())
					{
						WflPfDocSigAnnot dsa = iterator.next();
						WorkstepIdHolder workstepIdHolder = new WorkstepIdHolder(dsa.getId());
						workstepIdHolder.setStep(workflPfStep);
						workstepIdHolder.setPortfolio(workflPortfolio);
						returnObject.add(workstepIdHolder);
					}
				}
			}
		}
		catch (SQLException | BoException e)
		{
			throw new StatusException("Error while modifying WflPfDocSigAnnot for step " + jsonTree.get("name") + " Reason: " + e.getLocalizedMessage(), e);
		}
	}

	/**
	 * The manager and observer lists are read from the request tree. jsonTree is used only in the
	 * error message. A list is saved and reported when its size differs from the stored list, or
	 * when, at equal size, not every stored entry finds a key-equal new entry. If both lists are
	 * empty, nothing is saved.
	 */
	protected void updateManagersAndObservers(WorkflPfStep workflPfStep, Map<String, Object> jsonTree, List<PortfolioHolder> returnObject, WorkflPortfolio workflPortfolio, AppContext app, Connection connection) throws StatusException, ErrorCodeException
	{

		try
		{
			List<Map<String, Object>> newManager = this.filterEntries(MapValues.getMapList(this.getRequestData(), "portfoliomanagers"));
			List<String> newManagerNames = newManager.stream().map((map) -> (String) map.get("name")).collect(Collectors.toList());
			List<WorkflPfManager> existingManager = (new PortfolioManagerDao(app, null)).findByPortfolioId(workflPortfolio.getId(), connection);
			boolean managersChanged = false;

			if (CollectionUtils.isNotEmpty(newManager) || CollectionUtils.isNotEmpty(existingManager))
			{
				managersChanged = true;
				// At equal size, the list counts as unchanged only if the filter keeps as many
				// entries as exist. Example: new A and B against stored A and C keeps one of two,
				// so the list is saved.
				if (CollectionUtils.sizeOf(newManagerNames) == CollectionUtils.sizeOf(existingManager))
				{
					List<WorkflPfManager> filterOut = CollectionUtils.filterByPredicate(this.toEntities(newManager, WorkflPfManager::new, app, connection), existingManager, DocumentKey::equalsByKey);

					if (filterOut.size() == existingManager.size())
					{
						managersChanged = false;
					}
				}

				if (managersChanged)
				{
					this.saveManagers(workflPortfolio.getId(), newManager, true, app, connection);
					StringListHolder managerIdHolder = new StringListHolder(newManagerNames);
					managerIdHolder.setPortfolio(workflPortfolio);
					managerIdHolder.setStep(workflPfStep);
					returnObject.add(managerIdHolder);
				}
			}

			List<Map<String, Object>> newObserver = this.filterEntries(MapValues.getMapList(this.getRequestData(), "portfolioobservers"));
			List<String> newObserverNames = newObserver.stream().map((map) -> (String) map.get("name")).collect(Collectors.toList());
			List<WorkflPfObserver> existingObserver = (new PortfolioObserverDao(app, null)).findByPortfolioId(workflPortfolio.getId(), connection);
			boolean observersChanged = false;

			if (CollectionUtils.isNotEmpty(newObserver) || CollectionUtils.isNotEmpty(existingObserver))
			{
				observersChanged = true;
				if (CollectionUtils.sizeOf(newObserverNames) == CollectionUtils.sizeOf(existingObserver))
				{
					// The same rule as for managers, written as one expression.
					observersChanged = CollectionUtils.filterByPredicate(this.toEntities(newObserver, WorkflPfObserver::new, app, connection), existingObserver, DocumentKey::equalsByKey).size() != existingObserver.size();
				}

				if (observersChanged)
				{
					this.saveObservers(workflPortfolio.getId(), newObserver, true, app, connection);
					StringListWrapper observerIdHolder = new StringListWrapper(newObserverNames);
					observerIdHolder.setPortfolio(workflPortfolio);
					observerIdHolder.setStep(workflPfStep);
					returnObject.add(observerIdHolder);
				}
			}
		}
		catch (SQLException e)
		{
			throw new StatusException("Error while modifying WorkflPfManager for step " + jsonTree.get("name") + " Reason: " + e.getLocalizedMessage(), e);
		}
	}

	/**
	 * Replaces the document access entries of one step. All existing entries are deleted first. A
	 * missing "docrestrictions" list therefore leaves the step with none.
	 */
	protected void updateDocAccess(WorkflPfStep workflPfStep, Map<String, Object> jsonTree, List<PortfolioHolder> returnObject, AppContext ctx, Connection connection) throws StatusException
	{

		List<Map<String, Object>> newDocAccess = MapValues.getMapList(jsonTree, "docrestrictions");
		DocAccessDao docAccessDao = new DocAccessDao(ctx, this.getDaoContext());

		try
		{
			WorkflPfDocAccess oldDocAccess = new WorkflPfDocAccess();
			oldDocAccess.setPortfolioId(workflPfStep.getPortfolioId());
			oldDocAccess.setStepId(workflPfStep.getId());
			docAccessDao.delete(oldDocAccess, connection);
		}
		catch (SQLException e)
		{
			throw new StatusException("Error while modifying all WorkflPfDocAccess Reason: " + e.getLocalizedMessage(), e);
		}

		if (newDocAccess != null)
		{
			Map<String, Object> errorJsonTree = null;

			try
			{
				for (Map<String, Object> jsonfields : newDocAccess)
				{
					// Tracks the current entry so the error message can name its docid.
					errorJsonTree = jsonfields;
					WorkflPfDocAccess newDocAccessEntry = new WorkflPfDocAccess();
					newDocAccessEntry.setPortfolioId(workflPfStep.getPortfolioId());
					newDocAccessEntry.setStepId(workflPfStep.getId());
					// The casts require "docid" to be a Long and both flags to be Booleans. Any
					// other type throws a ClassCastException, which is not caught here.
					newDocAccessEntry.setDocumentId((Long) jsonfields.get("docid"));
					newDocAccessEntry.setVisible((Boolean) jsonfields.get("visible"));
					newDocAccessEntry.setSignable((Boolean) jsonfields.get("signable"));
					docAccessDao.insert(newDocAccessEntry, connection);
				}
			}
			catch (BoException | SQLException e)
			{
				throw new StatusException("Error while modifying all WorkflPfDocAccess for docid " + errorJsonTree.get("docid") + " Reason: " + e.getLocalizedMessage(), e);
			}
		}
	}

	/**
	 * With auth.access set and a method access that differs from the current type, the step's
	 * action is replaced by one with the new access type, and the phone number and mail are copied
	 * to the step's signers. Without the access flag, the step is reset to type 1.
	 */
	protected void updateStepAccess(WorkflPortfolio workflPortfolio, WorkflPfStep wflPfStep, Map<String, Object> jsonTree, List<PortfolioHolder> returnObject, AppContext ctx, Connection connection) throws StatusException, ErrorCodeException
	{

		WorkflPfStepDao2 newWflPfStepDao = new WorkflPfStepDao2(ctx, this.getDaoContext());
		WorkflPfStep newWflPfStep = new WorkflPfStep();
		WorkflPfStep oldWflPfStep = new WorkflPfStep();
		oldWflPfStep.setId(wflPfStep.getId());
		WflActionOptionRepository waor = new WflActionOptionRepository(ctx, this.getDaoContext());
		Long oldAccessTypeId = null;

		try
		{
			oldAccessTypeId = waor.getAccessTypeId(wflPfStep.getActionId(), connection);
		}
		catch (SQLException e)
		{
			throw new StatusException("Can't get WorkflowAction: " + e.getMessage(), e);
		}

		Map<String, Object> authTree = MapValues.getMapByKeys(jsonTree, new String[] { "auth" });

		if (authTree != null && this.getBooleanValue("access", authTree))
		{
			// A step without an access type counts as type 1, the same type the reset branch below
			// restores.
			int oldAccessType = oldAccessTypeId != null ? oldAccessTypeId.intValue() : 1;
			Map<String, Object> access = MapValues.getMapByKeys(authTree, new String[] { "methodaccess" });

			if (WorkflowAccessTypeDao.fromMethodAccess(access) != oldAccessType && this.getBooleanValue("access", authTree))
			{

				this.getLongValue("id", jsonTree);
				boolean flag = false;

				WflPfStepSigner stepSigner = new WflPfStepSigner();
				PhoneNumber phoneLine = this.getPhoneNumber("phonenumber", authTree);

				if (phoneLine != null)
				{
					stepSigner.setMobilePhoneNr(phoneLine.getNumber());
					flag = true;
				}

				String mail = (String) authTree.get("mail");

				if (mail != null)
				{
					stepSigner.setEmailAddress(mail);
					flag = true;
				}

				// The new type comes from the "method" name, while the comparison above uses the
				// "methodaccess" map.
				Long newAccessTypeId = (long) WorkflowAccessTypeDao.getAccessTypeId((String) authTree.get("method"));
				WorkstepIdPair pair = new WorkstepIdPair();
				pair.setPortfolio(workflPortfolio);
				pair.setStep(wflPfStep);
				// The pair is reported even when both type IDs turn out equal. The old and new
				// types are set on it only after a replacement.
				returnObject.add(pair);

				try
				{
					if (!oldAccessTypeId.equals(newAccessTypeId))
					{
						Long oldActionId = wflPfStep.getActionId();
						WorkflowActionDao workflowActionDao = new WorkflowActionDao(ctx, this.getDaoContext());

						// Only an action with a single option is replaced. Otherwise the request
						// fails with a StatusException.
						if (waor.hasMultipleOptions(oldActionId, connection))
						{
							throw new StatusException("Can't delete the access protection type of a WorkflPfStep because it contains multiple alternative options and not just one.");
						}

						// The replacement action is created and the step points to it before the
						// old action is deleted. Deleting first would leave the step referring to
						// a removed action.
						Long newActionId = workflowActionDao.copyWorkflowAction(oldActionId, null, null, newAccessTypeId, connection);
						newWflPfStep.setActionId(newActionId);
						wflPfStep.setActionId(newActionId);
						long updated = newWflPfStepDao.update(newWflPfStep, oldWflPfStep, connection);
						Logger.info("Updated " + updated + " workflow steps with ID '" + wflPfStep.getId() + "'.");
						workflowActionDao.deleteWorkflowAction(oldActionId, connection);
						this.getPortfolioCache().refreshStep(workflPortfolio, wflPfStep);
						pair.setStartId(oldAccessTypeId);
						pair.setEndId(newAccessTypeId);
					}
				}
				catch (SQLException | BoException e)
				{
					throw new StatusException("Error while updating WorkflPfStep for workflpfstepid " + jsonTree.get("id") + " and setting new WorkflowAction Reason: " + e.getLocalizedMessage(), e);
				}

				if (flag)
				{
					WflPfStepSignerDao2 dao = new WflPfStepSignerDao2(ctx, this.getDaoContext());
					WflPfStepSigner oldStepSigner = new WflPfStepSigner();
					// The only criterion is the step ID, so the phone number and mail are written
					// to every signer of the step.
					oldStepSigner.setStepId(wflPfStep.getId());

					try
					{
						long updated = dao.update(stepSigner, oldStepSigner, connection);
						Logger.info("Updated " + updated + " workflow portfolio step signer.");
					}
					catch (BoException | SQLException e)
					{
						throw new StatusException("Error while saving WorkflPfStepSigner (WorkflPfStepAccess changed) Reason: " + e.getLocalizedMessage(), e);
					}
				}
			}
			// Returning here skips the reset to type 1 and the final cache refresh. The cache is
			// refreshed above only when the access type actually changed.
			return;
		}

		// Reached when "auth" is missing or its "access" flag is not set. A step whose type is not
		// already 1 is put back to type 1.
		if (oldAccessTypeId != null && !oldAccessTypeId.equals(1L))
		{
			try
			{
				Long oldActionId = wflPfStep.getActionId();
				WorkflowActionDao workflowActionDao = new WorkflowActionDao(ctx, this.getDaoContext());

				if (waor.hasMultipleOptions(oldActionId, connection))
				{
					throw new StatusException("Can't delete the access protection type of a WorkflPfStep because it contains multiple alternative options and not just one.");
				}

				Long newActionId = workflowActionDao.copyWorkflowAction(oldActionId, null, null, Long.valueOf(1L), connection);
				newWflPfStep.setActionId(newActionId);
				wflPfStep.setActionId(newActionId);
				long updated = newWflPfStepDao.update(newWflPfStep, oldWflPfStep, connection);
				Logger.info("Updated " + updated + " workflow steps with ID '" + wflPfStep.getId() + "'.");
				workflowActionDao.deleteWorkflowAction(oldActionId, connection);
			}
			catch (SQLException | BoException e)
			{
				throw new StatusException("Error while updating WorkflPfStep for workflpfstepid " + jsonTree.get("id") + " and setting new WorkflowAction Reason: " + e.getLocalizedMessage(), e);
			}
		}

		this.getPortfolioCache().refreshStep(workflPortfolio, wflPfStep);
	}

	/**
	 * Finishes the current step of a portfolio by postal processing. The step is marked processed,
	 * event 11 is applied and logged, and notifications, callbacks and the dispatcher follow in
	 * that order.
	 */
	private final Map<String, Object> processAndFinish(Long workflPortfolioId, Long workflPfStepId, String action, AppContext ctx, Connection connection) throws ErrorCodeException, SQLException, StatusException
	{

		WorkflPortfolio workflPortfolio = this.loadPortfolio(workflPortfolioId, ctx, connection);
		boolean newState = true;
		boolean nextStepReached = false;
		Long userId = this.getSessionUserId();

		// A missing session user is allowed only for an external portal session.
		if (userId == null && !(this.session instanceof PortalExternalSession2))
		{
			throw this.newError("Session userid is null but the session is not an SignaturePortalExternSession instance.");
		}
		else
		{
			SecPkiSessionRegistry.getInstance().getPortfolioStatusChecker().checkStatusAllowedForUser(workflPortfolio, 6, 7);
			this.checkPortfolioAccess(workflPortfolio, workflPfStepId, "welroren.secsignid.rest.signatureportal.v1.SPPortfolio.processPortfolio", nextStepReached, newState, ctx, connection);
			WorkflPfStep workflowPortfolioStep = SecPkiSessionRegistry.getInstance().getWorkflPortfolioStepService().getCurrentStep(workflPortfolio, userId, false);
			Long processedWflPortfolioId = workflPortfolio.getCurrentStepId();

			if (action.equalsIgnoreCase("postal"))
			{
				// For "postal", the step comes from the portfolio's current step ID instead of the
				// step resolver, and the step ID check below is skipped.
				workflowPortfolioStep = this.loadStep(processedWflPortfolioId, ctx, connection);
			}

			if (workflowPortfolioStep == null)
			{
				throw new ErrorCodeException("Cannot process and finish portfolio with ID '" + workflPortfolio.getId() + "'. No current processed portfolio step.", 400);
			}
			else if (!action.equalsIgnoreCase("postal") && !workflowPortfolioStep.getId().equals(workflPfStepId))
			{
				throw new ErrorCodeException("Cannot process and finish portfolio with ID '" + workflPortfolio.getId() + "'. The workflow step id is not the current process step to be processed.", 400);
			}
			else
			{
				Long workflowPortfolioStepId = workflPfStepId;
				// A null step ID falls back to the portfolio's current step.
				if (workflPfStepId == null)
				{
					workflowPortfolioStepId = processedWflPortfolioId;
				}

				if (action.equalsIgnoreCase("postal"))
				{
					if (this.session instanceof PortalExternalSession2)
					{
						// External sessions supply their own user ID.
						userId = ((PortalExternalSession2) this.session).getExternalUserId();
					}
					else
					{
						userId = this.getSessionUserId();
					}

					WorkflPfStepDao2 dao = new WorkflPfStepDao2(ctx, this.getDaoContext());
					dao.markProcessed(workflowPortfolioStepId, userId, connection);
					PortfolioEvent2 event = new PortfolioEvent2(workflPortfolio, 11, (String) null);
					this.recordStatusChange(workflPortfolio, workflowPortfolioStepId, event, ctx, connection);
					this.recordEvent(workflPortfolio, workflowPortfolioStep, event);
					this.sendNotifications(PortfolioStepPair.listFor(workflPortfolio, workflowPortfolioStep), ctx, connection);
					this.sendEventCallbacks(PortfolioStepPair.listWithEvent(workflPortfolio, workflowPortfolioStep, event), ctx, connection);
					SecPkiSessionRegistry.getInstance().getEventDispatcher().dispatch(workflPortfolio, workflowPortfolioStep, event);
					Map<String, Object> jsonResponse = new HashMap<>();
					jsonResponse.put("success", Boolean.TRUE);
					return jsonResponse;
				}
				else
				{
					// "postal" is the only action handled. Any other action fails as unsupported.
					throw this.unsupportedAction("finish");
				}
			}
		}
	}

	/**
	 * Applies a preset to the portfolio and then signs its first step. A session user is required.
	 */
	private final Map<String, Object> signAndFinish(Long workflPortfolioId, Long presetId, Map<String, Object> file, AppContext ctx, Connection connection) throws StatusException, SQLException, ErrorCodeException
	{

		WorkflPortfolio workflPortfolio = this.loadPortfolio(workflPortfolioId, ctx, connection);
		WorkflowPreset preset = this.loadPreset(presetId, ctx, connection);
		Long workflowConfId = this.getConfigScope();
		WorkflowConf onPortfolioConf = this.getWorkflowConf(workflowConfId, ctx, connection);
		Long bindingGroupId = Long.valueOf(this.determineBindingGroupId(workflPortfolio, onPortfolioConf));
		this.applyPreset(workflPortfolio, preset, bindingGroupId, onPortfolioConf, ctx, connection);
		// The portfolio is reloaded after applyPreset so that the state check and the step lookup
		// see what the preset wrote.
		WorkflPortfolio workflPortfolio2 = this.loadPortfolio(workflPortfolioId, false, ctx, connection);
		SecPkiSessionRegistry.getInstance().getPortfolioStatusChecker().checkStatusInArrays(workflPortfolio2, denialStatusIds, new int[] { 7 });
		if (this.getSessionUserId() == null)
		{
			throw this.newError("Session userid is null. Cannot sign and finish portfolio with ID '" + workflPortfolioId + "'.");
		}
		else
		{
			List<WorkflPfStep> workflPfSteps = BusinessLogicRegistry.getInstance(WorkflPfStepDao2.class).findByPortfolio(workflPortfolio2.getId(), connection);

			if (workflPfSteps.isEmpty())
			{
				throw this.newError("Cannot sign portfolio as no steps were found.");
			}
			else
			{
				// The first step in the order returned by findByPortfolioId is signed.
				return this.signStep(workflPortfolioId, workflPfSteps.get(0).getId(), file, ctx, connection);
			}
		}
	}

	/**
	 * Passes no step holder, so the event follows from the action type of each processed step.
	 */
	protected void moveToNextSteps(List<PortfolioStepPair2> portfolioStepPairs, Integer errorCode, AppContext ctx, Connection connection) throws StatusException, SQLException, ErrorCodeException
	{
		this.moveStepsForward(portfolioStepPairs, null, errorCode, ctx, connection);
	}

	/**
	 * Moves each portfolio past its current step. A step already marked processed aborts the move
	 * with code 500. A portfolio in a state that cannot be processed is skipped with a warning.
	 * The step is marked processed by the session user, and then either the next step is activated
	 * or the portfolio is finished with event 3.
	 */
	private final void moveStepsForward(List<PortfolioStepPair2> portfolioStepPairs, StepHolder stepHolder, Integer errorCode, AppContext ctx, Connection connection) throws StatusException, SQLException, ErrorCodeException
	{
		List<PortfolioStepPair> updatePairs = new ArrayList<>();

		for (PortfolioStepPair2 portfolioStepPair : portfolioStepPairs)
		{
			WorkflPortfolio portfolio = portfolioStepPair.getPortfolio();
			WorkflPfStep currentWorkflowPortfolioStep = portfolioStepPair.getStep();

			if (SoapRequestUtils.isExactlyTrue(currentWorkflowPortfolioStep.getProcessed()))
			{
				throw new ErrorCodeException("Could not move portfolio with ID '" + portfolio.getId() + "' in workflow step with ID '" + currentWorkflowPortfolioStep.getId() + "' to next workflow portfolio step as the workflow step was already processed.", 500);
			}

			int state = portfolio.getState();

			if (!WorkflPfStatusDao.isProcessable(state))
			{
				Logger.warn("Cannot process portfolio with ID '" + portfolio.getId() + "' and move to next workflow step as this portfolio is in state " + state);
				continue;
			}

			WorkflPfStepDao2 workflPfStepDao = new WorkflPfStepDao2(ctx, this.getDaoContext());
			WorkflPfStep oldWflPfStep = new WorkflPfStep();
			oldWflPfStep.setId(currentWorkflowPortfolioStep.getId());
			WorkflPfStep newWflPfStep = new WorkflPfStep();
			newWflPfStep.setProcessed(Boolean.TRUE);
			if (this.session instanceof PortalExternalSession2)
			{
				newWflPfStep.setProcessedBy(((PortalExternalSession2) this.session).getExternalUserId());
			}
			else
			{
				newWflPfStep.setProcessedBy(this.getSessionUserId());
			}

			newWflPfStep.setProcessedDate(new Date());

			long numberOfUpdatedSteps;
			try
			{
				numberOfUpdatedSteps = workflPfStepDao.update(newWflPfStep, oldWflPfStep, connection);
			}
			catch (BoException | StatusException | SQLException e)
			{
				throw this.wrapError("Could not set workflow step processed", e);
			}

			// Zero matched rows, or more than one, abort the move with code 500.
			if (numberOfUpdatedSteps != 1L)
			{
				throw new ErrorCodeException("Could not set workflow step processed. Updated " + numberOfUpdatedSteps + " steps in database. Should have been exactly one.", 500);
			}

			WorkflPfStep nextWorkflowPortfolioStep = null;

			// Parallel portfolios never look up a next step, so lastStep is true and the finish
			// branch runs for each processed step.
			if (SoapRequestUtils.isNullOrFalse(portfolio.getParallel()))
			{
				nextWorkflowPortfolioStep = SecPkiSessionRegistry.getInstance().getWorkflPortfolioStepService().getNextStep(portfolio, currentWorkflowPortfolioStep);
			}

			boolean lastStep = nextWorkflowPortfolioStep == null;

			if (lastStep)
			{
				Logger.info("Finish portfolio with ID '" + portfolio.getId() + "' as workflow step '" + currentWorkflowPortfolioStep.getId() + "' was last workflow step.");
			}
			else
			{
				Logger.info("Move portfolio with ID '" + portfolio.getId() + "' from workflow step '" + currentWorkflowPortfolioStep.getId() + "' to next workflow step '" + nextWorkflowPortfolioStep.getId() + "'.");
			}

			// The event type follows from the action type of the processed step
			int nextStepEvent;
			// A link placeholder holder always gives event 21, the same event as action type 1.
			if (stepHolder instanceof WorkflStepSignerLinkPlaceholder)
			{
				nextStepEvent = 21;
			}
			else
			{
				switch (SecPkiSessionRegistry.getInstance().getWorkflPortfolioStepService().getActionType(currentWorkflowPortfolioStep.getActionId()).intValue())
				{
				case 1:
					nextStepEvent = 21;
					break;
				case 19:
					nextStepEvent = 23;
					break;
				case 20:
					nextStepEvent = 30;
					break;
				case 22:
					nextStepEvent = 31;
					break;
				case 23:
					nextStepEvent = 32;
					break;
				default:
					nextStepEvent = 20;
					break;
				}
			}

			PortfolioEvent2 moveForwardEvent = new PortfolioEvent2(portfolio, nextStepEvent, (String) null);
			Long nextWorkflowPortfolioStepId = null;

			if (nextWorkflowPortfolioStep != null)
			{
				nextWorkflowPortfolioStepId = nextWorkflowPortfolioStep.getId();
			}

			if (SoapRequestUtils.isNullOrFalse(portfolio.getParallel()))
			{
				this.moveCurrentStep(portfolio.getId(), currentWorkflowPortfolioStep.getId(), nextWorkflowPortfolioStepId, ctx, connection);
			}

			// The step's cache entry is removed before the event is applied to the portfolio.
			SecPkiSessionRegistry.getInstance().getCacheRegistry().getStepCache().remove(portfolio.getId(), currentWorkflowPortfolioStep.getId());
			this.recordStatusChange(portfolio, nextWorkflowPortfolioStepId, moveForwardEvent, ctx, connection);
			this.recordEvent(portfolio, currentWorkflowPortfolioStep, stepHolder, moveForwardEvent, errorCode);
			if (lastStep)
			{
				// The finish event is applied without a step ID.
				PortfolioEvent2 portfolioEvent = new PortfolioEvent2(portfolio, 3, (String) null);
				this.recordStatusChange(portfolio, (Long) null, portfolioEvent, ctx, connection);
				this.recordEvent(portfolio, currentWorkflowPortfolioStep, portfolioEvent);
				// When the move event is already 31, the upload-document check is skipped, so
				// event 31 is not logged a second time.
				if (nextStepEvent != 31)
				{
					try
					{
						PortfolioUploadDocDao dao = new PortfolioUploadDocDao(ctx, this.getDaoContext());
						List<?> documents = dao.findDocumentDetails(portfolio.getId(), currentWorkflowPortfolioStep.getId(), connection);

						if (CollectionUtils.isNotEmpty(documents))
						{
							this.recordEvent(portfolio, currentWorkflowPortfolioStep, PortfolioEvent2.create(portfolio, 31));
						}
					}
					catch (SQLException e)
					{
						throw new ErrorCodeException("Error while fetching upload documents for workflowPortfolioId " + portfolio.getId() + " Reason: " + e.getLocalizedMessage(), e);
					}
				}

				// Only finished portfolios are collected. Their notifications and callbacks are
				// sent once, after the loop.
				updatePairs.add(PortfolioStepPair.create(portfolio, currentWorkflowPortfolioStep, portfolioEvent));
				// From here on, the dispatcher receives the finish event instead of the move
				// event.
				moveForwardEvent = portfolioEvent;
			}
			else
			{
				this.activateStep(portfolio, nextWorkflowPortfolioStep, false, ctx, connection);
			}

			SecPkiSessionRegistry.getInstance().getEventDispatcher().dispatch(portfolio, currentWorkflowPortfolioStep, moveForwardEvent);
			portfolioStepPair.put("portfolioid", portfolio.getId());
			portfolioStepPair.put("movedtonextstep", Boolean.TRUE);
			portfolioStepPair.put("processedworkflowstep", currentWorkflowPortfolioStep.getId());
			portfolioStepPair.put("nextworkflowstep ", nextWorkflowPortfolioStepId);
		}

		if (!updatePairs.isEmpty())
		{
			this.sendNotifications(updatePairs, ctx, connection);
			this.sendEventCallbacks(updatePairs, ctx, connection);
		}
	}

  /*
   * REST-side actions on workflow portfolios: moving signatures to the next step, finishing,
   * restoring, deleting or canceling, revoking documents, annotation options and detail views. Every
   * method takes the caller's AppContext and Connection and passes them on to the DAOs it uses.
   */



    /**
     * Replaces each signed document of the portfolio with its signature, so that the next step
     * works on the signature. The work is done only when there is a next step or the portfolio
     * belongs to a bulk-sign group. An empty portfolio fails with code 500, even when neither of
     * those holds.
     */
    private final void copySignaturesToNextStep( final Long portfolioId, final Long stepId, final Long nextStepId, final AppContext appContext, final Connection connection )
    throws StatusException, SQLException, ErrorCodeException
    {
        final WorkflDocumentDao2 workflDocumentDao =
                new WorkflDocumentDao2( appContext, getDaoContext() );

        final WorkflPortfolio portfolio = loadPortfolio( portfolioId, appContext, connection );

        final List<WorkflDocument> workflowDocuments =
            workflDocumentDao.listByPortfolio( portfolioId, true, connection );

        if ( CollectionUtils.isNullOrEmpty( workflowDocuments ) )
        {
            throw new ErrorCodeException(
                "Workflow portfolio with ID '" + portfolioId + "' and " +
                "workflow step with ID '" + stepId + "' " +
                "in workflow  with ID '" + portfolio.getWorkflowTemplateId() + "' " +
                "is empty.", 500
            );
        }

        // Without a next step and without a bulk-sign group, every document is left as it is.
        if ( nextStepId != null || portfolio.getBulkSignGroupId() != null )
        {
            for ( final WorkflDocument wflDoc : workflowDocuments )
            {
                final byte [] digestValue;

                try
                {
                    digestValue =
                        WorkflDocumentDao2.readSignatureData( wflDoc, 20 );
                }
                catch( Exception ex )
                {
                    throw new StatusException(
                        "Could not read the workflow signature with ID " +
                        wflDoc.getId() + " to copy it to the next workflow step: " + ex.getMessage(), ex
                    );
                }

                // Unsigned documents keep their current content and are not updated.
                if ( digestValue == null )
                {
                    Logger.logVerbose(
                        "Workflow document with ID " + wflDoc.getId() +
                        " does not have a signature. Leave unchanged."
                    );

                    continue;
                }

                Logger.logVerbose(
                    "Workflow document with ID " + wflDoc.getId() +
                    " was signed. For next step use signature as document."
                );

                // The key object carries only the ID, so the update below matches exactly this
                // document row.
                final WorkflDocument keyWflDoc = new WorkflDocument();
                keyWflDoc.setId( wflDoc.getId() );

                final WorkflDocument updateWflDoc = new WorkflDocument();

                // A document whose signature data is non-empty is skipped, unless containsSequence
                // matches it.
                if ( !StringUtils.isEmpty( digestValue ) &&
                    !StringUtils.containsSequence( digestValue, null ) )
                {
                    continue;
                }

                //DISK STORAGE
                final DiskDocumentStore diskDocStore =
                        (DiskDocumentStore) MimePart.getDefaultProvider();

                final byte [] content;
                final File contentFile;

                // Exactly one of content and contentFile is set. The disk branch leaves content
                // null and the database branch leaves contentFile null. The update therefore also
                // clears the storage kind that is not used.
                if ( null != diskDocStore )
                {
                    content     = null;

                    try
                    {
                        final File targetFile =
                                diskDocStore.createTempFile();

                        contentFile = targetFile;

                        final String sourcePath =
                                wflDoc.getStoragePath();

                        // A document kept on disk is copied file to file. Otherwise its in-memory
                        // content is written to the new temp file. REPLACE_EXISTING is needed
                        // because createTempFile has already created the target.
                        if ( null != sourcePath )
                        {
                            Logger.logVerbose(
                                "Copying the signature in workflow document " + wflDoc.getName() +
                                " from the storage file " + sourcePath +
                                " to the storage file " + targetFile.getAbsolutePath() +
                                " to use it as document in the next workflow step."
                            );

                            Files.copy(
                                new File( sourcePath ).toPath(),
                                targetFile.toPath(), StandardCopyOption.REPLACE_EXISTING
                            );
                        }
                        else
                        { // Content
                            Logger.logVerbose(
                                "Writing the the signature in workflow document " + wflDoc.getName() +
                                " to the storage file " + targetFile.getAbsolutePath() +
                                " to use it as document in the next workflow step."
                            );

                            SecureFileUtil.writeFileTo( targetFile, wflDoc.getContent() );
                        }
                    }
                    catch( Exception ex )
                    {
                        throw new StatusException(
                            "Could not write the signature in workflow document " + wflDoc.getName() +
                            " to a storage file to use it as document in the next workflow step: " + ex.getMessage(), ex
                        );
                    }
                }
                else
                { //DATABASE
                    contentFile  = null;

                    try
                    {
                        final String sourcePath =
                                wflDoc.getStoragePath();

                        if ( null != sourcePath )
                        {
                            Logger.logVerbose(
                                "Copying the signature in workflow document " + wflDoc.getName() +
                                " from the storage file " + sourcePath +
                                " to the database use it as document in the next workflow step."
                            );

                            content = FileUtil.readFileBytes( sourcePath );
                        }
                        else
                        { // Content
                            Logger.logVerbose(
                                "Copying the signature in workflow document " + wflDoc.getName() +
                                " from the database to the database use it as document in the next workflow step."
                            );

                            content = wflDoc.getContent();
                        }
                    }
                    catch( Exception ex )
                    {
                        throw new StatusException(
                            "Could not read the signature in workflow document " + wflDoc.getName() +
                            " from a storage file to use it as document in the next workflow step: " + ex.getMessage(), ex
                        );
                    }
                }

                updateWflDoc.setContent( content );
                updateWflDoc.setStoragePath( contentFile == null ? null : contentFile.getAbsolutePath() );

                // Created date and expiry are carried over explicitly, so the update does not
                // change them.
                updateWflDoc.setCreatedDate( wflDoc.getCreatedDate() );
                updateWflDoc.setExpiry( wflDoc.getExpiry() );

                try
                {
                    workflDocumentDao.updateDocument(
                        updateWflDoc, keyWflDoc, connection
                    );
                }
                catch ( BoException boException )
                {
                    throw createStatusException(
                        "Cannot insert workflow document to next workflow step for " +
                        "portfolio with ID '" + portfolioId +"'.",
                        boException
                    );
                }
            }
        }
    }

    /**
     * Finish the given portfolios.
     *
     * @param portfolioSteps  Add each portfolio that shall be finished together with the current step.
     * @param appContext      The current application context.
     * @param connection      The database connection.
     * @throws ErrorCodeException   Thrown if the called service fails.
     */
    private final void finishPortfolios( List<PortfolioStepPair> portfolioSteps, final AppContext appContext, final Connection connection )
    throws ErrorCodeException, StatusException, SQLException
    {
        final WorkflDocumentDao2 workflDocumentDao =
                new WorkflDocumentDao2( appContext, getDaoContext() );

        final RevisionDocDao revisionDocDao =
                new RevisionDocDao( appContext, getDaoContext() );

        final WorkflowConf workflowConf =
            loadWorkflowConf( getSessionOrgId(), appContext, connection );

        final WorkflProtConf userProtocolSettings =
                loadUserConfig( getSessionOrgId(), appContext, connection );

        final boolean isSealAllowed =
            SoapRequestUtils.isExactlyTrue( workflowConf.getSealProtocol() );

        final boolean isSignProtocol =
            workflowConf.isSettingEnabled( "add_protocol_to_simple_signed_documents" );

        final boolean isAddProtocolToAll =
            workflowConf.isSettingEnabled( "add_protocol_to_all_documents" );

        final List<FinishedPortfolio> finishedPortfolioDocuments = new ArrayList<FinishedPortfolio>();
        final List<PortfolioDocument> portfolioDocuments = new ArrayList<>();

        for ( final PortfolioStepPair portfolioStepPair : portfolioSteps )
        {
            final WorkflPortfolio portfolio =
                portfolioStepPair.getPortfolio();

            final WorkflPfStep currentStep =
                portfolioStepPair.getStep();

            final boolean isSealPortfolio = WorkflowConfigService2.isProtocolsAllowed( workflowConf, portfolio );
            // The sealed-document count is queried only when the portfolio is not already a seal
            // portfolio, because the short-circuit skips it otherwise.
            final boolean hasSealedDocument = !isSealPortfolio
                    && workflDocumentDao.countSealed( portfolio.getId(), connection ) > 0;

            final boolean isNeedSealedDocument = isSealPortfolio || hasSealedDocument;

            final boolean isCreateSignatureProtocol =
                WorkflowConfigService2.isSigningAllowed( workflowConf, portfolio );

            final List<WorkflDocument> workflowDocuments;
            // Documents are loaded only when a later step needs them. Otherwise workflowDocuments
            // stays null, and every later use of it is guarded by one of these three flags.
            if ( isNeedSealedDocument || isSignProtocol || isAddProtocolToAll )
            {
                try
                {
                    workflowDocuments =
                        workflDocumentDao.listByPortfolio( portfolio.getId(), true, connection );
                }
                catch ( SQLException sqlException )
                {
                    throw new ErrorCodeException(
                        "Cannot finish workflow portfolio with ID '" + portfolio.getId() + " " +
                        "because workflow documents cannot be read from the database: " +
                        sqlException.getMessage(), 500, sqlException
                    );
                }

                // A portfolio without documents cannot be finished when documents are needed, and
                // it fails the whole batch with code 500.
                if ( CollectionUtils.isNullOrEmpty( workflowDocuments ) )
                {
                    throw new ErrorCodeException(
                        "Cannot finish workflow portfolio with ID '" + portfolio.getId() + "' " +
                        "because the portfolio does not contain any documents.", 500
                    );
                }
            }
            else
            {
                workflowDocuments = null;
            }

            if ( isNeedSealedDocument )
            {
                finishedPortfolioDocuments.add( FinishedPortfolio.create( portfolio, currentStep, workflowDocuments ) );
            }

            HttpResponse signatureProtocol = null;
            // The protocol is built whenever any later step may use it. That covers the
            // applySignatures call below, the seal document and the revision protocol, so none of
            // them gets a null protocol.
            if ( isCreateSignatureProtocol || isSealAllowed || isSignProtocol || isAddProtocolToAll )
            {
                // The portfolio type is set on the object itself before the protocol is created,
                // so the change is visible to the caller and to the later batch steps.
                portfolio.setPortfolioType( 42 );

                signatureProtocol =
                    ProtocolFactory.create(
                        portfolio, workflowConf, userProtocolSettings, false, false, appContext, connection
                    );

            }

            // Sealed portfolios get their signatures applied only after processFinishedPortfolios
            // has run. Applying them here as well would do it twice.
            if ( !isNeedSealedDocument &&
                ( isSignProtocol || isAddProtocolToAll ) )
            {
                workflDocumentDao.applySignatures(
                    workflowDocuments, signatureProtocol,
                    isSignProtocol, isAddProtocolToAll, connection
                );
            }

            if ( isCreateSignatureProtocol )
            {
                portfolioDocuments.add(
                    new PortfolioDocument(
                        portfolio,
                        BusinessLogic.getIdValue( currentStep ),
                        WorkflDocumentDao2.newSealDocument( signatureProtocol )
                    )
                );

                // After the seal document, each external signer gets its own stamp document tied
                // to that signer's step. Signers of other types are skipped.
                final List<WflPfStepSigner> externalSigners =
                    getStepSigners( appContext, connection, portfolio.getId() );

                final WorkflPfStepDao2 workflPfStepDao =
                    new WorkflPfStepDao2( appContext, getDaoContext() );

                final List<WorkflPfStep> steps =
                    workflPfStepDao.findOrderedByPortfolio( portfolio.getId(), connection );

                // An empty step list means the portfolio lost its steps while being finished. This
                // is treated as an internal error.
                if ( steps.isEmpty() )
                {
                    throw internalError(
                        "Did not get the list of workflow portfolio steps " +
                        "for the portfolio with ID '" + portfolio.getId() + "' " +
                        "which was finished just now."
                    );
                }

                for ( final WflPfStepSigner signer : externalSigners )
                {
                    if ( !SignerType.isExternalSigner( signer ) )
                    {
                        continue;
                    }

                    final HttpResponse stampDocument =
                        ProtocolFactory.create(
                            portfolio, signer, workflowConf,
                            userProtocolSettings, false,
                            appContext, connection
                        );

                    final PortfolioDocument portfolioDocument =
                        new PortfolioDocument(
                            portfolio, signer.getWorkflPfStepId(),
                            WorkflDocumentDao2.newStampDocument( stampDocument )
                        );

                    portfolioDocuments.add( portfolioDocument );
                }
            }
            else if ( isSealAllowed )
            {
                Logger.logVerbose(
                    "The signature portal workflow protocol shall not be signed at the end of a portfolio " +
                    "according to the workflow config. Save the unsigned protocol " +
                    "in revision database table WorkflRevsnDoc."
                );

                revisionDocDao.storeProtocol( portfolio, signatureProtocol, connection );
            }
        }

        if ( !finishedPortfolioDocuments.isEmpty() )
        {
            // Sealing runs first. The protocol is then rebuilt for every sealed portfolio, so it
            // reflects the state after processing before signatures are applied.
            processFinishedPortfolios( finishedPortfolioDocuments, appContext, connection );

            if ( isSignProtocol || isAddProtocolToAll )
            {
                for ( FinishedPortfolio finishedPortfolio : finishedPortfolioDocuments )
                {
                    final HttpResponse signatureProtocol = 
                            ProtocolFactory.create(
                                finishedPortfolio.getPortfolio(), workflowConf,
                                userProtocolSettings, false, false, appContext, connection );

                    workflDocumentDao.applySignatures(
                        finishedPortfolio.getDocuments(), signatureProtocol,
                        isSignProtocol, isAddProtocolToAll, connection
                    );
                }
            }
        }

        if ( !portfolioDocuments.isEmpty() )
        {
            // All seal and stamp documents of all portfolios are signed in a single call at the
            // end.
            signAndFinishDocs( portfolioDocuments, appContext, connection );
        }
    }

    /**
     * Processes restoring portfolio and its steps.
     *
     * @param portfolio             to restore.
     * @param appContext            current app context.
     * @throws ErrorCodeException   if anything went wrong.
     */
    private final void restorePortfolio( @NotNull final WorkflPortfolio portfolio, final AppContext appContext, final Connection connection )
    throws StatusException, SQLException, ErrorCodeException
    {
        Objects.requireNonNull(
                portfolio, "Cannot restore WorkflowPortfolio. Given portfolio must not be null."
        );

        if ( portfolio.getId() == null )
        {
            throw internalError(
                    "Cannot restore WorkflowPortfolio. ID of given portfolio must not be null."
            );
        }

        checkPortfolioAccess(
                portfolio, null,
                "welroren.secsignid.rest.signatureportal.v1.SPPortfolio.addBackPortfolio",
                false, true, appContext, connection
        );

        // The restore needs a status history whose newest entry, at index 0, is a deleted status,
        // followed by at least one earlier entry. A single deleted entry means the portfolio was
        // deleted at creation, and it cannot be restored.
        final List<Integer> history =
            new WorkflowHistoryDao2( appContext, getDaoContext() ).findPreviousStatusIds( portfolio.getId(), connection );

        if ( CollectionUtils.isNullOrEmpty( history ) )
        {
            throw internalError(
                "Cannot restore WorkflowPortfolio. No status for given portfolio found."
            );
        }

        if ( history.size() == 1 &&
            WorkflPfStatusDao.isDeletedStatus( history.get( 0 ) ) )
        {
            throw internalError(
                "Cannot restore WorkflowPortfolio. Given portfolio was deleted before creation."
            );
        }

        if ( !WorkflPfStatusDao.isDeletedStatus( history.get( 0 ) ) )
        {
            throw internalError(
                "Cannot restore WorkflowPortfolio. Given portfolio was not deleted."
            );
        }

        // skip the history entries with status 26 to find the status to restore
        Integer status = history.get( 1 );
        // Once the checks above pass, history has at least two entries. The loop takes the first
        // earlier status that is not 26. If all earlier entries are 26, the last one, which is 26,
        // is kept. Example: history [deleted, 26, 26, 4] restores status 4.
        for ( int pathLength = 1; pathLength < history.size(); pathLength++ )
        {
            status = history.get( pathLength );
            if ( !status.equals( 26 ) )
            {
                break;
            }
        }

        // Statuses 2, 24 and 7 are not restored as they are. They are mapped to 6.
        if ( status == 2 ||
             status == 24 ||
             status == 7 )
        {
            status = 6;
        }

        final String message =
                "Restored portfolio to status " + status;

        final PortfolioEvent2 statusChange =
                new PortfolioEvent2( portfolio, status, message );

        final WorkflPfStep currentStep =
            loadStep( portfolio.getWorkflPfStepId(), appContext, connection );

        // The status change is recorded before the step is changed, so it belongs to the step that
        // was current at deletion.
        recordStatusChange(
                portfolio, currentStep.getId(), statusChange, appContext, connection
        );

        applyStepChange(
                portfolio, currentStep, null, statusChange, null
        );

        // The current step is reset to unprocessed so that it can run again after the restore.
        currentStep.setProcessed( Boolean.FALSE );

        BusinessLogicRegistry.getInstance( WorkflPfStepDao2.class ).updateStep(
                currentStep, currentStep.getId(), connection
        );

        // Step processing starts again only when the restored status is in an actionable status
        // group. Otherwise the portfolio is restored without triggering the step.
        if ( WorkflPfStatusDao.isActionable(
            WorkflPfStatusDao.toStatusGroup( status ) ) )
        {
            processStepChange( portfolio, currentStep, true, appContext, connection );
        }

        SecPkiSessionRegistry
            .getInstance()
            .getPortfolioService()
            .applyChange( portfolio, currentStep, statusChange );
    }

    /**
     * Delete the given portfolio or cancel its workflow.
     *
     * @param portfolio             has to be deleted / canceled.
     * @param isDeleting            <code>true</code> if the portfolio shall be deleted,
     *                              <code>false</code> if the workflow shall be canceled.
     * @param appContext            the current app context.
     * @throws StatusException      if anything goes wrong.
     * @throws ErrorCodeException   if no user context found.
     */
    private final void cancelOrDeletePortfolio( final WorkflPortfolio portfolio, final boolean isDeleting, final AppContext appContext, final Connection connection )
    throws StatusException, SQLException, ErrorCodeException
    {
        if ( portfolio == null ||
             portfolio.getId() == null )
        {
            throw internalError(
                "Cannot cancel the workflow portfolio. The ID of given portfolio is null."
            );
        }

        // No notification is sent, and access failures throw instead of returning false.
        final boolean notify = false;
        final boolean doThrow = true;

        if ( isDeleting )
        {
            checkPortfolioAccess(
                    portfolio, null,
                    "welroren.secsignid.rest.signatureportal.v1.SPPortfolio.deletePortfolio",
                    notify, doThrow, appContext, connection
            );
        }
        else
        {
            checkPortfolioAccess(
                    portfolio, null,
                    "welroren.secsignid.rest.signatureportal.v1.SPWorkflow.cancelWorkflow",
                    notify, doThrow, appContext, connection
            );
        }

        // A session without a user ID is accepted only as an external portal session.
        if ( getSessionUserId() == null &&
            !( accessChecker instanceof PortalExternalSession2 ) )
        {
            throw internalError(
                    "Session userid is null but the session is not an SignaturePortalExternSession instance."
                );
        }

        // Deleting and canceling check the portfolio status against different allowed lists,
        // defined at the top of the class.
        if ( isDeleting )
        {
            SecPkiSessionRegistry
                .getInstance()
                .getPortfolioStatusChecker()
                .checkStatusInArrays( portfolio, approvalStatusIds, null );
        }
        else
        {
            SecPkiSessionRegistry
                .getInstance()
                .getPortfolioStatusChecker()
                .checkStatusInArrays( portfolio, cancelStatusIds, null );
        }

        // A failure to load the stored current step is only logged. The code then falls back to
        // finding the step from the step list.
        WorkflPfStep currentStep = null;
        if ( portfolio.getWorkflPfStepId() != null )
        {
            try
            {
                currentStep =
                    loadStep( portfolio.getWorkflPfStepId(), appContext, connection );
            }
            catch ( Exception ex )
            {
                Logger.logException( ex );
            }
        }

        if ( currentStep == null )
        {
            final List<WorkflPfStep> steps =
                new WorkflPfStepDao2(
                    appContext, getDaoContext()
                ).findOrderedByPortfolio( portfolio.getId(), connection );

            // A portfolio without steps is marked with status 8 directly and the method returns.
            // In that case neither applyChange nor cancel runs.
            if ( steps.isEmpty() )
            {
                Logger.logWarning(
                    "The portfolio with ID '" + portfolio.getId() +
                    "' shall be " + ( isDeleting ? "deleted" : "canceled" ) +
                    " but does not have any steps. " +
                    "Will mark the portfolio as deleted directly."
                );

                recordStatusChange(
                    portfolio, null,
                    new PortfolioEvent2(
                        portfolio, 8,
                        "Portfolio is deleted as it does not have any steps."
                    ),
                    appContext, connection
                );

                return;
            }

            // The loop keeps overwriting the candidate, so it picks the last unprocessed step in
            // order. If every step is processed, currentStep stays null.
            for ( WorkflPfStep step : steps )
            {
                if ( SoapRequestUtils.isNullOrFalse( step.getProcessed() ) )
                {
                    currentStep = step;
                }
            }
        }

        PortfolioEvent2 statusChange;
        final String reason = getParameter( "declinereasonfromsigner", "declinereasonfromstarter" );

        // Deleting applies a decline status 8 through the portfolio DAO. Canceling hands over to
        // the decline handler with the default notify setting, and the reason read above is not
        // passed on.
        if ( isDeleting )
        {
            statusChange = new PortfolioEvent2(
                portfolio, 8, reason
            );

            SecPkiSessionRegistry
                .getInstance()
                .getPortfolioService()
                .applyChange( portfolio, currentStep, statusChange );
        }
        else
        {
            SecPkiSessionRegistry
                .getInstance()
                .getDeclineHandler()
                .cancel( portfolio, currentStep, false, getDefaultNotify() );
        }
    }

    /**
     * Revokes the given document in the workflow portfolio.
     *
     * @param portfolio             is the current workflow portfolio.
     * @param appContext            is the current app context.
     * @throws ErrorCodeException   if portfolio is not finished.
     */
    private final void revokeWorkflowDocument( @NotNull final WorkflPortfolio portfolio, final AppContext appContext, final Connection connection )
    throws StatusException, SQLException, ErrorCodeException
    {
        Objects.requireNonNull(
                portfolio,
                "Cannot revoke the workflow portfolio. The given portfolio is null."
        );

        Objects.requireNonNull(
                portfolio.getId(),
                "Cannot revoke the workflow portfolio. The ID of given portfolio is null."
        );

        // Access is checked before the finished-state check. A caller without access therefore
        // gets an access error even on an unfinished portfolio.
        checkStarterOrManager( portfolio, appContext, connection );
        revokePortfolio( portfolio, appContext, connection );

        if ( portfolio.isNotSigningModeTwo() )
        {
            throw new ErrorCodeException(
                    "Workflow portfolio with ID '" + portfolio.getId() + "' is in " +
                    "unfinished state.", 500
            );
        }

        final Long docId = getLongValue( "docId" );
        final DocumentTypeResolver type = DocumentTypeResolver.parseType( getParameter( "type" ) );
        final String reason = getParameter( "reason" );

        // The revocation event is recorded before the document is revoked. If revokeDocument
        // fails, the event has already been written on this connection.
        recordStatusChange( portfolio, null, PortfolioEvent2.create( portfolio, type.getType() ), appContext, connection );

        final WorkflDocumentDao2 workflDocumentDao =
            BusinessLogicRegistry.getInstance( WorkflDocumentDao2.class );

        try
        {
            workflDocumentDao.revokeDocument(
                getSessionUserId(), docId, type, reason, connection
            );
        }
        catch ( BoException boException )
        {
            throw new StatusException( "Failed to revoke workflow document: " + docId, boException );
        }
    }

    /**
     * Undo revocation on a temporary revoked workflow document.
     *
     * @param portfolio             is the current workflow portfolio.
     * @param appContext            is the current app context.
     * @throws StatusException      on status errors.
     * @throws ErrorCodeException   on other errors.
     */
    private final void undoRevocation( final WorkflPortfolio portfolio, final AppContext appContext, final Connection connection )
    throws StatusException, SQLException, ErrorCodeException
    {
        Objects.requireNonNull(
                portfolio,
                "Cannot revoke the workflow portfolio. The given portfolio is null."
        );

        Objects.requireNonNull(
                portfolio.getId(),
                "Cannot revoke the workflow portfolio. The ID of given portfolio is null."
        );

        // The document ID comes from the request, not from the portfolio. Nothing here checks that
        // the document belongs to this portfolio.
        final Long docId = getLongValue( "docId" );

        revokePortfolio( portfolio, appContext, connection );
        checkStarterOrManager( portfolio, appContext, connection );

        // Status 3 is recorded as the event for undoing a temporary revocation.
        recordStatusChange(
                portfolio, null,
                PortfolioEvent2.create( portfolio, 3, "Undo temporary revocation" ),
                appContext, connection
        );

        final WorkflDocumentDao2 workflDocumentDao =
                BusinessLogicRegistry.getInstance( WorkflDocumentDao2.class );

        try
        {
            workflDocumentDao.undoRevoke( getSessionUserId(), docId, connection );
        }
        catch( Exception ex )
        {
            throw new StatusException( "Failed to undo revocation on workflow document: " + docId, ex );
        }
    }

    /**
     * Checks the access to revoke the workflow portfolio.
     *
     * @param portfolio             is the current workflow portfolio.
     * @param appContext            is the current app context.
     * @throws ErrorCodeException   if anything goes wrong.
     */
    private final void revokePortfolio( @NotNull final WorkflPortfolio portfolio, final AppContext appContext, final Connection connection )
    throws ErrorCodeException
    {
        checkPortfolioAccess(
                portfolio, null,
                "welroren.secsignid.rest.signatureportal.v1.SPPortfolio.revokePortfolio",
                false, true, appContext, connection
        );
    }

    /**
     * Attaches a copy of existing options, such as template options, to the given portfolio. The
     * options object is changed in place.
     */
    private final void insertAnnotationOptions( @NotNull final WfPfAnnotOptions options, @NotNull final Long portfolioId, final AppContext appContext, final Connection connection )
    throws SQLException, StatusException, ErrorCodeException
    {
        Objects.requireNonNull(
                options, "Given annotation options object must not be null."
        );

        final Long annotationId = options.getSigAnnotationId();

        Objects.requireNonNull( portfolioId, "Portfolio ID must not be null." );
        Objects.requireNonNull( annotationId, "Signature Annotation ID must not be null.");

        try
        {
            final WfPfAnnotOptionsDao annotationOptionsDao =
                    new WfPfAnnotOptionsDao( appContext, getDaoContext() );

            // The options' own portfolio ID is cleared, so the target is only the portfolioId
            // passed to attachOption.
            options.setPortfolioId( (Long) null );

            annotationOptionsDao.attachOption(
                    options, null, portfolioId, null, connection
            );
        }
        catch ( BoException boException )
        {
            throw createStatusException(
                    "Cannot insert annotation options for portfolio ID '" + portfolioId + "' " +
                    "and signature annotation ID '" + annotationId + "'.",
                    boException
            );
        }
    }

    /**
     * Path parameter positions are 1 for the portfolio, 3 for the action and 5 for the annotation.
     * Both paths return an empty map.
     */
    private final Map<String, Object> updateAnnotationOptions( final AppContext appContext, final Connection connection )
            throws SQLException, StatusException, ErrorCodeException
    {
        final Long portfolioId = getParamLong( 1 );
        final Long actionId = getParamLong( 3 );
        final Long annotationId = getParamLong( 5 );

        Objects.requireNonNull( portfolioId, "Portfolio ID must not be null." );
        Objects.requireNonNull( annotationId, "Signature Annotation ID must not be null." );

        final WorkflPortfolio portfolio =
                SecPkiSessionRegistry.getInstance().getPortfolioService().getPortfolio( portfolioId );

        SigAnnotation annotation = SecPkiSessionRegistry.getInstance().getSigAnnotationService().loadAnnotation(
                annotationId, getSessionOrgId()
        );

        // Hidden or unknown annotations for the session organization are rejected before any
        // permission check.
        if ( annotation == null || Boolean.FALSE.equals( annotation.getVisible() ) )
        {
            throw new StatusException(
                    "Cannot set annotation options for signature annotation ID '" + annotationId + "': " +
                            "not allowed."
            );
        }

        // Without an action ID, the permission is checked against the portfolio's current step.
        final boolean hasPermission = SecPkiSessionRegistry.getInstance().getPermissionChecker().hasPermission(
                portfolio,
                actionId != null ? actionId : portfolio.getWorkflPfStepId(),
                "welroren.secsignid.rest.signatureportal.v1.SPSignatureAnnotation.setSigAnnotationOptionsForWorkflow",
                false, true
        );

        if ( !hasPermission )
        {
            throw new StatusException(
                    "User doesn't have the permission to set annotation options for signature annotation ID '" + annotationId + "'."
            );
        }

        final WfPfAnnotOptionsDao annotationOptionsDao =
                new WfPfAnnotOptionsDao( appContext, getDaoContext() );

        // A missing showname parameter means no update at all. This happens after the permission
        // check, so unauthorized callers still get an error. Missing showdate or showreason are
        // read as false by parseBoolean.
        if ( getParameter( "showname" ) == null )
        {
            Logger.logVerbose( "Given portfolio-wide annotation settings are null." );
            Logger.logVerbose( "No update will be performed." );

            // Annotation settings not set for this element
            return new HashMap<>();
        }

        boolean showName = Boolean.parseBoolean( getParameter( "showname" ) );
        boolean showDate = Boolean.parseBoolean( getParameter( "showdate" ) );
        boolean showReason = Boolean.parseBoolean( getParameter( "showreason" ) );
        String reason = getParameter( "reason" );

        final WfPfAnnotOptions annotationOptions = new WfPfAnnotOptions();
        annotationOptions.setSigAnnotationId( annotationId );
        annotationOptions.setShowName( showName );
        annotationOptions.setShowDate( showDate );
        annotationOptions.setShowReason( showReason );
        annotationOptions.setReason( reason );

        try
        {
            annotationOptionsDao.attachOption( annotationOptions, null, portfolioId, null, connection );
        }
        catch ( BoException exception )
        {
            throw createStatusException(
                    "Cannot update annotation options for portfolio ID '" + portfolioId + "' " +
                            "and signature annotation ID '" + annotationId + "'.", exception
            );
        }

        return new HashMap<>();
    }

    /**
     * The lookup order is portfolio options, then the first template option (which is also copied
     * onto the portfolio), then the annotation's own defaults. Path parameter 3 serves both as the
     * action ID and as the annotation ID.
     */
    private final Map<String, Object> getAnnotationOptions( final AppContext appContext, final Connection connection )
            throws SQLException, StatusException, ErrorCodeException
    {
        final Long portfolioId = getParamLong( 1 );
        // get the given actionId for default values if no annotations options found
        final Long actionId = getParamLong( 3 );

        Objects.requireNonNull( portfolioId, "Portfolio ID must not be null." );
        Objects.requireNonNull( actionId, "Signature Annotation ID must not be null." );

        final WfPfAnnotOptionsDao annotationOptionsDao =
                new WfPfAnnotOptionsDao( appContext, getDaoContext() );

        final List<WfPfAnnotOptions> options =
            annotationOptionsDao.findOptions( (Long) null, (Long) null, portfolioId, connection );

        if ( options.isEmpty() )
        {
            final WorkflPortfolio portfolio =
                SecPkiSessionRegistry
                    .getInstance()
                    .getPortfolioService()
                    .getPortfolio( portfolioId );

            if ( portfolio.getWorkflowTemplateId() != null )
            {
                final WfPfAnnotOptions templateOption =
                    annotationOptionsDao.findFirstOption(
                            null, portfolio.getWorkflowTemplateId(), null, connection
                    );

                if ( templateOption != null )
                {
                    options.add( templateOption );

                    // The template option is saved for the portfolio, so later calls find it
                    // directly. The same object is in the options list, and its portfolio ID is
                    // now null.
                    insertAnnotationOptions( templateOption, portfolioId, appContext, connection );
                }
            }
        }

        // The annotation defaults are used only when neither the portfolio nor its template has
        // options. An unknown annotation gives code 404.
        if ( options.isEmpty() )
        {
            // if no options are set get the default annotation settings of signature annotation
            final SigAnnotation sigAnnotation = SecPkiSessionRegistry.getInstance().getSigAnnotationService().getAnnotationForType( actionId.intValue(), getSessionOrgId() );

            if ( sigAnnotation == null )
            {
                throw new ErrorCodeException(
                        "Cannot find signature annotation with ID '" + actionId + "'.",
                        404
                );
            }

            final Map<String, Object> result = new HashMap<>();
            result.put( "showname", sigAnnotation.isShowName() );
            result.put( "showdate", sigAnnotation.getShowDate() );
            result.put( "showreason", sigAnnotation.getShowReason() );
            result.put( "reason", sigAnnotation.getReason() );

            return result;
        }
        else
        {
            final List<WfPfAnnotOptions> wfAnnotationOptions =
                    options.stream().filter( wfPfAnnotOption -> wfPfAnnotOption.getSigAnnotationId().equals( actionId ) )
                            .collect( Collectors.toList() );

            // Options that do exist but match no entry, or more than one entry, for this
            // annotation also give 404. This happens, for example, when the copied template option
            // is for another annotation.
            if ( wfAnnotationOptions.size() != 1 )
            {
                throw new ErrorCodeException(
                        "Expected to find one entry of annotation options for portfolio ID '" +
                                portfolioId + "' " +
                                "and action ID '" + actionId + "', " +
                                "but found " + wfAnnotationOptions.size() + ".",
                        404
                );
            }

            final Map<String, Object> result = new HashMap<>();
            result.put( "showname", wfAnnotationOptions.get( 0 ).getShowName() );
            result.put( "showdate", wfAnnotationOptions.get( 0 ).getShowDate() );
            result.put( "showreason", wfAnnotationOptions.get( 0 ).getShowReason() );
            result.put( "reason", wfAnnotationOptions.get( 0 ).getReason() );

            return result;
        }
    }

    private final Map<String, Object> getPortfolioDetails( Long portfolioId, final Long authUserId, final AppContext appContext, final Connection connection )
            throws SQLException, ErrorCodeException, StatusException
    {

        WorkflPortfolio portfolio = loadPortfolio( portfolioId, appContext, connection );

        Long userId = getSessionUserId();
        boolean isOwner = portfolio.isStartedBy( userId ) || !checkPortfolioOwner( portfolio, userId, appContext, connection );
        boolean isActivePortfolio = !PortfolioCleanupService.isStateNew( portfolio );

        WorkflPfStep currentStep =
            SecPkiSessionRegistry
                .getInstance()
                .getStepAccessDao()
                .getStep( portfolio, authUserId, userId, isOwner );

        // Extra authentication is demanded only for an active portfolio viewed by a non-owner in
        // an untrusted session that has a current step. The checks run in order and the first
        // match wins. OTP and eID both give 485, and a password gives 486.
        if ( isActivePortfolio &&
            !isOwner &&
            !accessChecker.isTrustedSession() && currentStep != null )
        {
            Logger.logVerbose(
                    "Check workflow step access for portfolio with ID '" +
                            portfolio.getId() + "' and current process " +
                            "workflow step with ID '" + currentStep.getId() + "'."
            );

            if ( getAuthenticator().isOtpRequired( portfolio, currentStep ) )
            {
                throw new ErrorCodeException( "User must authenticate with an OTP first.", 485 );
            }
            else if ( getAuthenticator().isPasswordRequired( portfolio, currentStep ) )
            {
                throw new ErrorCodeException( "User must authenticate with a password first.", 486 );
            }
            else if ( getAuthenticator().isEidRequired( portfolio, currentStep ) )
            {
                throw new ErrorCodeException( "User must authenticate with an eID first.", 485 );
            }
        }

        // The general access check runs after the authentication checks. A caller who lacks
        // authentication therefore sees 485 or 486, not an access error.
        checkPortfolioAccess(
                portfolio, authUserId,
                "welroren.secsignid.rest.signatureportal.v1.SPPortfolio.getPortfolioDetails",
                true, true, appContext, connection
        );

        final boolean isEmptyDownloadFieldPresent = hasAnyParam( "Download" );
        final boolean isProtocolDownloadFieldPresent = hasAnyParam( "DownloadProtocol" );
        final boolean isSigners = hasAnyOption( "download-signers-all", "download-signers-open", "download-signers-finished" );

        // Internal callers, the download options and the download fields get the full view. The
        // signer options alone get the summary. Everything else gets the DAO details.
        if ( isInternalCaller() ||
            hasAnyOption( "download-portfolio-extsig", "download-portfolio-before-revision",
                    "download-portfolio-for-secsigner-webrun", "download-extsigned-docs" ) ||
            isEmptyDownloadFieldPresent ||
            isProtocolDownloadFieldPresent )
        {
            return getPortfolioDetailsView( portfolio, authUserId, appContext, connection, Boolean.TRUE );
        }
        else
        {
            if ( isSigners )
            {
                return getPortfolioSummary( portfolio, appContext, connection );
            }

            return SecPkiSessionRegistry
                    .getInstance()
                    .getPortfolioService()
                    .getPortfolioDetails( portfolioId, authUserId );
        }
    }

    final Map<String, Object> getPortfolioSummary( final WorkflPortfolio portfolio, final AppContext appContext, final Connection connection )
            throws SQLException, StatusException, ErrorCodeException
    {
        // LinkedHashMap keeps the order of the portfolio fields, and the signer CSV is appended
        // last.
        Map<String, Object> result = new LinkedHashMap<>( portfolio.getPortfolioInfoMap() );

        Long portfolioId = portfolio.getId();

        if ( portfolioId == null )
        {
            throw new ErrorCodeException(
                    "The portfolioID is null. Please provide a valid portfolioID",
                    400
            );
        }

        if ( hasAnyOption( "download-signers-all", "download-signers-open", "download-signers-finished" ) )
        {
            final List<WflPfStepSigner> signers = getDownloadableSigners( appContext, connection, portfolioId );

            result.put(
                    "download-signer", exportSignersCsv( portfolio, signers )
            );
        }
        return result;
    }

    /**
     * Fails with 500 when the portfolio has no step signers, even when a filtered list is asked
     * for. The finished option takes precedence over open. With neither option, all signers are
     * returned.
     */
    final List<WflPfStepSigner> getDownloadableSigners( AppContext appContext, Connection connection, Long portfolioId ) throws StatusException, SQLException, ErrorCodeException
    {
        List<WflPfStepSigner> signers = getStepSigners( appContext, connection, portfolioId );

        if ( CollectionUtils.isNullOrEmpty( signers ) )
        {
            throw new ErrorCodeException(
                    "No Step Signers are assigned to the portfolio",
                    500
            );
        }

        if ( isOptionEnabled( "download-signers-finished" ) )
        {
            return getFinishedSigners( portfolioId, appContext, connection );
        }
        else if ( isOptionEnabled( "download-signers-open" ) )
        {
            return getOpenSigners( portfolioId, appContext, connection );
        }

        return signers;
    }

    final List<WflPfStepSigner> getOpenSigners( final Long portfoloId, final AppContext appContext, final Connection connection ) throws SQLException, StatusException
    {
        final WflPfStepSignerDao2 signersDao =
                new WflPfStepSignerDao2( appContext, SecAppServerThread.create() );

        final List<WflPfStepSigner> signers =
                signersDao.findNonExternalByStep( portfoloId, connection );

        return signers;
    }

    final List<WflPfStepSigner> getFinishedSigners( final Long portfolioId, final AppContext appContext, final Connection connection ) throws SQLException, StatusException
    {
        final WflPfStepSignerDao2 signersDao =
                new WflPfStepSignerDao2( appContext, SecAppServerThread.create() );

        final List<WflPfStepSigner> signers =
                signersDao.findFlaggedByStep( portfolioId, connection );

        return signers;
    }


  @NotNull
  private static HttpResponse exportSignersCsv(WorkflPortfolio portfolio, List<WflPfStepSigner> stepSigners)
      throws ErrorCodeException {

    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    // An OutputStreamWriter without a charset encodes with the platform default.
    try (OutputStreamWriter writer = new OutputStreamWriter(bos)) {
      writer.write("SecSignId,Firstname,Lastname,E-Mail\n");
      for(WflPfStepSigner stepSigner : stepSigners) {
        // Signers flagged without a SecSignId get an empty first column.
        String secSignId = stepSigner.getWithoutSecSignId() ? "" : stepSigner.getSecSignId();
        // Values are written as they are, one line per signer after the header.
        writer.write(secSignId + ',' +
            stepSigner.getFirstName() + ',' +
            stepSigner.getLastName() + ',' +
            stepSigner.getEmailAddress() + '\n');
      }
      writer.flush();
    }
    catch (IOException e) {
      throw new ErrorCodeException("Cannot create CSV content from workflow portfolio step signer.", e);
    }

    // The writer is closed by this point, so bos holds all encoded characters. For a portfolio
    // named "Contract", the file name is "Contract - Exported Users.csv".
    byte[] resultContent = bos.toByteArray();
    return new HttpResponse(resultContent, portfolio.getName() + " - Exported Users.csv");
  }

  final List<WflPfStepSigner> getStepSigners(AppContext appCtx, Connection conn, Long workflowStepId)
      throws StatusException, SQLException {

    WflPfStepSignerDao2 signerDao = new WflPfStepSignerDao2(appCtx, getDaoContext());
    return signerDao.findByStep(workflowStepId, conn);
  }

  private final Long toFlagId(String param) {
    // If the first path segment equals param (ignoring case), the flag id is taken from segment 1,
    // otherwise from segment 0. For a path "x/5" and param "x", getFlagId(1) is used.
    if(getPathSegment(0).equalsIgnoreCase(param)) {
      return getFlagId(1);
    }
    return getFlagId(0);
  }

  private final void deletePortfolios(Long[] portfolioIds, boolean archive, AppContext appCtx, Connection conn)
      throws StatusException, SQLException, ErrorCodeException {

    String rolePath = "welroren.secsignid.rest.signatureportal.v1.SPPortfolio.deletePortfolio";
    checkPermission(rolePath, appCtx, conn);
    // The permission check runs before the null check. An empty array passes both and changes
    // nothing.
    if(portfolioIds == null) {
      throw new ErrorCodeException("Could not delete portfolios. Given ids are null.", 400);
    }

    WorkflowHistoryDao2 historyDao = new WorkflowHistoryDao2(appCtx, getDaoContext());
    PortfolioCleanupService cleanupService = new PortfolioCleanupService(appCtx, getDaoContext());
    // Portfolios are handled one at a time. If one fails, those before it have already been
    // changed on this connection.
    for(Long portfolioId : portfolioIds) {
      WorkflPortfolio portfolio = loadPortfolio(portfolioId, appCtx, conn);
      // Unfinished portfolios are first set to status 8. Without archive, that status change is
      // all that happens. With archive, a history entry is written before the portfolio's data is
      // cleaned up.
      if(!WorkflPfStatusDao.isFinished(portfolio.getStatus())) {
        recordStatusChange(portfolio, null, PortfolioEvent2.forStatus(portfolio, 8), appCtx, conn);
      }
      if(archive) {
        historyDao.insertFromPortfolio(portfolio, 41, conn);
        cleanupService.deletePortfolio(portfolio.getId(), conn);
      }
    }
  }

  private final void deleteWorkflowStep(Long portfolioId, Long workflowStepId, AppContext appCtx, Connection conn)
      throws StatusException, SQLException, ErrorCodeException {

    WorkflPortfolio portfolio = loadPortfolio(portfolioId, appCtx, conn);
    String rolePath = "welroren.secsignid.rest.signatureportal.v1.SPWorkflowStep.deleteWorkflowStepPortfolio";
    checkPortfolioAccess(portfolio, null, rolePath, false, true, appCtx, conn);

    WorkflPfStep workflowStepToDelete = loadWorkflowStep(workflowStepId, appCtx, conn);
    // Steps that have already been processed can never be deleted.
    if(SoapRequestUtils.isTrue(workflowStepToDelete.getProcessed())) {
      throw new ErrorCodeException("Cannot delete workflow steps that have been processed", 403);
    }

    WorkflPfStepDao2 wflPfStepDao = new WorkflPfStepDao2(appCtx, getDaoContext());
    // Deletion is refused only in sequential portfolios, and only when the step is current and
    // also the only pending step. Non-sequential portfolios allow it.
    boolean pendingStepSingleWorkflow = portfolio.getCurrentStepId().equals(workflowStepToDelete.getId());
    boolean results = wflPfStepDao.isOnlyPendingStep(workflowStepToDelete, conn);
    if(SoapRequestUtils.isTrue(portfolio.getSequential())) {
      if(pendingStepSingleWorkflow && results) {
        throw new ErrorCodeException("Cannot delete the only pending workflow step", 403);
      }
    }

    WflPfStepSigner stepSignerToDelete = loadStepSigner(portfolio, workflowStepToDelete, true, appCtx, conn);
    StepSignerLink stepAndStepSignerToDelete = new StepSignerLink();
    stepAndStepSignerToDelete.setPortfolio(portfolio);
    stepAndStepSignerToDelete.setOldStep(workflowStepToDelete);
    stepAndStepSignerToDelete.setSigner(stepSignerToDelete);
    stepAndStepSignerToDelete.setStep(workflowStepToDelete);
    List<StepSignerLink> stepAndStepSignerList = Collections.singletonList(stepAndStepSignerToDelete);
    deleteStepSigners(stepAndStepSignerList, appCtx, conn);
    PortfolioEvent2 portfolioEvent = PortfolioEvent2.forStatus(portfolio, 22);

    // the portfolio is re-read here, as deleting the step signers may have changed its current step
    if(SoapRequestUtils.isTrue(portfolio.getSequential())
        && portfolio.getCurrentStepId().equals(workflowStepToDelete.getId())) {
      PortfolioStepPair2 currPortfolioAndStep =
          PortfolioStepPair2.create(portfolio, workflowStepToDelete, getRequestData());
      moveToNextStep(currPortfolioAndStep, stepAndStepSignerToDelete, null, appCtx, conn);
    }
    else {
      recordEvent(portfolio, workflowStepToDelete, stepAndStepSignerToDelete, portfolioEvent, null);
    }
    try {
      wflPfStepDao.deleteStep(workflowStepId, conn);
    }
    catch (BoException | SQLException e) {
      throw new StatusException("Error while deleting WorkflPfStep for workflowStepId " + workflowStepId + " Reason: " + e.getLocalizedMessage(), e);
    }
  }

  private final Map<String, Object> getPortfolioVerificationResults(Long portfolioId, Long workflowStepId, AppContext appCtx, Connection conn)
      throws SQLException, ErrorCodeException, StatusException {

    // External signers are rejected with 403, and a missing logged-in user with 401, before the
    // portfolio is loaded.
    if(session instanceof PortalExternalSession2) {
      throw new ErrorCodeException("Cannot get portfolio process results for external signer.", 403);
    }
    final Long userIdId = getLoggedInUserId();
    if(userIdId == null) {
      throw new ErrorCodeException("Cannot get portfolio verification details. A user must be logged in.", 401);
    }
    WorkflPortfolio portfolio = loadPortfolio(portfolioId, appCtx, conn);
    String rolePath = "welroren.secsignid.rest.signatureportal.v1.SPPortfolio.getPortfolioVerificationResults";
    checkPortfolioAccess(portfolio, workflowStepId, rolePath, true, true, appCtx, conn);
    // The initiator and delegate ids are set on the loaded portfolio before it is mapped, so the
    // response reflects the requesting user.
    if(isPortfolioInitiator(portfolio, userIdId, appCtx, conn)) {
      portfolio.setInitiatorUserId(userIdId);
    }
    if(SecPkiSessionRegistry.getInstance().getPortfolioDelegationService().isDelegate(portfolio, userIdId)) {
      portfolio.setDelegateUserId(userIdId);
    }
    final Map<String, Object> response =
        SecPkiSessionRegistry.getInstance().getPortfolioMapper().toMap(portfolio, new LinkedHashMap<>());
    if(SoapRequestUtils.isNotTrue(portfolio.getPreset())) {
      SecPkiSessionRegistry.getInstance().getPortfolioMapper().addProcessDetails(portfolio, response);
    }

    Set<Long> returnOnlyCurrentSignerDocumentIds = null;
    WorkflowConf workflowConf = loadWorkflowConf(getOrganisationId(), appCtx, conn);
    // With a step id, the response may end early holding only the portfolio map. That happens if
    // the user is not a signer of the step, if all three show flags are off, or if signed
    // documents and history are off and the action type is neither 1 nor 19.
    if(workflowStepId != null) {
      WorkflPfStep workflowStep = loadWorkflowStep(workflowStepId, appCtx, conn);
      WflPfStepSigner stepSigner = findStepSigner(portfolio, workflowStep, userIdId, appCtx, conn);
      if(stepSigner == null) {
        Logger.logWarning("Cannot get portfolio verification details with ID '" + portfolio.getId()
            + "'. The user is not a signer of the workflow step with ID '" + workflowStepId
            + "' in workflow template with ID '" + portfolio.getWorkflowId() + "'.");
        return response;
      }
      if(SoapRequestUtils.isNotTrue(workflowConf.getShowProcessDetails())
          && SoapRequestUtils.isNotTrue(workflowConf.getShowSignedDocuments())
          && SoapRequestUtils.isNotTrue(workflowConf.getShowDocumentHistory())) {
        Logger.logWarning("Cannot get portfolio verification details with ID '" + portfolio.getId()
            + "'. The information is switched off in the workflow config for a workflow participant.");
        return response;
      }

      WflActionOptionRepository repository = new WflActionOptionRepository(appCtx, null);
      Long actionTypeId = repository.getActionTypeId(workflowStep.getActionOptionId(), conn);
      if (SoapRequestUtils.isNotTrue(workflowConf.getShowSignedDocuments())
          && SoapRequestUtils.isNotTrue(workflowConf.getShowDocumentHistory())&&
              actionTypeId.intValue() != 1 &&
              actionTypeId.intValue() != 19) {
        Logger.logWarning("Cannot get portfolio verification details with ID '" + portfolio.getId()
            + "'. The workflow action type is null in the workflow step with ID '" + workflowStepId
            + "' in workflow with ID '" + portfolio.getWorkflowId() + "'.");
        return response;
      }

      // This set limits the signed documents reported below to those of the current signer.
      returnOnlyCurrentSignerDocumentIds = PortfolioZipBuilder.getSignerDocumentIds(portfolio, stepSigner, appCtx, conn);
    }
    else {
      // The old status is only reported for the overall view without a step id.
      WorkflowHistoryDao2 historyDao2 = new WorkflowHistoryDao2(appCtx, getDaoContext());
      response.put("oldstatus", historyDao2.findPreviousStatusIds(portfolio.getId(), conn));
    }

    WorkflPfStepDao2 stepDao = new WorkflPfStepDao2(appCtx, getDaoContext());
    List<WorkflPfStep> workflPfStepList = stepDao.findProcessedSteps(portfolio.getId(), conn);
    Map<String, Object> info = new LinkedHashMap<>();
    // "steps" is always present, possibly empty. Its keys are step ids as strings.
    response.put("steps", info);
    if(!workflPfStepList.isEmpty()) {
      PortfolioUploadDocDao docUplDao = new PortfolioUploadDocDao(appCtx, getDaoContext());
      WorkflowHistoryDao2 historyDao = new WorkflowHistoryDao2(appCtx, getDaoContext());

      for(WorkflPfStep workflPfStep : workflPfStepList) {
        Logger.logVerbose(
            "Get information for portfolio with ID '" + portfolio.getId() + "' " + "about " + "processed workflow step with"
            + " " + "ID '" + workflPfStep.getId() + "' for workflow with ID '" +
            workflPfStep.getWorkflowId() + "'.");
        Map<String, Object> stepInfo = getStepInfo(workflPfStep, portfolio, appCtx, conn);
        List<Document2> uploadDocs = docUplDao.findDocumentDetails(portfolio.getId(), workflPfStep.getId(), conn);
        if(CollectionUtils.isNotEmpty(uploadDocs)) {
          List<Map<String, Object>> uploadedDocuments = new ArrayList<>(uploadDocs.size());
          for(Document2 doc : uploadDocs) {
            Map<String, Object> uploadedDoc = new HashMap<>();
            uploadedDoc.put("name", doc.getName());
            uploadedDoc.put("required", doc.isRequired());
            uploadedDocuments.add(uploadedDoc);
          }
          stepInfo.put("uploaddocuments", uploadedDocuments);
        }

        List<WorkflDocHistory> workflDocHistories =
            historyDao.findDocumentHistory(portfolio, workflPfStep, WorkflPfStatusDao.signedStatusIds, conn);
        if(CollectionUtils.isNotEmpty(workflDocHistories)) {
          // Only the first signed history entry of a step supplies the portfolio status and
          // message.
          WorkflDocHistory workflDocHistory = workflDocHistories.get(0);
          WorkflowHistory workflowHistory = historyDao.findByIdOrNull(workflDocHistory.getWorkflowHistoryId(), conn);
          if(workflowHistory != null) {
            stepInfo.put("portfoliostatus", workflowHistory.getStatus());
            stepInfo.put("portfoliostatusmsg", workflowHistory.getStatusMessage());
          }
          final List<WorkflDocHistory> filteredDocHistory = new ArrayList<>(workflDocHistories);
          if(workflowStepId != null) {
            // A null document id set means no signed documents are shown for this step.
            if(returnOnlyCurrentSignerDocumentIds == null) {
              filteredDocHistory.clear();
            }
            else {
              Iterator<WorkflDocHistory> iter = filteredDocHistory.iterator();
              while(iter.hasNext()) {
                WorkflDocHistory workflDocHistory2 = iter.next();
                Long documentId = workflDocHistory2.getDocumentId();
                if(!returnOnlyCurrentSignerDocumentIds.contains(documentId)) {
                  iter.remove();
                }
              }
            }
          }
          List<Map<String, Object>> respDataList =
              filteredDocHistory.stream().map(BusinessLogic::boToMap).collect(Collectors.toList());

          // Only return signed documents for the current workflow step
          if (portfolio.getStepGroup() != null) {
            // The filter compares the "documentid" value of each response map with these ids, so
            // both must have the same type for contains to match.
            List<Long> signedDocumentsIds =
                SecPkiSessionRegistry.getInstance().getSignedDocumentRegistry().findSignedDocumentIds(workflPfStep.getId());
            respDataList = respDataList.stream()
                .filter((Map<String, Object> doc) -> {
                  return signedDocumentsIds.contains(doc.get("documentid"));
                }).collect(Collectors.toList());
          }

          stepInfo.put("signeddocuments", respDataList);
        }
        else {
          // Steps without signed history still get a "signeddocuments" key, set to null.
          stepInfo.put("signeddocuments", null);
        }
        info.put(String.valueOf(workflPfStep.getId()), stepInfo);
      }
    }

    response.put("invalidationDetails",
        SecPkiSessionRegistry.getInstance().getPortfolioStatusDetails().getDetails(portfolio, getInvalidationStatus()));
    response.put("refuseDetails", SecPkiSessionRegistry.getInstance().getPortfolioStatusDetails().getRefuseDetails(portfolio));
    response.put("revokeDetails",
        SecPkiSessionRegistry.getInstance().getPortfolioStatusDetails().getDetails(portfolio, getRevokeStatus()));

    response.put("isUserAllowedToRevokeDocument", isUserAllowedToRevokeDocument(workflowConf, portfolio, appCtx, conn));

    return response;
  }

  protected Map<String, Object> createRemoteSignatureProcessForStep(WorkflPortfolio sharedFlowCtx,
      WorkflPfStep workflowStep, int signatureType, boolean useSig, Map<String, Object> remSigOptions,
      AppContext appCtx, Connection conn)
      throws StatusException, ErrorCodeException, SQLException {
    List<SignProcessDocument> processDocs = createRemoteSignatures(sharedFlowCtx, workflowStep, null, useSig, signatureType,
        remSigOptions, appCtx, conn);
    Map<String, Object> result = createRemoteSignatureProcess(processDocs, remSigOptions, appCtx, conn);
    // The encoded step id is added to the process result under "workflowstepid".
    return MapValues.putAndReturn(result, "workflowstepid", BusinessLogic.getIdValue(workflowStep));
  }

  protected Map<String, Object> createRemoteSignatureProcess(List<SignProcessDocument> signProcessDocs,
      Map<String, Object> remSigOptions, AppContext appCtx, Connection conn)
      throws StatusException, ErrorCodeException, SQLException {
    final Long organisationId = getOrganisationId();
    boolean isWebapp = session instanceof PortalExternalSession2;
    final IdProfile idProfile = getSigningProfile(appCtx, conn);
    try {
      RemoteSigProv provider = findRemoteSigProvider(remSigOptions, appCtx, conn);
      if(provider == null) {
        throw new ErrorCodeException("Could not find a remote signature provider.", 404);
      }

      RemSigProvAccnt accnt = null;
      Long providerAccountId = MapValues.getLong(remSigOptions, "remsigaccountid");
      if(providerAccountId != null) {
        RemSigProvAccntManager mngr = BusinessLogicRegistry.getInstance(RemSigProvAccntManager.class);
        accnt = mngr.getAccount(providerAccountId, organisationId, conn);
      }

      // The default account for the provider type is used when no account id is given, or when the
      // lookup for this organisation returns null.
      if(accnt == null) {
        accnt = SecPkiSessionRegistry.getInstance().getRemSigAccountCache()
            .getDefaultAccount(provider.getProviderType().intValue());
      }
      WorkflowConf workflowConf = loadWorkflowConf(getOrganisationId(), appCtx, conn);
      // Notifications are sent only for external sessions, and only when the workflow config
      // enables them.
      boolean sendNotification = isWebapp && SoapRequestUtils.isTrue(workflowConf.getNotifyExternalSigner());
      Map<String, Object> result = startRemoteSignatureProcess(appCtx, conn, provider.getId(), accnt, sendNotification,
          remSigOptions, signProcessDocs, idProfile);

      String processId = MapValues.getString(result, "sigprocessid");
      // The started process must be findable in the session, otherwise a not-found error is raised
      // even though the provider call returned.
      SignProcessBase sigProcess = DocumentUpdater.findSignProcess(session, processId);
      if(sigProcess == null) {
        throw notFound("Remote signature process", (Object) processId);
      }
      return result;
    }
    catch (SignMeException ah) {
      throw new ErrorCodeException(ah.getMessageFor(getLocale().getLanguage()), 400, ah);
    }
    catch (ParseException | IOException e) {
      // External sessions get no exception detail in the message.
      if(session instanceof PortalExternalSession2) {
        throw new ErrorCodeException("Could not create remote signature process", 400, e);
      }
      else {
        throw new ErrorCodeException("Could not create remote signature process: " + e.getMessage(), 400, e);
      }
    }
  }

  protected IdProfile getSigningProfile(AppContext appCtx, Connection conn) throws StatusException, ErrorCodeException {
    final Long organisationId = getOrganisationId();
    IdProfile idProfile;
    // External sessions build the signing profile from the external user. All other sessions load
    // it from the session's user properties.
    if(session instanceof PortalExternalSession2) {
      PortalExternalSession2 webappSession = (PortalExternalSession2) session;
      Logger.logInfo("Create remote signature process on documents for external signature creation by user with "
          + "email address '" + webappSession.getEmailAddress() + "' in org " +
          appCtx.getOrganisationName(organisationId, conn) + " (" + organisationId + ")");
      idProfile = IdProfileDao.fromExternalUser(webappSession.getExternalUser());
    }
    else {
      final Long userIdId = getLoggedInUserId();
      Logger.logInfo("Create remote signature process on documents for user with userIdId '" + userIdId + "' in org " +
          appCtx.getOrganisationName(organisationId, conn) + " (" + organisationId + ")");

      idProfile = loadIdProfile(session.getUserProperties(), true, appCtx, conn);
    }
    return idProfile;
  }

  protected List<SignProcessDocument> createRemoteSignatures(WorkflPortfolio portfolio, WorkflPfStep step,
      WorkflowCollection flow, boolean useSig, int signatureType, Map<String, Object> remSigOptions, AppContext appCtx,
      Connection conn) throws StatusException, ErrorCodeException, SQLException {
    WorkflDocumentDao2 docDao = new WorkflDocumentDao2(appCtx, getDaoContext());
    List<WorkflDocument> docs = docDao.listByPortfolio(portfolio.getId(), true, conn);

    // A portfolio without documents and a step with nothing to sign both fail with 500. The size
    // is logged before the second check, so a count of 0 is still logged.
    if(CollectionUtils.isNullOrEmpty(docs)) {
      throw new ErrorCodeException(
          "Cannot create remote signature process. Portfolio with ID '" + portfolio.getId()
              + "' does not contain any documents.", 500);
    }

    List<WorkflDocumentView> signDocuments =
        PortfolioZipBuilder.filterDocuments(docs, portfolio, step.getId(), true, true, appCtx, conn);
    Logger.logInfo("Create remote signatures for " + signDocuments.size() + " documents and total size of "
        + formatTotalSize(signDocuments) + ".");

    if(CollectionUtils.isNullOrEmpty(signDocuments)) {
      throw new ErrorCodeException("Could not process portfolio with ID '" + portfolio.getId()
          + "' in workflow step with ID '" + step.getId() + "' as no document shall be signed.", 500);
    }

    checkNotAlreadySigned(portfolio, step, signDocuments, signatureType, appCtx, conn);

    // One step context is shared by all documents of this call. Its document count equals the
    // number of documents to sign.
    final WorkflowStepContext stepContext = new WorkflowStepContext();
    stepContext.setPortfolio(portfolio);
    stepContext.setStep(step);
    stepContext.setDocumentCount(signDocuments.size());
    if(flow != null) {
      stepContext.setSessionId(flow.getSessionId());
    }
    WorkflowFormService formService = SecPkiSessionRegistry.getInstance().getWorkflowFormService();
    List<SignProcessDocument> signProcessDocs = new LinkedList<>();
    for(WorkflDocumentView doc : signDocuments) {
      Logger.logVerbose("Add document with ID '" + doc.getDocumentId() + "' in portfolio with ID '"
          + portfolio.getId() + "' to be signed.");
      byte[] docContent = doc.getDocumentContent();
      SignProcessDocument sigProcessDoc = new SignProcessDocument(docContent, doc.getDocumentName());
      sigProcessDoc.setPortfolioId(portfolio.getId());
      sigProcessDoc.setWorkflowStepId(step.getId());
      sigProcessDoc.setSignatureType(Integer.valueOf(signatureType));
      sigProcessDoc.setDocumentId(doc.getDocumentId());
      Map<String, Object> remSigOptionsCopy = new LinkedHashMap<>(getSignatureOptions(portfolio, step,
          doc.getDocumentId(), true, remSigOptions, appCtx, conn));
      sigProcessDoc.setOptions(remSigOptionsCopy);
      FormFieldDataItem[] fieldValues = null;
      // Form field values are only read for WorkflDocument instances while form fields are
      // enabled. In every other case they stay null.
      if(appCtx.getConfig().isFormsEnabled()) {
        if(doc instanceof WorkflDocument) {
          try {
            fieldValues = formService.getDocumentFieldValues((WorkflDocument) doc);
          }
          catch (StatusException | SQLException | DaoException e) {
            throw new ErrorCodeException("Error while getting document form field values Reason: "
                + e.getLocalizedMessage(), e);
          }
        }
      }
      else {
        // When form fields are disabled, the parameter itself is overwritten, so useSig stays
        // false for this document and every later one in the loop.
        useSig = false;
      }
      sigProcessDoc.setFormFieldValues(fieldValues);
      sigProcessDoc.setUseSig(Boolean.valueOf(useSig));
      sigProcessDoc.setStepContext(stepContext);
      signProcessDocs.add(sigProcessDoc);
    }
    // Unsigned documents are the portfolio documents that filterDocuments did not select.
    // List.contains uses equals, so a selected view must compare equal to its original
    // WorkflDocument to be left out here.
    List<WorkflDocument> documentsNotSigned =
        docs.stream().filter(doc -> !signDocuments.contains(doc)).collect(Collectors.toList());
    handleUnsignedDocuments(portfolio, appCtx, conn, documentsNotSigned);
    try {
      // The licence is checked against the logged-in user. An external signer is counted against
      // the portfolio creator instead.
      Long validationContext = getLoggedInUserId();
      if(session instanceof PortalExternalSession2) {
        validationContext = portfolio.getCreatorUserId();
      }
      // This check runs only after every process document is built and unsigned documents are
      // handled. The count passed is one per document, so 3 selected documents check for 3
      // signatures.
      LicenceCounters.getInstance().countSignatureCreationDb(signatureType, signProcessDocs.size(), validationContext,
          getLicenceOrganisationId(), conn);
    }
    catch (ContingentException aph) {
      throw new ErrorCodeException(buildLicenceMessage(aph.getCode(), aph.getReplacements()), 400, aph);
    }
    catch(LicenceCounterException apj) {
      throw new ErrorCodeException("Licence is exhausted for this remote signature type. Please contact the support to increase your licence limits", 400, apj);
    }
    return signProcessDocs;
  }

  private final void checkNotAlreadySigned(WorkflPortfolio portfolio, WorkflPfStep currStep,
      List<? extends WorkflDocumentView> docs, int signatureType, AppContext appCtx, Connection conn) throws StatusException, SQLException,
      ErrorCodeException {
    // The double-sign check runs only when it is enabled for this organisation and signature type.
    if(!SecPkiSessionRegistry.getInstance().getSignatureCheckSettings()
        .isDoubleSignCheckEnabled(getOrganisationId(), signatureType)) {
      return;
    }
    // Preset portfolios are checked by reading SecSignSP- entries from the PDF Info dictionaries
    // of each xref section. Non-PDF content is skipped. Other portfolios use countAlreadySigned,
    // and any count above zero rejects the whole request.
    if(SoapRequestUtils.isTrue(portfolio.getPreset())) {
      final Long userIdId = getLoggedInUserId();
      for(WorkflDocumentView doc : docs) {
        byte[] pdf = doc.getDocumentContent();
        if(StringUtils.isPdf(pdf)) {
          try {
            PdfDocument2 pdfDoc = new PdfDocument2(pdf);
            // A PDF with neither signatures nor incremental updates cannot hold an earlier
            // signature process entry, so its trailer is not inspected.
            if(pdfDoc.countSignatures() <= 0 && pdfDoc.countIncrementalUpdates() <= 0) {
              continue;
            }
            boolean xrefFound = false;
            for(PdfXrefSection xref : pdfDoc.getObjectTable()) {
              PdfDictionary trailer = (PdfDictionary) xref.getTrailer().get("Root");
              if(trailer != null) {
                PdfDictionary infoDic = (PdfDictionary) trailer.get("Info");
                if(infoDic != null) {
                  Set<String> keys = infoDic.keySet();
                  for(String key : keys) {
                    // Keys starting with "SecSignSP-TAN-" also start with "SecSignSP-", so they
                    // must be excluded explicitly. Only other SecSignSP- keys count as earlier
                    // signature process entries.
                    boolean isSigProcKey = key.startsWith("SecSignSP-");
                    boolean isSigProcFakeKey = key.startsWith("SecSignSP-TAN-");
                    if(isSigProcKey && !isSigProcFakeKey) {
                      xrefFound = true;
                      PdfValue sigProcVal = (PdfValue) infoDic.getEntry(key);
                      String content = sigProcVal.textValue();
                      JsonObject o = JsonParser.parse(content);
                      JsonValueNode signerVal = o.getValueNode("signer");
                      JsonValueNode actionTypeIdVal = o.getValueNode("wflactiontype");
                      int[] intendedActionType = WorkflowActionTypeDao.getGroupIds(signatureType);
                      int[] prevActionType = null;
                      if(actionTypeIdVal != null) {
                        prevActionType = WorkflowActionTypeDao.getGroupIds(actionTypeIdVal.getNumber().intValue());
                      }
                      // If the earlier entry has no wflactiontype, the action types count as
                      // equal. The signer id alone then decides whether the document counts as
                      // already signed.
                      boolean sameActionType = true;
                      if(prevActionType != null) {
                        sameActionType = Arrays.equals(prevActionType, intendedActionType);
                      }
                      boolean sameSigner = SoapRequestUtils.isEqual((Object) signerVal.getNumber(),
                          (Object) userIdId);
                      if(sameActionType && sameSigner) {
                        throw new ErrorCodeException("Could not process portfolio with ID " + "'"
                            + portfolio.getId() + "' in workflow step with ID '" + currStep.getId() + "'"
                            + " as the document '" + doc.getDocumentName() + "' is already signed by this user.",
                            500);
                      }
                    }
                  }
                }
              }
            }
            if(!xrefFound) {
              pdfDoc.countSignatures();
            }
          }
          catch (ParseException | PdfException | AuthException2 e) {
            throw internalError("Cannot parse document " + doc.getDocumentName(), e);
          }
        }
      }
    }
    else {
      long cantProcessDocumentsSize =
          countAlreadySigned(portfolio, currStep, docs, WorkflowActionTypeDao.getGroupIds(signatureType), appCtx, conn);
      if(cantProcessDocumentsSize > 0) {
        throw new ErrorCodeException("Could not process portfolio with ID '" + portfolio.getId() + "' in " + "workflow"
            + " step with ID '" + currStep.getId() + "' as " + cantProcessDocumentsSize + " document(s) are already"
            + " " + "signed by this user.", 500);
      }
    }
  }

  private final Map<String, Object> getSignatureProcessStatus(String sigProcessId, AppContext appCtx, Connection conn)
      throws SQLException, ErrorCodeException, StatusException {

    SignProcessBase sigProcess = DocumentUpdater.findSignProcess(session, sigProcessId);
    // Only remote signing processes are accepted, and anything else fails with 400. A null lookup
    // result also fails the instanceof test.
    if(!(sigProcess instanceof SigningProcess)) {
      throw badRequest(
          "Cannot check remote signature process. The signature process is not of type remote " + "signature process.");
    }
    Map<String, Object> result = new LinkedHashMap<>();
    result.put("portfoliodid", sigProcess.getPortfolioId());
    result.put("workflowstepid", sigProcess.getWorkflowStepId());

    final Long organisationId = getLicenceOrganisationId();
    SigningProcess signingProcess = (SigningProcess) sigProcess;
    List<WorkflowStepContext> stepContextList = signingProcess.getSignatureDocs();
    if(sigProcess.isFailed() || sigProcess.isCanceled()) {
      result.put("error", sigProcess.getError());
      result.put("canceled", Boolean.valueOf(sigProcess.isCanceled()));
      // Only the first step context decides whether the redirect goes back to the preset editor
      // for its portfolio.
      if(CollectionUtils.isNotEmpty(stepContextList)
          && SoapRequestUtils.isTrue(stepContextList.get(0).getPortfolio().getPreset())) {
        String redirectUrl = "/rest/signatureportal/v1/ui/SignatureWorkflowPresetEditor/"
            + stepContextList.get(0).getPortfolio().getPresetId()
            + "?pid=" + BusinessLogic.getIdValue(stepContextList.get(0).getPortfolio());
        result.put("sendredirect", redirectUrl);
      }
      else {
        result.put("sendredirect", getErrorRedirect(signingProcess));
      }
      // A failed or cancelled process returns here unless retries are allowed. With retries
      // allowed it falls through and the remote process is checked again.
      if(!(signingProcess.isRetryAllowed())) {
        return result;
      }
    }

    // A process that already succeeded returns before licence counting and step completion, so a
    // repeated status poll does not count signatures twice.
    if(sigProcess.isSuccessful()) {
      result.put("success", Boolean.TRUE);
      result.put("sendredirect", getSuccessRedirect(signingProcess));
      return result;
    }

    // Test flags force a failed or cancelled result before the remote check runs.
    if(isTestFlagSet("FailSigProcess")) {
      signingProcess.setResult(ProcessResult.NOK_ERROR);
    }
    else if(isTestFlagSet("CancelSigProcess")) {
      signingProcess.setResult(ProcessResult.CANCELLED);
    }

    try {
      Map<String, Object> resultTemp = checkRemoteSignatureProcess(sigProcessId, appCtx, conn);
      result.putAll(resultTemp);
    }
    catch (SignMeException ah) {
      throw new ErrorCodeException(ah.getMessageFor(getLocale().getLanguage()), 400, ah);
    }
    catch (ParseException e) {
      throw new ErrorCodeException("Could not check signature process: " + e.getMessage(), 400, e);
    }

    boolean signaturesMade = isSignatureComplete(MapValues.getString(result, "signaturestate"));
    if(signaturesMade) {
      try {
        Long userId = getLoggedInUserId();
        // Signatures are counted per step context, using its document count. For an external
        // session, userId is replaced by the portfolio creator and the external email is passed.
        // The replaced userId stays for all later contexts.
        for(WorkflowStepContext ctx : stepContextList) {
          int actionTypeId = ctx.fetchActionTypeId(conn);
          int numSignatures = ctx.getDocumentCount();
          String email = null;
          if(session instanceof PortalExternalSession2) {
            userId = ctx.getPortfolio().getCreatorUserId();
            email = ((PortalExternalSession2) session).getEmailAddress();
          }
          LicenceCounters.getInstance().countSignatureCreation(actionTypeId, numSignatures, userId, organisationId, email);
        }
      }
      catch (ContingentException aph) {
        throw new ErrorCodeException(buildLicenceMessage(aph.getCode(), aph.getReplacements()), 400, aph);
      }
      catch(LicenceCounterException apj) {
        throw new ErrorCodeException("Licence is exhausted for this remote signature type. Please contact the support to increase your licence limits", 400, apj);
      }

      // Order matters: the remote process is finished first, then each step is completed, then the
      // process is marked finished. On any failure the message is stored on the process before the
      // exception propagates.
      try {
        finishRemoteSignatureProcess(sigProcessId, appCtx, conn);
        for(WorkflowStepContext ctx : stepContextList) {
          PortfolioStepPair2 currPortfolioAndStep =
              PortfolioStepPair2.create(ctx.getPortfolio(), ctx.getStep(),
                  result);
          completeStep(currPortfolioAndStep, (Integer) null, appCtx, conn);
        }
        result.put("success", Boolean.TRUE);
        result.put("sendredirect", getSuccessRedirect(signingProcess));
        sigProcess.markFinished();
      }
      catch (ErrorCodeException aqm) {
        sigProcess.setErrorMessage(aqm.getMessage());
        throw aqm;
      }
      catch (Exception e) {
        sigProcess.setErrorMessage(e.getMessage());
        throw internalError("Could not move portfolio to next step", e);
      }
    }
    else {
      result.put("sendredirect", getErrorRedirect(signingProcess));
    }
    return result;
  }

  private final String getSuccessRedirect(SignProcessBase process) throws ErrorCodeException {
    // External sessions are sent to the public page with "Done". Otherwise the process return URL
    // gets "success" appended, or the portfolio status page is built when there is no return URL.
    if(session instanceof PortalExternalSession2) {
      return PublicSignaturePage.buildUrl(session.getBaseUrl(),
          ((PortalExternalSession2) session).getAccessCode(), "Done");
    }
    else {
      WorkflPortfolio portfolio = getPortfolioDao().findPortfolio(process.getPortfolioId());
      String status = process.getReturnUrl();
      if(status != null) {
        return SignatureStatusPage.appendStatus(status, "success");
      }
      else {
        return SignatureStatusPage.statusUrl(portfolio, process.getWorkflowStepId(), "success");
      }
    }
  }

  private final String getErrorRedirect(SignProcessBase process) throws ErrorCodeException {
    // External sessions go back to the signature editor by access code. Otherwise the collection
    // page is built from the return URL, or the portfolio editor page when there is none.
    if(session instanceof PortalExternalSession2) {
      return SignatureEditorPage.buildUrl(session.getBaseUrl(),
          ((PortalExternalSession2) session).getAccessCode(), "errorRemSig");
    }
    else {
      WorkflPortfolio portfolio = getPortfolioDao().findPortfolio(process.getPortfolioId());
      String status = process.getReturnUrl();
      if(status != null) {
        return SignatureCollectionPage.buildEditorUrl(status, portfolio,
            process.getWorkflowStepId(), "errorRemSig");
      }
      else {
        return SignatureEditorPage.editorUrlWithSubject(portfolio, process.getWorkflowStepId(), "errorRemSig");
      }
    }
  }

  /*
   * Signing actions on workflow portfolios. Both signing methods report progress, the current
   * document name and cancellation through the inherited progress, progressMax, statusMessage and
   * cancelled fields, which they update per document.
   */


    /**
     * Creates local signatures, or timestamps only, on the documents of a portfolio that the given
     * step selects. The flow is: validate, count licences, start a sign process, resolve the
     * signer, build one DocumentSig per document, sign or timestamp, attach and merge the results,
     * then write one history entry per document. Any failure throws, so the response is returned
     * only in the SIGNED state.
     */
    protected Map<String, Object> createSignatureProcess(final WorkflPortfolio portfolio, final WorkflPfStep step,
            final int actionType, Long signerId, final boolean requestTimestamp, final boolean timestampOnly,
            boolean verifyAfter, final Map<String, Object> params, final AppContext appContext,
            final Connection conn) throws StatusException, ErrorCodeException, SQLException, SignException {
        // External portal sessions are rejected with 491 before any document is read or any
        // licence is counted.
        if (session != null && session instanceof PortalExternalSession2) {
            throw new ErrorCodeException(
                    "Cannot create a local signature process in an external signature portal session.", 491);
        }
        Objects.requireNonNull(portfolio, "Cannot create local signatures on portfolio. Portfolio is null.");
        Objects.requireNonNull(step, "Cannot create local signatures on portfolio. Portfolio workflow step is null.");
        final Long userIdId = getSessionUserId();
        Logger.logInfo("Creating a " + (timestampOnly ? "timestamping" : "local signature") + " process on documents in portfolio with ID '" + portfolio.getId() + "' for userIdId '" + userIdId + "'");
        final WorkflDocumentDao2 reader = new WorkflDocumentDao2(appContext, this.getDatabaseAccess());
        // Keeps the full, unfiltered list; at the end, the documents that are not in the filtered
        // list are passed on to fillDocumentForms.
        final List documentViews = reader.listByPortfolio(portfolio.getId(), true, true, conn);
        if (documentViews.isEmpty()) {
            throw new ErrorCodeException(
                    "Cannot create a " + (timestampOnly ? "timestamping" : "local signature") + " process. Portfolio with ID '" + portfolio.getId() + "' does not contain any documents.",
                    500);
        }
        final List<WorkflDocumentView> workflDocumentViews = PortfolioZipBuilder.filterDocuments(documentViews, portfolio, step.getId(), true, true, appContext, conn);
        Logger.logInfo("Creating a " + (timestampOnly ? "timestamping" : "local signature") + " process for " + workflDocumentViews.size() + " documents having a total size of " + this.totalSize(workflDocumentViews) + ".");
        if (CollectionUtils.isNullOrEmpty((Collection) workflDocumentViews)) {
            throw new ErrorCodeException(
                    "Could not process portfolio with ID '" + portfolio.getId() + "' in workflow step with ID '" + step.getId() + "' as no document shall be " + (timestampOnly ? "timestamped" : "signed") + ".",
                    500);
        }
        this.prepareSignatureDocuments(portfolio, step, workflDocumentViews, actionType, appContext, conn);
        final WorkflowStepContext context = new WorkflowStepContext();
        context.setPortfolio(portfolio);
        context.setStep(step);
        final WorkflowFormService formService = SecPkiSessionRegistry.getInstance().getWorkflowFormService();
        final LinkedList<SignProcessDocument> signProcessDocuments = new LinkedList<SignProcessDocument>();
        // The SignProcessDocument setters carry workflow data under their own names: setMimeType
        // holds the document name, setProcessId the document ID, setStartIndex the portfolio ID,
        // setEndIndex the step ID and setRetryCount the action type. The signing loop below reads
        // getMimeType and getProcessId back with these meanings.
        for(WorkflDocumentView workflDocumentView : workflDocumentViews){
            Logger.logVerbose("Add document with ID '" + workflDocumentView.getDocumentId() + "' in portfolio with ID '" + portfolio.getId() + "' to be " + (timestampOnly ? "timestamped." : "signed."));
            final byte[] data = workflDocumentView.getDocumentContent();
            FormFieldDataItem[] fieldValues = null;
            if (appContext.getGeneralOptions().isDocFormFieldsEnabled()) {
                if (workflDocumentView instanceof WorkflDocument) {
                    final WorkflDocument document = (WorkflDocument)workflDocumentView;
                    try {
                        fieldValues = formService.getDocumentFieldValues(document);
                    }
                    catch (StatusException | SQLException | DaoException ex) {
                        throw new ErrorCodeException("Error while getting document form field values. Reason: " + ex.getLocalizedMessage(), ex);
                    }
                }
            }
            else {
                // verifyAfter is a parameter and is overwritten here. The form field option is
                // read from the same appContext on every pass, so when it is off, verifyAfter is
                // false for every document.
                verifyAfter = false;
            }
            final SignProcessDocument doc = new SignProcessDocument();
            doc.setImage(data);
            doc.setMimeType(workflDocumentView.getDocumentName());
            doc.setProcessId(workflDocumentView.getDocumentId());
            doc.setStartIndex(portfolio.getId());
            doc.setEndIndex(step.getId());
            doc.setRetryCount(Integer.valueOf(actionType));
            doc.setFields(fieldValues);
            doc.setVerified(Boolean.valueOf(verifyAfter));
            doc.setDocument(context);
            signProcessDocuments.add(doc);
        }
        // Timestamp-only runs consume no signature licence. The count covers all documents at once
        // and happens before the sign process is started.
        if (!timestampOnly) {
            try {
                LicenceCounters.getInstance().countSignatureCreationDb(actionType, signProcessDocuments.size(),
                        this.getSessionUserId(), this.getEffectiveOrgId(), conn);
            } catch (ContingentException ex2) {
                throw new ErrorCodeException(this.buildLicenceMessage(ex2.getCode(), ex2.getReplacements()), 400, ex2);
            } catch (LicenceCounterException ex3) {
                throw new ErrorCodeException("Licence is exhausted for a local signature type. Please contact the support to increase your licence limits", 400, ex3);
            }

        }
        final SignProcessBase signatureProcess = new SignProcessBase(getSessionOrgId());
        signatureProcess.setProcessId(userIdId);
        signatureProcess.setDocuments(signProcessDocuments);
        signatureProcess.setMaxSteps(MapValues.getInteger(params, "chosenactiontype"));
        final String processId = this.getSignProcessService().startSignProcess(signatureProcess, this.getSessionOrgId());
        final Map<String, Object> jsonResponse = new HashMap<String, Object>();
        jsonResponse.put("sigprocessid", processId);
        // The state starts as NONE and becomes SIGNED only after every step below has succeeded.
        jsonResponse.put("signaturestate", "NONE");
        jsonResponse.put("workflowstepid", step.getId());
        Logger.logInfo("Processing a " + (timestampOnly ? "timestamping" : "local signature") + " process for signature process ID " + processId + ".");
        final SignatureService signatureService = new SignatureService(appContext, this.getDatabaseAccess());
        final int signatureType = WorkflowActionTypeDao.getGroup(actionType);
        if (WorkflowActionTypeDao.isQualifiedLocal(actionType)) {
            // The first sign unit that is ready to sign and whose certificate has QC statements,
            // is SSCD compliant and has no QC limit is used. It replaces any signerId passed in.
            // If none matches, the request fails with 400.
            final SignUnit2[] signUnits = appContext.getSignUnits().getAll();
            Long suId = null;
            if (signUnits != null) {
                SignUnit2[] array;
                for (int length = (array = signUnits).length, i = 0; i < length; ++i) {
                    final SignUnit2 unit = array[i];
                    final X509CertImpl cert = unit.getSigningCert();
                    if (unit.isReadyToSign() && cert.hasQcStatements() && cert.isSscdCompliant() && !unit.getSigningCert().hasQcLimit()) {
                            suId = unit.getSignUnitId();
                            break;
                    }
                }
            }
            if (suId == null) { //NOSONAR
                throw new ErrorCodeException("No smartcard with qualified certificate available but requested. Cannot sign documents in portfolio with ID '" + portfolio.getId() + "' in the workflow step with ID '" + step.getId() + "'", 400);
            }
            signerId = suId;
        }
        else if (WorkflowActionTypeDao.isAdvancedLocal(actionType)) {
            // For advanced local signing, the check is only that at least one local soft key
            // exists; signerId is left unchanged. If there are none, the request fails with 412.
            Collection keys = (Collection) SecPkiSessionRegistry.getInstance().getSoftKeyService().getLocalSoftKeys(userIdId, getSessionOrgId());
            if (CollectionUtils.isNullOrEmpty(keys)) {
                throw new ErrorCodeException("Cannot sign the portfolio. Workflow action type is '" + actionType + "' but no local softkey for user with ID '" + userIdId + "' set up.", 412);
            }
        }
        this.progress = 0L;
        // Progress reaches n from one step per document in the signing loop, then two later steps
        // add (n + 1) / 4 each. With n = 3 that gives 3 + 1 + 1 = 5, which equals progressMax = 3
        // + 2. Integer division can leave progress short, for example n = 5 gives 7 of 8.
        this.progressMax = signProcessDocuments.size() + (signProcessDocuments.size() + 1) / 2;
        // This fills the argument position where createSimpleSignatures passes useDeviceInfo;
        // local signing always passes false here.
        final boolean qrCode = false;
        final Date signDate = new Date();
        final SigAnnotation annotation = this.loadAnnotation(signatureType, appContext, conn);
        // Annotation type 6 is loaded for QR code items in both signing methods.
        final SigAnnotation qrAnnotation = this.loadAnnotation(6, appContext, conn);
        final IdProfile signerIdProfile = this.loadIdProfile(session.getIdentifier(), true, appContext, conn);
        final LinkedList<DocumentSig> documentSigs = new LinkedList<DocumentSig>();
        for(SignProcessDocument signProcessDocument : signProcessDocuments){
            final byte[] signDocData = signProcessDocument.getImage();
            final Long signDocId = signProcessDocument.getProcessId();
            // The code stays 0 when neither check matches. isPdf is tested first, so a document
            // that passes it gets 3 even if it would also pass the protected check.
            int mimeType = 0;
            if (StringUtils.isPdf(signDocData)) {
                mimeType = 3;
            }
            else if (StringUtils.isProtectedPdf(signDocData, null)) {
                mimeType = 4;
            }
            this.statusText = signProcessDocument.getMimeType();
            // Progress is advanced before the cancel check, and the flag is read once per
            // document, so a cancellation takes effect at the next document.
            final long progress = this.progress + 1L;
            this.progress = progress;
            if (this.cancelled) {
                throw new ErrorCodeException("The local signature creation of " + this.progressMax + " document was canceled.", 422);
            }
            try {
                List<DocumentInfo> pdfSigs = null;
                if (!timestampOnly) {
                    // Only signatures get visible signature items. A timestamp-only document is
                    // passed on with null items.
                    final List<DocumentInfo> unbuiltItems = this.loadSignatureItems(portfolio, step, signDocId, true, params, appContext, conn);
                    if (unbuiltItems != null) {
                        final List<DocumentInfo> builtItems = new ArrayList<DocumentInfo>(unbuiltItems.size());
                        for (final DocumentInfo unbuiltItem : unbuiltItems) {
                            final DocumentInfo builtItem = this
                                    .buildSignatureItem(unbuiltItem, annotation, qrAnnotation, signerIdProfile,
                                            qrCode, params, portfolio.getId(), appContext, conn);
                            // addQrCodeItem receives builtItems before builtItem is appended, so
                            // anything it adds comes before the item itself.
                            if (unbuiltItem.isQrCode()) {
                                this.addQrCodeItem(builtItem, builtItems, portfolio, step, appContext, conn);
                            }
                            // false marks the item as recorded by a local signature; the simple
                            // path passes true.
                            this.recordSignatureItem(portfolio, step, userIdId, signDate, builtItem, false, appContext, conn);
                            builtItems.add(builtItem);
                        }
                        pdfSigs = builtItems;
                    }
                }
                final DocumentSig docSig = this.createDocumentSig(signDocData, signProcessDocument.getMimeType(), mimeType, signDocId, (DocumentInfo[])CollectionUtils.toArray((List)pdfSigs), signProcessDocument.getFields(), SoapRequestUtils.isExactlyTrue(signProcessDocument.getVerified()), appContext);
                documentSigs.add(docSig);
            }
            catch (Exception ex4) {
                throw this.createProcessException("Could not prepare document sig instance to sign document in portfolio with ID '" + portfolio.getId() + "'", ex4);
            }
        }
        DocumentSig[] resultDocSigs;
        // Each prepared document is timestamped on its own, and the result is written back into
        // the same DocumentSig objects that become the result.
        if (timestampOnly) {
            this.statusText = "Timestamping...";
            for(DocumentSig docSig : documentSigs) {
                PdfDocument2 preparedDoc;
                try {
                    preparedDoc = new PdfDocument2(docSig.getDocument());
                }
                catch (Exception ex5) {
                    throw new ErrorCodeException("Could not parse the PDF document to be timestamped: " + ex5.getMessage(), 400, ex5);
                }
                byte[] preparedData;
                try {
                    preparedData = preparedDoc.prepareForTimestamp(8000, null, null, null, (FormFieldDataItem[]) (Object) docSig.getPdfFormFields(), SoapRequestUtils.isExactlyTrue(docSig.getPdfFormFieldsReadOnly()));
                }
                catch (OutOfMemoryError ex6) {
                    final String message = "Cannot prepare the PDF document for timestamp insertion due to insufficent memory: " + ex6.getMessage();
                    throw new ErrorCodeException(message, 400, ex6);
                }
                catch (Exception ex7) {
                    final String message = "Cannot prepare the PDF document for timestamp insertion: " + ex7.getMessage();
                    throw new ErrorCodeException(message, 400, ex7);
                }
                TimeStampToken timestampToken;
                try {
                    timestampToken = signatureService.requestTimestamp(preparedData, (byte[])null);
                }
                catch (Exception ex8) {
                    throw new ErrorCodeException("Could not request a signature timestamp: " + ex8.getMessage(), 400, ex8);
                }
                try {
                    preparedDoc.insertTimestamp(timestampToken.getEncoded());
                    docSig.setSignature(preparedDoc.toByteArray());
                }
                catch (Exception ex9) {
                    throw new ErrorCodeException("Could not insert the signature timestamp just received into the document: " + ex9.getMessage(), 400, ex9);
                }
            }
            resultDocSigs = documentSigs.toArray(new DocumentSig[0]);
        }
        else {
            final SignRequest signRequest = new SignRequest();
            signRequest.setDeferred(false);
            // A sign unit ID takes precedence over a user ID. Action type 5 sends neither and
            // turns on auto-sign instead. userIdId is narrowed with intValue, so only its low 32
            // bits are sent.
            if (signerId != null) {
                signRequest.setSignUnitId(signerId);
            }
            else if (actionType != 5) {
                signRequest.setUserId(Integer.valueOf(userIdId.intValue()));
            }
            signRequest.setDocumentSigs(documentSigs.toArray(new DocumentSig[0]));
            if (actionType == 5) {
                signRequest.setAutoSign(Boolean.TRUE);
            }
            if (requestTimestamp) {
                Logger.logInfo("Will request a timestamp after signature.");
            }
            signRequest.setRequestTimestamp(requestTimestamp);
            signRequest.setSigningUserId(this.getSessionUserId());
            this.statusText = "Signing...";
            final ExtendedResponse response = signatureService.requestSignature(signRequest, this.getSessionOrgId(), conn);
            Logger.logInfo("Signature creation result: SecPKIStatus=" + response.getStatusCode());
            // The response is checked before its DocumentSigs are attached, so a failed signing
            // result never reaches attachSignatures.
            this.checkSigningResult(response);
            resultDocSigs = response.getDocumentSigs();
        }
        this.statusText = "Verifying...";
        final long progress2 = this.progress;
        this.progress = progress2 + (signProcessDocuments.size() + 1) / 4;
        // Attaching has to happen before the sign process documents are merged, and the merge
        // before the process org ID is updated.
        this.attachSignatures(signatureProcess, resultDocSigs, appContext, conn);
        this.statusText = "Saving Signatures...";
        final long progress3 = this.progress;
        this.progress = progress3 + (signProcessDocuments.size() + 1) / 4;
        mergeSignatureProcessDocuments(processId, appContext, conn);
        // Sessions without an org fall back to the portfolio's org. That ID is used for the
        // process and for the history entries.
        Long finalOrgId = getSessionOrgId();
        if (finalOrgId == null) {
            finalOrgId = portfolio.getOrgId();
        }
        this.getSignProcessService().updateProcessOrgId(processId, finalOrgId);
        final RemoteSigHstryService historyService = new RemoteSigHstryService(appContext, this.getDatabaseAccess());
        final List<RemoteSigHstry> entries = new ArrayList<RemoteSigHstry>();
        if (!CollectionUtils.isNullOrEmpty((Collection)documentSigs)) {
            final InetAddress clientAddress = this.getClientAddress();
            final String ipAddr = (clientAddress == null) ? null : clientAddress.getHostAddress();
            final String userAgent = this.getRequest().getUserAgent();
            // The template is cloned once per filtered document, so history records one entry per
            // document, not per signature item, all with signature type 6 and no process ID.
            final RemoteSigHstry historyItemTemplate = historyService.createHistoryTemplate(userIdId, conn);
            historyItemTemplate.setOrgId(finalOrgId);
            historyItemTemplate.setPortfolioLabel(String.valueOf(portfolio.getId()));
            historyItemTemplate.setSignatureType(Long.valueOf(6L));
            historyItemTemplate.setSignatureProcessId(null);
            historyItemTemplate.setTimestamp(new Date());
            historyItemTemplate.setStatusMessage(null);
            historyItemTemplate.setPortfolioId(portfolio.getId());
            historyItemTemplate.setActionTypeId(Integer.valueOf(actionType));
            historyItemTemplate.setStepId(step.getId());
            historyItemTemplate.setIpAddress(ipAddr);
            historyItemTemplate.setUserAgent(userAgent);
            for(WorkflDocumentView workflDocumentView : workflDocumentViews){
                RemoteSigHstry entry;
                try {
                    entry = (RemoteSigHstry) historyItemTemplate.clone();
                } catch (CloneNotSupportedException ex2) {
                    throw new ErrorCodeException(ex2.getMessage(), 500, ex2);
                }
                entry.setDocumentName(workflDocumentView.getDocumentName());
                entries.add(entry);
            }
        }
        try {
            historyService.filterHistoryFields(entries, finalOrgId, conn);
        } catch (BoException ex2) {
            throw new ErrorCodeException("Cannot store remote signature history entry in database: " + ex2.getMessage(),
                    500, ex2);
        }
        // pass on the portfolio documents that were not processed
        fillDocumentForms(portfolio, appContext, conn, (List) documentViews.stream().filter(document -> !workflDocumentViews.contains(document)).collect(Collectors.toList()));
        jsonResponse.put("signaturestate", "SIGNED");
        jsonResponse.put("success", Boolean.TRUE);
        return jsonResponse;
    }

    /**
     * Creates a copy of a portfolio of type 45 and records the refusal reason from the original's
     * submission data on the original. Returns the ID of the copy.
     */
    @NotNull
    protected Long resubmitPortfolio(@NotNull WorkflPortfolio portfolio, AppContext appContext, Connection conn) throws SQLException, StatusException, ErrorCodeException, BoException {
        Objects.requireNonNull(portfolio, "Given portfolio must not be null.");
        // Any portfolio type other than 45 is refused with 403.
        if (portfolio.getPortfolioType() != 45) {
            throw new ErrorCodeException("The portfolio with ID '" + portfolio.getId() + "' is not in the correct state: only refused portfolios can be used for resubmission.", 403);
        }

        // The access check runs only when the session user did not start the portfolio.
        boolean permitted = portfolio.isStartedBy(getSessionUserId());
        if (!permitted) permitted = hasPortfolioAccess(portfolio, getSessionUserId(), appContext, conn);
        if (!permitted) {
            throw new ErrorCodeException("You don't have permission to use portfolio with ID '" + portfolio.getId() + "' for resubmission.", 403);
        }
        // The copy is made before the refusal reason is set on the original portfolio.
        WorkflPortfolio newPortfolio = copyPortfolio(portfolio, false, appContext, conn);

        Map<String, Object> context = new HashMap<>();
        context.putAll(SecPkiSessionRegistry.getInstance().getPortfolioService().getSubmissionData(portfolio, true));
        // If the submission data has no "refreason" entry, null is passed as the reason.
        SecPkiSessionRegistry.getInstance().getPortfolioService().setRefusalReason(portfolio, (String)context.get("refreason"));

        return newPortfolio.getId();
    }

    /**
     * Creates simple signatures directly on the PDF documents of a portfolio and writes each
     * signed document back as a new version. The step may be null; external portal sessions sign
     * as the external signer.
     */
    protected Map<String, Object> createSimpleSignatures(final WorkflPortfolio portfolio, final WorkflPfStep step, final int actionType, final Map<String, Object> params, final AppContext appContext, final Connection connection) throws StatusException, ErrorCodeException, SQLException {
        Objects.requireNonNull(portfolio, "Cannot create simple signature on portfiolio. Portfolio is null.");
        Logger.logInfo("Create simple signatures on documents in portfolio with ID '" + portfolio.getId() + "' for user with userIdId '" + this.getSessionUserId() + "'");
        final Long userId = this.getSessionUserId();
        Long orgId = this.getSessionOrgId();
        if (orgId == null) {
            orgId = portfolio.getOrgId();
        }
        int signerType = 0;
        IdProfile signerIdProfile;
        if (session instanceof PortalExternalSession2) {
            // External sessions take the signer's profile from the session and set signerType to
            // 1; this is what later switches licence counting to the portfolio starter.
            signerIdProfile = IdProfileDao.fromSigner(((PortalExternalSession2) session).getSigner());
            signerType = 1;
        }
        else {
            signerIdProfile = this.loadIdProfile(session.getIdentifier(), true, appContext, connection);
        }
        final boolean skipGroupCheck = true;
        final WorkflDocumentDao2 reader = new WorkflDocumentDao2(appContext, this.getDatabaseAccess());
        final List<WorkflDocumentView> documentViews = new ArrayList<WorkflDocumentView>(reader.listByPortfolio(portfolio.getId(), skipGroupCheck, connection));
        if (CollectionUtils.isNullOrEmpty((Collection) documentViews)) {
            throw new ErrorCodeException("Cannot create simple signatures. Portfolio with ID '" + portfolio.getId() + "' does not contain any documents.", 500);
        }
        final Long currentStepId = (step == null) ? null : step.getId();
        int signatureType = WorkflowActionTypeDao.getGroup(actionType);
        if (session instanceof PortalExternalSession2) {
            // external sessions use the annotation types offset by 1000
            signatureType += 1000;
        }
        final SigAnnotation annotation = this.loadAnnotation(signatureType, appContext, connection);
        final SigAnnotation qrAnnotation = this.loadAnnotation(6, appContext, connection);
        List<WorkflDocumentView> workflDocumentViews = PortfolioZipBuilder.filterDocuments(documentViews, portfolio, currentStepId, true, true, appContext, connection);
        // The empty check applies only when a step is given. With a null step and no matching
        // documents, the method goes on with zero documents: it counts 0 licences, writes no
        // history entries and still reports SIGNED.
        if (CollectionUtils.isNullOrEmpty((Collection) workflDocumentViews) && step != null) {
            throw new ErrorCodeException("Could not process portfolio with ID '" + portfolio.getId() + "' in workflow step with ID '" + step.getId() + "' as no document shall be signed.", 500);
        }
        // Bulk signing narrows the list to the step's document IDs. The match uses getId(), not
        // getDocumentId().
        if (portfolio.getBulkSignGroupId() != null && step != null) {
            final List docIds = SecPkiSessionRegistry.getInstance().getWorkflPortfolioStepService().getDocumentIds(step.getId());
            //preserve only the documents of this step
            workflDocumentViews = workflDocumentViews.stream().filter(doc -> docIds.contains(doc.getId())).collect(Collectors.toList());
        }
        Logger.logInfo("Create simple signatures for " + workflDocumentViews.size() + " documents and total size of " + this.totalSize(workflDocumentViews) + ".");
        this.prepareSignatureDocuments(portfolio, step, workflDocumentViews, actionType, appContext, connection);
        //count licences
        try {
            // This first count, made against the connection, runs before any document is changed,
            // so an exhausted licence aborts with nothing written. External signers are counted
            // against the portfolio starter, not the session user.
            Long userIdToCount = userId;
            if (signerType != 0) {
                userIdToCount = portfolio.getStarterId();
            }
            LicenceCounters.getInstance().countSignatureCreationDb(actionType, workflDocumentViews.size(), userIdToCount, getEffectiveOrgId(), connection);
        }
        catch (ContingentException ex2) {
            throw new ErrorCodeException(buildLicenceMessage(ex2.getCode(), ex2.getReplacements()), 400, ex2);
        }
        catch (LicenceCounterException ex3) {
            throw new ErrorCodeException("Licence is exhausted for the simple signature type. Please contact the support to increase your licence limits", 400, ex3);
        }
        this.progress = 0L;
        this.progressMax = workflDocumentViews.size();
        final Date signDate = new Date();
        final WorkflowConf config = this.loadWorkflowConf(this.getSessionOrgId(), appContext, connection);
        // Device info is used only for external sessions, and only when the workflow configuration
        // turns it on.
        final boolean useDeviceInfo = signerType != 0 && SoapRequestUtils.isExactlyTrue(config.getUseDeviceInfo());
        final String username = MapValues.getString(params, new String[] { "username" });
        final WorkflowFormService formService =  SecPkiSessionRegistry.getInstance().getWorkflowFormService();
        for (WorkflDocumentView workflDocumentView : workflDocumentViews) {
            Logger.logVerbose("Add document with ID '" + workflDocumentView.getDocumentId() + "' in portfolio with ID '" + portfolio.getId() + "' to be signed.");
            byte[] unsignedDoc = workflDocumentView.getDocumentContent();
            // A non-PDF document aborts the whole method. By then, updateDocument has already run
            // for documents earlier in the list.
            if (!StringUtils.isPdf(unsignedDoc)) {
                throw new ErrorCodeException("Cannot create simple signature for document with ID '" + workflDocumentView.getDocumentId() + "' in portfolio with ID '" + portfolio.getId() + "' as document is not a PDF document.");
            }
            else {
                this.statusText = workflDocumentView.getDocumentName();
                final long progress = this.progress + 1L;
                this.progress = progress;
                if (this.cancelled) {
                    throw new ErrorCodeException("The simple signature creation of " + this.progressMax + " document was canceled.", 422);
                }
                final List<DocumentInfo> unbuiltItems = this.loadSignatureItems(portfolio, step, workflDocumentView.getDocumentId(), true, params, appContext, connection);
                // When the signer has no usable display string, the "username" request parameter
                // is written into every item's contact info.
                if (signerIdProfile == null || StringUtils.isBlank(signerIdProfile.getDisplayString())) {
                    if (unbuiltItems != null) {
                        for (DocumentInfo item : unbuiltItems) {
                            item.setContactInfo(username);
                        }
                    }
                }
                List<DocumentInfo> pdfSigs = null;
                if (unbuiltItems != null) {
                    List<DocumentInfo> builtItems = new ArrayList<>(unbuiltItems.size());
                    for (DocumentInfo unbuiltItem : unbuiltItems) {
                        final DocumentInfo builtItem = buildSignatureItem(unbuiltItem, annotation, qrAnnotation, signerIdProfile, useDeviceInfo, params, portfolio.getId(), appContext, connection);
                        // QR code items need a step, so with a null step they are not added.
                        if (unbuiltItem.isQrCode() && step != null) {
                            addQrCodeItem(builtItem, builtItems, portfolio, step, appContext, connection);
                        }
                        this.recordSignatureItem(portfolio, step, userId, signDate, builtItem, true, appContext, connection);
                        builtItems.add(builtItem);
                    }
                    pdfSigs = builtItems;
                }
                FormFieldDataItem[] fieldValues = null;
                PdfDocument2 pdfDoc;
                boolean verified = false;
                try {
                    pdfDoc = new PdfDocument2(unsignedDoc);
                    if (appContext.getGeneralOptions().isDocFormFieldsEnabled()) {
                        if (workflDocumentView instanceof WorkflDocument) {
                            WorkflDocument document = (WorkflDocument)workflDocumentView;
                            try {
                                fieldValues = formService.getDocumentFieldValues(document);
                            } catch (StatusException | SQLException | DaoException ex) {
                                throw new ErrorCodeException("Error while getting document form field values. Reason: " + ex.getLocalizedMessage(), ex);
                            }
                        }
                        //verify field values if the step is signable
                        verified = SoapRequestUtils.isExactlyTrue(config.getVerifyFormFields()) && step != null && isSignableStep(portfolio, step, appContext, connection);
                    }
                } catch (ParseException | PdfException ex5) {
                    throw this.createProcessException("Cannot parse document with ID '" + workflDocumentView.getDocumentId() + "' and name '" + workflDocumentView.getDocumentName() + "'", ex5);
                }
                byte[] signedDoc;
                try {
                    signedDoc = pdfDoc.signDocument(signDate, (DocumentInfo[]) CollectionUtils.toArray((List) pdfSigs),
                            fieldValues, verified);
                }
                catch (ParseException | IOException | PdfException ex8) {
                    throw this.createProcessException("Cannot simple sign document with ID '" + workflDocumentView.getDocumentId() + "' and name '" + workflDocumentView.getDocumentName() + "'", ex8);
                }
                // A null or empty signing result is treated as an internal error instead of being
                // stored.
                if (signedDoc == null || signedDoc.length < 1) {
                    throw internalError("Cannot simple sign document with ID '" + workflDocumentView.getDocumentId() + "' and name '" + workflDocumentView.getDocumentName() + "'. Signed content is empty.");
                }
                WorkflDocument currentVersionDoc = new WorkflDocument();
                currentVersionDoc.setDocumentId(workflDocumentView.getDocumentId());
                WorkflDocument nextVersionDoc = new WorkflDocument();
                nextVersionDoc.setName(shortenName(workflDocumentView.getDocumentName(), 3));
                //prepare file name for bulk sign
                if (portfolio.getBulkSignGroupId() != null) {
                    buildDocumentName(workflDocumentView, signerIdProfile, nextVersionDoc);
                }
                nextVersionDoc.setDocumentSize(Long.valueOf(signedDoc.length));
                // With a disk store, the signed bytes go to a new temp file and "signature" is
                // listed as the updated field. Without one, the bytes are stored as content and
                // "sigStoredFileName" is listed.
                final DiskDocumentStore store = (DiskDocumentStore) MimePart.getDefaultProvider();
                if (null != store) {
                    File storageFile;
                    try {
                        storageFile = store.createTempFile();
                        Logger.logVerbose("Writing the simple signature in workflow document " + workflDocumentView.getDocumentId() + " to the storage file " + storageFile.getAbsolutePath() + ".");
                        SecureFileUtil.writeFileTo(storageFile, signedDoc);
                    } catch (Exception ex6) {
                        throw new StatusException("Could not write the simple signature in workflow document " + workflDocumentView.getDocumentId() + " to a storage file: " + ex6.getMessage(), ex6);
                    }
                    nextVersionDoc.setStoragePath(storageFile.getAbsolutePath());
                    nextVersionDoc.setUpdatedFields(new String[]{"signature"});
                } else {
                    Logger.logVerbose("Writing the simple signature in workflow document " + workflDocumentView.getDocumentId() + " to the database.");
                    nextVersionDoc.setContent(signedDoc);
                    nextVersionDoc.setUpdatedFields(new String[]{"sigStoredFileName"});
                }
                // The previous signature file is deleted before the database update further down,
                // and the boolean result of delete is ignored. If the update then fails, the old
                // file is already gone.
                final String oldfile = workflDocumentView.getSignatureLocation();
                if (null != oldfile) {
                    Logger.logVerbose("Deleting the old signature storage file after a new simple signature was created " + oldfile);
                    final File f = new File(oldfile);
                    f.delete();
                }
                if (connection instanceof TrackedConnection) {
                    ((TrackedConnection) connection).reset();
                }
                try {
                    final long resultDoc = reader.updateDocument(nextVersionDoc, currentVersionDoc, connection);
                    // Exactly one row must be updated; 0 or more than one is an internal error.
                    if (resultDoc != 1L) {
                        throw internalError("Could not update workflow document with ID '" + currentVersionDoc.getId() + "'. " + resultDoc + " documents have been updated in database.");
                    }
                }
                catch (BoException ex9) {
                    throw this.createProcessException("Cannot update workflow document with ID '" + currentVersionDoc.getId() + "'", ex9);
                }
            }
        }
        // The second count runs only after every document has been written. For external sessions
        // it also passes the signer's email address.
        try {
            Long userIdToCount = userId;
            String eMail = null;
            if (signerType != 0) {
                userIdToCount = portfolio.getStarterId();
                eMail = ((PortalExternalSession2) session).getSignerEmail();
            }
            LicenceCounters.getInstance()
                    .countSignatureCreation(actionType, workflDocumentViews.size(), userIdToCount, getEffectiveOrgId(), eMail);
        } catch (ContingentException ex7) {
            throw new ErrorCodeException(this.buildLicenceMessage(ex7.getCode(), ex7.getReplacements()), 400,
                    ex7);
        } catch (LicenceCounterException ex3) {
            throw new ErrorCodeException(
                    "Licence is exhausted for the simple signature type. Please contact the support to increase your licence limits",
                    400, ex3);
        }
        final RemoteSigHstryService historyService = new RemoteSigHstryService(appContext, this.getDatabaseAccess());
        final List<RemoteSigHstry> entries = new ArrayList<RemoteSigHstry>();
        boolean extSession = session instanceof PortalExternalSession2;
        if (CollectionUtils.isNotEmpty((Collection) workflDocumentViews)) {
            final RemoteSigHstry historyItemTemplate = historyService.createHistoryTemplate(userId, connection);
            // For external sessions, the signer email is set only if the template has no process
            // ID. The process ID is cleared a few lines below in either case.
            if (extSession) {
                if (historyItemTemplate.getSignatureProcessId() == null) {
                    historyItemTemplate.setSignerEmail(((PortalExternalSession2) session).getSignerEmail());
                }
            }
            historyItemTemplate.setOrgId(orgId);
            historyItemTemplate.setPortfolioLabel(String.valueOf(portfolio.getId()));
            historyItemTemplate.setSignatureType(Long.valueOf(6L));
            historyItemTemplate.setSignatureProcessId(null);
            historyItemTemplate.setTimestamp(new Date());
            historyItemTemplate.setStatusMessage(null);
            historyItemTemplate.setPortfolioId(portfolio.getId());
            historyItemTemplate.setActionTypeId(Integer.valueOf(actionType));
            if (step != null) {
                historyItemTemplate.setStepId(step.getId());
            }
            final InetAddress clientAddress = this.getClientAddress();
            final String ipAddr = (clientAddress == null) ? null : clientAddress.getHostAddress();
            final String userAgent = this.getRequest().getUserAgent();
            historyItemTemplate.setIpAddress(ipAddr);
            historyItemTemplate.setUserAgent(userAgent);
            for (WorkflDocumentView documentView : workflDocumentViews) {
                RemoteSigHstry entry = null;
                try {
                    entry = (RemoteSigHstry) historyItemTemplate.clone();
                } catch (CloneNotSupportedException ex10) {
                    throw new ErrorCodeException(ex10.getMessage(), 500, ex10);
                }
                entry.setDocumentName(documentView.getDocumentName());
                entries.add(entry);
            }
        }
        try {
            historyService.filterHistoryFields(entries, orgId, connection);
        } catch (BoException ex11) {
            throw new ErrorCodeException("Cannot store remote signature history entry in database: " + ex11.getMessage(),
                    500, ex11);
        }
        // pass on the portfolio documents that were not processed
        final List<WorkflDocumentView> signedDocumentViews = workflDocumentViews;
        fillDocumentForms(portfolio, appContext, connection, documentViews.stream().filter(doc -> !signedDocumentViews.contains(doc)).collect(Collectors.toList()));

        final Map<String, Object> jsonResponse = new HashMap<>();
        jsonResponse.put("signaturestate", "SIGNED");
        // Null when no step was given.
        jsonResponse.put("workflowstepid", currentStepId);
        return jsonResponse;
    }

  // Portfolio actions: form filling, document resorting and merging, signature process documents
  // and verification of externally signed documents.


	private static void buildDocumentName(WorkflDocumentView WorkflDocumentView, IdProfile IdProfile, WorkflDocument resultWorkflDocument) {
		String username = "";
		if (IdProfile != null) {
			// The SecSign ID takes precedence; first and last name are used only when it is null.
			username = IdProfile.getSecSignId() != null ? String.valueOf(IdProfile.getSecSignId()) : IdProfile.getFirstName() + ' ' + IdProfile.getLastName();
		}
		String docName  = WorkflDocumentView.getName();
		
		// The check ignores letter case, so "Report.PDF" loses its extension as well. Exactly four
		// characters are removed.
		if(docName.toLowerCase().endsWith(".pdf")){
			// we do NOT append the PDF file extension here ..
			docName = docName.substring(0, docName.length() - 4);
		}
		
		// For example, "Report.pdf" and SecSign ID "abc" give "Report-abc" before the type-3 file
		// name is built. Without a profile the name ends in "-".
		String finalName = docName + '-' + username;

		// build the file name for a PDF document
		finalName = buildFileNameForType(finalName, 3);

		resultWorkflDocument.setName(finalName);
	}

	protected void createFilledForms(WorkflPortfolio portfolio, WorkflowStep step, AppContext appContext, Connection dbConnection) throws ErrorCodeException, StatusException,
			SQLException {
		Logger.logInfo("Create filled form on documents in portfolio with ID '" + portfolio.getId() + "' for user with userIdId '" + getSessionUserId() + "'");
		
		if (!appContext.getLicence().isFormEditorEnabled()) {
			throw new ErrorCodeException("Cannot fill form in document because the licence option 'form-editor' is not enabled!", 403);
		}
		
		WorkflDocumentDao2 docDao = new WorkflDocumentDao2(appContext, getDataContext());
		
		
		List<WorkflDocument> docs = docDao.listByPortfolio(portfolio.getId(), true, dbConnection);

		if (CollectionUtils.isNullOrEmpty(docs)) {
			throw new ErrorCodeException("Cannot create simple signatures. Portfolio with ID '" + portfolio.getId() + "' does not contain any documents.",
					500);
		}

		// Only documents selected for the given step remain. An empty selection is a server error,
		// not a no-op.
		final List<WorkflDocument> documentList = PortfolioZipBuilder.filterDocuments(docs, portfolio, step.getId(), true, true, appContext, dbConnection);
		if (CollectionUtils.isNullOrEmpty(documentList)) {
			throw new ErrorCodeException("Could not process portfolio with ID '" + portfolio.getId() + "' in workflow step with ID '" + step.getId()
					+ "' as no document shall be signed.", 500);
		}

		Logger.logInfo("Create filled form for " + documentList.size() + " documents and total size of " + totalSize(documentList) + ".");

		progress = 0;
		progressMax = documentList.size();
		fillDocumentForms(portfolio, appContext, dbConnection, documentList);
	}
	
	/**
	 * Fills the forms of the given documents and stores the filled documents. Does nothing if the licence option 'form-editor'
	 * is not enabled.
	 * 
	 * @param WorkflPfSandbox The portfolio
	 * @param appContext The application context
	 * @param dbConnection The database connection
	 * @param documentList The document list
	 * @throws StatusException 
	 * @throws ErrorCodeException 
	 * @throws SQLException 
	 */
	private final void fillDocumentForms(final WorkflPortfolio WorkflPfSandbox, final AppContext appContext, final Connection dbConnection,	final List<? extends WorkflDocumentView> documentList) throws StatusException, ErrorCodeException, SQLException {
		// createFilledForms rejects a missing licence with 403; here the same condition returns
		// without error.
		if (!appContext.getLicence().isFormEditorEnabled()) {
			return;
		}

		final WorkflDocumentDao2 surfDocumentDao = new WorkflDocumentDao2(appContext, getDataContext());
		final WorkflowFormService formService = SecPkiSessionRegistry.getInstance().getWorkflowFormService();
		
		// progressMax counts all listed documents, but progress advances only for PDF documents
		// that have a form, so it can stop below the maximum.
		progress = 0;
		progressMax = documentList.size();
		
		for (WorkflDocumentView docView : documentList) {
			Logger.logVerbose("Add document with ID '" + docView.getDocumentId() + "' in portfolio with ID '" +WorkflPfSandbox.getId() + "' to be filled.");
			// Only WorkflDocument entries are filled. Other views are logged and skipped like
			// documents without a form.
			if ((docView instanceof WorkflDocument)) {
				// Only documents having a form are filled.
				if (docView.getFormInstanceId() == null) {
					Logger.logVerbose("Skipping document with ID '" + docView.getDocumentId() + "' in portfolio with ID '" + WorkflPfSandbox.getId() + "' to be filled, as no form was found.");
					continue;
				}
				
				byte[] bytes;
				
				bytes = WorkflDocumentDao2.readDocumentData(docView);

				// Check the document is a PDF
				if (!StringUtils.isPdf(bytes)) {
					// A non-PDF document aborts the whole run. Documents filled earlier in the
					// loop keep their update.
					throw new ErrorCodeException("Cannot create filled form for document with ID '" + docView.getDocumentId() + "' in portfolio with ID '" + WorkflPfSandbox.getId()
							+ "' as document is not a PDF document.");
				}
				
				customPath = docView.getName();
				progress++;

				// Cancellation is checked once per document, after its data was read and before it
				// is filled.
				if (cancelled) {
					throw new ErrorCodeException("The simple signature creation of " + progressMax + " document was canceled.", 422);
				}

				try {
					final FormFieldDataItem[] formFields;
					try {
						formFields = formService.getDocumentFieldValues((WorkflDocument) docView);
					}
					catch (StatusException | SQLException | DaoException e) {
						throw new ErrorCodeException("Error while getting document form field  values. Reason: " + e.getLocalizedMessage(), e);
					}

					// No field values, or a fill that changes nothing, leaves the stored document
					// untouched.
					if (ByteUtils.isEmpty(formFields)) {
						continue;
					}

					final SaveResult savedResult = PdfDocument2.fillFields(bytes, formFields);
					if (!savedResult.isChanged()) {
						continue;
					}

					bytes = savedResult.getFile().toByteArray();
				}
				catch (final ParseException | PdfException | IOException e) {
					throw createInternalError("Cannot parse or fill form for document with ID '" + docView.getDocumentId() + "' "
							+ "and name '" + docView.getName() + "'", e);
				}

				final WorkflDocument doc = new WorkflDocument();
				doc.setId(docView.getDocumentId());
				final WorkflDocument targetDocument = new WorkflDocument();

				String docName;
				docName = docView.getName();
				targetDocument.setName(sanitizeFileName(docName));

				targetDocument.setDocumentSize(Long.valueOf(bytes.length));
				
				final DiskDocumentStore diskDocumentStore = (DiskDocumentStore) MimePart.getDefaultProvider();
				if (null != diskDocumentStore) {
					// store the document in a file having an arbitrary file name
					File file;
					try {
						file = diskDocumentStore.createTempFile();
						Logger.logVerbose("Writing the filled form in workflow document " + docView.getDocumentId() + " to the storage file " + file.getAbsolutePath() + ".");
						SecureFileUtil.writeFileTo(file, bytes);
					}
					catch (Exception e) {
						throw new StatusException("Could not write the filled form in workflow document " + docView.getDocumentId() 
								+ " to a storage file: " + e.getMessage(), e);
					}
					targetDocument.setStoredFileName(file.getAbsolutePath());
					targetDocument.setUpdatedFields(new String[] {"signature"});
				}
				else {
					Logger.logVerbose("Writing the filled form in workflow document " + docView.getDocumentId() + " to the database.");
					// store the document in the database
					targetDocument.setData(bytes);
					targetDocument.setUpdatedFields(new String[] {"sigStoredFileName"});
				}

				if (dbConnection instanceof TrackedConnection) {
					// Reset all prior used arguments
					((TrackedConnection)dbConnection).reset();
				}
				
				try {
					final long updatedDocuments = surfDocumentDao.updateDocument(targetDocument, doc, dbConnection);
					// Any count other than one aborts the remaining documents.
					if (updatedDocuments != 1) {
						throw internalError("Could not update workflow document with ID '" + doc.getId() + "'. " + updatedDocuments + " documents have been updated in database.");
					}
				} catch (BoException e) {
					throw createInternalError("Cannot update workflow document with ID '" + doc.getId() + "'", e);
				}
			} else {
				Logger.logVerbose("Skipping document with ID '" + docView.getDocumentId() + "' in portfolio with ID '" + WorkflPfSandbox.getId() + "' to be filled, as no form was found.");
			}
		}
	}
	
	private final Map<String, Object> resortDocuments(final Long portfolioId, final Map<String, Object> jsonValues, final AppContext appContext, final Connection dbConnection) throws ErrorCodeException {
		final WorkflDocumentDao2 documentDao = new WorkflDocumentDao2(appContext, getDataContext());
		
		final Map<String, Object> sortDocuments = MapValues.getMapByKeys(jsonValues, new String[] {"resortdocuments"});
		
		List<WorkflDocument> documentUpdateBos = new ArrayList<>();
		List<WorkflDocument> documentIdsBos = new ArrayList<>();
		
		// Both lists are filled in the same order, so the n-th index belongs to the n-th ID, and
		// the DAO receives them as paired iterators. A non-numeric key fails in Long.valueOf with
		// an unchecked exception that is not wrapped.
		for (String wflDocId : sortDocuments.keySet()) {

			final Map<String, Object> doc = MapValues.getMapByKeys(sortDocuments, new String[]{wflDocId});
			final Integer workflowDocIndex = MapValues.getInteger(doc, "workflowdocindex");
			
			final WorkflDocument workflDocUpdateBo = new WorkflDocument(); 
			final WorkflDocument workflDocIdBo = new WorkflDocument(); 
			
			workflDocUpdateBo.setIndex(workflowDocIndex);
			workflDocIdBo.setId(Long.valueOf(wflDocId));
			
			documentUpdateBos.add(workflDocUpdateBo);
			documentIdsBos.add(workflDocIdBo);
		}
		
		
		try {
			documentDao.updateBos(documentIdsBos.iterator(), documentUpdateBos.iterator(), dbConnection);
		} catch (BoException | StatusException | SQLException e) {
			throw new ErrorCodeException("Error while updating workflow document indexes for workflowPortfolioId " + portfolioId + " Reason: " + e.getLocalizedMessage(), e);
		} 
		
		// Returns the requested order as read from the input, not as stored.
		return MapValues.getMapByKeys(jsonValues, new String[] {"resortdocuments"});
	}

	private final void processSteps(final Long portfolioId, final AppContext appContext, final Connection dbConnection) throws StatusException, SQLException {
		final WorkflPfStepDao2 stepDao = new WorkflPfStepDao2(appContext, SecAppServerThread.create());
		final List<WorkflPfStep> notProcessedSteps = stepDao.findNotProcessedByPortfolio(portfolioId, dbConnection);
		for (WorkflPfStep step : notProcessedSteps) {
			processNotProcessedStep(step, appContext, dbConnection);
		}
	}

	/**
	 * Merges the selected PDF documents into one new document and deletes the selected documents.
	 * 
	 * @return the parameters returned when the merged document was created
	 */
	private final Map<String, Object> mergeDocuments(final Long portfolioId, final Map<String, Object> jsonValues, final AppContext appContext, final Connection dbConnection)
			throws ErrorCodeException, StatusException {

		try {
			final WorkflowConf workflowConf = loadWorkflowConf(getSessionOrgId(), appContext, dbConnection);
			// A disabled merge is answered with status 500, not with a client error.
			if (!workflowConf.getFlag("allow_pdf_document_merge")) {
				// @formatter:off
				final String logMessage = "Document merge request received but PDF document merge was not allowed in workflow config.";  
				Logger.logWarning(logMessage);
				throw new ErrorCodeException(logMessage, 500);
				// @formatter:on
			}

			final List<Long> workFlowDocumentIds = MapValues.getLongList(jsonValues, "documentids");

			if (CollectionUtils.isNullOrEmpty(workFlowDocumentIds) || workFlowDocumentIds.size() < 2) {
				throw new ErrorCodeException("At least two documents need to be selected for merging", 400);
			}
			
			// get one document and use it as a target document
			WorkflDocument zeroWorkflDocument = null;
			PdfDocument2 pdfDocumentTarget = null;
		    // The first listed document is the target and later ones are appended in request
		    // order. A duplicate ID is appended again and counts towards the two-document minimum.
		    // A type mismatch aborts before anything is stored, as the merge so far exists only in
		    // memory.
		    for (Long workFlowDocumentId : workFlowDocumentIds) {
		        WorkflDocument nextWorkflDocument = getDocument(workFlowDocumentId, true, appContext, dbConnection);
		    	if (zeroWorkflDocument == null) {
		    		zeroWorkflDocument = nextWorkflDocument; 
		    		pdfDocumentTarget = new PdfDocument2(zeroWorkflDocument.getData());
		    	}
		    	else {
		    		pdfDocumentTarget.append(nextWorkflDocument.getData());
		    		if(!Objects.equals(zeroWorkflDocument.getDocumentType(), nextWorkflDocument.getDocumentType())) {
		    			throw new ErrorCodeException("Cannot merge documents with different document types", 400);
		    		}
		    	}
		    }
		    
			List<HttpResponse> pdfDocuments = new ArrayList<HttpResponse>();
			String fileName = zeroWorkflDocument.getName();
			final String requestParameterFileNameAfterMerge = (String)jsonValues.get("filenameaftermerge"); 
			// An empty name counts as absent and keeps the first document's name.
			if (requestParameterFileNameAfterMerge != null && !requestParameterFileNameAfterMerge.isEmpty()) {
				fileName = requestParameterFileNameAfterMerge;
			}
			
			HttpResponse m = new HttpResponse(pdfDocumentTarget.toByteArray(), fileName);
			pdfDocuments.add(m);

			final Map<String,String> documentPatternsRequestParameter = MapValues.getStringMap(jsonValues, "documentPatterns");
			
			Map<String, String> documentPatterns = documentPatternsRequestParameter != null ? documentPatternsRequestParameter : Collections.emptyMap();

			Map<String, Object> returnedParams = createMergedPortfolio(null, portfolioId, null, null, zeroWorkflDocument.getDocumentType(), pdfDocuments, documentPatterns, appContext, dbConnection);

			// Workflow-Documents must be deleted, as the merged document was created.
			deleteDocumentsByIds(workFlowDocumentIds, appContext, dbConnection);
			
			return returnedParams;
		}
		catch (SQLException | ParseException | PdfException | IOException e) {
			throw new ErrorCodeException("Error while merging documents for workflowPortfolioId " + portfolioId + " Reason: " + e.getLocalizedMessage(), e);
		}
	}

	private final void mergeSignatureProcessDocuments(final String signatureProcessId, final AppContext appContext, final Connection dbConnection) throws ErrorCodeException, StatusException, SQLException {

		final SignProcessBase signatureProcess = DocumentUpdater.getSignatureProcess(this.accessChecker, signatureProcessId);

		final List<SignProcessDocument> signProcessDocuments = signatureProcess.getDocuments();

		final SignatureService signatureService = new SignatureService(appContext, getDataContext());
		final WorkflDocumentDao2 documentDao = new WorkflDocumentDao2(appContext, getDataContext());
		
		// map used to get a SignProcessDocument for a WorkflDocumentId
		final Map<Long, SignProcessDocument> signProcessDocumentMap = new HashMap<>();
		
		for (SignProcessDocument signDocument : signProcessDocuments) {
			
			final Long signProcessDocumentId = signDocument.getProcessId();
			if (signProcessDocumentId == null) {
				throw internalError("Could not map SignatureProcessDocument to WorkflDocument as signature process document ID is null");
			}
			signProcessDocumentMap.put(signProcessDocumentId, signDocument);
			
			// verify the workflow document in the SP exists ...
			final WorkflDocument documentSelector = new WorkflDocument();
			documentSelector.setId(signProcessDocumentId);
			final List<WorkflDocument> documents = documentDao.findByExample(documentSelector, dbConnection);
			
			// The process ID doubles as the workflow document ID. Exactly one row must exist,
			// otherwise nothing of this document is updated.
			if (1 != documents.size()) {
				throw internalError("Found " + documents.size()+ " workflow documents with ID '" + signProcessDocumentId + "' instead of 1."); 
			}
			
			// Read before the update, because the update replaces the stored file name and the old
			// file could no longer be found for deletion.
			final String workflowDocumentStoredName = documents.get(0).getStoredFileName();

			// Only the SignatureContent shall be updated in persistence
			final WorkflDocument documentKey = new WorkflDocument();
			documentKey.setId(signProcessDocumentId);			
			final WorkflDocument documentUpdate = new WorkflDocument();
			
			// copy the document
			final byte[] newContent = signDocument.getContent();
			
			final byte[] mergedContent;
			// A PDF or CMS result already carries its signatures and replaces the stored content
			// as it is. Anything else is treated as a detached signature and merged with the
			// existing one.
			if (StringUtils.isPdf(newContent) || StringUtils.isPkcs7(newContent, null)) {
				// PDF or CMS signature: the new content is taken as it is
				mergedContent = newContent;
				documentUpdate.setName(signDocument.getTitle());
			}
			else {
				try {
					// this is a detached signature
					final WorkflDocument workflDocument = documentDao.findById(signProcessDocumentId, dbConnection);
					// With neither an inline signature nor a stored file there is nothing to merge
					// with, so the new signature is taken alone.
					if ((workflDocument.getSignature() == null) && (workflDocument.getStoredFileName() == null)) {
						mergedContent = signDocument.getContent();
					} else {
						final byte[] orgDocumentBytes;
						final byte[] orgSignatureBytes;
						try {
							// No size limit applies, so the whole document and signature are read
							// into memory.
							final int documentSigMaxBytes = Integer.MAX_VALUE;
							orgDocumentBytes = WorkflDocumentDao2.readDocumentData(workflDocument, documentSigMaxBytes);
							orgSignatureBytes = WorkflDocumentDao2.readSignatureData(workflDocument, documentSigMaxBytes);
						} catch (Exception e) {
							throw new StatusException("Could not read the workflow document or signature with ID " + workflDocument.getId() + " from " + workflowDocumentStoredName + " to merge it with the new signature: " + e.getMessage(), e);
						}
						
						final MergedSignature mergeSignatures = signatureService.mergeSignatures(orgDocumentBytes, new byte[][] { orgSignatureBytes, signDocument.getContent() });
				
						checkMergedSignature(mergeSignatures);
									
						mergedContent = mergeSignatures.getContent();
					}
					documentUpdate.setName(signDocument.getTitle());
				}
				catch (Exception e) {
					throw createInternalError("Cannot get workflow document with ID '" + signProcessDocumentId + "' from database", e);
				}
			}		
			documentUpdate.setSignatureSize(Long.valueOf(mergedContent.length));
			
			final DiskDocumentStore diskDocumentStore = (DiskDocumentStore) MimePart.getDefaultProvider();
			if (null != diskDocumentStore) {
				// store the signature in a file having an arbitrary file name
				File file;
				try {
					file = diskDocumentStore.createTempFile();
					Logger.logVerbose("Writing the (merged) signature to the storage file " + file + ".");
					SecureFileUtil.writeFileTo(file, mergedContent);
				}
				catch (Exception e) {
					throw new StatusException("Could not write the signature from the signature process in workflow document " + signProcessDocumentId 
							+ " to a storage file: " + e.getMessage(), e);
				}
				documentUpdate.setStoredFileName(file.getAbsolutePath());
				documentUpdate.setUpdatedFields(new String[] {"signature"});
			}
			else {
				Logger.logVerbose("Writing the (merged) signature to the database.");
				// store the signature in the database
				documentUpdate.setData(mergedContent);
				documentUpdate.setUpdatedFields(new String[] {"sigStoredFileName"});
			}
			
			if (dbConnection instanceof TrackedConnection) {
				// Reset all prior used arguments
				((TrackedConnection)dbConnection).reset();
			}
			
			try {
				final long updatedDocuments = documentDao.updateDocument(documentUpdate, documentKey, dbConnection); 
				if (updatedDocuments != 1) {
					throw internalError("Could not copy SignatureProcessDocument to WorkflDocument. " + updatedDocuments + " documents have been updated in database.");
				}
			} catch (BoException e) {
				throw createInternalError("Cannot update workflow document with ID '" + documentKey.getId() + "'", e);
			}

			// The old storage file is deleted only after the row points at the new content, so a
			// failed update leaves the previous signature readable. The result of delete is not
			// checked.
			if (null != workflowDocumentStoredName) {
				// delete the old signature storage file ...
				Logger.logVerbose("Deleting the signature storage file after a new signature was created " + workflowDocumentStoredName);
				new File(workflowDocumentStoredName).delete();
			}
		}
	}


	private final void verifyExternalSignatures(final Long portfolioId, final AppContext appContext, final Connection dbConnection) throws ErrorCodeException, SQLException,
			StatusException {
		// get the uploaded signatures ...
		final HttpRequest3 httpRequest = getRequest();
		final Object upload = httpRequest.getParameterValue("sig_file");
		
		// A plain string value means the field was sent without a file.
		if (upload instanceof String) {
			// no document was transferred
			throw new ErrorCodeException("No documents are uploaded to verify the externally signed documents.", 400);
		}
		
		@SuppressWarnings("unchecked")
		List<HttpResponse> fileItems = httpRequest.getFiles("sig_file", false);
		
		int i = 0;
		String sigHex;
		// Collects "Signature.0", "Signature.1", and so on until the first missing index. The
		// unindexed "Signature" is accepted only in place of index 0. Each decoded signature is
		// appended as an unnamed item, so it later takes the name of the document it matches.
		while (true) {
			sigHex = httpRequest.getParameter("Signature." + i);
			if ((i == 0) && (null == sigHex)) {
				sigHex = httpRequest.getParameter("Signature");
			}
			if (null != sigHex) {
				// SecSigner returned a signature ...
				final byte[] signatureBytes = Base64Codec.decode(sigHex);
				String desiredName = null;
				Logger.logTrace("Received a signature having " +  signatureBytes.length + " bytes length from SecSigner.");
				if (null == fileItems) {
					final ArrayList<HttpResponse> list = new ArrayList<HttpResponse>();
					list.add(new HttpResponse(signatureBytes, desiredName));
					fileItems = list;
				} else {
					fileItems.add(new HttpResponse(signatureBytes, desiredName));
				}
				i++;
			} else {
				// The empty check runs only after all signature parameters are read, so a request
				// with signatures but no file upload passes.
				if (CollectionUtils.isNullOrEmpty(fileItems)) {
					// neither a document nor a signature was transferred
					throw new ErrorCodeException("No documents are uploaded to verify the externally signed documents.", 400);
				}
				break;
			}
		}
		
		// if we are in the portal, the user ID is not mandatory ...
		final Long userId = getSessionUserId();
		// Only portal external sessions may act without a session user. Those sessions never store
		// certificates below, so the null user ID is never linked.
		if ((userId == null) && !(this.accessChecker instanceof PortalExternalSession2)) {
			throw internalError("Session userid is null but the session is not an SignaturePortalExternSession instance.");
		}

		final WorkflPortfolio portfolio = loadPortfolio(portfolioId, appContext, dbConnection);

		// The status is updated before any upload is matched or verified.
		SecPkiSessionRegistry.getInstance().getPortfolioStatusChecker().checkStatusInArrays(portfolio, approvalStatusCodes, new int[] { 7 });
		
		boolean applyDocumentsForSigCheck = true;
		WorkflDocumentDao2 surfDocumentDao = new WorkflDocumentDao2(appContext, getDataContext());
		List<WorkflDocument> docs = surfDocumentDao.listByPortfolio(portfolioId, applyDocumentsForSigCheck, dbConnection);

		if (CollectionUtils.isNullOrEmpty(docs)) {
			throw new ErrorCodeException("Cannot verify externally signed documents. Portfolio with ID '" + portfolioId + "' does not contain any documents to verify against.",
					500);
		}

		final WorkflowConf workflowConf = loadWorkflowConf(getSessionOrgId(), appContext, dbConnection);
		// True as soon as one SecSigner signature parameter was read, not only for two or more.
		// "Signature.0" and "Signature.1" give i = 2, a lone "Signature" gives i = 1, and uploads
		// alone give i = 0.
		final boolean multipleSigniatures = i > 0; 
		final boolean embedLtv = workflowConf.isEmbedLtv();
		// Revision documents are written when the signatures arrived only as uploads, or when a
		// second signer is required. Otherwise each signature is stored straight into its workflow
		// document and the step is moved on at the end.
		final boolean generateRevisionDocuments = !multipleSigniatures || workflowConf.isSecondSignerRequired();
		
		final String parameterCreateTsp = this.getFirstParameter(new String[] {"createtsp"});
		boolean createTimeStamp = SoapRequestUtils.isExactlyTrue(workflowConf.getCreateTsp());
		if (parameterCreateTsp != null) {
			// a create TSP was explicitly defined as parameter ... 
			createTimeStamp = Boolean.parseBoolean(parameterCreateTsp);
		}

		// get a signature service which is used to create timestamps
		final SignatureService signatureService = new SignatureService(appContext, getDataContext());

		final WorkflPfStep currentWorkflowStep = loadCurrentStep(portfolio.getWorkflPfStepId(), appContext, dbConnection);
		final WflActionOptionRepository wflActionOptionRepository = new WflActionOptionRepository(appContext, null);
		final int actionTypeId = wflActionOptionRepository.getActionTypeId(currentWorkflowStep.getWorkflowActionId(), dbConnection).intValue();
		final List<WorkflRevsnDoc> revisionDocuments = new ArrayList<WorkflRevsnDoc>(docs.size());
		
		final Map<String, CertificateCheckResult> workflowCertificateCheckResultMap = new HashMap<String, CertificateCheckResult>();

		for (HttpResponse fileItem : fileItems) {
			final File file;
			byte[] newContent;
			if (fileItem instanceof UploadedDocument) {
				file = ((UploadedDocument)fileItem).getFile();
				try {
					newContent = FileUtil.readBytes(file);
				}
				catch (Exception e) {
					throw createInternalError("Could not read the externally signed document from " + file, e);
				}
			} else {
				newContent = fileItem.getContent();
				file = null;
			}
			
			// The value is 3 for PDF, 4 for PKCS#7 and 0 otherwise. It selects the file-name type
			// and is also handed to the timestamp job.
			int signatureId = 0;
			if (StringUtils.isPdf(newContent)) {
				signatureId = 3;
			}
			else if (StringUtils.isPkcs7(newContent, null)) {
				signatureId = 4;
			}

			// get the portfolio' documents ...

			Long matchingDocumentId = null;
			String matchingDocumentName = null;
			
			for (WorkflDocument document : docs) {
				final byte[] documentBytes;
				// Always true here, so the bytes come from the data loaded with the list.
				if (applyDocumentsForSigCheck) {
					documentBytes = document.getData();
				}
				else {
					documentBytes = readDocumentBytes(document, appContext);
				}
				
				if (StringUtils.isPdf(documentBytes)) {
					// A match needs the upload to be byte-identical to a PDF document of the
					// portfolio. Non-PDF documents never match, and the first equal document wins.
					if (ByteUtils.isEqual(newContent, documentBytes)) {
						// the document matches ...
						matchingDocumentId = document.getId();
						matchingDocumentName = document.getName();
						if (fileItem.getName() == null) {
							fileItem.setName(document.getName());
						}
						break;
					}
				}
			}
			if (matchingDocumentId == null) {
				throw new ErrorCodeException("The uploaded document does not match any document from the workflow.");
			}

			// Verify that the actual signature matches to the requested signature.	
			if (!verifyDocumentSignature(matchingDocumentId, docs, newContent, actionTypeId, workflowCertificateCheckResultMap, multipleSigniatures && embedLtv, dbConnection, appContext)) {
				String quality = "an advanced signature";
				if (WorkflowActionTypeDao.isSeal(actionTypeId)) {
					quality = "a digital seal";
				} else if (WorkflowActionTypeDao.isQualifiedSignature(actionTypeId)) {
					quality = "a qualified signature";
				}
				throw new ErrorCodeException("The uploaded signature niveau does not match the requested signature niveau: " + quality + ".");
			}

			if (createTimeStamp) {
				final SignJob signJob = new SignJob(fileItem.getContent(), dbConnection);
				signJob.setRetryCount(signatureId);
				signJob.setPrefix(newContent);
				final ExtendedResponse status = signatureService.sign(new SignJob[] {signJob});
				// A null status counts as success; only a non-zero status code aborts.
				if ((status != null) && (status.getStatusCode() != 0)) {
					throw internalError(status.getStatusMsg());
				}
				// The timestamped content replaces the upload. For uploads kept on disk it also
				// overwrites the upload file, so later steps see the stamped bytes.
				newContent = signJob.getSuffix();

				if (null != file) {
					try {
						SecureFileUtil.writeFileTo(file, newContent);
					}
					catch (Exception e) {
						throw createInternalError("Could not write the timestamp to the externally signed document from " + file, e);
					}
				}
			}
			
			if (generateRevisionDocuments) {
				// do NOT add the signature to the document as the signed document shall be displayed ...
				// try to use the filename from the document - if the file name is not available use the original document name
				String into = fileItem.getName();
				if (StringUtils.isBlank(into)) {
					into = matchingDocumentName;
				}
				// The upload's own name wins; a blank name falls back to the matched document's
				// name.
				final String filename = buildFileNameForType(into, signatureId);

				final WorkflRevsnDoc revsnDoc = new WorkflRevsnDoc();
				revsnDoc.setWorkflPfStepId(portfolio.getId());
				revsnDoc.setDocumentName(portfolio.getTransactionId());
				revsnDoc.setWorkflowDocIndex(currentWorkflowStep.getId());
				revsnDoc.setToBeVerified(Boolean.TRUE);
				revsnDoc.setWorkflDocTypeId(Integer.valueOf(10));
				revsnDoc.setOrigDocName(into);
				revsnDoc.setDocStoredFileName(into);
				revsnDoc.setSignatureSize(Long.valueOf(fileItem.getSize()));
				
				if (StringUtils.isPdf(newContent) || PathUtils.isPkcs7File(fileItem.getName())) {
					// Content kept on disk is referenced by its path; only in-memory uploads are
					// stored inline.
					revsnDoc.setSignature(file == null ? newContent : null);
					revsnDoc.setTimestamp(file == null ? null : file.getAbsolutePath());
					revsnDoc.setNote(filename);
					revsnDoc.setPortfolioId(Long.valueOf(fileItem.getSize()));
				}
				else {
					revsnDoc.setDocument(file == null ? newContent : null);
					revsnDoc.setSignatureName(file == null ? null : file.getAbsolutePath());
					// Overrides the upload size set above with the length of the possibly
					// timestamped content.
					revsnDoc.setSignatureSize(Long.valueOf(newContent.length));
				}

				revsnDoc.setWorkflDocumentId(matchingDocumentId);
				revisionDocuments.add(revsnDoc);
			} else {
				// add the signature to the document ...
				String into = fileItem.getName();
				if (StringUtils.isBlank(into)) {
					into = matchingDocumentName;
				}
				final String storedFileName = buildFileNameForType(into, signatureId);
	
				try {
					storeExternalSignature(matchingDocumentId, storedFileName, newContent, surfDocumentDao, dbConnection);
				}
				catch (Exception e) {
					throw createInternalError("Could not write the external signature in workflow document " + matchingDocumentId + " to a storage file", e);
				}
			}
			// Runs only while no certificate result has been collected, so at most one certificate
			// is taken here: the first signer of the first result.
			if ((workflowCertificateCheckResultMap.isEmpty()) && multipleSigniatures && embedLtv) {
				// verify only the first signed document and extract the signature certificate ...
				final ResVerifySignature verifySignature = verifySignature(null, newContent, true, appContext, dbConnection);

				if (verifySignature.getStatusCode() != 0) {
					throw new ErrorCodeException("Could not verify externally signed uploaded signature: " + verifySignature.getStatusMsg(),
							400);
				}

				Logger.logVerbose("Verified externally signed document with status: " + verifySignature.getStatusCode() + " (" + verifySignature.getStatusMsg() + ")");
				Logger.logVerbose("Document was signed by SecSigner. Extract the signing certificate and store in user profiles.");
				final DocumentSigCheckResult[] documentSigCheckResult = verifySignature.getDocumentSigCheckResult();
				if ((documentSigCheckResult != null) && (documentSigCheckResult.length > 0)) {
					final CertificateCheckResult[] signerCertCheckResult = documentSigCheckResult[0].getSignerCertCheckResults();
					if ((signerCertCheckResult != null) && (signerCertCheckResult.length > 0)) {
						workflowCertificateCheckResultMap.put(signerCertCheckResult[0].getSerialNumber(), signerCertCheckResult[0]);
					}
				}
			}
		}
		
		if (!workflowCertificateCheckResultMap.isEmpty()) {
			if (this.accessChecker instanceof PortalExternalSession2) {
				// certificates of external users are not stored
				Logger.logVerbose("Cannnot save signing certificate for external user.");
			}
			else {
				final UserCertificateManager userCertificateManager = new UserCertificateManager(appContext, getDataContext());
				final UserCrtBelongsToDao userCrtBelongsToDao = new UserCrtBelongsToDao(appContext, getDataContext());
				// The map is keyed by serial number, so each signer certificate is handled once.
				for (CertificateCheckResult certificateCheckResult : workflowCertificateCheckResultMap.values()) {
					if (certificateCheckResult.getCertificate() == null) {
						Logger.logWarning("Signature verification did not return certificate. Cannot store certificate as user certificate.");
						continue;
					}
					// add the certificate to the logged on user ...
					final UserCertificate userCertificate = new UserCertificate();
					userCertificate.setCertificate(certificateCheckResult.getCertificate());
					userCertificate.setCertificateTypeId(1L);
					userCertificate.setUserCertSourceId(2L);

					// @formatter:off
					final Long hashCertificate = CertificateHashUtil.computeHash(userCertificate);
					final UserCertificate selectorUserCertificate =	new UserCertificate();
					selectorUserCertificate.setId(hashCertificate);
					// @formatter:on
										
					if (userCertificateManager.countByExample(selectorUserCertificate, dbConnection) < 1) {
						userCertificate.setUserIdId(userId);

						final boolean alwaysStoreCertificates = AppContext.current().getSettings().isAutoInsertEnabled();

						try {
							userCertificateManager.insertUserCertificate(userCertificate, alwaysStoreCertificates, dbConnection);
							// A newly inserted certificate skips the organisation assignment
							// below. Only an already known certificate is checked for, and given,
							// a link to the session organisation.
							continue;
						}
						catch (final BoException e) {
							throw createInternalError("Cannot insert certificate for user", e);
						}
					}
					else {
						// Update the existing certificate.
						try {
							userCertificateManager.update(userCertificate, selectorUserCertificate, dbConnection);
						}
						catch (final BoException e) {
							throw createInternalError("Cannot update user certificate", e);
						}
					}

					// @formatter:off
					final UserCrtBelongsTo selectUserCrtBelongsTo = new UserCrtBelongsTo();
					selectUserCrtBelongsTo.setHashCertificate(hashCertificate);
					selectUserCrtBelongsTo.setOrgId(getSessionOrgId());
					// @formatter:on
					if (userCrtBelongsToDao.countByExample(selectUserCrtBelongsTo, dbConnection) < 1) {
						selectUserCrtBelongsTo.setUserIdId(userId);
						selectUserCrtBelongsTo.setInformCount(Long.valueOf(0));
						try {
							userCrtBelongsToDao.insert(selectUserCrtBelongsTo, dbConnection);
						}
						catch (final BoException e) {
							throw createInternalError("Cannot assign certificate to user", e);
						}
					}
				}
			}
		}
		
		// In revision mode every upload either adds one revision document or aborts, so the else
		// branch is reached only after direct storage.
		if (generateRevisionDocuments && CollectionUtils.isNotEmpty(revisionDocuments)) {
			final RevisionDocDao revisionDocDao = new RevisionDocDao(appContext, getDataContext());
			try {
				revisionDocDao.insertAll(revisionDocuments, dbConnection);
			}
			catch (final BoException e) {
				throw createInternalError("Cannot insert document for revision/verification of externally signed document", e);
			}
			
			// record a new approval
			// @formatter:off
			final WorkflPfApproval approvalExample = new WorkflPfApproval();
			approvalExample.setPortfolioId(portfolio.getId());
			approvalExample.setStepId(currentWorkflowStep.getId());
			approvalExample.setStatusId(Long.valueOf(1));
			// @formatter:on
			
			final WorkflPfApprovalService approvalService = new WorkflPfApprovalService(appContext, getDataContext());
			try {
				approvalService.findLatestApproval(approvalExample, dbConnection);
			}
			catch (final BoException e) {
				throw createInternalError("Cannot insert workflow approval for revision/verification of externally signed document", e);
			}
			
			SecPkiSessionRegistry.getInstance().getApprovalService().recordApproval(portfolio, approvalExample);
			
			final PortfolioEvent2 portfolioEvent = PortfolioEvent2.create(portfolio, 10);
			recordEvent(portfolio, currentWorkflowStep.getId(), portfolioEvent, appContext, dbConnection);
			notifyEvent(portfolio, currentWorkflowStep, portfolioEvent);
		}
		else {
			// Save the new workflow status.
			final PortfolioStepPair2 psp = PortfolioStepPair2.create(portfolio, currentWorkflowStep, getRequestData());
			moveSteps(psp, (Integer) null, appContext, dbConnection);
		}
	}

  /*
   * Portfolio actions of the REST layer: checks uploaded signatures against the step's signature
   * action, finishes or rejects steps that have revision documents, records postal and delegate
   * approvals from external sessions, and sets up direct-signature portfolios. The access checks
   * here read the session from accessChecker.
   */


   /** Status codes passed when the portfolio status is updated. */

   /**
    * Checks whether the uploaded document carries the signatures required by the given signature action.
    * Signatures that are already contained in the stored document are not counted.
    */
   private final boolean verifyDocumentSignature(@NotNull final Long documentId, @NotNull final List<WorkflDocument> documents,
                                                 final byte[] documentBytes, final int signatureAction,
                                                 final Map<String, CertificateCheckResult> certificates, final boolean addToCertRegistry,
                                                 final Connection connection, final AppContext session)
            throws SQLException, ErrorCodeException, StatusException {
      Objects.requireNonNull(documentId, "Given document ID must not be null.");
      Objects.requireNonNull(documents, "Given document list must not be null.");

      final WorkflPortfolio portfolio = getRequestPortfolio();
      final PortfolioSummary portfolioSummary = loadPortfolioSummary(portfolio, session, connection);
      // This returns before the document lookup and the PDF check. When the approval check
      // applies, an upload is accepted here even if it is not a PDF or its ID is not in the list.
      if(portfolioSummary.requiresApprovalCheck()) {
         Logger.logInfo("Signature niveau check will be performed at approval.");
         return true;
      }
      // The first document with a matching ID is used. An ID not in the list is an error, not a
      // failed check.
      final WorkflDocument document = documents.stream()
               .filter(d -> documentId.equals(d.getId()))
               .findFirst()
               .orElseThrow(() -> new ErrorCodeException("Given document list does not contain document with ID: " + documentId));

      if(!StringUtils.isPdf(documentBytes)) {
         throw new ErrorCodeException("Uploaded document is not a PDF document.");
      }

      // Signed data takes precedence over the raw data. The stored signature count therefore
      // includes signatures already added in earlier steps.
      final byte[] docBytes = document.getSignedData() == null ? document.getData() : document.getSignedData();

      try {
         // Parse errors of the stored document and of the upload's signature count both become
         // ErrorCodeException. The original exception is kept as the cause.
         final int signaturesInStoredDocument = new PdfDocument2(docBytes).getSignatureCount();
         return checkSignatureRequirements(documentBytes, signatureAction, signaturesInStoredDocument, certificates, addToCertRegistry, connection, session);
      } catch (final PdfException | ParseException pdfEx) {
         throw new ErrorCodeException("Could not parse PDF document: " + pdfEx.getMessage(), pdfEx);
      }
   }

   /**
    * Checks the signatures added after the first {@code signaturesInStoredDocument} ones (ordered by signing time)
    * against the seal, qualified and advanced signature requirements of the signature action.
    */
   private final boolean checkSignatureRequirements(final byte[] documentBytes, final int signatureAction,
                                                    final int signaturesInStoredDocument,
                                                    final Map<String, CertificateCheckResult> certificates, final boolean addToCertRegistry,
                                                    final Connection connection, final AppContext session) throws ErrorCodeException {

      boolean hasSignature = false;
      boolean hasQualifiedSignature = false;
      boolean hasSeal = false;

      final CertificateCheckResult[] checkResults = getSignerCertificates(documentBytes, certificates, addToCertRegistry, connection, session);
      // The sort is by signing time so that the signatures already in the stored document come
      // first and can be skipped by count. For example, if the stored document holds 2 signatures
      // and the upload holds 3, only index 2, the newest, is evaluated.
      Arrays.sort(checkResults, Comparator.comparing(CertificateCheckResult::getSigningTime));
      // If the upload has no more signatures than the stored document, the loop does not run and
      // all three flags stay false. Any required signature kind then fails.
      for(int i = signaturesInStoredDocument; i < checkResults.length; i++) {
         final CertificateCheckResult checkResult = checkResults[i];
         if(checkResult != null) {
            hasSignature = true;
            hasQualifiedSignature = hasQualifiedSignature || checkResult.isQualified();
            hasSeal = hasSeal || checkResult.isSeal();
         }
         else {
            throw new ErrorCodeException("Could not retrieve certificate from uploaded signature.");
         }
      }

      // The requirements are checked in the order seal, qualified, advanced. The first unmet one
      // is logged and returns false. An action that requires none of them returns true.
      if(WorkflowActionTypeDao.isSeal(signatureAction) && !hasSeal) {
         Logger.logInfo("Uploaded document does not contain a digital seal, but a digital seal was required.");
         return false;
      }
      if(WorkflowActionTypeDao.isQualifiedSignature(signatureAction) && !hasQualifiedSignature) {
         Logger.logInfo("Uploaded document does not contain a qualified signature, but a qualified signature was required.");
         return false;
      }
      if(WorkflowActionTypeDao.isAdvancedSignature(signatureAction) && !hasSignature) {
         Logger.logInfo("Uploaded document does not contain an advanced signature, but an advanced signature was required.");
         return false;
      }

      return true;
   }

   @NotNull
   private final CertificateCheckResult[] getSignerCertificates(final byte[] documentBytes,
                                                                final Map<String, CertificateCheckResult> certificates,
                                                                final boolean addToCertRegistry,
                                                                final Connection connection,
                                                                final AppContext session) throws ErrorCodeException {
      // An empty document is rejected with 400 before any verification is attempted.
      if(documentBytes.length == 0) {
         throw new ErrorCodeException("Given document must not be empty.", 400);
      }
      final ResVerifySignature resVerifySignature = verifySignature(null, documentBytes,
               true, session, connection);
      // A non-zero status means verification could not run and is reported as 400. A verification
      // that ran but found an invalid signature is reported without a status code.
      if(resVerifySignature.getStatusCode() != 0) {
         throw new ErrorCodeException("Could not verify signature: " + resVerifySignature.getStatusMsg(), 400);
      }
      if(!resVerifySignature.getValid()) {
         throw new ErrorCodeException("At least one signature in the given document is not valid.");
      }
      final DocumentSigCheckResult[] documentSigCheckResult = resVerifySignature.getDocumentSigCheckResult();
      // Only the first document result is read. A missing or empty result array, or a missing or
      // empty certificate array, is an error, so a successful return always holds at least one
      // element.
      if(documentSigCheckResult != null && documentSigCheckResult.length != 0) {
         final CertificateCheckResult[] checkResults = documentSigCheckResult[0].getSignerCertCheckResults();
         if(checkResults != null && checkResults.length != 0) {
            // Only the first certificate is registered, keyed by its serial number. A certificate
            // already in the map under the same serial is replaced. When addToCertRegistry is
            // true, the map must accept put.
            if(addToCertRegistry) {
               Logger.logInfo("Document was signed by SecSigner. Assigning certificates to user.");
               certificates.put(checkResults[0].getSerialNumber(), checkResults[0]);
            }
            return checkResults;
         }
         throw new ErrorCodeException("Could not retrieve certificate from given signature.");
      }
      throw new ErrorCodeException("Could not retrieve signer from given signature.");
   }

   /**
    * Resume workflow execution for portfolio
    *
    * @throws StatusException
    * @throws SQLException
    */
   private final void finishStepWithRevisions(final Long transactionId, final AppContext dbSession, final Connection connection) throws StatusException, SQLException, ErrorCodeException {
      // This order matters. attachExternalSignatures reads the signature revision rows, and
      // deleteRevisionEntries removes them only after the step has moved on. Deleting earlier
      // would make attachExternalSignatures throw because it finds no revision documents.
      final WorkflPortfolio portfolio = loadPortfolio(transactionId, dbSession, connection);

      SecPkiSessionRegistry.getInstance().getPortfolioStatusChecker().checkStatusInArrays(portfolio, approvalStatusCodes, null);
      final WorkflPfStep currentStep = loadCurrentStep(portfolio.getWorkflPfStepId(), dbSession, connection);
      // This throws when the step has no signature revision rows. A step can only be finished this
      // way once at least one external signature was uploaded.
      attachExternalSignatures(portfolio, currentStep, dbSession, connection);

      final PortfolioEvent2 event = PortfolioEvent2.create(portfolio, 15);
      dispatchEvent(portfolio, currentStep.getId(), event, dbSession, connection);
      recordEvent(portfolio, currentStep, event);
      //continue normal execution
      moveToNextSteps(Collections.singletonList(PortfolioStepPair2.create(portfolio, currentStep, getRequestData())), (Integer) null, dbSession, connection);
      // Removes the same revision rows that attachExternalSignatures selected, along with the
      // step's approvals of status 1.
      deleteRevisionEntries(portfolio, currentStep, dbSession, connection);
   }

   /**
    * Handle rejection of direct signature
    *
    * @throws SQLException
    * @throws ErrorCodeException
    * @throws StatusException
    */
   private final void rejectStep(final Long basePfId, final AppContext dbSession, final Connection connection)
         throws SQLException, ErrorCodeException, StatusException {
      final WorkflPortfolio portfolio = loadPortfolio(basePfId, dbSession, connection);

      final PortfolioStatusChecker pfService = SecPkiSessionRegistry.getInstance().getPortfolioStatusChecker();
      pfService.checkStatusInArrays(portfolio, approvalStatusCodes, null);
      final WorkflPfStep currentStep = loadCurrentStep(portfolio.getWorkflPfStepId(), dbSession, connection);
      final PortfolioEvent2 event = PortfolioEvent2.create(portfolio, 16, null);
      dispatchEvent(portfolio, currentStep.getId(), event, dbSession, connection);
      recordEvent(portfolio, currentStep, event);
      // Unlike rejectStepWithoutCleanup, the revision and approval rows of the step are removed
      // after the cancel.
      cancelStep(portfolio, currentStep, false, dbSession, connection);
      deleteRevisionEntries(portfolio, currentStep, dbSession, connection);
   }

   /**
    * Stores the externally created signatures of the step's revision documents, when it has any,
    * in the matching workflow documents.
    */
   private final void attachAvailableExternalSignatures(final WorkflPortfolio portfolio, final WorkflowStep step, final AppContext dbSession, final Connection connection)
         throws SQLException, ErrorCodeException, StatusException {
      final WorkflRevsnDoc reVd = new WorkflRevsnDoc();
      reVd.setPortfolioId(portfolio.getId());
      reVd.setTransactionId(portfolio.getTransactionId());
      reVd.setWorkflPfStepId(step.getId());
      reVd.setIsSignature(true);
      if (!new RevisionDocDao(dbSession, getDaoContext()).findByExample(reVd, connection).isEmpty()) {
         attachExternalSignatures(portfolio, step, dbSession, connection);
      }
   }

   /**
    * Stores the externally created signatures of the step's revision documents in the matching workflow documents.
    *
    * @throws SQLException
    * @throws ErrorCodeException
    * @throws StatusException
    */
   private final void attachExternalSignatures(final WorkflPortfolio portfolio, final WorkflowStep step, final AppContext dbSession, final Connection connection)
         throws SQLException, ErrorCodeException, StatusException {

      final WorkflRevsnDoc reVd = new WorkflRevsnDoc();
      reVd.setPortfolioId(portfolio.getId());
      reVd.setTransactionId(portfolio.getTransactionId());
      reVd.setWorkflPfStepId(step.getId());
      reVd.setIsSignature(true);
      // The filter is portfolio ID, transaction ID, step ID and the signature flag.
      // deleteRevisionEntries uses the same filter.
      final List<WorkflRevsnDoc> signatures = new RevisionDocDao(dbSession, getDaoContext()).findByExample(reVd, connection);
      if (signatures.isEmpty()) {
         throw newServiceError("Did not find any revision documents in WorkflRevsnDoc for portfolio with ID '" + portfolio.getId() + "' and workflow step ID '" + step + "'.");
      }

      final boolean documentInDatabase = true;
      final WorkflDocumentDao2 documentDao = new WorkflDocumentDao2(dbSession, getDaoContext());
      final List<WorkflDocument> documents = documentDao.listByPortfolio(portfolio.getId(), documentInDatabase, connection);
      if (CollectionUtils.isNullOrEmpty(documents)) {
         throw new ErrorCodeException("Cannot verify externally signed documents. Portfolio with ID '" + portfolio.getId() + "' does not contain any documents to verify against.", 500);
      }

      if(connection instanceof TrackedConnection) {
         ((TrackedConnection) connection).reset();
      }

      // A failure to store one signature aborts the loop. Signatures stored for earlier revision
      // rows in this loop are not undone here.
      for(final WorkflRevsnDoc revisionDocSig : signatures) {
         final byte[] signatureBinary;

         final String signatureFileName = revisionDocSig.getSigStoredFileName();
         // A stored file name takes precedence over the signature bytes in the row. An unreadable
         // file is an error, not a skip.
         if (null != signatureFileName) {
            try {
               signatureBinary = FileUtil.readFileBytes(signatureFileName);
            } catch (final IOException ex) {
               throw new StatusException("Could not read the externally signed document (workflow revision signature with ID " +
                                             revisionDocSig.getId() + ") from " + signatureFileName + ": " + ex.getMessage(), ex);
            }

         } else {
            signatureBinary = revisionDocSig.getSignatureBytes();
         }

         // A row that has neither a file nor bytes is skipped without a log entry.
         if (null == signatureBinary) {
            continue;
         }

         Long workflowDocumentId = null;
         for (final WorkflDocument document : documents) {
            final byte[] documentBinary;
            if(documentInDatabase) {
               documentBinary = document.getData();
            }
            else {
               documentBinary = readDocumentBytes(document, dbSession);
            }

            // A PDF document matches only a byte-identical signature binary. A non-PDF document is
            // compared by signatureMatches only against a non-PDF signature. A PDF signature never
            // matches a non-PDF document. The first match wins.
            if (StringUtils.isPdf(documentBinary)) {
               if (ByteUtils.areEqual(signatureBinary, documentBinary)) {
                  workflowDocumentId = document.getId();
                  break;
               }
            } else if (!StringUtils.isPdf(signatureBinary)) {
               try {
                  if (signatureMatches(documentBinary, signatureBinary, dbSession, connection)) {
                     workflowDocumentId = document.getId();
                     break;
                  }
               } catch (final Exception ex) {
                  Logger.logException(ex);
               }
            }
         }

         // An unmatched signature is only logged as a warning. The step still finishes.
         if (workflowDocumentId == null)  {
            Logger.logWarning("Did not find a corresponding workflow document for revision document '" + revisionDocSig.getSignatureName() + "'.");
         } else {
            try {
               storeExternalSignature(workflowDocumentId, revisionDocSig.getSignatureName(), signatureBinary, documentDao, connection);
            } catch(final Exception e) {
               throw newServiceError("Could not write the external signature in workflow document " + workflowDocumentId + " to a storage file", e);
            }
         }
      }
   }

   /**
    * Agree postal workflow step.
    *
    * @param basePfId Portfolio ID
    * @throws ErrorCodeException if no such Portoflio or session is not external
    * @throws StatusException other errors
    */
   private final void addPostalApproval(final Long basePfId, final AppContext dbSession, final Connection connection)
                                                                                           throws SQLException, ErrorCodeException, StatusException {
      final WorkflPortfolio pFolio = loadPortfolio(basePfId, dbSession, connection);
      // The checks run in this order: the portfolio exists, it is still open, the session is
      // external, and the session is bound to this portfolio. All failures are reported as 403.
      if (pFolio == null) {
         throw new ErrorCodeException("The portfolio doesn't exist.", 403);
      }
      if (WorkflPfStatusDao.isFinishedOrCanceled(pFolio.getStatusId().intValue())) {
         throw new ErrorCodeException("The portfolio with ID '" + basePfId + "' is already finished or canceled.", 403);
      }
      if ( ! (this.accessChecker instanceof PortalExternalSession2)) {
         throw new ErrorCodeException("Session is not an external session.", 403);
      }
      final PortalExternalSession2 portalSession = (PortalExternalSession2)this.accessChecker;
      if ( ! portalSession.getPortfolioId().equals(basePfId)) {
         throw new ErrorCodeException("External user is not allowed to access portfolio " + basePfId,
                                                                                 403);
      }
      // The step comes from the external session, not from the portfolio's current step ID.
      final WorkflPfStep pfStep = portalSession.getWorkflowStep();
      final Long basePfStepId = pfStep.getId();

      // This entry carries status 3. The delegate approval below uses status 2.
      final WorkflPfApproval apprEntry = new WorkflPfApproval();
      apprEntry.setPortfolioId(basePfId);
      apprEntry.setWorkflPfStepId(basePfStepId);
      apprEntry.setStatus(3L);
      final WorkflPfApprovalService pfAprService
                                = new WorkflPfApprovalService(dbSession, getDaoContext());
      try {
         pfAprService.findLatestApproval(apprEntry, connection);
      } catch (final DatabaseException2 dbException2) {
         throw newServiceError("Cannot insert workflow approval for postal request.", dbException2);
      }

      SecPkiSessionRegistry.getInstance().getApprovalService().registerApproval(pFolio, apprEntry);

      final PortfolioEvent2 pEvent = PortfolioEvent2.create(pFolio,
                                                          43);
      dispatchEvent(pFolio, basePfStepId, pEvent, dbSession, connection);
      recordEvent(pFolio, pfStep, pEvent);
   }



   /**
    * Agree delegate on signer workflow step.
    *
    * @param basePfId Portfolio ID
    * @param delegateId ignored delegate ID
    * @param delegate object containing delegate identifiers
    * @throws ErrorCodeException if no such Portfolio or session is not external
    * @throws StatusException other errors
    */
   private final void addSignerDelegateApproval(final Long basePfId, final Long delegateId,
                        final DelegateRequest delegate, final AppContext dbSession, final Connection connection)
                                                                   throws SQLException, ErrorCodeException, StatusException {
      // The guard sequence is the same as in addPostalApproval. delegateId is not read anywhere in
      // this method.
      final WorkflPortfolio pFolio = loadPortfolio(basePfId, dbSession, connection);
      if (pFolio == null) {
         throw new ErrorCodeException("The portfolio doesn't exist.", 403);
      }
      if (WorkflPfStatusDao.isFinishedOrCanceled(pFolio.getStatusId().intValue())) {
         throw new ErrorCodeException("The portfolio with ID '" + basePfId + "' is already finished or canceled.", 403);
      }
      if ( ! (this.accessChecker instanceof PortalExternalSession2)) {
         throw new ErrorCodeException("Session is not an external session.", 403);
      }
      final PortalExternalSession2 portalSession = (PortalExternalSession2)this.accessChecker;
      if ( ! portalSession.getPortfolioId().equals(basePfId)) {
         throw new ErrorCodeException("External user is not allowed to access portfolio " + basePfId,
                                                                                 403);
      }
      final WorkflPfStep pfStep = portalSession.getWorkflowStep();
      final Long basePfStepId = pfStep.getId();

      final WorkflPfApproval apprEntry = new WorkflPfApproval();
      apprEntry.setPortfolioId(basePfId);
      apprEntry.setWorkflPfStepId(basePfStepId);
      apprEntry.setStatus(2L);
      final WorkflPfApprovalService pfAprService
                                = new WorkflPfApprovalService(dbSession, getDaoContext());
      try {
         pfAprService.findLatestApproval(apprEntry, connection);
      } catch (final DatabaseException2 dbException2) {
         throw newServiceError("Cannot insert workflow approval for signer delegate request.", dbException2);
      }

      // Insert the delegate data:
      final WorkflApprovData approvalData = new WorkflApprovData();
      approvalData.setPortfolioId(basePfId);
      approvalData.setWorkflPfStepId(basePfStepId);
      // The ID is read from apprEntry after the approval-service call above. The data row
      // therefore refers to whatever ID that call left in the entry.
      approvalData.setApprovalId(apprEntry.getId());
      approvalData.setEmailAddress(delegate.getEmailAddress());
      // A phone number is set only when both the street and the phone fields have text. Otherwise
      // the data row has no phone number.
      if (StringUtils.hasText(delegate.getStreet()) && StringUtils.hasText(delegate.getPhone())) {
         final PhoneNumber pNumber = PhoneNumberFormatter.parse(delegate.getStreet(),
                                     delegate.getPhone());
         approvalData.setPhoneNumber(pNumber.getNumber());
      }
      approvalData.setOrganizationName(delegate.getOrganizationName());
      approvalData.setFirstName(delegate.getFirstName());
      approvalData.setLastName(delegate.getLastName());
      final WorkflowApprovDataDao.DelegationScenario dScenario
                               = WorkflowApprovDataDao.DelegationScenario.fromScenarioName(
                                                                     delegate.getDelegationType());
      approvalData.setDelegationTypeId(dScenario.getTypeId());

      final WorkflowApprovDataDao wappDataDao
                               = new WorkflowApprovDataDao(dbSession, getDaoContext());
      try {
         wappDataDao.insertApprovalData(approvalData, connection);
      } catch (final DatabaseException2 dbException2) {
         throw newServiceError("Cannot insert workflow approval data for signer delegate request.",
                                                                                        dbException2);
      }

      SecPkiSessionRegistry.getInstance().getApprovalService().registerApproval(pFolio, apprEntry);

      final PortfolioEvent2 pEvent = PortfolioEvent2.create(pFolio,
                                                        44);
      dispatchEvent(pFolio, basePfStepId, pEvent, dbSession, connection);
      recordEvent(pFolio, pfStep, pEvent);
   }



   /**
    * Handle rejection of direct signature without deleting the revision entries of the step.
    *
    * @throws SQLException
    * @throws ErrorCodeException
    * @throws StatusException
    */
   private final void rejectStepWithoutCleanup(final Long basePfId, final AppContext dbSession, final Connection connection)
         throws SQLException, ErrorCodeException, StatusException {
      // This is the same as rejectStep, except that the step's revision and approval rows are
      // kept.
      final WorkflPortfolio portfolio = loadPortfolio(basePfId, dbSession, connection);

      final PortfolioStatusChecker pfService = SecPkiSessionRegistry.getInstance().getPortfolioStatusChecker();
      pfService.checkStatusInArrays(portfolio, approvalStatusCodes, null);
      final WorkflPfStep currentStep = loadCurrentStep(portfolio.getWorkflPfStepId(), dbSession, connection);
      final PortfolioEvent2 event = PortfolioEvent2.create(portfolio, 16, null);
      dispatchEvent(portfolio, currentStep.getId(), event, dbSession, connection);
      recordEvent(portfolio, currentStep, event);
      cancelStep(portfolio, currentStep, false, dbSession, connection);
   }






   /**
    * Stores the externally created signature of a workflow document. If a {@link DiskDocumentStore} is configured as the
    * default provider, the signature is written to a temporary file of that store; otherwise, it is stored in the database.
    *
    * @param documentId the worfklowDocumentId that is associated with the signature document.
    * @param storedName the original file name of the signature document.
    * @param signatureDocument the contents of the signature document.
    * @param documentDao a {@link WorkflDocumentDao2} object that will be used to store the signature document.
    * @param connection a DB connection.
    *
    * @throws IOException if a generated storage file cannot be written.
    * @throws DatabaseException2
    * @throws StatusException
    * @throws SQLException
    * @throws ErrorCodeException
    */
   private static void storeExternalSignature(final Long documentId, final String storedName, final byte[] signatureDocument, final WorkflDocumentDao2 documentDao, final Connection connection)
         throws IOException, DatabaseException2, StatusException, SQLException, ErrorCodeException {
      // docInDb selects the target row by ID only. docUpdate holds the new values.
      final WorkflDocument docInDb = new WorkflDocument();
      docInDb.setId(documentId);

      final WorkflDocument docUpdate = new WorkflDocument();
      docUpdate.setStoredName(storedName);
      // The content size is the byte length of the signature, independent of where the signature
      // is stored.
      docUpdate.setContentSize(Long.valueOf(signatureDocument.length));
      final DiskDocumentStore documentStore = (DiskDocumentStore) DocumentStorageService.getInstance().getStore();
      if(null != documentStore) {
         // Write the signature to a temporary file of the document store.
         final File tempFile = documentStore.createTempFile();
         Logger.logVerbose("Writing the externally created signature to the storage file " + tempFile.getAbsolutePath() + '.');
         SecureFileUtil.writeFileTo(tempFile, signatureDocument);
         docUpdate.setFilePath(tempFile.getAbsolutePath());
         docUpdate.setFieldNames(new String[]{ "signature" });

      } else {
         // Store the signature in the database.
         Logger.logVerbose("Writing the externally created signature to the database.");
         docUpdate.setContent(signatureDocument);
         docUpdate.setFieldNames(new String[]{ "sigStoredFileName" });
      }
      final long updateCount = documentDao.updateDocument(docUpdate, docInDb, connection);
      // Exactly one row must change. Zero rows (no document with this ID) or more than one row are
      // both errors.
      if (updateCount != 1) {
         throw internalError("Could not copy revision document to WorkflDocument. " + updateCount + " documents have been updated in database.");
      }
   }


   /**
    * Reads the contents of a workflow document from the document store into a byte array.
    *
    * @param document the portfolio's document whose contents will be read.
    *
    * @throws StatusException if the document cannot be read.
    */
   private static byte[] readDocumentBytes(final WorkflDocument document, final AppContext dbSession)
         throws StatusException {

      // Any failure, including a runtime exception, is wrapped with the document ID so the failing
      // document can be identified.
      try {
         return WorkflDocumentDao2.readDocumentData(document, Integer.MAX_VALUE);

      } catch (final Exception ex) {
         throw new StatusException(
                  "Could not read the document from document store. Workflow document ID " +
                  document.getId() + ": " + ex.getMessage(), ex);
      }
   }

   /**
    * Delete revision document (if any) and approval documents of this step
    *
    * @throws StatusException
    * @throws SQLException
    */
   private final void deleteRevisionEntries(final WorkflPortfolio p, final WorkflowStep s, final AppContext dbSession, final Connection connection)
         throws StatusException, SQLException {
      final WorkflRevsnDoc reVd = new WorkflRevsnDoc();
      reVd.setPortfolioId(p.getId());
      reVd.setTransactionId(p.getTransactionId());
      reVd.setWorkflPfStepId(s.getId());
      reVd.setIsSignature(true);

      final RevisionDocDao revisionDocDao = BusinessLogicRegistry.getInstance(RevisionDocDao.class);
      // The counts are only logged. Zero deleted rows is not an error.
      final long count = revisionDocDao.deleteBoCount(reVd, connection);
      Logger.logVerbose("Deleted " + count + " entries from table WorkflRevsnDoc for portfolio with ID '" + p.getId() + "' and workflow step ID '" + s + "'.");

      final WorkflPfApproval wfa = new WorkflPfApproval();
      wfa.setPortfolioId(p.getId());
      wfa.setWorkflPfStepId(s.getId());
      // Only approvals with status 1 are removed. Approvals with other statuses for the step
      // remain.
      wfa.setStatus(1L);
      final WorkflPfApprovalService workflPfApprovalDao = BusinessLogicRegistry.getInstance(WorkflPfApprovalService.class);
      final long count2 = workflPfApprovalDao.deleteBoCount(wfa, connection);
      Logger.logVerbose("Deleted " + count2 + " entries from table WorkflApproval for portfolio with ID '" + p.getId() + "' and workflow step ID '" + s + "'.");
   }

   /*************************************************************************************************************
    * Direct signature handling methods
    *************************************************************************************************************/

   /**
    * Creates and persists the initial step and signer of a direct signature portfolio.
    *
    * @throws StatusException
    * @throws SQLException
    * @throws ErrorCodeException
    */
   private final WorkflPortfolio initializeWorkflow(WorkflPortfolio portfolio,
                                              final WorkflowPreset workflowPreset,
                                              final Long actionType, final WorkflowConf wflConf,
                                              final AppContext dbSession,
                                              final Connection connection)
         throws StatusException, SQLException, ErrorCodeException {
      //builds and persists initial workflow step

      //Step
      final WorkflPfStep step = new WorkflPfStep();
      // The first step gets index 0 and takes its workflow index from the portfolio's start index.
      step.setPortfolioId(portfolio.getId());
      step.setWorkflowIndex(portfolio.getStartIndex());
      step.setProcessed(Boolean.FALSE);
      step.setDeleted(Boolean.FALSE);
      step.setFlag(Boolean.FALSE);
      step.setIndex(0L);

      // The method stays 1 unless the action is a seal and signing is enabled. In that case the
      // precedence is remote (2), then qualified (3), then seal (5). For example, a seal action
      // with sign, qualified and seal enabled and remote disabled gets 3.
      Long secMethod = 1L;
      if(WorkflowActionTypeDao.isSeal(actionType.intValue()) && wflConf.isSignEnabled()) {
         if(wflConf.isRemoteEnabled()) {
            secMethod = 2L;
         }
         else if(wflConf.isQualifiedEnabled()) {
            secMethod = 3L;
         }
         else if (wflConf.isSealEnabled()) {
            secMethod = 5L;
         }
      }

      final Long workflowActionId;
      try {
         final WorkflowActionDao seActionDao  = BusinessLogicRegistry.getInstance(WorkflowActionDao.class);
         workflowActionId = seActionDao.insertWorkflowAction(actionType, secMethod, connection);
      } catch (DatabaseException2 dbE){
         throw newServiceError("Cannot insert WorkflowAction", dbE);
      }
      step.setWorkflowActionId(workflowActionId);

      try {
         final WorkflPfStepDao2 stepDao = BusinessLogicRegistry.getInstance(WorkflPfStepDao2.class);
         stepDao.isLastStep(step, connection);
      } catch (DatabaseException2 e) {
         throw newServiceError("Cannot insert workflow portfolio step", e);
      }

      //Signer
      final WflPfStepSigner wflStepSigner = new WflPfStepSigner();

      // The signer is bound to the step via step.getId(), so the step must be persisted before
      // this point.
      wflStepSigner.setWorkflPfStepId(step.getId());
      wflStepSigner.setPortfolioId(portfolio.getId());
      wflStepSigner.setSignerType(1L);
      wflStepSigner.setSignerName(accessChecker.getUserName());
      wflStepSigner.setUserIdId(getSessionUserId());
      wflStepSigner.setIsExtern(Boolean.FALSE);
      wflStepSigner.setIsSubstitute(Boolean.FALSE);
      wflStepSigner.setIsDelegate(Boolean.FALSE);
      wflStepSigner.setIsPlaceholder(Boolean.FALSE);
      wflStepSigner.setInformSignerToSign(Boolean.FALSE);
      wflStepSigner.setInformSignerAtEnd(Boolean.FALSE);
      wflStepSigner.setActive(Boolean.TRUE);

      try {
         final WflPfStepSignerDao2 signerDao = BusinessLogicRegistry.getInstance(WflPfStepSignerDao2.class);
         signerDao.insertSigner(wflStepSigner, connection);
      } catch (DatabaseException2 e) {
         throw newServiceError("Cannot insert workflow portfolio step signer", e);
      }

      //generate a transaction ID
      final String transactionID = generateTransactionId(portfolio.getId(), dbSession, connection);

      portfolio.setWorkflPfStepId(step.getId());
      portfolio.setWorkflPfStatusId(workflowPreset.getId());
      portfolio.setWorkflowPresetName(workflowPreset.getPresetName());
      portfolio.setSignerAreOrdered(workflowPreset.getDirectSignature());
      // The generated transaction ID is stored in the status text.
      portfolio.setStatusText(transactionID);
      portfolio.setSealDocsAtEnd(Boolean.TRUE);

      try {
         BusinessLogicRegistry.getInstance(PortfolioCleanupService.class).updateBo(portfolio, connection);
      } catch (DatabaseException2 e) {
         throw newServiceError("Cannot update workflow portfolio ", e);
      }


      final Map additionalParams = newDefaultMap();

      populateStep(step, portfolio.getId(), additionalParams, null, null, false, dbSession, connection);

      // A null wait time falls back to the configured default. A negative value is treated like
      // zero, so no wait happens.
      final long waitTime = wflConf.getPortfolioVirusScanWait() == null ? WorkflowConfDao2.zeroDefault : wflConf.getPortfolioVirusScanWait();
      // Event 2 is sent exactly once on success. With a wait time it follows event 24 after the
      // wait; without one it is the start event.
      final PortfolioEvent2 eStart = PortfolioEvent2.create(portfolio, 0L < waitTime
                                                              ? 24 : 2);
      dispatchEvent(portfolio, step.getId(), eStart, dbSession, connection);
      recordEvent(portfolio, step, eStart);


      if (waitTime > 0) { // wait for requested time interval
         final WorkflDocumentDao2 bLReg = BusinessLogicRegistry.getInstance(WorkflDocumentDao2.class);
         // The documents are listed before waiting. A portfolio without documents fails before any
         // wait.
         final List<WorkflDocument> documents = bLReg.listByPortfolio(portfolio.getId(), false, false, connection);
         if (documents.isEmpty()) {
            throw newServiceError("Cannot direct sign a portfolio without any documents");
         }

         try {
            signDirectly(waitTime, documents);

         } catch (final InterruptedException intEx) {
            throw new ErrorCodeException("The request was interruped.", intEx);
         }

         // The decline is recorded before the exception, so the portfolio is not returned when the
         // virus scanner removed a document.
         if (hasDeletedDocuments(portfolio.getId(), dbSession, connection)) {
            Logger.logInfo("The workflow portfolio " + portfolio.getId() +
                        " will be deleted since at least one of its documents has apparently been removed by the virus scanner.");

            final PortfolioEvent2 declineEvent = new PortfolioEvent2(portfolio,
                    25, "The external virus scan has deleted documents of the portfolio.");
            SecPkiSessionRegistry.getInstance().getPortfolioService().applyChange(portfolio, step, declineEvent);

            throw new ErrorCodeException(translateMessage("80000877"));
         }

         final PortfolioEvent2 ePEnd = PortfolioEvent2.create(portfolio, 2);
         dispatchEvent(portfolio, step.getId(), ePEnd, dbSession, connection);
         recordEvent(portfolio, step, ePEnd);
      }

      return portfolio;

   }

   /** Whether the feature flag of the configuration is set and the session user is the starter of the given
    * portfolio or has the manager role for the workflow preset.
    *
    * @throws StatusException
    * @throws SQLException
    * @throws ErrorCodeException
    */
   private final boolean isManagedByUser(final WorkflowConf wflConf, final WorkflPortfolio pFolio,
                         final AppContext dbSession, final Connection connection)
                                                                      throws SQLException, ErrorCodeException, StatusException {
      boolean result = false;
      // Only an exact true enables the check. A null or false flag returns false without a
      // database lookup.
      if (SoapRequestUtils.isExactlyTrue(wflConf.getFeatureFlag())) {
         result = isStarterOrManager(pFolio, dbSession, connection);
      }
      return result;
   }

   /** Whether session user is the starter of the given portfolio or has the manager role for the workflow preset.
    *
    * @param pFolio the given portfolio
    * @param dbSession DB session parameter needed for database operations
    * @param connection DB connection parameter needed for database operations
    * @return true, if session user is the starter or manager, and false otherwise
    * @throws ErrorCodeException if the session user ID is null.
    * @throws SQLException
    * @throws StatusException
    */
   private final boolean isStarterOrManager(final WorkflPortfolio pFolio,
                        final AppContext dbSession, final Connection connection)
                                                               throws ErrorCodeException, SQLException, StatusException {
      final Long sessionUserId = getSessionUserId();
      // A missing session user is an error rather than "not authorized".
      if (sessionUserId == null) {
         throw newServiceError("Session user ID is null.");
      }
      final boolean sessionUserIsStarter = pFolio.isStartedBy(sessionUserId);
      // If the user is the starter, the manager role lookup is skipped.
      return sessionUserIsStarter || hasManagerRole(pFolio, sessionUserId, dbSession, connection);
   }

   /** Checks whether session user is the starter of the given portfolio or has the manager role for
    * the workflow preset, and if not, throws an exception.
    *
    * @param pFolio the given portfolio
    * @param dbSession DB session parameter needed for database operations
    * @param connection DB connection parameter needed for database operations
    * @throws ErrorCodeException if the session user is neither the workflow starter, nor does it have the manager role.
    * @throws SQLException
    * @throws StatusException
    */
   private final void checkStarterOrManager(final WorkflPortfolio pFolio,
                        final AppContext dbSession, final Connection connection)
                                                               throws ErrorCodeException, SQLException, StatusException {
      final boolean authorized = isStarterOrManager(pFolio, dbSession, connection);
      if ( ! authorized) {
         throw newServiceError("Session user is not workflow starter or manager.");
      }
   }

  /**
   * Writes the event into the workflow history of the portfolio, with the client of the request.
   */
  private final void recordEvent(final WorkflPortfolio portfolio, final WorkflPfStep step, final PortfolioEvent2 event)
      throws StatusException, SQLException, ErrorCodeException {
    SecPkiSessionRegistry.getInstance().getWorkflowHistoryService().updateWorkflowHistory(portfolio, step, event,
        accessChecker == null ? null : accessChecker.getUserAgent(), getClientAddress());
  }

  /**
   * Writes the event into the workflow history of the portfolio for the change the holder
   * describes; preferredStep overrides the logged access type when it is given.
   */
  private final void recordEvent(final WorkflPortfolio portfolio, final WorkflPfStep step, final PortfolioHolder target,
      final PortfolioEvent2 event, final Integer preferredStep) throws StatusException, SQLException, ErrorCodeException {
    SecPkiSessionRegistry.getInstance().getWorkflowHistoryService().updateWorkflowHistory(portfolio, step, target, event,
        preferredStep, accessChecker == null ? null : accessChecker.getUserAgent(), getClientAddress());
  }

  /**
   * Writes the event into the workflow history of the portfolio for the step with the given id.
   */
  private final void recordEvent(final WorkflPortfolio portfolio, final Long stepId, final PortfolioEvent2 event,
      final AppContext appContext, final Connection connection) throws StatusException, SQLException, ErrorCodeException {
    recordEvent(portfolio, stepId == null ? null : loadStep(stepId, appContext, connection), event);
  }

  /**
   * Sends the mails the portfolio's status change calls for.
   */
  private final void dispatchEvent(final WorkflPortfolio portfolio, final Long stepId, final PortfolioEvent2 event,
      final AppContext appContext, final Connection connection) throws StatusException, SQLException, ErrorCodeException {
    final WorkflPfStep step = stepId == null ? null : loadStep(stepId, appContext, connection);
    SecPkiSessionRegistry.getInstance().getWorkflowMailService().sendPortfolioStatusMails(portfolio, step, event);
  }

  // ---------------------------------------------------------------- helpers of the actions above

  /** The service that keeps the signature processes of this request's session. */
  private SessionSignProcessService getSignProcessService() {
    return new SessionSignProcessService(session);
  }

  /**
   * The name with every character that is not allowed in a file name (path separators, control
   * characters and : * ? " < > |) replaced by an underscore; null stays null.
   */
  private static String sanitizeFileName(final String name) {
    if (name == null) {
      return null;
    }
    final StringBuilder sb = new StringBuilder(name.length());
    for (int i = 0; i < name.length(); i++) {
      final char c = name.charAt(i);
      sb.append(c < 0x20 || c == 0x7f || "/\\:*?\"<>|".indexOf(c) >= 0 ? '_' : c);
    }
    return sb.toString().trim();
  }

  /** An internal error (500) of this request. */
  private static ErrorCodeException errorFor(final String message) {
    return internalError(message);
  }

  /** Same as {@link #errorFor(String)}. */
  private static ErrorCodeException newError(final String message) {
    return internalError(message);
  }

  /** An internal error (500) for a step of a signature process that failed with the cause. */
  private static ErrorCodeException createProcessException(final String message, final Exception cause) {
    return internalError(message + ". Reason: " + cause.getLocalizedMessage(), cause);
  }

  /** The error for a command that this resource does not know. */
  private ErrorCodeException unknownActionException() {
    return unknownAction();
  }

  /** The error (400) for an action that the portfolio in its present state does not allow. */
  private ErrorCodeException unsupportedAction(final String action) {
    return new ErrorCodeException("The action '" + action + "' is not supported for this portfolio.", 400);
  }

  /** The portfolio named by the SPPortfolio parameter of the request. */
  private Long getPortfolioId() {
    return getLongParam("SPPortfolio");
  }

  /** The id in the path segment at the index. */
  private Long getFlagId(final int index) {
    return getIdFromSegment(index);
  }

  /** The first of the named parameters as a number, null when none is given. */
  private Integer getIntegerParameter(final String[] names) throws ErrorCodeException {
    final String value = getParamValue(names);
    if (StringUtils.isBlank(value)) {
      return null;
    }
    try {
      return Integer.valueOf(value.trim());
    } catch (NumberFormatException e) {
      throw parseParameterError(names[0]);
    }
  }

  /** True only when the value under the key is true. */
  private boolean getBooleanValue(final String key, final Map<String, Object> values) {
    return Boolean.TRUE.equals(JsonParams.getBoolean(values, key));
  }

  /** Whether the request path holds one of the named segments. */
  private boolean hasAnyOption(final String... names) {
    for (String name : names) {
      if (hasRole(name)) {
        return true;
      }
    }
    return false;
  }

  /** Whether the request path holds the named segment. */
  private boolean isOptionEnabled(final String name) {
    return hasRole(name);
  }

  /** A new, empty map whose entries keep their order. */
  private static Map<String, Object> newDefaultMap() {
    return new LinkedHashMap<>();
  }

  /** Whether a signature state reported by a signature process means that the documents were signed. */
  private static boolean isSignatureComplete(final String signatureState) {
    return "SIGNED".equalsIgnoreCase(signatureState);
  }

  /** The sum of the document sizes; documents without a size count 0. */
  private static long totalSize(final List<? extends WorkflDocumentView> documents) {
    long size = 0L;
    if (documents != null) {
      for (WorkflDocumentView document : documents) {
        if (document != null && document.getDocumentSize() != null) {
          size += document.getDocumentSize().longValue();
        }
      }
    }
    return size;
  }

  /** The sum of the document sizes in bytes, KB or MB, for messages. */
  private static String formatTotalSize(final List<? extends WorkflDocumentView> documents) {
    final long size = totalSize(documents);
    if (size >= 1024L * 1024L) {
      return String.format(java.util.Locale.ROOT, "%.2f MB", size / (1024.0 * 1024.0));
    }
    if (size >= 1024L) {
      return String.format(java.util.Locale.ROOT, "%.2f KB", size / 1024.0);
    }
    return size + " bytes";
  }

  /** The portfolios of the signature portal. */
  private WorkflowPortfolioService getPortfolioDao() throws ErrorCodeException {
    return SecPkiSessionRegistry.getInstance().getPortfolioService();
  }

  /** Same as {@link #loadStep(Long, AppContext, Connection)}. */
  private WorkflPfStep getStep(final Long stepId, final AppContext appContext, final Connection conn) throws ErrorCodeException {
    return loadStep(stepId, appContext, conn);
  }

  /** Same as {@link #loadStep(Long, AppContext, Connection)}. */
  private WorkflPfStep loadWorkflowStep(final Long stepId, final AppContext appContext, final Connection conn) throws ErrorCodeException {
    return loadStep(stepId, appContext, conn);
  }

  /** The current step of a portfolio, by the step id the portfolio holds. */
  private WorkflPfStep loadCurrentStep(final Long currentStepId, final AppContext appContext, final Connection conn) throws ErrorCodeException {
    return loadStep(currentStepId, appContext, conn);
  }

  /** The step read again, from the cache of the request or, without useCache, from the database. */
  private WorkflPfStep reloadStep(final Long stepId, final boolean useCache, final AppContext appContext, final Connection conn) throws ErrorCodeException {
    return SecPkiSessionRegistry.getInstance().getWorkflPortfolioStepService().loadPortfolioStep(stepId, useCache);
  }

  /** Sends the mails that the event of the portfolio calls for. */
  private void notifyEvent(final WorkflPortfolio portfolio, final WorkflPfStep step, final PortfolioEvent2 event)
      throws StatusException, SQLException, ErrorCodeException {
    SecPkiSessionRegistry.getInstance().getWorkflowMailService().sendPortfolioStatusMails(portfolio, step, event);
  }

  /**
   * Sends the mails of each pair; a pair without an event stands for the present status of its
   * portfolio.
   */
  private void sendNotifications(final List<PortfolioStepPair> pairs, final AppContext appContext, final Connection conn)
      throws StatusException, SQLException, ErrorCodeException {
    for (PortfolioStepPair pair : pairs) {
      final WorkflPortfolio portfolio = pair.getPortfolio();
      PortfolioEvent2 event = pair.getEvent();
      if (event == null) {
        final Long statusId = portfolio.getWorkflPfStatusId();
        if (statusId == null) {
          continue;
        }
        event = PortfolioEvent2.forStatus(portfolio, statusId.intValue());
      }
      notifyEvent(portfolio, pair.getStep(), event);
    }
  }

  /**
   * Rejects the request with 403 unless the session has the REST right and may act on the
   * portfolio: as a signer of the step (of any step when stepId is null) when allowSigner is set,
   * as its starter or one of its managers when allowStarter is set. An external session passes
   * only as the signer of its own step.
   */
  private void checkPortfolioAccess(final WorkflPortfolio portfolio, final Long stepId, final String right,
      final boolean allowSigner, final boolean allowStarter, final AppContext appContext, final Connection conn)
      throws ErrorCodeException, StatusException {
    try {
      checkSessionAccess(portfolio, stepId, right, allowSigner, allowStarter, appContext, conn);
    } catch (SQLException e) {
      throw internalError("Cannot check the access to the portfolio with ID '" + portfolio.getId() + "'.", e);
    }
  }

  /** The checks of {@link #checkPortfolioAccess}. */
  private void checkSessionAccess(final WorkflPortfolio portfolio, final Long stepId, final String right,
      final boolean allowSigner, final boolean allowStarter, final AppContext appContext, final Connection conn)
      throws ErrorCodeException, SQLException, StatusException {
    checkAccess(right, appContext, conn);
    if (accessChecker instanceof PortalExternalSession2) {
      final Long externalStepId = ((PortalExternalSession2) accessChecker).getWorkflowStepId();
      if (allowSigner && externalStepId != null && (stepId == null || stepId.equals(externalStepId))) {
        return;
      }
    } else {
      final Long userId = getSessionUserId();
      if (userId != null) {
        if (allowStarter && (portfolio.isStartedBy(userId) || hasManagerRole(portfolio, userId, appContext, conn))) {
          return;
        }
        if (allowSigner) {
          final WorkflPfStep step = stepId == null ? null : loadStep(stepId, appContext, conn);
          if (SecPkiSessionRegistry.getInstance().getWorkflPortfolioStepService().isUserSignerInPortfolio(portfolio, userId, step)) {
            return;
          }
        }
      }
    }
    throw new ErrorCodeException("The session user may not access the portfolio with ID '" + portfolio.getId() + "'.", 403);
  }

  /** Same as {@link #checkPortfolioAccess}. */
  private void checkPortfolioAction(final WorkflPortfolio portfolio, final Long stepId, final String right,
      final boolean allowSigner, final boolean allowStarter, final AppContext appContext, final Connection conn)
      throws ErrorCodeException, SQLException, StatusException {
    checkPortfolioAccess(portfolio, stepId, right, allowSigner, allowStarter, appContext, conn);
  }

  /** Whether the user is named as a manager of the portfolio. */
  private boolean hasManagerRole(final WorkflPortfolio portfolio, final Long userId, final AppContext appContext, final Connection conn)
      throws SQLException {
    final List<WorkflPfManager> managers = new PortfolioManagerDao(appContext, getDaoContext()).findByPortfolioId(portfolio.getId(), conn);
    for (WorkflPfManager manager : managers) {
      if (Objects.equals(userId, manager.getUserIdId())) {
        return true;
      }
    }
    return false;
  }

  /** Whether the user is a signer of the step of the portfolio. */
  private boolean isUserStepSigner(final WorkflPortfolio portfolio, final Long userId, final WorkflPfStep step,
      final AppContext appContext, final Connection conn) throws SQLException, StatusException, ErrorCodeException {
    return userId != null && SecPkiSessionRegistry.getInstance().getWorkflPortfolioStepService().isUserSignerInPortfolio(portfolio, userId, step);
  }

  /** The number under the key of a JSON object of the request. */
  private static Long getLongValue(final String key, final Map<String, Object> values) {
    return JsonParams.getLong(values, key);
  }

  /** The protocol settings of the organisation. */
  private WorkflProtConf loadUserConfig(final Long orgId, final AppContext appContext, final Connection conn) throws ErrorCodeException {
    return SecPkiSessionRegistry.getInstance().getWorkflowProtocolConfigService().getProtocolConfig(orgId);
  }

  /** The checks of the approvals (password, OTP, eID) a step asks for before it is signed. */
  private StepRightsService getApprovalChecker() throws ErrorCodeException {
    return SecPkiSessionRegistry.getInstance().getStepRightsService();
  }

  /** The checks of the authentication (OTP, password, eID) that access to a step asks for. */
  private StepRightsService getAuthenticator() throws ErrorCodeException {
    return SecPkiSessionRegistry.getInstance().getStepRightsService();
  }

  /**
   * Sets the status of the portfolio that the event names and writes the event into the history of
   * the step with the given id.
   */
  private void recordStatusChange(final WorkflPortfolio portfolio, final Long stepId, final PortfolioEvent2 event,
      final AppContext appContext, final Connection connection) throws StatusException, SQLException, ErrorCodeException {
    SecPkiSessionRegistry.getInstance().getPortfolioService().changePortfolioState(portfolio, null, event);
    recordEvent(portfolio, stepId, event, appContext, connection);
  }

  /** Completes the step of the pair and moves its portfolio on; actionType, when given, is the action logged. */
  private void completeStep(final PortfolioStepPair2 pair, final Integer actionType, final AppContext appContext, final Connection connection)
      throws StatusException, SQLException, ErrorCodeException {
    moveToNextSteps(Collections.singletonList(pair), actionType, appContext, connection);
  }

  /** Same as {@link #completeStep(PortfolioStepPair2, Integer, AppContext, Connection)}. */
  private void publishEvent(final PortfolioStepPair2 pair, final Integer actionType, final AppContext appContext, final Connection connection)
      throws StatusException, SQLException, ErrorCodeException {
    completeStep(pair, actionType, appContext, connection);
  }

  /** Same as {@link #completeStep(PortfolioStepPair2, Integer, AppContext, Connection)}. */
  private void moveSteps(final PortfolioStepPair2 pair, final Integer actionType, final AppContext appContext, final Connection connection)
      throws StatusException, SQLException, ErrorCodeException {
    completeStep(pair, actionType, appContext, connection);
  }

  /** Moves the portfolio of the pair past its step, for the change that the holder describes. */
  private void moveToNextStep(final PortfolioStepPair2 pair, final StepHolder stepHolder, final Integer actionType,
      final AppContext appContext, final Connection connection) throws StatusException, SQLException, ErrorCodeException {
    moveStepsForward(Collections.singletonList(pair), stepHolder, actionType, appContext, connection);
  }

  /** The signature annotation that the organisation of the session uses for the signature type. */
  private SigAnnotation loadAnnotation(final int signatureType, final AppContext appContext, final Connection conn) throws ErrorCodeException {
    return SecPkiSessionRegistry.getInstance().getSigAnnotationService().getAnnotationForType(signatureType, getSessionOrgId());
  }

  /** The entries of the request as business objects, each made by create and filled from its map. */
  private <B extends Entity> List<B> toEntities(final List<Map<String, Object>> entries, final java.util.function.Supplier<B> create,
      final AppContext appContext, final Connection connection) throws ErrorCodeException {
    try {
      return BusinessLogic.mapListToBos(entries, create);
    } catch (AnnotationFieldException e) {
      throw internalError("Cannot read the entries of the request: " + e.getLocalizedMessage(), e);
    }
  }

  /** The text of the message code in the language of the request. */
  private String translateMessage(final String code) {
    return LocalizationUtil.getLocalizedMessage(code, getLocale().getLanguage(), false);
  }

  /** The text of a licence or contingent message code in the language of the request, its placeholders filled. */
  private String buildLicenceMessage(@NotNull final String code, @NotNull final Map<String, String> replacements) {
    return LocalizationUtil.getFormattedMessage(code, replacements, getLocale().getLanguage(), false, null);
  }

  /** The organisation whose licence counts the signatures of this request: that of the session. */
  private Long getLicenceOrganisationId() {
    return getSessionOrgId();
  }

  /** Whether the user started the portfolio. */
  private boolean isPortfolioInitiator(final WorkflPortfolio portfolio, final Long userId, final AppContext appContext, final Connection connection) {
    return userId != null && portfolio.isStartedBy(userId);
  }

  /**
   * Whether the session user may revoke documents of the portfolio: the configuration allows it
   * and the user is the starter or a manager of the portfolio.
   */
  private boolean isUserAllowedToRevokeDocument(final WorkflowConf workflowConf, final WorkflPortfolio portfolio,
      final AppContext appContext, final Connection connection) throws ErrorCodeException, SQLException, StatusException {
    return SoapRequestUtils.isExactlyTrue(workflowConf.getAllowRevokeDocument())
        && getSessionUserId() != null && isStarterOrManager(portfolio, appContext, connection);
  }


  /** The portfolio the request names (SPPortfolio), loaded by loadPortfolioContext; null when it names none. */
  private WorkflPortfolio requestPortfolio;

  /** The step the request names (WorkflowStep), loaded by loadStepContext; null when it names none. */
  private WorkflPfStep requestStep;

  /** The command names of the request path: firstValue gives the first of the given names it holds. */
  private final CommandNames settings = new CommandNames();

  private final class CommandNames {
    /** The first of the names the request path holds, in the order given; null when it holds none. */
    String firstValue(final String... names) {
      for (final String name : names) {
        if (hasRole(name)) {
          return name;
        }
      }
      return null;
    }
  }

  /** Loads the portfolio the request names, for the actions that read it. */
  private void loadPortfolioContext(final AppContext appContext, final Connection conn) throws SQLException, ErrorCodeException {
    final Long portfolioId = getPortfolioId();
    requestPortfolio = (portfolioId == null) ? null : getPortfolio(portfolioId, appContext, conn);
  }

  /** Loads the step the request names, for the actions that read it. */
  private void loadStepContext(final AppContext appContext, final Connection conn) throws ErrorCodeException {
    final Long stepId = getLongParam("WorkflowStep");
    requestStep = (stepId == null) ? null : loadCurrentStep(stepId, appContext, conn);
  }

  /** The portfolio the request names, as loadPortfolioContext loaded it. */
  private WorkflPortfolio getRequestPortfolio() {
    return requestPortfolio;
  }

  /** The workflow of the portfolio the request names; null when it names none. */
  private Long getWorkflowId() {
    return (requestPortfolio == null) ? null : requestPortfolio.getWorkflowId();
  }

  /**
   * The file name for a document of the type (3: PDF, 4: PKCS#7 signature, any other: as given):
   * the name with the extension of the type where it does not end in it already.
   */
  private static String buildFileNameForType(final String name, final int type) {
    final String extension = (type == 3) ? ".pdf" : (type == 4) ? ".p7m" : null;
    if (extension == null || name.toLowerCase().endsWith(extension)) {
      return name;
    }
    return name + extension;
  }

  /** True when the request path names the given test flag, such as FailSigProcess or CancelSigProcess. */
  private boolean isTestFlagSet(final String flag) {
    return hasRole(flag);
  }

  /** The workflow preset of the session organisation with the given id. */
  private WorkflowPreset loadPreset(final Long presetId, final AppContext appContext, final Connection conn)
      throws SQLException, StatusException, ErrorCodeException {
    return SecPkiSessionRegistry.getInstance().getPresetService().getWorkflowPresetById(presetId, getSessionOrgId());
  }

  /** Stores the managers of the request entries for the portfolio; clearExisting replaces the stored ones. */
  private void saveManagers(final Long portfolioId, final List<Map<String, Object>> entries, final boolean clearExisting,
      final AppContext appContext, final Connection conn) throws StatusException, SQLException, ErrorCodeException {
    final List<WorkflPfManager> managers = toEntities(entries, WorkflPfManager::new, appContext, conn);
    for (WorkflPfManager manager : managers) {
      manager.setPortfolioId(portfolioId);
    }
    SecPkiSessionRegistry.getInstance().getWorkflowPfManagerService().saveManagers(portfolioId, managers, clearExisting);
  }

  /** Stores the observers of the request entries for the portfolio; clearExisting replaces the stored ones. */
  private void saveObservers(final Long portfolioId, final List<Map<String, Object>> entries, final boolean clearExisting,
      final AppContext appContext, final Connection conn) throws StatusException, SQLException, ErrorCodeException {
    final PortfolioObserverDao observerDao = new PortfolioObserverDao(appContext, getDaoContext());
    if (clearExisting) {
      observerDao.deleteByPortfolioId(portfolioId, conn);
    }
    for (WorkflPfObserver observer : toEntities(entries, WorkflPfObserver::new, appContext, conn)) {
      observer.setPortfolioId(portfolioId);
      try {
        observerDao.save(observer, conn);
      } catch (DatabaseException2 e) {
        throw internalError("Cannot save workflowPortfolioObserver", e);
      }
    }
  }

  /** The signer entry of the user in the step of the portfolio; null when the user signs none. */
  private WflPfStepSigner findStepSigner(final WorkflPortfolio portfolio, final WorkflPfStep step, final Long userId,
      final AppContext appContext, final Connection conn) throws SQLException, StatusException, ErrorCodeException {
    return SecPkiSessionRegistry.getInstance().getWorkflPortfolioStepService().findStepSignerForUser(portfolio, step, userId);
  }

  /** Sends the signers of the current step of the portfolio the mail that asks them to sign. */
  private void informSigners(final Long portfolioId, final AppContext appContext, final Connection conn)
      throws StatusException, SQLException, ErrorCodeException {
    final WorkflPortfolio portfolio = loadPortfolio(portfolioId, appContext, conn);
    final WorkflPfStep step = loadCurrentStep(portfolio.getWorkflPfStepId(), appContext, conn);
    final List<WflPfStepSigner> signers =
        SecPkiSessionRegistry.getInstance().getWorkflPortfolioStepService().getStepSigners(step, portfolio.getId());
    if (signers.isEmpty()) {
      throw new StatusException("Error while informing signers of workflow portfolio step " + step.getId() + " no signers in step");
    }
    final WorkflowMailService mailService = SecPkiSessionRegistry.getInstance().getWorkflowMailService();
    for (WflPfStepSigner signer : signers) {
      mailService.informSignerAboutSigning(signer, portfolio);
    }
  }

  /**
   * Verifies a signature of the content. Without a detached signature the content itself is the
   * signed document (a signed PDF). The check results carry the signers' certificates.
   */
  private ResVerifySignature verifySignature(final byte[] signature, final byte[] content, final boolean commit,
      final AppContext appContext, final Connection conn) throws ErrorCodeException {
    final DocumentSig documentSig = new DocumentSig();
    if (signature == null) {
      documentSig.setSignature(content);
    } else {
      documentSig.setSignature(signature);
      documentSig.setDocument(content);
    }
    final ReqVerifySignature request = new ReqVerifySignature();
    request.setDocumentSig(new DocumentSig[] { documentSig });
    request.setReturnSignersCert(Boolean.TRUE);
    try {
      return new SignatureService(appContext, getDataContext()).verifySignature(request, getSessionOrgId(), commit, conn);
    } catch (BoException | StatusException | SQLException e) {
      throw internalError("Cannot verify the signature: " + e.getLocalizedMessage(), e);
    }
  }

  /** The workflow document with the given id; withAll also reads its contents. */
  private WorkflDocument getDocument(final Long documentId, final boolean withAll, final AppContext appContext,
      final Connection conn) throws StatusException, SQLException {
    return BusinessLogicRegistry.getInstance(WorkflDocumentDao2.class).loadDocument(documentId, withAll, conn);
  }

  /** Deletes the workflow documents with the given ids, their stored contents first. */
  private void deleteDocumentsByIds(final List<Long> documentIds, final AppContext appContext, final Connection conn)
      throws StatusException, SQLException {
    final WorkflDocumentDao2 documentDao = BusinessLogicRegistry.getInstance(WorkflDocumentDao2.class);
    for (Long documentId : new java.util.LinkedHashSet<>(documentIds)) {
      documentDao.deleteDocument(documentId, conn);
    }
  }

  /** Whether the user manages or observes the portfolio. */
  private boolean hasPortfolioAccess(final WorkflPortfolio portfolio, final Long userId, final AppContext appContext,
      final Connection conn) throws SQLException {
    if (userId == null) {
      return false;
    }
    if (hasManagerRole(portfolio, userId, appContext, conn)) {
      return true;
    }
    for (WorkflPfObserver observer : new PortfolioObserverDao(appContext, getDaoContext()).findByPortfolioId(portfolio.getId(), conn)) {
      if (Objects.equals(userId, observer.getUserIdId())) {
        return true;
      }
    }
    return false;
  }

  // ---------------------------------------------------------------- steps, signers and signatures of the actions above

  /**
   * Starts the portfolio: the given steps and forms are stored first (nothing when null), then its
   * first step is activated and its signers are asked to sign.
   */
  private void updateSteps(final Long portfolioId, final List<Map<String, Object>> steps, final List<Map<String, Object>> forms,
      final AppContext appContext, final Connection conn) throws StatusException, SQLException, ErrorCodeException {
    final WorkflPortfolio portfolio = loadPortfolio(portfolioId, appContext, conn);
    if (steps != null) {
      final Map<String, Object> requestData = new HashMap<>();
      requestData.put("steps", steps);
      requestData.put("forms", forms);
      saveResult(collectSteps(portfolio, appContext, conn, requestData), appContext, conn);
    }
    final WorkflPfStep first = new WorkflPfStepDao2(appContext, getDaoContext()).findFirstByPortfolio(portfolioId, conn);
    if (first != null) {
      activateStep(portfolio, first, false, appContext, conn);
    }
  }

  /** The id in the path segment at the index, such as the portfolio of a request. */
  private Long getStepByIndex(final int index) {
    return getIdFromSegment(index);
  }

  /** Whether the request names a portfolio in its first path segment. */
  private boolean isActionAllowed() {
    return getStepByIndex(0) != null;
  }

  /** Processes the steps not yet processed of the portfolio; a delete request leaves them. */
  private void processSteps(final Long portfolioId, final boolean deleting, final AppContext appContext, final Connection conn)
      throws StatusException, SQLException {
    if (!deleting) {
      processSteps(portfolioId, appContext, conn);
    }
  }

  /** The preset the signer signs with, the id after the Sign segment of the request. */
  private Long getSignerId(final AppContext appContext, final Connection conn) {
    return getLongParam("Sign");
  }

  /** The checks of the delegate a signer names. */
  private DelegateValidator getValidator() {
    return new DelegateValidator();
  }

  /** Gives the step back to its signers after a denied delegation; with notify they are told. */
  private void denyStep(final WorkflPortfolio portfolio, final WorkflPfStep step, final boolean notify,
      final AppContext appContext, final Connection conn) throws StatusException, SQLException, ErrorCodeException {
    getApprovalChecker().resetStep(portfolio, step);
    if (notify) {
      informSigners(portfolio.getId(), appContext, conn);
    }
  }

  /** Replaces the signer of the step by the delegate. */
  private void delegateToOtherSigner(final Long portfolioId, final Long stepId, final Map<String, Object> signer,
      final AppContext appContext, final Connection conn) throws StatusException, SQLException, ErrorCodeException {
    final WorkflPortfolio portfolio = loadPortfolio(portfolioId, appContext, conn);
    final WorkflPfStep step = loadStep(stepId, appContext, conn);
    SecPkiSessionRegistry.getInstance().getWorkflowSignerDelegator().delegateSignerWithAddress(getSessionOrgId(),
        getSessionUserId(), portfolio, step, signer, null, accessChecker == null ? null : accessChecker.getUserAgent(),
        getClientAddress());
  }

  /**
   * The delegate checks the documents first: a view and check step (action type 1) for the
   * delegate is put before the step, which becomes the current step.
   *
   * @return the id of the new step
   */
  private Long delegateFirstToChecker(final Long portfolioId, final Long stepId, final DelegateInfo delegate,
      final AppContext appContext, final Connection conn) throws StatusException, SQLException, ErrorCodeException {
    final WorkflPortfolio portfolio = loadPortfolio(portfolioId, appContext, conn);
    final WorkflPfStep step = loadStep(stepId, appContext, conn);
    final WorkflPfStep checkerStep = addDelegateStep(portfolio, step, delegate, Long.valueOf(1L), step.getWorkflowIndex(), appContext, conn);
    moveCurrentStep(portfolioId, stepId, checkerStep.getId(), appContext, conn);
    return checkerStep.getId();
  }

  /** The delegate signs as well: a step with the action of the step follows it for the delegate. */
  private void delegateAlsoToSecond(final Long portfolioId, final Long stepId, final DelegateInfo delegate,
      final AppContext appContext, final Connection conn) throws StatusException, SQLException, ErrorCodeException {
    final WorkflPortfolio portfolio = loadPortfolio(portfolioId, appContext, conn);
    final WorkflPfStep step = loadStep(stepId, appContext, conn);
    final Long actionType = SecPkiSessionRegistry.getInstance().getWorkflPortfolioStepService().getActionTypeId(step.getWorkflowActionId());
    final Long index = step.getWorkflowIndex() == null ? null : Long.valueOf(step.getWorkflowIndex().longValue() + 1L);
    addDelegateStep(portfolio, step, delegate, actionType, index, appContext, conn);
  }

  /** Adds a step with the delegate as its signer at the workflow index; the later steps move back. */
  private WorkflPfStep addDelegateStep(final WorkflPortfolio portfolio, final WorkflPfStep step, final DelegateInfo delegate,
      final Long actionType, final Long workflowIndex, final AppContext appContext, final Connection conn)
      throws StatusException, SQLException, ErrorCodeException {
    final WorkflPfStepDao2 stepDao = new WorkflPfStepDao2(appContext, getDaoContext());
    if (workflowIndex != null) {
      stepDao.shiftIndexes(portfolio.getId(), workflowIndex, conn);
    }
    final Map<String, Object> stepTupel = new HashMap<>();
    stepTupel.put("action", actionType);
    stepTupel.put("workflowindex", workflowIndex);
    final Map<String, Object> signer = WorkflowSignerDelegator.toSignerMap(delegate);
    signer.put("isdelegate", Boolean.TRUE);
    stepTupel.put("signers", Collections.singletonList(signer));
    return addNewStepInternal(portfolio, stepTupel, workflowIndex == null ? 0 : workflowIndex.intValue(), null,
        getRequestData(), null, null, false, appContext, conn);
  }

  /** Whether the signer of the step signs with the soft sign unit: the step is a local signature. */
  private boolean requiresSignerCheck(final WorkflPortfolio portfolio, final WorkflPfStep step, final AppContext appContext,
      final Connection conn) throws SQLException {
    final Long actionType = SecPkiSessionRegistry.getInstance().getWorkflPortfolioStepService().getActionTypeId(step.getWorkflowActionId());
    return actionType != null && WorkflowActionTypeDao.isLocalSignature(actionType.intValue());
  }

  /** Simple signatures and initials (action types 2 and 24) on the documents of the step. */
  private Map<String, Object> processSignature(final WorkflPortfolio portfolio, final WorkflPfStep step, final int actionTypeId,
      final Map<String, Object> params, final AppContext appContext, final Connection conn)
      throws StatusException, SQLException, ErrorCodeException {
    return createSimpleSignatures(portfolio, step, actionTypeId, params, appContext, conn);
  }

  /**
   * Signatures of the server (action types 3, 4 and 5) or timestamps only (19) on the documents of
   * the step; the sign unit of the request, else with softsignRequired that of the configuration.
   */
  private Map<String, Object> processRemoteSignature(final WorkflPortfolio portfolio, final WorkflPfStep step,
      final int actionTypeId, final Long signUnitId, final boolean requestTimestamp, final boolean timestampOnly,
      final boolean softsignRequired, final Map<String, Object> params, final AppContext appContext, final Connection conn)
      throws StatusException, SQLException, ErrorCodeException {
    Long signerId = signUnitId;
    if (signerId == null && softsignRequired) {
      signerId = loadWorkflowConf(getSessionOrgId(), appContext, conn).getSoftSignUnitId();
    }
    return createSignatureProcess(portfolio, step, actionTypeId, signerId, requestTimestamp, timestampOnly, true, params,
        appContext, conn);
  }

  /** Remote signatures (action types 8, 9, 17 and 18): starts the process at the provider. */
  private Map<String, Object> processDocumentSignature(final WorkflPortfolio portfolio, final WorkflPfStep step,
      final int actionTypeId, final boolean softsignRequired, final Map<String, Object> requestData, final AppContext appContext,
      final Connection conn) throws StatusException, SQLException, ErrorCodeException {
    return createRemoteSignatureProcessForStep(portfolio, step, actionTypeId, true, requestData, appContext, conn);
  }

  /** Rejects the request with 403 unless the session may create signatures of the class. */
  private void verifySignatureClass(final String signClassName, final AppContext appContext, final Connection conn)
      throws ErrorCodeException, SQLException, StatusException {
    checkPermission(signClassName, appContext, conn);
  }

  /** Stores the change date and the changing user in each portfolio whose steps changed. */
  protected void saveResult(final List<PortfolioHolder> events, final AppContext appContext, final Connection conn)
      throws StatusException, SQLException, ErrorCodeException {
    final Set<Long> portfolioIds = new java.util.LinkedHashSet<>();
    for (PortfolioHolder holder : events) {
      if (holder.getPortfolio() != null && holder.getPortfolio().getId() != null) {
        portfolioIds.add(holder.getPortfolio().getId());
      }
    }
    final PortfolioCleanupService portfolioDao = new PortfolioCleanupService(appContext, getDaoContext());
    for (Long portfolioId : portfolioIds) {
      final WorkflPortfolio newValues = new WorkflPortfolio();
      newValues.setDateChanged(new Date());
      newValues.setModifiedBy(getSessionUserId());
      final WorkflPortfolio selection = new WorkflPortfolio();
      selection.setId(portfolioId);
      portfolioDao.updatePortfolio(newValues, selection, conn);
    }
  }

  /**
   * Releases the lock of the portfolio held for the step, as the portfolio lock handler does; with
   * ownerOnly only the user holding the lock may release it.
   */
  private void unlockPortfolio(final WorkflPortfolio portfolio, final Long stepId, final boolean ownerOnly,
      final AppContext appContext, final Connection conn) throws ErrorCodeException, StatusException, SQLException {
    if (portfolio.getPortfolioSignMode() == null || portfolio.getPortfolioSignMode().intValue() != 7) {
      return;
    }
    if (ownerOnly && portfolio.getResubmissionId() != null && !portfolio.getResubmissionId().equals(getSessionUserId())) {
      throw new ErrorCodeException("The portfolio with ID '" + portfolio.getId() + "' is locked by another user.", 409);
    }
    final WorkflPortfolio newValues = new WorkflPortfolio();
    final int status = portfolio.getPortfolioType() != null ? portfolio.getPortfolioType().intValue() : 1;
    newValues.setPortfolioSignMode(Integer.valueOf(WorkflPfStatusDao.toStatusGroup(status)));
    newValues.setNullAttributes(new String[] {"resubmissionID", "dateLocked"});
    final WorkflPortfolio selection = new WorkflPortfolio();
    selection.setId(portfolio.getId());
    new PortfolioCleanupService(appContext, getDaoContext()).updatePortfolio(newValues, selection, conn);
    portfolio.setPortfolioSignMode(newValues.getPortfolioSignMode());
    portfolio.setResubmissionId(null);
    portfolio.setDateLocked(null);
  }

  /** The active signer of the step; with createMissing a missing one is made for the session user. */
  private WflPfStepSigner bindStepSigner(final WorkflPortfolio portfolio, final WorkflPfStep step, final boolean createMissing,
      final AppContext appContext, final Connection conn) throws StatusException, SQLException, ErrorCodeException {
    return SecPkiSessionRegistry.getInstance().getWorkflPortfolioStepService().findStepSigner(portfolio, step, createMissing);
  }

  /**
   * Stores a new step of the portfolio from the step entry of the request: its action
   * ("action"), notes and signers ("signers"), at the workflow index ("workflowindex", else the
   * ordinal number).
   */
  private WorkflPfStep addNewStepInternal(final WorkflPortfolio portfolio, final Map<String, Object> stepTupel,
      final int ordinalNumber, final Long templateStepId, final Map<String, Object> requestData,
      final List<Map<String, Object>> forms, final Object filledForms, final boolean withForms,
      final AppContext appContext, final Connection conn) throws ErrorCodeException, StatusException, SQLException {
    final WorkflPfStep step = new WorkflPfStep();
    step.setPortfolioId(portfolio.getId());
    final Long index = getLongFromMap("workflowindex", stepTupel);
    step.setWorkflowIndex(index != null ? index : Long.valueOf(ordinalNumber));
    step.setNote((String) stepTupel.get("note"));
    step.setWelcomeNote((String) stepTupel.get("welcomenote"));
    step.setProcessed(Boolean.FALSE);
    step.setDeleted(Boolean.FALSE);
    Long actionType = getLongFromMap("action", stepTupel);
    if (actionType == null) {
      actionType = Long.valueOf(1L);
    }
    try {
      step.setWorkflowActionId(new WorkflowActionDao(appContext, getAuthContext()).insertWorkflowAction(actionType, Long.valueOf(1L), conn));
      new WorkflPfStepDao2(appContext, getAuthContext()).insertBo(step, conn);
    } catch (DatabaseException2 | BoException e) {
      throw new StatusException("Cannot insert workflow portfolio step: " + e.getLocalizedMessage(), e);
    }
    final WflPfStepSignerDao2 signerDao = new WflPfStepSignerDao2(appContext, getAuthContext());
    final List<Map<String, Object>> signers = MapValues.getMapList(stepTupel, "signers");
    if (signers != null) {
      for (Map<String, Object> signerTree : signers) {
        final WflPfStepSigner signer = new WflPfStepSigner();
        BusinessLogic.copyAll(createStepSigner(step, signerTree, null, false, appContext, conn), signer);
        signer.setWorkflPfStepId(step.getId());
        signer.setPortfolioId(portfolio.getId());
        signer.setActive(Boolean.TRUE);
        signerDao.insertSigner(signer, conn);
      }
    }
    if (withForms && forms != null) {
      final Map<String, Object> filled = filledForms instanceof Map ? JsonParams.getValue(requestData, new String[] {"filledForms"}) : null;
      try {
        SecPkiSessionRegistry.getInstance().getWorkflowFormService().createFormsForStep(step, portfolio, templateStepId,
            new WorkflDocumentDao2(appContext, getAuthContext()).nameToIdMap(portfolio.getId(), conn), forms, filled,
            false, true, false, getClientAddress(), getContext().getUserName(), getLocalAddress());
      } catch (DataAccessException e) {
        throw new StatusException("Cannot store the forms of the new workflow step: " + e.getLocalizedMessage(), e);
      }
    }
    return step;
  }

  /**
   * The step signer of the signer entry of a request; auth, when given, adds the phone number and
   * mail address the signer approves with.
   */
  private WorkflStepSigner createStepSigner(final WorkflPfStep step, final Map<String, Object> signerTree,
      final Map<String, Object> authTree, final boolean updateIssuedCertificates, final AppContext appContext,
      final Connection conn) throws ErrorCodeException, StatusException, SQLException {
    final WorkflStepSigner signer = new WorkflStepSigner();
    if (signerTree != null) {
      try {
        BusinessLogic.mapToBo(signerTree, signer);
      } catch (AnnotationFieldException e) {
        throw internalError("Cannot read the signer of the request: " + e.getLocalizedMessage(), e);
      }
    }
    signer.setWorkflowStepId(step.getId());
    if (authTree != null) {
      final PhoneNumber phone = getPhoneNumber("phonenumber", authTree);
      if (phone != null) {
        signer.setMobilePhoneNr(phone.getNumber());
      }
      final String mail = (String) authTree.get("mail");
      if (StringUtils.isNotBlank(mail)) {
        signer.setEmailAddress(mail);
      }
    }
    return signer;
  }

  /** The mail settings of the organisation for the signature positions of a step: whether mails go out. */
  private MailSettings loadMailSettings(final Map<String, Object> jsonTree, final Long portfolioId, final AppContext appContext,
      final Connection conn) throws ErrorCodeException {
    final MailSettings settings = new MailSettings();
    settings.setEnabled(Boolean.valueOf(loadWorkflowConf(getSessionOrgId(), appContext, conn).isEmailNotificationEnabled()));
    return settings;
  }

  /**
   * The signature position of a "sigpos" entry of the request: document ("documentid"), page,
   * left, top, width, height and the stored id ("wflpfdocsigannotid").
   */
  private SignatureBinding createSignatureBinding(final MailSettings mailSettings, final Map<String, Object> fields,
      final SigAnnotation annotation, final Long signerId, final boolean verified, final AppContext appContext,
      final Connection conn) {
    final SignatureBinding binding = new SignatureBinding();
    binding.setAnnotation(annotation);
    binding.setSignerId(signerId);
    binding.setVerified(Boolean.valueOf(verified));
    binding.setId(MapValues.getLong(fields, "wflpfdocsigannotid"));
    binding.setDocumentId(MapValues.getLong(fields, "documentid"));
    binding.setPage(MapValues.getInteger(fields, "page"));
    binding.setX(MapValues.getInteger(fields, "left"));
    binding.setY(MapValues.getInteger(fields, "top"));
    binding.setWidth(MapValues.getInteger(fields, "width"));
    binding.setHeight(MapValues.getInteger(fields, "height"));
    return binding;
  }

  /** The entries of the request that are not flagged "deleted"; none for null. */
  private List<Map<String, Object>> filterEntries(final List<Map<String, Object>> entries) {
    if (entries == null) {
      return new ArrayList<>();
    }
    return entries.stream().filter(entry -> !Boolean.TRUE.equals(JsonParams.getBoolean(entry, "deleted")))
        .collect(Collectors.toList());
  }

  /** The steps of the portfolios, whose request cache is renewed after a change of a step. */
  private WorkflPortfolioStepService getPortfolioCache() throws ErrorCodeException {
    return SecPkiSessionRegistry.getInstance().getWorkflPortfolioStepService();
  }

  /** Calls the closures of the events of the pairs, which also sends their status mails. */
  private void sendEventCallbacks(final List<PortfolioStepPair> pairs, final AppContext appContext, final Connection conn)
      throws StatusException, SQLException, ErrorCodeException {
    SecPkiSessionRegistry.getInstance().getPortfolioService().callClosures(pairs);
  }

  /** The bulk sign group of the portfolio, 0 without one. */
  private long determineBindingGroupId(final WorkflPortfolio portfolio, final WorkflowConf conf) {
    return portfolio.getBulkSignGroupId() == null ? 0L : portfolio.getBulkSignGroupId().longValue();
  }

  /** Takes the settings of the preset into the portfolio and stores them. */
  private void applyPreset(final WorkflPortfolio portfolio, final WorkflowPreset preset, final Long bindingGroupId,
      final WorkflowConf conf, final AppContext appContext, final Connection conn) throws StatusException, SQLException, ErrorCodeException {
    portfolio.setWorkflowPresetId(preset.getId());
    portfolio.setWorkflowPresetName(preset.getPresetName());
    portfolio.setSignerAreOrdered(preset.getDirectSignature());
    if (bindingGroupId != null && bindingGroupId.longValue() != 0L) {
      portfolio.setBulkSignGroupId(bindingGroupId);
    }
    new PortfolioCleanupService(appContext, getDaoContext()).updatePortfolio(portfolio, conn);
  }

  /** Signs the step of the portfolio with the parameters of the request, as processPortfolio does. */
  private Map<String, Object> signStep(final Long portfolioId, final Long stepId, final Map<String, Object> params,
      final AppContext appContext, final Connection conn) throws StatusException, SQLException, ErrorCodeException {
    return processPortfolio(portfolioId, stepId, params, appContext, conn);
  }

  /** Makes the next step the current step of the portfolio; without one the portfolio keeps its step. */
  private void moveCurrentStep(final Long portfolioId, final Long currentStepId, final Long nextStepId,
      final AppContext appContext, final Connection conn) throws StatusException, SQLException, ErrorCodeException {
    if (nextStepId == null) {
      return;
    }
    final WorkflPortfolio newValues = new WorkflPortfolio();
    newValues.setWorkflPfStepId(nextStepId);
    final WorkflPortfolio selection = new WorkflPortfolio();
    selection.setId(portfolioId);
    new PortfolioCleanupService(appContext, getDaoContext()).updatePortfolio(newValues, selection, conn);
  }

  /**
   * Makes the step the current step of the portfolio, which is then started (status 2) by the
   * session user; unless quiet its signers are asked to sign.
   */
  private void activateStep(final WorkflPortfolio portfolio, final WorkflPfStep step, final boolean quiet,
      final AppContext appContext, final Connection conn) throws StatusException, SQLException, ErrorCodeException {
    moveCurrentStep(portfolio.getId(), null, step.getId(), appContext, conn);
    portfolio.setWorkflPfStepId(step.getId());
    recordStatusChange(portfolio, step.getId(), new PortfolioEvent2(portfolio, 2, (String) null), appContext, conn);
    if (!quiet) {
      informSigners(portfolio.getId(), appContext, conn);
    }
  }

  /** Seals the documents of the finished portfolios and stores the sealed versions. */
  private void processFinishedPortfolios(final List<FinishedPortfolio> finishedPortfolios, final AppContext appContext,
      final Connection conn) throws StatusException, SQLException, ErrorCodeException {
    final List<PortfolioDocument> documents = new ArrayList<>();
    for (FinishedPortfolio finished : finishedPortfolios) {
      for (WorkflDocument document : finished.getDocuments()) {
        documents.add(new PortfolioDocument(finished.getPortfolio(), BusinessLogic.getIdValue(finished.getStep()), document));
      }
    }
    sealDocuments(documents, appContext, conn, false);
  }

  /** Seals the protocol and stamp documents and adds them to their portfolios. */
  private void signAndFinishDocs(final List<PortfolioDocument> documents, final AppContext appContext, final Connection conn)
      throws StatusException, SQLException, ErrorCodeException {
    sealDocuments(documents, appContext, conn, true);
  }

  /**
   * Seals the documents with the seal of the organisation (auto sign) in one request; the sealed
   * content is stored as new documents (insert) or replaces the stored ones.
   */
  private void sealDocuments(final List<PortfolioDocument> documents, final AppContext appContext, final Connection conn,
      final boolean insert) throws StatusException, SQLException, ErrorCodeException {
    if (documents.isEmpty()) {
      return;
    }
    final List<DocumentSig> documentSigs = new ArrayList<>();
    for (PortfolioDocument document : documents) {
      final DocumentSig documentSig = new DocumentSig();
      documentSig.setDocument(document.getDocument().getData());
      documentSigs.add(documentSig);
    }
    final SignRequest signRequest = new SignRequest();
    signRequest.setDeferred(false);
    signRequest.setAutoSign(Boolean.TRUE);
    signRequest.setDocumentSigs(documentSigs.toArray(new DocumentSig[0]));
    signRequest.setSigningUserId(getSessionUserId());
    final ExtendedResponse response = new SignatureService(appContext, getDatabaseAccess()).requestSignature(signRequest, getSessionOrgId(), conn);
    checkSigningResult(response);
    final DocumentSig[] sealed = response.getDocumentSigs();
    final WorkflDocumentDao2 documentDao = new WorkflDocumentDao2(appContext, getDaoContext());
    for (int i = 0; i < documents.size() && i < sealed.length; i++) {
      final WorkflDocument document = documents.get(i).getDocument();
      document.setData(sealed[i].getSignature());
      if (insert) {
        document.setPortfolioId(documents.get(i).getPortfolio().getId());
        documentDao.saveDocument(document, conn);
      } else {
        try {
          documentDao.updateDocumentData(document.getId(), sealed[i].getSignature(), conn);
        } catch (IOException e) {
          throw internalError("Cannot store the sealed document with ID '" + document.getId() + "'.", e);
        }
      }
    }
  }

  /** Applies the status change to the portfolio and its step and writes the history of the holder. */
  private void applyStepChange(final WorkflPortfolio portfolio, final WorkflPfStep step, final PortfolioHolder holder,
      final PortfolioEvent2 event, final Integer preferredStep) throws StatusException, SQLException, ErrorCodeException {
    SecPkiSessionRegistry.getInstance().getPortfolioService().recordStepAction(portfolio, step, event);
    if (holder != null) {
      recordEvent(portfolio, step, holder, event, preferredStep);
    }
  }

  /** Activates the step again after the portfolio changed; unless quiet its signers are told. */
  private void processStepChange(final WorkflPortfolio portfolio, final WorkflPfStep step, final boolean quiet,
      final AppContext appContext, final Connection conn) throws StatusException, SQLException, ErrorCodeException {
    activateStep(portfolio, step, quiet, appContext, conn);
  }

  /** Whether a cancel informs the signers: the notifications of the organisation are on. */
  private boolean getDefaultNotify() throws ErrorCodeException {
    return SecPkiSessionRegistry.getInstance().getWorkflowConfigService().getWorkflowConfig(getSessionOrgId()).isNotifyEnabled();
  }

  /** Whether the user neither manages nor observes the portfolio. */
  private boolean checkPortfolioOwner(final WorkflPortfolio portfolio, final Long userId, final AppContext appContext,
      final Connection conn) throws SQLException {
    return !hasPortfolioAccess(portfolio, userId, appContext, conn);
  }

  /** Whether the request comes from this server itself. */
  private boolean isInternalCaller() {
    final InetAddress client = getClientAddress();
    return client != null && client.isLoopbackAddress();
  }

  /** The full view of the portfolio: its details with its steps and documents, at the step when one is given. */
  private Map<String, Object> getPortfolioDetailsView(final WorkflPortfolio portfolio, final Long stepId, final AppContext appContext,
      final Connection conn, final Boolean withDocuments) throws SQLException, ErrorCodeException, StatusException {
    return SecPkiSessionRegistry.getInstance().getPortfolioService().getPortfolioDetails(portfolio.getId(), stepId);
  }

  /** The active signer of the step of the portfolio; with createMissing one is made when there is none. */
  private WflPfStepSigner loadStepSigner(final WorkflPortfolio portfolio, final WorkflPfStep step, final boolean createMissing,
      final AppContext appContext, final Connection conn) throws StatusException, SQLException, ErrorCodeException {
    return bindStepSigner(portfolio, step, createMissing, appContext, conn);
  }

  /** Deletes the signers of the steps of the links and writes a history entry for each. */
  private void deleteStepSigners(final List<StepSignerLink> links, final AppContext appContext, final Connection conn)
      throws StatusException, SQLException, ErrorCodeException {
    final List<Long> stepIds = links.stream().map(link -> link.getOldStep().getId()).collect(Collectors.toList());
    new WflPfStepSignerDao2(appContext, getDaoContext()).deleteByStepIds(stepIds, conn);
    for (StepSignerLink link : links) {
      recordEvent(link.getPortfolio(), link.getOldStep(), link, PortfolioEvent2.forStatus(link.getPortfolio(), 14), null);
    }
  }

  /** The details of the step of the portfolio, to which the caller adds entries. */
  private Map<String, Object> getStepInfo(final WorkflPfStep step, final WorkflPortfolio portfolio, final AppContext appContext,
      final Connection conn) throws ErrorCodeException, SQLException, StatusException {
    return new LinkedHashMap<>(SecPkiSessionRegistry.getInstance().getWorkflPortfolioStepService().getStepDetails(step, portfolio));
  }

  /** The status of an invalidated portfolio (33). */
  private int[] getInvalidationStatus() {
    return new int[] { 33 };
  }

  /** The statuses of a revoked portfolio. */
  private int[] getRevokeStatus() {
    return Arrays.stream(WorkflPfStatusDao.revokedStatusIds).mapToInt(Long::intValue).toArray();
  }

  /**
   * The remote signature provider of the options ("remsigproviderid"), else that of the
   * configuration of the organisation; null when there is none.
   */
  private RemoteSigProv findRemoteSigProvider(final Map<String, Object> remSigOptions, final AppContext appContext,
      final Connection conn) throws StatusException, SQLException, ErrorCodeException {
    Long providerId = MapValues.getLong(remSigOptions, "remsigproviderid");
    if (providerId == null) {
      providerId = loadWorkflowConf(getOrganisationId(), appContext, conn).getRemoteSigProvId();
    }
    return providerId == null ? null : BusinessLogicRegistry.getInstance(RemoteSigProvService.class).findById(providerId, conn);
  }

  /**
   * Starts the remote signature process of the documents in the session: the process keeps the
   * documents, the options and the signer; the provider account signs them.
   *
   * @return the id of the process ("sigprocessid") and its state ("signaturestate")
   */
  private Map<String, Object> startRemoteSignatureProcess(final AppContext appContext, final Connection conn, final Long providerId,
      final RemSigProvAccnt account, final boolean sendNotification, final Map<String, Object> remSigOptions,
      final List<SignProcessDocument> documents, final IdProfile idProfile)
      throws ErrorCodeException, SignMeException, ParseException, IOException {
    final SigningProcess process = new SigningProcess(getOrganisationId());
    process.setDocuments(documents);
    process.setUserIdId(getLoggedInUserId());
    if (!documents.isEmpty()) {
      process.setPortfolioId(documents.get(0).getPortfolioId());
    }
    final Map<String, Object> settings = new LinkedHashMap<>();
    if (remSigOptions != null) {
      settings.putAll(remSigOptions);
    }
    settings.put("remsigproviderid", providerId);
    settings.put("remsigaccountid", account == null ? null : account.getId());
    settings.put("sendnotification", Boolean.valueOf(sendNotification));
    process.setSettings(settings);
    if (idProfile != null) {
      process.setSignerName(idProfile.getDisplayString());
    }
    final Map<String, Object> result = new LinkedHashMap<>();
    result.put("sigprocessid", getSignProcessService().startSignProcess(process, getOrganisationId()));
    result.put("signaturestate", "NONE");
    return result;
  }

  /** The options of the remote signature of the document, with its signature positions in the step. */
  private Map<String, Object> getSignatureOptions(final WorkflPortfolio portfolio, final WorkflPfStep step, final Long documentId,
      final boolean withPositions, final Map<String, Object> remSigOptions, final AppContext appContext, final Connection conn)
      throws SQLException, ErrorCodeException {
    final Map<String, Object> options = new LinkedHashMap<>();
    if (remSigOptions != null) {
      options.putAll(remSigOptions);
    }
    options.put("documentid", documentId);
    if (withPositions) {
      final List<WflPfDocSigAnnot> positions =
          SecPkiSessionRegistry.getInstance().getWorkflPortfolioStepService().getSignatureAnnotations(portfolio, step).get(documentId);
      if (positions != null) {
        options.put("sigpos", positions.stream().map(BusinessLogic::boToMap).collect(Collectors.toList()));
      }
    }
    return options;
  }

  /** Fills the forms of the documents that are not signed, as the signed ones are filled when they are signed. */
  private void handleUnsignedDocuments(final WorkflPortfolio portfolio, final AppContext appContext, final Connection conn,
      final List<WorkflDocument> documents) throws StatusException, SQLException, ErrorCodeException {
    fillDocumentForms(portfolio, appContext, conn, documents);
  }

  /** The number of the documents that the session user signed before with one of the action types. */
  private long countAlreadySigned(final WorkflPortfolio portfolio, final WorkflPfStep step,
      final List<? extends WorkflDocumentView> documents, final int[] actionTypes, final AppContext appContext,
      final Connection conn) throws StatusException, SQLException {
    final Long userId = getLoggedInUserId();
    final Set<Long> documentIds = documents.stream().map(WorkflDocumentView::getDocumentId).collect(Collectors.toSet());
    final WorkflowHistoryDao2 historyDao = new WorkflowHistoryDao2(appContext, getDaoContext());
    final Set<Long> signed = new HashSet<>();
    for (WorkflDocHistory docHistory : historyDao.findDocumentHistory(portfolio, null, WorkflPfStatusDao.signedStatusIds, conn)) {
      if (!documentIds.contains(docHistory.getDocumentId())) {
        continue;
      }
      final WorkflowHistory history = historyDao.findByIdOrNull(docHistory.getWorkflowHistoryId(), conn);
      if (history != null && Objects.equals(userId, history.getUserIdId()) && history.getPerformedActionId() != null
          && Arrays.stream(actionTypes).anyMatch(type -> type == history.getPerformedActionId().intValue())) {
        signed.add(docHistory.getDocumentId());
      }
    }
    return signed.size();
  }

  /**
   * The state of the remote signature process of the session: SIGNED when it finished without
   * error, ERROR when it failed, else NONE.
   */
  private Map<String, Object> checkRemoteSignatureProcess(final String processId, final AppContext appContext, final Connection conn)
      throws ErrorCodeException, SignMeException, ParseException {
    final SignProcessBase process = DocumentUpdater.findSignProcess(session, processId);
    if (process == null) {
      throw notFound("Remote signature process", (Object) processId);
    }
    final Map<String, Object> result = new LinkedHashMap<>();
    result.put("signaturestate", process.isSuccessful() ? "SIGNED" : process.isFailed() ? "ERROR" : "NONE");
    if (process.isFailed()) {
      result.put("error", process.getError());
    }
    return result;
  }

  /** Stores the signed documents of the remote signature process in the portfolio. */
  private void finishRemoteSignatureProcess(final String processId, final AppContext appContext, final Connection conn)
      throws ErrorCodeException, StatusException, SQLException {
    mergeSignatureProcessDocuments(processId, appContext, conn);
  }

  /** Checks the documents before they are signed: none may be signed by the user already. */
  private void prepareSignatureDocuments(final WorkflPortfolio portfolio, final WorkflPfStep step,
      final List<WorkflDocumentView> documents, final int actionType, final AppContext appContext, final Connection conn)
      throws StatusException, SQLException, ErrorCodeException {
    checkNotAlreadySigned(portfolio, step, documents, actionType, appContext, conn);
  }

  /**
   * The signature items of the document in the step: one per signature position, with its page
   * and, for a QR code position, the QR code appearance; null when the step places none.
   */
  private List<DocumentInfo> loadSignatureItems(final WorkflPortfolio portfolio, final WorkflPfStep step, final Long documentId,
      final boolean withQrCodes, final Map<String, Object> params, final AppContext appContext, final Connection conn)
      throws SQLException, ErrorCodeException {
    if (step == null) {
      return null;
    }
    final List<WflPfDocSigAnnot> positions =
        SecPkiSessionRegistry.getInstance().getWorkflPortfolioStepService().getSignatureAnnotations(portfolio, step).get(documentId);
    if (positions == null || positions.isEmpty()) {
      return null;
    }
    final List<DocumentInfo> items = new ArrayList<>(positions.size());
    for (WflPfDocSigAnnot position : positions) {
      final DocumentInfo item = new DocumentInfo();
      item.setDescription(position.getSigAnnotation());
      if (withQrCodes && Boolean.TRUE.equals(position.getQrcode())) {
        item.setShowQrCode(true);
      }
      items.add(item);
    }
    return items;
  }

  /**
   * The item with the appearance of the annotation and the signer: name, reason and, with
   * useDeviceInfo, the client of the request as location.
   */
  private DocumentInfo buildSignatureItem(final DocumentInfo item, final SigAnnotation annotation, final SigAnnotation qrAnnotation,
      final IdProfile signer, final boolean useDeviceInfo, final Map<String, Object> params, final Long portfolioId,
      final AppContext appContext, final Connection conn) {
    final DocumentInfo built = new DocumentInfo(item);
    final SigAnnotation appearance = item.isQrCode() && qrAnnotation != null ? qrAnnotation : annotation;
    if (appearance != null) {
      if (appearance.getWidth() != null) {
        built.setWidth(appearance.getWidth().intValue());
      }
      if (appearance.getHeight() != null) {
        built.setHeight(appearance.getHeight().intValue());
      }
    }
    if (signer != null) {
      built.setContactInfo(signer.getDisplayString());
    }
    final String reason = MapValues.getString(params, "reason");
    if (reason != null) {
      built.setReason(reason);
    }
    if (useDeviceInfo && accessChecker != null) {
      built.setLocation(accessChecker.getUserAgent());
    }
    return built;
  }

  /** Adds the QR code of the portfolio download to the item and puts it into the items. */
  private void addQrCodeItem(final DocumentInfo item, final List<DocumentInfo> items, final WorkflPortfolio portfolio,
      final WorkflPfStep step, final AppContext appContext, final Connection conn) throws ErrorCodeException {
    final DocumentInfo qrItem = new DocumentInfo(item);
    qrItem.setShowQrCode(true);
    qrItem.setDescription(buildPortfolioDownloadUrl(portfolio, step.getId(), null));
    items.add(qrItem);
  }

  /** Logs the signature item placed on the document; its history entry is written with the signed document. */
  private void recordSignatureItem(final WorkflPortfolio portfolio, final WorkflPfStep step, final Long userId, final Date signDate,
      final DocumentInfo item, final boolean simple, final AppContext appContext, final Connection conn)
      throws StatusException, SQLException, ErrorCodeException {
    Logger.logVerbose("Signature item placed on page " + item.getPageIndex() + " in portfolio with ID '" + portfolio.getId()
        + "' by user '" + userId + "' at " + signDate + (simple ? " (simple signature)." : "."));
  }

  /**
   * The document of the signature request: its content, the signature items, the form field values
   * and whether they are checked (read-only after filling).
   */
  private DocumentSig createDocumentSig(final byte[] data, final String name, final int mimeType, final Long documentId,
      final DocumentInfo[] items, final FormFieldDataItem[] fields, final boolean verified, final AppContext appContext) {
    final DocumentSig documentSig = new DocumentSig();
    documentSig.setDocument(data);
    documentSig.setSignatureFormatType(Integer.valueOf(mimeType));
    documentSig.setPdfFormFields(fields);
    documentSig.setPdfFormFieldsReadOnly(Boolean.valueOf(verified));
    return documentSig;
  }

  /** Rejects a signing response that is not a success (status 0) with 500. */
  private void checkSigningResult(final ExtendedResponse response) throws ErrorCodeException {
    if (response == null || response.getStatusCode() != 0) {
      throw new ErrorCodeException("Signature creation failed: "
          + (response == null ? "no response" : response.getStatusMsg()), 500);
    }
  }

  /** Puts the signed contents into the documents of the process, in their order. */
  private void attachSignatures(final SignProcessBase process, final DocumentSig[] documentSigs, final AppContext appContext,
      final Connection conn) throws ErrorCodeException {
    final List<SignProcessDocument> documents = process.getDocuments();
    if (documentSigs == null || documents == null || documentSigs.length != documents.size()) {
      throw internalError("The number of signatures does not match the number of documents of the signature process.");
    }
    for (int i = 0; i < documentSigs.length; i++) {
      documents.get(i).setSignatureBytes(documentSigs[i].getSignature());
    }
  }

  /** A copy of the portfolio with its documents; withHistory also copies its history. */
  private WorkflPortfolio copyPortfolio(final WorkflPortfolio portfolio, final boolean withHistory, final AppContext appContext,
      final Connection conn) throws StatusException, SQLException, ErrorCodeException {
    final WorkflPortfolio copy = PortfolioCleanupService.createPortfolio(portfolio.getName(), getSessionUserId(), portfolio.getOrgId());
    copy.setWorkflowTemplateId(portfolio.getWorkflowTemplateId());
    copy.setNote(portfolio.getNote());
    copy.setResubmissionId(portfolio.getId());
    try {
      new PortfolioCleanupService(appContext, getDaoContext()).insertBo(copy, conn);
    } catch (BoException e) {
      throw new StatusException("Cannot copy the workflow portfolio with ID '" + portfolio.getId() + "'.", e);
    }
    final WorkflDocumentDao2 documentDao = new WorkflDocumentDao2(appContext, getDaoContext());
    for (WorkflDocument document : documentDao.copyRevisions(portfolio.getId(), conn)) {
      document.setId(null);
      document.setPortfolioId(copy.getId());
      documentDao.saveDocument(document, conn);
    }
    if (withHistory) {
      new WorkflowHistoryDao2(appContext, getDaoContext()).insertFromPortfolio(copy, 46, conn);
    }
    return copy;
  }

  /** Whether the user may still sign in the step: it is not processed and the user is one of its signers. */
  private boolean isSignableStep(final WorkflPortfolio portfolio, final WorkflPfStep step, final AppContext appContext,
      final Connection conn) throws StatusException, SQLException, ErrorCodeException {
    return !Boolean.TRUE.equals(step.getProcessed()) && isUserStepSigner(portfolio, getSessionUserId(), step, appContext, conn);
  }

  /** The name without its last extensions of at most maxExtensionLength characters, as a signed version keeps it. */
  private static String shortenName(final String name, final int maxExtensionLength) {
    if (name == null) {
      return null;
    }
    final int dot = name.lastIndexOf('.');
    if (dot > 0 && name.length() - dot - 1 <= maxExtensionLength) {
      return name.substring(0, dot);
    }
    return name;
  }

  /** Reads the unprocessed step again into the request cache, so that the action sees its present state. */
  private void processNotProcessedStep(final WorkflPfStep step, final AppContext appContext, final Connection conn)
      throws ErrorCodeException {
    getPortfolioCache().loadPortfolioStep(step.getId(), false);
  }

  /**
   * Stores the merged documents as new documents of the portfolio, of the given type.
   *
   * @return the ids of the new documents ("documentids")
   */
  private Map<String, Object> createMergedPortfolio(final Long templateId, final Long portfolioId, final Long orgId,
      final Long userId, final Integer documentType, final List<HttpResponse> documents, final Map<String, String> documentPatterns,
      final AppContext appContext, final Connection conn) throws StatusException, SQLException, ErrorCodeException {
    final WorkflDocumentDao2 documentDao = new WorkflDocumentDao2(appContext, getDaoContext());
    final List<Long> documentIds = new ArrayList<>();
    for (HttpResponse response : documents) {
      final WorkflDocument document = new WorkflDocument();
      document.setPortfolioId(portfolioId);
      document.setName(response.getFileName());
      document.setData(response.getContent());
      document.setDocumentType(documentType);
      documentIds.add(documentDao.saveDocument(document, conn));
    }
    final Map<String, Object> result = new LinkedHashMap<>();
    result.put("documentids", documentIds);
    result.put("success", Boolean.TRUE);
    return result;
  }

  /** Rejects a merge of signatures that gave no content. */
  private void checkMergedSignature(final MergedSignature merged) throws ErrorCodeException {
    if (merged == null || merged.getContent() == null || merged.getContent().length == 0) {
      throw new ErrorCodeException("Merging the signatures gave no signature.", 500);
    }
  }

  /** The portfolio with the signature approval setting of its organisation. */
  private PortfolioSummary loadPortfolioSummary(final WorkflPortfolio portfolio, final AppContext appContext, final Connection conn)
      throws ErrorCodeException {
    return new PortfolioSummary(loadWorkflowConf(portfolio.getOrgId(), appContext, conn).isSigApprovalEnabled());
  }

  /** Cancels the portfolio at the step; with notify its signers are told. */
  private void cancelStep(final WorkflPortfolio portfolio, final WorkflPfStep step, final boolean notify,
      final AppContext appContext, final Connection conn) throws StatusException, SQLException, ErrorCodeException {
    SecPkiSessionRegistry.getInstance().getDeclineHandler().cancel(portfolio, step, false, notify);
  }

  /** Whether the detached signature is a valid signature of the document. */
  private boolean signatureMatches(final byte[] document, final byte[] signature, final AppContext appContext,
      final Connection conn) throws ErrorCodeException {
    final ResVerifySignature result = verifySignature(signature, document, false, appContext, conn);
    return result.getStatusCode() == 0 && Boolean.TRUE.equals(result.getValid());
  }

  /** A new transaction id for the portfolio: its id and a random part. */
  private String generateTransactionId(final Long portfolioId, final AppContext appContext, final Connection conn) {
    return portfolioId + "-" + java.util.UUID.randomUUID();
  }

  /** Fills the signers and details of the new step into the parameters of its first request. */
  private void populateStep(final WorkflPfStep step, final Long portfolioId, final Map<String, Object> params,
      final Map<String, Object> signer, final Map<String, Object> auth, final boolean withForms, final AppContext appContext,
      final Connection conn) throws StatusException, SQLException, ErrorCodeException {
    params.put("id", step.getId());
    params.put("portfolioid", portfolioId);
    params.put("signers", SecPkiSessionRegistry.getInstance().getWorkflPortfolioStepService().getStepSigners(step, portfolioId));
  }

  /** Waits the time the virus scan of the documents needs before they are signed. */
  private void signDirectly(final long waitTime, final List<WorkflDocument> documents) throws InterruptedException {
    Logger.logInfo("Waiting " + waitTime + " ms for the virus scan of " + documents.size() + " documents.");
    Thread.sleep(waitTime);
  }

  /** Whether a document of the portfolio was removed (by the virus scanner): its content can no longer be read. */
  private boolean hasDeletedDocuments(final Long portfolioId, final AppContext appContext, final Connection conn)
      throws StatusException, SQLException {
    for (WorkflDocument document : new WorkflDocumentDao2(appContext, getDaoContext()).listByPortfolio(portfolioId, false, conn)) {
      try {
        if (StringUtils.isEmpty(WorkflDocumentDao2.readDocumentData(document, 1))) {
          return true;
        }
      } catch (StatusException e) {
        Logger.logVerbose("Cannot read the workflow document with ID '" + document.getId() + "': " + e.getMessage());
        return true;
      }
    }
    return false;
  }
}
