/*
 * Reads and updates the IP Blocker configuration. GET returns blocked-IP statistics when the only
 * path parameter is "BlockedIPs", and otherwise returns the stored configuration as a map. POST
 * builds a configuration from request values through buildConfig, saves it through
 * IpBlockConfigService and then applies it. buildConfig rejects an enabled configuration that
 * would lock out the caller's own address. The same "BlockedIPs" test is repeated in executeGet,
 * getTemplateBuilder and getRedirectUrl, so rendering and redirect follow the branch the GET took.
 */
package seltato;

import java.net.UnknownHostException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletResponse;

import welroren.user.bo.IpBlockConfig;

public class IpBlockerConfigHandler extends RestRequestHandler
{
	@Override
	protected Set<Integer> getAllowedMethods()
	{
		return ALL_METHODS;
	}

	@Override
	protected void executeGet(AppContext appContext, Connection con) throws SQLException, StatusException, ErrorCodeException
	{
		checkFirstOrgUser(appContext, con);

		// check permission
		if(!AccessChecker.hasPermission("welroren.secsignid.rest.v1.IpBlockerConfiguration.getSettings", appContext, con))
		{
			throw new ErrorCodeException("User '" + AccessChecker.getUserName() + "' is not allowed to get IP Blocker settings", HttpServletResponse.SC_FORBIDDEN);
		}

		// The match ignores case and needs exactly one parameter. Any other parameter shape falls
		// through to the configuration branch.
		if(hasParam() && getParamCount() == 1 && "BlockedIPs".equalsIgnoreCase(getParam(0)))
		{
			resultMap = IpBlocker.getStatistics();
		}
		else
		{
			try
			{
				IpBlockConfigService svc = SecPkiSessionRegistry.getInstance().resolve(IpBlockConfigService.class);
				// toMap turns the stored configuration into a map.
				resultMap = toMap(svc.getIpBlockConfig());
			}
			catch(DaoException dataEx)
			{
				throw new ErrorCodeException("Can't get IP block config", HttpServletResponse.SC_INTERNAL_SERVER_ERROR, dataEx);
			}
		}
	}

	@Override
	protected void executePost(AppContext appContext, Connection con) throws SQLException, StatusException, ErrorCodeException
	{
		// Updating needs the updateSettings permission, which is separate from the getSettings
		// permission that GET checks.
		checkFirstOrgUser(appContext, con);

		// check permission
		if(!AccessChecker.hasPermission("welroren.secsignid.rest.v1.IpBlockerConfiguration.updateSettings", appContext, con))
		{
			throw new ErrorCodeException("User '" + AccessChecker.getUserName() + "' is not allowed to update IP Blocker settings", HttpServletResponse.SC_FORBIDDEN);
		}

		IpBlockConfigService svc = SecPkiSessionRegistry.getInstance().resolve(IpBlockConfigService.class);

		// save to db
		try
		{
			// buildConfig throws UnknownHostException for ranges that cannot be parsed, and that
			// is reported as 400. A DAO failure while saving is also reported as 400.
			svc.saveIpBlockConfig(buildConfig());
		}
		catch(UnknownHostException ex)
		{
			throw new ErrorCodeException("Can't update IP block config because the IP ranges are not valid: " + ex.getMessage(), HttpServletResponse.SC_BAD_REQUEST, ex);
		}
		catch(DaoException dataEx)
		{
			throw new ErrorCodeException("Can't update IP block config", HttpServletResponse.SC_BAD_REQUEST, dataEx);
		}

		// apply settings
		try
		{
			// The configuration is applied only after the save has succeeded. A failure here is a
			// 500, even though the new values are already stored.
			svc.applyIpBlockConfig();
		}
		catch(DaoException|UnknownHostException ex)
		{
			throw new ErrorCodeException("Can't initialize IP block config from db", HttpServletResponse.SC_INTERNAL_SERVER_ERROR, ex);
		}
	}

	@Override
	protected void executePut(AppContext appContext, Connection con) throws SQLException, StatusException, ErrorCodeException
	{
		throw (methodNotAllowedError());
	}

	/**
	 * Ranges are stored as bytes. They are turned back into strings through the service and put
	 * under allowranges and blockranges, replacing whatever toDataMap put under those keys.
	 */
	private static Map<String, Object> toMap(IpBlockConfig cfg) throws ErrorCodeException
	{
		IpBlockConfigService svc = SecPkiSessionRegistry.getInstance().resolve(IpBlockConfigService.class);
		Map<String, Object> map = toDataMap(cfg);
		map.put("allowranges", svc.bytesToString(cfg.getAllowRanges()));
		map.put("blockranges", svc.bytesToString(cfg.getBlockRanges()));
		return map;
	}

	private final IpBlockConfig buildConfig() throws UnknownHostException, ErrorCodeException
	{
		IpBlockConfigService svc = SecPkiSessionRegistry.getInstance().resolve(IpBlockConfigService.class);
		IpBlockConfig cfg = new IpBlockConfig();

		// The configuration is always bound to the organization of the current session.
		cfg.setOrgId(getSessionOrgId());
		cfg.setEnabled(getBoolValue("enabled"));
		cfg.setMaxRequests(getIntValue("maxrequests"));
		cfg.setTimeWindowMs(getIntValue("timewindowms"));
		cfg.setBlockTimeMs(getIntValue("blocktimems"));
		cfg.setInactiveExpiryMs(getIntValue("inactiveexpiryms"));
		cfg.setCleanupPeriodMs(getIntValue("cleanupperiodms"));
		cfg.setAlwaysAllowLocal(getBoolValue("alwaysallowlocal"));
		cfg.setBlockNotAllowed(getBoolValue("blocknotallowed"));
		String allowRanges = getStringValue("allowranges");
		if(hasParameter("addowniptoallowedlist"))
		{
			allowRanges += ", " + getRemoteAddress().getHostAddress();
		}
		cfg.setAllowRanges(svc.stringToBytes(allowRanges));
		cfg.setBlockRanges(svc.stringToBytes(getStringValue("blockranges")));
		// Starting with empty lists means a null range attribute counts as having no ranges in the
		// lockout checks below.
		List<IpRange> blocked = Collections.emptyList();
		List<IpRange> allowed = Collections.emptyList();
		List<String> nullAttributes = new ArrayList<>(2);
		// Null range attributes are collected by name and passed to setUpdateNullAttributes.
		// Non-null ones are parsed into IpRange lists for the lockout checks.
		if(cfg.getAllowRanges() == null)
		{
			 nullAttributes.add("allowRanges");
		}
		else
		{
			allowed = svc.parseIpRanges(cfg.getAllowRanges());
		}
		if(cfg.getBlockRanges() == null)
		{
			 nullAttributes.add("blockRanges");
		}
		else
		{
			blocked = svc.parseIpRanges(cfg.getBlockRanges());
		}
		if(!nullAttributes.isEmpty())
		{
			cfg.setUpdateNullAttributes(nullAttributes.toArray(new String[0]));
		}

		// The self-lockout checks run only when blocking is enabled. A disabled configuration is
		// saved whatever its ranges contain.
		if(cfg.getEnabled())
		{
			boolean isBlocked = false;
			String blockedStr = null;
			// The caller's address bytes are tested against each block range. The first match ends
			// the loop, and its CIDR goes into the message.
			byte[] address = getRemoteAddress().getAddress();
			for(IpRange ipRange : blocked)
			{
				if(ipRange.matches(address))
				{
					blockedStr = "The current IP " + getRemoteAddress().getHostAddress() + " is in the blocked IP Range " + ipRange.getCidr() + ".";
					Logger.logInfo(blockedStr);
					isBlocked = true;
					break;
				}
			}
			if(isBlocked)
			{
				// a local address stays allowed if local addresses are always allowed
				if(!cfg.getAlwaysAllowLocal() || !IpBlocker.isLocalAddress(getRemoteAddress()))
				{
					// a blocked address that is also in an allowed range stays allowed
					boolean stillAllowedRemote = false;
					// A caller that is blocked, but not exempt as a local address, is still
					// accepted if any allow range also contains its address.
					for(IpRange ipRange : allowed)
					{
						if(ipRange.matches(address))
						{
							Logger.logInfo("The current IP " + getRemoteAddress().getHostAddress() + " is still allowed because it's in the allowed IP Range " + ipRange.getCidr());
							stillAllowedRemote = true;
							break;
						}
					}
					if(!stillAllowedRemote)
					{
						// The request is rejected with 400 so that saving cannot cut the caller
						// off.
						throw new ErrorCodeException(blockedStr
								+ " This would block your access to the dashboard and is therefore not allowed.", HttpServletResponse.SC_BAD_REQUEST);
					}
				}
				else
				{
					Logger.logInfo("The current IP " + getRemoteAddress().getHostAddress() + " is still allowed by the IP Blocker because it's a local address.");
				}
			}
			if(cfg.getBlockNotAllowed())
			{
				boolean isAllowed = false;
				for(IpRange ipRange : allowed)
				{
					if(ipRange.matches(address))
					{
						isAllowed = true;
						break;
					}
				}

				if(!isAllowed)
				{
					throw new ErrorCodeException("The current IP " + getRemoteAddress().getHostAddress() + " is not on the allow list but IPs that are not on the allow list are blocked."
							+ " This would block your access to the dashboard and is therefore not allowed.", HttpServletResponse.SC_BAD_REQUEST);
				}
			}
		}
		return cfg;
	}

	@Override
	@SuppressWarnings("unchecked")
	public StringBuilder getTemplateBuilder()
	{
		StringBuilder strBld;

		// Statistics are rendered as a plain map. The configuration is rendered through the HTML
		// pattern.
		if(hasParam() && getParamCount() == 1 && "BlockedIPs".equalsIgnoreCase(getParam(0)))
		{
			strBld = renderMap(resultMap, "ipblock", true);
		}
		else
		{
			strBld = loadTemplate("pattern/pattern_ipblockconfig.html");
			Map<String,String> replaceRuleMap = toStringMap(resultMap);
			// Besides the configuration values, the template receives the caller's current address
			// through the %currentip% placeholder.
			replaceRuleMap.put("%currentip%", getRemoteAddress().getHostAddress());
			StringUtils.fillTemplate(strBld, replaceRuleMap);
		}
		return (strBld);
	}

	@Override
	public String getRedirectUrl(AppContext appContext, Connection con)
	{
		String url;
		// After the statistics view the redirect stays on the IP Blocker page; otherwise it goes
		// to the server configuration page.
		if(hasParam() && getParamCount() == 1 && "BlockedIPs".equalsIgnoreCase(getParam(0)))
		{
			url = "/rest/v1/IpBlockerConfiguration";
		}
		else
		{
			url = "/rest/v1/ServerConfiguration";
		}
		return (url);
	}
}
