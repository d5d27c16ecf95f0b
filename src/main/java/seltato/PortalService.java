/*
 * Carries out the portal operations of the session's user on folders, documents, notes, chats,
 * messages and shared accesses, and turns the resulting objects into nested maps. Write operations
 * on folders, documents, notes and shares follow one order: an access check through idValidator,
 * loading the previous state, an insert or a sparse update through a DAO from
 * BusinessLogicRegistry on the injected connection, then an entry in auditLog. User and org are
 * read from userContext on each call. Two pieces of state are shared: a session cache of folder
 * trees that structural folder changes clear, and a lazily built map configuration whose mappers
 * expand user ids into user info.
 */
package seltato;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import welroren.mobile.bo.GenericUserGroup;
import welroren.mobile.bo.SecSignID;
import welroren.mobile.portal.bo.Chat;
import welroren.mobile.portal.bo.ChatMember;
import welroren.mobile.portal.bo.Message;
import welroren.mobile.portal.bo.PortalDocument;
import welroren.mobile.portal.bo.PortalFolder;
import welroren.mobile.portal.bo.PortalNote;
import welroren.mobile.portal.bo.PortalNoteFlags;
import welroren.mobile.portal.bo.SharedAccess;
import welroren.mobile.portal.bo.SharedAccessState;
import welroren.secsignid.rest.portal.VirtualPortalFolder;
import welroren.user.bo.UserGroup;

/**
 * ScopeMode.REQUEST is declared here; the lazily filled mapperConfig lives on the instance, while
 * folder trees live in a cache tied to userContext.
 */
@Service(module = PortalModule.PORTAL, scope = ScopeMode.REQUEST)
public class PortalService {

    @Injectable
    private DocumentStorageService documentStore;
    /**
     * Every DAO call in this class receives this connection, so the reads and writes of one
     * request share it.
     */
    @Injectable
    private Connection connection;
    @Injectable
    private AbstractServerSession userContext;
    @Injectable
    private IdProfileLookup userInfo;
    @Injectable
    private SecSignIdService2 userLookup;
    @Injectable
    private UserGroupRepository userGroupLookup;
    /**
     * Receives a history entry after each successful change, built from the state loaded before
     * the change, and serves the status histories for the WithHistory methods.
     */
    @Injectable
    private FolderDocumentHistoryRecorder auditLog;
    /**
     * Records the share events that shareWithUser and shareWithGroup write for the receiving user
     * or generic group, carrying the new access id.
     */
    @Injectable
    private PortalHistoryRecorder sharedAccessManager;
    @Injectable
    private PortalFolderManager folderRepository;
    @Injectable
    private SharedAccessService sharedAccessRepository;
    /**
     * Access checks go through this object before anything is read or written; where a check
     * returns the entity (documents, chats, shared accesses), that return value is used as the
     * loaded object.
     */
    @Injectable
    private PortalAccessChecker idValidator;
    @Injectable
    private PortalDocumentManager documentRepository;
    @Injectable
    private ChatManager chatRepository;
    @Injectable
    private DocumentPreviewCreator documentMapper;

    /**
     * Built on first use by getMapperConfig and then reused by every map conversion of this
     * instance.
     */
    private NestedMapConfig mapperConfig;

    /**
     * Expands a user id property of a transfer object into a user info map. BiFunction.apply
     * declares no checked exceptions, so they are wrapped in SharedAccessException, which must
     * therefore be unchecked.
     */
    private BiFunction<String, TransferObject, Map<String, Object>> userInfoMapper = (key, to) -> {
        try {
            return getUserInfoMapFor(key, to);
        } catch (IllegalAccessException | InvocationTargetException | SQLException | StatusException | ErrorCodeException e) {
            throw new SharedAccessException("Cannot get user info map for a userIdId in a TO.", e);
        }
    };
    /**
     * Same wrapping as userInfoMapper, but yields the reduced chat form from getChatUserInfoMap:
     * the key's entries plus username and userid.
     */
    private BiFunction<String, TransferObject, Map<String, Object>> chatUserInfoMapper = (key, to) -> {
        try {
            return getChatUserInfoMap(key, to);
        } catch (IllegalAccessException | InvocationTargetException | SQLException | StatusException | ErrorCodeException e) {
            throw new SharedAccessException("Cannot get user info map for chats for a userIdId in chat TO.", e);
        }
    };
    /**
     * Reads the list under key from the transfer object and maps each element through
     * getChatUserInfoMap with that same key, keeping list order. Two levels of wrapping are
     * needed: one inside the stream lambda for the per-element call, and an outer one for the
     * reflective property read.
     */
    private BiFunction<String, TransferObject, List<Map<String, Object>>> receiverInfoMapper = (key, to) -> {
        try {
            final List<TransferObject> receivers = TransferObject.getProperty(to, key, List.class);
            return receivers.stream()
                .map(userInfo -> {
                    try {
                        return getChatUserInfoMap(key, userInfo);
                    } catch (StatusException | IllegalAccessException | InvocationTargetException | SQLException | ErrorCodeException e) {
                        throw new SharedAccessException("Cannot get user info map for a receiver from receiver list.", e);
                    }
                })
                .collect(Collectors.toList());
        } catch (IllegalAccessException | InvocationTargetException e) {
            throw new SharedAccessException("Cannot get field value '" + key + "' from TO '" + to + ".", e);
        }
    };

    @NotNull
    private final Long currentUserIdId() {
        // -1L is passed to orDefault as the fallback for the session account id; the @NotNull
        // result is what the equals comparisons in insertChatMembers and getFolderPath rely on.
        return SoapRequestUtils.orDefault(userContext.getAccountId(), -1L);
    }

    @NotNull
    private final Long currentOrgId() {
        return userContext.getOrgId();
    }

    /**
     * UTF-8 round trip paired with toBytes, with null passing through both as null; toBytes stores
     * note content, toText turns a message body back into a string for forwarding.
     */
    private final String toText(byte[] content) {
        if (content == null) {
            return null;
        }
        return new String(content, StandardCharsets.UTF_8);
    }

    private final byte[] toBytes(String text) {
        if (text == null) {
            return null;
        }
        return text.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Looks the name up within the current org only; a null result becomes a
     * DocumentStreamException, so callers can use the returned group directly.
     */
    private final UserGroup getUserGroup(@NotNull String userGroupName) throws DocumentStreamException, SQLException, StatusException {
        final UserGroup entry = userGroupLookup.findUserGroupByName(userGroupName, currentOrgId());
        if (entry == null) {
            throw new DocumentStreamException("User group not found with user group name '" + userGroupName + "'.");
        }
        return entry;
    }

    /**
     * Resolves a user name within the current org; a null lookup result becomes a
     * DocumentStreamException, so every caller can read getUserIdId on the result without a null
     * check.
     */
    @NotNull
    private final SecSignID getSecSignId(final String userName) throws ErrorCodeException {
        final SecSignID secsignid = userLookup.getSecSignIdByName(userName, currentOrgId(), false);
        if (secsignid == null) {
            throw new DocumentStreamException("User not found with user name '" + userName + "'.");
        }
        return secsignid;
    }

    /**
     * Maps a user group to its generic group through GenericUserGroupBo.getOrCreate with the
     * group's id, name and the current org; the three possible failures are folded into
     * DocumentStreamException with the cause message appended.
     */
    private final GenericUserGroup getGenericUserGroup(UserGroup userGroup) throws DocumentStreamException {
        try {
            return BusinessLogicRegistry.getInstance(GenericUserGroupBo.class)
                .getOrCreate(1L, userGroup.getId(), userGroup.getName(), currentOrgId(), connection);
        } catch (StatusException | SQLException | BoException e) {
            throw new DocumentStreamException("Could not get generic user group for user group '" + userGroup + "': " + e.getMessage(), e);
        }
    }

    /**
     * Fills a folder in place with its documents, notes and direct subfolders and returns the same
     * instance. Previews are created per document only when asked, at one createPreview call per
     * document.
     */
    @NotNull
    private final PortalFolder loadFolderContent(@NotNull PortalFolder portalFolder, boolean includePreview) throws SQLException, ErrorCodeException {
        final List<PortalDocument> documents = documentRepository.getFolderDocuments(portalFolder.getId(), false);
        if (includePreview) {
            documents.forEach(documentMapper::createPreview);
        }
        portalFolder.setDocuments(documents);

        final List<PortalNote> notesInFolder = BusinessLogicRegistry.getInstance(PortalNoteDao.class).findNotesInFolder(portalFolder.getId(), connection);
        portalFolder.setNotes(notesInFolder);

        // getSubFolders checks read access on this folder again and passes false as
        // includeArchived.
        final List<PortalFolder> subFolders = getSubFolders(portalFolder.getId(), false);
        portalFolder.setSubFolders(subFolders);

        return portalFolder;
    }

    @NotNull
    private final PortalDocument loadDocumentNotes(@NotNull PortalDocument document) throws SQLException {
        final List<PortalNote> notesInDocument = BusinessLogicRegistry.getInstance(PortalNoteDao.class).findNotesInDocument(document.getId(), connection);
        document.setNotes(notesInDocument);

        return document;
    }

    /**
     * The read check comes first, so an unreadable id fails before any folder data is loaded; its
     * return value is not used here, the folder is loaded separately and then filled by
     * loadFolderContent.
     */
    @NotNull
    public PortalFolder getFolder(@NotNull Long folderId, boolean includePreview) throws SQLException, ErrorCodeException {
        idValidator.getReadableFolder(folderId);
        final PortalFolder portalFolder = folderRepository.getFolder(folderId);
        return this.loadFolderContent(portalFolder, includePreview);
    }

    /** Same as {@link #exportFolder(Long)}. */
    public HttpResponse getFolderArchive(@NotNull Long folderId) throws ErrorCodeException {
        return exportFolder(folderId);
    }

    /**
     * Checks read access, then builds a zip download through the FolderZipExporter from
     * SecPkiSessionRegistry; the folder is passed as loaded, without loadFolderContent.
     */
    public HttpResponse exportFolder(@NotNull Long folderId) throws ErrorCodeException {
        idValidator.getReadableFolder(folderId);
        final PortalFolder folder = folderRepository.getFolder(folderId);
        return SecPkiSessionRegistry.getInstance().getInstance(FolderZipExporter.class).createZipDownload(folder, true);
    }

    /**
     * Reuses getFolder, including its read check and content loading, then attaches the status
     * history from auditLog.
     */
    @NotNull
    public PortalFolder getFolderWithHistory(@NotNull Long folderId, boolean includePreview) throws SQLException, ErrorCodeException {
        final PortalFolder portalFolder = getFolder(folderId, includePreview);
        portalFolder.setStatusHistory(auditLog.getFolderStatusHistory(folderId));
        return portalFolder;
    }

    /** Same as {@link #getFolderWithHistory(Long, boolean)}. */
    @NotNull
    public PortalFolder getFolderDetails(@NotNull Long folderId, boolean includePreview) throws SQLException, ErrorCodeException {
        return getFolderWithHistory(folderId, includePreview);
    }

    /** Same as {@link #findFolder(String, Long)}. */
    public PortalFolder findFolderByName(final String folderName, final Long parentFolderId) throws DocumentStreamException, SQLException {
        return findFolder(folderName, parentFolderId);
    }

    public PortalFolder findFolder(final String folderName, final Long parentFolderId) throws DocumentStreamException, SQLException {
        return folderRepository.findFolderByName(folderName, parentFolderId);
    }

    @NotNull
    public List<PortalFolder> getActiveFolders(final Long userId) throws SQLException {
        return this.getFolders(userId, false);
    }

    /** Same as {@link #getFolders(Long, Boolean)}. */
    @NotNull
    public List<PortalFolder> listFolders(final Long userId, final Boolean archived) throws SQLException {
        return getFolders(userId, archived);
    }

    @NotNull
    public List<PortalFolder> getFolders(final Long userId, final Boolean archived) throws SQLException {
        return folderRepository.getUserFolders(userId, archived);
    }

    @NotNull
    private final List<PortalFolder> getSubFolders(@NotNull Long folderId, Boolean includeArchived) throws SQLException, ErrorCodeException {
        idValidator.getReadableFolder(folderId);
        return folderRepository.getSubFolders(folderId, includeArchived);
    }

    /**
     * Changes name and/or label of a folder and optionally adds a note; at least one of the three
     * arguments must be non-null. The value object gets only the fields to change plus the
     * modification stamp, and where carries only the id. Example: a blank folderName with
     * lockState 3 sets the label, records a label change and no rename.
     */
    public void updateFolder(@NotNull Long folderId, String folderName, Integer lockState, String note) throws SQLException, ErrorCodeException, StatusException {
        SoapRequestUtils.requireAnyNotNull(folderName, lockState, note);
        idValidator.getWritableFolder(folderId);
        // Loaded before the update so the audit entries describe the folder as it was, e.g. with
        // its old name for a rename.
        final PortalFolder previousFolder = folderRepository.getFolder(folderId);
        final PortalFolder folder = new PortalFolder();
        if (StringUtils.hasText(folderName)) {
            folder.setName(folderName);
        }
        if (lockState != null) {
            folder.setLabelTypeId(lockState);
        }
        folder.setModifiedBy(currentUserIdId());
        folder.setModifiedDate(new Date());

        final PortalFolder where = new PortalFolder();
        where.setId(folderId);

        try {
            BusinessLogicRegistry.getInstance(PortalFolderDao.class).updateFolder(folder, where, connection);
        } catch (BoException e) {
            throw new DocumentStreamException("Cannot update folder with ID '" + folderId + "': " + e.getMessage(), e);
        }
        // A rename clears the session folder trees because the cached trees supply folder paths; a
        // label change alone leaves the cache as it is.
        if (StringUtils.hasText(folderName)) {
            // Clear folder cache.
            this.clearFolderCache();
            auditLog.recordFolderRenamed(previousFolder, folder.getCreationDate(), currentUserIdId());
        }
        if (lockState != null) {
            auditLog.recordFolderLabelChanged(previousFolder, folder.getCreationDate(), currentUserIdId());
        }
        // The note goes through addFolderNote, which checks write access again and writes its own
        // audit entry.
        if (StringUtils.hasText(note)) {
            addFolderNote(folderId, note);
        }
    }

    /**
     * Moves a folder to another parent and/or sets its label; at least one of parentFolderId and
     * lockState must be non-null. Both the folder and the new parent need write access, and the
     * new parent may be neither the folder itself nor any of its descendants.
     */
    public void moveFolder(@NotNull Long folderId, final Long parentFolderId, final Integer lockState) throws SQLException, ErrorCodeException, StatusException {
        SoapRequestUtils.requireAnyNotNull(parentFolderId, lockState);
        idValidator.getWritableFolder(folderId);

        if (parentFolderId != null) {
            idValidator.getWritableFolder(parentFolderId);
            if (SoapRequestUtils.bothNonNullEqual(folderId, parentFolderId)) {
                throw new DocumentStreamException("Cannot move a folder into itself.");
            }
            // Walks up from the new parent to the root, one folder load per level. Example: moving
            // folder 5 under 9, where 9's parent is 7 and 7's parent is 5, visits 7 then 5 and
            // rejects the move; moving it under 12 whose chain is 3 then the root ends at null and
            // passes.
            Long ancestorId = folderRepository.getFolder(parentFolderId).getParentId();
            while (ancestorId != null) {
                if (ancestorId.equals(folderId)) {
                    throw new DocumentStreamException("Cannot move a folder into one of its own subfolders.");
                }
                ancestorId = folderRepository.getFolder(ancestorId).getParentId();
            }
        }

        // The previous parent id is read before the update so the move entry can name both the old
        // and the new parent folder.
        final PortalFolder previousFolder = folderRepository.getFolder(folderId);
        final Long previousParent = previousFolder.getParentId();

        final PortalFolder folder = new PortalFolder();
        if (parentFolderId != null) {
            folder.setParentId(parentFolderId);
        }
        if (lockState != null) {
            folder.setLabelTypeId(lockState);
        }
        folder.setModifiedBy(currentUserIdId());
        folder.setModifiedDate(new Date());

        final PortalFolder where = new PortalFolder();
        where.setId(folderId);

        try {
            // Exactly one row must change; zero means the id matched nothing and more than one
            // means several rows matched, and either aborts before the cache or the audit log is
            // touched.
            final long updateCount = BusinessLogicRegistry.getInstance(PortalFolderDao.class).updateFolder(folder, where, connection);
            if (updateCount != 1) {
                throw new DocumentStreamException("Updated " + updateCount + " entries for folder with ID '" + folderId + "'. Must be exactly 1!");
            }
        } catch (BoException e) {
            throw new DocumentStreamException("Cannot update folder with ID '" + folderId + "': " + e.getMessage(), e);
        }

        // A parent change alters the tree shape, so the session folder trees are cleared before
        // the move is recorded with the old and new parent reloaded from folderRepository.
        if (parentFolderId != null) {
            // Clear folder cache.
            this.clearFolderCache();
            auditLog.recordFolderMoved(previousFolder, folderRepository.getFolder(previousParent), folderRepository.getFolder(parentFolderId), folder.getCreationDate(),
                currentUserIdId());
        }
        if (lockState != null) {
            auditLog.recordFolderLabelChanged(previousFolder, folder.getCreationDate(), currentUserIdId());
        }
    }

    /**
     * Creates a folder and returns its id. The new folder belongs to the owner of its parent, not
     * necessarily to the caller: inside another user's folder (with write access) the owner and
     * creator fields hold that user's id, while the audit entry names the caller.
     */
    public Long createFolder(final String name, final Long rawParentFolderId, final Integer lockstate) throws ErrorCodeException, SQLException, StatusException {
        StringUtils.requireNotEmpty(name, "Cannot create a folder. The folderName is null or empty.");
        final Long requestedBy = currentUserIdId();
        Logger.debug("Creating the folder '" + name + "' by user with ID '" + requestedBy + "' with parent folder ID " + rawParentFolderId + ".");

        final Long parentFolderId;
        final Long targetUserId;
        // With a parent id, write access to it is required; without one the folder goes under the
        // caller's root folder and no check is made.
        if (rawParentFolderId != null) {
            // Creating folder in a folder. There is access that needs to be checked.
            idValidator.getWritableFolder(rawParentFolderId);

            final PortalFolder parentFolder = folderRepository.getFolder(rawParentFolderId);
            targetUserId = parentFolder.getOwner();
            parentFolderId = rawParentFolderId;
        } else {
            // Always allowed to create folder in root folder.
            final PortalFolder rootFolder = getRootFolder(requestedBy);
            targetUserId = requestedBy;
            parentFolderId = rootFolder.getId();
        }

        final PortalFolder folder = new PortalFolder();
        // The org is taken from the owner through idValidator, so it follows the parent's owner
        // rather than the session org.
        folder.setOrgId(idValidator.getOrgIdOfUser(targetUserId));
        folder.setCreatedBy(targetUserId);
        folder.setCreatedDate(new Date());
        folder.setModifiedBy(targetUserId);
        folder.setModifiedDate(folder.getCreatedDate());
        folder.setOwner(targetUserId);
        folder.setName(name);
        folder.setParentId(parentFolderId);
        folder.setArchived(false);
        // Type 4 and mode 2 are written as they stand; the label is lockstate when given, else 1.
        folder.setType(4L);
        folder.setMode(2L);
        if (lockstate != null) {
            folder.setLabelTypeId(lockstate);
        } else {
            folder.setLabelTypeId(1);
        }

        try {
            BusinessLogicRegistry.getInstance(PortalFolderDao.class).insertFolder(folder, connection);
        } catch (Exception e) {
            throw new DocumentStreamException("Could not create the folder '" + name + "' by user '" + requestedBy + "': " + e.getMessage(), e);
        }

        // Clear folder cache.
        this.clearFolderCache();

        // The id returned below is read from the same object that was handed to insertFolder.
        auditLog.recordFolderCreated(folder, requestedBy);

        // Every ancestor up to the root gets the creation date as its modified date and an update
        // audit entry, so the change shows along the whole path.
        touchParentFolders(folder, folder.getCreatedDate());
        return folder.getId();
    }

    /**
     * Needs delete rights; the folder is loaded before deleteFolderTree so the audit entry can
     * still describe it, and the session folder trees are cleared because the tree shape changes.
     */
    public void deleteFolder(@NotNull Long folderId) throws StatusException, SQLException, ErrorCodeException {
        idValidator.getDeletableFolder(folderId);

        final PortalFolder folder = folderRepository.getFolder(folderId);

        folderRepository.deleteFolderTree(folderId, currentOrgId());

        // Clear folder cache.
        this.clearFolderCache();

        auditLog.recordFolderDeleted(folder, new Date(), currentUserIdId());
    }

    /**
     * Needs delete rights; the document is read before deletion so the audit entry has its data.
     * The folder tree cache is left alone here.
     */
    public void deleteDocument(@NotNull Long documentId) throws StatusException, SQLException, ErrorCodeException {
        idValidator.getDeletableDocument(documentId);

        final PortalDocument previousDocument = documentRepository.getDocument(documentId);

        documentRepository.deleteDocument(documentId, currentOrgId());

        auditLog.recordDocumentDeleted(previousDocument, new Date(), currentUserIdId());
    }

    /**
     * Checks read access and returns the stored content; checked failures become
     * ConfigurationException, which lets forwardMessage call this from inside a stream lambda.
     */
    @NotNull
    public HttpResponse loadDocumentContent(@NotNull Long documentId) {
        final PortalDocument document;
        try {
            document = idValidator.getReadableDocument(documentId);
            return documentStore.loadDocumentContent(document);
        } catch (ErrorCodeException | IOException e) {
            throw new ConfigurationException("Cannot load portal document data of doucment with ID '" + documentId + "'.", e);
        }

    }

    /** Same as {@link #downloadDocument(Long)}. */
    @NotNull
    public ConsumerFileContent getDocumentDownload(@NotNull Long documentId) throws ErrorCodeException {
        return downloadDocument(documentId);
    }

    /**
     * Checks read access and returns a deferred writer; the download is recorded when this method
     * runs, before any byte is written, and the content is written only when the lambda below is
     * invoked with an output stream and request.
     */
    @NotNull
    public ConsumerFileContent downloadDocument(@NotNull Long documentId) throws ErrorCodeException {
        final PortalDocument document = idValidator.getReadableDocument(documentId);
        auditLog.recordDocumentDownloaded(document, new Date(), currentUserIdId());
        // Runs later, outside this method's throws clause, so write failures are wrapped in
        // SharedAccessException with the cause message.
        return new ConsumerFileContent((outputStream, headHttpRequest) -> {
            try {
                documentStore.writeDocumentTo(document, outputStream, headHttpRequest);
            } catch (IOException | ErrorCodeException e) {
                throw new SharedAccessException("Could not write document content into the outputstream: " + e.getMessage(), e);
            }
        }, document.getName());
    }

    /**
     * The document returned by the read check is used directly, then filled with its notes and,
     * when asked, a preview.
     */
    @NotNull
    public PortalDocument getDocument(@NotNull Long documentId, boolean includePreview) throws SQLException {
        final PortalDocument document = idValidator.getReadableDocument(documentId);
        loadDocumentNotes(document);

        if (includePreview) {
            documentMapper.createPreview(document);
        }
        return document;
    }

    @NotNull
    public PortalDocument getDocumentWithHistory(@NotNull Long documentId, boolean includePreview) throws SQLException {
        final PortalDocument document = getDocument(documentId, includePreview);
        document.setStatusHistory(auditLog.getDocumentStatusHistory(documentId));
        return document;
    }

    /** Same as {@link #getDocumentWithHistory(Long, boolean)}. */
    @NotNull
    public PortalDocument getDocumentDetails(@NotNull Long documentId, boolean includePreview) throws SQLException {
        return getDocumentWithHistory(documentId, includePreview);
    }

    /**
     * Renames and/or relabels a document and optionally adds a note; at least one of name, label
     * or note must be non-null. The previous document is loaded first so each audit entry
     * describes its state before the change.
     */
    public void updateDocument(@NotNull Long documentId, String documentName, Integer lockState, String note, HttpResponse documentContent) throws StatusException, SQLException, ErrorCodeException {
        SoapRequestUtils.requireAnyNotNull(documentName, lockState, note);
        idValidator.getWritableDocument(documentId);
        final PortalDocument previousDocument = documentRepository.getDocument(documentId);

        final PortalDocument documentValues = new PortalDocument();
        documentValues.setModifiedBy(currentUserIdId());
        documentValues.setModifiedDate(new Date());
        if (StringUtils.hasText(documentName)) {
            documentValues.setName(documentName);
        }
        if (lockState != null) {
            documentValues.setLabelTypeId(lockState);
        }
        final PortalDocument where = new PortalDocument();
        where.setId(documentId);

        try {
            BusinessLogicRegistry.getInstance(PortalDocumentDao.class).updateDocument(documentValues, where, connection);
        } catch (BoException e) {
            throw new DocumentStreamException("Cannot update document with ID '" + documentId + "': " + e.getMessage(), e);
        }

        if (StringUtils.hasText(documentName)) {
            auditLog.recordDocumentRenamed(previousDocument, documentValues.getCreationDate(), currentUserIdId());
        }
        if (lockState != null) {
            auditLog.recordDocumentLabelChanged(previousDocument, documentValues.getCreationDate(), currentUserIdId());
        }
        if (StringUtils.hasText(note)) {
            addDocumentNote(documentId, note);
        }
        if (documentContent != null) {
            auditLog.recordDocumentNewVersion(previousDocument, documentValues.getCreationDate(), currentUserIdId());
        }
    }

    /**
     * Moves a document to another folder and/or relabels it. Write access to the document is
     * required in every case and to the target folder only when one is given. With both arguments
     * null only modifiedBy and modifiedDate are written and no move or label entry is recorded.
     */
    public void moveDocument(@NotNull Long documentId, Long newParentFolderId, Integer lockstate) throws StatusException, SQLException, DocumentStreamException, ErrorCodeException {
        // When either moving or changing lock state user needs write access.
        idValidator.getWritableDocument(documentId);

        if (newParentFolderId != null) {
            // New parent folder must be accessible for that user.
            idValidator.getWritableFolder(newParentFolderId);
        }

        // The old folder id is read before the update so the move entry can load both the old and
        // the new folder.
        final PortalDocument previousDocument = documentRepository.getDocument(documentId);
        final Long previousParentFolder = previousDocument.getPortalFolderId();

        final PortalDocument document = new PortalDocument();
        document.setModifiedBy(currentUserIdId());
        document.setModifiedDate(new Date());
        if (newParentFolderId != null) {
            document.setPortalFolderId(newParentFolderId);
        }
        if (lockstate != null) {
            document.setLabelTypeId(lockstate);
        }
        final PortalDocument where = new PortalDocument();
        where.setId(documentId);
        try {
            BusinessLogicRegistry.getInstance(PortalDocumentDao.class).updateDocument(document, where, connection);
        } catch (BoException e) {
            throw new DocumentStreamException("Cannot update document with ID '" + documentId + "': " + e.getMessage(), e);
        }

        if (newParentFolderId != null) {
            auditLog.recordDocumentMoved(previousDocument, folderRepository.getFolder(previousParentFolder), folderRepository.getFolder(newParentFolderId),
                document.getCreationDate(), currentUserIdId());
        }
        if (lockstate != null) {
            auditLog.recordDocumentLabelChanged(previousDocument, document.getCreationDate(), currentUserIdId());
        }
    }

    /**
     * Shared by uploads and message attachments: exactly one of folderId and referencedMessageId
     * must be set, and the content must be present and named. The row is inserted with label 1,
     * the session org and user and the store's storage type, then the content is stored and the
     * upload recorded. Access checks are left to the callers.
     */
    private final PortalDocument createDocument(@NotNull HttpResponse httpResponse, Long folderId, Long referencedMessageId) throws ErrorCodeException, StatusException, SQLException {
        if (httpResponse == null || !httpResponse.hasContent()) {
            throw new DocumentStreamException("Cannot create document. No document content provided.");
        }
        StringUtils.requireNotEmptyOrThrow(httpResponse.getFileName(), () -> new DocumentStreamException("Cannot create document. No document filename provided."));
        // Example: folderId 12 with referencedMessageId null makes a folder document; both null or
        // both set are rejected.
        if (folderId == null && referencedMessageId == null) {
            throw new DocumentStreamException("Cannot create document. Neither a folder id nor a message id was provided.");
        }
        if (folderId != null && referencedMessageId != null) {
            throw new DocumentStreamException("Cannot create document. Only one shall be provided, folder id or message id.");
        }

        final PortalDocument document = new PortalDocument();
        document.setOrgId(currentOrgId());
        document.setName(httpResponse.getFileName());
        document.setContentLength(httpResponse.getSize());
        document.setCreatedBy(currentUserIdId());
        document.setCreatedDate(new Date());
        document.setModifiedBy(currentUserIdId());
        document.setModifiedDate(document.getCreatedDate());
        document.setPortalFolderId(folderId);
        document.setMessageId(referencedMessageId);
        document.setLabelTypeId(1);
        document.setStorageType(documentStore.getStorageType());

        try {
            BusinessLogicRegistry.getInstance(PortalDocumentDao.class).insertDocument(document, connection);
        } catch (BoException e) {
            throw new DocumentStreamException("Cannot create portal document: " + e.getMessage(), e);
        }

        // Content is stored only after the insert succeeded, so a failed insert leaves no stored
        // content behind.
        documentStore.storeDocumentContent(httpResponse, document);

        auditLog.recordDocumentUploaded(document, currentUserIdId());
        return document;
    }

    /** Same as {@link #uploadDocument(HttpResponse, Long)}. */
    public PortalDocument createDocument(@NotNull HttpResponse httpResponse, @NotNull Long folderId) throws ErrorCodeException, StatusException, SQLException {
        return uploadDocument(httpResponse, folderId);
    }

    /**
     * Checks upload rights on the folder once, then creates the document in it.
     */
    public PortalDocument uploadDocument(@NotNull HttpResponse httpResponse, @NotNull Long folderId) throws ErrorCodeException, StatusException, SQLException {
        idValidator.getUploadableFolder(folderId);
        return createDocument(httpResponse, folderId, null);
    }

    /** Same as {@link #uploadDocuments(List, Long)}. */
    public void createDocuments(@NotNull List<HttpResponse> httpResponses, @NotNull Long folderId) throws ErrorCodeException, StatusException, SQLException {
        uploadDocuments(httpResponses, folderId);
    }

    /**
     * A null or empty list is a bad request; the folder check runs once, then each response
     * becomes its own document in list order, and the first failing one stops the loop.
     */
    public void uploadDocuments(@NotNull List<HttpResponse> httpResponses, @NotNull Long folderId) throws ErrorCodeException, StatusException, SQLException {
        if (CollectionUtils.isNullOrEmpty(httpResponses)) {
            throw new DocumentStreamException("Cannot create documents. No documents provided.", HttpURLConnection.HTTP_BAD_REQUEST);
        }
        Objects.requireNonNull(folderId, "Cannot create documents as attachment. FolderId is null.");
        idValidator.getUploadableFolder(folderId);
        for (HttpResponse httpResponse : httpResponses) {
            createDocument(httpResponse, folderId, null);
        }
    }

    private final PortalDocument createAttachment(@NotNull HttpResponse httpResponse, @NotNull Long messageId) throws ErrorCodeException, StatusException, SQLException {
        return createDocument(httpResponse, null, messageId);
    }

    /**
     * Attachments get no access check of their own; sendChatMessage and sendMessage reach here
     * after the message exists, and each response becomes a document tied to messageId instead of
     * a folder.
     */
    private final void createAttachments(@NotNull List<HttpResponse> httpResponses, @NotNull Long messageId) throws ErrorCodeException, StatusException, SQLException {
        if (CollectionUtils.isNullOrEmpty(httpResponses)) {
            throw new DocumentStreamException("Cannot create documents as attachment. No documents provided.", HttpURLConnection.HTTP_BAD_REQUEST);
        }
        Objects.requireNonNull(messageId, "Cannot create documents as attachment. MessageId is null.");
        for (HttpResponse httpResponse : httpResponses) {
            createAttachment(httpResponse, messageId);
        }
    }

    /**
     * Checks read access to the message, then loads it with the second argument true.
     */
    public Message getMessage(@NotNull final Long messageId) throws SQLException, StatusException {
        idValidator.getReadableMessage(messageId);
        return chatRepository.loadMessage(messageId, true);
    }

    @NotNull
    public List<Message> getMessages(boolean withToAddresses) throws SQLException, StatusException {
        return chatRepository.loadUserMessages(withToAddresses);
    }

    /**
     * Sends a message into an existing chat the caller can read and returns its new id. The
     * message is created first because attachments need its id; a null or empty attachment list
     * adds none.
     */
    public Long sendChatMessage(@NotNull final Long chatId,
        final String subject,
        @NotNull final String messageContent,
        final MessageLabel lockState,
        final List<HttpResponse> attachments,
        final Long replyToId,
        final Long forwardingToId) throws StatusException, SQLException, ErrorCodeException {
        Objects.requireNonNull(chatId, "Cannot create message for chat. ChatId is null.");
        Objects.requireNonNull(messageContent, "Cannot create message. Message content/body is null.");

        // Check whether chat exists and is accessible by user.
        this.idValidator.getReadableChat(chatId);

        final Long messageId = BusinessLogicRegistry.getInstance(ChatDao.class)
            .sendChatMessage(chatId, subject, messageContent, lockState, currentUserIdId(),
                replyToId, forwardingToId, currentOrgId(), connection);

        if (CollectionUtils.isNotEmpty(attachments)) {
            createAttachments(attachments, messageId);
        }

        return messageId;
    }

    /**
     * Sends a message to users given by user name, each resolved in the current org; duplicate
     * names collapse into one id because the ids are gathered in a set. Attachments are added
     * after the message exists.
     */
    public void sendMessage(@NotNull final List<String> receivers,
        final String subject,
        @NotNull final String messageContent,
        final MessageLabel lockState,
        final List<HttpResponse> attachments,
        final Long replyToId,
        final Long forwardingToId) throws ErrorCodeException, StatusException, SQLException {
        Objects.requireNonNull(receivers, "Cannot create message. List of receiver is null.");
        Objects.requireNonNull(messageContent, "Cannot create message. Message content/body is null.");

        if (receivers.isEmpty()) {
            throw new DocumentStreamException("Cannot create message. List of receiver is empty.");
        }

        final Set<Long> receiverIds;
        // One receiver takes the plain path where lookup failures propagate unchanged; several go
        // through a stream whose lambda must wrap the checked ErrorCodeException in
        // SharedAccessException. Example: [ann, bob, ann] yields two receiver ids.
        if (receivers.size() == 1) {
            // Exactly one receiver provided by user.
            final String receiverSecSignId = receivers.get(0);
            final SecSignID secsignid = getSecSignId(receiverSecSignId);
            receiverIds = Collections.singleton(secsignid.getUserIdId());
        } else {
            // More than one receiver provided by user.
            receiverIds = receivers.stream()
                .map(receiverSecSignId -> {
                    try {
                        return getSecSignId(receiverSecSignId).getUserIdId();
                    } catch (ErrorCodeException e) {
                        throw new SharedAccessException(e.getMessage(), e);
                    }
                }).collect(Collectors.toSet());
        }

        final Long messageId = BusinessLogicRegistry.getInstance(MessageDao.class)
            .createMessage(null, receiverIds, subject, messageContent, lockState,
                currentUserIdId(), replyToId, forwardingToId, currentOrgId(), connection);

        if (CollectionUtils.isNotEmpty(attachments)) {
            createAttachments(attachments, messageId);
        }
    }

    /**
     * Copies a message from one chat into each target chat and returns the new ids in the order of
     * targetChatIds. Source chat and message must be readable and the message must belong to
     * chatId. Each copy keeps subject and body, passes null label and reply id, and passes
     * messageId as forwardingToId.
     */
    public List<Long> forwardMessage(@NotNull final Long chatId, @NotNull final Long messageId, @NotNull final List<Long> targetChatIds, boolean includeDetails) throws StatusException,
        SQLException, ErrorCodeException {
        idValidator.getReadableChat(chatId);
        idValidator.getReadableMessage(messageId);

        final Message message = chatRepository.loadMessage(messageId, includeDetails);
        if (!Objects.equals(message.getChatId(), chatId)) {
            throw new StorageException("The message does not belong to the chat.");
        }

        Objects.requireNonNull(targetChatIds, "Cannot forward message to anotger chat. The list of chatIds is null.");

        final List<Long> forwardedMessageIds = new ArrayList<>(targetChatIds.size());

        // The same message can be forwarded to multiple chats (different chatIds).
        for (final Long targetChatId : targetChatIds) {
            final List<PortalDocument> attachments = message.getAttachments();
            List<HttpResponse> inputFiles = null;
            if (CollectionUtils.isNotEmpty(attachments)) {
                // Each attachment goes through loadDocumentContent, so read access to every
                // attached document is checked again, and the list is built anew for each target.
                inputFiles = attachments.stream().map(portalDocument -> this.loadDocumentContent(portalDocument.getId())).collect(Collectors.toList());
            }
            // sendChatMessage checks read access to each target chat, so one unreadable target
            // stops the loop after the earlier copies were sent.
            final Long newMessageId = sendChatMessage(targetChatId, message.getSubject(), toText(message.getMessageBody()), null, inputFiles, null, messageId);
            forwardedMessageIds.add(newMessageId);
        }
        return forwardedMessageIds;
    }

    /**
     * The read check returns the chat, which enrichChat then extends; members and messages are
     * added as the flags ask.
     */
    public Chat getChat(@NotNull Long chatId, boolean includeMembers, boolean includeMessages) throws SQLException, StatusException {
        final Chat chat = idValidator.getReadableChat(chatId);
        return chatRepository.enrichChat(chat, true, includeMembers, includeMessages);
    }

    /**
     * Enriches the chat without members, then loads all messages of the chat by id, fills each
     * with loadMessageDetails and sets that list on the chat, so the message list comes from this
     * separate query.
     */
    public Chat getChatWithMessages(@NotNull Long chatId, boolean includeMessageDetails) throws SQLException, StatusException {

        final Chat chat = idValidator.getReadableChat(chatId);
        final Chat enrichedChat = chatRepository.enrichChat(chat, true, false, includeMessageDetails);

        final List<Message> messages = BusinessLogicRegistry.getInstance(MessageDao.class)
            .findChatMessages(chatId, connection);

        for (Message message : messages) {
            chatRepository.loadMessageDetails(message, includeMessageDetails);
        }

        enrichedChat.setMessages(messages);
        return enrichedChat;
    }

    @NotNull
    public List<Chat> getChats() throws StatusException, SQLException {
        // Lists the chats of the current user in the current org; loadChatContent is called per
        // chat with both flags false.
        final List<Chat> chats = BusinessLogicRegistry.getInstance(ChatDao.class).findChatsByUser(currentUserIdId(), currentOrgId(), connection);

        for (final Chat chat : chats) {
            chatRepository.loadChatContent(chat, false, false);
        }
        return chats;
    }

    /**
     * Creates a chat owned by the caller and returns its id. A null name becomes the joined member
     * list and any name is cut to 255 characters; the caller is added as member even when not
     * listed.
     */
    public Long createChat(final String chatName, final String description, @NotNull final List<String> members) throws ErrorCodeException, SQLException {
        if (CollectionUtils.isNullOrEmpty(members)) {
            throw new DocumentStreamException("Cannot create new chat. List of chat member is missing.");
        }

        final Date now = new Date();
        // Example: chatName null and members [ann, bob] gives Chat: ann, bob; a 300-character name
        // keeps its first 255.
        final String actualChatName = StringUtils.truncate(chatName == null ? defaultChatName(members) : chatName, 255);

        final Chat chat = new Chat();
        chat.setName(actualChatName);
        chat.setDescription(description);
        chat.setCreatedDate(now);
        chat.setOwnerId(currentUserIdId());
        chat.setOrgId(currentOrgId());

        try {
            BusinessLogicRegistry.getInstance(ChatDao.class).insertChat(chat, connection);
        } catch (StatusException | BoException | SQLException e) {
            throw new DocumentStreamException("Cannot create new chat.", e);
        }

        this.insertChatMembers(chat, members, true);
        return chat.getId();
    }

    /**
     * The chat must be readable before the member list is checked; members already in the chat are
     * skipped and the caller is not added automatically.
     */
    public void addChatMembers(@NotNull Long chatId, @NotNull List<String> members) throws StatusException, SQLException, ErrorCodeException {
        final Chat chat = idValidator.getReadableChat(chatId);

        if (CollectionUtils.isNullOrEmpty(members)) {
            throw new DocumentStreamException("Cannot add chat members. List of chat member is missing.");
        }

        this.insertChatMembers(chat, members, false);
    }

    /**
     * Removes each named member in list order; every name must resolve in the org and delete
     * exactly one member row, otherwise the loop stops at that name.
     */
    public void removeChatMembers(@NotNull final Long chatId, @NotNull final List<String> members) throws StatusException, SQLException, ErrorCodeException {
        final Chat chat = idValidator.getReadableChat(chatId);
        if (CollectionUtils.isNullOrEmpty(members)) {
            throw new DocumentStreamException("Cannot remove chat members. List of chat member is missing.");
        }

        for (final String member : members) {
            final Long userIdId = getSecSignId(member).getUserIdId();
            final ChatMember chatMember = new ChatMember();
            chatMember.setUserId(userIdId);
            chatMember.setChatId(chat.getId());
            try {
                final long deleteCount = BusinessLogicRegistry.getInstance(ChatMemberDao.class).deleteMember(chatMember, connection);
                if (deleteCount == 0) {
                    throw new DocumentStreamException(
                        "Cannot remove chat member for chat '" + chat.getId() + "'. Chatmember with userIdId '" + userIdId + "' not found.");
                }
                if (deleteCount != 1) {
                    throw new DocumentStreamException("Deleted " + deleteCount + " chatmember with userIdId '" + userIdId + "'. Must be exactly 1!");
                }
            } catch (StatusException | SQLException e) {
                throw new DocumentStreamException("Cannot remove chat member for chat '" + chat.getId() + "'.", e);
            }
        }
    }

    /**
     * Adds the named users to a chat. Names are deduplicated case-insensitively and processed in
     * sorted order; users already in the chat are skipped. For a new chat the caller is added at
     * the end unless one of the names resolved to the caller.
     */
    private final void insertChatMembers(Chat chat, @NotNull final List<String> members, final boolean newChat) throws ErrorCodeException, SQLException {
        // Example: [bob, Alice, alice] keeps Alice and bob; the later alice compares equal to
        // Alice and is dropped, so the lookup runs twice.
        final Set<String> sorted = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        sorted.addAll(members);

        // A new chat has no members yet, so the member query is skipped.
        final Set<Long> existingMembers = newChat ? Collections.emptySet() : BusinessLogicRegistry.getInstance(ChatMemberDao.class).findMemberIds(chat.getId(), connection);
        boolean requestingUserMustBeAdded = true;
        for (final String member : sorted) {
            final SecSignID secsignid = getSecSignId(member);
            final Long memberIdId = secsignid.getUserIdId();
            // Skipped ids do not reset requestingUserMustBeAdded; that flag only matters for a new
            // chat, where the existing set is empty.
            if (existingMembers.contains(memberIdId)) {
                continue;
            }
            if (memberIdId.equals(currentUserIdId())) {
                requestingUserMustBeAdded = false;
            }

            final ChatMember chatMember = new ChatMember();
            chatMember.setUserId(memberIdId);
            chatMember.setChatId(chat.getId());
            try {
                BusinessLogicRegistry.getInstance(ChatMemberDao.class).insertMember(chatMember, connection);
            } catch (StatusException | BoException | SQLException e) {
                throw new DocumentStreamException("Cannot insert chat member for chat '" + chat.getId() + "'.", e);
            }
        }
        if (newChat && requestingUserMustBeAdded) {
            final ChatMember chatMember = new ChatMember();
            chatMember.setUserId(currentUserIdId());
            chatMember.setChatId(chat.getId());
            try {
                BusinessLogicRegistry.getInstance(ChatMemberDao.class).insertMember(chatMember, connection);
            } catch (StatusException | BoException | SQLException e) {
                throw new DocumentStreamException("Cannot insert chat member for chat '" + chat.getId() + "'.", e);
            }
        }
    }

    private final String defaultChatName(@NotNull final List<String> members) {
        return "Chat: " + String.join(", ", members);
    }

    /**
     * The org passed to folderRepository is the org of that user as reported by idValidator, not
     * the session org.
     */
    public PortalFolder getRootFolder(@NotNull final Long userIdId) throws StatusException {
        return folderRepository.getRootFolder(userIdId, idValidator.getOrgIdOfUser(userIdId));
    }

    /**
     * Needs write access; the note is linked to the folder before insertNote fills content and
     * stamps, and the folder loaded first goes into the audit entry.
     */
    public void addFolderNote(@NotNull Long folderId, String noteContent) throws StatusException, SQLException, ErrorCodeException {
        idValidator.getWritableFolder(folderId);
        final PortalFolder folder = folderRepository.getFolder(folderId);
        final PortalNote note = new PortalNote();
        note.setPortalFolderId(folderId);
        insertNote(note, noteContent);

        auditLog.recordFolderNoteAdded(folder, note, currentUserIdId());
    }

    public void addDocumentNote(@NotNull Long documentId, String noteContent) throws ErrorCodeException, StatusException, SQLException {
        idValidator.getWritableDocument(documentId);
        final PortalDocument document = documentRepository.getDocument(documentId);

        final PortalNote note = new PortalNote();
        note.setPortalDocumentId(documentId);

        insertNote(note, noteContent);

        auditLog.recordDocumentNoteAdded(document, note, currentUserIdId());
    }

    /**
     * Stores the text as UTF-8 bytes (null stays null) and stamps created and modified with the
     * same date and the caller's id; the caller must have set the folder or document link
     * beforehand.
     */
    private final void insertNote(PortalNote note, String noteContent) throws StatusException, SQLException, DocumentStreamException {
        note.setNoteContent(toBytes(noteContent));
        note.setCreatedDate(new Date());
        note.setCreatedBy(currentUserIdId());
        note.setModifiedDate(note.getCreatedDate());
        note.setModifiedBy(currentUserIdId());
        try {
            BusinessLogicRegistry.getInstance(PortalNoteDao.class).insertNote(note, connection);
        } catch (BoException e) {
            throw new DocumentStreamException("Cannot create note: " + e.getMessage(), e);
        }
    }

    /**
     * Replaces a note's text. Write access is checked on whatever the note belongs to, the
     * document taking precedence when both ids are set; a note linked to neither is rejected with
     * HTTP 500. Only content and the modified fields are put in the update.
     */
    public void updateNote(@NotNull Long noteId, String noteContent) throws StatusException, SQLException, ErrorCodeException {
        Objects.requireNonNull(noteId, "Cannot update note. The note id is null.");
        final PortalNote note = BusinessLogicRegistry.getInstance(PortalNoteDao.class).findById(noteId, connection);
        if (note.getPortalDocumentId() != null) {
            // Note belongs to document.
            idValidator.getWritableDocument(note.getPortalDocumentId());
        } else if (note.getPortalFolderId() != null) {
            // Note belongs to folder
            idValidator.getWritableFolder(note.getPortalFolderId());
        } else {
            // Note belongs to neither a document nor a folder.
            throw new DocumentStreamException(
                "The note with ID '" + note.getId() + "' cannot be deleted. The note is neither assigned to a document nor a folder.",
                HttpURLConnection.HTTP_INTERNAL_ERROR);
        }

        final Date date = new Date();
        final PortalNote updatedNote = new PortalNote();
        updatedNote.setNoteContent(toBytes(noteContent));
        updatedNote.setModifiedBy(currentUserIdId());
        updatedNote.setModifiedDate(date);

        final PortalNote where = new PortalNote();
        where.setId(noteId);

        try {
            BusinessLogicRegistry.getInstance(PortalNoteDao.class).updateNote(updatedNote, where, connection);
        } catch (BoException e) {
            throw new DocumentStreamException("Cannot update note with ID '" + noteId + "': " + e.getMessage(), e);
        }

        // The audit entry gets the note as loaded before the update, next to the modification date
        // used in the update.
        if (note.getPortalDocumentId() != null) {
            final PortalDocument document = documentRepository.getDocument(note.getPortalDocumentId());
            auditLog.recordDocumentNoteUpdated(document, note, date, currentUserIdId());
        } else if (note.getPortalFolderId() != null) {
            final PortalFolder folder = folderRepository.getFolder(note.getPortalFolderId());
            auditLog.recordFolderNoteUpdated(folder, note, date, currentUserIdId());
        }
    }

    /**
     * Same ownership check as updateNote; the note is read before deletion so the audit entry
     * still has its content and link.
     */
    public void deleteNote(@NotNull Long noteId) throws SQLException, StatusException, ErrorCodeException {
        Objects.requireNonNull(noteId, "Cannot delete note. The note id is null.");
        final PortalNote note = BusinessLogicRegistry.getInstance(PortalNoteDao.class).findById(noteId, connection);
        if (note.getPortalDocumentId() != null) {
            // Note belongs to document.
            idValidator.getWritableDocument(note.getPortalDocumentId());
        } else if (note.getPortalFolderId() != null) {
            // Note belongs to folder
            idValidator.getWritableFolder(note.getPortalFolderId());
        } else {
            // Note belongs to neither a document nor a folder.
            throw new DocumentStreamException(
                "The note with ID '" + note.getId() + "' cannot be deleted. The note is neither assigned to a document nor a folder.",
                HttpURLConnection.HTTP_INTERNAL_ERROR);
        }

        try {
            BusinessLogicRegistry.getInstance(PortalNoteDao.class).deleteNote(noteId, connection);
        } catch (LookupException e) {
            throw new DocumentStreamException("Cannot delete note with ID '" + noteId + "': " + e.getMessage(), e);
        }

        if (note.getPortalDocumentId() != null) {
            final PortalDocument document = documentRepository.getDocument(note.getPortalDocumentId());
            auditLog.recordDocumentNoteDeleted(document, note, new Date(), currentUserIdId());
        } else if (note.getPortalFolderId() != null) {
            final PortalFolder folder = folderRepository.getFolder(note.getPortalFolderId());
            auditLog.recordFolderNoteDeleted(folder, note, new Date(), currentUserIdId());
        }

    }

    /**
     * With entityMustExist, exactly one of document id and folder id must be set, else HTTP 400.
     * Then a set folder id is checked for share rights, or otherwise a set document id; with
     * neither set and entityMustExist false no entity check runs.
     */
    private final void checkShareRecord(final ShareRecord share, final boolean entityMustExist) throws SQLException, ErrorCodeException {
        Objects.requireNonNull(share, "Cannot create shared access. The shared access TO is null.");
        if (entityMustExist) {
            SoapRequestUtils.requireExactlyOneNotNull(() -> new DocumentStreamException(
                    "Cannot create shared access. Document ID or Folder ID are null or both set.",
                    HttpURLConnection.HTTP_BAD_REQUEST),
                share.getDocumentId(), share.getFolderId());
        }
        if (share.getFolderId() != null) {
            idValidator.getShareableFolder(share.getFolderId());
        } else if (share.getDocumentId() != null) {
            idValidator.getShareableDocument(share.getDocumentId());
        }
    }

    /**
     * Resolves the user in the current org and asks sharedAccessRepository about the folder or the
     * document of the share, whichever is set.
     */
    public boolean hasUserAccess(final String userName, final ShareRecord share) throws ErrorCodeException, SQLException {
        checkShareRecord(share, true);
        final SecSignID secsignid = getSecSignId(userName);

        if (share.getFolderId() != null) {
            return sharedAccessRepository.hasFolderAccess(secsignid.getUserIdId(), share.getFolderId(), currentOrgId());
        }
        if (share.getDocumentId() != null) {
            return sharedAccessRepository.hasDocumentAccess(secsignid.getUserIdId(), share.getDocumentId(), currentOrgId());
        }

        return false;
    }

    /**
     * Same as hasUserAccess but for a user group, which is first mapped to its generic group; the
     * checks use the generic group's id.
     */
    public boolean hasGroupAccess(final String userGroupName, final ShareRecord share) throws SQLException, StatusException, ErrorCodeException {
        checkShareRecord(share, true);
        final UserGroup userGroup = getUserGroup(userGroupName);
        final GenericUserGroup genericUserGroup = getGenericUserGroup(userGroup);

        if (share.getFolderId() != null) {
            return sharedAccessRepository.hasFolderGroupAccess(genericUserGroup.getId(), share.getFolderId(), currentOrgId());
        }
        if (share.getDocumentId() != null) {
            return sharedAccessRepository.hasDocumentGroupAccess(genericUserGroup.getId(), share.getDocumentId(), currentOrgId());
        }

        return false;
    }

    /**
     * Grants the user access to the shared folder or document with the share's permissions,
     * records both an audit entry and a share event for the receiver, and returns the access
     * loaded again by id.
     */
    public SharedAccess shareWithUser(final String userName, final ShareRecord share) throws ErrorCodeException, SQLException, StatusException {
        checkShareRecord(share, true);
        final SecSignID secsignid = getSecSignId(userName);

        final SharedAccess sharedAccess = new SharedAccess();
        sharedAccess.setUserId(secsignid.getUserIdId());

        final Long accessId = insertSharedAccess(sharedAccess, share);

        // Record the share event.
        final Long targetUserId = secsignid.getUserIdId();
        final Long senderId = currentUserIdId();
        // Only DOCUMENT and FOLDER record an event; any other target value leaves the switch
        // without one.
        switch (ShareRecord.targetOf(share)) {
            case DOCUMENT:
                this.sharedAccessManager.saveDocumentEvent(targetUserId, senderId, currentOrgId(), documentRepository.getDocument(share.getDocumentId()), accessId);
                break;
            case FOLDER:
                this.sharedAccessManager.saveFolderEvent(targetUserId, senderId, currentOrgId(), folderRepository.getFolder(share.getFolderId()), accessId);
                break;
        }

        return sharedAccessRepository.getSharedAccess(accessId);
    }

    /**
     * Changes the permissions of the single existing access for this user and the exact
     * document/folder pair. The example object matches on user id, document id and folder id; zero
     * or several hits are rejected.
     */
    public SharedAccess updateUserShare(final String userName, final ShareRecord share) throws ErrorCodeException, SQLException, StatusException {
        checkShareRecord(share, true);
        final SecSignID secsignid = getSecSignId(userName);

        final SharedAccess sharedAccess = new SharedAccess();
        sharedAccess.setUserId(secsignid.getUserIdId());
        sharedAccess.setDocumentId(share.getDocumentId());
        sharedAccess.setFolderId(share.getFolderId());

        final List<SharedAccess> existingAccesses = BusinessLogicRegistry.getInstance(SharedAccessDao.class).findByExample(sharedAccess, connection);
        if (CollectionUtils.sizeOf(existingAccesses) != 1) {
            throw new DocumentStreamException("Cannot update shared access. Did not find shared access object.");
        }

        // The permission update goes through updateSharedAccess, which also requires rights on
        // that access id.
        updateSharedAccess(existingAccesses.get(0).getId(), share);

        return sharedAccessRepository.getSharedAccess(existingAccesses.get(0).getId());
    }

    /**
     * Group counterpart of shareWithUser: the access holds the generic group id instead of a user
     * id, and the event is logged for that group.
     */
    public SharedAccess shareWithGroup(final String userGroupName, final ShareRecord share) throws ErrorCodeException, SQLException, StatusException {
        checkShareRecord(share, true);
        final UserGroup userGroup = getUserGroup(userGroupName);
        final GenericUserGroup genericUserGroup = getGenericUserGroup(userGroup);

        final SharedAccess sharedAccess = new SharedAccess();
        sharedAccess.setGenericUserGroupId(genericUserGroup.getId());

        final Long accessId = insertSharedAccess(sharedAccess, share);

        // Record the share event.
        final Long genericGroupId = genericUserGroup.getId();
        final Long senderId = currentUserIdId();
        switch (ShareRecord.targetOf(share)) {
            case DOCUMENT:
                this.sharedAccessManager.logDocumentEvent(genericGroupId, senderId, currentOrgId(), documentRepository.getDocument(share.getDocumentId()), accessId);
                break;
            case FOLDER:
                this.sharedAccessManager.logFolderEvent(genericGroupId, senderId, currentOrgId(), folderRepository.getFolder(share.getFolderId()), accessId);
                break;
        }

        return sharedAccessRepository.getSharedAccess(accessId);
    }

    /**
     * Group counterpart of updateUserShare, matching on the generic group id.
     */
    public SharedAccess updateGroupShare(final String userGroupName, final ShareRecord share) throws ErrorCodeException, SQLException, StatusException {
        checkShareRecord(share, true);
        final UserGroup userGroup = getUserGroup(userGroupName);
        final GenericUserGroup genericUserGroup = getGenericUserGroup(userGroup);

        final SharedAccess sharedAccess = new SharedAccess();
        sharedAccess.setGenericUserGroupId(genericUserGroup.getId());
        sharedAccess.setDocumentId(share.getDocumentId());
        sharedAccess.setFolderId(share.getFolderId());

        final List<SharedAccess> existingAccesses = BusinessLogicRegistry.getInstance(SharedAccessDao.class).findByExample(sharedAccess, connection);
        if (CollectionUtils.sizeOf(existingAccesses) != 1) {
            throw new DocumentStreamException("Cannot update shared access. Did not find shared access object.");
        }

        updateSharedAccess(existingAccesses.get(0).getId(), share);
        return sharedAccessRepository.getSharedAccess(existingAccesses.get(0).getId());
    }

    /**
     * Rewrites state and all permission flags of one access. The share record is checked without
     * the exactly-one rule, since the target is fixed by the existing access. Any flag missing
     * from the share gets its default again.
     */
    private final void updateSharedAccess(Long sharedAccessId, ShareRecord share) throws ErrorCodeException, SQLException, StatusException {
        idValidator.getSharedAccessWithRights(sharedAccessId);
        checkShareRecord(share, false);

        final SharedAccess where = new SharedAccess();
        where.setId(sharedAccessId);

        final SharedAccess newAccess = new SharedAccess();
        newAccess.setModifiedBy(currentUserIdId());
        newAccess.setModifiedDate(new Date());
        // Example: an access had canWrite true; an update whose permissions give only canDelete
        // true ends with read true, write false, delete true, share false, download true, manage
        // false.
        applyPermissions(newAccess, share);
        try {
            // Zero rows means the id was not found and more than one is an error; a single changed
            // row is the only accepted outcome.
            final long updateCount = BusinessLogicRegistry.getInstance(SharedAccessDao.class).updateAccess(newAccess, where, connection);
            if (updateCount == 0) {
                throw new DocumentStreamException("Could not update shared access object. Shared Access object with ID '" + sharedAccessId + "' not found.");
            }
            if (updateCount != 1) {
                throw new DocumentStreamException(
                    "Could not update shared access object. Updated " + updateCount + " shared access objects with ID '" + sharedAccessId + "'. Must be exactly 1!");
            }
        } catch (BoException | StatusException | SQLException e) {
            throw new DocumentStreamException("Could not insert new shared access '" + share + "': " + e.getMessage(), e);
        }

        final Long userIdId = currentUserIdId();
        if (share.getFolderId() != null) {
            auditLog.recordFolderSharingUpdated(folderRepository.getFolder(share.getFolderId()), newAccess, newAccess.getCreatedDate(), userIdId);
        } else if (share.getDocumentId() != null) {
            auditLog.recordDocumentSharingUpdated(documentRepository.getDocument(share.getDocumentId()), newAccess, newAccess.getCreatedDate(), userIdId);
        }
    }

    /**
     * Completes and inserts a new access: target ids from the share, creation stamp, org, creator,
     * a secret from AccountService.generateSecret with arguments null and 24, then permissions.
     * The audit entry goes to the document when one is set, else to the folder, and the id read
     * from the object after the insert is returned.
     */
    private final Long insertSharedAccess(final SharedAccess sharedAccess, final ShareRecord share) throws ErrorCodeException, SQLException, StatusException {
        sharedAccess.setFolderId(share.getFolderId());
        sharedAccess.setDocumentId(share.getDocumentId());
        sharedAccess.setCreatedDate(new Date());
        sharedAccess.setOrgId(currentOrgId());
        sharedAccess.setCreatedBy(currentUserIdId());
        sharedAccess.setSecret(AccountService.generateSecret(null, 24));
        applyPermissions(sharedAccess, share);

        try {
            BusinessLogicRegistry.getInstance(SharedAccessDao.class).insertAccess(sharedAccess, connection);
        } catch (BoException | StatusException | SQLException e) {
            throw new DocumentStreamException("Could not insert new shared access '" + share + "': " + e.getMessage(), e);
        }

        final Long userIdId = currentUserIdId();
        if (share.getDocumentId() != null) {
            auditLog.recordDocumentShared(documentRepository.getDocument(share.getDocumentId()), sharedAccess, userIdId);
        } else if (share.getFolderId() != null) {
            auditLog.recordFolderShared(folderRepository.getFolder(share.getFolderId()), sharedAccess, userIdId);
        }

        return sharedAccess.getId();
    }

    /**
     * Sets state 1, reads each permission from share.getPermissions(), which must not be null, and
     * fills absent ones with defaults: read and download true, write, delete, share and manage
     * false. canShare is stored as canInvite, and maxAccessCount is set to -1.
     */
    private final void applyPermissions(SharedAccess sharedAccess, ShareRecord share) {
        sharedAccess.setState(1);
        sharedAccess.setCanRead(SoapRequestUtils.orDefault(share.getPermissions().canRead(), true));
        sharedAccess.setCanWrite(SoapRequestUtils.orDefault(share.getPermissions().canWrite(), false));
        sharedAccess.setCanDelete(SoapRequestUtils.orDefault(share.getPermissions().canDelete(), false));
        sharedAccess.setCanInvite(SoapRequestUtils.orDefault(share.getPermissions().canShare(), false));
        sharedAccess.setCanDownload(SoapRequestUtils.orDefault(share.getPermissions().canDownload(), true));
        sharedAccess.setCanManage(SoapRequestUtils.orDefault(share.getPermissions().canManage(), false));
        sharedAccess.setMaxAccessCount(-1);
    }

    /**
     * Creates an access with neither user nor group set, filled and audited by insertSharedAccess
     * like the other shares, and returns it loaded again by id.
     */
    public SharedAccess createLinkShare(final ShareRecord share) throws SQLException, StatusException, ErrorCodeException {
        checkShareRecord(share, true);
        final String secret = StringUtils.normalize(toText(RandomBytes.nextBytes(24)));

        final SharedAccess sharedAccess = new SharedAccess();
        sharedAccess.setSecret(secret);
        final Long accessId = insertSharedAccess(sharedAccess, share);
        return sharedAccessRepository.getSharedAccess(accessId);
    }

    /**
     * Requires rights on the access, attaches its folder or document, and maps it with ShareRecord
     * and the access's own permissions.
     */
    public Map<String, Object> getSharedAccessInfo(Long accessId) throws SQLException, StatusException, ErrorCodeException {
        final SharedAccess sharedAccess = idValidator.getSharedAccessWithRights(accessId);
        final SharedAccess fullAccess = this.attachSharedObject(sharedAccess);

        return this.sharedAccessToMap(fullAccess);
    }

    /**
     * Looks the access up by its secret, attaches its object, and maps it with a
     * FolderAccessRecord whose root is the shared folder, a VirtualPortalFolder around a shared
     * document, or null if neither is set.
     */
    public Map<String, Object> getSharedAccessInfoBySecret(final String secret) throws SQLException, StatusException, ErrorCodeException {
        final SharedAccess sharedAccess = idValidator.getSharedAccessBySecret(secret);
        this.attachSharedObject(sharedAccess);

        // Assigned once in each branch, so root is effectively final and the lambda below may
        // capture it.
        PortalFolder root;
        if (sharedAccess.getFolder() != null) {
            root = sharedAccess.getFolder();
        } else if (sharedAccess.getDocument() != null) {
            root = new VirtualPortalFolder(sharedAccess.getDocument());
        } else {
            root = null;
        }
        return this.sharedAccessToMap(sharedAccess, sharedAccess2 -> FolderAccessRecord.fromAccess(sharedAccess2, root));
    }

    public SharedAccess getSharedAccessBySecret(@NotNull String secret) throws SQLException, StatusException, ErrorCodeException {
        return idValidator.getSharedAccessBySecret(secret);
    }

    /**
     * Builds the folder's name path upward, leaf first, stopping at the first parent without any
     * access. Example: Reports in Work in Home, all accessible, gives [Reports, Work, Home];
     * without access to Home it gives [Reports, Work]. Each level costs one access check and one
     * folder load.
     */
    private final List<String> buildFolderTrace(@NotNull PortalFolder portalFolder) {
        final List<String> folderTrace = new ArrayList<>();
        folderTrace.add(portalFolder.getName());

        if (portalFolder.getParentId() != null) {
            // Does the current BO has access to the parent folder as well?
            final AccessInfo accessType = idValidator.getFolderAccess(portalFolder.getParentId());
            if (accessType.hasAnyAccess()) {
                folderTrace.addAll(buildFolderTrace(folderRepository.getFolder(portalFolder.getParentId())));
            }
        }
        return folderTrace;
    }

    /**
     * No rights check is made; deletion is allowed only when the access belongs to the session org
     * and was created by the caller, both compared through bothNonNullEqual.
     */
    public void deleteSharedAccess(Long sharedAccessId) throws DocumentStreamException, SQLException, StatusException {
        // Get shared access without checking rights yet. Only created user can delete it.
        final SharedAccess sharedAccess = BusinessLogicRegistry.getInstance(SharedAccessDao.class).findById(sharedAccessId, connection);
        if (!SoapRequestUtils.bothNonNullEqual(sharedAccess.getOrgId(), currentOrgId())) {
            throw new DocumentStreamException("Cannot delete sharedd access object with ID '" + sharedAccessId + "'. It belongs to a different org.");
        }
        if (!SoapRequestUtils.bothNonNullEqual(sharedAccess.getCreatedBy(), currentUserIdId())) {
            throw new DocumentStreamException("Cannot delete sharedd access object with ID '" + sharedAccessId + "'. It belongs to a different user.");
        }

        sharedAccessRepository.deleteSharedAccess(sharedAccessId, currentOrgId());
    }

    /**
     * The access must be accessible to the caller; acceptance is stored for the caller's user id,
     * and the audit entry goes to the folder if the access has one, otherwise to its document.
     */
    public void acceptSharedAccess(Long sharedAccessId) throws SQLException, StatusException, ErrorCodeException {
        final SharedAccess access = idValidator.getAccessibleSharedAccess(sharedAccessId);

        final Long userIdId = currentUserIdId();
        BusinessLogicRegistry.getInstance(SharedAccessStateDao.class).acceptAccess(sharedAccessId, userIdId, connection);

        if (access.getFolderId() != null) {
            auditLog.recordFolderSharingAccepted(folderRepository.getFolder(access.getFolderId()), new Date(), userIdId);
        } else {
            auditLog.recordDocumentSharingAccepted(documentRepository.getDocument(access.getDocumentId()), new Date(), userIdId);
        }
    }

    /**
     * Mirror of acceptSharedAccess that stores a rejection and records a denial.
     */
    public void rejectSharedAccess(Long sharedAccessId) throws SQLException, StatusException, ErrorCodeException {
        final SharedAccess access = idValidator.getAccessibleSharedAccess(sharedAccessId);

        final Long userIdId = currentUserIdId();
        BusinessLogicRegistry.getInstance(SharedAccessStateDao.class).rejectAccess(sharedAccessId, userIdId, connection);

        if (access.getFolderId() != null) {
            auditLog.recordFolderSharingDenied(folderRepository.getFolder(access.getFolderId()), new Date(), userIdId);
        } else {
            auditLog.recordDocumentSharingDenied(documentRepository.getDocument(access.getDocumentId()), new Date(), userIdId);
        }
    }

    /**
     * Lists accesses through listCreatedSharedAccess for documentId in the session org, then
     * attaches folders and documents in batch.
     */
    public List<SharedAccess> listCreatedSharedAccess(Long documentId) throws SQLException, StatusException {
        List<SharedAccess> sharedAccesses = sharedAccessRepository.listCreatedSharedAccess(documentId, currentOrgId());
        return this.attachSharedObjects(sharedAccesses);
    }

    public List<SharedAccess> listAccessibleSharedAccess(Long documentId) throws SQLException, StatusException, SharedAccessException, ErrorCodeException {
        List<SharedAccess> sharedAccesses = sharedAccessRepository.listAccessibleSharedAccess(documentId, currentOrgId());
        return this.attachSharedObjects(sharedAccesses);
    }

    /**
     * Attaches the shared document or folder to each access with two batch loads instead of one
     * per access, changing and returning the same list. An empty list is returned at once without
     * queries.
     */
    private final List<SharedAccess> attachSharedObjects(@NotNull List<SharedAccess> accesses) throws SQLException, StatusException {
        if (!accesses.isEmpty()) {
            final Map<Long, List<SharedAccess>> documentAccesses = new HashMap<>();
            final Map<Long, List<SharedAccess>> folderAccesses = new HashMap<>();

            // Groups accesses by target id; the document wins when both ids are set, and an access
            // with neither stays without object. Example: A and B on document 3, C on folder 8
            // give {3: [A, B]} and {8: [C]}.
            for (SharedAccess access : accesses) {
                if (access.getDocumentId() != null) {
                    documentAccesses.computeIfAbsent(access.getDocumentId(), id -> new ArrayList<>()).add(access);
                } else if (access.getFolderId() != null) {
                    folderAccesses.computeIfAbsent(access.getFolderId(), id -> new ArrayList<>()).add(access);
                }
            }

            // Load the documents and attach them to their accesses.
            final List<PortalDocument> documents = documentRepository.getDocumentsByIds(documentAccesses.keySet(), false);
            // Each loaded document is set on every access grouped under its id; an id that loads
            // nothing leaves those accesses without document.
            for (PortalDocument document : documents) {
                for (SharedAccess access : documentAccesses.get(document.getId())) {
                    access.setDocument(document);
                }
            }

            // Load the folders and attach them to their accesses.
            final List<PortalFolder> folders = folderRepository.getFoldersByIds(folderAccesses.keySet(), false);
            for (PortalFolder folder : folders) {
                for (SharedAccess access : folderAccesses.get(folder.getId())) {
                    access.setFolder(folder);
                }
            }
        }

        return accesses;
    }

    /**
     * Runs the batch attach on a one-element list; the access is changed in place and returned.
     */
    private final SharedAccess attachSharedObject(@NotNull SharedAccess sharedAccess) throws SQLException, StatusException {
        final List<SharedAccess> sharedAccesses = attachSharedObjects(Collections.singletonList(sharedAccess));
        return sharedAccesses.get(0);
    }

    /**
     * The caller's own folders take their path from the cached folder tree of the owner; folders
     * of other owners get it from buildFolderTrace without caching.
     */
    private final List<String> getFolderPath(@NotNull PortalFolder portalFolder) {
        if (Objects.equals(portalFolder.getOwner(), currentUserIdId())) {
            return getFolderTree(portalFolder.getOwner()).getFolderPath(portalFolder.getId());
        }
        // Shared access. No cache.
        return this.buildFolderTrace(portalFolder);
    }

    /**
     * Clears the whole session cache, so the trees of every user id in it are rebuilt on next use.
     */
    private final void clearFolderCache() {
        this.getFolderTreeCache().clear();
    }

    /**
     * The cache is bound to userContext, keyed by user id and holding one tree per user.
     */
    @NotNull
    private final Cache<Long, PortalFolderTree> getFolderTreeCache() {
        // Create or get cache for current session.
        return CacheManager.getInstance().getOrCreateSessionCache(userContext, Long.class, PortalFolderTree.class);
    }

    private final PortalFolderTree createFolderTree(final Long userIdId) throws SQLException, StatusException, ErrorCodeException {
        final List<PortalFolder> folders = this.getActiveFolders(userIdId);
        return new PortalFolderTree(folders);
    }

    /**
     * Reads from the cache, building the tree from the user's non-archived folders on a miss;
     * build errors are wrapped in SharedAccessException because the loader is a lambda.
     */
    private final PortalFolderTree getFolderTree(final Long userIdId) {
        final PortalFolderTree portalFolderTree = this.getFolderTreeCache().get(userIdId, () -> {
            try {
                return this.createFolderTree(userIdId);
            } catch (SQLException | StatusException | ErrorCodeException e) {
                throw new SharedAccessException("Cannot create portal folder tree: " + e.getMessage(), e);
            }
        });
        return portalFolderTree;
    }

    /**
     * fastResponse maps each node to a map with only its id; otherwise each folder goes through
     * folderToMap, costing permission lookups, user info and a path per folder.
     */
    @NotNull
    public Map<String, Object> getFolderTreeMap(Long userIdId, boolean fastResponse) {
        final PortalFolderTree cache = getFolderTree(userIdId);
        if (fastResponse) {
            return cache.buildTree(portalFolder -> MapValues.newMapOf("id", portalFolder.getId(), LinkedHashMap::new));
        }
        return cache.buildTree(this::folderToMap);
    }

    /**
     * Walks from the direct parent up to the root, setting modified date and user on each ancestor
     * both in the database and on the loaded copy that goes into the update audit entry. Example:
     * a new folder under B, with B under root R, updates B then R and stops at R's null parent.
     */
    private final void touchParentFolders(PortalFolder portalFolder, Date modificationDate) throws SQLException, ErrorCodeException {
        final Long userIdId = currentUserIdId();
        Long parentFolderId = portalFolder.getParentId();
        while (parentFolderId != null) {
            final PortalFolder folder = folderRepository.getFolder(parentFolderId);
            folder.setModifiedDate(modificationDate);
            folder.setModifiedBy(userIdId);

            final PortalFolder folderValues = new PortalFolder();
            folderValues.setModifiedDate(modificationDate);
            folderValues.setModifiedBy(userIdId);

            final PortalFolder where = new PortalFolder();
            where.setId(parentFolderId);

            try {
                BusinessLogicRegistry.getInstance(PortalFolderDao.class).updateFolder(folderValues, where, connection);
            } catch (StatusException | SQLException | BoException e) {
                throw new DocumentStreamException("Cannot update folder in folder path: " + e.getMessage(), e);
            }
            auditLog.recordFolderUpdated(folder, userIdId);
            parentFolderId = folder.getParentId();
        }
    }

    /**
     * Recursive mapping in which the listed id properties are replaced by user data: the creator,
     * owner, modifier and status-change properties by full user info, the member, sender and
     * receiver ids by the chat form under the names member, sender and receiver.
     */
    private final NestedMapConfig getMapperConfig() {
        if (mapperConfig == null) {
            mapperConfig = new NestedMapConfig();
            mapperConfig.setRecursive(true);
            mapperConfig.addMapper("createdby", userInfoMapper, true);
            mapperConfig.addMapper("owner", userInfoMapper, true);
            mapperConfig.addMapper("modifiedby", userInfoMapper, true);
            mapperConfig.addMapper("statuschangeby", userInfoMapper, true);
            mapperConfig.addRenamedMapper("memberid", chatUserInfoMapper, "member", true);
            mapperConfig.addRenamedMapper("senderid", chatUserInfoMapper, "sender", false);
            mapperConfig.addRenamedMapper("receiverid", chatUserInfoMapper, "receiver", false);
        }
        return mapperConfig;
    }

    /**
     * The filter passed to getUserInfoMap rejects the field names mobilephonenr and company and
     * accepts every other name; keyPrefix is handed on unchanged.
     */
    private final Map<String, Object> getUserInfoMap(final String keyPrefix, final Long userIdId) throws StatusException, SQLException, ErrorCodeException, IllegalAccessException,
        InvocationTargetException {
        return userInfo.getUserInfoMap(keyPrefix, userIdId, name -> !"mobilephonenr".equals(name) && !"company".equals(name));
    }

    /**
     * Reads the Long property named keyPrefix from the transfer object reflectively and expands
     * that user id.
     */
    private final Map<String, Object> getUserInfoMapFor(final String keyPrefix, final TransferObject transferObject) throws StatusException, SQLException, ErrorCodeException,
        IllegalAccessException, InvocationTargetException {
        final Long userIdId = TransferObject.getProperty(transferObject, keyPrefix, Long.class);
        return getUserInfoMap(keyPrefix, userIdId);
    }

    /**
     * Turns the full user info under key into the chat form: entries chosen by getMapByKeys for
     * key, plus username and userid copied from the entries named key followed by those words,
     * e.g. senderidusername for key senderid.
     */
    private final Map<String, Object> getChatUserInfoMap(final String key, final TransferObject transferObject) throws StatusException, SQLException, ErrorCodeException,
        IllegalAccessException, InvocationTargetException {
        final Map<String, Object> profile = getUserInfoMapFor(key, transferObject);
        Map<String, Object> userMap = MapValues.getMapByKeys(profile, new String[]{key});
        userMap.put("username", profile.get(key + "username"));
        userMap.put("userid", profile.get(key + "userid"));
        return userMap;
    }

    /** Same as {@link #folderToMap(PortalFolder)}. */
    @NotNull
    public Map<String, Object> toFolderMap(@NotNull PortalFolder folder) {
        return folderToMap(folder);
    }

    /**
     * Each permission is looked up through idValidator.createFolderAccessView for the folder id
     * concerned.
     */
    @NotNull
    public Map<String, Object> folderToMap(@NotNull PortalFolder folder) {
        return folderToMap(folder, folderId -> idValidator.createFolderAccessView(folderId));
    }

    /**
     * Maps a folder with permissions from the given factory for the folder, each direct subfolder
     * and each document, then adds the path from getFolderPath. The factory lets sharedAccessToMap
     * substitute the access's own permissions.
     */
    @NotNull
    private final Map<String, Object> folderToMap(final PortalFolder folder, @NotNull final Function<Long, PermissionSet> permissionFactory) {
        Objects.requireNonNull(folder, "Cannot create map with folder info. Folder is null.");

        final FolderRecord folderRecord = FolderRecord.fromFolder(folder);
        folderRecord.setPermissions(permissionFactory.apply(folder.getId()));

        for (FolderRecord subFolder : CollectionUtils.nullToEmptyList(folderRecord.getSubFolders())) {
            subFolder.setPermissions(permissionFactory.apply(subFolder.getId()));
        }
        // Documents are asked by their folder id, so each document shows the permissions of its
        // folder.
        for (DocumentRecord documentRecord : CollectionUtils.nullToEmptyList(folderRecord.getDocuments())) {
            documentRecord.setPermissions(permissionFactory.apply(documentRecord.getFolderId()));
        }
        final Map<String, Object> result = TransferObject.toMap(folderRecord, getMapperConfig());
        result.put("path", this.getFolderPath(folder));
        return result;
    }

    /** Same as {@link #documentToMap(PortalDocument)}. */
    @NotNull
    public Map<String, Object> toDocumentMap(@NotNull PortalDocument document) {
        return documentToMap(document);
    }

    @NotNull
    public Map<String, Object> documentToMap(@NotNull PortalDocument document) {
        return documentToMap(document, folderId -> idValidator.createFolderAccessView(folderId));
    }

    /**
     * Same scheme for a single document: permissions come from its folder id, and no path is
     * added.
     */
    @NotNull
    private final Map<String, Object> documentToMap(final PortalDocument document, @NotNull final Function<Long, PermissionSet> permissionFactory) {
        Objects.requireNonNull(document, "Cannot create map with document info. Document is null.");
        final DocumentRecord documentRecord = DocumentRecord.fromDocument(document);
        documentRecord.setPermissions(permissionFactory.apply(document.getPortalFolderId()));
        return TransferObject.toMap(documentRecord, getMapperConfig());
    }

    /**
     * The current user id is handed to MessageRecord.fromMessage along with the message.
     */
    @NotNull
    public Map<String, Object> messageToMap(@NotNull Message message) {
        Objects.requireNonNull(message, "Cannot create map with message info. Message is null.");
        final MessageRecord transferObject = MessageRecord.fromMessage(message, currentUserIdId());
        return TransferObject.toMap(transferObject, getMapperConfig());
    }

    /**
     * The current user id is handed to ChatInfo.fromChat along with the chat.
     */
    @NotNull
    public Map<String, Object> chatToMap(@NotNull Chat chat) {
        Objects.requireNonNull(chat, "Cannot create map with chat info. chat is null.");
        final ChatInfo chatInfo = ChatInfo.fromChat(chat, currentUserIdId());
        return TransferObject.toMap(chatInfo, getMapperConfig());
    }

    @NotNull
    public Map<String, Object> sharedAccessToMap(@NotNull SharedAccess sharedAccess) {
        return sharedAccessToMap(sharedAccess, share -> ShareRecord.fromAccess(share));
    }

    /**
     * Maps an access through the given transfer object factory, then adds link, internallink,
     * user, group, folder and document entries. Without a secret both link keys are present with
     * null values.
     */
    @NotNull
    private final Map<String, Object> sharedAccessToMap(@NotNull SharedAccess sharedAccess, Function<SharedAccess, TransferObject> createTransferObject) {
        Objects.requireNonNull(sharedAccess, "Cannot create map with shared access info. Shared access is null.");

        final Map<String, Object> result = TransferObject.toMap(createTransferObject.apply(sharedAccess), getMapperConfig());
        if (sharedAccess.getSecret() != null) {
            result.put("internallink", "/rest/portal/v1/SharedAccess/Link" + "/" + sharedAccess.getSecret());
            result.put("link", "/rest/portal/v1/ui/PortalExternal" + "/" + sharedAccess.getSecret());
        } else {
            result.put("internallink", null);
            result.put("link", null);
        }

        // Failures while reading user or group data are logged and the map is returned without
        // those entries, so the conversion itself does not fail on them.
        try {
            if (sharedAccess.getUserId() != null) {
                result.put("user", userInfo.getUserInfo(sharedAccess.getUserId()));
            }
            if (sharedAccess.getGenericUserGroupId() != null) {
                result.put("group",
                    Collections.singletonMap("name", BusinessLogicRegistry.getInstance(GenericUserGroupBo.class).getGroupName(sharedAccess.getGenericUserGroupId(), connection)));
            }
        } catch (SQLException | StatusException | ErrorCodeException e) {
            Logger.error(e, "Cannot get profile data for shared access.");
        }

        // PortalFolder.
        if (sharedAccess.getFolder() != null) {
            // Nested folder and document maps use the access's own PermissionSet for every entry,
            // ignoring the folder ids passed to the factory.
            result.put("folder", folderToMap(sharedAccess.getFolder(), folderId -> new PermissionSet(sharedAccess)));
        }
        // PortalDocument.
        if (sharedAccess.getDocument() != null) {
            result.put("document", documentToMap(sharedAccess.getDocument(), folderId -> new PermissionSet(sharedAccess)));
        }
        return result;
    }

    /**
     * Removes the portal data tied to a user after checking that the user belongs to orgId: chat
     * membership, acceptance states, accesses carrying that user id, note flags, and finally the
     * home folder. Each delete count is logged.
     */
    public void deleteUserData(@NotNull final Long userId, @NotNull final Long orgId) throws StatusException, SQLException {
        Objects.requireNonNull(userId, "Cannot delete portal/share/archive user data. UserIdId is null.");
        Objects.requireNonNull(orgId, "Cannot delete portal/share/archive user data. OrgId is null.");
        idValidator.assertOrgEquals(userId, orgId, () -> "Cannot delete userData for '" + userId + "' as it belongs to a different org than '" + orgId + "'.");

        chatRepository.removeUser(userId, orgId);

        final SharedAccessState whereState = new SharedAccessState();
        whereState.setUserIdId(userId);
        final long deletedAccessState = BusinessLogicRegistry.getInstance(SharedAccessStateDao.class).deleteStates(whereState, connection);
        Logger.info("Deleted " + deletedAccessState + " entries from SharedAccessState table for UserIdId '" + userId + "'");

        final SharedAccess whereAccess = new SharedAccess();
        whereAccess.setUserId(userId);
        final long deletedAccess = BusinessLogicRegistry.getInstance(SharedAccessDao.class).deleteAccess(whereAccess, connection);
        Logger.info("Deleted " + deletedAccess + " entries from SharedAccess table for UserIdId '" + userId + "'");

        final PortalNoteFlags whereFlags = new PortalNoteFlags();
        whereFlags.setUserIdId(userId);
        final long deletedFlags = BusinessLogicRegistry.getInstance(PortalNoteFlagsDao.class).deleteFlags(whereFlags, connection);
        Logger.info("Deleted " + deletedFlags + " entries from PortalNoteFlags table for UserIdId '" + userId + "'");

        this.folderRepository.deleteHomeFolder(userId, orgId);
    }
}
