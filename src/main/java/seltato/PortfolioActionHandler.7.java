package seltato;
import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import welroren.secpki.bo.CertificateCheckResult;
import welroren.secpki.bo.DocumentSigCheckResult;
import welroren.secpki.bo.ResVerifySignature;
import welroren.user.bo.IdProfile;
import welroren.user.bo.UserCertificate;
import welroren.user.bo.UserCrtBelongsTo;
import welroren.workflow.bo.WorkflDocument;
import welroren.workflow.bo.WorkflPfApproval;
import welroren.workflow.bo.WorkflPfStep;
import welroren.workflow.bo.WorkflPortfolio;
import welroren.workflow.bo.WorkflRevsnDoc;
import welroren.workflow.bo.WorkflowConf;
import welroren.workflow.bo.WorkflowStep;

// Portfolio actions: form filling, document resorting and merging, signature process documents
// and verification of externally signed documents.
public class PortfolioActionHandler extends RestResourceBase {
	private static final int[] approvalStatusCodes = { 1, 6 };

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
		final WorkflowFormService formService = SecPkiSessionRegistry.getInstance().getFormService();
		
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
				if (docView.getFormId() == null) {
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
					final PdfFieldValue[] formFields;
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
			documentDao.updateDocumentIndexes(documentUpdateBos.iterator(), documentIdsBos.iterator(), dbConnection);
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

		final SignatureProcess signatureProcess = DocumentUpdater.getSignatureProcess(this.accessChecker, signatureProcessId);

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
		final Object upload = httpRequest.getParameterObject("sig_file");
		
		// A plain string value means the field was sent without a file.
		if (upload instanceof String) {
			// no document was transferred
			throw new ErrorCodeException("No documents are uploaded to verify the externally signed documents.", 400);
		}
		
		@SuppressWarnings("unchecked")
		List<HttpResponse> fileItems = httpRequest.getUploads("sig_file", false);
		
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
		SecPkiSessionRegistry.getInstance().getPortfolioStatusService().updatePortfolioStatus(portfolio, approvalStatusCodes, new int[] { 7 });
		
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
		
		final Map<Object, CertificateCheckResult> workflowCertificateCheckResultMap = new HashMap<Object, CertificateCheckResult>();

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
					if (ByteUtils.equal(newContent, documentBytes)) {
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
										
					if (userCertificateManager.countMatching(selectorUserCertificate, dbConnection) < 1) {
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
							userCertificateManager.updateUserCertificate(userCertificate, selectorUserCertificate, dbConnection);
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
					if (userCrtBelongsToDao.countMatching(selectUserCrtBelongsTo, dbConnection) < 1) {
						selectUserCrtBelongsTo.setUserIdId(userId);
						selectUserCrtBelongsTo.setInformCount(Long.valueOf(0));
						try {
							userCrtBelongsToDao.insertBelongsTo(selectUserCrtBelongsTo, dbConnection);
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
				revisionDocDao.storeRevisionDocs(revisionDocuments, dbConnection);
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
			notifyStepEvent(portfolio, currentWorkflowStep, portfolioEvent);
		}
		else {
			// Save the new workflow status.
			final PortfolioStepPair2 psp = PortfolioStepPair2.of(portfolio, currentWorkflowStep, stepStatus);
			moveSteps(psp, (Integer) null, appContext, dbConnection);
		}
	}
}
