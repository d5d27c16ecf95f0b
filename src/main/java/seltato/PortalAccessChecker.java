package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;

import welroren.mobile.portal.bo.Chat;
import welroren.mobile.portal.bo.Message;
import welroren.mobile.portal.bo.PortalDocument;
import welroren.mobile.portal.bo.PortalFolder;
import welroren.mobile.portal.bo.SharedAccess;
import welroren.mobile.portal.bo.SharedAccessState;

/**
 * Request-scoped bean. Access results go into a cache obtained for the session object, so a later
 * check on the same session with the same key returns the stored AccessInfo instead of recomputing
 * it.
 */
@Service(module = PortalModule.PORTAL, scope = ScopeMode.REQUEST)
public class PortalAccessChecker {
	@Injectable
	private Connection connection;

	@Injectable
	private AbstractServerSession session;

	@Injectable
	private PortalFolderManager folderService;

	@Injectable
	private PortalDocumentManager documentService;

	@Injectable
	private ChatManager messageService;

	@Injectable
	private SharedAccessService sharedAccessService;

	private @NotNull Long getSessionUserId() {
		// A session without a user id yields -1, so the result is never null. Cache keys and owner
		// or member comparisons then use -1 instead of failing on null.
		return SoapRequestUtils.orDefault(session.getUserIdNumber(), Long.valueOf(-1L));
	}

	private @NotNull Long getSessionOrgId() {
		return session.getOrgId();
	}

	private boolean isSessionPrivileged() {
		// A session of type 25 is handled as external. getFolderAccess casts it to
		// PortalExternalSession, which throws ClassCastException for any other session class.
		return session.getType() == 25;
	}

	/**
	 * Returns the orgId of the given user.
	 *
	 * @param userId given user.
	 * @return orgId of the given user.
	 */
	@NotNull Long getOrgIdOfUser(@NotNull Long userId) {
		// Cached per session, by user id. A user without an orgId fails with NullPointerException
		// inside the computation, and an ErrorCodeException from the user lookup is wrapped in
		// SharedAccessException.
		return CacheManager.getInstance().sessionCacheFor(PortalAccessChecker.class, this.session, Long.class, Long.class)
				.getOrCompute(userId, () -> {
					try {
						return Objects.requireNonNull(SecPkiSessionRegistry.getInstance().getUserService()
								.getUser(userId).getOrgId(), () -> "The orgId of user with uerIdId '" + userId + "' is null.");
					} catch (ErrorCodeException e) {
						throw new SharedAccessException("Cannot get the orgId of user with uerIdId '" + userId + "'.", e);
					}
				});
	}

	private void checkSessionOrg(@NotNull Long orgId) {
		// Any difference between the session org and the entity org throws AuthRuntimeException.
		if (!SoapRequestUtils.equalsNullSafe(getSessionOrgId(), orgId)) {
			throw new AuthRuntimeException("The session org is different than the access entity org '" + orgId + "'");
		}
	}

	/**
	 * Returns the authorization cache or creates a new one if it not exists for the session.
	 *
	 * @return authorization cache.
	 */
	private Cache<LongPair, AccessInfo> getAccessCache() {
		// Keys are LongPair(accessor, folderId). The accessor is the session user id for normal
		// sessions and the link secret id for external sessions, and both kinds go into this one
		// cache.
		return CacheManager.getInstance().getOrCreateObjectCache(this.session, LongPair.class, AccessInfo.class);
	}

	/**
	 * Computes the folder access information for the session user or, if the session is an
	 * external session, for the shared access of the external session.
	 * An external session gets the access of its shared access on the shared folder and its sub folders.
	 * The access info for parents of the requested folder is computed as well to avoid too many
	 * computations.
	 *
	 * @param folderId requested folder id.
	 * @return access info of the folder.
	 */
	@NotNull
	AccessInfo getFolderAccess(@NotNull Long folderId) {
		// External session. Only the shared folder itself computes real access, and that
		// computation also caches its direct sub folders with the same shared access. Any other
		// folder not yet cached gets noAccess, which is cached. So a sub folder asked for before
		// the shared folder keeps noAccess until the shared folder's computation overwrites that
		// entry.
		if (isSessionPrivileged()) {
			// External session.
			PortalExternalSession externalSession = (PortalExternalSession) this.session;
			LongPair key = LongPair.of(externalSession.getLinkSecretId(), folderId);
			if (Objects.equals(folderId, externalSession.getSharedAccess().getFolderId())) {  // Given folder is the shared folder?
				return getAccessCache().getOrCompute(key,
						() -> computeShareRootAccessForParents(externalSession, folderId, key));
			} else {  // Any other folder not yet in the cache.
				return this.getAccessCache().getOrCompute(key, () -> AccessInfo.noAccess(key));
			}
		}

		// Not an external session.
		Long sessionUserId = getSessionUserId();
		LongPair key = LongPair.of(sessionUserId, folderId);
		// computeFolderAccess also caches every folder it visits on the way up, so later checks on
		// those ancestors hit the cache. Its checked exceptions are wrapped in ShareException.
		return this.getAccessCache().getOrCompute(key, () -> {
			try {
				return computeFolderAccess(folderId, sessionUserId);
			} catch (ErrorCodeException | SQLException | StatusException | SharedAccessException e) {
				throw new ShareException(e.getMessage(), e);
			}
		});
	}

	/**
	 * Only direct children are pre-filled, because getSubFolders matches on parentFolderId.
	 * Boolean.FALSE leaves out red-flagged children, so those and all deeper folders fall back to
	 * noAccess.
	 */
	private AccessInfo computeShareRootAccessForParents(@NotNull PortalExternalSession externalSession,
			Long folderId, LongPair key) {
		try {
			//  Populate cache with the sub folders of the shared folder.
			for (PortalFolder folder : folderService.getSubFolders(folderId, Boolean.FALSE)) {
				LongPair folderKey = LongPair.of(externalSession.getLinkSecretId(), folder.getId());
				this.getAccessCache().put(folderKey, AccessInfo.ofSharedAccess(folderKey, externalSession.getSharedAccess()));
			}

			// The caller's getOrCompute stores this value under key.
			return AccessInfo.ofSharedAccess(key, externalSession.getSharedAccess());
		} catch (SQLException | SharedAccessException e) {
			throw new ShareException(e.getMessage(), e);
		}
	}

	/**
	 * Fills the cache for the requested folder and for the ancestors it walks, then reads the
	 * requested folder back from the cache. Both branches put the entry for key before the final
	 * get.
	 */
	@NotNull
	private AccessInfo computeFolderAccess(@NotNull Long folderId, @NotNull Long accessorId) throws SQLException, StatusException, SharedAccessException, ErrorCodeException {
		Cache<LongPair,AccessInfo> cache = this.getAccessCache();
		LongPair key = LongPair.of(accessorId, folderId);

		// Folder access.
		PortalFolder folder = this.folderService.getFolder(folderId);
		if (folder.getOwner().equals(accessorId)) {
			// Session owns the folder, full access.
			cache.put(key, AccessInfo.fullAccess(key));
			// The update step reads folder.getParentFolderId() after the body has replaced folder
			// with the ancestor, so each pass moves one level up. The walk ends at a folder
			// without a parent.
			for (Long ancestorId = folder.getParentFolderId(); ancestorId != null; ancestorId = folder.getParentFolderId()) {
				// Check if parent folder is owned by the same user.
				folder = this.folderService.getFolder(ancestorId);
				if (!folder.getOwner().equals(accessorId)) {
					// Ownership must be unbroken up to the top. The first foreign ancestor aborts
					// the check even though full-access entries were already put for the folders
					// below it.
					throw new DocumentStreamException("The accessor is owner of the folder '" + folderId + "' but not of all parent folders.");
				}

				LongPair ancestorKey = LongPair.of(accessorId, ancestorId);
				cache.put(ancestorKey, AccessInfo.fullAccess(ancestorKey));  // full access for owned folder.

				// A folder listed as its own parent would otherwise loop forever.
				if (Objects.equals(folder.getParentFolderId(), ancestorId)) {
					break;
				}
			}
		} else {
			// Check whether the folder or one of its parents is shared to the accessor.
			SharedAccess sharedAccess = null;
			List<PortalFolder> ancestors = new ArrayList<>();
			// The walk starts at the requested folder itself, so ancestors.get(0) is that folder.
			// It stops at the first folder with a shared access for the accessor, or at the top.
			for (Long ancestorId = folder.getId(); sharedAccess == null && ancestorId != null; ancestorId = folder.getParentFolderId()) {
				folder = this.folderService.getFolder(ancestorId);
				ancestors.add(folder);
				// The shared access is looked up per visited folder, for this accessor, within the
				// session org.
				sharedAccess = this.sharedAccessService.getAccessibleSharedAccess(ancestorId, accessorId, getSessionOrgId());
				if (Objects.equals(folder.getParentFolderId(), ancestorId)) {
					break;
				}
			}
			if (sharedAccess != null) {
				// Every visited folder, from the requested one up to the folder that carries the
				// share, gets that share's access. Folders above the share are not visited and
				// stay uncached.
				for (PortalFolder ancestor : ancestors) {
					LongPair ancestorKey = LongPair.of(accessorId, ancestor.getId());
					cache.put(ancestorKey, AccessInfo.ofSharedAccess(ancestorKey, sharedAccess));
				}
			} else {
				// None of the parent folders is shared to the accessor of the session.
				for (PortalFolder ancestor : ancestors) {
					LongPair ancestorKey = LongPair.of(accessorId, ancestor.getId());
					cache.put(ancestorKey, AccessInfo.noAccess(ancestorKey));
				}
			}
		}
		return cache.get(key);
	}

	/**
	 * Wraps the raw access info. The org check and the per-right checks of checkFolderAccess are
	 * not applied here.
	 */
	PermissionSet createFolderAccessView(@NotNull Long folderId) {
		return new PermissionSet(this.getFolderAccess(folderId));
	}

	/**
	 * Returns a folder that exists iff the session can access the folder with the given access right.
	 * 
	 * @param folderId of requested folder.
	 * @param right to be checked on the folder.
	 * @return the folder that is checked.
	 * @throws ShareException session cannot access the folder.
	 */
	private @NotNull PortalFolder checkFolderAccess(@NotNull Long folderId, AccessRight right) {
		Objects.requireNonNull(folderId, () -> "Cannot check folder " + folderId + " access. Folder ID is null.");
		Objects.requireNonNull(right, () -> "Cannot check folder " + folderId + " access. AccessRight is null.");

		// Get the folder.
		PortalFolder folder = folderService.getFolder(folderId);

		// Check session org.
		checkSessionOrg(folder.getOrgId());

		// Check the access of the authenticated user to the folder.
		AccessInfo access = this.getFolderAccess(folderId);
		Logger.logVerbose(right + " access right requested for folder '" + folderId + "' for accessor '" + getSessionUserId() + "': " + access);
		// Full access skips the per-right checks below.
		if (access.isFullAccess()) {
			// Full access, e.g. owner.
			return folder;
		}

		// Each right maps to exactly one AccessInfo flag, and a missing flag throws
		// ShareException. The default branch is reached only by rights not listed here.
		switch (right) {
		case READ -> requireAccessRight(right, access.canRead());
		case DOWNLOAD -> requireAccessRight(right, access.canDownload());
		case SHARE -> requireAccessRight(right, access.canShare());
		case UPLOAD -> requireAccessRight(right, access.canUpload());
		case WRITE -> requireAccessRight(right, access.canWrite());
		case DELETE -> requireAccessRight(right, access.canDelete());
		default -> throw new ShareException("Unknown access right " + right);
		}
		return folder;
	}

	/**
	 * Returns the requested message the session user ca read.
	 *
	 * @param messageId message id of the requested message.
	 * @param right access right of the message.
	 * @return requested message the session user ca read.
	 */
	private @NotNull Message checkMessageAccess(@NotNull Long messageId, @NotNull AccessRight right) {
		Objects.requireNonNull(messageId, () -> "Cannot check message " + messageId + " access. Message ID is null.");
		Objects.requireNonNull(right, () -> "Cannot check message " + messageId + " access. AccessRight is null.");

		Message message;
		try {
			// Load failures are reported as StorageException.
			message = this.messageService.loadMessage(messageId, false);
		} catch (StatusException | SQLException e) {
			throw new StorageException("The session user has not the access right to access the message '" + messageId + "'.", e);
		}

		// Check whether chatmessage and this is the chat member.
		if (message.getChatId() != null) {
			this.checkChatAccess(message.getChatId(), right);
		} else  if (message.getPortalFolderId() != null) {
			this.checkFolderAccess(message.getPortalFolderId(), right);  // Simple check if user can see the shared message.
		}
		// Message membership is required in every case, also after a passed chat or folder check,
		// and also for messages with neither a chat nor a folder.
		if (this.messageService.isMessageMember(messageId, getSessionUserId())) {
			return message;
		}
		throw new StorageException("The session user is neither sender nor receiver  of the message '" + messageId + "'.");
	}

	/**
	 * Returns the requested chat if the session user is member of the chat.
	 *
	 * @param chatId chat id of the requested chat.
	 * @param right access right of the chat.
	 * @return requested chat the session user can read.
	 */
	private @NotNull Chat checkChatAccess(@NotNull Long chatId, @NotNull AccessRight right) {
		Objects.requireNonNull(chatId, () -> "Cannot check chat " + chatId + " access. Chat ID is null.");
		Objects.requireNonNull(right, () -> "Cannot check chat " + chatId + " access. AccessRight is null.");

		Chat chat;
		try {
			chat = this.messageService.findChat(chatId);
		} catch (StatusException | SQLException e) {
			throw new StorageException("The session user has not the access right to access the chat '" + chatId + "'.", e);
		}

		// Check whether the session user is a chat member.
		if (this.messageService.isChatMember(chatId, getSessionUserId())) {
			return chat;
		}
		throw new StorageException("The session user is not member of the the chat '" + chatId + "'.");
	}

	/**
	 * Returns a document if the session user can access the document within its access right to the
	 * folder or, if the folder is missing, the message the document belongs to.
	 *
	 * @param documentId to be checked
	 * @param right access right to be checked.
	 * @throws ConfigurationException the document could not be loaded or belongs neither to a folder nor a message.
	 * @return portal document the session user can access.
	 */
	private @NotNull PortalDocument checkDocumentAccess(@NotNull Long documentId, @NotNull AccessRight right) {
		Objects.requireNonNull(documentId, () -> "Cannot check document " + documentId + " access. Document ID is null.");
		Objects.requireNonNull(right, () -> "Cannot check document " + documentId + " access. AccessRight is null.");

		// Get document.
		PortalDocument document;
		try {
			// Load failures are reported as ConfigurationException.
			document = this.documentService.getDocument(documentId);
		} catch (StatusException | SQLException e) {
			throw new ConfigurationException("The session user has not the access right to access the document.", e);
		}

		// Check access: For folder, simple check; for message, the message access is checked.
		if (document.getPortalFolderId() != null) {
			// User's folder or shared folder.
			this.checkFolderAccess(document.getPortalFolderId(), right);  // Simple check if user can see the shared folder.
		}
		else if (document.getMessageId() != null) {
			this.checkMessageAccess(document.getMessageId(), right);  // Check if user can access the shared message.
		} else {
			throw new ConfigurationException("The session user does not have the access right to read the document because it neither belongs to a user folder nor a message the user can read.");
		}

		return document;
	}

	/**
	 * Requires that the session user has the access right on a particular resource, otherwise, throws an exception.
	 *
	 * @param right which has been tested.
	 * @param accessRight evaluated.
	 * @throws ShareException if the session user does not have the given access right.
	 */
	private void requireAccessRight(AccessRight right, boolean accessRight) {
		if (!accessRight) {
			throw new ShareException("The session user has not the requested access right " + right);
		}
	}

	/**
	 * Checks if the READ access right for the given folder.
	 * 
	 * @param folderId to be checked.
	 * @return folder if the session user can read the folder.
	 */
	@NotNull PortalFolder getReadableFolder(@NotNull Long folderId) {
		return checkFolderAccess(folderId, AccessRight.READ);
	}

	/**
	 * Checks if the UPLOAD access right for the given folder.
	 * 
	 * @param folderId to be checked.
	 * @return folder if the session user can upload to the folder.
	 */
	@NotNull PortalFolder getUploadableFolder(@NotNull Long folderId) {
		return checkFolderAccess(folderId, AccessRight.UPLOAD);
	}

	/**
	 * Checks if the WRITE access right for the given folder.
	 * 
	 * @param folderId to be checked.
	 * @return folder if the session user can write the folder.
	 */
	@NotNull PortalFolder getWritableFolder(@NotNull Long folderId) {
		return checkFolderAccess(folderId, AccessRight.WRITE);
	}

	/**
	 * Checks if the DELETE access right for the given folder.
	 * 
	 * @param folderId to be checked.
	 * @return folder if the session user can delete the folder.
	 */
	@NotNull PortalFolder getDeletableFolder(@NotNull Long folderId) {
		return checkFolderAccess(folderId, AccessRight.DELETE);
	}

	/**
	 * Checks if the SHARE access right for the given folder.
	 * 
	 * @param folderId to be checked.
	 * @return folder if the session user can share the folder.
	 */
	@NotNull PortalFolder getShareableFolder(@NotNull Long folderId) {
		return checkFolderAccess(folderId, AccessRight.SHARE);
	}

	/**
	 * Checks if the READ access right for the given document.
	 * 
	 * @param documentId to be checked.
	 * @return document if the session user can read the document.
	 */
	@NotNull PortalDocument getReadableDocument(@NotNull Long documentId) {
		return checkDocumentAccess(documentId, AccessRight.READ);
	}

	/**
	 * Checks if the WRITE access right for the given document.
	 * 
	 * @param documentId to be checked.
	 * @return document if the session user can write the document.
	 */
	PortalDocument getWritableDocument(@NotNull Long documentId) {
		return checkDocumentAccess(documentId, AccessRight.WRITE);
	}

	/**
	 * Checks if the DELETE access right for the given document.
	 * 
	 * @param documentId to be checked.
	 * @return document if the session user can delete the document.
	 */
	PortalDocument getDeletableDocument(@NotNull Long documentId) {
		return checkDocumentAccess(documentId, AccessRight.DELETE);
	}

	/**
	 * Checks if the SHARE access right for the given document.
	 * 
	 * @param documentId to be checked.
	 * @return document if the session user can share the document.
	 */
	@NotNull PortalDocument getShareableDocument(@NotNull Long documentId) {
		return checkDocumentAccess(documentId, AccessRight.SHARE);
	}

	/**
	 * Returns the message with the given message id, but only if the session user can read this message.
	 *
	 * @param messageId of the given message.
	 * @return message with the given message id.
	 */
	@NotNull Message getReadableMessage(@NotNull Long messageId) {
		return checkMessageAccess(messageId, AccessRight.READ);
	}

	/**
	 * Returns the chat with the given chat id, but only if the user is member of the chat.
	 *
	 * @param chatId of the given chat.
	 * @return chat with the given chat id.
	 */
	@NotNull Chat getReadableChat(@NotNull Long chatId) {
		return checkChatAccess(chatId, AccessRight.READ);
	}

	/**
	 * Returns the SharedAccess object for the given a generated secret.
	 * 
	 * @param secret
	 *			  of the requested SharedAccess object.
	 * @return SharedAccess of the given secret.
	 * @throws AuthRuntimeException the shared access belongs to another org than the session.
	 */
	SharedAccess getSharedAccessBySecret(@NotNull String secret) throws SQLException, StatusException, ErrorCodeException {
		// The lookup is already scoped to the session org, and the org of the result is checked
		// once more.
		Objects.requireNonNull(secret, "Cannot check shared access existence. SharedAccess secret is null.");

		// Get sharedAccess
		SharedAccess sharedAccess = this.sharedAccessService.getSharedAccessBySecret(secret, getSessionOrgId());
		checkSessionOrg(sharedAccess.getOrgId());
		return sharedAccess;
	}

	/**
	 * Returns the {@link SharedAccess} with the given id only if the session has access (is member)
	 * on the person or group.
	 *
	 * @param sharedAccessId id of the SharedAccess.
	 * @return SharedAccess accessible by the session user.
	 * @throws AuthRuntimeException the session user has not access to the shared access.
	 */
	SharedAccess getAccessibleSharedAccess (@NotNull Long sharedAccessId) {
		Objects.requireNonNull(sharedAccessId, "Cannot check shared access existence. SharedAccess ID is null.");

		SharedAccess sharedAccess = this.sharedAccessService.getSharedAccess(sharedAccessId);

		// Checks run in this order: org, creator (modifiedBy), direct user target, group
		// membership. The first match returns.
		checkSessionOrg(sharedAccess.getOrgId());

		// Check if the session can access the sharedAccess object.
		Long sessionUserId = getSessionUserId();
		if (SoapRequestUtils.equalsNullSafe(sharedAccess.getModifiedBy(), sessionUserId)) {
			return sharedAccess;
		}
		// When a user target is set, it decides alone and the group target is never consulted.
		if (sharedAccess.getUserId() != null) {
			if (SoapRequestUtils.equalsNullSafe(sharedAccess.getUserId(), sessionUserId)) {
				// Accessible if someone shares directly to current user.
				return sharedAccess;
			}
			throw new AuthRuntimeException("User is not allowed to access shared access object with ID '" + sharedAccessId + "'.");
		}

		if (sharedAccess.getGenericUserGroupId() != null) {
			// Accessible if someone shares to group that has current user as a member.
			try {
				// Group membership is resolved through the directory services of the session org.
				// A StatusException there counts as no access.
				var directoryServices = UserGroupResolver.fromCache(this.session, getSessionOrgId());
				// True if user is member of the group.
				if (directoryServices.selectAll().isMemberOfGroup(sessionUserId, sharedAccess.getGenericUserGroupId(), this.connection)) {
					return sharedAccess;
				}
			} catch (StatusException e) {
				throw new AuthRuntimeException("User is not allowed to access shared access object with ID '" + sharedAccessId + "'.", e);
			}
		}

		throw new AuthRuntimeException("User is not allowed to access shared access object with ID '" + sharedAccessId + "'.");
	}

	/**
	 * Returns the shared-access object with the given shared access id only if the session user has access to the share.
	 *
	 * @param sharedAccessId id of the shared access.
	 * @throws AuthRuntimeException the session user has not access to the shared access.
	 * @throws DocumentStreamException the session user has not sufficient rights on the shared access.
	 */
	SharedAccess getSharedAccessWithRights(@NotNull Long sharedAccessId) throws SQLException, StatusException, ErrorCodeException {

		// Throws AuthRuntimeException first if the session cannot reach the shared access at all.
		SharedAccess sharedAccess = getAccessibleSharedAccess(sharedAccessId);

		Long sessionUserId = getSessionUserId();

		// If access to shared access by the creator (<=> modifiedBy).
		if (SoapRequestUtils.equalsNullSafe(sharedAccess.getModifiedBy(), sessionUserId)) {
			return sharedAccess;
		}

		SharedAccessStateDao sas = BusinessLogicRegistry.getInstance(SharedAccessStateDao.class);

		// Anyone other than the creator needs a state record whose accepted flag is set and not
		// false. A missing record or a null flag is rejected.
		SharedAccessState state = sas.findState(sharedAccess.getId(), sessionUserId, this.connection);
		if (state != null && !SoapRequestUtils.isNullOrFalse(state.getAccepted())) {
			return sharedAccess;
		}

		throw new DocumentStreamException("Accessor '" + sessionUserId + "' has not sufficient rights on shared access object with ID '" + sharedAccessId + "'.");
	}

	/**
	 * Checks whether the given user has the given org id.
	 *
	 * @param userId to be checked userId
	 * @param expectedOrgId org id the user is expected to have.
	 * @param message error message in case of an assertion error.
	 * @throws AuthRuntimeException if user has not the given orgId.
	 */
	void assertOrgEquals(@NotNull Long userId, @NotNull Long expectedOrgId, @NotNull Supplier<String> message) {
		// Uses the per-session orgId cache. The message supplier is only evaluated on a mismatch.
		Long orgId = getOrgIdOfUser(userId);
		if (!Objects.equals(orgId, expectedOrgId)) {
			throw new AuthRuntimeException(message.get());
		}
	}
}
