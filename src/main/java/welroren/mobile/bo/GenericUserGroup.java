package welroren.mobile.bo;

import seltato.Entity;
import seltato.LookupException;

/**
 * A user group as the rest of the program refers to it: a local user group of the organization or an
 * external group (LDAP, OIDC), by its reference id and kind.
 */
public class GenericUserGroup extends Entity {

	private static final long serialVersionUID = 20250801001L;

	private String modelName;
	private Long orgId;
	private Long referenceId;
	/**
	 * The aliases getGroupKind, getGroupTypeId and getType read and write this same field.
	 * referenceId is likewise shared by getRefId and getUserGroupId.
	 */
	private Long typeId;

	private static final String[] attributeNames = {
		"orgId",
		"referenceId",
		"typeId",
		"name"
	};

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	@Override
	public void validate() throws LookupException {
		// The three ids must all be set. modelName is not checked.
		checkRequired("orgId", getOrgId());
		checkRequired("referenceId", getReferenceId());
		checkRequired("typeId", getTypeId());
	}

	public String getModelName() {
		return modelName;
	}

	public void setModelName(String modelName) {
		this.modelName = modelName;
	}

	public Long getOrgId() {
		return orgId;
	}

	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}

	public Long getReferenceId() {
		return referenceId;
	}

	public void setReferenceId(Long referenceId) {
		this.referenceId = referenceId;
	}

	public Long getTypeId() {
		return typeId;
	}

	public void setTypeId(Long typeId) {
		this.typeId = typeId;
	}

	/**
	 * The same attribute as typeId.
	 */
	public Long getGroupKind() {
		return typeId;
	}

	/**
	 * Every alias setter writes the shared field, so the value set by the last call wins,
	 * whichever name was used.
	 */
	public void setGroupKind(Long groupKind) {
		this.typeId = groupKind;
	}

	/**
	 * The same attribute as typeId.
	 */
	public Long getGroupTypeId() {
		return typeId;
	}

	public void setGroupTypeId(Long groupTypeId) {
		this.typeId = groupTypeId;
	}

	/**
	 * The same attribute as referenceId.
	 */
	public Long getRefId() {
		return referenceId;
	}

	public void setRefId(Long refId) {
		this.referenceId = refId;
	}

	/**
	 * The same attribute as typeId.
	 */
	public Long getType() {
		return typeId;
	}

	public void setType(Long type) {
		this.typeId = type;
	}

	/**
	 * The same attribute as referenceId.
	 */
	public Long getUserGroupId() {
		return referenceId;
	}

	public void setUserGroupId(Long userGroupId) {
		this.referenceId = userGroupId;
	}

	/** the type of a group that refers to a local user group */
	public static final long TYPE_LOCAL = 1L;
	/** the type of a group that refers to an external user group */
	public static final long TYPE_EXTERNAL = 2L;

	/**
	 * @return whether the group refers to a local user group (type 1)
	 */
	public boolean isLocal() {
		// A null type is neither local nor external. Any type other than 1 or 2 is also neither.
		return getTypeId() != null && getTypeId().longValue() == TYPE_LOCAL;
	}

	/**
	 * This is the same test as isLocal.
	 */
	public boolean isUserGroupReference() {
		return isLocal();
	}

	/**
	 * @return whether the group refers to an external user group (type 2)
	 */
	public boolean isExternalGroupReference() {
		return getTypeId() != null && getTypeId().longValue() == TYPE_EXTERNAL;
	}

	/** The id of this generic user group; same as getId(). */
	public Long getGenericUserGroupId() {
		// This is the entity's own id, not referenceId, which holds the id of the referred group.
		return getId();
	}
}
