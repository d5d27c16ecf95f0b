package welroren.secpki.bo;

import seltato.Entity;

public class CardReaderType extends Entity
implements Comparable<CardReaderType> {

	private static final long serialVersionUID = 100008L;

	private static final String[] attributeNames = {
		"Description", 
		"CardReaderTypeId", 
	};

	@Override
	public boolean hasIdAttribute() { 
		return false; 
	}

	/**
	 * Returns the current attribute names
	 */
	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	/**
	 * Orders by id. A null argument or an argument without id makes this one greater; a missing
	 * own id makes it smaller.
	 */
	@Override
	public int compareTo(CardReaderType cardReaderType) {
		if (cardReaderType == null) {
			return 1;
		}
		if (cardReaderType.id == null) {
			return 1;
		}
		if (this.id == null) {
			return -1;
		}
		return this.id.compareTo(cardReaderType.id);
	}

	/**
	 * The name shown for this type: its description.
	 */
	public String getDisplayName() {
		return getDescription();
	}

	/**
	 * The id of this type as the server stores it (CardReaderTypeId).
	 */
	public Long getSecPkiServerId() {
		return getId();
	}

	@Override
	public String toString() {
		return getDescription();
	}

}
