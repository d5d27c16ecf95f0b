/*
 * Builds the SAML main menu: the service providers, the response attributes and the setup buttons
 * of the session org, plus the LDAP create dialog. executeGet fills resultMap under three fixed
 * keys and getTemplateBuilder reads them back, so the page can only be built after a full GET.
 * With a path parameter, only "activeldaps" is accepted, and it returns the distinct LDAP
 * directory ids of one connector use case instead of the menu. PUT and POST are always rejected.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SamlMainMenuResource extends SamlSetupBase {
	
	/**
	 * Returns set of methods which are allows for this resource.
	 * 
	 */
	@Override
	protected Set<Integer> getAllowedMethods() {
		return ALLOWED_METHODS_ROOT;
	}
	
	/**
	 * Processes GET - node root
	 * 
	 */
	@Override
	protected void executeGet(final AppContext context, final Connection conn) throws SQLException, StatusException, ErrorCodeException {
		if (isRedirectEnabled()) {
			final String firstParam = getParam(0);
			// The keyword is matched case-insensitively; the return skips the permission check and
			// the menu data below.
			if (firstParam.equalsIgnoreCase("activeldaps")) {
				resultMap.put("activeLdaps", listActiveLdapIds(context, conn));
				return;
			} else {
				throw unknownParameterError();
			}
		}
		
		// The menu data requires its own permission, and each of the two lookups below checks a
		// further one.
		if (!AccessChecker.hasPermission("welroren.secsignid.rest.v1.SAMLSetup.getSupportedSAMLSetups", context, conn)) {
			throw new ErrorCodeException("User '" + AccessChecker.getCurrentUserName() + "' is not allowed to create a SAML Service Provider!",
					403);
		}
		
		// getTemplateBuilder reads these same keys when it renders the page.
		resultMap.put("saml-SPs", getProviderNames(context, conn));       
		resultMap.put("saml-RespAttr", getIdentityProviderList(context, conn));
		resultMap.put("saml-Setups", SamlSetupResource.buildSetupMap());		       
		resultMap.put("site", "SAML main menu");
	}
	
	/**
	 * Not supported; always rejected.
	 */
	@Override
	protected void executePut(AppContext context, Connection conn) throws ErrorCodeException {
		throw methodNotAllowedError();	
	}
	
	/**
	 * Builds html based on patterns and placeholders
	 * Buttons for saml setups are generated based on saml setups map
	 * Placeholders for LDAP are replaced 
	 * 
	 */
	@Override
	public StringBuilder getTemplateBuilder() {

		final Map<String, String> placeholderValues = new HashMap<String, String>();
		StringBuilder middleDiv =  loadPattern("secsignid-saml-mainmenu.html");
		
		Map<String, Object> spMap = ((Map<String, Object>) resultMap.get("saml-SPs"));
				
		placeholderValues.put("%SP-LIST%", renderMap(spMap, 
			         		"saml_servprov", false).toString());			
		
		// With no provider map, the count placeholder shows "0".
		if(spMap == null) {	       	   
			 placeholderValues.put("%meta-sp-list%", "0");	
			  
		} else {			
			placeholderValues.put("%meta-sp-list%", String.valueOf(spMap.size()));	  	
		}
		
		final Map<String, Object> respAttrMap = (Map<String, Object>) resultMap.get("saml-RespAttr");
		// The multivalue checkbox state is set before rendering, so each attribute row can fill
		// it.
		markMultivalue(respAttrMap);
		placeholderValues.put("%SAML-RESP-ATTR-LIST%", renderMap(respAttrMap,
				"saml_resp_attr", true).toString());
		
		placeholderValues.put("%SAML-RESP-ATTR-CREATE%", loadPattern("pattern/pattern_saml_servprov_dialog_create_samlrespattr.html")
	        			.toString());
		
		
		
		final Map<String, Object> setupMap = (Map<String, Object>)resultMap.get("saml-Setups");
		placeholderValues.put("%SETUP-BUTTONS%", buildSetupList(setupMap).toString());
		
		// LDAP placeholders which are used to create LDAP from main menu
		final StringBuilder ldapDialogTemplate = loadPattern("pattern/pattern_extldapdir_dialog_create_update.html");
        // Only the first %itemresturl% in the LDAP dialog is set to the LDAP REST path; the
        // pattern must contain it, or indexOf returns -1 and replace fails.
        final int pos = ldapDialogTemplate.indexOf("%itemresturl%");
        ldapDialogTemplate.replace(pos, pos + "%itemresturl%".length(), "/rest/v1/LDAPDirectory"); 
        placeholderValues.put("%LDAP-CREATE%", ldapDialogTemplate.toString());
        
        placeholderValues.put("%CERT_EXPIRE_OFFSET%", "4");
        		
		// All collected placeholders are replaced in a single pass over the page.
		StringUtils.replacePlaceholders(middleDiv, placeholderValues, false);

		// The service providers show what their list holds and their metadata link; what only their
		// details hold stays empty here.
		final Map<String, String> spDetails = new HashMap<String, String>();
		// The import URL is the server base URL followed by "/SAML_MetaData".
		spDetails.put("%idpimporturl%", getServerBaseUrl() + "/SAML_MetaData");
		for (final String detail : new String[] {"%assertconsumerurl%", "%nameidsrcattrname%", "%relaystateidpinit%",
				"%authncontextclsref%", "%samlattrfrmtname%", "%softkeyname%", "%logindescription%", "%samlrespattr%", "%groupsitem%", "%groups%", "%isLoginLogoSet%"}) {
			spDetails.put(detail, "");
		}
		StringUtils.replacePlaceholders(middleDiv, spDetails, false);
		return middleDiv;
	}
		
	/**
	 * Adds a copy of the square pattern for each setup, filled with that setup's values, between
	 * the list head and list end, then sets global placeholders and translates the page.
	 */
	private final StringBuilder buildSetupList(final Map<String, Object> setupMap) {	
		
		StringBuilder middleDiv = loadPattern("pattern/pattern_saml_setup_list.html");		
		middleDiv.append(loadPattern("pattern/pattern_saml_setup_listhead.html"));
		
		StringBuilder setupSquare = loadPattern("pattern/pattern_saml_setup_square.html");				
		for (final Object setup : setupMap.values()) {
			final Map<String, String> stringMap = toStringMap((Map<String, Object>)setup);
			// Each setup gets a fresh copy, because replacePlaceholders edits its builder and
			// reusing setupSquare would leave no placeholders after the first setup.
			StringBuilder setupSquareBuilder = new StringBuilder(setupSquare);	
			StringUtils.replacePlaceholders(setupSquareBuilder, stringMap);
			middleDiv.append(setupSquareBuilder);
		}		
		
		Map<String, String>placeholders = new HashMap<String, String>();
		
		placeholders.put("%CERT_EXPIRE_OFFSET%", "4");
		// If the metadata URL fails to parse, neither URL placeholder is added; if only the base
		// URL fails, %SAML_URL% is still set, and in both cases the page is still built.
		try {
			placeholders.put("%SAML_URL%", SamlSession.buildMetadataUrl(getSessionOrgId()));
			placeholders.put("%BASE_URL%", OrgConfigDao.getBaseUrl(this.getEffectiveOrgId()));
		} catch (ParseException e) {
			Logger.logException(e);
		}
		
		middleDiv.append(loadPattern("pattern/pattern_saml_setup_listend.html"));
				
		// This runs after the squares are filled, so any of these placeholders left in a square is
		// filled here as well.
		StringUtils.replacePlaceholders(middleDiv, placeholders, false);
				
		return translateTemplate(middleDiv);
	}
	
	/* Collects the distinct LDAP directory ids of the connectors
	 * returned for use case 9 in the session org.
	 */
	private final Long[] listActiveLdapIds(
			final AppContext context,
			final Connection conn) throws SQLException, StatusException {
		
		// A set removes duplicates: connectors on directories 3, 3 and 5 give [3, 5], in no fixed
		// order.
		final Set<Long> ldapsIds = new HashSet<Long>();
		final LdapDirService ldapService = new LdapDirService(context, getAuthContext());
		final List<LdapConnector> ldapConnectors = ldapService.getConnectorsForUseCase(
				9, 
        		getSessionOrgId(), //Long orgId
        		conn);
		
		// A null connector list gives an empty array instead of an error.
		if(ldapConnectors == null) {
			return new Long[0];
		}
		
		for(final LdapConnector ldapConn : ldapConnectors) {
			ldapsIds.add(ldapConn.getExtLdapDirId());
		}
		
		return ldapsIds.toArray(new Long[0]);
	}

	/**
	 * Not supported; always rejected.
	 */
	@Override
	protected void executePost(AppContext context, Connection conn) throws SQLException, StatusException, ErrorCodeException {
		throw methodNotAllowedError();	
	}
		
}
