/*
 * Describes a signature position defined for a workflow template: its size, an optional preview
 * image, and the template and organisation it belongs to. Name, description and creator come from
 * getters this class inherits, and they appear in attributeNames next to the local template id,
 * width, height and preview image. validate checks creator, name, description, width and height in
 * that order and throws at the first failure. setWflSigPosId stores the position's own id in the
 * inherited id.
 */
package welroren.workflow.bo;

import seltato.Entity;
import seltato.LookupException;

import welroren.bo.BoErrorType;

/**
 * Entity for signature positions of a workflow template.
 */
@SuppressWarnings("serial")
public class WflSigPos extends Entity {
	private static final long serialVersionUID = 20250724001L;

	private Long workflowTemplateId;
	private Long orgId;
	private Long width;
	private Long height;
	/**
	 * The getter and setter pass the same array reference in and out, so a change made to the
	 * array through either reference shows in the entity.
	 */
	private byte[] previewImage;
	private static final String[] attributeNames = { "WorkflowTemplateId", "CreatedBy", "Name", "Description", "Width",
			"Height", "PreviewImage", "DateCreated" };

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	@Override
	public void validate() throws LookupException {
		// ---- Creator ----
		if (getCreatedBy() == null)
			throw new LookupException(this, "CreatedBy", BoErrorType.MISSING);

		// ---- Name ----

		// NULL not allowed
		final String name = getName();
		// Null is tested first so that the length check never dereferences null; a name of 255
		// characters is accepted and one of 256 is rejected.
		if (name == null)
			throw new LookupException(this, "Name", BoErrorType.MISSING);

		// Length
		if (name.length() > 255)
			throw new LookupException(this, "Name", BoErrorType.TOO_LONG);

		// ---- Description ----
		final String description = getDescription();
		// Description is optional: null passes, and only a non-null text longer than 1024
		// characters fails.
		if (description != null && description.length() > 1024)
			throw new LookupException(this, "Description", BoErrorType.TOO_LONG);

		// ---- Width ----
		if (getWidth() == null)
			throw new LookupException(this, "Width", BoErrorType.MISSING);

		// ---- Height ----
		if (getHeight() == null)
			throw new LookupException(this, "Height", BoErrorType.MISSING);
	}

	// ----- getters and setters ----------------------------------------------
	public void setWorkflowTemplateId(Long workflowTemplateId) {
		this.workflowTemplateId = workflowTemplateId;
	}

	public Long getWorkflowTemplateId() {
		return workflowTemplateId;
	}

	public Long getOrgId() {
		return orgId;
	}

	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}

	/**
	 * Sets the id of the signature position (column wflSigPosId).
	 */
	public void setWflSigPosId(Long wflSigPosId) {
		// Writes through the inherited setId instead of a field of its own, so the signature
		// position id and the entity id are one value.
		setId(wflSigPosId);
	}

	public Long getWidth() {
		return width;
	}

	public void setWidth(Long width) {
		this.width = width;
	}

	public Long getHeight() {
		return height;
	}

	public void setHeight(Long height) {
		this.height = height;
	}

	public byte[] getPreviewImage() {
		return previewImage;
	}

	public void setPreviewImage(byte[] previewImage) {
		this.previewImage = previewImage;
	}
}
