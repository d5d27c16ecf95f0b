/*
 * Turns a document or folder share in the portal into a SharedAccessInvitation that names the
 * sender by display name, then hands it to a NotificationService over the injected connection. The
 * log methods wrap the portfolio id in a GenericUserGroupId and dispatch the invitation. The save
 * methods use the constructor that takes the raw portfolio id and an empty Optional, and persist
 * the invitation instead. A failed name lookup stops each method before anything is dispatched or
 * persisted.
 */
package seltato;

import java.sql.Connection;
import java.util.Optional;

import seltato.SharedAccessInvitation.ResourceType;
import welroren.mobile.portal.bo.PortalDocument;
import welroren.mobile.portal.bo.PortalFolder;

@Service(module = PortalModule.PORTAL, scope = ScopeMode.REQUEST)
public class PortalHistoryRecorder {

    /**
     * Built from AppContext.getInstance() when this instance is created rather than injected, so
     * each request-scoped instance holds its own.
     */
    private final NotificationService historyRecorder = new NotificationService(AppContext.getInstance());

    @Injectable
    private IdProfileLookup userService;
    @Injectable
    private Connection connection;

    public void logDocumentEvent(final Long portfolioId, final Long senderId, final Long receiverId, final PortalDocument portalDocument, final Long orgId) throws DocumentStreamException {
        final SharedAccessInvitation invitation = new SharedAccessInvitation(new GenericUserGroupId(portfolioId), receiverId, ResourceType.DOCUMENT, portalDocument.getName(), portalDocument.getId(),
                getUserFullName(senderId), senderId, orgId);
        // Dispatched here, while the save methods below only persist.
        historyRecorder.dispatchNotifications(invitation, connection);
    }

    public void logFolderEvent(final Long portfolioId, final Long senderId, final Long receiverId, final PortalFolder folder, final Long orgId) throws DocumentStreamException {
        final SharedAccessInvitation invitation = new SharedAccessInvitation(new GenericUserGroupId(portfolioId), receiverId, ResourceType.FOLDER, folder.getName(), folder.getId(),
                getUserFullName(senderId), senderId, orgId);
        historyRecorder.dispatchNotifications(invitation, connection);
    }

    /**
     * Persists a notification in the history recorder
     *
     * @param portfolioId
     * @param senderId user id of user who shared the document
     * @param receiverId
     * @param portalDocument
     * @throws DocumentStreamException
     */
    public void saveDocumentEvent(final Long portfolioId, final Long senderId, final Long receiverId, final PortalDocument portalDocument, final Long orgId) throws DocumentStreamException {
        final SharedAccessInvitation documentAvailable = createDocumentEvent(portfolioId, receiverId, portalDocument, senderId, orgId);
        historyRecorder.persistNotification(documentAvailable, connection);
    }

    /**
     * Persists a notification in the history recorder
     *
     * @param portfolioId
     * @param senderId user id of user who shared the folder
     * @param receiverId
     * @param folder
     * @throws DocumentStreamException
     */
    public void saveFolderEvent(final Long portfolioId, final Long senderId, final Long receiverId, final PortalFolder folder, final Long orgId) throws DocumentStreamException {
        final SharedAccessInvitation folderAvailable = createFolderEvent(portfolioId, receiverId, folder, senderId, orgId);
        // The assignment compiles because SharedAccessInvitation is a Notification2, so the call
        // behaves as in saveDocumentEvent.
        Notification2 notification = folderAvailable;
        historyRecorder.persistNotification(notification, connection);
    }

    private final SharedAccessInvitation createDocumentEvent(final Long portfolioId, final Long receiverId, final PortalDocument portalDocument, final Long senderId, final Long orgId) throws DocumentStreamException {
        return new SharedAccessInvitation(portfolioId, receiverId, Optional.empty(), ResourceType.DOCUMENT, portalDocument.getName(), portalDocument.getId(), getUserFullName(senderId), senderId, orgId);
    }

    private final SharedAccessInvitation createFolderEvent(final Long portfolioId, final Long receiverId, final PortalFolder folder, final Long senderId, final Long orgId) throws DocumentStreamException {
        return new SharedAccessInvitation(portfolioId, receiverId, Optional.empty(), ResourceType.FOLDER, folder.getName(), folder.getId(), getUserFullName(senderId), senderId, orgId);
    }

    /**
     * Any exception from the lookup, runtime ones included, becomes a DocumentStreamException
     * carrying the sender id.
     */
    private final String getUserFullName(final Long senderId) throws DocumentStreamException {
        try {
            return userService.getDisplayNameDetailed(senderId);
        } catch (final Exception e) {
            throw new DocumentStreamException("Full name could not be retrieved for user. " + senderId, e);
        }
    }
}
