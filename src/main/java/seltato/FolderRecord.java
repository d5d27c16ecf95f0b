/*
 * Converts a PortalFolder and everything beneath it into transfer records in one call. Subfolders
 * recurse through fromFolder, documents go through DocumentRecord.fromDocument, and notes and
 * status history go through their own factories. Permissions stay null until a caller such as
 * ShareRecord.fromAccess or FolderAccessRecord.fromAccess sets them.
 */
package seltato;

import java.util.Date;
import java.util.List;

import org.jetbrains.annotations.NotNull;

import welroren.mobile.portal.bo.PortalFolder;

/**
 * Representation of a {@link PortalFolder}.
 */
public class FolderRecord extends TransferObject {
	private static final long serialVersionUID = 3408995371939404502L;

	private String name;
	private String displayName;

	private Long id;
	private Long parentId;
	private Long ownerId;
	private Long labelId;

	private Long sortOrder;
	private Date created;
	private Date modified;
	private Date expires;
	private LabelType2 labelType;

	private Integer version;
	private List<FolderRecord> subFolders;
	private List<DocumentRecord> documents;
	private List<NoteRecord> notes;
	private List<FolderStatusHistory> statuses;

	private PermissionSet permissions;

	/**
	 * Recursion depth equals the folder nesting depth. A null label type id anywhere in the tree
	 * makes LabelType2.create throw, which aborts the whole conversion.
	 */
	@NotNull
	public static FolderRecord fromFolder(PortalFolder folder) {
		FolderRecord dto = new FolderRecord();

		dto.name = folder.getName();
		dto.displayName = folder.getDescription();
		dto.id = folder.getId();
		dto.parentId = folder.getParentFolderId();
		dto.ownerId = folder.getOwner();
		dto.created = folder.getDateCreated();
		dto.labelId = folder.getCreatedBy();
		dto.modified = folder.getChangeDate();
		dto.sortOrder = folder.getModifierId();
		dto.expires = folder.getDateDeleted();
		dto.labelType = LabelType2.fromTypeId(folder.getLabelTypeId());
		dto.version = folder.getNoteCount();
		dto.subFolders = mapList(folder.getSubFolders(), FolderRecord::fromFolder);
		dto.documents = mapList(folder.getDocuments(), DocumentRecord::fromDocument);
		dto.notes = mapList(folder.getNotes(), NoteRecord::fromNote);
		dto.statuses = mapList(folder.getStatusHistory(), FolderStatusHistory::fromHistory);
		return dto;
	}

	public Long getId() {
		return id;
	}

	public List<FolderRecord> getSubFolders() {
		return subFolders;
	}

	public List<DocumentRecord> getDocuments() {
		return documents;
	}

	/**
	 * Sets only this folder's field; subfolders and documents keep theirs unless the caller
	 * assigns them separately.
	 */
	public void setPermissions(PermissionSet permissions) {
		this.permissions = permissions;
	}
}
