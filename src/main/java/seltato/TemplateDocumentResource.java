/*
 * Manages workflow document templates over REST. GET lists every template, lists the templates of
 * one workflow, or returns details for one or more template IDs, with an optional page, scale and
 * file download. POST without URL segments uploads files as new templates. POST with a template ID
 * updates the template's fields or only its usage flags, and DELETE removes the templates whose
 * IDs are given. Template maps come from buildTemplateMap, which adds the context, parsed form
 * fields and linked form data to the template's own fields. Both the create and the update paths
 * end by writing the useinworkflow and signinworkflow flags from the request.
 */
package seltato;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import welroren.forms.bo.Form;
import welroren.forms.bo.FormInstance;
import welroren.workflow.bo.WorkflDocAccess;
import welroren.workflow.bo.WorkflDocTmplt;

public class TemplateDocumentResource
    extends BaseWorkflowProtocolResource
{
    @Override
    protected Set<Integer> getAllowedStepTypes()
    {
        return templateStepTypes;
    }

    @Override
    protected void doGet( AppContext ctx, Connection con )
        throws SQLException, StatusException, ErrorCodeException
    {
        // With no segments, all templates are listed, keyed by ID.
        if( getUrlParamCount() == 0 ) {
            resultMap = getTemplateDocumentList( ctx, con );
            return;
        }
        // Two segments take the form Workflow/<id> or Template/<id>, with the first word matched
        // case-insensitively. Both words lead to the same per-workflow listing.
        if( getUrlParamCount() == 2 ) {
            if( !"Workflow".equalsIgnoreCase( getUrlParam( 0 ) ) &&
                !"Template".equalsIgnoreCase( getUrlParam( 0 ) ) )
                throw invalidUrlParamsError();
            final Long workflowID = getUrlParamAsLong( 1 );
            resultMap = getTemplateDocumentsByWorkflow( workflowID, ctx, con );
            return;
        }
        // The first segment is read as an array of template IDs. With three segments, the named
        // Page parameter supplies the page number.
        if( getUrlParamCount() == 1 || getUrlParamCount() == 3) {
            final Long[] templateIDs = getUrlParamAsLongs( 0 );
            final Long page = getNamedUrlParamAsLong( "Page" );
            Float scaleFactor = null;
            final String factStr = getRequestParam( new String[] { "scale" } );
            // A scale that fails to parse is only logged, and the details are built with a null
            // scale factor instead of failing the request.
            if( StringUtils.hasText( factStr ) ) {
                try {
                    scaleFactor = Float.valueOf( factStr );
                }
                catch( final NumberFormatException x ) {
                    Logger.logError( "Cannot parse scale factor '" +
                                     factStr + "'." );
                }
            }
            // A single ID makes its details the whole result. Several IDs nest each ID's details
            // under the ID's string form, so IDs 4 and 7 give the keys "4" and "7".
            if( templateIDs.length == 1 )
                resultMap = buildDocumentDetails( templateIDs[0],
                                                  page, scaleFactor,
                                                  ctx, con );
            else {
                for( final Long templID : templateIDs ) {
                    resultMap.put( String.valueOf( templID ),
                                   buildDocumentDetails( templID,
                                                         page, scaleFactor,
                                                         ctx, con ) );
                }
            }
            return;
        }
        throw unsupportedUrlError();
    }

    @Override
    protected void  doPost( AppContext ctx, Connection con )
        throws SQLException, StatusException, ErrorCodeException
    {
        // Without URL segments the request is an upload that creates new templates and returns
        // their IDs and info.
        if( hasUrlParams() ) {
            final Long templateID = getUrlParamAsLong( 0 );
            if( getUrlParamCount() == 1 ) {
                // With one segment, the update request parameter picks the action. DocAccess, in
                // any case, rewrites only the usage flags. Anything else, including a missing
                // value, updates the template fields and then the flags.
                final String updAction = getRequestParam( new String[] {"update"} );
                if( "DocAccess".equalsIgnoreCase( updAction ) )
                    updateDocumentFlags( templateID, ctx, con );
                else
                    updateTemplateDocument( templateID, ctx, con );
                return;
            }
            if( getUrlParamCount() == 2 ) {
                // Two segments are accepted only as <id>/DocAccess, which performs the same
                // flags-only update.
                if( !"DocAccess".equalsIgnoreCase( getUrlParam( 1 ) ) )
                    throw invalidUrlParamsError();
                updateDocumentFlags( templateID, ctx, con );
                return;
            }
            throw unsupportedUrlError();
        }
        resultMap = createTemplateDocuments( ctx, con );
    }

    @Override
    protected void  doDelete( AppContext ctx, Connection con )
        throws SQLException, StatusException, ErrorCodeException
    {
        final String delprofile  = "welroren.secsignid.rest.signatureportal.v1.SPTemplateDocument.deleteTemplateDocument";
        if( !hasUrlParams() )
            throw unsupportedUrlError();
        // The delete right is checked before the IDs are read. Each ID in the first segment is
        // then deleted in turn through one DAO, and a null ID array gives a 400.
        requireAccessUnlessListed( delprofile, null, ctx, con );
        final Long[] ids = getUrlParamAsLongs( 0 );
        if( null != ids ) {
            final WorkflDocTmpltDao2 dao =
                new WorkflDocTmpltDao2( ctx, getSessionContext() );
            for( final Long id : ids )
                dao.deleteTemplate( id, con );
        }
        else {
            throw new ErrorCodeException( "Could not get IDs from url parameter" +
                                          " in REST url '" + getFullPath() + "' to delete " +
                                          "workflow template documents.",
                                          400 );
        }
    }

    /**
     * Builds the details map for one template from four parts. The template's fields come via
     * buildTemplateMap, and its document access record goes under workfldocaccess. The document
     * info for the requested page and scale is merged in, and on a file download an HttpResponse
     * is added under download. Any of the listed exceptions is rewrapped in one ErrorCodeException
     * with the original as its cause.
     */
    private final Map<String, Object> buildDocumentDetails( final Long templateID,
                                                            final Number pageNr,
                                                            final Float scaleFactor,
                                                            final AppContext ctx,
                                                            final Connection con )
        throws ErrorCodeException, SQLException, StatusException
    {
        final String getdesc            = "welroren.secsignid.rest.signatureportal.v1.SPTemplateDocument.getTemplateDocumentDetails";
        
        // The details right is checked together with the workflow starter and template creator
        // roles before any data is read.
        requireAccessRights( getdesc, Arrays.asList( WorkflowRole.WORKFLOW_STARTER, WorkflowRole.TEMPLATE_CREATOR ), ctx );

        try {
            final WorkflowDocTemplateService datServ = SecPkiSessionRegistry.getInstance().getWorkflowDocTemplateService();

            final WorkflDocTmplt templ = datServ.getTemplateDocument( templateID, true );

            final Map<String, Object> result = buildTemplateMap( templ, ctx, con );
            
            final WorkflDocAccess docAccess =  datServ.findDocAccess( templateID );
            // workfldocaccess is put in either branch, holding null when findDocAccess finds no
            // record.
            if ( docAccess != null ) result.put( "workfldocaccess", docAccessToMap( docAccess ) );
            else result.put( "workfldocaccess", null );
            
            // Document info keys are merged over the template map, so when both maps share a key,
            // the document info value wins.
            result.putAll( getDocumentInfo( templ, pageNr, scaleFactor,
                                            true, true, false, null,
                                            ctx, con ) );
            // A download also requires the download request parameter, otherwise it fails with
            // 400.
            if( isFileDownload() ) {
                if( !hasRequestParam( "download" ) )
                    throw new ErrorCodeException( "Cannot download the signature or the portfolio" +
                                                  " template document as this is for a single " +
                                                  "workflow template doucment only.", 400 );
                final HttpResponse downl;
                final String docPath = templ.getDocPath();
                // When docPath is set, the content is read fully into memory from that file;
                // otherwise the bytes stored on the template are used. Either way, the template's
                // file name names the download.
                if( null != docPath ) {
                    byte[] data;
                    try {
                        data = FileUtil.readFile( docPath );
                    }
                    catch( final IOException iox ) {
                        throw new StatusException( "Could not read the workflow document template with ID " +
                                                   templ.getId() + " from " + docPath + " for download: " +
                                                   iox.getMessage(), iox );
                    }
                    downl = new HttpResponse( data, templ.getFileName() );
                }
                else
                    downl = new HttpResponse( templ.getDocData(), templ.getFileName() );
                result.put( "download", downl );
            }

            return result;
        }
        catch( final SQLException|DaoException|StatusException|ErrorCodeException sx ) {
            throw new ErrorCodeException( "Error while getting template document details", sx );
        }
    }

    /**
     * The fields of the document template, with its ID.
     */
    private final Map<String, Object> templateToMap( WorkflDocTmplt templ )
    {
        final Map<String, Object> map = RestRequestHandler.toDataMap( templ );
        map.put( "id", templ.getId() );
        return map;
    }

    /**
     * The fields of the document access record, with its ID.
     */
    private final Map<String, Object> docAccessToMap( WorkflDocAccess docAccess )
    {
        final Map<String, Object> map = RestRequestHandler.toDataMap( docAccess );
        map.put( "id", docAccess.getId() );
        return map;
    }

    /**
     * Extends the template's field map with contextid and with formfields parsed from the stored
     * JSON. When a form is linked, it also adds the form definition in the session language and
     * the form instance map. Parse and form lookup failures are only logged, so the map is
     * returned without the parts that failed.
     */
    private final Map<String, Object> buildTemplateMap( WorkflDocTmplt templ, AppContext ctx, Connection con )
        throws ErrorCodeException
    {
        Map<String, Object> result = templateToMap( templ );

        result.put( "contextid", templ.getContextId() );

        if( templ.getFormFieldsJson() != null )
            try {
                result.put( "formfields", JsonParser.parse( templ.getFormFieldsJson() ).getValue() );
            }
            catch( JsonParseException exc ) {
                Logger.logException( exc );
            }
        else result.put( "formfields", null );

        if( templ.getFormId() != null )
            try {
                FormFieldService formServ = SecPkiSessionRegistry.getInstance().getFormFieldService();
                FormInstanceDao instDao = new FormInstanceDao( ctx, getSessionContext() );

                Map<String, Object> form = formServ.getFormDefinition( templ.getFormId(), getLanguage() );
                result.put( "form", form );

                // formInstance is added only when the template also names a form instance ID.
                if( templ.getFormInstanceId() != null ) {
                    FormInstance inst = instDao.findByIdOrNull( templ.getFormInstanceId(), con );
                    result.put( "formInstance", formServ.buildFormInstanceMap( inst ) );
                }
            }
            catch( SQLException | StatusException | DaoException exc ) {
                Logger.logWarning( "Cannot add formid and form to WorkflDocTmplt map" );
            }

        return result;
    }

    private final Map<String, Object> getTemplateDocumentList( final AppContext ctx, Connection con )
        throws SQLException, ErrorCodeException
    {
        final String docmills = "welroren.secsignid.rest.signatureportal.v1.SPTemplateDocument.getTemplateDocumentList";
        requireAccessUnlessListed( docmills, null, ctx, con );
        // Uses a HashMap keyed by the template ID as a string, so this listing has no defined
        // order. The per-workflow listing below uses a LinkedHashMap to keep the DAO's order.
        final Map<String, Object> result  = new HashMap<>();
        final List<WorkflDocTmplt> docTmplts =
                new WorkflDocTmpltDao2( ctx, getSessionContext() ).listAllTemplates( con );
        for(final WorkflDocTmplt docTmplt : docTmplts) {
            Map<String, Object> templMap = buildTemplateMap( docTmplt, ctx, con );
            result.put( String.valueOf( docTmplt.getId() ), templMap );
        }
        return result;
    }

    private final Map<String, Object> getTemplateDocumentsByWorkflow( final Long workflowID, final AppContext ctx, Connection con )
        throws SQLException, ErrorCodeException
    {
        final String docmills = "welroren.secsignid.rest.signatureportal.v1.SPTemplateDocument.getTemplateDocumentList";
        requireAccessUnlessListed( docmills, null, ctx, con );
        List<WorkflDocTmplt> docTmplts =
                new WorkflDocTmpltDao2( ctx, getSessionContext() ).listTemplates( workflowID, false, con );
        Map<String, Object> result  = new LinkedHashMap<>();
        for(final WorkflDocTmplt docTmplt : docTmplts) {
            Map<String, Object> templMap = buildTemplateMap( docTmplt, ctx, con );
            result.put( String.valueOf( docTmplt.getId() ), templMap );
        }
        return result;
    }

    /**
     * Creates one template per uploaded sig_file part. It returns docids, the new IDs, and
     * docinfo, each template's fields plus any detected form fields, both in upload order. With no
     * files, both lists are returned empty and nothing is written.
     */
    private final Map<String, Object> createTemplateDocuments( final AppContext ctx,
                                                               final Connection con )
        throws SQLException, StatusException, ErrorCodeException
    {
        final String createdoc    = "welroren.secsignid.rest.signatureportal.v1.SPTemplateDocument.createTemplateDocument";
        requireAccessUnlessListed( createdoc, null, ctx, con );
        
        final Map<String, Object> result  = new HashMap<>();

        final List<HttpResponse> docFiles = getMultipartData().getFiles( "sig_file", false );
        final WorkflDocTmpltDao2 dao =
                new WorkflDocTmpltDao2( ctx, getSessionContext() );
        final List<Object> ids = new ArrayList<>( docFiles.size() );
        final List<Object> docDatas = new LinkedList<>();

        FormFieldService formServ = SecPkiSessionRegistry.getInstance().getFormFieldService();

        Map<String, String> args = getRequestParams();

        if( !CollectionUtils.isEmpty( docFiles ) ) {
            // A transaction is begun only when the connection is a TrackedConnection, and it is
            // begun before the first insert.
            if( con instanceof TrackedConnection )
                ( ( TrackedConnection )con ).beginTransaction();
            // nodeCnt numbers the templates by their position in the upload, starting at 0, and
            // becomes each template's docIndex.
            int nodeCnt = 0;
            for( final HttpResponse docFile : docFiles ) {
                // Each template starts from the same request parameters. Update mode is off, so a
                // missing workflowdoctype or note is not recorded as skipped.
                WorkflDocTmplt docTmplt = templateFromRequest( false );
                byte[] docData;
                long    docSize = -1;
                String docPath;
                // Three upload shapes are handled. A null part gives no data, no path and no size.
                // An UploadedDocument stays on disk, referenced by its absolute path, with its
                // file length as the size. Any other part has its bytes stored on the template,
                // with their length as the size.
                if( null == docFile ) {
                    docData = null;
                    docPath = null;
                }
                else if( docFile instanceof UploadedDocument ) {
                    docData = null;
                    docPath = ( ( UploadedDocument )docFile ).getFile().getAbsolutePath();
                    docSize = ( ( UploadedDocument )docFile ).getFile().length();
                }
                else {
                    docData = docFile.getData();
                    docPath = null;
                    docSize = docData.length;
                }
                final String docName = ( null == docFile ) ? null : docFile.getFileName();
                docTmplt.setDocData( docData );
                // A size of 0, or the -1 default, leaves fileSize unset at this point. It is
                // overwritten from the document info a few lines below.
                if( docSize > 0 )
                    docTmplt.setFileSize( Long.valueOf( docSize ) );
                docTmplt.setDocIndex( Integer.valueOf( nodeCnt ) );
                docTmplt.setDocPath( docPath );
                docTmplt.setFileName( docName );
                
                // Document info is computed from the template before it is saved, so the file
                // size, page count and signature count can be stored with it.
                final Map<String,Object> docDatMap =
                    getDocumentInfo( docTmplt,null, null,
                                     true,true,false, null,
                                     ctx, con );
                
                // These casts expect getDocumentInfo to put a Long under filesize and Integers
                // under numberofpages and numberofsigs. An absent key sets null.
                docTmplt.setFileSize( (Long)docDatMap.get( "filesize" ));
                docTmplt.setNumberOfPages( (Integer)docDatMap.get( "numberofpages" ));
                docTmplt.setNumberOfSigs( (Integer)docDatMap.get( "numberofsigs" ));
                
                // Form field detection runs only when it is enabled in the settings. It reads the
                // document bytes, and if the PDF has form fields it creates a form and then a form
                // instance, linking both IDs to the template. Any listed failure is logged and the
                // upload continues without a form.
                if( ctx.getSettings().isFormFieldDetectionEnabled() ) {
                    try {
                        byte[] pdfData = WorkflDocumentDao2.readDocumentData( ( WorkflDocumentView )docTmplt );

                        if( StringUtils.hasData( pdfData ) ) {
                            // Find form fields
                            PdfDocument2 pdfDoc = new PdfDocument2( pdfData );
                            if( pdfDoc.hasFormFields() ) {
                                // Create form and form instance and keep their IDs in the template document
                                Form form = formServ.createFormFromDocument( new PdfDocument( pdfDoc ), new HashMap<>( args ) );
                                if( form != null ) {
                                    docTmplt.setFormId( form.getId() );
                                    FormInstance inst = formServ.createFormInstance( form );
                                    docTmplt.setFormId( form.getId() );
                                    docTmplt.setFormInstanceId( inst.getId() );
                                }
                            }
                        }
                    }
                    catch( PdfException | ParseException | BoException | SQLException
                           | StatusException | DaoException exc ) {
                        Logger.logException( exc );
                        // no processing just because of form fields
                        // continue
                    }
                }
                
                MapValues.getMapByKeys( docDatMap, new String[] { "formfields" } );
                // Signature form fields from the document info are serialised to JSON on the
                // template only when the map is present and non-empty.
                final Map<String, Object> sigFormFields = 
                   MapValues.getMapByKeys( docDatMap, new String[] { "sigformfields" } );
                
                if( !CollectionUtils.isMapNullOrEmpty( sigFormFields ) )
                    docTmplt.setSigFormFields( JsonFormatter.toJson( sigFormFields, false ) );
                
                // An insert failure is rethrown through wrapError and ends the whole upload loop.
                try {
                    dao.insertTemplate( docTmplt, con );
                }
                catch( final StatusException x ) {
                    throw wrapError( "Cannot insert workflow " +
                                                       "template document", x );
                }
                // The flags are written after the insert, because updateDocumentFlags selects the
                // template by the ID that insertTemplate has set.
                updateDocumentFlags( docTmplt.getId(), ctx, con );
                // The response entry holds the template's own fields, plus formfields taken from
                // the document info when that info has them.
                final Map<String,Object> docDataMap = templateToMap( docTmplt );
                if( docDatMap.get( "formfields" ) != null )
                    docDataMap.put( "formfields", docDatMap.get( "formfields" ) );
                docDatas.add( docDataMap );
                ids.add( docTmplt.getId() );
                ++nodeCnt;
            }
        }
        result.put( "docids", ids );
        result.put( "docinfo", docDatas );
        return result;
    }

    /**
     * Writes only useinworkflow and signinworkflow to the template with the given ID. It uses an
     * update record that holds the new values and a selection record that holds only the ID.
     */
    private final void updateDocumentFlags( final Long templateID, final AppContext ctx, final Connection con )
        throws ErrorCodeException, SQLException, StatusException
    {
        final String updatedoc    = "welroren.secsignid.rest.signatureportal.v1.SPTemplateDocument.updateTemplateDocument";
        recordAccessDenied( updatedoc, ctx, con );
        
        if( templateID == null )
            throw new ErrorCodeException( "Cannot update workflow doc access for workflow template document. " + 
                                          "Workflow template document ID is null.", 400 );
 
        // Boolean.valueOf gives false for a missing or non-true value, so a request lacking either
        // flag sets that flag to false in the update record.
        final Boolean inWorkflow = Boolean.valueOf( getRequestParam( new String[]{"useinworkflow"} ) );
        final Boolean signInWorkflow = Boolean.valueOf( getRequestParam( new String[]{"signinworkflow"} ) );
 
        final WorkflDocTmplt updateTemplate = new WorkflDocTmplt();
        updateTemplate.setUseInWorkflow( inWorkflow );
        updateTemplate.setSignInWorkflow( signInWorkflow );

        final WorkflDocTmplt selectCriterias = new WorkflDocTmplt();
        selectCriterias.setId( templateID );
        
        final WorkflDocTmpltDao2 dao =
            new WorkflDocTmpltDao2( ctx, getSessionContext() );
        
        try {
            long num = dao.updateTemplates(updateTemplate, selectCriterias, con);
            // More than one updated row is a bad request. Zero rows is not an error and is only
            // logged as "Updated 0".
            if( num > 1 )
                throw badRequestError( "Updated " + num + " workflow template documents" +
                         " with ID '" + templateID + "'. Must be exactly 1!" );
            Logger.logVerbose( "Updated " + num + " workflow template document" +
                               " with ID '" + templateID + "' setting flags for usage " +
                               "and signing in workflow." );

        }
        catch( final BoException bx ) {
            throw wrapError( "Cannot update workflow template " +
                                                        "document flags for usage and signing in workflow",
                                                        bx );
        }
    }
    
        
    /**
     * Updates the template's fields from the request in update mode, so a missing document type or
     * note is listed as a skipped field on the update record. It then sets the two flags again
     * through updateDocumentFlags from the same parameters.
     */
    private final void updateTemplateDocument( final Long templateID, final AppContext ctx, final Connection con )
        throws SQLException, StatusException, ErrorCodeException
    {
        final String updatedoc    = "welroren.secsignid.rest.signatureportal.v1.SPTemplateDocument.updateTemplateDocument";
        requireAccessUnlessListed( updatedoc, null, ctx, con );
        
        final WorkflDocTmplt selectCriterias = new WorkflDocTmplt();
        selectCriterias.setId( templateID );
        
        final WorkflDocTmplt updateTemplate = templateFromRequest( true );

        final WorkflDocTmpltDao2 dao =
            new WorkflDocTmpltDao2( ctx, getSessionContext() );
        try {
            dao.updateTemplates(updateTemplate, selectCriterias, con);
        }    
        catch( final BoException bx ) {
            throw wrapError( "Cannot update workflow template " +
                                                        "document", bx );
        }
        
        updateDocumentFlags( templateID, ctx, con );
    }
    
    /**
     * Builds an unsaved template from the request: the template ID from workflowid or templateid,
     * the two workflow flags, the document type, and the note read from description or note. Only
     * when upd is true is a missing document type or note recorded as a skipped field.
     */
    private final WorkflDocTmplt templateFromRequest( final boolean upd )
        throws ErrorCodeException
    {
        final WorkflDocTmplt result = new WorkflDocTmplt();
        Long templateID = null;
        try {
            if(hasAnyParam( "workflowid", "templateid" ) )
                templateID = Long.valueOf( getRequestParam( "workflowid", "templateid" ) );
            else
                Logger.logWarning("No template id or workflow template id was given to create or update the workflow template document." );
        }
        catch( Exception x ) {
            // Any failure while reading the ID, such as a NumberFormatException for "abc", becomes
            // a 400 error.
            throw new ErrorCodeException( "Cannot parse template id for workflow template document: " + x.getMessage(), 
                                          400, x );
        }
        if( templateID != null ) 
            result.setTemplateId( templateID );

        result.setUseInWorkflow( Boolean.valueOf( getRequestParam( new String[]{"useinworkflow"} ) ) );
        result.setSignInWorkflow( Boolean.valueOf( getRequestParam( new String[]{"signinworkflow"} ) ) );

        List<String> missingParams = new ArrayList<>();

        final String docTypeName = getRequestParam( new String[]{ "workflowdoctype" } );
        if( docTypeName != null ) result.setWorkflowDocType( docTypeName );
        else missingParams.add( "workflowdoctype" );

        final String description = getRequestParam( new String[] { "description", "note" } );
        if( description != null ) result.setNote( description );
        else missingParams.add( "note" );
        
        // A sigannotation parameter is only logged and is never stored on the template.
        if( hasRequestParam( "sigannotation" ) )
            Logger.logWarning( "Found value sigannotation in request data for workflow template document. " +
                               "Must be handled in table WorkflDocSigAnnot." );

        if( upd && !missingParams.isEmpty() )
            result.setSkippedFields( missingParams.toArray( new String[0] ) );

        return result;
    }

}
