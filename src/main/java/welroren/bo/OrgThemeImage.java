/*
 * Entity for an image of an organization's theme, holding a numeric contentType, a MIME type
 * string, two byte-array payloads and the organization id; validate only caps mimeType at 255
 * characters.
 */
package welroren.bo;

import seltato.Entity;
import seltato.LookupException;

/**
 * An image of the theme of an organization.
 */
public class OrgThemeImage extends Entity {

	private static final long serialVersionUID = 20250801001L;

	/**
	 * A Long code kept apart from the mimeType string; nothing here keeps the two consistent.
	 */
	private Long contentType;
	/**
	 * data and image are independent arrays, both stored and returned without copying.
	 */
	private byte[] data;
	private byte[] image;
	private String mimeType;
	private Long orgId;

	private static final String[] attributeNames = {
		"contentType",
		"data",
		"image",
		"mimeType",
		"orgId"
	};

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	@Override
	public void validate() throws LookupException {
		checkMaxLength("mimeType", mimeType, 255);
	}

	public Long getContentType() {
		return contentType;
	}

	public void setContentType(Long contentType) {
		this.contentType = contentType;
	}

	public byte[] getData() {
		return data;
	}

	public void setData(byte[] data) {
		this.data = data;
	}

	public byte[] getImage() {
		return image;
	}

	public void setImage(byte[] image) {
		this.image = image;
	}

	public String getMimeType() {
		return mimeType;
	}

	public void setMimeType(String mimeType) {
		this.mimeType = mimeType;
	}

	public Long getOrgId() {
		return orgId;
	}

	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}
}
