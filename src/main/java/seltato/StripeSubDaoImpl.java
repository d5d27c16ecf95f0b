/*
 * Implements the StripeSub queries of StripeSubDao on top of AbstractCrudService, which gets the
 * injected connection, the business logic registered for StripeSubDao2 and fresh StripeSub
 * instances from the three overrides. Each query method first rejects null required arguments with
 * Objects.requireNonNull, which throws NullPointerException carrying the given message. It then
 * builds a StripeSub with only the key fields set and passes it to one of the inherited EntityDao
 * methods. No state is shared between calls apart from the connection field.
 */
package seltato;

import java.sql.Connection;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.mobile.bo.StripeSub;

@Service(module = PortalModule.IDSERVER, scope = ScopeMode.REQUEST)
public class StripeSubDaoImpl extends AbstractCrudService<StripeSub> implements StripeSubDao {

    @Injectable
    private Connection connection;

    @Override
    protected BusinessLogic<StripeSub> getDao() {
        return BusinessLogicRegistry.getInstance(StripeSubDao2.class);
    }

    @Override
    protected StripeSub newEntity() {
        return new StripeSub();
    }

    @Override
    protected Connection getConnection() {
        return connection;
    }

    @Override
    @NotNull
    public Long addSubscription(@NotNull final Long orgId, @NotNull final Date created,
                                        @NotNull final Long stripeTaId, @NotNull final String subscriptionId,
                                        @NotNull final Long userIdId, @NotNull final String userName,
                                        @NotNull final String subscriptionStatus, @NotNull final Date currentPeriodStart,
                                        @NotNull final Date currentPeriodEnd, @NotNull final Boolean cancelAtPeriodEnd,
                                        @NotNull final String currency, @NotNull final Long amountTotal,
                                        @NotNull final String paymentType, @Nullable final String cardBrand,
                                        @Nullable final String cardLast4, @Nullable final String cardFingerprint)
            throws DaoException {

        // The thirteen required arguments are checked one by one in parameter order, so the first
        // null one names itself in the NullPointerException and no entity is built.
        Objects.requireNonNull(orgId, "Can't add StripeSub for null orgId");
        Objects.requireNonNull(created, "Can't add StripeSub for null created");
        Objects.requireNonNull(stripeTaId, "Can't add StripeSub for null stripeTaId");
        Objects.requireNonNull(subscriptionId, "Can't add StripeSub for null subscriptionId");
        Objects.requireNonNull(userIdId, "Can't add StripeSub for null userIdId");
        Objects.requireNonNull(userName, "Can't add StripeSub for null userName");
        Objects.requireNonNull(subscriptionStatus, "Can't add StripeSub for null subscriptionStatus");
        Objects.requireNonNull(currentPeriodStart, "Can't add StripeSub for null currentPeriodStart");
        Objects.requireNonNull(currentPeriodEnd, "Can't add StripeSub for null currentPeriodEnd");
        Objects.requireNonNull(cancelAtPeriodEnd, "Can't add StripeSub for null cancelAtPeriodEnd");
        Objects.requireNonNull(currency, "Can't add StripeSub for null currency");
        Objects.requireNonNull(amountTotal, "Can't add StripeSub for null amountTotal");
        Objects.requireNonNull(paymentType, "Can't add StripeSub for null paymentType");

        // Argument names differ from the setters: created goes to dateCreated, subscriptionStatus
        // to status, currency to priceCurrency and amountTotal to priceAmount; the card fields are
        // copied even when null.
        final StripeSub subscription = new StripeSub();

        subscription.setOrgId(orgId);
        subscription.setDateCreated(created);
        subscription.setStripeTAId(stripeTaId);
        subscription.setSubscriptionId(subscriptionId);
        subscription.setUserIdId(userIdId);
        subscription.setUserName(userName);
        subscription.setStatus(subscriptionStatus);
        subscription.setCurrentPeriodStart(currentPeriodStart);
        subscription.setCurrentPeriodEnd(currentPeriodEnd);
        subscription.setCancelAtPeriodEnd(cancelAtPeriodEnd);
        subscription.setPriceCurrency(currency);
        subscription.setPriceAmount(amountTotal);
        subscription.setCardBrand(cardBrand);
        subscription.setCardLast4(cardLast4);
        subscription.setCardFingerprint(cardFingerprint);
        subscription.setPaymentType(paymentType);

        // The id is read back from the same object handed to save, not looked up again, so the
        // returned value is whatever id that object holds after save.
        this.save(subscription);
        return subscription.getId();

    }

    @Override
    public void updateSubscription(@NotNull final String subscriptionId, @Nullable final String subscriptionStatus,
                                    @Nullable final Date currentPeriodStart, @Nullable final Date currentPeriodEnd,
                                    @Nullable final Boolean cancelAtPeriodEnd, @Nullable final String currency,
									@Nullable final Long amountTotal, @Nullable final String paymentType,
									@Nullable final String cardBrand, @Nullable final String cardLast4,
									@Nullable final String cardFingerprint)
            throws DaoException {

        // Only the key is checked; any of the new values may be null.
        Objects.requireNonNull(subscriptionId, "Can't update StripeSub for null subscriptionId");

        // StripeSub selected by its subscriptionId, only the specified attributes are updated
        final StripeSub subscriptionToUpdate = new StripeSub();
        subscriptionToUpdate.setSubscriptionId(subscriptionId);

        // Values to set in update operation
        final StripeSub stripeSubUpdValues = new StripeSub();

        // Every value is copied as given, including nulls, so a null argument leaves that field
        // null in the values object too.
        stripeSubUpdValues.setStatus(subscriptionStatus);
        stripeSubUpdValues.setCurrentPeriodStart(currentPeriodStart);
        stripeSubUpdValues.setCurrentPeriodEnd(currentPeriodEnd);
        stripeSubUpdValues.setCancelAtPeriodEnd(cancelAtPeriodEnd);
        stripeSubUpdValues.setPriceCurrency(currency);
        stripeSubUpdValues.setPriceAmount(amountTotal);
        stripeSubUpdValues.setPaymentType(paymentType);
        stripeSubUpdValues.setCardBrand(cardBrand);
        stripeSubUpdValues.setCardLast4(cardLast4);
        stripeSubUpdValues.setCardFingerprint(cardFingerprint);

        // The pattern goes first and the values second, as countBetween(from, to) takes them; the
        // count it returns is not used.
        this.countBetween(subscriptionToUpdate, stripeSubUpdValues);

    }

    @Override
    public long deleteByOrgId(@NotNull final Long orgId) throws StatusException {
        // Rejected before the pattern is built, so a null orgId is never passed on.
        Objects.requireNonNull(orgId, "Can't delete StripeSub for null orgId");

        final StripeSub stripeSub = new StripeSub();
        stripeSub.setOrgId(orgId);

        try {
            return this.count(stripeSub);
        } catch (DaoException e) {
            throw new StatusException("Can't delete StripeSub for orgId " + orgId, e);
        }
    }

    @Override
    @Nullable
    public StripeSub findByUserId(@NotNull final Long userId) throws DaoException {

        Objects.requireNonNull(userId, "Can't get StripeSub for null userIdId");

        // The pattern has only userIdId set; the result of the inherited call is returned
        // unchanged and may be null per the interface.
        StripeSub stripeSub = new StripeSub();
        stripeSub.setUserIdId(userId);
        stripeSub = this.update(stripeSub);

        return stripeSub;
    }

    @Override
    public void deleteByStripeSubId(@NotNull final List<Long> orgIds, @NotNull final Long stripeSubId) throws DaoException {

        Objects.requireNonNull(orgIds, "Can't delete StripeSub for null orgIds");
        Objects.requireNonNull(stripeSubId, "Can't delete StripeSub for null stripeSubId");

        // The pattern is keyed by the record id only; the number the inherited call returns is
        // only written to the info log, and nothing is returned to the caller.
        StripeSub stripeSub = new StripeSub();
        stripeSub.setId(stripeSubId);

        long countDeleted = this.count(stripeSub);
        Logger.logInfo("Deleted " + countDeleted + " StripeSub objects for StripeSubId " + stripeSubId);
    }

    @Override
    @NotNull
    public StripeSub findBySubscriptionId(@NotNull final String subscriptionId) throws DaoException {

        Objects.requireNonNull(subscriptionId, "Can't get StripeSub for null subscriptionId");

        // Same lookup shape as findByUserId, keyed by subscriptionId.
        StripeSub stripeSub = new StripeSub();
        stripeSub.setSubscriptionId(subscriptionId);
        stripeSub = this.update(stripeSub);

        return stripeSub;
    }

    @Override
    @Nullable
    public StripeSub findByStripeTaId(@NotNull final Long stripeTaId) throws DaoException {

        Objects.requireNonNull(stripeTaId, "Can't get StripeSub for null stripeTaId");

        // Keyed through setStripeTAId, whose spelling differs from the parameter's.
        StripeSub stripeSub = new StripeSub();
        stripeSub.setStripeTAId(stripeTaId);
        stripeSub = this.update(stripeSub);

        return stripeSub;
    }

    @Override
    @NotNull
    public List<StripeSub> findAllByOrgId(@NotNull final Long orgId) throws DaoException {

        Objects.requireNonNull(orgId, "Can't get StripeSub for null orgID");

        // Unlike the single-record lookups, this returns every match that findMatching yields for
        // the organization.
        final StripeSub stripeSub = new StripeSub();
        stripeSub.setOrgId(orgId);

        return this.findMatching(stripeSub);
    }
}
