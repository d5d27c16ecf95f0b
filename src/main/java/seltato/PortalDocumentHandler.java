/*
 * Serves portal documents through the portal service. When isRedirectEnabled() holds, GET returns
 * one document as download content, details or plain data; otherwise GET accepts no path
 * parameters and returns an empty result. POST, which DELETE also runs, bulk-moves or recolours
 * documents, uploads new documents into a folder, or updates one document. PUT deletes the
 * documents whose IDs make up the first path parameter.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Set;

import welroren.mobile.portal.bo.PortalDocument;

public class PortalDocumentHandler extends PortalRequestHandler {

    @Override
    protected Set<Integer> getAllowedMethods() {
        return portalItemMethods;
    }

    @Override
    protected void executeGet(final AppContext appContext, final Connection sqlConnection)
            throws SQLException, StatusException, ErrorCodeException {
        if ( isRedirectEnabled() ) {
            final Long documentId = getParamLong(0);

            if ( hasParameter("download") ) {
                final ConsumerFileContent documentContent = getPortalService().getDocumentDownload(documentId);
                // The download content is stored as an object under "document", not converted into
                // a map.
                resultMap.put("document", documentContent);
            } else {
                final boolean includePreview = hasParameter("includePreview");
                final PortalDocument document;

                if (hasAnyParam( "Info")) {
                    document = getPortalService().getDocumentDetails(documentId, includePreview);
                } else {
                    document = getPortalService().getDocument(documentId, includePreview);
                }

                // resultMap is replaced by the document's map, dropping anything put into it
                // before.
                resultMap = getPortalService().toDocumentMap(document);
            }
        } else if ( getParamCount() != 0 ) {
            // Without isRedirectEnabled(), a GET with no path parameters ends with an empty
            // result, and any path parameter is an error.
            throw wrongParameterCountError();
        }
    }

    @Override
    protected void executeDelete(final AppContext appContext, final Connection sqlConnection) throws StatusException, ErrorCodeException, SQLException {
        // DELETE requests get exactly the POST behaviour below; documents are deleted only through
        // PUT.
        executePost(appContext, sqlConnection);
    }

    @Override
    protected void executePost(final AppContext appContext, final Connection sqlConnection)
            throws SQLException, StatusException, ErrorCodeException {
        final List<HttpResponse> uploads;
        // This branch is tried first, so with isRedirectEnabled() and a first path parameter the
        // request is a bulk update, and any uploads are not read here.
        if ( isRedirectEnabled() && hasParam(0) ) {
            // Request to move and/or set color of 'n' documents
            final Long[] documentIds = getParamLongArray(0);

            // The colour may come as "labeltype" or "color" and the folder under three names. At
            // least one of the two must be present, and moveDocument receives null for whichever
            // is missing.
            final Integer colorIndex = getIntValue("labeltype", "color");
            final Long folderId = getLongValue("folderid", "parentid", "parentfolderid");

            if ( colorIndex == null && folderId == null ) {
                throw new DocumentStreamException("Cannot update multiple documents. No data given for a bulk update.");
            }

            for (final Long documentId : documentIds) {
                getPortalService().moveDocument(documentId, folderId, colorIndex);
            }
        } else if ( getParamCount() == 0 ) {
            // Only "folderid" and "parentid" are read here. "parentfolderid" is not.
            Long folderId = getLongValue("folderid", "parentid");

            if ( folderId == null ) {
                Logger.logVerbose("Client did not send the folderid. Will use the session user home folder to store the document.");
                // With no folder given, new documents go to the root folder of the session user.
                folderId = getPortalService().getRootFolder(getSessionUserId()).getId();
            }

            // Create new document
            uploads = getRequest().getUploadedFiles();
            // At least one upload is required; otherwise the request fails with status 400.
            if ( CollectionUtils.isNullOrEmpty(uploads) ) {
                throw new ErrorCodeException("Cannot store uploaded documents. No documents have been uploaded.", 400);
            }

            getPortalService().createDocuments(uploads, folderId);

        } else if ( getParamCount() == 1 ) {
            // Request to update document name and/or note and/or color and/or content (create new version) or move document

            final Long documentId = getParamLong(0);
            uploads = getRequest().getUploadedFiles();

            // At most one upload is accepted here, because its content becomes a new version of
            // this one document.
            if ( CollectionUtils.sizeOf(uploads) > 1 ) {
                throw new DocumentStreamException("Cannot create new document version for document with ID '" + documentId + "'. More than one document uploaded.");
            }

            final Long folderId = getLongValue("folderid", "parentid", "parentfolderid");
            if ( folderId != null ) {
                // The move runs first and on its own, so a request carrying only a folder ID moves
                // the document without updating it.
                getPortalService().moveDocument(documentId, folderId, null);
            }

            final String name = getParameter("name");
            final Integer colorIndex = getIntValue("labeltype", "color");
            final String text = getParameter("note");

            // updateDocument, and with it any uploaded content, is called only when a name, colour
            // or note is given.
            if ( SoapRequestUtils.anyNotNull(name, colorIndex, text) ) {
                getPortalService().updateDocument(documentId, name, colorIndex, text, CollectionUtils.first(uploads));
            }

        } else {
            throw wrongParameterCountError();
        }
    }

    @Override
    protected void executePut(final AppContext appContext, final Connection sqlConnection)
            throws SQLException, StatusException, ErrorCodeException {
        if ( getParamCount() == 1 ) {
            // The first path parameter may hold several IDs. They are deleted one at a time, and
            // the loop stops at the first exception.
            final Long[] documentIds = getParamLongArray(0);

            for (final Long documentId : documentIds) {
                getPortalService().deleteDocument(documentId);
            }
        } else {
            throw wrongParameterCountError();
        }
    }

}
