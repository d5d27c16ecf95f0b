package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.Map;

import welroren.user.bo.UserId;

/**
 * Looks up the pending mobile challenges of a user (see {@link AccountService#challenges}).
 */
public class AuthSessionQuery {
	private final AppContext appContext;

	/**
	 * @param appContext the application context that holds the account service
	 * @param session    the connection of the request; the lookup does not depend on it
	 */
	public AuthSessionQuery(AppContext appContext, SecAppServerThread session) {
		this.appContext = appContext;
	}

	/**
	 * Finds the pending challenge that was issued to the SecSign ID of the user and sent to the
	 * given mobile device. The challenges are kept per organisation, so the user is loaded to get
	 * the organisation.
	 *
	 * @param userId         id of the user the SecSign ID belongs to
	 * @param mobileDeviceId id of the mobile device the challenge was sent to
	 * @param remove         when true, a found challenge is taken out of the pending challenges,
	 *                       as an answered challenge is
	 * @param conn           the database connection
	 * @return the pending challenge, or null if there is none
	 */
	public AuthContext findPendingChallenge(Long userId, Long mobileDeviceId, boolean remove, Connection conn) throws SQLException, StatusException {
		// Without both ids there is nothing to match, so null is returned without a database
		// lookup.
		if (userId == null || mobileDeviceId == null) {
			return null;
		}
		// A user that cannot be loaded has no organisation, so no challenge can be found.
		final UserId user = BusinessLogicRegistry.getInstance(UserIdService2.class).getUserId(userId, conn);
		if (user == null) {
			return null;
		}

		final Map<BinaryData, AuthContext> pending = appContext.getAccountService().challenges.forOrg(user.getOrgId());
		final Iterator<AuthContext> iter = pending.values().iterator();
		while (iter.hasNext()) {
			final AuthContext ctx = iter.next();
			// Challenges without a SecSign ID or a mobile device are skipped. The first match in
			// the map's iteration order is returned.
			if (ctx.getSecSignId() != null && userId.equals(ctx.getSecSignId().getUserIdId())
					&& ctx.getMobileDevice() != null && mobileDeviceId.equals(ctx.getMobileDevice().getId())) {
				if (remove) {
					// Removal through the iterator, as removing from the map itself while
					// iterating would fail for the standard maps.
					iter.remove();
				}
				return ctx;
			}
		}
		return null;
	}
}
