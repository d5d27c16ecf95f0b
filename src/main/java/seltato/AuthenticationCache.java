package seltato;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.pintan.bo.ReqPINAuthentication;
import welroren.user.bo.UserId;

/**
 * Cache for authenticated users.
 */
public final class AuthenticationCache {

	/**
	 * @return the expiry policy for usage in cache creation
	 */
	@NotNull
	private static IdHolder createExpiryPolicy() {
		// The configured timeout is multiplied by 1000 before the cast to long, e.g. 30 becomes
		// 30000.
		return new IdHolder((long) (AppContext.getInstance().getConfig().getAuthenticationCacheTimeout() * 1000));
	}

	@NotNull
	private static Cache<ReqPINAuthentication, CachedUser> getCache() {
		// The expiry policy is passed as a method reference, so the timeout is read only when the
		// cache manager invokes it.
		return CacheManager.getInstance().getOrCreateConfiguredServerCache(
				AuthenticationCache.class, ReqPINAuthentication.class,
				CachedUser.class, AuthenticationCache::createExpiryPolicy);
	}
	
	@NotNull
	private static ReqPINAuthentication createRequest(
			final String account, final String passWord, final String newPassWord) {
		return new ReqPINAuthentication(account, passWord, newPassWord);
	}

	/**
	 * retrieve the cached user for a account, pwd, newPwd
	 * tuple, if present
	 * 
	 * @param account
	 *            Account for cache lookup
	 * @param pwd
	 *            Pwd for cache lookup
	 * @param newPwd
	 *            newPwd for cache lookup
	 * @return the retrieved CachedUser or null
	 */
	@Nullable
	public static CachedUser getAuthentication(
			final String account, final String pwd, final String newPwd) {
		// The key is built from all three values; a missing entry is returned as null.
		return getCache().find(createRequest(account, pwd, newPwd))
				.orElse(null);
	}

	/**
	 * store an authenticated user in cache
	 * 
	 * @param account
	 *            Account for cache key
	 * @param pwd
	 *            Pwd for cache key
	 * @param newPwd
	 *            newPwd for cache key
	 * @param userId
	 *            UserId for caching
	 */
	public synchronized static void putAuthentication(
			final String account, final String pwd, final String newPwd, final UserId userId) {
		try {
			// A clone is stored rather than the caller's UserId object. A clone failure is
			// rethrown unchecked with the cause kept.
			getCache().put(createRequest(account, pwd, newPwd), 
					new CachedUser((UserId) userId.clone()));
		} catch (CloneNotSupportedException e) {
			throw new ServiceRuntimeException("Cannot store authenticated "
					+ "user in cache: " + e.getMessage(), e);
		}
	}
	
	/**
	 * remove all cache entries with given account key
	 * 
	 * @param account
	 *            account (key) to be removed
	 */
	public synchronized static void removeAuthentication(final String account) {
		// Removes every entry for this account, whatever the passwords. A null account throws as
		// soon as an entry is tested.
		getCache().removeIf(req -> account.equals(req.getAccount()));
	}

}
