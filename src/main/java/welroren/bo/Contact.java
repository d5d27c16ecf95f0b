/*
 * Entity for an address and phone record of a person, with one field per column plus a loaded
 * Person object. Callers fill it through setters; validate then requires personId and caps every
 * one of the eleven string fields at 255 characters. Several accessor pairs are aliases: contactId
 * maps to the inherited entity id, phone and telNr to telephone, and zip to zipCode, so a write
 * through any alias changes the one underlying field.
 */
package welroren.bo;

import seltato.Entity;
import seltato.LookupException;

import welroren.user.bo.Person;

/**
 * A contact (address and phone data) of a person; its type says whether it is the own address of the
 * person or a shipping address.
 */
public class Contact extends Entity {

	private static final long serialVersionUID = 20250801001L;

	private String address1;
	private String address2;
	private String city;
	private String co;
	/**
	 * Holds a ContactType id such as ContactType.PERSON (1) or ContactType.SHIPPING_ADDRESS (2);
	 * nothing in this class fills in a default when it is null.
	 */
	private Long contactType;
	private String countryCode;
	private Long countryId;
	private String countryName;
	private String houseNumber;
	private Long orgId;
	/**
	 * Held next to personId; setPerson does not touch personId and setPersonId does not touch
	 * person, so a caller has to keep the two in step.
	 */
	private Person person;
	private Long personId;
	private String state;
	private String street;
	private String telephone;
	private String zipCode;

	/**
	 * Leaves out countryCode, countryName and person, which are held on the object and, for the
	 * two strings, length-checked, but are not declared attributes.
	 */
	private static final String[] attributeNames = {
		"address1",
		"address2",
		"city",
		"co",
		"contactType",
		"countryId",
		"houseNumber",
		"orgId",
		"personId",
		"state",
		"street",
		"telephone",
		"zipCode"
	};

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	@Override
	public void validate() throws LookupException {
		// personId is the one required value; it is checked before any length check.
		checkRequired("personId", getPersonId());
		// Every string gets the same 255-character limit, e.g. a 256-character street fails while
		// 255 characters pass.
		checkMaxLength("address1", address1, 255);
		checkMaxLength("address2", address2, 255);
		checkMaxLength("city", city, 255);
		checkMaxLength("co", co, 255);
		checkMaxLength("countryCode", countryCode, 255);
		checkMaxLength("countryName", countryName, 255);
		checkMaxLength("houseNumber", houseNumber, 255);
		checkMaxLength("state", state, 255);
		checkMaxLength("street", street, 255);
		checkMaxLength("telephone", telephone, 255);
		checkMaxLength("zipCode", zipCode, 255);
	}

	public String getAddress1() {
		return address1;
	}

	public void setAddress1(String address1) {
		this.address1 = address1;
	}

	public String getAddress2() {
		return address2;
	}

	public void setAddress2(String address2) {
		this.address2 = address2;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getCo() {
		return co;
	}

	public void setCo(String co) {
		this.co = co;
	}

	public Long getContactType() {
		return contactType;
	}

	public void setContactType(Long contactType) {
		this.contactType = contactType;
	}

	public String getCountryCode() {
		return countryCode;
	}

	public void setCountryCode(String countryCode) {
		this.countryCode = countryCode;
	}

	public Long getCountryId() {
		return countryId;
	}

	public void setCountryId(Long countryId) {
		this.countryId = countryId;
	}

	public String getCountryName() {
		return countryName;
	}

	public void setCountryName(String countryName) {
		this.countryName = countryName;
	}

	public String getHouseNumber() {
		return houseNumber;
	}

	public void setHouseNumber(String houseNumber) {
		this.houseNumber = houseNumber;
	}

	public Long getOrgId() {
		return orgId;
	}

	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}

	public Person getPerson() {
		return person;
	}

	public void setPerson(Person person) {
		this.person = person;
	}

	public Long getPersonId() {
		return personId;
	}

	public void setPersonId(Long personId) {
		this.personId = personId;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	public String getStreet() {
		return street;
	}

	public void setStreet(String street) {
		this.street = street;
	}

	public String getTelephone() {
		return telephone;
	}

	public void setTelephone(String telephone) {
		this.telephone = telephone;
	}

	public String getZipCode() {
		return zipCode;
	}

	public void setZipCode(String zipCode) {
		this.zipCode = zipCode;
	}

	/**
	 * There is no contactId field: the value is the inherited entity id.
	 */
	public Long getContactId() {
		return getId();
	}

	public void setContactId(Long contactId) {
		setId(contactId);
	}

	/**
	 * The same attribute as telephone.
	 */
	public String getPhone() {
		return telephone;
	}

	public void setPhone(String phone) {
		// Writes telephone, so after setPhone("1") both getTelNr() and getTelephone() return "1".
		this.telephone = phone;
	}

	/**
	 * The same attribute as telephone.
	 */
	public String getTelNr() {
		return telephone;
	}

	public void setTelNr(String telNr) {
		// Writes telephone as well, replacing any value set through setPhone or setTelephone.
		this.telephone = telNr;
	}

	/**
	 * The same attribute as zipCode.
	 */
	public String getZip() {
		return zipCode;
	}

	public void setZip(String zip) {
		// Writes zipCode, so getZipCode() returns the value passed here.
		this.zipCode = zip;
	}
}
