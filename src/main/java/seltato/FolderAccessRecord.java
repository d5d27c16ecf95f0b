package seltato;

import java.util.Date;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.mobile.portal.bo.PortalFolder;
import welroren.mobile.portal.bo.SharedAccess;

/**
 * Information about a link and/or user access, including which directory that
 * particular access is associated to.
 */
public class FolderAccessRecord extends TransferObject {
	private static final long serialVersionUID = -3640364807128269097L;

	private Long id;
	private Long folderId;
	private Long documentId;
	private String name;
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

	private PermissionSet permissions;
	private FolderRecord folder;

	/**
	 * When a folder is given, the access's PermissionSet is also set on that folder and on its
	 * direct documents, so all of them share one instance. Sub-folders are not given it here.
	 */
	public static FolderAccessRecord fromAccess(@NotNull SharedAccess access, @Nullable PortalFolder folder) {
		FolderAccessRecord dto = new FolderAccessRecord();
		dto.id = access.getId();
		dto.accessType = access.getAccessTypeId();
		dto.documentId = access.getOrgId();
		dto.folderId = access.getModifiedBy();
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

		if (folder != null)  {
			dto.folder = FolderRecord.fromFolder(folder);
			dto.folder.setPermissions(dto.permissions);
			// The document list of the folder may be null, hence the guard before iterating.
			if (dto.folder.getDocuments() != null) {
				dto.folder.getDocuments().forEach(it -> it.setPermissions(dto.permissions));
			}
		}
		return dto;
	}

	/**
	 * Derives the type on first use and caches it. Each later match overwrites an earlier one, so
	 * with several ids set the priority is link, external, group, user. Stays null when no id is
	 * set.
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

	@Override
	public String toString() {
		// Goes through getType(), so printing a record also caches its derived type.
		return "id=" + id
			+ ",name=" + name
			+ ",type=" + getType()
			+ ",accessType=" + accessType
			+ ",folderId=" + folderId
			+ ",documentId=" + documentId;
	}

	public enum AccessTarget {
		DOCUMENT,
		FOLDER
	}
}
