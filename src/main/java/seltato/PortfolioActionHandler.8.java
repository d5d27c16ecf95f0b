package seltato;
import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import welroren.secpki.bo.CertificateCheckResult;
import welroren.secpki.bo.DocumentSigCheckResult;
import welroren.secpki.bo.ResVerifySignature;
import welroren.workflow.bo.WflPfStepSigner;
import welroren.workflow.bo.WorkflApprovData;
import welroren.workflow.bo.WorkflDocument;
import welroren.workflow.bo.WorkflPfApproval;
import welroren.workflow.bo.WorkflPfStep;
import welroren.workflow.bo.WorkflPortfolio;
import welroren.workflow.bo.WorkflRevsnDoc;
import welroren.workflow.bo.WorkflowConf;
import welroren.workflow.bo.WorkflowPreset;
import welroren.workflow.bo.WorkflowStep;

/**
 * Portfolio actions of the REST layer: checks uploaded signatures against the step's signature
 * action, finishes or rejects steps that have revision documents, records postal and delegate
 * approvals from external sessions, and sets up direct-signature portfolios. The access checks
 * here read the session from accessChecker.
 */
public class PortfolioActionHandler extends RestResourceBase {

   /** Status codes passed when the portfolio status is updated. */
   private static final int[] approvalStatusCodes = new int[] { 1, 6 };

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
      final PortfolioSummary portfolioSummary = getPortfolioSummary(portfolio, session, connection);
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

      SecPkiSessionRegistry.getInstance().getPortfolioService().setPortfolioStatus(portfolio, approvalStatusCodes,  null);
      final WorkflPfStep currentStep = loadCurrentStep(portfolio.getWorkflPfStepId(), dbSession, connection);
      // This throws when the step has no signature revision rows. A step can only be finished this
      // way once at least one external signature was uploaded.
      attachExternalSignatures(portfolio, currentStep, dbSession, connection);

      final PortfolioEvent2 event = PortfolioEvent2.create(portfolio, 15);
      dispatchEvent(portfolio, currentStep.getId(), event, dbSession, connection);
      recordEvent(portfolio, currentStep, event);
      //continue normal execution
      moveToNextSteps(PortfolioStepPair2.of(portfolio, currentStep, workflowContext), (Integer) null, dbSession, connection);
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

      final SecPkiSessionService pfService = SecPkiSessionRegistry.getInstance().getPortfolioService();
      pfService.setPortfolioStatus(portfolio, approvalStatusCodes, null);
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
      final List<WorkflRevsnDoc> signatures = new RevisionDocDao(dbSession, getContext()).findByExample(reVd, connection);
      if (signatures.isEmpty()) {
         throw newServiceError("Did not find any revision documents in WorkflRevsnDoc for portfolio with ID '" + portfolio.getId() + "' and workflow step ID '" + step + "'.");
      }

      final boolean documentInDatabase = true;
      final WorkflDocumentDao2 documentDao = new WorkflDocumentDao2(dbSession, getContext());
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
                                = new WorkflPfApprovalService(dbSession, getContext());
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
                                = new WorkflPfApprovalService(dbSession, getContext());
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
         final FormattedPhoneNumber pNumber = PhoneNumberFormatter.parse(delegate.getStreet(),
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
                               = new WorkflowApprovDataDao(dbSession, getContext());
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

      final SecPkiSessionService pfService = SecPkiSessionRegistry.getInstance().getPortfolioService();
      pfService.setPortfolioStatus(portfolio, approvalStatusCodes, null);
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
      final DiskDocumentStore documentStore = (DiskDocumentStore) DocumentInfo.getDefaultProvider();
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
         throw newServiceError("Could not copy revision document to WorkflDocument. " + updateCount + " documents have been updated in database.");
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
      final long waitTime = wflConf.getWaitMillis() == null ? WorkflowConfDao2.zeroDefault : wflConf.getWaitMillis();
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

            final DeclineStatusChange dccln = new DeclineStatusChange(portfolio,
                    25, "The external virus scan has deleted documents of the portfolio.");
            SecPkiSessionRegistry.getInstance().getStatusService().recordDecline(portfolio, step, dccln);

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

}
