/*
 * Handles logout as a GET-only REST endpoint. GET calls finishRequest and then reports "logout" as
 * "true". Page responses come from ConfigProvider.createLogoutAction, and POST and PUT are
 * rejected.
 */
package seltato;

import java.sql.Connection;
import java.util.Set;

public class LogoutHandler extends RestRequestHandler {

	@Override
	protected void executeGet(AppContext session, Connection conn) {
		// finishRequest runs before the flag is added, so the result is written after the
		// request's session handling.
		finishRequest(session, conn);
		resultMap.put("logout", "true");
	}

	@Override
	protected void executePost(AppContext session, Connection conn) throws ErrorCodeException {
		throw methodNotAllowedError();
	}

	@Override
	protected void executePut(AppContext session, Connection conn) throws ErrorCodeException {
		throw methodNotAllowedError();
	}

	@Override
	public HtmlTemplatePage createPageResponse(Connection conn) {
		return ConfigProvider.createLogoutAction(this, conn);
	}

	@Override
	protected Set<Integer> getAllowedMethods() {
		return GET_METHODS;
	}

}
