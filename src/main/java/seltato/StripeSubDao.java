/*
 * Declares StripeSub lookups and changes keyed by organization, user, subscription id, StripeTA id
 * or StripeSub id, on top of EntityDao. Only deleteByOrgId reports failure as StatusException;
 * every other method uses DaoException.
 */
package seltato;

import java.util.Date;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.mobile.bo.StripeSub;

public interface StripeSubDao extends EntityDao<StripeSub> {

    /**
     * Returns the id of the new record; the three card fields are the only arguments marked
     * nullable.
     */
    @NotNull
    Long addSubscription(@NotNull final Long orgId, @NotNull final Date created,
        @NotNull final Long stripeTaId, @NotNull final String subscriptionId,
        @NotNull final Long userIdId, @NotNull final String userName,
        @NotNull final String subscriptionStatus, @NotNull final Date currentPeriodStart,
        @NotNull final Date currentPeriodEnd, @NotNull final Boolean cancelAtPeriodEnd,
        @NotNull final String currency, @NotNull final Long amountTotal,
        @NotNull final String paymentType, @Nullable final String cardBrand,
        @Nullable final String cardLast4, @Nullable final String cardFingerprint) throws DaoException;

    /**
     * Only subscriptionId is required; every other argument is marked nullable.
     */
    void updateSubscription(@NotNull final String subscriptionId, @Nullable final String subscriptionStatus,
        @Nullable final Date currentPeriodStart, @Nullable final Date currentPeriodEnd,
        @Nullable final Boolean cancelAtPeriodEnd, @Nullable final String currency,
        @Nullable final Long amountTotal, @Nullable final String paymentType,
        @Nullable final String cardBrand, @Nullable final String cardLast4,
        @Nullable final String cardFingerprint) throws DaoException;

    long deleteByOrgId(@NotNull final Long orgId) throws StatusException;

    /**
     * Marked nullable, so callers must handle a missing match.
     */
    @Nullable
    StripeSub findByUserId(@NotNull final Long userId) throws DaoException;

    void deleteByStripeSubId(@NotNull final List<Long> orgIds, @NotNull final Long stripeSubId) throws DaoException;

    @Nullable
    StripeSub findBySubscriptionId(@NotNull final String subscriptionId) throws DaoException;

    @Nullable
    StripeSub findByStripeTaId(@NotNull final Long stripeTaId) throws DaoException;

    /**
     * Annotated to return a non-null list, which may be empty.
     */
    @NotNull
    List<StripeSub> findAllByOrgId(@NotNull final Long orgId) throws DaoException;
}
