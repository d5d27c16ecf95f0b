package seltato;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import welroren.bo.SigAnnotation;
import welroren.workflow.bo.WfPfAnnotOptions;
import welroren.workflow.bo.WflPfStepSigner;
import welroren.workflow.bo.WorkflDocument;
import welroren.workflow.bo.WorkflPfStep;
import welroren.workflow.bo.WorkflPortfolio;
import welroren.workflow.bo.WorkflProtConf;
import welroren.workflow.bo.WorkflowConf;

/**
 * REST-side actions on workflow portfolios: moving signatures to the next step, finishing,
 * restoring, deleting or canceling, revoking documents, annotation options and detail views. Every
 * method takes the caller's AppContext and Connection and passes them on to the DAOs it uses.
 */
public class PortfolioActionHandler extends RestResourceBase
{
    // status IDs checked before a workflow is canceled
    private static final int [] cancelStatusIds =
    {
        1, 2, 6, 7
    };

    // status IDs checked before a portfolio is deleted
    private static final int [] approvalStatusIds =
    {
        24, 1, 6, 7, 3
    };

    /**
     * Replaces each signed document of the portfolio with its signature, so that the next step
     * works on the signature. The work is done only when there is a next step or the portfolio
     * belongs to a bulk-sign group. An empty portfolio fails with code 500, even when neither of
     * those holds.
     */
    private final void copySignaturesToNextStep( final Long portfolioId, final Long stepId, final Long nextStepId, final AppContext appContext, final Connection connection )
    throws StatusException, SQLException, ErrorCodeException
    {
        final WorkflDocumentDao workflDocumentDao =
                new WorkflDocumentDao( appContext, getDaoContext() );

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
                        WorkflDocumentDao.readSignatureData( wflDoc, 20 );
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
        final WorkflDocumentDao workflDocumentDao =
                new WorkflDocumentDao( appContext, getDaoContext() );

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
                        WorkflDocumentDao.newSealDocument( signatureProtocol )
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
                            WorkflDocumentDao.newStampDocument( stampDocument )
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

        final PortfolioStatusChange statusChange =
                new PortfolioStatusChange( portfolio, status, message );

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
            .getPortfolioDao()
            .applyRestore( portfolio, currentStep, statusChange );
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
                .getWorkflowSettings()
                .checkStatus( portfolio, approvalStatusIds, null );
        }
        else
        {
            SecPkiSessionRegistry
                .getInstance()
                .getWorkflowSettings()
                .checkStatus( portfolio, cancelStatusIds, null );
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
                    new DeletionStatusChange(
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

        DeclineStatusChange statusChange;
        final String reason = getParameter( "declinereasonfromsigner", "declinereasonfromstarter" );

        // Deleting applies a decline status 8 through the portfolio DAO. Canceling hands over to
        // the decline handler with the default notify setting, and the reason read above is not
        // passed on.
        if ( isDeleting )
        {
            statusChange = new DeclineStatusChange(
                portfolio, 8, reason
            );

            SecPkiSessionRegistry
                .getInstance()
                .getPortfolioDao()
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
        checkWorkflowAccess( portfolio, appContext, connection );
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

        final WorkflDocumentDao workflDocumentDao =
            BusinessLogicRegistry.getInstance( WorkflDocumentDao.class );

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
        checkWorkflowAccess( portfolio, appContext, connection );

        // Status 3 is recorded as the event for undoing a temporary revocation.
        recordStatusChange(
                portfolio, null,
                PortfolioEvent2.create( portfolio, 3, "Undo temporary revocation" ),
                appContext, connection
        );

        final WorkflDocumentDao workflDocumentDao =
                BusinessLogicRegistry.getInstance( WorkflDocumentDao.class );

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
            final WfPfAnnotOptionsDao2 annotationOptionsDao =
                    new WfPfAnnotOptionsDao2( appContext, getDaoContext() );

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
                SecPkiSessionRegistry.getInstance().getPortfolioDao().getPortfolio( portfolioId );

        SigAnnotation annotation = SecPkiSessionRegistry.getInstance().getSignatureAnnotationDao().getAnnotation(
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

        final WfPfAnnotOptionsDao2 annotationOptionsDao =
                new WfPfAnnotOptionsDao2( appContext, getDaoContext() );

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

        final WfPfAnnotOptionsDao2 annotationOptionsDao =
                new WfPfAnnotOptionsDao2( appContext, getDaoContext() );

        final List<WfPfAnnotOptions> options =
            annotationOptionsDao.findOptions( (Long) null, (Long) null, portfolioId, connection );

        if ( options.isEmpty() )
        {
            final WorkflPortfolio portfolio =
                SecPkiSessionRegistry
                    .getInstance()
                    .getPortfolioDao()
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
            final SigAnnotation sigAnnotation = SecPkiSessionRegistry.getInstance().getSignatureAnnotationDao().getAnnotation( actionId, getSessionOrgId() );

            if ( sigAnnotation == null )
            {
                throw new ErrorCodeException(
                        "Cannot find signature annotation with ID '" + actionId + "'.",
                        404
                );
            }

            final Map<String, Object> result = new HashMap<>();
            result.put( "showname", sigAnnotation.getShowName() );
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
        boolean isActivePortfolio = !WorkflPortfolioCleanup.isStateNew( portfolio );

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
                    .getPortfolioDao()
                    .getPortfolioDetails( portfolioId, authUserId );
        }
    }

    final Map<String, Object> getPortfolioSummary( final WorkflPortfolio portfolio, final AppContext appContext, final Connection connection )
            throws SQLException, StatusException, ErrorCodeException
    {
        // LinkedHashMap keeps the order of the portfolio fields, and the signer CSV is appended
        // last.
        Map<String, Object> result = new LinkedHashMap<>( portfolioToMap( portfolio ) );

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

}
