package seltato;

import java.text.ParseException;
import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * A SAML 2.0 assertion of a response: its subject, its conditions, its authentication statements
 * and its attributes. The constructor checks the times of the conditions and the recipient of the
 * subject confirmation.
 */
public class SamlAssertion {

	/** Tolerated difference of the clocks, in seconds. */
	private static final long CLOCK_SKEW_SECONDS = 180;

	private final XmlElement element;
	private final String nameId;
	private final boolean signed;
	private final List<XmlElement> authnStatements;
	private final List<SamlClaim> claims;

	/**
	 * Reads and checks an assertion.
	 * @param element The {@code Assertion} element.
	 * @param spName The assertion consumer URL the assertion was sent to.
	 * @throws ParseException if the assertion is malformed, expired or meant for another recipient.
	 */
	public SamlAssertion(XmlElement element, String spName) throws ParseException {
		this.element = element;
		if (SamlClaim.attributeValue(element, "ID") == null) {
			throw new ParseException("SAML Assertion does not contain required attribute \"ID\"", 0);
		}
		String version = SamlClaim.attributeValue(element, "Version");
		if (!"2.0".equals(version)) {
			throw new ParseException("SAML Assertion does not contain required attribute \"Version\" with value \"2.0\"", 0);
		}
		// Only records whether a Signature child exists; the signature is not checked here.
		this.signed = element.hasChild("Signature");

		String subjectNameId = null;
		XmlElement subject = element.getChild("Subject");
		if (subject != null) {
			XmlElement nameIdElement = subject.getChild("NameID");
			if (nameIdElement != null) {
				subjectNameId = nameIdElement.getTextContent().trim();
			}
			for (XmlElement confirmation : subject.getChildren("SubjectConfirmation")) {
				XmlElement data = confirmation.getChild("SubjectConfirmationData");
				if (data != null) {
					String recipient = SamlClaim.attributeValue(data, "Recipient");
					// A missing Recipient or a null spName skips this check; every confirmation
					// that has data is checked, not only the first.
					if (recipient != null && spName != null && !spName.equals(recipient)) {
						throw new ParseException("SAML Assertion is meant for the recipient \"" + recipient + "\", not \"" + spName + "\"", 0);
					}
					checkNotOnOrAfter(data, "SubjectConfirmationData");
				}
			}
		}
		this.nameId = subjectNameId;

		XmlElement conditions = element.getChild("Conditions");
		if (conditions != null) {
			String notBefore = SamlClaim.attributeValue(conditions, "NotBefore");
			// NotBefore may lie up to CLOCK_SKEW_SECONDS in the future: with 180 seconds, an
			// assertion from a clock three minutes ahead still passes.
			if (notBefore != null && parseInstant(notBefore).isAfter(Instant.now().plusSeconds(CLOCK_SKEW_SECONDS))) {
				throw new ParseException("SAML Assertion is not valid before " + notBefore, 0);
			}
			checkNotOnOrAfter(conditions, "Conditions");
		}

		// The statements are kept as elements, in document order.
		this.authnStatements = Collections.unmodifiableList(Arrays.asList(element.getChildren("AuthnStatement")));
		List<SamlClaim> list = new ArrayList<>();
		for (XmlElement statement : element.getChildren("AttributeStatement")) {
			for (XmlElement attribute : statement.getChildren("Attribute")) {
				list.add(new SamlClaim(attribute));
			}
		}
		this.claims = Collections.unmodifiableList(list);
	}

	private static void checkNotOnOrAfter(XmlElement e, String what) throws ParseException {
		String notOnOrAfter = SamlClaim.attributeValue(e, "NotOnOrAfter");
		// The assertion counts as expired only once NotOnOrAfter is at or before now minus the
		// skew, so it is still accepted up to 180 seconds after the stated time.
		if (notOnOrAfter != null && !parseInstant(notOnOrAfter).isAfter(Instant.now().minusSeconds(CLOCK_SKEW_SECONDS))) {
			throw new ParseException("SAML Assertion " + what + " expired at " + notOnOrAfter, 0);
		}
	}

	private static Instant parseInstant(String value) throws ParseException {
		try {
			// A time that Instant.parse rejects becomes a ParseException, so it fails like any
			// malformed assertion.
			return Instant.parse(value);
		} catch (DateTimeParseException e) {
			throw new ParseException("SAML Assertion contains the invalid time \"" + value + "\"", 0);
		}
	}

	public XmlElement getElement() {
		return element;
	}

	/**
	 * Gets the {@code NameID} of the subject, or {@code null}.
	 */
	public String getNameId() {
		return nameId;
	}

	/**
	 * Tells whether the assertion holds its own XML signature.
	 */
	public boolean isSigned() {
		return signed;
	}

	public List<XmlElement> getAuthnStatements() {
		return authnStatements;
	}

	public List<SamlClaim> getClaims() {
		return claims;
	}

	/**
	 * Gets the value of a claim, or {@code null} if the assertion has none of that name.
	 */
	public String getClaim(String claimName) {
		for (SamlClaim claim : claims) {
			// The first claim with the name and at least one value wins; later claims of the same
			// name are not looked at.
			String value = claim.getValue(claimName);
			if (value != null) {
				return value;
			}
		}
		return null;
	}
}
