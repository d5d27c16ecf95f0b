package seltato;

import java.sql.Connection;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.mobile.bo.TenantUserRestri;

/**
 * Request-scoped DAO for the per-tenant maximum counts of contingent user types.
 */
@Service(module = PortalModule.IDSERVER, scope = ScopeMode.REQUEST)
public class TenantUserRestriDaoImpl extends AbstractCrudService<TenantUserRestri> implements TenantUserRestriDao {

    @Injectable
    private Connection connection;

    @Override
    protected BusinessLogic<TenantUserRestri> getDao() {
        return BusinessLogicRegistry.getInstance(TenantUserRestrictionBl.class);
    }

    @Override
    protected TenantUserRestri newEntity() {
        return new TenantUserRestri();
    }

    @Override
    protected Connection getConnection() {
        return connection;
    }

    /**
     * Check if TenantUserRestri entries exist
     * @param tenantOrgId orgId to get the restrictionstate
     * @return boolean
     */
    @Override
    public boolean existsByOrgId(@NotNull Long tenantOrgId) throws DaoException {
        Objects.requireNonNull(tenantOrgId, "Can't check exist for tenantuserrestri because tenantOrgId is null");
        TenantUserRestri tenant = new TenantUserRestri();
        tenant.setTenantOrgId(tenantOrgId);
        // Counts rather than loads rows. The result is true as soon as one entry exists.
        return countMatching(tenant) > 0;
    }

    /**
     * Update TenantUserRestri using the given subscription items. If they differ from the current state associated to the orgId, the current state will be overwritten
     * @param subscriptionItemList values to insert/create
     * @param tenantOrgId realm to set restrictions
     * @param usertypesNotIncludedinSubscription user types which get maxCount 0 unless contained in the subscription items
     * @throws DaoException if cant update
     */
    @Override
    public void setUserRestrictions(@NotNull List<SubscriptionItem> subscriptionItemList, @NotNull Long tenantOrgId, @NotNull List<Long> usertypesNotIncludedinSubscription) throws DaoException {
        Objects.requireNonNull(tenantOrgId, "Can't set tenantuserrestri because tenantOrgId is null");
        Objects.requireNonNull(subscriptionItemList, "Can't set tenantuserrestri because subscriptionItemList is null");

        TenantUserRestri tenant = new TenantUserRestri();
        tenant.setTenantOrgId(tenantOrgId);
        // Loads every restriction of the tenant, including the maxCount 0 entries written below
        // for types outside the subscription.
        List<TenantUserRestri> matching = findMatching(tenant);

        boolean changedValues = false;

        // check the length of the Lists
        if (matching.size() != subscriptionItemList.size()) {
            // Stored rows include those maxCount 0 entries, so whenever such entries exist the
            // sizes differ and the restrictions are rewritten.
            changedValues = true;
        } else{
            // check each value
            for (int i = 0; i < matching.size(); i++) {
                TenantUserRestri existingRestriction = matching.get(i);

                // Items are matched by getUserType().getId(), the same id stored below. Only
                // the first match's quantity is compared.
                List<SubscriptionItem>filteredsubscriptionItemsByUserType = subscriptionItemList.stream().filter(obj -> obj.getUserType().getId().equals(existingRestriction.getCntngntUserTypeId())).collect(Collectors.toList());

                // user type is no longer in the subscription item list
                if (filteredsubscriptionItemsByUserType.isEmpty()){
                    changedValues = true;
                    break;
                }

                if (existingRestriction.getMaxCount().intValue() != filteredsubscriptionItemsByUserType.get(0).getQuantity()){
                    changedValues = true;
                    break;
                }
            }
        }

        // saves all current restrictions to the database -> overwrites existing
        if (changedValues){
            Logger.logInfo("The TenantUserRestrictions for tenantOrgId " + tenantOrgId + " have changed. Current Values:");
            for (TenantUserRestri existingRestriction : matching) {
                Logger.logInfo("cntngntUserTypeId:" + existingRestriction.getCntngntUserTypeId() + ", maxCount:" + existingRestriction.getMaxCount());
            }
            // Deletes all rows of the tenant, so the saves below must come after it.
            delete(tenant);

            Logger.logInfo("Deleted old Restrictions. New Values: ");
            // Each inserted type is removed from usertypesNotIncludedinSubscription. This changes
            // the caller's list, which must therefore support removal.
            for (SubscriptionItem subscriptionItem : subscriptionItemList) {
                TenantUserRestri newRestriction = new TenantUserRestri();
                newRestriction.setCntngntUserTypeId(subscriptionItem.getUserType().getId());
                newRestriction.setMaxCount(subscriptionItem.getQuantity());
                newRestriction.setTenantOrgId(tenantOrgId);
                save(newRestriction);
                Logger.logInfo("cntngntUserTypeId:" + newRestriction.getCntngntUserTypeId() + ", maxCount:" + newRestriction.getMaxCount());

                // remove the usertypeID in the usertypesNotIncluded list because it has now been included in the subscription
                usertypesNotIncludedinSubscription.remove(subscriptionItem.getUserType().getId());
            }

            //set the maxCount of user types not included in the subscription to 0
            if (!usertypesNotIncludedinSubscription.isEmpty()){
                // Types left in the list get an explicit row with maxCount 0 rather than no row.
                Logger.logInfo("Setting user types not in subscription to maxCount 0:");
                for (Long userType : usertypesNotIncludedinSubscription){
                    TenantUserRestri newRestriction = new TenantUserRestri();
                    newRestriction.setCntngntUserTypeId(userType);
                    newRestriction.setMaxCount(0);
                    newRestriction.setTenantOrgId(tenantOrgId);
                    save(newRestriction);
                    Logger.logInfo("cntngntUserTypeId:" + newRestriction.getCntngntUserTypeId() + ", maxCount:" + newRestriction.getMaxCount());
                }
            }
        } else {
            // Without a change nothing is written, and the not-included list is left untouched.
            Logger.logInfo("The TenantUserRestrictions for tenantOrgId " + tenantOrgId + " have not changed");
        }
    }

    /**
     * delete the TenantUserRestri objects of an organization
     * @param orgId orgId of the entries to delete
     * @throws StatusException if cant delete
     */
    @Override
    public long deleteByOrgId(@NotNull Long orgId) throws StatusException {
        Objects.requireNonNull(orgId, "Cant delete TenantUserRestri because orgid is null");
        TenantUserRestri f = new TenantUserRestri();
        f.setTenantOrgId(orgId);
        try {
            // Returns the number of rows removed.
            return delete(f);
        } catch (DaoException e) {
            throw new StatusException("Can't delete TenantUserRestri for orgId " + orgId, e);
        }
    }

    /**
     * Get MaxCount of an User Type for a Tenant Organization
     * @param tenantOrgId orgid to get the active organization
     * @param cntngntUserTypeId userType to the count from
     * @throws DaoException if cant execute statements
     * @return Integer
     */
    @Override
    public int getMaxCount(@NotNull Long tenantOrgId, @NotNull Long cntngntUserTypeId) throws DaoException {
        Objects.requireNonNull(tenantOrgId, "Can't get maxcount for tenantuserrestri because orgid is null");
        Objects.requireNonNull(cntngntUserTypeId, "Can't get maxcount for tenantuserrestri because cntngntUserTypeId is null");

        TenantUserRestri tenantUserRestri = new TenantUserRestri();
        tenantUserRestri.setTenantOrgId(tenantOrgId);
        tenantUserRestri.setCntngntUserTypeId(cntngntUserTypeId);

        TenantUserRestri matchingTenantUserRestri = findOne(tenantUserRestri);

        // No row reads as maxCount 0, the same as an explicit 0 entry.
        if (matchingTenantUserRestri == null)
            return 0;

        return matchingTenantUserRestri.getMaxCount();
    }

    /**
     * set / update MaxCount of an User Type for a Tenant Organization
     * @param tenantOrgId orgid to get the active organization
     * @param cntngntUserTypeId userType to update the count from
     * @param maxCount maxCount - if null the entry will be deleted
     * @throws DaoException if cant execute statements
     */
    @Override
    public void updateMaxCount(
            @NotNull Long tenantOrgId,
            @NotNull Long cntngntUserTypeId,
            @Nullable Integer maxCount
    ) throws DaoException {

        Objects.requireNonNull(tenantOrgId, "Can't update maxcount for tenantuserrestri because orgid is null");
        Objects.requireNonNull(cntngntUserTypeId, "Can't update maxcount for tenantuserrestri because cntngntUserTypeId is null");

        TenantUserRestri tenantUserRestri = new TenantUserRestri();
        tenantUserRestri.setTenantOrgId(tenantOrgId);
        tenantUserRestri.setCntngntUserTypeId(cntngntUserTypeId);

        // A null maxCount removes the entry instead of storing null.
        if (maxCount == null) {
            remove(tenantUserRestri);
            return;
        }

        // Exactly one existing row is updated in place. With zero rows, or with two or more, a new
        // row is inserted.
        long cnt = countMatching(tenantUserRestri);

        if (cnt == 1) {
            TenantUserRestri val = new TenantUserRestri();
            val.setMaxCount(maxCount);
            update(tenantUserRestri, val);
        } else {
            tenantUserRestri.setMaxCount(maxCount);
            save(tenantUserRestri);
        }
    }


    /**
     * The one row matching the pattern, or null when there is none.
     * @throws DaoException if several rows match
     */
    @Nullable
    private TenantUserRestri findOne(@NotNull TenantUserRestri pattern) throws DaoException {
        List<TenantUserRestri> found = findMatching(pattern);
        if (found.isEmpty())
            return null;
        if (found.size() > 1)
            throw new DaoException("Found " + found.size() + " TenantUserRestri entries where one was expected: " + pattern);
        return found.get(0);
    }

    /**
     * Deletes the rows matching the pattern.
     */
    private void remove(@NotNull TenantUserRestri pattern) throws DaoException {
        delete(pattern);
    }
}
