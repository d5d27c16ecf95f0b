package welroren.mobile.bo;

import seltato.Entity;

import welroren.bo.AccessAssociation;
import welroren.user.bo.UserGroup;

/**
 * Mapping Entity for Ext User Group to User Groups 
 */
public class UsrGrpExtGrpMap extends AccessAssociation  {
	
	// Serializable
	private static final long serialVersionUID = 20250331001L;

	// FKEY FIELDS
	private Long userGroupId;
	/**
	 * Together with userGroupId this forms the key, so each pair of user group and external group
	 * maps at most once.
	 */
	private Long extUserGroupId;
	
	// CACHED BO OBJECTS FOR REFERENCE VALUES:
	private UserGroup userGroup;
	/**
	 * This class has no setters for the cached objects. The entity getters below return them as
	 * held, which may be null.
	 */
	private ExtUserGroup extUserGroup;
	
	/**
	 * Attribute names.
	 */
	private static final String [] attributeNames = {
			"userGroupId",
			"extUserGroupId"};
	/**
	 * Related BO Entity Key
	 */
	@Override
	public String getKeyNames() { return "userGroupId,extUserGroupId"; }

	/**
	 * Returns the attribute names.
	 */
	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	/**
	 * Returns the default attributes.
	 */
	@Override
	public String[] getAttributes() {
		// Returns the same static array as defAttributes(), not a copy.
		return defAttributes();
	}



	@Override
	public Entity getUserGroupEntity() {
		// Returns the cached UserGroup, not a lookup by userGroupId.
		return getUserGroup();
	}

	@Override
	public Entity getExtUserGroupEntity() {
		return getExtUserGroup();
	}
	
	// ACCESSORS
	
	public void setUserGroupId(Long userGroupId) { this.userGroupId = userGroupId; }
	public Long getUserGroupId() { return userGroupId; }
	
	public UserGroup getUserGroup() { return userGroup; }
	
	public Long getExtUserGroupId() { return extUserGroupId; }
	public void setExtUserGroupId(Long extUserGroupId) { this.extUserGroupId = extUserGroupId; }
	
	public ExtUserGroup getExtUserGroup() { return extUserGroup; }

	

}
