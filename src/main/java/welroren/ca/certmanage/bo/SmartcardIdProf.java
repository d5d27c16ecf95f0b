/*
 * Carries one row of a view that joins a smartcard with the name and e-mail address of its user's
 * profile, and can also serve as a search pattern. The card id is the inherited entity id, exposed
 * as smartcardId. maxRows is passed on to the base through setMaxBoNr. The encryption flag of the
 * security officer PIN can be read raw or folded to a primitive.
 */
package welroren.ca.certmanage.bo;

import java.util.Date;

import seltato.Entity;
import seltato.LookupException;

/**
 * The identity data of a smartcard and its holder (the view SmartcardIdProf: a smartcard with the
 * name and e-mail address of the profile of its user; its id is the card's).
 */
public class SmartcardIdProf extends Entity {

	private static final long serialVersionUID = 20250801001L;

	private Date createdAt;
	private String emailAddress;
	private String firstName;
	private String lastName;
	private String manufacturer;
	private Long maxRows;
	private Date modifiedAt;
	private Long orgId;
	private String productName;
	/**
	 * scSerialNumber and serialNumber are separate listed attributes; validate bounds only
	 * serialNumber.
	 */
	private String scSerialNumber;
	private String securityOfficerPin;
	private Boolean securityOfficerPinEncrypted;
	private String serialNumber;
	private Long smartcardProfileId;
	private Long status;
	private Long userIdId;

	/**
	 * smartcardId is listed although it has no field; the accessors below read and write the
	 * entity id for it. maxRows is not listed.
	 */
	private static final String[] attributeNames = {
		"createdAt",
		"emailAddress",
		"firstName",
		"lastName",
		"manufacturer",
		"modifiedAt",
		"orgId",
		"productName",
		"securityOfficerPin",
		"securityOfficerPinEncrypted",
		"scSerialNumber",
		"serialNumber",
		"smartcardId",
		"smartcardProfileId",
		"status",
		"userIdId"
	};

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	/**
	 * Four strings are bounded to 255 characters; the names, the e-mail address and scSerialNumber
	 * are not checked here.
	 */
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

	public String getEmailAddress() {
		return emailAddress;
	}

	public void setEmailAddress(String emailAddress) {
		this.emailAddress = emailAddress;
	}

	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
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

	/**
	 * Stores the value and hands the same Long to setMaxBoNr, so getMaxRows reports what the base
	 * was given, null included.
	 */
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

	/**
	 * Null reads as false here, unlike getSecurityOfficerPinEncrypted below, which returns null
	 * unchanged.
	 */
	public boolean isSecurityOfficerPinEncrypted() {
		return Boolean.TRUE.equals(securityOfficerPinEncrypted);
	}

	/** The stored flag, null where none is set (the value of the column, as a pattern reads it). */
	public Boolean getSecurityOfficerPinEncrypted() {
		return securityOfficerPinEncrypted;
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

	/** The serial number of the card, as the card filters search it. */
	public String getScSerialNumber() {
		return scSerialNumber;
	}

	public void setScSerialNumber(String scSerialNumber) {
		this.scSerialNumber = scSerialNumber;
	}

	/** The id of the smartcard, the id of the row. */
	public Long getSmartcardId() {
		return getId();
	}

	/**
	 * No field backs this: it writes the entity id, so setting it replaces any id set before.
	 */
	public void setSmartcardId(Long smartcardId) {
		setId(smartcardId);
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
