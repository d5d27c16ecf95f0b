package seltato;

import java.util.Objects;

/**
 * The principal a workflow manager or observer entry names: one user, one user group, one
 * generic user group or one contact directory group.
 */
public interface DocumentKey {

	/** The user id. */
	Long getUserIdId();

	void setUserIdId(Long userIdId);

	/** The user group id. */
	Long getUserGroupId();

	void setUserGroupId(Long userGroupId);

	/** The generic user group id. */
	Long getGenericUserGroupId();

	void setGenericUserGroupId(Long genericUserGroupId);

	/** The contact directory group id. */
	Long getContactDirGroupId();

	void setContactDirGroupId(Long contactDirGroupId);

	/**
	 * True when both entries name the same user, user group, generic user group and contact
	 * directory group.
	 */
	default boolean equalsByKey(DocumentKey other) {
		// All four ids must match. Two null ids count as equal, so entries that name nothing equal
		// each other.
		return other != null
				&& Objects.equals(getUserIdId(), other.getUserIdId())
				&& Objects.equals(getUserGroupId(), other.getUserGroupId())
				&& Objects.equals(getGenericUserGroupId(), other.getGenericUserGroupId())
				&& Objects.equals(getContactDirGroupId(), other.getContactDirGroupId());
	}
}
