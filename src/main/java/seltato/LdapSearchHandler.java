/*
 * Runs only as POST. The connector comes either from a stored directory chosen by id, or, when a
 * url is sent, from directory settings in the request; in that case the stored password is used if
 * no new one is sent. The comma-separated searchFor value decides which of the group, user and
 * organizational unit queries run. Their results are gathered into one list under "result".
 */
package seltato;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletResponse;

import welroren.mobile.bo.ExtLdapDir;

/**
 * This class handles a search on an external LDAP directory. Groups, users and organizational units are supported.
 */
public class LdapSearchHandler extends RestRequestHandler
{
	@Override
	protected Set<Integer> getAllowedMethods()
	{
		return ALL_METHODS;
	}

	@Override
	protected void executeGet(AppContext appContext, Connection con) throws ErrorCodeException
	{
		throw methodNotAllowedError();
	}

	@Override
	protected void executePost(AppContext appContext, Connection con) throws SQLException, StatusException, ErrorCodeException
	{
		// The permission check runs before any request parameter is read.
		if(!AccessChecker.hasPermission("welroren.secsignid.rest.v1.LDAPEntity.searchExtLdapDirectory", appContext, con))
		{
			throw new ErrorCodeException("User '" + AccessChecker.getUserName() + "' is not allowed to search ext ldap directory.", HttpServletResponse.SC_FORBIDDEN);
		}

		List<Map<String, Object>> result = new ArrayList<>();

		// searchTerm is read directly from the request rather than through getStringValue. It is
		// passed unchanged to every query.
		String searchTerm = getRequest().getParameter("searchTerm");

		// if parameter searchFor is empty, this method doesn't query the external LDAP directory, it returns an empty list

		String searchFor = getStringValue("searchFor");
		String searchWithMail = getStringValue("searchWithMail");
		boolean includeMailSearch = false;
		// Parsed with Boolean.parseBoolean, so any value other than "true" in any letter case
		// gives false.
		if(searchWithMail != null && !searchWithMail.isEmpty())
		{
			includeMailSearch = Boolean.parseBoolean(searchWithMail);
		}
		if(searchFor != null && !searchFor.isEmpty())
		{
			LdapDirService dirService = new LdapDirService(appContext, getAuthContext());

			LdapConnector connector;
			// Without a url the stored connector for the given id in the session's organization is
			// used. Long.decode also accepts hex ids written with a "0x" prefix.
			if(getStringValue("url") == null)
			{
				connector = dirService.getConnectorById(Long.decode(getRequest().getParameter("id")), getSessionOrgId(), true, con);
			}
			else
			{
				// if no new user password is submitted from the client we have to get the stored one from the database
				ExtLdapDir ldapDir;
				if(getStringValue("userpwd") == null && getRequest().getParameter("id") != null)
				{
					ExtLdapDir dirBl = dirService.getDirectory(Long.valueOf(getRequest().getParameter("id")), getSessionOrgId(), con);
					// The stored directory is loaded only to take its password. All other settings
					// come from the request.
					ldapDir = buildExtLdapDir(null, appContext, con, dirBl.getUserPwd());
				}
				else
				{
					ldapDir = buildExtLdapDir(null, appContext, con, null);
				}

				connector = LdapDirService.toConnector(ldapDir);
			}

			// Entries are compared exactly, without trimming. "group,user" runs both queries, but
			// "group, user" runs only the group query because the second entry is " user".
			List<String> searchFors = Arrays.asList(searchFor.split(","));

			if(searchFors.contains("group"))
			{
				List<Map<String, List<byte[]>>> groups = connector.queryUserGroupsByPrefix(searchTerm);
				for(Map<String, List<byte[]>> group : groups)
				{
					Map<String, Object> resultGroup = new HashMap<>();
					// The group's id and display text are both the first cn value, decoded as
					// UTF-8.
					resultGroup.put("id", new String(group.get("cn").get(0), StandardCharsets.UTF_8));
					resultGroup.put("type", "group");
					resultGroup.put("text", new String(group.get("cn").get(0), StandardCharsets.UTF_8));
					result.add(resultGroup);
				}
			}
			if(searchFors.contains("user"))
			{
				try
				{
					List<ExternalUserData> groups = connector.searchUsers(searchTerm, includeMailSearch);
					for(ExternalUserData externalUserData : groups)
					{
						Map<String, Object> resulList = new HashMap<>();
						resulList.put("type", "user");
						// The user name is the first cn attribute value as returned by the
						// connector, with no decoding here.
						resulList.put("name", (externalUserData.getAttributes().get("cn")).get(0));
						result.add(resulList);
					}
				}
				catch(ParseException e)
				{
					// A ParseException only drops the user results. Group and organizational unit
					// results are still returned.
					Logger.logVerbose("ParseException on search Users in LDAP for searchTerm " + searchTerm);
				}

			}
			if(searchFors.contains("ou"))
			{
				List<Map<String, List<byte[]>>> ous = connector.queryOrganizationalUnits(searchTerm);
				for(Map<String, List<byte[]>> group : ous)
				{
					Map<String, Object> resultOu = new HashMap<>();
					resultOu.put("type", "ou");
					// The unit name is the first "ou" value, decoded as UTF-8.
					resultOu.put("name", new String(group.get("ou").get(0), StandardCharsets.UTF_8));
					result.add(resultOu);
				}
			}
		}
		// Always set, so an empty or skipped search returns an empty list rather than no key.
		resultMap.put("result", result);
	}

	/**
	 * Copies directory settings from request values into a new ExtLdapDir for the session's
	 * organization. A nestedgroupsdepth that is not a number is logged and left null instead of
	 * failing the request.
	 */
	private final ExtLdapDir buildExtLdapDir(List<String> errorList, AppContext appContext, Connection con, String existingPwd)
	{
		String nestedGroupsDepthString = getStringValue("nestedgroupsdepth");
		Long nestedGroupsDepth;
		try
		{
			nestedGroupsDepth = nestedGroupsDepthString == null ? null : Long.valueOf(nestedGroupsDepthString);
		}
		catch(Exception e)
		{
			String errorString = "The LDAP parameter nestedgroupsdepth '" + nestedGroupsDepthString + "' is no integer.";
			Logger.logError(errorString);
			nestedGroupsDepth = null;
		}

		ExtLdapDir ldapDir = new ExtLdapDir();

		ldapDir.setOrgId(getSessionOrgId());
		ldapDir.setUrl(getStringValue("url"));
		ldapDir.setLogin(getStringValue("login"));
		ldapDir.setUsersBaseDn(getStringValue("usersbasedn"));
		ldapDir.setUserGroupBaseDn(getStringValue("usergroupbasedn"));
		ldapDir.setObjectClassUser(getStringValue("objectclassuser"));
		ldapDir.setAttrAccountName(getStringValue("attraccountname"));
		ldapDir.setAttrUserMemberOf(getStringValue("attrusermemberof"));
		ldapDir.setObjectClassGroup(getStringValue("objectclassgroup"));
		ldapDir.setObjectClassGroup(getStringValue("objectclassgroup"));
		ldapDir.setAttrGroupName(getStringValue("attrgroupname"));
		ldapDir.setAttrGroupMember(getStringValue("attrgroupmember"));
		ldapDir.setNestedGroupsDepth(nestedGroupsDepth);
		ldapDir.setResolveName(Boolean.valueOf(getStringValue("resolvename")));
		ldapDir.setAttrOuName(getStringValue("attrouname"));
		ldapDir.setObjectClassOu(getStringValue("objectclassou"));
		String pwd = getStringValue("userpwd");
		// A non-blank request password takes priority. Without one the given existingPwd is used,
		// and if that is null the password stays unset.
		if(!StringUtils.isBlank(pwd))
		{
			ldapDir.setUserPwd(pwd);
		}
		else
		{
			if(existingPwd != null)
			{
				ldapDir.setUserPwd(existingPwd);
			}
		}

		return ldapDir;
	}

	@Override
	protected void executePut(AppContext appContext, Connection con) throws ErrorCodeException
	{
		throw methodNotAllowedError();
	}

	@Override
	protected String[] getInfoParamNames()
	{
		return null;
	}
}
