package seltato;

import java.net.InetAddress;
import java.sql.Connection;

/**
 * Base of the sessions that lead a browser through a login or an onboarding: a server session
 * whose org is the one it was opened for, with a logger for the steps of the flow.
 */
public abstract class BaseRequest extends AbstractServerSession {

	/** Logs the steps of the flow. */
	protected static final Logger logger = Logger.getInstance();

	protected BaseRequest(String sessionKey, String loginName, InetAddress clientAddress, String userAgent, Long orgId) {
		super(sessionKey, loginName, clientAddress, userAgent, orgId);
	}

	/**
	 * Gets the org the session was opened for.
	 */
	public Long getDefaultOrgId() {
		// Always the org the session was opened for, even when a subclass overrides getOrgId.
		return getCurrentOrgId();
	}

	/**
	 * Gets the org of the session's user; by default the org the session was opened for.
	 */
	@Override
	public Long getOrgId() {
		// Subclasses override this when the user's org differs from the org the session was opened
		// for.
		return getDefaultOrgId();
	}

	/**
	 * Ends this session when its flow is done. The browser's cookie of the session is cleared by
	 * the caller.
	 */
	public void logoutSessionMarker() {
		endSession();
	}

	/**
	 * Called after the user has been logged in. Does nothing unless a subclass needs to.
	 * @param con The db connection.
	 * @throws ErrorCodeException if the session cannot be set up.
	 */
	protected void initialize(Connection con) throws ErrorCodeException {
		// nothing to set up by default
	}

	@Override
	protected void releaseConnection(Connection dbCon) throws ErrorCodeException {
		// The connection is passed to the setup hook, which does nothing by default.
		initialize(dbCon);
	}

	@Override
	protected String getSessionName() {
		// There is no session name.
		return null;
	}
}
