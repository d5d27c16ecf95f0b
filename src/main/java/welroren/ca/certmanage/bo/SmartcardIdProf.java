package welroren.ca.certmanage.bo;

import java.util.Date;

import seltato.Entity;
import seltato.LookupException;

/**
 * The identity data of a smartcard and its holder.
 */
public class SmartcardIdProf extends Entity {

	private static final long serialVersionUID = 20250801001L;

	private Date createdAt;
	private String manufacturer;
	private Long maxRows;
	private Date modifiedAt;
	private Long orgId;
	private String productName;
	private String securityOfficerPin;
	private Boolean securityOfficerPinEncrypted;
	private String serialNumber;
	private Long smartcardProfileId;
	private Long status;
	private Long userIdId;

	private static final String[] attributeNames = {
		"createdAt",
		"manufacturer",
		"modifiedAt",
		"orgId",
		"productName",
		"securityOfficerPin",
		"securityOfficerPinEncrypted",
		"serialNumber",
		"smartcardProfileId",
		"status",
		"userIdId"
	};

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	@Override
	public void validate() throws LookupException {
		checkMaxLength("manufacturer", manufacturer, 255);
		checkMaxLength("productName", productName, 255);
		checkMaxLength("securityOfficerPin", securityOfficerPin, 255);
		checkMaxLength("serialNumber", serialNumber, 255);
	}

	public Date getCreatedAt() {
		return createdAt;
	}

	public void setCreatedAt(Date createdAt) {
		this.createdAt = createdAt;
	}

	public String getManufacturer() {
		return manufacturer;
	}

	public void setManufacturer(String manufacturer) {
		this.manufacturer = manufacturer;
	}

	public Long getMaxRows() {
		return maxRows;
	}

	public void setMaxRows(Long maxRows) {
		this.maxRows = maxRows;
		setMaxBoNr(maxRows);
	}

	public Date getModifiedAt() {
		return modifiedAt;
	}

	public void setModifiedAt(Date modifiedAt) {
		this.modifiedAt = modifiedAt;
	}

	public Long getOrgId() {
		return orgId;
	}

	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}

	public String getProductName() {
		return productName;
	}

	public void setProductName(String productName) {
		this.productName = productName;
	}

	public String getSecurityOfficerPin() {
		return securityOfficerPin;
	}

	public void setSecurityOfficerPin(String securityOfficerPin) {
		this.securityOfficerPin = securityOfficerPin;
	}

	public boolean isSecurityOfficerPinEncrypted() {
		return Boolean.TRUE.equals(securityOfficerPinEncrypted);
	}

	public void setSecurityOfficerPinEncrypted(Boolean securityOfficerPinEncrypted) {
		this.securityOfficerPinEncrypted = securityOfficerPinEncrypted;
	}

	public String getSerialNumber() {
		return serialNumber;
	}

	public void setSerialNumber(String serialNumber) {
		this.serialNumber = serialNumber;
	}

	public Long getSmartcardProfileId() {
		return smartcardProfileId;
	}

	public void setSmartcardProfileId(Long smartcardProfileId) {
		this.smartcardProfileId = smartcardProfileId;
	}

	public Long getStatus() {
		return status;
	}

	public void setStatus(Long status) {
		this.status = status;
	}

	public Long getUserIdId() {
		return userIdId;
	}

	public void setUserIdId(Long userIdId) {
		this.userIdId = userIdId;
	}
}
