package seltato;

import java.sql.Connection;
import java.util.Set;

/**
 * GET leaves the result empty, and POST and PUT are refused.
 */
public class UnsupportedLoginHandlerTwo extends AbstractAuthHandler implements ProtectedPageHandler {

	public UnsupportedLoginHandlerTwo() {

	}

	@Override
	protected Set<Integer> getAllowedMethods() {
		return GET_METHODS;
	}

	@Override
	protected void executeGet(DbSession session, Connection conn) {
	}

	@Override
	protected void executePost(DbSession session, Connection conn) throws ApiException {
		throw methodNotAllowedError();
	}

	@Override
	protected void executePut(DbSession session, Connection conn) throws ApiException {
		throw methodNotAllowedError();
	}

}
