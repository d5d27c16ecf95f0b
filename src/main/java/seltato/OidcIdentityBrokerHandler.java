/*
 * Runs the browser side of an OpenID Connect identity broker, routing each request by its path to
 * one of six steps: start authorization at the provider, handle the provider's callback, finish
 * interactive onboarding, link to an existing SecSign ID, finish that authorization, or log out.
 * handleRequest owns one database connection for the whole request. It commits when
 * dispatchOidcRequest returns and rolls back with a generic failure page when any exception
 * escapes, so many error paths throw (mostly OidcUrlException) instead of writing a response. The
 * callback step exchanges the code for tokens through OidcFlow and may check group membership. It
 * then either matches an existing SecSign ID and refreshes its profile, or onboards the user
 * interactively or automatically, and usually ends by opening an ExternLoginRequest session and
 * redirecting with its cookie. Later steps find their state again through the current server
 * session or a bearer token set by earlier ones.
 */
package seltato;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;

import welroren.mobile.bo.GenericUserGroup;
import welroren.mobile.bo.OidcAttrSource;
import welroren.mobile.bo.OidcAutoGroup;
import welroren.mobile.bo.OidcIdentityProv;
import welroren.mobile.bo.SecSignID;
import welroren.mobile.bo.SecSignIDUse;
import welroren.user.bo.IdProfile;
import welroren.user.bo.IdProfileConf;
import welroren.user.bo.UserGroupAttribute;
import welroren.user.bo.UserId;
import welroren.user.bo.UserStatus;

/**
 * Request handler created per call with the connection, request, parsed path, organisation and
 * logged-in session, all passed straight to SecSignIdWebServer; the only entry point it overrides
 * is dispatchRequest.
 */
public class OidcIdentityBrokerHandler extends SecSignIdWebServer {

    protected  OidcIdentityBrokerHandler(ServerConnection serverConnection,
                                          HttpRequest3 requestContext,
                                          RequestPath requestPath,
                                          Long orgId,
                                          AbstractServerSession loggedInUseId) {
        super(serverConnection,requestContext,requestPath,orgId,loggedInUseId);
    }

   /**
    * Every request this handler receives goes through handleRequest, so each path shares the same
    * transaction and failure handling.
    */
   @Override
    protected void dispatchRequest() {

        
      this.handleRequest();

   
    }


    /**
     * One connection spans the whole OIDC request, so account creation, status change, group
     * assignment and profile update in the callback step commit or roll back together. Any
     * exception, checked or not, rolls back the transaction and sends the default-language message
     * 70000005 with the exception attached. The connection is closed in the finally block on both
     * paths.
     */
    private final void handleRequest() {

         AppContext ac = AppContext.getInstance();
        
       Connection conn = null;

       try {

           // Must come before the dispatch, because every DAO and business object below receives
           // this connection instead of opening its own.
           conn = this.openConnection(ac);

           this.dispatchOidcRequest(conn);

           ac.commit(conn);

       } 
       catch(Exception ex) {

             // The rollback gets the connection first so that partial writes are undone before
             // sendFailure, which still receives the same connection, builds the failure response.
             ac.rollback(conn, "Open ID Connect Identity Broker request failed", ex);

             sendFailure(
                          MessageCatalog.getDefaultMessage(70000005),
                          ex,
                          conn);

             return;
       }
       finally {

           ac.close(conn);
       }
    }

    /**
     * Chooses a branch by testing the request path in a fixed order. A path that matches none of
     * the six tests falls through without writing any response. The redirect target computed
     * before the branches is shared by every branch that ends in a successful login.
     */
    protected void dispatchOidcRequest(Connection conn)
        throws StatusException, OidcUrlException, CodedAuthException, ParseException, IOException
    {

       AppContext ac = AppContext.getInstance();

       // When the licence does not enable OIDC, the method returns after logging and writes
       // nothing, and handleRequest then commits an empty transaction.
       if(!ac.getLicense().isOidcEnabled()) {

          Logger.logError("Using an OIDC IdP is not enabled in the license file.");

          return;
       }

       Long orgId = getOrgId();

       HttpRequest3 http = getRequest();

       // The page path the browser wants after login arrives in this request header; it is null
       // when the header is absent.
       String targetPath = http.getHeader("secsign-target-path");

       String baseUrl = OrgConfigDao.getBaseUrl(orgId);
             
       UrlBuilder url = UrlBuilder.of(baseUrl);

       // Null, a single space and "/" all count as no target, so the base URL is used unchanged.
       // For example, "/portal" gives redirectDefined true, and the URL becomes the base URL with
       // "/portal" appended.
       boolean redirectDefined = (targetPath != null) && !targetPath.equals(" ") && !targetPath.equals("/");

       Logger.logVerbose("Process Open ID Identity Broker Login Call for target url '" + targetPath + "'");


       if(redirectDefined) {

            url.appendPath(targetPath);
       }

       // Computed once here and used as the redirect target by the login, onboarding-done and
       // authorize-done branches. In the login branch it can still be replaced by provider or
       // group settings when no target path was given.
       String urlAfterLogin = url.build();

       // Step one: send the browser to the provider's authorization endpoint.
       if(requestPath.isOpenIdBrokerAuthorization()) {

           Logger.logVerbose("Process Open ID Identity Broker Authorization Call");

           // The provider name is the rest of the path after the fixed prefix. For example,
           // "OpenIDIdentityBrokerAuthorization/corp" yields "corp"; the path must start with this
           // prefix, or the cut lands in the wrong place.
           String providerName = requestPath.getPath().substring("OpenIDIdentityBrokerAuthorization/".length());
      
           // Built with the configured provider name and the request's organisation. A null URL
           // means the name could not be resolved to a provider, and the user gets message
           // 70000004 in their language instead of a redirect.
           OidcFlow flow = new OidcFlow(this.getAuthContext(), providerName, orgId);

           String authUrl = flow.buildAuthorizationUrl(conn);
       
           if(authUrl == null)
           {
                Logger.logError("Can't resolve OIDC authorization URL for identityProviderName=\"" + providerName + "\"");

                this.sendFailure(
                        MessageCatalog.getMessage(MessageCatalog.getBundle(getLanguage()), 70000004),
                        null,
                        conn);
           }
           else
           {
              // 303 makes the browser follow with a GET to the identity provider. The state cookie
              // must come back with the provider's redirect to the login path.
              this.sendRedirect(authUrl, 303, CollectionUtils.newList(new Cookie[] {flow.createStateCookie()}));
           }

       }
     
       else if(requestPath.isOpenIdBrokerLogin()) {

            // Step two: the provider redirects back here. The provider name is cut from the path
            // the same way as in the authorization step, with this route's own prefix.
            String providerName = requestPath.getPath().substring("OpenIDIdentityBrokerLogin/".length());

            Logger.logVerbose("Process Open ID Identity Broker Login Call with the Identity Provider '" + providerName + "'");

            //check for "error" parameter
            if (http.getParameter("error") != null) {
                // An "error" parameter from the provider aborts the login before any token
                // request, and message 70000003 is shown with the provider name filled in.
                Logger.logVerbose("Open ID Identity Broker Login Call encountered an error: '" + http.getParameter("error")
                        + "'. Abort Login call");
                sendFailure(MessageCatalog.getMessage(MessageCatalog.getBundle(getLanguage()), 70000003, providerName), null, conn);

                return;
            }

            OidcFlow flow = new OidcFlow(this.getAuthContext(), providerName, orgId);

           // Without an authorization code no token can be requested, and without the state of
           // the redirect to the provider this browser did not start the login; the user gets the
           // same message as for an unexpected failure.
           if(http.getParameter("code") == null || !OidcFlow.isStateValid(http))
           {
               this.sendFailure(MessageCatalog.getMessage(MessageCatalog.getBundle(getLanguage()),70000005),null,conn);

               return;
           }

            //request access token after user is signed in
           AuthOptions auth = flow.requestTokens(http.getParameter("code"),conn);
            // requestTokens exchanges the authorization code over the shared connection. Only
            // after that does getIdentityProvider return the provider, so a null here means the
            // token request did not complete and the whole request rolls back.
            OidcIdentityProv idp = flow.getIdentityProvider();

            if(idp == null) {

                throw new OidcUrlException("Identity Provider has not been sent a token Request yet or failed to do so.", 6);
            }

            // An expired access token skips all user handling and goes straight to the else branch
            // near the end of this route, which shows message 70000001.
            boolean tokenIsExpired = OidcFlow.isTokenExpired(auth.getAccessToken());

            // Server-wide switch passed unchanged to every GraphApiClient built in this method.
            boolean useJdkUrlConnection = ac.getServerConfig().isUseJdkUrlConnection();

            if(!tokenIsExpired)
            {
                // The "username" claim ties everything together. It is the Graph member lookup
                // key, the external person data searched for, the fallback SecSign ID user name
                // and, in automatic onboarding, the name of the new account. It may be null or
                // empty.
                String attribUsername = flow.getUserAttribute("username");

                // The group check runs only when the provider has a required external user group;
                // with none configured, every authenticated user passes to the account lookup.
                if(null != flow.getIdentityProvider().getExtUserGroup())
                    {

                        String groupName = flow.getIdentityProvider().getExtUserGroup();

                        if(StringUtils.isNotEmpty(attribUsername)){

                            Logger.logInfo("Found username '" + attribUsername + "' in identitxy broker claims.");
                        }
                        else {
                            Logger.logWarning("Did not find field 'username' in identity broker claims: " + flow.getUserAttributes());
                        }

                        boolean userIsMemberOfGroup = false;

                        // Microsoft providers that use the Graph API are checked live through
                        // Graph. Microsoft providers that do not use it are treated as members
                        // without any check. Every other provider is checked against the "groups"
                        // claim.
                        if(flow.isMicrosoftLogin()) {
                            if (flow.getIdentityProvider().getUseGraphApi()) {

                                //call for all groups of user
                                GraphApiClient client = new GraphApiClient(
                                        idp.getTokenUrl(),
                                        ac.getTlsSessionCache(),
                                        idp.getClientId(),
                                        idp.getClientSecret(),
                                        auth,
                                        useJdkUrlConnection);

                                // Any failure here, including an unknown group name, becomes an
                                // CodedAuthException and rolls back the request instead of counting as
                                // "not a member".
                                try {
                                    // Resolves the configured group name to its Graph id and then
                                    // asks whether the user named by the username claim belongs to
                                    // it. Both calls use the access token from this login.
                                    String groupId = client.getGroupIdByName(groupName);
                                    userIsMemberOfGroup = client.isUserMemberOfGroup(attribUsername, groupId);
                                } catch (Exception ex) {

                                    String msg = "Could not check if the user '" + attribUsername + "' is member of the group '" + groupName + " in Azure: " + ex.getMessage();

                                    throw new CodedAuthException(msg, 1, ex);
                                }
                            } else {
                                userIsMemberOfGroup = true;
                            }
                        }
                        else
                        {
                            //get groups claim
                            String groups = flow.getUserAttribute("groups");

                            // The configured value may hold several names separated by commas, and
                            // one exact, case-sensitive match in the claim is enough. For example,
                            // required "admins,staff" with claim "staff,dev" matches on "staff".
                            // No trimming is done, so "admins, staff" would test " staff". The
                            // break leaves only the inner loop, and later names can still set the
                            // flag to true again. A missing claim leaves the user a non-member.
                            String[] groupAray = groupName.split(",");

                            if(groups!=null) {
                                for (String group : groupAray) {
                                    //get the groups from claim
                                    String[] groupArray = groups.split(",");
                                    for (String g : groupArray) {
                                        if (g.equals(group)) {
                                            userIsMemberOfGroup = true;
                                            break;
                                        }
                                    }
                                }
                            }
                        }

                        // A non-member gets message 70000000 and no session; nothing has been
                        // written to the database at this point, so the commit that follows is
                        // empty.
                        if(userIsMemberOfGroup)
                        {
                            Logger.logTrace("The user '" + attribUsername + "' is member of the group '" + groupName + " in Azure required for login.");

                        }
                        else
                        {
                            Logger.logError("The user '" + attribUsername + "' is NOT member of the group '" + groupName + " in Azure required for login.");

                            this.sendFailure(
                                    MessageCatalog.getMessage(
                                            MessageCatalog.getBundle(getLanguage()),
                                            70000000),
                                    null,
                                    conn);

                            return;

                        }
                    }

                // Business object bound to the request's auth context; it is reused for the
                // read-back of a newly created account during automatic onboarding.
                SecSignIdBL secSignIdBl = new SecSignIdBL(ac, this.getAuthContext());

                SecSignID[] identityBrokerSecSignIDs = null;

                SecSignID secSignId = null; 

                if(StringUtils.isNotEmpty(attribUsername))
                {
                    // First lookup: SecSign IDs whose external person data matches the username
                    // claim, searched in the session organisation. It is skipped when the claim is
                    // empty, which leaves the array null.
                    identityBrokerSecSignIDs = secSignIdBl.findByExtPersonData(attribUsername, 11, this.getSessionOrgId(), conn);
                }
                
                if(identityBrokerSecSignIDs != null) {

                    // Only the first match is used when several SecSign IDs carry the same
                    // external data.
                    secSignId = identityBrokerSecSignIDs[0];
                }

                // Second lookup, by SecSign ID user name in the request organisation, without an
                // auth context. A database failure here is logged and turned into OidcUrlException
                // so that the request rolls back.
                if(secSignId == null) {
                    
                    // Identity provider users are matched with SecSign IDs by the extern attribute or by the user name of the SecSign ID.

                    Logger.logVerbose("No SecSign ID with external GUID '" + attribUsername + "' found. Will look for a SecSign ID with this name.");

                    SecSignIdBL secSignIdBlNoContext = new SecSignIdBL(ac, null);

                    try
                    {
                       secSignId  = secSignIdBlNoContext.findByUsername(
                               attribUsername, orgId,  false, conn);
                    }
                    catch(Exception ex)
                    {
                        String msg = "Could not create a identity broker session during an identity broker interactive onboarding attempt. Could not check in the database whether a SecSign ID '" + attribUsername + "' exists: " + ex.getMessage();

                        Logger.logException(ex, msg);

                        throw new OidcUrlException(msg, 6);
                    }
                }

                 ExternLoginRequest externLoginRequest;

                 // With no matching account, the provider's onboarding flag decides. Only an exact
                 // true selects automatic creation, so a null or false flag leads to interactive
                 // onboarding.
                 if(secSignId == null) // If no secsign ID object is found from the id broker
                 {

                     // Interactive onboarding opens a session for the username claim without
                     // logging anyone in, stores the provider and claim on it, and renders the
                     // onboarding page. That page leads on to the enrollment or onboarding-done
                     // steps below.
                     Logger.logVerbose("no SecSign ID for Identity Broker Login found. Process Onboarding.");

                     // Check if automatic onboarding is activated.
                     if(!SoapRequestUtils.isExactlyTrue(flow.getIdentityProvider().getOnBoarding())) {
                        // interactive onboarding
                        Logger.logVerbose("Process an interactive Identity Broker OnBoarding call");
                        try {
                            externLoginRequest = (ExternLoginRequest)this.openSession(
                                    null,
                                    attribUsername,
                                    7,
                                    true);

                            externLoginRequest.setExternUserName(attribUsername);

                            externLoginRequest.setIdentityProvider(flow.getIdentityProvider());
                            // The external user id is a fresh eight-character random string, not a
                            // provider value, so each onboarding attempt gets a different one.
                            externLoginRequest.setExternUserId(generateRandomString());

                            // The new session becomes this handler's server session before the
                            // page is rendered, so the page and the later enrollment step can find
                            // it through the current server session.
                            this.setServerSession(externLoginRequest);

                            this.sendBuilder(new IdentityBrokerOnboardingPage(this, conn).render());

                        } catch (ErrorCodeException ex) {

                            String msg = "Could not create a identity broker session during an identity broker interactive onboarding attempt. conflicted identity broker: '" + flow.getIdentityProvider().getName() + "' with the configured client_id " + flow.getIdentityProvider().getClientId() + "'. Errormessage: " + ex.getMessage();
                            Logger.logError(msg);
                            throw new OidcUrlException(msg, 6);
                        }
                    }
                     else{
                         // Automatic onboarding creates the SecSign ID at once, activates it,
                         // assigns the provider's auto groups, logs the user in and redirects. All
                         // of this runs on the shared connection, so a later exception also undoes
                         // the account creation.
                         Logger.logVerbose("Process an automatic Identity Broker OnBoarding call");

                         String schroedingerUsername = attribUsername;

                         // Automatic onboarding is activated
                         if (null == schroedingerUsername) {

                             // Checks only for null; an empty username claim gets past this check
                             // and is passed on as the new account name.
                             throw new OidcUrlException("The automatic identity broker onboarding cannot proceed since the username claim is null.", 6);
                         } else {
                             IdProfile userProfile = null;

                             if (flow.getIdentityProvider().getUseGraphApi())
                             {
                                 // Fetching user data from MS Graph API

                                 GraphApiClient client = new GraphApiClient(
                                         idp.getTokenUrl(),
                                         ac.getTlsSessionCache(),
                                         idp.getClientId(),
                                         idp.getClientSecret(),
                                         auth,
                                         useJdkUrlConnection);

                                 // For Graph providers the new account's profile comes from Graph,
                                 // looked up with the username claim.
                                 userProfile = client.getUserProfile(schroedingerUsername);
                             }
                             else
                             {
                                 // Without Graph, only name, department and email come from the
                                 // standard claims; user principal name and directory object ids
                                 // are set to null.
                                 userProfile = new IdProfile();
                                 userProfile.setFirstName(flow.getUserAttribute("given_name"));
                                 userProfile.setLastName(flow.getUserAttribute("family_name"));
                                 userProfile.setDepartment(flow.getUserAttribute("department"));
                                 userProfile.setEmailAddress(flow.getUserAttribute("email"));
                                 userProfile.setUserPrincipalName(null);
                                 userProfile.setAdObjectGUID(null);
                                 userProfile.setAdObjectSid(null);
                             }


                            // The account is created in the identity provider's own organisation,
                            // which is not necessarily the organisation of this request.
                            Long brokerOrgId = idp.getOrgId();

                            SecSignID idpUser ;

                            try {
                                // The login method recorded for the new account is OIDC, labelled
                                // with the provider's display name followed by its identifier in
                                // parentheses. For example, display name "Corp" and identifier
                                // "corp-id" give "Corp (corp-id)".
                                ac.getAccountService().createSecSignId(schroedingerUsername, null, brokerOrgId,
                                        userProfile, true, null,
                                        false,schroedingerUsername, null,
                                        new LoginMethodRef(LoginMethod2.OIDC,idp.getDisplayName() + " (" + idp.getIdentifier() + ")"),
                                        conn
                               );

                                // Reads the new account back in the same transaction; its user id
                                // is needed for the status change, group assignment, login history
                                // and group redirect lookup below.
                                idpUser = secSignIdBl.findByUsername(schroedingerUsername, brokerOrgId, true, conn);


                                // Activate the user, which was just now created

                                UserStatusService uss = new UserStatusService(ac, this.getAuthContext());

                        
                                // Sets status 1 on the new user, the same value the
                                // existing-account branch requires before it lets a user in. A
                                // failure is logged but does not stop the login.
                                try {

                                    String comment = "SecSign ID Create/SAML Login";
                                        
                                    UserStatus us = uss.getLastUserStatus(conn, idpUser.getUserIdId());

                                    uss.changeUserStatus(conn, us, 1L, comment, idpUser.getUserIdId(), null);

                                } catch(SQLException | StatusException | BoException ex) {

                                    Logger.logException(ex);

                                    Logger.logError("Can't set user to active for first OIDC login of '"
                                            + idpUser + "'.");

                                }

                                // Add the auto groups of the identity provider to the user

                                OidcAutoGroupDao oidcAutoGroupDao = new OidcAutoGroupDao(ac, getAuthContext());

                                // Failures in auto-group assignment are caught at the end of this
                                // block and only logged, so the account and login still go ahead,
                                // possibly without groups.
                                try
                                {
                                    List<OidcAutoGroup> autoGroupList = oidcAutoGroupDao.listAutoGroups(idp.getId(),this.getSessionOrgId(),conn);

                                    // The array has one slot per auto group. The loop fills each
                                    // slot in order or throws, so no slot stays null when the loop
                                    // completes.
                                    String[] autoGroups = new String[autoGroupList.size()];
                                    int i=0;

                                    for (OidcAutoGroup autoGroup : autoGroupList)
                                    {
                                        GenericUserGroupBo ugb = new GenericUserGroupBo(ac, this.getAuthContext());
                                        GenericUserGroup ug = null;

                                        try
                                        {
                                            ug=ugb.findById(autoGroup.getGenericUserGroupId(), conn);

                                            // A group named "Anonymous" in any letter case aborts
                                            // the whole assignment through the outer catch, so
                                            // none of the auto groups are assigned.
                                            if(ug.getName().equalsIgnoreCase("Anonymous"))
                                            {
                                                throw new ErrorCodeException("Cannot update users of usergroup 'Anonymous' since this group represents users that are anonymous.", 403);
                                            }
                                            autoGroups[i]= ug.getName();
                                            i++;
                                        }
                                        catch(Exception ex)
                                        {
                                            throw new ErrorCodeException("User groups of secsign id cannot be updated: " + ex.getMessage(), 500,ex);


                                        }
                                    }

                                    SecSignIdBL ss = new SecSignIdBL(ac, this.getAuthContext());
                                    List<Long> userIds = new ArrayList<Long>();

                                    UserRoleDao2 userDao2 = new UserRoleDao2(ac, this.getAuthContext());

                                    try
                                    {
                                        // The user id is looked up again by user name in the
                                        // session organisation and passed, together with all group
                                        // names, in a single role update.
                                        long id = ss.getUserIdIdByUsername(idpUser.getUserName(),this.getSessionOrgId(),conn);
                                       
                                        userIds.add(id);
                                        SecSignIdMemberRequest request = new SecSignIdMemberRequest();
                                        request.setUserIdId(id);

                                        request.setUserGroupNames(autoGroups);

                                        try
                                        {
                                            userDao2.updateUserRoles(conn,request);
                                        }
                                        catch(Exception e)
                                        {
                                            throw new ErrorCodeException("User groups of secsign id cannot be updated: " + e.getMessage(), 500,e);
                                        }
                                    }
                                    catch(Exception ex)
                                    {
                                        throw new ErrorCodeException("User groups of secsign id cannot be updated: " + ex.getMessage(), 500,ex);
                                    }
                                }
                                catch (Exception ex)
                                {
                                    Logger.logError("Error updating auto groups for external LDAP Directory " + idp.getId());
                                    Logger.logException(ex);
                                }
                            }
                            catch(CodedAuthException | SQLException ex) {

                                Logger.logException(ex);

                                throw new OidcUrlException("Could not find the authenticated SecSign ID in the database for IdP initiated OIDC Identity Broker: " + ex.getMessage(), 6);
                            }
                            try
                            {
                                // Opens a second kind of session, this time with the SecSign ID
                                // user name and with the last argument false, unlike the
                                // interactive onboarding session.
                                externLoginRequest = (ExternLoginRequest)this.openSession(
                                        null,
                                        schroedingerUsername,
                                        7,
                                        false);

                                externLoginRequest.setIdentityProvider(flow.getIdentityProvider());

                                externLoginRequest.setExternUserName(attribUsername);

                                // login returns the login time, which becomes the creation date of
                                // the history entry below.
                                Date loginTime = externLoginRequest.login(conn);

                                SecSignIdUseBl ssiuBl = new SecSignIdUseBl(ac, this.getAuthContext());

                                try {

                                    // Records the OIDC login in the SecSign ID use history, with
                                    // the provider identifier, display name, browser address and
                                    // user agent. Failures here are logged only, so a login is
                                    // never refused because its history could not be written.
                                    SecSignIDUse iu = new SecSignIDUse();

                                    iu.setSecSignIdId(idpUser.getSecSignIdId());
                                    iu.setSecSignIdUseTypeId(Long.valueOf(28L));
                                    iu.setServiceIpAddr("");
                                    iu.setServiceStatedAddr(flow.getIdentityProvider().getIdentifier());
                                    iu.setServiceType("OIDC");
                                    iu.setPluginName(flow.getIdentityProvider().getDisplayName());
                                    iu.setBrowserIpAddr(this.getRemoteAddress().getHostAddress());
                                    iu.setBrowserUserAgent(this.getRequest().getUserAgent());
                                    iu.setCreationDate(loginTime);

                                    ssiuBl.insert(iu, conn);

                                } catch(BoException | StatusException | SQLException ex) {

                                    Logger.logException(ex);

                                    Logger.logError("Can't set login history for OIDC login of '"
                                            + idpUser + "'.");
                                }

                                List<Cookie> cookies = new LinkedList<>();

                                cookies.add(externLoginRequest.createCookie());

                                // Redirect order when no target header was given: a single
                                // non-empty "UrlAfterLogin" group attribute of the user wins, then
                                // the provider's URL after login, then the base URL. The attribute
                                // is appended to the base URL as is, so base "B" and "/apps" give
                                // "B/apps". With two or more such attributes, the group value is
                                // ignored.
                                if (!redirectDefined) {
                                    // Without a target path use the URL after login of the identity provider or of the user's group
                                    OidcIdentityProv identityProvider = externLoginRequest.getIdentityProvider();
                                    if (null != identityProvider && StringUtils.isNotEmpty(identityProvider.getUrlAfterLogin())) {
                                        urlAfterLogin = identityProvider.getUrlAfterLogin();
                                    }

                                    UserGroupAttributeDao userDao = new UserGroupAttributeDao(ac, this.getAuthContext());
                                    try {
                                        List<UserGroupAttribute> urlAfterLoginAttributeList = userDao.findByUserAndName(idpUser.getUserIdId(), "UrlAfterLogin", conn);
                                        if (urlAfterLoginAttributeList.size() == 1) {
                                            UserGroupAttribute attr = urlAfterLoginAttributeList.get(0);
                                            String userValue = attr.getAttributeValue();
                                            if (!StringUtils.isEmpty(userValue)) {
                                                urlAfterLogin = baseUrl + userValue;
                                            }
                                        }
                                    } catch (SQLException ex) {
                                        String msg = "Could not fetch usergroup url during an identity broker login attempt. conflicted identity broker: '" + flow.getIdentityProvider().getName() + "' with the configured client_id " + flow.getIdentityProvider().getClientId() + "'. Errormessage: " + ex.getMessage();
                                        Logger.logError(msg);
                                        throw new OidcUrlException(msg, 6);
                                    }
                                }

                                // 303 makes the browser follow with a GET, carrying the new
                                // session cookie.
                                this.sendRedirect(urlAfterLogin, 303, cookies);

                            }
                            catch(ErrorCodeException ex) {
                                String msg = "Could not create a identity broker session to log in a user during an identity broker login attempt. conflicted identity broker: '" + flow.getIdentityProvider().getName() + "' with the configured client_id " + flow.getIdentityProvider().getClientId() + "'. Errormessage: " + ex.getMessage();
                                Logger.logError(msg);
                                throw new OidcUrlException(msg, 6);
                            }
                         }
                     }

                 }
                 else{ // If secsign account is found

                     try {

                         UserStatusService uss = new UserStatusService(ac, this.getAuthContext());

                         UserStatus status = uss.getLastUserStatus(conn, secSignId.getUserIdId());

                         // Any status other than 1 refuses the login with the organisation's
                         // themed text 30000301, and no session is opened.
                         if(status.getUserStatusTypeId().longValue() != 1L) {

                             String errorMessage = ac.getOrgTheme(orgId).getText("30000301", this.getLanguage());

                             Logger.logWarning("Can't login user by OIDC, as the internal user '" +
                                     secSignId + "' is deactivated (userStatusType=" + status.getUserStatusTypeId() + ").");

                             this.sendFailure(errorMessage, null, conn);

                             return;
                         }

                     } catch(SQLException | StatusException ex) {

                         Logger.logException(ex);

                         String msg = "Can't check state for OIDC Login of internal user '"
                                 + secSignId.getName() + "'.";

                         Logger.logError(msg);

                         throw new OidcUrlException(msg, 6);
                     }

                     // Create user server session with secsignid as principle id
                     Logger.logVerbose("User '" + secSignId.getUserName() + "' found for Azure user '" + flow.getUserAttribute("username") + "'. Create normal server session.");

                         // The profile refresh runs only when the SecSign ID has a user id;
                         // otherwise the profile is left as it is and the login continues.
                         if(null != secSignId.getUserIdId()) {

                             IdProfile up = null;

                             if (flow.getIdentityProvider().getUseGraphApi())
                                {
                                    GraphApiClient client = new GraphApiClient(
                                            idp.getTokenUrl(),
                                            ac.getTlsSessionCache(),
                                            idp.getClientId(),
                                            idp.getClientSecret(),
                                            auth,
                                            useJdkUrlConnection);

                                  // The Graph profile is looked up again with the username claim
                                  // read from the flow; it then has its fields pruned according to
                                  // the organisation's profile configuration.
                                  up = client.getUserProfile(flow.getUserAttribute("username"));

                                    IdProfileConf conf;
                                    try {
                                        conf = SecPkiSessionRegistry.getInstance().getIdProfileConfService().getIdProfileConf(orgId);
                                    } catch (StatusException | ErrorCodeException | SQLException e) {
                                        throw new StatusException(e.getClass().getSimpleName() + " on getProfileConfiguration for Azure AD attributes overwrite", e);
                                    }

                                    // Editable fields are not overwritten; empty fields are listed to be cleared
                                     List<String> nullProfileFields = new ArrayList<>();
                                     // Each field follows the same rule. If the user may edit it,
                                     // the Graph value is set to null, and if not and the Graph
                                     // value is empty, the field name is listed for clearing. For
                                     // example, a non-editable, empty city adds "city", while an
                                     // editable city is left out of the list.
                                     if(Boolean.TRUE.equals(conf.getEmailAddressEdit()))
                                    {
                                        up.setEmailAddress(null);
                                    }
                                    else if(StringUtils.isEmpty(up.getEmailAddress())) {
                                         nullProfileFields.add("emailAddress");
                                     }
                                    if(Boolean.TRUE.equals(conf.getLastNameEdit()))
                                    {
                                        up.setLastName(null);
                                    }
                                    else if(StringUtils.isEmpty(up.getLastName())) {
                                         nullProfileFields.add("lastName");
                                    }
                                    if(Boolean.TRUE.equals(conf.getFirstNameEdit()))
                                    {
                                        up.setFirstName(null);
                                    }
                                    else if(StringUtils.isEmpty(up.getFirstName())) {
                                         nullProfileFields.add("firstName");
                                     }
                                    if(Boolean.TRUE.equals(conf.getCompanyNameEdit()))
                                    {
                                        up.setCompanyName(null);
                                     }
                                   else if(StringUtils.isEmpty(up.getCompanyName())) {
                                        nullProfileFields.add("companyName");
                                    }
                                    if(Boolean.TRUE.equals(conf.getDepartmentEdit()))
                                    {
                                         up.setDepartment(null);
                                     }
                                    else if(StringUtils.isEmpty(up.getDepartment())) {
                                         nullProfileFields.add("department");
                                     }
                                    if(Boolean.TRUE.equals(conf.getLanguageEdit()))
                                    {
                                        up.setLanguage(null);
                                    }
                                    else if(StringUtils.isEmpty(up.getLanguage())) {
                                        nullProfileFields.add("language");
                                    }
                                    if(Boolean.TRUE.equals(conf.getMobilPhoneNrEdit()))
                                    {
                                        up.setMobilPhoneNr(null);
                                     }
                                   else if(StringUtils.isEmpty(up.getMobilPhoneNr())) {
                                         nullProfileFields.add("mobilPhoneNr");
                                     }
                                    if(Boolean.TRUE.equals(conf.getCityEdit()))
                                    {
                                        up.setCity(null);
                                    }
                                    else if(StringUtils.isEmpty(up.getCity()))
                                    {
                                         nullProfileFields.add("city");
                                     }
                                     if(Boolean.TRUE.equals(conf.getCountryEdit()))
                                     {
                                         up.setCountry(null);
                                     }
                                   else if(StringUtils.isEmpty(up.getCountry()))
                                    {
                                         nullProfileFields.add("country");

                                     }
                                     if(Boolean.TRUE.equals(conf.getZipCodeEdit()))
                                     {
                                         up.setZipCode(null);
                                     }
                                   else if(StringUtils.isEmpty(up.getZipCode()))
                                     {
                                         nullProfileFields.add("zipCode");

                                     }
                                     if(Boolean.TRUE.equals(conf.getStateEdit()))
                                     {
                                         up.setState(null);
                                     }
                                   else if(StringUtils.isEmpty(up.getState()))
                                     {
                                         nullProfileFields.add("state");

                                     }
                                     if(Boolean.TRUE.equals(conf.getAddress1Edit()))
                                     {
                                         up.setAddress1(null);
                                     }
                                   else if(StringUtils.isEmpty(up.getAddress1()))
                                     {
                                         nullProfileFields.add("address1");
                                     }

                                     // The list of fields to clear goes into the profile object,
                                     // since nulls in it are used to mean "keep the stored value".
                                     up.setUpdateNullAttributes(nullProfileFields.toArray(new String[0]));

                                    // The verified flags follow the values after pruning, so an
                                    // editable email address, which was set to null above, always
                                    // ends with verified set to false.
                                    if(StringUtils.isNotEmpty(up.getEmailAddress())) {
                                        up.setEmailAddressVerifd(Boolean.TRUE);
                                    }
                                    else{
                                        up.setEmailAddressVerifd(Boolean.FALSE);
                                    }
                                    if(StringUtils.isNotEmpty(up.getMobilPhoneNr())) {
                                        up.setMobilPhoneNrVerifd(Boolean.TRUE);
                                    }
                                    else{
                                        up.setMobilPhoneNrVerifd(Boolean.FALSE);
                                    }
                                    }
                                    else
                                    {
                                        // Fetching data from OIDC identity braker claims

                                        up = new IdProfile();

                                        // Claims-based refresh: only names, department, email and
                                        // user principal name come from claims; each of these that
                                        // is empty, and each field that is never set here, is
                                        // listed for clearing.
                                        String firstName = flow.getUserAttribute("given_name");
                                        String lastName = flow.getUserAttribute("family_name");
                                        String department = flow.getUserAttribute("department");
                                        String toBeverified = flow.getUserAttribute("email");

                                        String schroedingerUpn = flow.getUserAttribute("upn");

                                        up.setFirstName(firstName);
                                        up.setLastName(lastName);
                                        up.setDepartment(department);
                                        up.setEmailAddress(toBeverified);
                                        up.setUserPrincipalName(schroedingerUpn);

                                         List<String> nullProfileFields = new ArrayList<>();
                                         if(StringUtils.isEmpty(up.getEmailAddress())) {
                                             nullProfileFields.add("emailAddress");
                                         }
                                         if(StringUtils.isEmpty(up.getUserPrincipalName())) {
                                             nullProfileFields.add("userPrincipalName");
                                         }
                                         if(StringUtils.isEmpty(up.getLastName())) {
                                            nullProfileFields.add("lastName");
                                        }
                                        if(StringUtils.isEmpty(up.getFirstName())) {
                                            nullProfileFields.add("firstName");
                                         }
                                        if(StringUtils.isEmpty(up.getCompanyName())) {
                                            nullProfileFields.add("companyName");
                                        }
                                        if(StringUtils.isEmpty(up.getDepartment())) {
                                             nullProfileFields.add("department");
                                         }
                                        if(StringUtils.isEmpty(up.getLanguage())) {
                                             nullProfileFields.add("language");
                                         }
                                        if(StringUtils.isEmpty(up.getMobilPhoneNr())) {
                                             nullProfileFields.add("mobilPhoneNr");
                                         }
                                        if(StringUtils.isEmpty(up.getCity()))
                                        {
                                             nullProfileFields.add("city");
                                         }
                                         if(StringUtils.isEmpty(up.getCountry()))
                                         {
                                             nullProfileFields.add("country");

                                         }
                                         if(StringUtils.isEmpty(up.getZipCode()))
                                         {
                                             nullProfileFields.add("zipCode");

                                         }
                                         if(StringUtils.isEmpty(up.getState()))
                                         {
                                             nullProfileFields.add("state");

                                         }
                                         if(StringUtils.isEmpty(up.getAddress1()))
                                         {
                                             nullProfileFields.add("address1");

                                         }

                                         up.setUpdateNullAttributes(nullProfileFields.toArray(new String[0]));
                                    }


                             // Updates the profile row selected by the SecSign ID's user id;
                             // exactly one updated row is required, and 0 or more than 1 rolls
                             // back the request.
                             IdProfileDao upd = new IdProfileDao(ac, this.getAuthContext());
                                 IdProfile where = new IdProfile();

                                 where.setUserIdId(secSignId.getUserIdId());

                                 long ucount = -1;

                                 try {

                                     ucount = upd.updateProfile(up, where, conn);

                                 } catch(Exception ex) {

                                     String msg = "Could not update the IdProfile of ''" + secSignId.getUserName() +
                                             "' with the claims delivered by the identity provider: " +
                                             ex.getMessage();

                                     throw new OidcUrlException(msg, 6);
                                 }

                                 if(1L != ucount) {

                                     String msg = "The update of the IdProfile of ''" + secSignId.getUserName() +
                                             "' with the claims delivered by the identity provider updated " + ucount +
                                             " rows instead of 1.";

                                     throw new OidcUrlException(msg, 6);
                                 }

                                 Logger.logVerbose("Updated the profile of ''" + secSignId.getUserName() +
                                         "' with the claims delivered by the identity provider: " +
                                         " first name = '" + up.getFirstName() + "'" +
                                         ", last name = '" + up.getLastName() + "'" +
                                         ", department = '" + up.getDepartment() + "'" +
                                         ".");
                             }

        // Same redirect order as in automatic onboarding, using the matched SecSign ID's group
        // attributes. It runs only when no target header was given.
        if (!redirectDefined) {
            // Without a target path use the URL after login of the identity provider, a single URL after login of the user's group wins
            OidcIdentityProv identityProvider = flow.getIdentityProvider();
            if (null != identityProvider && StringUtils.isNotEmpty(identityProvider.getUrlAfterLogin())) {
                urlAfterLogin = identityProvider.getUrlAfterLogin();
            }

            UserGroupAttributeDao userDao = new UserGroupAttributeDao(ac, this.getAuthContext());
            try {
                List<UserGroupAttribute> urlAfterLoginAttributeList = userDao.findByUserAndName(secSignId.getUserIdId(), "UrlAfterLogin", conn);
                if (urlAfterLoginAttributeList.size() == 1) {
                    UserGroupAttribute attr = urlAfterLoginAttributeList.get(0);
                    String userValue = attr.getAttributeValue();
                    if (!StringUtils.isEmpty(userValue)) {
                        urlAfterLogin = baseUrl + userValue;
                    }
                }
            } catch (SQLException ex) {
                String msg = "Could not fetch usergroup url during an identity broker login attempt. conflicted identity broker: '" + flow.getIdentityProvider().getName() + "' with the configured client_id " + flow.getIdentityProvider().getClientId() + "'. Errormessage: " + ex.getMessage();
                Logger.logError(msg);
                throw new OidcUrlException(msg, 6);
            }
        }

                     // Logs in the matched account with a session for its SecSign ID user name,
                     // after choosing which LDAP directory backs the session.
                     try
                     {
                             externLoginRequest = (ExternLoginRequest)this.openSession(
                                     null,
                                     secSignId.getUserName(),
                                     7, false);
                             externLoginRequest.setIdentityProvider(flow.getIdentityProvider());

                                 LdapDirService ldapDirService = new LdapDirService(ac, null);
                                 OidcAttrSourceDao oidcAttrSourceDao = new OidcAttrSourceDao(ac,getAuthContext());
                                 // Every LDAP attribute source configured for the provider is
                                 // checked in list order. When the user exists in several
                                 // directories, the last one checked wins, and any connector error
                                 // aborts the login.
                                 List<OidcAttrSource> attrSources = oidcAttrSourceDao.listAttrSources(flow.getIdentityProvider().getId(), flow.getIdentityProvider().getOrgId(), conn);
                                 for (OidcAttrSource attrSource : attrSources) {
                                    try {
                                         LdapConnector ldapConnector = ldapDirService.getConnector(attrSource.getExtLDAPDirId(), flow.getIdentityProvider().getOrgId(), conn);

                                         if (ldapConnector.userExists(secSignId.getUserName())) {
                                             Logger.logVerbose("Found user " + secSignId.getUserName() + " in extLDAPDir with id " + ldapConnector.getExtLdapDirId() + " (" + ldapConnector.getLdapServerName() + "). Set as dir to use.");
                                             externLoginRequest.setLdapDir(ldapConnector.getExtLdapDir());
                                         } else {
                                             Logger.logVerbose("User " + secSignId.getUserName() + " not found in extLDAPDir with id " + ldapConnector.getExtLdapDirId() + " (" + ldapConnector.getLdapServerName() + ") ");
                                         }

                                     } catch (Exception ex) {
                                         throw new OidcUrlException("Could not get the active LDAP server to look up user details after the OIDC login.", 6, ex);
                                     }
                                 }

                             // The login time again dates the history entry, which uses the same
                             // fields as in automatic onboarding.
                             Date loginTime = externLoginRequest.login(conn);

                             SecSignIdUseBl ssiuBl = new SecSignIdUseBl(ac, this.getAuthContext());

                             try {

                                 SecSignIDUse iu = new SecSignIDUse();

                                 iu.setSecSignIdId(secSignId.getSecSignIdId());
                                 iu.setSecSignIdUseTypeId(Long.valueOf(28L));
                                 iu.setServiceIpAddr("");
                                 iu.setServiceStatedAddr(flow.getIdentityProvider().getIdentifier());
                                 iu.setServiceType("OIDC");
                                 iu.setPluginName(flow.getIdentityProvider().getDisplayName());
                                 iu.setBrowserIpAddr(this.getRemoteAddress().getHostAddress());
                                 iu.setBrowserUserAgent(this.getRequest().getUserAgent());
                                 iu.setCreationDate(loginTime);

                                 ssiuBl.insert(iu, conn);

                             } catch(BoException | StatusException | SQLException ex) {

                                 Logger.logException(ex);

                                 Logger.logError("Can't set login history for OIDC login of '"
                                         + secSignId + "'.");
                             }

                             List<Cookie> cookies = new LinkedList<>();

                             cookies.add(externLoginRequest.createCookie());

                             // The session cookie goes with a 303 redirect to the URL chosen
                             // above.
                             this.sendRedirect(urlAfterLogin, 303, cookies);

                         }
                         catch(ErrorCodeException | BoException | SQLException ex) {
                             String msg = "Could not create a identity broker session to log in a user during an identity broker login attempt. conflicted identity broker: '" + flow.getIdentityProvider().getName() + "' with the configured client_id " + flow.getIdentityProvider().getClientId() + "'. Errormessage: " + ex.getMessage();
                             Logger.logError(msg);
                             throw new OidcUrlException(msg, 6);
                         }
                     }

                    // For Microsoft providers that use the Graph API, a client built from this
                    // login's token is attached to the session. This happens after the response
                    // was produced, on the interactive, automatic and existing-account paths
                    // alike.
                    if (flow.isMicrosoftLogin() && flow.getIdentityProvider().getUseGraphApi())
                    {
                        GraphApiClient client = new GraphApiClient(idp.getTokenUrl(),
                                ac.getTlsSessionCache(),
                                idp.getClientId(),
                                idp.getClientSecret(),
                                auth,
                                useJdkUrlConnection);

                         externLoginRequest.setGraphClient(client);
                     }

            }
            else {
               // Reached only when the access token is already expired, so no account work
               // happens.
               this.sendFailure(
                       MessageCatalog.getMessage(
                               MessageCatalog.getBundle(getLanguage()),
                               70000001),
                       null,
                       conn);
            }

        } else if(requestPath.isOpenIdBrokerOnBoardingDone()) {

            // Finishes interactive onboarding with the session found by the "secsign-sessionid"
            // bearer token.
            Logger.logVerbose("Processing an OpenID-IdentityBroker-Onboarding-Done call.");

            // A missing or inactive session rolls the request back through the exception thrown
            // below.
            AbstractServerSession serverSession = this.loadActiveSession(this.getBearerToken("secsign-sessionid"), true);

            if(serverSession == null) {

                throw new OidcUrlException(
                        "OpenID Connect Identity Broker onboarding done request did not find the session.", 6);

            }
            ExternLoginRequest externLoginRequest = (ExternLoginRequest)serverSession;

            // The name stored on the onboarding session, the username claim, becomes the user name
            // of the new login session.
            String schroedingerUsername = externLoginRequest.getExternUserName();

            try {

                AbstractServerSession loginSession = this.openSession(
                        null,
                        schroedingerUsername,
                        7,
                        false);

                // The login session is logged in before the onboarding session is ended, so the
                // browser always leaves with the cookie of a logged-in session.
                loginSession.login(conn);

                externLoginRequest.end();

                List<Cookie> cookies = CollectionUtils.newList(new Cookie[] {loginSession.createCookie()});

                this.sendRedirect(urlAfterLogin, 303, cookies);

            }
            catch(ErrorCodeException | NullPointerException ex) {

                String msg = "Open ID Identity Broker OnBoarding Done Call encountered an error: "
                        + ex.getMessage();

                Logger.logError(msg);

                throw new OidcUrlException(msg, 2);
            }

        }

       /**
        * Call for Identity Broker Enrollment Page
        */
       else if(requestPath.isIdentityBrokerEnrollment()) {

             // Enrollment links the external user from the onboarding session to an existing
             // SecSign ID named in the "secsignid" form parameter.
             Logger.logVerbose("Processing an IdentityBroker-Enrollment call.");

             SecSignIdBL secSignIdBl = new SecSignIdBL(ac, null);

             AbstractServerSession currentSession = this.getCurrentServerSession();

             if(currentSession == null) {

                throw new OidcUrlException(
                        "OpenID Connect Identity Broker onboarding done request did not find the session.", 6);

            }

             // The current session must be the ExternLoginRequest made during interactive
             // onboarding, since its external user name is read here.
             String oidcUser = ((ExternLoginRequest)currentSession).getExternUserName();

             String secSignIdUsername = this.getParameter(new String[] {"secsignid"});

              SecSignID secSignId;

              try {

                 secSignId  = secSignIdBl.findByUsername(
                     secSignIdUsername, this.getSessionOrgId(), false, conn);

              } 
              catch(SQLException | StatusException ex) {

                 Logger.logException(ex);

                 // On a database error, the onboarding session is ended and the result of
                 // createSessionCookie is added as a header before the request rolls back.
                 currentSession.end();

                 this.addHeader(AbstractServerSession.createSessionCookie());

                 throw new OidcUrlException(
                     "Could not connect to database to find SecSign ID user.", 6);
             }

             if(secSignId != null) {

                 Logger.logVerbose("Creating an authentication session for SecSign ID '" +
                       secSignIdUsername + "' in an Identity Broker authorization request call.");

                 try {

                    // The new session carries the external user name from onboarding, so that the
                    // authorize-done step logs in a SecSign ID that is linked to that user.
                    ExternLoginRequest externLoginSession = (ExternLoginRequest)this.openSession(
                           null,
                           secSignIdUsername,
                           7,
                           true);

                     externLoginSession.setExternUserName(oidcUser);

                     // startAuthentication returns the session that replaces the onboarding
                     // session as the current one; the reload page is then rendered for it.
                     currentSession = this.startAuthentication(externLoginSession,
                                                            secSignIdUsername,
                                                            "SecSign ID Server",
                                                            baseUrl,
                                                            "SecSign ID IdentityBroker",
                                                            "SecSign ID Server",
                                                            true,
                                                            true,
                                                             conn);

                 }
                 catch(ErrorCodeException ex) {

                     Logger.logException(ex);

                     Logger.logError("OpenID Connect Identity Broker request failed to create a log-in session for SecSign ID='" + secSignIdUsername  + "': " + ex.getMessage());

                     currentSession.end();

                     this.addHeader(AbstractServerSession.createSessionCookie());

                     throw new OidcUrlException("Could not link the extern user '" +
                             oidcUser + "' to the SecSignId '" + secSignIdUsername + "'.", 6);

                }

                this.sendBuilder(new LoginReloadPage(this, conn).render());

             }
             else {

                 // An unknown SecSign ID shows the onboarding page again with message 70000002
                 // naming the entered ID, and the onboarding session stays open for another try.
                 Logger.logVerbose("SecSign ID '" + secSignIdUsername + "' does not exists.");
                
                 this.sendBuilder(new IdentityBrokerOnboardingPage(this, conn).render());

                 this.addMessage(MessageCatalog.getMessage(getLanguage(),
                         70000002, new String[] {secSignIdUsername}));
             }

         }
         else if(requestPath.isIdentityBrokerAuthorizeDone()) {


             // Completes the authorization that enrollment started by logging in the current
             // session and redirecting with its cookie.
             Logger.logVerbose("Processing an IdentityBrokerAuthorize Done call.");

             AbstractServerSession currentSession = this.getCurrentServerSession();

             if(currentSession == null) {

                 throw new OidcUrlException(
                         "OpenID Connect Identity Broker Authorize done request did not find the session.", 6);

             }

             ExternLoginRequest externLoginSession =  (ExternLoginRequest)currentSession;

             try {

                 externLoginSession.login(conn);
                 this.sendRedirect(urlAfterLogin, 303, CollectionUtils.newList(new Cookie[] {externLoginSession.createCookie()}));
             }
             catch(ErrorCodeException ex) {

                 Logger.logException(ex);

                 Logger.logError("OpenID Connect Identity Broker request failed to create a log-in session for SecSign ID='" + externLoginSession.getSecSignId() + "': " + ex.getMessage());

                 throw new OidcUrlException("Could not Log in User '" + externLoginSession.getSecSignId()
                         + "' during OpenID Connect Identity Broker Authorize done request.", 6);

             }

         }
         else if(requestPath.isOpenIdBrokerLogout()){

            // Logout uses the session named by the "secsign-server-session-id" bearer token; only
            // an identity broker session is logged out at the provider.
            Logger.logVerbose("Processing an IdentityBroker Logout call.");

            String identityId = getBearerToken("secsign-server-session-id");

            AbstractServerSession session = this.loadActiveSession(identityId, false);


            // A missing session also takes this branch, since instanceof is false for null. The
            // user is sent to baseUrl, and the logout process ends there.
            if(!(session instanceof ExternLoginRequest))
            {
                sendRedirect(baseUrl, 303, null);
                Logger.logWarning("Abort Logout process due to having no active Identitybroker Session.");
                return;
            }
            else
            {
                // The organisation for the provider lookup comes from the session's user when
                // there is one, otherwise from the session's identity provider; when both are
                // absent it stays null.
                Long orgId2 = null;
                
                UserId userId = session.getUserIdObject();
                    
                if(null != userId)
                {
                    orgId2 = userId.getOrgId();
                }
                else
                {
                    
                    OidcIdentityProv identityProvider = ((ExternLoginRequest)session).getIdentityProvider();
                    
                    if(null != identityProvider)
                    {
                        orgId2 = identityProvider.getOrgId();
                    }
                }
                    
                Logger.logVerbose("Session in IdentityBroker Logout Call is IdentityBrokerSession");

                // The provider name comes from the path, after the logout route prefix.
                String providerName = requestPath.getPath().substring("OpenIDIdentityBrokerLogout/".length());
                
                OidcFlow oidcFlow = new OidcFlow(this.getAuthContext(), providerName, orgId2);

                session.getSecSignId();

                // When the flow builds no logout URL, the browser goes to "/" instead.
                String logoutUrl = StringUtils.valueOrDefault(oidcFlow.buildLogoutUrl(conn),"/");

                // The local session is ended before the redirect, so the user is logged out here
                // even if the provider's logout page is never reached.
                session.end();

                this.sendRedirect(logoutUrl, 303, null);
            }

        }

    }

    /**
     * Builds an 8-character id from a secure random source. Each character is taken from 32
     * symbols: digits 1 to 9, a to h, j and k, m and n, and p to z, so 0, i, l and o never occur.
     * For example, next 20 maps to 'm' + 1 = 'n', and next 31 maps to 'p' + 10 = 'z'.
     */
    private static String generateRandomString() {

        char[] chars = new char[8];

        Random random = AppContext.getSecureRandom();

        for(int i = 0; i < 8; ++i)
        {
            // nextInt(32) gives 0 to 31, and the bands 9, 8, 2, 2 and 11 wide cover this range
            // exactly, so every symbol has the same chance.
            int next = random.nextInt(32);

            if(next < 9) {
                chars[i] = (char) ('1' + next);
            }
            else if(next < 17)
            {
                chars[i] = (char)('a' + (next - 9));
            }
            else if(next < 19)
            {
                chars[i] = (char)('j' + (next - 17));
            }
            else if(next < 21)
            {
                chars[i] = (char)('m' + (next - 19));
            }
            else
            {
                chars[i] = (char)('p' + (next - 21));
            }
        }

        return new String(chars);
    }

}
