/*
 * Request-scoped service for the user groups of a user type; each group row pairs a group name
 * with a cntngntUserTypeId. Reads go through findMatching, and setUserGroupNames computes the
 * difference between stored and wanted names, saving the new ones and deleting the rest through
 * the inherited count, which deletes rows.
 */
package seltato;

import java.sql.Connection;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import welroren.mobile.bo.CntngntUserGroup;

@Service(module = PortalModule.IDSERVER, scope = ScopeMode.REQUEST)
public class CntngntUserGroupServiceImpl extends AbstractCrudService<CntngntUserGroup> implements CntngntUserGroupService {

    @Injectable
    private Connection connection;

    @Override
    protected BusinessLogic<CntngntUserGroup> getDao() {
        return BusinessLogicRegistry.getInstance(CntngntUserGroupDao.class);
    }

    @Override
    protected CntngntUserGroup newEntity() {
        return new CntngntUserGroup();
    }

    @Override
    protected Connection getConnection() {
        return connection;
    }

    @NotNull
    @Override
    public List<String> getUserGroupNames(@NotNull Long cntngntUserTypeId, boolean excludeLoginMethods)
            throws DaoException {
        Objects.requireNonNull(cntngntUserTypeId, "Can't get user groups for null cntngntUserTypeId");

        CntngntUserGroup criteria = new CntngntUserGroup();
        criteria.setCntngntUserTypeId(cntngntUserTypeId);
        // Names keep the order findMatching returns and can repeat if several rows share a name.
        List<String> result = findMatching(criteria).stream()
                .map(CntngntUserGroup::getGroupName)
                .collect(Collectors.toList());
        if (excludeLoginMethods) {
            // Each List.remove(Object) call drops only the first occurrence of that login-method
            // name.
            result.remove("Login with AccessPass");
            result.remove("Login with Fido");
            result.remove("Login with Password");
            result.remove("Login with Password and AccessPass");
            result.remove("Login with Password and Fido");
            result.remove("Login with Password and MailOtp");
            result.remove("Login with Password and TOTP");
            result.remove("Login with Password and SMS Otp");
        }
        return result;
    }

    @Override
    public void setUserGroupNames(@NotNull Long cntngntUserTypeId, @NotNull List<String> userGroupNames) throws DaoException {
        Objects.requireNonNull(cntngntUserTypeId, "Can't update user groups for null cntngntUserTypeId");
        Objects.requireNonNull(userGroupNames, "Can't update user groups for null userGroupNames");

        // Example: stored [A, B] and wanted [B, C] give toCreate [C] and toDelete [A].
        List<String> existingUserGroups = getUserGroupNames(cntngntUserTypeId, false);
        // The stored list is read once, so a name listed twice in userGroupNames but not stored is
        // saved twice.
        List<String> toCreate = userGroupNames.stream()
                .filter(s -> !existingUserGroups.contains(s))
                .collect(Collectors.toList());
        List<String> toDelete = existingUserGroups.stream()
                .filter(s -> !userGroupNames.contains(s))
                .collect(Collectors.toList());

        for (String groupName : toCreate) {
            Logger.logVerbose("Adding user group " + groupName + " to user type " + cntngntUserTypeId);
            CntngntUserGroup group = new CntngntUserGroup();
            group.setGroupName(groupName);
            group.setCntngntUserTypeId(cntngntUserTypeId);
            // All creations finish before any deletion starts.
            save(group);
        }

        for (String groupName : toDelete) {
            Logger.logVerbose("Removing user group " + groupName + " from user type " + cntngntUserTypeId);
            CntngntUserGroup criteria = new CntngntUserGroup();
            criteria.setGroupName(groupName);
            criteria.setCntngntUserTypeId(cntngntUserTypeId);
            // count deletes rows with this name and type and returns how many; any result other
            // than 1 throws after that delete has run, leaving later names in toDelete untouched.
            long result = count(criteria);
            if (result != 1) {
                    throw new DaoException("Can't delete user group " + groupName + " from user type " + cntngntUserTypeId + " because it would delete " + result + " rows");
            }
        }
    }

    @Override
    public void deleteByUserTypeId(@NotNull Long cntngntUserTypeId) throws DaoException {
        Objects.requireNonNull(cntngntUserTypeId, "Can't get user groups for null cntngntUserTypeId");

        CntngntUserGroup criteria = new CntngntUserGroup();
        criteria.setCntngntUserTypeId(cntngntUserTypeId);

        // The inherited count deletes every group row of the type; the number removed is ignored.
        count(criteria);
    }

    @Override
    public long countByUserTypeId(@NotNull Long cntngntUserTypeId) throws DaoException {
        Objects.requireNonNull(cntngntUserTypeId, "Can't get user group count for null cntngntUserTypeId");

        CntngntUserGroup criteria = new CntngntUserGroup();
        criteria.setCntngntUserTypeId(cntngntUserTypeId);

        return countMatching(criteria);
    }
}
