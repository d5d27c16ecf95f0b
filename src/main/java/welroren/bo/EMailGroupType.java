/*
 * Describes a kind of e-mail group by a short name and a description. validate requires both and
 * throws a LookupException at the first failing check: the short name may have at most 100
 * characters and the description at most 255. The type is neither auditable nor versioned.
 */
package welroren.bo;

import seltato.Entity;
import seltato.LookupException;

/**
 * used to describe behavior of email group 
 */
public class EMailGroupType extends Entity {
	private static final long serialVersionUID = 20210826001L;
	
	// idAttr is "eMailGroupTypeId"
	private static final String[] attributeNames = { "eMailGroupTypeId", "shortName", "description" };

	@Override 
	public String[] defAttributes() { return attributeNames; }
	
	@Override public boolean isAuditable() { return false; }
	@Override public boolean isVersioned() { return false; }
	
	@Override
	public void validate() throws LookupException {
		String value = getShortName();
		if (value == null) {
			throw new LookupException(this, "ShortName", BoErrorType.REQUIRED);
		}
		else if (value.length() > 100) {
			throw new LookupException(this, "ShortName", BoErrorType.TOO_LONG);
		}

		value = getDescription();
		if (value == null) {
			throw new LookupException(this, "Description", BoErrorType.REQUIRED);
		}
		else if (value.length() > 255) {
			throw new LookupException(this, "Description", BoErrorType.TOO_LONG);
		}	
	}
	
	/**
	 * The id column is eMailGroupTypeId, which is also first in attributeNames.
	 */
	@Override public String getIdAttributeName() { return "eMailGroupTypeId"; }

}
