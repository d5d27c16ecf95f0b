/*
 * Stores one named set of portfolio view settings for an organization and a portfolio: Boolean
 * switches for what the viewer may see or do, a few texts, and the view type. The view type is
 * kept as its string key and is turned into a QrViewType only when it is read, so the stored
 * attribute stays a plain string. validate only bounds four of the texts to 255 characters, and
 * nothing is required.
 */
package welroren.secpki.bo;

import seltato.Entity;
import seltato.LookupException;
import seltato.QrViewType;

/**
 * The settings of a portfolio view: what a viewer of the portfolio may see and do.
 */
public class PFViewSettings extends Entity {

	private static final long serialVersionUID = 20250801001L;

	private Boolean accessible;
	private String details;
	private Boolean downloadDocument;
	private Boolean exportable;
	private Boolean generalInfo;
	private Long orgId;
	private Long portfolioId;
	private String settingsName;
	private String settingsType;
	private Boolean sharePortfolioView;
	private Boolean signatories;
	private String title;

	/**
	 * viewType is the last name listed, and its field is declared below the other accessors.
	 */
	private static final String[] attributeNames = {
		"accessible",
		"details",
		"downloadDocument",
		"exportable",
		"generalInfo",
		"orgId",
		"portfolioId",
		"settingsName",
		"settingsType",
		"sharePortfolioView",
		"signatories",
		"title",
		"viewType"
	};

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	@Override
	public void validate() throws LookupException {
		// viewType is not length-checked here, so a key set through the String overload reaches
		// storage as given.
		checkMaxLength("details", details, 255);
		checkMaxLength("settingsName", settingsName, 255);
		checkMaxLength("settingsType", settingsType, 255);
		checkMaxLength("title", title, 255);
	}

	public Boolean getAccessible() {
		return accessible;
	}

	public void setAccessible(Boolean accessible) {
		this.accessible = accessible;
	}

	public String getDetails() {
		return details;
	}

	public void setDetails(String details) {
		this.details = details;
	}

	public Boolean getDownloadDocument() {
		return downloadDocument;
	}

	public void setDownloadDocument(Boolean downloadDocument) {
		this.downloadDocument = downloadDocument;
	}

	/**
	 * Unlike the other switches, exportable is read as a primitive. A null value counts as false,
	 * so an unset value means not exportable.
	 */
	public boolean isExportable() {
		return Boolean.TRUE.equals(exportable);
	}

	public void setExportable(Boolean exportable) {
		this.exportable = exportable;
	}

	public Boolean getGeneralInfo() {
		return generalInfo;
	}

	public void setGeneralInfo(Boolean generalInfo) {
		this.generalInfo = generalInfo;
	}

	public Long getOrgId() {
		return orgId;
	}

	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}

	public Long getPortfolioId() {
		return portfolioId;
	}

	public void setPortfolioId(Long portfolioId) {
		this.portfolioId = portfolioId;
	}

	public String getSettingsName() {
		return settingsName;
	}

	public void setSettingsName(String settingsName) {
		this.settingsName = settingsName;
	}

	public String getSettingsType() {
		return settingsType;
	}

	public void setSettingsType(String settingsType) {
		this.settingsType = settingsType;
	}

	public Boolean getSharePortfolioView() {
		return sharePortfolioView;
	}

	public void setSharePortfolioView(Boolean sharePortfolioView) {
		this.sharePortfolioView = sharePortfolioView;
	}

	public Boolean getSignatories() {
		return signatories;
	}

	public void setSignatories(Boolean signatories) {
		this.signatories = signatories;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	/** The view the settings are for, stored as its key. */
	private String viewType;

	public QrViewType getViewType() {
		// A null key gives null without calling fromKey. Any other key is passed to fromKey as
		// stored, including one that getKey never produced.
		return viewType == null ? null : QrViewType.fromKey(viewType);
	}

	/**
	 * Both setViewType overloads take a reference type, so a call with a bare null literal does
	 * not compile; cast the null to pick one.
	 */
	public void setViewType(QrViewType viewType) {
		this.viewType = viewType == null ? null : viewType.getKey();
	}

	/**
	 * Sets the view by its key (see {@link QrViewType#getKey()}).
	 */
	public void setViewType(String viewTypeKey) {
		this.viewType = viewTypeKey;
	}
}
