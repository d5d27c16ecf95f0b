package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import welroren.ca.certmanage.bo.SmartCrdCertProf;
import welroren.ca.certmanage.bo.SmartcardProfile;
import welroren.mobile.bo.ExtLdapDir;
import welroren.mobile.bo.SecSignID;

/**
 * REST handler for smartcard profiles. GET lists or shows profiles, POST creates or updates them,
 * and PUT deletes them. resultMap also feeds the HTML templates.
 */
public class SmartcardProfileResource
  extends SmartcardRequestHandler
{
  /**
   * Handle GET requests. With a parameter, returns a filtered profile list, the
   * smartcard owner search or the details of one profile. Otherwise, returns a
   * map, indexed by the profile id, holding maps of the profile's attributes.
   */
  @Override
  protected void executeGet(AppContext appContext, Connection conn)
    throws SQLException, StatusException, ErrorCodeException
  {
    if (isRedirectEnabled()) {
      // The first parameter is compared case-insensitively against the keywords; any other value
      // is parsed as a profile id.
      if (getParam(0).equalsIgnoreCase("ActiveAssignedToUserOnly")) {
        resultMap = listProfiles(false, true, appContext, conn);
      } else if (getParam(0).equalsIgnoreCase("ActiveOnly")) {
        resultMap = listProfiles(true, false, appContext, conn);
      } else if (getParam(0).equalsIgnoreCase("SecSignId")) {
        resultMap = searchSmartcardOwners(appContext, conn);
      } else {
        resultMap = getSmartcardProfileDetails(getParamLong(0), false, appContext, conn);
      }
    } else {
      resultMap = listProfiles(false, false, appContext, conn);
    }
  }

  /**
   * Handle POST requests, either by creating a new profile or by updating an
   * existing one.
   */
  @Override
  protected void executePost(AppContext appContext, Connection conn)
    throws SQLException, StatusException, ErrorCodeException
  {
    if (isRedirectEnabled()) {
      resultMap = updateProfile(getParamLong(0), appContext, conn);
    } else {
      resultMap = createProfile(appContext, conn);
    }
  }

  /**
   * Handle PUT requests, by deleting the requested profile(s).
   */
  @Override
  protected void executePut(AppContext appContext, Connection conn)
    throws ErrorCodeException
  {
    // PUT needs the id list as a parameter; without it the request is rejected.
    if (isRedirectEnabled()) {
      deleteProfiles(getParamLongArray(0), appContext, conn);
    } else {
      throw wrongParameterCountError();
    }
  }
  
  @Override
  protected List<CspDirective> getCspPolicies()
  {
    CspBuilder builder = buildContentSecurityPolicy();
    // allow connections to the local service on port 34232
    builder.addSource("connect-src", "http://127.0.0.1:34232");
    return builder.getDirectives();
  }
  
  /**
   * Update an existing smart card profile.
   */
  private final Map<String, Object> updateProfile(Long profileId,
    AppContext appContext, Connection conn)
    throws ErrorCodeException, StatusException, SQLException
  {
    // The permission is checked before any database access.
    if (!userSession.isAllowed(
      "welroren.secsignid.rest.v1.SmartcardProfile.updateSmartcardProfile", (RequestContext) appContext, conn)) {
      throw new ErrorCodeException("User '" + userSession.getUserName()
        + "' is not allowed to update a smartcard profile.", 403);
    }
    try {
      SmartcardProfileService sPS = new SmartcardProfileService(appContext, getAuthContext());
      SmartcardProfile profilePK = new SmartcardProfile();
      profilePK.setId(profileId);
      // a request with update=status only changes the active flag
      if ("status".equalsIgnoreCase(getParameter("update"))) {
        // Is it an activation?
        Logger.logInfo("Updating the status of smartcard profile with ID " + profileId + ".");
        // Only "1" activates; any other value deactivates.
        boolean activate = getParameter("status").equals("1");
        // The status update is only carried out if the update request makes
        // a difference considering the old values in the database.
        // Load the original profile, and compare it with the new one:
        SmartcardProfile originalProfile = sPS.findById(profileId, conn);
        // old and new flags differ?
        if (activate != Boolean.TRUE.equals(originalProfile.isActive())) {
          // The values object carries only the active flag.
          SmartcardProfile updateProfile = new SmartcardProfile();
          updateProfile.setActive(activate);
          // Update the status and complain if the execution fails in an error code.
          long numberOfUpdates = sPS.update(updateProfile, profilePK, conn);
          // Exactly one row must change; any other count is a 500.
          if (1L != numberOfUpdates) {
            throw new ErrorCodeException("The database update of the status of smartcard profile "
              + profileId + " has changed " + numberOfUpdates + " database rows instead of 1.", 500);
          }
        }
      } else {
        // not updating status but actually completely overwriting the profile:
        Logger.logInfo("Updating the smartcard profile with ID " + profileId + ".");
        // Collects the columns whose request value was absent, so the update can set them to null
        // explicitly.
        List nullAttributes = new LinkedList<>();
        SmartcardProfile profile = buildProfileFromRequest(true, nullAttributes);
        if (!nullAttributes.isEmpty()) {
          profile.setNullAttributes((String[]) nullAttributes.toArray(new String[0]));
        }
        // Update the profile and complain if the execution fails in an error code.
        long numberOfUpdates = sPS.update(profile, profilePK, conn);
        if (1L != numberOfUpdates) {
          throw new ErrorCodeException("The database update of smartcard profile " + profileId
            + " has changed " + numberOfUpdates + " database rows instead of 1.", 500);
        }
      }
    } catch (BoException e) {
      // The details are re-read only after a successful update.
      throw new ErrorCodeException("A certificate profile shall be updated but a database error occured: " + e.getMessage(), 500, e);
    }
    // otherwise return value of detail view
    return getSmartcardProfileDetails(profileId, false, appContext, conn);
  }

  /**
   * Create a new smartcard profile.
   */
  private final Map<String, Object> createProfile(AppContext appContext,
    Connection conn)
    throws ErrorCodeException
  {
    if (!userSession.isAllowed("welroren.secsignid.rest.v1.SmartcardProfile.createSmartcardProfile", (RequestContext) appContext, conn)) {
      throw new ErrorCodeException("User '" + userSession.getUserName()
        + "' is not allowed to create a smartcard profile.", 403);
    }

    // A new profile gets the session's organization and is active.
    SmartcardProfile profile = buildProfileFromRequest(false, null);
    Logger.logInfo("Creating the smartcard profile '" + profile.getProfileName() + "'.");
    SmartcardProfileService sPS = new SmartcardProfileService(appContext, getAuthContext());

    try {
      sPS.insert(profile, conn);
    } catch (Exception e) {
      throw new ErrorCodeException("Smartcard profile could not be created: " + e.getMessage(), 400, e);
    }
    return smartcardProfileToMap(profile);
  }

  /**
   * Delete one or more existing smartcard profiles, identified by their profile ids.
   */
  private final void deleteProfiles(Long[] profileIdList, AppContext appContext,
    Connection conn)
    throws ErrorCodeException
  {
    if (!userSession.isAllowed("welroren.secsignid.rest.v1.SmartcardProfile.deleteSmartcardProfile", (RequestContext) appContext, conn)) {
      throw new ErrorCodeException("User '" + userSession.getUserName()
        + "' is not allowed to delete a smartcard profile.", 403);
    }
    // A null list deletes nothing, but the permission check has already run.
    if (null == profileIdList) {
      return;
    }
    long numUpdated;
    SmartcardProfileService sPS = new SmartcardProfileService(appContext, getAuthContext());
    SmartCardCertProfileMapper mapper = new SmartCardCertProfileMapper(appContext, getAuthContext());
    for (Long profileId : profileIdList) {
      Logger.logInfo("Deleting smartcard profile " + profileId + ".");
      SmartcardProfile profilePK = new SmartcardProfile();
      profilePK.setId(profileId);
      SmartCrdCertProf prof = new SmartCrdCertProf();
      prof.setId(profileId);
      // Delete the profile and complain if the execution fails in an error code.
      try {
        // The certificate profile mappings of the profile are removed before the profile row
        // itself.
        mapper.deleteMappings(prof, conn);
        numUpdated = sPS.delete(profilePK, conn);
      } catch (Exception e) {
        // A failure stops the loop; earlier ids in the list were already processed on this
        // connection.
        throw new ErrorCodeException("Smartcard profile " + profileId + " cannot be deleted: " + e.getMessage(), 500, e);
      }
      // Each id must remove exactly one row.
      if (1L != numUpdated) {
        throw new ErrorCodeException("The deletion of smartcard profile " + profileId + " has removed " + numUpdated + " database rows instead of 1.", 500);
      }
    }
  }

  /**
   * Option markup set by listProfiles and read by buildEditDialog. It is empty when no connector
   * qualifies, and null if listProfiles did not run for this instance.
   */
  private String ldapServerUrls;

  /**
   * Provide a list of all or all active profiles, either all of them or only those assigned to the current user.
   * Also composes the option list of LDAP servers for the smartcard import dialog.
   */
  private final Map<String, Object> listProfiles(boolean activeOnly,
    boolean assignedOnly, AppContext appContext, Connection conn)
    throws SQLException, StatusException, ErrorCodeException
  {
    boolean canViewAll = userSession.isAllowed("welroren.secsignid.rest.v1.SmartcardProfile.getAllSmartcardProfileList", (RequestContext) appContext, conn);
    // Without the view-all permission, the scope is narrowed to the user's assigned profiles
    // instead of being refused.
    if (!canViewAll && !assignedOnly) {
      // the user does not have the permission to view all profiles, always reduce the scope to the ones assigned to the user
      assignedOnly = true;
      Logger.logVerbose("Will reduce the scope of the smartcard profile search to only those assigned to the current user as the user does not have the permission to view all.");
    }
    if (assignedOnly) {
      // The narrowed scope still needs the per-user list permission.
      if (!userSession.isAllowed("welroren.secsignid.rest.v1.SmartcardProfile.getSmartcardProfileListForUser", (RequestContext) appContext, conn)) {
        throw new ErrorCodeException("User '" + userSession.getUserName() + "' is not allowed to get list of smartcard profiles.", 403);
      }
    } else {
      if (!canViewAll)
        throw new ErrorCodeException("User '" + userSession.getUserName() + "' is not allowed to get list of smartcard profiles.", 403);
    }
    // remember the start time
    long startTime = System.currentTimeMillis();
    
    // map of the profile maps, indexed by profile id:
    Map<String, Object> userLists = new HashMap<>();
    
    // load the details of all or at least all desired smartcard profiles:
    SecSignID secSignID = getSecSignIdForUser(userSession.getAccountId(), appContext, conn); 
    SmartcardProfileService sPS = new SmartcardProfileService(appContext, getAuthContext());
    List<SmartcardProfile> profiles = sPS.findSmartcardProfiles(secSignID.getUserIdId(), getOrgId(), activeOnly, assignedOnly, userSession, conn);
    
    // compose a map of details lists and descriptions according to the JSON skeleton:
    for (SmartcardProfile profile : profiles) {
        Map<String, Object> map = smartcardProfileToMap(profile);
        userLists.put(String.valueOf(profile.getId()), map);
    }
    
    // Compose the <option> entries with the external directory connectors
    // for the smartcard import dialog.
    List<LdapConnector> ldapConns = null;
    try {
      LdapDirService ledService = new LdapDirService(appContext, null);
      ldapConns = ledService.getConnectorsForUseCase(
        5, getOrgId(), conn);
    } catch (Exception ex) {
      // A connector lookup failure is only logged; the profile list is still returned, with no
      // options.
      Logger.logException(ex);
    }
    StringBuilder sbLdapServerUrls = new StringBuilder();
    if (ldapConns != null && !ldapConns.isEmpty()) {
      for (LdapConnector ldapConn : ldapConns) {
        String label = ldapConn.getLdapServerName();
        // A blank server name falls back to the LDAP URL as the label.
        if (StringUtils.isBlank(label)) {
          label = ldapConn.getLdapUrl();
        }
        // get the directory provider for the ldapConn
        ExtLdapDir ledr = ldapConn.getExtLdapDir();
        if (null == ledr) {
          Logger.logError("Cannot add the LDAP server " + label + " to the list in the smartcard import dialog since its ExtLdapDir is null");
        } else {
          // The option value is the ExtLdapDir id, not the connector.
          sbLdapServerUrls.append("<option value=\"" + ledr.getId() + "\">" + label + "</option>");
        }
      }
    }
    ldapServerUrls = sbLdapServerUrls.toString();

    // compute the time in milliseconds
    long totalMs = System.currentTimeMillis() - startTime;
    Logger.logInfo("Smartcard profile list (REST '" + getBasePath() + "') in " + totalMs + " milliseconds generated.");
    // return the map of profiles:
    return userLists;
  }
  
  /**
   * Builds a new smart card profile from the request parameters.
   *
   * @param forUpdate if a new profile shall be created or if the profile shall
   * be updated with the new data. In the first case, NullAttributes might
   * really be null, while in the second case it must not be null.
   *
   * @param nullAttributes If the smart card profile shall be updated, this list
   * is populated with the a list of field names / column names for which the
   * corresponding attribute RegAuthPinLetterId is null for the update action.
   */
  private final SmartcardProfile buildProfileFromRequest(boolean forUpdate,
    List<String> nullAttributes)
  {
    // create a new SmartcardProfile instance:
    SmartcardProfile profile = new SmartcardProfile();
    // a new profile gets the organization and the active flag:
    if (forUpdate) {
      // On update the caller must supply the list that collects null columns.
      Objects.requireNonNull(nullAttributes, "createSmartcardProfileFromRequestData() nullAttributes is null.");
    } else {
      // Organization and active flag are set only for new profiles; an update leaves them
      // unchanged.
      profile.setOrgId(getOrgId());
      // by default, all smart card profiles are active, so this should be set:
      profile.setActive(Boolean.TRUE);
    }
    profile.setProfileName(getParameter("profilename"));
    profile.setTokenLabel(getParameter("tokenlabel"));
    profile.setDefaultSecOfficerPin(getParameter("defaultsecoficrpin"));
    
    profile.setUserPinLength(getLongValue("userpinlen"));
    profile.setTokenLabel(getParameter("tokenlabel"));
    profile.setGenRandomUserPin(getBoolValue("genrandomuserpin"));
    
    Long regAuthPinLetterId = getLongValue("regauthpinletter");
    // On update a missing PIN letter id clears the column; on create the field simply stays unset.
    if (forUpdate && regAuthPinLetterId == null) {
      nullAttributes.add("RegAuthPinLetterId");
    } else {
      profile.setRegAuthPinLetterId(regAuthPinLetterId);
    }
    return profile;
  }

  /**
   * Returns the details template or the editing template for this endpoint,
   * depending on isRedirectEnabled().
   */
  @Override
  public StringBuilder getTemplateBuilder()
  {
    // Detail view when an id parameter is present; otherwise the list with the create/update
    // dialog.
    if (isRedirectEnabled()) {
      return buildDetailsDialog();
    } else {
      return buildEditDialog();
    }
  }

  /**
   * Returns the permitted HTTP methods for this end point.
   */
  @Override
  protected Set<Integer> getAllowedMethods()
  {
    return getPostPutMethods;
  }

  /**
   * Builds the create/update dialog with the profile list.
   */
  private final StringBuilder buildEditDialog()
  {
    StringBuilder sb = getPatternText("pattern/pattern_smartcardprofile_dialog_create_update.html");
    sb.append(getPatternText("pattern/pattern_smartcard_dialog_init.html"));
    
    // Placeholders are replaced after rendering, so they also apply inside the rendered profile
    // list.
    sb.append(renderMap(resultMap, "smartcardprofile", true));

    Map<String, String> replaceMap = new HashMap<>();
    replaceMap.put("%baseurl%", OrgConfigDao.getBaseUrl(getEffectiveOrgId()));
    // access token of the current session
    replaceMap.put("%secpkiaccesstoken%", userSession.getSecPkiAccessToken());
    // the select list of active LDAP servers for smartcard import
    replaceMap.put("%ldapserverurls%", ldapServerUrls);
    // do the replacements in the template
    StringUtils.replacePlaceholders(sb, replaceMap, false);

    return sb;
  }

  /**
   * Builds the detail view from the resultMap of getSmartcardProfileDetails; "sccertprofiles" must
   * hold a map.
   */
  private final StringBuilder buildDetailsDialog()
  {
    StringBuilder sb = getPatternText("pattern/pattern_smartcardprofile_dialog_create_update.html");
    sb.append(getPatternText("pattern/pattern_smartcardprofile_details.html"));
    
    // another list with all assigned certificate profiles follows
    sb.append(buildCertProfileList(
      (Map<String, Object>)resultMap.get("sccertprofiles")));
    
    // Placeholders from resultMap fill both patterns and the certificate profile list.
    StringUtils.replacePlaceholders(sb, toStringMap(resultMap), false);
    
    return sb;
  }

  private final StringBuilder buildCertProfileList(
    Map<String, Object> profileList)
  {
    StringBuilder sb = getPatternText("pattern/pattern_details_smartcardprofile_certprofile_list.html");
    sb.append(renderMap(profileList, "smartcard_certprofile", true));
    sb.append(getPatternText("pattern/pattern_details_smartcardprofile_certprofile_list_end.html"));
    return sb;
  }
}
