/*
 * Provides the REST handlers for the current organization's OIDC identity providers. GET lists
 * providers, lists their names, returns one provider's details, or tests a provider's token
 * endpoint and, optionally, its graph API. POST creates or updates a provider and its linked
 * groups and attribute sources. PUT deletes the providers whose ids are given. Each handler checks
 * a permission through accessChecker first and leaves its output in the inherited resultMap.
 * executeGet and executePost load foundDefaultGroups, which syncExternalGroups later walks.
 * Loading details fills autoGroupMap and attrSourceMap, which buildCreateDialog then renders into
 * the HTML templates.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import welroren.mobile.bo.ExtLdapDir;
import welroren.mobile.bo.ExtUserGroup;
import welroren.mobile.bo.GenericUserGroup;
import welroren.mobile.bo.OidcAttrSource;
import welroren.mobile.bo.OidcAutoGroup;
import welroren.mobile.bo.OidcIdentityProv;
import welroren.mobile.bo.UsrGrpExtGrpMap;
import welroren.user.bo.UserGroup;

public class OidcIdentityProviderResource extends IdentityProviderResource {

    /**
     * Maps the reference id of each auto-assigned generic group, as a string, to that group's
     * name. getIdentityProviderDetails replaces it on each call, and buildCreateDialog serializes
     * it to JSON. It stays null until details have been loaded on this instance.
     */
    private Map<String, Object> autoGroupMap;
    /**
     * Maps each linked LDAP directory id, as a string, to a label of the form "name ( host )".
     * getIdentityProviderDetails rebuilds it on each call, and buildCreateDialog writes it out as
     * JSON.
     */
    private Map<String, Object> attrSourceMap;


    /**
     * Returns the inherited allowedMethods set unchanged.
     */
    @Override
    protected Set<Integer> getAllowedMethods() {
        return allowedMethods;
    }

    /**
     * Chooses the GET action from the path parameters. With redirect enabled, one parameter is
     * either the literal "TestPermissions" (test a provider built from the form) or a numeric id
     * (details). Two parameters must be an id followed by "TestPermissions" (test the stored
     * provider). Without redirect, the "names" info parameter gives the names map and anything
     * else gives the full list.
     */
    @Override
    protected void executeGet(AppContext appContext, Connection conn) throws SQLException, StatusException, ErrorCodeException {

        // Get the groups to map to external groups.
        this.foundDefaultGroups = getDefaultGroupNames(appContext, conn);

        if (this.isRedirectEnabled()) {
            if (this.getParamCount() == 1) {
                // Check if a provider should be tested
                if (getParam(0).equals("TestPermissions")) {
                    // No id is passed, so testIdentityProvider builds the provider from the
                    // submitted form fields when authorizationUrl is present.
                    resultMap = testIdentityProvider(null, appContext, conn);
                } else {
                    Long id = null;
                    try {
                        // Any non-numeric first segment, such as "abc", is logged and rejected
                        // with status 400 before any lookup happens.
                        id = getParamLong(0);
                    } catch (final NumberFormatException e) {
                        logger.logError("The value for '" + this.getParam(0) + "' is not numeric (" + this.getParam(0) + ")");
                        throw new StatusException(400, "Could not convert parameter to numeric during an identity provider get request.",
                                e);
                    }
                    resultMap = getIdentityProviderDetails(id, appContext, conn);
                }
            } else if (this.getParamCount() == 2) {
                // Check if a provider should be tested
                if (getParam(1).equals("TestPermissions")) {
                    Long id = null;
                    try {
                        id = getParamLong(0);
                    } catch (final NumberFormatException e) {
                        logger.logError("The value for '" + this.getParam(0) + "' is not numeric (" + this.getParam(0) + ")");
                        throw new StatusException(400, "Could not convert parameter to numeric during an identity provider get request.",
                                e);
                    }
                    // The first segment is parsed the same way as in the details case, so a
                    // non-numeric id is again rejected with 400.
                    resultMap = testIdentityProvider(id, appContext, conn);
                } else {
                    // A second segment other than the exact, case-sensitive "TestPermissions" is
                    // rejected.
                    throw unknownParameterError();
                }
            } else {
                // Zero parameters, or more than two, are rejected while redirect is enabled.
                throw unknownParameterError();
            }
        } else {
            if (containsInfoParam("names")) {
                resultMap = getProviderNames(appContext, conn);
            } else {
                resultMap = getIdentityProviderList(appContext, conn);
            }
        }
    }

    /**
     * Returns every provider of the organization, keyed by its id as a string, with toOidcMap
     * output as each value. It needs the list permission.
     */
    private final Map<String, Object> getIdentityProviderList(final AppContext appContext, final Connection conn)
            throws ErrorCodeException, SQLException, StatusException {

        if (!accessChecker.hasPermission("welroren.secsignid.rest.v1.OidcIdentityProvider.getOidcIdentityProviderList",
                appContext, conn)) {
            throw new ErrorCodeException(
                    "User '" + accessChecker.getUserName()
                            + "' is not allowed to get the list of OAuth identity providers.",
                    403);
        }

        final String onlyGraph = this.getFormValue("onlyGraph");
        // parseBoolean yields true only for "true", in any letter case. A missing or different
        // value lists all providers.
        final boolean onlyActiveGraphProviders = Boolean.parseBoolean(onlyGraph);
        final OidcIdentityProvDao dao = new OidcIdentityProvDao(appContext, getAuthContext());
        List<OidcIdentityProv> list;
        if (onlyActiveGraphProviders) {
            list = dao.listAllProviders(this.getOrganization(), conn);

            final Map resultMap = new HashMap();
            for (final OidcIdentityProv op : list) {
                // Boolean.TRUE.equals leaves out providers whose flag is null as well as false.
                // For example, provider 3 (graph on) and provider 5 (flag null) with
                // onlyGraph=true give {"3": ...}.
                if (Boolean.TRUE.equals(op.getUseGraphApi())) {
                    resultMap.put(String.valueOf(op.getId()), toOidcMap(op));
                }
            }

            return resultMap;
        } else {
            list = dao.listAllProviders(this.getOrganization(), conn);

            final Map resultMap = new HashMap();
            for (final OidcIdentityProv op : list) {
                resultMap.put(String.valueOf(op.getId()), toOidcMap(op));
            }

            return resultMap;
        }
    }

    /**
     * Uses the same permission as the full list but returns only an id-to-name map. For example,
     * providers 3 "Main" and 7 "Backup" give {"3":"Main","7":"Backup"}.
     */
    private final Map<String, Object> getProviderNames(final AppContext appContext, final Connection conn)
            throws ErrorCodeException, SQLException, StatusException {

        if (!accessChecker.hasPermission("welroren.secsignid.rest.v1.OidcIdentityProvider.getOidcIdentityProviderList",
                appContext, conn)) {
            throw new ErrorCodeException(
                    "User '" + accessChecker.getUserName()
                            + "' is not allowed to get the identity provider names",
                    403);
        }

        OidcIdentityProvDao dao = new OidcIdentityProvDao(appContext, getAuthContext());

        List<OidcIdentityProv> list = dao.listAllProviders(this.getOrganization(), conn);

        Map<String, Object> resultMap = new HashMap();
        for (OidcIdentityProv op : list) {
            resultMap.put(String.valueOf(op.getId()), op.getName());
        }

        return resultMap;
    }

    /**
     * Needs the update permission. When authorizationUrl is submitted, the provider is built in
     * memory from the form and never saved; otherwise the stored provider with this id is loaded.
     * The "token" key reports whether a client-credentials token could be fetched. When the
     * provider uses the graph API, one entry per tested URL is added as well.
     */
    private final Map<String, Object> testIdentityProvider(final Long id, final AppContext appContext, final Connection conn)
            throws ErrorCodeException, SQLException, StatusException {

        if (!accessChecker.hasPermission("welroren.secsignid.rest.v1.OidcIdentityProvider.updateOidcIdentityProvider",
                appContext, conn)) {
            throw new ErrorCodeException(
                    "User '" + accessChecker.getUserName()
                            + "' is not allowed to update the identity provider with id '" + id + "'",
                    403);
        }

        logger.logVerbose("Test OIDC Identity Provider with ID " + id + ".");

        final OidcIdentityProvDao dao = new OidcIdentityProvDao(appContext, getAuthContext());
        // Boolean.valueOf maps a missing or non-"true" value to false, so the graph tests run for
        // a form-built provider only when graphAPI is "true".
        final Boolean graphAPI = Boolean.valueOf(this.getFormValue("graphAPI"));
        OidcIdentityProv provider;
        if (this.getFormValue("authorizationUrl") != null) {
            provider = new OidcIdentityProv();
            provider.setName(this.getFormValue("name"));
            provider.setAuthorizationUrl(this.getFormValue("authorizationUrl"));
            provider.setTokenUrl(this.getFormValue("tokenUrl"));
            provider.setClientId(this.getFormValue("clientId"));
            provider.setClientSecret(this.getFormValue("clientSecret"));
            provider.setRedirectUri(this.getFormValue("redirectUri"));
            provider.setAuthPrompt(this.getFormValue("authPrompt"));
            // A missing authScope falls back to ".default" and a missing claimIdentity falls back
            // to "upn". createIdentityProvider and updateIdentityProvider use the same defaults.
            provider.setAuthScope((this.getFormValue("authScope") == null) ? ".default" : this.getFormValue("authScope"));
            provider.setClaimIdentity((this.getFormValue("claimIdentity") == null) ? "upn" : this.getFormValue("claimIdentity"));
            provider.setUrlAfterLogin(this.getFormValue("urlafterlogin"));
            provider.setOnBoarding(Boolean.valueOf(this.getFormValue("onBoarding")));
            provider.setUseGraphApi(graphAPI);
        } else {
            provider = dao.findProviderByIdAndOrg(id, this.getOrganization(), conn);
        }

        final boolean useUrlConnection = appContext.getSettings().isUseJdkUrlConnection();
        // The token request uses the provider's token URL, client id, secret and scope, the
        // application's proxy settings, and the configured choice of HTTP connection.
        final TokenRequest oauthClient = new TokenRequest(provider.getTokenUrl(), appContext.getProxyConfig(),
                (AuthContext2) null, provider.getClientId(), provider.getClientSecret(), provider.getAuthScope(), null,
                useUrlConnection);

        try {
            final String tokenResult = oauthClient.requestClientCredentialsToken(".default");
            // A null result and a thrown exception both produce the same message, so the caller
            // cannot tell them apart; only the log separates them.
            if (tokenResult != null) {
                resultMap.put("token", "Success");
            } else {
                resultMap.put("token", "Problem retrieving Token, Check Log for more information.");
            }
        } catch (final Exception e) {
            logger.logException(e, "Failed to receive token while testing the identity provider '" + provider.getName() + "' with the id '" + provider.getId() + "'.");
            resultMap.put("token", "Problem retrieving Token, Check Log for more information.");
        }

        if (Boolean.TRUE.equals(provider.getUseGraphApi())) {
            final GraphApiClient oidcGraphClient = new GraphApiClient(provider.getTokenUrl(), appContext.getProxyConfig(),
                    provider.getClientId(), provider.getClientSecret(), null, appContext.getSettings().isUseJdkUrlConnection());
            try {
                // The token request and the graph tests share one try. A failure in either is
                // logged, and whatever results were recorded are still read below.
                oidcGraphClient.runGraphTests(oidcGraphClient.requestClientCredentialsToken(".default"));
            }catch (final Exception e) {
                logger.logError(e.getMessage());
            }


            // The results are read as URL-to-HTTP-status entries through an unchecked cast of the
            // raw map.
            Map<String, Integer> graphTestResultMap =  (Map) oidcGraphClient.getTestResults();

            graphTestResultMap.forEach((URLstring, statusCode) -> {
                // Only status 200 counts as success. For example, {"/users": 200, "/groups": 403}
                // gives "/users" -> "Success" and "/groups" -> the failure text.
                if (statusCode == 200) {
                    resultMap.put(URLstring, "Success");
                } else {
                    resultMap.put(URLstring, "Test failed. Check Log for details or deactivate GraphAPI");
                }
            });
        }

        return resultMap;
    }

    /**
     * Needs the details permission. It loads the provider by id within the organization and adds
     * its auto groups and attribute sources, each as a map and as a comma-joined string. Each
     * section has its own try, so a failure there is only logged: that section's keys are left
     * out, and the provider data is still returned.
     */
    protected Map<String, Object> getIdentityProviderDetails(final Long id, final AppContext ap, final Connection conn)
            throws ErrorCodeException, SQLException {

        if (!accessChecker.hasPermission("welroren.secsignid.rest.v1.OidcIdentityProvider.getOidcIdentityProviderDetails",
                ap, conn)) {
            throw new ErrorCodeException(
                    "User '" + accessChecker.getUserName()
                            + "' is not allowed to get the identity provider with id '" + id + "'",
                    403);
        }

        try {
            OidcIdentityProv provider = new OidcIdentityProvDao(ap, getAuthContext()).findProviderByIdAndOrg(id, this.getOrganization(), conn);
            // A null provider falls through to the not-found error at the end of the method.
            if (provider != null) {
                Map resultMap = toOidcMap(provider);

                OidcAutoGroupDao autoGroupDao = new OidcAutoGroupDao(ap, getAuthContext());
                try {
                    // A fresh map is assigned to the field before filling, so buildCreateDialog
                    // sees only this request's groups.
                    autoGroupMap = new HashMap();
                    StringBuilder autoGroupString = new StringBuilder();
                    List<OidcAutoGroup> autoGroup = autoGroupDao.listAutoGroups(id, this.getOrganization(), conn);
                    if (!autoGroup.isEmpty()) {
                        GenericUserGroupBo groupBo = new GenericUserGroupBo(ap, getAuthContext());
                        for (OidcAutoGroup autoGroupItem : autoGroup) {
                            Long idGroup = autoGroupItem.getGenericUserGroupId();
                            String nameGroup = groupBo.getGroupName(idGroup, conn);

                            GenericUserGroup genericUserGroup = groupBo.findById(idGroup, conn);
                            // The key is the generic group's reference id, not its own id. This
                            // matches the ids that create and update receive and resolve through
                            // getOrCreateByRef.
                            autoGroupMap.put(String.valueOf(genericUserGroup.getRefId()), nameGroup);
                            // Joins names with commas and no leading comma. For example, groups
                            // "Admins" then "Users" give "Admins,Users".
                            if (autoGroupString.length() == 0) {
                                autoGroupString.append(nameGroup);
                            } else {
                                autoGroupString.append(("," + nameGroup));
                            }
                        }
                    }
                    resultMap.put("autogroup", autoGroupMap);
                    // The StringBuilder itself is stored, not a String made from it.
                    resultMap.put("autogroupString", autoGroupString);
                } catch (Exception e) {
                    logger.logException(e, "Error updating auto groups for OIDC IdP " + id);
                }


                OidcAttrSourceDao attrSourceDao = new OidcAttrSourceDao(ap, getAuthContext());
                LdapDirService dirService = new LdapDirService(ap, getAuthContext());
                try {
                    attrSourceMap = new HashMap();
                    StringBuilder groupString = new StringBuilder();
                    List<OidcAttrSource> attrSource = attrSourceDao.listAttrSources(id, this.getOrganization(), conn);
                    if (!attrSource.isEmpty()) {
                        for (OidcAttrSource item : attrSource) {
                            Long idSource = item.getExtLDAPDirId();
                            // Each attribute source points to an LDAP directory, and the directory
                            // is looked up within the organization to get its name and host.
                            ExtLdapDir ldapDir = dirService.getDirectory(idSource, this.getOrganization(), conn);
                            String nameSource = ldapDir.getDirectoryName();
                            
                            // For example, a directory named "Main" on host "dir1" is stored as
                            // "Main ( dir1 )" under its id.
                            attrSourceMap.put(String.valueOf(ldapDir.getId()), nameSource + " ( " + ldapDir.getHost() + " )");
                            if (groupString.length() == 0) {
                                groupString.append(nameSource + " ( " + ldapDir.getHost() + " )");
                            } else {
                                groupString.append(("," + nameSource + " ( " + ldapDir.getHost() + " )"));
                            }
                        }
                    }
                    resultMap.put("attrsource", attrSourceMap);
                    resultMap.put("attrsourcestring", groupString);
                } catch (Exception e) {
                    logger.logException(e, "Error updating attr source for SAML IdP " + id);
                }

                return resultMap;
            }
        } catch (StatusException e) {
            // A StatusException from the lookup is reported as the provider not being found.
            throw this.createItemNotFoundError("OidcIdentityProv", id, e);
        }

        throw this.itemNotFoundError("OidcIdentityProv", id);
    }

    /**
     * With redirect enabled, exactly one numeric parameter selects the provider to update; any
     * other count is rejected. Without redirect, a new provider is created from the form.
     */
    @Override
    protected void executePost(final AppContext ap, final Connection conn)
            throws SQLException, StatusException, ErrorCodeException {

        // Get the groups to map to external groups.
        this.foundDefaultGroups = getDefaultGroupNames(ap, conn);

        if (this.isRedirectEnabled()) {
            if (this.getParamCount() != 1) {
                throw this.wrongParameterCountError();
            }
            // Update the already existing identity provider.
            Long providerId;
            try {
                providerId = this.getParamLong(0);
            } catch (final NumberFormatException e) {
                logger.logError("The value for '" + this.getParam(0) + "' is not numeric (" + this.getParam(0) + ")");
                // A non-numeric id is rejected with status 400.
                throw new StatusException(400, "Could not convert parameter to numeric during an identity provider post request.",
                        e);
            }
            resultMap = this.updateIdentityProvider(providerId, ap, conn);
        } else {
            // Create a new identity provider.
            resultMap = this.createIdentityProvider(ap, conn);
        }
    }

    /**
     * Needs the create permission. It checks urlafterlogin, creates the provider with the same
     * scope and claim defaults as the test, and syncs external group mappings for the new
     * provider. It then replaces the provider's auto groups and, if sent, its attribute sources.
     * Any exception in the block, including permission errors from syncExternalGroups, is rethrown
     * as a 500 ErrorCodeException.
     */
    private final Map<String, Object> createIdentityProvider(final AppContext appContext, final Connection conn)
            throws ErrorCodeException, SQLException, StatusException {

        if (!accessChecker.hasPermission("welroren.secsignid.rest.v1.OidcIdentityProvider.createOidcIdentityProvider",
                appContext, conn)) {
            throw new ErrorCodeException(
                    "User '" + accessChecker.getUserName()
                            + "' is not allowed to create a identity provider.",
                    403);
        }

        String urlAfterLogin = this.getFormValue("urlafterlogin");

        // Only a non-empty urlafterlogin goes through validateRedirectUrl; an empty or missing one
        // is passed on as it is.
        if (!StringUtils.isEmpty(urlAfterLogin)) {
            urlAfterLogin = validateRedirectUrl(urlAfterLogin);
        }

        final OidcIdentityProvDao dao = new OidcIdentityProvDao(appContext, getAuthContext());
        final Boolean graphAPI = Boolean.valueOf(this.getFormValue("graphAPI"));
        OidcIdentityProv createdProvider = null;
        try {
            // Create the provider
            createdProvider = dao.createProvider(this.getFormValue("name"), this.getFormValue("authorizationUrl"),
                    this.getFormValue("tokenUrl"), this.getFormValue("clientId"), this.getFormValue("clientSecret"), this.getFormValue("redirectUri"),
                    this.getFormValue("authPrompt"), (this.getFormValue("authScope") == null) ? ".default" : this.getFormValue("authScope"),
                    (this.getFormValue("claimIdentity") == null) ? "upn" : this.getFormValue("claimIdentity"),
                    this.getFormValue("extUserGroup"), urlAfterLogin, Boolean.valueOf(this.getFormValue("onBoarding")), Boolean.valueOf(this.getFormValue("active")), (graphAPI),
                    this.getOrganization(), conn);

            // Synchronize the external groups for this identity provider.
            syncExternalGroups(appContext, conn, createdProvider);


            GenericUserGroupBo groupBo = new GenericUserGroupBo(appContext, getAuthContext());
            String[] itemids = this.getFormValues("autoGroupOIDC");
            // When the field is not sent, an empty array is used, so replaceAutoGroups below is
            // called with no ids.
            if (itemids == null) {
                itemids = StringUtils.EMPTY_ARRAY;
            }
            Long[] paramactionids = new Long[itemids.length];
            for (int i = 0; i < itemids.length; i++) {
                // A non-numeric id throws NumberFormatException, which the catch below turns into
                // a 500.
                Long _id = Long.valueOf(itemids[i]);
                // Each submitted value is a reference id under type 1. It is resolved to a generic
                // group, created if needed, and that group's own id is what gets stored as an auto
                // group.
                GenericUserGroup newGroup = groupBo.getOrCreateByRef(Long.valueOf(1), _id, this.getOrganization(), conn);
                paramactionids[i] = newGroup.getId();
            }
            OidcAutoGroupDao autoGroupDao = new OidcAutoGroupDao(appContext, getAuthContext());
            autoGroupDao.replaceAutoGroups(paramactionids, createdProvider.getId(), this.getOrganization(), conn);

            String[] attrSourceIds = this.getFormValues("attrsourceOIDC");
            // A missing field leaves attribute sources untouched, while an empty array clears
            // them.
            if (attrSourceIds != null) {
                List<Long> paramAttrSourceIds = new ArrayList<Long>();
                OidcAttrSourceDao attrSourceDao = new OidcAttrSourceDao(AppContext.getDefault(), getAuthContext());
                if (attrSourceIds.length == 0) {
                    attrSourceDao.replaceAttrSources(new Long[0], createdProvider.getId(), this.getOrganization(), conn);
                } else {
                    for (String attrSourceId: attrSourceIds) {
                        Long _id = Long.valueOf(attrSourceId);
                        paramAttrSourceIds.add(_id);
                    }
                    // The list holds at least one id here, so toArray returns an array with
                    // exactly those ids.
                    attrSourceDao.replaceAttrSources(paramAttrSourceIds.toArray(new Long[1]), createdProvider.getId(), this.getOrganization(), conn);
                }
            }

        } catch (final Exception e) {
            throw new ErrorCodeException(
                    "OIDC identity provider could not be created by user '" + accessChecker
                            .getUserName() + "' " + e.getMessage(),
                    500, e);
        }

        return toOidcMap(createdProvider);
    }

    /**
     * Needs the update permission and has two modes. If "active" is sent, or update is "status",
     * only the active state changes and the provider map is returned. Otherwise the full update
     * syncs external groups, rewrites the properties, replaces auto groups and attribute sources,
     * and returns fresh details.
     */
    private final Map<String, Object> updateIdentityProvider(final Long id, final AppContext appContext, final Connection conn)
            throws ErrorCodeException, SQLException, StatusException {

        if (!accessChecker.hasPermission("welroren.secsignid.rest.v1.OidcIdentityProvider.updateOidcIdentityProvider",
                appContext, conn)) {
            throw new ErrorCodeException(
                    "User '" + accessChecker.getUserName()
                            + "' is not allowed to update the identity provider with id '" + id + "'",
                    403);
        }

        final OidcIdentityProvDao dao = new OidcIdentityProvDao(appContext, getAuthContext());

        if ((this.getFormValue("active") != null) || "status".equals(this.getFormValue("update"))) {
            Boolean active;

            // An explicit "active" value wins over the status combo box.
            if ((this.getFormValue("active") != null)) {
                active = Boolean.valueOf(this.getFormValue("active"));
            } else {
                // Status selected via combo box.
                active = (this.getFormValue("status").equals("1")) ? true : false;
            }

            OidcIdentityProv provider;
            try {
                // Update the state of the identity provider.
                provider = dao.updateProviderState(active, id, this.getOrganization(), conn);
            } catch (final Exception e) {
                throw new ErrorCodeException(
                        "State of OIDC Identity provider could not be updated by user '" + accessChecker
                                .getUserName() + "' " + e.getMessage(),
                        500, e);
            }

            return toOidcMap(provider);

        } else {
            String urlAfterLogin = this.getFormValue("urlafterlogin");

            if (!StringUtils.isEmpty(urlAfterLogin)) {
                urlAfterLogin = validateRedirectUrl(urlAfterLogin);
            }

            // Get the provider prior to the update.
            final OidcIdentityProv provider = dao.findProviderByIdAndOrg(id, this.getOrganization(), conn);

            // Synchronize the external groups for this identity provider.
            syncExternalGroups(appContext, conn, provider);

            final Boolean graphAPI = Boolean.valueOf(this.getFormValue("graphAPI"));

            // Update the properties of the identity provider using a DAO.
            try {
                dao.updateProvider(this.getFormValue("name"), this.getFormValue("authorizationUrl"),
                        this.getFormValue("tokenUrl"), this.getFormValue("clientId"), this.getFormValue("clientSecret"), this.getFormValue("redirectUri"),
                        this.getFormValue("authPrompt"), (this.getFormValue("authScope") == null) ? ".default" : this.getFormValue("authScope"),
                        (this.getFormValue("claimIdentity") == null) ? "upn" : this.getFormValue("claimIdentity"),
                        this.getFormValue("extUserGroup"), urlAfterLogin, Boolean.valueOf(this.getFormValue("onBoarding")), (graphAPI), id, this.getOrganization(), conn);


                GenericUserGroupBo groupBo = new GenericUserGroupBo(appContext, getAuthContext());
                // When autoGroupBox is not "true", all auto groups are cleared, whatever
                // autoGroupOIDC holds. When it is "true", they are replaced by the submitted
                // reference ids, resolved as in create.
                if (Boolean.parseBoolean(this.getFormValue("autoGroupBox"))) {
                    String[] itemids = this.getFormValues("autoGroupOIDC");
                    if (itemids == null) {
                        itemids = StringUtils.EMPTY_ARRAY;
                    }
                    Long[] paramactionids = new Long[itemids.length];
                    for (int i = 0; i < itemids.length; i++) {
                        Long _id = Long.valueOf(itemids[i]);
                        GenericUserGroup newGroup = groupBo.getOrCreateByRef(Long.valueOf(1), _id, this.getOrganization(), conn);
                        paramactionids[i] = newGroup.getId();
                    }
                    OidcAutoGroupDao autoGroupDao = new OidcAutoGroupDao(appContext, getAuthContext());
                    autoGroupDao.replaceAutoGroups(paramactionids, id, this.getOrganization(), conn);
                } else {
                    Long[] paramactionids = new Long[0];
                    OidcAutoGroupDao autoGroupDao = new OidcAutoGroupDao(appContext, getAuthContext());
                    autoGroupDao.replaceAutoGroups(paramactionids, id, this.getOrganization(), conn);
                }

                String[] attrSourceIds = this.getFormValues("attrsourceOIDC");
                // As in create, a missing field keeps the current attribute sources and an empty
                // array clears them.
                if (attrSourceIds != null) {
                    List<Long> paramAttrSourceIds = new ArrayList<Long>();
                    OidcAttrSourceDao attrSourceDao = new OidcAttrSourceDao(AppContext.getDefault(), getAuthContext());
                    if (attrSourceIds.length == 0) {
                        attrSourceDao.replaceAttrSources(new Long[0], provider.getId(), this.getOrganization(), conn);
                    } else {
                        for (String attrSourceId: attrSourceIds) {
                            Long _id = Long.valueOf(attrSourceId);
                            paramAttrSourceIds.add(_id);
                        }
                        attrSourceDao.replaceAttrSources(paramAttrSourceIds.toArray(new Long[1]), provider.getId(), this.getOrganization(), conn);
                    }
                }

                // Reloading through getIdentityProviderDetails returns the stored state and also
                // refreshes autoGroupMap and attrSourceMap for the template.
                return getIdentityProviderDetails(id, appContext, conn);
            } catch (final Exception e) {
                throw new ErrorCodeException(
                        "OIDC Identity provider could not be updated by user '" + accessChecker
                                .getUserName() + "' " + e.getMessage(),
                        500, e);
            }
        }
    }

    /**
     * Reconciles the external groups (type 2) mapped to each default user group with the names
     * submitted in the form field named after that group. Names are used only when
     * externalGroupBox is "true"; otherwise the list is empty and every type-2 mapping of those
     * groups is removed. Unlisted type-2 mappings are deleted, and missing ones are created for
     * this provider. The group hierarchy is rebuilt after each change, and any failure is rethrown
     * as a 400 ErrorCodeException.
     */
    private final void syncExternalGroups(final AppContext appContext, final Connection conn, final OidcIdentityProv provider)
            throws ErrorCodeException {
        final ExtUserGroupService extUserGroupSrv = new ExtUserGroupService(appContext, getAuthContext());
        final UserGroupDao2 userGroupDao = new UserGroupDao2(appContext, getAuthContext());
        final GroupAssignmentService groupAssignService = new GroupAssignmentService(appContext, getAuthContext());

        final GenericUserGroupBo genericUserGroupDao = new GenericUserGroupBo(appContext, getAuthContext());
        final Boolean extGroupActiv = Boolean.valueOf(this.getFormValue("externalGroupBox"));

        logger.logVerbose("External groups activated is '" + extGroupActiv + "'");
        try {

            // For all the standard groups.
            for (final String grpName : this.foundDefaultGroups) {
                logger.logVerbose("Get external groups for '" + grpName + "'");

                // Collect the external group names to synchronize.
                String[] foundExtGroups = StringUtils.EMPTY_ARRAY;
                if (extGroupActiv) {
                    foundExtGroups = this.getFormValues(grpName);
                    if (foundExtGroups != null) {
                        logger.logVerbose("External groups for '" + grpName + "' is " + Arrays.toString(foundExtGroups));

                        // A single empty string, as an empty select control may post, is treated
                        // as no names.
                        if (foundExtGroups.length == 1 && foundExtGroups[0].isEmpty()) {
                            foundExtGroups = StringUtils.EMPTY_ARRAY;
                        }
                    } else {
                        foundExtGroups = StringUtils.EMPTY_ARRAY;
                    }
                }

                // Get the corresponding user group.
                final UserGroup sourceGroup = userGroupDao.findByName(grpName, this.getOrganization(), conn);
                // Default groups that don't exist in the organization are skipped.
                if (sourceGroup != null) {
                    final Long groupId = sourceGroup.getId();
                    logger.logVerbose("ID for group '" + grpName + "' is " + groupId);

                    // Delete all external groups that are not allowed.
                    final List<UsrGrpExtGrpMap> groupMappings = groupAssignService.listByUserGroup(groupId, conn);
                    // Removal matches mappings by external group type and name only, not by the
                    // provider that created the external group.
                    if (!groupMappings.isEmpty()) {
                        for (final UsrGrpExtGrpMap mapping : groupMappings) {
                            final Long externalGroupId = mapping.getExtUserGroupId();

                            // Get the external group.
                            final ExtUserGroup extUserGroup = extUserGroupSrv.getGroup(externalGroupId, false, conn);
                            // Only external groups of type 2, the type this method creates below,
                            // can be removed.
                            if (extUserGroup.getType().equals(Long.valueOf(2))) {
                                final String extGrpName = extUserGroup.getName();

                                // Check if this is in the list of the external groups from the GUI.
                                boolean found = false;
                                // Names are compared exactly and with letter case, so "Staff" does
                                // not match "staff".
                                for (final String extGrp : foundExtGroups) {
                                    if (extGrp.equals(extGrpName)) {
                                        found = true;
                                        break;
                                    }
                                }

                                // We did not find this group in the list of selected groups => remove
                                if (!found) {
                                    // The permission is checked only when a mapping is about to be
                                    // removed. A denial is caught by the outer catch and rethrown
                                    // as a 400.
                                    if (!accessChecker.hasPermission(
                                            "welroren.secsignid.rest.v1.ExtUserGroup.createExtUserGroup",
                                            appContext, conn)) {
                                        throw new ErrorCodeException(
                                                "User '" + accessChecker.getUserName()
                                                        + "' is not allowed to create an external user group.",
                                                403);
                                    }
                                    // The assignment mapping is removed first, then the generic
                                    // group mapping, and then the cached hierarchy is rebuilt so
                                    // that later lookups no longer see the link.
                                    groupAssignService.deleteMapping(externalGroupId, groupId, conn);
                                    genericUserGroupDao.removeMapping(externalGroupId, groupId, conn);
                                    appContext.getCachedResolver(this.getOrganization()).rebuildHierarchy(conn, true);
                                }
                            }
                        }
                    }

                    // Add all new external groups that are now enabled.
                    for (final String extGrpName : foundExtGroups) {
                        if (!accessChecker.hasPermission("welroren.secsignid.rest.v1.ExtUserGroup.createExtUserGroup",
                                appContext, conn)) {
                            throw new ErrorCodeException(
                                    "User '" + accessChecker.getUserName()
                                            + "' is not allowed to create an external user group.",
                                    403);
                        }

                        // Get or create the external group by given name.
                        logger.logVerbose("Get or create external group '" + extGrpName + "'");
                        // Finds or creates the type-2 external group for this provider and name,
                        // then makes sure a generic group mirrors it.
                        final ExtUserGroup extUserGroup = extUserGroupSrv.getOrCreateGroup(Long.valueOf(2), provider.getId(),
                                extGrpName, this.getOrganization(), conn);
                        genericUserGroupDao.getOrCreate(Long.valueOf(2), extUserGroup.getId(), extUserGroup.getName(), this.getOrganization(), conn);

                        // Get the corresponding user group.
                        final Long grpId = userGroupDao.findByName(grpName, this.getOrganization(), conn).getId();
                        logger.logVerbose("GroupID to save is '" + grpId + "'");

                        // Now, check out if the mapping has already been created.
                        boolean exists = false;
                        // The existing-mapping check skips duplicates. If "Staff" is submitted
                        // twice, the first pass creates the mapping and the second finds it and
                        // adds nothing.
                        final List<UsrGrpExtGrpMap> extUserGroups = groupAssignService.listByExtGroup(extUserGroup.getId(), conn);
                        for (final UsrGrpExtGrpMap mapping : extUserGroups) {
                            if (mapping.getUserGroupId().equals(grpId)) {
                                exists = true;
                                break;
                            }
                        }

                        // If it does not exist, add it.
                        if (!exists) {
                            groupAssignService.createMapping(grpId, extUserGroup.getId(), conn);
                            // The hierarchy is rebuilt after a mapping was added, as it is
                            // after each removal above.
                            logger.logVerbose("Rebuild group hierarchy after adding '" + extUserGroup.getId() + "' -> '" + grpId + "'");

                            // Re-build the internal group hierarchy info's.
                            appContext.getCachedResolver(this.getOrganization()).rebuildHierarchy(conn, true);
                        }
                    }
                }
            }
        } catch (final Exception e) {
            throw new ErrorCodeException("Error creating external user group mappings: " + e.getMessage(),
                    400, e);
        }
    }

    /**
     * Deletes providers, taking the ids from the single path parameter, which getParamLongArray
     * parses into an array of ids. Ids not found in the organization are skipped without error;
     * any other parameter count is rejected.
     */
    @Override
    protected void executePut(final AppContext ap, final Connection conn) throws SQLException, StatusException, ErrorCodeException {

        if (this.isRedirectEnabled()) {
            if (this.getParamCount() == 1) {
                final OidcIdentityProvDao dao = new OidcIdentityProvDao(ap, getAuthContext());

                // Collect all the identity provider IDs to delete.
                Long[] ids;
                try {
                    // A non-numeric entry rejects the whole request with status 400 before
                    // anything is deleted.
                    ids = this.getParamLongArray(0);
                } catch (final NumberFormatException e) {
                    logger.logError("The value for '" + this.getParam(0) + "' is not numeric (" + this.getParam(0) + ")");
                    throw new StatusException(400,
                            "Could not convert parameter to numeric during an identity provider delete request.", e);
                }

                if (ids != null) {
                    // Check if we could actually find the providers that should be deleted.
                    for (final Long id : ids) {
                        final OidcIdentityProv provider = dao.findProviderByIdAndOrg(id, this.getOrganization(), conn);
                        if (provider != null) {
                            this.deleteOidcIdentityProvider(id, ap, conn);
                        }
                    }
                }
            } else {
                throw this.wrongParameterCountError();
            }
        } else {
            throw this.wrongParameterCountError();
        }
    }

    @Override
    public StringBuilder getTemplateBuilder() {
        // Only the single-parameter details request has a template; every other request returns
        // null.
        if (getParamCount() == 1) {
            return buildCreateDialog();
        }
        return null;
    }

    /**
     * Joins the details, create/update dialog and test templates. It fills their placeholders from
     * resultMap plus extra values, so it depends on executeGet having loaded details and filled
     * autoGroupMap and attrSourceMap.
     */
    private final StringBuilder buildCreateDialog() {
        StringBuilder msg = loadTemplate("pattern/pattern_oidc_identityprov_details.html");
        msg.append(loadTemplate("pattern/pattern_oidc_identityprov_dialog_create_update.html"));
        msg.append(loadTemplate("pattern/pattern_oidc_identityprov_test.html"));
        Map<String, String> resultMapString = toStringMap(resultMap);
        resultMapString.put("%isUpdate%", String.valueOf(true));
        // The trailing slash is stripped so that a base ending in "/" gets a single slash before
        // "/OpenIDIdentityBrokerLogin/".
        String baseUrl = StringUtils.stripTrailing(this.getServerBaseUrl(), "/");
        resultMapString.put("%oidcBaseURL%", baseUrl + "/OpenIDIdentityBrokerLogin/");
        resultMapString.put("%autogroup%", JsonFormatter.toJson(autoGroupMap, false));
        resultMapString.put("%attrsource%", JsonFormatter.toJson(attrSourceMap, false));
        // Each substring drops the brackets from the list's toString form. For example, [Admins,
        // Users] becomes "Admins, Users", and an empty list gives "".
        resultMapString.put("%signatureDefaultGroups%", defaultSignatureGroups.toString().substring(1, (defaultSignatureGroups.toString().length() -1 )));
        resultMapString.put("%localSignatureDefaultGroups%", localSignatureGroups.toString().substring(1, (localSignatureGroups.toString().length() -1 )));
        resultMapString.put("%remoteSignatureDefaultGroups%", remoteSignatureGroups.toString().substring(1, (remoteSignatureGroups.toString().length() -1 )));
        resultMapString.put("%foundDefaultGroups%", foundDefaultGroups.toString().substring(1, (foundDefaultGroups.toString().length() -1 )));

        // Replaces every placeholder in the joined template text with its value from the map.
        StringUtils.replacePlaceholders(msg, resultMapString);
        return msg;
    }
}
