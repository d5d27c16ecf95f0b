package welroren.bo;

import seltato.Entity;
import seltato.LookupException;

/**
 * An IP address range and the city it is assigned to.
 */
public class CityWhoIsIP extends Entity {

	private static final long serialVersionUID = 20250801001L;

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
