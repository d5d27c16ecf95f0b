package seltato;

/**
 * ChangeLine class representing a single change.
 *
 */
public class ChangeLine {

	/**
	 * code of the change
	 */
	private final String code;

	//* amount of the change
	private final Integer delta;

	//* what the delta will be applied to
	private final String label;

	//* optional note
	private final String note;

	public ChangeLine(String code, Integer delta, String label, String note) {
		super();
		this.code = code;
		this.delta = delta;
		this.label = label;
		this.note = note;
	}

	public Integer getDelta() {
		return delta;
	}

	public String getLabel() {
		return label;
	}

	/** The country calling code of a phone number that PhoneNumberFormatter split (its delta). */
	public Integer getCountryCode() {
		return delta;
	}

	/** The national number of a phone number that PhoneNumberFormatter split (its label). */
	public String getNationalNumber() {
		return label;
	}

	/**
	 * null when no note is set
	 */
	public String getLowerNote() {
		// Uses the default locale for lowercasing.
		return this.note != null ? this.note.toLowerCase() : null;
	}

	@Override
	public String toString() {
		// A null note prints as "(null)". A delta of 5 with label "pts" prints "+5 pts (...)", and
		// a delta of -3 prints "+-3".
		return "+" + delta + " " + label + " (" + note + ")";
	}

	public String formatShort() {
		return "+" + delta + " " + label;
	}

	/** Same as {@link #formatShort()}. */
	public String format() {
		return formatShort();
	}

	public String formatWithLabel() {
		// delta must not be null here. A delta of 5 with label "pts" gives "5pts", with no sign
		// and no space.
		String number = delta.toString();
		return number + label;
	}

}
