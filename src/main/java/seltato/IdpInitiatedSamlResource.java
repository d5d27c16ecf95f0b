package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import welroren.mobile.bo.SamlServiceProv;

/**
 * Read-only resource for IdP initiated SAML log-in. With parameter 0 it returns the SAML response
 * data for the named service provider. Without it, it returns the names of the providers the
 * calling user may use.
 */
public class IdpInitiatedSamlResource extends RestRequestHandler {

  /*
   * Http methods
   */

  @Override
  protected Set<Integer> getAllowedMethods() {
    return readOnlyMethods;
  }
  
    @Override
    protected void executeGet(AppContext appContext, Connection con)
            throws StatusException, ErrorCodeException {

      if (isRedirectEnabled()) {
        String samlSpName = this.getParam(0);
        try {
          this.resultMap = this.getSamlResponse(samlSpName, appContext, con);
        }
        catch ( SamlException e ) {
          throw new ErrorCodeException(e.getMessage(), e);
        }
      } else {
        if ( !AccessChecker.isAllowed("welroren.secsignid.rest.v1.IdPInitiatedSAML.getSAMLServiceProviderList",
              appContext, con ) ) {
          throw new ErrorCodeException("User '" + AccessChecker.getUserName()
              + "' is not allowed to get the list of configured SAML service providers for IdP initiated SAML log-in.",
              403);
        }
        // Get list of available service providers
        this.resultMap = this.getServiceProviderList(appContext, con);
      }
    }

    /**
     * HTTP POST method - Not allowed for this resource
     */
    @Override
    protected void executePost(AppContext appContext, Connection con) throws ErrorCodeException
    {
      throw this.methodNotAllowedError();
    }

    /**
     * HTTP PUT method - Not allowed for this resource
     * 
     */
    @Override
    protected void executePut(AppContext appContext, Connection con) throws ErrorCodeException
    {
      throw this.methodNotAllowedError();
    }

    /**
     * Creates the SAML response data for the given service provider.
     * @throws ErrorCodeException 
     * @throws StatusException 
     * @throws SamlException 
     */
    private final Map<String,Object>  getSamlResponse(String spName, AppContext appContext, Connection con )
            throws StatusException, ErrorCodeException, SamlException
    {
      return buildSamlResponse (spName, null, appContext, con);
    }

    /**
     * @param samlSpName name of the SAML service provider
     * @param relayState
     * @throws ErrorCodeException 
     * @throws StatusException 
     * 
     */
    private final Map<String, Object> buildSamlResponse(String samlSpName, String relayState, AppContext appContext, Connection con) throws StatusException, ErrorCodeException, SamlException {    	
    	
    	// Get current organisation id.
      Long orgId = getSessionOrgId();
      
      // use the login name as default relay state
      if (StringUtils.isEmpty(relayState))
      {
        // Both a null and an empty relay state fall back to the login name; getSamlResponse always
        // passes null.
        relayState = AccessChecker.getLoginName();
      }
      
      String buttonName = null;
      
      boolean ieBrowser = getClientInfo().isInternetExplorer();
      
      // obtain the SAML response
      SamlResponseGenerator samlResponseGenerator = new SamlResponseGenerator();
      // The result must have at least three elements: response, relay state and POST URL, in that
      // order.
      String[] respElements = samlResponseGenerator.createSamlResponse(samlSpName,
                 null, buttonName, relayState, orgId, ieBrowser, con);
      
      // pass the output to the template
      final Map<String,Object> samlRespData = new HashMap< String, Object >();
      samlRespData.put("samlResp",respElements[0]);
      String samlRelayState = respElements[1];
      // A null relay state leaves the key out instead of storing null.
      if (null != samlRelayState) samlRespData.put("samlRelayState",samlRelayState);
      samlRespData.put("samlServicePostUrl",respElements[2]);  

      return samlRespData;
    }
    
    
    private final Map<String,Object>  getServiceProviderList(AppContext appContext, Connection con )
    		throws StatusException, ErrorCodeException
    {
      // Get current organisation id.
      Long orgId = getSessionOrgId();
      
      // get list of configured SAML service providers
      List<SamlServiceProv> spList;
      
      try {
        SecPkiSessionRegistry session = SecPkiSessionRegistry.getInstance();
        spList = session.getSamlIdpConfigManager().getSamlServiceProvs(orgId);
      }
      catch ( SQLException e ) {
        // SQLException is converted here because this method does not declare it.
        throw new StatusException("Could not query the list of SAML service providers from the database: " + e.getMessage(), e);
      }
      
      // initialize data map
      final Map<String,Object> dataMap = new HashMap< String, Object >();
      
      // evaluate user groups of service provider
      if (!spList.isEmpty()) {
        
        // initialize Dao objects
        SamlSPUserGroupDao samlSAMLSPUserGroupDao = new SamlSPUserGroupDao(appContext, getAuthContext());
          
        // get the id of the calling user
        final String userName = AccessChecker.getLoginName();
        // The user id is looked up only when the org has at least one service provider.
        final long userId = findSecSignId(userName, appContext, con).getUserIdId();
        
        // check if IdP initiated SAML log-in is allowed for the service provider
        for (SamlServiceProv samlSp : spList) {
          // The provider id is narrowed with intValue(), so only ids within int range pass
          // unchanged. Only providers whose check passes are listed, each as a key with a null
          // value; equal names collapse into one entry.
          if (samlSAMLSPUserGroupDao.isGroupAllowed(samlSp.getId().intValue(), userId, orgId, con)) {
            // update resultMap with the selected service provider
            dataMap.put(samlSp.getName(), null);
          }
        }
      }
      
      return (dataMap);
    }
    
    
    /*
     * HTML template methods
     */
    
    @Override
    public StringBuilder getTemplateBuilder()
    {
      StringBuilder builder;
      
      if ( this.getParamCount() < 1 ) {
        // Build the service provider list
        builder = this.buildServiceProviderList();
      }
      else {
        // Only the service provider list has an HTML template; the SAML response call has none.
        throw new IllegalStateException("IdPInitiatedSAML REST call does not have an HTML template.");
      }
      
      return builder;
    }

    private final StringBuilder buildServiceProviderList() {
      StringBuilder builder = loadTemplate("pattern/pattern_idp_via_saml_sp_list.html");
      
      /*
       * One iteration over the results map (with SAML service provider names as indices) 
       * is done to build the service provider tiles.
       */
      StringBuilder rows = new StringBuilder();
      if (!this.resultMap.isEmpty()) {
        // resultMap is a HashMap with no order, so names are sorted to give a stable tile order.
        List<String> spNames = new ArrayList<> (this.resultMap.keySet());
        Collections.sort(spNames);
        
        StringBuilder rowPattern=this.loadTemplate("pattern/pattern_idp_via_saml_sp_tile.html");
        
        // Build a tile for each service provider
        for(String name: spNames) {
          // Both the tile and the vendor detection receive the HTML-escaped name.
          String htmlEncodedText = StringUtils.escapeHtml(name);
          String logo = SamlServiceProvRest.detectVendorName(htmlEncodedText);
          // Each row copies the pattern, so its placeholders stay intact for the next provider.
          StringBuilder row = new StringBuilder(rowPattern);
          final Map<String,String> spData = new HashMap<>();
          spData.put("%name%", htmlEncodedText);
          spData.put("%logo%", logo);
          StringUtils.replacePlaceholders(row, spData, false);
          rows.append(row);
        }
      }
      
      // Insert list of service providers
      StringUtils.replacePlaceholders(builder, Collections.singletonMap("%saml-sp-names%", rows.toString())
                   , false);
      
      return builder;
    }
}
