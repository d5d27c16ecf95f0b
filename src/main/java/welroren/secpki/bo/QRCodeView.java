/*
 * Describes the view that a portfolio QR code opens, as five free-text attributes: details,
 * entity, kind, type and version. Unlike PFViewSettings, viewType is held and returned as a plain
 * string, with no mapping to QrViewType.
 */
package welroren.secpki.bo;

import seltato.Entity;
import seltato.LookupException;

/**
 * The view a QR code of a portfolio leads to.
 */
public class QRCodeView extends Entity {

	private static final long serialVersionUID = 20250801001L;

	private String details;
	private String entity;
	private String viewKind;
	/**
	 * Kept as text here, and no key conversion happens in this class.
	 */
	private String viewType;
	private String viewVersion;

	private static final String[] attributeNames = {
		"details",
		"entity",
		"viewKind",
		"viewType",
		"viewVersion"
	};

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	@Override
	public void validate() throws LookupException {
		// Each text may be null, since nothing is required. Any value that is present is passed to
		// checkMaxLength with a limit of 255 characters.
		checkMaxLength("details", details, 255);
		checkMaxLength("entity", entity, 255);
		checkMaxLength("viewKind", viewKind, 255);
		checkMaxLength("viewType", viewType, 255);
		checkMaxLength("viewVersion", viewVersion, 255);
	}

	public String getDetails() {
		return details;
	}

	public void setDetails(String details) {
		this.details = details;
	}

	public String getEntity() {
		return entity;
	}

	public void setEntity(String entity) {
		this.entity = entity;
	}

	public String getViewKind() {
		return viewKind;
	}

	public void setViewKind(String viewKind) {
		this.viewKind = viewKind;
	}

	public String getViewType() {
		return viewType;
	}

	public void setViewType(String viewType) {
		this.viewType = viewType;
	}

	public String getViewVersion() {
		return viewVersion;
	}

	public void setViewVersion(String viewVersion) {
		this.viewVersion = viewVersion;
	}
}
