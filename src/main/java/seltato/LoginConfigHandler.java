/*
 * Reads and sets which identity provider serves an organization's global login. GET without path
 * parameters returns the name of the linked OIDC or SAML provider as idpName. POST with
 * identityProvId replaces the organization's global login setting with a link to that provider, or
 * removes the link when the id is "none". Only the first GlobLoginSetting found for the session's
 * organization is ever read or deleted. The map is rendered through the login configuration HTML
 * pattern.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletResponse;

import welroren.mobile.bo.GlobLoginSetting;
import welroren.mobile.bo.OidcIdentityProv;
import welroren.mobile.bo.SamlIdentityProv;

public class LoginConfigHandler extends RestRequestHandler
{
	@Override
	protected void executeGet(AppContext appContext, Connection con) throws SQLException, StatusException, ErrorCodeException
	{
		// Any path parameter is rejected with a wrong-parameter-count error.
		if(!hasParam())
		{
			resultMap = buildLoginInfo(appContext, con);
		}
		else
		{
			throw wrongParameterCountError();
		}
	}

	@Override
	protected void executePost(AppContext appContext, Connection con) throws ErrorCodeException
	{
		if(!hasParam())
		{
			// A POST without identityProvId does nothing and completes without error.
			if(hasParameter("identityProvId"))
			{
				saveIdentityProvider(appContext, con);
			}
		}
		else
		{
			throw wrongParameterCountError();
		}
	}

	@Override
	protected void executePut(AppContext appContext, Connection con) throws ErrorCodeException
	{
		throw (methodNotAllowedError());
	}

	@Override
	protected Set<Integer> getAllowedMethods()
	{
		return ALL_METHODS;
	}

	private final Map<String, Object> buildLoginInfo(AppContext appContext, Connection con) throws ErrorCodeException, SQLException, StatusException
	{
		// Either of the two read permissions lets the caller in. The protocol-specific check below
		// then decides whether the provider name is shown.
		if(!AccessChecker.hasPermission("welroren.secsignid.rest.v1.LoginConfiguration.getOidcIdentityProviderGlobalLoginName", appContext, con)
				&& !AccessChecker.hasPermission("welroren.secsignid.rest.v1.LoginConfiguration.getSAMLIdentityProviderGlobalLoginName", appContext, con))
		{
			throw new ErrorCodeException("User '" + AccessChecker.getUserName() + "' is not allowed to get SAML and OIDC login configuration.", HttpServletResponse.SC_FORBIDDEN);
		}

		Map<String, Object> loginInfo = new HashMap<>();

		GlobLoginSettingDao globLoginDao = new GlobLoginSettingDao(appContext, getAuthContext());
		List<GlobLoginSetting> globLoginList = globLoginDao.findByOrgId(getSessionOrgId(), con);
		if(!globLoginList.isEmpty())
		{
			OidcIdentityProvDao oidcDao = new OidcIdentityProvDao(appContext, getAuthContext());
			// A set OIDC id takes priority even if a SAML id is also set. Only when the OIDC id is
			// null is the SAML id used, and that may be null as well.
			Long identityProviderId = globLoginList.get(0).getOidcIdentityProvId();

			// flags to determine the protocol between OIDC and SAML
			boolean isSAML = false;
			boolean isOIDC = false;

			// if there were found no identity provider for OIDC then load the SAML one, else load the OIDC Identity Provider
			if(identityProviderId == null)
			{
				isSAML = true;
				identityProviderId = globLoginList.get(0).getSamlIdentityProvId();
			}
			else
			{
				isOIDC = true;
			}

			if(isSAML)
			{
				// Without the SAML permission idpName is "". When the provider is not found,
				// idpName is not set at all.
				if(AccessChecker.hasPermission("welroren.secsignid.rest.v1.LoginConfiguration.getSAMLIdentityProviderGlobalLoginName", appContext, con))
				{
					SamlIdentityProvDao identityProviderDao = new SamlIdentityProvDao(appContext, getAuthContext());
					// The SAML lookup uses the id alone. The OIDC lookup below is also bound to
					// the session's organization.
					SamlIdentityProv identityProvider = identityProviderDao.findById(identityProviderId, con);
					if(identityProvider != null)
					{
						loginInfo.put("idpName", identityProvider.getName());
					}
				}
				else
				{
					loginInfo.put("idpName", "");
				}
			}
			else if(isOIDC)
			{
				if(AccessChecker.hasPermission("welroren.secsignid.rest.v1.LoginConfiguration.getOidcIdentityProviderGlobalLoginName", appContext, con))
				{
					OidcIdentityProv identityProvider = oidcDao.findProviderByIdAndOrg(identityProviderId, getSessionOrgId(), con);
					if(identityProvider != null)
					{
						loginInfo.put("idpName", identityProvider.getName());
					}
				}
				else
				{
					loginInfo.put("idpName", "");
				}
			}
		}
		else
		{
			// no identity provider found
			loginInfo.put("idpName", "");
		}

		return loginInfo;
	}

	private final void saveIdentityProvider(AppContext appContext, Connection con) throws ErrorCodeException
	{
		String idpAsString = getStringValue("identityProvId");
		String protocolAsString = getStringValue("protocol");

		// identiy provider with id none is an selection to delete the link to an identity provider for a specific organization
		if(idpAsString.equals("none"))
		{
			// Handing off to deleteGlobalLogin applies its own permission check and skips the
			// protocol handling.
			deleteGlobalLogin(appContext, con);
			return;
		}

		// The protocol match ignores case, so "oidc" and "OIDC" behave alike.
		if(protocolAsString.equalsIgnoreCase("OIDC"))
		{
			// Three steps run in order: the details permission, then an existence check for the
			// provider, then the insert permission. Nothing is changed until all three pass.
			if(!AccessChecker.hasPermission("welroren.secsignid.rest.v1.OidcIdentityProvider.getOidcIdentityProviderDetails", appContext, con))
			{
				throw new ErrorCodeException("User '" + AccessChecker.getUserName() + "' is not allowed to get login settings info.", HttpServletResponse.SC_FORBIDDEN);
			}

			OidcIdentityProvDao identityProviderDao = new OidcIdentityProvDao(appContext, getAuthContext());
			// check if the provider for the given id exists
			OidcIdentityProv idp;
			try
			{
				// A non-numeric id makes Long.valueOf throw. That is caught here and reported as
				// 404.
				idp = identityProviderDao.findProviderByIdAndOrg(Long.valueOf(idpAsString), getSessionOrgId(), con);
			}
			catch(Exception e)
			{
				throw new ErrorCodeException("Could not found OIDC Identity Provider for the given ID '" + getStringValue("identityProvId") + "'.", HttpServletResponse.SC_NOT_FOUND, e);
			}

			// A numeric id with no provider in this organization is reported as 500.
			if(idp == null)
			{
				throw new ErrorCodeException("Could not found OIDC Identity Provider for the given ID '" + idpAsString + "'.", HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			}

			if(!AccessChecker.hasPermission("welroren.secsignid.rest.v1.LoginConfiguration.insertOidcIdentityProviderGlobalLogin", appContext, con))
			{
				throw new ErrorCodeException("User '" + AccessChecker.getUserName() + "' is not allowed to update OIDC login configuration.", HttpServletResponse.SC_FORBIDDEN);
			}

			GlobLoginSettingDao globLoginDao = new GlobLoginSettingDao(appContext, getAuthContext());
			try
			{
				// check if already exists a global identity provider entry for login and delete it
				List<GlobLoginSetting> globLoginList = globLoginDao.findByOrgId(getSessionOrgId(), con);
				if(!globLoginList.isEmpty())
				{
					// The existing setting is deleted before the new one is inserted. A failure in
					// either step is reported as 500.
					globLoginDao.deleteBo(globLoginList.get(0), con);
				}

				GlobLoginSetting newGlobLogin = new GlobLoginSetting();
				newGlobLogin.setOrgId(getSessionOrgId());
				newGlobLogin.setOidcIdentityProvId(idp.getId());
				// The other protocol's id is set to null so that the setting links exactly one
				// provider. This matches the priority used in buildLoginInfo.
				newGlobLogin.setSamlIdentityProvId((Long) null);
				globLoginDao.insertNewBo(newGlobLogin, con);
			}
			catch(Exception e)
			{
				throw new ErrorCodeException("Could not insert Login Settings for the OIDC Identity Provider with given ID '" + idpAsString + "'.", HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e);
			}
		}
		else if(protocolAsString.equalsIgnoreCase("SAML"))
		{
			if(!AccessChecker.hasPermission("welroren.secsignid.rest.v1.SamlIdentityProvider.getSamlIdentityProviderDetails", appContext, con))
			{
				throw new ErrorCodeException("User '" + AccessChecker.getUserName() + "' is not allowed to get login settings info.", HttpServletResponse.SC_FORBIDDEN);
			}

			SamlIdentityProvDao identityProviderDao = new SamlIdentityProvDao(appContext, getAuthContext());
			// check if the provider for the given id exists
			SamlIdentityProv idp;
			try
			{
				// The SAML provider is looked up by id alone, with no organization filter.
				idp = identityProviderDao.findById(Long.valueOf(idpAsString), con);
			}
			catch(Exception e)
			{
				throw new ErrorCodeException("Could not found SAML Identity Provider for the given ID '" + getStringValue("identityProvId") + "'.", HttpServletResponse.SC_NOT_FOUND, e);
			}

			if(idp == null)
			{
				throw new ErrorCodeException("Could not found SAML Identity Provider for the given ID '" + idpAsString + "'.", HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			}

			if(!AccessChecker.hasPermission("welroren.secsignid.rest.v1.LoginConfiguration.insertSAMLIdentityProviderGlobalLogin", appContext, con))
			{
				throw new ErrorCodeException("User '" + AccessChecker.getUserName() + "' is not allowed to update SAML login configuration.", HttpServletResponse.SC_FORBIDDEN);
			}

			GlobLoginSettingDao globLoginDao = new GlobLoginSettingDao(appContext, getAuthContext());
			try
			{
				// check if already exists a global identity provider entry for login and delete it
				List<GlobLoginSetting> globLoginList = globLoginDao.findByOrgId(getSessionOrgId(), con);
				if(!globLoginList.isEmpty())
				{
					globLoginDao.deleteBo(globLoginList.get(0), con);
				}

				GlobLoginSetting newGlobLogin = new GlobLoginSetting();
				newGlobLogin.setOrgId(getSessionOrgId());
				newGlobLogin.setSamlIdentityProvId(idp.getId());
				newGlobLogin.setOidcIdentityProvId((Long) null);
				// This is the same delete-then-insert sequence as the OIDC branch, with the roles
				// of the two ids swapped.
				globLoginDao.insertNewBo(newGlobLogin, con);

			}
			catch(Exception e)
			{
				throw new ErrorCodeException("Could not insert Login Settings for the SAML Identity Provider with given ID '" + idpAsString + "'.", HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e);
			}
		}
		else
		{
			// Any protocol other than OIDC or SAML is rejected with 500.
			throw new ErrorCodeException("Protocol not supported.", HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}
	}

	/**
	 * Either delete permission is enough. Only the first setting found for the session's
	 * organization is removed, and when there is none nothing happens.
	 */
	private final void deleteGlobalLogin(AppContext appContext, Connection con) throws ErrorCodeException
	{
		if(!AccessChecker.hasPermission("welroren.secsignid.rest.v1.LoginConfiguration.deleteOidcIdentityProviderGlobalLogin", appContext, con) && !AccessChecker.hasPermission("welroren.secsignid.rest.v1.LoginConfiguration.deleteSAMLIdentityProviderGlobalLogin", appContext, con))
		{
			throw new ErrorCodeException("User '" + AccessChecker.getUserName() + "' is not allowed to delete OIDC login configuration.", HttpServletResponse.SC_FORBIDDEN);
		}
		GlobLoginSettingDao globLoginDao = new GlobLoginSettingDao(appContext, getAuthContext());
		try
		{
			// check if already exists a global id IdPs entry and delete it
			List<GlobLoginSetting> globLoginList = globLoginDao.findByOrgId(getSessionOrgId(), con);
			if(!globLoginList.isEmpty())
			{
				globLoginDao.deleteBo(globLoginList.get(0), con);
			}
		}
		catch(Exception e)
		{
			throw new ErrorCodeException("Could not delete Login Settings for the OIDC Identity Provider.", HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e);
		}
	}

	@Override
	@SuppressWarnings("unchecked")
	public StringBuilder getTemplateBuilder()
	{
		// The pattern is filled with the string form of every resultMap entry, here only idpName.
		StringBuilder strBld = loadTemplate("pattern/pattern_loginconfiguration.html");
		StringUtils.fillTemplate(strBld, toStringMap(resultMap));
		return (strBld);
	}
}
