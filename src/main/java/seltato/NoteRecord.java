/*
 * Copies a PortalNote into a serializable record and decodes its content bytes as UTF-8.
 */
package seltato;

import java.nio.charset.StandardCharsets;
import java.util.Date;

import welroren.mobile.portal.bo.PortalNote;

/**
 * Representation of a {@link PortalNote}.
 */
public class NoteRecord extends TransferObject {
	private static final long serialVersionUID = 1311972190037341794L;

	private Long id;
	private Long folderId;
	private Long documentId;
	private String text;
	private Date created;
	private Long ownerId;
	private Date modified;
	private Long modifiedBy;

	public static NoteRecord fromNote(PortalNote note) {
		NoteRecord dto = new NoteRecord();
		dto.id = note.getId();
		dto.folderId = note.getPortalFolderId();
		dto.documentId = note.getPortalDocumentId();
		// Content is not checked for null here, so a note with null content makes the String
		// constructor throw NullPointerException.
		dto.text = new String(note.getNoteContent(), StandardCharsets.UTF_8);
		dto.created = note.getDateCreated();
		dto.ownerId = note.getCreatedBy();
		dto.modified = note.getModifiedDate();
		dto.modifiedBy = note.getModifiedBy();
		return dto;
	}

	public void setId(Long id) {
		this.id = id;
	}

	/**
	 * Replaces the decoded text; this record keeps no byte form of it.
	 */
	public void setText(String text) {
		this.text = text;
	}
}
