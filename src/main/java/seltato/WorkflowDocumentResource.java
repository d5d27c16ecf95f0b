package seltato;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import welroren.forms.bo.FormInstance;
import welroren.workflow.bo.WflPfStepSigner;
import welroren.workflow.bo.WorkflDocument;
import welroren.workflow.bo.WorkflPfStep;
import welroren.workflow.bo.WorkflPortfolio;
import welroren.workflow.bo.WorkflRevsnDoc;
import welroren.workflow.bo.WorkflowConf;

/**
 * REST resource for workflow documents. GET lists, downloads, verifies or returns page data, POST
 * verifies, searches, exchanges, updates or creates, and DELETE removes documents by the IDs in
 * the URL path.
 */
public class WorkflowDocumentResource extends BaseWorkflowProtocolResource {
  @Override protected Set<Integer> getDocumentTypes() { return documentTypes; }

  /**
   * Returns the document from database. If no document id given, the list of documents of the
   * given portfolio and/or workflow step are returned.
   * @throws ErrorCodeException 400 - bad request if parameters are wrong.
   * @throws StatusException if checks fail.
   */
  @Override protected void handleGet(AppContext appContext, Connection connection) throws SQLException, StatusException, ErrorCodeException {
    initContext(appContext, connection);
    
    checkPermissions(appContext, connection);

    // An explicit action parameter takes precedence over listing or downloading by ID. Only
    // Verify, Download and DownloadReport are recognised here.
    final String action = params.getOptionalParam("Verify", "Download", "DownloadReport");

    if (!StringUtils.isBlank(action)) {
      resultMap = dispatchAction(action, appContext, connection);
    } else {
      // list the documents or download a single document
      final Long portfolioID = getLongParam("Portfolio");
      final Long stepID = getLongParam("WorkflowStep");
      final Long documentID = getLongParam("SPWorkflowDocument");
      final Long pageNumber = getLongParam("Page");

      // An unparsable scale is logged and ignored, so scale stays null and the request goes on.
      Float scale = null;
      final String scaleFactor = getParameter("scale");
      if (StringUtils.isNotBlank(scaleFactor)) {
        try {
          scale = Float.valueOf(scaleFactor);
        } catch (NumberFormatException e) {
          Logger.logError("Cannot parse scale factor '" + scaleFactor+ "'.");
        }
      }
      // Boolean.parseBoolean gives false for a missing parameter and for any value other than
      // "true", ignoring case.
      final boolean globalKeywordInfo = Boolean.parseBoolean(getParameter("globalKeywordInfo"));
      final boolean pageDataOnly = Boolean.parseBoolean(getParameter("pageDataOnly"));
      // Unlike scale, a templateId that is not a number is not caught here, and its
      // NumberFormatException ends the request.
      final Long templateId = getParameter("templateId") != null ? Long.parseLong(Objects.requireNonNull(getParameter("templateId"))) : null;

      // Without a document ID the portfolio or step documents are listed. With one the document is
      // downloaded, and a null step lets downloadDocument use the session user's current step.
      if (documentID == null)
        resultMap = listDocuments(portfolioID, stepID, appContext, connection);
      else if (stepID == null)
        resultMap = downloadDocument(documentID, null, pageNumber, scale, globalKeywordInfo, pageDataOnly, templateId, appContext, connection);
      else
        resultMap = downloadDocument(documentID, stepID, pageNumber, scale, globalKeywordInfo, pageDataOnly, templateId, appContext, connection);
    }
  }

  /**
   * Posts a new document to a portfolio: portfolio(=workflow instance ID) and workflow must be given.
   * E.g. /1/SPWorkflowDocument?portfolioid=1234567[&workflowid=17890]
   * With the document contents given in an enclosure.
   */
  @Override protected void handlePost(AppContext appContext, Connection connection)
    throws SQLException, StatusException, ErrorCodeException
  {
    // The checks run in order: Verify wins over Search, and Search over Exchange. With
    // isRedirectEnabled() true the path ID names a template document to update; otherwise the
    // uploads create new documents.
    if (hasAnyParam("Verify"))
      resultMap = dispatchAction("Verify", appContext, connection);
    else if (hasAnyParam("Search"))
      resultMap = dispatchAction("Search", appContext, connection);
    else if (hasAnyParam("Exchange"))
      exchangeDocument(getParamLong(0), appContext, connection);
    else if (isRedirectEnabled())
      resultMap = updateTemplateDocument(getParamLong(0), appContext, connection);
    else
      resultMap = createDocument(appContext, connection);
  }

  @Override protected void handleDelete(AppContext appContext, Connection connection)
    throws SQLException, StatusException, ErrorCodeException
  {
    // Deletion needs IDs in the URL path. Without isRedirectEnabled() the request fails with
    // wrongParameterCountError; with it but no ID array, it fails with 400.
    if (isRedirectEnabled()) {
      Long[] ids = getParamLongArray(0);
      if (ids == null)
        throw new ErrorCodeException("Could not get IDs from url parameter in REST url '" + getFullPath() + "'.", 400);
      else
        deleteDocuments(Arrays.asList(ids), appContext, connection);
    } else
      throw wrongParameterCountError();
  }

  /**
   * Runs one named action and returns its result map. An unrecognised action ends in
   * unknownParameterError.
   */
  @SuppressWarnings("unchecked")
  protected Map<String, Object> dispatchAction(String action, AppContext appContext, Connection connection)
    throws ErrorCodeException, SQLException, StatusException
  {
    switch (action) {
      case "Download", "DownloadReport":
        Long documentObj = Long.valueOf(getStringParam("SPWorkflowDocument"));
        final String portfolioParam = getStringParam("Portfolio");
        // A document value below 100 given together with a Portfolio parameter is taken as a
        // zero-based index into that portfolio's document list, not as an ID. For example,
        // SPWorkflowDocument=2 with Portfolio=500 selects the third document of portfolio 500.
        if (portfolioParam != null && documentObj.intValue() < 100) { // Indexed document download.
          Long portfolioId = Long.valueOf(portfolioParam);
          this.loadPortfolio(portfolioId, appContext, connection);
          WorkflDocumentDao2 documentDao = new WorkflDocumentDao2(appContext, getAuthContext());
          List<WorkflDocumentView> portfolioDocs = new ArrayList<>(documentDao.listByPortfolio(portfolioId, false, connection));
          // An empty portfolio, or an index equal to or above the document count, is reported as
          // 500.
          if (CollectionUtils.isNullOrEmpty(portfolioDocs))
            throw new ErrorCodeException("Cannot get the document with index '" + documentObj + "' as there are no document in the portfolio.", 500);
          else if (portfolioDocs.size() <= documentObj.intValue())
            throw new ErrorCodeException("Cannot get the document with index '" + documentObj + "' as there are only " + portfolioDocs.size() + " documents in the portfolio.", 500);
          else
            documentObj = portfolioDocs.get(documentObj.intValue()).getDocumentId();
        }
        // A download action passes no step, page or scale, so downloadDocument falls back to the
        // session user's current step.
        return downloadDocument(documentObj, null, null, null, false, false, null, appContext, connection);
      case "Verify":
        // Verify takes one or two path parameters. With one, it verifies the uploads if
        // verifyonly=true, or otherwise the IDs in the request body's "docids" list. With two, the
        // IDs come from the first path parameter.
        int paramCount = getParamCount();
        if (paramCount != 1 && paramCount != 2)
          throw wrongParameterCountError();
        Long lTAOrgID = getLongValue("ltaorgid");
        if (paramCount == 1) {
          boolean verifyReturnWflPortfolio = hasParameter("verifyonly")
                                             && Boolean.parseBoolean(String.valueOf(getParameter("verifyonly")));
          return verifyReturnWflPortfolio
            ? verifyUploadedDocuments(getParameter("requiredadmissionprofessionoid")
                                    , hasParameter("ignoreocspresponseinsig")
                                      && Boolean.parseBoolean(String.valueOf(getParameter("ignoreocspresponseinsig")))
                                    , lTAOrgID, appContext, connection)
            : verifyDocuments(MapValues.getLongList(getRequestBody(), "docids"), lTAOrgID, appContext, connection);
        } else {
          return verifyDocuments(Arrays.asList(getParamLongArray(0)), lTAOrgID, appContext, connection);
        }
      case "Search":
        final Map<String, Object> resultMap = new HashMap<>();
        // A search without documentId returns an empty occurrence list instead of an error. A
        // missing keyword, though, is a 400.
        if (getParameter("documentId") == null) {
          resultMap.put("keywordOccurrences", Collections.emptyList());
          return resultMap;
        }
        if (getParameter("searchKeyword") == null)
          throw new ErrorCodeException("Cannot get search keyword. Given search keyword is null.", 400);

        final Long documentId = Long.valueOf(Objects.requireNonNull(getParameter("documentId")));
        final String searchKeyword = Objects.requireNonNull(getParameter("searchKeyword"));
        if (getParameter("isTemplate") != null && Boolean.valueOf(getParameter("isTemplate")))
          checkDocumentAccess(documentId, appContext, connection);
        else
          checkSearchAccess(documentId, appContext, connection);
        // isTemplate=true (any case) reads the template document's data. Any other value, or no
        // parameter, reads the workflow document.
        final byte[] byteContent = Boolean.valueOf(
            getParameter("isTemplate") != null
            && Boolean.valueOf(getParameter("isTemplate")) // template document
        ) ? WorkflDocumentDao2.readDocumentData(new WorkflDocTmpltDao2(appContext, getAuthContext()).loadTemplate(documentId, true, connection)) :
            WorkflDocumentDao2.readDocumentData(loadDocument(connection, documentId)); // workflow document

        // searchKeyword parsing and find matches
        try {
          final PdfDocument2 pdfDocument = parsePdf(byteContent);
          // Matches are found for the search parameters built from the keyword, aligned by rows,
          // then mapped and sorted by position.
          final List<? extends PdfSigPosition> keywordPlacements = new SignaturePlacer(pdfDocument).findMatches(SignaturePlacer.createSearchParams(searchKeyword).keySet());
          SignaturePlacer.alignByRows(searchKeyword, keywordPlacements);
          // put the keyword placements into the result map
          resultMap.put("keywordOccurrences",
            keywordPlacements.stream()
                             .map(SignaturePlacer::toPlacementMap)
                             .sorted(SignaturePlacer::comparePositions)
                             .collect(Collectors.toList()));
        } catch (ParseException | PdfException e1) {
          // A PDF that cannot be parsed is reported as 422, with the cause attached.
          throw new ErrorCodeException("Error parsing the PDF document: " + e1.getMessage(), 422, e1);
        }
        return resultMap;
      default:
        throw unknownParameterError();
    }
  }

  final PdfDocument2 parsePdf(byte[] byteContent) throws ParseException, PdfException {
    return new PdfDocument2(byteContent);
  }

  /**
   * This uses the DAO instance from the registry, while the other methods construct a new DAO per
   * request.
   */
  final WorkflDocument loadDocument(Connection connection, Long documentId) throws SQLException, StatusException {
    final WorkflDocumentDao2 documentDao = BusinessLogicRegistry.getInstance(WorkflDocumentDao2.class);
    return documentDao.loadDocument(documentId, true, connection);
  }

  /** Rejects with 403 unless the workflow document is visible to the session user at the current step. */
  private void checkSearchAccess(Long documentId, AppContext appContext, Connection connection)
    throws ErrorCodeException, SQLException, StatusException {
    final WorkflPortfolio portfolio = loadPortfolio(getDocument(documentId, false, appContext, connection).getPortfolioId(), appContext, connection);
    Long stepId = null;
    if (!PortfolioCleanupService.isStateDraft(portfolio)) {
      final WorkflPfStep currentStep = SecPkiSessionRegistry.getInstance().getWorkflPortfolioStepService().getCurrentStepForUser(portfolio, getSessionUserId());
      stepId = (currentStep != null ? currentStep.getId() : null);
    }
    if (CollectionUtils.sizeOf(getVisibleWorkflowDocumentIds(portfolio, stepId, Collections.singletonList(documentId)
      , "welroren.secsignid.rest.signatureportal.v1.SPWorkflowDocument.getWorkflowPortfolioDocumentDetails", true, true, appContext, connection)) != 1)
      throw new ErrorCodeException("The workflow document with ID '" + documentId + "' is not visible and accessible.", 403);
  }

  /**
   * Reads a workflow document from database in order to verify it and return the result.
   *
   * @param documentIds The document IDs to be verified
   * @param ltaOrgId organization ID used for the LTA checks
   *
   * @param appContext {@link AppContext}
   * @param connection the {@link Connection} in use
   *
   * @return the verification result
   * @throws ErrorCodeException when a validation check fails
   * @throws StatusException if checks fail
   * @throws SQLException if error occurs while reading the data
   */
  @SuppressWarnings("DuplicatedCode")
  private Map<String, Object> verifyDocuments(List<Long> documentIds, Long ltaOrgId
    , AppContext appContext, Connection connection) throws ErrorCodeException, StatusException, SQLException {
    // A null or empty ID list still requires the verification permission, and then yields an empty
    // map.
    if (CollectionUtils.isNullOrEmpty(documentIds)) {
      checkMethodPermission("welroren.secsignid.rest.signatureportal.v1.SPWorkflowDocument.getWorkflowPortfolioDocumentVerificationDetails", appContext, connection);
      return Collections.emptyMap();
    }
    if (accessChecker.isPermissionCheckRequired())
      checkMethodPermission("welroren.secsignid.rest.signatureportal.v1.SPWorkflowDocument.getWorkflowPortfolioDocumentVerificationDetails", appContext, connection); // basic permission check

    // The first ID alone decides the portfolio and step against which all given IDs are filtered.
    WorkflDocument document = getDocument(documentIds.get(0), false, appContext, connection);
    WorkflPortfolio portfolio = loadPortfolio(document.getPortfolioId(), appContext, connection);
    Long stepId = null;
    // isExactlyFalse treats a null draft flag like a draft. A step is looked up only for a
    // non-draft portfolio that has a template; otherwise the filter gets a null step.
    if (SoapRequestUtils.isExactlyFalse(portfolio.getDraft())) {
      // non-draft
      if (portfolio.getWorkflowTemplateId() != null) { // has template
        WorkflPfStep currentStep = SecPkiSessionRegistry.getInstance().getWorkflPortfolioStepService().getCurrentStepForUser(portfolio, getSessionUserId());
        stepId = (currentStep != null ? currentStep.getId() : null);
      }
    }
    // only the accessible documents are verified
    documentIds = getVisibleWorkflowDocumentIds(portfolio, stepId, documentIds
      , "welroren.secsignid.rest.signatureportal.v1.SPWorkflowDocument.getWorkflowPortfolioDocumentVerificationDetails", true, true, appContext, connection);

    Map<String, Object> returnMap = new HashMap<>();
    // Each document is verified separately and keyed by its ID. If one document yields several
    // result maps, the last one is kept.
    for (Long dId : documentIds) {
      document = this.getDocument(dId, true, appContext, connection);
      Logger.logVerbose("Verify workflow document '" + document.getDisplayName() + "'.");
      final List<Map<String, Object>> resultList = toVerificationMaps(Collections.singletonList(document), ltaOrgId, appContext, connection);
      if (!CollectionUtils.isNullOrEmpty(resultList))
        for (Map<String, Object> res1 : resultList)
          returnMap.put(dId.toString(), res1);
    }
    return returnMap;
  }

  /**
   * Reads a workflow document from database in order to download and returns the result.
   *
   * @param documentId an document ID
   * @param stepId A workflow step or null
   * @param pageNumber a page number
   * @param scale a scale for image data
   * @param globalKeywordInfo whether global keyword information is requested
   * @param pageDataOnly if true, only page data is returned
   * @param templateId optional template id
   *
   * @param appContext {@link AppContext}
   * @param connection the {@link Connection} in use
   *
   * @return the document data
   * @throws StatusException if checks fail
   * @throws SQLException if error occurs while reading the data
   */
  private Map<String, Object> downloadDocument(final Long documentId, final Long stepId, final Number pageNumber, final Float scale
    , final boolean globalKeywordInfo, final boolean pageDataOnly, final Long templateId
    , final AppContext appContext, final Connection connection) throws SQLException, StatusException, ErrorCodeException {
    // The document is first loaded without decryption only to find its portfolio.
    Long portfolioId = getDocument(documentId, false, appContext, connection).getPortfolioId();
    WorkflPortfolio portfolio = this.loadPortfolio(portfolioId, appContext, connection);
    Long currentStepId = stepId;
    // For a non-draft portfolio without an explicit step, the session user's current step is used.
    // For a draft, the given step, possibly null, is kept.
    if (!PortfolioCleanupService.isStateDraft(portfolio)) {
      if (currentStepId == null) { // not given. Try to get the current step of the session user
        WorkflPfStep currentStep = SecPkiSessionRegistry.getInstance().getWorkflPortfolioStepService().getCurrentStepForUser(portfolio, getSessionUserId());
        currentStepId = (currentStep != null ? currentStep.getId() : null);
      }
    }
    final List<Long> documentIds = getVisibleWorkflowDocumentIds(portfolio, currentStepId, Collections.singletonList(documentId)
      , "welroren.secsignid.rest.signatureportal.v1.SPWorkflowDocument.getWorkflowPortfolioDocumentDetails", true, true, appContext, connection);
    // Anything but exactly one accessible document means the caller may not see it, which is
    // reported as 403.
    if ( CollectionUtils.sizeOf(documentIds) != 1) {
      throw new ErrorCodeException("The workflow document with ID '" + documentId + "' is not visible and accessible.", 403);
    }

    WorkflDocument document;
    boolean audit = true;
    boolean decrypted = true;
    // If loading with decryption fails for any reason, the exception is logged. The document is
    // then reloaded without decryption and flagged as decryption failed, and auditing of the page
    // data is switched off. A failure of the second load propagates.
    try {
        document = this.getDocument(documentIds.get(0), decrypted, appContext, connection);
    } catch (Exception e) {
      Logger.logException(e);
      audit = false;
      decrypted = false;
      document = this.getDocument(documentIds.get(0), decrypted, appContext, connection);
      document.setDecryptionFailed(true);
    }
    final Map<String, Object> resultMap = buildDocumentMap(document, appContext, connection);

    final boolean download = hasAnyParam("Download");
    final boolean downloadReport = hasAnyParam("DownloadReport");
    // The download branches apply when a download value or a Download or DownloadReport action
    // was given. Otherwise page data is returned.
    if (isDownloadRequested() || download || downloadReport) {
      if (download || hasParameter("download-doc-or-sig")) {
        // The signature is preferred over the content. A document with neither gives 500.
        final HttpResponse response = document.getSignature() != null ? new HttpResponse(document.getSignature(), document.getSignatureName())
                                                            : document.getContent() != null ? new HttpResponse(document.getContent(), document.getContentName()) :
                                                              null;
        if (response == null)
          throw new ErrorCodeException("Cannot download signature of document '" + documentIds.get(0) + "' (or document) as it does not have content.", 500);
        resultMap.put("download", response);
      } else if (hasParameter("download-sig")) {
        // as a signature
        if (document.getSignature() == null)
          throw new ErrorCodeException("Cannot download signature of document '" + documentIds.get(0) + "' as it was not signed.", 400);
        resultMap.put("download-sig", new HttpResponse(document.getSignature(), document.getSignatureName()));
      } else if (downloadReport || hasParameter("download-report")) {
        // as a signature verification report
        if (document.getSignature() == null)
          throw new ErrorCodeException("Cannot download signature verification report of document '" + documentIds.get(0) + "' as it was not signed.", 400);
        final byte[] verificationReport;
        // The report verifies the stored signature under the session organization. Its bytes are
        // taken from the "verificationreport" entry and named after the signature with
        // "-report.pdf".
        final Map<String, Object> verificationReportMap =
          verifySignature(
            null, (document.getSignature() != null && document.getSignature().length > 0) ? new HttpResponse(document.getContent(), document.getContentName()) : null, new HttpResponse(document.getSignature(), document.getSignatureName()), (byte[][]) null, true
              , null, false, null, loadOrganization(getSessionOrgId(), appContext, connection), connection
          );
        verificationReport = (byte[]) verificationReportMap.get("verificationreport");
        resultMap.put("download-report", new HttpResponse(verificationReport, document.getSignatureName() + "-report.pdf"));
      } else if (hasParameter("download")) {
        // as a portfolio
        final byte[] result = SecPkiSessionRegistry.getInstance().getPortfolioExporter().export(document);
        resultMap.put("download", result);
      } else {
        throw new ErrorCodeException("Cannot download portfolio as this is just a single document. Use /rest/signatureportal/v1/SPPortfolio/<portfolioid>", 400);
      }
    } else {
      // page data of the document or of its revision document
      final boolean isNeedApprovalDoc = hasParameter("isNeedApprovalDoc");
      // With isNeedApprovalDoc, page data comes from the first revision document recorded for this
      // ID. If there is none, only the base document map is returned.
      if (isNeedApprovalDoc) {
        final RevisionDocDao revisionDocDao = new RevisionDocDao(appContext, getAuthContext());
        final WorkflRevsnDoc example = new WorkflRevsnDoc();
        example.setDocumentId(documentId);
        final List<?> revisionDocs = revisionDocDao.findByExample(example, connection);
        if (!revisionDocs.isEmpty()) {
          resultMap.putAll(
            getDocumentInfo((WorkflDocumentView) revisionDocs.get(0), pageNumber, scale, audit, globalKeywordInfo, pageDataOnly, templateId, appContext, connection)
          );
        }
      } else {
        resultMap.putAll(
          getDocumentInfo(document, pageNumber, scale, audit, globalKeywordInfo, pageDataOnly, templateId, appContext, connection)
        );
      }
    }

    // Requesting a page writes a check-log entry for the document and step, and for an external
    // session the signer's e-mail as well. A failure here fails the whole request with 500.
    if (pageNumber != null) {
      final WorkflPfDocChLogDao logDao = new WorkflPfDocChLogDao(appContext, getAuthContext());
      try {
        Long userId = getSessionUserId();
        String signerEmail = null;
        if (this.accessChecker instanceof PortalExternalSession2)
         signerEmail = ((PortalExternalSession2)this.accessChecker).getSignerEmail();
        logDao.createCheckLogEntry(document.getId(), currentStepId, userId, signerEmail, connection);
      } catch (SQLException | BoException | StatusException e) {
        throw new ErrorCodeException("Error while checking/creating log entry for document check requests", 500, e);
      }
    }
    return resultMap;
  }

  /** Lists the documents of a portfolio, optionally restricted to a workflow step. */
  @SuppressWarnings("unchecked")
  private Map<String, Object> listDocuments(Long portfolioId, Long stepId, AppContext appContext, Connection connection)
    throws SQLException, StatusException, ErrorCodeException
  {
    WorkflPortfolio portfolio = loadPortfolio(portfolioId, appContext, connection);
    // Access to the portfolio, and to the step if one is given, is checked before any document is
    // read.
    checkPortfolioAccess(
      portfolio, stepId
      , "welroren.secsignid.rest.signatureportal.v1.SPWorkflowDocument.getWorkflowPortfolioDocumentList", true, true, appContext, connection);
    WorkflDocumentDao2 dao = new WorkflDocumentDao2(appContext, getAuthContext());
    List<WorkflDocumentView> documents = new ArrayList<>(dao.listByPortfolio(portfolioId, false, connection));
    if (stepId != null) {
      // The signer lookup uses a default auth context rather than the request's. Only the first
      // signer record of the step is used.
      WflPfStepSigner stepSigner = new WflPfStepSignerDao2(appContext, SecAppServerThread.create()).findByStepAndSigner(portfolioId, stepId, connection).get(0);
      List<Long> docIds = BusinessLogicRegistry.getInstance(WflPfBSSgnDocSgnDao.class).findIds(connection, stepSigner.getId());
      // The list is narrowed to documents whose IDs are assigned to that signer.
      documents = documents.stream().filter(d -> docIds.contains(d.getId())).collect(Collectors.toList());
    }
    return toDocumentMaps(documents, appContext, connection);
  }

  /** Creates workflow documents from the uploaded files. */
  @SuppressWarnings("unchecked")
  private Map<String, Object> createDocument(AppContext appContext, Connection connection)
    throws SQLException, StatusException, ErrorCodeException
  {
    final List<HttpResponse> uploadedDocuments = getRequest().getUploadedDocuments();
    // Each upload becomes a document of the given workflow and portfolio, under the session role
    // and organization. No uploads is an error.
    if (uploadedDocuments != null && !uploadedDocuments.isEmpty()) {
      final Long workflowId = getLongValue(
            "workflowid"
          , "templateid");
      final Long portfolioId = getLongValue("portfolioid");
      final Long organizationId = getSessionOrgId();
      return createWorkflowDocuments(
            workflowId, portfolioId, getSessionRoleId(appContext, connection), organizationId, getLongValue("docpatternid"), uploadedDocuments
          , MapValues.getStringMap(this.getParams(), "documentPatterns")
          , appContext, connection);
    } else throw new StatusException("Error while creating workflow document. No documents uploaded.");
  }

  /**
   * Exchanges the contents of the document with the given ID with the first uploaded file.
   */
  @SuppressWarnings("unchecked")
  private void exchangeDocument(@NotNull Long documentId, AppContext appContext, Connection connection)
          throws SQLException, StatusException, ErrorCodeException {
    // @NotNull is not enforced at runtime, so null is rejected explicitly.
    Objects.requireNonNull(documentId, "Given ID of the document to be exchanged must not be null.");

    final WorkflDocumentDao2 documentDao = new WorkflDocumentDao2(appContext, getAuthContext());

    final WorkflDocument oldDocument = documentDao.loadDocument(documentId, true, connection);
    final WorkflPortfolio portfolio = this.loadPortfolio(oldDocument.getPortfolioId(), appContext, connection);
    // Access is checked on the portfolio that the existing document belongs to.
    checkPortfolioAccess(
      portfolio, null
      , "welroren.secsignid.rest.signatureportal.v1.SPWorkflowDocument.updateWorkflowPortfolioDocument", false, true, appContext, connection);

    // the signature of the old document is removed
    final WorkflDocument newDocument = new WorkflDocument();
    // The exchange drops any signature. The four signature fields are nulled and named in
    // setUpdateFields, so the nulls take part in the update.
    newDocument.setSignature((byte[])null);
    newDocument.setSignatureSize((Long)null);
    newDocument.setSignatureName(null);
    newDocument.setSigStoredFileName(null);
    newDocument.setUpdateFields("signature", "signatureSize", "signatureName", "sigStoredFileName");

    final List<HttpResponse> uploadedDocuments = getRequest().getUploadedDocuments();
    if (uploadedDocuments != null && !uploadedDocuments.isEmpty()) {
      // Only the first upload is used; any further uploads are logged and ignored.
      if (uploadedDocuments.size() > 1)
        Logger.logWarning("More than one document uploaded. Only the first one will be used for the exchange.");

      newDocument.setPortfolioId(oldDocument.getPortfolioId());
      newDocument.setContentName(uploadedDocuments.get(0).getFileName());
      newDocument.setContent(uploadedDocuments.get(0).getContent());
      // Both the current and the original content are set to the upload, so the exchanged file
      // also replaces the original.
      newDocument.setOriginalName(uploadedDocuments.get(0).getFileName());
      newDocument.setOriginalContent(uploadedDocuments.get(0).getContent());
      newDocument.setContentSize(Long.valueOf(uploadedDocuments.get(0).getContent().length));

      try {
        documentDao.updateDocument(newDocument, oldDocument, connection);
      } catch (UncheckedIOException e) {
        throw new StatusException("Error while exchanging document: ", e);
      }
      // After the stored document is updated, references in the portfolio are updated and their
      // count is returned as "changedEntries". Change listeners are notified last.
      final int changedEntries = SecPkiSessionRegistry.getInstance().getDocumentExchangeHandler().updateReferences(portfolio, oldDocument, newDocument);
      resultMap = new HashMap<>();
      resultMap.put("changedEntries", (long)changedEntries);
      SecPkiSessionRegistry.getInstance().getDocumentChangeListener().onDocumentChanged(portfolio, oldDocument.getId());
    } else throw new StatusException("Error while creating workflow document. No documents uploaded.");
  }

  /**
   * Verifies uploaded workflow documents and returns the result.
   *
   * @param reqAdmProfOid admission profession OID used for signer role attribute checks
   * @param ignoreOcspResponseInSig whether OCSP responses embedded in the signature are ignored
   * @param ltaOrganizationId organization ID used for the LTA checks
   *
   * @param appContext {@link AppContext}
   * @param connection the {@link Connection} in use
   *
   * @return the verification result
   *
   * @throws StatusException
   * @throws ErrorCodeException
   * @throws SQLException
   */
  private Map<String, Object> verifyUploadedDocuments(String reqAdmProfOid, boolean ignoreOcspResponseInSig
    , Long ltaOrganizationId, AppContext appContext, Connection connection)
    throws SQLException, StatusException, ErrorCodeException
  {
    // The permission is checked before any upload is read.
    checkMethodPermission("welroren.secsignid.rest.signatureportal.v1.SPWorkflowDocument.getWorkflowPortfolioDocumentVerificationDetails", appContext, connection); // basic permission check
    final List<HttpResponse> uploadedDocuments = getRequest().getUploadedDocuments();
    if (uploadedDocuments != null && !uploadedDocuments.isEmpty()) {
      final Map<String, Object> returnMap = new HashMap<>();
      for (final HttpResponse response : uploadedDocuments) {
        Logger.logVerbose("Verify uploaded document '" + response.getFileName() + "'.");
        final WorkflDocument document = new WorkflDocument();
        // negative temporary ID for a document that is not stored
        final long tempId = -1 * Math.abs(AppContext.getRandom().nextLong());
        document.setId(tempId);
        document.setSignatureName(response.getFileName());
        // The uploaded file is set as the signature, and the content stays unset.
        document.setSignature(response.getContent());
        final Map<String, Object> result = verifyDocument(
          document, true
          , reqAdmProfOid, ignoreOcspResponseInSig, ltaOrganizationId
          , appContext, connection);
        // Results are keyed by file name, so uploads with the same name overwrite each other.
        returnMap.put(response.getFileName(), result);
      }
      return returnMap;
    } else throw new ErrorCodeException("Cannot verify documents. No documents uploaded.", 400);
  }

  /**
   * Updates a workflow template document with the data of the request.
   *
   * @param workflDocTmplateId id of the template document
   *
   * @param appContext {@link AppContext}
   * @param connection the {@link Connection} in use
   *
   * @return the update result
   *
   * @throws StatusException
   * @throws ErrorCodeException
   * @throws SQLException
   */
  private Map<String, Object> updateTemplateDocument(Long workflDocTmplateId, AppContext appContext, Connection connection)
    throws SQLException, StatusException, ErrorCodeException
  {
    // Only the method permission is checked; no portfolio or step is given.
    checkPortfolioAccess(null, null
      , "welroren.secsignid.rest.signatureportal.v1.SPWorkflowDocument.updateWorkflowPortfolioDocument"
      , false, true, appContext, connection); // basic permission check

    final WorkflDocument oldDocument = new WorkflDocument();
    // The old document carries only the ID that keys the update. Every other value comes from the
    // request.
    oldDocument.setId(workflDocTmplateId); // only the needed IDs for update
    final WorkflDocument newDocument = this.createDocumentFromRequest(null, true, appContext, connection);

    final WorkflDocumentDao2 documentDao = new WorkflDocumentDao2(appContext, getAuthContext());
    try {
      documentDao.updateDocument(newDocument, oldDocument, connection);
    } catch (final BoException e) {
      throw internalError("Cannot update workflow template document", e);
    }
    return toResultMap(BusinessLogic.diff(oldDocument, newDocument, true));
  }

  /**
   * Transforms a list of documents into a map of document data, keyed by document ID.
   *
   * @param documents a list of documents
   *
   * @param appContext {@link AppContext}
   * @param connection a connection
   *
   * @return a map of document ID to document data
   * @throws ErrorCodeException in case of errors
   */
  @SuppressWarnings("unchecked")
  protected Map<String, Object> toDocumentMaps(List<? extends WorkflDocumentView> documents, AppContext appContext, Connection connection) throws ErrorCodeException {
    // The LinkedHashMap keeps the list order in the output. A repeated document ID keeps its first
    // position but takes the last entry's data.
    final Map<String, Object> result = new LinkedHashMap<>();
    if (documents != null) {
      for (final WorkflDocumentView view : documents) {
        result.put(String.valueOf(view.getDocumentId()), toDocumentMap(view, appContext, connection));
      }
    }
    return result;
  }

  private Map<String, Object> toDocumentMap(WorkflDocumentView view, AppContext appContext, Connection connection) throws ErrorCodeException {
    // The entity fields are copied first, then id, contextid and errorloading are set, overriding
    // any entries with the same name.
    final Map<String, Object> dbToJsonResult = toDataMap((Entity) view);
    dbToJsonResult.put("id", view.getDocumentId());
    dbToJsonResult.put("contextid", view.getContextId());
    // whether an error occurred when loading document
    dbToJsonResult.put("errorloading", view.getErrorLoading());

    // add the form and form instance of workflow documents with a form instance
    if (view instanceof WorkflDocument && view.getFormInstanceId() != null) {
      try {
        FormFieldService ffService = SecPkiSessionRegistry.getInstance().getFormFieldService();
        FormInstance fi = new FormInstanceDao(appContext, getAuthContext()).findByIdOrNull(view.getFormInstanceId(), connection);
        if (fi != null) {
          dbToJsonResult.put("form", ffService.formToMap(fi.getForm(), getFormDetails()));
          dbToJsonResult.put("formInstance", ffService.formInstanceToMap(fi));
        }
      } catch (final SQLException | StatusException | DataAccessException e) {
        Logger.logWarning("Cannot add form and formInstance to WorkflowDocument map");
      }
    }
    return dbToJsonResult;
  }

  /** Same as {@link #checkPortfolioPermission}. */
  private void checkPortfolioAccess(WorkflPortfolio portfolio, Long stepId, String right, boolean allowSigner,
      boolean allowStarter, AppContext appContext, Connection conn) throws ErrorCodeException, SQLException, StatusException {
    checkPortfolioPermission(portfolio, stepId, right, allowSigner, allowStarter, appContext, conn);
  }

  /**
   * The workflow document; with withContent its document and signature data are read too.
   *
   * @throws ErrorCodeException 404 when there is none
   */
  private WorkflDocument getDocument(Long documentId, boolean withContent, AppContext appContext, Connection conn)
      throws ErrorCodeException, SQLException, StatusException {
    WorkflDocument document = documentId == null ? null
        : new WorkflDocumentDao2(appContext, getDaoContext()).loadDocument(documentId, withContent, conn);
    if (document == null) {
      throw notFoundException("WorkflDocument", documentId);
    }
    return document;
  }

  /**
   * Deletes the documents with the given IDs. Access is checked on the portfolio of each document
   * before it is deleted.
   */
  protected void deleteDocuments(List<Long> documentIds, AppContext appContext, Connection connection)
    throws SQLException, StatusException, ErrorCodeException
  {
    final WorkflDocumentDao2 documentDao = new WorkflDocumentDao2(appContext, getAuthContext());
    for (final Long documentId : documentIds) {
      final WorkflDocument document = getDocument(documentId, false, appContext, connection);
      checkPortfolioAccess(
        loadPortfolio(document.getPortfolioId(), appContext, connection), null
        , "welroren.secsignid.rest.signatureportal.v1.SPWorkflowDocument.deleteWorkflowPortfolioDocument", false, true, appContext, connection);
      documentDao.deleteDocument(documentId, connection);
    }
  }

  /** The workflow configuration of the organization, as {@link #getWorkflowConf}. */
  protected WorkflowConf loadOrganization(Long orgId, AppContext appContext, Connection connection) throws ErrorCodeException {
    return getWorkflowConf(orgId, appContext, connection);
  }

  /** Runs the checks made before a request is executed, as {@link #prepareRequest}. */
  protected void initContext(AppContext appContext, Connection connection) throws ErrorCodeException {
    prepareRequest(appContext, connection);
  }

  /** Rejects the request with 403 unless the session may use the resource. */
  protected void checkPermissions(AppContext appContext, Connection connection) throws ErrorCodeException {
    if (!checkAccess())
      throw accessDeniedException();
  }

  /** The checks at the start of a request: {@link #initContext} and {@link #checkPermissions}. */
  protected void validateRequest(AppContext appContext, Connection connection) throws ErrorCodeException {
    initContext(appContext, connection);
    checkPermissions(appContext, connection);
  }

  /** Only the method permission of a document download is checked; no portfolio or step is given. */
  protected void checkDocumentAccess(Long documentId, AppContext appContext, Connection connection)
    throws ErrorCodeException, SQLException, StatusException
  {
    checkPortfolioAccess(null, null
      , "welroren.secsignid.rest.signatureportal.v1.SPWorkflowDocument.getWorkflowPortfolioDocumentDetails"
      , true, true, appContext, connection);
  }

  /** Whether the request downloads: a Download or DownloadReport action or a download value was given. */
  protected boolean isDownloadAllowed() {
    return isDownloadRequested() || hasAnyParam("Download") || hasAnyParam("DownloadReport");
  }

  /** Whether the request asks for the document as a file rather than for its page data. */
  protected boolean isDownloadRequested() {
    return hasAnyParameter("download", "download-sig", "download-report", "download-doc-or-sig");
  }

  /** The data map of a revision document; it has no form, so no context is needed. */
  protected Map<String, Object> toDocumentMap(WorkflRevsnDoc document) throws ErrorCodeException {
    return toDocumentMap(document, null, null);
  }

  /** The page data of a document, as {@link #getDocumentInfo(WorkflDocumentView, Number, Float, boolean, boolean, boolean, Long, AppContext, Connection)}. */
  protected Map<String, Object> downloadDocument(WorkflDocumentView document, Number pageNumber, Float scale, boolean addData
    , boolean addFileName, boolean addPageSizes, Long portfolioStepId, AppContext appContext, Connection connection)
    throws ErrorCodeException, SQLException, StatusException
  {
    return getDocumentInfo(document, pageNumber, scale, addData, addFileName, addPageSizes, portfolioStepId, appContext, connection);
  }

  /** The data map of a workflow document, with its form where it has one. */
  protected Map<String, Object> buildDocumentMap(WorkflDocument document, AppContext appContext, Connection connection) throws ErrorCodeException {
    return toDocumentMap(document, appContext, connection);
  }

  /** The language in which forms are described: that of the request. */
  protected String getFormDetails() {
    return getLanguage();
  }

  /** The ID under which the session acts in the workflow: its user, who owns what it creates. */
  protected Long getSessionRoleId(AppContext appContext, Connection connection) {
    return getSessionUserId();
  }

  /** The verification result of each document, with its "documentid". */
  protected List<Map<String, Object>> toVerificationMaps(List<WorkflDocument> documents, Long ltaOrgId, AppContext appContext,
      Connection connection) throws ErrorCodeException {
    final List<Map<String, Object>> results = new ArrayList<>();
    for (final WorkflDocument document : documents) {
      final Map<String, Object> result = verifyDocument(document, false, null, false, ltaOrgId, appContext, connection);
      result.put("documentid", document.getId());
      results.add(result);
    }
    return results;
  }

  /**
   * Verifies the signature of a document: its signature, with the content as the signed document
   * when the signature is no PDF, else the content as a signed PDF.
   *
   * @throws ErrorCodeException 400 when the document has neither
   */
  protected Map<String, Object> verifyDocument(WorkflDocument document, boolean withReport, String reqAdmProfOid,
      boolean ignoreOcspResponseInSig, Long ltaOrgId, AppContext appContext, Connection connection) throws ErrorCodeException {
    final byte[] signature = document.getSignature() != null ? document.getSignature() : document.getContent();
    if (signature == null)
      throw new ErrorCodeException("The workflow document with ID '" + document.getId() + "' has no signature to verify.", 400);
    final String name = document.getSignature() != null ? document.getSignatureName() : document.getContentName();
    final HttpResponse content = document.getSignature() != null && document.getContent() != null && !StringUtils.isPdf(signature)
      ? new HttpResponse(document.getContent(), document.getContentName()) : null;
    return verifySignature(null, content, new HttpResponse(signature, name), (byte[][]) null, withReport, reqAdmProfOid,
      ignoreOcspResponseInSig, ltaOrgId, loadOrganization(getSessionOrgId(), appContext, connection), connection);
  }

  /**
   * A document built from the request: its name, note and display name, and with withContent the
   * first uploaded file as its content.
   */
  protected WorkflDocument createDocumentFromRequest(Long documentId, boolean withContent, AppContext appContext, Connection connection) {
    final WorkflDocument document = new WorkflDocument();
    document.setId(documentId);
    document.setDocumentName(getParameter("documentname", "name"));
    document.setDisplayName(getParameter("displayname"));
    document.setNote(getParameter("note"));
    final List<HttpResponse> uploads = getRequest().getUploadedDocuments();
    if (withContent && uploads != null && !uploads.isEmpty()) {
      document.setContentName(uploads.get(0).getFileName());
      document.setContent(uploads.get(0).getContent());
      document.setContentSize(Long.valueOf(uploads.get(0).getContent().length));
    }
    return document;
  }

  /** The changed values as the result of the request. */
  protected Map<String, Object> toResultMap(Map<String, Object> changes) {
    final Map<String, Object> result = new HashMap<>();
    result.put("changed", changes);
    return result;
  }

  /**
   * Creates one document of the portfolio for each upload, owned by the given user, with the
   * document pattern given for its file name in documentPatterns, else docPatternId. The
   * documents follow those the portfolio has.
   *
   * @return the data map of each new document, by its ID
   * @throws ErrorCodeException 400 without portfolio or with an empty upload, 403 when the session
   *           may not add documents to the portfolio
   */
  protected Map<String, Object> createWorkflowDocuments(Long workflowId, Long portfolioId, Long ownerId, Long organizationId,
      Long docPatternId, List<HttpResponse> uploads, Map<String, String> documentPatterns, AppContext appContext,
      Connection connection) throws SQLException, StatusException, ErrorCodeException {
    if (portfolioId == null)
      throw new ErrorCodeException("Cannot create workflow documents: the portfolio ID is missing.", 400);
    final WorkflPortfolio portfolio = loadPortfolio(portfolioId, appContext, connection);
    checkPortfolioAccess(portfolio, null
      , "welroren.secsignid.rest.signatureportal.v1.SPWorkflowDocument.createWorkflowPortfolioDocument", false, true, appContext, connection);
    validateUploads(uploads, appContext, connection);
    final WorkflDocumentDao2 dao = new WorkflDocumentDao2(appContext, getAuthContext());
    int index = (int) dao.countDocuments(portfolioId, connection);
    final List<WorkflDocument> created = new ArrayList<>();
    for (final HttpResponse upload : uploads) {
      final WorkflDocument document = new WorkflDocument();
      document.setPortfolioId(portfolioId);
      document.setDocumentName(upload.getFileName());
      document.setFileName(upload.getFileName());
      document.setContentName(upload.getFileName());
      document.setContent(upload.getContent());
      document.setOriginalName(upload.getFileName());
      document.setOriginalContent(upload.getContent());
      document.setContentSize(Long.valueOf(upload.getContent().length));
      document.setOwnerId(ownerId);
      document.setUploadDate(new java.util.Date());
      document.setWorkflowDocIndex(index++);
      final String pattern = documentPatterns == null ? null : documentPatterns.get(upload.getFileName());
      document.setWorkflDocPatternId(pattern != null ? Long.valueOf(pattern) : docPatternId);
      try {
        dao.saveDocument(document, connection);
      } catch (final BoException e) {
        throw internalError("Cannot store the uploaded document '" + upload.getFileName() + "'", e);
      }
      created.add(document);
    }
    return toDocumentMaps(created, appContext, connection);
  }
}
