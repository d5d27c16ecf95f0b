/*
 * Declares the store of per-tenant maximum counts for each user type, with at most one row
 * expected per tenant and user type.
 */
package seltato;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.mobile.bo.TenantUserRestri;

public interface TenantUserRestriDao extends EntityDao<TenantUserRestri> {

    boolean existsByOrgId(@NotNull Long tenantOrgId) throws DaoException;

    void setUserRestrictions(@NotNull List<SubscriptionItem> subscriptionItemList, @NotNull Long tenantOrgId, @NotNull List<Long> usertypesNotIncludedinSubscription) throws DaoException;

    long deleteByOrgId(@NotNull Long orgId) throws StatusException;

    /**
     * Returns 0 when the tenant has no row for that user type.
     */
    int getMaxCount(@NotNull Long tenantOrgId, @NotNull Long cntngntUserTypeId) throws DaoException;

    /**
     * A null maxCount removes the row instead of storing a value.
     */
    void updateMaxCount(@NotNull Long tenantOrgId, @NotNull Long cntngntUserTypeId, @Nullable Integer maxCount) throws DaoException;
}
