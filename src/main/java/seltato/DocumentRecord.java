/*
 * Converts a PortalDocument into a serializable transfer record, copying its scalar fields,
 * turning the label type id into a LabelType2, mapping notes and status history through their own
 * factories, and dropping empty content. The factory fills neither permissions nor content type;
 * callers such as ShareRecord.fromAccess set permissions afterwards through the setter.
 */
package seltato;

import java.util.Date;
import java.util.List;

import org.jetbrains.annotations.NotNull;

import welroren.mobile.portal.bo.PortalDocument;

/**
 * Representation of a {@link PortalDocument}.
 */
public class DocumentRecord extends TransferObject {
	private static final long serialVersionUID = 6583908596363760734L;

	private Long id;
	private Long ownerId;
	private Long folderId;
	private String name;
	private String description;
	private java.util.Date created;
	private Long modifiedBy;
	private java.util.Date modified;
	private Long accessTime;
	private java.util.Date expires;
	private Long size;

	private LabelType2 labelType;
	private String displayName;
	private String sortName;

	private Integer version;
	private String contentType;
	private Long revision;

	private PermissionSet permissions;
	private List<NoteRecord> notes;
	private List<DocStatusHistoryInfo> messages;

	/**
	 * Holds null, never an empty array, when the source document had no bytes or a zero-length
	 * array, because fromDocument routes the content through nullIfEmpty.
	 */
	private byte[] content;

	/** The key under which the content is held in the document store; set by the store, not sent. */
	private transient String storageKey;

	/**
	 * Throws NullPointerException from LabelType2.create when the document has no label type id.
	 * Notes and status history are converted through mapList with the NoteRecord and
	 * DocStatusHistoryInfo factories.
	 */
	@NotNull
	public static DocumentRecord fromDocument(@NotNull PortalDocument doc) {
		DocumentRecord dto = new DocumentRecord();
		dto.name = doc.getName();
		dto.displayName = PathUtils.getExtension(doc.getName());
		dto.sortName = MimeTypes.mimeTypeOf(doc.getName());
		dto.description = doc.getDescription();
		dto.id = doc.getId();
		dto.folderId = doc.getPortalFolderId();
		dto.ownerId = doc.getBasePortalDocId();
		dto.created = doc.getDateCreated();
		dto.modifiedBy = doc.getCreatedBy();
		dto.modified = doc.getModifiedDate();
		dto.accessTime = doc.getModifiedBy();
		dto.expires = doc.getDateDeleted();
		dto.size = doc.getContentLength();
		dto.labelType = LabelType2.fromTypeId(doc.getLabelTypeId());
		dto.revision = doc.getDocStorageTypeId();
		dto.version = doc.getNoteCount();
		dto.notes = mapList(doc.getNotes(), NoteRecord::fromNote);
		dto.messages = mapList(doc.getStatusHistory(), DocStatusHistoryInfo::fromDocStatusHistory);
		dto.content = nullIfEmpty(doc.getContent());
		return dto;
	}

	/**
	 * Normalizes missing content: null and new byte[0] both give null, while a non-empty array is
	 * returned as the same reference, not a copy.
	 */
	static byte[] nullIfEmpty(byte[] array) {
		return (array == null || array.length == 0) ? null : array;
	}

	public String getStorageKey() {
		return storageKey;
	}

	public void setStorageKey(String storageKey) {
		this.storageKey = storageKey;
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getName11() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setCreated(Date created) {
		this.created = created;
	}

	public Long getFolderId() {
		return folderId;
	}

	public Long getSize() {
		return size;
	}

	public void setSize(Long size) {
		this.size = size;
	}

	public String getContentType() {
		return contentType;
	}

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	/**
	 * Stores the given instance itself. ShareRecord.fromAccess passes one PermissionSet to both
	 * the share and this record, so changing it through its setters changes both.
	 */
	public void setPermissions(PermissionSet permissions) {
		this.permissions = permissions;
	}
}
