package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import welroren.mobile.bo.GenericUserGroup;

/**
 * Business logic for generic user groups, the common reference to local and external user groups
 * of an organization.
 */
public class GenericUserGroupService extends BusinessLogic<GenericUserGroup> {

    public GenericUserGroupService(AppContext appContext, SecAppServerThread thread) {
        super(appContext, thread);
    }

    @Override
    protected GenericUserGroup newBo() {
        return new GenericUserGroup();
    }

    /**
     * The group of the organisation with the name of the local or external user group it refers
     * to; when that group is gone, the reference is dropped (the group is not linked). A group of
     * another organisation is returned as it is, null stays null.
     */
    public GenericUserGroup resolveGroup(GenericUserGroup group, Long orgId) throws SQLException, StatusException {
        // orgId must not be null once group is not null. A group without a reference id is
        // returned untouched.
        if (group == null || !orgId.equals(group.getOrgId()) || group.getReferenceId() == null) {
            return group;
        }
        final Connection connection = context.getConnection();
        try {
            // The connection comes from the context and is released in finally, even when the
            // lookup throws.
            final Entity referenced = new GenericUserGroupBo(context, session).getBo(group, connection);
            if (referenced == null) {
                // The passed group itself is changed and returned, not a copy.
                group.setReferenceId(null);
            } else {
                group.setName(referenced.getName());
            }
            return group;
        } finally {
            context.releaseConnection(connection);
        }
    }

    /** {@link #resolveGroup(GenericUserGroup, Long)} for each group. */
    public List<GenericUserGroup> resolveGroups(List<GenericUserGroup> groups, Long orgId) throws SQLException, StatusException {
        final List<GenericUserGroup> resolved = new ArrayList<>();
        // groups must not be null. The result keeps the order of the input, null entries included.
        for (GenericUserGroup group : groups) {
            resolved.add(resolveGroup(group, orgId));
        }
        return resolved;
    }
}
