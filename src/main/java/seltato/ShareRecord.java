/*
 * Turns a SharedAccess into a share record with its id, access type, user, group, link or external
 * identity, permissions, and the shared folder or document converted with those permissions.
 * getType derives the share kind from whichever identity field is set, and targetOf checks that
 * exactly one of documentId and folderId is present. The setters let callers assemble a record by
 * hand before passing it to targetOf.
 */
package seltato;

import java.util.Date;

import org.jetbrains.annotations.NotNull;

import welroren.mobile.portal.bo.SharedAccess;

/**
 * Information about a link and/or user access, including which directory that
 * particular access is associated to.
 */
public class ShareRecord extends TransferObject {
	private static final long serialVersionUID = -3640364807128269097L;

	private Long id;
	private Long folderId;
	private Long documentId;
	private String name;
	/**
	 * Null until setType supplies it or getType derives and caches it.
	 */
	private String type;
	private Integer accessType;

	/**
	 * If {@code type} is {@code "user"}, then this value will be set.
	 */
	private Long userId;

	/**
	 * If {@code type} is {@code "group"}, then this value will be set.
	 */
	private Long groupId;

	/**
	 * If {@code type} is {@code "link"}, then this value will be set.
	 */
	private String linkId;

	/**
	 * If {@code type} is {@code "external"}, then this value will be set.
	 */
	private String externalId;

	private String ownerName;
	private Long expires;
	private Date created;
	private Long accessEnd;
	private Date accessStart;

	/**
	 * After fromAccess, the attached folder and document records hold this same instance.
	 */
	private PermissionSet permissions;
	private FolderRecord folder;
	private DocumentRecord document;

	/**
	 * Exactly one id must be non-null. documentId 7 with folderId null gives DOCUMENT, and
	 * folderId 3 alone gives FOLDER; both null or both set throw IllegalArgumentException.
	 */
	public static ShareTarget targetOf(ShareRecord share) {
		if (share.documentId == null && share.folderId == null) {
			throw new IllegalArgumentException("Both documentId and folderId are null. One must be set.");
		}
		if (share.documentId != null && share.folderId != null) {
			throw new IllegalArgumentException("Both documentId and folderId are set. Only one should be set.");
		}
		return share.documentId != null ? ShareTarget.DOCUMENT : ShareTarget.FOLDER;
	}

	public static ShareRecord fromAccess(@NotNull SharedAccess access) {
		ShareRecord dto = new ShareRecord();
		dto.id = access.getId();
		dto.accessType = access.getAccessTypeId();
		dto.documentId = access.getDocumentId();
		dto.folderId = access.getFolderId();
		dto.ownerName = access.getPasswordHash();
		dto.created = access.getDateCreated();
		dto.expires = access.getCreatedBy();
		dto.accessStart = access.getModifiedDate();
		dto.accessEnd = access.getModifiedBy();

		dto.userId = access.getUserId();
		dto.groupId = access.getGenericUserGroupId();
		dto.linkId = access.getSecret();
		dto.externalId = access.getLink();

		dto.permissions = new PermissionSet(
			access.getCanRead(),
			access.getCanWrite(),
			access.getCanDelete(),
			access.getCanUpload(),
			access.getCanDownload(),
			access.getCanInvite());

		// FolderRecord.fromFolder converts the whole subtree, but only the top folder receives the
		// share's permissions.
		if (access.getPortalFolder() != null)  {
			FolderRecord folder = FolderRecord.fromFolder(access.getPortalFolder());
			folder.setPermissions(dto.permissions);
			dto.setFolder(folder);
		}

		// Checked independently of the folder, so a record can carry both. targetOf looks only at
		// the id fields, not at these objects.
		if (access.getPortalDocument() != null) {
			DocumentRecord document = DocumentRecord.fromDocument(access.getPortalDocument());
			document.setPermissions(dto.permissions);
			dto.setDocument(document);
		}
		return dto;
	}

	public Long getFolderId() {
		return folderId;
	}

	public Long getDocumentId() {
		return documentId;
	}

	/**
	 * Checks run in the order user, group, external, link, and each match overwrites the last, so
	 * with userId 5 and linkId set the result is link. A derived value is cached in type, so later
	 * setUserId or similar calls do not change it. When no identity is set, the method returns
	 * null and caches nothing.
	 */
	public String getType() {
		if (type != null) {
			return type;
		}
		if (userId != null) {
			type = "user";
		}
		if (groupId != null) {
			type = "group";
		}
		if (externalId != null) {
			type = "external";
		}
		if (linkId != null) {
			type = "link";
		}
		return type;
	}

	/**
	 * Returns the shared instance, so after fromAccess, changing it through its setters also
	 * changes the attached folder's and document's permissions.
	 */
	public PermissionSet getPermissions() {
		return permissions;
	}

	public void setPermissions(PermissionSet permissions) {
		this.permissions = permissions;
	}

	public void setFolder(FolderRecord folder) {
		this.folder = folder;
	}

	public void setDocument(DocumentRecord document) {
		this.document = document;
	}

	/**
	 * Calling getType here may cache the derived type as a side effect of building this string.
	 */
	@Override
	public String toString() {
		return "id=" + id
			+ ",name=" + name
			+ ",type=" + getType()
			+ ",accessType=" + accessType
			+ ",folderId=" + folderId
			+ ",documentId=" + documentId;
	}

	public enum ShareTarget {
		DOCUMENT,
		FOLDER
	}

	public void setId(Long id) {
		this.id = id;
	}

	public void setFolderId(Long folderId) {
		this.folderId = folderId;
	}

	public void setDocumentId(Long documentId) {
		this.documentId = documentId;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * getType returns a non-null value set here as is and skips the derivation from identity
	 * fields.
	 */
	public void setType(String type) {
		this.type = type;
	}

	public void setAccessType(Integer accessType) {
		this.accessType = accessType;
	}

	public void setUserId(Long userId) {
		this.userId = userId;
	}

	public void setGroupId(Long groupId) {
		this.groupId = groupId;
	}

	public void setLinkId(String linkId) {
		this.linkId = linkId;
	}

	public void setExternalId(String externalId) {
		this.externalId = externalId;
	}

	public void setOwnerName(String ownerName) {
		this.ownerName = ownerName;
	}

	public void setExpires(Long expires) {
		this.expires = expires;
	}

	public void setCreated(Date created) {
		this.created = created;
	}

	public void setAccessEnd(Long accessEnd) {
		this.accessEnd = accessEnd;
	}

	public void setAccessStart(Date accessStart) {
		this.accessStart = accessStart;
	}
}
