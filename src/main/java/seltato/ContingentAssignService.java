/*
 * Looks up and counts user-to-contingent assignments. Each method fills a new UsrCntngntAssign
 * with only its key fields and passes it as a query pattern to the inherited findByExample or
 * countRows. findAssignByUserId expects at most one assignment per user. getUserIdsOfContingent
 * uses it to go from one user to every member of that user's contingent.
 * getAssignmentsByContingent pairs each assignment with the user's SecSignID.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.mobile.bo.SecSignID;
import welroren.user.bo.UsrCntngntAssign;

/**
 * @see welroren.user.bo.UsrCntngntAssign
 */
public class ContingentAssignService extends BusinessLogic<UsrCntngntAssign> {

    public ContingentAssignService(AppContext context, SecAppServerThread session) {
        super(context, session);
    }

    @Override
    protected UsrCntngntAssign newBo() {
        return new UsrCntngntAssign();
    }

    @Nullable
    public UsrCntngntAssign findAssignByUserId(@NotNull Long userIdId, Connection conn) throws SQLException {
        Objects.requireNonNull(userIdId, "UserIdId is null");

        UsrCntngntAssign assign = new UsrCntngntAssign();
        assign.setUserIdID(userIdId);

        // Only the user ID is set on the pattern, so every row for that user matches; two or more
        // matches throw instead of one being picked.
        List<UsrCntngntAssign> assignments = findByExample(assign, conn);

        if (!assignments.isEmpty()) {
            if (assignments.size() > 1) {
                throw new IllegalStateException("There should only be one UsrCntngntAssign object for UserIdId "
                        + userIdId + " but there are " + assignments.size());
            }
            return assignments.get(0);
        }

        return null;
    }

    /**
     * The number of users assigned to the contingent whose assignment is confirmed (or not).
     */
    public long countUsers(@NotNull Long userContingentId, @NotNull Boolean confirmed, Connection conn) throws SQLException {
        Objects.requireNonNull(userContingentId, "userContingentId is null");
        Objects.requireNonNull(confirmed, "confirmed is null");

        UsrCntngntAssign assign = new UsrCntngntAssign();
        assign.setUserContingentId(userContingentId);
        assign.setConfirmed(confirmed);

        // Both fields filter the count, so calls with true and with false count separate sets of
        // users in the same contingent.
        return countRows(assign, conn);
    }

    @NotNull
    public Map<String, Object> getAssignmentsByContingent(@NotNull Long userContingentId, Connection conn) throws SQLException {
        Objects.requireNonNull(userContingentId, "userContingentId is null");

        UsrCntngntAssign assign = new UsrCntngntAssign();
        assign.setUserContingentId(userContingentId);

        return buildAssignmentMap(findByExample(assign, conn), conn);
    }

    @NotNull
    private final Map<String, Object> buildAssignmentMap(@NotNull List<UsrCntngntAssign> assignments, Connection conn) throws SQLException {
        Map<String, Object> assignmentsMap = new HashMap<>();
        SecSignIdBL secSignIdBL = new SecSignIdBL(context, session);

        for (UsrCntngntAssign assignment : assignments) {
            SecSignID secSignID = secSignIdBL.findByUserIdId(assignment.getUserIdID(), conn);
            Map<String, String> assignmentMap = new HashMap<>();
            assignmentMap.put("secSignId", secSignID.getSecSignId());
            assignmentMap.put("confirmed", assignment.getConfirmed().toString());

            // The key is the user ID, so a second assignment for the same user replaces the first
            // entry.
            assignmentsMap.put(assignment.getUserIdID().toString(), assignmentMap);
        }

        return assignmentsMap;
    }

    @Nullable
    public List<Long> getUserIdsOfContingent(@NotNull Long userIdId, Connection conn) throws SQLException {
        // Returns null if the user has no assignment, or if the contingent query finds no rows.
        UsrCntngntAssign assign = findAssignByUserId(userIdId, conn);

        if (assign != null) {
            UsrCntngntAssign usrCntn = new UsrCntngntAssign();
            usrCntn.setUserContingentId(assign.getUserContingentId());

            List<UsrCntngntAssign> list = findByExample(usrCntn, conn);

            if (!list.isEmpty()) {
                return list.stream().map(UsrCntngntAssign::getUserIdID).collect(Collectors.toList());
            }
        }

        return null;
    }

}
