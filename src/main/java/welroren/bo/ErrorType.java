package welroren.bo;

import seltato.Entity;
import seltato.LookupException;

/**
 * Error type, a code table entry with its description
 */
public class ErrorType extends Entity {
	private static final long serialVersionUID = 100011L;

	/**
	 * The key is spelled "Description" with a capital D, the same as the attribute name passed to
	 * LookupException in validate.
	 */
	private static final String[] attributeNames = { "Description" };

	@Override
	public String[] defAttributes() { return attributeNames; }

	public ErrorType() {	 }

	@Override public boolean isAuditable() { return false; }

	@Override
	public void validate() throws LookupException {
		// The description is required and limited to 255 characters.
		String description = getDescription();
		if (description == null) {
			// Only null is rejected, so an empty description passes.
			throw new LookupException(this, "Description", BoErrorType.REQUIRED);
		}
		if (description.length() > 255) {
			throw new LookupException(this, "Description", BoErrorType.TOO_LONG);
		}
	}

}
