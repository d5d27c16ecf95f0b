package seltato;

import java.sql.Connection;
import java.util.Set;

/**
 * Resource that answers ping requests. A request with the parameter
 * "ping" does not require a login.
 */
public class PingResource extends RestRequestHandler {

	/**
	 * Login is waived only when parameter 0 equals "ping" in any case, e.g. "PING". Every other
	 * call keeps the inherited rule.
	 */
	@Override
	public boolean isLoginRequired(Connection con) {

		// No login is required, if the call is via parameter info and
		// the parameter is ping (case-insensitive)
		if (isRedirectEnabled() && getParam(0).equalsIgnoreCase("ping"))
			return false;
		return super.isLoginRequired(con);
	}

	@Override
	protected void executeGet(AppContext appContext, Connection con) throws ErrorCodeException 
	{

		// Any other parameter is rejected. Without a parameter the status is returned under the
		// inherited login rule.
		if (isRedirectEnabled()) 
		{
			// Only allow requests with this trigger-word
			if (!getParam(0).equalsIgnoreCase("ping"))
				throw unknownParameterError();
						
			this.resultMap = getServerStatus(appContext, con);
			
		}
		else
		{
		this.resultMap = getServerStatus(appContext, con);
		}
	}

	/*
	 * Rest methods, only GET allowed
	 */

	@Override
	protected void executePost(AppContext appContext, Connection con) throws ErrorCodeException 
	{
		throw this.methodNotAllowedError();
	}

	@Override
	protected void executePut(AppContext appContext, Connection con) throws ErrorCodeException 
	{
		throw this.methodNotAllowedError();
	}

	
	@Override
	protected Set<Integer> getAllowedMethods() {
		return readOnlyMethods;
	}
}
