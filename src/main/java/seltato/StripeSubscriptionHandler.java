/*
 * Serves Stripe subscription records of an org tree over REST and renders them as a list, a detail
 * page or a short notice. With the getTransactions right, GET lists subscriptions of the session
 * org and its child orgs through a filter built from request parameters, returns one subscription
 * with its user-type counts, or returns the org list; without that right it shows the caller's own
 * subscription. POST queues one subscription for fulfillment, and PUT deletes a comma-separated
 * list of subscriptions together with their dependent records. Results go into resultMap, whose
 * keys nosub and stripesub pick the page that getTemplateBuilder builds.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import welroren.mobile.bo.StripeSub;

public class StripeSubscriptionHandler extends RestRequestHandler {


    public StripeSubscriptionHandler() {

    }

    @Override
    protected Set<Integer> getAllowedMethods() {
        return allowedAdminMethods;
    }

    @Override
    protected void executeGet(AppContext appContext, Connection connection) throws ErrorCodeException {
        // A caller lacking the getTransactions right is not refused here: the subscription stored
        // for their own user ID is shown, or the nosub marker is set when they have none. Every
        // failure in this branch, including an ErrorCodeException from getSubscriptionDetails, is
        // rewrapped as a 500.
        if (!accessChecker.checkAccess("welroren.secsignid.rest.v2.StripeTransaction.getTransactions", (ProviderSupplier) appContext, connection)) {
            try {
                StripeSub sub = SecPkiSessionRegistry.getInstance().getStripeSubDao().findByUserId(accessChecker.getUserIdObject().getUserIdId());
                if (sub != null)
                    resultMap = getSubscriptionDetails(sub.getRecordKey(), appContext, connection);
                else
                    resultMap.put("nosub", true);

            } catch (ErrorCodeException | SQLException | DaoException | StatusException e) {
                throw new ErrorCodeException("Can't get stripe sub details for user", 500, e);
            }
            return;
        } else {
            // With the right, a single path parameter orgs returns the org and tenant list, any
            // other single path parameter is read as a subscription ID for the detail view, and
            // any other count gives the filtered list.
            if (getParamCount() == 1 && "orgs".equals(getParam(0))) {
                resultMap = Collections.singletonMap("orglist", OrgTenantUtils.getOrgAndTenantInfos(getEffectiveOrgId(), connection));
            } else {
                if (getParamCount() == 1) {
                    try {
                        resultMap = getSubscriptionDetails(getParamLong(0), appContext, connection);
                    } catch (SQLException | StatusException | DaoException e) {
                        throw new ErrorCodeException("Can't get stripe sub details", 500, e);
                    }
                } else {
                    try {
                        resultMap = getSubscriptionList(appContext, connection);
                    } catch (ErrorCodeException | SQLException | BoException | DaoException e) {
                        throw new ErrorCodeException("Can't get stripe sub list", 500, e);
                    }
                }
            }

        }

    }


    @Override
    protected void executePost(AppContext appContext, Connection connection) throws SQLException, StatusException, ErrorCodeException {
        // Queuing uses the same getTransactions right as reading; only a request with exactly one
        // path parameter, the subscription ID, does anything, and other counts end without change
        // or error.
        if (!accessChecker.checkAccess("welroren.secsignid.rest.v2.StripeTransaction.getTransactions", (ProviderSupplier) appContext, connection)) {
            throw new ErrorCodeException("User " + accessChecker.getUserName() + " is not allowed to update the Stripe sub", 403);
        } else {
            if (getParamCount() == 1) {
                try {
                    this.enqueueSubscriptionFulfillment(connection);
                } catch (SQLException | StatusException | DaoException e) {
                    throw new ErrorCodeException("Can't update sub details", 500, e);
                }
            }

        }
    }

    @Override
    protected void executePut(AppContext appContext, Connection connection) throws SQLException, StatusException, ErrorCodeException {
        if (accessChecker.checkAccess("welroren.secsignid.rest.v2.StripeTransaction.deleteTransactions", (ProviderSupplier) appContext, connection)) {

            // The allowed org set is the effective org plus its child orgs, and each listed
            // subscription must belong to one of them.
            List list = OrgDao.getChildOrgIds(getEffectiveOrgId());
            list.add(getEffectiveOrgId());
            // Each comma-separated entry of the first path parameter is parsed as a subscription
            // ID, e.g. 12,15 handles 12 and then 15.
            String[] subIdParams = getParam(0).split(",");
            StripeSubDao stripeSubDao = SecPkiSessionRegistry.getInstance().getStripeSubDao();
            StripeSubUsrTypeDao stripeSubUsrTypeDao = SecPkiSessionRegistry.getInstance().getStripeSubUsrTypeDao();
            ContingentPackageService contingentPackageService = BusinessLogicRegistry.getInstance(ContingentPackageService.class);
            String[] orgids = subIdParams;
            int count = subIdParams.length;

            for (int i = 0; i < count; ++i) {
                String orgid = orgids[i];

                try {
                    // A missing or foreign subscription stops the loop with 400 Unknown ID, after
                    // entries earlier in the list have already been processed; a DaoException
                    // becomes a 500 naming the entry.
                    StripeSub sub = stripeSubDao.findById(Long.valueOf(orgid));
                    if (sub == null || !list.contains(sub.getOrgId())) {
                        logger.logError("The host org id " + this.getEffectiveOrgId() + " does not match the BO orgid " + (sub != null ? sub.getOrgId() : null));
                        throw new ErrorCodeException("Unknown ID", 400);
                    }
                    // Contingent packages and user-type counts tied to the subscription are
                    // removed before the subscription itself, which is deleted only within the
                    // allowed org list.
                    contingentPackageService.deleteByStripeSub(Long.valueOf(orgid), connection);
                    stripeSubUsrTypeDao.deleteByStripeSubId(Long.valueOf(orgid));
                    stripeSubDao.deleteByStripeSubId(list, Long.valueOf(orgid));
                } catch (DaoException e) {
                    throw new ErrorCodeException("Can't delete Stripe sub " + orgid, 500, e);
                }

            }
        } else {
            throw new ErrorCodeException("User " + accessChecker.getUserName() + " is not allowed to delete the Stripe transactions", 403);
        }
    }

    @Override
    public StringBuilder getTemplateBuilder() {

        // nosub yields a plain text notice and stripesub the detail page; any other map, such as
        // the list or the org list, goes to the generic renderMap.
        if (resultMap.containsKey("nosub"))
            return noSubscriptionPage();
        if (resultMap.containsKey("stripesub"))
            return buildDetailsPage();
        else
            return renderMap(resultMap, "stripesubscription", true);
    }

    /**
     * Builds the filtered, paged list, repeating the access check with 403 on failure. A StripeSub
     * serves as the filter: the cancelAtPeriodEnd flag and the text fields are copied straight
     * from request parameters, and then date ranges, the org scope, the order and the paging are
     * added.
     */
    private final Map<String, Object> getSubscriptionList(AppContext appContext, Connection connection) throws ErrorCodeException, SQLException, BoException, DaoException {
        if (!accessChecker.checkAccess("welroren.secsignid.rest.v2.StripeTransaction.getTransactions", (ProviderSupplier) appContext, connection)) {
            throw new ErrorCodeException("User '" + accessChecker.getUserName() + "' is not allowed to get list of stripe subscriptions.", 403);
        } else {
            logger.logInfo("Get the list of Stripe Subscriptions.");
            StripeSub stripeSubFilter = new StripeSub();
            Boolean boolValue = getBoolValue("cancelAtPeriodEnd");
            stripeSubFilter.setCancelAtPeriodEnd(boolValue);
            stripeSubFilter.setStatus(this.getParameter("status"));
            stripeSubFilter.setUserName(this.getParameter("userName"));
            stripeSubFilter.setSubscriptionId(this.getParameter("subscriptionId"));
            stripeSubFilter.setPaymentType(this.getParameter("paymentType"));
            stripeSubFilter.setCardBrand(this.getParameter("cardBrand"));
            stripeSubFilter.setCardFingerprint(this.getParameter("cardFingerprint"));
            Date dateCreatedBegin = null;
            // Each date bound is optional and parsed with parseDate; a bound that cannot be parsed
            // fails the whole request with 400.
            String dateCreatedBeginParamVal = this.getParameter("dateCreatedBegin");
            if (null != dateCreatedBeginParamVal) {
                try {
                    dateCreatedBegin = this.parseDate(dateCreatedBeginParamVal);
                } catch (ParseException e) {
                    throw new ErrorCodeException("Could not parse the specified dateCreatedBegin date to filter Stripe Transactions", 400, e);
                }
            }

            Date dateCreatedEnd = null;
            String dateCreatedEndParamVal = this.getParameter("dateCreatedEnd");
            if (null != dateCreatedEndParamVal) {
                try {
                    dateCreatedEnd = this.parseDate(dateCreatedEndParamVal);
                } catch (ParseException e) {
                    throw new ErrorCodeException("Could not parse the specified dateCreatedEnd date to filter Stripe Transactions", 400, e);
                }
            }

            // The pair of bounds chooses the filter: both dates give one dateCreated filter with
            // begin and end, only an end gives a filter with the end date, only a begin gives one
            // with the begin date, and neither adds no filter. The currentPeriodStart and
            // currentPeriodEnd ranges below follow the same pattern.
            if (null != dateCreatedEnd) {
                if (null != dateCreatedBegin) {
                    stripeSubFilter.addFilter("dateCreated", 10, dateCreatedBegin, dateCreatedEnd);
                } else {
                    stripeSubFilter.addFilter("dateCreated", 9, dateCreatedEnd);
                }
            } else if (null != dateCreatedBegin) {
                stripeSubFilter.addFilter("dateCreated", 7, dateCreatedBegin);
            }

            Date currentPeriodStartBegin = null;
            String currentPeriodStartBeginParamVal = this.getParameter("currentPeriodStartBegin");
            if (null != currentPeriodStartBeginParamVal) {
                try {
                    currentPeriodStartBegin = this.parseDate(currentPeriodStartBeginParamVal);
                } catch (ParseException e) {
                    throw new ErrorCodeException("Could not parse the specified currentPeriodStartBegin date to filter Stripe Subs", 400, e);
                }
            }

            Date currentPeriodStartEnd = null;
            String currentPeriodStartEndParamVal = this.getParameter("currentPeriodStartEnd");
            if (null != currentPeriodStartEndParamVal) {
                try {
                    currentPeriodStartEnd = this.parseDate(currentPeriodStartEndParamVal);
                } catch (ParseException e) {
                    throw new ErrorCodeException("Could not parse the specified currentPeriodStartEnd date to filter Stripe Subs", 400, e);
                }
            }

            if (null != currentPeriodStartEnd) {
                if (null != currentPeriodStartBegin) {
                    stripeSubFilter.addFilter("currentPeriodStart", 10, currentPeriodStartBegin, currentPeriodStartEnd);
                } else {
                    stripeSubFilter.addFilter("currentPeriodStart", 9, currentPeriodStartEnd);
                }
            } else if (null != currentPeriodStartBegin) {
                stripeSubFilter.addFilter("currentPeriodStart", 7, currentPeriodStartBegin);
            }

            Date currentPeriodEndBegin = null;
            String currentPeriodEndBeginParamVal = this.getParameter("currentPeriodEndBegin");
            if (null != currentPeriodEndBeginParamVal) {
                try {
                    currentPeriodEndBegin = this.parseDate(currentPeriodEndBeginParamVal);
                } catch (ParseException e) {
                    throw new ErrorCodeException("Could not parse the specified currentPeriodEndBegin date to filter Stripe Subs", 400, e);
                }
            }

            Date currentPeriodEndEnd = null;
            String currentPeriodEndEndParamVal = this.getParameter("currentPeriodEndEnd");
            if (null != currentPeriodEndEndParamVal) {
                try {
                    currentPeriodEndEnd = this.parseDate(currentPeriodEndEndParamVal);
                } catch (ParseException e) {
                    throw new ErrorCodeException("Could not parse the specified currentPeriodEndEnd date to filter Stripe Subs", 400, e);
                }
            }

            if (null != currentPeriodEndEnd) {
                if (null != currentPeriodEndBegin) {
                    stripeSubFilter.addFilter("currentPeriodEnd", 10, currentPeriodEndBegin, currentPeriodEndEnd);
                } else {
                    stripeSubFilter.addFilter("currentPeriodEnd", 9, currentPeriodEndEnd);
                }
            } else if (null != currentPeriodEndBegin) {
                stripeSubFilter.addFilter("currentPeriodEnd", 7, currentPeriodEndBegin);
            }

            stripeSubFilter.setOrderBy("dateCreated DESC");
            // Without an org parameter the session org is used alone, or together with its child
            // orgs through a list filter when it has any; an explicit org must be the session org
            // or one of its children, else 403.
            Long orgIdParamVal = this.getLongValue("org");
            List childOrgIds = OrgDao.getChildOrgIds(this.getSessionOrgId());
            if (orgIdParamVal == null) {
                if (childOrgIds.isEmpty()) {
                    stripeSubFilter.setOrgId(this.getSessionOrgId());
                } else {
                    childOrgIds.add(this.getSessionOrgId());
                    stripeSubFilter.addFilter("orgId", 12, childOrgIds);
                }
            } else {
                if (!orgIdParamVal.equals(this.getSessionOrgId()) && !childOrgIds.contains(orgIdParamVal)) {
                    throw new ErrorCodeException("The orgid " + orgIdParamVal + " is not allowed for this user.", 403);
                }

                stripeSubFilter.setOrgId(orgIdParamVal);
            }

            // A page holds at most 50 entries starting at the requested index, or at 0; e.g. start
            // index 100 returns the 101st to 150th match, newest first because of the dateCreated
            // DESC order.
            Long resultListStartIndex = this.getResultListStartIndex();
            Long RESULT_MAX_LEN = 50L;
            stripeSubFilter.setLimit(RESULT_MAX_LEN.longValue());
            if (null != resultListStartIndex) {
                stripeSubFilter.setOffset(resultListStartIndex.longValue());
            } else {
                stripeSubFilter.setOffset(0L);
            }

            List subs = SecPkiSessionRegistry.getInstance().getStripeSubDao().findMatching(stripeSubFilter);
            // A LinkedHashMap keeps the DAO order, keyed by each record key as a string.
            Map result = new LinkedHashMap<>();
            Iterator iterator = subs.iterator();

            while (iterator.hasNext()) {
                StripeSub stripeSub = (StripeSub) iterator.next();
                Map subMap = stripeSubToMap(stripeSub);
                result.put(stripeSub.getRecordKey().toString(), subMap);
            }

            // Limit, order and offset are cleared before counting, so the count covers all matches
            // of the same filter rather than just this page.
            stripeSubFilter.setLimit(0L);
            stripeSubFilter.setOrderBy((String) null);
            stripeSubFilter.setOffset(0L);
            long overallResultCount = SecPkiSessionRegistry.getInstance().getStripeSubDao().countMatching(stripeSubFilter);
            // Paging metadata is added beside the subscription entries only when paging was
            // requested.
            if (this.isPagingRequested()) {
                result.put("overallResultCount", overallResultCount);
                result.put("resultListMaxLen", RESULT_MAX_LEN);
                result.put("resultListStartIndex", resultListStartIndex);
            }
            return result;
        }
    }

    /**
     * Loads one subscription for the detail view. A null ID throws NullPointerException, and a
     * missing record and one outside the effective org and its descendants both give the same 400
     * Unknown ID.
     */
    private final Map<String, Object> getSubscriptionDetails(Long id, AppContext appContext, Connection connection) throws SQLException, StatusException, ErrorCodeException, DaoException {
        Objects.requireNonNull(id, "Stripe Sub ID is null");
        StripeSub stripeSub = SecPkiSessionRegistry.getInstance().getStripeSubDao().findById(id);
        if (stripeSub == null || !OrgTenantUtils.isSameOrgOrDescendant(this.getEffectiveOrgId(), stripeSub.getOrgId())) {
            logger.logError("The host org id " + this.getEffectiveOrgId() + " does not match the BO orgid " + (stripeSub != null ? stripeSub.getOrgId() : null));
            throw new ErrorCodeException("Unknown ID", 400);
        }
        Map map = new HashMap<>();
        Map stripeSubMap = this.stripeSubToMap(stripeSub);

        // The subscription's user-type counts are turned into a name-to-count map by the user type
        // service, with its flag set only when the language is de.
        Map stripeItems = SecPkiSessionRegistry.getInstance().getUserTypeService().toNameMap(SecPkiSessionRegistry.getInstance().getStripeSubUsrTypeDao().getUserTypeCounts(id), "de".equals(this.getLanguage()));

        map.put("stripesub", stripeSubMap);
        map.put("subitems", stripeItems);
        return map;
    }

    /**
     * The record must belong to the effective org or one of its child orgs; otherwise 400 Unknown
     * ID is returned, as in the detail view.
     */
    private final void enqueueSubscriptionFulfillment(Connection connection) throws SQLException, StatusException, ErrorCodeException, DaoException {
        Long subId = this.getParamLong(0);
        Objects.requireNonNull(subId, "Stripe Subscription ID is null");
        StripeSub sub = SecPkiSessionRegistry.getInstance().getStripeSubDao().findById(subId);
        if (sub != null && (this.getEffectiveOrgId().equals(sub.getOrgId()) || OrgDao.getChildOrgIds(this.getEffectiveOrgId()).contains(sub.getOrgId()))) {
            // The Stripe subscription of the record is looked up, and its Stripe "id" is what gets
            // queued.
            JsonObject subscription = StripeClient.retrieveSubscription(sub.getSubscriptionId(), this.getEffectiveOrgId());
            // enqueue returning false is treated as a full queue and reported as a 500 after the
            // subscription ID is logged.
            if (!StripeFulfillmentQueue.enqueue(subscription.getString("id"))) {
                logger.logError("Can't add Stripe Subscription " + subscription.getString("id") + " to fulfillment queue because the limit is reached.");
                throw new ErrorCodeException("Can't fulfill the subscription because the queue is full", 500);
            }
        } else {
            logger.logError("The host org id " + this.getEffectiveOrgId() + " does not match the BO orgid " + (sub != null ? sub.getOrgId() : null));
            throw new ErrorCodeException("Unknown ID", 400);
        }
    }

    /**
     * Converts the record with the shared toDataMap.
     */
    private final Map<String, Object> stripeSubToMap(StripeSub stripeSub) {
        return toDataMap(stripeSub);
    }

    /**
     * Needs the map built by getSubscriptionDetails: fills the detail template from the stripesub
     * entry converted to strings, with the rendered items placed under %paymentcontent%.
     */
    private final StringBuilder buildDetailsPage() {
        StringBuilder result = this.getTemplateBuilderFor("pattern/pattern_stripesubscription_details.html");
        Map detailsMap = toStringMap((Map) resultMap.get("stripesub"));
        detailsMap.put("%paymentcontent%", this.buildSubscriptionItems());
        StringUtils.fillTemplate(result, detailsMap, false);
        return result;
    }

    /**
     * Renders one item template per user type; e.g. an entry with type A and count 3 yields an
     * item with %type% A and %quantity% 3. The counts must be Integer values, as the cast
     * requires.
     */
    @NotNull
    private final String buildSubscriptionItems() {
        Map items = (Map) resultMap.get("subitems");
        StringBuilder itemsHtml = new StringBuilder();
        Iterator iter = items.keySet().iterator();
        while (iter.hasNext()) {
            String itemKey = (String) iter.next();
            StringBuilder itemEntry = getTemplateBuilderFor("pattern/pattern_stripesubscription_item.html");
            Map itemMap = new HashMap();
            itemMap.put("%type%", itemKey);
            itemMap.put("%quantity%", ((Integer) items.get(itemKey)).toString());
            StringUtils.fillTemplate(itemEntry, itemMap);
            itemsHtml.append(itemEntry);
        }
        return itemsHtml.toString();
    }

    /**
     * Plain text reply for callers without a subscription, used when resultMap holds nosub.
     */
    private final StringBuilder noSubscriptionPage() {
        return new StringBuilder("You don't have a subscription yet.");
    }
}
