/*
 * Exercises payments over HTTP. start() licences and configures the payment module once for the
 * class with a test webhook key. The tests then buy a package, post webhook events signed by
 * webhook(), and read the transactions back through the shared admin session. A purchase is
 * fulfilled only after TestServer's payment provider has marked its checkout session paid and a
 * webhook for it arrives. A call signed with any other secret is refused with 400.
 */
package seltato;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Payments: a user buys a contingent package, the payment provider (its stand-in) calls the
 * webhook without a login, and the signature of each call decides whether it is taken.
 */
class PaymentTest {

    /**
     * Configured in start() as the test webhook key; webhook() signs with it to be taken and with
     * another secret to be refused.
     */
    static final String WEBHOOK_SECRET = "whsec_test_secret";

    /**
     * Shared by all tests of the class; set once in start().
     */
    private static TestServer.Session admin;

    @BeforeAll
    static void start() throws Exception {
        admin = TestServer.adminSession();
        TestServer.licence("payment", "stripe", "userContingent",
                "process.welroren.secsignid.rest.v2.StripeConfiguration.changeSettings",
                "process.welroren.secsignid.rest.v2.UserContingentPaymentConfiguration.changeSettings",
                "process.welroren.secsignid.rest.v2.StripeTransaction.getTransactions");
        HttpResponse<String> configured = admin.post("rest/v2/StripeConfiguration", Map.of("stripeApiKeyTest", "sk_test_key",
                "webHookKeyTest", WEBHOOK_SECRET, "liveEnv", "test", "userContEnabled", "true"));
        assertEquals(200, configured.statusCode(), configured.body());
    }

    @Test
    void aPurchaseIsFulfilledOnlyOnceThePaymentProviderReportsItPaid() throws Exception {
        // A mutable copy, so that the twelve kinds below can be added to the fixed fields.
        Map<String, String> template = new HashMap<>(Map.of("name", "TEN", "titlegerman", "Zehn", "titleenglish", "Ten",
                "cntngntpaytypeid", "3", "pricecurrency", "eur", "priceamount", "1000", "runtime", "1", "visibility", "1"));
        for (String kind : new String[] {"simplesig", "advancedsig", "advancedseal", "qualifiedsealid", "qualifiedsig", "qualifiedseal",
                "simplermtsig", "advancedrmtsig", "qualifiedrmtsig", "qualifiedrmtseal", "identification", "sms"}) {
            // Only simplesig gets 10, every other kind 0, so the package holds ten simple
            // signatures.
            template.put(kind, kind.equals("simplesig") ? "10" : "0");
        }
        HttpResponse<String> stored = admin.post("rest/v2/UserContingentPaymentConfiguration/package", template);
        assertEquals(200, stored.statusCode(), stored.body());

        HttpResponse<String> bought = admin.post("rest/v2/UserContingentPayment/TEN", Map.of());
        assertEquals(200, bought.statusCode(), bought.body());
        String checkout = TestServer.field(bought, "sendredirect");
        // The checkout session id is the last path segment of the redirect: a redirect ending in
        // /cs_abc gives cs_abc.
        String sessionId = checkout.substring(checkout.lastIndexOf('/') + 1);

        // The webhook is taken (200) before the session is paid, yet the transaction stays unpaid.
        assertEquals(200, webhook(event(sessionId), WEBHOOK_SECRET).statusCode());
        String transactions = admin.get("rest/v2/StripeTransaction").body();
        MobileAppApiTest.assertContains("unpaid", transactions);

        TestServer.paymentProvider().markPaid(sessionId);
        assertEquals(200, webhook(event(sessionId), WEBHOOK_SECRET).statusCode());
        // Fulfilment is not seen at once, so the list is polled every 200 ms for up to 20 seconds
        // before the final assert.
        long until = System.currentTimeMillis() + 20_000;
        while (!admin.get("rest/v2/StripeTransaction").body().contains("\"fulfilled\":true") && System.currentTimeMillis() < until) {
            Thread.sleep(200);
        }
        MobileAppApiTest.assertContains("\"fulfilled\":true", admin.get("rest/v2/StripeTransaction").body());
    }

    @Test
    void aWebhookCallIsTakenOnlyWithTheSignatureOfTheSecret() throws Exception {
        String event = event("cs_unknown");

        // An unknown checkout session is still answered with 200 when the signature is right.
        assertEquals(200, webhook(event, WEBHOOK_SECRET).statusCode());
        HttpResponse<String> forged = webhook(event, "whsec_another_secret");
        assertEquals(400, forged.statusCode());
        MobileAppApiTest.assertContains("Can't verify webhook signature", forged.body());
    }

    @Test
    void anUnknownSubscriptionIsAnsweredAsAnUnknownId() throws Exception {
        HttpResponse<String> unknown = admin.get("rest/v2/StripeSubscription/987654321");
        assertEquals(400, unknown.statusCode(), unknown.body());
        MobileAppApiTest.assertContains("Unknown ID", unknown.body());
    }

    @Test
    void theOrganisationListOfTheTransactionsOpensAsAPage() throws Exception {
        HttpResponse<String> page = admin.send("GET", "rest/v2/StripeTransaction/orgs", null, "text/html");
        assertEquals(200, page.statusCode(), page.body());
    }

    static String event(String checkoutSessionId) {
        return "{\"type\":\"checkout.session.completed\",\"data\":{\"object\":{\"id\":\"" + checkoutSessionId + "\"}}}";
    }

    /** The payment provider's call: the event, signed over its time and body with the secret. */
    static HttpResponse<String> webhook(String event, String secret) throws Exception {
        // Unix time in seconds, the t value of the signature header.
        String time = String.valueOf(System.currentTimeMillis() / 1000);
        Mac hmac = Mac.getInstance("HmacSHA256");
        hmac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        // The HMAC-SHA256 covers the time, a dot and the body; its hex form goes in as v1, so
        // t=T,v1=hex travels in the Stripe-Signature header.
        byte[] mac = hmac.doFinal((time + "." + event).getBytes(StandardCharsets.UTF_8));
        return TestServer.client().send(HttpRequest.newBuilder(URI.create(TestServer.baseUrl() + "rest/v1/StripeWebhook"))
                .timeout(Duration.ofSeconds(30)).header("Content-Type", "application/json").header("Accept", "application/json")
                .header("Stripe-Signature", "t=" + time + ",v1=" + HexFormat.of().formatHex(mac))
                .POST(HttpRequest.BodyPublishers.ofString(event)).build(), HttpResponse.BodyHandlers.ofString());
    }
}
