/*
 * Records each user's answer to a share as a SharedAccessState row: accept and reject both write a
 * row through upsertBo with a creation time, and findState reads back the single row for a share
 * and user.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.mobile.portal.bo.SharedAccessState;

public class SharedAccessStateDao extends BusinessLogic<SharedAccessState> {

    public SharedAccessStateDao(AppContext appContext, SecAppServerThread serverThread) {
        super(appContext, serverThread);
    }

    @Override
    protected SharedAccessState newBo() {
        return new SharedAccessState();
    }

    @Nullable
    public SharedAccessState findState(@NotNull Long sharedAccessId, @NotNull Long userId, Connection connection) throws SQLException, StatusException {
        Objects.requireNonNull(sharedAccessId, "Cannot get shared access state. SharedAccessId is null.");
        Objects.requireNonNull(sharedAccessId, "Cannot get shared access state. UserIdId is null.");
        SharedAccessState pattern = new SharedAccessState();
        pattern.setUserId(userId);
        pattern.setSharedAccessId(sharedAccessId);
        // Matches on user and share; more than one row is a data error, e.g. two rows for share 5
        // and user 9 throw, while none gives null.
        List<SharedAccessState> states = findByExample(pattern, connection);
        if (states.isEmpty()) {
            return null;
        } else if (states.size() > 1) {
            throw new StatusException("Found " + states.size() + " shared access state entries for shared access object '" + sharedAccessId
                    + "' for userIdId '" + userId + "'. Must be exactly 1!");
        }
        return states.get(0);
    }

    public void acceptAccess(@NotNull Long sharedAccessId, @NotNull Long userId, Connection connection) throws StatusException, SQLException {
        Objects.requireNonNull(sharedAccessId, "Cannot accept shared access. SharedAccessId is null.");
        Objects.requireNonNull(sharedAccessId, "Cannot accept shared access. UserIdId is null.");
        // Stores accepted as true; if upsertBo adds a second row for the same share and user,
        // findState then throws.
        saveState(sharedAccessId, userId, true, connection);
    }

    public void rejectAccess(@NotNull Long sharedAccessId, @NotNull Long userId, Connection connection) throws StatusException, SQLException {
        Objects.requireNonNull(sharedAccessId, "Cannot accept shared access. SharedAccessId is null.");
        Objects.requireNonNull(sharedAccessId, "Cannot accept shared access. UserIdId is null.");
        // Same as acceptAccess with accepted stored as false.
        saveState(sharedAccessId, userId, false, connection);
    }

    private final void saveState(
            @NotNull Long sharedAccessId,
            @NotNull Long userId,
            @NotNull Boolean accepted,
            Connection connection)
            throws StatusException, SQLException {
        SharedAccessState state = new SharedAccessState();
        state.setUserId(userId);
        state.setSharedAccessId(sharedAccessId);
        state.setAccepted(accepted);
        // The creation time is set to now on every save.
        state.setDateCreated(new Date());
        try {
            this.upsertBo(state, connection);
        } catch (BoException e) {
            // BoException becomes a StatusException carrying its message; SQLException passes
            // through.
            throw new StatusException("Cannot insert shared access state for shared access object '" + sharedAccessId + "': " + e.getMessage(), e);
        }
    }

    /**
     * Deletes the share states that match the set values of the pattern.
     *
     * @return the number of deleted rows
     */
    public long deleteStates(SharedAccessState pattern, Connection connection) throws StatusException, SQLException {
        // Deletes the matching state rows and returns the count, e.g. a pattern with only a user
        // id clears that user's answers.
        return deleteBoCount(pattern, connection);
    }
}
