/*
 * Contract for PaymentUserInfo data keyed by a user and an organization. The getters and
 * findPaymentUserInfo may return null when nothing is stored, and each setter writes one value for
 * the pair. The two deleteBy methods return a long and fail with StatusException rather than
 * DaoException.
 */
package seltato;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.mobile.bo.PaymentUserInfo;

public interface PaymentUserInfoDao extends EntityDao<PaymentUserInfo>
{
    @Nullable
    String getStripeCustomerId(@NotNull Long userIdId, @NotNull Long orgId) throws DaoException;

    @Nullable
    Long getUserType(@NotNull Long userIdId, @NotNull Long orgId) throws DaoException;

    void setStripeCustomerId(@NotNull String stripeCustomerId, @NotNull Long userIdId, @NotNull Long orgId) throws DaoException;

    void setUserType(@NotNull Long userType, @NotNull Long userIdId, @NotNull Long orgId) throws DaoException;

    void removeUserType(@NotNull Long userId, @NotNull Long orgId) throws DaoException;

    long deleteByOrgId(@NotNull Long orgId) throws StatusException;

    long deleteByUserId(@NotNull Long userId) throws StatusException;

    int countPaymentUserInfos(@NotNull Long orgId, @NotNull Long userId) throws DaoException;

    @Nullable
    PaymentUserInfo findPaymentUserInfo(@NotNull Long userIdId, @NotNull Long orgId) throws DaoException;
}
