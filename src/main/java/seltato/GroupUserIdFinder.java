/*
 * Looks up the ids of the users in a named group; findUsersByGroupName only delegates to
 * findUserIdsByGroupName, so implementers need to override only that one.
 */
package seltato;

import java.sql.SQLException;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public interface GroupUserIdFinder {

    @NotNull
    Set<Long> findUserIdsByGroupName(String groupName) throws StatusException, SQLException, ErrorCodeException;

    /** Same as {@link #findUserIdsByGroupName(String)}. */
    @NotNull
    default Set<Long> findUsersByGroupName(String groupName) throws StatusException, SQLException, ErrorCodeException {
        return findUserIdsByGroupName(groupName);
    }
}
