/*
 * An organization's value pattern with a name, an optional description and a defaultValPattern
 * flag. validate checks these in order: orgId is present, the name is present and has at most 255
 * characters, the description has at most 255 characters when set, and the flag is present. The
 * first failure throws a LookupException.
 */
package welroren.bo;

import seltato.Entity;
import seltato.LookupException;

public class EMailValPattern extends Entity {
	private static final long serialVersionUID = 20210826001L;

	private static final String[] attributeNames = { "orgId", "name", "Description", "defaultValPattern" };

	private Long      orgId;
	private Boolean   defaultValPattern;

	@Override 
	public String[] defAttributes() { return attributeNames; }

	@Override
	public void validate() throws LookupException {
		if (getOrgId() == null) {
			throw new LookupException(this, "OrgId", BoErrorType.REQUIRED);
		}

		String value = getName();
		if (value == null) {
			throw new LookupException(this, "Name", BoErrorType.REQUIRED);
		} 
		else if (value.length() > 255) {
			throw new LookupException(this, "Name", BoErrorType.TOO_LONG);
		}	

		value = getDescription();
		if ((value != null) && (value.length() > 255)) {
			throw new LookupException(this, "Description", BoErrorType.TOO_LONG);
		}

		// A null flag is rejected, so every pattern must say explicitly whether it is the default.
		if (getDefaultValPattern() == null) 
			throw new LookupException(this, "defaultValPattern", BoErrorType.REQUIRED);

	}

	public Long getOrgId() { return orgId; }
	public void setOrgId(Long orgId) { this.orgId = orgId; }	
	public Boolean getDefaultValPattern() { return defaultValPattern; }
	public void setDefaultValPattern(Boolean defaultValPattern) { this.defaultValPattern = defaultValPattern; }
	
}
