/*
 * Serves portal folders through the portal service. With isRedirectEnabled(), the target folder is
 * either found by name from the path segments, when the first path parameter is "Home", or read
 * from that parameter as an ID. GET then returns an archive, details or plain data, and POST
 * moves, renames or annotates the folder. Without it, GET lists the session user's folders and
 * POST creates a folder. Except after a bulk update, POST, which DELETE also runs, stores any
 * uploads in the target folder. PUT deletes folders.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import welroren.mobile.portal.bo.PortalFolder;

public class PortalFolderHandler extends PortalRequestHandler {

    @Override
    protected Set<Integer> getAllowedMethods() {
        return portalItemMethods;
    }

    @Override
    protected void executeGet(final AppContext appContext, final Connection sqlConnection)
            throws SQLException, StatusException, ErrorCodeException {
        if ( isRedirectEnabled() ) {
            final Long folderId;

            if ( isHomeFolder() ) {
                // "Home" requests locate the folder by walking the path segment names through
                // resolveFolderPath, instead of taking a numeric ID.
                folderId = resolveFolderPath(params.getPathSegments());
            } else {
                folderId = getParamLong(0);
            }

            if ( hasParameter("download") ) {
                final HttpResponse archive = getPortalService().getFolderArchive(folderId);
                // The archive is stored as an object under "folder", not converted into a map.
                resultMap.put("folder", archive);
            } else {
                final boolean includePreview = hasParameter("includePreview");
                final PortalFolder folder;

                if ( hasAnyParam( "Info") ) {
                    folder = getPortalService().getFolderDetails(folderId, includePreview);
                } else {
                    folder = getPortalService().getFolder(folderId, includePreview);
                }

                // resultMap is replaced by the folder's map, dropping anything put into it before.
                resultMap = getPortalService().toFolderMap(folder);
            }
        } else {
            final Map<String, Object> params = getParameters();
            final Boolean deleted = MapValues.getBoolean(params, "deleted");

            // Folders are listed with the optional "deleted" flag exactly as read and keyed by
            // their ID strings.
            final List<PortalFolder> folders = getPortalService().listFolders(getSessionUserId(), deleted);
            for (final PortalFolder folder : folders) {
                resultMap.put(folder.getId().toString(), getPortalService().toFolderMap(folder));
            }

        }
    }

    @Override
    protected void executeDelete(final AppContext appContext, final Connection sqlConnection) throws StatusException, ErrorCodeException, SQLException {
        // DELETE requests get exactly the POST behaviour below; folders are deleted only through
        // PUT.
        executePost(appContext, sqlConnection);
    }

    @Override
    protected void executePost(final AppContext appContext, final Connection sqlConnection)
            throws SQLException, StatusException, ErrorCodeException {
        // The bulk update returns early, so uploads sent along with it are never stored.
        if ( isRedirectEnabled() && hasParam(0) ) {
            // Request to set color and/or move 'n' folders
            final Long[] folderIds = getParamLongArray(0);

            final Integer colorIndex = getIntValue("labeltype", "color");
            // Only "folderid" and "parentid" are read here. The single-folder branch below also
            // accepts "parentfolderid".
            final Long parentId = getLongValue("folderid", "parentid");

            if ( colorIndex == null && parentId == null ) {
                throw new DocumentStreamException("Cannot update multiple folder. No data given for a bulk update.");
            }

            for (final Long folderId : folderIds) {
                getPortalService().moveFolder(folderId, parentId, colorIndex);
            }

            return;
        }

        final Long folderId;

        if (isRedirectEnabled()) {
            if ( isHomeFolder() ) {
                folderId = resolveFolderPath(params.getPathSegments());
            } else {
                folderId = getParamLong(0);
            }

            // The move runs before and apart from the update, so a parent ID alone moves the
            // folder without changing anything else.
            final Long parentId = getLongValue("folderid", "parentid", "parentfolderid");
            if ( parentId != null ) {
                getPortalService().moveFolder(folderId, parentId, null);
            }

            // For existing folder
            final String name = getParameter("name");
            final Integer colorIndex = getIntValue("labeltype", "color");
            final String text = getParameter("note");

            if ( SoapRequestUtils.anyNotNull(name, colorIndex, text) ) {
                // Request to update folder-name and/or note and/or color
                getPortalService().updateFolder(folderId, name, colorIndex, text);
            }
        } else {
            final Long parentId = getLongValue("folderid", "parentid");
            final String name = getParameter("name");
            final Integer colorIndex = getIntValue("labeltype", "color");

            // Parent and colour go to createFolder as read, and may be absent. The note is
            // attached in a separate call after creation, and only when it is not blank.
            folderId = getPortalService().createFolder(name, parentId, colorIndex);

            final String text = getParameter("note");
            if ( StringUtils.isNotBlank(text) ) {
                getPortalService().addFolderNote(folderId, text);
            }
        }

        // Uploads are stored one by one in the folder just resolved or created, after all other
        // changes of this request.
        final List<HttpResponse> uploads = getRequest().getUploadedFiles();
        if ( CollectionUtils.isNotEmpty(uploads) ) {
            for (final HttpResponse upload : uploads) {
                getPortalService().createDocument(upload, folderId);
            }
        }
    }

    @Override
    protected void executePut(final AppContext appContext, final Connection sqlConnection)
            throws SQLException, StatusException, ErrorCodeException {
        if ( getParamCount() == 1 ) {
            final Long[] folderIds = getParamLongArray(0);

            for (final Long folderId : folderIds) {
                getPortalService().deleteFolder(folderId);
            }
        } else {
            throw wrongParameterCountError();
        }
    }

    /**
     * Starting with no parent, each name is looked up under the folder found before it, and the
     * last folder's ID is returned. For ["A","B"], A is looked up with a null parent, then B under
     * A. A missing name throws; an empty list returns null.
     */
    private Long resolveFolderPath(final List<String> path) throws SQLException, ErrorCodeException {
        final PortalService portalService = getPortalService();
        PortalFolder folder;

        Long parentFolderId = null;
        for (final String name : path) {
            folder = portalService.findFolderByName(name, parentFolderId);

            if ( folder == null ) {
                throw new DocumentStreamException("Did not find folder '" + name + "'.");
            }

            parentFolderId = folder.getId();
        }

        return parentFolderId;
    }

    @Override
    public StringBuilder getTemplateBuilder() {
        final StringBuilder builder = loadTemplate("portal/portal.html");
        // The page template gets the result map, serialized as JSON, under "folderdata", so the
        // rendered page carries the data that GET put into resultMap.
        StringUtils.appendTo(builder, toStringMap(Collections.singletonMap("folderdata", JsonFormatter.toJson(resultMap))), false);

        return builder;
    }

}
