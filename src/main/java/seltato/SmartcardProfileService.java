package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import welroren.ca.certmanage.bo.RegASmartCrdProf;
import welroren.ca.certmanage.bo.RegistAuth;
import welroren.ca.certmanage.bo.SmartcardProfile;

/**
 * Business logic for smartcard profiles, including queries limited to the profiles an
 * administrator may manage.
 */
public class SmartcardProfileService extends BusinessLogic<SmartcardProfile> {

  /**
   * Standard constructor
   */
  public SmartcardProfileService(AppContext appContext, SecAppServerThread serverThread) {
    super(appContext, serverThread);
  }

  /**
   * Find the smartcard profiles of an organization.
   * <p>
   * Depending on the flags, either all active smartcard profiles of the organization, the active smartcard
   * profiles assigned to the registration authorities of the user's groups, or all smartcard profiles of the
   * organization together with those without an organization are returned.
   *
   * @param userId ID of an administrative user. Only used, if {@code assignedOnly} is set.
   * @param orgId ID of the organization in which to return smartcard profiles.
   * @param session Open server session. Required, if {@code assignedOnly} is set.
   * @param activeOnly {@code true}, if all active smartcard profiles of the organization should be returned.
   * @param assignedOnly {@code true}, if only smartcard profiles which are assigned to the registration
   *          authorities of the administrator's user groups should be returned. Ignored, if
   *          {@code activeOnly} is set.
   * @param connection Open database connection.
   * @return List of matching smartcard profiles.
   * @throws StatusException if the org ID is null or the query could not be built.
   * @throws SQLException if database access failed.
   */
  @NotNull
  public List<SmartcardProfile> findSmartcardProfiles(final Long userId, final Long orgId, boolean activeOnly,
                                                    boolean assignedOnly, AbstractServerSession session, Connection connection)
                                                  throws StatusException, SQLException {
    // Check order matters. A null orgId throws first, activeOnly wins over assignedOnly, and
    // userId and session are used only in the last branch.
    if (null == orgId) {
      throw new StatusException("Cannot get list of smartcard profiles for org: Org ID is null.");
    } else if (activeOnly){
      Logger.logInfo("Get all active smartcard profiles for the organization with ID " + orgId + ".");
      SmartcardProfile gsProfileForOrgId1 = new SmartcardProfile();
      gsProfileForOrgId1.setOrgId(orgId);
      gsProfileForOrgId1.setActive(true);
      return findByExample(gsProfileForOrgId1, connection);
    } else if (!assignedOnly) {
      Logger.logInfo("Get all smartcard profiles for orgId " + orgId + " and without orgId.");
      SmartcardProfile smProfLookup = new SmartcardProfile();
      // Set columns for OR conditions
      smProfLookup.setOrColumns(new String[] { "orgId" });
      // Add OR conditions as QBEs to smProfLookup
      SmartcardProfile smProfForOrgId = new SmartcardProfile();
      smProfForOrgId.setOrgId(orgId);
      try {
        // The query-building exception is rethrown as StatusException, so callers handle only the
        // declared types.
        smProfLookup.addOrCondition(smProfForOrgId);
      } catch (QbePatternConditionException e) {
        throw new StatusException("Could not build OR query to find the smartcard profiles: " + e.getMessage(), e);
      }
      return findByExample(smProfLookup, connection);
    } else {
      // A null userId or session makes getAssignedProfilesQuery throw StatusException.
      return findByExample(getAssignedProfilesQuery(userId, orgId, session, connection), connection);
    }
  }

  /**
   * Check if a smartcard profile is authorized for a user and an organization.
   *
   * @param smartcardProfileId ID of a smartcard profile of which the user should be authorized to manage.
   * @param userId ID of an administrative user for which to check authorization on the smartcard profile.
   * @param orgId ID of the organization in which to check permission for the user and smartcard profile.
   * @param session Open server session, as used when returning all smartcard profiles which the user is
   *          allowed to manage in the organization.
   * @param connection Open database connection.
   * @return {@code true}, if the administrator is authorized to manage the smartcard profile, or {@code false}
   *         otherwise.
   * @throws StatusException if the check could not be done.
   */
  public boolean isSmartcardProfileAuthorized(final Long smartcardProfileId, final Long userId, final Long orgId,
                                              AbstractServerSession session, Connection connection)
                                            throws StatusException {
    // Uses the same query as the assigned listing and narrows it by the organization join.
    // Authorized means the profile would appear in that list.
    SmartcardProfile profiles = getAssignedProfilesQuery(userId, orgId, session, connection);

    // Also check, if the smartcard profile may be used within the organization.
    SmartcardProfile organizationPattern = new SmartcardProfile();
    organizationPattern.setInOrganization(1L);
    profiles.addJoinPattern(organizationPattern);

    List<SmartcardProfile> manageSmartcardProfiles;
    try {
      // Any failure, SQL included, becomes StatusException, because the method declares only that.
      manageSmartcardProfiles = findByExample(profiles, connection);
    } catch (Exception e) {
      throw new StatusException("Could not check if the registration authority admin " + userId
                                + " is authorized to access the smartcard profile " + smartcardProfileId + ": "
                                + e.getMessage(), e);
    }
    for (SmartcardProfile smProf : manageSmartcardProfiles) {
      // IDs are boxed Longs, so equals is needed; == would compare references.
      if (smProf.getSmartcardProfileId().equals(smartcardProfileId)) {
        return true;
      }
    }
    return false;
  }

  /**
   * @return the smartcard profile of the given ID.
   * @throws StatusException if there is no smartcard profile of that ID.
   */
  public SmartcardProfile findSmartcardProfile(final Long smartcardProfileId, Connection connection)
                                            throws SQLException, StatusException {
    return findById(smartcardProfileId, connection);
  }

  /**
   * Return query for looking up smartcard profiles assigned to an administrator.
   * <p>
   * Sets the active indicator in {@link SmartcardProfile} to true.<br>
   * Adds the generic user group IDs of all user groups of which the userId is member as IN condition on the
   * adminUserGroupID column in {@link RegistAuth}.<br>
   * Adds these registration authorities as IN condition on the <code>REGISTAUTHID</code> column in
   * {@link RegASmartCrdProf}, and these in turn as IN condition on the <code>smartcardprofileid</code> column
   * in {@link SmartcardProfile}.
   *
   * @param userId ID of the administrative user.
   * @param orgId ID of the organization.
   * @param session Open server session.
   * @param connection Open database connection.
   * @return query for the assigned active smartcard profiles.
   * @throws StatusException if the user ID or session is null or a condition could not be set.
   */
  public static SmartcardProfile getAssignedProfilesQuery(final Long userId,
                                                          final Long orgId,
                                                          AbstractServerSession session,
                                                          Connection connection)
                                                        throws StatusException {
    // userId is checked before session. orgId is not checked here.
    if (null == userId) {
      throw new StatusException("Cannot get list of smartcard profiles assigned to a user: UserIdId is null.");
    } else if (null == session) {
      throw new StatusException("Cannot get list of smartcard profiles assigned to a user: Session is null.");
    } else {
      Logger.logInfo("Get all smartcard profiles assigned to a registration authority of whose administrator's "
                     + "usergroup the userId " + userId + " is member.");
    }
    // Get a list of this userId's user group IDs.

    UserGroupResolver dirSrv = UserGroupResolver.forSession(session,
                                                                              orgId).selectAll();
    // Find the groups to which the user with the userId belongs.
    boolean includeParentGroups = true;
    // With parent groups included, membership inherited through a parent group also grants access.
    Collection<DirectoryGroup> dirGroups = dirSrv.findGroupsForUserId(userId,
                                                                          connection,
                                                                          includeParentGroups);
    Set<Long> genericUserGroupIds = new HashSet<>();
    for (DirectoryGroup twinItGroup : dirGroups) {
      Logger.logVerbose("Smartcard profile look-up: The userId " + userId + " is member of the group "
                        + twinItGroup + ".");
      // A group without a generic user group ID is logged and skipped. It does not stop the
      // lookup.
      if (twinItGroup.getGenericUserGroupId().isPresent()) {
        genericUserGroupIds.add(twinItGroup.getGenericUserGroupId().get());
      } else {
        Logger.logError("Smartcard profile look-up: The userId " + userId + " is member of the group "
                        + twinItGroup + " which lacks a generic user group ID.");
      }
    }
    if (genericUserGroupIds.isEmpty()) {
      // Add a default value, so that the IN condition is not empty.
      genericUserGroupIds.add(-1L);
    }

    // Registration authorities whose administrator user group is one of the user's groups.
    RegistAuth regAuth = new RegistAuth();
    try {
      // Queries nest from here. The RegistAuth pattern feeds REGISTAUTHID on RegASmartCrdProf,
      // which in turn feeds smartcardprofileid on SmartcardProfile.
      regAuth.setPatternCondition("adminUserGroupID", 12, genericUserGroupIds);
    } catch (DatabaseException2 e) {
      throw new StatusException("Cannot set pattern IN condition for adminUserGroupID to find smartcard "
                                + "profiles for userIdId '" + userId + "' in org with ID '" + orgId + "': "
                                + e.getMessage(), e);
    }
    RegistAuth patternOrganizationIdJoin = new RegistAuth();
    // Only registration authorities whose joined organization row has inOrganization 1 are used.
    patternOrganizationIdJoin.setInOrganization(Long.valueOf(1));
    regAuth.setJoinAlias("RegistAuth");
    regAuth.addJoinPattern(patternOrganizationIdJoin);

    // The registration authorities found above as IN condition on registAuthId.
    RegASmartCrdProf smCrdProf = new RegASmartCrdProf();
    try {
      smCrdProf.setPatternCondition("REGISTAUTHID", 12, regAuth);
    } catch (DatabaseException2 e) {
      throw new StatusException("Cannot set pattern IN condition for registAuthId to find smartcard "
                                + "profiles for userIdId '" + userId + "' in org with ID '" + orgId + "': "
                                + e.getMessage(), e);
    }

    // Join pattern for RegASmartCrdProf.
    RegASmartCrdProf patternActiveUserJoin = new RegASmartCrdProf();
    // Only profile links whose activeFlag is 1 count.
    patternActiveUserJoin.setActiveFlag(1L);
    smCrdProf.setJoinAlias("RegASmartCrdProf");
    smCrdProf.addJoinPattern(patternActiveUserJoin);

    // Set the active indicator in SmartcardProfile to true.
    SmartcardProfile smStartprofile = new SmartcardProfile();
    smStartprofile.setActive(true);
    try {
      smStartprofile.setPatternCondition("smartcardprofileid", 12, smCrdProf);
    } catch (DatabaseException2 e) {
      throw new StatusException("Cannot set pattern IN condition for smartcardProfileId to find smartcard "
                                + "profiles for userIdId '" + userId + "' in org with ID '" + orgId + "': "
                                + e.getMessage(), e);
    }
    // Returns a query pattern, not loaded data, and it is new on every call. Callers may add joins
    // to it and must run findByExample themselves.
    return smStartprofile;
  }

  @Override
  protected SmartcardProfile newBo() {
    return new SmartcardProfile();
  }
}
