/*
 * Assembles a SAML 2.0 authentication request as XML text by plain string building. The fluent
 * setters only store optional parts, and build() writes them: first the root attributes, then the
 * child elements in the order Issuer, Extensions, NameIDPolicy, which is the order the SAML schema
 * requires. The ID and IssueInstant are fixed when the builder is created, so repeated calls to
 * build() or toString() give the same ID and time.
 */
package seltato;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TimeZone;

/**
 * Builds a SAML 2.0 AuthnRequest (samlp:AuthnRequest) of a service provider: its ID and time, the
 * destination and assertion consumer URL, the issuer, the name ID policy and optional extensions.
 */
public class AuthnRequestBuilder {

	public static final String NS_SAMLP = "urn:oasis:names:tc:SAML:2.0:protocol";
	public static final String NS_SAML = "urn:oasis:names:tc:SAML:2.0:assertion";
	public static final String BINDING_POST = "urn:oasis:names:tc:SAML:2.0:bindings:HTTP-POST";

	private final String destination;
	private final String id;
	/**
	 * The time is taken at construction, not at build(), so a builder that is kept for a while
	 * before sending carries the older time.
	 */
	private final Date issueInstant = new Date();
	private String assertionConsumerUrl;
	private String issuer;
	private String nameIdFormat;
	private boolean forceAuthn;
	private boolean passive;
	private XmlElement extensions;
	/**
	 * LinkedHashMap keeps the declarations in the order they were added, and adding the same
	 * prefix again replaces its URI.
	 */
	private final Map<String, String> namespaces = new LinkedHashMap<>();

	public AuthnRequestBuilder(String destination) {
		this.destination = destination;
		// The ID must start with a letter (xs:ID).
		this.id = "_" + HexUtil.toHex(RandomBytes.generate(20));
	}

	public String getId() {
		return id;
	}

	public String getDestination() {
		return destination;
	}

	public AuthnRequestBuilder setAssertionConsumerUrl(String assertionConsumerUrl) {
		this.assertionConsumerUrl = assertionConsumerUrl;
		return this;
	}

	public String getAssertionConsumerUrl() {
		return assertionConsumerUrl;
	}

	public AuthnRequestBuilder setIssuer(String issuer) {
		this.issuer = issuer;
		return this;
	}

	public AuthnRequestBuilder setNameIdFormat(String nameIdFormat) {
		this.nameIdFormat = nameIdFormat;
		return this;
	}

	public AuthnRequestBuilder setForceAuthn(boolean forceAuthn) {
		this.forceAuthn = forceAuthn;
		return this;
	}

	public boolean isForceAuthn() {
		return forceAuthn;
	}

	public AuthnRequestBuilder setPassive(boolean passive) {
		this.passive = passive;
		return this;
	}

	public AuthnRequestBuilder setExtensions(XmlElement extensions) {
		this.extensions = extensions;
		return this;
	}

	/** Declares a further namespace prefix on the request element. */
	public AuthnRequestBuilder addNamespace(String prefix, String uri) {
		namespaces.put(prefix, uri);
		return this;
	}

	/**
	 * @return the AuthnRequest as XML text (without XML declaration)
	 */
	public String build() {
		// A new formatter is made on each call because SimpleDateFormat is not thread-safe; it
		// writes UTC time to whole seconds with a literal Z.
		SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
		utc.setTimeZone(TimeZone.getTimeZone("UTC"));
		StringBuilder xml = new StringBuilder();
		xml.append("<samlp:AuthnRequest xmlns:samlp=\"").append(NS_SAMLP).append("\" xmlns:saml=\"").append(NS_SAML).append('"');
		for (Map.Entry<String, String> ns : namespaces.entrySet()) {
			// The URI is escaped as an attribute value, while the prefix is written exactly as
			// given.
			xml.append(" xmlns:").append(ns.getKey()).append("=\"").append(XmlText.escape(ns.getValue(), true)).append('"');
		}
		xml.append(" ID=\"").append(id).append("\" Version=\"2.0\" IssueInstant=\"").append(utc.format(issueInstant)).append('"');
		if (destination != null) {
			xml.append(" Destination=\"").append(XmlText.escape(destination, true)).append('"');
		}
		// ProtocolBinding is written only together with the consumer URL and names HTTP-POST as
		// the way the response is returned to it.
		if (assertionConsumerUrl != null) {
			xml.append(" AssertionConsumerServiceURL=\"").append(XmlText.escape(assertionConsumerUrl, true)).append('"');
			xml.append(" ProtocolBinding=\"").append(BINDING_POST).append('"');
		}
		// ForceAuthn and IsPassive are left out when false, which is their SAML default.
		if (forceAuthn) {
			xml.append(" ForceAuthn=\"true\"");
		}
		if (passive) {
			xml.append(" IsPassive=\"true\"");
		}
		xml.append('>');
		if (issuer != null) {
			xml.append("<saml:Issuer>").append(XmlText.escape(issuer, false)).append("</saml:Issuer>");
		}
		if (extensions != null) {
			// The extension element is serialized as it is, without further escaping, inside
			// samlp:Extensions.
			xml.append("<samlp:Extensions>").append(extensions.serialize()).append("</samlp:Extensions>");
		}
		if (nameIdFormat != null) {
			// AllowCreate is always true whenever a name ID format is set.
			xml.append("<samlp:NameIDPolicy Format=\"").append(XmlText.escape(nameIdFormat, true)).append("\" AllowCreate=\"true\"/>");
		}
		xml.append("</samlp:AuthnRequest>");
		return xml.toString();
	}

	@Override
	public String toString() {
		// Each call rebuilds the XML; the ID and the time stay the same because both are fields.
		return build();
	}
}
