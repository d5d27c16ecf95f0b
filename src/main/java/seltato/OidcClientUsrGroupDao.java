package seltato;

import java.sql.Connection;
import java.util.List;

import welroren.mobile.bo.OidcClientUsrGroup;
import welroren.user.bo.UserRole;

public class OidcClientUsrGroupDao extends AbstractDatabaseCheck<OidcClientUsrGroup> {

    public OidcClientUsrGroupDao(AppContext aContext, SecAppServerThread aSession) {
        super(aContext, aSession);
    }

    @Override
    protected OidcClientUsrGroup newBo() {
        return new OidcClientUsrGroup();
    }

    /*
     * Checks whether log-ins at an OpenID Connect client are allowed for a SecSign ID.
     * For that, the usernames need to be mapped to user IDs via the user ID table and the auth rules need to be considered.
     *
     * Returns true if log-ins at the client are allowed for the given SecSign ID and otherwise false.
     */
    public boolean isSecSignIdAllowed(final long theOidcClientId, final String secSignId, final Long orgId, Connection connectionFromCaller) throws StatusException {

        final SecSignIdBL secSignIdBL = new SecSignIdBL(context, session);
        long secSigIdUserIdId;
        try {
            secSigIdUserIdId = secSignIdBL.getUserIdIdByUsername(secSignId, orgId, connectionFromCaller);
        } catch (Exception e) {
            throw new StatusException("Could not query in the database the UserIdId of the SecSign ID '" + secSignId +
                    "' in order to decice whether it is allowed to have an OAuth authorization code generated for a log-in at the OpenID Connect provider with ID " + theOidcClientId +
                    ": " + e.getMessage(), e);
        }
        return isUserAllowedForClient(theOidcClientId, secSigIdUserIdId, orgId, connectionFromCaller);
    }

    /*
     * Returns true if log-ins at the client are allowed for the given user ID and otherwise false.
     */
    private final boolean isUserAllowedForClient(final long theOidcClientId, final long theUserId, Long orgId, Connection theConnection) throws StatusException {

        final OidcClientUsrGroup oidcClientUsrGroupQbe = new OidcClientUsrGroup();
        oidcClientUsrGroupQbe.setOidcClientId(theOidcClientId);

        final List<OidcClientUsrGroup> oidcClientUsrGroupList;
        try {
            // All group rows of the client are loaded. They are used both for the empty check and
            // later for the auth rule comparison.
            oidcClientUsrGroupList = findByExample(oidcClientUsrGroupQbe, theConnection);
        } catch (Exception e) {
            throw new StatusException("Could not query in the database whether the UserId '" + theUserId +
                    "' is allowed to have an OAuth authorization code generated for a log-in at the OpenID Connect client with ID " + theOidcClientId +
                    ": " + e.getMessage(), e);
        }

        // An empty list means no group restriction, so every user is allowed.
        if (1 > oidcClientUsrGroupList.size()) {
            // No restrictions for this OpenID Connect client
            Logger.logTrace("The UserId '" + theUserId + "' is allowed to have an OAuth authorization code generated for a log-in at the OpenID Connect client with ID " + theOidcClientId +
                    " since no required user group is configured for this client.");
            return true;
        }

        // Check if this user is a member of one of the user groups required for this OpenID Connect client
        final UserRole userRoleSelectListPattern = new UserRole();
        userRoleSelectListPattern.setUserGroupId(1L);

        // Nested select over this user's UserRole rows; the select list pattern picks the
        // UserGroupId column.
        final UserRole userGroupRolesForUserQbe = new UserRole();
        userGroupRolesForUserQbe.setUserIdId(theUserId);
        userGroupRolesForUserQbe.setSelectListPattern(userRoleSelectListPattern);
        userGroupRolesForUserQbe.setTableNameForNestedSelect("UserRole");

        final OidcClientUsrGroup oidcClientUsrGroupIntersectionQbe = new OidcClientUsrGroup();
        oidcClientUsrGroupIntersectionQbe.setOidcClientId(theOidcClientId);

        boolean isAllowedByIntersection;
        try {
            oidcClientUsrGroupIntersectionQbe.addQbeCondition("UserGroupId", 12, userGroupRolesForUserQbe);
            // Any matching row is enough. The count is compared only against zero.
            isAllowedByIntersection = (countRows(oidcClientUsrGroupIntersectionQbe, theConnection) > 0);
        } catch (Exception e) {
            throw new StatusException("Could not query in the database whether the UserId '" + theUserId +
                    "' is allowed to have an OAuth authorization code generated for a log-in at the OpenID Connect client with ID " + theOidcClientId +
                    ": " + e.getMessage(), e);
        }

        if (isAllowedByIntersection) {
            return true;
        }

        // Now, let's check whether the user is allowed by an auth rule membership
        for (DirectoryGroup directoryGroup : UserGroupResolver.fromCache(null, orgId).findGroupsForUserId(theUserId, theConnection, false)) {
            if (directoryGroup instanceof GroupAuthRule) {
                final GroupAuthRule groupAuthRule = (GroupAuthRule) directoryGroup;

                for (final OidcClientUsrGroup oidcClientUsrGroup : oidcClientUsrGroupList) {

                    if (groupAuthRule.getGroupId().equals(oidcClientUsrGroup.getUserGroupId())) {
                        // The user is allowed via an auth rule
                        return true;
                    }
                }
            }
        }

        // isAllowedByIntersection is always false here, so this message always says NOT allowed.
        Logger.logTrace("The UserId '" + theUserId + "' is " + (isAllowedByIntersection ? "": "NOT ") +
                "allowed to have an OAuth authorization code generated for a log-in at the OpenID Connect client with ID " + theOidcClientId + ".");
        return false;
    }
}
