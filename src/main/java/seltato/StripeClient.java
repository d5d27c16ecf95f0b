/*
 * Calls the Stripe REST API for an organisation through static methods. Each public operation
 * looks up the org's API key with getApiKey and builds either a GET path or a form-urlencoded POST
 * body. It sends the request through sendGetRequest or sendPostRequest, which authenticate with
 * the key and parse the reply as JSON. A reply containing an "error" member is logged and turned
 * into an ErrorCodeException with status 500. updateSubscriptionItems chains several of these
 * calls: it reads the subscription, creates products and setup-fee invoice items as needed, then
 * posts the changed item list.
 */
package seltato;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.mobile.bo.CntngntTemplate;
import welroren.mobile.bo.StripeConfig;
import welroren.mobile.bo.StripeSub;

public class StripeClient {

    /**
     * Creates a Checkout Session for an existing customer and returns Stripe's JSON. A missing API
     * key ends in a NullPointerException from requireNonNull, not in an ErrorCodeException.
     */
    public static JsonObject createCheckoutSession(boolean subscription, @NotNull String customerId, @NotNull List<CheckoutLineItem> lineItems,
                                                   @NotNull String successPath, @NotNull String cancelPath, @NotNull Long orgId) throws ErrorCodeException {
        final String API_KEY = getApiKey(orgId);
        Objects.requireNonNull(API_KEY, () -> "Can't get Stripe API key for orgId " + orgId);
        String basePath = OrgConfigDao.getBaseUrl(orgId);

        String url = "/v1/checkout/sessions";
        StringBuilder bodyBuilder = new StringBuilder();
        try {
            bodyBuilder.append("success_url=");
            // The success and cancel URLs are the org's base URL plus the given paths, URL-encoded
            // as one value.
            bodyBuilder.append(URLEncoder.encode(basePath + successPath, "UTF-8"));
            bodyBuilder.append("&cancel_url=");
            bodyBuilder.append(URLEncoder.encode(basePath + cancelPath, "UTF-8"));
            bodyBuilder.append("&customer=");
            bodyBuilder.append(URLEncoder.encode(customerId, "UTF-8"));
            // subscription selects recurring mode; otherwise the session is a one-time payment,
            // for which invoice creation is switched on below.
            bodyBuilder.append("&mode=").append(subscription ? "subscription" : "payment");
            bodyBuilder.append("&customer_update[address]=auto");
            bodyBuilder.append("&customer_update[name]=auto");
            bodyBuilder.append("&billing_address_collection=required");
            bodyBuilder.append("&tax_id_collection[enabled]=true");
            bodyBuilder.append("&automatic_tax[enabled]=true");
            if (!subscription) {
                bodyBuilder.append("&invoice_creation[enabled]=true");
            }
            // Each line item appends its own parameters under its zero-based position in the list.
            for (int i = 0; i < lineItems.size(); i++) {
                bodyBuilder.append(lineItems.get(i).buildParams(i, true));
            }
        } catch (UnsupportedEncodingException e) {
            throw new ErrorCodeException("Error when encoding request for Stripe API", 500, e);
        }

        JsonObject json = sendPostRequest(url, API_KEY, bodyBuilder.toString());
        // Stripe reports failures in the parsed body; the error is logged in full, while the
        // thrown exception keeps a generic message.
        if (json.has("error")) {
            Logger.logError("Error when creating Stripe Checkout Session: " + json);
            throw new ErrorCodeException("Error when creating Stripe Checkout Session", 500);
        }

        return json;
    }

    /**
     * The expand parameters ask Stripe to inline the payment intent, its payment method and each
     * line item's price product in the same response.
     */
    @NotNull
    public static JsonObject retrieveCheckoutSession(@NotNull String sessionId, @NotNull Long orgId) throws ErrorCodeException {
        final String API_KEY = getApiKey(orgId);
        Objects.requireNonNull(API_KEY, () -> "Can't get Stripe API key for orgId " + orgId);

        String url = "/v1/checkout/sessions/" + sessionId + "?expand[]=payment_intent&expand[]=payment_intent.payment_method&expand[]=line_items.data.price.product";

        JsonObject json = sendGetRequest(url, API_KEY);
        if (json.has("error")) {
            Logger.logError("Error when receiving Stripe Checkout Session: " + json);
            throw new ErrorCodeException("Error when receiving Stripe Checkout Session", 500);
        }

        return json;
    }

    /**
     * Items are expanded down to their products, whose TEMPLATE metadata updateSubscriptionItems
     * reads, and the latest invoice is inlined as well.
     */
    @NotNull
    public static JsonObject retrieveSubscription(@NotNull String subscriptionId, @NotNull Long orgId) throws ErrorCodeException {
        final String API_KEY = getApiKey(orgId);
        Objects.requireNonNull(API_KEY, () -> "Can't get Stripe API key for orgId " + orgId);

        String url = "/v1/subscriptions/" + subscriptionId + "?expand[]=items.data.price.product&expand[]=latest_invoice";
        JsonObject json = sendGetRequest(url, API_KEY);
        if (json.has("error")) {
            Logger.logError("Error when receiving Stripe Subscription: " + json);
            throw new ErrorCodeException("Error when receiving Stripe Subscription", 500);
        }

        return json;
    }

    @NotNull
    public static JsonObject retrievePaymentMethod(@NotNull String paymentMethodId, @NotNull Long orgId) throws ErrorCodeException {
        final String API_KEY = getApiKey(orgId);
        Objects.requireNonNull(API_KEY, () -> "Can't get Stripe API key for orgId " + orgId);

        String url = "/v1/payment_methods/" + paymentMethodId;
        JsonObject json = sendGetRequest(url, API_KEY);
        if (json.has("error")) {
            Logger.logError("Error when receiving Stripe PaymentMethod: " + json);
            throw new ErrorCodeException("Error when receiving Stripe PaymentMethod", 500);
        }

        return json;
    }

    /**
     * Creates a customer and returns its Stripe ID; with a null email the body is empty and the
     * customer is created without one.
     */
    @NotNull
    public static String createCustomer(@NotNull Long orgId, @Nullable String email) throws ErrorCodeException {
        final String API_KEY = getApiKey(orgId);
        Objects.requireNonNull(API_KEY, () -> "Can't get Stripe API key for orgId " + orgId);

        String url = "/v1/customers";
        StringBuilder bodyBuilder = new StringBuilder();
        try {
            if (email != null) {
                bodyBuilder.append("&email=").append(URLEncoder.encode(email, "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            throw new ErrorCodeException("Error when encoding request for Stripe API", 500, e);
        }

        JsonObject json = sendPostRequest(url, API_KEY, bodyBuilder.toString());
        if (json.has("error")) {
            Logger.logError("Error when creating Stripe Customer: " + json);
            throw new ErrorCodeException("Error when creating Stripe Customer", 500);
        }

        return json.getString("id");
    }

    /**
     * Returns only the portal session's url field, to which the customer is sent; returnUrl is
     * used as given, without the org base URL.
     */
    @NotNull
    public static String createBillingPortalSession(@NotNull String customerId, @NotNull String returnUrl, @NotNull Long orgId) throws ErrorCodeException {
        final String API_KEY = getApiKey(orgId);
        Objects.requireNonNull(API_KEY, () -> "Can't get Stripe API key for orgId " + orgId);

        String url = "/v1/billing_portal/sessions";
        String body;
        try {
            body = "customer=" + URLEncoder.encode(customerId, "UTF-8") + "&return_url=" + URLEncoder.encode(returnUrl, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new ErrorCodeException("Error when encoding request for Stripe API", 500, e);
        }

        JsonObject json = sendPostRequest(url, API_KEY, body);
        if (json.has("error")) {
            Logger.logError("Error when creating Stripe Customer Portal Session URL: " + json);
            throw new ErrorCodeException("Error when creating Stripe Customer portal URL", 500);
        }

        return json.getString("url");
    }

    /**
     * Formats an amount in minor currency units with a comma as the decimal separator; for
     * example, 1999 and "eur" give "19,99 EUR", and 5 gives "0,05".
     */
    @NotNull
    public static String formatPrice(int amount, @NotNull String currency) {
        return String.format("%d,%02d", amount / 100, amount % 100) + ' ' + currency.toUpperCase();
    }

    /**
     * Performs an authenticated GET against the configured Stripe API base URL and parses the
     * body. The HTTP status is not checked here, so callers recognise Stripe errors by the "error"
     * member.
     */
    @NotNull
    private static JsonObject sendGetRequest(@NotNull String path, @NotNull String apiKey) throws ErrorCodeException {
        AppContext context = AppContext.getInstance();
        // HTTP Basic authentication with the API key as user name and an empty password, hence the
        // trailing colon before encoding.
        Map<String, String> headers = Collections.singletonMap("Authorization", "Basic "
                + Base64Codec.encode(apiKey + ':'));
        HttpResponse response;
        try {
            response = HttpRequest.httpRequest(context.getServerOptions().getStripeApiUrl() + path,
                    "GET", headers, null, null, false, context.getSettings().isUseJdkUrlConnection(),
                    context.getProxyConfig(), context.getConnectTimeout(), context.getReadTimeout(), null, false);
        } catch (IOException | StatusException e) {
            // Transport failures and replies that are not JSON both become status 500 errors that
            // name the path.
            throw new ErrorCodeException("Can't get Stripe API: " + path, 500, e);
        }

        try {
            return JsonParser.parse(response.getBody());
        } catch (JsonParseException e) {
            throw new ErrorCodeException("Can't parse Stripe API response for " + path, 500, e);
        }
    }

    /**
     * Works like sendGetRequest but posts the body as UTF-8 form data; the complete body is
     * written to the verbose log first.
     */
    @NotNull
    private static JsonObject sendPostRequest(@NotNull String path, @NotNull String apiKey, @NotNull String body) throws ErrorCodeException {
        AppContext context = AppContext.getInstance();
        Map<String, String> headers = Collections.singletonMap("Authorization", "Basic "
                + Base64Codec.encode(apiKey + ':'));
        Logger.logVerbose("Sending POST request to Stripe API " + path + " with request " + body);
        HttpResponse response;
        try {
            response = HttpRequest.httpRequest(context.getServerOptions().getStripeApiUrl() + path,
                    "POST", headers, body.getBytes(StandardCharsets.UTF_8), "application/x-www-form-urlencoded",
                    false, context.getSettings().isUseJdkUrlConnection(), context.getProxyConfig(), context.getConnectTimeout(), context.getReadTimeout(), null, false);
        } catch (IOException | StatusException e) {
            throw new ErrorCodeException("Can't get Stripe API: " + path, 500, e);
        }

        try {
            return JsonParser.parse(response.getBody());
        } catch (JsonParseException e) {
            throw new ErrorCodeException("Can't parse Stripe API response for " + path, 500, e);
        }
    }

    /**
     * Picks the live or test key by the org's liveEnv flag. It returns null when there is no
     * config, when the flag is null or when the lookup fails, and callers turn that null into a
     * NullPointerException.
     */
    @Nullable
    private static String getApiKey(@NotNull Long orgId) {
        Objects.requireNonNull(orgId, "Cannot get Stripe API Key for an orgid because orgid is null!");

        try {
            StripeConfig stripeConfig = SecPkiSessionRegistry.getInstance().getStripeConfigDao().findByOrgId(orgId);
            if (stripeConfig == null) {
                return null;
            }
            if (stripeConfig.getLiveEnv() == null) {
                return null;
            }
            if (stripeConfig.getLiveEnv()) {
                return stripeConfig.getStripeApiKeyLive();
            } else {
                return stripeConfig.getStripeApiKeyTest();
            }
        } catch (StatusException | SQLException | ErrorCodeException e) {
            Logger.logException(e, "Can't get API Key");
            return null;
        }
    }

    /**
     * Changes the quantities of a subscription's items to match editedItems, adds templates the
     * subscription lacks, then posts one update with prorations. Matching entries are removed from
     * the caller's editedItems list, so afterwards it holds only the templates that were added as
     * new items. With add true, the given quantities are added to the existing ones and untouched
     * items are kept. With add false, quantities are set and untouched items are removed.
     */
    public static void updateSubscriptionItems(@NotNull StripeSub stripeSub, @NotNull List<KeyValuePair<CntngntTemplate, Long>> editedItems, @NotNull String customerId,
                                               boolean isLegacySub, boolean add, @NotNull Connection connection) throws ErrorCodeException {
        Long orgId = stripeSub.getOrgId();
        final String API_KEY = getApiKey(orgId);
        Objects.requireNonNull(API_KEY, () -> "Can't get Stripe API key for orgId " + orgId);
        ContingentUserTypeManager userTypeManager = SecPkiSessionRegistry.getInstance().getContingentUserTypeManager();

        // The subscription is fetched again with its items expanded, which costs one GET before
        // the update.
        JsonObject jsonSub = retrieveSubscription(stripeSub.getSubscriptionId(), stripeSub.getOrgId());
        StringBuilder bodyBuilder = new StringBuilder();

        try {
            JsonArray items = jsonSub.getJsonObject("items").getJsonArray("data");
            Logger.logInfo("The subscription " + stripeSub.getSubscriptionId() + " has " + items.size() + " items. addToItems:" + add);
            // k numbers the items[] entries of the request body independently of i; it counts the
            // existing items sent plus the new items appended after the loop.
            int k = 0;
            for (int i = 0; i < items.size(); i++) {
                SubscriptionItem sitem = new SubscriptionItem();
                JsonObject currentItem = items.getJsonObject(i);
                sitem.setStripeItemId(currentItem.getString("id"));
                // The quantity is read through getString and parsed, and the template is
                // identified by the TEMPLATE metadata that createProduct stores on each product.
                sitem.setQuantity(Integer.valueOf(currentItem.getString("quantity")));
                sitem.setTemplateId(currentItem.getJsonObject("price").getJsonObject("product").
                        getJsonObject("metadata").getString("TEMPLATE"));
                Logger.logInfo("Existing SubItem " + sitem.getStripeItemId() + " with quantity " + sitem.getQuantity()
                    + " and template " + sitem.getTemplateId());

                CntngntTemplate template = null;
                int newQuantity = 0;

                // Walks editedItems backwards so that removing a match does not shift entries
                // still to be visited. If a template name appears more than once, every occurrence
                // is removed and the lowest-index one supplies the quantity.
                for (int j = editedItems.size() - 1; j >= 0; j--) {
                    KeyValuePair<CntngntTemplate, Long> item = editedItems.get(j);
                    if (item.getKey().getName().equals(sitem.getTemplateId())) {
                        template = item.getKey();
                        newQuantity = item.getValue().intValue();
                        editedItems.remove(j);
                    }
                }

                if (template != null) {
                    Logger.logInfo("The template is part of the new changes with new quantity " + newQuantity);
                    bodyBuilder.append("&items[" + k + "][id]=" + sitem.getStripeItemId());
                    // For example, an existing quantity of 3 with an edited quantity of 2 becomes
                    // 5 when adding and 2 when setting.
                    if (add) {
                        Logger.logInfo("Increasing quantity by " + newQuantity);
                        sitem.setQuantity(sitem.getQuantity() + newQuantity);
                    } else {
                        Logger.logInfo("Setting quantity to " + newQuantity);
                        sitem.setQuantity(newQuantity);
                    }

                    bodyBuilder.append("&items[" + k + "][quantity]=" + sitem.getQuantity());
                    // The setup fee is charged for the edited quantity only, 2 in the example
                    // above, not for the resulting total.
                    createSetupFeeInvoiceItem(customerId, isLegacySub, newQuantity, template, userTypeManager, orgId);
                    k++;
                } else {
                    // When adding, an unmatched item is listed by ID only, so its quantity stays
                    // as it is.
                    if (add) {
                        bodyBuilder.append("&items[" + k + "][id]=" + sitem.getStripeItemId());
                        Logger.logInfo("Keeping Item");
                        k++;
                    } else {
                        // The subscription item is not among the edited items: remove it by setting its quantity to 0.
                        Logger.logInfo("Removing Item");
                        bodyBuilder.append("&items[" + k + "][id]=" + sitem.getStripeItemId());
                        bodyBuilder.append("&items[" + k + "][quantity]=" + 0);
                        k++;
                    }
                }
            }

            // The remaining edited items are not yet part of the subscription and are added as new items
            for (KeyValuePair<CntngntTemplate, Long> item : editedItems) {
                CntngntTemplate template = item.getKey();
                Logger.logInfo("Adding item " + template.getName() + " with quantity " + item.getValue() + ".");
                // Each new template gets a newly created product named by the user type manager; a
                // monthly price with the template's amount and currency is then sent inline as a
                // new item.
                String productId = StripeClient.createProduct(userTypeManager.getTemplateName(template, isLegacySub), template.getName(), orgId);
                bodyBuilder.append(new CheckoutLineItem(productId)
                        .setUnitAmount(template.getPriceAmount().intValue()).setCurrency(template.getPriceCurrency())
                        .setQuantity(item.getValue().intValue()).monthly().buildParams(k, false));
                k++;

                createSetupFeeInvoiceItem(customerId, isLegacySub, item.getValue().intValue(), template, userTypeManager, orgId);
            }

        } catch (AuthException2 | UnsupportedEncodingException e) {
            throw new ErrorCodeException("Can't get sub items", 500, e);
        }

        String url = "/v1/subscriptions/" + stripeSub.getSubscriptionId();
        // Every appended part begins with an ampersand, so the fixed proration parameter must come
        // first. The products and setup-fee invoice items already exist at Stripe by this point
        // and remain there if this update fails.
        JsonObject json = sendPostRequest(url, API_KEY, "proration_behavior=create_prorations" + bodyBuilder.toString());
        if (json.has("error")) {
            Logger.logError("Error when updating Stripe Subscription: " + json);
            throw new ErrorCodeException("Error when updating Stripe Subscription", 500);
        }
    }

    private static void createSetupFeeInvoiceItem(@NotNull String customerId, boolean isLegacySub, int quantity, @NotNull CntngntTemplate template,
                                                  @NotNull ContingentUserTypeManager userTypeManager, @NotNull Long orgId) throws ErrorCodeException {
        // Does nothing unless the template has a positive setup fee. Otherwise it posts an invoice
        // item for the customer of fee times quantity; for example, a fee of 500 for 3 units gives
        // 1500.
        if (template.getSetupFeeAmount() != null && template.getSetupFeeAmount().intValue() > 0) {
            final String API_KEY = getApiKey(orgId);
            Objects.requireNonNull(API_KEY, () -> "Can't get Stripe API key for orgId " + orgId);

            Logger.logInfo("Sending Stripe setup fee invoice item for Amount " + template.getSetupFeeAmount()
                    + " for template " + template.getName() + " and quantity " + quantity + ".");
            String url = "/v1/invoiceitems";
            StringBuilder bodyBuilder = new StringBuilder();
            try {
                bodyBuilder.append("customer=").append(customerId).append("&amount=").append(template.getSetupFeeAmount() * quantity).append("&currency=").
                        append(template.getPriceCurrency()).append("&description=").append(URLEncoder.encode(userTypeManager.getTemplateName(template, isLegacySub) + " Setup Fee", StandardCharsets.UTF_8.name()));
            } catch (UnsupportedEncodingException e) {
                throw new ErrorCodeException("Error when encoding request for Stripe API", 500, e);
            }

            JsonObject json = sendPostRequest(url, API_KEY, bodyBuilder.toString());
            if (json.has("error")) {
                Logger.logError("Error when sending Stripe setup fee invoice item: " + json);
                throw new ErrorCodeException("Error when sending Stripe setup fee invoice item", 500);
            }
        }
    }

    /**
     * Creates a product whose TEMPLATE metadata holds the template name, the key
     * updateSubscriptionItems later uses to match subscription items, and returns the product ID.
     */
    @NotNull
    public static String createProduct(@NotNull String name, @NotNull String template, @NotNull Long orgId) throws ErrorCodeException {
        final String API_KEY = getApiKey(orgId);
        Objects.requireNonNull(API_KEY, () -> "Can't get Stripe API key for orgId " + orgId);

        String url = "/v1/products";
        StringBuilder bodyBuilder = new StringBuilder();
        try {
            bodyBuilder.append("name=");
            bodyBuilder.append(URLEncoder.encode(name, "UTF-8"));
            bodyBuilder.append("&metadata[TEMPLATE]=");
            bodyBuilder.append(URLEncoder.encode(template, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            throw new ErrorCodeException("Error when encoding request for Stripe API", 500, e);
        }

        JsonObject json = sendPostRequest(url, API_KEY, bodyBuilder.toString());
        if (json.has("error")) {
            Logger.logError("Error when creating Stripe Customer: " + json);
            throw new ErrorCodeException("Error when creating Stripe Customer", 500);
        }

        return json.getString("id");
    }


}
