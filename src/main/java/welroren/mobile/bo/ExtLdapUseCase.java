package welroren.mobile.bo;

import seltato.Entity;
import seltato.LookupException;

/**
 * A use case an external LDAP directory serves.
 */
public class ExtLdapUseCase extends Entity {

	private static final long serialVersionUID = 20250801001L;

	private Long extLdapDirId;
	private ExtLdapUseCase joinPattern;
	private Long useCaseId;
	private String requiredUserGroup;
	private String searchAttributes;

	/**
	 * joinPattern is not an attribute. It is only a link to another use case.
	 */
	private static final String[] attributeNames = {
		"extLdapDirId",
		"useCaseId",
		"requiredUserGroup",
		"searchAttributes"
	};

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	@Override
	public void validate() throws LookupException {
	}

	public Long getExtLdapDirId() {
		return extLdapDirId;
	}

	public void setExtLdapDirId(Long extLdapDirId) {
		this.extLdapDirId = extLdapDirId;
	}

	public ExtLdapUseCase getJoinPattern() {
		return joinPattern;
	}

	public void setJoinPattern(ExtLdapUseCase joinPattern) {
		this.joinPattern = joinPattern;
		// The pattern is also handed to setSelectListPattern. Assigning the field some other way
		// would skip that.
		setSelectListPattern(joinPattern);
	}

	public Long getUseCaseId() {
		return useCaseId;
	}

	public void setUseCaseId(Long useCaseId) {
		this.useCaseId = useCaseId;
	}

	/** The LDAP group a user must belong to for this use case, or null when no group is checked. */
	public String getRequiredUserGroup() {
		return requiredUserGroup;
	}

	public void setRequiredUserGroup(String requiredUserGroup) {
		this.requiredUserGroup = requiredUserGroup;
	}

	/** The LDAP attributes users are searched by for this use case, separated by ';', or null for the default search. */
	public String getSearchAttributes() {
		return searchAttributes;
	}

	public void setSearchAttributes(String searchAttributes) {
		this.searchAttributes = searchAttributes;
	}
}
