package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import welroren.user.bo.UserId;

/**
 * UserId DAO type; adds nothing beyond EntityDao but a lookup within one organization.
 */
public interface UserIdDao extends EntityDao<UserId> {

    /**
     * The stored UserId with the given id in the given organization (any organization when orgId is
     * null). When there is none, a pattern of that id and organization is returned, which matches
     * no row when used as a query.
     */
    static UserId findUserIdForOrg(Long userIdId, Long orgId, Connection connection) throws SQLException {
        UserId filter = new UserId();
        filter.setUserIdId(userIdId);
        filter.setOrgId(orgId);
        List<UserId> found = BusinessLogicRegistry.getInstance(UserIdService2.class).findByExample(filter, connection);
        return found.isEmpty() ? filter : found.get(0);
    }
}
