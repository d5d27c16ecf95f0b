/*
 * A lazily started background thread drains a blocking queue of Stripe IDs, handling each inside
 * its own database connection that commits on success and rolls back on any exception before the
 * loop goes on. The first enqueue call creates and starts the thread. A checkout session with
 * completed payment yields a one-time contingent package or a new subscription record, and a
 * subscription ID resyncs an existing subscription. fulfillSubscription reads the subscription
 * from Stripe, stores it and creates, resizes, renews or deactivates packages, while
 * assignContingent finds or creates the contingent that receives them.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.mobile.bo.CntngntTemplate;
import welroren.mobile.bo.StripeSub;
import welroren.mobile.bo.StripeTA;
import welroren.mobile.bo.StripeTACntngnt;
import welroren.user.bo.UserContingent;
import welroren.user.bo.UsrCntngntAssign;
import welroren.user.bo.UsrCntngntPckg;

/**
 * This queue holds Stripe IDs (Checkout Sessions, Subscriptions and Invoices) which need to be fulfilled.
 * <br>It has its own thread to process the waiting entries.
 * <br>It is initialized as soon as the first entry is put in the queue.
 * 
 */
public final class StripeFulfillmentQueue extends Thread
{
    /**
     * Unbounded LinkedBlockingQueue, so offer fails only at Integer.MAX_VALUE entries, and take in
     * run blocks the worker until an ID arrives. The single worker processes IDs strictly in
     * arrival order.
     */
    private BlockingQueue<String> queue;

    /**
     * Assigned only inside the synchronized enqueue and never cleared, so one worker thread serves
     * every later call.
     */
    private static StripeFulfillmentQueue instance;

    private StripeFulfillmentQueue()
    {
        this.queue = new LinkedBlockingQueue<>();
        setName("Stripe-Fulfillment-Queue" + ObjectIds.idOf(this) + '>' + ObjectIds.currentId());
    }

    /**
     * Add the given Stripe ID to the waiting queue for fulfillment.
     */
    public static synchronized boolean enqueue(@NotNull String stripeId)
    {
        // Holding the class lock makes the null check, creation and start one step, so two racing
        // first calls cannot start two worker threads. Until the first call no worker exists.
        if (instance == null)
        {
            instance = new StripeFulfillmentQueue();
            instance.start();
            Logger.logInfo("Stripe Fulfillment Queue started");
        }
        // Returns the offer result. An ID queued twice is processed once per entry; for checkout
        // sessions the isFulfilled check in run keeps a repeat from fulfilling twice.
        return instance.queue.offer(stripeId);
    }

    @Override
    public void run()
    {
        // Obtained once on the worker thread; each iteration borrows its own connection from it
        // and hands it back in finally.
        AppContext appContext = AppContext.getInstance();

        // Called once before the loop, on this thread; each iteration then registers its own
        // connection in this scope.
        SecPkiSessionRegistry.getInstance().ensureRequestScope();

        // The loop has no exit condition; an interrupt only causes a pause before waiting resumes.
        while (true)
        {
            // At most one of the three is set per entry, chosen by prefix: "cs_" for a Checkout
            // Session, "sub_" for a Subscription, "in_" for an Invoice. An unknown prefix leaves
            // all three null, so the iteration still opens and commits a connection without doing
            // any work.
            String checkoutSessionId = null;
            String subscriptionId = null;
            String invoiceId = null;
            try
            {
                Logger.logVerbose("Waiting for next entry in Stripe Fulfillment waiting queue");

                // Will wait for a new entry to come
                String stripeId = queue.take();

                if (stripeId.startsWith("cs_"))
                {
                    checkoutSessionId = stripeId;
                }
                else if (stripeId.startsWith("sub_"))
                {
                    subscriptionId = stripeId;
                }
                else if (stripeId.startsWith("in_"))
                {
                    invoiceId = stripeId;
                }
                else
                {
                    Logger.logError("Next Stripe ID " + stripeId + " is of unknown type.");
                }
            }
            catch (InterruptedException e)
            {
                // The thrown InterruptedException has already cleared the interrupt status, so
                // after the pause take() can block normally again instead of failing at once.
                Logger.logException(e, "Stripe queue interrupted in take()");
                try
                {
                    // Sleep to avoid doing it too fast without pause
                    sleep(1000);
                }
                catch (InterruptedException e1)
                {
                    Logger.logException(e1, "Stripe queue interrupted while waiting before the next run");
                }
                // No ID was taken, so the connection work below is skipped for this round.
                continue;
            }

            // Starts as null so that rollback and close in the handlers below still get a value
            // when getConnection itself throws.
            Connection connection = null;
            try
            {
                connection = appContext.getConnection();

                // Registered before any DAO or service is resolved from the registry in this
                // iteration.
                SecPkiSessionRegistry.getInstance().registerRequestScoped(Connection.class, connection);

                if (checkoutSessionId != null)
                {
                    Logger.logInfo("Processing next Stripe Checkout Session ID " + checkoutSessionId + " for fulfillment");

                    // Look up the Stripe TA for the given Checkout Session ID
                    StripeTADao stripeTADao = SecPkiSessionRegistry.getInstance().resolve(StripeTADao.class);
                    // A null result means no stored transaction matches this session; the branch
                    // then only logs an error and the iteration commits with nothing changed.
                    StripeTA stripeTA = stripeTADao.findByCheckoutSessionId(checkoutSessionId);
                    if (stripeTA != null)
                    {
                        // Fetched for the tenant of the stored transaction; the status, mode, line
                        // items and subscription ID used below all come from this object.
                        JsonObject checkoutSession = StripeClient.retrieveCheckoutSession(checkoutSessionId, stripeTA.tenantId());

                        // Check if the Checkout Session should be fulfilled
                        Boolean fulfilled = null;
                        Date dateFulfilled = null;
                        // Fulfillment needs status complete, a payment_status other than unpaid,
                        // and a transaction not yet marked fulfilled. The last check turns a
                        // repeated session ID into a mere refresh of the transaction from the
                        // session.
                        if ("complete".equals(checkoutSession.getString("status"))
                                && !"unpaid".equals(checkoutSession.getString("payment_status"))
                                && !stripeTA.isFulfilled())
                        {
                            Logger.logInfo("Stripe Checkout Session ID " + checkoutSessionId + " is paid and can be fulfilled");

                            // The Checkout Session is payed and not fulfilled yet!
                            String templateName;

                            // The session mode must agree with the stored payment mode: payment
                            // goes with 1, subscription with 2. Any other pairing is logged as an
                            // error and nothing is fulfilled.
                            if ("payment".equals(checkoutSession.getString("mode"))
                                    && stripeTA.paymentMode().equals(1L))
                            {
                                // We have a one time payment user type package
                                Logger.logInfo("UserIdId " + stripeTA.userIdId()
                                        + " bought a one time payment user contingent package which is not fulfilled yet.");

                                // Check if we have Stripe TA Contingent
                                StripeTACntngntDao stripeTACntngntDao = SecPkiSessionRegistry.getInstance().resolve(StripeTACntngntDao.class);
                                // Looked up first, so a missing row throws before the contingent
                                // or any package is touched, and the outer catch rolls the entry
                                // back.
                                StripeTACntngnt stripeTACntngnt = stripeTACntngntDao.findByStripeTaId(stripeTA.id());
                                if (stripeTACntngnt == null)
                                {
                                    throw new StatusException("Can't assign contingent because StripeTACntngnt is null");
                                }

                                // Get the ID of the contingent to which the package should be assigned
                                Long userContingentId = assignContingent(stripeTA.tenantId(), stripeTA.userIdId(), stripeTA.userName(), connection);

                                // Get the template of the package
                                // The "TEMPLATE" key containing the title/name of the template is in the metadata
                                // of the Stripe Product of the first line item
                                templateName = checkoutSession.getObject("line_items").getArray("data")
                                        .getObject(0)
                                        .getObject("price")
                                        .getObject("product")
                                        .getObject("metadata")
                                        .getString("TEMPLATE");

                                // The TEMPLATE metadata value is used here as a template name
                                // within the tenant. Only the first line item's product is read,
                                // so further line items do not change the package. A missing
                                // template throws, rolling back the contingent work done just
                                // before.
                                CntngntTemplate cntngntTemplate = SecPkiSessionRegistry.getInstance().getCntngntTemplateService()
                                        .findByNameAndOrgId(templateName, stripeTA.tenantId());
                                if (cntngntTemplate == null)
                                {
                                    throw new StatusException("Can't assign contingent because CntngntTemplate is null");
                                }

                                // Add the contingent package to this user
                                ContingentPackageService.createPackage(
                                        cntngntTemplate,
                                        cntngntTemplate.getName(),
                                        stripeTA.id(),
                                        stripeTA.userIdId(),
                                        stripeTA.tenantId(),
                                        null,
                                        null,
                                        null,
                                        1,
                                        userContingentId,
                                        null,
                                        connection);

                                // The package above was created with quantity 1 and no
                                // subscription, end date or item ID. A failure while recording the
                                // owner is rethrown as ErrorCodeException, so that package is
                                // rolled back with the rest.
                                try
                                {
                                    // Update the owner of the StripeTACntngnt
                                    String email;
                                    // A tenant purchase records the literal owner "Tenant".
                                    // Otherwise the owner is the email of the receiving
                                    // contingent's admin, which need not be the buyer when the
                                    // buyer already belonged to another user's contingent.
                                    if (OrgDao.isTenant(stripeTA.tenantId(), connection))
                                    {
                                        email = "Tenant";
                                    }
                                    else
                                    {
                                        Long userIdIdOfContingentOwner = BusinessLogicRegistry.getInstance(UserContingentDao.class)
                                                .findById(userContingentId, connection).getAdmin();
                                        SecSignIdBL secSignIdBL = BusinessLogicRegistry.getInstance(SecSignIdBL.class);
                                        email = secSignIdBL.getEmailAddress(secSignIdBL.getByUserIdId(userIdIdOfContingentOwner,
                                                connection), connection);
                                    }
                                    stripeTACntngntDao.updateById(stripeTACntngnt.id(), email);
                                }
                                catch (SQLException | StatusException | ErrorCodeException e)
                                {
                                    throw new ErrorCodeException("Can't update StripeTACntngnt", e);
                                }

                                // Reached only when every step above succeeded; a throw skips the
                                // transaction update below, so the transaction stays unfulfilled.
                                fulfilled = true;
                                dateFulfilled = new Date();
                            }
                            else if ("subscription".equals(checkoutSession.getString("mode"))
                                    && stripeTA.paymentMode().equals(2L))
                            {
                                // We have a subscription
                                Logger.logInfo("UserIdId " + stripeTA.userIdId() + " bought a subscription package which is not fulfilled yet.");

                                // A null subscription ID is only logged; the transaction is still
                                // updated afterwards with fulfilled left null.
                                String stripeSubAuthorizationId = checkoutSession.getString("subscription");

                                if (stripeSubAuthorizationId != null)
                                {

                                    // true makes fulfillSubscription take identity from this
                                    // transaction, add a new STRIPE_SUB row and create every
                                    // package from scratch.
                                    fulfillSubscription(true, stripeSubAuthorizationId, stripeTA, connection);

                                    fulfilled = true;
                                    dateFulfilled = new Date();
                                }
                                else
                                {
                                    Logger.logError(
                                            "Can't fulfill the Stripe Checkout Session as the mode is subscription but no subscriptionId is set.");
                                    Logger.logInfo("Stripe CheckoutSession: " + checkoutSession);
                                }

                            }
                            else
                            {
                                // Also reached when a subscription session meets payment mode 1 or
                                // a payment session meets mode 2; the transaction is still
                                // refreshed from the session afterwards.
                                Logger.logError(
                                        "Can't fulfill the Stripe Checkout Session as the mode is neither payment nor subscription.");
                                Logger.logInfo("Stripe CheckoutSession: " + checkoutSession);
                            }
                        }
                        else
                        {
                            // Read again only for the log line, to show which of the three
                            // conditions blocked fulfillment.
                            String checkoutSessionStatus = checkoutSession.getString("status");
                            String paymentStatus = checkoutSession.getString("payment_status");
                            boolean alrdFulfilled = stripeTA.isFulfilled();
                            Logger.logInfo("Stripe Checkout Session ID " + checkoutSessionId
                                    + " is not paid yet or already fulfilled. Status: " + checkoutSessionStatus
                                    + ", Payment Status: " + paymentStatus + ", Fulfilled: " + alrdFulfilled);
                        }

                        // Update the Stripe TA from the Checkout Session together with the fulfilled flag
                        stripeTADao.updateFromCheckoutSession(checkoutSession, fulfilled, dateFulfilled);

                    }
                    else
                    {
                        Logger.logError("Can't get Stripe TA for Checkout Session ID");
                    }

                    Logger.logInfo("Processing of Stripe Checkout Session ID " + checkoutSessionId + " for fulfillment completed");
                }
                else if (subscriptionId != null)
                {
                    Logger.logInfo("Processing next Stripe Subscription ID " + subscriptionId + " for fulfillment");
                    // false makes fulfillSubscription load the stored STRIPE_SUB by this ID and
                    // reconcile packages with the subscription's current state; no transaction row
                    // is involved on this path.
                    fulfillSubscription(false, subscriptionId, null, connection);
                }
                else if (invoiceId != null)
                {
                    Logger.logInfo("Processing next Stripe Invoice ID " + invoiceId + " for fulfillment");

                    Logger.logInfo("NOT YET IMPLEMENTED!");
                }

                // Commits the whole entry at once, including branches that only logged; a throw
                // anywhere above skips this and goes to the rollback.
                appContext.commit(connection);
                // Errors are handled here so that the waiting queue continues with the next entry.
            }
            catch (Exception e)
            {
                // Rollback undoes what this entry wrote through the connection, such as a
                // contingent created by assignContingent, and the loop then takes the next ID.
                appContext.rollback(connection, "Error when processing Stripe Checkout Session for fulfillment", e);
            }
            finally
            {
                // Runs after commit or rollback, and receives null when getConnection failed.
                appContext.close(connection);
            }
        }
    }

    /**
     * isCheckout true means the first fulfillment from a checkout session: identity comes from
     * stripeTA, a new STRIPE_SUB row is added and every template of every item gets a package.
     * False means a resync: identity and the previous status come from the stored STRIPE_SUB, and
     * packages are reconciled with removed items deactivated, quantity changes applied, new items
     * added and expired periods renewed. In both cases a status other than active deactivates the
     * subscription's packages at the end.
     */
    private static void fulfillSubscription(
            boolean isCheckout,
            @NotNull String subscriptionId,
            @Nullable StripeTA stripeTA,
            @NotNull Connection connection)
            throws AuthException2, ErrorCodeException, DaoException, SQLException, StatusException, BoException
    {
        // All collaborators are fetched from the registries on each call; nothing is kept between
        // entries.
        CntngntUserTypeService cntngntUserTypeService = SecPkiSessionRegistry.getInstance().getCntngntUserTypeService();

        StripeSubDao stripeSubDao = SecPkiSessionRegistry.getInstance().getStripeSubDao();
        PaymentUserInfoDao paymentUserInfoDao = SecPkiSessionRegistry.getInstance().getPaymentUserInfoDao();

        CntngntTemplateService cntngntTemplateService = SecPkiSessionRegistry.getInstance().getCntngntTemplateService();

        StripeSubUsrTypeDao stripeSubUsrTypeDao = SecPkiSessionRegistry.getInstance().getStripeSubUsrTypeDao();
        SecPkiSessionRegistry.getInstance().getContingentUserTypeDao();

        TenantUserRestriDao tenantUserRestriDao = SecPkiSessionRegistry.getInstance().getTenantUserRestriDao();

        ContingentPackageService contingentPckgService = BusinessLogicRegistry.getInstance(ContingentPackageService.class);
        ContingentUserTypeManager contingentUserTypeManager = SecPkiSessionRegistry.getInstance().getContingentUserTypeManager();

        // DB
        Long stripeTAId = null;
        // Comes from the stored row on resync and from addSubscription on checkout; every package
        // lookup below uses it. stripeTAId stays null on resync, so packages created on that path
        // carry no transaction ID.
        Long stripeSubId = null;
        // Status of the existing STRIPE_SUB entry
        String existingSubscriptionStatus = null;

        Long userIdId;
        String userName;
        Long tenantId;

        if (isCheckout)
        {
            // Assertions run only when enabled; otherwise a null stripeTA fails on the next line
            // with a NullPointerException. The caller in run passes a non-null transaction
            // whenever isCheckout is true.
            assert stripeTA != null;
            stripeTAId = stripeTA.id();
            userIdId = stripeTA.userIdId();
            userName = stripeTA.userName();
            tenantId = stripeTA.tenantId();
        }
        else
        {
            // Get Stripe Subscription based on subscription ID
            StripeSub existingStripeSub = stripeSubDao.findBySubscriptionId(subscriptionId);
            // The stored row must exist for a resync; with assertions disabled a missing row fails
            // on the next line and run rolls the entry back.
            assert existingStripeSub != null;
            stripeSubId = existingStripeSub.id();
            userIdId = existingStripeSub.userIdId();
            userName = existingStripeSub.userName();
            tenantId = existingStripeSub.tenantId();

            // Kept to detect a recovery from past_due after the update below; it stays null on the
            // checkout path.
            existingSubscriptionStatus = existingStripeSub.status();
        }

        // Get the ID of the contingent to which the package should be assigned
        Long userContingentId = assignContingent(tenantId, userIdId, userName, connection);

        // Stripe
        // Retrieve the subscription for the given subscriptionId
        JsonObject subscription = StripeClient.retrieveSubscription(subscriptionId, tenantId);
        // Item-level data drives everything below; an empty item list gives a total of 0, null
        // period bounds and no new packages.
        JsonArray items = subscription.getObject("items").getArray("data");
        Logger.logInfo("The subscription " + subscriptionId + " has " + items.size() + " items.");

        Date subscriptionPeriodStart = null;
        Date subscriptionPeriodEnd = null;
        // Boolean.valueOf(String) is true only for "true" in any letter case; null or any other
        // text gives false.
        Boolean cancelAtPeriodEnd = Boolean.valueOf(subscription.getString("cancel_at_period_end"));

        // Decides the template visibility filter, the tenant restriction update and whether user
        // groups are removed at the end.
        boolean forTenant = OrgDao.isTenant(tenantId, connection);
        // User types and templates are looked up under the parent org when the owner is a tenant,
        // and under tenantId itself otherwise.
        Long usrTypeTenantId = forTenant ? OrgDao.getParentOrgId(tenantId, connection) : tenantId;

        // Get the total cost of the current subscription of this user
        int totalUnitAmount = 0;
        // Get the items and user types of the user
        List<SubscriptionItem> subscriptionItems = new LinkedList<>();
        for (int i = 0; i < items.size(); i++)
        {
            SubscriptionItem subscriptionItem = new SubscriptionItem();

            JsonObject item = items.getObject(i);
            subscriptionItem.setStripeItemId(item.getString("id"));

            // The quantity arrives as text and is parsed; a non-numeric value throws
            // NumberFormatException and the entry is rolled back.
            int quantityItem = Integer.valueOf(item.getString("quantity"));
            subscriptionItem.setQuantity(quantityItem);

            JsonObject price = item.getObject("price");
            // The TEMPLATE metadata of the item's product is kept as a template ID here and,
            // together with usrTypeTenantId, resolves the item's user type.
            String templateId = price.getObject("product").getObject("metadata").getString("TEMPLATE");
            subscriptionItem.setTemplateId(templateId);

            subscriptionItem.setUserType(cntngntUserTypeService.getUserTypeForTemplate(templateId, usrTypeTenantId));

            // Adds quantity times unit amount per item in plain int arithmetic: items of 2 × 500
            // and 1 × 1200 give 2200. A sum past Integer.MAX_VALUE wraps around.
            totalUnitAmount += quantityItem * Integer.valueOf(price.getString("unit_amount")).intValue();

            // Timestamps arrive in seconds and are multiplied by 1000 as a long, so 1700000000
            // becomes 1700000000000 ms without overflow.
            Date periodStart = new Date(Long.valueOf(item.getString("current_period_start")).longValue() * 1000);
            subscriptionItem.setPeriodStart(periodStart);
            // Keeps the earliest start across all items.
            if (subscriptionPeriodStart == null || subscriptionPeriodStart.after(periodStart))
            {
                subscriptionPeriodStart = periodStart;
            }
            Date periodEnd = new Date(Long.valueOf(item.getString("current_period_end")).longValue() * 1000);
            subscriptionItem.setPeriodEnd(periodEnd);
            // Also keeps the earliest end, not the latest: items ending on the 10th and the 20th
            // store the 10th as the subscription period end.
            if (subscriptionPeriodEnd == null || subscriptionPeriodEnd.after(periodEnd))
            {
                subscriptionPeriodEnd = periodEnd;
            }

            subscriptionItem.setCancelAtPeriodEnd(Boolean.valueOf(item.getString("cancel_at_period_end")));

            // Get all contingent templates with the CntngntVisbility matching the tenant association
            subscriptionItem.setTemplates(cntngntTemplateService.findActiveByUserType(subscriptionItem.getUserType().id(), usrTypeTenantId)
                    .stream()
                    .filter(template -> {
                        // Templates visible on parent and tenants always pass. Templates visible
                        // only on tenants pass for a tenant owner, and those visible only on the
                        // parent pass otherwise, so a tenant owner never gets a parent-only
                        // template.
                        boolean matches = false;
                        if (template.getVisibility().equals(TenantVisibilityBl.VISIBLE_ON_PARENT_AND_TENANTS))
                        {
                            matches = true;
                        }
                        else if (forTenant)
                        {
                            if (template.getVisibility().equals(TenantVisibilityBl.VISIBLE_ONLY_ON_TENANTS))
                            {
                                matches = true;
                            }
                        }
                        else
                        {
                            if (template.getVisibility().equals(TenantVisibilityBl.VISIBLE_ONLY_ON_PARENT))
                            {
                                matches = true;
                            }
                        }
                        return matches;
                    })
                    .collect(Collectors.toList()));

            subscriptionItems.add(subscriptionItem);
        }

        // The creation time only feeds addSubscription on checkout; the resync update does not
        // take it.
        Date startDateMonth = new Date(Long.valueOf(subscription.getString("created")).longValue() * 1000);
        String subscriptionStatus = subscription.getString("status");
        String currency = subscription.getString("currency");

        // Get payment information
        JsonObject paymentMethod = StripeClient.retrievePaymentMethod(subscription.getString("default_payment_method"), tenantId);
        // Card details are read only when present; for a non-card payment method the three card
        // fields are stored as null.
        JsonObject card = paymentMethod.getObject("card");

        String paymentType = paymentMethod.getString("type");
        String cardType = null, cardLast4 = null, cardFingerprint = null;
        if (card != null)
        {
            cardLast4 = card.getString("last4");
            cardFingerprint = card.getString("fingerprint");
            cardType = card.getString("brand");
        }

        // Create or update the STRIPE_SUB entry for this subscription ID
        if (isCheckout)
        {
            // The new row's ID replaces the null stripeSubId, so all later package lookups and
            // creations on checkout refer to it.
            stripeSubId = stripeSubDao.addSubscription(
                    tenantId, startDateMonth, stripeTAId, subscriptionId, userIdId, userName, subscriptionStatus, subscriptionPeriodStart,
                    subscriptionPeriodEnd, cancelAtPeriodEnd, currency, Long.valueOf(totalUnitAmount), paymentType, cardType, cardLast4, cardFingerprint);
            Logger.logInfo("Created StripeSub with ID " + stripeSubId);
        }
        else
        {
            // Updates by subscription ID and keeps the stripeSubId read from the stored row before
            // the update.
            stripeSubDao.updateSubscription(
                    subscriptionId, subscriptionStatus, subscriptionPeriodStart,
                    subscriptionPeriodEnd, cancelAtPeriodEnd, currency, Long.valueOf(totalUnitAmount), paymentType, cardType, cardLast4, cardFingerprint);
            Logger.logInfo("Updated StripeSub with ID " + stripeSubId);

            // Reactivation happens only on the move from a stored past_due to active; a
            // subscription returning from any other stored status gets no packages reactivated
            // here.
            if ("active".equals(subscriptionStatus) && "past_due".equals(existingSubscriptionStatus))
            {
                Logger.logInfo(
                        "Subscription status is active but the previous status was " + existingSubscriptionStatus
                                + ". The user has payed again to we activate the packages that were deactivated.");

                List<UsrCntngntPckg> currntPackages = contingentPckgService.findPackagesByStripeSub(userContingentId, stripeSubId, true, connection);

                // We activate only the packages that are still valid
                // Getting first the deactivated ones
                List<UsrCntngntPckg> deactivatedPackages = currntPackages.stream()
                        .filter(pckg -> pckg.getDeactivated())
                        .filter(pckg -> pckg.getNotValidAfter().after(new Date()))
                        .collect(Collectors.toList());

                // Each package is activated on its own; a throw midway rolls back those already
                // activated together with the rest of the entry.
                if (!deactivatedPackages.isEmpty())
                {
                    Logger.logInfo("Activating packages");
                    for (UsrCntngntPckg activatePackage : deactivatedPackages)
                    {
                        contingentPckgService.activatePackage(activatePackage.getId(), connection);
                    }
                }
                else
                {
                    Logger.logInfo("No packages to activate");
                }
            }
        }

        // Add the items and user types of the user to the DB
        final String msg = "Setting StripeSubUsrType";
        Logger.logInfo(msg);
        // Returns whether user types were synced. When false, no packages are created or
        // reconciled and tenant restrictions stay unchanged, but the user type and groups below
        // are still set.
        boolean stripeSubUsrTypeSynced = stripeSubUsrTypeDao.syncUserTypes(stripeSubId, subscriptionItems);

        // Only items with a positive quantity take part in choosing the single user type, so an
        // item reduced to zero no longer counts.
        Long userTypeId = cntngntUserTypeService.selectUserTypeId(subscriptionItems.stream()
                .filter(subItem -> subItem.getQuantity() > 0)
                .map(SubscriptionItem::getUserType)
                .map(Entity::id).collect(Collectors.toList()));

        Logger.logInfo("Setting PaymentUserInfo.cntngntUserTypeId for this user to " + userTypeId);
        // Set on every call, even for a non-active subscription; for a non-tenant owner the block
        // at the end then removes it again within the same transaction.
        paymentUserInfoDao.setUserType(userTypeId, userIdId, tenantId);

        Logger.logInfo("Assigning user groups to sub owner");
        contingentUserTypeManager.assignUserGroups(userIdId, userTypeId, tenantId);

        // On checkout every visible template of every item becomes one package: two items with two
        // templates each give four packages, each ending at its own item's period end.
        if (stripeSubUsrTypeSynced && isCheckout)
        {
            Logger.logInfo("Assigning " + subscriptionItems.size() + " different user types to " + (forTenant ? "Tenant" : "User"));
            // Add the contingent packages for each subscription item
            for (SubscriptionItem subscriptionItem : subscriptionItems)
            {
                // Add contingent packages for the given SubscriptionItem to the user
                Logger.logInfo("Assigning " + subscriptionItem.getTemplates().size()
                        + " Stripe Subscription packages for user type " + subscriptionItem.getUserType().getName()
                        + " with quantity " + subscriptionItem.getQuantity());

                for (CntngntTemplate template : subscriptionItem.getTemplates())
                {
                    // Add the contingent package to this user
                    ContingentPackageService.createPackage(
                            template,
                            subscriptionItem.getUserType().getName(),
                            stripeTAId,
                            userIdId,
                            tenantId,
                            stripeSubId,
                            subscriptionItem.getPeriodEnd(),
                            subscriptionItem.getStripeItemId(),
                            subscriptionItem.getQuantity(),
                            userContingentId,
                            null,
                            connection);
                }
            }
        }
        else if (stripeSubUsrTypeSynced)
        {
            // Resync path: existing packages of this subscription are matched to items by Stripe
            // item ID. Packages of removed items are deactivated first, then quantity changes are
            // applied, then packages are added for new items.
            List<UsrCntngntPckg> currentPackages = contingentPckgService.findPackagesByStripeSub(userContingentId, stripeSubId, false, connection);

            // Handle removed items
            List<String> currentSubscriptionItemIds = subscriptionItems.stream()
                    .map(SubscriptionItem::getStripeItemId).collect(Collectors.toList());

            // Walks backwards so that remove(i) only shifts entries already visited; the trimmed
            // list is reused by the two loops after it.
            for (int i = currentPackages.size() - 1; i >= 0; i--)
            {
                UsrCntngntPckg userCntngntPckg = currentPackages.get(i);
                String stripeSubItemId = userCntngntPckg.getStripeSubItemId();
                if (!currentSubscriptionItemIds.contains(stripeSubItemId))
                {
                    // Deactivate the old package of this user
                    Logger.logInfo("The UsrCntngntPckg " + userCntngntPckg.getId() + " has StripeSubItemId " + stripeSubItemId
                            + " which is not part of the current subscription. Deactivating it.");
                    contingentPckgService.deactivatePackage(userCntngntPckg.getId(), connection);
                    // Remove it from the currentPackages
                    currentPackages.remove(i);
                }
            }

            // Handle quantity changes
            for (SubscriptionItem subscriptionItem : subscriptionItems)
            {
                // Selects this item's packages whose stored quantity differs from the item
                // quantity; packages with equal quantities are left alone.
                List<UsrCntngntPckg> pckgs = currentPackages.stream()
                        .filter(pckg -> pckg.getStripeSubItemId().equals(subscriptionItem.getStripeItemId()))
                        .filter(pckg -> pckg.getUserTypeQuantity().intValue() != subscriptionItem.getQuantity())
                        .collect(Collectors.toList());

                for (UsrCntngntPckg usrCntngntPckg : pckgs)
                {
                    Logger.logInfo("The quantity of the UsrCntngntPckg " + usrCntngntPckg.getId() + " with StripeSubItemId"
                            + usrCntngntPckg.getStripeSubItemId() + " has changed from " + usrCntngntPckg.getUserTypeQuantity() + " to "
                            + subscriptionItem.getQuantity() + ".");

                    // Picks the first template of the item with the package's runtime; with no
                    // such template get(0) throws and the entry is rolled back. The delta passed
                    // is new minus old quantity: 3 to 5 passes 2, and 5 to 1 passes -4.
                    CntngntTemplate cntngntTemplateForChangedQuantity = subscriptionItem.getTemplates()
                            .stream().filter(template -> template.getRuntime()
                                    .equals(usrCntngntPckg.getRuntime())).collect(Collectors.toList()).get(0);

                    // Adjust the package to the changed quantity
                    contingentPckgService.changeQuantity(
                            usrCntngntPckg,
                            cntngntTemplateForChangedQuantity,
                            subscriptionItem.getQuantity() - usrCntngntPckg.getUserTypeQuantity(),
                            subscriptionItem.getQuantity(),
                            connection);
                }
            }

            // Handle new items
            for (SubscriptionItem subscriptionItem : subscriptionItems)
            {
                // An item with no package left in the trimmed list counts as new and gets one
                // package per template, just as on checkout.
                List<UsrCntngntPckg> pckgs = currentPackages.stream()
                        .filter(pckg -> pckg.getStripeSubItemId().equals(subscriptionItem.getStripeItemId()))
                        .collect(Collectors.toList());

                if (pckgs.isEmpty())
                {
                    Logger.logInfo("There is a new StripeSubscritpionItem. Assigning " + subscriptionItem.getTemplates().size()
                            + " Stripe Subscription packages for user type " + subscriptionItem.getUserType().getName()
                            + " with quantity " + subscriptionItem.getQuantity() + " to " + (forTenant ? "Tenant" : "User"));

                    // Add contingent packages for the given SubscriptionItem to the user
                    for (CntngntTemplate template : subscriptionItem.getTemplates())
                    {
                        ContingentPackageService.createPackage(
                                template,
                                subscriptionItem.getUserType().getName(),
                                stripeTAId,
                                userIdId,
                                tenantId,
                                stripeSubId,
                                subscriptionItem.getPeriodEnd(),
                                subscriptionItem.getStripeItemId(),
                                subscriptionItem.getQuantity(),
                                userContingentId,
                                null,
                                connection);
                    }
                }
            }
        }

        // For a tenant owner, restrictions are set from the current items against every user type
        // defined under the parent org, and only when the sync reported success.
        if (stripeSubUsrTypeSynced && forTenant)
        {
            // Update the tenant user restrictions for the subscribed user types
            List<Long> userTypeIds = cntngntUserTypeService.findByOrgId(usrTypeTenantId).stream().map(Entity::id).collect(Collectors.toList());
            tenantUserRestriDao.setUserRestrictions(subscriptionItems, tenantId, userTypeIds);
        }

        // If the given subscription is a continuation, we have to check if new packages should be assigned
        // because a new period has been paid. If a new period exists (based on the periodEnd timestamp),
        // the old package is deactivated and a new package is assigned.
        if (!isCheckout)
        {
            // Packages are fetched again here because the reconciliation above may have created or
            // deactivated some.
            Logger.logInfo("Checking if new subscription packages need to be assigned, because a new month was paid.");
            List<UsrCntngntPckg> currentPackages = contingentPckgService.findPackagesByStripeSub(userContingentId, stripeSubId, false, connection);

            for (SubscriptionItem subscriptionItem : subscriptionItems)
            {
                List<UsrCntngntPckg> pckgsForItem = currentPackages.stream()
                        .filter(pckg -> pckg.getStripeSubItemId().equals(subscriptionItem.getStripeItemId()))
                        .collect(Collectors.toList());

                // An item may own at most one monthly and one yearly package; more than one throws
                // ErrorCodeException with code 500 and the whole entry rolls back.
                List<UsrCntngntPckg> monthlyPckgs = pckgsForItem.stream().filter(pckg -> pckg.getRuntime().equals(CntngntRuntimeDao.MONTHLY_RUNTIME))
                        .collect(Collectors.toList());
                if (monthlyPckgs.size() > 1)
                {
                    throw new ErrorCodeException(
                            "There are " + monthlyPckgs.size() + " monthly packages for Stripe Subscription Item " + subscriptionItem.getStripeItemId()
                                    + ": " + monthlyPckgs, 500);
                }

                List<UsrCntngntPckg> yearlyPckgs = pckgsForItem.stream().filter(pckg -> pckg.getRuntime().equals(CntngntRuntimeDao.YEARLY_RUNTIME))
                        .collect(Collectors.toList());
                if (yearlyPckgs.size() > 1)
                {
                    throw new ErrorCodeException(
                            "There are " + yearlyPckgs.size() + " yearly packages for Stripe Subscription Item " + subscriptionItem.getStripeItemId()
                                    + ": " + yearlyPckgs, 500);
                }

                // Handle the monthly packages
                for (UsrCntngntPckg usrCntngntPckg : monthlyPckgs)
                {
                    // Renewal happens once the item's period end has moved past the package's
                    // notValidAfter. A package valid until March 1 with a period now ending April
                    // 1 is deactivated and replaced by one ending April 1. The first monthly
                    // template of the item is used, and get(0) throws if the item has none.
                    if (subscriptionItem.getPeriodEnd().after(usrCntngntPckg.getNotValidAfter()))
                    {
                        // A new period starts for this subscription item
                        Logger.logInfo("The following monthly Package will be renewed because the ItemCurrentPeriodEnd (" + subscriptionItem.getPeriodEnd()
                                + ") is after the package NotValidAfter (" + usrCntngntPckg.getNotValidAfter() + "): " + usrCntngntPckg);
                        // Deactivate the package for the finished month
                        contingentPckgService.deactivatePackage(usrCntngntPckg.getId(), connection);

                        // Get the correct template with a month runtime
                        CntngntTemplate monthlyCntngntTemplate = subscriptionItem.getTemplates().stream()
                                .filter(tmpl -> tmpl.getRuntime().equals(CntngntRuntimeDao.MONTHLY_RUNTIME))
                                .collect(Collectors.toList()).get(0);

                        ContingentPackageService.createPackage(
                                monthlyCntngntTemplate,
                                subscriptionItem.getUserType().getName(),
                                stripeTAId,
                                userIdId,
                                tenantId,
                                stripeSubId,
                                subscriptionItem.getPeriodEnd(),
                                subscriptionItem.getStripeItemId(),
                                subscriptionItem.getQuantity(),
                                userContingentId,
                                null,
                                connection);
                    }
                }

                for (UsrCntngntPckg usrCntngntPckg : yearlyPckgs)
                {
                    if (subscriptionItem.getPeriodEnd().after(usrCntngntPckg.getNotValidAfter()))
                    {
                        Logger.logInfo("The following yearly Package will be renewed: " + usrCntngntPckg);

                        // Only a package spanning more than 363 days is replaced by a new one. A
                        // shorter one just has its notValidAfter moved to the item's period end,
                        // so a package from January 1 to February 1 is stretched, and is replaced
                        // only once its span passes 363 days.
                        if (isAtLeastOneYear(usrCntngntPckg.getNotValidBefore(), usrCntngntPckg.getNotValidAfter()))
                        {
                            // Deactivate the package of the finished year
                            contingentPckgService.deactivatePackage(usrCntngntPckg.getId(), connection);

                            // Get the correct template with a yearly runtime
                            CntngntTemplate yearlyCntngntTemplate = subscriptionItem.getTemplates().stream()
                                    .filter(tmpl -> tmpl.getRuntime().equals(CntngntRuntimeDao.YEARLY_RUNTIME))
                                    .collect(Collectors.toList()).get(0);

                            ContingentPackageService.createPackage(
                                    yearlyCntngntTemplate,
                                    subscriptionItem.getUserType().getName(),
                                    stripeTAId,
                                    userIdId,
                                    tenantId,
                                    stripeSubId,
                                    subscriptionItem.getPeriodEnd(),
                                    subscriptionItem.getStripeItemId(),
                                    subscriptionItem.getQuantity(),
                                    userContingentId,
                                    null,
                                    connection);
                        }
                        else
                        {
                            // Simply renew the old package
                            contingentPckgService.updateNotValidAfter(
                                    usrCntngntPckg.getId(),
                                    subscriptionItem.getPeriodEnd(),
                                    connection);
                        }
                    }
                }
            }
        }

        // Deactivate packages if subscription status is not "active"
        if (!"active".equals(subscriptionStatus))
        {
            // Any status other than active deactivates all packages found for this subscription,
            // including ones created or renewed earlier in this same call; on checkout the
            // previous status in this log is null.
            Logger.logInfo("Subscription status is not active but " + subscriptionStatus + " the previous status was " + existingSubscriptionStatus);

            // Remove the packages of this user
            List<UsrCntngntPckg> currntPackages = contingentPckgService.findPackagesByStripeSub(userContingentId, stripeSubId, false, connection);

            if (!currntPackages.isEmpty())
            {
                Logger.logInfo("Deactivating packages");
                for (UsrCntngntPckg deactivatepackage : currntPackages)
                {
                    contingentPckgService.deactivatePackage(deactivatepackage.getId(), connection);
                }
            }
            else
            {
                Logger.logInfo("No packages to deactivate");
            }

            // Handle user groups if the owner of the subscription is a user
            if (!forTenant)
            {
                // Tenant owners keep their user groups and payment user type; only a user owner
                // loses the groups for the user type chosen above, along with the stored type.
                Logger.logInfo("Removing user groups from user");

                contingentUserTypeManager.removeUserGroups(userIdId, userTypeId, tenantId);

                paymentUserInfoDao.removeUserType(userIdId, tenantId);
            }
        }
    }

    /**
     * True only when sDateDbAfter lies strictly after sDateDbBefore plus 363 days. From January 1
     * of a non-leap year, December 30 is exactly 363 days later and gives false, while December 31
     * gives true.
     */
    private static boolean isAtLeastOneYear(@NotNull Date sDateDbBefore, @NotNull Date sDateDbAfter)
    {
        Date sDate2DbBeforeBuffer = DateUtils.addDays(sDateDbBefore, 363);
        if (sDate2DbBeforeBuffer.before(sDateDbAfter))
        {
            Logger.logInfo("The difference between notValidBefore: " + sDateDbBefore
                    + " and NotValidAfter: " + sDateDbAfter + " is at least one year (with 2 days tolerance).");
            return true;
        }
        return false;
    }

    /**
     * Returns the contingent that receives packages. A tenant org gets its own contingent. A user
     * gets the contingent they are assigned to, else one they administer, else a new one; in the
     * last two cases the user is also inserted as a confirmed member. Rows created here go through
     * the caller's connection, so a later failure rolls them back.
     */
    private static Long assignContingent(
            @NotNull Long tenantId,
            @NotNull Long userIdId,
            @Nullable String userName,
            @NotNull Connection connection)
            throws ErrorCodeException, SQLException, StatusException
    {
        UserContingentDao userContingentDao = BusinessLogicRegistry.getInstance(UserContingentDao.class);

        ContingentAssignService contingentAssignService = BusinessLogicRegistry.getInstance(ContingentAssignService.class);

        Long userContingentId;

        if (OrgDao.isTenant(tenantId, connection))
        {
            // This is for a Tenant
            String tenantName = OrgDao.getShortName(tenantId, connection);
            Logger.logInfo("The Contingent Packages will be assigned to the Tenant " + tenantName);

            // A missing tenant contingent is created with no admin, with org and tenant set to the
            // tenant, confirmation required and a fresh invite code.
            UserContingent userContingent = userContingentDao.findByTenantId(tenantId, connection);
            if (userContingent == null)
            {
                Logger.logInfo("Tenant " + tenantId + " owns no user contingent. Creating a new one.");
                userContingent = new UserContingent();
                userContingent.setOrgId(tenantId);
                userContingent.setDateCreated(new Date());
                userContingent.setCreatedBy(userIdId);
                userContingent.setConfirmRequired(Boolean.TRUE);
                userContingent.setInvitecode(userContingentDao.generateInviteCode(connection));
                userContingent.setTenantId(tenantId);

                try
                {
                    // Insert failures are wrapped in ErrorCodeException, which ends the entry in
                    // the caller's rollback.
                    userContingentDao.insert(userContingent, connection);
                }
                catch (SQLException | BoException | StatusException e)
                {
                    throw new ErrorCodeException("Can't create new contingent", e);
                }
            }

            userContingentId = userContingent.getId();
        }
        else
        {
            // This is for a user
            Logger.logInfo("The Contingent Packages will be assigned to the user " + userName + " with useridid " + userIdId);

            // Check if userIdId is assigned to a user contingent
            UsrCntngntAssign usrCntngntAssign = contingentAssignService.findAssignByUserId(userIdId, connection);
            // An existing membership wins: the packages go to that contingent even if the user
            // also administers another one.
            if (usrCntngntAssign == null)
            {
                // The user is not assigned to a user contingent

                Logger.logWarning("UserIdId " + userIdId + " is not assigned to a user contingent.");

                // Without a membership, a contingent the user administers is reused before a new
                // one is made; either way the user is then inserted as a confirmed member.
                UserContingent userContingent = userContingentDao.findByAdminId(userIdId, connection);
                if (userContingent == null)
                {
                    Logger.logInfo("UserIdId " + userIdId + " owns no user contingent. Creating a new one.");
                    userContingent = new UserContingent();
                    userContingent.setAdmin(userIdId);
                    userContingent.setOrgId(tenantId);
                    userContingent.setDateCreated(new Date());
                    userContingent.setCreatedBy(userIdId);
                    userContingent.setConfirmRequired(Boolean.TRUE);
                    userContingent.setInvitecode(userContingentDao.generateInviteCode(connection));

                    try
                    {
                        userContingentDao.insert(userContingent, connection);
                    }
                    catch (BoException | StatusException | SQLException e)
                    {
                        throw new ErrorCodeException("Can't create new contingent", e);
                    }
                }

                Logger.logInfo("UserIdId " + userIdId + " owns the user contingent with ID " + userContingent.getId()
                        + ". Assigning user to it.");

                // Assign user to this new contingent
                UsrCntngntAssign assign = new UsrCntngntAssign();
                assign.setUserIdID(userIdId);
                assign.setUserContingentId(userContingent.getUserContingentId());
                assign.setConfirmed(Boolean.TRUE);

                try
                {
                    contingentAssignService.insertBo(assign, connection, false);
                }
                catch (LookupException | StatusException | SQLException e)
                {
                    throw new ErrorCodeException("Can't insert user into contingent", e);
                }

                userContingentId = userContingent.getId();
            }
            else
            {
                // Use the ID of the contingent to which the user is assigned
                userContingentId = usrCntngntAssign.getUserContingentId();
            }

        }

        Logger.logInfo("The packages will be assigned to UserContingentId " + userContingentId);

        return userContingentId;
    }

}
