/*
 * Holds the settings of one document pattern: its name, note, upload background colour, the
 * organization and workflow context it belongs to, its position in that context and several flags.
 * The attribute names reported by defAttributes list the position as wrkflContextIndex, but the
 * value lives in the field index, so the getIndex and getWrkflContextIndex pairs read and write
 * one value. validate only bounds the lengths of the three text attributes. The notSignable,
 * permitted and restricted flags read as primitive false when unset, while active,
 * externDocAccess, externDocSign and separateUpload return their Boolean as stored, null included.
 */
package welroren.workflow.bo;

import seltato.Entity;
import seltato.LookupException;

/**
 * A document pattern of a workflow context: a kind of document that may be uploaded to a portfolio,
 * with its rules.
 */
public class WorkflDocPattern extends Entity {

	private static final long serialVersionUID = 20250801001L;

	private Boolean active;
	private String docPatternName;
	private Boolean externDocAccess;
	private Boolean externDocSign;
	private Long index;
	/**
	 * Not listed in attributeNames; every other field is listed, index under the name
	 * wrkflContextIndex.
	 */
	private String[] invalidFields;
	private Boolean notSignable;
	private String note;
	private Long orgId;
	private Boolean permitted;
	private Boolean restricted;
	private Boolean separateUpload;
	private String uploadBgColor;
	private Long workflowContextId;

	private static final String[] attributeNames = {
		"active",
		"docPatternName",
		"externDocAccess",
		"externDocSign",
		"notSignable",
		"note",
		"orgId",
		"permitted",
		"restricted",
		"separateUpload",
		"uploadBgColor",
		"workflowContextId",
		"wrkflContextIndex"
	};

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	@Override
	public void validate() throws LookupException {
		// Limits are 255 characters for the name and the colour and 4000 for the note; no
		// attribute is checked as required here.
		checkMaxLength("docPatternName", docPatternName, 255);
		checkMaxLength("note", note, 4000);
		checkMaxLength("uploadBgColor", uploadBgColor, 255);
	}

	public Boolean getActive() {
		return active;
	}

	public void setActive(Boolean active) {
		this.active = active;
	}

	public String getDocPatternName() {
		return docPatternName;
	}

	public void setDocPatternName(String docPatternName) {
		this.docPatternName = docPatternName;
	}

	public Boolean getExternDocAccess() {
		return externDocAccess;
	}

	public void setExternDocAccess(Boolean externDocAccess) {
		this.externDocAccess = externDocAccess;
	}

	public Boolean getExternDocSign() {
		return externDocSign;
	}

	public void setExternDocSign(Boolean externDocSign) {
		this.externDocSign = externDocSign;
	}

	public Long getIndex() {
		return index;
	}

	/**
	 * Writes the same field as setWrkflContextIndex, so whichever of the two is called last
	 * decides what both getters return.
	 */
	public void setIndex(Long index) {
		this.index = index;
	}

	/** The index of the pattern within its context: the column that the patterns are ordered by. */
	public Long getWrkflContextIndex() {
		return index;
	}

	public void setWrkflContextIndex(Long index) {
		this.index = index;
	}

	public String[] getInvalidFields() {
		return invalidFields;
	}

	public void setInvalidFields(String[] invalidFields) {
		this.invalidFields = invalidFields;
	}

	/**
	 * Null counts as false, so setting null and setting false read the same; isPermitted and
	 * isRestricted behave alike.
	 */
	public boolean isNotSignable() {
		return Boolean.TRUE.equals(notSignable);
	}

	public void setNotSignable(Boolean notSignable) {
		this.notSignable = notSignable;
	}

	public String getNote() {
		return note;
	}

	public void setNote(String note) {
		this.note = note;
	}

	public Long getOrgId() {
		return orgId;
	}

	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}

	public boolean isPermitted() {
		return Boolean.TRUE.equals(permitted);
	}

	public void setPermitted(Boolean permitted) {
		this.permitted = permitted;
	}

	public boolean isRestricted() {
		return Boolean.TRUE.equals(restricted);
	}

	public void setRestricted(Boolean restricted) {
		this.restricted = restricted;
	}

	public Boolean getSeparateUpload() {
		return separateUpload;
	}

	public void setSeparateUpload(Boolean separateUpload) {
		this.separateUpload = separateUpload;
	}

	public String getUploadBgColor() {
		return uploadBgColor;
	}

	public void setUploadBgColor(String uploadBgColor) {
		this.uploadBgColor = uploadBgColor;
	}

	public Long getWorkflowContextId() {
		return workflowContextId;
	}

	public void setWorkflowContextId(Long workflowContextId) {
		this.workflowContextId = workflowContextId;
	}
}
