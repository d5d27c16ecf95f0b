/*
 * Request-scoped user type service built on AbstractCrudService, with the injected user group and
 * template services for dependent data. Saving writes the type and then replaces its group names
 * through userGroupService. Deleting checks that no templates use the type and removes its groups
 * before the type row. Tenant administrator detection reads the group names and is used both to
 * pick one of several types and to filter name maps.
 */
package seltato;

import java.sql.Connection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import welroren.mobile.bo.CntngntUserType;

@Service(module = PortalModule.IDSERVER, scope = ScopeMode.REQUEST)
public class CntngntUserTypeServiceImpl extends AbstractCrudService<CntngntUserType>
        implements CntngntUserTypeService {

    @Injectable
    private Connection connection;
    /**
     * Holds the group names of each user type; saving and deleting types keep it in step.
     */
    @Injectable
    private CntngntUserGroupService userGroupService;
    /**
     * Consulted only to refuse deleting a user type that templates still reference.
     */
    @Injectable
    private CntngntTemplateService templateService;

    @Override
    protected BusinessLogic<CntngntUserType> getDao() {
        return BusinessLogicRegistry.getInstance(CntngntUserTypeDao.class);
    }

    @Override
    protected CntngntUserType newEntity() {
        return new CntngntUserType();
    }

    @Override
    protected Connection getConnection() {
        return connection;
    }

    @NotNull
    @Override
    public List<CntngntUserType> findByOrgId(@NotNull Long orgId) throws DaoException {
        Objects.requireNonNull(orgId, "Can't get user types as orgid is null");
        CntngntUserType criteria = new CntngntUserType();
        criteria.setOrgId(orgId);
        // Ascending orderby fixes the order of the list and of the map built in getNameMapByOrgId.
        criteria.setSortClause("orderby ASC");
        return findMatching(criteria);
    }

    @Override
    public void save(@NotNull String name, @NotNull String title, @NotNull String title2, @NotNull Long orderBy, @NotNull List<String> userGroups, @NotNull Long orgId) throws DaoException {
        Objects.requireNonNull(name, "Can't insert or update user type because name is null");
        Objects.requireNonNull(title, "Can't insert or update user type because titleGerman is null");
        Objects.requireNonNull(title2, "Can't insert or update user type because titleEnglish is null");
        Objects.requireNonNull(orderBy, "Can't insert or update user type because orderby is null");
        Objects.requireNonNull(userGroups, "Can't insert or update user type because userGroupNames is null");
        Objects.requireNonNull(orgId, "Can't insert or update user type because orgid is null");
        CntngntUserType criteria = new CntngntUserType();
        criteria.setOrgId(orgId);
        criteria.setName(name);
        // Only exactly one match counts as existing; zero or several matches take the insert path.
        boolean exists = countMatching(criteria) == 1;
        CntngntUserType userType = new CntngntUserType();
        userType.setTitleGerman(title);
        userType.setTitleEnglish(title2);
        userType.setOrderby(orderBy);
        userType.setOrgId(orgId);
        if (exists) {
            // update
            countBetween(criteria, userType);
            Logger.logInfo("Updated " + userType);
        } else {
            // insert
            userType.setName(name);
            save(userType);
            Logger.logInfo("Created " + userType);
        }
        // The type is read back by org and name to get its id on both paths, since the insert path
        // has no id in hand here.
        Long userTypeId = update(criteria).getId();
        userGroupService.setUserGroupNames(userTypeId, userGroups);
    }

    @NotNull
    @Override
    public CntngntUserType findByNameAndOrgId(@NotNull String name, @NotNull Long orgId) throws DaoException {
        Objects.requireNonNull(name, "Can't find user type because name is null");
        Objects.requireNonNull(orgId, "Can't find user type because orgid is null");
        CntngntUserType criteria = new CntngntUserType();
        criteria.setOrgId(orgId);
        criteria.setName(name);
        CntngntUserType result = update(criteria);
        if (result == null) {
            throw new DaoException("Can't find user type with name " + name);
        } else {
            return result;
        }
    }

    @Override
    public void deleteByNameAndOrgId(@NotNull String name, @NotNull Long orgId) throws DaoException, ErrorCodeException {
        Objects.requireNonNull(name, "Can't delete user type because name is null");
        Objects.requireNonNull(orgId, "Can't delete user type because orgid is null");

        CntngntUserType criteria = new CntngntUserType();
        criteria.setOrgId(orgId);
        criteria.setName(name);
        List<CntngntUserType> result = findMatching(criteria);
        if (result.size() != 1) {
            throw new DaoException("Can't delete user type with name " + name + " because there are " + result.size() + " rows.");
        }
        // Templates referencing the type block the delete before any row is removed.
        long templates = templateService.countByUserTypeId(result.get(0).getId());
        if (templates > 0) {
            throw new ErrorCodeException("Can't delete user type because it contains " + templates +
                    " templates. Please delete them first or assign them to other user types.");
        }
        // Group rows are deleted before the type row, so a failure after this point can leave the
        // type without groups.
        userGroupService.deleteByUserTypeId(result.get(0).getId());

        long deleted = count(criteria);
        if (deleted != 1) {
            // The extra argument 500 is passed with the message to ErrorCodeException.
            throw new ErrorCodeException("Can't delete user type with name " + name + " because it won't delete " + deleted + " rows", 500);
        }
    }

    @NotNull
    @Override
    public Long selectUserTypeId(@NotNull List<Long> cntngntUserTypeId) throws DaoException {
        Objects.requireNonNull(cntngntUserTypeId, "Can't get user type id as the userTypeIds is null");
        // An empty list reaches get(0) and throws IndexOutOfBoundsException; one id is returned as
        // is. Example: for [4, 7, 9] where only 7 has the group, 7 is returned; if none has it, 4
        // is.
        if (cntngntUserTypeId.size() > 1) {
            for (Long userTypeId : cntngntUserTypeId) {
                if (isTenantAdmin(userTypeId)) {
                    return userTypeId;
                }
            }
            Logger.logVerbose("Can't get the tenant admin user type for sub owner in the user types (" + cntngntUserTypeId + ") because no user type got the " + "Tenant Administrator" + " usergroup. Using the first usertype instead.");
            return cntngntUserTypeId.get(0);
        } else {
            return cntngntUserTypeId.get(0);
        }
    }

    @Override
    public boolean isTenantAdmin(@NotNull Long cntngntUserTypeId) throws DaoException {
        Objects.requireNonNull(cntngntUserTypeId, "Cant check if user type is tenant admin as userTypeId is null");
        CntngntUserGroupService userGroupService = this.userGroupService;
        List<String> userGroups = userGroupService.getUserGroupNames(cntngntUserTypeId, false);
        // The check is an exact, case-sensitive match on the group name.
        return userGroups.contains("Tenant Administrator");
    }

    @NotNull
    @Override
    public Map<String, Integer> toNameMap(@NotNull Map<Long, Integer> input, boolean getGermanTitle) throws DaoException {
        Objects.requireNonNull(input, "Can't convert user types as the map is null");
        Map<String, Integer> result = new HashMap<>();
        for (Long id : input.keySet()) {
            // Each key costs one findById lookup, and input order does not carry over since the
            // result is a HashMap.
            CntngntUserType type = findById(id);
            String key = type.getTitleEnglish();
            if (getGermanTitle) {
                key = type.getTitleGerman();
            }
            Integer count = input.get(id);
            // Two types with the same title map to one key, and the later put overwrites the
            // earlier count.
            result.put(key, count);
        }
        return result;
    }

    @NotNull
    @Override
    public CntngntUserType findById7(@NotNull Long id) throws DaoException {
        Objects.requireNonNull(id, "Cant get user type because cntngntUserTypeId is null");
        CntngntUserType criteria = new CntngntUserType();
        criteria.setId(id);
        // update(criteria) is expected to give the single type with this id or null, and null
        // becomes a DaoException.
        CntngntUserType result = update(criteria);
        if (result == null) {
            throw new DaoException("Can't find user type with id " + id);
        } else {
            return result;
        }
    }

    @Override
    public long deleteByOrgId(@NotNull Long orgId) throws StatusException {
        Objects.requireNonNull(orgId, "Cant delete user types as orgid is null");
        CntngntUserType criteria = new CntngntUserType();
        criteria.setOrgId(orgId);
        try {
            List<CntngntUserType> userTypes = findMatching(criteria);
            for (CntngntUserType userType : userTypes) {
                // Groups of each type are removed first, then every type of the organisation; the
                // returned number counts deleted types only.
                userGroupService.deleteByUserTypeId(userType.getId());
            }
            return count(criteria);
        } catch (DaoException ex) {
            // Any DaoException, from a group or type delete, is wrapped in StatusException.
            throw new StatusException("Can't delete CntngntUserType for orgId " + orgId, ex);
        }
    }

    @NotNull
    @Override
    public Map<Long, String> getNameMapByOrgId(@NotNull Long orgId, boolean useGerman, boolean includeTenantAdmin) throws DaoException {
        Objects.requireNonNull(orgId, "Cant get user types as orgid is null");

        List<CntngntUserType> userTypes = findByOrgId(orgId)
                .stream()
                .filter(type -> {
                    try {
                        // Without includeTenantAdmin, each type costs one group lookup; a
                        // DaoException there escapes as RuntimeException, not as the declared
                        // DaoException.
                        return (includeTenantAdmin || !isTenantAdmin(type.getId()));
                    } catch (DaoException e) {
                        throw new RuntimeException(e);
                    }
                })
                .collect(Collectors.toList());

        // LinkedHashMap keeps the orderby ASC order of findByOrgId.
        Map<Long, String> result = new LinkedHashMap<>();
        for (CntngntUserType userType : userTypes) {
            String name = userType.getTitleEnglish();
            if (useGerman) {
                name = userType.getTitleGerman();
            }
            result.put(userType.getId(), name);
        }
        return result;
    }
}
