/*
 * Describes one grant of access to a portal folder or document. It records who receives it (a user
 * or a generic user group), how it is reached (link, secret, password hash, access type), which
 * actions six Boolean flags allow, and how long it is retained. The shared item is held both as an
 * id and as a loaded object, and the two are set separately, so setting one leaves the other as it
 * was. Short aliases such as getFolderId, getDocument and getUserIdId read and write the same
 * fields as the full names.
 */
package welroren.mobile.portal.bo;

import seltato.Entity;
import seltato.LookupException;

public class SharedAccess extends Entity{

	private static final long serialVersionUID = 20250129001L;
	
	private static final String attributeNames[] = new String[] {
			"createdBy", "dateCreated", "orgId", "dateChanged", "modifiedBy", "portalFolderId",
			"portalDocumentId", "userIdId", "genericUserGroupId", "externalUser", "link", "secret",
			"accessTypeId", "passwordHash","canRead", "canWrite", "canDelete", "canUpload", "canDownload",
			"canInvite", "retentionPeriod","accessorFirstName","accessorLastName","accessorTitle",
			"accessorCompany","emailAddress","mobilePhoneNr"
	};	

	private Long createdBy;
	private Long orgId;
	private Long modifiedBy;
	private Long userId;
	private Long genericUserGroupId;
	private String link;
	private String secret;
	private Integer accessTypeId;
	private String passwordHash;
	private Integer retentionPeriod;
	/**
	 * The permission flags are Boolean objects, so each may be null as well as true or false, and
	 * callers that unbox them must handle null.
	 */
	private Boolean canRead;
	private Boolean canWrite;
	private Boolean canDelete;
	private Boolean canUpload;
	private Boolean canDownload;
	private Boolean canInvite;
	private Long portalFolderId;
	private Long portalDocumentId;
	/**
	 * The loaded folder and document objects are not in attributeNames; they sit beside the id
	 * fields above and are not kept in step with them.
	 */
	private PortalFolder portalFolder;
	private PortalDocument portalDocument;

	/**
	 * Held with the access while it is handled, not stored: its state (1 active), whether the
	 * accessor may manage the shared item and how often it may be opened (-1 without a limit).
	 */
	private Integer state;
	private Boolean canManage;
	private Integer maxAccessCount;

	public Integer getState() {
		return state;
	}

	public void setState(Integer state) {
		this.state = state;
	}

	public Boolean getCanManage() {
		return canManage;
	}

	public void setCanManage(Boolean canManage) {
		this.canManage = canManage;
	}

	public Integer getMaxAccessCount() {
		return maxAccessCount;
	}

	public void setMaxAccessCount(Integer maxAccessCount) {
		this.maxAccessCount = maxAccessCount;
	}

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}
	
	/**
	 * No checks are made, so an access with no target, no receiver and all flags null passes
	 * validation.
	 */
	@Override
	public void validate() throws LookupException {
				
	}

	public Long getCreatedBy() {
		return createdBy;
	}

	public void setCreatedBy(Long createdBy) {
		this.createdBy = createdBy;
	}

	public Long getOrgId() {
		return orgId;
	}

	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}

	public Long getModifiedBy() {
		return modifiedBy;
	}

	public void setModifiedBy(Long modifiedBy) {
		this.modifiedBy = modifiedBy;
	}

	public Long getUserId() {
		return userId;
	}

	public void setUserId(Long userId) {
		this.userId = userId;
	}

	public Long getGenericUserGroupId() {
		return genericUserGroupId;
	}

	public void setGenericUserGroupId(Long genericUserGroupId) {
		this.genericUserGroupId = genericUserGroupId;
	}

	public String getLink() {
		return link;
	}

	public String getSecret() {
		return secret;
	}

	public void setSecret(String secret) {
		this.secret = secret;
	}

	public Integer getAccessTypeId() {
		return accessTypeId;
	}

	public void setAccessTypeId(Integer accessTypeId) {
		this.accessTypeId = accessTypeId;
	}

	public String getPasswordHash() {
		return passwordHash;
	}

	public void setPasswordHash(String passwordHash) {
		this.passwordHash = passwordHash;
	}

	public void setRetentionPeriod(Integer retentionPeriod) {
		this.retentionPeriod = retentionPeriod;
	}

	public Integer getRetentionPeriod() {
		return retentionPeriod;
	}

	public Boolean getCanRead() {
		return canRead;
	}

	public void setCanRead(Boolean canRead) {
		this.canRead = canRead;
	}

	public Boolean getCanWrite() {
		return canWrite;
	}

	public void setCanWrite(Boolean canWrite) {
		this.canWrite = canWrite;
	}

	public Boolean getCanDelete() {
		return canDelete;
	}

	public void setCanDelete(Boolean canDelete) {
		this.canDelete = canDelete;
	}

	public Boolean getCanUpload() {
		return canUpload;
	}

	public void setCanUpload(Boolean canUpload) {
		this.canUpload = canUpload;
	}

	public Boolean getCanDownload() {
		return canDownload;
	}

	public void setCanDownload(Boolean canDownload) {
		this.canDownload = canDownload;
	}

	public Boolean getCanInvite() {
		return canInvite;
	}

	public void setCanInvite(Boolean canInvite) {
		this.canInvite = canInvite;
	}

	public PortalFolder getPortalFolder() {
		return portalFolder;
	}

	/**
	 * Stores only the object, and portalFolderId keeps its own value; changing the target takes
	 * both calls, for example setPortalFolder(f) and setPortalFolderId(f.getId()).
	 */
	public void setPortalFolder(PortalFolder portalFolder) {
		this.portalFolder = portalFolder;
	}

	public PortalDocument getPortalDocument() {
		return portalDocument;
	}

	/**
	 * Like setPortalFolder, this leaves portalDocumentId untouched.
	 */
	public void setPortalDocument(PortalDocument portalDocument) {
		this.portalDocument = portalDocument;
	}

	public Long getPortalFolderId() {
		return portalFolderId;
	}

	public void setPortalFolderId(Long portalFolderId) {
		this.portalFolderId = portalFolderId;
	}

	public Long getPortalDocumentId() {
		return portalDocumentId;
	}

	public void setPortalDocumentId(Long portalDocumentId) {
		this.portalDocumentId = portalDocumentId;
	}

	/** Same as {@link #getPortalFolderId()}. */
	public Long getFolderId() {
		return portalFolderId;
	}

	public void setFolderId(Long folderId) {
		this.portalFolderId = folderId;
	}

	/** Same as {@link #getPortalDocumentId()}. */
	public Long getDocumentId() {
		return portalDocumentId;
	}

	public void setDocumentId(Long documentId) {
		this.portalDocumentId = documentId;
	}

	/** Same as {@link #getPortalFolder()}. */
	public PortalFolder getFolder() {
		return portalFolder;
	}

	public void setFolder(PortalFolder folder) {
		this.portalFolder = folder;
	}

	/** Same as {@link #getPortalDocument()}. */
	public PortalDocument getDocument() {
		return portalDocument;
	}

	/**
	 * setFolder and setDocument write the same fields as setPortalFolder and setPortalDocument,
	 * and likewise leave the id fields alone.
	 */
	public void setDocument(PortalDocument document) {
		this.portalDocument = document;
	}

	/** Same as {@link #getUserId()}: the value of the attribute userIdId. */
	public Long getUserIdId() {
		return getUserId();
	}

	/** Same as {@link #setUserId(Long)}. */
	public void setUserIdId(Long userIdId) {
		// Delegates instead of writing userId itself, so any change to setUserId carries over to
		// the userIdId accessors.
		setUserId(userIdId);
	}
}
