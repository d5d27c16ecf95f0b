package seltato;

import java.sql.Connection;

/**
 * The sessions of one organisation, as far as the cached permissions of their users are concerned.
 */
public class AuthSessionManager2 {

    private final Long orgId;

    public AuthSessionManager2(Long orgId) {
        this.orgId = orgId;
    }

    /**
     * Drops the cached data process permissions, so the logged in users of the organisation are
     * checked again against their current user groups.
     *
     * @param allSessionCaches whether the other data cached in the sessions of the organisation is
     *            dropped as well
     */
    public void clearPermissionCache(Connection connection, boolean allSessionCaches) throws StatusException {
        // Clears the process cache of this organisation only; other organisations keep their
        // cached permissions.
        ProcessCache.clearCache(orgId);
        if (allSessionCaches) {
            // Runs after the permission cache was cleared, and only when asked for.
            CacheManager.getInstance().clearSessionCaches(orgId);
        }
    }

    /** Same as {@link #clearPermissionCache(Connection, boolean)}, after the groups were changed. */
    public void finishTransaction(Connection connection, boolean allSessionCaches) throws StatusException {
        clearPermissionCache(connection, allSessionCaches);
    }
}
