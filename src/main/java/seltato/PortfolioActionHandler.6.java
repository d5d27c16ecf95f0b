package seltato;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import welroren.bo.SigAnnotation;
import welroren.secpki.bo.DocumentSig;
import welroren.secpki.bo.RemoteSigHstry;
import welroren.user.bo.IdProfile;
import welroren.workflow.bo.WorkflDocument;
import welroren.workflow.bo.WorkflPfStep;
import welroren.workflow.bo.WorkflPortfolio;
import welroren.workflow.bo.WorkflowConf;

/**
 * Signing actions on workflow portfolios. Both signing methods report progress, the current
 * document name and cancellation through the inherited progress, progressMax, statusMessage and
 * cancelled fields, which they update per document.
 */
public class PortfolioActionHandler extends RestResourceBase {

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
        final String processId = this.getSignProcessService().startProcess(signatureProcess, this.getSessionOrgId());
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
                            suId = unit.getId2();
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
            this.statusMessage = signProcessDocument.getMimeType();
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
            this.statusMessage = "Timestamping...";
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
            this.statusMessage = "Signing...";
            final ExtendedResponse response = signatureService.requestSignature(signRequest, this.getSessionOrgId(), conn);
            Logger.logInfo("Signature creation result: SecPKIStatus=" + response.getStatusCode());
            // The response is checked before its DocumentSigs are attached, so a failed signing
            // result never reaches attachSignatures.
            this.checkSigningResult(response);
            resultDocSigs = response.getDocumentSigs();
        }
        this.statusMessage = "Verifying...";
        final long progress2 = this.progress;
        this.progress = progress2 + (signProcessDocuments.size() + 1) / 4;
        // Attaching has to happen before the sign process documents are merged, and the merge
        // before the process org ID is updated.
        this.attachSignatures(signatureProcess, resultDocSigs, appContext, conn);
        this.statusMessage = "Saving Signatures...";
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
        final List<WorkflDocumentView> documentViews = reader.listByPortfolio(portfolio.getId(), skipGroupCheck, connection);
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
            final List docIds = SecPkiSessionRegistry.getInstance().getStepService().getDocumentIds(step.getId());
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
                this.statusMessage = workflDocumentView.getDocumentName();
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

}
