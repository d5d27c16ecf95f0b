package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import welroren.mobile.bo.ExtUserGroup;
import welroren.user.bo.UserGroup;

/**
 * Static helpers only. Every failure is logged and never thrown to the caller.
 */
public class GenericUserGroupChecker {

    /**
     * Links a generic user group to every existing local and external user group
     * of all organisations.
     *
     * If a table is added that contains user groups, this method has to be updated!
     *
     * @param appContext The application context appContext
     * @param conn The database connection to use.
     */
    public static void checkGenericUserGroups(AppContext appContext, Connection conn) {
        // Exceptions are logged and swallowed, so callers continue even if no group was checked.
        try {
            OrgDao orgDao = new OrgDao(appContext, null);
            Long[] orgs = orgDao.getAllOrgIds(conn);
            checkGenericUserGroupsForOrgs(orgs, appContext, conn);
        } catch (Exception e) {
            Logger.logWarning("Error during generic user group check");
            Logger.logException(e);
        }
    }

    /**
     * Links a generic user group to every existing local and external user group
     * in the specified organisations.
     *
     * If a table is added that contains user groups, this method has to be updated!
     *
     * @param orgs An array with the ids of all organisations.
     * @param appContext The application context appContext
     * @param conn The database connection to use.
     */
    public static void checkGenericUserGroupsForOrgs(Long[] orgs, AppContext appContext, Connection conn) {
        try {
            Logger.logVerbose("Will check whether a generic user group is linked to all local user groups and external groups.");

            // A null or empty array only logs a warning.
            if (orgs != null && orgs.length >= 1) {
                // An exception for one organisation ends the loop. Remaining organisations stay
                // unchecked, and the completion message is not logged.
                for (Long orgId : orgs) {
                    checkGenericUserGroupsForOrg(orgId, appContext, conn);
                }

                Logger.logInfo("All generic user groups have been checked.");
            } else {
                Logger.logWarning("There is no organization. Cannot check generic user groups.");
            }
        } catch (Exception e) {
            Logger.logWarning("Error during generic user group check");
            Logger.logException(e);
        }
    }

    /**
     * Links a generic user group to every existing local and external user group
     * in the specified organisation.
     *
     * If a table is added that contains user groups, this method has to be updated!
     *
     * @param orgId The id of the organisation.
     * @param appContext The application context appContext
     * @param conn The database connection to use.
     * @throws StatusException If the organisation id is null.
     * @throws SQLException If a database access fails.
     */
    private static void checkGenericUserGroupsForOrg(Long orgId, AppContext appContext, Connection conn) throws StatusException, SQLException, BoException {
        // Organisation ids that are null are rejected before any lookup.
        if (orgId == null) throw new StatusException("Cannot check generic user groups. OrgId is null.");

        GenericUserGroupBo genUserGroupBo = new GenericUserGroupBo(appContext, null);

        // Search for local user groups.
        UserGroupDao2 groupDao = new UserGroupDao2(appContext, null);
        List<UserGroup> groups = groupDao.findByOrgIdOnly(conn, orgId);
        if (!groups.isEmpty()) {
            // As first the local user groups:
            Long sourceType = 1L;
            for (UserGroup group : groups) {
                // Source type 1 marks local groups, identified by their internal id.
                genUserGroupBo.getOrCreate(sourceType, group.getId(), group.getName(), orgId, conn);
            }
        }

        // Search for ext user groups
        ExtUserGroupService extUserGroupService = new ExtUserGroupService(appContext, null);
        List<ExtUserGroup> extGroups = extUserGroupService.getGroups(orgId, conn);

        if (!extGroups.isEmpty()) {
            // Then the external user groups:
            Long sourceType = 2L;
            for (ExtUserGroup group : extGroups) {
                // Source type 2 marks external groups, identified by their external id instead of
                // an internal one.
                genUserGroupBo.getOrCreate(sourceType, group.getExternalId(), group.getName(), orgId, conn);
            }
        }
    }
}
