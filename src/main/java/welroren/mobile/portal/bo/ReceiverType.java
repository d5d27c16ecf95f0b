/*
 * Names a kind of receiver as an entity whose only declared attribute is Name, which is only
 * checked for a length of up to 255 characters.
 */
package welroren.mobile.portal.bo;

import seltato.Entity;
import seltato.LookupException;

public class ReceiverType extends Entity{
	
	private static final long serialVersionUID = 20250708001L;

	private static final String[] attributeNames = new String[]{
			"Name"
	};

	@Override
	public void validate() throws LookupException {
		checkLength("Name", getName(),255);

	}

	@Override
	public String[] defAttributes() {

		return attributeNames;
	}

}
