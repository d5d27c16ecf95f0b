package seltato;

import java.net.Socket;
import java.sql.Connection;

/**
 * Creates the threads that serve the requests of the mobile app arriving on a connection of the
 * mobile TLS listener, as MobileAuthRequestHandler does for those arriving over HTTP. Such a
 * connection names no host, so its requests belong to the first organisation.
 */
public class MobileRequestDispatcher {

	private final AppContext context;

	MobileRequestDispatcher(AppContext context) {
		this.context = context;
	}

	/**
	 * @param socket the connection of the app
	 * @param clientCert the client's TLS certificate, if any; the app's protocol does not use it
	 * @return the thread, not yet started
	 */
	public Thread createRequestThread(Socket socket, byte[] clientCert) throws StatusException {
		Connection connection = null;
		try {
			connection = context.openConnection();
			// The connection names no host, so the first organisation is used.
			Long orgId = context.getFirstOrgId(connection);
			// Commits before returning; the handler does not get this connection, which is closed
			// in finally.
			context.commit(connection);
			// clientCert is not passed on; the handler gets null in its place.
			return new MobileRequestHandler(context.getAccountService(), socket, orgId, null);
		} catch (java.sql.SQLException e) {
			throw new StatusException("Cannot find the organisation of the mobile request: " + e.getMessage(), e);
		} finally {
			// Gets null when openConnection failed.
			context.closeConnection(connection);
		}
	}
}
