package seltato;

import java.util.Objects;

import welroren.user.bo.UserId;

/**
 * The key under which the outcome of a process permission check is cached: the process (class)
 * name, the user it was checked for (by id) and whether the check ran for a request over the
 * SecPKI protocol.
 */
public final class PermissionCacheKey {

    private final String processName;
    private final Long userIdId;
    private final boolean protocolRequest;

    public PermissionCacheKey(String processName, UserId userId, boolean protocolRequest) {
        this.processName = processName;
        // Only the numeric id is kept, so two UserId objects with the same id give equal keys; a
        // null user gives a null id, which still compares and hashes.
        this.userIdId = userId != null ? userId.getId() : null;
        this.protocolRequest = protocolRequest;
    }

    public String getProcessName() {
        return processName;
    }

    public Long getUserIdId() {
        return userIdId;
    }

    public boolean isProtocolRequest() {
        return protocolRequest;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof PermissionCacheKey)) {
            return false;
        }
        PermissionCacheKey other = (PermissionCacheKey) o;
        // All three parts must match, so one process and user checked once over SecPKI and once
        // without give two cache entries.
        return protocolRequest == other.protocolRequest && Objects.equals(processName, other.processName)
                && Objects.equals(userIdId, other.userIdId);
    }

    @Override
    public int hashCode() {
        // Built from the same three fields as equals, as the cache lookup needs.
        return Objects.hash(processName, userIdId, protocolRequest);
    }

    @Override
    public String toString() {
        return processName + " for user " + userIdId + (protocolRequest ? " (SecPKI)" : "");
    }
}
