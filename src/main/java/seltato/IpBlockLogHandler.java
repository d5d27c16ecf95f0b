/*
 * Serves read-only requests that list IP block log entries, newest first, in pages of at most 50.
 * executeGet checks the first-org-user rule and the IP Blocker read permission, then loadLogs
 * turns the request filters (address, reason text, creation date range, start index) into a query
 * template. The same template fetches one page of rows and then, with paging and sorting cleared,
 * the total count. The map built this way goes into the inherited resultMap, which
 * getTemplateBuilder renders. POST and PUT are refused.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletResponse;

import welroren.user.bo.IpBlockLog;

public class IpBlockLogHandler extends RestRequestHandler
{
	@Override
	protected Set<Integer> getAllowedMethods()
	{
		return GET_ONLY;
	}

	@Override
	protected void executeGet(AppContext appContext, Connection con) throws SQLException, StatusException, ErrorCodeException
	{
		// The first-org-user check runs before the permission lookup, so either one can reject the
		// request. The log is guarded by the same permission as reading the IP Blocker settings.
		checkFirstOrgUser(appContext, con);

		// check permission
		if(!AccessChecker.hasPermission("welroren.secsignid.rest.v1.IpBlockerConfiguration.getSettings", appContext, con))
		{
			throw new ErrorCodeException("User '" + AccessChecker.getUserName() + "' is not allowed to get IP Blocker settings", HttpServletResponse.SC_FORBIDDEN);
		}
		// Stored in the inherited resultMap so that getTemplateBuilder can render it after the
		// GET.
		resultMap = loadLogs();
	}

	@SuppressWarnings({ "null", "unused" })
	private final Map<String, Object> loadLogs() throws ErrorCodeException
	{
		try
		{
			IpBlockLog template = new IpBlockLog();
			// Newest entries come first in the page. The sort is cleared again before counting,
			// because a count does not need an order.
			template.setSortOrder("datecreated DESC");

			// search filter ipAddress
			template.setIpAddress(getStringValue("ipaddress"));

			// search filter name
			String name = getStringValue("name");
			// The term is lowercased and wrapped in % wildcards so it can match anywhere inside
			// reason; for example "Rate" becomes "%rate%". The numeric codes pick the function and
			// comparison that the template applies.
			if(StringUtils.hasText(name))
			{
				template.addWhereFunctionPattern("reason", 23);
				template.addPatternCondition("reason", 5, '%' + name.toLowerCase() + '%');
			}

			// search filter dateCreatedBegin
			Date dateCreatedBegin = null;
			String dateCreatedBeginStr = getStringValue("dateCreatedBegin");
			
			// A date is parsed only when the parameter is present. An unparsable value fails the
			// request with 400 and is not silently ignored.
			if(null != dateCreatedBeginStr)
			{
				try
				{
					dateCreatedBegin = parseDate(dateCreatedBeginStr);
				}
				catch(ParseException ex)
				{
					throw new ErrorCodeException("Could not parse the specified dateCreatedBegin date to filter ip block logs", HttpServletResponse.SC_BAD_REQUEST, ex);
				}
			}

			// search filter dateCreatedEnd
			Date dateCreatedEnd = null;
			String dateCreatedEndStr = getStringValue("dateCreatedEnd");
			if(null != dateCreatedEndStr)
			{
				try
				{
					dateCreatedEnd = parseDate(dateCreatedEndStr);
				}
				catch(ParseException ex)
				{
					throw new ErrorCodeException("Could not parse the specified dateCreatedEnd date to filter ip block logs", HttpServletResponse.SC_BAD_REQUEST, ex);
				}
			}

			// Four cases are possible. With both bounds there is one combined condition, with only
			// an end or only a begin there is a one-sided condition, and with neither bound no
			// date condition is added. The numeric code selects the comparison for each case.
			if(null != dateCreatedEnd)
			{
				if(null != dateCreatedBegin)
				{
					template.addPatternCondition("dateCreated", 10, dateCreatedBegin, dateCreatedEnd);
				}
				else
				{
					template.addPatternCondition("dateCreated", 9, dateCreatedEnd);
				}
			}
			else
			{
				if(null != dateCreatedBegin)
				{
					template.addPatternCondition("dateCreated", 7, dateCreatedBegin);
				}
			}
			// A missing start index means fetching from offset 0. The page length is fixed at 50
			// whatever the client asks for.
			final Long resultListStartIndex = getResultListStartIndex();
			final Long resultListMaxLen = 50L;
			template.setMaxBoNr(resultListMaxLen);
			if(null != resultListStartIndex)
			{
				template.setFetchOffset(resultListStartIndex);
			}
			else
			{
				template.setFetchOffset(0L);
			}
			List<IpBlockLog> list = SecPkiSessionRegistry.getInstance().resolve(IpBlockLogDao.class).findMatching(template);
			// LinkedHashMap keeps the DAO's newest-first order. Entries are keyed by the log id as
			// a string.
			Map<String, Object> resultMap = new LinkedHashMap<>();
			for(IpBlockLog ipBlockLog : list)
			{
				resultMap.put(ipBlockLog.getId().toString(), toDataMap(ipBlockLog));
			}
			// Reset template
			template.setMaxBoNr(0L);
			template.setSortOrder(null);
			template.setFetchOffset(0L);
			long overallCount = SecPkiSessionRegistry.getInstance().resolve(IpBlockLogDao.class).countMatching(template);
			// The count query always runs, but it is only reported when requested.
			// resultListStartIndex is echoed back as given, which may be null.
			if(isCountRequested())
			{
				resultMap.put("overallResultCount", overallCount);
				resultMap.put("resultListMaxLen", resultListMaxLen);
				resultMap.put("resultListStartIndex", resultListStartIndex);
			}
			return resultMap;

		}
		catch(DaoException | BoException ex)
		{
			// Any DAO or business-object failure during fetch or count becomes a 500.
			throw new ErrorCodeException("Can't get IP block log", HttpServletResponse.SC_INTERNAL_SERVER_ERROR, ex);
		}
	}

	@Override
	protected void executePost(AppContext appContext, Connection con) throws SQLException, StatusException, ErrorCodeException
	{
		throw (methodNotAllowedError());
	}

	@Override
	protected void executePut(AppContext appContext, Connection con) throws SQLException, StatusException, ErrorCodeException
	{
		throw (methodNotAllowedError());
	}

	@Override
	public StringBuilder getTemplateBuilder()
	{
		// Renders the id-keyed map under the "ipblocklog" name.
		return (renderMap(resultMap, "ipblocklog", true));
	}

	@Override
	public String getRedirectUrl(AppContext appContext, Connection con)
	{
		return "/rest/v1/IpBlockerConfiguration";
	}
}
