/*
 * Lets an external portal session list and upload the documents of its upload step. GET returns
 * the step's upload note and a summary of each upload document for the session's portfolio and
 * step. POST first checks that the portfolio in the URL is the session's own and that the step is
 * not yet processed. It then validates each file's extension against the alloweduplfileext
 * setting, processes the files, and replaces all stored upload data of the portfolio with the new
 * files. DELETE is rejected.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import welroren.workflow.bo.WorkflPfStep;
import welroren.workflow.bo.WorkflPfUpDocDat;
import welroren.workflow.bo.WorkflowConf;

public class UploadDocumentResource
    extends RestResourceBase
{
    @Override
    protected Set<Integer> getAllowedStepTypes()
    {
        return uploadStepTypes;
    }

    /**
     * Reports external access as allowed for an external portal session or for any session with a
     * user. GET and POST still demand an external session through checkExternalSession.
     */
    @Override
    public boolean isExternalSessionAllowed()
    {
        return session instanceof PortalExternalSession2 ||
               session != null &&
               session.hasUser();
    }

    @Override
    protected void doGet( final AppContext ctx, final Connection con )
        throws SQLException, StatusException, ErrorCodeException
    {
        // The session type is checked before any parameter is read, so a non-external session
        // fails here with a StatusException.
        checkExternalSession();

        // Only the presence of a Portfolio parameter is tested. The documents are found from the
        // portfolio and step IDs stored in the session, not from that parameter.
        if( hasAnyParam( new String[] { "Portfolio" } ) ) {
            resultMap = getUploadDocuments( ctx, con );
            return;
        }
        throw unsupportedUrlError();
    }

    /**
     * This method checks if session is external
     * @throws StatusException if session isn't external
     */
    private final void checkExternalSession()
            throws StatusException
    {
        if( !( session instanceof PortalExternalSession2 ) )
            throw new StatusException( "Error, expected a SignaturePortalExternSession, " +
                                       "but got " + session.getClass() );
    }

    /**
     * This method retrieves the document related to portfolio and workflow step, identified by values stored in this session,
     * and delivers the results needed in GET service
     */
    private final Map<String,Object> getUploadDocuments( AppContext ctx, Connection con )
            throws SQLException, StatusException, ErrorCodeException
    {
        // The local session variable shadows the field with the cast type. checkExternalSession
        // must have run first, or the cast throws.
        PortalExternalSession2 session = ( PortalExternalSession2 )this.session;

        WorkflPfStep step = new WorkflPfStepDao2( ctx, getSessionContext() ).findById( session.getWorkflowStepId(), con );

        PortfolioUploadDocDao dao = new PortfolioUploadDocDao( ctx, getSessionContext() );

        final List<Document2> uploadDocuments;
        try {
            uploadDocuments = dao.findDocumentDetails( session.getPortfolioId(), session.getWorkflowStepId(), con );

            Map<String, Object> resultMap = new HashMap<>();
            List<Map<String, Object>> uploadMaps = new ArrayList<>();

            // uploadnote is added only when the step's note has text. uploaddocuments is always
            // present, as an empty list when no documents are found.
            if( StringUtils.hasText( step.getUploadNote() ) )
                resultMap.put( "uploadnote", step.getUploadNote() );
            resultMap.put( "uploaddocuments", uploadMaps );

            if( CollectionUtils.isNotEmpty( uploadDocuments ) )
                for( Document2 doc : uploadDocuments )
                    uploadMaps.add( buildUploadDocumentMap( doc, con ) );

            return resultMap;
        } catch( SQLException exc ) {
            throw new ErrorCodeException( "Error while fetching upload documents for portfolio " + 
                                               session.getPortfolioId() + " Reason: " + exc.getLocalizedMessage(), exc );
        }
    }

    /**
     * This method stores all neccessary document data in a map and delivers it to caller
     */
    public static Map<String, Object> buildUploadDocumentMap( Document2 document, Connection con )
    {
        Map<String, Object> docMap = new HashMap<>();
        docMap.put( "id", document.getId() );
        docMap.put( "documentname", document.getName() );
        docMap.put( "documentindex", document.getNumber() );
        docMap.put( "isuploadrequired", document.getSigned() );
        docMap.put( "hasdocumentdata", !document.getFiles().isEmpty() );
        docMap.put( "documentfilename", document.getFiles().isEmpty() ? null : document.getFiles().get( 0 ).getFileName() );

        return docMap;
    }

    /**
     * This method handles the procedure of receiving doocuments used during step upload document in requested workflow
     */
    @Override
    protected void doPost( AppContext ctx, Connection con )
            throws StatusException, ErrorCodeException
    {
        // A POST needs at least one URL segment, and the first segment is parsed as the portfolio
        // ID.
        if( !hasUrlParams() )
            throw unsupportedUrlError();

        checkExternalSession();

        if( hasAnyParam( new String[] { "Portfolio" } ) ) {
            receiveUploadDocument( getUrlParamAsLong( 0 ), ctx, con );
            return;
        }
        throw badRequestError( "Only POST with url parameter Portfolio is supported" );
    }

    /**
     * This method stores selected document, related to portfolio and workflow step and wirt all according
     * informations in database
     */
    private final void receiveUploadDocument( Long portfolioID, AppContext ctx, Connection con )
            throws StatusException
    {
        PortalExternalSession2 session = ( PortalExternalSession2 )this.session;

        try {
            // The URL portfolio must equal the session's portfolio; a null or different ID gives
            // 403.
            if( portfolioID == null || !portfolioID.equals( session.getPortfolioId() ) )
                throw new ErrorCodeException(
                            "Error while processing upload document, portfolio '" + portfolioID +
                            "' does not belong to the current session",
                            403 );

            WorkflowConf conf = getWorkflowConf( getConfigScope(), ctx, con );

            // A step that is already marked processed accepts no more uploads and gives 400.
            if( getPortfolioStep( session.getWorkflowStepId(), ctx, con ).getProcessed() )
                throw new ErrorCodeException(
                            "Error while processing upload document, workflowstep was already processed",
                            400 );

            List<HttpResponse> docFiles = getMultipartData().getFiles( "upload_document", false );

            if( CollectionUtils.isEmpty( docFiles ) )
                throw new ErrorCodeException( "Error while processing upload document, no document was received", 400 );

            List<WorkflPfUpDocDat> uploadDocs = new ArrayList<>();

            for( HttpResponse docFile : docFiles ) {
                String originalFileType = PathUtils.getExtensionOrNull( docFile.getFileName(), false );

                originalFileType = StringUtils.normalize( originalFileType );

                // The normalised extension is compared with the normalised comma-separated list
                // from alloweduplfileext; with a list of pdf and docx, a png file is rejected with
                // 400. When the split list is empty, every type is accepted.
                List<String> allowedFileTypes = StringUtils.split( conf.getStringSetting("alloweduplfileext"), "," );
                if( CollectionUtils.isNotEmpty( allowedFileTypes ) )
                    if( !CollectionUtils.normalizeAll( allowedFileTypes ).contains( originalFileType ) )
                        throw new ErrorCodeException(
                                    "Error while processing upload document, filetype '"
                                    + originalFileType + "' is not supported. Please change the setting "
                                    + "alloweduplfileext", 400 );
                
                WorkflPfUpDocDat uploadDoc = new WorkflPfUpDocDat();
                uploadDoc.setData( docFile.getData() );
                uploadDoc.setFileType( originalFileType );
                uploadDoc.setPortfolioId( portfolioID );
                // docIndex is the file's position in the upload list, as found with indexOf.
                uploadDoc.setDocIndex( Long.valueOf( docFiles.indexOf( docFile ) ) );
                uploadDocs.add( uploadDoc );
            }

            // All files pass validation before processUploadedFiles runs and before any stored
            // data is touched.
            processUploadedFiles( docFiles, ctx, con );

            WorkflPfUpDocDatDao dao = new WorkflPfUpDocDatDao( ctx, getSessionContext() );

            WorkflPfUpDocDat selectCriteria = new WorkflPfUpDocDat();
            selectCriteria.setPortfolioId( portfolioID );
            // The portfolio's existing upload data is deleted before the new rows are inserted, so
            // this upload replaces the stored set rather than adding to it.
            dao.deleteMatching( selectCriteria, con );
            dao.insertAll( uploadDocs, con );

        } catch( Exception e ) {
            // Every failure, including the 403 and 400 ErrorCodeExceptions thrown above, is
            // rewrapped as a StatusException, so their codes survive only in the cause.
            throw new StatusException( "Error while receiving upload document related to portfolio " + 
                                       session.getPortfolioId() + " Reason: " + e.getLocalizedMessage(), e );
        }
    }

    /**
     * This method hadles the DELETE request and let it be unsupported
     */
    @Override
    protected void doDelete( final AppContext ctx, final Connection con )
        throws ErrorCodeException
    {
        throw unsupportedMethodError();
    }
}
