/*
 * Holds one portal folder as a persistable entity: owner, organisation, parent folder, sort and
 * label settings, audit dates and flags, with lists of notes, documents, subfolders and status
 * history carried alongside. Entity's generic parent, creator, modifier and date accessors are
 * overridden to use this class's fields. The setters at the end are aliases, so several method
 * names change the same value. validate sends orgId, owner, sort type and label type through
 * checkRequired and only length-checks the name at 255 characters.
 */
package welroren.mobile.portal.bo;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.jetbrains.annotations.NotNull;

import seltato.CollectionUtils;
import seltato.Entity;
import seltato.LookupException;

public class PortalFolder extends Entity {
	private static final long serialVersionUID = 202507210001L;
	protected String name;
	private String description;
	protected Long orgId;
	protected Date dateCreated;
	protected Long createdBy;
	protected Date dateChanged;
	protected Long modifiedBy;
	private Long parentFolderId;
	private Long owner;
	private Boolean globalFolder;
	private Date dateDeleted;
	private Boolean deleted;
	private Long sortTypeId;
	private Long sortOrderTypeId;
	protected Integer labelTypeId;
	
	private List<PortalNote> notes;
	/**
	 * Stays 0 until setNotes or setNoteCount is called.
	 */
	private int noteCount;
	
	protected List<PortalDocument> documents;
	
	private List<PortalFolder> subFolders;
	private List<FolderStatusHstry> statusHistory;
	private Boolean redFlag;
	
	/**
	 * None of the child lists, and not noteCount, appear among these attribute names.
	 */
	private static final String attributeNames[] = new String[] {
		"name","description","orgId","owner","parentFolderId",
			"dateCreated","createdBy","dateChanged","modifiedBy",
			"globalFolder","dateDeleted","deleted","SortTypeId",
			"SortOrderTypeId","LabelTypeId", "Attribute", "redFlag"
	};	
	
	
	@Override
	public void validate() throws LookupException {
		checkRequired("orgId", this.getOrgId());
		checkRequired("Owner", this.getOwner());
		checkLength("name", this.getName(), 255);
		checkRequired("SortTypeId", this.getSortTypeId());
		checkRequired("LabelTypeId", this.getLabelTypeId());
		
	}

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	@Override
	public String getName() {
		return this.name;
	}

	@Override
	public void setName(String name) {
		this.name = name;
	}

	@Override
	public String getDescription() {
		return this.description;
	}

	@Override
	public void setDescription(String description) {
		this.description = description;
	}
	
	
	public Long getOrgId() {
		return orgId;
	}

	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}

	@Override
	public Date getCreationDate() {
		return dateCreated;
	}

	@Override
	public void setCreationDate(Date dateCreated) {
		this.dateCreated = dateCreated;
	}

	@Override
	public Long getCreatorId() {
		return createdBy;
	}

	@Override
	public void setCreatorId(Long createdBy) {
		this.createdBy = createdBy;
	}


	@Override
	public Date getChangeDate() {
		return dateChanged;
	}

	@Override
	public void setChangeDate(Date dateChanged) {
		this.dateChanged = dateChanged;
	}

	@Override
	public Long getModifierId() {
		return modifiedBy;
	}

	@Override
	public void setModifierId(Long modifiedBy) {
		this.modifiedBy = modifiedBy;
	}

	public Long getParentFolderId() {
		return parentFolderId;
	}

	public void setParentFolderId(Long parentFolderId) {
		this.parentFolderId = parentFolderId;
	}
	
	
	@Override
	public Long getParentId() {
		return this.getParentFolderId();
	}

	@Override
	public void setParentId(Long parentFolderId) {
		this.setParentFolderId(parentFolderId);
	}

	public Long getOwner() {
		return owner;
	}

	public void setOwner(Long owner) {
		this.owner = owner;
	}

	public void setGlobalFolder(Boolean globalFolder) {
		this.globalFolder = globalFolder;
	}

	public Boolean getGlobalFolder() {
		return globalFolder;
	}

	public Date getDateDeleted() {
		return dateDeleted;
	}


	public void setDeleted(Boolean deleted) {
		this.deleted = deleted;
	}

	public Boolean getDeleted() {
		return deleted;
	}

	public Long getSortTypeId() {
		return sortTypeId;
	}

	public void setSortTypeId(Long sortTypeId) {
		this.sortTypeId = sortTypeId;
	}

	public void setSortOrderTypeId(Long sortOrderTypeId) {
		this.sortOrderTypeId = sortOrderTypeId;
	}

	public Long getSortOrderTypeId() {
		return sortOrderTypeId;
	}

	public Integer getLabelTypeId() {
		return labelTypeId;
	}

	public void setLabelTypeId(Integer labelTypeId) {
		this.labelTypeId = labelTypeId;
	}

	public List<PortalNote> getNotes() {
		return notes;
	}

	/**
	 * Sets the list and recounts noteCount from it in the same call. Later changes to the list
	 * itself do not update the count, and a following setNoteCount overrides it.
	 */
	public void setNotes(List<PortalNote> notes) {
		this.notes = notes;
		this.noteCount = CollectionUtils.sizeOf(notes);
	}

	public int getNoteCount() {
		return noteCount;
	}

	/**
	 * The count can differ from the list: after setNoteCount(7) with no setNotes call, getNotes
	 * stays null while getNoteCount returns 7.
	 */
	public void setNoteCount(int noteCount) {
		this.noteCount = noteCount;
	}

	public List<PortalDocument> getDocuments() {
		return documents;
	}

	public void setDocuments(List<PortalDocument> documents) {
		this.documents = documents;
	}

	public List<PortalFolder> getSubFolders() {
		return subFolders;
	}

	public void setSubFolders(List<PortalFolder> subFolders) {
		this.subFolders = subFolders;
	}

	public List<FolderStatusHstry> getStatusHistory() {
		return statusHistory;
	}

	public void setStatusHistory(List<FolderStatusHstry> statusHistory) {
		this.statusHistory = statusHistory;
	}

	@Override
	public String toString() {
		// Gives the name with the id and parent id; a folder named Inbox with id 12 under folder 3
		// prints as Inbox(id:12, pid:3), and a missing parent prints as pid:null.
		return getName() + "(id:" + getId()
				+ ", pid:" + getParentFolderId()
				+ ")";
	}

	/**
	 * Creates the subfolder list on first use, so the first call on a folder whose list was null
	 * leaves it with one entry. A list passed to setSubFolders is appended to as given.
	 */
	public void addSubFolder(@NotNull PortalFolder folder) {
		if (subFolders == null) {
			subFolders = new ArrayList<>();
		}
		subFolders.add(folder);
	}
	
	

	public Boolean getRedFlag() {
		return redFlag;
	}

	public void setRedFlag(Boolean redFlag) {
		this.redFlag = redFlag;
	}

	/** Same as {@link #setSortTypeId(Long)}. */
	public void setTypeId(Long typeId) {
		this.sortTypeId = typeId;
	}

	/** Same as {@link #setSortTypeId(Long)}. */
	public void setType(long type) {
		// The primitive parameter is boxed, so this setter can never clear the value;
		// setSortTypeId(null) or setTypeId(null) does.
		this.sortTypeId = Long.valueOf(type);
	}

	/** Same as {@link #setSortOrderTypeId(Long)}. */
	public void setStatusId(Long statusId) {
		this.sortOrderTypeId = statusId;
	}

	/** Same as {@link #setSortOrderTypeId(Long)}. */
	public void setMode(long mode) {
		// As with setType, the boxed primitive cannot clear sortOrderTypeId;
		// setSortOrderTypeId(null) can.
		this.sortOrderTypeId = Long.valueOf(mode);
	}

	/** Same as {@link #setLabelTypeId(Integer)}. */
	public void setVersion(Integer version) {
		this.labelTypeId = version;
	}

	/** Same as {@link #setDeleted(Boolean)}. */
	public void setArchived(boolean archived) {
		// Always stores TRUE or FALSE, never null.
		this.deleted = Boolean.valueOf(archived);
	}
}
