package seltato;

/**
 * The paths of the Microsoft Graph API (v1.0) that the Graph client calls, relative to the Graph
 * base URL. "{userPrincipalName}" and "{id}" are replaced by the user and the group.
 */
public final class GraphEndpoints {

    /** All users. */
    public static final String users = "/v1.0/users";

    /** All groups. */
    public static final String groups = "/v1.0/groups";

    /** The groups and directory roles a user is a direct member of. */
    public static final String userMemberOf = "/v1.0/users/{userPrincipalName}/memberOf";

    /** The groups a user is a member of, directly or through nested groups. */
    public static final String userMemberGroups = "/v1.0/users/{userPrincipalName}/transitiveMemberOf";

    /** Checks the membership of a user in a list of groups (POST). */
    public static final String checkMemberGroups = "/v1.0/users/{userPrincipalName}/checkMemberGroups";

    /** The direct members of a group. */
    public static final String groupMembers = "/v1.0/groups/{id}/members";

    /** The members of a group, directly or through nested groups. */
    public static final String groupMembersTransitive = "/v1.0/groups/{id}/transitiveMembers";

    /**
     * Holds constants only. The paths already carry the /v1.0 prefix, so the base URL must not,
     * and the placeholders stay literal text until the caller replaces them.
     */
    private GraphEndpoints() {
    }
}
