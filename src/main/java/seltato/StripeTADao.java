package seltato;

import java.util.Date;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.mobile.bo.StripeTA;

/**
 * Contract for StripeTA checkout-session rows. findByCheckoutSessionId logs its errors;
 * updateFromCheckoutSession logs them and rethrows them unchecked; the other methods report errors
 * as exceptions.
 */
public interface StripeTADao extends EntityDao<StripeTA> {

    @NotNull
    Long insertCheckoutSession(
            @NotNull Long orgId,
            @NotNull String checkoutSessionId,
            @NotNull Long userIdId,
            @NotNull String userName,
            int stripeTaId,
            @NotNull Boolean liveEnv,
            @NotNull String paymentStatus,
            @NotNull String checkoutSessionStatus
    ) throws ErrorCodeException;

    void deleteByIdAndOrgIds(@NotNull List<Long> orgIds, @NotNull Long stripeTAId) throws ErrorCodeException;

    @Nullable
    StripeTA findByCheckoutSessionId(@NotNull String checkoutSessionId);

    void updateFromCheckoutSession(@NotNull JsonObject fetchedSession, Boolean fulfilled, Date dateFulfilledD);

    long deleteByOrgId(@NotNull Long tenantOrgId) throws StatusException;

    @NotNull
    List<StripeTA> findCompletedSessions(@NotNull Long endUserId, @NotNull Long realmId) throws DaoException;
}
