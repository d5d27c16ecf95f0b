package seltato;

/**
 * Minimal view of the session user: numeric id and user name.
 */
public interface UserSession {
	public Long getCurrentOrgId();
	public String getUserName();

	/** The name of the user of the session; the same as {@link #getUserName()}. */
	public default String getSessionUserName() {
		return getUserName();
	}
}
