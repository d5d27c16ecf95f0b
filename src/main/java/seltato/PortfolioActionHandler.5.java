package seltato;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import welroren.secpki.bo.RemSigProvAccnt;
import welroren.secpki.bo.RemoteSigProv;
import welroren.user.bo.IdProfile;
import welroren.workflow.bo.WflPfStepSigner;
import welroren.workflow.bo.WorkflDocHistory;
import welroren.workflow.bo.WorkflDocument;
import welroren.workflow.bo.WorkflPfStep;
import welroren.workflow.bo.WorkflPortfolio;
import welroren.workflow.bo.WorkflowConf;
import welroren.workflow.bo.WorkflowHistory;

public class PortfolioActionHandler extends RestResourceBase
{
  private static final int[] cancelStatusIds =
  {
    1,
    2,
    6,
    7
  };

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
        changePortfolioStatus(portfolio, 8, appCtx, conn);
      }
      if(archive) {
        historyDao.addHistoryEntry(portfolio, 41, conn);
        cleanupService.deleteByPortfolio(portfolio.getId(), conn);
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

    WflPfStepDao2 wflPfStepDao = new WflPfStepDao2(appCtx, getDaoContext());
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
    stepAndStepSignerToDelete.setCurrentStep(workflowStepToDelete);
    stepAndStepSignerToDelete.setStepSigner(stepSignerToDelete);
    stepAndStepSignerToDelete.setStep(workflowStepToDelete);
    List<StepSignerLink> stepAndStepSignerList = Collections.singletonList(stepAndStepSignerToDelete);
    deleteStepSigners(stepAndStepSignerList, appCtx, conn);
    PortfolioEvent2 portfolioEvent = PortfolioEvent2.forStatus(portfolio, 22);

    // the portfolio is re-read here, as deleting the step signers may have changed its current step
    if(SoapRequestUtils.isTrue(portfolio.getSequential())
        && portfolio.getCurrentStepId().equals(workflowStepToDelete.getId())) {
      PortfolioStepPair2 currPortfolioAndStep =
          PortfolioStepPair2.create(portfolio, workflowStepToDelete, requestData);
      moveToNextStep(currPortfolioAndStep, stepAndStepSignerToDelete, null, appCtx, conn);
    }
    else {
      sendStepEvent(portfolio, workflowStepToDelete, stepAndStepSignerToDelete, portfolioEvent, null);
    }
    try {
      wflPfStepDao.deleteById(workflowStepId, conn);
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
    if(SecPkiSessionRegistry.getInstance().getDelegationService().isDelegate(portfolio, userIdId)) {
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
      response.put("oldstatus", historyDao2.findOldStatus(portfolio.getId(), conn));
    }

    WflPfStepDao2 stepDao = new WflPfStepDao2(appCtx, getDaoContext());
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
            historyDao.findDocumentHistory(portfolio, workflPfStep, WorkflPfStatusDao.SIGNED, conn);
        if(CollectionUtils.isNotEmpty(workflDocHistories)) {
          // Only the first signed history entry of a step supplies the portfolio status and
          // message.
          WorkflDocHistory workflDocHistory = workflDocHistories.get(0);
          WorkflowHistory workflowHistory = historyDao.findById10(workflDocHistory.getHistoryId(), conn);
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
              filteredDocHistory.stream().map(RestRequestHandler::toResponseMap).collect(Collectors.toList());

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
    return MapValues.putAndReturn(result, "workflowstepid", IdEncoder.getIdValue(workflowStep));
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
      throw new ErrorCodeException(ah.getMessageFor(getLocale()), 400, ah);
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
      byte[] docContent = doc.getContent();
      SignProcessDocument sigProcessDoc = new SignProcessDocument(docContent, doc.getFileName());
      sigProcessDoc.setPortfolioId(portfolio.getId());
      sigProcessDoc.setWorkflowStepId(step.getId());
      sigProcessDoc.setSignatureType(Integer.valueOf(signatureType));
      sigProcessDoc.setDocumentId(doc.getDocumentId());
      Map<String, Object> remSigOptionsCopy = CollectionUtils.copyMap(getSignatureOptions(portfolio, step,
          doc.getDocumentId(), true, remSigOptions, appCtx, conn));
      sigProcessDoc.setOptions(remSigOptionsCopy);
      FormFieldDataItem[] fieldValues = null;
      // Form field values are only read for WorkflDocument instances while form fields are
      // enabled. In every other case they stay null.
      if(appCtx.getConfig().isFormFieldsEnabled()) {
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
      LicenceCounters.getInstance().checkLicence(signatureType, signProcessDocs.size(), validationContext,
          getLicenceOrganisationId(), conn);
    }
    catch (ContingentException aph) {
      throw new ErrorCodeException(getContingentMessage(aph.getContingentType(), aph.getContingentLimit()), 400, aph);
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
        byte[] pdf = doc.getContent();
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
                      String content = sigProcVal.getText();
                      JsonObject o = JsonParser.parse(content);
                      JsonValueNode signerVal = o.get("signer");
                      JsonValueNode actionTypeIdVal = o.get("wflactiontype");
                      int[] intendedActionType = WorkflowActionTypeDao.getActionTypeIds(signatureType);
                      int[] prevActionType = null;
                      if(actionTypeIdVal != null) {
                        prevActionType = WorkflowActionTypeDao.getActionTypeIds(actionTypeIdVal.getNumber().intValue());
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
          countAlreadySigned(portfolio, currStep, docs, WorkflowActionTypeDao.getActionTypeIds(signatureType), appCtx, conn);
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
            + "?pid=" + IdEncoder.getIdValue(stepContextList.get(0).getPortfolio());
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
      throw new ErrorCodeException(ah.getMessageFor(getLocale()), 400, ah);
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
          LicenceCounters.getInstance().countSignatures(actionTypeId, numSignatures, userId, organisationId, email);
        }
      }
      catch (ContingentException aph) {
        throw new ErrorCodeException(getContingentMessage(aph.getContingentType(), aph.getContingentLimit()), 400, aph);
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
        return SignatureStatusPage.buildUrl(portfolio, process.getWorkflowStepId(), "success");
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
        return SignatureCollectionPage.buildUrl(status, portfolio,
            process.getWorkflowStepId(), "errorRemSig");
      }
      else {
        return SignatureEditorPage.buildPortfolioUrl(portfolio, process.getWorkflowStepId(), "errorRemSig");
      }
    }
  }
}
