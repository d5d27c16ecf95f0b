/*
 * Returns the profile change history of one ID, either one named in the path or the caller's own,
 * optionally filtered by change type, and renders it with the profile_history template; only GET
 * is handled.
 */
package seltato;

import java.sql.Connection;
import java.util.Set;

import welroren.mobile.bo.SecSignID;

/**
 * Handles Profilehistory requests.
 */
public class ProfileHistoryServlet extends RestRequestHandler
{
	@Override
	protected Set<Integer> getAllowedMethods()
	{
		return getOnlyMethods;
	}

	@Override
	protected void executeGet(AppContext appContext, Connection conn) throws StatusException, ErrorCodeException
	{
		SecSignID secSignId;

		// A named ID is used only when the caller holds the history right and passes exactly one
		// path parameter; otherwise the session's own ID is used.
		if(AccessChecker.hasRight("welroren.secsignid.rest.v2.ProfileHistory.getProfileHistory", appContext, conn) && getParamCount()==1)
		{
			secSignId = this.findSecSignId(getParam(0), true, appContext, conn);
		}
		else
		{
			secSignId = AccessChecker.getCurrentSecSignId();
		}
		
		Long profileChangeType = null;
		if(hasParameter("profileChangeType"))
		{
			// A non-numeric filter value makes Long.valueOf throw NumberFormatException.
			profileChangeType = Long.valueOf(getParameter("profileChangeType"));
		}
		
		ProfileChangeDao pcdao = new ProfileChangeDao(appContext, this.getAuthContext());
		resultMap = ProfileChangeDao.toChangeMap(pcdao.findChanges(secSignId.getUserIdId(), profileChangeType, conn));
		// The user name goes into the same map under profilehistoryuser, next to the change
		// entries.
		resultMap.put("profilehistoryuser", secSignId.getUserName());
	}

	/**
	 * Not implemented.
	 */
	@Override
	protected void executePost(AppContext appContext, Connection conn) throws ErrorCodeException
	{
		throw methodNotAllowedError();
	}
	
	/**
	 * Not implemented.
	 */
	@Override
	protected void executePut(AppContext appContext, Connection conn) throws ErrorCodeException
	{
		throw methodNotAllowedError();
	}
	
	@Override
	public StringBuilder getTemplateBuilder()
	{
		return renderMap(resultMap, "profile_history", true);
	}

}
