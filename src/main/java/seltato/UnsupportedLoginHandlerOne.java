/*
 * Registers a protected GET-only endpoint whose GET adds nothing to the result map. POST and PUT
 * always fail with methodNotAllowedError.
 */
package seltato;

import java.sql.Connection;
import java.util.Set;

public class UnsupportedLoginHandlerOne extends RestRequestHandler implements ProtectedPageHandler {

	public UnsupportedLoginHandlerOne() {
	}

	@Override
	protected Set<Integer> getAllowedMethods() {
		return GET_METHODS;
	}

	@Override
	protected void executeGet(AppContext session, Connection conn) {
	}

	@Override
	protected void executePost(AppContext session, Connection conn) throws ErrorCodeException {
		throw methodNotAllowedError();
	}

	@Override
	protected void executePut(AppContext session, Connection conn) throws ErrorCodeException {
		throw methodNotAllowedError();
	}
}
