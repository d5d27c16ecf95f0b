package seltato;

import java.net.MalformedURLException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import welroren.bo.Org;
import welroren.bo.OrgConfig;
import welroren.bo.OrgRestriction;
import welroren.mobile.bo.CntngntTemplate;
import welroren.mobile.bo.CntngntUserType;
import welroren.mobile.bo.SecSignID;
import welroren.user.bo.IdProfile;
import welroren.user.bo.UserContingent;
import welroren.user.bo.UserGroup;
import welroren.user.bo.UserId;

/**
 * Defines a REST Resource to read and write organizations.
 *
 * The following functions are supported:
 *
 * Get list of organizations:
 *
 * GET /rest/v1/Organization
 *
 * Get details of an organization:
 *
 * GET /rest/v1/Organization/Id
 *
 * Create new organization:
 *
 * POST /rest/v1/Organization
 *
 * e.g. via jquery:
 *
 * $.postJSON('/rest/v1/Organization', { name: 'newtestorg', shortname:'newtestorgshort', baseurl:'https://neworg.example' } );
 *
 * Change organization data:
 *
 * POST /rest/v1/Organization/OrgId
 *
 * Delete organization:
 *
 * PUT /rest/v1/Organization/OrgId
 *
 *
 * Create new tenant:
 *
 * POST /rest/v1/Organization/Tenant (same as above plus parameter parentorgid, which is the ID of the parent org)
 *
 * e.g. via jquery:
 *
 * $.postJSON('/rest/v1/Organization/Tenant', { name: 'newtestorg', shortname:'newtestorgshort', baseurl:'https://neworg.example', parentorgid:1 } );
 *
 * Change tenant data:
 *
 * POST /rest/v1/Organization/OrgId/Tenant (same as above plus parameter parentorgid, which is the ID of the parent org)
 *
 *
 * Get user types:
 * GET /rest/v1/Organization/usertypes
 *
 * e.g. via curl:
 *
 * curl -k -X GET
 * https://dashboard.example:8080/rest/v1/Organization/usertypes -b
 * cookie.txt
 *
 * The response looks like:
 *
 * {"Employee":{"name":"Employee"}}
 *
 * Get tenant user restrictions of an organization:
 * GET /rest/v1/Organization/OrgId/tenantuserrestri
 *
 * e.g. via httpie:
 *
 * http --session ../mysession GET
 * http://localhost:8080/rest/v1/Organization/56/tenantuserrestri
 *
 */
public class OrganizationResource extends RestRequestHandler
{
    // ==================================================================================================
    // = CLASS CONSTANTS
    // ==================================================================================================

    /** Path part for getting SF list of user types by organization. */
    public static final String UI_ORG_ID_USERTYPE = "usertypes";

    /** Path part for getting SF Organization restriction by user types. */
    public static final String UI_TENANT_USER_RESTRI = "tenantuserrestri";

    /**
     * Each operation checks exactly one of these permission names through AccessChecker; reading
     * tenant restrictions and user types reuses the details permission.
     */
    private static final String PERMISSION_GET_ORG_LIST =
        "welroren.secsignid.rest.v1.Organization.getOrganizationList";

    private static final String PERMISSION_CREATE_ORG =
        "welroren.secsignid.rest.v1.Organization.createOrganization";

    private static final String PERMISSION_UPDATE_ORG =
        "welroren.secsignid.rest.v1.Organization.updateOrganization";

    private static final String PERMISSION_GET_ORG_DETAILS =
        "welroren.secsignid.rest.v1.Organization.getOrganizationDetails";

    private static final String PERMISSION_DELETE_ORG =
        "welroren.secsignid.rest.v1.Organization.deleteOrganization";

    // ==================================================================================================
    // = METHODS
    // ==================================================================================================

    @Override
    protected void executeGet(AppContext context, Connection con)
    throws SQLException, StatusException, ErrorCodeException
    {
        // Without a login only the details of the session org are returned
        if( !context.isLoggedIn(getSessionOrgId(), con) )
        {
            // 1st get all details of the org
            resultMap = getOrganizationDetails(getSessionOrgId(), false, context, con);
        }
        else if( isRedirectEnabled() && getParamCount() == 1 && UI_ORG_ID_USERTYPE.equals(getParam(0)) )
        {
            // This check comes before the generic details branch. Otherwise the single path part
            // 'usertypes' would be read as a numeric org ID there.
            resultMap = getUserTypes(context, con);
        }
        else if( isRedirectEnabled() && getParamCount() == 2 && UI_TENANT_USER_RESTRI.equals(getParam(1)) )
        {
            // Two path parts, the second being 'tenantuserrestri'; the first part is the org ID.
            resultMap = getTenantUserRestrictions(getParamLong(0), context, con);
        }
        else if( isRedirectEnabled() ) // Get details of org
        {
            // Any other redirect path takes the first path part as the org ID.
            // hasAnyParam("UserGroup") decides whether the org's user groups are added to the
            // response.
            resultMap = getOrganizationDetails(getParamLong(0), hasAnyParam("UserGroup"), context, con);
        }
        else // List all organizations
        {
            // Without a redirect, all organizations visible to the user are listed.
            resultMap = getOrganizations(context, con);
        }
    }


    /**
     * Returns a map containing the tenant user restrictions of the given organization.
     *
     * @param orgId The organization ID to get the restrictions for.
     * @param context The request application context.
     * @param con The DB connection.
     * @return The map of tenant user restrictions found for the given organization.
     * @throws ErrorCodeException if the user is not allowed to get organization details.
     */
    private final Map<String, Object> getTenantUserRestrictions(Long orgId,
                                                                AppContext context,
                                                                Connection con)
        throws ErrorCodeException
    {
        // This reuses the org details permission, as getUserTypes does.
        if( !AccessChecker.hasPermission(PERMISSION_GET_ORG_DETAILS, context, con) )
        {
            throw new ErrorCodeException("User '" + AccessChecker.getUserName() +
                                             "' is not allowed to get tenantuserrestri of an organization.",
                                         403);
        }

        // This is the same translated text that getOrganizationDetails shows when no maximum is
        // stored.
        String noLimitString = getTranslatedText("71000566");
        ContingentUserTypeManager userTypeManager = SecPkiSessionRegistry.getInstance().getContingentUserTypeManager();
        Map<String, Object> restrictions = userTypeManager.getUserTypeLimits(orgId, noLimitString);

        return restrictions;

    }


    /**
     * Returns a map containing Organization list for type selection control.
     *
     * @param context The application context.
     * @param con The DB connection.
     * @return The map of type {name: {object}}.
     * @throws ErrorCodeException if an error occured.
     */
    private final Map<String, Object> getUserTypes(AppContext context,
                                                   Connection con)
        throws ErrorCodeException
    {
        // Current user needs general permission to read organizations
        if (!AccessChecker.hasPermission(PERMISSION_GET_ORG_DETAILS, context, con))
        {
            // This is a serious access violation, so throw an error
            throw new ErrorCodeException("User '" + AccessChecker.getUserName() + "' is not allowed to get usertypes of an organization.", 403);
        }

        CntngntUserTypeService cuts = SecPkiSessionRegistry.getInstance().getCntngntUserTypeService();
        try
        {
            // User types are looked up for the effective org, not for an org given in the path.
            List<CntngntUserType> userTypes = cuts.findByOrgId(getEffectiveOrgId());

            // Create map of map {type name : {name, ...}}.
            Map<String, Object> userTypeMap = new LinkedHashMap();
            // The LinkedHashMap keeps the DAO's order of user types. A later type with an already
            // used name replaces the earlier entry but keeps its position.
            for( CntngntUserType cut : userTypes )
            {
                Map<String, Object> userTypeEntry = new HashMap<>();
                userTypeEntry.put("name",cut.getName());

                userTypeMap.put(cut.getName(), userTypeEntry);
            }

            return userTypeMap;
        }
        catch(DaoException dex)
        {
            throw new ErrorCodeException("Can't get usertypes", 500, dex);
        }
    }


    /**
     * Dispatch depends on the full path. A path ending in /Tenant creates or updates a tenant,
     * with parentorgid as the parent org. Otherwise a redirect path updates an org, and the plain
     * resource path creates one.
     */
    @Override
    protected void executePost(AppContext context, Connection con)
        throws SQLException, StatusException, ErrorCodeException
    {
        // Creating Organizations via this handler is only allowed when org of user is the first org
        checkFirstOrgUser(context, con);

        String fp = getFullPath();
        if( fp.matches(".*/Tenant") )
        {
            // Creating new org as tenant or updating as tenant is only allowed when org of user is the first org
            checkFirstOrgUser(context, con);

            UserIdTO uidto = new UserIdTO();
            // The parent org ID travels in the userId field of a UserIdTO.
            uidto.setUserId(getLongValue("parentorgid"));
            if (uidto.getUserId() == null) {
                // without parentorgid the tenant belongs to the organization of the user, the first one
                uidto.setUserId(getSessionOrgId());
            }
            // Both tenant patterns must match the full path. A path ending in /Tenant that matches
            // neither pattern changes nothing and sets no result.
            if(fp.matches("/rest/v1/Organization/Tenant"))
            {
                // Create new org
                Org org = createOrganization(uidto, context, con);
                resultMap = toDataMap(org);
            }
            // Only a numeric ID matches here, and getParamLong(0) then reads it. The tenant update
            // sets no result map.
            if(fp.matches("/rest/v1/Organization/[0-9]+/Tenant"))
            {
                // Update org
                updateOrganization(getParamLong(0), uidto, context, con);
            }
        }
        else if( isRedirectEnabled() )
        {
            // Update org
            updateOrganization(getParamLong(0), null, context, con);
        }
        else
        {
            // Create org
            Org org = createOrganization(null, context, con);
            resultMap = toDataMap(org);
        }
    }


    /**
     * PUT deletes an org. Exactly one path part, the org ID, is accepted.
     */
    @Override
    protected void executePut(AppContext context, Connection con)
        throws SQLException, StatusException, ErrorCodeException
    {
        // Deleting Organizations via this handler is only allowed when org of user is the first org
        checkFirstOrgUser(context, con);

        if( getParamCount() == 1 )
        {
            deleteOrganization(getParamLong(0), context, con);
        }
        else
        {
            // This is not a known sub request
            throw wrongParameterCountError();
        }
    }


    /**
     * Returns a map of all organizations, which the given user is allowed to access.
     *
     * @param context The application context.
     * @param con The DB connection.
     * @return The map as organization list.
     * @throws ErrorCodeException if the user has no permission to get the organization list.
     * @throws SQLException if the organizations cannot be loaded.
     */
    private final Map<String, Object> getOrganizations(AppContext context, Connection con)
        throws ErrorCodeException, SQLException
    {
        // Current user needs general permission to read organizations
        if (!AccessChecker.hasPermission(PERMISSION_GET_ORG_LIST, context, con))
        {
            // This is a serious access violation, so throw an error
            throw new ErrorCodeException("User '" + AccessChecker.getUserName() +
            "' is not allowed to get list of known organizations.", 403);
        }

        // Load details for each org data and map the entire org list
        OrgDao orgDao = new OrgDao(context, null);
        Map<Long, Org> orgs = orgDao.getOrgMap(con);
        // No organization -> no list!
        if (orgs.isEmpty())
        {
            // An empty org list returns an immutable empty map.
            return Collections.emptyMap();
        }

        // Keys are org IDs as strings. They come from a map keyed by Long, so Collectors.toMap
        // cannot hit a duplicate key.
        Map<String, Object> lstOfOrgs =
            orgs.entrySet().stream().collect(Collectors.toMap(
                e -> String.valueOf(e.getKey()),
                e -> toOrgMap(e.getValue())
        ));

        return lstOfOrgs;
    }


    /**
     * Returns a map containing all known data of given organization data.
     *
     * @param orgId The organization ID to load details for.
     * @param defaultGUGroups True if the user groups of the organization should be returned in response.
     * @param context The request application context.
     * @param con The DB connection.
     * @return The map of organization details for the given ID.
     * @throws ErrorCodeException if unable to get details for given ID.
     * @throws SQLException if an unexpected error occured.
     * @throws StatusException
     */
    private final Map<String, Object> getOrganizationDetails(Long orgId,
                                                             boolean defaultGUGroups,
                                                             AppContext context,
                                                             Connection con)
        throws ErrorCodeException, SQLException, StatusException
    {
        // Current user needs general permission to read organization details
        if (!AccessChecker.hasPermission(PERMISSION_GET_ORG_DETAILS, context, con))
        {
            // This is a serious access violation, so throw an error
            throw new ErrorCodeException("User '" + AccessChecker.getUserName() +
                                             "' is not allowed to get details of an organization.",
                                         403);
        }

        // Get org bo from business logic registry
        OrgDao orgDao = BusinessLogicRegistry.getInstance(OrgDao.class);
        Org org = orgDao.getOrg(orgId, con);
        Map<String, Object> orgDetails = toOrgMap(org);
        // The tenant flag is read from the tenant cache, not from the loaded org.
        orgDetails.put("orgistenant", OrgDao.isTenantCached(orgId));

        // Get org config bo from business logic registry
        OrgConfigDao ocdao = BusinessLogicRegistry.getInstance(OrgConfigDao.class);
        OrgConfig ocfg = ocdao.getOrgConfig(orgId, con);
        // Config and restriction fields are merged into the same flat map. A key present in more
        // than one source keeps the value from the last putAll.
        orgDetails.putAll(toConfigMap(ocfg));

        // Get org restriction bo from business logic registry
        OrgRestrictionDao ordao = BusinessLogicRegistry.getInstance(OrgRestrictionDao.class);
        OrgRestriction orgRestriction = ordao.getRestriction(orgId, con);
        orgDetails.putAll(toDataMap(orgRestriction));

        String noLimitString = getTranslatedText("71000566");
        // maxsecsignusersstring holds the number when a maximum is stored, and the translated
        // no-limit text otherwise.
        if(orgRestriction.getMaxSecSignUsers() != null)
        {
            orgDetails.put("maxsecsignusersstring", orgRestriction.getMaxSecSignUsers());
        }
        else {
            orgDetails.put("maxsecsignusersstring", noLimitString);
        }

        // Get number of secsign users
        UserIdService2 userIdService = new UserIdService2(context, getAuthContext());
        // Only active SecSign IDs of this org are counted.
        var numberOfSecSignUsers = userIdService.countActiveSecSignIds(orgId, con);
        orgDetails.put("currentsecsignusers", numberOfSecSignUsers);

        // Get list of user groups for this organization
        if( defaultGUGroups )
        {
            // User groups are keyed by name, so groups that share a name collapse into the last
            // one.
            var usergroups = new HashMap<>();

            UserGroupDao2 UserGroupDao2 = BusinessLogicRegistry.getInstance(UserGroupDao2.class);

            List<UserGroup> lst = UserGroupDao2.findByOrgIdOnly(con, orgId);
            for( UserGroup usergroup : lst )
            {
                Map<String, Object> usergroupmap = userGroupToMap(usergroup, con);

                usergroups.put(usergroup.getName(), usergroupmap);
            }
            orgDetails.put("usergroups", usergroups);
        }

        return orgDetails;
    }



    /**
     * Creates a new organization from provided request data.
     *
     * Fails, if organization could not be added to database.
     *
     * @param uidto The parent org holder or null if organization is not a tenant.
     * @param context The request application context.
     * @param con The DB connection.
     * @return The newly created organization.
     * @throws ErrorCodeException if an unexpected error occured.
     * @throws SQLException if unable to create the new organization.
     * @throws StatusException
     */
    private final Org createOrganization(UserIdTO uidto,
                                         AppContext context,
                                         Connection con)
        throws ErrorCodeException, SQLException, StatusException
    {
        // Current user needs general permission to create new organization
        if (!AccessChecker.hasPermission(PERMISSION_CREATE_ORG, context, con))
        {
            // This is a serious access violation, so throw an error
            throw new ErrorCodeException("User '" + AccessChecker.getUserName() +
                                             "' is not allowed to create new organization.",
                                         403);
        }


        // Unmapped request parameters for administrator of new organization
        String userName = getParameter("secsignid");
        String userEmail = getParameter("email");
        String firstName = getParameter("firstname");
        String lastName = getParameter("lastname");

        // All four admin fields are checked before anything is written, so a 400 here leaves no
        // org behind.
        if( StringUtils.isNullOrEmpty(userName) )
        {
            throw new ErrorCodeException("Cannot create new organization. SecSign ID user name of administrator is null or empty.", 400);
        }

        if( StringUtils.isNullOrEmpty(firstName) )
        {
            throw new ErrorCodeException("Cannot create new organization. First name of administrator is null or empty.", 400);
        }

        if( StringUtils.isNullOrEmpty(lastName) )
        {
            throw new ErrorCodeException("Cannot create new organization. Last name of administrator is null or empty.", 400);
        }

        if( StringUtils.isNullOrEmpty(userEmail) )
        {
            throw new ErrorCodeException("Cannot create new organization. Email address of administrator is null or empty.", 400);
        }


        // Only insert new organization in database
        Org org = buildOrganization(null, uidto, context, con);
        // The org is inserted without an admin. The admin SecSign ID is created further down,
        // after the org's defaults exist.
        try
        {
            OrgDao orgDao = new OrgDao(context, getAuthContext());
            orgDao.createOrgWithAdmin(org, (UserId) null, con);
        }
        catch(SQLException|StatusException|BoException ex2)
        {
            throw new ErrorCodeException("Organization could not be created: " + ex2.getMessage(), 400, ex2);
        }
        // The generated ID is read back from the same Org object, and every following step keys on
        // it.
        Long newOrgid = org.getOrgId();
        if( newOrgid == null )
        {
            throw new ErrorCodeException("Organization could not be created. Id of new created org is null.", 500);
        }


        // Insert corresponding org config in database
        OrgConfig orgcfg = buildOrgConfig(newOrgid, context, con);
        try
        {
            // Only insert new org config in database
            OrgConfigDao desktopDao = BusinessLogicRegistry.getInstance(OrgConfigDao.class);
            desktopDao.saveOrgConfig(orgcfg, con);
        }
        catch(SQLException|BoException|StatusException|MalformedURLException ex2)
        {
            Logger.logException(ex2);
            throw internalError("Cannot insert OrgConfig with OrgId '" + newOrgid + "': " + ex2);
        }

        // Insert default restrictions for a new org in the database
        OrgRestriction orgRestr = buildOrgRestriction(newOrgid);
        try
        {
            // Only insert new org restriction in database
            OrgRestrictionDao orgRestrDao = BusinessLogicRegistry.getInstance(OrgRestrictionDao.class);
            orgRestrDao.saveRestriction(orgRestr, con);
        }
        catch(SQLException|BoException|StatusException ex2)
        {
            throw new ErrorCodeException("Cannot insert OrgRestriction with OrgId '" + newOrgid, ex2);
        }

        // Ensure the default roles of the new org exist
        context.getOrgContext(newOrgid).loadTheme(con);


        // Insert new user groups in database
        DefaultUserGroup.checkDefaultGroupsForOrg(newOrgid, context, con);
        // These default steps run before the admin is created, because the admin is later added to
        // groups that are looked up by name in the new org.
        GenericUserGroupChecker.checkGenericUserGroupsForOrgs(new Long[]{newOrgid}, context, con);

        // Create default Schedules
        DefaultSchedule.checkSchedulesForOrg(newOrgid, context, con);

        // Create Saml defaults for new Org
        SamlResponseAttribChecker.checkDefaultAttributesForOrg(newOrgid, context, con);

        // Create SAML default settings.
        SamlSettingsChecker.checkSamlSettingsForOrg(newOrgid, context, con);

        // Create default email group for new org
        DefaultEmailGroup.checkOrgEmailPatterns(newOrgid, context, con);

        // Create default Presets
        DefaultWorkflowPreset.checkOrgPresets(newOrgid, context, con);


        // Also clear cached org data
        OrgTenantUtils.clearCaches();


        // We get the user ID of organization creator user, which is needed for several services.
        Long issuedBy = getSessionUserId();

        // Now prepare an id profile for the new admin user
        String userOrgUnit = null;
        // The new admin's profile has no department, because userOrgUnit stays null.
        IdProfile idprofile = new IdProfile();
        idprofile.setFirstName(firstName);
        idprofile.setLastName(lastName);
        idprofile.setEmailAddress(userEmail);
        idprofile.setDepartment(userOrgUnit);


        // Create the SecSignID user profile
        try
        {
            // Create SecSignID but do not activate it
            boolean isEmailVerificationNeeded = true;
            byte[] avatarfile = null;
            boolean approve = false;
            String description = null;
            LoginMethodRef lmr = new LoginMethodRef(LoginMethod2.OTHER, "First user of a newly created org");
            // The ID is created with email verification. Activation follows only after the
            // password is set and the invitation email has been attempted.
            getIdServerClient().createSecSignId(
                userName,
                null,
                newOrgid,
                idprofile,
                isEmailVerificationNeeded,
                avatarfile,
                approve,
                description,
                issuedBy,
                lmr,
                con
                );
        }
        catch( CodedAuthException ex2 )
        {
            throw createInternalError("Cannot create new admin secsign id user for new org: " + ex2.getMessage(),
                                      ex2);
        }
        Logger.logInfo("Created SecSign ID with username '" + userName + "' in org with ID '" + newOrgid + "'.");


        // Added new secsignid to admin user group of created org
        // User owner of org group for tenants or sysadmin group otherwise
        SecSignID secsignid = getSecSignId(userName, newOrgid, true, context, con);
        // Both flags are read once and used twice: for the admin's group membership and for the
        // inherited configs at the end.
        Boolean samltenant = getBoolFromMap("samlidptenant", getParameters());
        Boolean oidctenant = getBoolFromMap("oidcidptenant", getParameters());
        UserGroupDao2 ugdao = new UserGroupDao2(context, getAuthContext());
        UserRoleDao2 urdao = new UserRoleDao2(context, getAuthContext());
        SecSignIdBL ws = new SecSignIdBL(context, getAuthContext());
        // A null uidto means a plain org, whose admin joins the SysAdmin group. A tenant's admin
        // gets the Tenant Administrator group instead.
        if( uidto == null )
        {
            // New admin is not a tenant user, so we add it to sys admin group
            try
            {
                urdao.addUserToSysAdminGroup(secsignid.getUserIdId(), con);
            }
            catch(StatusException|SQLException|BoException ex2)
            {
                throw new ErrorCodeException("Cannot add user to SysAdmin group in org with ID '" + newOrgid + "': " +
                                                 ex2.getMessage(),
                                             500, ex2);
            }
        }
        else
        {
            try
            {
                
                // Get default group in new org and add user to that group
                UserGroup usergroup = ugdao.findByName("Tenant Administrator",
                    newOrgid, con);

                // Add admin secsign id to found usergroup
                urdao.addUserGroupToUser(
                    secsignid.getUserIdId(), usergroup.getUserGroupId(), newOrgid, con);
                
                // Only an explicit true adds the SAMLAdmin group; null or false skips it. The OIDC
                // check below follows the same rule.
                if(Boolean.TRUE.equals(samltenant))
                {
                    UserGroup usergroup2 = ugdao.findByName("SAMLAdmin",
                            newOrgid, con);
                    urdao.addUserGroupToUser(
                            secsignid.getUserIdId(), usergroup2.getUserGroupId(), newOrgid, con);
                    
                }
                if(Boolean.TRUE.equals(oidctenant))
                {
                    UserGroup usergroup2 = ugdao.findByName("OIDCAdmin",
                            newOrgid, con);
                    
                    urdao.addUserGroupToUser(
                            secsignid.getUserIdId(), usergroup2.getUserGroupId(), newOrgid, con);
                }
                
            }
            catch(StatusException|SQLException ex2)
            {
                throw new ErrorCodeException("Cannot add user to tenant admin group in org with ID '" + newOrgid + "': " +
                                             ex2.getMessage(),
                                             500, ex2);
            }

            // Register the new org as tenant of its parent org
            OrgInheritService tenantUserService = SecPkiSessionRegistry.getInstance().getOrgInheritService();
            // The tenant is registered with its parent only after its admin groups are assigned.
            // Here uidto.getUserId() is the parent org ID.
            tenantUserService.copyInheritedConfigs(uidto.getUserId(), newOrgid);
        }

        // Update login type for new admin
        try
        {
            ws.updateLoginType(secsignid, 2, con);
        }
        catch(CodedAuthException ex2)
        {
            throw createInternalError("Cannot update login type of SecSignID '" + userName + "'", ex2);
        }

        /////////////////////////////////////////////////////////////////////////////////////////////////
        /// Assign User Types to Tenantadmin
        /////////////////////////////////////////////////////////////////////////////////////////////////
        Map<CntngntUserType, Integer> limits = getUserTypeLimits();
        // Three cases depend on the request limits. If no user type has a value, nothing is
        // assigned or limited. If at least one limit is positive, assignUserTypes builds the
        // tenant's contingent. If the values are only zero or negative, every type's max count on
        // the new org is set to 0. Example: {A=5, B=null} assigns A with 5 and sets B to 0; {A=0,
        // B=null} sets both to 0; {A=null, B=null} changes nothing.
        if(limits.values().stream().anyMatch(Objects::nonNull)){
            if(limits.values().stream().anyMatch(v -> (v != null && v > 0))){
                assignUserTypes(newOrgid, limits, secsignid, context, con);
            } else {
                Logger.logInfo("No User Types will be assigned but the limits will be set to 0");
                TenantUserRestriDao tenantUserRestriDao = SecPkiSessionRegistry.getInstance().getTenantUserRestrictionDao();
                // Every user type is set to 0 here, including types that had no value in the
                // request.
                for(CntngntUserType userType: limits.keySet()){
                    Logger.logInfo("Will set user type " + userType.getName() + " (" + userType.getOrgId() + ") on tenant " + newOrgid + " to user restriction maxcount of 0");
                    try
                    {
                        tenantUserRestriDao.updateMaxCount(newOrgid, userType.getCntngntUserTypeId(), 0);
                    }
                    catch(DaoException e)
                    {
                        throw new ErrorCodeException (
                                "Can't set tenant user restrictions",
                                500, e);
                    }
                }
            }

        } else {
            Logger.logInfo("No User Types will be assigned and no limits set.");
        }

        // Get auto generated password for new admin secsign id to send in mail below
        Long orgOfSessionUser = getSessionOrgId();
        // The password is generated in the context of the session user's org, not the new org.
        String adminPassword = getIdServerClient().generatePassword(userName, 2, orgOfSessionUser, con);

        /////////////////////////////////////////////////////////////////////////////////////////////////
        // Update initial password of the new admin before sending the invitation email
        /////////////////////////////////////////////////////////////////////////////////////////////////
        try
        {
            // Any failure aborts the creation, so no invitation is sent with a password that was
            // never stored.
            ws.setInitialPassword(secsignid, adminPassword, con);
        }
        catch(Exception ex2)
        {
            throw new ErrorCodeException("The password cannot be updated for '" + userName +
                                             "' to sent an email: " + ex2.getMessage(),
                                         500, ex2);
        }

        /////////////////////////////////////////////////////////////////////////////////////////////////
        // Create one time password for OTP login of this user
        /////////////////////////////////////////////////////////////////////////////////////////////////
        String onetimepassword = new UserIdOtpDao(context, getAuthContext()).generateOtpForUserMail(secsignid.getUserIdId(), userEmail,
            newOrgid, con);


        /////////////////////////////////////////////////////////////////////////////////////////////////
        // Now inform new admin about creation of his secsignid via email
        /////////////////////////////////////////////////////////////////////////////////////////////////
        try
        {
            // Failures while sending the email are only logged and reported as a message, and
            // creation continues with activation.
            Map<String, String> mapOfValues = new HashMap<>();
            // Add information about new user to the email
            mapOfValues.put("SECSIGNID", userName);
            mapOfValues.put("USER_NAME", userName);
            mapOfValues.put("USER_PASSWORD", adminPassword);
            
            // The login link for the admin's org carries the one time password as the otp query
            // parameter.
            String otplogin = UrlBuilder.forOrg(secsignid.getOrgId())
                .withPath(DashboardLoginRouter.loginPath())
                .withParam("otp", onetimepassword)
                .build();
            mapOfValues.put("ID_SERVER_URL", otplogin);
            String servername = getServerName(newOrgid, con);
            mapOfValues.put("ID_SERVER_SERVICE_NAME", servername);
            mapOfValues.put("DASHBOARD_LOGIN_URL", UrlBuilder.buildUrl(newOrgid, DashboardLoginRouter.loginPath()));

            // The email pattern is taken from the session org, and the sender is the session org's
            // mail sender, not the new org's.
            EmailPatterns.createPattern(9, getSessionOrgId())
                .withPlaceholders(mapOfValues)
                .addSecSignIdRecipient(secsignid)
                .setSender(context.getOrgContext(orgOfSessionUser).getMailSender(con))
                .send(con);
        }
        catch(Exception ex1)
        {
            Logger.logException(ex1, "Cannot send email to SecSign ID '" + userName + "'");
            addMessage("Cannot send email to SecSign ID '" + userName +
                           "'. Wrong email address in users profile? (Original error message: " + ex1.getMessage() +
                           ").");
        }


        // Now this is the final step of new admin addition. We activate this user now.
        Long authUserId = getSessionUserId();
        Long authSession = getSessionUserId();
        try
        {
            // Activate secsignid
            String approveTypeForResponse = null;
            var activationReason = "Activate admin secsign id of new org";
            getIdServerClient()
                .activateSecSignId(secsignid, authUserId, authSession, approveTypeForResponse, activationReason, con);
        }
        catch( CodedAuthException ex2 )
        {
            throw createInternalError("Cannot activate new admin secsign id user for new org", ex2);
        }


        // Only create the initial contact directory entry for tenants
        if( uidto != null )
        {
            // Now check if we need to install the contact directory for this new org
            ContactDirConfigService2 cfs = SecPkiSessionRegistry.getInstance().getContactDirConfigService();
            // The contact directory is only set up for tenants. Its failures add a message and do
            // not stop the creation.
            ContactFlagTO cfto = cfs.getContactDirConfig(newOrgid);
            try
            {
                // now check if contact directory is active
                if( cfto.getActive() )
                {

                    // Request the contact group data needed to install the contact directory for this new organization
                    ContactDirectoryService contactDirectoryService = SecPkiSessionRegistry.getInstance().getContactDirectoryService();
                    SecSignStatusTO sstto =
                        contactDirectoryService.createContactDirectory(newOrgid, secsignid.getUserIdId(), org.getName());

                    // Install the contact directory in the dashboard to activate contact directory function for this
                    // new org
                    ContactDirectoryShareService contactdirservice = SecPkiSessionRegistry.getInstance().getContactDirectoryShareService();
                    contactdirservice.createOrgShare(newOrgid, sstto.getRequestId());
                }
            }
            catch( ErrorCodeException ex1 )
            {
                Logger.logException(ex1, "Can not create contact directory for new org and user '" + userName);
                addMessage("Can not create contact directory for new org and user '" + userName +
                               "'.(Original error message: " + ex1.getMessage() + ").");
            }
        }

        // The org is added to the context only after the admin setup is finished.
        context.addOrg(org, con);

        //////////////////////////////////////////////////////////////////////////////////////
        /// inherit the chosen login configs to the created org
        //////////////////////////////////////////////////////////////////////////////////////
        if(samltenant)
        {
            
            OrgInheritedConfigTO configs = SecPkiSessionRegistry.getInstance().getOrgInheritService().getInheritConfigInfo(org.getOrgId());
            Map<String, TenantInheritedConfigTO> configMap2 = new HashMap<>(configs.getInheritedConfigs());
            // The loaded configs are copied into a new map before the entries are changed.
            // Map.replace only changes keys that already exist, so a config name missing from the
            // loaded map is not added.
            configMap2.replace(ConfigName.SAML_IDP_CONFIG.toString(),
                               new TenantInheritedConfigTO(org.getOrgId(), ConfigName.SAML_IDP_CONFIG.toString(), 1l,
                                                           true,true));
            configMap2.replace(ConfigName.SIGNUP_CONFIG.toString(),
                               new TenantInheritedConfigTO(org.getOrgId(), ConfigName.SIGNUP_CONFIG.toString(), 1l, true, true));
            configMap2.replace(ConfigName.SOFT_SIGNUNIT_CONFIG.toString(),
                               new TenantInheritedConfigTO(org.getOrgId(), ConfigName.SOFT_SIGNUNIT_CONFIG.toString(), 1l, true,
                                                           true));
            configMap2.replace(ConfigName.TRUSTCENTER_CONFIG.toString(),
                               new TenantInheritedConfigTO(org.getOrgId(), ConfigName.TRUSTCENTER_CONFIG.toString(), 1l, true, true));
            
            
            // All inherited configs are saved back, whether or not they were changed.
            ArrayList<TenantInheritedConfigTO> configsList =
                new ArrayList<>(configMap2.values());
            
            SecPkiSessionRegistry.getInstance().getOrgInheritService().updateTenantConfigs(org.getOrgId(), configsList);
            
        }
        
        if(oidctenant)
        {
            // The configs are reloaded here instead of reusing the SAML block's copy, so when both
            // flags are set the OIDC changes are applied on top of what the SAML block saved.
            OrgInheritedConfigTO configs = SecPkiSessionRegistry.getInstance().getOrgInheritService().getInheritConfigInfo(org.getOrgId());
            Map<String, TenantInheritedConfigTO> configMap2 = new HashMap<>(configs.getInheritedConfigs());
            configMap2.replace(ConfigName.OIDC_IDP_CONFIG.toString(),
                               new TenantInheritedConfigTO(org.getOrgId(), ConfigName.OIDC_IDP_CONFIG.toString(), 1l,
                                                           true, true));
            configMap2.replace(ConfigName.SIGNUP_CONFIG.toString(),
                               new TenantInheritedConfigTO(org.getOrgId(), ConfigName.SIGNUP_CONFIG.toString(), 1l, true, true));
            
            ArrayList<TenantInheritedConfigTO> configsList =
                new ArrayList<>(configMap2.values());
            
            SecPkiSessionRegistry.getInstance().getOrgInheritService().updateTenantConfigs(org.getOrgId(), configsList);
            
        }


        return org;
    }


    /**
     * Updates the given organization.
     *
     * @param orgId The organization ID that should be updated.
     * @param uidto The parent org holder or null if organization is not a tenant.
     * @param context The request application context.
     * @param con The DB connection.
     * @throws ErrorCodeException if the user has no permission to update organization details.
     * @throws StatusException
     * @throws SQLException
     */
    private final void updateOrganization(Long orgId,
                                          UserIdTO uidto,
                                          AppContext context,
                                          Connection con)
        throws ErrorCodeException, StatusException, SQLException
    {
        // Current user needs general permission to update organization
        if (!AccessChecker.hasPermission(PERMISSION_UPDATE_ORG, context, con))
        {
            // This is a serious access violation, so throw an error
            throw new ErrorCodeException("User '" + AccessChecker.getUserName() +
            "' is not allowed to update organization.", 403);
        }


        // Update new organization in database
        Org org = buildOrganization(orgId, uidto, context, con);

        // Build pk for org
        Org orgqb = new Org();
        orgqb.setOrgId(orgId);

        try
        {
            OrgDao orgDao = BusinessLogicRegistry.getInstance(OrgDao.class);
            orgDao.updateOrg(org, orgqb, con);
        }
        catch(BoException ex2)
        {
            throw createInternalError("Cannot update organization with ID '" + orgId + "'.", ex2);
        }


        // Update corresponding org config in database
        OrgConfig orgcfg = buildOrgConfig(orgId, context, con);
        try
        {
            OrgConfigDao orgCfgDao = BusinessLogicRegistry.getInstance(OrgConfigDao.class);
            orgCfgDao.saveOrgConfig(orgcfg, con);
        }
        catch(SQLException|BoException|StatusException|MalformedURLException ex2)
        {
            throw createInternalError("Cannot update OrgConfig with OrgId '" + orgId + "': " + ex2.getMessage(),
                                      ex2);
        }

        // Update org config cache in memory for this updated org
        context.getOrgContext(orgId).refreshOrgConfig(con);

        // Update default restrictions for the updated org in the database
        OrgRestriction orgRestr = buildOrgRestriction(orgId);
        try
        {
            // Only update org restriction in database
            OrgRestrictionDao orgRestrDao = BusinessLogicRegistry.getInstance(OrgRestrictionDao.class);
            orgRestrDao.saveRestriction(orgRestr, con);
        }
        catch(SQLException|BoException|StatusException ex2)
        {
            throw new ErrorCodeException("Cannot update OrgRestriction with OrgId '" + orgId, ex2);
        }

        // Update user restrictions
        updateTenantUserRestrictions(orgId);
    }


    /**
     * Deletes given organization.
     *
     * @param orgId The organization ID that should be deleted.
     * @param context The request application context.
     * @param con The DB connection.
     * @throws ErrorCodeException if the user has no permission to delete organizations or tries to delete the
     *                            first org.
     * @throws StatusException
     * @throws SQLException
     */
    private final void deleteOrganization(Long orgId, AppContext context, Connection con)
        throws ErrorCodeException, StatusException, SQLException
    {
        // Current user needs general permission to delete organization
        if (!AccessChecker.hasPermission(PERMISSION_DELETE_ORG, context, con))
        {
            // This is a serious access violation, so throw an error
            throw new ErrorCodeException("User '" + AccessChecker.getUserName() +
            "' is not allowed to delete organization.", 403);
        }

        // Even a user with the delete permission cannot delete the first org. The permission check
        // runs first, so an unauthorized caller still gets the permission error.
        if(orgId.equals(context.getFirstOrgId(con)))
        {
            throw new ErrorCodeException("You can't delete the first org", 403);
        }
        // Only delete organization in database
        OrgDao orgDao = new OrgDao(context, getAuthContext());
        try
        {
            orgDao.deleteOrg(orgId, con);
            // Org config caches are refreshed right after the delete, inside the same try.
            OrgConfigDao.refreshCaches(context, con);
        }
        catch(BoException ex2)
        {
            throw createInternalError("Cannot delete organization with ID '" + orgId + "'.", ex2);
        }

        // Also clear cached org data
        OrgTenantUtils.clearCaches();
    }


    /**
     * Builds an organization from request data and returns this organization data bo object.
     *
     * @param orgId The org ID to update.
     * @param uidto The parent org holder or null if organization is not a tenant.
     * @param context The request application context.
     * @param con The DB connection.
     * @return The prepared organization bo with required data.
     * @throws ErrorCodeException if some request data are null or empty or not valid.
     * @throws SQLException if cannot check if org short name is unique within the organization collection.
     * @throws StatusException
     */
    private final Org buildOrganization(Long orgId,
                                        UserIdTO uidto,
                                        AppContext context,
                                        Connection con)
        throws ErrorCodeException, SQLException, StatusException
    {
        // Request parameters for the organization Bo
        String shortName = getParameter("shortname");
        // An empty short name is rejected with 400 before any database lookup.
        if  (StringUtils.isNullOrEmpty(shortName))
        {
            throw new ErrorCodeException("Cannot create organization from request data. " +
            "Org short name is empty.", 400);
        }
        else if( StringUtils.isDigitsOnly(shortName) )
        {
            // Digits-only short names are rejected. Example: '123' fails, while 'a123' passes.
            throw new ErrorCodeException("Cannot create organization from request data. " +
                                         "Org short name contains only digits. " +
                                         "An org short name must have at least one letter character.",
                                         400);
        }
        else
        {
            // Check for unique short name
            if( orgId != null ) // Update org
            {
                // Get existing organization id for given short name
                OrgDao orgDao = BusinessLogicRegistry.getInstance(OrgDao.class);
                // On update, the stored ID for this short name must equal the org being updated.
                // Keeping the org's own short name passes; taking another org's short name fails
                // with 409.
                Long newOrgId = orgDao.getOrgIdByShortName(con, shortName);

                // Error, if another org with this name is already stored in database
                if( !newOrgId.equals(orgId))
                {
                    throw new ErrorCodeException("Another organization (OrgId " + newOrgId + ") with that name already exists",
                                                 409);
                }
            }
            else // Create new org
            {
                OrgDao orgDao = BusinessLogicRegistry.getInstance(OrgDao.class);
                // On create, any existing org with this short name blocks the request.
                if( orgDao.existsShortName(shortName, con) )
                {
                    throw new ErrorCodeException("An organization with that short name already exists", 409);
                }
            }
        }

        // Validate base URL
        if(StringUtils.isNullOrEmpty(getParameter("baseurl")))
        {
            throw new ErrorCodeException("Cannot create organization from request data. Base URL is null or empty.", 400);
        }
        else if( !getParameter("baseurl").startsWith("https://") )
        { // Base URL must always start with https://
            throw new ErrorCodeException("Cannot create organization from request data. Base URL must start with 'https://'.",
                                         400);
        }

        // Map fields to organization bo
        String orgName     = getParameter("name");
        // Name and LTA connection ID are not validated, so either may be null.
        String ltaconnection = getParameter("ltaconnectionid");

        Org org = new Org();
        org.setShortName(shortName);
        org.setName(orgName);
        org.setLtaConnectionId(StringUtils.isBlank(ltaconnection) ? null : Long.valueOf(ltaconnection));
        if(uidto != null)
        {
            // A parent org ID is set only on the tenant paths, where uidto is given.
            org.setParentOrgId(uidto.getUserId());
        }

        return org;
    }



    /**
     * Builds an organization config from request data and returns this organization config data bo object.
     *
     * @param orgId The new created org ID to build org config data object for.
     * @param context The request application context.
     * @param con The DB connection.
     * @return The prepared organization config bo with required data.
     */
    private final OrgConfig buildOrgConfig(Long orgId, AppContext context, Connection con)
    {
        // Request parameters for the organization config BO
        String baseUrl = getParameter("baseurl");
        // The unqidsorgtenants flag is stored as read, including null when the parameter is
        // missing.
        Boolean unqids = getBoolValue("unqidsorgtenants");

        // Set fields of org config before storing in database
        OrgConfig orgcfg = new OrgConfig();
        orgcfg.setOrgId(orgId);
        orgcfg.setBaseUrl(baseUrl);
        orgcfg.setUnqIdsOrgTenants(unqids);

        return orgcfg;
    }


    /**
     * Builds OrgRestrictions for given orgId.
     *
     * @param orgId The org id to create restrictions for.
     * @return OrgRestriction for given orgid filled with some fields from the request data.
     * @throws NullPointerException if orgId = null.
     */
    @NotNull
    private final OrgRestriction buildOrgRestriction(@NotNull Long orgId)
    {
        Objects.requireNonNull(orgId, "Can't create org restriction from request data as the orgid is null");

        // A missing value is stored as null, which getOrganizationDetails shows as the translated
        // no-limit text.
        Long maxSecSignUsers = getLongValue("maxsecsignusers");

        OrgRestriction orgRestr = new OrgRestriction();
        orgRestr.setOrgId(orgId);
        orgRestr.setMaxSecSignUsers(maxSecSignUsers);

        // Without a value the field is marked explicitly, so that a previously set value is cleared
        if (maxSecSignUsers == null)
        {
            orgRestr.markDirty("maxSecSignUsers");
        }
        return orgRestr;
    }


    /**
     * Updates for each userType of an Org a TenantUserRestriction
     *
     * @param orgId The Organization for which the TenantUserRestricions should be updated
     */
    private final void updateTenantUserRestrictions(@NotNull Long orgId) throws ErrorCodeException
    {
        Objects.requireNonNull(orgId, "Can't update tenant user restriction from request data as the orgid is null");

        CntngntUserTypeService cuts = SecPkiSessionRegistry.getInstance().getCntngntUserTypeService();
        TenantUserRestriDao tuadao = SecPkiSessionRegistry.getInstance().getTenantUserRestrictionDao();

        try
        {
            // User types come from the effective org, but the counts are written for orgId. Each
            // type's limit is read from a request parameter named exactly like the type.
            List<CntngntUserType> userTypes = cuts.findByOrgId(getEffectiveOrgId());
            //we have to check for all usertypes & save the maxCount Restrictions if they are given
            //or set null otherwise
            boolean foundSet = false;
            boolean foundNotSet = false;
            for( CntngntUserType cnt : userTypes )
            {
                Integer maxCntv = getIntValue(cnt.getName());
                //remember if there is a value set or not
                if(maxCntv == null){
                    foundNotSet = true;
                }else
                {
                    foundSet = true;
                }
                // Every type is written, null included, so a type left out of the request loses
                // any earlier limit in this first pass.
                tuadao.updateMaxCount(orgId, cnt.getCntngntUserTypeId(), maxCntv);
            }
            // if some of the maxcount have been set and some are not, the not set restrictions are set to 0
            if(foundSet && foundNotSet)
            {
                Logger.logInfo("Some limits are not set while others are set. In this case we set all not set limits to 0, as restrictions apply to all user types or none");
                // This second pass runs only for mixed input. Example: {A=5, B=null, C=null} ends
                // as A=5, B=0, C=0. If no type has a value, all stay null from the first pass. If
                // every type has a value, all are stored as given.
                for( CntngntUserType cnt : userTypes )
                {
                    Integer maxCntv = getIntValue(cnt.getName());
                    if(maxCntv == null){
                        tuadao.updateMaxCount(orgId, cnt.getCntngntUserTypeId(), 0);
                    }
                }
            }
        }
        catch(DaoException e)
        {
            throw new ErrorCodeException("Cant update tenantuserrestri", 500, e);
        }

    }

    /**
     * returns the Limits for UserTypes set by the caller in the current request. These limits allow distributing
     * the UserContingent of the caller.
     *
     * @return Map KEY contingenttype as per request, VALUE the according quantity
     * @throws ErrorCodeException if the user types cannot be loaded
     */
    private final Map<CntngntUserType, Integer> getUserTypeLimits() throws ErrorCodeException
    {
        CntngntUserTypeService cuts = SecPkiSessionRegistry.getInstance().getCntngntUserTypeService();

        try
        {
            Map<CntngntUserType, Integer> utypesT = new HashMap<>();
            List<CntngntUserType> userTypes = cuts.findByOrgId(getEffectiveOrgId());
            for( CntngntUserType cnt : userTypes )
            {
                Integer maxCntv = getIntValue(cnt.getName());
                utypesT.put(cnt, maxCntv);
            }

            return utypesT;
        }catch(DaoException e)
        {
            throw new ErrorCodeException("Cant get user types", 500, e);
        }

    }


    /**
     * Creates a user contingent for the new tenant and assigns the requested user types to it.
     *
     * @param orgid The new Organization that the users will be assigned to
     * @param limits KEY is the contingenttype as per request, VALUE the according quantity
     * @param secsignid The SecSignId of the new org admin of the created org
     * @param context The request application context.
     * @param con The DB connection.
     * @throws StatusException
     * @throws SQLException
     * @throws ErrorCodeException
     */
    private final void assignUserTypes(Long orgid, Map<CntngntUserType, Integer> limits, SecSignID secsignid, AppContext context, Connection con) throws StatusException, SQLException, ErrorCodeException
    {
        Long parentuserTypeId;
        CntngntUserTypeService cuts = SecPkiSessionRegistry.getInstance().getCntngntUserTypeService();
        CntngntTemplateService cts = SecPkiSessionRegistry.getInstance().getCntngntTemplateService();
        PaymentUserInfoDao puif = SecPkiSessionRegistry.getInstance().getPaymentUserInfoDao();
        TenantUserRestriDao tuadao = SecPkiSessionRegistry.getInstance().getTenantUserRestrictionDao();


        var ugrepo = SecPkiSessionRegistry.getInstance().resolve(UserGroupRepository.class);
        UserContingentDao userContingentDao = BusinessLogicRegistry.getInstance(UserContingentDao.class);
        /////////////////////////////////////////////////////////////////////////////////////////////////
        /// Create Contingent for the Tenant
        /////////////////////////////////////////////////////////////////////////////////////////////////
        // we have to create a UserContingent Infrastructure for the tenant
        UserContingent contingent = new UserContingent();
        contingent.setOrgId(orgid);
        contingent.setDateCreated(new Date());
        contingent.setCreatedBy(getSessionUserId());
        contingent.setConfirmRequired(true);
        // The invite code is generated through the DAO on the same connection before the
        // contingent is created.
        contingent.setInvitecode(userContingentDao.generateInviteCode(con));
        // The new org is both the owner org and the tenant of the contingent.
        contingent.setTenantId(orgid);

        try
        {
            userContingentDao.createContingent(contingent, con);
        }
        catch(SQLException|BoException|StatusException e)
        {
            throw new ErrorCodeException("Can't create new contingent", e);
        }

        Logger.logInfo("Created new User Contingent for Tenant with UserContingentId " + contingent.getId());



        /////////////////////////////////////////////////////////////////////////////////////////////////
        /// Create Packages for the User Contingents of the Tenant (UserTypes)
        /////////////////////////////////////////////////////////////////////////////////////////////////
        try
        {
            // Only types with a positive limit contribute their org IDs to selectUserTypeId. The
            // single ID it returns becomes the admin's preselected user type and drives the user
            // group assignment at the end.
            parentuserTypeId = cuts.selectUserTypeId(limits.keySet().stream().filter(entr -> (limits.get(entr)!= null && limits.get(entr) > 0)).map(CntngntUserType::getOrgId).collect(Collectors.toList()));
            for(CntngntUserType userType: limits.keySet()){
                // Null, zero and negative limits all end up as max count 0. Example: {A=3, B=-1,
                // C=null} assigns only A, with quantity 3, and sets B and C to 0.
                if(limits.get(userType) == null || limits.get(userType) <= 0){
                    Logger.logInfo("Will set user type " + userType.getName() + " (" + userType.getOrgId() + ") on tenant " + orgid + " to user restriction maxcount of 0");
                    tuadao.updateMaxCount(orgid, userType.getCntngntUserTypeId(), 0);
                }
                else
                {
                    Logger.logInfo("Will assign user type " + userType.getName() + " (" + userType.getOrgId() + ") to tenant " + orgid + " with quantity " + limits.get(userType));
                    // Only inactive templates of the effective org are used as package sources.
                    // One package is created per template, and each package gets the type's whole
                    // limit.
                    List<CntngntTemplate> ctemplateList = cts.findInactiveByUserType(userType.getCntngntUserTypeId(), getEffectiveOrgId());
                    for( CntngntTemplate ctemplate : ctemplateList )
                    {
                        ContingentPackageService.createPackage(ctemplate, userType.getName(), null, getSessionUserId(),
                                                               orgid, null, null, null,
                                                               limits.get(userType), contingent.getId(), null, con);
                    }


                    /////////////////////////////////////////////////////////////////////////////////////////////////
                    /// Set User Restrictions for the Tenantadmin
                    /////////////////////////////////////////////////////////////////////////////////////////////////
                    tuadao.updateMaxCount(orgid, userType.getCntngntUserTypeId(), limits.get(userType));
                }
            }
            /////////////////////////////////////////////////////////////////////////////////////////////////
            /// Set Preselected cntngntusertypeid for Tenantadmin to allow adding users to its own tenant from the beginning.
            /////////////////////////////////////////////////////////////////////////////////////////////////
            Logger.logInfo("Setting PaymentUserInfo.cntngntUserTypeId for the tenantadmin to " + parentuserTypeId);
            // Setting the preselected user type lets the tenant admin add users to the tenant
            // right away.
            puif.setUserType(parentuserTypeId, secsignid.getUserIdId(), orgid);

            /////////////////////////////////////////////////////////////////////////////////////////////////
            // Assign Usergroups according to the Usertypes to the SecSignId of the Tenantadmin
            /////////////////////////////////////////////////////////////////////////////////////////////////
            Logger.logInfo("Assigning user groups to tenantadmin");
            // User groups are assigned according to the preselected user type chosen above.
            SecPkiSessionRegistry.getInstance().getContingentUserTypeManager().assignUserGroups(secsignid.getUserIdId(), parentuserTypeId, orgid);

        }
        catch(DaoException| LookupException e)
        {
            throw new ErrorCodeException("Can't assign user type to tenant", 500, e);
        }



    }





    // PRIVATE METHODS




    /**
     * @param o A given organization object.
     * @return Returns a map of data from given organization object.
     *
     * {
     *   orgid: orgid
     *   name: name
     *   shortname: shortname
     * }
     */
    private static Map<String, Object> toOrgMap( Org o )
    {
        // baseurl comes from the cached org config, not from the Org object.
        Map<String, Object> org = toDataMap(o);

        // Add orgId and Base URL to client result
        org.put("orgid", o.getOrgId());

        // For UI/strings compatibility...
        org.put("baseurl", OrgConfigDao.getCachedBaseUrl(o.getOrgId()));

        return org;
    }


    /**
     * @param oc A given organization config object.
     * @return Returns a map of data from given organization config object.
     */
    private static Map<String, Object> toConfigMap( OrgConfig oc )
    {
        return toDataMap(oc);
    }


    // =============================================================================
    // = UTILITY methods
    // =============================================================================

    @Override
    protected Set<Integer> getAllowedMethods()
    {
        return allowedMethods;
    }


    @Override
    public StringBuilder getTemplateBuilder()
    {
        // A details map has 'orgid' at the top level, while a list map is keyed by org ID strings,
        // so this key decides which page is rendered.
        if( resultMap.containsKey("orgid") )
        {
            return renderOrgDetails();
        }
        else
        {
            return renderOrgList();
        }
    }


    /**
     * Helper methods for @getTemplateBuilder
     *
     * @return The StringBuilder for a org search.
     */
    private final StringBuilder renderOrgList()
    {
        final StringBuilder sb = getPatternText("pattern/pattern_org_inherit_config.html");
        sb.append(buildListPage("org"));

        // Prepare for table view with org details
        List<String> orgIds = getSortedKeys(resultMap, "shortname");

        // some information about the orgs which are needed normally in all tables
        Long sessionOrgId = getSessionOrgId();
        // These placeholders are replaced before the items are appended, so they apply only to the
        // page head.
        Map<String, String> replPairs = MapValues.zipToMap(new String[] {"%currentorg%", "%orgistenant%"},
                                                           new String[] {String.valueOf(sessionOrgId), String.valueOf(OrgDao.isTenantCached(sessionOrgId)) });
        StringUtils.replacePlaceholders(sb, replPairs);

        // Make organization pattern list item reusable here
        final StringBuilder sbi = getPatternText("pattern/pattern_org_listitem.html");
        for( String orgid : orgIds )
        {
            // Make a replacement values map to reuse the pattern
            Map<String, Object> orgValues = (Map<String, Object>)resultMap.get(orgid);
            Map<String, String> rep = toStringMap(orgValues);
            // Marks the session's own org, and marks an org as tenant when it has a parent org ID.
            rep.put("%issessionorg%", String.valueOf(((Long)orgValues.get("id")).equals(sessionOrgId)));
            rep.put("%istenant%", Boolean.valueOf(orgValues.get("parentorgid") != null).toString());

            // Build replacements for the org item pattern
            StringBuilder osb = new StringBuilder(sbi);
            // osb is a copy, so sbi keeps its placeholders for the next org.
            StringUtils.replacePlaceholders(osb, rep);

            // Append filled org item pattern to main table
            sb.append(osb);
        }
        sb.append(getPatternText("pattern/pattern_listview_end.html"));

        return sb;
    }


    /**
     * Helper methods for @getTemplateBuilder
     *
     */
    private final StringBuilder renderOrgDetails()
    {
        // The three patterns form a single page, whose placeholders are all filled from resultMap.
        final StringBuilder sb = buildPatternTexts(
            "pattern/pattern_org_inherit_config.html",
            "pattern/pattern_org_details.html",
            "pattern/pattern_secsignid_create_admin_secsignid.html"
            );

        // Replace property values in complete pages
        StringUtils.replacePlaceholders(sb, toStringMap(resultMap));

        return sb;
    }


}
