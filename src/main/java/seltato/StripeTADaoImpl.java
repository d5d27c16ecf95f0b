/*
 * Stores StripeTA rows that record checkout sessions. insertCheckoutSession creates the row with
 * fulfilled set to false. updateFromCheckoutSession copies status, payment and customer fields
 * from a fetched session JSON onto the row with the same checkout session id. The find methods
 * read rows back. Deleting one StripeTA first confirms it belongs to one of the given
 * organizations, then removes its linked StripeTACntngnt through the injected StripeTACntngntDao
 * before the StripeTA itself. All queries use blank entities that hold only the fields to match.
 */
package seltato;

import java.sql.Connection;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.mobile.bo.StripeTA;

@Service(module = PortalModule.IDSERVER, scope = ScopeMode.REQUEST)
public class StripeTADaoImpl extends AbstractCrudService<StripeTA> implements StripeTADao {

    @Injectable
    private Connection connection;

    /**
     * Used by deleteByIdAndOrgIds so the dependent StripeTACntngnt row is removed before its
     * StripeTA.
     */
    @Injectable
    private StripeTACntngntDao stripeTACntngntDao;

    @Override
    protected BusinessLogic<StripeTA> getDao() {
        return BusinessLogicRegistry.getInstance(StripeTABl.class);
    }

    @Override
    protected StripeTA newEntity() {
        return new StripeTA();
    }

    @Override
    protected Connection getConnection() {
        return connection;
    }

    /**
     * insert a checkout session in the db for a stripe ta
     */
    @Override
    @NotNull
    public Long insertCheckoutSession(@NotNull Long orgId, @NotNull String checkoutSessionId,
                                      @NotNull Long userIdId, @NotNull String userName,
                                      int stripeTaId, @NotNull Boolean liveEnv, @NotNull String paymentStatus,
                                      @NotNull String checkoutSessionStatus) throws ErrorCodeException {
        // Each reference argument fails fast with a NullPointerException naming it before anything
        // is written; stripeTaId is a primitive int and needs no check.
        Objects.requireNonNull(orgId, "orgId is null");
        Objects.requireNonNull(checkoutSessionId, "checkoutSessionId is null");
        Objects.requireNonNull(userIdId, "userIdId is null");
        Objects.requireNonNull(userName, "userName is null");
        Objects.requireNonNull(liveEnv, "liveEnv is null");
        Objects.requireNonNull(paymentStatus, "paymentStatus is null");
        Objects.requireNonNull(checkoutSessionStatus, "checkoutSessionStatus is null");

        StripeTA stripeTA = new StripeTA();
        stripeTA.setOrgId(orgId);
        // The creation time comes from the server clock at insert. fulfilled starts false and is
        // set later through updateFromCheckoutSession.
        stripeTA.setDateCreated(new Date());
        stripeTA.setCheckoutSessionId(checkoutSessionId);
        stripeTA.setUserIdId(userIdId);
        stripeTA.setUserName(userName);
        stripeTA.setFulfilled(Boolean.FALSE);
        // The same int is stored twice: widened to Long here and as text in the next step, so 2
        // gives 2L and "2".
        stripeTA.setStripeTaId(Long.valueOf(stripeTaId));
        // the mode (1 payment, 2 subscription) is stored as the payment type, which paymentMode reads
        stripeTA.setPaymentType(String.valueOf(stripeTaId));
        stripeTA.setLiveEnv(liveEnv);
        stripeTA.setPaymentStatus(paymentStatus);
        stripeTA.setCheckoutSessionStatus(checkoutSessionStatus);

        try {
            // A DaoException from save becomes an ErrorCodeException with code 500. The id
            // returned afterwards is whatever the entity holds once save has run.
            save(stripeTA);
        } catch (DaoException e) {
            throw new ErrorCodeException("Can't insert StripeTA", 500, e);
        }
        return stripeTA.getId();
    }

    /**
     * delete an stripeTA and the connected stripeTACntngnt object using the stripeTa Id
     * @param stripeTAId stripeTA id to get connected cntngnt and delete it
     * @throws ErrorCodeException if cant delete
     */
    @Override
    public void deleteByIdAndOrgIds(@NotNull List<Long> orgIds, @NotNull Long stripeTAId) throws ErrorCodeException {
        // The null check on the org list reuses the message text "orgId is null".
        Objects.requireNonNull(orgIds, "orgId is null");
        Objects.requireNonNull(stripeTAId, "stripeTaId is null");
        try {
            // The filter combines the StripeTA id with an addFilter on orgId against the whole
            // orgIds list, so only a StripeTA in one of those organizations matches.
            StripeTA f = new StripeTA();
            f.setId(stripeTAId);
            f.addFilter("orgId", 12, orgIds);
            // The ownership check runs before anything is deleted. A count of 0 means no such
            // StripeTA in the given organizations, and nothing is touched.
            int owned = findMatching(f).size();
            if (owned != 1) {
                throw new ErrorCodeException("Found " + owned + " StripeTA objects for stripeTAId " + stripeTAId + " in the given orgs", 500);
            }
            // also delete connected stripeTACntngnt
            stripeTACntngntDao.deleteByStripeTaId(stripeTAId);
            // The same filter, org restriction included, is reused for the delete, after the
            // linked StripeTACntngnt has been removed. Any count other than one raises
            // ErrorCodeException.
            long deleted = delete(f);
            if (deleted != 1) {
                throw new ErrorCodeException("Delete Count of " + deleted + " of StripeTA object for stripeTAId " + stripeTAId + " is unexcepted", 500);
            }
            Logger.logVerbose("Delete 1 StripeTA object for stripeTAId " + stripeTAId);
        } catch (BoException | DaoException e) {
            throw new ErrorCodeException("Can't delete StripeTA", 500, e);
        }
    }

    /**
     * Get an StripeTA object from the db using the checkoutSessionId
     * @param checkoutSessionId stripeTa checkoutSessionId
     */
    @Override
    @Nullable
    public StripeTA findByCheckoutSessionId(@NotNull String checkoutSessionId) {
        // Only checkoutSessionId is set on the match pattern.
        Objects.requireNonNull(checkoutSessionId, "checkoutSessionId is null");
        StripeTA bl = new StripeTA();
        bl.setCheckoutSessionId(checkoutSessionId);
        try {
            List<StripeTA> matching = findMatching(bl);
            // Only an exact single match is returned. Zero or several matches are logged with the
            // size and yield null, as a DaoException does, so a null result does not say which
            // case happened.
            if (matching.size() == 1) {
                return matching.get(0);
            }
            Logger.logError("Can't find checkoutSessionId " + checkoutSessionId + ". Size is " + matching.size());
        } catch (DaoException e) {
            Logger.logException(e, "Can't get StripeTA for checkoutSessionId " + checkoutSessionId);
        }
        return null;
    }

    @Override
    public void updateFromCheckoutSession(@NotNull JsonObject session, Boolean fulfilled, Date dateFulfilledD) {
        Objects.requireNonNull(session, "session is null");
        // The three payment values stay null unless payment_intent is a JSON object.
        String paymentIntStatus = null;
        String paymentIntentId = null;
        String paymentMethodUsed = null;
        NodeBase paymentObj = session.get("payment_intent");
        if (paymentObj instanceof JsonObject) {
            JsonObject paymentInt = (JsonObject) paymentObj;
            paymentIntStatus = paymentInt.getString("status");
            paymentIntentId = paymentInt.getString("id");
            // The labelled block lets break cmpr skip reading the method type when payment_method
            // is not a JSON object, leaving paymentMethodUsed null without leaving the enclosing
            // if.
            cmpr:
            {
                NodeBase paymentMethodUsedObj = paymentInt.get("payment_method");
                if (!(paymentMethodUsedObj instanceof JsonObject)) {
                    break cmpr;
                }
                JsonObject paymentMethod = (JsonObject) paymentMethodUsedObj;
                paymentMethodUsed = paymentMethod.getString("type");
            }
        }
        // The customer values stay null unless customer_details is a JSON object. The address
        // values also need a nested address object.
        String customerEMail = null;
        String customerName = null;
        String customerPhone = null;
        String customerCountry = null;
        String customerCity = null;
        String addrLine1 = null;
        String addrLine2 = null;
        String postalCode = null;
        String state = null;
        NodeBase customerObj = session.get("customer_details");
        if (customerObj instanceof JsonObject) {
            JsonObject customer = (JsonObject) customerObj;
            customerEMail = customer.getString("email");
            customerName = customer.getString("name");
            customerPhone = customer.getString("phone");
            NodeBase addrObj = customer.get("address");
            if (addrObj instanceof JsonObject) {
                JsonObject addr = (JsonObject) addrObj;
                customerCountry = addr.getString("country");
                customerCity = addr.getString("city");
                state = addr.getString("state");
                postalCode = addr.getString("postal_code");
                addrLine2 = addr.getString("line2");
                addrLine1 = addr.getString("line1");
            }
        }
        // findObj selects the row by the session's id field. newObject carries the values to
        // write, and is passed second to update.
        StripeTA findObj = new StripeTA();
        findObj.setCheckoutSessionId(session.getString("id"));
        StripeTA newObject = new StripeTA();
        newObject.setCheckoutSessionStatus(session.getString("status"));
        newObject.setPaymentStatus(session.getString("payment_status"));
        newObject.setPaymentIntentId(paymentIntentId);
        newObject.setPaymentIntStatus(paymentIntStatus);
        newObject.setPaymentMethodUsed(paymentMethodUsed);
        newObject.setCustomerEMail(customerEMail);
        newObject.setCustomerName(customerName);
        newObject.setCustomerPhone(customerPhone);
        newObject.setCustomerCountry(customerCountry);
        newObject.setCustomerCity(customerCity);
        newObject.setCustomerAddrLine1(addrLine1);
        newObject.setCustomerAddrLine2(addrLine2);
        newObject.setCustomerPostalCode(postalCode);
        newObject.setCustomerState(state);
        // fulfilled and its date come from the caller, not from the session JSON.
        newObject.setFulfilled(fulfilled);
        newObject.setDateFulfilled(dateFulfilledD);
        try {
            // Update failures are logged and rethrown unchecked, so the caller sees them.
            this.update(findObj, newObject);
        } catch (DaoException e) {
            Logger.logException(e, "Can't update StripeTA for checkoutSessionId " + session.getString("id"));
            throw new IllegalStateException("Can't update StripeTA for checkoutSessionId " + session.getString("id"), e);
        }
    }


    @Override
    public long deleteByOrgId(@NotNull Long orgId) throws StatusException {
        // Only orgId is set, so every StripeTA of the organization is deleted and the count
        // returned. Unlike deleteByIdAndOrgIds, this does not call stripeTACntngntDao.
        StripeTA f = new StripeTA();
        f.setOrgId(orgId);
        try {
            return delete(f);
        } catch (DaoException e) {
            throw new StatusException("Can't delete StripeTA for orgId " + orgId, e);
        }

    }

    /**
     * Get completed StripeTA objects for a user
     * @param endUserId USER_ID
     * @param realmId REALM_ID
     * @return StripeTA matching
     * @throws DaoException if cant execute statements
     */
    @Override
    @NotNull
    public List<StripeTA> findCompletedSessions(@NotNull Long endUserId, @NotNull Long realmId) throws DaoException {
        // Newest sessions come first through the orderBy string.
        StripeTA stripeTA = new StripeTA();
        stripeTA.orderBy("dateCreated DESC");
        // The realmId argument is matched against the orgId field, and endUserId against UserIdId.
        // Only rows whose checkout session status is exactly "complete" are returned.
        stripeTA.setOrgId(realmId);
        stripeTA.setUserIdId(endUserId);
        stripeTA.setCheckoutSessionStatus("complete");
        return findMatching(stripeTA);
    }

}
