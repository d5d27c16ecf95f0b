/*
 * Checks that countActiveSecSignIds counts only one organization's SecSign IDs with status type 1.
 * It stores three: one with type 1, one with type 2, and one with type 1 under the next
 * organization id. Only the first is expected to be counted. Each is stored as a user id, its
 * SecSign ID and its status, all on one connection that is rolled back at the end.
 */
package seltato;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.Connection;

import org.junit.jupiter.api.Test;

import welroren.mobile.bo.SecSignID;
import welroren.user.bo.UserId;
import welroren.user.bo.UserStatus;

class UserIdDaoTest {

    @Test
    void activeSecSignIdsOfAnOrganizationAreCountedByTheirOwnQuery() throws Exception {
        AppContext context = TestDatabase.context();
        UserIdService2 users = new UserIdService2(context, null);
        // The current time as organization id keeps rows of other runs out, which the first count
        // of zero relies on.
        long orgId = System.currentTimeMillis();
        Connection connection = context.openConnection();
        try {
            assertEquals(0L, users.countActiveSecSignIds(orgId, connection));

            addSecSignId(context, users, orgId, "active-" + orgId, 1L, connection);
            addSecSignId(context, users, orgId, "locked-" + orgId, 2L, connection);
            // It has the same status type as the counted one, so only its organization id, one
            // higher, keeps it out.
            addSecSignId(context, users, orgId + 1, "other-" + orgId, 1L, connection);

            // only the active one of this organization is counted
            assertEquals(1L, users.countActiveSecSignIds(orgId, connection));
        } finally {
            context.rollback(connection, null, null);
            context.closeConnection(connection);
        }
    }

    /** Stores a user id of type SecSign ID (17) with its SecSign ID and its status. */
    private static void addSecSignId(AppContext context, UserIdService2 users, long orgId, String name, long statusType,
            Connection connection) throws Exception {
        UserId userId = new UserId();
        userId.setOrgId(orgId);
        userId.setUserIdTypeId(17L);
        // The insert comes first: the SecSign ID and the status below take the id it leaves on
        // userId.
        users.insert(userId, connection);

        SecSignID secSignId = new SecSignID();
        secSignId.setUserName(name);
        secSignId.setPriorityCode(name);
        // The SecSign ID uses the user id's id both as its own id and as its link.
        secSignId.setId(userId.getId());
        secSignId.setUserIdId(userId.getId());
        secSignId.setOrgId(orgId);
        secSignId.setIsTestAccount(Boolean.FALSE);
        secSignId.setFreezeCount(0);
        secSignId.setPassIconIndex(0);
        secSignId.setCancelCount(0);
        new SecSignIdBL(context, null).insert(secSignId, connection);

        UserStatus status = new UserStatus();
        status.setUserIdId(userId.getId());
        status.setUserStatusTypeId(statusType);
        new UserStatusService(context, null).insert(status, connection);
    }
}
