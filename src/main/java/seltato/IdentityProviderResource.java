package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import welroren.mobile.bo.OidcIdentityProv;
import welroren.mobile.bo.SamlIdentityProv;

/**
 * Generic identity provider resource
 **/
public class IdentityProviderResource extends RestRequestHandler{

	// Names of the default signature user groups.
	protected static List<String> defaultSignatureGroups = new ArrayList<String>(Arrays.asList("SignaturePortal Signature Verification",
			  "SignaturePortal Workflow User","SignaturePortal Template User","SignaturePortal Timestamp Signature",
			  "SignaturePortal Signature General Signature",
			  "SignaturePortal SecSigner Usage"));
	
	// Names of the default local and remote signature user groups.
	protected static List<String> localSignatureGroups = new ArrayList<String>(Arrays.asList("SignaturePortal Local Simple Signature",
			  "SignaturePortal Local Advanced Signature","SignaturePortal Local Qualified Signature","SignaturePortal Local Digital Seal Signature"));
	protected static List<String> remoteSignatureGroups = new ArrayList<String>(Arrays.asList("SignaturePortal Remote Simple Signature",
			  "SignaturePortal Remote Advanced Signature","SignaturePortal Remote Qualified Signature","SignaturePortal Remote Digital Seal Signature"));
	  
	/**
	 * Marks, what groups were already created and found, to display them in the "already exist" label in 
	 * the html-dialog.
	 */
	protected List<String> foundDefaultGroups;

	
	// Names of the default user groups of the effective org
	protected List<String> getDefaultGroupNames(AppContext appContext, Connection con){
		// Names of the default groups that already exist in the effective org, listed as already
		// existing in the create dialog.
		List<DefaultUserGroup> defaultGroups = DefaultUserGroup.getDefaultGroups(getEffectiveOrgId(), con);
		return defaultGroups.stream().map(DefaultUserGroup::getName).collect(Collectors.toList());
	}
	
	/**
	 * Calls appropriate GET method
	 * @param appContext
	 * @param con
	 * @throws SQLException
	 * @throws StatusException
	 * @throws ErrorCodeException
	 */
	@Override
	protected void executeGet(AppContext appContext, Connection con)
			throws SQLException, StatusException, ErrorCodeException {
		// Collect the names of the existing default groups.
		foundDefaultGroups = this.getDefaultGroupNames(appContext, con);
		// foundDefaultGroups is filled before the parameter check. A call with a parameter is then
		// rejected.
		if (isRedirectEnabled()) {
			throw wrongParameterCountError();
		} else {
			this.resultMap = getIdentityProviderList(appContext, con);
		}
	}

	/**
	 * Returns the http verbs that are handled by this resource
	 */
	@Override
	protected Set<Integer> getAllowedMethods() {
		// GET and PUT only; executePost rejects POST as well.
		return getAndPutMethods;
	}

	/*
	 * HTML template for new dialog
	 */
	@Override
	public StringBuilder getTemplateBuilder() {
		// Only the call without parameters has a dialog; with a parameter no template is returned.
		if (this.getParamCount() < 1) {
			return this.buildCreateDialog();
		} 
		return null;
	}
	
	/**
	 * Gets all the existing OIDC and SAML identity providers the logged in user may list, parses them
	 * to a map and returns the map.
	 * <p>
	 * If the user has neither of the list rights, a 403 error is thrown.
	 * </p>
	 * 
	 * @throws SQLException 
	 * @throws ErrorCodeException 
	 * @throws StatusException 
	 */
	private final Map<String, Object> getIdentityProviderList(AppContext appContext, Connection con)
			throws ErrorCodeException, SQLException, StatusException {
		// Check rights.
		if (!(AccessChecker.isAllowed("welroren.secsignid.rest.v1.OidcIdentityProvider.getOidcIdentityProviderList", appContext,con) ||
				AccessChecker.isAllowed("welroren.secsignid.rest.v1.SamlIdentityProvider.getSamlIdentityProviderList", appContext,con)))
		{
			// The 403 comes only when the user has neither list right; otherwise each type is
			// listed only if its own right is granted.
			throw new ErrorCodeException("User '" + AccessChecker.getUserName() + "' is not allowed to get list of identity providers.",
					403);
		} else {
			// Keys carry the provider type, e.g. OIDC id 7 gives "OIDC7" and SAML id 7 gives
			// "SAML7", so equal ids of both types do not collide. executePut splits these keys
			// after four characters. The HashMap gives no ordering.
			Map<String, Object> dataMap = new HashMap<>();
			// Check which rights the current user has
			if (AccessChecker.isAllowed("welroren.secsignid.rest.v1.OidcIdentityProvider.getOidcIdentityProviderList", appContext,con)) {
				OidcIdentityProvDao req = BusinessLogicRegistry.getInstance( OidcIdentityProvDao.class );
				// Providers are listed for the session org, not the effective org.
				List<OidcIdentityProv> oidcIdp = req.listAllProviders(getSessionOrgId(), con);
				for ( OidcIdentityProv bean : oidcIdp)
					dataMap.put("OIDC" + bean.getProviderId(), toOidcMap(bean));
			} 
			if (AccessChecker.isAllowed("welroren.secsignid.rest.v1.SamlIdentityProvider.getSamlIdentityProviderList", appContext,con)) {
				SamlIdentityProvDao req = BusinessLogicRegistry.getInstance( SamlIdentityProvDao.class );
				List<SamlIdentityProv> beans = req.findByOrg(getSessionOrgId(), con);
				for ( SamlIdentityProv bean : beans)
					dataMap.put("SAML" + bean.getProviderId(), toSamlMap(bean));
			} 
			return dataMap;
		}
	}
	
	// Mapper function. Builds a provider map by a given OidcIdentityProv bean
	protected Map<String, Object> toOidcMap(OidcIdentityProv bean) {
		Map<String, Object> map = this.toDataMap(bean);
		this.setActiveFlag(bean.getActive(), map);
		map.put("idptype", "OIDC");
		// The generic bean map is built first and these keys override it. "url" holds the
		// authorization URL for OIDC but getAssertConsAttr() for SAML.
		map.put("url", bean.getAuthorizationUrl());
		map.put("oidcURL", bean.getRedirectUri());
		return map;
	}
	// Mapper function. Builds a Samlprovider map by a given SamlIdentityProv bean
	protected Map<String, Object> toSamlMap(SamlIdentityProv bean) {
		Map<String, Object> map = this.toDataMap(bean);
		this.setActiveFlag(bean.getActive(), map);
		map.put("idptype", "SAML");
		map.put("url", bean.getAssertConsAttr());
		return map;
	}
	
	/**
	 * Builds an HTML dialog from the identityprov_dialog_create.html and the OIDC and SAML dialog templates.
	 * <p>
	 * The Html template contains a form, which is submitted to create a new identity provider.
	 * All the components of the form are pre-filled with the values of new OidcIdentityProv and SamlIdentityProv beans with additional default parameters.
	 * These include:
	 * <ul>
	 * <li>%oidcBaseURL%: A Standard Url for a redirect</li> 
	 * <li>%isUpdate%: A String, that is set to true, if the template is used for an update request</li> 
	 * </ul>
	 * </p>
	 *
	 * @return The final html template for the create dialog.
	 */
	private final StringBuilder buildCreateDialog() {
		// Reads foundDefaultGroups and resultMap. Within this class only executeGet sets
		// foundDefaultGroups, so without a prior GET it is null and building fails.
		StringBuilder httpText = loadTemplate("pattern/pattern_identityprov_dialog_create.html");
		StringBuilder samlText = loadTemplate("pattern/pattern_saml_identityprov_dialog_create_update.html");
		StringBuilder oidcText = loadTemplate("pattern/pattern_oidc_identityprov_dialog_create_update.html");
		StringBuilder oidctestText = loadTemplate("pattern/pattern_oidc_identityprov_test.html");
		
		// New beans, with these flags preset, supply the initial form values.
		OidcIdentityProv oidcBean = new OidcIdentityProv();
		oidcBean.setOnBoarding(Boolean.TRUE);
		oidcBean.setUseGraphApi(Boolean.FALSE);
		Map<String, Object> dataMap = new HashMap<String, Object>(toStringMap(toDataMap(oidcBean)));
		
		SamlIdentityProv samlBean = new SamlIdentityProv();
		samlBean.setForceAuthn(Boolean.TRUE);
		samlBean.setIsPassive(Boolean.FALSE);
		samlBean.setSignAssertion(Boolean.FALSE);
		samlBean.setNameIdPolicy("empty");
		
		// SAML values are added after the OIDC ones, so on a shared key the SAML value wins.
		dataMap.putAll(toStringMap(toDataMap(samlBean)));
		
		String serverBaseUrl = getServerBaseUrl();
		dataMap.put("%oidcURL%", serverBaseUrl + "/OpenIDIdentityBrokerLogin/");
		dataMap.put("%oidcBaseURL%", serverBaseUrl + "/OpenIDIdentityBrokerLogin/");
		dataMap.put("%autogroup%", null);
		dataMap.put("%attrsource%", null);
		// A slash is inserted only when the base URL lacks one, so bases ".../app" and ".../app/"
		// both give ".../app/SamlServiceProviderMeta/".
		if (serverBaseUrl.endsWith("/")) {
			dataMap.put("%metaurl%", getServerBaseUrl() + "SamlServiceProviderMeta/");
			dataMap.put("%samlurl%", getServerBaseUrl() + "SamlIdentityBrokerLogin/");
		} else {
			dataMap.put("%metaurl%", getServerBaseUrl() + "/" + "SamlServiceProviderMeta/");
			dataMap.put("%samlurl%", getServerBaseUrl() + "/" + "SamlIdentityBrokerLogin/");
		}
		dataMap.put("%entityid%", serverBaseUrl);
		dataMap.put("%isUpdate%", String.valueOf(false));
		dataMap.put("%test-login-attributes%", "{}");
		
		// add the default group names as comma separated lists
		dataMap.put("%signatureDefaultGroups%", this.defaultSignatureGroups.toString().substring(1, this.defaultSignatureGroups.toString().length()-1));
		
		// As in the line above, a list's toString gives "[a, b]", and dropping the first and last
		// character leaves "a, b". An empty list gives "[]" and thus an empty string.
		dataMap.put("%localSignatureDefaultGroups%", this.localSignatureGroups.toString().substring(1, this.localSignatureGroups.toString().length()-1));
		dataMap.put("%remoteSignatureDefaultGroups%", this.remoteSignatureGroups.toString().substring(1, this.remoteSignatureGroups.toString().length()-1));
		
		// then put the pattern information into the HTML-template
		dataMap.put("%foundDefaultGroups%", this.foundDefaultGroups.toString().substring(1, this.foundDefaultGroups.toString().length()-1));
      
		/*
		 * Build the form: 
		 * 1. Insert values into the oidc, the saml and the skeleton template
		 * 2. Append the data map, the saml, the oidc and the oidc test template to the skeleton template, which will be returned.  
		 */
		StringUtils.fillPlaceholders(oidcText, dataMap);
		// Each template is filled before it is appended, so the rendered provider list added below
		// is never scanned for placeholders. The OIDC test template is appended unfilled.
		StringUtils.fillPlaceholders(samlText, dataMap);
		StringUtils.fillPlaceholders(httpText, dataMap);
		
		httpText.append(this.renderMap(this.resultMap, "identityprov", true));
		httpText.append(samlText);
		httpText.append(oidcText);
		httpText.append(oidctestText);
		
		return httpText;
	}

	private final static String [] paramNames = {"names"};
	@Override
	protected String[] getInfoParamNames()
	{
		return paramNames;
	}
	
	
	/**
	 * HTTP POST method - Not allowed for this resource
	 */
	@Override
	protected void executePost(AppContext appContext, Connection con)
			throws SQLException, StatusException, ErrorCodeException {
		throw this.methodNotAllowedError();
	}
	
	/**
	 * Deletes the identity providers given in the parameter array.
	 * @param appContext
	 * @param con
	 * @throws SQLException
	 * @throws StatusException
	 * @throws ErrorCodeException
	 */
	@Override
	protected void executePut(AppContext appContext, Connection con)
			throws SQLException, StatusException, ErrorCodeException {

		if (isRedirectEnabled()) {
			// Exactly one parameter, the array of prefixed ids, is accepted; any other count is
			// rejected.
			if (getParamCount() == 1) {
				// Get all identity provider Dao
				OidcIdentityProvDao Oidc = new OidcIdentityProvDao(appContext,getAuthContext());
				SamlIdentityProvDao Saml = new SamlIdentityProvDao(appContext,getAuthContext());
				
				String [] paramList; 
				// A NumberFormatException while reading the parameter becomes a 400.
				try {
					paramList = getParamArray(0);
				} catch (NumberFormatException e) {
					Logger.logError("The value for '" + this.getParam(0) + "' is not numeric (" + this.getParam(0) + ")");
					throw new StatusException(400, "Could not convert parameter to numeric during an identity provider delete request.", e);
				}
				
				// If there is nothing in paramList return
				if(null == paramList) return;
				for (String  e : paramList) {
					// Each entry is a four-character type prefix followed by the numeric id, as
					// built by getIdentityProviderList, e.g. "OIDC12" gives type OIDC and id 12.
					// Entries shorter than four characters, or with a non-numeric tail, throw
					// unchecked exceptions that are not caught here.
					String sub = e.substring(0, 4);
					Long id = Long.valueOf(e.substring(4));
					// Any prefix other than "OIDC" is handled as SAML.
					if (sub.equals("OIDC")) {
					// OIDC providers are looked up by id and session org together, so a missing or
					// foreign provider is skipped without error.
					OidcIdentityProv bean = Oidc.findProviderByIdAndOrg(id,getSessionOrgId(), con);
					// If there is no bean continue
						if(bean == null) continue;
						// Rights are checked inside the delete call. A 403 or 500 stops the loop,
						// and earlier deletions in the list are not undone here.
						deleteOidcIdentityProvider(id, appContext, con);
					} else {
					// SAML providers are looked up by id alone, so membership in the session org
					// is checked separately before deleting.
					SamlIdentityProv beanS = Saml.findProviderById(id, con);
					//If a component doesn't exist in the session organization continue.
					if(beanS == null || !isSamlProviderOfSessionOrg(Saml, id, con)) continue;
					deleteSamlIdentityProvider(id, appContext, con); }
				}
			} else
				throw wrongParameterCountError();

		} else
			throw wrongParameterCountError();
	}

	/**
	 * Ids are compared as text, so 12 matches a provider id of 12 whatever its numeric type. This
	 * scans every SAML provider of the session org.
	 */
	private boolean isSamlProviderOfSessionOrg(SamlIdentityProvDao dao, Long id, Connection con)
			throws SQLException, StatusException, ErrorCodeException {
		for (SamlIdentityProv bean : dao.findByOrg(getSessionOrgId(), con)) {
			if (String.valueOf(bean.getProviderId()).equals(String.valueOf(id)))
				return true;
		}
		return false;
	}

	/**
	 * Auto groups and login settings tied to the provider are deleted before the provider itself.
	 * Any failure, checked or not, becomes a 500 carrying its message.
	 */
	protected void deleteOidcIdentityProvider(Long delId, AppContext appContext, Connection con)
			throws ErrorCodeException {
		if (!AccessChecker.isAllowed("welroren.secsignid.rest.v1.OidcIdentityProvider.deleteOidcIdentityProvider", appContext,
				con)) {
			throw new ErrorCodeException(
					"User '" + AccessChecker.getUserName() + "' is not allowed to delete the identity provider with id '" + delId + "'",
					403);
		}
		Logger.logVerbose("delete OIDC Identity Provider with ID " + delId + ".");
		// Get all identity provider Dao
		OidcIdentityProvDao Oidc = new OidcIdentityProvDao(appContext, getAuthContext());
		GlobLoginSettingDao globLoginSettingDao = new GlobLoginSettingDao(appContext, getAuthContext());
		try {
			// Get OidcAutoGroupDao
			OidcAutoGroupDao gl = new OidcAutoGroupDao(appContext, getAuthContext());
			// Delete autogroups, loginsettings and identity providers of the given ID.
			gl.deleteAutoGroups(delId, getSessionOrgId(), con);
			// The type literal restricts the deletion to OIDC login settings, since a SAML
			// provider may share the same numeric id.
			globLoginSettingDao.deleteByIdentityProvider(delId,"OIDC", con);
			long delete = Oidc.deleteProvider(delId, con);
			Logger.logVerbose("deleted " + delete + " OIDC Identity Providers.");
		} catch (Exception e) {
			throw new ErrorCodeException("OIDC Identity provider could not be deleted by user '" + AccessChecker.getUserName()
					+ "' " + e.getMessage(), 500, e);
		} 
	}

	/**
	 * Same order as the OIDC delete: auto groups, then SAML login settings, then the provider. Any
	 * failure becomes a 500.
	 */
	protected void deleteSamlIdentityProvider(Long delId, AppContext appContext, Connection con)
			throws ErrorCodeException {
		if (!AccessChecker.isAllowed("welroren.secsignid.rest.v1.SamlIdentityProvider.deleteSamlIdentityProvider", appContext,
				con)) {
			throw new ErrorCodeException("User '" + AccessChecker.getUserName() + "' is not allowed to delete identity providers ",
					403);
		}
		Logger.logVerbose("Deleting SAML Identity Provider with ID " + delId);
		// Get all identity provider Dao
		SamlIdentityProvDao Saml = new SamlIdentityProvDao(appContext, getAuthContext());
		GlobLoginSettingDao globLoginSettingDao = new GlobLoginSettingDao(appContext, getAuthContext());
		try {
			// Get SamlAutoGroupDao
			SamlAutoGroupDao gl = new SamlAutoGroupDao(appContext, getAuthContext());
			// Delete autogroups, loginsettings and identity providers of the given ID
			gl.deleteAutoGroups(delId, getSessionOrgId(), con);
			globLoginSettingDao.deleteByIdentityProvider(delId,"SAML", con);
			long delete = Saml.deleteProvider(delId, con);
			Logger.logVerbose("deleted " + delete + " SAML Identity Providers.");
		} catch (Exception e) {
			throw new ErrorCodeException("SAML Identity provider could not be deleted by user '" + AccessChecker.getUserName()
					+ "' " + e.getMessage(), 500, e);
		}
	}

	/**
	 * The value of a field of the submitted form (or JSON body), null when it is missing or empty.
	 */
	protected String getFormValue(String key) {
		return getParameter(key);
	}

	/**
	 * The values of a multi-value field of the submitted form (or a JSON array).
	 */
	protected String[] getFormValues(String key) {
		return getParameterValues(key);
	}
}
