package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.ListIterator;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import welroren.mobile.portal.bo.PortalFolder;

@Service(module = PortalModule.PORTAL, scope = ScopeMode.REQUEST)
public class PortalFolderManager {
	/**
	 * Passed to setNullFields so a pattern can demand a null parent, meaning a top-level folder. A
	 * null pattern field alone leaves the search unrestricted.
	 */
	private static final String[] PARENT_FOLDER_ID_FIELDS = { "parentFolderId" };

	@Injectable
	private Connection connection;

	@Injectable
	private AbstractServerSession session;

	@Injectable
	private FolderDocumentCounter folderMapper;

	@Injectable
	private PortalDocumentManager documentService;

	private @NotNull Long getSessionUserId() {
		return SoapRequestUtils.orDefault(session.getUserIdNumber(), Long.valueOf(-1L));
	}

	private static PortalFolderDao getFolderDao() {
		return BusinessLogicRegistry.getInstance(PortalFolderDao.class);
	}

	@NotNull
	private PortalFolder loadSingleFolder(PortalFolder pattern) throws DocumentStreamException, SQLException {
		PortalFolderDao dao = BusinessLogicRegistry.getInstance(PortalFolderDao.class);
		List<PortalFolder> list = dao.findByPattern(pattern, this.connection);
		if (list.isEmpty()) {
			throw new DocumentStreamException("Folder with '" + pattern + "' could not be found.");
		} else if (list.size() > 1) {
			throw new DocumentStreamException("Found " + list.size() + "instances of a folder with '" + pattern + "'.");
		} else {
			return list.get(0);
		}
	}

	@NotNull
	PortalFolder findFolderByName(String name, Long parentFolderId) throws DocumentStreamException, SQLException {
		// Searches only non-deleted folders owned by the session user. A null parentFolderId means
		// a top-level folder.
		PortalFolder pattern = new PortalFolder();
		pattern.setOwner(getSessionUserId());
		pattern.setName(name);
		pattern.setDeleted(Boolean.FALSE);
		if (parentFolderId == null) {
			pattern.setNullFields(PARENT_FOLDER_ID_FIELDS);
		} else {
			pattern.setParentFolderId(parentFolderId);
		}
		return this.loadSingleFolder(pattern);
	}

	/**
	 * @param folderId of the folder.
	 * @return folder, if a folder with the given id exists.
	 */
	@NotNull PortalFolder getFolder(Long folderId) {
		Objects.requireNonNull(folderId, "Cannot get folder. FolderId is null.");
		CacheManager cacheManager = CacheManager.getInstance();
		Cache<Long, PortalFolder> cache = cacheManager.getOrCreateRequestCache(this.getClass(), Long.class, PortalFolder.class);
		// Cached per request by folder id, so the repeated ancestor walks in PortalAccessChecker
		// load each folder once. A missing folder surfaces as the unchecked SharedAccessException.
		return cache.getOrCompute(folderId, () -> {
			try {
				return getFolderById(folderId);
			} catch (DocumentStreamException | SQLException e) {
				throw new SharedAccessException(e.getMessage(), e);
			}
		});
	}

	/**
	 * @param folderId of the folder.
	 * @return folder, if a folder with the given id exists.
	 */
	@NotNull PortalFolder getFolderById(@NotNull Long folderId) throws DocumentStreamException, SQLException {
		PortalFolder folder = new PortalFolder();
		folder.setId(folderId);
		folder.setDeleted(Boolean.FALSE);
		return this.loadSingleFolder(folder);
	}

	/**
	 * Returns all folders that match to the Ids in the collection, except deleted folders.
	 *
	 * @param folderIds collection of folder ids.
	 * @param isFolderRedFlag if true, only folders that have a red flag are returned. If false, only documents that have not a red flag are returned.
	 * If null, the search is not restricted on the red-flag of the folder.
	 * @return folders that match to the ids in the collection, except deleted folders.
	 * @throws SQLException
	 *           executing the sql failed.
	 * @throws StatusException
	 *           build the QBE-pattern failed.
	 */
	public List<PortalFolder> getFoldersByIds(Collection<Long> folderIds, Boolean isFolderRedFlag) throws SQLException, StatusException {
		Objects.requireNonNull(folderIds, "Cannot load the portal folder for id collection. Collection is null.");
		// Only a single id without a red-flag filter uses loadFolder, which ignores isFolderRedFlag.
		if (folderIds.isEmpty()) {
			return Collections.emptyList();
		} else if (folderIds.size() == 1 && isFolderRedFlag == null) {
			return this.folderMapper.fillFolderCounts(Collections.singletonList(this.loadFolder(CollectionUtils.first(folderIds))));
		} else {
			PortalFolder pattern = new PortalFolder();
			try {
				pattern.setQbePattern("PortalFolderId", 12, folderIds);
			} catch (BoException e) {
				throw new StatusException("Cannot set QBE pattern for folder ids: " + e.getMessage(), e);
			}
			pattern.setRedFlag(isFolderRedFlag);
			pattern.setDeleted(Boolean.FALSE);
			return this.folderMapper.fillFolderCounts(getFolderDao().findByPattern(pattern, this.connection));
		}
	}

	/**
	 * @param userId
	 *           to be checked.
	 * @return all folders of the given user.
	 */
	@NotNull
	public List<PortalFolder> getUserFolders(Long userId, Boolean isFolderRedFlag) throws SQLException {
		Objects.requireNonNull(userId, "Cannot get portal folder of user. Owner useridid is null.");
		PortalFolder pattern = new PortalFolder();
		pattern.setOwner(userId);
		pattern.setRedFlag(isFolderRedFlag);
		pattern.setDeleted(Boolean.FALSE);
		return getFolderDao().findByPattern(pattern, this.connection);
	}

	/**
	 * @param parentId
	 *           to be checked.
	 * @param isFolderRedFlag if true, only folders that have a red flag are returned. If false, only documents that have not a red flag are returned.
	 * If null, the search is not restricted on the red-flag of the folder.
	 * @return all sub folders of the given folder.
	 */
	@NotNull
	List<PortalFolder> getSubFolders(Long parentId, Boolean isFolderRedFlag) throws SQLException {
		Objects.requireNonNull(parentId, "Cannot get sub folder of user. Parent folder id is null.");
		PortalFolder pattern = new PortalFolder();
		pattern.setParentFolderId(parentId);
		pattern.setRedFlag(isFolderRedFlag);
		pattern.setDeleted(Boolean.FALSE);
		return this.folderMapper.fillFolderCounts(getFolderDao().findByPattern(pattern, this.connection));
	}

	@NotNull
	private List<PortalFolder> loadSubFolders(Long parentId) throws SQLException {
		Objects.requireNonNull(parentId, "Cannot get sub folder of user. Parent folder id is null.");
		// No red-flag restriction and no enrichment, so the tree collection also includes
		// red-flagged sub folders.
		PortalFolder pattern = new PortalFolder();
		pattern.setParentFolderId(parentId);
		pattern.setDeleted(Boolean.FALSE);
		return getFolderDao().findByPattern(pattern, this.connection);
	}

	private PortalFolder loadFolder(Long folderId) throws SQLException, StatusException {
		Objects.requireNonNull(folderId, "Cannot load the portal folder. FolderId is null.");
		PortalFolder folder = new PortalFolder();
		folder.setId(folderId);
		folder.setDeleted(Boolean.FALSE);
		return BusinessLogic.getSingle(getFolderDao().findByPattern(folder, this.connection), "PortalFolder", folderId, false);
	}

	public void deleteFolderTree(@NotNull Long folderId, @NotNull Long orgId) throws StatusException, SQLException {
		Objects.requireNonNull(folderId, "Cannot delete folder and its content. FolderId is null.");
		Objects.requireNonNull(folderId, "Cannot delete folder and its content. OrgId is null.");

		// Iterate through a folder hierarchy and delete bottom-up from inner most to outer most.
		List<PortalFolder> folderList = collectFolderTree(folderId);
		// collectFolderTree adds a folder before any of its descendants, so walking the list
		// backwards deletes children before parents. Example: R has A and B, and A has A1. The
		// list is [A, B, A1], deletion runs A1, B, A, and then R.
		for (ListIterator<PortalFolder> i = folderList.listIterator(folderList.size()); i.hasPrevious();) {
			deleteFolderRecords(i.previous().getId(), orgId);
		}
		// Delete the Folder itself.
		deleteFolderRecords(folderId, orgId);
	}

	/**
	 * Dependent records go first: notes, shared accesses, documents with their own dependencies,
	 * and status records. The folder row is deleted last.
	 */
	private void deleteFolderRecords(@NotNull Long folderId, @NotNull Long orgId) throws StatusException, SQLException {
		// Delete notes of the folder.
		BusinessLogicRegistry.getInstance(PortalNoteDao.class).deleteNotesOfFolder(folderId, this.connection);

		// Delete SharedAccess objects belonging to the folder.
		BusinessLogicRegistry.getInstance(SharedAccessDao.class).deleteByFolder(folderId, orgId, this.connection);

		// Delete documents of the folder.
		this.documentService.deleteFolderDocuments(folderId, orgId);

		// Delete status records of the folder.
		BusinessLogicRegistry.getInstance(FolderStatusDao.class).deleteByFolderId(folderId, this.connection);

		// Delete folder.
		PortalFolder folder = new PortalFolder();
		folder.setId(folderId);
		getFolderDao().delete(folder, this.connection);
	}

	/**
	 * Only non-deleted folders are collected, so folders already flagged deleted, and anything
	 * below them, are not removed here.
	 */
	private List<PortalFolder> collectFolderTree(@NotNull Long folderId) throws SQLException {
		List<PortalFolder> folderList = new ArrayList<>();
		// Start with outer most folder.
		List<PortalFolder> subFolderList = loadSubFolders(folderId);
		folderList.addAll(subFolderList);
		for (PortalFolder subFolder : subFolderList) {
			// Find sub-folders of the current folder.
			folderList.addAll(collectFolderTree(subFolder.getId()));
		}
		return folderList;
	}

	public PortalFolder getRootFolder(@NotNull Long userId, @NotNull Long orgId) throws StatusException {
		Objects.requireNonNull(userId, "Cannot get root folder of user. Owner useridid is null.");
		Objects.requireNonNull(orgId, "Cannot get root folder of user. OrgId is null.");
		// The root is the non-deleted top-level folder named "Home" of this user and org.
		PortalFolder pattern = new PortalFolder();
		pattern.setOwner(userId);
		pattern.setOrgId(orgId);
		pattern.setNullFields(PARENT_FOLDER_ID_FIELDS); // parent folder id must be null
		pattern.setName("Home");
		pattern.setDeleted(Boolean.FALSE);
		List<PortalFolder> list;
		try {
			list = getFolderDao().findByPattern(pattern, this.connection);
		} catch (Exception e) {
			throw new StatusException("Could not retrieve the root folder of user '" + userId + "': " + e.getMessage(), e);
		}
		// If no Home folder is found, one is created and inserted. Several matches throw
		// StatusException.
		if (list.isEmpty()) {
			Date now = new Date();
			PortalFolder root = new PortalFolder();
			root.setOrgId(orgId);
			root.setCreatedBy(userId);
			root.setCreatedDate(now);
			root.setModifiedBy(userId);
			root.setModifiedDate(now);
			root.setOwner(userId);
			root.setName("Home");
			root.setParentFolderId((Long) null);
			root.setDeleted(Boolean.FALSE);
			root.setTypeId(Long.valueOf(4L));
			root.setStatusId(Long.valueOf(2L));
			root.setVersion(Integer.valueOf(1));
			try {
				getFolderDao().insert(root, this.connection);
				return root;
			} catch (Exception e) {
				throw new StatusException("Could not create the root folder 'Home' by user '" + userId + "': " + e.getMessage(), e);
			}
		} else if (list.size() == 1) {
			return list.get(0);
		} else {
			throw new StatusException("Found " + list.size() + " instances of the root folder the user '" + userId + "' in the data base.");
		}
	}

	public void deleteHomeFolder(@NotNull Long userId, @NotNull Long orgId) throws StatusException, SQLException {
		// getRootFolder creates the Home folder if none exists, so this call may insert a Home
		// folder before deleting its tree.
		PortalFolder home = getRootFolder(userId, orgId);
		deleteFolderTree(home.getId(), orgId);
	}
}
