package welroren.mobile.bo;

import java.util.List;

import seltato.Entity;
import seltato.LookupException;

/**
 * A group of an external directory (LDAP or OIDC identity provider) that users of an organization
 * belong to.
 */
public class ExtUserGroup extends Entity {

	private static final long serialVersionUID = 20250801001L;

	private List<UsrGrpExtGrpMap> assignments;
	private Long externalId;
	private Long groupId;
	private String groupName;
	private Long orgId;
	private Long providerId;
	private Integer typeId;
	private List<Long> userGroupIds;

	/**
	 * assignments and userGroupIds are not in the list. "name" has no field declared here.
	 */
	private static final String[] attributeNames = {
		"externalId",
		"groupId",
		"groupName",
		"orgId",
		"providerId",
		"typeId",
		"name"
	};

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	@Override
	public void validate() throws LookupException {
		// orgId, typeId and providerId are required. groupName is only limited to 255 characters.
		// externalId and groupId are not checked.
		checkRequired("orgId", getOrgId());
		checkRequired("typeId", getTypeId());
		checkRequired("providerId", getProviderId());
		checkMaxLength("groupName", groupName, 255);
	}

	public List<UsrGrpExtGrpMap> getAssignments() {
		return assignments;
	}

	public void setAssignments(List<UsrGrpExtGrpMap> assignments) {
		this.assignments = assignments;
	}

	public Long getExternalId() {
		return externalId;
	}

	public void setExternalId(Long externalId) {
		this.externalId = externalId;
	}

	public Long getGroupId() {
		return groupId;
	}

	public void setGroupId(Long groupId) {
		this.groupId = groupId;
	}

	public String getGroupName() {
		return groupName;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	public Long getOrgId() {
		return orgId;
	}

	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}

	public Long getProviderId() {
		return providerId;
	}

	public void setProviderId(Long providerId) {
		this.providerId = providerId;
	}

	public Integer getTypeId() {
		return typeId;
	}

	public void setTypeId(Integer typeId) {
		this.typeId = typeId;
	}

	/**
	 * Overload for Long values. Null stays null. intValue keeps only the low 32 bits, so
	 * 4294967297L is stored as 1.
	 */
	public void setTypeId(Long typeId) {
		this.typeId = typeId == null ? null : Integer.valueOf(typeId.intValue());
	}

	public List<Long> getUserGroupIds() {
		return userGroupIds;
	}

	public void setUserGroupIds(List<Long> userGroupIds) {
		this.userGroupIds = userGroupIds;
	}

	/**
	 * The same attribute as providerId.
	 */
	public Long getDirectoryId() {
		return providerId;
	}

	/**
	 * Writes providerId, so this setter and setProviderId overwrite each other.
	 */
	public void setDirectoryId(Long directoryId) {
		this.providerId = directoryId;
	}

	/**
	 * The same attribute as typeId.
	 */
	public Integer getType() {
		return typeId;
	}

	/**
	 * Writes typeId, so this setter and both setTypeId overloads overwrite each other.
	 */
	public void setType(Integer type) {
		this.typeId = type;
	}

	/** the type of a group of an LDAP directory */
	public static final long TYPE_LDAP = 1L;
	/** the type of a group of an OIDC identity provider */
	public static final long TYPE_OIDC = 2L;

	/**
	 * @return whether the group is one of an LDAP directory (type 1)
	 */
	public boolean isLdap() {
		// Compared as long because typeId is an Integer and the constants are long. A null type is
		// neither LDAP nor OIDC.
		return getTypeId() != null && getTypeId().longValue() == TYPE_LDAP;
	}

	/**
	 * Same result as isLdap.
	 */
	public boolean isLdapGroup() {
		return isLdap();
	}

	/**
	 * @return whether the group is one of an OIDC identity provider (type 2)
	 */
	public boolean isOidc() {
		return getTypeId() != null && getTypeId().longValue() == TYPE_OIDC;
	}

	/**
	 * Same result as isOidc.
	 */
	public boolean isOidcGroup() {
		return isOidc();
	}
}
