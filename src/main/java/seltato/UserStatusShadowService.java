package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.jetbrains.annotations.NotNull;

import welroren.mobile.bo.SecSignID;
import welroren.user.bo.UserStatus;
import welroren.user.bo.UserStatusShadow;

/**
 * Create shadow entry of user status
 * @see welroren.user.bo.UserStatusShadow
 */
public class UserStatusShadowService extends BusinessLogic<UserStatusShadow> {

    public UserStatusShadowService(AppContext context, SecAppServerThread session) {
        super(context, session);
    }

    @Override
    protected UserStatusShadow newBo() {
        return new UserStatusShadow();
    }

    /**
     * Create a shadow element from a user status
     * @param us user status
     * @return created (not yet stored) shadow element
     */
    public UserStatusShadow createShadow(UserStatus us) {
        // UserIdId is set after copyAll, so it always holds the value from the status. The shadow
        // is not stored here.
        UserStatusShadow shadow = copyAll(us, newBo());
        shadow.setUserIdId(us.getUserIdId());
        shadow.setShadowDateCreated(new Date());

        return shadow;
    }

    /**
     * Find all user status shadow entries for an organization together with the SecSign IDs of the creators and of the affected users.
     * @param orgId used to filter the shadow entries
     * @param connection connection for the DB
     * @return list of shadows
     */
    @NotNull
    public List<UserStatusShadow> findShadowsByOrgId(Long orgId, Connection connection) throws SQLException, StatusException {

        if (orgId == null) {
            throw new StatusException("Cannot get userstatus shadow entries. OrgId is null.");
        }

        UserStatusShadow shadow = new UserStatusShadow();
        shadow.setShadowOrgId(orgId);

        List<UserStatusShadow> shadowList = findByExample(shadow, connection);

        // With no shadows, both SecSign ID queries are skipped and the empty list is returned,
        // never null.
        if (!shadowList.isEmpty()) {

            // select list pattern for the creator column
            UserStatusShadow shadowCreateUserPattern = new UserStatusShadow();
            shadowCreateUserPattern.setShadowCreatedBy(-1L);

            // select all SecSignIds whose UserIdId is selected by the nested selection
            // of the creators in the organization's shadow entries
            UserStatusShadow affectedUserPattern = new UserStatusShadow();
            affectedUserPattern.setShadowOrgId(orgId);
            affectedUserPattern.setSelectListPattern(shadowCreateUserPattern);
            affectedUserPattern.setTableNameForNestedSelect("UserStatusShadow");

            // SecSign ID pattern for transferring orgId
            SecSignID pattern = new SecSignID();
            pattern.setOrgId(orgId);

            try {
                pattern.addNestedPatternCondition("UserIdId", 12, affectedUserPattern);
            } catch (BoException e) {
                throw new StatusException("Cannot get SecSignID from database: " + e.getMessage(), e);
            }

            SecSignIdBL secSignIdBL = new SecSignIdBL(context, session);
            List<SecSignID> secSignIds = secSignIdBL.findByExample(pattern, connection);
            // The map is keyed by UserIdId. If a user has several SecSign IDs in the organization,
            // the last one returned wins.
            HashMap<Long, SecSignID> createUserNameMap = new HashMap<>();
            for (SecSignID s : secSignIds) {
                createUserNameMap.put(s.getUserIdId(), s);
            }

            // the same for the affected users
            UserStatusShadow affectedUserPattern2 = new UserStatusShadow();
            affectedUserPattern2.setUserIdId(-1L);
            UserStatusShadow shadowSecSignIdPattern = new UserStatusShadow();
            shadowSecSignIdPattern.setShadowOrgId(orgId);
            shadowSecSignIdPattern.setSelectListPattern(affectedUserPattern2);
            shadowSecSignIdPattern.setTableNameForNestedSelect("UserStatusShadow");
            pattern = new SecSignID();
            pattern.setOrgId(orgId);
            try {
                pattern.addNestedPatternCondition("UserIdId", 12, shadowSecSignIdPattern);
            } catch (BoException e) {
                throw new StatusException("Cannot get SecSignID from database: " + e.getMessage(), e);
            }
            secSignIds = secSignIdBL.findByExample(pattern, connection);
            HashMap<Long, SecSignID> affectedUserNameMap = new HashMap<>();
            for (SecSignID s : secSignIds) {
                affectedUserNameMap.put(s.getUserIdId(), s);
            }

            for (UserStatusShadow s : shadowList) {
                // A creator or affected user without a SecSign ID in the organization leaves the
                // matching field null.
                s.setSecSignId(createUserNameMap.get(s.getShadowCreatedBy()));
                s.setAffectedSecSignId(affectedUserNameMap.get(s.getUserIdId()));
            }

        }

        // return either full result or empty list
        return shadowList;
    }

    @NotNull
    public List<UserStatusShadow> findShadowsByUserAndOrg(Long userIdId, Long orgId, Connection connection) throws StatusException, SQLException  {
        if (orgId == null) {
            throw new StatusException("Cannot get user status shadow entries. OrgId is null.");
        }
        if (userIdId == null) {
            throw new StatusException("Cannot get user status shadow entries. UserIdId is null.");
        }

        UserStatusShadow shadow = new UserStatusShadow();
        shadow.setUserIdId(userIdId);
        shadow.setShadowOrgId(orgId);

        // Both ids are required; an empty list means no shadow exists for the pair.
        return findByExample(shadow, connection);
    }

    public UserStatusShadow findShadowByUserAndOrg(Long userIdId, Long orgId, Connection connection) throws StatusException, SQLException  {
        List<UserStatusShadow> shadow = findShadowsByUserAndOrg(userIdId, orgId, connection);
        // When several shadows match, the first one returned is used; no order is set.
        return shadow.isEmpty() ? null : shadow.get(0);
    }

    public long deleteShadowsByOrgId(Long orgId, Connection connection) throws StatusException, SQLException {
        if (orgId == null) {
            throw new StatusException("Cannot delete shadow entries for user status. OrgId is null.");
        }

        UserStatusShadow shadow = new UserStatusShadow();
        shadow.setShadowOrgId(orgId);
        // Returns the count from deleteBoCount; 0 when the organization has no shadows.
        return deleteBoCount(shadow, connection);
    }

    /** The shadows of the organization, by their column shadowOrgId; the table has no orgId. */
    @Override
    public long deleteByOrgId(@NotNull Long orgId, Connection connection) throws StatusException, SQLException {
        return deleteShadowsByOrgId(orgId, connection);
    }

    public long deleteShadowsByUserAndOrg(Long userIdId, Long orgId, Connection connection) throws StatusException, SQLException {
        if (orgId == null) {
            throw new StatusException("Cannot delete user status shadow entries. OrgId is null.");
        }
        if (userIdId == null) {
            throw new StatusException("Cannot delete user status shadow entries. UserIdId is null.");
        }

        UserStatusShadow shadow = new UserStatusShadow();
        shadow.setUserIdId(userIdId);
        shadow.setShadowOrgId(orgId);
        return deleteBoCount(shadow, connection);
    }

    /**
     * Stores a new user status shadow; a second pending one for the same user violates the unique key of the
     * table.
     */
    public void saveShadow(UserStatusShadow shadow, Connection conn) throws DatabaseException2, SQLException {
      try {
        insertBoList(java.util.Collections.singletonList(shadow), conn);
      }
      catch (StatusException | BoException e) {
        throw new DatabaseException2("Cannot store the user status shadow: " + e.getMessage(), 0, e);
      }
    }
}
