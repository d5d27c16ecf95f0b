/*
 * Handles the REST resource for buying user contingents. GET shows one of several pages: an
 * overview of purchasable monthly subscription templates and one-time packages, a single item
 * page, a tenant page with several items, or the result pages reached after checkout. POST either
 * opens a billing portal session, or turns the chosen templates into checkout line items and then
 * either updates an existing subscription or creates a new checkout session and stores it as a
 * transaction. Every lookup first resolves a tenant session org to its parent org, because
 * templates and user types are read from the parent, while the tenant flag drives the visibility
 * filters. executeGet fills the inherited resultMap, and getTemplateBuilder later picks an HTML
 * pattern using the same path parameter tests, so the two must stay in step.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import welroren.mobile.bo.CntngntTemplate;
import welroren.mobile.bo.CntngntUserType;
import welroren.mobile.bo.SecSignID;
import welroren.mobile.bo.StripeConfig;
import welroren.mobile.bo.StripeSub;
import welroren.mobile.bo.StripeTA;
import welroren.user.bo.UserContingent;
import welroren.user.bo.UsrCntngntAssign;

/**
 * Request handler that uses the inherited resultMap to pass data from the execute methods to
 * getTemplateBuilder, which renders the page afterwards.
 */
public class StripeUserContingentPayment extends RestRequestHandler {


    /**
     * Returns the set of allowed http methods.
     *
     * @return the set of allowed http methods
     */
    @Override
    protected Set<Integer> getAllowedMethods() {
        return allowedMethods;
    }


    /**
     * Performs a get request.
     *
     * @param appContext the application context
     * @param dbConn     the connection to the database
     * @throws SQLException       thrown if a sql error occurs
     * @throws StatusException    thrown in case of error
     * @throws ErrorCodeException thrown in case of wrong user imput
     */
    @Override
    protected void executeGet(AppContext appContext, Connection dbConn)
            throws SQLException, StatusException, ErrorCodeException {

        // Both licence flags must be set, otherwise the else branch answers 400 before any path
        // parameter is read.
        if (appContext.getLicence().isStripeLicensed() && appContext.getLicence().isStripeEnabled()) {
            // without a redirect target render the overview of all items
            if (!isRedirectEnabled()) {

                // putItemSections fills the subitems and onetimeitems keys that the overview
                // pattern chosen first in getTemplateBuilder expects.
                putItemSections(dbConn);
                return;
            }
            // Success followed by a session id is the success path given to createCheckoutSession
            // in executePost. Any other segment count falls through to the item lookup below,
            // where "Success" is treated as an item name.
            if ("Success".equalsIgnoreCase(getParam(0)) && getParamCount() == 2) {

                try {
                    // load the stored transaction of this checkout session
                    resultMap.putAll(loadStripeTransaction(getParam(1), dbConn));
                } catch (DaoException e) {
                    // A DaoException during the lookup becomes 500; a missing or ambiguous
                    // transaction is already reported as 400 by loadStripeTransaction.
                    throw new ErrorCodeException("Can't get stripe transaction", 500, e);

                }
                clearCache();
                return;
            } else if ("ItemsChanged".equalsIgnoreCase(getParam(0)) && getParamCount() == 1) {

                // ItemsChanged is the redirect target executePost returns after changing an
                // existing subscription; nothing is added to resultMap here.
                clearCache();
                return;
            } else if ("Failure".equalsIgnoreCase(getParam(0))) {

                // Failure accepts any number of trailing segments, so the failure path with its
                // session id lands here, and resultMap stays as it is.
                return;
            }

            StripeSubDao stripeSubDao = SecPkiSessionRegistry.getInstance().getStripeSubDao();
            try {
                // userhassub is true whenever any subscription row exists for the current user,
                // whatever its status, including canceled.
                resultMap.put("userhassub", stripeSubDao.findByUserId(AccessChecker.getCurrentUser().getUserIdId()) != null);
                // istenant is checked on the effective org id, while the template lookups below
                // use the session org id.
                resultMap.put("istenant", OrgDao.isTenant(getEffectiveOrgId(), dbConn));
            } catch (DaoException e) {
                throw new ErrorCodeException("Can't get stripe sub", 500, e);
            }
            try {
                // hasSubscription throws 400 for an unknown name. When it returns true, the tenant
                // page is built, and the tenanttypes key from buildTenantMap is what
                // getTemplateBuilder tests to call renderTenantTypes.
                if (hasSubscription(getParam(0), dbConn)) {
                    resultMap.putAll(buildTenantMap(dbConn));
                    return;
                }
            } catch (DaoException e) {
                throw new RuntimeException(e);
            }
            // Reached for one-time packages, and for subscription templates on a non-tenant org
            // whose user type is not a tenant admin type.
            resultMap.putAll(buildSingleItemMap(getParam(0), dbConn));
            return;

        } else {
            throw new ErrorCodeException("Stripe is disabled in the licence", 400);
        }
    }

    /**
     * Performs a post request.
     *
     * @param appContext the application context
     * @param dbConn     the connection to the database
     * @throws SQLException       thrown if a sql error occurs
     * @throws StatusException    thrown in case of error
     * @throws ErrorCodeException thrown in case of wrong user imput
     */
    @SuppressWarnings("unchecked")
    @Override
    protected void executePost(AppContext appContext, Connection dbConn)
            throws SQLException, StatusException, ErrorCodeException {
        // The customer portal path is tested before the licence flags, so it needs no licence
        // check, only a customer id already stored for this user and effective org.
        if (getParamCount() == 1 && "customerportal".equals(getParam(0))) {
            String stripeCustomerId = null;
            try {
                stripeCustomerId = SecPkiSessionRegistry.getInstance().getPaymentUserInfoDao().getStripeCustomerId(AccessChecker.getCurrentUser().getUserIdId(), getEffectiveOrgId());
            } catch (DaoException e) {
                throw new ErrorCodeException("Can't get stripeCustomerId for user", 500, e);
            }
            if (stripeCustomerId == null) {
                // In this class the customer id is only stored by the checkout branch below, so a
                // user who never started a purchase gets 403.
                throw new ErrorCodeException("You didn't buy anything on Stripe yet.", 403);

            }
            // The portal's return URL points back to this resource for the effective org, and the
            // portal URL goes to the client under customerportalurl.
            String billingPortalURL = StripeClient.createBillingPortalSession(stripeCustomerId, UrlBuilder.buildUrl(getEffectiveOrgId(), "/rest/v2/UserContingentPayment"), getEffectiveOrgId());
            resultMap.put("customerportalurl", billingPortalURL);
            return;
        } else if (appContext.getLicence().isStripeLicensed() && appContext.getLicence().isStripeEnabled()) {
            // check if use case is enabled
            if (!SecPkiSessionRegistry.getInstance().getStripeConfigDao().isUserContingentEnabled(getEffectiveOrgId())) {
                throw new ErrorCodeException("user contingents use case is disabled in the stripe config", 400);
            }

            // users with invoice subscriptions can't buy over stripe
            checkNoInvoiceSubscription(AccessChecker.getCurrentUser(), dbConn);

            if (!isRedirectEnabled()) {
                // A purchase needs the item name, or the literal tenant, as its first path
                // parameter; without it a parameter error for paymentitemname is thrown.
                throw parseParameterError("paymentitemname");
            }
            // determine org id
            Long orgId = getSessionOrgId();
            // Templates and user types belong to the parent org, so a tenant session switches
            // orgId to the parent while isTenant keeps the visibility filters on tenant-visible
            // templates.
            boolean isTenant = false;
            if (OrgDao.isTenant(orgId, dbConn)) {
                isTenant = true;
                orgId = OrgDao.getParentOrgId(orgId, dbConn);

            }

            // The config is read for the effective org, unlike the templates, which come from the
            // session org or its parent.
            StripeConfig stripeConfig = SecPkiSessionRegistry.getInstance().getStripeConfigDao().getStripeConfig(getEffectiveOrgId());
            if (stripeConfig == null) {
                throw new ErrorCodeException("Stripe is not configured", 400);
            }

            // A null live flag stops the purchase; the flag's value is stored with the transaction
            // at insertCheckoutSession.
            Boolean liveEnv = stripeConfig.getLiveEnv();
            if (liveEnv == null) {
                throw new ErrorCodeException("Stripe is disabled", 400);
            }

            // build checkout session
            boolean isSubscription = true;
            List<CheckoutLineItem> lineItems = new LinkedList<>();
            List<KeyValuePair<CntngntTemplate, Long>> templates = new LinkedList<>();
            // totalCount and hasAdminCount are only filled on the tenant path, and only checked
            // before a new tenant checkout is created.
            int totalCount = 0;
            boolean hasAdminCount = false;
            // Tenant path: the posted map holds user type ids as keys and Long quantities as
            // values. For example, {"3": 4, "7": 1} gives two templates and totalCount 5, and
            // hasAdminCount is true if either type is a tenant admin type.
            if ("tenant".equals(getParam(0))) {
                // we need to build all templates
                for (String key : getPostedMap().keySet()) {
                    // Every posted value must be a Long or the cast throws. Entries with zero or
                    // negative quantity are skipped, and the Long itself is kept as the template's
                    // quantity.
                    int quantity = ((Long) getPostedMap().get(key)).intValue();
                    if (quantity > 0) {
                        CntngntTemplate template = findTemplateByTypeId(orgId, isTenant, Long.valueOf(key), dbConn);
                        templates.add(KeyValuePair.of(template, ((Long) getPostedMap().get(key))));
                        totalCount += quantity;
                        // Once one tenant admin type has been found, the remaining templates are
                        // not queried again.
                        if (!hasAdminCount) {
                            try {
                                hasAdminCount = SecPkiSessionRegistry.getInstance().getUserTypeService().isTenantAdmin(template.getCntngntUserTypeId());
                            } catch (DaoException e) {
                                throw new ErrorCodeException("Can't check tenantAdmin status", 500, e);
                            }
                        }
                    }
                }
            } else {
                // Single item path: one template with quantity 1. Templates without a user type
                // are one-time packages, so isSubscription turns false for them.
                CntngntTemplate template = findTemplateByName(orgId, isTenant, getParam(0), dbConn);
                isSubscription = template.getCntngntUserTypeId() != null;
                templates.add(KeyValuePair.of(template, Long.valueOf(1)));
            }
            ContingentUserTypeManager contingentUserTypeManager = SecPkiSessionRegistry.getInstance().getContingentUserTypeManager();
            for (KeyValuePair<CntngntTemplate, Long> keyValuePair : templates) {
                CntngntTemplate template = keyValuePair.getKey();
                // The item name is the template name in German when the request language is de,
                // otherwise the default. Price and quantity are narrowed to int, and the template
                // name goes into the TEMPLATE metadata.
                CheckoutLineItem lineItem = new CheckoutLineItem(contingentUserTypeManager.getTemplateName(template, "de".equalsIgnoreCase(getLanguage())))
                    .setUnitAmount(template.getPriceAmount().intValue())
                    .setCurrency(template.getPriceCurrency())
                    .addMetadata("TEMPLATE", template.getName())
                    .setQuantity(keyValuePair.getValue().intValue());
                // Only subscription items are marked monthly; one-time package items stay single
                // payments.
                if (isSubscription) {
                    lineItem.monthly();
                }
                lineItems.add(lineItem);
                // A positive setup fee adds a second line item with the same currency and
                // quantity, tagged SETUPFEE in the metadata and never marked monthly. For example,
                // quantity 3 with fee 500 gives a setup line of 3 units at 500.
                if (template.getSetupFeeAmount() != null && template.getSetupFeeAmount().intValue() > 0) {
                    lineItems.add(new CheckoutLineItem(contingentUserTypeManager.getTemplateName(template, "de".equalsIgnoreCase(getLanguage())) + "  Setup Fee")
                                      .setUnitAmount(template.getSetupFeeAmount().intValue())
                                      .setCurrency(template.getPriceCurrency())
                                      .addMetadata("TEMPLATE", "SETUPFEE")
                                      .setQuantity(keyValuePair.getValue().intValue()));
                }
            }

            // look for an existing stripe subscription
            StripeSub sub = null;
            // Only subscriptions look for an existing sub; for a one-time package sub stays null
            // and a new checkout session is always created.
            if (isSubscription) {
                StripeSubDao stripeSubDao = SecPkiSessionRegistry.getInstance().getStripeSubDao();
                try {
                    // On a tenant, every sub of the effective org counts. With none, or with all
                    // canceled, a new checkout is allowed. Otherwise the user's own sub is reused,
                    // and if the user has none while another sub is still active, the purchase is
                    // refused with 400.
                    if (isTenant) {
                        List<StripeSub> allSubs = stripeSubDao.findAllByOrgId(getEffectiveOrgId());
                        StripeSub userSub = stripeSubDao.findByUserId(AccessChecker.getCurrentUser().getUserIdId());
                        if (!allSubs.isEmpty()) {
                            // Status is compared to the literal canceled. The isEmpty guard
                            // matters because allMatch on an empty list is true.
                            boolean allSubscriptionsCanceled = allSubs.stream().allMatch(subscription -> subscription.getStatus().equals("canceled"));
                            if (allSubscriptionsCanceled) {
                                Logger.logInfo("There is already a StripeSub with status canceled and id " + allSubs.get(0).getUserName() + ". Allowing to create a new one");
                            } else {
                                if (userSub != null) {
                                    sub = userSub;
                                } else {
                                    List<StripeSub> notCanceledSubs = allSubs.stream().filter(subscription -> !subscription.getStatus().equals("canceled")).collect(Collectors.toList());
                                    String subscriptionId = notCanceledSubs.get(0).getStatus();
                                    throw new ErrorCodeException("Can't create a new Stripe Subscription as the user " + subscriptionId + " already has one on this tenant", 400);
                                }
                            }
                        }
                    } else {
                        // Outside a tenant only the user's own sub matters: a canceled one is
                        // ignored so a new checkout follows, and a sub in any other status is
                        // reused.
                        StripeSub userSub = stripeSubDao.findByUserId(AccessChecker.getCurrentUser().getUserIdId());
                        if (userSub != null) {
                            boolean canceled = userSub.getStatus().equals("canceled");
                            if (canceled) {
                                Logger.logInfo("There is already a StripeSub with status canceled and id " + userSub.getUserName() + ". Allowing to create a new one");
                            } else {
                                sub = userSub;
                            }
                        }
                    }

                } catch (DaoException e) {
                    throw new ErrorCodeException("Can't check sub", 500, e);
                }
            }

            // get or create stripe customer id
            String stripeCustomerId = null;
            try {
                // The customer id is kept per user and effective org. On the first purchase a
                // customer is created and stored before any checkout or subscription update uses
                // it.
                stripeCustomerId = SecPkiSessionRegistry.getInstance().getPaymentUserInfoDao().getStripeCustomerId(AccessChecker.getCurrentUser().getUserIdId(), getEffectiveOrgId());
                if (stripeCustomerId == null) {
                    String email = null;
                    // If username is an email then use it for creation
                    if (AccessChecker.getCurrentUser().getUserName().matches("^(?=.{1,64}@)[\\p{L}0-9_-]+(\\.[\\p{L}0-9_-]+)*@\\p{L}+[^-][\\p{L}0-9-]+(\\.[\\p{L}0-9-]+)*(\\.\\p{L}{2,})$")) {
                        email = AccessChecker.getCurrentUser().getUserName();
                    }
                    stripeCustomerId = StripeClient.createCustomer(getEffectiveOrgId(), email);
                    Logger.logVerbose("Created Stripe Customer " + stripeCustomerId);
                    // Stored at once, so later purchases and the customer portal path reuse this
                    // customer instead of creating another.
                    SecPkiSessionRegistry.getInstance().getPaymentUserInfoDao().setStripeCustomerId(stripeCustomerId, AccessChecker.getCurrentUser().getUserIdId(), getEffectiveOrgId());
                } else {
                    Logger.logVerbose("Using existing Stripe Customer " + stripeCustomerId);
                }
            } catch (DaoException e) {
                throw new ErrorCodeException("Can't get or set the Stripe Customer Id", 500, e);
            }

            // This check runs after the customer id has been created and stored, so a tenant
            // purchase refused here on a non-tenant org still leaves that id stored.
            if ("tenant".equals(getParam(0)) && !isTenant) {
                throw new ErrorCodeException("Buying Tenant Users is currently only implemented on a tenant. Please contact the support team");
            }


            // Create one checkout session, or handle the current one
            if (isSubscription && sub != null) {
                // An existing sub is changed in place instead of opening a new checkout. Either
                // way the client is then redirected to the ItemsChanged page.
                Logger.logInfo("There is already a stripe sub. Adding items to it: " + sub);
                if (isTenant) {
                    // we don't need to check for correct user type here
                    // TODO : Verify that we can really add these items to the existing sub
                    Logger.logInfo("Adding items to tenant sub.");
                    // All posted templates with their quantities are passed on. The boolean
                    // argument is true only here on the tenant path and false on the single user
                    // path.
                    StripeClient.updateSubscriptionItems(sub, templates, stripeCustomerId, "de".equalsIgnoreCase(getLanguage()),
                                                                                       true, dbConn);
                } else {
                    // A non-tenant user with a sub can only switch to exactly one template; the
                    // tenant path with several templates never reaches this branch.
                    if (templates.size() == 1) {
                        PaymentUserInfoDao paymentUserInfoDao = SecPkiSessionRegistry.getInstance().getPaymentUserInfoDao();

                        Long currentUserTypeId = null;
                        try {
                            currentUserTypeId = paymentUserInfoDao.getUserType(AccessChecker.getCurrentUser().getUserIdId(), getEffectiveOrgId());
                        } catch (DaoException e) {
                            throw new ErrorCodeException("Can't get user type", 500, e);
                        }
                        // The stored user type must be null or equal the chosen template's type.
                        // For example, stored 4 with template 4 passes, stored 4 with template 6
                        // gives 400, and null always passes.
                        if (currentUserTypeId != null && !currentUserTypeId.equals(templates.get(0).getKey().getCntngntUserTypeId())) {
                            throw new ErrorCodeException("Can't change the user type to the current one", 400);
                        }
                        Logger.logInfo("Changing subscription user type.");
                        StripeClient.updateSubscriptionItems(sub, templates, stripeCustomerId, "de".equalsIgnoreCase(getLanguage()),
                                                                                           false, dbConn);
                    } else {
                        throw new ErrorCodeException("Can't change subscription because size is not 1", 400);
                    }
                }
                // The redirect target matches the ItemsChanged branch of executeGet, which expects
                // exactly one path parameter.
                resultMap.put("sendredirect", "/rest/v2/UserContingentPayment/ItemsChanged");
                return;
            } else {
                if ("tenant".equals(getParam(0))) {
                    // A new tenant checkout needs at least five users summed over all posted
                    // quantities, so 3 + 1 = 4 is refused. It also needs at least one tenant admin
                    // type, matching mincount 1 on the tenant page.
                    if (totalCount < 5) {
                        throw new ErrorCodeException("Can't buy tenant users because you only selected " + totalCount + " users but 5 are needed at least", 400);
                    }
                    if (!hasAdminCount) {
                        throw new ErrorCodeException("Can't buy tenant admin users because you must selected at least one tenant admin", 400);
                    }
                }

                // The success and failure paths carry the session id placeholder, so the Success
                // branch of executeGet can find the transaction stored just below by that id.
                JsonObject jsonObject =
                    StripeClient.createCheckoutSession(isSubscription, stripeCustomerId, lineItems, "/rest/v2/UserContingentPayment/Success/{CHECKOUT_SESSION_ID}",
                                                       "/rest/v2/UserContingentPayment/Failure/{CHECKOUT_SESSION_ID}", getEffectiveOrgId());

                // 2 for a subscription, 1 for a one time payment
                int mode = isSubscription ? 2 : 1;
                // The transaction row links the returned session id to the effective org, the user
                // id and name, the mode, the live flag, and the session's initial payment status
                // and status.
                Long stripeTAId =
                    SecPkiSessionRegistry.getInstance().resolve(StripeTADao.class).insertCheckoutSession(getEffectiveOrgId(), jsonObject.getString("id"), AccessChecker.getCurrentUser().
                                                            getUserIdId(), AccessChecker.getCurrentUser().getUserName(), mode,
                                                                                                         liveEnv, jsonObject.getString("payment_status"),
                                                                                                         jsonObject.getString("status"));

                if (!isSubscription) {
                    // A one-time purchase always has exactly one template, and only that template
                    // is recorded against the new transaction id.
                    SecPkiSessionRegistry.getInstance().resolve(StripeTACntngntDao.class).insertFromTemplate(templates.get(0).getKey(), stripeTAId);
                }
                // The client is sent to the checkout URL from the session response.
                resultMap.put("sendredirect", jsonObject.getString("url"));
                return;
            }
        } else {
            throw new ErrorCodeException("Stripe is disabled in the licence", 400);
        }
    }

    @Override
    protected void executePut(AppContext appContext, Connection dbConn)
            throws SQLException, StatusException, ErrorCodeException {
        // PUT is not supported on this resource.
        throw methodNotAllowedError();
    }

    /**
     * Returns the template builder.
     *
     * @return the template builder
     */
    @Override
    public StringBuilder getTemplateBuilder() {
        // The branches test the path parameters in the same order as executeGet, so each GET
        // outcome gets the pattern whose values it put into resultMap. The overview, tenant and
        // item pages use fillTemplate; the success, changed and failure pages use
        // replacePlaceholders.
        if (!isRedirectEnabled()) {
            StringBuilder builder = getTemplateBuilderFor("pattern/pattern_usercontingentpayment_overview.html");
            StringUtils.fillTemplate(builder, toStringMap(resultMap), false);
            return builder;

        } else if ("Success".equalsIgnoreCase(getParam(0)) && getParamCount() == 2) {
            StringBuilder builder = getTemplateBuilderFor("pattern/pattern_usercontingentpayment_success.html");
            StringUtils.replacePlaceholders(builder, toStringMap(resultMap));
            return builder;

        } else if ("ItemsChanged".equalsIgnoreCase(getParam(0)) && getParamCount() == 1) {
            StringBuilder builder = getTemplateBuilderFor("pattern/pattern_usercontingentpayment_itemschanged.html");
            StringUtils.replacePlaceholders(builder, toStringMap(resultMap));
            return builder;

        } else if ("Failure".equalsIgnoreCase(getParam(0))) {
            StringBuilder builder = getTemplateBuilderFor("pattern/pattern_usercontingentpayment_failure.html");
            StringUtils.replacePlaceholders(builder, toStringMap(resultMap));
            return builder;

        } else if (resultMap.containsKey("tenanttypes")) {
            // Only buildTenantMap puts tenanttypes, so its presence marks the tenant page.
            return renderTenantTypes();
        } else {
            // Default is the single item page, whose values come from buildSingleItemMap.
            StringBuilder builder = getTemplateBuilderFor("pattern/pattern_usercontingentpayment_item.html");
            StringUtils.fillTemplate(builder, toStringMap(resultMap), false);
            return builder;
        }
    }

    /**
     * Renders the tenant part of the side.
     *
     * @return the rendered page
     */
    private final StringBuilder renderTenantTypes() {

        // The list is removed rather than read, so toStringMap(resultMap) below no longer contains
        // it. Each entry is rendered with the tenant item pattern, and the joined HTML fills the
        // %tenanttypes% placeholder of the outer tenant pattern.
        List<Map<String, Object>> itemGroups = (List<Map<String, Object>>) resultMap.remove("tenanttypes");
        StringBuilder tenantItemList = new StringBuilder();
        for (Map<String, Object> itemMap : itemGroups) {
            StringBuilder builder = getTemplateBuilderFor("pattern/pattern_usercontingentpayment_tenant_item.html");
            StringUtils.fillTemplate(builder, toStringMap(itemMap), false);
            tenantItemList.append(builder);

        }
        StringBuilder builder = getTemplateBuilderFor("pattern/pattern_usercontingentpayment_tenant.html");
        Map<String, String> map = toStringMap(resultMap);
        map.put("%tenanttypes%", tenantItemList.toString());
        StringUtils.fillTemplate(builder, map, false);
        return builder;
    }

    /**
     * Put the subscription and overview items into the resultMap.
     */
    private final void putItemSections(@NotNull Connection dbConn) throws StatusException, ErrorCodeException {
        Objects.requireNonNull(dbConn, "dbConn is null");
        // As in the other lookups, a tenant session reads templates and user types from its parent
        // org and keeps isTenant for the visibility filter.
        Long orgId = getSessionOrgId();
        boolean isTenant;
        if (OrgDao.isTenant(orgId, dbConn)) {
            orgId = OrgDao.getParentOrgId(orgId, dbConn);
            isTenant = true;
        } else {
            isTenant = false;
        }
        List<CntngntTemplate> filteredTemplates = null;
        List<CntngntUserType> userTypes = null;
        try {
            userTypes = SecPkiSessionRegistry.getInstance().getUserTypeService().findByOrgId(orgId);
            List<CntngntTemplate> templates = SecPkiSessionRegistry.getInstance().getTemplateService().findByOrgId(orgId);
            // filter
            StringBuilder builder = new StringBuilder();
            // For each user type, keeps the templates that are active, paid by subscription,
            // visible for this kind of org and monthly. A type is listed only when exactly one
            // such template remains.
            for (CntngntUserType type : userTypes) {
                filteredTemplates = templates.stream().filter(cntngntTemplate -> type.getId().equals(cntngntTemplate.getCntngntUserTypeId()))
                                             .filter(cntngntTemplate -> cntngntTemplate.getDeactivated().equals(false))
                                             .filter(cntngntTemplate -> cntngntTemplate.getCntngntPayTypeId().equals(CntngntPayTypeDao.STRIPE_SUBSCRIPTION))
                                             .filter(cntngntTemplate -> cntngntTemplate.getVisibility().equals(TenantVisibilityBl.VISIBLE_ON_PARENT_AND_TENANTS) || (isTenant ?
                                                                                                                       cntngntTemplate.getVisibility()
                                                         .equals(TenantVisibilityBl.VISIBLE_ONLY_ON_TENANTS) : cntngntTemplate.getVisibility()
                                                                                                                             .equals(TenantVisibilityBl.VISIBLE_ONLY_ON_PARENT)))
                                             .filter(cntngntTemplate -> cntngntTemplate.getRuntime().equals(CntngntRuntimeDao.MONTHLY_RUNTIME))
                                             .collect(Collectors.toList());
                if (filteredTemplates.size() == 1) {
                    // The one match takes the user type's name and titles before rendering. So the
                    // overview item carries the type name, which findTemplateByName recognises as
                    // a user type name.
                    filteredTemplates.get(0).setName(type.getName());
                    // take over name and titles of the user type
                    filteredTemplates.get(0).setTitleEnglish(type.getTitleEnglish());
                    filteredTemplates.get(0).setTitleGerman(type.getTitleGerman());
                    builder.append(renderOverviewItem(filteredTemplates.get(0)));
                } else if (filteredTemplates.size() > 1) {
                    // Two or more matches are ambiguous, so the type is left out of the overview
                    // with a warning.
                    Logger.logWarning("There are " + filteredTemplates.size() + " monthly Stripe Sub Templates for User Type " + type.getName());
                } else {
                    Logger.logVerbose("There are none monthly Stripe Sub Templates for User Type " + type.getName());
                }
            }
            if (builder.length() > 0) {
                // The heading is added only when at least one subscription item was rendered;
                // otherwise an empty string is stored under subitems.
                builder.insert(0, "<h3>Subscriptions</h3>");
            }
            resultMap.put("subitems", builder.toString());

            // Second section: one-time packages are templates with no user type, paid once and
            // visible for this kind of org. Runtime is not filtered, and the packages are ordered
            // by orderby.
            builder = new StringBuilder();
            // now build one time payments
            filteredTemplates = templates.stream().filter(cntngntTemplate ->  cntngntTemplate.getCntngntUserTypeId() == null)
                                         .filter(cntngntTemplate -> cntngntTemplate.getDeactivated().equals(false))
                                         .filter(cntngntTemplate -> cntngntTemplate.getCntngntPayTypeId().equals(CntngntPayTypeDao.ONE_TIME_PAYMENT))
                                             .filter(cntngntTemplate -> cntngntTemplate.getVisibility().equals(TenantVisibilityBl.VISIBLE_ON_PARENT_AND_TENANTS) || (isTenant ?
                                                                                                                   cntngntTemplate.getVisibility()
                                                                                                                             .equals(TenantVisibilityBl.VISIBLE_ONLY_ON_TENANTS) : cntngntTemplate.getVisibility()
                                                                                                                             .equals(TenantVisibilityBl.VISIBLE_ONLY_ON_PARENT)))
                                         .sorted((o1, o2) -> {
                                             // A null orderby counts as 0, so orderby values 2,
                                             // null and 1 sort as null, 1, 2.
                                             Long orderby = o1.getOrderby();
                                             Long orderby1 = o2.getOrderby();
                                             return (orderby != null ? orderby.intValue() : 0) - (orderby1 != null ? orderby1.intValue() : 0);
                                         })
                                         .collect(Collectors.toList());

            if (!filteredTemplates.isEmpty()) {
                for (CntngntTemplate template : filteredTemplates) {
                    builder.append(renderOverviewItem(template));
                }
            }
            if (builder.length() > 0) {
                builder.insert(0, "<h3>Packages</h3>");
            }
            // Stored even when empty, so the onetimeitems placeholder of the overview pattern is
            // always present.
            resultMap.put("onetimeitems", builder.toString());


        } catch (DaoException e) {
            // A DaoException from either lookup becomes an ErrorCodeException with no explicit
            // status.
            throw new ErrorCodeException("Can't get data from db to render templates", e);
        }
    }

    /**
     * Renders one overview item.
     *
     * @param template the template to render
     * @return the rendered item as string builder
     * @throws ErrorCodeException thrown in case of client mistakes
     */
    @NotNull
    private final StringBuilder renderOverviewItem(CntngntTemplate template) throws ErrorCodeException {
        // Renders one item with the overview item pattern, filled from the values buildItemMap
        // produces.
        StringBuilder builder = getTemplateBuilderFor("pattern/pattern_usercontingentpayment_overview_item.html");
        StringUtils.fillTemplate(builder, toStringMap(buildItemMap(template)), false);
        return builder;

    }

    /**
     * Builds an item map for a template
     *
     * @param template the template
     * @return a usefull map
     * @throws ErrorCodeException thorwn in case of client errors
     */
    private final Map<String, Object> buildItemMap(CntngntTemplate template)
            throws ErrorCodeException {
        ContingentUserTypeManager contingentUserTypeManager = SecPkiSessionRegistry.getInstance().getContingentUserTypeManager();
        // Starts from the template's data map and adds productname, pricestring and description,
        // in German when the request language is de.
        Map<String, Object> map = toDataMap(template);
        map.put("productname",
                contingentUserTypeManager.getTemplateName(template,
                                                          "de".equalsIgnoreCase(getLanguage())));
        String pricestring = "";
        // A translated runtime suffix follows the base price, with one text key for monthly and
        // another for yearly; any other runtime gets no suffix.
        if (template.getRuntime().equals(CntngntRuntimeDao.MONTHLY_RUNTIME)) {
            pricestring += " " + getTranslatedText("71000748");

        } else if (template.getRuntime().equals(CntngntRuntimeDao.YEARLY_RUNTIME)) {
            pricestring += " " + getTranslatedText("71000749");
        }
        if (template.getSetupFeeAmount() != null && template.getSetupFeeAmount().intValue() > 0) {
            // A positive setup fee appends " + ", the formatted fee and a translated suffix. For
            // example, a monthly template with price 1000 and fee 500 gives formatPrice(1000), the
            // monthly text, " + ", formatPrice(500) and the fee text.
            pricestring += " + " + StripeClient.formatPrice(template.getSetupFeeAmount().intValue(), template.getPriceCurrency()) + " " + getTranslatedText("71000750");
        }
        map.put("pricestring", StripeClient.formatPrice(template.getPriceAmount().intValue(), template.getPriceCurrency()) + pricestring);
        map.put("description", contingentUserTypeManager.getTemplateDescription(template, "de".equalsIgnoreCase(getLanguage())));
        return map;
    }

    /**
     * Checks if the given name string represents a name of a template that has an subscription.
     *
     * @param name the name to check
     * @throws ErrorCodeException thown if an error occurs
     * @throws StatusException    thown if an error occurs
     * @throws DaoException       thown if an error occurs
     */
    private final boolean hasSubscription(@NotNull String name, @NotNull Connection dbConn) throws ErrorCodeException, StatusException, DaoException {
        // Uses the same parent-org resolution as the other lookups; findTemplateByName already
        // throws 400 for an unknown name.
        Objects.requireNonNull(name, "name is null");
        Objects.requireNonNull(dbConn, "dbConn is null");
        Long orgId = getSessionOrgId();
        boolean isTenant = false;
        if (OrgDao.isTenant(getSessionOrgId(), dbConn)) {
            isTenant = true;
            orgId = OrgDao.getParentOrgId(orgId, dbConn);
        }
        CntngntTemplate template = findTemplateByName(orgId, isTenant, name, dbConn);
        if (template == null) {
            throw new ErrorCodeException("Unknown Item", 400);
        }
        // Returns false for one-time packages. For a subscription template it returns true on a
        // tenant, and on a non-tenant org only when the template's user type is a tenant admin
        // type.
        boolean hasSubscription = template.getCntngntUserTypeId() != null;
        if (!hasSubscription) {
            return false;
        }
        // for tenants it doesn't matter if the user is an tenant admin
        if (isTenant) {
            return true;
        }

        return SecPkiSessionRegistry.getInstance().getUserTypeService().isTenantAdmin(template.getCntngntUserTypeId());

    }

    /**
     * Builds a map for all items inside a tenant.
     *
     * @return the filled map
     * @throws SQLException       thrown if a sql error occurs
     * @throws ErrorCodeException thrown in case of client user errors
     * @throws StatusException    thrown if an error occurs
     * @throws DaoException       thrown if an error occurs
     */
    @SuppressWarnings("unchecked")
    @NotNull
    private final Map<String, Object> buildTenantMap(@NotNull Connection dbConn)
            throws SQLException, ErrorCodeException, StatusException, DaoException {
        Objects.requireNonNull(dbConn, "dbConn is null");
        Long orgId = getSessionOrgId();
        boolean isTenant;
        if (OrgDao.isTenant(orgId, dbConn)) {
            orgId = OrgDao.getParentOrgId(orgId, dbConn);
            isTenant = true;
        } else {
            isTenant = false;
        }
        List<CntngntTemplate> templates = SecPkiSessionRegistry.getInstance().getTemplateService().findByOrgId(orgId);
        // Keeps the active templates with a user type that are paid by subscription, visible for
        // this kind of org and monthly. Unlike putItemSections, several templates of the same type
        // are all kept.
        final List<CntngntTemplate> templateList = templates.stream()
                                                            .filter(cntngntTemplate -> cntngntTemplate.getDeactivated().equals(false))
                                                            .filter(cntngntTemplate -> cntngntTemplate.getCntngntUserTypeId() != null)
                                                            .filter(cntngntTemplate -> cntngntTemplate.getCntngntPayTypeId().equals(CntngntPayTypeDao.STRIPE_SUBSCRIPTION))
                                                            .filter(cntngntTemplate -> cntngntTemplate.getVisibility().equals(TenantVisibilityBl.VISIBLE_ON_PARENT_AND_TENANTS) ||
                                                                                        (isTenant ?
                                                                                         cntngntTemplate.getVisibility()
                                                         .equals(TenantVisibilityBl.VISIBLE_ONLY_ON_TENANTS) : cntngntTemplate.getVisibility()
                                                         .equals(TenantVisibilityBl.VISIBLE_ONLY_ON_PARENT)))
                                                            .filter(cntngntTemplate -> cntngntTemplate.getRuntime().equals(CntngntRuntimeDao.MONTHLY_RUNTIME))
                                                            .collect(Collectors.toList());
        CntngntUserTypeService cntngntUserTypeService = SecPkiSessionRegistry.getInstance().getUserTypeService();
        List<CntngntUserType> userTypes = cntngntUserTypeService.findByOrgId(orgId);
        // Sorted by the orderby of each template's user type. The comparator expects every
        // template's type to be among the org's user types and to have a non-null orderby, since
        // get(0) and intValue are called directly.
        Collections.sort(templateList, new Comparator<CntngntTemplate>() {
            @Override
            public int compare(CntngntTemplate t1, CntngntTemplate t2) {
                List<CntngntUserType> t1List = userTypes.stream().filter(type -> type.getId().equals(t1.getCntngntUserTypeId())).collect(Collectors.toList());
                List<CntngntUserType> t2List = userTypes.stream().filter(type -> type.getId().equals(t2.getCntngntUserTypeId())).collect(Collectors.toList());

                // For example, templates whose types have orderby 3 and 1 come out as the orderby
                // 1 template first.
                return t1List.get(0).getOrderby().intValue() - t2List.get(0).getOrderby().intValue();
            }
        });
        Map<String, Object> map = new HashMap<>();
        List<Map<String, Object>> items = new LinkedList<>();
        // The list is put into the map before it is filled; items added below appear in the map
        // through the same reference.
        map.put("tenanttypes", items);
        for (CntngntTemplate template : templateList) {
            List<CntngntUserType> list =
                userTypes.stream().filter(cntngntUserType -> cntngntUserType.getId().equals(template.getCntngntUserTypeId())).collect(Collectors.toList());
            CntngntUserType type = list.get(0);
            // As in putItemSections, the template shows its user type's name and titles instead of
            // its own.
            template.setName(type.getName());
            // take over name and titles of the user type
            template.setTitleEnglish(type.getTitleEnglish());
            template.setTitleGerman(type.getTitleGerman());
            Map<String, Object> itemMap = buildItemMap(template);
            // mincount is "1" for tenant admin types and "0" otherwise, matching the purchase rule
            // that a new tenant checkout needs at least one tenant admin.
            itemMap.put("mincount", "0");
            if(cntngntUserTypeService.isTenantAdmin(template.getCntngntUserTypeId())){
                itemMap.put("mincount", "1");
            }
            items.add(itemMap);
        }


        // Defaults for the contingent flags, overwritten below only when the current user has a
        // contingent assignment.
        map.put("isguestincontingent", false);
        map.put("isguestincontingentadmin", "");
        map.put("contingentnotconfirmed",false);

        // is this user assigned to user contingent ?
        UsrCntngntAssign await;
        // An unconfirmed assignment sets contingentnotconfirmed. A confirmed one in a contingent
        // whose admin is another user sets isguestincontingent and puts that admin's user name
        // into isguestincontingentadmin.
        await =   BusinessLogicRegistry.getInstance(ContingentAssignService.class).findAssignByUserId(AccessChecker.getCurrentUserInfo().getId(),dbConn);
        if(await!=null){
            UserContingent contingent = BusinessLogicRegistry.getInstance(UserContingentDao.class).findById(await.getUserContingentId(),dbConn);
            if(! await.getConfirmed()){
                map.put("contingentnotconfirmed",true);
            }else {
                // When the current user is the contingent's admin, the defaults stay.
                if(! contingent.getAdmin().equals(AccessChecker.getCurrentUserInfo().getId())){


                    String adminname = BusinessLogicRegistry.getInstance(SecSignIdBL.class).findById(contingent.getAdmin(),dbConn).getUserName();
                    map.put("isguestincontingent",true);
                    map.put("isguestincontingentadmin",adminname);
                }
            }
        }

        return map;
    }

    /**
     * Builds the map of an item identified with a name
     *
     * @param name   the name to search
     * @param dbConn the database
     * @return the genrated map
     * @throws SQLException       thrown if a sql error occurs
     * @throws ErrorCodeException thrown in case of client user errors
     * @throws StatusException    thrown if an error occurs
     */
    @NotNull
    private final Map<String, Object> buildSingleItemMap(@NotNull String name, @NotNull Connection dbConn)
            throws SQLException, ErrorCodeException, StatusException {

        Objects.requireNonNull(name, "name is null");
        Objects.requireNonNull(dbConn, "dbConn is null");

        // determine org id
        Long orgId = getSessionOrgId();
        // Same parent-org resolution as the other lookups.
        boolean isTenant = false;
        if (OrgDao.isTenant(orgId, dbConn)) {
            orgId = OrgDao.getParentOrgId(orgId, dbConn);
            isTenant = true;
        }

        // Throws 400 for an unknown name, so the map below is only built for a template that
        // exists.
        CntngntTemplate template = findTemplateByName(orgId, isTenant, name, dbConn);

        Map<String, Object> map = buildItemMap(template);


        // Same contingent flags and defaults as in buildTenantMap, here added to the single item
        // map.
        map.put("isguestincontingent", false);
        map.put("isguestincontingentadmin", "");
        map.put("contingentnotconfirmed",false);

        // is this user assigned to user contingent ?
        UsrCntngntAssign await;
        // Unconfirmed assignment sets contingentnotconfirmed; a confirmed assignment under another
        // admin sets isguestincontingent and the admin's user name.
        await =   BusinessLogicRegistry.getInstance(ContingentAssignService.class).findAssignByUserId(AccessChecker.getCurrentUserInfo().getId(),dbConn);
        if(await!=null){
            UserContingent contingent = BusinessLogicRegistry.getInstance(UserContingentDao.class).findById(await.getUserContingentId(),dbConn);
            if(! await.getConfirmed()){
                map.put("contingentnotconfirmed",true);
            }else {
                if(! contingent.getAdmin().equals(AccessChecker.getCurrentUserInfo().getId())){


                    String adminname = BusinessLogicRegistry.getInstance(SecSignIdBL.class).findById(contingent.getAdmin(),dbConn).getUserName();
                    map.put("isguestincontingent",true);
                    map.put("isguestincontingentadmin",adminname);
                }
            }
        }

        return map;
    }

    /**
     * Find the template for the given name.
     *
     * @param orgId       the current org id
     * @param isTenant     has the current org a parent org
     * @param name        the name to search for
     * @param dbConn      the database connection
     * @throws ErrorCodeException thrown if an errors on client side occurs
     */
    @NotNull
    private final CntngntTemplate findTemplateByName(@NotNull Long orgId, boolean isTenant, @NotNull String name, @NotNull Connection dbConn)
            throws ErrorCodeException {
        List<CntngntUserType> userTypes = null;
        CntngntTemplate template = null;
        try {
            CntngntTemplateService contingentTemplateService = SecPkiSessionRegistry.getInstance().getTemplateService();
            CntngntUserTypeService userTypeService = SecPkiSessionRegistry.getInstance().getUserTypeService();
            userTypes = userTypeService.findByOrgId(orgId);
            final List<String> utNames = userTypes.stream().map(CntngntUserType::getName).collect(Collectors.toList());
            // A name equal to a user type name selects that type's active, subscription-paid,
            // visible, monthly templates. Any other name is looked up directly as a template name,
            // which is how one-time packages are found.
            if (utNames.contains(name)) {
                // we need to filter
                List<CntngntTemplate> filteredTemplates =
                    contingentTemplateService.findByUserTypeAndOrgId(userTypeService.findByNameAndOrgId(name, orgId).getId(), orgId).stream()
                                             .filter(cntngntTemplate -> cntngntTemplate.getDeactivated().equals(false))
                                             .filter(cntngntTemplate -> cntngntTemplate.getCntngntPayTypeId().equals(CntngntPayTypeDao.STRIPE_SUBSCRIPTION))
                                             .filter(cntngntTemplate -> cntngntTemplate.getVisibility().equals(TenantVisibilityBl.VISIBLE_ON_PARENT_AND_TENANTS) || (isTenant ?
                                                                                                                       cntngntTemplate.getVisibility()
                                                         .equals(TenantVisibilityBl.VISIBLE_ONLY_ON_TENANTS) : cntngntTemplate.getVisibility()
                                                                                                                             .equals(TenantVisibilityBl.VISIBLE_ONLY_ON_PARENT)))
                                             .filter(cntngntTemplate -> cntngntTemplate.getRuntime().equals(CntngntRuntimeDao.MONTHLY_RUNTIME))
                                             .collect(Collectors.toList());
                // When several templates match, the first in the order findByUserTypeAndOrgId
                // returns is used.
                template = filteredTemplates.get(0);
                List<CntngntUserType> list = userTypes.stream().filter(type -> type.getName().equals(name)).collect(Collectors.toList());
                CntngntUserType type = list.get(0);
                // The returned template takes the user type's name and titles, so callers see the
                // type name instead of the stored template name.
                template.setName(type.getName());
                // take over name and titles of the user type
                template.setTitleEnglish(type.getTitleEnglish());
                template.setTitleGerman(type.getTitleGerman());
            } else {
                template = contingentTemplateService.findByNameAndOrgId(name, orgId);
            }
        } catch (DaoException e) {
            throw new ErrorCodeException("Can't get data from db to render templates", e);
        }

        // A direct name lookup that finds nothing ends here as 400 Unknown Item.
        if (template == null) {
            throw new ErrorCodeException("Unknown Item", 400);
        }

        return template;
    }

    /**
     * Resolves a posted user type id to its template the same way findTemplateByName does for type
     * names: active, paid by subscription, visible for this kind of org, monthly, the first match,
     * renamed to the type's name and titles.
     */
    @NotNull
    private final CntngntTemplate findTemplateByTypeId(@NotNull Long orgId, boolean isTenant, @NotNull Long userTypeId, @NotNull Connection dbConn)
            throws ErrorCodeException {
        List<CntngntUserType> userTypes = null;
        CntngntTemplate template = null;
        try {
            CntngntTemplateService contingentTemplateService = SecPkiSessionRegistry.getInstance().getTemplateService();
            userTypes = SecPkiSessionRegistry.getInstance().getUserTypeService().findByOrgId(orgId);
            List<CntngntTemplate> templates =
                contingentTemplateService.findByUserTypeAndOrgId(userTypeId, orgId).stream()
                                         .filter(cntngntTemplate -> cntngntTemplate.getDeactivated().equals(false))
                                         .filter(cntngntTemplate -> cntngntTemplate.getCntngntPayTypeId().equals(CntngntPayTypeDao.STRIPE_SUBSCRIPTION))
                                             .filter(cntngntTemplate -> cntngntTemplate.getVisibility().equals(TenantVisibilityBl.VISIBLE_ON_PARENT_AND_TENANTS) || (isTenant ?
                                                                                                                   cntngntTemplate.getVisibility()
                                                                                                                             .equals(TenantVisibilityBl.VISIBLE_ONLY_ON_TENANTS) : cntngntTemplate.getVisibility()
                                                                                                                             .equals(TenantVisibilityBl.VISIBLE_ONLY_ON_PARENT)))
                                         .filter(cntngntTemplate -> cntngntTemplate.getRuntime().equals(CntngntRuntimeDao.MONTHLY_RUNTIME))
                                             .collect(Collectors.toList());
            template = templates.get(0);
            if (template == null) {
                throw new ErrorCodeException("Unknown Item", 400);
            }
            List<CntngntUserType> list = userTypes.stream().filter(type -> type.getId().equals(userTypeId)).collect(Collectors.toList());
            CntngntUserType type = list.get(0);
            template.setName(type.getName());
            // take over name and titles of the user type
            template.setTitleEnglish(type.getTitleEnglish());
            template.setTitleGerman(type.getTitleGerman());
        } catch (DaoException e) {
            // A DaoException from the type or template lookup becomes an ErrorCodeException with
            // no explicit status.
            throw new ErrorCodeException("Can't get data from db to buy tenant templates", e);
        }

        return template;
    }

    /**
     * Finds the stored checkout transaction by example. The org is the session org, the session id
     * comes from the path and the user is the current user, so another user's session id matches
     * nothing.
     */
    private final @NotNull Map<String, Object> loadStripeTransaction(@NotNull String checkoutSession, @NotNull Connection dbConn)
            throws SQLException, ErrorCodeException, DaoException {
        Objects.requireNonNull(checkoutSession, "checkoutSessionId is null");
        Objects.requireNonNull(dbConn, "dbConn is null");
        StripeTA ta = new StripeTA();
        ta.setOrgId(getSessionOrgId());
        ta.setCheckoutSessionId(checkoutSession);
        // we allow viewing transactions only for the user that created them
        ta.setUserIdId(AccessChecker.getCurrentUserId().getUserIdId());
        StripeTADao dao = SecPkiSessionRegistry.getInstance().resolve(StripeTADao.class);
        List<StripeTA> data = dao.findMatching(ta);
        // Zero or several matches both give 400; the one match becomes the success page's data
        // through resultMap.
        if (data.size() != 1) {
            throw new ErrorCodeException("Unknown Stripe Transaction " + checkoutSession, 400);

        }

        return toDataMap(data.get(0));
    }

    /**
     * Blocks Stripe purchases when the contingent found for this user by findForSecSignIdOrTenant
     * has any valid package paid by invoice subscription with a positive user type quantity. A
     * user with no contingent passes.
     */
    private final void checkNoInvoiceSubscription(@NotNull SecSignID secSignID, @NotNull Connection dbConn)
            throws SQLException, ErrorCodeException {
        Objects.requireNonNull(secSignID, "Can't check if user already has an invoice user type subscription");
        // check if the user has a tenant contingent
        UserContingent userContingent = BusinessLogicRegistry.getInstance(UserContingentDao.class).findForSecSignIdOrTenant(secSignID, dbConn);
        if (userContingent != null) {
            // we have to check all his contingent packages for invoice subs
            long invoiceSubPackages = BusinessLogicRegistry.getInstance(ContingentPackageService.class).findValidPackages(userContingent.getUserContingentId(), dbConn)
                                                                           .stream().filter(usrCntngntPckg -> usrCntngntPckg.getCntngntPayTypeId().equals(CntngntPayTypeDao.INVOICE_SUBSCRIPTION))
                                                                           .filter(usrCntngntPckg -> usrCntngntPckg.getUserTypeQuantity().intValue() > 0)
                                                                           .count();
            // Packages with quantity 0 do not count. For example, two invoice packages with
            // quantities 0 and 2 give a count of 1, and the purchase is refused with 400.
            if (invoiceSubPackages > 0L) {
                Logger.logWarning("User Contingent " + userContingent.getId() + " already has " + invoiceSubPackages + " invoice subscription packages assigned and the user can't therefore buy anything on stripe.");
                throw new ErrorCodeException("You can't buy something over Stripe as you already have invoice subscriptions for user types. Please contact the support for more information.", 400);
            }
        }
    }
}
