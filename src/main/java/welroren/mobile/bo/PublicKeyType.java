/*
 * Holds a public key type lookup row whose only attribute is the inherited description. validate
 * requires the description and allows at most 125 characters.
 */
package welroren.mobile.bo;

import seltato.Entity;
import seltato.LookupException;

import welroren.bo.BoErrorType;

public class PublicKeyType extends Entity{

	private static final long serialVersionUID = 100002L;	

	private static final String attributeNames[] = { "Description"};
	
	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	@Override
	public void validate() throws LookupException {
		String description = getDescription();
		// 125 is the limit: a 125-character description passes and one of 126 fails with
		// VALUE_TOO_LONG.
		if (description == null){
			throw new LookupException(this, "Description", BoErrorType.VALUE_REQUIRED);
		} else if (description.length() > 125){
			throw new LookupException(this, "Description", BoErrorType.VALUE_TOO_LONG);
		}
	}	
}
