/*
 * Holds one note as a persistable entity: its content as raw bytes and the ids of the document and
 * folder it belongs to, with defAttributes naming those three plus the audit dates and users.
 */
package welroren.mobile.portal.bo;

import seltato.Entity;

public class PortalNote extends Entity {
	private static final long serialVersionUID = 202501060001L;
	private Long portalDocumentId;
	private Long portalFolderId;
	
	/**
	 * The byte array is stored and returned as the same reference, without copying.
	 */
	private byte[] noteContent;
	
	private static final String attributeNames[] = new String[] {
		"noteContent","portalDocumentId","portalFolderId","dateCreated","createdBy",
			"dateChanged","modifiedBy"
	};

	
	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	public Long getPortalDocumentId() {
		return portalDocumentId;
	}

	public void setPortalDocumentId(Long portalDocumentId) {
		this.portalDocumentId = portalDocumentId;
	}

	public Long getPortalFolderId() {
		return portalFolderId;
	}

	public void setPortalFolderId(Long portalFolderId) {
		this.portalFolderId = portalFolderId;
	}

	public byte[] getNoteContent() {
		return noteContent;
	}

	public void setNoteContent(byte[] noteContent) {
		this.noteContent = noteContent;
	}
	

}
