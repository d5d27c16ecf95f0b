package welroren.secpki.bo;

import seltato.Entity;
import seltato.LookupException;

/**
 * A trusted list (of trust service providers) of a territory.
 */
public class TrustedList extends Entity {

	private static final long serialVersionUID = 20250801001L;

	/**
	 * The raw bytes of the list are kept as given; they are not copied.
	 */
	private byte[] content;
	private String territory;

	private static final String[] attributeNames = {
		"content",
		"territory"
	};

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	@Override
	public void validate() throws LookupException {
		// Only the territory length is checked, up to 255 characters. A null or empty content
		// passes, so a list without XML can be stored.
		checkMaxLength("territory", territory, 255);
	}

	/**
	 * @return the XML of the list
	 */
	public byte[] getContent() {
		return content;
	}

	public void setContent(byte[] content) {
		this.content = content;
	}

	public String getTerritory() {
		return territory;
	}

	public void setTerritory(String territory) {
		this.territory = territory;
	}
}
