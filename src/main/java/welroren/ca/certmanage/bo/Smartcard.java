/*
 * Models a smartcard issued to a user: hardware and firmware data, PIN length bounds,
 * organization, profile, status, and a renewal ticket with its two dates. It also holds the
 * security officer PIN with a flag telling whether that PIN is stored encrypted. The PIN can be
 * written alone through two equivalent setters, or together with the flag through the two-argument
 * setStoredSecurityOfficerPin. The flag is read as a primitive, and an unset flag counts as false.
 */
package welroren.ca.certmanage.bo;

import java.util.Date;

import seltato.Entity;
import seltato.LookupException;

/**
 * A smartcard registered for a user, with its hardware data, state and security officer PIN.
 */
public class Smartcard extends Entity {

	private static final long serialVersionUID = 20250801001L;

	/**
	 * columns is held only here: it is not among the names defAttributes returns and no base call
	 * receives it.
	 */
	private String[] columns;
	private String firmwareVersion;
	private String hardwareVersion;
	private String manufacturer;
	private Long maxPinLen;
	private Long minPinLen;
	private String model;
	private Long orgId;
	private String renewalTicket;
	private Date renewalTicketCreated;
	private Date renewalTicketDate;
	private String securityOfficerPin;
	/**
	 * The flag is boxed so an unset state (null) can be stored; isSecurityOfficerPinEncrypted
	 * turns null into false.
	 */
	private Boolean securityOfficerPinEncrypted;
	/**
	 * serialNum and serialNumber are two separate attributes, each listed and each bounded to 255
	 * characters.
	 */
	private String serialNum;
	private String serialNumber;
	private Long smartcardProfileId;
	private Long status;
	private Long userIdId;

	/**
	 * There are seventeen names, one for each field except columns.
	 */
	private static final String[] attributeNames = {
		"firmwareVersion",
		"hardwareVersion",
		"manufacturer",
		"maxPinLen",
		"minPinLen",
		"model",
		"orgId",
		"renewalTicket",
		"renewalTicketCreated",
		"renewalTicketDate",
		"securityOfficerPin",
		"securityOfficerPinEncrypted",
		"serialNum",
		"serialNumber",
		"smartcardProfileId",
		"status",
		"userIdId"
	};

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	/**
	 * All eight string attributes are bounded to 255 characters, the PIN included; the dates and
	 * numbers get no check.
	 */
	@Override
	public void validate() throws LookupException {
		checkMaxLength("firmwareVersion", firmwareVersion, 255);
		checkMaxLength("hardwareVersion", hardwareVersion, 255);
		checkMaxLength("manufacturer", manufacturer, 255);
		checkMaxLength("model", model, 255);
		checkMaxLength("renewalTicket", renewalTicket, 255);
		checkMaxLength("securityOfficerPin", securityOfficerPin, 255);
		checkMaxLength("serialNum", serialNum, 255);
		checkMaxLength("serialNumber", serialNumber, 255);
	}

	public String[] getColumns() {
		return columns;
	}

	public void setColumns(String[] columns) {
		this.columns = columns;
	}

	public String getFirmwareVersion() {
		return firmwareVersion;
	}

	public void setFirmwareVersion(String firmwareVersion) {
		this.firmwareVersion = firmwareVersion;
	}

	public String getHardwareVersion() {
		return hardwareVersion;
	}

	public void setHardwareVersion(String hardwareVersion) {
		this.hardwareVersion = hardwareVersion;
	}

	public String getManufacturer() {
		return manufacturer;
	}

	public void setManufacturer(String manufacturer) {
		this.manufacturer = manufacturer;
	}

	public Long getMaxPinLen() {
		return maxPinLen;
	}

	public void setMaxPinLen(Long maxPinLen) {
		this.maxPinLen = maxPinLen;
	}

	public Long getMinPinLen() {
		return minPinLen;
	}

	public void setMinPinLen(Long minPinLen) {
		this.minPinLen = minPinLen;
	}

	public String getModel() {
		return model;
	}

	public void setModel(String model) {
		this.model = model;
	}

	public Long getOrgId() {
		return orgId;
	}

	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}

	public String getRenewalTicket() {
		return renewalTicket;
	}

	public void setRenewalTicket(String renewalTicket) {
		this.renewalTicket = renewalTicket;
	}

	public Date getRenewalTicketCreated() {
		return renewalTicketCreated;
	}

	public void setRenewalTicketCreated(Date renewalTicketCreated) {
		this.renewalTicketCreated = renewalTicketCreated;
	}

	public Date getRenewalTicketDate() {
		return renewalTicketDate;
	}

	public void setRenewalTicketDate(Date renewalTicketDate) {
		this.renewalTicketDate = renewalTicketDate;
	}

	public String getSecurityOfficerPin() {
		return securityOfficerPin;
	}

	public void setSecurityOfficerPin(String securityOfficerPin) {
		this.securityOfficerPin = securityOfficerPin;
	}

	/**
	 * Boolean.TRUE.equals returns false for null as well as for FALSE, so a card whose flag was
	 * never set reads as unencrypted. No getter in this class returns the raw Boolean.
	 */
	public boolean isSecurityOfficerPinEncrypted() {
		return Boolean.TRUE.equals(securityOfficerPinEncrypted);
	}

	public void setSecurityOfficerPinEncrypted(Boolean securityOfficerPinEncrypted) {
		this.securityOfficerPinEncrypted = securityOfficerPinEncrypted;
	}

	public String getSerialNum() {
		return serialNum;
	}

	public void setSerialNum(String serialNum) {
		this.serialNum = serialNum;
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

	/**
	 * The same attribute as securityOfficerPin.
	 */
	public String getStoredSecurityOfficerPin() {
		return securityOfficerPin;
	}

	/**
	 * Writes the same field as setSecurityOfficerPin and leaves the encryption flag untouched; the
	 * two-argument overload sets both.
	 */
	public void setStoredSecurityOfficerPin(String storedSecurityOfficerPin) {
		this.securityOfficerPin = storedSecurityOfficerPin;
	}

	/**
	 * Sets the stored security officer PIN and whether it is stored encrypted.
	 */
	public void setStoredSecurityOfficerPin(String securityOfficerPin, boolean encrypted) {
		// Goes through the public setters rather than the fields, so a subclass that overrides
		// them sees both writes. Boolean.valueOf turns the primitive into the cached TRUE or
		// FALSE.
		setSecurityOfficerPin(securityOfficerPin);
		setSecurityOfficerPinEncrypted(Boolean.valueOf(encrypted));
	}
}
