/*
 * Request-scoped implementation of PaymentUserInfoDao built on query-by-example PaymentUserInfo
 * objects. Most lookups put the organization id into cntngntUserTypeId and the user id into the
 * orgId field, so readers and writers must keep that mapping to reach the same row. The setters
 * first count the matches, then either apply an update object through countBetween or save it as a
 * new object carrying the key fields.
 */
package seltato;

import java.sql.Connection;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.mobile.bo.PaymentUserInfo;

@Service(module = PortalModule.IDSERVER, scope = ScopeMode.REQUEST)
public class PaymentUserInfoDaoImpl extends AbstractCrudService<PaymentUserInfo>
    implements PaymentUserInfoDao
{
    @Injectable()
    private Connection connection;

    @Override
    protected BusinessLogic<PaymentUserInfo> getDao() {
        return BusinessLogicRegistry.getInstance(PaymentUserInfoDao2.class);
    }

    @Override
    protected PaymentUserInfo newEntity() {
        return new PaymentUserInfo();
    }

    @Override
    protected Connection getConnection() {
        return connection;
    }

    @Nullable
    @Override
    public String getStripeCustomerId(@NotNull Long userIdId, @NotNull Long orgId) throws DaoException {
        Objects.requireNonNull(userIdId, "Can't get stripeCustomerId because useridid is null");
        Objects.requireNonNull(orgId, "Can't get stripecustomerid because the orgid is null");
        final PaymentUserInfo filter = new PaymentUserInfo();
        filter.setCntngntUserTypeId(orgId);
        filter.setOrgId(userIdId);

        // The filter goes to the inherited update method, whose result is the record read here,
        // and both a null record and a missing customer id give null.
        final PaymentUserInfo paymentUserInfo = update(filter);
        if (paymentUserInfo != null && paymentUserInfo.getStripeCustomerId() != null) {
            return paymentUserInfo.getStripeCustomerId();
        }
        return null;
    }

    /**
     * The user type is held in the field behind getUserIdId, which setUserType fills, and null
     * comes back when no record is returned or that field is empty.
     */
    @Nullable
    @Override
    public Long getUserType(@NotNull Long userIdId, @NotNull Long orgId) throws DaoException {
        Objects.requireNonNull(userIdId, "Can't get usertype because useridid is null");
        Objects.requireNonNull(orgId, "Can't get usertype because the orgid is null");
        final PaymentUserInfo filter = new PaymentUserInfo();
        filter.setCntngntUserTypeId(orgId);
        filter.setOrgId(userIdId);

        final PaymentUserInfo paymentUserInfo = update(filter);
        if (paymentUserInfo != null && paymentUserInfo.getUserIdId() != null) {
            return paymentUserInfo.getUserIdId();
        }
        return null;
    }

    @Override
    public void setStripeCustomerId(@NotNull String stripeCustomerId, @NotNull Long userIdId, @NotNull Long orgId) throws DaoException {
        final PaymentUserInfo filter = new PaymentUserInfo();
        filter.setCntngntUserTypeId(orgId);
        filter.setOrgId(userIdId);

        final PaymentUserInfo update = new PaymentUserInfo();
        update.setStripeCustomerId(stripeCustomerId);

        // Example: with no matching row, count is 0, so update receives the org and user keys and
        // is saved with the customer id. With exactly one match, update goes to countBetween with
        // the filter. Any other count, two included, also saves.
        final long count = this.countMatching(filter);
        if (count == 1) {
            countBetween(filter, update);
        }
        else {
            // The keys go onto update only here, so in the count-one branch it carries the
            // customer id alone.
            update.setCntngntUserTypeId(orgId);
            update.setOrgId(userIdId);
            save(update);
        }
    }

    /**
     * Same count-then-update-or-save flow as setStripeCustomerId, with the type stored through
     * setUserIdId so that getUserType reads it back.
     */
    @Override
    public void setUserType(@NotNull Long userType, @NotNull Long userIdId, @NotNull Long orgId) throws DaoException {
        final PaymentUserInfo filter = new PaymentUserInfo();
        filter.setCntngntUserTypeId(orgId);
        filter.setOrgId(userIdId);

        final PaymentUserInfo update = new PaymentUserInfo();
        update.setUserIdId(userType);

        final long count = this.countMatching(filter);
        if (count == 1) {
            countBetween(filter, update);
        }
        else {
            update.setCntngntUserTypeId(orgId);
            update.setOrgId(userIdId);
            save(update);
        }
    }

    @Override
    public void removeUserType(@NotNull Long userIdId, @NotNull Long orgId) throws DaoException {
        final PaymentUserInfo filter = new PaymentUserInfo();
        filter.setCntngntUserTypeId(orgId);
        filter.setOrgId(userIdId);

        final PaymentUserInfo update = new PaymentUserInfo();
        update.setAttributeNames(new String[] {"cntngntUserTypeId"});

        // countBetween is called only when exactly one row matches, and no match or several
        // matches return silently. update sets no value and lists only cntngntUserTypeId as its
        // attribute names.
        final long count = this.countMatching(filter);
        if (count == 1) {
            Logger.logInfo("Removing usertype in PaymentUserInfo for userIdId " + userIdId + " and orgId " + orgId);
            countBetween(filter, update);
        }
    }

    /**
     * Filters on cntngntUserTypeId alone, the organization field of the lookups above, and returns
     * the long from the inherited count, turning a DaoException into a StatusException.
     */
    @Override
    public long deleteByOrgId(@NotNull Long orgId) throws StatusException {
        PaymentUserInfo paymentUserInfo = new PaymentUserInfo();
        paymentUserInfo.setCntngntUserTypeId(orgId);
        try {
            return count(paymentUserInfo);
        } catch (DaoException e) {
            throw new StatusException("Can't delete PaymentUserInfo for orgId " + orgId, e);
        }
    }

    /**
     * Filters on the orgId field alone, which carries the user id in the lookups above, and
     * converts errors the same way.
     */
    @Override
    public long deleteByUserId(@NotNull Long userId) throws StatusException {
        PaymentUserInfo paymentUserInfo = new PaymentUserInfo();
        paymentUserInfo.setOrgId(userId);
        try {
            return count(paymentUserInfo);
        } catch (DaoException e) {
            throw new StatusException("Can't delete PaymentUserInfo for userIdId " + userId, e);
        }
    }

    /**
     * Matches cntngntUserTypeId for the organization and userIdId for the user. The long from
     * countMatching is cast to int, which wraps for counts above Integer.MAX_VALUE.
     */
    @Override
    public int countPaymentUserInfos(@NotNull Long orgId, @NotNull Long userId) throws DaoException {
        final PaymentUserInfo filter = new PaymentUserInfo();
        filter.setCntngntUserTypeId(orgId);
        filter.setUserIdId(userId);

        return (int) countMatching(filter);
    }

    /**
     * Returns the record from the inherited update for the user and organization filter, null
     * included, without the field checks the two getters make.
     */
    @Nullable
    @Override
    public PaymentUserInfo findPaymentUserInfo(@NotNull Long userIdId, @NotNull Long orgId) throws DaoException {
        Objects.requireNonNull(userIdId, "Can't get paymentuserinfo because useridid is null");
        Objects.requireNonNull(orgId, "Can't get paymentuserinfo because the orgid is null");
        final PaymentUserInfo filter = new PaymentUserInfo();
        filter.setCntngntUserTypeId(orgId);
        filter.setOrgId(userIdId);

        return update(filter);
    }
}
