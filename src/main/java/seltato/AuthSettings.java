/*
 * Immutable holder of two flags and a permission list, all read once from a
 * NotificationCriteriaBuilder when the object is built.
 */
package seltato;

import java.util.HashSet;
import java.util.List;

public class AuthSettings {
    private final boolean active;
    private final boolean locked;
    private final List<Permission> accessList;

    public AuthSettings(NotificationCriteriaBuilder builder) {
        this.active = builder.isIncludeDisabled();
        this.locked = builder.isMailOnly();
        this.accessList = builder.getTypes();
    }

    public boolean isActive() {
        return active;
    }

    public boolean isLocked() {
        return locked;
    }

    /**
     * Returns a new HashSet on each call, so duplicate permissions collapse and changes made by
     * the caller never reach the stored list.
     */
    public HashSet<Permission> getAccessList() {
        return new HashSet<Permission>(accessList);
    }
}
