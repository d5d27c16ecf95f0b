package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import welroren.user.bo.UserGroup;
import welroren.user.bo.UserGroupAttribute;

/**
 * Data access object for UserGroupAttribute entities.
 */
public class UserGroupAttributeDao extends BusinessLogic<UserGroupAttribute> {

    public UserGroupAttributeDao(AppContext context, SecAppServerThread secSession) {
        super(context, secSession);
    }

    @Override
    protected UserGroupAttribute newBo() {
        return new UserGroupAttribute();
    }

    /**
     * Get an attribute that matches the given group and name.
     *
     * @param userGroupId        usergroup id to match (required)
     * @param userGrpAttrName    the name of the attribute to retrieve (required)
     * @return the usergroup attribute (if it exists)
     * @throws StatusException if getting the UserGroupAttribute fails
     */
    public UserGroupAttribute findByGroupAndName(Long userGroupId, String userGrpAttrName, Connection conn)
            throws StatusException, SQLException {
        // Both the group id and a non-empty name are required; otherwise a StatusException is
        // thrown before any query runs.
        if (userGroupId == null) {
            throw new StatusException("Cannot get user group attribute. UserGroupID is null.");
        }
        if (StringUtils.isEmpty(userGrpAttrName)) {
            throw new StatusException("Cannot get user group attribute. AttributeName is null or empty.");
        }
        // 1 - build example
        UserGroupAttribute exampleData = new UserGroupAttribute();
        exampleData.setUserGroupID(userGroupId);
        exampleData.setAttributeName(userGrpAttrName);

        // 2 - query by example returns data list
        List resultList = findByExample(exampleData, conn);

        // 3 - parse result
        if (resultList.isEmpty()) {
            return null;
        }

        // Group id plus name must be unique. Several rows are treated as a data error rather than
        // taking the first.
        if (resultList.size() > 1) {
            throw new StatusException("Found " + resultList.size() + " entries for usergroup attribute "
                    + "'" + userGrpAttrName + "' in database. Must be axactly 1.");
        }

        // The raw list from findByExample needs this cast.
        return (UserGroupAttribute) resultList.get(0);
    }

    /**
     * Get list of all UserGroupAttribute entities.
     * 
     * @return List of UserGroupAttribute entities
     * @throws SQLException If data access fails
     */
    @NotNull
    public List<UserGroupAttribute> findAll(Connection conn) throws SQLException {
        return loadAll(conn);
    }

    /**
     * Get list of all UserGroupAttribute entities for an organization.
     * 
     * @param orgId Organization ID to match. The UserGroupAttribute entities shall belong to a UserGroup entity if
     *                it's organization ID matches this value. 
     * @return List of UserGroupAttribute entities associated with an organization
     * @throws SQLException If data access fails
     */
    @NotNull
    public List<UserGroupAttribute> findByOrgId(@NotNull Long orgId, Connection conn) throws SQLException {

        Objects.requireNonNull(orgId, "Cannot retrieve UserGroupAttribute. Given orgID must not be null.");

        // All attributes are loaded and filtered in memory, with one group lookup per attribute.
        // The cost grows with the whole table, not with the organization.
        List<UserGroupAttribute> userGroupAttributes = findAll(conn);
        List<UserGroupAttribute> userGroupAttributesForOrg = new ArrayList<>();
        // This lookup uses no session; the group is fetched only to read its org id.
        UserGroupDao2 userGroupDao = new UserGroupDao2(context, null);

        try {
            for (UserGroupAttribute userGroupAttribute : userGroupAttributes) {
                UserGroup userGroup = userGroupDao.findById(userGroupAttribute.getUserGroupID(), conn);

                if (userGroup.getOrgId().equals(orgId)) {
                    userGroupAttributesForOrg.add(userGroupAttribute);
                }
            }
        } catch (StatusException | SQLException se) {
            // Both failure types reach the caller as SQLException, with the original kept as
            // cause.
            throw new SQLException("Error while retrieving UserGroupAttribute entries associated with orgID " + orgId + '.', se);
        }

        return userGroupAttributesForOrg;
    }

    /**
     * Deletes an UserGroupAttribute entity.
     * 
     * @param userGroupAttribute UserGroupAttribute entity to delete
     * @param conn SQL connection
     * @throws SQLException If data access failed
     * @throws StatusException If UserGroupAttribute does not exist in the database
     */
    public long delete(@NotNull UserGroupAttribute userGroupAttribute, Connection conn)
            throws SQLException, StatusException {

        Objects.requireNonNull(userGroupAttribute, "Cannot delete UserGroupAttribute. Given UserGroupAttribute must not be null.");

        // The probe holds only the group id and attribute name, the pair used to decide whether
        // the attribute exists.
        UserGroupAttribute userGroupAttributeFromDatabase = new UserGroupAttribute();
        userGroupAttributeFromDatabase.setUserGroupID(userGroupAttribute.getUserGroupID());
        userGroupAttributeFromDatabase.setAttributeName(userGroupAttribute.getAttributeName());

        // A missing group id or name counts as not existing, and countRows is then not reached.
        if (userGroupAttribute.getUserGroupID() == null
                || userGroupAttribute.getAttributeName() == null
                || countRows(userGroupAttributeFromDatabase, conn) == 0) {
            throw new StatusException("Cannot delete UserGroupAttribute. Given UserGroupAttribute does not exist in database.");
        }

        return deleteBo(userGroupAttribute, conn);
    }

    /**
     * Inserts an UserGroupAttribute entity into the database.
     * 
     * @param userGroupAttribute UserGroupAttribute entity to insert
     * @param conn SQL connection
     * @throws SQLException if data access failed
     * @throws StatusException if UserGroupAttribute exists in the database
     * @throws BoException if inserting the UserGroupAttribute BO fails
     */
    public void insert(@NotNull UserGroupAttribute userGroupAttribute, Connection conn)
            throws SQLException, StatusException, BoException {

        Objects.requireNonNull(userGroupAttribute, "Cannot insert UserGroupAttribute. Given UserGroupAttribute must not be null.");

        UserGroupAttribute userGroupAttributeFromDatabase = new UserGroupAttribute();
        userGroupAttributeFromDatabase.setUserGroupID(userGroupAttribute.getUserGroupID());
        userGroupAttributeFromDatabase.setAttributeName(userGroupAttribute.getAttributeName());

        // The duplicate check runs only when both key fields are set. With either one null, the
        // insert proceeds without it.
        if (userGroupAttribute.getUserGroupID() != null
                && userGroupAttribute.getAttributeName() != null
                && countRows(userGroupAttributeFromDatabase, conn) > 0) {
            throw new StatusException("Cannot insert UserGroupAttribute. Given UserGroupAttribute already exists in database.");
        }

        insertBo(userGroupAttribute, conn);
    }

    /**
     * Updates an UserGroupAttribute entity.
     * 
     * @param userGroupAttribute UserGroupAttribute entity to update
     * @param conn SQL connection
     * @throws SQLException if data access failed
     * @throws StatusException if UserGroupAttribute does not exist in the database
     * @throws BoException if updating the UserGroupAttribute BO fails
     */
    public void update(@NotNull UserGroupAttribute userGroupAttribute, Connection conn)
            throws SQLException, StatusException, BoException {

        Objects.requireNonNull(userGroupAttribute, "Cannot update UserGroupAttribute. Given UserGroupAttribute must not be null.");

        UserGroupAttribute userGroupAttributeFromDatabase = new UserGroupAttribute();
        userGroupAttributeFromDatabase.setUserGroupID(userGroupAttribute.getUserGroupID());
        userGroupAttributeFromDatabase.setAttributeName(userGroupAttribute.getAttributeName());

        if (userGroupAttribute.getUserGroupID() == null
                || userGroupAttribute.getAttributeName() == null
                || countRows(userGroupAttributeFromDatabase, conn) == 0) {
            throw new StatusException("Cannot update UserGroupAttribute. Given UserGroupAttribute does not exist in database.");
        }

        // The probe built from the key pair selects the row to be replaced.
        replaceBo(userGroupAttribute, userGroupAttributeFromDatabase, conn);
    }

    /**
     * Get a list of user group attributes that match the given user id (via user
     * groups) and attribute name.
     *
     * @param userId
     *            user id of user (via user groups) to match (required)
     * @param userGrpAttrName
     *            the name of the attribute(s) to retrieve (required)
     * @return the usergroup attribute(s) (if one or more exist) - empty list
     *         otherwise
     */
    @NotNull
    public List<UserGroupAttribute> findByUserAndName(Long userId, String userGrpAttrName, Connection conn)
            throws SQLException, StatusException {

        if (userId == null) {
            throw new StatusException("Cannot get user group attribute for user id. UserIdId is null.");
        }

        if (StringUtils.isEmpty(userGrpAttrName)) {
            throw new StatusException("Cannot get user group attribute for user id. AttributeName is null or empty.");
        }

        // 1 - find user groups for the given user id
        UserGroupDao2 dao = new UserGroupDao2(context, session);
        // findByUserId also adds the group Anonymous when it exists, so its attributes are
        // included for every user.
        List<UserGroup> userGroups = dao.findByUserId(userId, conn);

        // 2 - if there are no user groups, returns empty list
        if (userGroups.isEmpty()) {
            // The empty list returned here is immutable.
            return Collections.emptyList();
        }

        // 3 - else, create list of ids for the user groups
        List<Long> idsOfUserGroups = new ArrayList<>(userGroups.size());

        for (UserGroup userGroup : userGroups) {
            idsOfUserGroups.add(userGroup.getId());
        }

        // 4 - build the example for query by example
        UserGroupAttribute example = new UserGroupAttribute();
        example.setAttributeName(userGrpAttrName);

        // 5 - create pattern condition for userGroupId field, with the list of
        // ids of user groups as values to match
        try {
            // The group id is restricted by the whole collected id list rather than a single
            // value. A BoException is rethrown as StatusException, keeping message and cause.
            example.addPatternCondition("userGroupId",
                    12, idsOfUserGroups);
        } catch (BoException e) {
            throw new StatusException(
                    "Cannot set qbepattern for usergroup attribute: "
                    + e.getMessage(), e);
        }

        return findByExample(example, conn);
    }
}
