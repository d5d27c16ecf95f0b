package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Set;

public class PortalExternalPage extends PortalRequestHandler {

	private String externalLink;

	@Override
	protected Set<Integer> getAllowedMethods() {
		return allowedMethods;
	}

	@Override
	protected void beforeExecute(AppContext appContext, Connection con) throws ErrorCodeException {
		if (accessChecker == null) {
			// The link secret is the path part after the page, as in the shared access link.
			externalLink = getParam(0);
			PortalExternalSession portalSession =
					(PortalExternalSession) createSession(null, externalLink,
							25, true);
			
			//Load the shared access object for the external link.
			try {
				portalSession.setSharedAccess(getPortalService().getSharedAccessBySecret(externalLink));
			} catch (StatusException | SQLException e) {
				throw new DocumentStreamException("Could not load the shared access object for the external link.", e);
			}
			this.accessChecker = portalSession;
		}
	}

	@Override
	protected void executeGet(AppContext appContext, Connection con) throws SQLException, StatusException, ErrorCodeException {
		if (accessChecker != null) {
			// Nothing to do here, everything is already processed in the beforeExecute 
		}
	}

	@Override
	protected void executePost(AppContext appContext, Connection con) throws SQLException, StatusException, ErrorCodeException {
		throw methodNotAllowedError();		
	}

	@Override
	protected void executePut(AppContext appContext, Connection con) throws SQLException, StatusException, ErrorCodeException {
		throw methodNotAllowedError();
	}

	@Override
	public StringBuilder getTemplateBuilder() {
		return loadTemplate("portal/portal-external.html");
	}
}
