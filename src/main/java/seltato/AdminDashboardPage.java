/*
 * Renders the admin dashboard page and removes the parts the current session may not use. The
 * constructor reads organization and contingent flags once, and the permission builders read them
 * later. loadTemplate wraps the outer page around the request's dashboard body and builds the
 * menu; the menu's signature-portal data (context names, presets, counts) is cached per session.
 * fillPlaceholders fills the request-dependent values and then calls applyPermissionPatterns. That
 * method gathers markers from many add methods into a PermissionMap, caches the map per session
 * and own-record flag, and passes the resulting marker set to StringUtils.removeSections.
 * PermissionMap holds direct markers plus rules from permission names to markers; the rules are
 * checked against the session only when getPermissions runs.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;

import welroren.mobile.bo.OidcIdentityProv;
import welroren.mobile.bo.SecSignID;
import welroren.secpki.bo.RemoteSigProv;
import welroren.workflow.bo.WorkflowConf;
import welroren.workflow.bo.WorkflowContext;
import welroren.workflow.bo.WorkflowPreset;

/**
 * Handles REST GET requests and REST POST request that use the html file in order to display the admin dashboard.
 */
public class AdminDashboardPage extends AdminPage {
  
  /**
   * Keys are signature-type ids, and each value pairs the REST class name checked with
   * verifyCredentials with the CSS marker stem. addSignaturePortalPermissions walks the whole map
   * to hide the types the session may not use or the workflow configuration forbids. It also looks
   * up the ids from WorkflowActionTypeDao.remoteTypes to hide remote types that have no provider,
   * and it hides every stem when the portal is off. For example, if id 9 fails the Qualified
   * remote class check, %signatureportal-remote-qualified-signature% is removed.
   */
  private static final Map<Integer, KeyValuePair<String, String>> signatureTypesById = new HashMap<>();
  
  static {
    // remote simple signature
    signatureTypesById.put(18, KeyValuePair.of(
        "welroren.secsignid.rest.signatureportal.v1.RemoteSignature.Simple.Signature",
        "signatureportal-remote-simple-signature"));
    // remote advanced signature
    signatureTypesById.put(8, KeyValuePair.of(
        "welroren.secsignid.rest.signatureportal.v1.RemoteSignature.Advanced.Signature",
        "signatureportal-remote-advanced-signature"));
    // remote qualified signature
    signatureTypesById.put(9, KeyValuePair.of(
        "welroren.secsignid.rest.signatureportal.v1.RemoteSignature.Qualified.Signature",
        "signatureportal-remote-qualified-signature"));
    // remote digital seal signature
    signatureTypesById.put(17, KeyValuePair.of(
        "welroren.secsignid.rest.signatureportal.v1.RemoteSignature.DigitalSeal.Signature",
        "signatureportal-remote-digitalseal-signature"));
    // local simple signature
    signatureTypesById.put(2, KeyValuePair.of(
        "welroren.secsignid.rest.signatureportal.v1.LocalSignature.Simple.Signature",
        "signatureportal-local-simple-signature"));
    // local advanced signature
    signatureTypesById.put(3, KeyValuePair.of(
        "welroren.secsignid.rest.signatureportal.v1.LocalSignature.Advanced.Signature",
        "signatureportal-local-advanced-signature"));
    // local qualified signature
    signatureTypesById.put(4, KeyValuePair.of(
        "welroren.secsignid.rest.signatureportal.v1.LocalSignature.Qualified.Signature",
        "signatureportal-local-qualified-signature"));
    // local digital seal signature
    signatureTypesById.put(5, KeyValuePair.of(
        "welroren.secsignid.rest.signatureportal.v1.LocalSignature.DigitalSeal.Signature",
        "signatureportal-local-digitalseal-signature"));
    // timestamp signature
    signatureTypesById.put(19, KeyValuePair.of(
        "welroren.secsignid.rest.signatureportal.v1.TimeStamp.Signature",
        "signatureportal-timestamp-signature"));
    // signature verification
    signatureTypesById.put(1, KeyValuePair.of(
        "welroren.secsignid.rest.signatureportal.v1.Signature.Verification",
        "signatureportal-signature-verification"));
    // general signature
    signatureTypesById.put(21, KeyValuePair.of(
        "welroren.secsignid.rest.signatureportal.v1.GeneralSignature.Signature",
        "signatureportal-general-signature"));
  }
  
  /**
   * Flag: if set, then this is the dashboard of the first organization. This requires extra admin rights.
   */
  private boolean firstOrgDashboard;
  
  /**
   * Flag: If true, then the organization has child organizations.
   */
  private boolean hasTenants;
  /**
   * Flag: If true, then contingent functionality is enabled.
   */
  private boolean contingentsEnabled;
  /**
   * Flag: If true, then the user can manage contingents.
   */
  private boolean contingentManageAllowed;
  /**
   * Flag: If true, then the user can buy contingents.
   */
  private boolean contingentBuyAllowed;
  /**
   * Flag: If false, then the menu will not be included on the page.
   */
  private boolean menuEnabled = true;
  /**
   * Flag: If true, then only the hidden menu is included in the page.
   */
  private boolean menuHidden;
  
  /**
   * Creates a new admin page with a template for the GUI.
   * 
   * @param webServer The SecSignID web server handling the REST request
   * @param connection The connection to the database
   */
  public AdminDashboardPage(SecSignIdWebServer webServer, Connection connection) {
    // serviceLocator, session and connection are inherited from AdminPage and only used after this
    // call, so all flags below are computed against the organization the base page resolves.
    super(webServer, "secsignid-admin-dashboard.html", connection);

    // check if the dashboard belongs to the first organization
    try {
      // This flag alone unlocks the credential-checked sections for server schedules, properties,
      // licence info, tasks and log settings. A failed lookup is logged and leaves the flag false,
      // which hides all of those sections.
      firstOrgDashboard = serviceLocator.isFirstOrganization(getOrganizationId(), connection);
    } catch (Exception e) {
      Logger.logException(e);
      Logger.logWarning("Can't check if dashboard page belongs to first org.");
    }

    // A non-empty child list means the organization has tenants; when it is empty,
    // addStripePermissions removes %org-has-tenants%.
    hasTenants = !OrgDao.getChildOrgIds(getOrganizationId()).isEmpty();
    
    try {
      // The contingent flags are read once here and later decide which contingent dashboard pages
      // addServerConfigPermissions removes. An exception anywhere in this block leaves every flag
      // not yet set at false, so those pages are hidden.
      contingentsEnabled = SecPkiSessionRegistry.getInstance().getUserConfigDao()
          .isContingentEnabled(this.getOrganizationId());
    
      // check if the user can manage contingents
      if (contingentsEnabled && session != null) {
        // The manage right needs a known user id, an admin contingent for that user, and an
        // organization that is not itself a tenant. With no session or no id, the flag stays
        // false.
        if (session.getUserIdObject() != null && session.getUserIdObject().getId() != null) {
          this.contingentManageAllowed = BusinessLogicRegistry
              .getInstance(UserContingentDao.class)
              .hasAdminContingent(session.getUserIdObject().getId(), connection)
              && !OrgDao.isTenant(this.getOrganizationId(), connection);
        }
      }
      
      // Buying is checked only when contingents and both payment licence switches are on.
      // addServerConfigPermissions tests the same licence switches again before it relies on this
      // flag.
      if (contingentsEnabled && serviceLocator.getLicence().isPaymentEnabled()
          && serviceLocator.getLicence().isPaymentUserContingentsEnabled()) {
        // check if the organization allows to buy contingents
        this.contingentBuyAllowed = SecPkiSessionRegistry.getInstance().getContingentPaymentDao()
            .isContingentPurchaseAllowed(this.getOrganizationId());
      }
    } catch (Exception e) {
      Logger.logException(e);
      // The warning carries the exception class, its message and the stack depth. When the trace
      // is null, the text says so instead of giving a length.
      Logger.logWarning("Can't check if user contingents are enabled: " + e.getClass() +" " + e.getMessage()+
          (e.getStackTrace()!=null ? ", StackTrace Length:"+e.getStackTrace().length : ", Stacktrace is null"));
    }
  }
  
  @Override
  protected StringBuilder loadTemplate() {
    // Start time for the render duration logged before returning.
    long t0 = System.currentTimeMillis();
    // The outer page comes from AdminPage. The dashboard body is fetched separately and spliced in
    // at %dashboard_template%.
    StringBuilder result = super.loadTemplate();
    // Admin REST requests supply their own body template; other requests use a DashboardResource.
    // If resource creation fails, the value is null.
    StringBuilder dashboard = loadTemplateBuilder();

    // Insert Template and Menu before all other parsing
    insertMenu(result);
    
    // The body is inserted after the menu, so insertMenu's indexOf search for %menu_template% sees
    // only the outer page text.
    insertAtMarker(dashboard, result, "%dashboard_template%");
    
    // This runs after both inserts, so it works on the full page text, including the dashboard
    // body.
    insertCountrySelects(result);
    
    Logger.logVerbose("Rendering html page took "+ (System.currentTimeMillis() - t0)+ "ms.");
    
    return result;
  }

  @Override
  protected void fillPlaceholders(StringBuilder html) {
    // Without a session or text, only the base placeholders are filled. The permission stripping
    // at the end still runs in both branches.
    AbstractServerSession session = getSession();
    if (session == null || html == null) {
      // No session
      super.fillPlaceholders(html);
    } else {
      // Page-specific values are collected here and applied after the base fill, in a single
      // replacePlaceholders pass.
      Map<String, String> replace = new HashMap<>();

      replace.put("%orgshortname%", this.serviceLocator.getOrgShortName(
          getOrganizationId(), connection));
      
      // The session's last-login details are written into the replacement map, together with the
      // service locator and connection they were read with.
      DashboardLoginRouter.fillTemplateMap(replace, session.getLastLoginInfo(
          this.serviceLocator, this.connection), null);
      
      // REST admin request
      if (isAdminRequest()) {
        // For admin REST requests, the URLs come from the handler: its base path, the full item
        // path and the redirect target for the back link. The class name is lower-cased; for
        // example, a handler named UserGroupResource yields usergroupresource.
        RestRequestHandler rest = getAdminRequest();
        DashboardLoginRouter.fillTemplateMap(replace, rest.getServerStatus(this.serviceLocator,
            this.connection), null);
        replace.put("%resturl%", rest.getBasePath());
        replace.put("%itemresturl%", rest.getFullPath());
        replace.put("%backurl%", rest.getRedirectUrl(this.serviceLocator, this.connection));
        replace.put("%classname%", rest.getSimpleClassName().toLowerCase());
        replace.put("%patternname%", "");
      } else {
        // get server status
        try {
          // Plain dashboard requests take their server status from a DashboardResource built for
          // this request. If creation fails, the status placeholders are not added and the error
          // is only logged.
          DashboardResource resource = DashboardResource.createRequest(
              DashboardResource.class, this.request);
          DashboardLoginRouter.fillTemplateMap(replace, resource.getServerStatus(this.serviceLocator,
              this.connection), null);
        } catch (ErrorCodeException e) {
          Logger.logException(e);
        }
        
        // Outside REST admin requests, every navigation placeholder points at the site root and
        // the class and pattern names are empty.
        replace.put("%resturl%", "/");
        replace.put("%itemresturl%", "/");
        replace.put("%backurl%", "/");
        replace.put("%classname%", "");
        replace.put("%patternname%", "");
      }

      // The base pass runs first, so any placeholder it fills is no longer in the text when the
      // page-specific map is applied.
      super.fillPlaceholders(html);

      StringUtils.replacePlaceholders(html, replace, null, null, true, false);
    }

    // This runs in both branches and after all placeholder filling, so sections tagged with
    // permission markers are removed from the finished text.
    applyPermissionPatterns(html);
  }

  /**
   * Sets whether the menu should be displayed.
   *
   * @param enable
   *          If not <code>true</code>, the menu placeholder is simply removed.
   */
  public void setMenuEnabled(boolean enable) {
    // This takes effect only if it is set before loadTemplate runs insertMenu, which reads this
    // flag.
    this.menuEnabled = enable;
  }

  /**
   * Sets whether only the hidden menu part should be displayed.
   *
   * @param hidden
   *          Flag
   */
  public void setMenuHidden(boolean hidden) {
    // Like the enable flag, this is read by insertMenu during loadTemplate, so it must be set
    // before that runs.
    this.menuHidden = hidden;
  }

  /**
   * Insert menu template and display the correct username/time
   * 
   * @param html
   *          The html text, the menu will be updated.
   */
  private final void insertMenu(StringBuilder html) {
    String sMenu = "%menu_template%";
    // Only the first %menu_template% is handled; when the marker is absent, the method changes
    // nothing.
    int idxMenu = html.indexOf(sMenu);
    if (idxMenu > -1) {
      // A disabled menu only deletes the marker; no menu text is built.
      if (!menuEnabled) {
        html.replace(idxMenu, idxMenu + sMenu.length(), "");
        return;
      }

      // Without a session, the marker is left in the text unchanged.
      if (session == null) {
        return;
      }
      // A null value here makes the menu use the standard dashboard logout path below.
      String globalLogoutUrl = null;
      if (session instanceof ExternLoginRequest) {
        // External logins may have a global OIDC provider whose broker logout URL replaces the
        // standard one. getGlobalLogoutUrl can still return null, which falls back to the standard
        // path.
        globalLogoutUrl = getGlobalLogoutUrl();
      } else if (session instanceof AuthSessionInfo) {
        // via SAML
        AuthSessionInfo sso = (AuthSessionInfo) session;
        // The SAML broker logout path ends with the session token; for example, token abc gives
        // /SamlIdentityBrokerLogout/abc.
        globalLogoutUrl = "/SamlIdentityBrokerLogout/" + sso.getSessionToken();
      } else if (session instanceof PortalExternalSession2
          || session instanceof SmartcardRenewalSession) {
        // Do not show menu
        html.replace(idxMenu, idxMenu + sMenu.length(), "");
        return;
      }

      // The menu text is built from the header pattern plus either the hidden or the full menu
      // pattern. Its placeholders are filled before it replaces the marker.
      StringBuilder menu = new StringBuilder();

      // Add header
      menu.append(request.getPatternText("pattern/pattern_menu_header.html"));

      if (menuHidden) {
        menu.append(request.getPatternText("pattern/pattern_menu_hidden.html"));
      } else {
        // add menu
        menu.append(request.getPatternText("pattern/pattern_menu.html"));
      }

      // Fill in template replacements
      Map<String, String> map = new HashMap<>();

      if (globalLogoutUrl != null) {
        map.put("%logout_url%", globalLogoutUrl);
      } else {
        map.put("%logout_url%", DashboardLoginRouter.logoutPath());
      }

      // Portal data is computed only when the licence enables the signature portal. The three JSON
      // lists come from per-session caches in getContextNamesMenu and getWorkflowPresets.
      if (this.serviceLocator.getLicence().isSignaturePortalEnabled()) {
        // for signature portal only

        Map<String, Object> contextNamesForMenu = getContextNamesMenu();
        // false asks for workflow presets and true for direct-signature presets; the two are
        // cached under separate keys.
        Map<String, Object> directworkflowPresetsForMenu = getWorkflowPresets(false);
        Map<String, Object> directsignaturePresetsForMenu = getWorkflowPresets(true);

        map.put("%contextnames%", JsonFormatter.toJson(contextNamesForMenu, false));
        map.put("%presets%", JsonFormatter.toJson(directworkflowPresetsForMenu, false));
        map.put("%directpresets%", JsonFormatter.toJson(directsignaturePresetsForMenu, false));
        // The workflow setting is written as the text true or false.
        map.put("%optionsbeforedirectsig%", Boolean.toString(getWorkflowConf()
            .getBooleanSetting("showsignatureportal_workflow_options_before_quickactions")));

        // Each option becomes a placeholder wrapped in percent signs. For example,
        // numberofstartedworkflows becomes %numberofstartedworkflows% with its count as text, such
        // as 1.
        getMenuOptions().entrySet().forEach(e -> map.put('%' + e.getKey() + '%',
            String.valueOf(e.getValue())));
      } else {
        // we can go with empty maps for the dashboard
        map.put("%contextnames%", "[]");
        map.put("%presets%", "[]");
        map.put("%directpresets%", "[]");
        map.put("%optionsbeforedirectsig%", Boolean.TRUE.toString());
      }

      // Theme links depend on the request language and are filled whether or not the portal is
      // licensed.
      map.put("%themelinks%", JsonFormatter.toJsonValue(serverInfo.getThemeLinks(
          getLanguage(), connection)));

      StringUtils.replacePatterns(menu, map, false);

      // Deleting the marker and inserting at the same index replaces it in place with the built
      // menu.
      html.replace(idxMenu, idxMenu + sMenu.length(), "");
      html.insert(idxMenu, menu);
    }
  }

  /**
   * Retrieves the menu options based on the default options and the settings of the signature
   * portal.
   *
   * @return A map with the option values.
   */
  private final Map<String, Object> getMenuOptions() {
    final WorkflowConf conf = getWorkflowConf();

    Map<String, Object> result = new HashMap<>();
    // Both counts default to 1. That value is used whenever split view is off or the matching
    // split-view setting is disabled.
    result.put("numberofstartedworkflows", 1L);
    result.put("numberofpendingportfolios", 1L);

    if (!conf.isSplitViewEnabled()) {
      return result;
    }

    // The started-workflow count is queried only when its split-view setting is on. The value is
    // kept per session for 3 * 60 * 1000 = 180000 ms, so page loads within three minutes reuse it
    // instead of querying again.
    if (conf.getBooleanSetting("show_started_workflows_if_available_list_in_splitview")) {
      // get cache for started workflow values
      Cache startedWorkflowCache = OutdatingCache.getInstance().getCacheFor(this.getClass(),
          this.session, String.class, Long.class)
          // duration: 3 minutes
          .withTimeout(3 * 60 * 1000);
      // getOrCompute runs the query only when the key has no stored value. A failing query is
      // logged and yields 0.
      result.put("numberofstartedworkflows", startedWorkflowCache.getOrCompute(
          "numberofstartedworkflows",
          () -> {
            try {
              return SecPkiSessionRegistry.getInstance().getWorkflowDao()
                  .countStartedWorkflows(getSessionUserId());
            } catch (ErrorCodeException
                | SQLException | StatusException e) {
              Logger.logException(e);
              return 0L;
            }
          }));
    }

    // Pending portfolios follow the same scheme under their own key. Both caches are obtained with
    // the same class, session and types, so the two key names are what keep the counts apart.
    if (conf.getBooleanSetting("show_signrequests_if_available_list_in_splitview")) {
      // get cache for pending portfolios for sign requests values
      Cache pendingPortfoliosCache = OutdatingCache.getInstance().getCacheFor(this
          .getClass(),
          this.session, String.class, Long.class)
          // duration: 3 minutes
          .withTimeout(3 * 60 * 1000);
      result.put("numberofpendingportfolios", pendingPortfoliosCache.getOrCompute(
          "numberofpendingportfolios",
          () -> {
            try {
              return SecPkiSessionRegistry.getInstance().getWorkflowDao()
                  .countPendingPortfolios(this.getSessionUserId());
            } catch (ErrorCodeException
                | SQLException | StatusException e) {
              Logger.logException(e);
              return 0L;
            }
          }));
    }

    return result;
  }

  protected StringBuilder loadTemplateBuilder() {
    // Admin REST requests carry their own body template. Other requests build a DashboardResource
    // for this request and take its template. A creation error is logged and null is returned to
    // loadTemplate.
    if (isAdminRequest()) {
      return getAdminRequest().getTemplateBuilder();
    } else {
      try {
        DashboardResource dashboard = DashboardResource.createRequest(
            DashboardResource.class, this.request);
        return dashboard.getTemplateBuilder();
      } catch (ErrorCodeException ex) {
        Logger.logException(ex);
        return null;
      }
    }
  }

  /**
   * Returns the global logout URL if a global login Identity Provider is configured. The URL
   * consists of the logout URL uses by the RP to log out a user that has been globally
   * authenticated.
   * 
   * @return A global logout URL in case of a configured global identity provider that uses
   *         OpenID Connect; null if otherwise.
   */
    private final String getGlobalLogoutUrl() {
      // Only a StatusException is caught; it is logged, and the result is treated as if no
      // provider were configured.
      OidcIdentityProv idp = null;
      try {
        idp = BusinessLogicRegistry.getInstance(
            OidcIdentityProvDao.class)
            .findGlobalLoginProvider(getOrganizationId(), connection);
      } catch (StatusException e) {
        Logger.logExceptionWithText(e, "Could not fetch global identity provider due to an unexpected Error.");
      }

      // With no global provider, insertMenu falls back to the standard logout path.
      if (idp == null) {
        return null;
      }
      Logger.logVerbose("Global Identity provider found. Resolve logout url");
      // The URL is the provider's organization URL followed by OpenIDIdentityBrokerLogout/ and the
      // provider name. For example, a provider named main gives a path ending in
      // OpenIDIdentityBrokerLogout/main.
      final String logoutUrl = UrlBuilder.forOrganization(idp.getOrgId())
          .append("OpenIDIdentityBrokerLogout/")
          .append(idp.getName()).build();
      Logger.logVerbose("Call '" + logoutUrl
          + "' in order to process an Identity Broker logout Call");

      return logoutUrl;
    }

  /**
   * Adds the permissions as patterns to the html text.
   * 
   * @param html
   *          The text will be modified by replacing the pattern placeholders by HTML.
   */
  private final void applyPermissionPatterns(StringBuilder html) {
    // Without a session, no checks are made and no section is removed.
    if (session == null) {
      return;
    }
    
    // the permissions are cached per session
    Cache cc = OutdatingCache.getInstance().getCacheFor(AdminDashboardPage.class,
        session, String.class, PermissionMap.class);
    
    // ownData holds only for admin REST requests whose SecSignId path parameter equals the
    // session's user name, that is, a user viewing their own record. The add methods that take
    // this flag relax several checks for it.
    boolean ownData = isAdminRequest() && 
      StringUtils.isEqual(session.getUserName(), request.getPathParams().getValue("SecSignId"));
    // The two cases use separate keys: dataProcessRights-ownDetails-DeleteBracket-Set for one's
    // own record and dataProcessRights-DeleteBracket-Set otherwise. A map built for one's own
    // record is therefore not reused for another user's page.
    String cacheKey = "dataProcessRights-"+(ownData ? "ownDetails-" : "")+"DeleteBracket-Set";

      
    // On a cache hit getPermissions runs again on the stored map, and its put and pattern entries
    // are checked against the session again, on this page's connection. Markers that were added
    // with addPermission stay as they were when the map was built.
    if(cc.hasEntry(cacheKey)) {
      ((PermissionMap)cc.get(cacheKey)).connection = connection;
      // After rebinding, the stored map computes its marker set and the sections are removed. None
      // of the add methods below run on a hit.
      StringUtils.removeSections(html, ((PermissionMap)cc.get(cacheKey)).getPermissions());
      return;
    }
    
    boolean allowed;// for permission checks
    PermissionMap sqlReplace; // A table to collect pattern cq. CSS class names, table column names, HTML content to replace
    
    // Each add method either records a marker directly with addPermission, or registers a
    // permission-to-marker rule that is only evaluated in getPermissions.
    sqlReplace = new PermissionMap();

    // make configuration permission-dependent:
    long t0 = System.currentTimeMillis();

    // Call order barely changes the outcome, because markers collect in a set. It matters only
    // where put meets a permission already mapped to a different marker, which throws
    // IllegalArgumentException.
    addRemoteSigPermissions(sqlReplace);
    addServerSessionPermissions(sqlReplace);
    addServerConfigPermissions(sqlReplace);
    addSignatureConfigPermissions(sqlReplace);
    addSignaturePortalPermissions(sqlReplace);
    addPortalPermissions(sqlReplace);
    addSealSignConfigPermissions(sqlReplace);
    addLtaPermissions(sqlReplace);
    addOrganizationPermissions(sqlReplace);
    addConfirmationItemPermissions(sqlReplace);
    addMobileDevicePermissions(sqlReplace);
    addSecSignIdStatusPermissions(sqlReplace);
    addTimestampQuotaPermissions(sqlReplace);
    addCreateSecSignIdPermissions(sqlReplace);
    addPortfolioRevokePermissions(sqlReplace);
    // The methods that receive ownData relax some checks when the page shows one's own record.
    addPasswordPermissions(ownData, sqlReplace);
    addStatisticPermissions(sqlReplace);
    addSecSignIdDetailPermissions(ownData, sqlReplace);
    addExtDataPermissions(sqlReplace);
    addPropertyPermissions(sqlReplace);
    addCardReaderPermissions(sqlReplace);
    addPinAccountPermissions(sqlReplace);
    addUserGroupPermissions(ownData, sqlReplace);
    
    // External sessions lose the notifications section without any credential check.
    if (AbstractServerSession.isExternalSession(session)) {
      sqlReplace.addPermission("%notifications%");
    }

    // These are direct checks: a failing verifyCredentials adds its marker now. put entries, by
    // contrast, are checked later in getPermissions.
    if (!session.verifyCredentials("welroren.secsignid.rest.v1.PasswordPolicy.getPasswordPolicyList", (ProviderSupplier) serviceLocator, this.connection)) {
      sqlReplace.addPermission("%passwordpolicy-list%");
    }
    if (!session.verifyCredentials("welroren.secsignid.rest.v1.PasswordPolicy.getPasswordPolicyDetails", (ProviderSupplier) serviceLocator, this.connection)) {
      sqlReplace.addPermission("%passwordpolicy-details%");
    }
    if (!session.verifyCredentials("welroren.secsignid.rest.v1.PasswordPolicy.updatePasswordPolicy", (ProviderSupplier) serviceLocator, this.connection)) {
      sqlReplace.addPermission("%update-password-policy%");
    }

    allowed = session.verifyCredentials("welroren.secsignid.rest.v1.DataProcess.getDataProcessList",
        (ProviderSupplier) serviceLocator,
        this.connection);
    if (!allowed) {
      sqlReplace.addPermission("%dataprocess%");
    }

    if (!session.verifyCredentials("welroren.secsignid.rest.v1.DataItem.getDataItemList", (ProviderSupplier) serviceLocator, this.connection)) {
      sqlReplace.addPermission("%dataitem%");
    }
    if (!session.verifyCredentials("welroren.secsignid.rest.v1.DataItem.createDataItem", (ProviderSupplier) serviceLocator, this.connection)) {
      sqlReplace.addPermission("%createdataitem%");
    }
    if (!session.verifyCredentials("welroren.secsignid.rest.v1.DataItem.deleteDataItem", (ProviderSupplier) serviceLocator, this.connection)) {
      sqlReplace.addPermission("%deletedataitem%");
    }

    if (!session.verifyCredentials("welroren.secsignid.rest.certocsp.v1.Cert.importCert", (ProviderSupplier) serviceLocator, this.connection)) {
      // The certificate import right alone decides whether %trustedlist% stays.
      sqlReplace.addPermission("%trustedlist%");
    }
    // %trustedlist-signunit% stays if either certificate import or activating a soft sign unit is
    // allowed; it is removed only when both checks fail.
    if (!session.verifyCredentials("welroren.secsignid.rest.certocsp.v1.Cert.importCert", (ProviderSupplier) serviceLocator, this.connection)
        && !session.verifyCredentials("welroren.secsignid.rest.v1.SoftSignUnit.setActiveSoftSignUnit", (ProviderSupplier) serviceLocator, this.connection)) {
      sqlReplace.addPermission("%trustedlist-signunit%");
    }

    // Trust-centre, hash-tree, profile, smartcard, registration-authority and further rule groups
    // follow; most are plain put rules.
    addTrustCenterPermissions(sqlReplace);
    addHashTreePermissions(sqlReplace);
    addCertProfilePermissions(sqlReplace);
    addSmartcardPermissions(sqlReplace);
    addRegistrationAuthorityPermissions(sqlReplace);
    addCertSignReqPermissions(sqlReplace);
    addServerSchedulePermissions(sqlReplace);
    addSamlPermissions(sqlReplace);
    addMailPermissions(sqlReplace);
    addFormPermissions(sqlReplace);
    addThemePermissions(sqlReplace);
    addUploadPermissions(sqlReplace);
    addOidcPermissions(sqlReplace);
    addLdapPermissions(sqlReplace);
    addEnrollmentPermissions(sqlReplace);
    addEmailPermissions(sqlReplace);
    addIdpPermissions(sqlReplace);
    addOidcIdpPermissions(sqlReplace);
    addSamlIdpPermissions(sqlReplace);
    addStripePermissions(sqlReplace);
    addCafTokenPermissions(sqlReplace);
    addCryptoOcspPermissions(sqlReplace);
    
    // Evaluates every collected rule against the session on this page's connection and merges the
    // results with the direct markers.
    Set<String> permissions = sqlReplace.getPermissions();
    Logger.logVerbose("Check permissions for user " + session.getUserName() +
        " took " + (System.currentTimeMillis() - t0) + "ms.");
    
    // The map is cached rather than the computed set, which is what lets later hits re-run the put
    // and pattern rules against the session.
    cc.put(cacheKey, sqlReplace);
    StringUtils.removeSections(html, permissions);
  }

  private final void addLtaPermissions(PermissionMap sqlReplace) {
    // The LTA marker depends on ProcessCache.checkAndRecord rather than on the session's
    // credentials. The two put entries after it are checked later against the session.
    if (!ProcessCache.checkAndRecord("welroren.secsignid.rest.v1.LongTermArchiveAccess.hasLTAAccess", serviceLocator)) {
      sqlReplace.addPermission("%ltaccess-allowed%");
    }
    sqlReplace.put("welroren.secsignid.rest.v1.LongTermArchiveAccess.getLTAAccessList",
        "%signature-ltaaccess-list%");
    sqlReplace.put("welroren.secsignid.rest.v1.LongTermArchiveAccess.updateLTAAccessList",
        "%update-signature-ltaccess%");
  }

  private final void addSignatureConfigPermissions(PermissionMap sqlReplace) {
    // %signature-config% stays while the session holds at least one of the listed signature-portal
    // config methods. An empty list would not remove it by this rule.
    sqlReplace.putListPattern(Arrays.asList(RestPermissions.signaturePortalConfigMethods), "%signature-config%");
    // Every put below is checked in getPermissions. A refused method removes its marker and also
    // adds the method's short name, for example SignatureAnnotation.getSignatureAnnotationList.
    sqlReplace.put("welroren.secsignid.rest.v1.SignatureAnnotation.getSignatureAnnotationList",
        "%signature-annot-list%");
    sqlReplace
        .put("welroren.secsignid.rest.v1.SignatureAnnotation.getSignatureAnnotationDetails",
            "%signature-annot-details%");
    sqlReplace.put("welroren.secsignid.rest.v1.SignatureAnnotation.updateSignatureAnnotation",
        "%update-signature-annot%");
    sqlReplace.put("welroren.secsignid.rest.v1.SignatureAnnotation.deleteSignatureAnnotation",
        "%delete-signature-annot%");
    sqlReplace.put("welroren.secsignid.rest.v1.CertificateConfig.getCertificateConfiguration",
        "%certificate-config%");
    sqlReplace.put("welroren.secsignid.rest.v1.CertificateConfig.updateCertificateConfiguration",
        "%update-certificate-config%");
    sqlReplace.put(
        "welroren.secsignid.rest.v1.RemoteSignatureConfiguration.getRemoteSignatureConfiguration",
        "%remote-signature-signature-config%");
    sqlReplace.put(
        "welroren.secsignid.rest.v1.RemoteSignatureConfiguration.updateRemoteSignatureConfiguration",
        "%update-remote-signature-signature-config%");
    sqlReplace.put(
        "welroren.secsignid.rest.v1.RemoteSignatureHistoryConfiguration.getRemoteSignatureHistoryConfiguration",
        "%signature-history-config%");
    sqlReplace.put(
        "welroren.secsignid.rest.v1.RemoteSignatureHistoryConfiguration.updateRemoteSignatureHistoryConfiguration",
        "%update-signature-history-config%");

    // This licence switch removes the remote-signature config block regardless of credentials.
    if (!this.serviceLocator.getLicence().isRemoteSignatureEnabled()) {
      sqlReplace.addPermission("%remote-signature-config%");
    }

    // Workflow and protocol configuration reads and updates are separate rules, so a session may
    // see a configuration without being able to change it.
    sqlReplace
        .put("welroren.secsignid.rest.signatureportal.v1.SPWorkflowConfig.getSignaturePortalWorkflowConfiguration",
            "%signature-workflow-config%");
    sqlReplace
        .put("welroren.secsignid.rest.signatureportal.v1.SPWorkflowConfig.updateSignaturePortalWorkflowConfiguration",
            "%update-workflow-config%");
    sqlReplace
        .put(
            "welroren.secsignid.rest.signatureportal.v1.SPWorkflowProtocolConfig.getSignaturePortalWorkflowProtocolConfiguration",
            "%signature-workflow-prot-config%");
    sqlReplace
        .put(
            "welroren.secsignid.rest.signatureportal.v1.SPWorkflowProtocolConfig.updateSignaturePortalWorkflowProtocolConfiguration",
            "%update-workflow-prot-config%");
    sqlReplace.put(
        "welroren.secsignid.rest.signatureportal.v1.SPStatistic.getSignaturePortalStatistic",
        "%signature-portal-statistic%");
    sqlReplace.put("welroren.secsignid.rest.signatureportal.v1.SPStore.deleteDocumentStoreOrphanes",
        "%delete-orphans-in-store%");

    // Signer patterns, document patterns, metadata types, portfolio metadata, contexts and presets
    // each get list, details, create, update and delete rules in this order.
    sqlReplace
        .put(
            "welroren.secsignid.rest.signatureportal.v1.SPWorkflowStepSignerPattern.getSignaturePortalWorkflowSignerPatternList",
            "%signature-workflow-signer-pattern-list%");
    sqlReplace
        .put(
            "welroren.secsignid.rest.signatureportal.v1.SPWorkflowStepSignerPattern.getSignaturePortalWorkflowSignerPatternDetails",
            "%signature-workflow-signer-pattern-details%");
    sqlReplace
        .put(
            "welroren.secsignid.rest.signatureportal.v1.SPWorkflowStepSignerPattern.createSignaturePortalWorkflowSignerPattern",
            "%create-signature-workflow-signer-pattern%");
    sqlReplace
        .put(
            "welroren.secsignid.rest.signatureportal.v1.SPWorkflowStepSignerPattern.updateSignaturePortalWorkflowSignerPattern",
            "%update-signature-workflow-signer-pattern%");
    sqlReplace
        .put(
            "welroren.secsignid.rest.signatureportal.v1.SPWorkflowStepSignerPattern.deleteSignaturePortalWorkflowSignerPattern",
            "%delete-signature-workflow-signer-pattern%");
    sqlReplace
        .put(
            "welroren.secsignid.rest.signatureportal.v1.SPDocumentPattern.getSignaturePortalWorkflowDocumentPatternList",
            "%signature-workflow-document-pattern-list%");
    sqlReplace
        .put(
            "welroren.secsignid.rest.signatureportal.v1.SPDocumentPattern.getSignaturePortalWorkflowDocumentPatternDetails",
            "%signature-workflow-document-pattern-details%");
    sqlReplace
        .put(
            "welroren.secsignid.rest.signatureportal.v1.SPDocumentPattern.createSignaturePortalWorkflowDocumentPattern",
            "%create-signature-workflow-document-pattern%");
    sqlReplace
        .put(
            "welroren.secsignid.rest.signatureportal.v1.SPDocumentPattern.updateSignaturePortalWorkflowDocumentPattern",
            "%update-signature-workflow-document-pattern%");
    sqlReplace
        .put(
            "welroren.secsignid.rest.signatureportal.v1.SPDocumentPattern.deleteSignaturePortalWorkflowDocumentPattern",
            "%delete-signature-workflow-document-pattern%");

    sqlReplace.put("welroren.secsignid.rest.signatureportal.v1.SPMetaDataType.getSignaturePortalWorkflowMetaDataTypeList",
        "%signature-workflow-metadatatype-list%");

    sqlReplace
        .put(
            "welroren.secsignid.rest.signatureportal.v1.SPMetaDataType.getSignaturePortalWorkflowMetaDataTypeDetails",
            "%signature-workflow-metadatatype-details%");
    sqlReplace
        .put(
            "welroren.secsignid.rest.signatureportal.v1.SPMetaDataType.createSignaturePortalWorkflowMetaDataType",
            "%create-signature-workflow-metadatatype%");
    sqlReplace
        .put(
            "welroren.secsignid.rest.signatureportal.v1.SPMetaDataType.updateSignaturePortalWorkflowMetaDataType",
            "%update-signature-workflow-metadatatype%");
    sqlReplace
        .put(
            "welroren.secsignid.rest.signatureportal.v1.SPMetaDataType.deleteSignaturePortalWorkflowMetaDataType",
            "%delete-signature-workflow-metadatatype%");

    sqlReplace
        .put(
            "welroren.secsignid.rest.signatureportal.v1.SPMetaData.getSignaturePortalPortfolioMetaDataList",
            "%signature-portfolio-metadata-list%");
    sqlReplace
        .put(
            "welroren.secsignid.rest.signatureportal.v1.SPMetaData.getSignaturePortalPortfolioMetaDataDetails",
            "%signature-portfolio-metadata-details%");
    sqlReplace
        .put(
            "welroren.secsignid.rest.signatureportal.v1.SPMetaData.createSignaturePortalPortfolioMetaData",
            "%create-signature-portfolio-metadata%");
    sqlReplace
        .put(
            "welroren.secsignid.rest.signatureportal.v1.SPMetaData.updateSignaturePortalPortfoliowMetaData",
            "%update-signature-portfolio-metadata%");
    sqlReplace
        .put(
            "welroren.secsignid.rest.signatureportal.v1.SPMetaData.deleteSignaturePortalPortfolioMetaData",
            "%delete-signature-portfolio-metadata%");

    sqlReplace
        .put(
            "welroren.secsignid.rest.signatureportal.v1.SPWorkflowContext.getSignaturePortalWorkflowContextList",
            "%signature-workflow-context-list%");
    sqlReplace
        .put(
            "welroren.secsignid.rest.signatureportal.v1.SPWorkflowContext.getSignaturePortalWorkflowContextDetails",
            "%signature-workflow-context-details%");
    sqlReplace
        .put(
            "welroren.secsignid.rest.signatureportal.v1.SPWorkflowContext.createSignaturePortalWorkflowContext",
            "%create-signature-workflow-context%");
    sqlReplace
        .put(
            "welroren.secsignid.rest.signatureportal.v1.SPWorkflowContext.updateSignaturePortalWorkflowContext",
            "%update-signature-workflow-context%");
    sqlReplace
        .put(
            "welroren.secsignid.rest.signatureportal.v1.SPWorkflowContext.deleteSignaturePortalWorkflowContext",
            "%delete-signature-workflow-context%");

    sqlReplace.put("welroren.secsignid.rest.signatureportal.v1.SPWorkflowPreset.getSignaturePortalWorkflowPresetList",
        "%signature-workflow-preset-list%");

    sqlReplace.put("welroren.secsignid.rest.signatureportal.v1.SPWorkflowPreset.getSignaturePortalWorkflowPresetDetails",
        "%signature-workflow-preset-details%");

    sqlReplace.put("welroren.secsignid.rest.signatureportal.v1.SPWorkflowPreset.createSignaturePortalWorkflowPreset",
        "%create-signature-workflow-preset%");

    sqlReplace.put("welroren.secsignid.rest.signatureportal.v1.SPWorkflowPreset.updateSignaturePortalWorkflowPreset",
        "%update-signature-workflow-preset%");

    sqlReplace.put("welroren.secsignid.rest.signatureportal.v1.SPWorkflowPreset.deleteSignaturePortalWorkflowPreset",
        "%delete-signature-workflow-preset%");

    // Archive access is split into making a portfolio archive available and viewing it; each has
    // its own marker.
    sqlReplace.put(
        "welroren.secsignid.rest.signatureportal.v1.SPArchive.Portfolio.makePortfolioArchiveAvailable",
        "%make-archive-portfolio-available%");
    sqlReplace
        .put(
            "welroren.secsignid.rest.signatureportal.v1.SPArchive.Portfolio.viewPortfolioArchive",
            "%signatureportal-dashboard-archive%");

    // Procuration abbreviations use separate markers for the list and for the detail and editing
    // operations.
    sqlReplace.put("welroren.secsignid.rest.signatureportal.v1.SPProcuration.getProcurationAbbreviationList",
        "%signature-workflow-procura-list%");

    sqlReplace
        .put(
            "welroren.secsignid.rest.signatureportal.v1.SPProcuration.getProcurationAbbreviationDetails",
            "%sp-procuractionsuppl-details%");
    sqlReplace
        .put(
            "welroren.secsignid.rest.signatureportal.v1.SPProcuration.createProcurationAbbreviation",
            "%create-sp-procuractionsuppl%");
    sqlReplace
        .put(
            "welroren.secsignid.rest.signatureportal.v1.SPProcuration.updateProcurationAbbreviation",
            "%update-sp-procuractionsuppl%");
    sqlReplace
        .put(
            "welroren.secsignid.rest.signatureportal.v1.SPProcuration.deleteProcurationAbbreviation",
            "%delete-sp-procuractionsuppl%");

    // External-user operations map to markers here; addSignaturePortalPermissions removes several
    // of the same markers unchecked when the portal is off.
    sqlReplace.put("welroren.secsignid.rest.signatureportal.v1.SPExternalUser.getExternalUserList",
        "%external-user-list%");

    sqlReplace.put("welroren.secsignid.rest.signatureportal.v1.SPExternalUser.getExternalUserDetails",
        "%external-user-details%");

    sqlReplace.put("welroren.secsignid.rest.signatureportal.v1.SPExternalUser.createExternalUser",
        "%create-external-user%");

    sqlReplace.put("welroren.secsignid.rest.signatureportal.v1.SPExternalUser.updateExternalUser",
        "%update-external-user%");

    sqlReplace.put("welroren.secsignid.rest.signatureportal.v1.SPExternalUser.deleteExternalUserData",
        "%delete-external-user-data%");

    // Automatic signature positions get the full set of rules; the licence switch below can still
    // remove the enabling marker.
    sqlReplace.put("welroren.secsignid.rest.signatureportal.v1.SPAutoSigPos.getSignaturePortalAutoSigPosList",
        "%signature-autosigpos-list%");

    sqlReplace.put("welroren.secsignid.rest.signatureportal.v1.SPAutoSigPos.getSignaturePortalAutoSigPosDetails",
        "%signature-autosigpos-details%");

    sqlReplace.put("welroren.secsignid.rest.signatureportal.v1.SPAutoSigPos.createSignaturePortalAutoSigPos",
        "%create-signature-autosigpos%");

    sqlReplace.put("welroren.secsignid.rest.signatureportal.v1.SPAutoSigPos.updateSignaturePortalAutoSigPos",
        "%update-signature-autosigpos%");

    sqlReplace.put("welroren.secsignid.rest.signatureportal.v1.SPAutoSigPos.deleteSignaturePortalAutoSigPos",
        "%delete-signature-autosigpos%");

    // The licence gates below add markers unconditionally, on top of any credential rule for the
    // same marker.
    if (!this.serviceLocator.getLicence().isAutoSigPosEnabled()) {
      sqlReplace.addPermission("%signature-autosigpos-licenceenabled%");
    }
    if (!this.serviceLocator.getLicence().isBulkSignatureEnabled()) {
      sqlReplace.addPermission("%bulk-signature-licenceenabled%");
    }

    // %certificate-config% is also a put marker above. It is removed if the credential fails, or
    // if neither certificate service nor local signature is licensed.
    if (!this.serviceLocator.getLicence().isCertificateServiceEnabled()
        && !this.serviceLocator.getLicence().isLocalSignatureEnabled()) {
      sqlReplace.addPermission("%certificate-config%");
    }

    // Without the QR code licence, document revocation is hidden as well, whatever
    // addPortfolioRevokePermissions decides.
    if (!this.serviceLocator.getLicence().isQrCodeSignatureEnabled()) {
      sqlReplace.addPermission("%qrcode-signature%");
      sqlReplace.addPermission("%revoke-workflow-document%");
    }

  }

  private final void addSignaturePortalPermissions(PermissionMap sqlReplace) {
    final LicenceConfig conf = this.serviceLocator.getLicence();
    if (!conf.isSignaturePortalEnabled()) {
      // The licence gates are applied first and independently of the session branch below.
      sqlReplace.addPermission("%signatureportal%");
    }
    // With no default MIME provider, the document store section is removed.
    if (MimePart.getDefaultProvider() == null) {
      sqlReplace.addPermission("%document-store%");
    }
    if (!conf.isSecSignerWebRunEnabled()) {
      sqlReplace.addPermission("%signatureportal-secsigner-webrun%");
    }
    if (!conf.isArchiveEnabled()) {
      sqlReplace.addPermission("%signatureportal-archive%");
    }
    if (!conf.isFormsEnabled()) {
      sqlReplace.addPermission("%form-enabled%");
    }
    if (!conf.isEidEnabled()) {
      sqlReplace.addPermission("%signature-workflow-config-allow-eid%");
    }
    
    // portal external session has no permission regardless
    if (conf.isSignaturePortalEnabled() && !(this.session instanceof PortalExternalSession2)) {
      // These are the organization's workflow settings; getWorkflowConf falls back to a default
      // configuration if loading fails.
      WorkflowConf wConf = getWorkflowConf();

      // A type's marker is removed if the session lacks the type's class credential or the
      // workflow configuration disallows the id. For example, refused id 2 removes
      // %signatureportal-local-simple-signature%.
      signatureTypesById.forEach((sType, data) -> {
        String classname = data.getKey();
        String shortname = data.getValue();
        boolean permission = session.verifyCredentials(classname, (ProviderSupplier) serviceLocator, this.connection);
        if (!permission || !wConf.isSignatureTypeAllowed(sType)) {
          sqlReplace.addPermission("%" + shortname + "%");
        }
      });

      // Remote types also need a provider. A zero count, or a count that throws, hides the type's
      // marker even when the credential check above passed.
      for (int i = 0; i < WorkflowActionTypeDao.remoteTypes.length; i++) {
        int remoteTypeId = WorkflowActionTypeDao.remoteTypes[i];
        boolean available = false;
        try {
          long suppliermap = SecPkiSessionRegistry.getInstance().getRemoteSigProvDao()
              .countProvidersForType(remoteTypeId, this.getOrganizationId());
          if (suppliermap > 0) {
            available = true;
          }
        } catch (Exception ex) {
          Logger.logException(ex);
        }

        if (!available) {
          // The remote type id is turned into its marker stem through signatureTypesById.
          KeyValuePair<String, String> data = signatureTypesById
              .get(remoteTypeId);
          sqlReplace.addPermission("%" + data.getValue() + "%");
        }
      }

      // Split view and the classic views exclude each other: with split view,
      // %signatureportal-dashboard% is removed; without it, the four view pages are removed.
      if (wConf.isSplitViewEnabled()) {
        sqlReplace.addPermission("%signatureportal-dashboard%");
      } else {
        // Remove all pages regarding the views
        sqlReplace.addPermission("%signatureportal-dashboard-use-template%");
        sqlReplace.addPermission("%signatureportal-dashboard-signer%");
        sqlReplace.addPermission("%signatureportal-dashboard-creator%");
        sqlReplace.addPermission("%signatureportal-dashboard-adhoc-workflow%");
      }

      // When the portal-pages setting is off, every portal page marker is added, whatever the
      // earlier branches chose. Duplicates collapse in the result set.
      if (!wConf.getBooleanSetting("showsignatureportalpages")) {
        // Remove all pages regarding the views
        sqlReplace.addPermission("%signatureportal-dashboard%");
        sqlReplace.addPermission("%signatureportal-dashboard-use-template%");
        sqlReplace.addPermission("%signatureportal-dashboard-signer%");
        sqlReplace.addPermission("%signatureportal-dashboard-creator%");
        sqlReplace.addPermission("%signatureportal-dashboard-adhoc-workflow%");
        sqlReplace.addPermission("%signatureportal-dashboard-archive%");
        sqlReplace.addPermission("%signatureportal-unstarted-workflow-list%");
        sqlReplace.addPermission("%signatureportal-dashboard-trash%");
        sqlReplace.addPermission("%signatureportal-dashboard-trash-usermenu%");
      }
      // Each page switch can hide its own page even while the portal-pages setting is on.
      if (!wConf.getBooleanSetting("showsignatureportalpage_unstarted_workflows")) {
        sqlReplace.addPermission("%signatureportal-unstarted-workflow-list%");
      }
      if (!wConf.getBooleanSetting("showsignatureportalpage_deleted_workflows")) {
        sqlReplace.addPermission("%signatureportal-dashboard-trash%");
      }
      if (!wConf
          .getBooleanSetting("showsignatureportalpage_deleted_workflows_usermenu")) {
        sqlReplace.addPermission("%signatureportal-dashboard-trash-usermenu%");
      }
      if (!wConf.getBooleanSetting("showsignatureportalpage_archive")) {
        sqlReplace.addPermission("%signatureportal-dashboard-archive%");
      }

      // The user details can be hidden separately on the dashboard and in the user menu.
      if (!wConf.getBooleanSetting("showuserdetails_dashboard")) {
        sqlReplace.addPermission("%show_userdetails_dashboard%");
      }
      if (!wConf.getBooleanSetting("showuserdetails_usermenu")) {
        sqlReplace.addPermission("%show_userdetails_usermenu%");
      }

      // The template and workflow UI switches remove only their UI markers; the credential rules
      // for those operations are registered further down.
      if (!wConf.isTemplateUiEnabled()) {
        sqlReplace.addPermission("%signatureportal-dashboard-ui-template%");
      }
      if (!wConf.isWorkflowUiEnabled()) {
        sqlReplace.addPermission("%signatureportal-dashboard-ui-workflow%");
      }

      // Ad hoc workflows can be removed here by configuration and again by the startWorkflow group
      // rule below.
      if (!wConf.isAdhocWorkflowEnabled()) {
        sqlReplace.addPermission("%signatureportal-dashboard-adhoc-workflow%");
      }

      // Only an explicit false hides the button; a null setting keeps it.
      if (Boolean.FALSE.equals(wConf.getPermalinkUserListAllowed())) {
        // Userlist for permalink creation is not allowed,
        // therefore hide the create permalink button
        sqlReplace.addPermission("%signatureportal-permalink-allowed%");
      }
      // Check if any template is available for this sp user
      if (wConf.getBooleanSetting("show_templates_list_if_available")) {
        // Two loads decide the template tabs: the templates the user may use, and the templates
        // the user administers. Each load that throws is logged and leaves its list null.
        List<?> templates = null;

        // check user access
        try {
          templates = WorkflowTemplateLoader.loadTemplatesForAccess(this.session.getSecSignIdBo(),
              this.session, this.session.getOrgId(), this.serviceLocator, this.connection);
        } catch (ErrorCodeException | SQLException | StatusException e) {
          Logger.logException(e);
        }

        List<?> adminTemplates = null;

        // check admin access
        try {
          adminTemplates = WorkflowTemplateLoader.loadTemplatesForAdmin(
              this.session.getSecSignIdBo(), this.session.getOrgId(),
              serviceLocator, connection);
        } catch (ErrorCodeException | SQLException | StatusException e) {
          Logger.logException(e);
        }

        // The template tabs are removed only if both lists are empty and the session also fails
        // session.authenticate for RestPermissions.workflowTemplateMethods.
        if (CollectionUtils.sizeOf(templates) < 1 && CollectionUtils.sizeOf(adminTemplates) < 1
            && !session.authenticate(RestPermissions.workflowTemplateMethods, serviceLocator, connection)) {
          // Remove all template/workflow tabs since there are no templates available
          sqlReplace.addPermission("%signatureportal-dashboard-template%");
          sqlReplace.addPermission("%signatureportal-dashboard-template-list%");
          sqlReplace.addPermission("%signatureportal-dashboard-use-template%");
        }
        // With no administered templates, the update and delete buttons fall back to credential
        // rules. With at least one, no rule for them is registered here.
        if (CollectionUtils.sizeOf(adminTemplates) < 1) {
          sqlReplace.put(
              "welroren.secsignid.rest.signatureportal.v1.SPTemplate.updateWorkflowTemplate",
              "%signatureportal-update-template%");
          sqlReplace.put(
              "welroren.secsignid.rest.signatureportal.v1.SPTemplate.deleteWorkflowTemplate",
              "%signatureportal-delete-template%");
        }
        // Use-template is hidden only when the user has no usable templates and also lacks the
        // useWorkflowTemplate credential.
        if (CollectionUtils.sizeOf(templates) < 1 && !this.session
            .verifyCredentials("welroren.secsignid.rest.signatureportal.v1.SPTemplate.useWorkflowTemplate",
                (ProviderSupplier) serviceLocator, connection)) {
          sqlReplace.addPermission("%signatureportal-use-template%");
        }
      }

      sqlReplace.put("welroren.secsignid.rest.signatureportal.v1.SPTemplate.createWorkflowTemplate",
          "%signatureportal-create-template%");
      // A refused startWorkflow removes all three markers at once through the group pattern.
      sqlReplace.putGroupPattern("welroren.secsignid.rest.signatureportal.v1.SPWorkflow.startWorkflow",
          "%signatureportal-start-workflow%", "%signatureportal-dashboard-ui-workflow%",
          "%signatureportal-dashboard-adhoc-workflow%");
      sqlReplace
          .put("welroren.secsignid.rest.signatureportal.v1.SPWorkflow.getUnstartedWorkflowList",
              "%signatureportal-unstarted-workflow-list%");
      // The workflow dashboard stays while any workflow start method is granted.
      sqlReplace.putListPattern(Arrays.asList(RestPermissions.workflowStartMethods),
          "%signatureportal-dashboard-workflow%");

    } else {
      // no permissions
      sqlReplace.addPermission("%signatureportal-dashboard%");
      // With the portal off, or for an external portal session, the whole portal UI below is
      // removed without any credential check.
      sqlReplace.addPermission("%signatureportal-dashboard-signer%");
      sqlReplace.addPermission("%signatureportal-dashboard-creator%");
      sqlReplace.addPermission("%signatureportal-dashboard-use-template%");
      sqlReplace.addPermission("%signatureportal-dashboard-archive%");
      sqlReplace.addPermission("%signatureportal-unstarted-workflow-list%");
      sqlReplace.addPermission("%signatureportal-dashboard-trash%");
      sqlReplace.addPermission("%signatureportal-dashboard-trash-usermenu%");
      sqlReplace.addPermission("%signatureportal-dashboard-ui-signer%");
      sqlReplace.addPermission("%signatureportal-dashboard-ui-creator%");
      sqlReplace.addPermission("%signatureportal-dashboard-ui-template%");
      sqlReplace.addPermission("%signatureportal-dashboard-ui-workflow%");
      sqlReplace.addPermission("%sp-template-list%");
      sqlReplace.addPermission("%sp-template-details%");
      sqlReplace.addPermission("%create-sp-template%");
      sqlReplace.addPermission("%update-sp-template%");
      sqlReplace.addPermission("%delete-sp-template%");

      sqlReplace.addPermission("%signature-config%");
      sqlReplace.addPermission("%smtp-config%");
      sqlReplace.addPermission("%signatureportal-workflow%");
      sqlReplace.addPermission("%sp-workflow-list%");
      sqlReplace.addPermission("%sp-workflow-details%");
      sqlReplace.addPermission("%start-sp-workflow%");
      sqlReplace.addPermission("%signature-portal-statistic%");
      sqlReplace.addPermission("%signature-workflow-config%");
      sqlReplace.addPermission("%update-workflow-config%");
      sqlReplace.addPermission("%signature-workflow-prot-config%");
      sqlReplace.addPermission("%update-workflow-prot-config%");
      sqlReplace.addPermission("%signature-workflow-signer-pattern-list%");
      sqlReplace.addPermission("%signature-workflow-signer-document-list%");

      // Every signature-type stem is removed too — the same set the enabled branch tests one by
      // one.
      for (KeyValuePair<String, String> value : signatureTypesById.values()) {
        sqlReplace.addPermission("%" + value.getValue() + "%");
      }

      sqlReplace.addPermission("%sp-proractionsuppl-list%");
      sqlReplace.addPermission("%sp-proractionsuppl-details%");
      sqlReplace.addPermission("%create-sp-proractionsuppl%");
      sqlReplace.addPermission("%update-sp-proractionsuppl%");
      sqlReplace.addPermission("%delete-sp-proractionsuppl%");

      sqlReplace.addPermission("%external-user-list%");
      sqlReplace.addPermission("%external-user-details%");
      sqlReplace.addPermission("%create-external-user%");
      sqlReplace.addPermission("%update-external-user%");
    }
  }

  private final void addPortalPermissions(PermissionMap sqlReplace) {
    // An unlicensed portal hides both markers and registers no rule.
    if (!serviceLocator.getLicence().isPortalEnabled()) {
      sqlReplace.addPermission("%portal%");
      sqlReplace.addPermission("%portal-config%");
      return;
    }
    // This one-element list pattern removes %portal-config% only when getPortalConfiguration is
    // refused. Unlike put, it adds no short name to the result.
    sqlReplace.putListPattern(Arrays.asList("welroren.secsignid.rest.portal.v1.PortalConfiguration.getPortalConfiguration"),
        "%portal-config%");
  }

  private final void addSealSignConfigPermissions(PermissionMap sqlReplace) {
    // Each seal and sign config operation is mapped to its own marker by put.
    sqlReplace.put("welroren.secsignid.rest.v1.SealConfig.getSealConfigList", "%sealconfig-list%");
    sqlReplace.put("welroren.secsignid.rest.v1.SealConfig.getSealConfigDetails", "%sealconfig-details%");
    sqlReplace.put("welroren.secsignid.rest.v1.SealConfig.deleteSealConfig", "%delete-sealconfig%");
    sqlReplace.put("welroren.secsignid.rest.v1.SealConfig.createSealConfig", "%create-sealconfig%");
    sqlReplace.put("welroren.secsignid.rest.v1.SealConfig.updateSealConfig", "%update-sealconfig%");
    sqlReplace.put("welroren.secsignid.rest.v1.SignConfig.getSignConfigList", "%signconfig-list%");
    sqlReplace.put("welroren.secsignid.rest.v1.SignConfig.getSignConfigDetails", "%signconfig-details%");
    sqlReplace.put("welroren.secsignid.rest.v1.SignConfig.deleteSignConfig", "%delete-signconfig%");
    sqlReplace.put("welroren.secsignid.rest.v1.SignConfig.createSignConfig", "%create-signconfig%");
    sqlReplace.put("welroren.secsignid.rest.v1.SignConfig.updateSignConfig", "%update-signconfig%");

    // join permissions
    sqlReplace.putListPattern(Arrays.asList("welroren.secsignid.rest.v1.SealConfig.createSealConfig",
        "welroren.secsignid.rest.v1.SealConfig.updateSealConfig"), "%update-or-create-sealconfig%");

    // The combined create-or-update marker survives when either method is granted. The single
    // create and update markers above are still checked separately.
    sqlReplace.putListPattern(Arrays.asList("welroren.secsignid.rest.v1.SignConfig.createSignConfig",
        "welroren.secsignid.rest.v1.SignConfig.updateSignConfig"), "%update-or-create-signconfig%");

    // join sign and seal config listing
    sqlReplace.putListPattern(Arrays.asList(RestPermissions.sealSignConfigMethods), "%get-sign-or-seal-config%");
  }

  private final void addCryptoOcspPermissions(PermissionMap sqlReplace) {
    // These are pure credential rules: each algorithm, certificate, OCSP, timestamp and CRL
    // operation removes its own marker when refused.
    sqlReplace.put("welroren.secsignid.rest.certocsp.v1.CryptographicAlgorithm.getCryptoAlgList", "%cryptoalglist%");
    sqlReplace.put("welroren.secsignid.rest.certocsp.v1.CryptographicAlgorithm.getCryptoAlgDetails",
        "%cryptoalg-details%");
    sqlReplace.put("welroren.secsignid.rest.certocsp.v1.CryptographicAlgorithm.createCryptoAlgorithm",
        "%createcryptoalg%");
    sqlReplace.put("welroren.secsignid.rest.certocsp.v1.CryptographicAlgorithm.deleteCryptoAlgorithm",
        "%deletecryptoalg%");
    sqlReplace.put("welroren.secsignid.rest.certocsp.v1.CryptographicAlgorithm.updateCryptoAlgorithm",
        "%updatecryptoalg%");
    sqlReplace.put("welroren.secsignid.rest.certocsp.v1.Cert.getCertOcspList", "%oscpcertlist%");
    // importCert also drives the %trustedlist% checks in applyPermissionPatterns. Those are direct
    // checks, so they do not collide with this put.
    sqlReplace.put("welroren.secsignid.rest.certocsp.v1.Cert.importCert", "%import-ocsp-certificate%");
    sqlReplace.put("welroren.secsignid.rest.certocsp.v1.Cert.exportCertOcspList", "%export-ocsp-certificates%");
    sqlReplace.put("welroren.secsignid.rest.certocsp.v1.Cert.exportSelectedCertificates", "%export-sel-certificates%");
    sqlReplace.put("welroren.secsignid.rest.certocsp.v1.Cert.importCertOcspList", "%import-certificate-list%");
    sqlReplace.put("welroren.secsignid.rest.certocsp.v1.OcspResp.createOcspResp", "%create-ocsp-responses%");
    sqlReplace.put("welroren.secsignid.rest.certocsp.v1.OcspResp.signOcspResp", "%sign-ocsp-responses%");
    sqlReplace.put("welroren.secsignid.rest.certocsp.v1.OcspResp.retrieveOcspResp", "%retrieve-ocsp-responses%");
    sqlReplace.put("welroren.secsignid.rest.certocsp.v1.Cert.deleteCertOcsp", "%delete-ocsp-certificate%");
    sqlReplace.put("welroren.secsignid.rest.certocsp.v1.Cert.deleteOcspRespOnly", "%delete-ocsponly-certificate%");
    sqlReplace.put("welroren.secsignid.rest.certocsp.v1.Cert.alterExportableCertOcspResp",
        "%alter-exportable-ocsp-certificate%");
    sqlReplace.put("welroren.secsignid.rest.certocsp.v1.Cert.reInitReplication", "%re-init-replication%");
    sqlReplace.put("welroren.secsignid.rest.certocsp.v1.Cert.checkReplication", "%check-replication%");
    sqlReplace.put("welroren.secsignid.rest.certocsp.v1.Timestamp.createTimestamp", "%create-timestamp%");
    sqlReplace.put("welroren.secsignid.rest.certocsp.v1.CRL.createCRL", "%create-crl%");
  }

  private final void addTrustCenterPermissions(PermissionMap sqlReplace) {
    // Each trust-centre operation, including certificate-stack, CRL and CA-certificate imports, is
    // gated by its own method.
    sqlReplace.put("welroren.secsignid.rest.v1.TrustCenter.getTrustCenterList", "%trustcenter%");
    sqlReplace.put("welroren.secsignid.rest.v1.TrustCenter.getTrustCenterDetails", "%trustcenter-details%");
    sqlReplace.put("welroren.secsignid.rest.v1.TrustCenter.updateTrustCenter", "%update-trustcenter%");
    sqlReplace.put("welroren.secsignid.rest.v1.TrustCenter.importCertificateStack", "%import-certstack-trustcenter%");
    sqlReplace.put("welroren.secsignid.rest.v1.TrustCenter.importCRL", "%import-crl-trustcenter%");
    sqlReplace.put("welroren.secsignid.rest.v1.TrustCenter.importCACert", "%import-cacert-trustcenter%");
    sqlReplace.put("welroren.secsignid.rest.v1.TrustCenter.deleteCACert", "%delete-cacert-trustcenter%");
  }

  private final void addHashTreePermissions(PermissionMap sqlReplace) {
    // Evidence-record generation alone controls %hashtree%.
    sqlReplace.put("welroren.secsignid.rest.v1.EvidenceRecord.generateEvidenceRecord", "%hashtree%");
  }

  private final void addCertProfilePermissions(PermissionMap sqlReplace) {
    // The usual five-part rule set: list, details, create, update and delete, each removed on its
    // own refusal.
    sqlReplace.put("welroren.secsignid.rest.v1.CertProfile.getCertProfileList", "%certprofile-list%");
    sqlReplace.put("welroren.secsignid.rest.v1.CertProfile.getCertProfileDetails", "%certprofile-details%");
    sqlReplace.put("welroren.secsignid.rest.v1.CertProfile.createCertProfile", "%create-certprofile%");
    sqlReplace.put("welroren.secsignid.rest.v1.CertProfile.updateCertProfile", "%update-certprofile%");
    sqlReplace.put("welroren.secsignid.rest.v1.CertProfile.deleteCertProfile", "%delete-certprofile%");
  }

  private final void addSmartcardPermissions(PermissionMap sqlReplace) {
    // The profile list stays if either the organization-wide or the per-user list method is
    // granted.
    sqlReplace
        .putListPattern(
            CollectionUtils.newList("welroren.secsignid.rest.v1.SmartcardProfile.getAllSmartcardProfileList",
                "welroren.secsignid.rest.v1.SmartcardProfile.getSmartcardProfileListForUser"),
            "%smartcardprofile-list%");
    sqlReplace.put("welroren.secsignid.rest.v1.SmartcardProfile.getSmartcardProfileDetails",
        "%smartcardprofile-details%");
    sqlReplace.put("welroren.secsignid.rest.v1.SmartcardProfile.createSmartcardProfile",
        "%create-smartcardprofile%");
    sqlReplace.put("welroren.secsignid.rest.v1.SmartcardProfile.updateSmartcardProfile",
        "%update-smartcardprofile%");
    sqlReplace.put("welroren.secsignid.rest.v1.SmartcardProfile.deleteSmartcardProfile",
        "%delete-smartcardprofile%");
    sqlReplace.put("welroren.secsignid.rest.v1.SmartcardProfile.initSmartcard", "%init-smartcard%");
    // Smartcard operations are checked under v2 method names, while the profiles above use v1;
    // each name is checked exactly as written.
    sqlReplace.put("welroren.secsignid.rest.v2.Smartcard.importSmartcards", "%import-smartcards%");
    sqlReplace.put("welroren.secsignid.rest.v2.Smartcard.deleteSmartcard", "%delete-smartcard%");
    sqlReplace.put("welroren.secsignid.rest.v2.Smartcard.disableSmartcard", "%disable-smartcard%");
    sqlReplace.put("welroren.secsignid.rest.v2.Smartcard.retireSmartcard", "%retire-smartcard%");
    sqlReplace.put("welroren.secsignid.rest.v2.Smartcard.inviteRenewSmartcard", "%invite-renew-smartcard%");
    sqlReplace.put("welroren.secsignid.rest.v2.Smartcard.offlineUnblockSmartcard", "%offline-unblock-smartcard%");
    sqlReplace.put("welroren.secsignid.rest.v2.Smartcard.generateSmartcardReport", "%gen-smartcard-report%");
  }

  private final void addRegistrationAuthorityPermissions(PermissionMap sqlReplace) {
    // The registration-authority core operations map one-to-one to markers.
    sqlReplace.put("welroren.secsignid.rest.v1.RegistrationAuthority.getRegistrationAuthorityList",
        "%registration-authority-list%");
    sqlReplace.put("welroren.secsignid.rest.v1.RegistrationAuthority.getRegistrationAuthorityDetails",
        "%registration-authority-details%");
    sqlReplace.put("welroren.secsignid.rest.v1.RegistrationAuthority.createRegistrationAuthority",
        "%create-registration-authority%");
    sqlReplace.put("welroren.secsignid.rest.v1.RegistrationAuthority.updateRegistrationAuthority",
        "%update-registration-authority%");
    sqlReplace.put("welroren.secsignid.rest.v1.RegistrationAuthority.deleteRegistrationAuthority",
        "%delete-registration-authority%");
    // The mapping updates for certificate profiles, smartcard profiles, external LDAP and user
    // groups each have their own marker.
    sqlReplace.put("welroren.secsignid.rest.v1.RegistrationAuthority.updateRegistrationAuthorityCertProfiles",
        "%update-registration-authority-cert-profiles-mapping%");
    sqlReplace.put(
        "welroren.secsignid.rest.v1.RegistrationAuthority.updateRegistrationAuthoritySmartcardProfiles",
        "%update-registration-authority-smartcard-profiles-mapping%");
    sqlReplace.put("welroren.secsignid.rest.v1.RegistrationAuthority.updateRegistrationAuthorityExtLdap",
        "%update-registration-authority-ext-ldap-dir-mapping%");
    sqlReplace.put("welroren.secsignid.rest.v1.RegistrationAuthority.updateRegistrationAuthorityForUsergroups",
        "%update-registration-authority-for-usergroups-mapping%");
    // PIN-letter operations of registration authorities follow the same list, details, create,
    // delete and update scheme.
    sqlReplace
        .put("welroren.secsignid.rest.v1.RegistrationAuthorityPinLetter.getRegistrationAuthorityPinLetterList",
            "%pin-letter-registration-authority-list%");
    sqlReplace
        .put("welroren.secsignid.rest.v1.RegistrationAuthorityPinLetter.getRegistrationAuthorityPinLetterDetails",
            "%pin-letter-registration-authority-details%");
    sqlReplace
        .put("welroren.secsignid.rest.v1.RegistrationAuthorityPinLetter.createRegistrationAuthorityPinLetter",
            "%create-registration-authority-pin-letter%");
    sqlReplace
        .put("welroren.secsignid.rest.v1.RegistrationAuthorityPinLetter.deleteRegistrationAuthorityPinLetter",
            "%delete-registration-authority-pin-letter%");
    sqlReplace
        .put("welroren.secsignid.rest.v1.RegistrationAuthorityPinLetter.updateRegistrationAuthorityPinLetter",
            "%update-registration-authority-pin-letter%");
  }

  private final void addCertSignReqPermissions(PermissionMap sqlReplace) {
    // Certificate signing requests have list, details, update and delete rules, but no create
    // rule.
    sqlReplace.put("welroren.secsignid.rest.v1.CertSignReq.getCertSignReqList", "%certsignreq-list%");
    sqlReplace.put("welroren.secsignid.rest.v1.CertSignReq.getCertSignReqDetails", "%certsignreq-details%");
    sqlReplace.put("welroren.secsignid.rest.v1.CertSignReq.updateCertSignReq", "%update-certsignreq%");
    sqlReplace.put("welroren.secsignid.rest.v1.CertSignReq.deleteCertSignReq", "%delete-certsignreq%");
  }

  private final void addUserGroupPermissions(boolean ownData, PermissionMap sqlReplace) {
    boolean allowed, allowed2;

    // Both checks run once and are reused for the list and detail markers.
    allowed = session.verifyCredentials("welroren.secsignid.rest.v1.UserGroup.getGroupList", (ProviderSupplier) serviceLocator, connection);
    allowed2 = session.verifyCredentials("welroren.secsignid.rest.v1.UserGroup.getUserGroupDetails", (ProviderSupplier) serviceLocator,
            this.connection);
    // On one's own record, only the admin-info block depends on these rights, and it needs both.
    // On other pages, the group list needs only getGroupList.
    if (ownData) {
      if (!allowed2 || !allowed) {
        sqlReplace.addPermission("%usergroups-admin-info%");
      }
    } else if (!allowed) {
      sqlReplace.addPermission("%usergroups%");
      sqlReplace.addPermission("%user-usergroups-list%");
    }

    // The detail view is removed whenever getUserGroupDetails is refused, whether or not the
    // record is one's own.
    if (!allowed2) {
      sqlReplace.addPermission("%usergroup-details%");
    }

    // Data-process, IP-range and data-item assignments of a group are separate rules, so each tab
    // can be editable on its own.
    sqlReplace.put("welroren.secsignid.rest.v1.UserGroup.updateUserGroupDataProcesses", "%updatedataprocessesofgroup%");

    sqlReplace.put("welroren.secsignid.rest.v1.UserGroup.updateIpRanges", "%updateiprangesofgroup%");
    sqlReplace.put("welroren.secsignid.rest.v1.UserGroup.updateUserGroupDataItems", "%updatedataitemsofgroup%");
    sqlReplace.put("welroren.secsignid.rest.v1.UserGroup.createUserGroup", "%createusergroup%");
    sqlReplace.put("welroren.secsignid.rest.v1.UserGroup.updateUserGroup", "%updateusergroup%");
    sqlReplace.put("welroren.secsignid.rest.v1.UserGroup.deleteUserGroup", "%deleteusergroup%");
    // Either the user-role update or the tenant-role update keeps the member-list marker.
    sqlReplace.putListPattern(CollectionUtils.newList("welroren.secsignid.rest.v1.User.updateUserRole",
        "welroren.secsignid.rest.v1.SecSignId.updateTenantUserRole"), "%updateuserlistofgroups%");
    sqlReplace.put("welroren.secsignid.rest.v1.SecSignId.getUserDetailsUserGroups",
        "%secsignid-usergroups-list%");
    // Here, either the SecSignId role update or the tenant role update keeps the group editor
    // marker.
    sqlReplace.putListPattern(CollectionUtils.newList("welroren.secsignid.rest.v1.SecSignId.updateUserRole",
        "welroren.secsignid.rest.v1.SecSignId.updateTenantUserRole"), "%update-secsignid-groups%");
    // here comes the ext user stuff

    sqlReplace.put("welroren.secsignid.rest.v1.UserGroup.updateUserGroupAttributes",
        "%update-user-groups-attributes%");
    // External user groups have their own five rules, separate from the internal ones above.
    sqlReplace.put("welroren.secsignid.rest.v1.ExtUserGroup.getExtUserGroupList", "%extusergroup-list%");
    sqlReplace.put("welroren.secsignid.rest.v1.ExtUserGroup.getExtUserGroupDetails", "%extusergroup-details%");
    sqlReplace.put("welroren.secsignid.rest.v1.ExtUserGroup.deleteExtUserGroup", "%delete-extusergroup%");
    sqlReplace.put("welroren.secsignid.rest.v1.ExtUserGroup.createExtUserGroup", "%create-extusergroup%");
    sqlReplace.put("welroren.secsignid.rest.v1.ExtUserGroup.updateExtUserGroup", "%update-extusergroup%");

    // The group-to-external-group mapping, group templates and generic groups follow as plain put
    // rules.
    sqlReplace.put("welroren.secsignid.rest.v1.UserGroup.updateExtUserGroups", "%update-extusergroup-mapping%");
    sqlReplace.put("welroren.secsignid.rest.v1.GroupTemplate.getGroupTemplateList", "%grouptemplate-list%");
    sqlReplace.put("welroren.secsignid.rest.v1.GroupTemplate.getGroupTemplateDetails",
        "%grouptemplate-details%");
    sqlReplace.put("welroren.secsignid.rest.v1.GroupTemplate.deleteGroupTemplate", "%delete-grouptemplate%");
    sqlReplace.put("welroren.secsignid.rest.v1.GroupTemplate.createGroupTemplate", "%create-grouptemplate%");
    sqlReplace.put("welroren.secsignid.rest.v1.GroupTemplate.updateGroupTemplate", "%update-grouptemplate%");
    sqlReplace
        .put("welroren.secsignid.rest.v1.GenericUserGroup.getGenericUserGroupList", "%generic-usergroup-list%");
    sqlReplace.put("welroren.secsignid.rest.v1.GenericUserGroup.getGenericUserGroupDetails",
        "%generic-usergroup-details%");
  }

  private final void addPinAccountPermissions(PermissionMap sqlReplace) {
    // PIN account operations, including status and role updates, each map to a marker.
    sqlReplace.put("welroren.secsignid.rest.v1.PINAccount.getPINAccountList", "%pinaccount%");
    sqlReplace.put("welroren.secsignid.rest.v1.PINAccount.getPINAccountDetails", "%pinaccount-details%");
    sqlReplace.put("welroren.secsignid.rest.v1.PINAccount.createPINAccount", "%create-pin-account%");
    sqlReplace.put("welroren.secsignid.rest.v1.PINAccount.updatePINAccount", "%update-pin-account%");
    sqlReplace.put("welroren.secsignid.rest.v1.PINAccount.deletePINAccount", "%delete-pin-account%");
    sqlReplace.put("welroren.secsignid.rest.v1.PINAccount.updatePINAccountStatus", "%update-pinaccount-status%");
    sqlReplace.put("welroren.secsignid.rest.v1.PINAccount.updatePINAccountRole", "%update-pinaccount-groups%");
    // The plugin PIN account marker follows the licence only.
    if (!serviceLocator.getLicence().isPluginPinAccountEnabled()) {
      sqlReplace.addPermission("%hide-plugin-pin-account%");
    }
  }

  private final void addTimestampQuotaPermissions(PermissionMap sqlReplace) {
    // Quota deletion and creation are the only timestamp-quota rules on this page.
    sqlReplace.put("welroren.secsignid.rest.timestamp.v1.TimestmpQuota.deleteTimestampQuota",
        "%delete-timestampquota%");
    sqlReplace.put("welroren.secsignid.rest.timestamp.v1.TimestmpQuota.putTimestampQuota",
        "%create-timestampquota%");
  }

  private final void addServerSchedulePermissions(PermissionMap sqlReplace) {
    // Schedules are offered only on the first organization's dashboard. Elsewhere all four markers
    // are removed without any credential check; on that dashboard each marker depends on its
    // Schedule method.
    if (!firstOrgDashboard) {
      sqlReplace.addPermission("%serverschedule%");
      sqlReplace.addPermission("%serverschedule-details%");
      sqlReplace.addPermission("%update-serverschedule%");
      sqlReplace.addPermission("%start-stop-serverschedule%");
    } else {
      sqlReplace.put("welroren.secsignid.rest.v1.Schedule.getServerScheduleList", "%serverschedule%");
      sqlReplace.put("welroren.secsignid.rest.v1.Schedule.getServerScheduleDetails",
          "%serverschedule-details%");
      sqlReplace.put("welroren.secsignid.rest.v1.Schedule.updateServerSchedule", "%update-serverschedule%");
      sqlReplace.put("welroren.secsignid.rest.v1.Schedule.runServerSchedule", "%start-stop-serverschedule%");
    }
  }

  private final void addEmailPermissions(PermissionMap sqlReplace) {
    // E-mail templates are gated per operation.
    sqlReplace.put("welroren.secsignid.rest.v1.EMailPattern.getEMailTemplateList", "%emailpattern-list%");
    sqlReplace.put("welroren.secsignid.rest.v1.EMailPattern.getEMailTemplateDetails",
        "%emailpattern-details%");
    sqlReplace.put("welroren.secsignid.rest.v1.EMailPattern.updateEMailTemplate", "%update-emailpattern%");
    sqlReplace.put("welroren.secsignid.rest.v1.EMailPattern.createEMailTemplate", "%create-emailpattern%");
    sqlReplace.put("welroren.secsignid.rest.v1.EMailPattern.deleteEMailTemplate", "%delete-emailpattern%");

    // Each group operation pairs the general method with its Accessible variant, and either one
    // keeps the marker. For example, getAccessibleEMailGroupList alone is enough for
    // %emailgroup-list%.
    sqlReplace.putListPattern(CollectionUtils.newList("welroren.secsignid.rest.v1.EMailTemplateGroup.getEMailGroupList",
        "welroren.secsignid.rest.v1.EMailTemplateGroup.getAccessibleEMailGroupList"), "%emailgroup-list%");
    sqlReplace.putListPattern(CollectionUtils.newList("welroren.secsignid.rest.v1.EMailTemplateGroup.getEMailGroupDetails",
        "welroren.secsignid.rest.v1.EMailTemplateGroup.getAccessibleEMailGroupDetails"), "%emailgroup-details%");
    sqlReplace.putListPattern(CollectionUtils.newList("welroren.secsignid.rest.v1.EMailTemplateGroup.updateEMailGroup",
        "welroren.secsignid.rest.v1.EMailTemplateGroup.updateAccessibleEMailGroup"), "%update-emailgroup%");
    sqlReplace.putListPattern(CollectionUtils.newList("welroren.secsignid.rest.v1.EMailTemplateGroup.createEMailGroup",
        "welroren.secsignid.rest.v1.EMailTemplateGroup.createAccessibleEMailGroup"), "%create-emailgroup%");
    sqlReplace.putListPattern(CollectionUtils.newList("welroren.secsignid.rest.v1.EMailTemplateGroup.deleteEMailGroup",
        "welroren.secsignid.rest.v1.EMailTemplateGroup.deleteAccessibleEMailGroup"), "%delete-emailgroup%");

    // App update messages follow the usual five operations.
    sqlReplace.put("welroren.secsignid.rest.v1.AppUpdateMessage.getAppUpdateMessagesList",
        "%appupdatemsg-list%");
    sqlReplace.put("welroren.secsignid.rest.v1.AppUpdateMessage.getAppUpdateMessageDetails",
        "%appupdatemsg-details%");
    sqlReplace.put("welroren.secsignid.rest.v1.AppUpdateMessage.createAppUpdateMessage",
        "%create-appupdatemsg%");
    sqlReplace.put("welroren.secsignid.rest.v1.AppUpdateMessage.updateAppUpdateMessage",
        "%update-appupdatemsg%");
    sqlReplace.put("welroren.secsignid.rest.v1.AppUpdateMessage.deleteAppUpdateMessage",
        "%delete-appupdatemsg%");
  }

  private final void addPropertyPermissions(PermissionMap sqlReplace) {
    // Properties follow the same first-organization rule as schedules: elsewhere all four markers
    // are removed unchecked.
    if (!firstOrgDashboard) {
      sqlReplace.addPermission("%properties%");
      sqlReplace.addPermission("%properties-details%");
      sqlReplace.addPermission("%update-properties%");
      sqlReplace.addPermission("%import-properties%");
    } else {
      sqlReplace.put("welroren.secsignid.rest.v1.Property.getAllProperties", "%properties%");
      sqlReplace.put("welroren.secsignid.rest.v1.Property.getProperty", "%properties-details%");
      sqlReplace.put("welroren.secsignid.rest.v1.Property.updateProperty", "%update-properties%");
      sqlReplace.put("welroren.secsignid.rest.v1.Property.importProperties", "%import-properties%");
    }
  }

  private final void addCardReaderPermissions(PermissionMap sqlReplace) {
    // Card readers are read-only here; soft sign units get export, upload, creation, update,
    // delete and report rules.
    sqlReplace.put("welroren.secsignid.rest.v1.CardReader.getCardReaderList", "%cardreader-list%");
    sqlReplace.put("welroren.secsignid.rest.v1.CardReader.getCardReaderDetails", "%cardreader-details%");
    sqlReplace.put("welroren.secsignid.rest.v1.SoftSignUnit.exportSoftSignUnitPrivKey",
        "%softsignunit-export-privkey%");
    sqlReplace.put("welroren.secsignid.rest.v1.SoftSignUnit.exportSoftSignUnitPrivCert",
        "%softsignunit-export-cert%");
    sqlReplace.put("welroren.secsignid.rest.v1.SoftSignUnit.uploadSoftSignUnit", "%upload-softsignunit%");
    sqlReplace.put("welroren.secsignid.rest.v1.SoftSignUnit.createSoftSignUnitForCsvUserList",
        "%create-softsignunits-for-user-csv-list%");
    sqlReplace.put("welroren.secsignid.rest.v1.SoftSignUnit.createCertificateAndSoftSignUnit",
        "%create-cert-softsignunit%");
    // The suffixed name for the low-CSR-limit variant is checked like any other permission name.
    // Its short name works out as
    // SoftSignUnit.createCertificateAndSoftSignUnit-with-low-CSR-limits.
    sqlReplace.put(
        "welroren.secsignid.rest.v1.SoftSignUnit.createCertificateAndSoftSignUnit-with-low-CSR-limits",
        "%create-cert-softsignunit-low-limits%");
    sqlReplace.put("welroren.secsignid.rest.v1.SoftSignUnit.updateSoftSignUnit", "%update-softsignunit%");
    sqlReplace.put("welroren.secsignid.rest.v1.SoftSignUnit.deleteSoftSignUnit", "%delete-softsignunit%");
    sqlReplace.put("welroren.secsignid.rest.v1.SoftSignUnit.genSoftSignUnitReport",
        "%gen-softsignunit-report%");

    // The list needs at least one of the two list methods.
    if (!session.verifyCredentials("welroren.secsignid.rest.v1.SoftSignUnit.getSoftSignUnitList", (ProviderSupplier) serviceLocator,
            this.connection)
        && !session.verifyCredentials(
        "welroren.secsignid.rest.v1.SoftSignUnit.getCompleteSoftSignUnitList", (ProviderSupplier) serviceLocator, this.connection)) {
      sqlReplace.addPermission("%softsignunit-list%");
    }
    // Details are hidden only when the credential fails and the session type is not 22; type 22
    // sessions keep them either way.
    if (!session.verifyCredentials(
            "welroren.secsignid.rest.v1.SoftSignUnit.getSoftSignUnitDetails", (ProviderSupplier) serviceLocator, this.connection)
        && session.getType() != 22) {
      sqlReplace.addPermission("%softsignunit-details%");
    }

    // The private-key-and-PIN-letter export is left in place only for type 22 sessions; no
    // credential is consulted.
    if (session.getType() != 22) {
      sqlReplace.addPermission("%softsignunit-export-privkey-and-pinletter%");
    }
  }
  private final void addServerConfigPermissions(PermissionMap sqlReplace) {
    // %server-config% stays while any configuration method is granted.
    sqlReplace.putListPattern(Arrays.asList(RestPermissions.configurationMethods),
        "%server-config%");
    // Four-eyes, ID profile, user configuration, config exchange, contact directory and IP blocker
    // settings are plain put rules.
    sqlReplace.put("welroren.secsignid.rest.v1.FourEyesPrinciple.getFourEyesConfiguration",
        "%foureyes-config%");
    sqlReplace.put("welroren.secsignid.rest.v1.FourEyesPrinciple.updateFourEyesConfiguration",
        "%update-foureyes-config%");
    sqlReplace
        .put("welroren.secsignid.rest.v1.UserProfileConfiguration.getProfileConfiguration",
            "%idprofile-configuration%");
    sqlReplace.put(
        "welroren.secsignid.rest.v1.UserProfileConfiguration.updateProfileConfiguration",
        "%update-idprofile-configuration%");
    sqlReplace.put("welroren.secsignid.rest.v1.UserConfiguration.getUserConfiguration",
        "%user-config%");
    sqlReplace.put("welroren.secsignid.rest.v1.UserConfiguration.updateUserConfiguration",
        "%update-user-config%");
    sqlReplace.put("welroren.secsignid.rest.v1.ConfigExchange.exchangeConfigurations",
        "%configexchange%");
    sqlReplace.put("welroren.secsignid.rest.v1.ContactDirConfig.getConfig", "%contactdir-config%");
    sqlReplace.put("welroren.secsignid.rest.v1.ContactDirConfig.updateConfig",
        "%update-contactdir-config%");
    sqlReplace.put("welroren.secsignid.rest.v1.IpBlockerConfiguration.getSettings",
        "%ipblocker-config%");

    // Licence info, server info, tasks and log settings appear only on the first organization's
    // dashboard, and there each depends on its own method.
    if (!firstOrgDashboard) {
      sqlReplace.addPermission("%licenceinfo%");
      sqlReplace.addPermission("%server-info%");
      sqlReplace.addPermission("%tasklist%");
      sqlReplace.addPermission("%delete-task%");
      sqlReplace.addPermission("%loglevel-server-config%");
      sqlReplace.addPermission("%log-file-server-config%");
      sqlReplace.addPermission("%update-loglevel-server-config%");
      sqlReplace.addPermission("%update-configscript-server-config%");
    } else {
      sqlReplace.put("welroren.secsignid.rest.v1.Licence.getLicenceInfo", "%licenceinfo%");
      sqlReplace.put("welroren.secsignid.rest.v1.ServerConfiguration.getSecSignIdServerInfo",
          "%server-info%");
      sqlReplace.put("welroren.secsignid.rest.v1.Task.getTaskList", "%tasklist%");
      sqlReplace.put("welroren.secsignid.rest.v1.Task.deleteTask", "%delete-task%");
      sqlReplace
          .put("welroren.secsignid.rest.v1.ServerConfiguration.getLogLevelConfiguration",
              "%loglevel-server-config%");
      sqlReplace.put(
          "welroren.secsignid.rest.v1.ServerConfiguration.getSecSignIdServerLogFile",
          "%log-file-server-config%");
      sqlReplace
          .put("welroren.secsignid.rest.v1.ServerConfiguration.updateLogLevelConfiguration",
              "%update-loglevel-server-config%");
      sqlReplace.put(
          "welroren.secsignid.rest.v1.ServerConfiguration.updateConfigScriptConfiguration",
          "%update-configscript-server-config%");
    }

    // FIDO, plugin, device, push, SMS and block-list settings are plain put rules under v2 names.
    sqlReplace.put("welroren.secsignid.rest.v2.FIDOSettings.getFidoSettings", "%fidosettings-list%");
    sqlReplace.put("welroren.secsignid.rest.v2.FIDOSettings.updateFidoSettings", "%update-fido-settings%");
    sqlReplace.put("welroren.secsignid.rest.v2.FIDOMetaData.getFidoMetaData", "%fido-meta-data-list%");
    sqlReplace.put("welroren.secsignid.rest.v2.FIDOConformanceTest.startConformanceTest",
        "%fido-conformance-test-list%");
    sqlReplace.put("welroren.secsignid.rest.v2.PluginRegistration.getPluginRegs",
        "%pluginregistration-list%");
    sqlReplace.put("welroren.secsignid.rest.v2.Device.getList", "%secsignidmobiledevices-list%");
    sqlReplace.put("welroren.secsignid.rest.v2.PushNotificationSettings.getSettings",
        "%pushnotification-settings-list%");
    sqlReplace.put("welroren.secsignid.rest.v2.SmsProviderConfiguration.getSettings",
        "%smsprovider-settings-list%");
    sqlReplace.put("welroren.secsignid.rest.v2.DeletedSecSignIdBlockList.getBlockList",
        "%deleted-secsignids-block-list%");
    sqlReplace.put("welroren.secsignid.rest.v2.PushNotificationSettings.updateSettings",
        "%update-pushnotification-settings%");
    sqlReplace.put("welroren.secsignid.rest.v2.SmsProviderConfiguration.updateSettings",
        "%update-smsprovider-settings%");
    // This name has no method part. Its short name works out as v2.ConnectionTest, because
    // shortName keeps the last two dotted parts.
    sqlReplace.put("welroren.secsignid.rest.v2.ConnectionTest", "%connectiontest-list%");
    sqlReplace.put("welroren.secsignid.rest.v2.UserContingent.updateUserContingent",
        "%update-user-contingent%");

    sqlReplace.put("welroren.secsignid.rest.v2.EidConfiguration.getSettings",
        "%eid-settings-list%");

    sqlReplace.put("welroren.secsignid.rest.v2.DataDeletionHistory.getHistory",
        "%data-deletion-history%");

    // With contingents off, all four contingent pages are removed; otherwise each page is decided
    // separately below.
    if (!this.contingentsEnabled) {
      sqlReplace.addPermission("%myusercontingent-dashboard%");
      sqlReplace.addPermission("%manageusercontingent-dashboard%");
      sqlReplace.addPermission("%assignusercontingent-dashboard%");
      sqlReplace.addPermission("%buyusercontingent-dashboard%");
    } else {
      if (!this.contingentManageAllowed) {
        // delete manage contingents page
        sqlReplace.addPermission("%manageusercontingent-dashboard%");
      }
      // Assigning contingents needs the getUserContingent credential.
      boolean allowed = session.verifyCredentials("welroren.secsignid.rest.v2.UserContingent.getUserContingent",
          (ProviderSupplier) serviceLocator, this.connection);
      if (!allowed) {
        // delete assign contingents page
        sqlReplace.addPermission("%assignusercontingent-dashboard%");
      }
      // Buying needs both payment licence switches and the organization's purchase flag set in the
      // constructor; any one missing removes the page.
      if (!serviceLocator.getLicence().isPaymentEnabled()
          || !this.serviceLocator.getLicence().isPaymentUserContingentsEnabled() || !this.contingentBuyAllowed) {
        // delete buy contingents page
        sqlReplace.addPermission("%buyusercontingent-dashboard%");
      }
    }

    // The contingent settings follow the licence, independently of contingentsEnabled.
    if (!serviceLocator.getLicence().isUserContingentEnabled()) {
      sqlReplace.addPermission("%user-contingent-settings%");
    }

    // The payment settings need the payment licence and a passing session.authenticate over
    // RestPermissions.stripeMethods.
    if (!serviceLocator.getLicence().isPaymentEnabled()
        || !session.authenticate(RestPermissions.stripeMethods, serviceLocator, connection)) {
      sqlReplace.addPermission("%payments-settings-list%");
    }

    // The deletion settings need both delete rights: deleting SecSignIDs and deleting generic user
    // groups. Missing either removes them.
    if (!session.verifyCredentials("welroren.secsignid.rest.v1.SecSignId.deleteSecSignId", (ProviderSupplier) serviceLocator, this.connection)
        || !session.verifyCredentials("welroren.secsignid.rest.v1.GenericUserGroup.deleteGenericUserGroup", (ProviderSupplier) serviceLocator, this.connection)) {
      sqlReplace.addPermission("%deletion-settings%");
    }
  }

  private final void addStripePermissions(PermissionMap sqlReplace) {
    // Stripe configuration and transaction rules are plain puts.
    sqlReplace.put("welroren.secsignid.rest.v2.StripeConfiguration.getSettings",
        "%stripe-settings-list%");
    sqlReplace.put("welroren.secsignid.rest.v2.StripeConfiguration.changeSettings",
        "%update-stripe-config%");

    sqlReplace.put("welroren.secsignid.rest.v2.StripeTransaction.getTransactions",
        "%stripe-transactions-list%");
    sqlReplace.put("welroren.secsignid.rest.v2.StripeTransaction.deleteTransactions",
        "%delete-stripetransaction%");

    // Viewing the contingent payment configuration needs getSettings. The changeSettings right
    // controls both the update and the delete marker.
    if (!session.verifyCredentials("welroren.secsignid.rest.v2.UserContingentPaymentConfiguration.getSettings",
        (ProviderSupplier) serviceLocator, this.connection)) {
      sqlReplace.addPermission("%user-contingents-payment-config%");
    }
    if (!session.verifyCredentials("welroren.secsignid.rest.v2.UserContingentPaymentConfiguration.changeSettings",
        (ProviderSupplier) serviceLocator, this.connection)) {
      sqlReplace.addPermission("%update-usercontingentpaymentconfig%");
      sqlReplace.addPermission("%delete-usercontingentpaymentconfig%");
    }

    // The licence switches for contingent payments and invoices remove their sections regardless
    // of credentials.
    if (!this.serviceLocator.getLicence().isPaymentUserContingentsEnabled()) {
      sqlReplace.addPermission("%payments-user-contingents%");
    }
    
    if (!this.serviceLocator.getLicence().isPaymentInvoiceEnabled()) {
      sqlReplace.addPermission("%payments-invoice%");
    }
    
    // hasTenants was computed from the child organization list in the constructor.
    if (!this.hasTenants) {
      sqlReplace.addPermission("%org-has-tenants%");
    }
  }

  private final void addOrganizationPermissions(PermissionMap sqlReplace) {
    // Organization operations and tenant configuration are put rules.
    sqlReplace.put("welroren.secsignid.rest.v1.Organization.getOrganizationList", "%organizations%");
    sqlReplace.put("welroren.secsignid.rest.v1.Organization.getOrganizationDetails",
        "%organization-details%");
    sqlReplace.put("welroren.secsignid.rest.v1.Organization.updateOrganization", "%update-organization%");
    sqlReplace.put("welroren.secsignid.rest.v1.Organization.createOrganization", "%create-organization%");
    sqlReplace.put("welroren.secsignid.rest.v1.Organization.deleteOrganization", "%delete-organization%");
    sqlReplace.put("welroren.secsignid.rest.v1.TenantConfiguration.getTenantConfiguration",
        "%get-orginheritconfig%");
    sqlReplace.put("welroren.secsignid.rest.v1.TenantConfiguration.updateTenantConfiguration",
        "%update-orginheritconfig%");
       
    // %multiple-orgs% is removed if the licence lacks multiple organizations or this is not the
    // first organization; either cause is enough.
    if (!serviceLocator.getLicence().isMultipleOrgsEnabled()) {
      sqlReplace.addPermission("%multiple-orgs%");
    }

    if (!firstOrgDashboard) {
      sqlReplace.addPermission("%multiple-orgs%");
      sqlReplace.addPermission("%first-org%");
    }
  }

  private final void addConfirmationItemPermissions(PermissionMap sqlReplace) {
    try {
      Long orgId = this.getOrganizationId();
      // The list needs an active four-eyes configuration for the organization and the
      // getConfirmationItems credential.
      if (!BusinessLogicRegistry.getInstance(FourEyesConfService.class).hasActiveForOrg(orgId, this.connection)
          || !session.verifyCredentials(
              "welroren.secsignid.rest.v1.ConfirmationItem.getConfirmationItems", (ProviderSupplier) serviceLocator, this.connection)) {
        sqlReplace.addPermission("%confirmation-item-list%");
      }

    } catch (Exception e) {
      // Any exception in that check also removes the list.
      Logger.logException(e);
      sqlReplace.addPermission("%confirmation-item-list%");
    }
    // Deleting items is an ordinary put rule outside the try, so it is registered even when the
    // check above fails.
    sqlReplace.put("welroren.secsignid.rest.v1.ConfirmationItem.deleteConfirmationItem",
        "%delete-confirmation-item%");
  }

  /**
   * Adds the permissions required for the REST API replacements
   * <code>remote signatures</code> or / and <code>certificate services</code> to the following HTML
   * <code>CSS</code> classes:
   * 
   * <ul>
   * <li><code>%remotesignature%</code></li>
   * <li><code>%remotesigprovider-list%</code></li>
   * <li><code>%remotesigprovider-details%</code></li>
   * <li><code>%create-remotesigprovider%</code></li>
   * <li><code>%update-remotesigprovider%</code></li>
   * <li><code>%delete-remotesigprovider%</code></li>
   * <li><code>%remote-signature-history%</code></li>
   * <li><code>%certservicemgr-list%</code></li>
   * <li><code>%certservicemgr-details%</code></li>
   * <li><code>%create-certservicemgr%</code></li>
   * <li><code>%update-certservicemgr%</code></li>
   * <li><code>%delete-certservicemgr%</code></li>
   * </ul>
   * 
   * @param sqlReplace
   *          the map where the keys represent the available pattern and the values represent the CSS
   *          class names.
   */
  private final void addRemoteSigPermissions(PermissionMap sqlReplace) {
    final LicenceConfig licence = this.serviceLocator.getLicence();
    // Unlicensed remote signatures remove all seven markers unchecked; when licensed, each depends
    // on its method. Certificate services follow the same pattern independently below.
    if (!licence.isRemoteSignatureEnabled()) {
      // remote signatures are not allowed
      sqlReplace.addPermission("%remotesignature%");
      sqlReplace.addPermission("%remotesigprovider-list%");
      sqlReplace.addPermission("%remotesigprovider-details%");
      sqlReplace.addPermission("%create-remotesigprovider%");
      sqlReplace.addPermission("%update-remotesigprovider%");
      sqlReplace.addPermission("%delete-remotesigprovider%");
      sqlReplace.addPermission("%remote-signature-history%");
    } else {
      sqlReplace.put(
          "welroren.secsignid.rest.v1.RemoteSignatureProvider.getRemoteSignatureProviderList",
          "%remotesigprovider-list%");
      sqlReplace
          .put("welroren.secsignid.rest.v1.RemoteSignatureProvider.getRemoteSignatureProviderDetails",
              "%remotesigprovider-details%");
      sqlReplace
          .put("welroren.secsignid.rest.v1.RemoteSignatureProvider.createRemoteSignatureProvider",
              "%create-remotesigprovider%");
      sqlReplace
          .put("welroren.secsignid.rest.v1.RemoteSignatureProvider.updateRemoteSignatureProvider",
              "%update-remotesigprovider%");
      sqlReplace
          .put("welroren.secsignid.rest.v1.RemoteSignatureProvider.deleteRemoteSignatureProvider",
              "%delete-remotesigprovider%");
      sqlReplace.put("welroren.secsignid.rest.v1.RemoteSignatureHistory.getRemoteSignatureHistory",
          "%remote-signature-history%");
    }
    // The certificate-service decision is separate from the remote-signature decision, so either
    // block can remain without the other.
    if (!licence.isCertificateServiceEnabled()) {
      // certificate services are not allowed
      sqlReplace.addPermission("%certservicemgr-list%");
      sqlReplace.addPermission("%certservicemgr-details%");
      sqlReplace.addPermission("%create-certservicemgr%");
      sqlReplace.addPermission("%update-certservicemgr%");
      sqlReplace.addPermission("%delete-certservicemgr%");
    } else {
      // certificate services are allowed
      sqlReplace.put(
          "welroren.secsignid.rest.v1.CertificateServiceManager.getCertificateServiceManagerList",
          "%certservicemgr-list%");
      sqlReplace.put(
          "welroren.secsignid.rest.v1.CertificateServiceManager.getCertificateServiceManagerDetails",
          "%certservicemgr-details%");
      sqlReplace
          .put("welroren.secsignid.rest.v1.CertificateServiceManager.createCertificateServiceManager",
              "%create-certservicemgr%");
      sqlReplace
          .put("welroren.secsignid.rest.v1.CertificateServiceManager.updateCertificateServiceManager",
              "%update-certservicemgr%");
      sqlReplace
          .put("welroren.secsignid.rest.v1.CertificateServiceManager.deleteCertificateServiceManager",
              "%delete-certservicemgr%");
    }
  }

  /**
   * Adds the permissions required for the REST API replacements <code>server sessions</code> to the
   * following HTML <code>CSS</code> classes:
   * 
   * <ul>
   * <li><code>%serversessions-list%</code></li>
   * <li><code>%serversession-details%</code></li>
   * <li><code>%serverauthsessions-list%</code></li>
   * <li><code>%serverauthsession-details%</code></li>
   * </ul>
   * 
   * @param sqlReplace
   *          the map where the keys represent the available pattern and the values represent the CSS
   *          class names.
   */
  private final void addServerSessionPermissions(PermissionMap sqlReplace) {
    // Session and authentication-session lists and details are four independent rules.
    sqlReplace.put("welroren.secsignid.rest.v1.ServerSession.getServerSessionList",
        "%serversessions-list%");
    sqlReplace.put("welroren.secsignid.rest.v1.ServerSession.getServerSessionDetails",
        "%serversession-details%");
    sqlReplace.put("welroren.secsignid.rest.v1.ServerSession.getServerAuthSessionList",
        "%serverauthsessions-list%");
    sqlReplace.put("welroren.secsignid.rest.v1.ServerSession.getServerAuthSessionDetails",
        "%serverauthsession-details%");
  }

  /**
   * Adds the permissions required for the REST API replacements <code>mobile device related
   * functions</code> to the following HTML <code>CSS</code> classes:
   * 
   * <ul>
   * <li><code>%block-mobile-devices%</code></li>
   * <li><code>%unblock-mobile-devices%</code></li>
   * <li><code>%update-mobile-devices%</code></li>
   * <li><code>%delete-mobile-devices%</code></li>
   * </ul>
   * 
   * @param sqlReplace
   *          the map where the keys represent the available pattern and the values represent the CSS
   *          class names.
   */
  private final void addMobileDevicePermissions(PermissionMap sqlReplace) {
    boolean allowed, allowed2, allowed3;
    // 1) is allowed to update the mobile device status
    allowed = session.verifyCredentials(
        "welroren.secsignid.rest.v1.SecSignId.updateMobileDevices", (ProviderSupplier) serviceLocator,
        this.connection);
    // 2) is allowed to block a mobile device
    allowed2 = session.verifyCredentials(
        "welroren.secsignid.rest.v1.SecSignId.blockMobileDevices", (ProviderSupplier) serviceLocator,
        this.connection);
    // 3) is allowed to unblock a mobile device
    allowed3 = session.verifyCredentials(
        "welroren.secsignid.rest.v1.SecSignId.unblockMobileDevices",
        (ProviderSupplier) serviceLocator, this.connection);

    // The general update right covers blocking and unblocking. For example, with update granted,
    // both markers stay even if block and unblock are refused.
    if (!allowed && !allowed2) {
      sqlReplace.addPermission("%block-mobile-devices%");
    }
    if (!allowed && !allowed3) {
      sqlReplace.addPermission("%unblock-mobile-devices%");
    }

    // The update marker is removed only when all three rights are missing.
    if (!allowed && !allowed3 && !allowed2) {
      sqlReplace.addPermission("%update-mobile-devices%");
    }

    // allowed is reused for the separate delete check.
    allowed = session.verifyCredentials(
        "welroren.secsignid.rest.v1.SecSignId.deleteMobileDevices",
        (ProviderSupplier) serviceLocator, this.connection);
    if (!allowed) {
      sqlReplace.addPermission("%delete-mobile-devices%");
    }

  }
  
  private final void addPortfolioRevokePermissions(PermissionMap sqlReplace) {
    // The revoke rule here combines with the QR code licence gate in
    // addSignatureConfigPermissions; either one removes %revoke-workflow-document%.
    boolean allowed = false;
    // 1) is allowed to revoke a portfolio
    allowed = session
        .verifyCredentials(
            "welroren.secsignid.rest.signatureportal.v1.SPPortfolio.revokePortfolio",
            (ProviderSupplier) serviceLocator, this.connection);
    if (!allowed) {
      sqlReplace.addPermission("%revoke-workflow-document%");
    }
  }

  private final void addCreateSecSignIdPermissions(PermissionMap sqlReplace) {
    // SecSignID creation, including the admin and other-organization variants, plus migration and
    // plain user creation, are put rules.
    sqlReplace.put("welroren.secsignid.rest.v1.SecSignId.createSecSignId", "%create-secsignid%");
    sqlReplace.put("welroren.secsignid.rest.v1.SecSignId.createSecSignIdAsAdmin",
        "%create-admin-secsignid%");
    sqlReplace.put("welroren.secsignid.rest.v1.SecSignId.createSecSignIdAsAdminInDifferentOrg",
        "%create-admin-secsignid-in-org%");
    sqlReplace.put("welroren.secsignid.rest.v1.SecSignId.migrateSecSignId", "%migrate-secsignid%");
    sqlReplace.put("welroren.secsignid.rest.v1.User.createUser", "%create-user%");
  }

  private final void addSecSignIdStatusPermissions(PermissionMap sqlReplace) {
    boolean allowed, allowed2, allowed3;
    // 1) are allowed to update the status of a user
    allowed = session.verifyCredentials(
        "welroren.secsignid.rest.v1.SecSignId.updateUserStatus", (ProviderSupplier) serviceLocator,
        this.connection);
    // 2) are allowed to block a user
    allowed2 = allowed || session.verifyCredentials(
        "welroren.secsignid.rest.v1.SecSignId.blockSecSignID",
        (ProviderSupplier) serviceLocator, this.connection);
    // 3) are allowed to unblock a user
    allowed3 = allowed || session.verifyCredentials(
        "welroren.secsignid.rest.v1.SecSignId.unblockSecSignID",
        (ProviderSupplier) serviceLocator, this.connection);

    // allowed2 and allowed3 already include allowed, so these tests reduce to !allowed2 and
    // !allowed3. The status-update right therefore keeps both the block and the unblock marker.
    if (!allowed && !allowed2) {
      sqlReplace.addPermission("%block-secsignid%");
    }
    if (!allowed && !allowed3) {
      sqlReplace.addPermission("%unblock-secsignid%");
    }
    if (!allowed) {
      sqlReplace.addPermission("%update-secsignid-status%");
    }

    // Both marker spellings for the irrevocable lock are removed together when the lock right is
    // missing.
    allowed = session.verifyCredentials(
        "welroren.secsignid.rest.v1.SecSignId.lockIrrevocably",
        (ProviderSupplier) serviceLocator, this.connection);
    if (!allowed) {
      sqlReplace.addPermission("%lock-secsignid-irrevocably%");
      sqlReplace.addPermission("%lock-secsignid-irrecoverably%");
    }

    // true here means the delete marker is removed below, even if the delete credential passes.
    boolean allowedDeleteOption = false;
    // find out what the user is allowed to delete,
    // some UI options may be disabled if the user can only
    // block or lock irrevocably.
    try {
      // The organization's deletion type decides. Value 5 removes delete; 4 removes it when
      // lockIrrevocably is refused; 3 removes it when blockSecSignID is refused. Other values
      // leave the decision to the credential. Any exception leaves the value false.
      int mode = SecPkiSessionRegistry.getInstance()
          .getUserConfigDao()
          .findByOrg(this.session
              .getOrgId())
          .getSecSignIdDelTypeId().intValue();
      if (mode == 5) {
        allowedDeleteOption = true;
      } else if (mode == 4) {
        allowedDeleteOption = !session
            .verifyCredentials(
                "welroren.secsignid.rest.v1.SecSignId.lockIrrevocably",
                (ProviderSupplier) serviceLocator, this.connection);
      } else if (mode == 3) {
        allowedDeleteOption = !session
            .verifyCredentials(
                "welroren.secsignid.rest.v1.SecSignId.blockSecSignID",
                (ProviderSupplier) serviceLocator, this.connection);
      }
    } catch (Exception e) {
      Logger.logExceptionWithText(e, "Can't get SecSign ID Del Type from UserConfig");
    }

    // Delete is removed when the credential fails or the deletion type above demands it. Example:
    // type 3 with blocking granted leaves only deleteSecSignId to decide.
    if (!session.verifyCredentials(
        "welroren.secsignid.rest.v1.SecSignId.deleteSecSignId",
        (ProviderSupplier) serviceLocator, this.connection)
        || allowedDeleteOption) {
      sqlReplace.addPermission("%delete-secsignid%");
    }

    // Status details, user status updates and user deletion each have a direct check.
    allowed = session.verifyCredentials(
        "welroren.secsignid.rest.v1.SecSignId.getUserDetailsStatus",
        (ProviderSupplier) serviceLocator, this.connection);
    if (!allowed) {
      sqlReplace.addPermission("%secsignid-details-status%");
    }

    allowed = session.verifyCredentials(
        "welroren.secsignid.rest.v1.User.updateUserStatus",
        (ProviderSupplier) serviceLocator, this.connection);
    if (!allowed) {
      sqlReplace.addPermission("%update-user-status%");
    }

    allowed = session.verifyCredentials(
        "welroren.secsignid.rest.v1.User.deleteUser",
        (ProviderSupplier) serviceLocator, this.connection);
    if (!allowed) {
      sqlReplace.addPermission("%delete-user%");
    }

    // Type 13 sessions skip this check, so neither smartcard details marker is added here for
    // them.
    if (session.getType() != 13) {
      allowed = session.verifyCredentials(
          "welroren.secsignid.rest.v2.Smartcard.getSmartcardDetails",
          (ProviderSupplier) this.serviceLocator, this.connection);
      if (!allowed) {
        sqlReplace.addPermission("%smartcard-details%");
        sqlReplace.addPermission("%secsignid-smartcard-details%");
      }
    }

    // The smartcard list is checked for every session type.
    allowed = session.verifyCredentials(
        "welroren.secsignid.rest.v2.Smartcard.getSmartcardList",
        (ProviderSupplier) serviceLocator, this.connection);
    if (!allowed) {
      sqlReplace.addPermission("%smartcard-list%");
    }
  }
  private final void addSecSignIdDetailPermissions(boolean ownData, PermissionMap sqlReplace) {
    boolean allowed, allowed2, allowed3, accessable;

    // allowed is the general detail right. accessable extends it to one's own record and gates the
    // per-tab checks below.
    allowed = session.verifyCredentials("welroren.secsignid.rest.v1.SecSignId.getUserDetails",
        (ProviderSupplier) serviceLocator, this.connection);
    accessable = allowed || ownData;
    // allowed2 first holds the combined external-data right, which unlocks every single external
    // field.
    allowed2 = session.verifyCredentials(
        "welroren.secsignid.rest.v1.SecSignId.getUserDetailsExtPersonalData",
        (ProviderSupplier) serviceLocator, connection);

    // Either the full list or the registration-authority list keeps %secsignidlist%.
    allowed3 = session.verifyCredentials("welroren.secsignid.rest.v1.SecSignId.getUserList",
        (ProviderSupplier) serviceLocator, this.connection)
        || session.verifyCredentials(
            "welroren.secsignid.rest.v1.SecSignId.getUserListForRegistAuthAdmin",
            (ProviderSupplier) serviceLocator, this.connection);
    if (!allowed3) {
      sqlReplace.addPermission("%secsignidlist%");
    }

    // The same applies to the user list with its registration-authority variant.
    allowed3 = session.verifyCredentials("welroren.secsignid.rest.v1.User.getUserList",
        (ProviderSupplier) serviceLocator, this.connection)
        || session.verifyCredentials(
            "welroren.secsignid.rest.v1.User.getUserListOfRegistAuth",
            (ProviderSupplier) serviceLocator, this.connection);
    if (!allowed3) {
      sqlReplace.addPermission("%userlist%");
    }

    // The details also stay when the session passes session.authenticate over
    // RestPermissions.userDetailsMethods.
    allowed3 = session.verifyCredentials("welroren.secsignid.rest.v1.SecSignId.getUserDetails",
        (ProviderSupplier) serviceLocator, this.connection)
        || session.authenticate(RestPermissions.userDetailsMethods,
            this.serviceLocator, this.connection);
    if (!allowed3) {
      sqlReplace.addPermission("%secsignid-details%");
    }

    allowed3 = session.verifyCredentials("welroren.secsignid.rest.v1.User.getUserDetails",
        (ProviderSupplier) serviceLocator, this.connection);
    if (!allowed3) {
      sqlReplace.addPermission("%user-details%");
    }

    if (!allowed2) {
      sqlReplace.addPermission("%secsignid-details-ext-data%");
    }
    // Each external field stays if the combined right or its own method is granted. For example,
    // getUserDetailsExtGUID alone keeps %secsignid-details-ext-guid%.
    if (!(allowed2
        || session.verifyCredentials(
            "welroren.secsignid.rest.v1.SecSignId.getUserDetailsExtGUID",
            (ProviderSupplier) serviceLocator, this.connection))) {
      sqlReplace.addPermission("%secsignid-details-ext-guid%");
    }
    if (!(allowed2
        || session.verifyCredentials(
            "welroren.secsignid.rest.v1.SecSignId.getUserDetailsExtUsername",
            (ProviderSupplier) serviceLocator, this.connection))) {
      sqlReplace.addPermission("%secsignid-details-ext-username%");
    }
    if (!(allowed2
        || session.verifyCredentials(
            "welroren.secsignid.rest.v1.SecSignId.getUserDetailsExtDocuSignDSAUsername",
            (ProviderSupplier) serviceLocator, this.connection))) {
      sqlReplace.addPermission("%secsignid-details-ext-docusigndsausername%");
    }
    if (!(allowed2
        || session.verifyCredentials(
            "welroren.secsignid.rest.v1.SecSignId.getUserDetailsExtPersonID",
            (ProviderSupplier) serviceLocator, this.connection))) {
      sqlReplace.addPermission("%secsignid-details-ext-personid%");
    }
    if (!(allowed2
        || session.verifyCredentials(
            "welroren.secsignid.rest.v1.SecSignId.getUserDetailsExtCustomerID",
            (ProviderSupplier) serviceLocator, this.connection))) {
      sqlReplace.addPermission("%secsignid-details-ext-customerid%");
    }
    if (!(allowed2
        || session.verifyCredentials(
            "welroren.secsignid.rest.v1.SecSignId.getUserDetailsExtShibbolethEPPN",
            (ProviderSupplier) serviceLocator, this.connection))) {
      sqlReplace.addPermission("%secsignid-details-ext-eppn%");
    }
    if (!(allowed2
        || session.verifyCredentials(
            "welroren.secsignid.rest.v1.SecSignId.getUserDetailsExtEmployeeNumber",
            (ProviderSupplier) serviceLocator, this.connection))) {
      sqlReplace.addPermission("%secsignid-details-ext-employeeno%");
    }

    // Restoration needs the general details right or its own right. Failing both also drops the QR
    // code restoration.
    if (!allowed
        && !session.verifyCredentials(
            "welroren.secsignid.rest.v1.SecSignId.getUserDetailsRestoration",
            (ProviderSupplier) serviceLocator, this.connection)) {
      sqlReplace.addPermission("%restoration-details%");
      sqlReplace.addPermission("%qrcode-restoration%");
    }


    // The QR code block can also be removed on its own when its specific right is missing and the
    // general details right is refused.
    if (!allowed
        && !session.verifyCredentials(
            "welroren.secsignid.rest.v1.SecSignId.getUserDetailsRestorationQrCode",
            (ProviderSupplier) serviceLocator, this.connection)) {
      sqlReplace.addPermission("%qrcode-restoration%");
    }
    // allowed2 is reused here for the enableRestoration right, which controls both restoration
    // update markers.
    allowed2 = session.verifyCredentials(
        "welroren.secsignid.rest.v1.SecSignId.enableRestoration",
        (ProviderSupplier) serviceLocator, this.connection);
    if (!allowed2) {
      sqlReplace.addPermission("%update-enable-restoration%");
      sqlReplace.addPermission("%update-set-restoration-code%");
    }

    // Each tab check of this form keeps its tab for one's own record or with the general details
    // right; otherwise the tab's own method decides.
    if (!accessable && !session.verifyCredentials(
        "welroren.secsignid.rest.v1.SecSignId.getUserDetailsTotp",
        (ProviderSupplier) serviceLocator, this.connection)) {
      sqlReplace.addPermission("%totp-details%");
    }

    // The page is accessible, the content is filled dynamically via a REST call
    sqlReplace.put("welroren.secsignid.rest.v1.SecSignId.getUserDetailsPassword",
        "%password-details%");
    
    // The deletion grace period and the data export and password reset updates are plain put
    // rules.
    sqlReplace.put("welroren.secsignid.rest.v2.SecSignId.getDeletionGracePeriod",
            "%dltgraceperiod-details%");
    sqlReplace.put("welroren.secsignid.rest.v2.SecSignId.updateDeletionGracePeriod",
            "%dltgraceperiod-change%");
    
    sqlReplace.put("welroren.secsignid.rest.v1.SecSignId.getUserDetailsBBSExport",
            "%bbs-data-details%");
    sqlReplace.put("welroren.secsignid.rest.v1.SecSignId.updateBBSAndExportData",
            "%bbs-data-update-1%");
    sqlReplace.put("welroren.secsignid.rest.v1.SecSignId.updateBBSAndResetPwd",
            "%bbs-data-update-2%");
    
    if (!accessable && !session.verifyCredentials(
          "welroren.secsignid.rest.v1.SecSignId.getHistory",
          (ProviderSupplier) serviceLocator, this.connection)) {
      sqlReplace.addPermission("%secsignid-history%");
    }
    if (!accessable && !session.verifyCredentials(
          "welroren.secsignid.rest.v1.SecSignId.getUserDetailsStatistics",
          (ProviderSupplier) serviceLocator, this.connection)) {
      sqlReplace.addPermission("%secsignid-statistic%");
    }
    if (!accessable && !session.verifyCredentials(
          "welroren.secsignid.rest.v1.SecSignId.getUserDetailsPasswordStatistics",
          (ProviderSupplier) serviceLocator, this.connection)) {
      sqlReplace.addPermission("%secsignid-password-statistic%");
    }
    if (!accessable && !session.verifyCredentials(
          "welroren.secsignid.rest.v1.SecSignId.getUserDetailsCertificates",
          (ProviderSupplier) serviceLocator, this.connection)) {
      sqlReplace.addPermission("%secsignid-certificate%");
    }
    if (!accessable && !session.verifyCredentials(
          "welroren.secsignid.rest.v1.SecSignId.getUsersSignatureImages",
          (ProviderSupplier) serviceLocator, this.connection)) {
      sqlReplace.addPermission("%secsignid-signatureimages%");
    }
    if (!accessable && !session.verifyCredentials(
          "welroren.secsignid.rest.v1.SecSignId.getUserDetailsFidoDevices",
          (ProviderSupplier) serviceLocator, this.connection)) {
      sqlReplace.addPermission("%secsignid-fido-details%");
    }
    if (!accessable && !session.verifyCredentials(
          "welroren.secsignid.rest.v1.SecSignId.getUserDetailsSmartcards",
          (ProviderSupplier) serviceLocator, this.connection)) {
      sqlReplace.addPermission("%secsignid-smartcard-details%");
    }
    if (!accessable && !session.verifyCredentials(
          "welroren.secsignid.rest.v1.SecSignId.getUserDetailsTimestampQuotas",
          (ProviderSupplier) serviceLocator, this.connection)) {
      sqlReplace.addPermission("%secsignid-timestampquota-details%");
    }
    if (!accessable && !session.verifyCredentials(
          "welroren.secsignid.rest.v1.SecSignId.getUserDetailsRemoteSignatureAccounts",
          (ProviderSupplier) serviceLocator, this.connection)) {
      sqlReplace.addPermission("%secsignid-remsig-provider-accounts%");
    }
    // One's own person and ID-profile data stay editable; other records need the update method.
    if (!ownData && !session.verifyCredentials(
          "welroren.secsignid.rest.v1.SecSignId.updateUserPersonData",
          (ProviderSupplier) serviceLocator, this.connection)) {
      sqlReplace.addPermission("%update-secsignid-person%");
    }
    if (!ownData && !session.verifyCredentials(
          "welroren.secsignid.rest.v1.SecSignId.updateUserIdProfileData",
          (ProviderSupplier) serviceLocator, this.connection)) {
      sqlReplace.addPermission("%update-secsignid-idprofile%");
    }

    // User person-data updates are separate from the SecSignID update rules above.
    sqlReplace.put("welroren.secsignid.rest.v1.User.updateUserPersonData",
        "%update-user-person%");
    // A refused updateExtPersonData removes all seven user external-data update markers at once.
    sqlReplace.putGroupPattern("welroren.secsignid.rest.v1.User.updateExtPersonData",
        "%update-user-extpersonid%", "%update-user-extcustomerid%", "%update-user-exteppn%",
        "%update-user-extguid%", "%update-user-extusername%",
        "%update-user-extemployeenumber%", "%update-user-ext-data%");

    // This is the same method and marker as in addExtDataPermissions; put accepts the repeat
    // because the marker matches.
    sqlReplace.put("welroren.secsignid.rest.v1.SecSignId.updateExtData",
        "%update-secsignid-ext-data%");

    if (!serviceLocator.getLicence().isSignaturePortalEnabled()) {
      // For non signature portal customers the signature images are hidden
      sqlReplace.addPermission("%secsignid-signatureimages%");
      sqlReplace.addPermission("%draw-secsignid-sigannot-image%");
      sqlReplace.addPermission("%update-secsignid-sigannot-image%");
      sqlReplace.addPermission("%update-secsignid-sigannot-fixed-image%");
      sqlReplace.addPermission("%delete-secsignid-sigannot-image%");
    } else {
      // Signature Portal Dashboard:

      if (!ownData) {
        // Drawing a signature image is offered only on one's own record.
        sqlReplace.addPermission("%draw-secsignid-sigannot-image%");
      }

      // The image list, update and delete stay on one's own record; for other records, each needs
      // its SPSignatureImage method.
      if (!ownData && !session.verifyCredentials(
          "welroren.secsignid.rest.signatureportal.v1.SPSignatureImage.getUserSignatureAnnotImageList",
          (ProviderSupplier) serviceLocator, this.connection)) {
        sqlReplace.addPermission("%secsignid-signatureimages%");
      }
      // General sigannot dashboard permissions:
      if (!ownData && !session.verifyCredentials(
          "welroren.secsignid.rest.signatureportal.v1.SPSignatureImage.updateUserSignatureAnnotImage",
          (ProviderSupplier) serviceLocator, this.connection)) {
        sqlReplace.addPermission("%update-secsignid-sigannot-image%");
      }
      if (!ownData && !session.verifyCredentials(
          "welroren.secsignid.rest.signatureportal.v1.SPSignatureImage.deleteUserSignatureAnnotImage",
          (ProviderSupplier) serviceLocator, this.connection)) {
        sqlReplace.addPermission("%delete-secsignid-sigannot-image%");
      }
      // create/update fixed user signatureannot CSS
      sqlReplace.put(
          "welroren.secsignid.rest.signatureportal.v1.SPSignatureImage.updateFixedUserSignatureAnnotImage",
          "%update-secsignid-sigannot-fixed-image%");
      // delete fixed user signatureannot CSS
      sqlReplace.put(
          "welroren.secsignid.rest.signatureportal.v1.SPSignatureImage.deleteFixedUserSignatureAnnotImage",
          "%delete-secsignid-sigannot-fixed-image%");
    }

    // Confirming mail and phone numbers and managing the soft key are plain put rules.
    sqlReplace.put("welroren.secsignid.rest.v1.SecSignId.confirmMailAddress",
        "%update-secsignid-confirmmail%");
    sqlReplace.put("welroren.secsignid.rest.v1.SecSignId.confirmMobilePhoneNumber",
        "%update-secsignid-confirmmobilenr%");
    sqlReplace.put("welroren.secsignid.rest.v1.SecSignId.confirmLandLinePhoneNumber",
        "%update-secsignid-confirmlandlinenr%");
    sqlReplace.put("welroren.secsignid.rest.v1.SecSignId.updateSoftKeyForSecSignID",
        "%update-secsignid-softkey%");
    sqlReplace.put("welroren.secsignid.rest.v1.SecSignId.deleteSoftKeyForSecSignID",
        "%delete-secsignid-softkey%");

    // Without the remote signature licence, all account markers are removed. Otherwise each
    // operation is checked, and the secsignid-prefixed variant is removed only when the record is
    // not one's own.
    if (!this.serviceLocator.getLicence().isRemoteSignatureEnabled()) {
      sqlReplace.addPermission("%update-remote-signature-account%");
      sqlReplace.addPermission("%update-secsignid-remsig-provider-accounts%");
      sqlReplace.addPermission("%create-remote-signature-account%");
      sqlReplace.addPermission("%create-secsignid-remsig-provider-accounts%");
      sqlReplace.addPermission("%delete-remote-signature-account%");
      sqlReplace.addPermission("%delete-secsignid-remsig-provider-accounts%");
      sqlReplace.addPermission("%remote-signature-accounts%");
      sqlReplace.addPermission("%remote-signature-account-details%");
    } else {
      allowed = session.verifyCredentials(
          "welroren.secsignid.rest.v1.RemoteSignatureAccount.updateUserRemoteSignatureAccounts",
          (ProviderSupplier) serviceLocator, connection);
      if (!allowed) {
        sqlReplace.addPermission("%update-remote-signature-account%");
        if (!ownData) {
          sqlReplace.addPermission("%update-secsignid-remsig-provider-accounts%");
        }
      }

      allowed = session.verifyCredentials(
          "welroren.secsignid.rest.v1.RemoteSignatureAccount.createUserRemoteSignatureAccounts",
          (ProviderSupplier) serviceLocator, connection);
      if (!allowed) {
        sqlReplace.addPermission("%create-remote-signature-account%");
        if (!ownData) {
            sqlReplace.addPermission("%create-secsignid-remsig-provider-accounts%");
        }
      }

      allowed = session.verifyCredentials(
          "welroren.secsignid.rest.v1.RemoteSignatureAccount.deleteRemoteSignatureAccounts",
          (ProviderSupplier) serviceLocator, connection);
      if (!allowed) {
        sqlReplace.addPermission("%delete-remote-signature-account%");
        if (!ownData) {
            sqlReplace.addPermission("%delete-secsignid-remsig-provider-accounts%");
        }
      }

      // The account list and details are put rules, registered only in the licensed branch.
      sqlReplace.put(
          "welroren.secsignid.rest.v1.RemoteSignatureAccount.getRemoteSignatureAccountsList",
          "%remote-signature-accounts%");
      sqlReplace.put(
          "welroren.secsignid.rest.v1.RemoteSignatureAccount.getRemoteSignatureAccountDetails",
          "%remote-signature-account-details%");
    }
  }

  private final void addStatisticPermissions(PermissionMap sqlReplace) {
    // Overall, per-user and transaction statistics each have their own rule.
    sqlReplace.put("welroren.secsignid.rest.v1.Statistic.getStatistic", "%statistic%");
    sqlReplace.put("welroren.secsignid.rest.v1.Statistic.getSecSignIdStatistic",
        "%userstatistic-details%");
    sqlReplace.put("welroren.secsignid.rest.v1.Statistic.getTransactionStatistic",
        "%transaction-details%");
  }

  private final void addExtDataPermissions(PermissionMap sqlReplace) {
    // Updating external identity fields on a SecSignID is gated per field.
    sqlReplace.put("welroren.secsignid.rest.v1.SecSignId.updateExtLoginName",
        "%update-secsignid-extusername%");
    sqlReplace.put("welroren.secsignid.rest.v1.SecSignId.updateExtGUID",
        "%update-secsignid-extguid%");
    sqlReplace.put("welroren.secsignid.rest.v1.SecSignId.updateExtPersonId",
        "%update-secsignid-extpersonid%");
    sqlReplace.put("welroren.secsignid.rest.v1.SecSignId.updateExtCustomerId",
        "%update-secsignid-extcustomerid%");
    sqlReplace.put("welroren.secsignid.rest.v1.SecSignId.updateExtEPPNShibboleth",
        "%update-secsignid-exteppn%");
    sqlReplace.put("welroren.secsignid.rest.v1.SecSignId.updateExtEmployeeNumber",
        "%update-secsignid-extemployeenumber%");
    sqlReplace.put("welroren.secsignid.rest.v1.SecSignId.updateExtData",
        "%update-secsignid-ext-data%");

    // These PersonData puts use different markers from the enrollment map pattern. That map is
    // stored apart from the put entries, so put sees no conflict.
    sqlReplace
        .put("welroren.secsignid.rest.v1.PersonData.getExtPersonDataTypeList",
            "%extpersondatatype-list%");
    sqlReplace
        .put("welroren.secsignid.rest.v1.PersonData.getExtPersonDataTypeDetails",
            "%extpersondatatype-details%");
    sqlReplace
        .put("welroren.secsignid.rest.v1.PersonData.createExtPersonDataType",
            "%create-extpersondatatype%");
    sqlReplace
        .put("welroren.secsignid.rest.v1.PersonData.updateExtPersonDataType",
            "%update-extpersondatatype%");
    sqlReplace
        .put("welroren.secsignid.rest.v1.PersonData.deleteExtPersonDataType",
            "%delete-extpersondatatype%");
  }

  private final void addSamlPermissions(PermissionMap sqlReplace) {
    // The SP licence marker is independent of the SAML credential rules below.
    if (!serviceLocator.getLicence().isSamlSpEnabled()) {
      sqlReplace.addPermission("%saml-sp-enabled%");
    }
    // SAML setups, service providers and response attributes are plain put rules.
    sqlReplace.put("welroren.secsignid.rest.v1.SAMLSetup.getSupportedSAMLSetups", "%saml-setup%");
    sqlReplace.put(
        "welroren.secsignid.rest.v1.SAMLServiceProvider.getSAMLServiceProviderList",
        "%samlserviceprovider%");
    sqlReplace.put(
        "welroren.secsignid.rest.v1.SAMLServiceProvider.getSAMLServiceProviderDetails",
        "%samlspdetails%");
    sqlReplace.put("welroren.secsignid.rest.v1.SAMLServiceProvider.createSAMLServiceProvider",
        "%createsamlsp%");
    sqlReplace.put("welroren.secsignid.rest.v1.SAMLServiceProvider.updateSAMLServiceProvider",
        "%updatesamlsp%");
    sqlReplace.put("welroren.secsignid.rest.v1.SAMLServiceProvider.deleteSAMLServiceProvider",
        "%deletesamlsp%");

    sqlReplace
        .put("welroren.secsignid.rest.v1.SAMLResponseAttribute.getSamlResponseAttributeList",
            "%samlrespattr-list%");
    sqlReplace.put(
        "welroren.secsignid.rest.v1.SAMLResponseAttribute.getSamlResponseAttributeDetails",
        "%samlrespattr-details%");
    sqlReplace.put(
        "welroren.secsignid.rest.v1.SAMLResponseAttribute.createSAMLResponseAttribute",
        "%create-samlrespattr%");
    sqlReplace.put(
        "welroren.secsignid.rest.v1.SAMLResponseAttribute.updateSamlResponseAttribute",
        "%update-samlrespattr%");
    sqlReplace.put(
        "welroren.secsignid.rest.v1.SAMLResponseAttribute.deleteSamlResponseAttribute",
        "%delete-samlrespattr%");

    // Either create or update keeps the combined SP editor marker.
    boolean allowed = session
        .verifyCredentials(
            "welroren.secsignid.rest.v1.SAMLServiceProvider.createSAMLServiceProvider",
            (ProviderSupplier) serviceLocator, this.connection)
        || session
            .verifyCredentials(
                "welroren.secsignid.rest.v1.SAMLServiceProvider.updateSAMLServiceProvider",
                (ProviderSupplier) serviceLocator, this.connection);
    if (!allowed) {
      sqlReplace.addPermission("%create-or-update-samlsp%");
    }

    // IdP-initiated SAML needs the list right and single sign-on availability for the session;
    // failing either removes it.
    if (!session
        .verifyCredentials(
            "welroren.secsignid.rest.v1.IdPInitiatedSAML.getSAMLServiceProviderList",
            (ProviderSupplier) serviceLocator, connection)) {
      sqlReplace.addPermission("%idp-saml%");
    } else {
      if (!session.isSingleSignOnAvailable(serviceLocator, connection)) {
        sqlReplace.addPermission("%idp-saml%");
      }
    }
  }

  private final void addMailPermissions(PermissionMap sqlReplace) {
    // The inbox configuration right also controls the mail-inbox licence marker.
    if (!session.verifyCredentials(
        "welroren.secsignid.rest.v1.SmtpInboxConfiguration.getSmtpInboxConfiguration",
        (ProviderSupplier) serviceLocator, this.connection)) {
      sqlReplace.addPermission("%workflow-mail-inbox-licenceenabled%");
      sqlReplace.addPermission("%inbox-config%");
    }

    // The signing and verification mail configurations have direct checks of their own.
    if (!session.verifyCredentials(
        "welroren.secsignid.rest.v1.SmtpSignConfiguration.getSmtpSignConfiguration",
        (ProviderSupplier) serviceLocator, this.connection)) {
      sqlReplace.addPermission("%sign-config%");
    }

    if (!session.verifyCredentials(
        "welroren.secsignid.rest.v1.SmtpSigcheckConfiguration.getSmtpSigcheckConfiguration",
        (ProviderSupplier) serviceLocator, this.connection)) {
      sqlReplace.addPermission("%verify-config%");
    }

    // The SMTP configuration and e-mail processing are put rules.
    sqlReplace.put("welroren.secsignid.rest.v1.ServerConfiguration.getMailConfigConfiguration",
        "%smtp-config%");

    sqlReplace.put("welroren.secsignid.rest.mailbox.v1.Email.getEmailList",
        "%email-processing%");
  }

  private final void addFormPermissions(PermissionMap sqlReplace) {
    // Without the forms licence, all form markers are removed without any check.
    if (!serviceLocator.getLicence().isFormsEnabled()) {
      sqlReplace.addPermission("%forms-licenceenabled%");
      sqlReplace.addPermission("%forms-featureenabled%");
      sqlReplace.addPermission("%get-form-list%");
      sqlReplace.addPermission("%get-form-details%");
      sqlReplace.addPermission("%create-form%");
      sqlReplace.addPermission("%update-form%");
      sqlReplace.addPermission("%delete-form%");
    } else {
      // With the licence, each form operation is a put rule and the feature flag is read next.
      sqlReplace.put("welroren.secsignid.rest.v1.Form.getFormList", "%get-form-list%");
      sqlReplace.put("welroren.secsignid.rest.v1.Form.getFormDetails", "%get-form-details%");
      sqlReplace.put("welroren.secsignid.rest.v1.Form.createForm", "%create-form%");
      sqlReplace.put("welroren.secsignid.rest.v1.Form.updateForm", "%update-form%");
      sqlReplace.put("welroren.secsignid.rest.v1.Form.deleteForm", "%delete-form%");

      try {
        
        // The feature flag is a per-organization workflow property parsed as a boolean. Any value
        // other than true, ignoring case, including a missing one, turns the feature off.
        boolean enabled = Boolean.parseBoolean(SecPkiSessionRegistry.getInstance()
                .getWorkflowConfDao()
                .getProperty("forms_feature_enabled",
                    this.getOrganizationId()));

        if (!enabled) {
          sqlReplace.addPermission("%forms-featureenabled%");
        }
      } catch (Throwable ex) {
        // Any Throwable while reading is only logged, so %forms-featureenabled% is not added in
        // that case.
        Logger.logError(
            "Error while determining if forms feature is enabled "
                + " Reason: " + ex.getLocalizedMessage());
        Logger.logException(ex);
      }
      
    }
  }

  private final void addThemePermissions(PermissionMap sqlReplace) {
    // On the default layout, the theme customization menu is removed.
    if (serverInfo.isDefaultLayout()) {
      // do not show theme customization menu on default layout
      sqlReplace.addPermission("%customlayoutexists%");
    }
    // Each theme area — designer, organization, logos, texts, colours and e-mail settings — has
    // its own rule.
    sqlReplace.put("welroren.secsignid.rest.custom.v1.Theme.getCustomThemeConfiguration",
        "%customlayoutdesigner%");
    sqlReplace.put(
        "welroren.secsignid.rest.custom.v1.DashboardSettings.getOrganizationConfiguration",
        "%theme-org-config%");
    sqlReplace.put("welroren.secsignid.rest.custom.v1.LogoFont.getThemeLogosAndFonts",
        "%theme-logo-styles-config%");
    sqlReplace.put("welroren.secsignid.rest.custom.v1.Text.getThemeTexts", "%theme-text-config%");
    sqlReplace.put("welroren.secsignid.rest.custom.v1.Color.getThemeColors",
        "%theme-color-config%");
    sqlReplace.put("welroren.secsignid.rest.custom.v1.EMailSettings.getEmailSettings",
        "%theme-email-config%");
  }

  private final void addUploadPermissions(PermissionMap sqlReplace) {
    // Only the licence decides document uploads.
    if (!serviceLocator.getLicence().isUploadDocumentsEnabled()) {
      sqlReplace.addPermission("%uploaddocuments-licenceenabled%");
    }
  }

  private final void addOidcPermissions(PermissionMap sqlReplace) {
    // The licence marker is independent of the client rules below.
    if (!serviceLocator.getLicence().isOidcEnabled()) {
      sqlReplace.addPermission("%oidc-enabled%");
    }

    // OIDC clients and ID-token claims get the usual five operations.
    sqlReplace.put("welroren.secsignid.rest.v1.OidcClient.getOidcClientList", "%oidc-client%");
    sqlReplace.put("welroren.secsignid.rest.v1.OidcClient.getOidcClientDetails",
        "%oidc-client-details%");
    sqlReplace.put("welroren.secsignid.rest.v1.OidcClient.createOidcClient",
        "%create-oidc-client%");
    sqlReplace.put("welroren.secsignid.rest.v1.OidcClient.updateOidcClient",
        "%update-oidc-client%");
    sqlReplace.put("welroren.secsignid.rest.v1.OidcClient.deleteOidcClient",
        "%delete-oidc-client%");

    sqlReplace
        .put("welroren.secsignid.rest.v1.OidcIDTokenClaim.getOidcIDTokenClaimList",
            "%oidc-idtokenclaim-list%");
    sqlReplace.put(
        "welroren.secsignid.rest.v1.OidcIDTokenClaim.getOidcIDTokenClaimDetails",
        "%oidc-idtokenclaim-details%");
    sqlReplace.put("welroren.secsignid.rest.v1.OidcIDTokenClaim.createOidcIDTokenClaim",
        "%create-oidc-idtokenclaim%");
    sqlReplace.put("welroren.secsignid.rest.v1.OidcIDTokenClaim.updateOidcIDTokenClaim",
        "%update-oidc-idtokenclaim%");
    sqlReplace.put("welroren.secsignid.rest.v1.OidcIDTokenClaim.deleteOidcIDTokenClaim",
        "%delete-oidc-idtokenclaim%");

    // Either create or update keeps the combined client editor marker.
    boolean allowed = session.verifyCredentials( "welroren.secsignid.rest.v1.OidcClient.createOidcClient",
        (ProviderSupplier) serviceLocator, this.connection)
        || session.verifyCredentials(
            "welroren.secsignid.rest.v1.OidcClient.updateOidcClient",
            (ProviderSupplier) serviceLocator, this.connection);
    if (!allowed) {
      sqlReplace.addPermission("%create-or-update-oidc-client%");
    }

  }

  private final void addLdapPermissions(PermissionMap sqlReplace) {
    // LDAP directory operations and external directory search are put rules.
    sqlReplace.put("welroren.secsignid.rest.v1.LDAPDirectory.getLDAPDirectoryList", "%ldapdir%");
    sqlReplace.put("welroren.secsignid.rest.v1.LDAPDirectory.getLDAPDirectoryDetails",
        "%ldapdirdetails%");
    sqlReplace.put("welroren.secsignid.rest.v1.LDAPDirectory.createExtLdapDirectory",
        "%createextldapdir%");
    sqlReplace.put("welroren.secsignid.rest.v1.LDAPDirectory.updateExtLdapDirectory",
        "%updateextldapdir%");
    sqlReplace.put("welroren.secsignid.rest.v1.LDAPDirectory.deleteExtLdapDirectory",
        "%deleteextldapdir%");

    sqlReplace.put("welroren.secsignid.rest.v1.LDAPEntity.searchExtLdapDirectory",
        "%searchextldapdir%");
  }

  private final void addEnrollmentPermissions(PermissionMap sqlReplace) {
    // LinkedHashMap keeps insertion order for the merged pattern. The duplicate-check and
    // person-data entries are included because the enrollment page uses them.
    Map<String, String> enrollmentPermissionsMap = new LinkedHashMap<>();
    enrollmentPermissionsMap.put("welroren.secsignid.rest.v1.Enrollment.importUserFromCSVFile",
        "%csv-import-enrollment%");
    enrollmentPermissionsMap.put(
        "welroren.secsignid.rest.v1.Enrollment.importUserFromLDAPDirectory",
        "%ldap-import-enrollment%");
    // copied because it is used in enrollment page
    enrollmentPermissionsMap.put(
        "welroren.secsignid.rest.v1.DuplicateCheck.getDuplicateCheckConfiguration",
        "%duplicate-check-configuration%");
    enrollmentPermissionsMap.put(
        "welroren.secsignid.rest.v1.DuplicateCheck.updateDuplicateCheckConfiguration",
        "%update-duplicate-check-configuration%");
    enrollmentPermissionsMap.put(
        "welroren.secsignid.rest.v1.PersonData.getExtPersonDataTypeList",
        "%extpersondatatype-configuration%");
    enrollmentPermissionsMap.put(
        "welroren.secsignid.rest.v1.PersonData.updateExtPersonDataType",
        "%update-extpersondatatype-configuration%");
    enrollmentPermissionsMap.put(
        "welroren.secsignid.rest.v1.PersonData.deleteExtPersonDataType",
        "%delete-extpersondatatype-configuration%");
    enrollmentPermissionsMap.put(
        "welroren.secsignid.rest.v1.PersonData.createExtPersonDataType",
        "%create-extpersondatatype-configuration%");

    // The sign-up operations are merged with the enrollment operations into a single pattern.
    Map<String, String> signUpPermissionsMap = new LinkedHashMap<>();
    signUpPermissionsMap.put("welroren.secsignid.rest.v1.SignUp.getSignUpConfiguration",
        "%signup-configuration%");
    signUpPermissionsMap.put("welroren.secsignid.rest.v1.SignUp.updateSignUpConfiguration",
        "%update-signup-configuration%");
    signUpPermissionsMap.put("welroren.secsignid.rest.v1.SignUp.deleteSignUpConfiguration",
        "%delete-signup-configuration%");
    signUpPermissionsMap.put("welroren.secsignid.rest.v1.SignUp.getSignUpInviteList",
        "%signup-invite-list%");
    signUpPermissionsMap.put("welroren.secsignid.rest.v1.SignUp.getSignUpRequestList",
        "%signup-request-list%");
    signUpPermissionsMap.put("welroren.secsignid.rest.v1.SignUp.sendSignUpInvite",
        "%signup-invite%");

    // As a map pattern, %enrollement% is removed only when none of the merged methods is granted.
    // Every refused entry still removes its own marker and short name.
    sqlReplace
        .putMapPattern(
            MapMerger.merge(enrollmentPermissionsMap,
                signUpPermissionsMap),
            "%enrollement%");

    // The combined import marker stays if either the CSV or the LDAP import is granted.
    sqlReplace.putListPattern(Arrays.asList(
        "welroren.secsignid.rest.v1.Enrollment.importUserFromCSVFile",
        "welroren.secsignid.rest.v1.Enrollment.importUserFromLDAPDirectory"),
        "%ldap-or-csv-import-enrollment%");
  }

  private final void addPasswordPermissions(boolean ownData, PermissionMap sqlReplace) {
    // External sessions lose every password and login-type control.
    if (AbstractServerSession.isExternalSession(session)) {
      sqlReplace.addPermission("%update-secsignid-password%");
      sqlReplace.addPermission("%update-secsignid-password-oldpwd%");
      sqlReplace.addPermission("%update-secsignid-logintype%");
    } else {

      boolean allowed, allowed3, allowed4;
      //1) Options: Update secsignid password / Reset or Update secsignid password
      allowed = session.verifyCredentials(
          "welroren.secsignid.rest.v1.SecSignId.updateUserPasswordUnverified",
          (ProviderSupplier) serviceLocator, this.connection);
      // Updating the password is shown for one's own record, with the unverified right, or with
      // updateUserPassword.
      allowed3 = ownData || allowed || session.verifyCredentials(
          "welroren.secsignid.rest.v1.SecSignId.updateUserPassword",
          (ProviderSupplier) serviceLocator, this.connection);
      //2) Options: Reset secsignid password / Update secsignid logintype
      allowed4 = session
          .verifyCredentials(
              "welroren.secsignid.rest.v1.SecSignId.resetUserPassword",
              (ProviderSupplier) serviceLocator, this.connection);

      //If 1) is not allowed "Update secsignid password" is not displayed.
      if (!allowed3) {
        sqlReplace.addPermission("%update-secsignid-password%");
      }
      //If Verified Password is TRUE then the required old password is hidden
      if (allowed) {
        // The unverified right needs no old password, so that field is removed.
        sqlReplace.addPermission("%update-secsignid-password-oldpwd%");
      } else if (ownData) {
        // changing the own password: open "update password" dialog without "old password" if no password is stored
        try {
          // For one's own record, the old-password field is also removed when decoding the stored
          // password and salt both yield null, leaving nothing to check an old password against.
          SecSignIdBL secsignidBl = BusinessLogicRegistry
              .getInstance(SecSignIdBL.class);
          SecSignID secSignID = secsignidBl.findByUsername(session.getUserName(),
              session.getOrgId(), true, this.connection);

          byte pwd[] = Base64Codec.decode(secSignID.getPassword());
          byte salt[] = Base64Codec.decode(secSignID.getSalt());

          if (pwd == null && salt == null) {
            // no password, no salt
            sqlReplace.addPermission("%update-secsignid-password-oldpwd%");
          }
        } catch (SQLException | StatusException e) {
          // A lookup failure is logged and the old-password field stays.
          Logger.logException(e);
        }
      }
      // First part of 2) Reset secsignid password is allowed or not
      if (!allowed4) {
        // The reset entry depends only on resetUserPassword.
        sqlReplace.addPermission("%reset-secsignid-password%");
      }
      //If both 1) and 2) are not allowed then "Reset or Update secsignid password" is not displayed.
      if (!(allowed3 | allowed4) && !ownData) {
        // The combined entry is removed only on another user's record when neither updating nor
        // resetting is allowed.
        sqlReplace.addPermission("%reset-or-update-secsignid-password%");
      }

      //First part of 3) Update secsignid logintype
      allowed3 = session
          .verifyCredentials(
              "welroren.secsignid.rest.v1.SecSignId.updateLoginType",
              (ProviderSupplier) serviceLocator, this.connection);
      //Second part of 3) Update secsignid logintype
      if (!allowed3) {
        // allowed3 now holds the login-type right, reused after the password logic is finished.
        sqlReplace.addPermission("%update-secsignid-logintype%");
      }

    }
  }

  private final void addCafTokenPermissions(PermissionMap sqlReplace) {
    // Creating a CAF token is the only rule in this group.
    sqlReplace.put("welroren.secsignid.rest.xs2a.v1.XS2AToken.createCAFToken", "%createcaftoken%");
  }

  private final void addIdpPermissions(PermissionMap sqlReplace) {
    // %idp-enabled% is removed when neither IdP licence is active, or below when no list right
    // exists.
    if (!serviceLocator.getLicence().isOidcIdpEnabled() && !serviceLocator.getLicence().isSamlIdpEnabled()) {
      sqlReplace.addPermission("%idp-enabled%");
    }

    boolean allowed, allowed2;
    //IdP GET OIDC and SAML are all set
    allowed = false;
    // For each operation, the OIDC and SAML rights are combined with OR, so either provider kind
    // keeps the marker.
    allowed2 = session.verifyCredentials(
        "welroren.secsignid.rest.v1.OidcIdentityProvider.getOidcIdentityProviderList",
        (ProviderSupplier) serviceLocator, this.connection);
    allowed = allowed2;

    allowed2 = session
        .verifyCredentials(
            "welroren.secsignid.rest.v1.SamlIdentityProvider.getSamlIdentityProviderList",
            (ProviderSupplier) serviceLocator, this.connection);
    allowed = allowed || allowed2;
    if (!allowed) {
      sqlReplace.addPermission("%idp-list%");
      sqlReplace.addPermission("%idp-enabled%");
    }

    //IdP POST OIDC and SAML
    allowed = false;

    allowed2 = session
        .verifyCredentials(
            "welroren.secsignid.rest.v1.OidcIdentityProvider.createOidcIdentityProvider",
            (ProviderSupplier) serviceLocator, this.connection);
    allowed = allowed2;

    allowed2 = session
        .verifyCredentials(
            "welroren.secsignid.rest.v1.SamlIdentityProvider.createSamlIdentityProvider",
            (ProviderSupplier) serviceLocator, this.connection);
    allowed = allowed || allowed2;

    // The global login settings are also removed when create or update is refused, in addition to
    // the final check.
    if (!allowed) {
      sqlReplace.addPermission("%create-idp%");
      sqlReplace.addPermission("%global-login-settings-list%");
    }

    //IdP PUT OIDC and SAML
    allowed = false;

    allowed2 = session
        .verifyCredentials(
            "welroren.secsignid.rest.v1.OidcIdentityProvider.updateOidcIdentityProvider",
            (ProviderSupplier) serviceLocator, this.connection);
    allowed = allowed2;

    allowed2 = session
        .verifyCredentials(
            "welroren.secsignid.rest.v1.SamlIdentityProvider.updateSamlIdentityProvider",
            (ProviderSupplier) serviceLocator, this.connection);
    allowed = allowed || allowed2;

    if (!allowed) {
      sqlReplace.addPermission("%update-idp%");
      sqlReplace.addPermission("%global-login-settings-list%");
    }

    //IdP DELETE OIDC and SAML
    allowed = false;

    allowed2 = session
        .verifyCredentials(
            "welroren.secsignid.rest.v1.OidcIdentityProvider.deleteOidcIdentityProvider",
            (ProviderSupplier) serviceLocator, this.connection);
    allowed = allowed2;

    allowed2 = session
        .verifyCredentials(
            "welroren.secsignid.rest.v1.SamlIdentityProvider.deleteSamlIdentityProvider",
            (ProviderSupplier) serviceLocator, this.connection);
    allowed = allowed || allowed2;

    // Deleting needs the OIDC or SAML delete right.
    if (!allowed) {
      sqlReplace.addPermission("%delete-idp%");
    }

    //IdP idp-details OIDC and SAML
    allowed = false;

    allowed2 = session
        .verifyCredentials(
            "welroren.secsignid.rest.v1.OidcIdentityProvider.getOidcIdentityProviderDetails",
            (ProviderSupplier) serviceLocator, this.connection);
    allowed = allowed2;

    allowed2 = session
        .verifyCredentials(
            "welroren.secsignid.rest.v1.SamlIdentityProvider.getSamlIdentityProviderDetails",
            (ProviderSupplier) serviceLocator, this.connection);
    allowed = allowed || allowed2;

    // Details need the OIDC or SAML details right.
    if (!allowed) {
      sqlReplace.addPermission("%idp-details%");
    }

    //IdP global-login-settings-list OIDC and SAML
    allowed = false;

    // The global login settings need, for at least one provider kind, both the update right and
    // the matching global-login insert right.
    allowed2 = session
            .verifyCredentials(
                   "welroren.secsignid.rest.v1.OidcIdentityProvider.updateOidcIdentityProvider",
                   (ProviderSupplier) serviceLocator, this.connection)
            && session
                   .verifyCredentials(
                           "welroren.secsignid.rest.v1.LoginConfiguration.insertOidcIdentityProviderGlobalLogin",
                           (ProviderSupplier) serviceLocator, this.connection);
    allowed = allowed2;

    allowed2 = session
            .verifyCredentials(
                   "welroren.secsignid.rest.v1.SamlIdentityProvider.updateSamlIdentityProvider",
                   (ProviderSupplier) serviceLocator, this.connection)
            && session
                   .verifyCredentials(
                           "welroren.secsignid.rest.v1.LoginConfiguration.insertSAMLIdentityProviderGlobalLogin",
                           (ProviderSupplier) serviceLocator, this.connection);
    allowed = allowed || allowed2;

    if (!allowed) {
      sqlReplace.addPermission("%global-login-settings-list%");
    }
  }

  private final void addOidcIdpPermissions(PermissionMap sqlReplace) {
    // The OIDC provider details and editing operations are put rules.
    sqlReplace
        .put("welroren.secsignid.rest.v1.OidcIdentityProvider.getOidcIdentityProviderDetails",
            "%oidc-idp-details%");
    sqlReplace.put("welroren.secsignid.rest.v1.OidcIdentityProvider.createOidcIdentityProvider",
        "%create-oidc-idp%");
    sqlReplace.put("welroren.secsignid.rest.v1.OidcIdentityProvider.updateOidcIdentityProvider",
        "%update-oidc-idp%");
    sqlReplace.put("welroren.secsignid.rest.v1.OidcIdentityProvider.deleteOidcIdentityProvider",
        "%delete-oidc-idp%");
  }

  private final void addSamlIdpPermissions(PermissionMap sqlReplace) {
    // The SAML provider details and editing operations are put rules.
    sqlReplace
        .put("welroren.secsignid.rest.v1.SamlIdentityProvider.getSamlIdentityProviderDetails",
            "%saml-idp-details%");
    sqlReplace.put("welroren.secsignid.rest.v1.SamlIdentityProvider.createSamlIdentityProvider",
        "%create-saml-idp%");
    sqlReplace.put("welroren.secsignid.rest.v1.SamlIdentityProvider.updateSamlIdentityProvider",
        "%update-saml-idp%");
    sqlReplace.put("welroren.secsignid.rest.v1.SamlIdentityProvider.deleteSamlIdentityProvider",
        "%delete-saml-idp%");
  }

  private final Map<String, Object> getContextNamesMenu() {
    // The result is cached per session under contextNamesForMenu, so contexts are loaded once and
    // reused while the entry stays cached.
    final Cache ctxMenuCache = OutdatingCache.getInstance().getCacheFor(
        ContextMenuCache.class,
        this.session, String.class, AttributeMap.class);
    final String key = "contextNamesForMenu";

    // check if the context names of the menu are already in the cache
    if (ctxMenuCache.isCached(key)) {
      Map<String, Object> contextNamesForMenu = (Map<String, Object>)
          ctxMenuCache.get(key);
      return contextNamesForMenu;
    }
    List<WorkflowContext> contextList = null;
    try {
      // A failing load is logged and yields an empty map, which is then stored like any other
      // result.
      contextList = BusinessLogicRegistry.getInstance(WorkflowContextDao.class)
          .findForUser(getSessionUserId(), getOrganizationId(), this.session, this.connection);
    } catch (SQLException | StatusException | BoException e) {
      Logger.logExceptionWithText(e, "Cannot load signature portal workflow context");
    }
    AttributeMap contextNamesForMenu = new AttributeMap();
    if (contextList != null) {
      for (WorkflowContext context : contextList) {
        // Only contexts flagged for the menu appear, keyed by their short name. For example,
        // context A with menu index 2 becomes A -> {wrkflcontextindex 2, menuitemlabel,
        // shortname}.
        if (context.isShowInMenu()) {
          // the context should be displayed at the menu
          Map<String, Object> contextData = new HashMap<>();
          contextData.put("wrkflcontextindex", context.getMenuIndex());
          contextData.put("menuitemlabel", context.getMenuLabel());
          contextData.put("shortname", context.getMenuShortName());

          contextNamesForMenu.put(context.getShortName(), contextData);
        }
      }
    }

    // The map is stored through AttributeMap.fromMap, and the result of the put is returned.
    return (Map<String, Object>) ctxMenuCache.put(key,
        AttributeMap.fromMap(contextNamesForMenu));
  }

  private final Map<String, Object> getWorkflowPresets(final boolean getDirectEntries) {
    // Two per-session caches are used: one remembers the language the presets were translated
    // into, and the other holds the translated menus.
    final Cache needsTranslationCache = OutdatingCache.getInstance().getCacheFor(
        SignaturePortalWorkflowPresetResource.class,
        this.session, String.class, String.class);
    final Cache translatedEntriesCache = OutdatingCache.getInstance().getCacheFor(
        SignaturePortalWorkflowPresetResource.class,
        this.session, String.class, DefaultAttributeMap.class);
    final String needsTranslationKey = "presetsForMenu::language";

    // A language change since the last build clears all translated entries, both direct and
    // workflow.
    if (needsTranslationCache.isCached(needsTranslationKey)) {
      // is the language the same
      if (!SoapRequestUtils.equalsNullSafe(needsTranslationCache.get(needsTranslationKey), this.getLanguage())) {
        // for a different language, we need to clear the translated entries cache
        translatedEntriesCache.clear();
      }
    }

    // For example, getDirectEntries true gives the key presetsForMenu::directSignature.
    final String translatedEntriesKey = "presetsForMenu::"
        + (getDirectEntries ? "directSignature" : "workflow");

    if (translatedEntriesCache.isCached(translatedEntriesKey)) {
      return (Map<String, Object>) translatedEntriesCache.get(translatedEntriesKey);
    }

    final Long orgId = this.getOrganizationId();
    WorkflowConf wConf = getWorkflowConf();

    List<WorkflowPreset> presetsForMenu = null;
    try {
      // findForMenu receives the direct flag, Boolean.TRUE and the organization. A failure leaves
      // the list null, and an empty menu is cached.
      presetsForMenu = SecPkiSessionRegistry.getInstance().getWorkflowPresetDao().findForMenu(
          getDirectEntries, Boolean.TRUE, orgId);
    } catch (SQLException | StatusException | ErrorCodeException e) {
      Logger.logExceptionWithText(e, "Cannot load signature portal workflow preset");
    }

    // get the list of remote signature providers
    List<RemoteSigProv> rspList = null;
    try {
      // The signature types offered by any active remote provider are gathered to filter remote
      // direct presets.
      rspList = SecPkiSessionRegistry.getInstance().getRemoteSigProvDao()
          .findActiveProviders(true,
              orgId);
    } catch (SQLException | StatusException | ErrorCodeException e) {
      Logger.logExceptionWithText(e, "Cannot load remote signature provider list");
    }

    // generate the set of sig types
    Set<Integer> sigtypes = new HashSet<>();
    if (rspList != null) {
      for (final RemoteSigProv rsp : rspList) {
        sigtypes.addAll(RemoteSigProvService2.getSigTypes(rsp));
      }
    }
    // check if the current user is a member of the advanced local signature group
    List<?> userSigGroups = null;
    try {
      // These are the user's signature-group memberships; an empty or null list blocks advanced
      // local direct presets.
      userSigGroups = SecPkiSessionRegistry.getInstance().getSigGroupDao()
          .findForUser(getSessionUserId(),
              this.getOrganizationId());
    } catch (SQLException | StatusException | ErrorCodeException e) {
      Logger.logException(e);
    }

    DefaultAttributeMap presetJsonForMenu = new DefaultAttributeMap();

    if (presetsForMenu != null) {
      // The filters run in order: ad hoc presets, presets not shown in the menu, and presets with
      // forbidden types are skipped first.
      for (WorkflowPreset currentPreset : presetsForMenu) {
        // check if the preset should be visible on the menu
        if (WorkflowPresetService2.isAdhocPreset(currentPreset)) {
          // we do not need ad hoc presets on the dashboard
          continue;
        }
        if (SoapRequestUtils.isNullOrFalse(currentPreset.getShowMenuItem())) {
          // preset entry is not shown in menu
          continue;
        }
        if (currentPreset.getSignatureTypeId() != null
            && !wConf.isSignatureTypeAllowed(currentPreset.getSignatureTypeId().intValue())) {
          // the signature type is forbidden
          continue;
        }
        // Direct-signature presets also need a type id with a known class name, the session's
        // credential for that class, a provider for remote types, and a signature group for
        // advanced local types.
        if (SoapRequestUtils.isExactlyTrue(currentPreset.getDirectSignature())) {
          // we have a direct signature preset, check that the permissions exist for the user
          Long tId = currentPreset.getSignatureTypeId();
          if (tId == null) {
            continue;
          }

          // check the signature types
          final String typeCls = WorkflowActionTypeDao.getClassName(tId.intValue());
          if (typeCls == null) {
            continue;
          }
          if (!session.verifyCredentials(typeCls, (ProviderSupplier) serviceLocator, connection)) {
            // user is not allowed to use this signature type
            continue;
          }
          if (WorkflowActionTypeDao.isRemoteType(tId.intValue())
              // check that the sig type is configured
              && !sigtypes.contains(tId.intValue())) {
            // the sig type for this preset is not available
            continue;
          }

          if (WorkflowActionTypeDao.isAdvancedLocal(tId.intValue())) {
            // for advanced local signatures we need to check that the current user is an advanced
            // local user
            if (CollectionUtils.isNullOrEmpty(userSigGroups)) {
              // the user is not allowed to do advanced local signatures
              continue;
            }
          }
        }

        // For example, preset id 42 becomes key 42 with its index, translated label and header, id
        // and direct flag.
        Map<String, Object> presetData = new HashMap<>();
        presetData.put("menuItemIndex", currentPreset.getMenuItemIndex());
        presetData.put("menuItemLabel", WorkflowPresetService2
            .formatWithPreset(currentPreset, currentPreset.getShortName(), getLanguage()));
        presetData.put("header", WorkflowPresetService2.formatWithPreset(currentPreset,
            currentPreset.getName(), getLanguage()));
        presetData.put("id", currentPreset.getId());
        presetData.put("directsig",
            currentPreset.getDirectSignature());

        presetJsonForMenu.put(currentPreset.getId()
            .toString(), presetData);
      }

    }
    // The language and the result are stored after the build, so the next call with the same
    // language hits the cache.
    needsTranslationCache.put(needsTranslationKey, this.getLanguage());
    translatedEntriesCache.put(translatedEntriesKey, presetJsonForMenu);

    return presetJsonForMenu;
  }

  /**
   * Retrieves the workflow configuration for the current organization.
   *
   * @return The configuration or a default configuration.
   */
  protected WorkflowConf getWorkflowConf() {
      try {
          // This is used by the menu, the menu options and the portal permission checks. On
          // ErrorCodeException, a default configuration for the organization is returned instead.
          return SecPkiSessionRegistry.getInstance().getWorkflowConfDao()
              .findByOrg(this.getOrganizationId());
      } catch (ErrorCodeException ex) {
          Logger.logException(ex);
          return WorkflowConfDao2.createDefaultConf(this.getOrganizationId());
      }
  }
  
  /**
   * Internal map class with shortcuts that make GUI permission checks easier.
   */
  class PermissionMap extends HashMap<String, String> {
      /**
       * PermissionMap is an inner class: its credential checks use the session and serviceLocator
       * of the enclosing page and the connection of the page that uses it. Its own entries map a
       * permission name to the one marker removed when that permission is missing.
       */
      private static final long serialVersionUID = -7507762962657069874L;
      /** The connection of the request whose page uses the map; that of an earlier request may be closed or another's. */
      private transient Connection connection = AdminDashboardPage.this.connection;
      /** Set of permission names not mapped to a pattern. */
      private Set<String> permissionNames = new HashSet<>();
      /** Map of markers to permission maps; the marker is removed if no permission of the map is granted */
      private Map<String, Map<String, String>> patternsByPermission = 
          new HashMap<>();
      /** Map of markers that require at least one of the listed permissions */
      private Map<String, List<String>> listPatterns = 
          new HashMap<>();
      /** Map of permission names to the markers that are removed without that permission */
      private Map<String, List<String>> groupPatterns = 
          new HashMap<>();
      /** The last computed set of markers */
      private Set<String> cachedPermissions;
      
      public PermissionMap() {
          super();
      }
      
      /**
       * Despite the field name, callers pass markers such as %notifications%. They enter the
       * result unchanged and are not checked against the session.
       */
      public void addPermission(String permission) {
          permissionNames.add(permission);
      }
      
      public void putMapPattern(Map<String, String> map, String marker) {
          // The map is keyed by marker, so registering another map for the same marker replaces
          // the earlier one.
          this.patternsByPermission.put(marker, map);
      }
      
      public void putListPattern(List<String> permNames, String marker) {
        // The marker is removed only if none of the listed permissions passes
        // hasAnyPermissionList. An empty list leaves it, and no short names are added.
        this.listPatterns.put(marker, permNames);
      }
      
      public void putGroupPattern(String permNames, String... groupedMarkers) {
          // The first argument is a single permission name; if it is refused, every grouped marker
          // is removed. A second call with the same name replaces the markers.
          this.groupPatterns.put(permNames, Arrays.asList(groupedMarkers));
      }
      
      @Override
      public String put(String key, String value) {
          // Mapping the same permission to the same marker twice is allowed. A different marker
          // throws, so a method name can drive only one put marker.
          if (containsKey(key) && !Objects.equals(get(key), value)) {
              throw new IllegalArgumentException("A different pattern for permission "+key+" already exists.");
          }
          return super.put(key, value);
      }

      /**
       * Collects the markers and permission names that are not granted to the current user session.
       * 
       * @return The set of markers to remove.
       */
      public Set<String> getPermissions() {
          if (cachedPermissions != null) {
          }
          
          // The case-insensitive ordering means markers that differ only in letter case count as
          // one.
          Set<String> result = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
          result.addAll(permissionNames);
          
          // For map patterns, each refused entry adds its marker and short name, and the pattern's
          // own marker is added only if no entry passed.
          for (Entry<String, Map<String, String>> entry : patternsByPermission.entrySet()) {
              if(!addMapPermissions(entry.getValue(), result)) {
                  result.add(entry.getKey());
              }
          }

          for (Entry<String, List<String>> entry : this.listPatterns
                  .entrySet()) {
              List<String> listPermissions = entry.getValue();
              
              if (!listPermissions.isEmpty()) {
                  // The session is asked once per marker for the whole list.
                  boolean allowed = session.hasAnyPermissionList(listPermissions,
                      serviceLocator, connection);
                  
                  if (!allowed) {
                      result.add(entry.getKey());
                  }
              }
          }

          for (Entry<String, List<String>> entry : this.groupPatterns
                  .entrySet()) {
              // A refused group permission adds all of its markers.
              boolean allowed = session.verifyCredentials(entry.getKey(),
                  (ProviderSupplier) serviceLocator, connection);
              
              if (!allowed) {
                  result.addAll(entry.getValue());
              }
          }              
          
          // The plain put entries come last; their return value is not needed here.
          addMapPermissions(this, result);

          // The computed set is kept on the map as well as returned.
          cachedPermissions = result;
          
          return result;
      }
      
      final String shortName(String permissionName) {
          // try to find the short name
          int lastidx = permissionName.lastIndexOf('.');
          // This keeps the text after the second-to-last dot. For example,
          // "welroren.secsignid.rest.v1.Form.getFormList" gives "Form.getFormList". A name with
          // one dot or none is returned whole.
          return permissionName.substring(permissionName.lastIndexOf('.', lastidx-1) + 1);
      }
      
      /**
       * Adds the markers of all permissions in the map that are not granted.
       * @param map permission names mapped to markers
       * @param result the set to add the markers to
       * @return true if at least one permission of the map is granted
       */
      final boolean addMapPermissions(Map<String, String> map, Set<String> result) {
          // Every entry is checked, with no early exit, so all refused markers are collected even
          // after a grant has been found.
          boolean hasPermission = false;
          for (Entry<String, String> entry : map.entrySet()) {
              boolean allowed = session.verifyCredentials(entry.getKey(),
                  (ProviderSupplier) serviceLocator, connection);
              if (!allowed) {
                  result.add(entry.getValue());
                  // Both the marker and the short name enter the result. For example, a refused
                  // Form.getFormList adds %get-form-list% and Form.getFormList.
                  result.add(shortName(entry.getKey()));
              } else {
                  hasPermission = true;
              }
          }
          return hasPermission;
      }
  
  }
  
}
