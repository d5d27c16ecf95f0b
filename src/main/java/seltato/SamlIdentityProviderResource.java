/*
 * Serves the SAML identity providers of the session org over REST and renders their detail dialog.
 * A GET with one path parameter either tests a metadata URL or loads one provider, together with
 * its auto-group assignments and LDAP attribute sources. A GET without one lists all providers, or
 * only their names when the "names" info parameter is present. A POST creates a provider, or
 * updates the one whose id is the path parameter, and a PUT deletes the providers whose ids it
 * lists. getTemplateBuilder builds HTML from resultMap and from the two fields that the detail
 * lookup fills, so that lookup must run first on the same instance.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import welroren.mobile.bo.ExtLdapDir;
import welroren.mobile.bo.GenericUserGroup;
import welroren.mobile.bo.SamlAttrSource;
import welroren.mobile.bo.SamlAutoGroup;
import welroren.mobile.bo.SamlIdentityProv;

public class SamlIdentityProviderResource extends IdentityProviderResource {
    
/**
 * Group name to group display name, as set by the last detail lookup; buildCreateDialog turns it
 * into JSON for %autogroup%, and it stays null if no detail lookup ran.
 */
private Map<String, Object> autoGroupValues;
	
	/**
	 * LDAP directory id to "name ( url )", as set by the last detail lookup; buildCreateDialog
	 * turns it into JSON for %attrsource%.
	 */
	private Map<String, Object> attrSourceValues;

	@Override
	protected Set<Integer> getAllowedMethods() {
		return ALLOWED_METHODS;
	}
	
	/**
	 * Processes GET - node root
	 * 
	 */
	@Override
	protected void executeGet(final AppContext context, final Connection conn)
			throws SQLException, StatusException, ErrorCodeException {
		if (isRedirectEnabled()) {			
			// In this branch exactly one path parameter is accepted; it is either the keyword
			// TestMetadata or a numeric provider id.
			if (getParamCount() != 1) {
				throw unknownParameterError();
			} else if(getParam(0).equalsIgnoreCase("TestMetadata")) {
				resultMap = testMetadataUrl(context, conn);
			}
			else {
				final Long idpId;
				try {
					// A parameter that is not a number is logged and answered with status 400.
					idpId = getParamLong(0);
				} catch (NumberFormatException e) {
					Logger.logError("The value for '" + getParam(0) + "' is not numeric (" + getParam(0) + ")");
					throw new StatusException(
							400, "Could not convert parameter to numeric during an identity provider get request.", e);
				}
				resultMap = getIdentityProviderDetails(idpId, context, conn);
			}						
		} else if (containsInfoParam("names")) {
			resultMap = listIdentityProviderNames(context, conn);
		} else {
			resultMap = getIdentityProviderList(context, conn);
		}
	}
	
	/**
	 *  This method returns the list of SamlIdentityProviders from the session org.
	 */
	private final Map<String, Object> getIdentityProviderList(final AppContext context, final Connection conn) throws ErrorCodeException, StatusException {
		
		// The same permission guards the full list and the name list.
		if (!AccessChecker.hasPermission("welroren.secsignid.rest.v1.SamlIdentityProvider.getSamlIdentityProviderList", context, conn)) {
			throw new ErrorCodeException("User '" + AccessChecker.getCurrentUserName() + "' is not allowed to get the list of SAML identity providers.",
					403);
		}
		 
		final Map<String, Object> idpList = new HashMap<String, Object>();		      
		final SamlIdentityProvDao samlIdentityProviderDao = new SamlIdentityProvDao(context, getAuthContext());
		final List<SamlIdentityProv> idprovList = samlIdentityProviderDao.findByOrg(getSessionOrgId(), conn);			
		for(SamlIdentityProv idprov : idprovList) {
			// Keys are provider ids as strings, so provider 7 is stored under "7" with its
			// toSamlMap description as the value.
			idpList.put(String.valueOf(idprov.getId()), toSamlMap(idprov));
		}
																
		return idpList;		
	}
	
	/**
	 *  This method returns the list of Saml IdentityProvider names from the session org.
	 * @return map of provider id to provider name
	 */
	private final Map<String, Object> listIdentityProviderNames(final AppContext context, final Connection conn) throws ErrorCodeException, StatusException {
		
		if (!AccessChecker.hasPermission("welroren.secsignid.rest.v1.SamlIdentityProvider.getSamlIdentityProviderList", context, conn)) {
			throw new ErrorCodeException("User '" + AccessChecker.getCurrentUserName() + "' is not allowed to get the identity provider names",
					403);
		}
		
		final SamlIdentityProvDao samlIdentityProviderDao = new SamlIdentityProvDao(context, getAuthContext());																
		final List<SamlIdentityProv> providers = samlIdentityProviderDao.findByOrg(getSessionOrgId(), conn);
		
		final Map<String, Object> idpList = new HashMap<String, Object>();
				
		for(final SamlIdentityProv provider : providers) {
			idpList.put(String.valueOf(provider.getId()), provider.getName());
		}
				
		return idpList;
	}
	
	/**
	 * check if saml metadata url is available
	 */
	private final Map<String, Object> testMetadataUrl(final AppContext context, final Connection conn) throws ErrorCodeException {
		// Testing a URL requires the update permission, since the URL is checked while a provider
		// is being edited.
		if(!AccessChecker.hasPermission("welroren.secsignid.rest.v1.SamlIdentityProvider.updateSamlIdentityProvider", context, conn)) {
			throw new ErrorCodeException("User '" + AccessChecker.getCurrentUserName() + "' is not allowed to " +
					"update the SAML identity providers and test a metadata URL", 403);
		}
		
		final String metadataUrl = getParameter("metadataurl");
		Logger.logVerbose("Testing SAML Metadata URL " + metadataUrl);
		// A missing or empty URL is rejected with status 400 before any fetch is tried.
		if(metadataUrl == null || metadataUrl.isEmpty()) {
			throw new ErrorCodeException("The metadata URL is not set", 400);
		}
		try {
			final SamlMetadata metaData = SamlMetadataCache.fetchMetadata(metadataUrl, true);
			Map<String, Object> resultMap = new HashMap<String, Object>();
			// Only the SSO URL read from the fetched metadata is returned, under "ssourl".
			resultMap.put("ssourl", metaData.getSsoUrl());
			return resultMap;
		} catch(Exception e) {			
			throw new ErrorCodeException("There was an error testing the Metadata URL: " + e.getMessage(), 400, e);			
		}				
	}

@SuppressWarnings("unchecked")
	protected Map<String, Object> getIdentityProviderDetails(final Long providerId,
			final AppContext context, final Connection conn) throws ErrorCodeException, SQLException {
		if (!AccessChecker.hasPermission("welroren.secsignid.rest.v1.SamlIdentityProvider.getSamlIdentityProviderDetails", context, conn)) {
					 throw new ErrorCodeException("User '" + AccessChecker.getCurrentUserName() + "' is not allowed to " +
					 		"get the identity provider with id '" + providerId + "'", 403);				 
		}
		try {
			final SamlIdentityProvDao samlIdentityProviderDao = new SamlIdentityProvDao(context, getAuthContext());
			final SamlIdentityProv provider = samlIdentityProviderDao.findProviderById(providerId, conn);					
			Map<String, Object> valueMap = new HashMap<String, Object>();
			// For an unknown id the map stays empty, but the group and source lookups below still
			// run and add their entries.
			if (provider != null) { 
				valueMap = toSamlMap(provider);
			}
			//Auto-Group
            final SamlAutoGroupDao samlAutoGroupDao = new SamlAutoGroupDao(context, getAuthContext());            
			try {
				// The field is replaced on each call, so the dialog always shows the values from
				// the latest lookup.
				autoGroupValues= new HashMap<String, Object>();
				StringBuilder autoGroupNamesString = new StringBuilder();
				String autoGroupName;
				final List<SamlAutoGroup> autoGroupAssignList = samlAutoGroupDao.findAutoGroups(providerId, getSessionOrgId() , conn);	
				if(!autoGroupAssignList.isEmpty()) { 
					final GenericUserGroupBo userGroupBo = new GenericUserGroupBo(context, getAuthContext());
					for (SamlAutoGroup autoGroup : autoGroupAssignList) {	
						final Long genericUserGroupId = autoGroup.getGenericUserGroupId() ; 
						autoGroupName = userGroupBo.getGroupName(genericUserGroupId, conn);
						final GenericUserGroup genericUserGroup = userGroupBo.findById(genericUserGroupId, conn);
						// The key is the name of the group record and the value is what
						// getGroupName returns for the same id; two groups with the same name keep
						// only the later one.
						autoGroupValues.put(String.valueOf(genericUserGroup.getName()), autoGroupName);
						
						// The names are joined with commas and no spaces, so groups A and B give
						// "A,B".
						if(autoGroupNamesString.length() == 0) {
							autoGroupNamesString.append(autoGroupName);
            			}
            			else 
            			{
            				autoGroupNamesString.append("," + autoGroupName);
            			}
					}
				}
				// autogroupString is stored as the StringBuilder itself, not as a String.
				valueMap.put("autogroup", autoGroupValues);
				 valueMap.put("autogroupString", autoGroupNamesString);	            			 
			} 
			catch (Exception ex) {
				Logger.logException(ex, "Error updating auto groups for SAML IdP " + providerId);
			}								

			//Attr-Source								
            final SamlAttrSourceDao samlAttrSourcesDao = new SamlAttrSourceDao(context, getAuthContext());            
			final LdapDirService extLdapDirService = new LdapDirService(context, getAuthContext());
			
            try {
            	attrSourceValues= new HashMap<String, Object>();
            	StringBuilder attrSourceString = new StringBuilder();
            	String url;
            	ExtLdapDir ldapdir;
            	String ldapName;
                final List<SamlAttrSource> samlAttrSourceList = samlAttrSourcesDao.findByProviderAndOrg(providerId, 
                		getSessionOrgId(), conn);
                for(SamlAttrSource s : samlAttrSourceList) {
                	// Each source is resolved to its LDAP directory within the session org.
                	ldapdir = extLdapDirService.getDirectory(s.getExtLdapDirId(), getSessionOrgId(), conn);
                	ldapName = ldapdir.getName();
                	url = ldapdir.getUrl();
    				// A directory named Corp with URL U is stored under its id as "Corp ( U )";
    				// the same text is joined with commas into attrsourcestring.
    				attrSourceValues.put(String.valueOf(ldapdir.getId()), ldapName + " ( " + url + " )");
    				
    				if(attrSourceString.length() == 0) {
    					attrSourceString.append(ldapName + " ( " + url + " )");
        			}
    				else 
        			{
						attrSourceString.append("," + ldapName + " ( " + url + " )");
					}
                    
    			}            	 
            	valueMap.put("attrsource", attrSourceValues);            	            			 
            	valueMap.put("attrsourcestring", attrSourceString);
			} 
            catch (Exception ex) {
				// As with the auto groups, a failure is only logged, and the provider data is
				// still returned.
				Logger.logException(ex, "Error updating attr source for SAML IdP " + providerId);
			}
            
            return valueMap;
        } 
		catch (StatusException ex) {
			throw createItemNotFoundError("SamlIdentityProv", providerId, ex);
		}
		
	}

	
	/**
	 * Processes POST
	 * 
	 */
	@Override
	protected void executePost(final AppContext context, final Connection conn)
			throws StatusException, ErrorCodeException {
		// One path parameter means an update of that provider id; no path parameter means a new
		// provider is created.
		if (isRedirectEnabled()) {
			if (getParamCount() != 1) {
				throw unknownParameterError();
			}
			final Long providerId;
			try {
				providerId = getParamLong(0);
			} catch (NumberFormatException e) {
				Logger.logError("The value for '" + getParam(0) + "' is not numeric (" + getParam(0) + ")");
				// A non-numeric id is logged and answered with status 400.
				throw new StatusException(
						400, "Could not convert parameter to numeric during an identity provider post request.", e);
			}			
			resultMap = updateIdentityProvider(providerId, context, conn);
		} else {
			resultMap = createIdentityProvider(conn);
		}
	}
	
	/**
	 * Creates an Saml-type IdentityProvider
	 */		
	private final Map<String, Object> createIdentityProvider(final Connection conn) throws ErrorCodeException {
		// Creation takes its context from AppContext.getCurrent() instead of a passed-in context.
		if (!AccessChecker.hasPermission("welroren.secsignid.rest.v1.SamlIdentityProvider.createSamlIdentityProvider", AppContext.getCurrent(), conn)) {
			throw new ErrorCodeException("User '" + AccessChecker.getCurrentUserName() + "' is not allowed to create a identity provider.",
					403);
		}			
		
		final SamlIdentityProvDao identityProviderDao = new SamlIdentityProvDao(AppContext.getCurrent(), getAuthContext());
		final SamlIdentityProv samlIdentityProviders;		 
		
		try {			       	
			 final String nameSaml  = getParameter("nameSAML");
		     final String ssoServiceUrlStr = getParameter("ssoServiceUrl");		        	                   	       
		     final String nameIdPolicy = getParameter("nameIdPolicy");		        	       
		     // Boolean.valueOf yields true only for "true" in any letter case, so a flag that is
		     // missing or holds any other value is stored as false.
		     final Boolean assertConsAttrFlag = Boolean.valueOf(getParameter("assertConsAttr"));
		     final Boolean forceAuthnFlag = Boolean.valueOf(getParameter("forceAuthn"));
		     final Boolean isPassiveFlag = Boolean.valueOf(getParameter("isPassive"));		        	       
		     final String postLoginUri = getParameter("postLoginUri");
		     final String logoutUri = getParameter("logoutUri");
		     final Boolean active = Boolean.valueOf(getParameter("active"));

		     //Saml-Attributes
		     final String attrForUsername = getParameter("attrForUsername");
		     final String attrForLastName = getParameter("attrForLastName");
		     final String attrForFirstName = getParameter("attrForFirstName");		        	              
		     final String attrForEmail = getParameter("attrForEmail");		        	       
		     final String attrForCountry = getParameter("attrForCountry");
		     final String attrForState = getParameter("attrForState");
		     final String attrForLocation  = getParameter("attrForLocation");
		        	       
		     final String attrForDepartmnt = getParameter("attrForDepartmnt");
		     final String attrForCompany  = getParameter("attrForCompany");
		     final String attrForPosition  = getParameter("attrForPosition");
		     final String attrForUpn  = getParameter("attrForUserPrincipalName");
		     
		     final String attrForAdGuid = getParameter("attrForAdGuid");
		     final String attrForAdSid = getParameter("attrForAdSid");
		     
		     final String metadataUrl = getParameter("metadataUrl");
		      
		  	// Auto group assignments
			GenericUserGroupBo genericUserGroupBo = new GenericUserGroupBo(AppContext.getCurrent(), getAuthContext());	  		
	  		// Each selected group id is parsed with Long.valueOf and then looked up within the
	  		// session org; a non-numeric id or a failed lookup ends in the 500 error below.
	  		final String[] genericUserGroupIdStrings = getParameterValues("autoGroupSAML");
	  		
	  		final Long genericUserGroupIds [] = new Long [genericUserGroupIdStrings.length];
	  		for(int i = 0, n = genericUserGroupIdStrings.length; i < n; i++) {
	  			Long genericUserGroupId = Long.valueOf(genericUserGroupIdStrings[i]);
	  			final GenericUserGroup genericUserGroup = genericUserGroupBo.findByIdAndOrg(Long.valueOf(1), genericUserGroupId, getSessionOrgId(), conn);
	  			// The array keeps the ids as the lookup returns them, in the order they were
	  			// submitted.
	  			genericUserGroupIds[i] = genericUserGroup.getId();
	  		}
			
	  	
	  // Create SamlIdentityProv
			
	  	samlIdentityProviders = 
	  			identityProviderDao.createIdentityProv(getSessionOrgId(),
	   					nameSaml, ssoServiceUrlStr,
	   					nameIdPolicy, forceAuthnFlag, isPassiveFlag,
	   			   		assertConsAttrFlag, postLoginUri,logoutUri,
	   					    active, attrForUsername, attrForLastName, 
	   					    attrForFirstName, attrForEmail, attrForCountry,
	   					    attrForState, attrForLocation, attrForDepartmnt,
	   					    attrForCompany, attrForPosition, attrForUpn,
	   					    attrForAdGuid, attrForAdSid, metadataUrl, conn);
	  	
	  // Create SamlAttrSource
	  	              
				//LDAP ID's extracted and saved to SamlAttrSource
		  		final String[] extLdapDirIds = getParameterValues("attrsource");
		  		// The entry "claims" is skipped and every other entry is parsed as an LDAP
		  		// directory id, so ["claims", "4"] becomes [4].
		  		List<Long> extLdapConstIdsLong = new ArrayList<Long>(); 	    		
		    	final SamlAttrSourceDao samlAttrSourceCreationDao = new SamlAttrSourceDao(AppContext.getCurrent(), getAuthContext());
		    	// updateAttrSources is called in both branches, with an empty array when nothing
		    	// is selected, so the new provider always goes through the same source update.
		    	if(extLdapDirIds.length !=0) {
		    		for (String s : extLdapDirIds){
			    		if(!s.equals("claims")) {
			    			extLdapConstIdsLong.add(Long.valueOf(s));
			    		}
			    	}		    		    	 
			    	samlAttrSourceCreationDao.updateAttrSources(extLdapConstIdsLong.toArray(new Long[0]), 
			    			samlIdentityProviders.getId(), getSessionOrgId(), conn);
		    	}
		    	else {
		    		// no LDAP directory selected
		    		samlAttrSourceCreationDao.updateAttrSources(new Long[0], samlIdentityProviders.getId(), 
		    				getSessionOrgId(), conn);
		    	}	
		    	
	   // Create SamlAutoGroup
		    	
		    final SamlAutoGroupDao samlAutoGroupDao = new SamlAutoGroupDao(AppContext.getCurrent(), getAuthContext());
		    // Auto groups are written last, using the id of the provider created above.
		    samlAutoGroupDao.updateAutoGroups(genericUserGroupIds, samlIdentityProviders.getId(), 
		    		getSessionOrgId(), conn);	
        } 
		catch (Exception e) {		        	
            // Any failure in reading parameters or in the three writes becomes status 500 with the
            // underlying message.
            throw new ErrorCodeException("SAML identity provider could not be created by user '" + AccessChecker.getCurrentUserName() + "' " +
					e.getMessage(), 500, e);
        }
		return toSamlMap(samlIdentityProviders);
	}
	
	/**
	 *  Updates either the state or the other properties of a given SAML identity provider
	 */
	private final Map<String, Object> updateIdentityProvider(final Long providerId, final AppContext context,
			final Connection conn) throws ErrorCodeException {
		
		// Both the status change and the full update require the update permission.
		if (!AccessChecker.hasPermission("welroren.secsignid.rest.v1.SamlIdentityProvider.updateSamlIdentityProvider", context, conn)) {
			throw new ErrorCodeException("User '" + AccessChecker.getCurrentUserName() + "' is not allowed to " +
			"update the identity provider with id '" + providerId + "'", 403);
		}
		
		final SamlIdentityProvDao identityProviderDao = new SamlIdentityProvDao(context, getAuthContext());				
		SamlIdentityProv samlIdentityProviders;
		
		//Uupdates the state of the provider		
		final String tmplIdFieldName = getParameter("update");		
		
		// The parameter "update" chooses the mode: "status" changes only the active flag, and any
		// other value or no value runs the full update.
		if("status".equals(tmplIdFieldName)) {					 		
			final String activeVal = getParameter("status");
		    // Only "1" activates; "0" or any other text deactivates.
		    final Boolean active = activeVal.equals("1"); 
			try { 	      			
				samlIdentityProviders = identityProviderDao.updateState(active, providerId, conn);

			} catch (Exception e) {
					// A failed state change becomes status 500 with the underlying message.
					throw new ErrorCodeException("State of SAML Identity provider could not be updated by user '" + AccessChecker.getCurrentUserName() + "' " +
							e.getMessage(), 500, e);
		   }			
			return toSamlMap(samlIdentityProviders);
		
		} 
		else {
			//update other properties of provider
			try { 
				 // The full update reads the same parameters as creation except "active", so it
				 // leaves the active state as it is.
				 final String nameSaml  = getParameter("nameSAML");
			     final String ssoServiceUrlStr = getParameter("ssoServiceUrl");		        	                   	       
			     final String nameIdPolicy = getParameter("nameIdPolicy");		        	       
			     final Boolean assertConsAttrFlag = Boolean.valueOf(getParameter("assertConsAttr"));
			     final Boolean forceAuthnFlag = Boolean.valueOf(getParameter("forceAuthn"));
			     final Boolean isPassiveFlag = Boolean.valueOf(getParameter("isPassive"));		        	       
			     final String postLoginUri = getParameter("postLoginUri");
			     final String logoutUri = getParameter("logoutUri");			     

			     //Saml-Attributes
			     final String attrForUsername = getParameter("attrForUsername");
			     final String attrForLastName = getParameter("attrForLastName");
			     final String attrForFirstName = getParameter("attrForFirstName");		        	              
			     final String attrForEmail = getParameter("attrForEmail");		        	       
			     final String attrForCountry = getParameter("attrForCountry");
			     final String attrForState = getParameter("attrForState");
			     final String attrForLocation  = getParameter("attrForLocation");
			        
			     final String attrForDepartmnt = getParameter("attrForDepartmnt");
			     final String attrForCompany  = getParameter("attrForCompany");
			     final String attrForPosition  = getParameter("attrForPosition");
			     final String attrForUpn  = getParameter("attrForUserPrincipalName");
			     
			     final String attrForAdGuid = getParameter("attrForAdGuid");
			     final String attrForAdSid = getParameter("attrForAdSid");
			     
			     final String metadataUrl = getParameter("metadataUrl");
			     
			     
			  // Auto group assignments
					GenericUserGroupBo genericUserGroupBo = new GenericUserGroupBo(context, getAuthContext());						
			  		// As in creation, each group id is parsed and resolved within the session org
			  		// before anything is written.
			  		final String[] genericUserGroupIdStrings = getParameterValues("autoGroupSAML");				  		
			  		final Long genericUserGroupIds [] = new Long [genericUserGroupIdStrings.length];
			  		for(int i = 0, n = genericUserGroupIdStrings.length; i < n; i++) {
			  			Long genericUserGroupId = Long.valueOf(genericUserGroupIdStrings[i]);
			  			final GenericUserGroup genericUserGroup = genericUserGroupBo.findByIdAndOrg(Long.valueOf(1), genericUserGroupId
			  					, getSessionOrgId(), conn);
			  			genericUserGroupIds[i] = genericUserGroup.getId();
			  		}

			  	// updates SamlIdentityProv			  		
		        samlIdentityProviders = 
		         			identityProviderDao.updateIdentityProv(getSessionOrgId(),
		         					nameSaml, ssoServiceUrlStr,
		         					nameIdPolicy, forceAuthnFlag, isPassiveFlag,
		         			   		assertConsAttrFlag, postLoginUri,logoutUri,		         			   		
		         					 attrForUsername, attrForLastName, 
		         					    attrForFirstName, attrForEmail, attrForCountry,
		         					    attrForState, attrForLocation, attrForDepartmnt,
		         					    attrForCompany, attrForPosition, attrForUpn, 
		         					    attrForAdGuid, attrForAdSid, providerId, metadataUrl, conn);

		  // Update SamlAttrSource		                
						//LDAP ID's extracted and saved to SamlAttrSource
				  		final String[] extLdapDirIds = getParameterValues("attrsource");
				  		List<Long> extLdapConstIdsLong = new ArrayList<Long>(); 	    		
				    	final SamlAttrSourceDao samlAttrSourceCreationDao = new SamlAttrSourceDao(AppContext.getCurrent(), getAuthContext());
				    	if(extLdapDirIds.length !=0) {
				    		for (String s : extLdapDirIds){
					    		// "claims" is skipped here too, so only numeric directory ids are
					    		// stored as sources.
					    		if(!s.equals("claims")) {
					    			extLdapConstIdsLong.add(Long.valueOf(s));
					    		}
					    	}
					    	
					    	// The sources are updated for the given provider id, with an empty
					    	// array when none is selected.
					    	samlAttrSourceCreationDao.updateAttrSources(extLdapConstIdsLong.toArray(new Long[0]), 
					    			providerId, getSessionOrgId(), conn);
				    	}
				    	else {
				    		// no LDAP directory selected
				    		samlAttrSourceCreationDao.updateAttrSources(new Long[0], providerId, getSessionOrgId(), conn);
				    	}				    		
				    	
			   // Update SamlAutoGroup			    	
			    final SamlAutoGroupDao samlAutoGroupDao = new SamlAutoGroupDao(context, getAuthContext());
			    // Auto groups are updated last, after the provider and its sources.
			    samlAutoGroupDao.updateAutoGroups(genericUserGroupIds, providerId, getSessionOrgId(), conn);					         					
		    } 
			catch (Exception e) {		        	
		        // Any failure in the full update becomes status 500 with the underlying message.
		        throw new ErrorCodeException("Saml Identity provider could not be updated by user '" + AccessChecker.getCurrentUserName() + "' " +
						 e.getMessage(), 500, e);
			}
		}
		return toSamlMap(samlIdentityProviders);		
	}
	
	/**
	 * Processes PUT
	 * 
	 */
	@Override
	protected void executePut(final AppContext context, final Connection conn)
			throws SQLException, StatusException, ErrorCodeException {
		// PUT deletes: its one path parameter is read as an array of provider ids.
		if (isRedirectEnabled()) {
			if (getParamCount() != 1) {
				throw wrongParameterCountError();
			}
			
			final Long[] removeIdpIds;
			try {
				removeIdpIds = getParamLongArray(0);
			} catch (NumberFormatException e) {
				Logger.logError("The value for '" + getParam(0) + "' is not numeric (" + getParam(0) + ")");
				// Any id that is not a number stops the whole request with status 400 before
				// anything is deleted.
				throw new StatusException(
						400, "Could not convert parameter to numeric during an identity provider delete request.", e);
			}
			// A null array deletes nothing and still returns normally.
			if (removeIdpIds != null) {
				final SamlIdentityProvDao identityProviderDao = new SamlIdentityProvDao(context, getAuthContext());
				for(final Long idpId : removeIdpIds) {
					final SamlIdentityProv identityProv = identityProviderDao.findProviderById(idpId, conn);
					// Ids that no longer resolve to a provider are skipped without an error, so a
					// repeated request does not fail.
					if(identityProv != null) { 
							deleteSamlIdentityProvider(idpId, context, conn);							
					}							
				}
			}
		} else {
			// Without a path parameter PUT is rejected.
			throw wrongParameterCountError();
		}
		
	}
	
	/**
	 * Creates html page based on HTML pattern
	 * 
	 */
	@Override
	public StringBuilder getTemplateBuilder() {
		// HTML is built only for a single path parameter, which is the detail request; every other
		// case returns null.
		if(getParamCount() == 1) 			
		{
			return buildCreateDialog();
		}
		return null;
	}
	private final StringBuilder buildCreateDialog() {
		
		// The details pattern and the create/update dialog pattern are joined into one page before
		// any placeholder is replaced.
		StringBuilder middleDiv = loadPattern("pattern/pattern_saml_identityprov_details.html");
		middleDiv.append(loadPattern("pattern/pattern_saml_identityprov_dialog_create_update.html"));
		
		// resultMap must hold the provider map from the detail lookup, because %id% is read from
		// it below; without that key Long.valueOf fails.
		Map<String, String> placeholders = toStringMap(resultMap);
		
		addUrlPlaceholders(placeholders);
		
		//Placeholders for attr-source-connectors and auto group-connectors
		placeholders.put("%autogroup%", JsonFormatter.toJson(autoGroupValues, false));			
		placeholders.put("%attrsource%", JsonFormatter.toJson(attrSourceValues, false));
		
		StringUtils.replacePlaceholders(middleDiv, placeholders);
		
		Map<String, String> testLoginAttributes = buildTestLoginAttributes(Long.valueOf(placeholders.get("%id%")));
		// A second pass fills the test-login placeholder for the provider id.
		StringUtils.replacePlaceholders(middleDiv, testLoginAttributes, false);
		
		return middleDiv;
	}
	
	private static Map<String, String> buildTestLoginAttributes(Long relayId) {
		// The SAML response held for this id is fetched through the broker.
		SamlResponse samlResponse = SamlIdentityBroker.removeRelayState(relayId);
		Map<String, String> result = new HashMap<String, String>(1);
		if (samlResponse != null) {
			result.put("%test-login-attributes%", samlResponse.getAttributes());
		} 
		else {
			// With no stored response the placeholder gets "{}", so the page always receives an
			// object.
			result.put("%test-login-attributes%", "{}");
		}
		return result;
	}
	
	private final void addUrlPlaceholders(final Map<String, String> placeholders) {
		
		// The slash check avoids a double slash: base "B/" and base "B" both give
		// "B/SamlServiceProviderMeta/".
		if (getServerBaseUrl().endsWith("/")) {
			placeholders.put("%metaurl%", getServerBaseUrl() + "SamlServiceProviderMeta/");
			placeholders.put("%samlurl%", getServerBaseUrl() + "SamlIdentityBrokerLogin/");
	    } else {
	    	placeholders.put("%metaurl%", getServerBaseUrl() + "/" + "SamlServiceProviderMeta/");
	    	placeholders.put("%samlurl%", getServerBaseUrl() + "/" + "SamlIdentityBrokerLogin/");
	    }
		
		//added entityid and redirect-uri
		placeholders.put("%entityid%", getServerBaseUrl());
		// The redirect URI can only be built when the provider map gave a name, and it combines
		// the session org with that name.
		if (placeholders.containsKey("%name%")) {
			placeholders.put("%redirecturi%", SamlIdentityBroker.getAssertionConsumerUrl(getSessionOrgId(), 
					placeholders.get("%name%")));
		}
		
		// The dialog is always marked as an update.
		placeholders.put("%isUpdate%", "true");
	}
	
}
