package seltato;

import java.sql.Connection;
import java.util.HashMap;
import java.util.Map;

/**
 * The system that keeps the users, sign-up invitations and restrictions of the tenants, here the
 * program's own database: it gives the figures that the contingent page shows for a tenant.
 */
public class ExternalPkiSystem {

	/**
	 * The figures of a tenant: its number of users ("headerusernumber"), its open sign-up
	 * invitations ("headeropeninvitations") and its maximum number of users
	 * ("headermaxusernumber"), or the given text where it has no maximum.
	 */
	public Map<String, Object> getTenantDetails(Long tenantId, String noMaximumText) throws ErrorCodeException {
		// con starts as null so that rollback and closeConnection still get a value when
		// openConnection itself fails.
		AppContext context = AppContext.getInstance();
		Connection con = null;
		try {
			con = context.openConnection();
			Long maxUsers = BusinessLogicRegistry.getInstance(OrgRestrictionDao.class).getRestriction(tenantId, con)
					.getMaxSecSignUsers();
			Map<String, Object> details = new HashMap<>();
			details.put("headerusernumber", BusinessLogicRegistry.getInstance(UserIdService2.class).countUsers(tenantId, con));
			details.put("headeropeninvitations", BusinessLogicRegistry.getInstance(SignUpInviteDao.class).countActiveInvites(tenantId, con));
			// A null maximum means the tenant has no limit. The map then holds the caller's text
			// instead of a number, so readers of this key must accept either type.
			details.put("headermaxusernumber", maxUsers != null ? maxUsers : noMaximumText);
			context.commit(con);
			return details;
		} catch (Exception e) {
			// Every failure, including a failed commit, is rolled back and reported as an
			// ErrorCodeException with code 500.
			context.rollback(con, "The figures of tenant " + tenantId + " could not be read.", e);
			throw new ErrorCodeException("Cannot read the details of tenant " + tenantId + ": " + e.getMessage(), 500, e);
		} finally {
			context.closeConnection(con);
		}
	}
}
