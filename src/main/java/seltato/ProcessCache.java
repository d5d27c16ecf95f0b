/*
 * Caches the outcome of process availability checks in three stores. A static set remembers names
 * that failed. ProcessSnapshot objects are kept in a per-session cache keyed by name and in a
 * server-wide cache keyed by PermissionCacheKey; both caches are fetched from CacheManager on
 * every call. clearLicenceChecks empties all three stores, while clearCache empties the key cache
 * and the session caches of one id.
 */
package seltato;

import java.util.Collection;
import java.util.HashSet;

import org.jetbrains.annotations.NotNull;

public final class ProcessCache {

  /**
   * Names whose check failed. Once a name is here it is answered false without asking the provider
   * again; only clearLicenceChecks resets this set.
   */
  @NotNull
  private static Collection<String> failedNames = new HashSet<>();

  /**
   * Shared snapshot built from a null process, so its id and description are null and isActive,
   * isGranted and isNotifyingAndActive all report false.
   */
  @NotNull
  private static final ProcessSnapshot emptyProcess = new ProcessSnapshot(null, false, false);

  public static boolean checkAndRecord(@NotNull final String processName,
                                       final ProviderSupplier provider) {
    // Asks with both requirement flags false.
    return checkAndRecord(processName, false, false, provider);
  }

  public static boolean checkAndRecord(@NotNull final String processName,
                                        final boolean processNotifyCARequired,
                                        final boolean processActiveRequired,
                                        final ProviderSupplier provider) {
    // The set is keyed by name alone, so a name that failed under stricter flags is also answered
    // false for a later call with looser flags, without asking the provider.
    if (failedNames.contains(processName)) {
      return false;
    }
    boolean result = provider.get()
                             .isProcessAvailable(processName, processNotifyCARequired, processActiveRequired);
    // Only failures are recorded; a name that passes is sent to the provider again on every call.
    if (!result) {
      failedNames.add(processName);
    }
    return result;
  }

  @NotNull
  public static ProcessSnapshot getEmptyProcess() {
    return emptyProcess;
  }

  @NotNull
  private static IdHolder createTimeout() {
    // Scales the configured value by 1000, so a setting of 30 yields 30000; the cast truncates any
    // fraction.
    long timeout = (long) (1_000 * AppContext.getInstance().getConfiguration().getProcessCacheTimeoutSeconds());
    return new IdHolder(timeout);
  }

  @NotNull
  private static Cache<String, ProcessSnapshot> sessionCache(@NotNull SecSignSession bh) {
    return CacheManager.getInstance().sessionCacheFor(
        ProcessCache.class, bh, String.class, ProcessSnapshot.class);
  }

  @NotNull
  private static Cache<PermissionCacheKey, ProcessSnapshot> idCache() {
    // createTimeout is passed as a method reference, so the configuration is read only when
    // CacheManager invokes it.
    return CacheManager.getInstance().getOrCreateConfiguredServerCache(
        ProcessCache.class, PermissionCacheKey.class,
        ProcessSnapshot.class, ProcessCache::createTimeout);
  }


  public static ProcessSnapshot getFromSession(@NotNull final String name,
                                               @NotNull final SecSignSession bh) {
    // An absent name yields null rather than an empty Optional.
    return sessionCache(bh).getOptional(name).orElse(null);
  }

  public synchronized static ProcessSnapshot putInSession(@NotNull final String name,
                                                          @NotNull final ProcessSnapshot snapshot,
                                                          @NotNull final SecSignSession bh) {
    return sessionCache(bh).put(name, snapshot);
  }

  /**
   * Same as {@link #putInSession(String, ProcessSnapshot, SecSignSession)}.
   */
  public static ProcessSnapshot putCached(@NotNull final String name, @NotNull final ProcessSnapshot snapshot,
                                          @NotNull final SecSignSession session) {
    return putInSession(name, snapshot, session);
  }

  /**
   * Same as {@link #getForKey(PermissionCacheKey)}.
   */
  public static ProcessSnapshot get(@NotNull final PermissionCacheKey key) {
    return getForKey(key);
  }

  /**
   * Same as {@link #putForKey(PermissionCacheKey, ProcessSnapshot)}.
   */
  public static ProcessSnapshot put(@NotNull final PermissionCacheKey key, @NotNull final ProcessSnapshot snapshot) {
    return putForKey(key, snapshot);
  }

  public static ProcessSnapshot getForKey(@NotNull final PermissionCacheKey key) {
    return idCache().getOptional(key).orElse(null);
  }

  public synchronized static ProcessSnapshot putForKey(@NotNull final PermissionCacheKey key,
                                                       @NotNull final ProcessSnapshot snapshot) {
    return idCache().put(key, snapshot);
  }

  /**
   * Forgets every check made against the licence, the failed names included: the licence has been
   * replaced.
   */
  public synchronized static void clearLicenceChecks()
  {
    failedNames.clear();
    idCache().clear();
    CacheManager.getInstance().clearSessionCachesOf(ProcessCache.class);
  }

  public synchronized static void clearCache(@NotNull final Long id)
  {
    // The id narrows only the session caches; the key cache is emptied as a whole and failedNames
    // is kept.
    idCache().clear();
    CacheManager.getInstance().clearSessionCachesOf(id, ProcessCache.class);
  }
}
