/*
 * Declares the StripeSubUsrType store keyed by a StripeSub id: syncing rows from subscription
 * items, summing counts per user type id, and deleting every row of one subscription.
 */
package seltato;

import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

import welroren.mobile.bo.StripeSubUsrType;

public interface StripeSubUsrTypeDao extends EntityDao<StripeSubUsrType> {

    boolean syncUserTypes(@NotNull Long stripeSubId, @NotNull List<SubscriptionItem> subscriptionItemList) throws DaoException;

    @NotNull
    Map<Long, Integer> getUserTypeCounts (@NotNull Long stripeSubId) throws DaoException;

    void deleteByStripeSubId(@NotNull Long stripeSubId) throws DaoException;

}
