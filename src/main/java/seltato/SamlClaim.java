package seltato;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * One {@code Attribute} of the {@code AttributeStatement} of a SAML assertion: a name with one or
 * more values.
 */
public class SamlClaim {

	private final String name;
	private final String friendlyName;
	private final List<String> values;
	private final List<XmlElement> valueElements;

	/**
	 * Reads a claim from its {@code Attribute} element.
	 */
	public SamlClaim(XmlElement attribute) {
		this.name = attributeValue(attribute, "Name");
		this.friendlyName = attributeValue(attribute, "FriendlyName");
		List<String> texts = new ArrayList<>();
		List<XmlElement> elements = new ArrayList<>();
		for (XmlElement value : attribute.getChildren("AttributeValue")) {
			elements.add(value);
			String text = value.getTextContent();
			// A value without text becomes an empty string, so values and valueElements keep the
			// same size and order.
			texts.add(text == null ? "" : text.trim());
		}
		this.values = Collections.unmodifiableList(texts);
		this.valueElements = Collections.unmodifiableList(elements);
	}

	static String attributeValue(XmlElement element, String attributeName) {
		PrefixedName attr = element.getAttribute(attributeName);
		return attr == null ? null : attr.getValue(false);
	}

	public String getName() {
		return name;
	}

	public String getFriendlyName() {
		return friendlyName;
	}

	/**
	 * Gets the name without its namespace: the part after the last '/', ':' or '#'.
	 */
	public String getLocalName() {
		if (name == null) {
			return null;
		}
		int i = Math.max(name.lastIndexOf('/'), Math.max(name.lastIndexOf(':'), name.lastIndexOf('#')));
		return name.substring(i + 1);
	}

	public List<String> getValues() {
		return values;
	}

	public List<XmlElement> getValueElements() {
		return valueElements;
	}

	/**
	 * Tells whether the claim has the given name (its full name, its friendly name or its local
	 * name, ignoring case).
	 */
	public boolean hasName(String claimName) {
		// The full name must match exactly; the friendly and local names match in any case.
		return claimName != null && (claimName.equals(name) || claimName.equalsIgnoreCase(friendlyName)
				|| claimName.equalsIgnoreCase(getLocalName()));
	}

	/**
	 * Gets the value of this claim if it has the given name.
	 * @return The values joined by ',', or {@code null} if the name differs or there is no value.
	 */
	public String getValue(String claimName) {
		if (!hasName(claimName) || values.isEmpty()) {
			return null;
		}
		return String.join(",", values);
	}

	/**
	 * Adds this claim to a map of attribute names and values.
	 */
	public void addTo(Map<String, String> attributes) {
		if (name != null && !values.isEmpty()) {
			// A later claim of the same name overwrites the earlier entry; claims without a name
			// or without values are left out.
			attributes.put(name, String.join(",", values));
		}
	}

	@Override
	public String toString() {
		return name + "=" + values;
	}
}
