/*
 * Fluent setters collect the admin flag, the server flag and the permission list, and build passes
 * the builder itself to a new NotificationRestriction.
 */
package seltato;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Builder for NotificationRestriction; any flag or permission not set stays false or empty when build
 * is called.
 */
public class NotificationOptionsBuilder {
    /**
     * Holds an immutable empty list until setPermissions is called.
     */
    private List<Permission> permissions = Collections.emptyList();
    private boolean forServer;
    private boolean forAdmin;

    public NotificationOptionsBuilder setForAdmin(boolean forAdmin) {
        this.forAdmin = forAdmin;
        return this;
    }

    public NotificationOptionsBuilder setForServer(boolean forServer) {
        this.forServer = forServer;
        return this;
    }

    public NotificationOptionsBuilder setPermissions(Permission... permissions){
        // Arrays.asList wraps the varargs array as a fixed-size list. Each call replaces the
        // earlier list, and a call with no arguments gives an empty one.
        this.permissions = Arrays.asList(permissions);
        return this;
    }

    public NotificationRestriction build() {
        return new NotificationRestriction(this);
    }

    public boolean isForAdmin() {
        return forAdmin;
    }

    public boolean isForServer() {
        return forServer;
    }

    public List<Permission> getPermissions() {
        return permissions;
    }
}
