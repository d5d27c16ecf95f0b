/*
 * Entity for a data type of a setting value, declaring name and description, neither backed by a
 * field in this class.
 */
package welroren.bo;

import seltato.Entity;
import seltato.LookupException;

/**
 * A data type of a setting value.
 */
public class DataType extends Entity {

	private static final long serialVersionUID = 20250801001L;

	private static final String[] attributeNames = {
		"name",
		"description"
	};

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	@Override
	public void validate() throws LookupException {
		// name is declared but not checked; description must be present and at most 255
		// characters.
		checkRequired("description", getDescription());
		checkMaxLength("description", getDescription(), 255);
	}
}
