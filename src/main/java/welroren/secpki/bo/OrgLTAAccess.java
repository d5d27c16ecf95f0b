/*
 * Records an organization's access to the long term archive as a free-text access value and a
 * recipients string. validate only bounds the lengths of the two strings and leaves orgId
 * unchecked, so orgId may be null.
 */
package welroren.secpki.bo;

import seltato.Entity;
import seltato.LookupException;

/**
 * The access of an organization to the long term archive.
 */
public class OrgLTAAccess extends Entity {

	private static final long serialVersionUID = 20250801001L;

	private String accessValue;
	private Long orgId;
	private String recipients;

	private static final String[] attributeNames = {
		"accessValue",
		"orgId",
		"recipients"
	};

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	@Override
	public void validate() throws LookupException {
		// The access value may run to 4000 characters, far above the 255 allowed for recipients.
		checkMaxLength("accessValue", accessValue, 4000);
		checkMaxLength("recipients", recipients, 255);
	}

	public String getAccessValue() {
		return accessValue;
	}

	public void setAccessValue(String accessValue) {
		this.accessValue = accessValue;
	}

	public Long getOrgId() {
		return orgId;
	}

	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}

	public String getRecipients() {
		return recipients;
	}

	public void setRecipients(String recipients) {
		this.recipients = recipients;
	}
}
