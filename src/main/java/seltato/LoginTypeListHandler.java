/*
 * Answers GET with each login type that has an id, keyed by the id as a string. Each entry holds
 * the id and the description that LoginType.getDescription gives for it. POST and PUT are refused.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import welroren.mobile.bo.LoginType;

public class LoginTypeListHandler extends RestRequestHandler
{
	@Override
	protected Set<Integer> getAllowedMethods()
	{
		return GET_ONLY;
	}

	@Override
	protected void executeGet(AppContext appContext, Connection con) throws SQLException
	{
		LoginTypeBl loginTypeBl = new LoginTypeBl(appContext, getAuthContext());
		for(LoginType loginType : loginTypeBl.loadAll(con))
		{
			// Null entries and entries without an id are logged and skipped, so one bad record
			// does not fail the list.
			if(loginType != null && loginType.getId() != null)
			{
				Map<String, Object> loginTypeResult = new HashMap<>();
				loginTypeResult.put("logintypeid", loginType.getId());
				loginTypeResult.put("description", LoginType.getDescription(loginType.getId()));

				// Keyed by the id's string form, so a duplicate id replaces the earlier entry.
				resultMap.put(loginType.getId().toString(), loginTypeResult);
			}
			else
			{
				Logger.logVerbose("The loginType (" + loginType +  ") is null or does not have an ID!");
			}
		}
	}
	
	@Override
	protected void executePost(AppContext appContext, Connection con) throws ErrorCodeException
	{
		throw (methodNotAllowedError());
	}

	@Override
	protected void executePut(AppContext appContext, Connection con) throws ErrorCodeException
	{
		throw methodNotAllowedError();
	}
}
