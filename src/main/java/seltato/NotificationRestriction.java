/*
 * Decides whether a notification applies to a given AuthSettings, using two flags and a permission
 * list copied from a builder when the object is constructed. The checks run in order, and the
 * first one that fails returns false.
 */
package seltato;

import java.util.List;

public class NotificationRestriction {

	private final boolean firstOrgAdminOnly;
	private final boolean adminOnly;
	private final List<Permission> requiredGroups;

	public NotificationRestriction(NotificationOptionsBuilder builder) {
		firstOrgAdminOnly = builder.isForAdmin();
		adminOnly = builder.isForServer();
		requiredGroups = builder.getPermissions();
	}

	public boolean isApplicable(AuthSettings settings) {
		if (firstOrgAdminOnly && !settings.isActive()) {
			Logger.logVerbose("Not applicable as Notifications is restricted to first org admins.");
			return false;
		}

		if (adminOnly && !settings.isLocked()) {
			Logger.logVerbose("Not applicable as Notifications is restricted to admins.");
			return false;
		}
		
		// If requiredGroups is empty, this check always passes. Otherwise the access list must
		// contain every required permission.
		if (!settings.getAccessList().containsAll(requiredGroups)) {
			return false;
		}

		return true;
	}
}
