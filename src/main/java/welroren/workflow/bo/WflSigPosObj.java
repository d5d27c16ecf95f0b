/*
 * Places one object inside a signature position: its type, the position it belongs to, its x and y
 * offset, its size and optional free text. validate requires all six numeric values and limits the
 * free text to 1024 characters. It throws a LookupException at the first failing check, in the
 * order type, position, x, y, width, height, text. Nothing in this class checks that the
 * referenced type or position rows exist.
 */
package welroren.workflow.bo;

import seltato.Entity;
import seltato.LookupException;

import welroren.bo.BoErrorType;

public class WflSigPosObj extends Entity {
	private static final long serialVersionUID = 20210613001L;

	private Long typeId;
	private Long sigPosId;
	/**
	 * Offsets and sizes are Long values with no range check, so negative or very large numbers
	 * pass validate as long as they are not null.
	 */
	private Long posX;
	private Long posY;
	private Long width;
	private Long height;
	private String additionalData;
	
	/**
	 * The seven names follow the order of the seven fields above.
	 */
	private static final String[] attributeNames = { "TypeId", "SigPosId", "PosX", "PosY", "Width", "Height", "AdditionalData" };

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	@Override
	public void validate() throws LookupException {
		// ---- TypeId ----
		if (getTypeId() == null)
			throw new LookupException(this, "TypeId", BoErrorType.MISSING);

		// ---- SigPosId ----
		if (getSigPosId() == null)
			throw new LookupException(this, "SigPosId", BoErrorType.MISSING);

		// ---- PosX ----
		if (getPosX() == null)
			throw new LookupException(this, "PosX", BoErrorType.MISSING);

		// ---- PosY ----
		if (getPosY() == null)
			throw new LookupException(this, "PosY", BoErrorType.MISSING);

		// ---- Width ----
		if (getWidth() == null)
			throw new LookupException(this, "Width", BoErrorType.MISSING);

		// ---- Height ----
		if (getHeight() == null)
			throw new LookupException(this, "Height", BoErrorType.MISSING);

		// ---- AdditionalData ----
		final String ad = getAdditionalData();
		// Null additional data is allowed; text of 1024 characters passes and text of 1025 fails.
		if (ad != null && ad.length() > 1024)
			throw new LookupException(this, "AdditionalData", BoErrorType.TOO_LONG);
	}

	public Long getTypeId() {
		return typeId;
	}

	public void setTypeId(Long typeId) {
		this.typeId = typeId;
	}

	public Long getSigPosId() {
		return sigPosId;
	}

	public void setSigPosId(Long sigPosId) {
		this.sigPosId = sigPosId;
	}

	public Long getPosX() {
		return posX;
	}

	public void setPosX(Long posX) {
		this.posX = posX;
	}

	public Long getPosY() {
		return posY;
	}

	public void setPosY(Long posY) {
		this.posY = posY;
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

	public String getAdditionalData() {
		return additionalData;
	}

	public void setAdditionalData(String additionalData) {
		this.additionalData = additionalData;
	}
}
