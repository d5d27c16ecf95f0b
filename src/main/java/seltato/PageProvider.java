package seltato;

/**
 * Provides notification pages.
 *
 */
public interface PageProvider {

	/**
	 * @return The organisation id
	 */
	public Long getOrgId();
	
	/**
	 * @return The session
	 */
	public GenericUserGroupId getSession();

	/**
	 * Create a notification page
	 * 
	 * @param userId The user for which to provide the page.
	 * @return The page
	 */
	public Notification2 createPage(Long userId);
	
}
