package seltato;

import java.sql.Connection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

import welroren.mobile.bo.StripeSubUsrType;

/**
 * Request-scoped DAO for StripeSubUsrType rows. All CRUD calls of the inherited service run on the
 * injected connection.
 */
@Service(module = PortalModule.IDSERVER, scope = ScopeMode.REQUEST)
public class StripeSubUsrTypeDaoImpl extends AbstractCrudService<StripeSubUsrType> implements StripeSubUsrTypeDao {

    @Injectable
    private Connection connection;

    @Override
    protected BusinessLogic<StripeSubUsrType> getDao() {
        return BusinessLogicRegistry.getInstance(StripeSubUsrTypeDao2.class);
    }

    @Override
    protected StripeSubUsrType newEntity() {
        return new StripeSubUsrType();
    }

    @Override
    protected Connection getConnection() {
        return connection;
    }

    /**
     * Syncs the user types of the subscription items with the database:
     *  - All local StripeSubUsrType values are deleted if there is a difference to the subscription items
     *  - The subscription item values are then inserted as StripeSubUsrType entries
     * @param stripeSubId stripeSub.id
     * @param subscriptionItemList subscription item values
     * @return true if the user types have changed
     * @throws DaoException if any error occurs
     */
    @Override
    public boolean syncUserTypes(@NotNull Long stripeSubId, @NotNull List<SubscriptionItem> subscriptionItemList) throws DaoException {

        // The filter has only stripeSubId set, so findMatching here and delete(sub) below both
        // cover every row of this subscription.
        StripeSubUsrType sub = new StripeSubUsrType();
        sub.setStripeSubId(stripeSubId);
        List<StripeSubUsrType> currentStripeSubUsrTypes = findMatching(sub);

        boolean userTypesChanged = false;

        // check if differences between both lists
        if (currentStripeSubUsrTypes.size() != subscriptionItemList.size()){
            // A size difference alone marks a change. The loop below only checks that each stored
            // row has an item for its user type with an equal count.
            userTypesChanged = true;
        }
        // Items are matched by getUserType().getId() against the stored cntngntUserTypeId. The
        // loop stops at the first mismatch.
        for (StripeSubUsrType stripeSubUsrType : currentStripeSubUsrTypes) {
            if (subscriptionItemList.stream().noneMatch(subscriptionItem -> subscriptionItem.getUserType().getId().equals(stripeSubUsrType.getCntngntUserTypeId()))){
                userTypesChanged = true;
                break;
            }
            // get() cannot fail here because noneMatch with the same predicate returned false just
            // above.
            SubscriptionItem subscriptionItem = subscriptionItemList.stream().filter(subItem -> subItem.getUserType().getId().equals(stripeSubUsrType.getCntngntUserTypeId())).findFirst().get();
            if (subscriptionItem.getQuantity() != stripeSubUsrType.getCount()){
                userTypesChanged = true;
                break;
            }
        }

        // On any change the rows are replaced, not patched: old values are logged, all rows are
        // deleted, then one row is inserted per item.
        if (userTypesChanged){
            if (currentStripeSubUsrTypes.isEmpty()){
                Logger.logInfo("Adding user types to StripeSub " + stripeSubId + ":");
            } else {
                Logger.logInfo("The number of user types in the Stripe Subscription " + stripeSubId + " have changed. Old values:");
            }
            for (StripeSubUsrType stripeSubUsrType : currentStripeSubUsrTypes) {
                // an old user type may no longer be part of the subscription items
                Logger.logInfo("StripeSubUsrType: user type " + stripeSubUsrType.getCntngntUserTypeId() + "(" + subscriptionItemList.stream().filter(subItem -> subItem.getUserType().getId().equals(stripeSubUsrType.getCntngntUserTypeId())).findFirst().map(subItem -> subItem.getUserType().getName()).orElse("") + ") with count " + stripeSubUsrType.getCount());
            }
            // This must run before the inserts, or the same stripeSubId filter would remove the
            // new rows too.
            delete(sub);
            for (SubscriptionItem subscriptionItem : subscriptionItemList) {
                StripeSubUsrType newStripeSubUsrType = new StripeSubUsrType();
                newStripeSubUsrType.setStripeSubId(stripeSubId);
                newStripeSubUsrType.setCntngntUserTypeId(subscriptionItem.getUserType().getTypeId());
                newStripeSubUsrType.setCount(subscriptionItem.getQuantity());
                save(newStripeSubUsrType);
                Logger.logInfo("Inserted StripeSubUsrType for StripeSub " + stripeSubId + " with user type " + newStripeSubUsrType.getCntngntUserTypeId() + "(" + subscriptionItemList.stream().filter(subItem -> subItem.getUserType().getId().equals(newStripeSubUsrType.getCntngntUserTypeId())).findFirst().get().getUserType().getName() + ") and count " + newStripeSubUsrType.getCount());
            }
        } else {
            Logger.logInfo("The number of user types in the Stripe Subscription " + stripeSubId + " have not changed.");
        }

        // Also true when items are added to an empty subscription. When both lists are empty,
        // nothing is written and false is returned.
        return userTypesChanged;
    }

    /**
     * Get user type count values from stripeSUbUsrType entries
     * @param stripeSubId stripeSub.id to view
     * @return Map of user type id to summed count
     */
    @Override
    @NotNull
    public Map<Long, Integer> getUserTypeCounts (@NotNull Long stripeSubId) throws DaoException {
        // Rows of the same user type are summed, e.g. (type 3, count 2) and (type 3, count 5) give
        // {3=7}. A subscription without rows gives an empty map.
        Map<Long,Integer> userTypeCounts = new HashMap<>();
        StripeSubUsrType sub = new StripeSubUsrType();
        sub.setStripeSubId(stripeSubId);
        List<StripeSubUsrType> currentStripeSubUsrTypes = findMatching(sub);

        for (StripeSubUsrType stripeSubUsrType : currentStripeSubUsrTypes) {
            // if key is already in map, add to value. Otherwise add value directly
            if (userTypeCounts.containsKey(stripeSubUsrType.getCntngntUserTypeId()))
            {
                int val = userTypeCounts.get(stripeSubUsrType.getCntngntUserTypeId());
                val = val + stripeSubUsrType.getCount();
                userTypeCounts.put(stripeSubUsrType.getCntngntUserTypeId(), val);
            }
            else{
                userTypeCounts.put(stripeSubUsrType.getCntngntUserTypeId(), stripeSubUsrType.getCount());
            }
        }

        return userTypeCounts;
    }

    /**
     * Deletes all entries having this StripeSubId
     */
    @Override
    public void deleteByStripeSubId(@NotNull Long stripeSubId) throws DaoException {
        StripeSubUsrType filter = new StripeSubUsrType();
        filter.setStripeSubId(stripeSubId);
        // The number of rows removed. Zero is only logged, not treated as an error.
        long count = delete(filter);
        Logger.logInfo("Deleted " + count + " StripeSubUsrTypes for StripeSub " + stripeSubId + ".");
    }
}
