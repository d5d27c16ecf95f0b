/*
 * Value pairing a card reader type with an optional PC/SC reader name. It sorts by name first,
 * with null names before set ones, then by type, with a null type placed first. Its text is the
 * PC/SC name when that has more than one character, and the type's display name otherwise.
 */
package seltato;

import welroren.secpki.bo.CardReaderType;

public class ReaderTypeChoice implements Comparable<ReaderTypeChoice> {
	private CardReaderType readerType;
	private String name;

	public ReaderTypeChoice(CardReaderType readerType, String name) {
		this.readerType = readerType;
		this.name = name;
	}

	public CardReaderType getReaderType() {
		return readerType;
	}

	public String getName() {
		return name;
	}

	public int compareTo(ReaderTypeChoice o) {
		if (null == o) {
			return 1;
		}
		if (null != o.name) {
			if (null != name) {
				return name.compareTo(o.name);
			} else {
				return -1;
			}
		} else {
			if (null != name) {
				return 1;
			}
		}

		if (null == o.readerType) {
			return 1;
		}

		if (null == readerType) {
			return -1;
		}
		return readerType.compareTo(o.readerType);
	}
	
	@Override
	public String toString() {
		if ((null == name) || (name.length() <= 1)) {
			return readerType.getDisplayName();
		}
		return "PC/SC: " + name;
	}
}
