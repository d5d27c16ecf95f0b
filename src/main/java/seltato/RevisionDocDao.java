package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;

import welroren.workflow.bo.WflPfStepSigner;
import welroren.workflow.bo.WorkflDocument;
import welroren.workflow.bo.WorkflPfDocAccess;
import welroren.workflow.bo.WorkflPfStep;
import welroren.workflow.bo.WorkflPortfolio;
import welroren.workflow.bo.WorkflRevsnDoc;

/**
 * The Object Wrapper for the WorkflRevsnDoc-Business Objects and their
 * repository transactions. Can be used to add and retrieve data from the
 * database using standard CRUD (create, read, update, delete) operations.
 * 
 */
public class RevisionDocDao extends BusinessLogic<WorkflRevsnDoc>
{
    public RevisionDocDao(AppContext aAppContext, SecAppServerThread aSession)
    {
        super(aAppContext, aSession);
    }
    
    
    @Override
    protected WorkflRevsnDoc newBo()
    {
        return new WorkflRevsnDoc();
    }

    
    /**
     * Searches for all documents with status 10 in a (workflow)-portfolio,
     * ordered by their workflow document index.
     * 
     * @param aRequest The portfolio ID.
     * 
     * @param aRefresh
     *         Iff <code>True</code>, then a tracked connection is reset before
     *         reading, and document and signature data are read as well when
     *         <code>aWithData</code> is set. Otherwise, the default revision
     *         document is used as query template.
     * 
     * @param aWithData Iff <code>True</code>, the document accesses (and, on
     *         refresh, the document data) are attached to the results.
     * @param aTransaction The JDBC connection to use.
     * @return The matching revision documents.
     * @throws StatusException 
     * @throws SQLException
     */
    @NotNull
    public List<? extends WorkflRevsnDoc> findPortfolioDocs(Long aRequest, boolean aRefresh, boolean aWithData, Connection aTransaction) throws StatusException, SQLException
    {
        // The portfolio ID is mandatory. Without it the example would not restrict the query to
        // one portfolio.
        Objects.requireNonNull(aRequest, "Cannot get entries from WorkflRevsnDoc. Portfolio ID is null.");
        
        WorkflRevsnDoc lRevisionDoc = new WorkflRevsnDoc();
        // The portfolio ID is matched against the WorkflPfStepId column.
        lRevisionDoc.setWorkflPfStepId(aRequest);
        // Only rows with status 10 are returned.
        lRevisionDoc.setStatus(Integer.valueOf(10));
        // "workflowDocIndex" is the property name, so results come back in ascending document
        // index order.
        lRevisionDoc.setOrderBy("workflowDocIndex ASC");

        // Only a TrackedConnection is reset. Any other connection is read as it is.
        if (aRefresh)
        {
            // Reset the tracked connection before reading
            if (aTransaction instanceof TrackedConnection)
            {
                ((TrackedConnection)aTransaction).reset();
            }
        }
        else
        {
            // Use the default revision document as query template
            lRevisionDoc.setTemplate(createDefaultRevisionDoc());
        }
        
        // Find all matching documents (which can belong to this portfolio only)
        List<WorkflRevsnDoc> lReturn = this.findByExample(lRevisionDoc, aTransaction);
        
        // Attach the related data
        attachDocumentData(lReturn, aRefresh, aWithData, aTransaction);
        
        // The same list that the data was attached to. It may be empty but is never null.
        return lReturn;
    }
    
    
    /**
     * Does nothing unless aWithData is set and the list is non-empty. aRefresh on its own loads no
     * document or signature data.
     */
    private final void attachDocumentData(List<WorkflRevsnDoc> aInput, boolean aRefresh, boolean aWithData, Connection aTransaction) throws StatusException, SQLException
    {
        if (aWithData && !aInput.isEmpty())
        {
            HashMap<Long, WorkflRevsnDoc> lDocumentsWithId = new HashMap<>();
            
            for (WorkflRevsnDoc lRevisionDocIterator : aInput) 
            {
                // Map all instances which have a related document for the
                // later loading of their document accesses
                if (lRevisionDocIterator.getDocumentId() != null) 
                {
                    // If two revision rows share a document ID, the later one replaces the earlier
                    // in the map. The accesses then attach only to that later row.
                    lDocumentsWithId.put(lRevisionDocIterator.getDocumentId(), lRevisionDocIterator);
                }

                // Read document and signature data from their storage
                if (aRefresh) 
                {
                    try 
                    {
                        int lBufferSize = Integer.MAX_VALUE;
                        
                        lRevisionDocIterator.setDocument(WorkflDocumentDao2.readDocumentData(lRevisionDocIterator, lBufferSize));
                        lRevisionDocIterator.setSignature(WorkflDocumentDao2.readSignatureData(lRevisionDocIterator, lBufferSize));
                    } 
                    catch (Exception ex) 
                    {
                        // Any failure aborts the remaining rows. Rows handled earlier in the loop
                        // keep the data already set on them.
                        throw new StatusException("Could not read the workflow revision document or signature with ID " + lRevisionDocIterator.getId() + ": " + ex.getMessage(), ex);
                    }
                }
            }
            
            // Read the document accesses of all related documents
            if(!lDocumentsWithId.isEmpty())
            {
                DocAccessDao lDocAccessDao = new DocAccessDao(this.context, this.session);
                WorkflPfDocAccess lExample = new WorkflPfDocAccess();

                try
                {
                    // One query fetches the accesses for all collected document IDs at once. It
                    // uses pattern 12 with a collection, as StepSignerDao.findByStepIds does.
                    lExample.setQbePattern("workflDocumentId",
                                           12,
                                           lDocumentsWithId.keySet());
                }
                catch (BoException ex)
                {
                    throw new StatusException("Cannot set QBE IN pattern for workflow portfolio document access pattern: " + ex.getMessage(), ex);
                }

                List<WorkflPfDocAccess> lWorkflPfAccessList = lDocAccessDao.findByExample(lExample, aTransaction);
                for (WorkflPfDocAccess lWorkflPfAccess : lWorkflPfAccessList) 
                {
                    // The lookup is non-null only while every returned access belongs to one of
                    // the queried IDs. Long keys are compared by value, not identity.
                    WorkflRevsnDoc r = lDocumentsWithId.get(lWorkflPfAccess.getWorkflDocumentId());
                    r.addDocAccess(lWorkflPfAccess);
                }
            }
        }
    }
    
    
    /**
     * Loads the revision document with the given ID from the database.
     * 
     * @param aID The ID of the item to search for.
     * @param aRefresh
     *         Iff <code>True</code>, then a tracked connection is reset and
     *         the item is loaded by its ID. Otherwise, the default revision
     *         document is used as query template.
     * @param aTransaction The JDBC connection to use.
     * @return A BO representing the matching item, or <code>Null</code>
     *         if none was found
     * @throws StatusException
     * @throws SQLException
     */
    public WorkflRevsnDoc findRevisionDoc(Long aID, boolean aRefresh, Connection aTransaction) throws StatusException, SQLException
    {
        // Reset transaction prior to load operation
        // in order to ensure fresh data retrieval
        if (aRefresh) 
        {
            if (aTransaction instanceof TrackedConnection)
            {
                ((TrackedConnection)aTransaction).reset();
            }
            
            // The refresh path bypasses the default template and the duplicate check below.
            return findById(aID, aTransaction);
        }
        
        WorkflRevsnDoc lSearchPattern = new WorkflRevsnDoc();
        lSearchPattern.setId(aID);
        lSearchPattern.setTemplate(createDefaultRevisionDoc());
        
        // The ID is expected to be unique. Zero matches yield null, and more than one is an error.
        List<WorkflRevsnDoc> lFoundElements = this.findByExample(lSearchPattern, aTransaction);
        if (lFoundElements.isEmpty()) 
        {
            return null;
        }
        
        if (lFoundElements.size() > 1) 
        {
            // 115 is the same status code used for duplicate invalidation notes.
            throw new StatusException(115, "Found " + lFoundElements.size() + " instances of WorkflRevsnDoc in database for ID '" + aID + "'. Must bve exactly 1.");
        }
        
        return lFoundElements.get(0);
    }

    
    /**
     * Returns a {@link WorkflRevsnDoc} filled with default entries, to be used
     * as query template for other queries on this table.
     * 
     * @return A workflow revision document containing default entries.
     */
    private static WorkflRevsnDoc createDefaultRevisionDoc()
    {
        // A new instance on each call, so no caller can change a template another caller is using.
        // The date is taken at call time.
        WorkflRevsnDoc lSearchPattern = new WorkflRevsnDoc();
        lSearchPattern.setId(Long.valueOf(1));
        lSearchPattern.setDate(new Date());
        lSearchPattern.setWorkflowDocIndex(Long.valueOf(1));
        lSearchPattern.setDocumentSize(Integer.valueOf(1));
        lSearchPattern.setWorkflPfStepId(Long.valueOf(1));
        lSearchPattern.setTransactionId("");
        lSearchPattern.setStatus(Integer.valueOf(5));
        lSearchPattern.setExternEmailAddr("");
        lSearchPattern.setToBeVerified(Boolean.TRUE);
        lSearchPattern.setSigStoredFileName("");
        lSearchPattern.setDocStoredFileName("");
        lSearchPattern.setOrigDocName("");
        lSearchPattern.setSignatureSize(Long.valueOf(0));
        lSearchPattern.setNote("");
        lSearchPattern.setPortfolioId(Long.valueOf(0));
        
        return lSearchPattern;
    }
    
    
    /**
     * Searches for an entry with the invalidation note status (7) for the
     * document with the given ID.
     * 
     * @param aDocumentId The document to search for.
     * @param aTransaction An established JDBC connection.
     * @return The row with a matching ID and "Status==7" entry (or
     *         <code>null</code>).
     * @throws StatusException If more than one invalidation note was found.
     * @throws SQLException
     */
    public WorkflRevsnDoc findInvalidationNote(@NotNull Long aDocumentId, Connection aTransaction) throws StatusException, SQLException
    {
        Objects.requireNonNull(aDocumentId, "Given document ID must not be null.");
        
        WorkflRevsnDoc lDocument = new WorkflRevsnDoc();
        // Status 7 matches what storeInvalidationNote writes. The lookup uses only the document
        // ID, with no portfolio or step filter.
        lDocument.setStatus(Integer.valueOf(7));
        lDocument.setWorkflDocumentId(aDocumentId);
            
        List<WorkflRevsnDoc> lSearchResult = this.findByExample(lDocument, aTransaction);
        if (CollectionUtils.isNullOrEmpty(lSearchResult)) 
        {
            return null;
        }
        else if (lSearchResult.size() > 1)
        {
            // At most one note per document is allowed. A second note makes every later lookup
            // fail.
            throw new StatusException(115,
                    "Found " + lSearchResult.size() + " invalidation notes for document with ID '" + aDocumentId + "'. Only one expected.");
        }
        
        return lSearchResult.get(0);
    }
    
    
    /**
     * Stores the given protocol of the given portfolio in the revision table.
     * @param aWorkflowPortfolio
     * @param aComplete
     * @param aTransaction
     * @throws StatusException 
     * @throws SQLException 
     */
    public void storeProtocol(WorkflPortfolio aWorkflowPortfolio, HttpResponse aComplete, Connection aTransaction) throws StatusException, SQLException
    {
        // Status 4 with no document index. findCompleteProtocol and hasCompleteProtocol search for
        // this row by status, portfolio ID and transaction ID.
        storeProtocolRevision(aWorkflowPortfolio, null, 4, aComplete, aTransaction);
    }

    /**
     * aStatus is stored unchecked. The only caller shown passes 4.
     */
    private final void storeProtocolRevision(WorkflPortfolio aWorkflowPortfolio, Long aWorkflowDocIndex, int aStatus, HttpResponse aComplete, Connection aTransaction) throws StatusException, SQLException
    {
        WorkflRevsnDoc lRevsionDocument = new WorkflRevsnDoc();
        lRevsionDocument.setDate(new Date());
        lRevsionDocument.setDocument(aComplete.getContent());
        lRevsionDocument.setSignatureSize(aComplete.getLength());
        lRevsionDocument.setOrigDocName(aComplete.getName());
        lRevsionDocument.setDocStoredFileName(aComplete.getName());
        // The portfolio ID and transaction ID set here are exactly the fields the protocol lookups
        // match on.
        lRevsionDocument.setWorkflPfStepId(aWorkflowPortfolio.getId());
        lRevsionDocument.setTransactionId(aWorkflowPortfolio.getTransactionId());
        lRevsionDocument.setStatus(aStatus);
        lRevsionDocument.setToBeVerified(Boolean.FALSE);
        lRevsionDocument.setWorkflowDocIndex(aWorkflowDocIndex);
        
        try
        {
            upsertBo(lRevsionDocument, aTransaction);
        }
        catch (BoException ex) 
        {
            // Only BoException is wrapped here. SQLException propagates unchanged.
            throw new StatusException("Cannot store workflow protocol for workflow portfolio with ID '" + aWorkflowPortfolio.getId() + "' in revision table.", ex);
        }
    }

    
    /**
     * Stores an invalidation note for the given workflow document in the database.
     * 
     * @param aNote the new invalidation note.
     * @param aWorkflowStep The step in which the parent document was created.
     * @param aWorkflowDocument The document which has been invalidated.
     * @param aWorkflowPortfolio The portfolio where the document was created.
     * @param aInvalidationTime Invalidation note timestamp.
     * @param aSessionUserId The ID of the user who initiated the invalidation.
     * @param aTransaction An established JDBC connection.
     * @throws ErrorCodeException 
     */
    public void storeInvalidationNote(
            @NotNull HttpResponse aNote,
            @NotNull WorkflPfStep aWorkflowStep,
            @NotNull WorkflDocument aWorkflowDocument,
            @NotNull WorkflPortfolio aWorkflowPortfolio,
            @NotNull Date aInvalidationTime,
            @NotNull Long aSessionUserId, 
            Connection aTransaction) throws ErrorCodeException
    {
        Objects.requireNonNull(aNote, "Given invalidation note must not be null.");
        Objects.requireNonNull(aWorkflowStep, "Given step must not be null.");
        Objects.requireNonNull(aWorkflowDocument, "Given Workflow Document must not be null.");
        Objects.requireNonNull(aWorkflowPortfolio, "Given portfolio must not be null.");
        Objects.requireNonNull(aInvalidationTime, "Given invalidation time must not be null.");
        // All arguments are checked before anything is built. A null throws NullPointerException,
        // not ErrorCodeException.
        Objects.requireNonNull(aSessionUserId, "Given session user ID must not be null.");
        
        // Must stay equal to the status searched for in findInvalidationNote.
        int lStatus = 7;
        
        WorkflRevsnDoc lRevsionDocument = new WorkflRevsnDoc();
        lRevsionDocument.setWorkflDocumentId(aWorkflowDocument.getId());
        lRevsionDocument.setWorkflowDocIndex(aWorkflowStep.getId());
        lRevsionDocument.setUserId(aSessionUserId);
        lRevsionDocument.setDate(aInvalidationTime);
        lRevsionDocument.setStatus(lStatus);
        lRevsionDocument.setDocument(aNote.getContent());
        lRevsionDocument.setSignatureSize(aNote.getLength());
        lRevsionDocument.setOrigDocName(aNote.getName());
        lRevsionDocument.setDocStoredFileName(aNote.getName());
        lRevsionDocument.setWorkflPfStepId(aWorkflowPortfolio.getId());
        lRevsionDocument.setTransactionId(aWorkflowPortfolio.getTransactionId());

        try 
        {
            upsertBo(lRevsionDocument, aTransaction);
        } 
        catch (BoException | StatusException | SQLException e) 
        {
            // Storage, status and SQL failures all reach callers as a single ErrorCodeException
            // type.
            throw new ErrorCodeException("Cannot store invalidation note in database.", e);
        }
    }
    
    
    /**
     * Locates the entity with document status 5 for the given portfolio and
     * external signer.
     * 
     * @param aRequest The portfolio to search for
     * @param aExternalSigner The signer to search for
     * @param aTransaction An established JDBC connection
     * @return A full HTTP response containing the protocol of the given external
     * signer, or <code>Null</code> if nothing matched
     * @throws StatusException 
     * @throws java.sql.SQLException
     */
    public HttpResponse findExternalSignerProtocol(WorkflPortfolio aRequest, WflPfStepSigner aExternalSigner, Connection aTransaction) throws StatusException, SQLException
    {
        Objects.requireNonNull(aRequest, "Cannot get external signer workflow protocol. WorkflPortfolio is null.");
        Objects.requireNonNull(aExternalSigner, "Cannot get external signer workflow protocol. WflPfStepSigner is null.");
        
        WorkflRevsnDoc lRevisionDocument = new WorkflRevsnDoc();
        lRevisionDocument.setStatus(Integer.valueOf(5));
        lRevisionDocument.setWorkflPfStepId(aRequest.getId());
        // Status 5 rows are told apart per external signer by the signer ID held in the document
        // index column.
        lRevisionDocument.setWorkflowDocIndex(aExternalSigner.getId());
        lRevisionDocument.setTransactionId(aRequest.getTransactionId());

        // The message is built only when logged or thrown. It includes the signer's email address.
        return readProtocol(
            lRevisionDocument,
            aTransaction,
            () -> "workflow portfolio protocol for external signer '" + aExternalSigner.getEmailAddress() + "' "
                + "in revision doc table for portfolio with ID '" + aRequest.getId() + "' "
                + "and transaction ID '" + aRequest.getTransactionId() + "'");
    }


    /**
     * Locates the complete protocol of the given
     * portfolio and returns it.
     * <p>
     * It checks whether a workflow protocol document is present in the database with the following characteristics:
     * <ul>
     *  <li> {@code Status = 4}
     *  <li> {@code WorkflPfStepId = (given wp.id)}
     *  <li> {@code TransactionId = (given wp.transactionId)}
     * </ul>
     * If there is, the document is read and a corresponding {@code HttpResponse} object is created and returned.
     * If not, {@code null} is returned.
     *
     * @param aRequest The {@link WorkflPortfolio} from which the complete protocol is searched.
     * @param aTransaction An established JDBC connection.
     * @return A full HTTP response containing the protocol of the given
     * portfolio, or <code>Null</code> if nothing matched.
     * @throws StatusException
     * @throws SQLException
     */
    public HttpResponse findCompleteProtocol(WorkflPortfolio aRequest, Connection aTransaction) throws StatusException, SQLException
    {
        Objects.requireNonNull(aRequest, "Cannot get complete workflow protocol. WorkflPortfolio is null.");
        
        WorkflRevsnDoc lRevisionDocument = new WorkflRevsnDoc();
        lRevisionDocument.setStatus(Integer.valueOf(4));
        lRevisionDocument.setWorkflPfStepId(aRequest.getId());
        lRevisionDocument.setTransactionId(aRequest.getTransactionId());

        return readProtocol(
                lRevisionDocument,
                aTransaction,
                () -> "complete workflow portfolio protocol in revision doc table for portfolio with ID '" + aRequest.getId() + "' "
                    + "and transaction ID '" + aRequest.getTransactionId() + "'");
    }
    
    
    /**
     * Tries a portfolio protocol database search
     * with the given {@link WorkflRevsnDoc} object as the search template.
     * If a record is found, its signature data (or, if there is none, its
     * document data) is read and returned in an {@code HttpResponse}.
     * @param aRevisionTemplate 
     */
    private final HttpResponse readProtocol(
            WorkflRevsnDoc aRevisionTemplate,
            Connection aTransaction,
            Supplier<String> aErrorInformation) throws StatusException, SQLException
    {
        // No order is set, so when several rows match, which row is used depends on the query
        // result order.
        List<WorkflRevsnDoc> lMatchingRows = findByExample(aRevisionTemplate, aTransaction);
        
        if (CollectionUtils.isNullOrEmpty(lMatchingRows)) 
        {
            return null;
        }

        if (lMatchingRows.size() > 1) 
        {
            // Duplicates only log a warning. The first row is still returned.
            Logger.logWarning("Found more than 1 " + aErrorInformation.get());
        }
        
        WorkflRevsnDoc lRow = lMatchingRows.get(0);
        
        byte[] lResponseData;
        try
        {
            // Try to read the signature data first
            lResponseData = WorkflDocumentDao2.readSignatureData(lRow);
        }
        catch (Exception ex)
        {
            throw new StatusException("Could not read the " + aErrorInformation.get() + ": " + ex.getMessage(), ex);
        }
        // Assumes signature data. The name is replaced below if the document data is used instead.
        String lFileName = lRow.getSignatureName();
        
        if (lResponseData == null) 
        {
            try
            {
                // No signature data, read the document data instead
                lResponseData = WorkflDocumentDao2.readDocumentData(lRow);
                lFileName = lRow.getDocumentName();
            }
            catch (Exception ex)
            {
                throw new StatusException("Could not read the " + aErrorInformation.get() + ": " + ex.getMessage(), ex);
            }
        }

        if (lResponseData != null) 
        {
            Logger.logInfo("Found a " + aErrorInformation.get() + ".");
            return new HttpResponse(lResponseData, lFileName);
        }
        else
        {
            Logger.logWarning("Found no " + aErrorInformation.get() + ".");
            // Null is returned both when no row exists and when a row has no data. Callers cannot
            // tell the two cases apart.
            return null;
        }
    }
    
    
    /**
     * Checks whether there is a complete workflow protocol for the given
     * portfolio.
     * @param aRequest The workflow portfolio.
     * @param aTransaction An established JDBC connection.
     * @return <code>True</code> iff there is a database record which matches
     *         all of the following criteria:
     * 
     *         <ul> <li> {@code Status = 4}
     *         <li> {@code WorkflPfStepId = (given wp.id)}
     *         <li> {@code TransactionId = (given wp.transactionId)} </ul>
     */
    public boolean hasCompleteProtocol(WorkflPortfolio aRequest, Connection aTransaction) throws SQLException
    {
        Objects.requireNonNull(aRequest, "Cannot check whether complete workflow protocol exists. WorkflPortfolio is null.");
        
        WorkflRevsnDoc lRevisionDocument = new WorkflRevsnDoc();
        lRevisionDocument.setStatus(Integer.valueOf(4));
        lRevisionDocument.setWorkflPfStepId(aRequest.getId());
        lRevisionDocument.setTransactionId(aRequest.getTransactionId());

        // Counts rows without reading any data. A matching row with no stored data still yields
        // true, even though findCompleteProtocol would return null for it.
        return countRows(lRevisionDocument, aTransaction) > 0;
    }
    
    
    /**
     * Checks whether there are any documents in the revision table 1) with
     * the status id 5, 2) which match the given workflow portfolio ID,
     * and 3) and match the given transaction ID.
     * 
     * @param aRequest The workflow portfolio.
     * @param aTransaction An established JDBC connection.
     * @return True iff there are documents matching the above arguments.
     * @throws SQLException 
     */
    public boolean hasExternalSignerProtocol(WorkflPortfolio aRequest, Connection aTransaction) throws SQLException
    {
        Objects.requireNonNull(aRequest, "Cannot check whether complete workflow protocol exists. WorkflPortfolio is null.");
        
        WorkflRevsnDoc lRevisionDocument = new WorkflRevsnDoc();
        lRevisionDocument.setStatus(Integer.valueOf(5));
        lRevisionDocument.setWorkflPfStepId(aRequest.getId());
        lRevisionDocument.setTransactionId(aRequest.getTransactionId());

        // Not filtered by signer. True if any external signer of the portfolio has a protocol row.
        return countRows(lRevisionDocument, aTransaction) > 0;
    }
}
