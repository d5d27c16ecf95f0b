package seltato;

import java.util.Date;

import welroren.user.bo.UserId;

/**
 * The Class CachedUser.
 *
 */
public class CachedUser {

	/** The user ID. */
	private UserId userId;

	/** The created at. */
	private Date createdAt = new Date();

	/**
	 * Instantiates a new cache element.
	 *
	 * @param userId1
	 *            the user_id
	 */
	public CachedUser(final UserId userId1) {
		super();
		this.userId = userId1;
	}

	/**
	 * Retrieves the user ID, returns a cloned value.
	 *
	 * @return A User ID.
	 */
	public UserId getUserId() {
		try {
			// Hands out a clone, not the stored object. If cloning fails, the error is logged and
			// null is returned.
			return (UserId) this.userId.clone();
		} catch (CloneNotSupportedException e) {
			Logger.logError("UserID cannot be cloned.");
		}

		return null;
	}

	/**
	 * Gets the id of the user.
	 *
	 * @return the id
	 */
	public Long getId() {
		// Reads the stored object directly, without cloning.
		return this.userId.getId();
	}

}
