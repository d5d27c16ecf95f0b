package seltato;

import java.util.Objects;

/**
 * The principal a workflow manager or observer entry names: one user, one user group, one
 * generic user group or one contact directory group. The portfolio entries read these under the
 * document key names (document, owner, portfolio and refuse id), the template entries under the
 * column names; each pair stands for the same value, so an entry implements one of the two.
 */
public interface DocumentKey {

	/** The user id (userIdId). */
	default Long getDocumentId() {
		return getUserIdId();
	}

	default void setOwnerId(Long userIdId) {
		setUserIdId(userIdId);
	}

	/** The user group id. */
	default Long getOwnerId() {
		return getUserGroupId();
	}

	/** Sets the user group id (pairs with getOwnerId). */
	void setCreatorId(Long userGroupId);

	/** The generic user group id. */
	default Long getPortfolioId() {
		return getGenericUserGroupId();
	}

	default void setDocumentId(Long genericUserGroupId) {
		setGenericUserGroupId(genericUserGroupId);
	}

	/** The contact directory group id. */
	default Long getRefuseId() {
		return getContactDirGroupId();
	}

	default void setPortfolioId(Long contactDirGroupId) {
		setContactDirGroupId(contactDirGroupId);
	}

	default Long getUserIdId() {
		return getDocumentId();
	}

	default void setUserIdId(Long userIdId) {
		setOwnerId(userIdId);
	}

	default Long getUserGroupId() {
		return getOwnerId();
	}

	default void setUserGroupId(Long userGroupId) {
		setCreatorId(userGroupId);
	}

	default Long getGenericUserGroupId() {
		return getPortfolioId();
	}

	default void setGenericUserGroupId(Long genericUserGroupId) {
		setDocumentId(genericUserGroupId);
	}

	default Long getContactDirGroupId() {
		return getRefuseId();
	}

	default void setContactDirGroupId(Long contactDirGroupId) {
		setPortfolioId(contactDirGroupId);
	}

	/**
	 * True when both entries name the same user, user group, generic user group and contact
	 * directory group.
	 */
	default boolean equalsByKey(DocumentKey other) {
		return other != null
				&& Objects.equals(getDocumentId(), other.getDocumentId())
				&& Objects.equals(getOwnerId(), other.getOwnerId())
				&& Objects.equals(getPortfolioId(), other.getPortfolioId())
				&& Objects.equals(getRefuseId(), other.getRefuseId());
	}
}
