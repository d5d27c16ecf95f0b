package seltato;

import java.util.Collections;
import java.util.List;

/**
 * A default user group that stands for a login method: its members may log in with that method.
 * Besides the data processes it grants, it names the login types (codes of {@link LoginMethod})
 * the group is linked to.
 */
public abstract class DefaultAuthMethodDefinition extends DefaultUserGroup {

	/**
	 * The data processes are passed on as an array, so the rights list is a view over that array.
	 */
	protected DefaultAuthMethodDefinition(String name, String nameTextId, String descriptionTextId, String[] dataProcesses) {
		super(name, nameTextId, descriptionTextId, dataProcesses);
	}

	/**
	 * Gets the codes of the login types this group is linked to; by default none.
	 */
	protected List<Long> getLinkedLoginMethodNames() {
		// An immutable empty list; a group linked to login types overrides this method.
		return Collections.emptyList();
	}
}
