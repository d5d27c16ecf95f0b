package seltato;

import java.io.Serializable;
import java.text.ParseException;
import java.util.Locale;

import welroren.mobile.bo.SignUpInvite;

/**
 * The personal data read from an identity card through an eID service: from the attributes of a
 * SAML assertion or from the claims of an OpenID Connect ID token. All values are kept as
 * received; the date of birth in the form yyyy-MM-dd.
 */
public class EidAttributes implements Serializable {

	private static final long serialVersionUID = 1L;

	private String givenNames;
	private String familyNames;
	private String birthName;
	private String academicTitle;
	private String dateOfBirth;
	private String placeOfBirth;
	private String nationality;
	private String street;
	private String zipCode;
	private String city;
	private String state;
	private String country;
	private String identityReport;

	/**
	 * Reads the attributes of an assertion of the eID service.
	 * @throws ParseException if the assertion has neither given names nor family names.
	 */
	public EidAttributes(SamlAssertion assertion) throws ParseException {
		for (SamlClaim claim : assertion.getClaims()) {
			String key = claim.getLocalName();
			// Only the first value of a claim is kept. A claim with no values sets its field to
			// null.
			String value = claim.getValues().isEmpty() ? null : claim.getValues().get(0);
			// Claims without a local name are skipped.
			if (key == null) {
				continue;
			}
			// Names are matched case-insensitively, and two attribute names share each of the name
			// and address fields. A later claim overwrites an earlier one.
			switch (key.toLowerCase(Locale.ROOT)) {
				case "givennames":
				case "currentgivenname":
					givenNames = value;
					break;
				case "familynames":
				case "currentfamilyname":
					familyNames = value;
					break;
				case "birthname":
					birthName = value;
					break;
				case "academictitle":
					academicTitle = value;
					break;
				case "dateofbirth":
					dateOfBirth = value;
					break;
				case "placeofbirth":
					// The first FreetextPlace or City child of any value wins, trimmed. Without
					// one, the first value is kept as text.
					placeOfBirth = freeTextOrFirst(claim, value);
					break;
				case "nationality":
					nationality = value;
					break;
				case "placeofresidence":
				case "currentaddress":
					// The address comes from the child elements of the values, not from the first
					// value as text.
					readStructuredPlace(claim);
					break;
				case "identityreport":
					identityReport = value;
					break;
				default:
					break;
			}
		}
		checkNames();
	}

	/**
	 * Reads the claims of the ID token of the user info of an eID service.
	 * @throws ParseException if the token has neither given names nor family names.
	 */
	public EidAttributes(JsonParser2 idToken) throws ParseException {
		JsonObject claims = idToken.getPayloadObject();
		givenNames = claims.getString("given_name");
		familyNames = claims.getString("family_name");
		birthName = claims.getString("birth_family_name");
		academicTitle = claims.getString("title");
		dateOfBirth = claims.getString("birthdate");
		placeOfBirth = claims.getString("place_of_birth");
		// When the claim reads as a JSON object, its locality member is taken instead.
		if (placeOfBirth != null && placeOfBirth.startsWith("{")) {
			placeOfBirth = subString(claims, "place_of_birth", "locality");
		}
		// nationalities is preferred; nationality is only the fallback.
		nationality = claims.getString("nationalities");
		if (nationality == null) {
			nationality = claims.getString("nationality");
		}
		if (nationality != null && nationality.startsWith("[")) {
			// Brackets, quotes and whitespace are dropped. For example, ["D", "AT"] becomes D,AT.
			nationality = nationality.replaceAll("[\\[\\]\"\\s]", "");
		}
		// Without an address claim all five address fields stay null. An address that is not an
		// object gives a ParseException.
		street = subString(claims, "address", "street_address");
		zipCode = subString(claims, "address", "postal_code");
		city = subString(claims, "address", "locality");
		state = subString(claims, "address", "region");
		country = subString(claims, "address", "country");
		identityReport = claims.getString("identity_report");
		checkNames();
	}

	private static String subString(JsonObject claims, String objectName, String member) throws ParseException {
		try {
			JsonObject o = claims.getObject(objectName);
			return o == null ? null : o.getString(member);
		} catch (JsonTypeException e) {
			throw new ParseException("The claim '" + objectName + "' is not an object", 0);
		}
	}

	private static String freeTextOrFirst(SamlClaim claim, String value) {
		for (XmlElement e : claim.getValueElements()) {
			for (XmlElement child : e.getChildren()) {
				if ("FreetextPlace".equalsIgnoreCase(child.getLocalName()) || "City".equalsIgnoreCase(child.getLocalName())) {
					return child.getTextContent().trim();
				}
			}
		}
		return value;
	}

	private void readStructuredPlace(SamlClaim claim) {
		for (XmlElement e : claim.getValueElements()) {
			readPlace(e);
		}
	}

	/**
	 * Unknown elements are searched recursively, so address parts may be nested at any depth. A
	 * later match overwrites an earlier one.
	 */
	private void readPlace(XmlElement e) {
		for (XmlElement child : e.getChildren()) {
			String text = child.getTextContent().trim();
			switch (child.getLocalName().toLowerCase(Locale.ROOT)) {
				case "street":
				case "thoroughfare":
					street = text;
					break;
				case "zipcode":
				case "postcode":
					zipCode = text;
					break;
				case "city":
				case "postname":
					city = text;
					break;
				case "state":
				case "adminunitsecondline":
					state = text;
					break;
				case "country":
				case "adminunitfirstline":
					country = text;
					break;
				default:
					readPlace(child);
					break;
			}
		}
	}

	/**
	 * Takes the names a sign-up invite was sent with: title, given name and last name.
	 */
	public EidAttributes(SignUpInvite invite) {
		// Unlike the other constructors, this one makes no name check, and all other fields stay
		// null.
		academicTitle = invite.getTitle();
		givenNames = invite.getGivenName();
		familyNames = invite.getLastName();
	}

	private void checkNames() throws ParseException {
		if (StringUtils.isEmpty(givenNames) && StringUtils.isEmpty(familyNames)) {
			throw new ParseException("The eID response contains neither given names nor family names", 0);
		}
	}

	public String getGivenNames() {
		return givenNames;
	}

	public String getFamilyNames() {
		return familyNames;
	}

	public String getBirthName() {
		return birthName;
	}

	public String getAcademicTitle() {
		return academicTitle;
	}

	public String getDateOfBirth() {
		return dateOfBirth;
	}

	public String getPlaceOfBirth() {
		return placeOfBirth;
	}

	public String getNationality() {
		return nationality;
	}

	public String getStreet() {
		return street;
	}

	public String getZipCode() {
		return zipCode;
	}

	public String getCity() {
		return city;
	}

	public String getState() {
		return state;
	}

	public String getCountry() {
		return country;
	}

	/**
	 * Gets the signed identity report of the eID service, or {@code null} if there is none.
	 */
	public String getIdentityReport() {
		return identityReport;
	}

	@Override
	public String toString() {
		return "EidAttributes[" + givenNames + " " + familyNames + ", born " + dateOfBirth + "]";
	}
}
