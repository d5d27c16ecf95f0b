package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import welroren.workflow.bo.WorkflPfUpDocDat;
import welroren.workflow.bo.WorkflPfUpldDoc;

/**
 * The Object Wrapper for the WorkflPfUpldDoc-Business Objects and their
 * repository transactions. Can be used to add and retrieve data from the
 * database using standard CRUD (create, read, update, delete) operations.
 * 
 */
public class PortfolioUploadDocDao extends BusinessLogic<WorkflPfUpldDoc>
{
    public PortfolioUploadDocDao(AppContext aAppContext, SecAppServerThread aSession)
    {
        super(aAppContext, aSession);
    }
    
    
    @Override
    protected WorkflPfUpldDoc newBo()
    {
        return new WorkflPfUpldDoc();
    }

    /**
     * Checks whether a request with the given ID has any upload documents.
     * 
     * @param aRequestId The workflow portfolio request ID to look for.
     * @param aTransaction The established JDBC connection.
     * @return <code>True</code> if a request with the given ID has at least one
     * upload document, <code>False</code> otherwise
     * @throws SQLException
     * @throws StatusException 
     */
    public boolean existsForPortfolio(Long aRequestId, Connection aTransaction) throws SQLException, StatusException
    {
        // Builds the full document list, including every file's content, and only tests it for
        // non-emptiness. No step ID is passed.
        return CollectionUtils.isNotEmpty(findDocumentDetails(aRequestId, null, aTransaction));
    }
    
    /**
     * Searches all portfolio upload document instances for a given portfolio ID
     * and returns them.
     * 
     * @param aRequestId   The ID of the portfolio where to search for data.
     * @param aTransaction The established JDBC connection.
     * @return A list of all matching upload documents.
     * @throws SQLException
     */
    public List<WorkflPfUpldDoc> findByPortfolio(Long aRequestId, Connection aTransaction) throws SQLException
    {
        // Fails fast with a NullPointerException rather than running a query without the request
        // filter.
        Objects.requireNonNull(aRequestId, "Given portfolio ID must not be null.");
        
        WorkflPfUpldDoc lUploadDocument = new WorkflPfUpldDoc();
        // The request ID is matched against the WorkflPfStepId column.
        lUploadDocument.setWorkflPfStepId(aRequestId);
        
        return this.findByExample(lUploadDocument, aTransaction);
    }

    /**
     * This method searches for any matching document upload BO instance with the
     * given request ID. It includes all separated upload document data records
     * as well, which are then read from the database and attached to their
     * respective document.
     * 
     * @param aRequestId The ID of the parent portfolio 
     * @param aStepId    The ID of the associated portfolio step
     * @param aTransaction The established JDBC connection
     * @return The matching documents together with their files
     * @throws SQLException
     * @throws StatusException 
     */
    public List<Document2> findDocumentDetails(Long aRequestId, Long aStepId, Connection aTransaction) throws SQLException, StatusException
    {
        ArrayList<Document2> lReturn = new ArrayList<>();

        WorkflPfUpldDoc lUploadDocument = new WorkflPfUpldDoc();
        lUploadDocument.setWorkflPfStepId(aRequestId);
        lUploadDocument.setWorkflPortfolioId(aStepId);
        
        List<WorkflPfUpldDoc> lUploadDocuments = this.findByExample(lUploadDocument, aTransaction);
        
        // The upload document data is stored in a separate table
        WorkflPfUpDocDatDao lUploadedDocumentDao = new WorkflPfUpDocDatDao(this.context, this.session);
        // One query loads the data rows for all documents of the request and step. The rows are
        // then split per document in memory, so there is no query per document.
        List<WorkflPfUpDocDat> lUploadedData = lUploadedDocumentDao.findUploadedDocData(aRequestId, aStepId, aTransaction);
        
        for (WorkflPfUpldDoc lUploadDocumentIterator : lUploadDocuments) 
        {
            Document2 lDocument = new Document2();
            
            // Load all upload document data linked to the current document
            if (!lUploadedData.isEmpty()) 
            {
                // Every data row must carry an upload document ID, because equals is called on it.
                // Each document scans the whole data list, so the cost grows with documents times
                // data rows.
                List<WorkflPfUpDocDat> lDocumentData = lUploadedData.stream()
                                                                    .filter(x -> x.getWorkflPfUpldDocId().equals(lUploadDocumentIterator.getId()))
                                                                    .collect(Collectors.toList());
                for (WorkflPfUpDocDat lDocumentDataIterator : lDocumentData) 
                {
                    DocumentFile lDocumentFile = new DocumentFile(lDocument);
                    lDocumentFile.setContent(lDocumentDataIterator.getDocumentData());
                    lDocumentFile.setIndex(lDocumentDataIterator.getDocumentIndex());
                    lDocumentFile.setExtension(lDocumentDataIterator.getOriginalFileExt());
                    
                    // Attach file to current document
                    lDocument.addFile(lDocumentFile);
                }
            }
            
            // A document without data rows is still returned, just with no files attached.
            lDocument.setId(lUploadDocumentIterator.getId());
            lDocument.setLength(lUploadDocumentIterator.getWorkflPortfolioId());
            lDocument.setOwner(lUploadDocumentIterator.getWorkflPfStepId());
            lDocument.setName(lUploadDocumentIterator.getDocumentName());
            lDocument.setNumber(lUploadDocumentIterator.getDocumentIndex());
            lDocument.setSigned(lUploadDocumentIterator.getUploadRequired());
            
            lReturn.add(lDocument);
        }
        
        // Never null. If no upload document matches, the list is empty.
        return lReturn;
    }
}
