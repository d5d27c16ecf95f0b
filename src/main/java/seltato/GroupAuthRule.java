package seltato;

/**
 * A user group of the SecSign ID server, as a rule that grants access to its members. Its
 * identifier is the id of the local user group.
 */
public class GroupAuthRule extends DirectoryGroup {

	private static final long serialVersionUID = 1L;

	public GroupAuthRule(DirectoryService service, String userGroupId, String name, Long genericUserGroupId) {
		super(service, userGroupId, name, genericUserGroupId);
	}

	/**
	 * The id of the local user group.
	 */
	@Override
	public Long getGroupId() {
		try {
			// A null identifier stays null. An identifier that is not a number gives null with a
			// warning instead of an exception.
			return null == getIdentifier() ? null : Long.valueOf(getIdentifier());
		}
		catch (NumberFormatException e) {
			Logger.logWarning("The user group id '" + getIdentifier() + "' of the group " + getName() + " is no number.");
			return null;
		}
	}
}
