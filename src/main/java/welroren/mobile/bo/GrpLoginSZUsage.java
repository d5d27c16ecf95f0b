package welroren.mobile.bo;

import seltato.Entity;
import seltato.LookupException;

/**
 * The use of a security zone by a group login setting.
 */
public class GrpLoginSZUsage extends Entity {

	private static final long serialVersionUID = 20250801001L;

	/**
	 * This entity declares no attributes, so defAttributes returns an empty array.
	 */
	private static final String[] attributeNames = {

	};

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	@Override
	public void validate() throws LookupException {
	}
}
