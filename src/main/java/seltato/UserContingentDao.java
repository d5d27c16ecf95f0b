package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.mobile.bo.SecSignID;
import welroren.pintan.bo.PinTanAdmin;
import welroren.user.bo.UserContingent;
import welroren.user.bo.UsrCntngntAssign;
import welroren.user.bo.UsrCntngntHistry;

/**
 * Data access for UserContingent. Each admin or tenant owns at most one contingent, and every
 * lookup fails with IllegalStateException when it finds more than one.
 */
public class UserContingentDao extends BusinessLogic<UserContingent> {

    /******************************************************************************
     ***************               Constructors            ************************
     ******************************************************************************/

    public UserContingentDao(AppContext context, SecAppServerThread session) {
        super(context, session);
    }

    /******************************************************************************
     ***************               Implementation          ************************
     ******************************************************************************/

    @Override
    protected UserContingent newBo() {
        return new UserContingent();
    }

    /**
     * @param adminId the {@link Long} userIdId of the admin
     * @param connection database connection
     * @return true if Admin has a contingent
     * @throws SQLException when it can't query the DB
     * @throws NullPointerException if adminId is null
     * @throws IllegalStateException if there is more than one contingent for the admin
     */
    public boolean hasAdminContingent(@NotNull Long adminId, Connection connection) throws SQLException {
        Objects.requireNonNull(adminId, "can't check if user owns contingent as the UserIdId is null");

        UserContingent queryBO = new UserContingent();
        queryBO.setAdmin(adminId);

        // The rows are counted rather than loaded, so a duplicate is still detected without
        // fetching the objects.
        final long result = countRows(queryBO, connection);

        // just to be sure, that there is only 1 UserContingent
        if (result > 1) {
            throw new IllegalStateException("There should only be one UserContingent object for Admin UserIdId "
                    + adminId + " but here are " + result);
        }

        return result > 0;
    }


    /**
     * Find the user contingent for the given secSignId. For this the admin userId is used and for this there should only be one (1) UserContingent.
     *
     * @param secSignId the {@link SecSignID} to get the userId from
     * @param connection database connection
     * @return the {@link UserContingent} belonging to the adminId belonging to the secSignId or null
     * @throws SQLException when it fails to query the DB
     * @throws NullPointerException if secSignId is null
     * @throws IllegalStateException if the orgIds of the secSignId and the contingent don't match
     */
    @Nullable
    public UserContingent findBySecSignId(@NotNull SecSignID secSignId, Connection connection) throws SQLException {
        // should not happen, but better than a null pointer
        Objects.requireNonNull(secSignId, "can't get the user contingent for a secsignid as the SecSignId is null");

        // This can already throw if the admin has more than one contingent.
        UserContingent userContingent = findByAdminId(secSignId.getUserIdId(), connection);

        // something wrong in that case
        if (Objects.nonNull(userContingent) && !userContingent.getOrgId().equals(secSignId.getOrgId())) {
            // A contingent found through the admin must belong to the same organization as the
            // SecSignID. A mismatch is logged and thrown, never returned.
            Logger.logError("UserContingent OrgId " + userContingent.getOrgId() + " does not equal manager OrgId " + secSignId.getOrgId());
            throw new IllegalStateException("OrgId mismatch of contingent and manager");
        }

        return userContingent;
    }

    /**
     * Find the user contingent for the given userId. For this the admin userId is used and for this there should only be one (1) UserContingent.
     *
     * @param adminId the {@link Long} of the adminId to get the contingent for
     * @param connection database connection
     * @return the {@link UserContingent} belonging to the adminId or null
     * @throws SQLException when it fails to query the DB
     * @throws NullPointerException if adminId is null
     * @throws IllegalStateException if there is more than one contingent for the admin
     */
    @Nullable
    public UserContingent findByAdminId(@NotNull Long adminId, Connection connection) throws SQLException {
        // should not happen, but better than a null pointer
        Objects.requireNonNull(adminId, "can't get the user contingent for a userid as theUserIdId is null");

        UserContingent query = new UserContingent();
        query.setAdmin(adminId);
        // Zero rows returns null, and exactly one row returns that row.
        List<UserContingent> rows = findByExample(query, connection);

        if (!rows.isEmpty()) {
            if (rows.size() > 1) {
                throw new IllegalStateException("There should only be one UserContingent object for userIdId " + adminId + " but there are " + rows.size());
            }

            return rows.get(0);
        }

        return null;
    }

    /**
     * Toggle the confirm required value
     *
     * @param secSignId {@link SecSignID} to identify the UserContingent that should get the switch
     * @param connection database connection
     * @throws SQLException if it can't query the database
     * @throws NullPointerException if secSignId is null
     * @throws IllegalStateException if there is not exactly one contingent or the orgIds of the secSignId and the contingent don't match
     * @throws StatusException if it can't update the object
     */
    public void toggleConfirmRequired(@NotNull SecSignID secSignId, Connection connection) throws SQLException, StatusException {
        Objects.requireNonNull(secSignId, "can't switch the confirm settings as the SecSignId is null");

        // the admin's userIdId identifies the contingent
        UserContingent query = new UserContingent();
        // The same query object is reused below as the match pattern for replaceBo, so the update
        // targets the admin's contingent.
        query.setAdmin(secSignId.getUserIdId());

        // Unlike findBySecSignId, a missing contingent is an error here, because there is nothing
        // to toggle.
        List<UserContingent> rows = findByExample(query, connection);

        if (!rows.isEmpty()) {
            if (rows.size() > 1) {
                throw new IllegalStateException("There should only be one UserContingent object for SecSignID " + secSignId.getUserName() + " but there are " + rows.size());
            }

            // something wrong in that case
            if (!rows.get(0).getOrgId().equals(secSignId.getOrgId())) {
                Logger.logError("UserContingent OrgId " + rows.get(0).getOrgId() + " does not equal manager OrgId " + secSignId.getOrgId());
                throw new IllegalStateException("OrgId mismatch of contingent and manager");
            }
        } else {
            // Past this block, rows holds exactly one contingent whose orgId matches the
            // SecSignID.
            throw new IllegalStateException("There should be one UserContingent object for SecSignID " + secSignId.getUserName() + " but there are none");
        }

        // Only confirmRequired is set on the update object, so no other column is written.
        UserContingent update = new UserContingent();
        // The new value is the inverse of the value just read.
        update.setConfirmRequired(!rows.get(0).getConfirmRequired());

        try {
            long result = replaceBo(update, query, connection);

            // Any affected row count other than 1, including 0, is reported as a StatusException.
            if (result != 1) {
                throw new StatusException("Can't switch confirm settings, because the update count is not 1 but " + result);
            }

        } catch (BoException e) {
            // The BoException is wrapped so that callers only deal with StatusException and
            // SQLException.
            throw new StatusException("Can't switch confirm settings:" + e.getMessage(), e);
        }
    }


    /**
     * @param connection database connection
     * @return unique invite code
     * @throws StatusException if it can't generate a unique code within 10 tries
     * @throws SQLException when it can't query the DB
     */
    @NotNull
    /**
     * Inserts the contingent; its generated id is set on it.
     */
    public void createContingent(@NotNull UserContingent contingent, Connection connection) throws SQLException, StatusException, BoException {
        insert(contingent, connection);
    }

    public String generateInviteCode(Connection connection) throws StatusException, SQLException {
        // One example object is reused. Each pass overwrites its invite code before counting
        // matching rows.
        UserContingent columnValues = new UserContingent();

        long rowCount;
        int tries = 0;
        String inviteCode;
        // At most 10 candidates are tried, so the loop always ends.
        do {
            tries++;
            inviteCode = generateRandomCode();

            columnValues.setInvitecode(inviteCode);
            rowCount = countRows(columnValues, connection);
        } while (rowCount > 0 && tries < 10);

        // rowCount belongs to the last candidate. It is only non-zero when all 10 candidates were
        // already taken.
        if (rowCount > 0) {
            throw new StatusException("Can't generate unique invitecode");
        }

        // Uniqueness is only checked against existing rows. Nothing is stored here, so the caller
        // must persist the code.
        return inviteCode;
    }

    /**
     * Generate an 8 character random invite code.
     *
     * @return {@link String} holding the generated invite code.
     */
    @NotNull
    private final String generateRandomCode() {
        // The PIN generator is reused for invite codes by giving it a default PIN policy.
        PinTanAdmin pinTanAdmin = PinTanAdminDao.createDefaultPolicy(0, getUserNumber());
        // Upper case is switched off for the generated code.
        pinTanAdmin.setAllowUpperCase(Boolean.FALSE);
        // Setting minimum and maximum both to 8 fixes the length at exactly 8 characters.
        pinTanAdmin.setMinPinLength(8);
        pinTanAdmin.setMaxPinLength(8);

        return AccountService.generatePin(pinTanAdmin);
    }

    /**
     * Find the user contingent of the user with the admin's userIdId.
     * This drops the matching UserContingentPackages, the ContingentAssigns, the ContingentHistories and at last the actual UserContingent itself.
     *
     * @param adminUserIdId {@link Long} id of the admin user
     * @param connection database connection
     * @return number of deleted UserContingents (1 or 0)
     * @throws SQLException if it can't delete the object from the database
     * @throws NullPointerException if adminUserIdId is null
     * @throws IllegalStateException if there is more than one contingent for the admin
     * @throws StatusException if the contingent entries can't be removed
     */
    public long deleteByAdminId(@NotNull Long adminUserIdId, Connection connection) throws StatusException, SQLException {
        Objects.requireNonNull(adminUserIdId, "can't delete user contingent of secsignid as the UserIdId is null");

        UserContingent query = new UserContingent();
        query.setAdmin(adminUserIdId);

        // The full rows are loaded because deleteContingent needs the contingent's id.
        List<UserContingent> rows = findByExample(query, connection);

        long deleted;

        if (rows.size() == 1) {
            Logger.logInfo("Removing User Contingent for UserIdId " + adminUserIdId);
            deleted = deleteContingent(rows.get(0), connection);
        } else if (rows.size() > 1) {
            throw new IllegalStateException("There should only be one UserContingent object for Admin UserIdId " + adminUserIdId + " but here are " + rows.size());
        } else {
            // Having no contingent is not an error; the method then deletes nothing and reports 0.
            deleted = 0;
        }

        return deleted;
    }

    /**
     * Find the user contingent of the tenant with the tenantIdId.
     * This drops the matching UserContingentPackages, the ContingentAssigns, the ContingentHistories and at last the actual UserContingent itself.
     *
     * @param tenantIdIdId {@link Long} id of the tenant
     * @param connection database connection
     * @return number of deleted UserContingents (1 or 0)
     * @throws SQLException if it can't delete the object from the database
     * @throws NullPointerException if tenantIdIdId is null
     * @throws IllegalStateException if there is more than one contingent for the tenant
     * @throws StatusException if the contingent entries can't be removed
     */
    public long deleteByTenantId(@NotNull Long tenantIdIdId, Connection connection) throws StatusException, SQLException {
        Objects.requireNonNull(tenantIdIdId, "cannot delete the user contingent of the tenant as the tenantId is null");

        UserContingent query = new UserContingent();
        query.setTenantId(tenantIdIdId);

        // Same flow as deleteByAdminId, but the contingent is matched by tenant id.
        List<UserContingent> rows = findByExample(query, connection);

        long deleted;

        if (rows.size() == 1) {
            Logger.logInfo("Removing User Contingent for TenantId " + tenantIdIdId);
            deleted = deleteContingent(rows.get(0), connection);
        } else if (rows.size() > 1) {
            throw new IllegalStateException("There should only be one UserContingent object for TenantId " + tenantIdIdId + " but here are " + rows.size());
        } else {
            deleted = 0;
        }

        return deleted;
    }

    /**
     * Delete the [UsrCntngntPckg, ContingentAssign, ContingentHistry, UserContingent] if the given UserContingentIdId.
     *
     * @param userContingent the {@link UserContingent} to delete
     * @param connection database connection
     * @return number of deleted UserContingents (1 or 0)
     * @throws SQLException if it can't delete the object from the database
     * @throws NullPointerException if userContingent or its id is null
     * @throws StatusException if the contingent entries can't be removed
     */
    private final long deleteContingent(@NotNull UserContingent userContingent, Connection connection) throws SQLException, StatusException {
        Objects.requireNonNull(userContingent, "can't delete the user contingent as UserContingent is null");
        Objects.requireNonNull(userContingent.getUserContingentId(), "can't delete the user contingent as userContingent.getUserContingentId() is null");

        // Dependent rows are removed first (packages, assignments, history) and the UserContingent
        // row last, so no child row is left pointing at a deleted contingent.
        long packageCount = BusinessLogicRegistry.getInstance(ContingentPackageService.class).deleteByUserContingent(userContingent.getUserContingentId(), connection);
        Logger.logVerbose("Removed " + packageCount + " entries from UsrCntngntPckg table for UserContingentID '" + userContingent.getUserContingentId() + "'");

        ContingentAssignService assignDao = new ContingentAssignService(context, session);
        UsrCntngntAssign assignValues = new UsrCntngntAssign();
        assignValues.setUserContingentId(userContingent.getUserContingentId());
        long assignCount = assignDao.deleteBoCount(assignValues, connection);
        Logger.logVerbose("Removed " + assignCount + " entries from UsrCntngntAssign table for UserContingentID '" + userContingent.getUserContingentId() + "'");

        ContingentHistoryService historyDao = new ContingentHistoryService(context, session);
        UsrCntngntHistry historyValues = new UsrCntngntHistry();
        historyValues.setUserContingentId(userContingent.getUserContingentId());
        long histroyCount = historyDao.deleteBoCount(historyValues, connection);
        Logger.logVerbose("Removed " + histroyCount + " entries from UsrCntngntHistry table for UserContingentID '" + userContingent.getUserContingentId() + "'");

        UserContingent deleteValues = new UserContingent();
        // The delete matches on the primary id only, so exactly this contingent is removed.
        deleteValues.setId(userContingent.getUserContingentId());
        long deleteCount = deleteBoCount(deleteValues, connection);
        Logger.logVerbose("Removed " + deleteCount + " entries from UserContingent table for UserContingentID '" + userContingent.getUserContingentId() + "'");

        // Only the UserContingent count is returned. The counts for the dependent tables are only
        // logged.
        return deleteCount;
    }

    /**
     * Find the UserContingent for the given tenantId.
     *
     * @param tenantId {@link Long} organizationId of the tenant to get the contingent for
     * @param  connection datatbase connection
     * @return {@link UserContingent} belonging to the organization or null
     * @throws SQLException when it can't query the database
     * @throws NullPointerException if tenantId is null
     * @throws IllegalStateException if there is not exactly one or zero UserContingent for the orgId
     */
    @Nullable
    public UserContingent findByTenantId(Long tenantId, Connection connection) throws SQLException {
        // should not happen, but better than a null pointer
        Objects.requireNonNull(tenantId, "cannot get user contingent for tenant as the tenantId is null");

        UserContingent query = new UserContingent();
        query.setTenantId(tenantId);
        // Here the contingent is matched by tenant id instead of admin id.
        List<UserContingent> rows = findByExample(query, connection);

        UserContingent userContingent = null;

        // Returns null when nothing matches. More than one match is an error.
        if (!rows.isEmpty()) {
            if (rows.size() > 1) {
                throw new IllegalStateException("There should only be one UserContingent object for tenantId " + tenantId + " but there are " + rows.size());
            }

            userContingent = rows.get(0);
        }

        return userContingent;
    }


    /**
     * Get the user contingent for this SecSignID. If its organization is a tenant, the tenant's contingent is returned,
     * otherwise, the normal procedure is applied (the contingent that belongs to the admin is used).
     *
     * @param secSignId {@link SecSignID} identifying customer, end user
     * @param connection database connection
     * @return {@link UserContingent} or null
     * @throws SQLException if it can't query the DB
     * @throws NullPointerException if secSignId is null
     */
    @Nullable
    public UserContingent findForSecSignIdOrTenant(@NotNull SecSignID secSignId, Connection connection) throws SQLException {
        Objects.requireNonNull(secSignId, "Can't get user contingent as the secsignid is null");

        UserContingent userContingent;
        // For a tenant the lookup uses the organization id itself, so the orgId comparison of
        // findBySecSignId is not needed. Other organizations go through the admin's contingent and
        // its orgId check.
        if (OrgDao.isTenant(secSignId.getOrgId(), connection)) {
            userContingent = findByTenantId(secSignId.getOrgId(), connection);
        } else {
            userContingent = findBySecSignId(secSignId, connection);
        }
        return userContingent;
    }
}
