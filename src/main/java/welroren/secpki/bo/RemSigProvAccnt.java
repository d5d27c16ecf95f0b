/*
 * Holds a user's account at a remote signature provider together with identity data: names,
 * titles, birth data, address, nationality, phone, and identification status and validity. It also
 * carries provider, organization and user ids and usage dates. Several items exist twice under
 * different names and types, such as birthDate as a Date and dateOfBirth as a string, or firstName
 * and givenName. Each such pair is two separate fields, and nothing here keeps them in step.
 * validate bounds every String field to 255 characters and requires nothing, and the account's own
 * id is the inherited entity id, which getRemSigProvAccntId also reaches.
 */
package welroren.secpki.bo;

import java.util.Date;

import seltato.Entity;
import seltato.LookupException;

/**
 * The account of a user at a remote signature provider, with the identity data the provider verified.
 */
public class RemSigProvAccnt extends Entity {

	private static final long serialVersionUID = 20250801001L;

	/**
	 * The Boolean flags active, idRequired and paramsRequired are returned as stored, so a caller
	 * may get null.
	 */
	private Boolean active;
	private String address1;
	private String address2;
	private String altUserName;
	/**
	 * A Date. The string dateOfBirth below is a separate attribute and is not derived from it.
	 */
	private Date birthDate;
	private String birthPlace;
	private String city;
	/**
	 * dateUsed, identValidUntil and informDate are Date values that validate does not check.
	 */
	private Date dateUsed;
	private Long externalUserId;
	private String firstName;
	private Boolean idRequired;
	private Date identValidUntil;
	private String identifierId;
	/**
	 * A plain counter with no range check; informCount and informDate are set independently of
	 * each other.
	 */
	private Long informCount;
	private Date informDate;
	private String lastName;
	private String nationality;
	/**
	 * The only array field, kept out of attributeNames and out of validate.
	 */
	private String[] notNullFields;
	private Long orgId;
	private Boolean paramsRequired;
	/**
	 * providerId, providerType and remSigProvTypeId are three separate Long attributes.
	 */
	private Long providerId;
	private Long providerType;
	private Long recordId;
	private Long remSigProvTypeId;
	private String remSigProvUserName;
	/**
	 * Also reachable through getSignmeIdentityId and setSignmeIdentityId, which differ only in
	 * letter case and share this field.
	 */
	private String signMeIdentityId;
	private String state;
	private String title;
	private Long userIdId;
	private String userName;
	private String zipCode;
	/**
	 * From here on every identity item is a string, including the timestamps and dateOfBirth, so
	 * no format is enforced beyond the 255-character length bound.
	 */
	private String creatingOrgId;
	private String createdTimestamp;
	private String modifiedTimestamp;
	private String preferredLanguage;
	private String academicTitle;
	private String artisticName;
	private String givenName;
	private String dateOfBirth;
	private String placeOfBirth;
	private String mobilePhoneNumber;
	private String street;
	private String country;
	private String identStatus;
	private String minIdentStatus;

	/**
	 * 44 names, one for each field except notNullFields; the account id itself is not listed.
	 */
	private static final String[] attributeNames = {
		"active",
		"address1",
		"address2",
		"altUserName",
		"birthDate",
		"birthPlace",
		"city",
		"dateUsed",
		"externalUserId",
		"firstName",
		"idRequired",
		"identValidUntil",
		"identifierId",
		"informCount",
		"informDate",
		"lastName",
		"nationality",
		"orgId",
		"paramsRequired",
		"providerId",
		"providerType",
		"recordId",
		"remSigProvTypeId",
		"remSigProvUserName",
		"signMeIdentityId",
		"state",
		"title",
		"userIdId",
		"userName",
		"zipCode",
		"creatingOrgId",
		"createdTimestamp",
		"modifiedTimestamp",
		"preferredLanguage",
		"academicTitle",
		"artisticName",
		"givenName",
		"dateOfBirth",
		"placeOfBirth",
		"mobilePhoneNumber",
		"street",
		"country",
		"identStatus",
		"minIdentStatus"
	};

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	@Override
	public void validate() throws LookupException {
		// Each of the 29 String fields is checked against 255 characters, and a null string is
		// passed on to the check as well. Date, Long and Boolean fields, and notNullFields, are
		// not checked.
		checkMaxLength("address1", address1, 255);
		checkMaxLength("address2", address2, 255);
		checkMaxLength("altUserName", altUserName, 255);
		checkMaxLength("birthPlace", birthPlace, 255);
		checkMaxLength("city", city, 255);
		checkMaxLength("firstName", firstName, 255);
		checkMaxLength("identifierId", identifierId, 255);
		checkMaxLength("lastName", lastName, 255);
		checkMaxLength("nationality", nationality, 255);
		checkMaxLength("remSigProvUserName", remSigProvUserName, 255);
		checkMaxLength("signMeIdentityId", signMeIdentityId, 255);
		checkMaxLength("state", state, 255);
		checkMaxLength("title", title, 255);
		checkMaxLength("userName", userName, 255);
		checkMaxLength("zipCode", zipCode, 255);
		checkMaxLength("creatingOrgId", creatingOrgId, 255);
		checkMaxLength("createdTimestamp", createdTimestamp, 255);
		checkMaxLength("modifiedTimestamp", modifiedTimestamp, 255);
		checkMaxLength("preferredLanguage", preferredLanguage, 255);
		checkMaxLength("academicTitle", academicTitle, 255);
		checkMaxLength("artisticName", artisticName, 255);
		checkMaxLength("givenName", givenName, 255);
		checkMaxLength("dateOfBirth", dateOfBirth, 255);
		checkMaxLength("placeOfBirth", placeOfBirth, 255);
		checkMaxLength("mobilePhoneNumber", mobilePhoneNumber, 255);
		checkMaxLength("street", street, 255);
		checkMaxLength("country", country, 255);
		checkMaxLength("identStatus", identStatus, 255);
		// minIdentStatus and identStatus are both free text, and nothing here compares them.
		checkMaxLength("minIdentStatus", minIdentStatus, 255);
	}

	public Boolean getActive() {
		return active;
	}

	public void setActive(Boolean active) {
		this.active = active;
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

	public String getAltUserName() {
		return altUserName;
	}

	public void setAltUserName(String altUserName) {
		this.altUserName = altUserName;
	}

	public Date getBirthDate() {
		return birthDate;
	}

	/**
	 * Sets only birthDate; dateOfBirth keeps its own value.
	 */
	public void setBirthDate(Date birthDate) {
		this.birthDate = birthDate;
	}

	public String getBirthPlace() {
		return birthPlace;
	}

	public void setBirthPlace(String birthPlace) {
		this.birthPlace = birthPlace;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public Date getDateUsed() {
		return dateUsed;
	}

	public void setDateUsed(Date dateUsed) {
		this.dateUsed = dateUsed;
	}

	public Long getExternalUserId() {
		return externalUserId;
	}

	public void setExternalUserId(Long externalUserId) {
		this.externalUserId = externalUserId;
	}

	public String getFirstName() {
		return firstName;
	}

	/**
	 * givenName is a separate field, and this setter does not touch it.
	 */
	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	/**
	 * idRequired is only stored; nothing in this class acts on it.
	 */
	public Boolean getIdRequired() {
		return idRequired;
	}

	public void setIdRequired(Boolean idRequired) {
		this.idRequired = idRequired;
	}

	public Date getIdentValidUntil() {
		return identValidUntil;
	}

	public void setIdentValidUntil(Date identValidUntil) {
		this.identValidUntil = identValidUntil;
	}

	public String getIdentifierId() {
		return identifierId;
	}

	public void setIdentifierId(String identifierId) {
		this.identifierId = identifierId;
	}

	public Long getInformCount() {
		return informCount;
	}

	/**
	 * Null is accepted, as it is by every setter here.
	 */
	public void setInformCount(Long informCount) {
		this.informCount = informCount;
	}

	public Date getInformDate() {
		return informDate;
	}

	public void setInformDate(Date informDate) {
		this.informDate = informDate;
	}

	public String getLastName() {
		return lastName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public String getNationality() {
		return nationality;
	}

	public void setNationality(String nationality) {
		this.nationality = nationality;
	}

	/**
	 * Returns the array as held, or null if it was never set.
	 */
	public String[] getNotNullFields() {
		return notNullFields;
	}

	public void setNotNullFields(String[] notNullFields) {
		this.notNullFields = notNullFields;
	}

	public Long getOrgId() {
		return orgId;
	}

	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}

	public Boolean getParamsRequired() {
		return paramsRequired;
	}

	public void setParamsRequired(Boolean paramsRequired) {
		this.paramsRequired = paramsRequired;
	}

	public Long getProviderId() {
		return providerId;
	}

	/**
	 * Takes any Long, including null; providerType is set on its own.
	 */
	public void setProviderId(Long providerId) {
		this.providerId = providerId;
	}

	public Long getProviderType() {
		return providerType;
	}

	public void setProviderType(Long providerType) {
		this.providerType = providerType;
	}

	public Long getRecordId() {
		return recordId;
	}

	public void setRecordId(Long recordId) {
		this.recordId = recordId;
	}

	public Long getRemSigProvTypeId() {
		return remSigProvTypeId;
	}

	public void setRemSigProvTypeId(Long remSigProvTypeId) {
		this.remSigProvTypeId = remSigProvTypeId;
	}

	public String getRemSigProvUserName() {
		return remSigProvUserName;
	}

	public void setRemSigProvUserName(String remSigProvUserName) {
		this.remSigProvUserName = remSigProvUserName;
	}

	public String getSignMeIdentityId() {
		return signMeIdentityId;
	}

	public void setSignMeIdentityId(String signMeIdentityId) {
		this.signMeIdentityId = signMeIdentityId;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public Long getUserIdId() {
		return userIdId;
	}

	/**
	 * userIdId and externalUserId are separate ids, and this setter does not relate them.
	 */
	public void setUserIdId(Long userIdId) {
		this.userIdId = userIdId;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getZipCode() {
		return zipCode;
	}

	public void setZipCode(String zipCode) {
		this.zipCode = zipCode;
	}

	/**
	 * Not a field of its own: it delegates to the inherited getId, so it returns the same value as
	 * getId.
	 */
	public Long getRemSigProvAccntId() {
		return getId();
	}

	public void setRemSigProvAccntId(Long remSigProvAccntId) {
		// Calling this changes the entity id itself, the same as calling setId.
		setId(remSigProvAccntId);
	}

	/**
	 * The same attribute as signMeIdentityId.
	 */
	public String getSignmeIdentityId() {
		return signMeIdentityId;
	}

	/**
	 * Writes signMeIdentityId, so setSignMeIdentityId and this setter overwrite each other.
	 */
	public void setSignmeIdentityId(String signmeIdentityId) {
		this.signMeIdentityId = signmeIdentityId;
	}

	public String getCreatingOrgId() {
		return creatingOrgId;
	}

	public void setCreatingOrgId(String creatingOrgId) {
		this.creatingOrgId = creatingOrgId;
	}

	public String getCreatedTimestamp() {
		return createdTimestamp;
	}

	/**
	 * The timestamp is kept as text exactly as given, and no parsing or comparison takes place in
	 * this class.
	 */
	public void setCreatedTimestamp(String createdTimestamp) {
		this.createdTimestamp = createdTimestamp;
	}

	public String getModifiedTimestamp() {
		return modifiedTimestamp;
	}

	public void setModifiedTimestamp(String modifiedTimestamp) {
		this.modifiedTimestamp = modifiedTimestamp;
	}

	public String getPreferredLanguage() {
		return preferredLanguage;
	}

	public void setPreferredLanguage(String preferredLanguage) {
		this.preferredLanguage = preferredLanguage;
	}

	public String getAcademicTitle() {
		return academicTitle;
	}

	public void setAcademicTitle(String academicTitle) {
		this.academicTitle = academicTitle;
	}

	public String getArtisticName() {
		return artisticName;
	}

	public void setArtisticName(String artisticName) {
		this.artisticName = artisticName;
	}

	public String getGivenName() {
		return givenName;
	}

	public void setGivenName(String givenName) {
		this.givenName = givenName;
	}

	public String getDateOfBirth() {
		return dateOfBirth;
	}

	/**
	 * The text form of the birth date, kept apart from the Date field birthDate; writing one never
	 * updates the other.
	 */
	public void setDateOfBirth(String dateOfBirth) {
		this.dateOfBirth = dateOfBirth;
	}

	public String getPlaceOfBirth() {
		return placeOfBirth;
	}

	public void setPlaceOfBirth(String placeOfBirth) {
		this.placeOfBirth = placeOfBirth;
	}

	public String getMobilePhoneNumber() {
		return mobilePhoneNumber;
	}

	public void setMobilePhoneNumber(String mobilePhoneNumber) {
		this.mobilePhoneNumber = mobilePhoneNumber;
	}

	public String getStreet() {
		return street;
	}

	/**
	 * street, address1 and address2 are separate fields, and none is built from the others.
	 */
	public void setStreet(String street) {
		this.street = street;
	}

	public String getCountry() {
		return country;
	}

	public void setCountry(String country) {
		this.country = country;
	}

	public String getIdentStatus() {
		return identStatus;
	}

	public void setIdentStatus(String identStatus) {
		this.identStatus = identStatus;
	}

	public String getMinIdentStatus() {
		return minIdentStatus;
	}

	/**
	 * Any text up to 255 characters passes validate; no set of allowed statuses is checked here.
	 */
	public void setMinIdentStatus(String minIdentStatus) {
		this.minIdentStatus = minIdentStatus;
	}
}
