/*
 * Serves the portal messages page: GET does no work of its own and the output comes from the
 * portal/portal-messages.html template, while POST and PUT throw the method-not-allowed error.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Set;

public class PortalMessagesPage extends PortalRequestHandler {

	@Override
	protected Set<Integer> getAllowedMethods() {
		return allowedMethods;
	}

	/**
	 * GET reads and writes nothing, so changes to the page belong in the template.
	 */
	@Override
	protected void executeGet(AppContext appContext, Connection con) throws SQLException, StatusException, ErrorCodeException {
		// Nothing to do here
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
		return loadTemplate("portal/portal-messages.html");
	}

}
