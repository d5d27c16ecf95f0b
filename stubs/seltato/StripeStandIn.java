/*
 * Stand-in for the payment provider's REST API (Stripe, https://api.stripe.com), for tests and
 * tries: the server reaches it when its setting secsignidserver.stripe.url points here. It answers
 * the calls that StripeClient makes: customers, checkout sessions (create and retrieve) and
 * customer portal sessions; any other call gets Stripe's error answer. Every checkout session stays
 * open and unpaid; only a test's own call of markPaid completes one as paid. No money is moved.
 *
 * Start for tries: java -cp <classes and jars> seltato.StripeStandIn <port>
 */
package seltato;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Dispatches each request in handle by method and path on a JDK HttpServer bound to the loopback
 * address, and keeps created checkout sessions and paid ids in memory for as long as the object
 * lives. Unlike Stripe, any Authorization header value is accepted as an API key, and ids come
 * from one shared counter with a cus_ or cs_ prefix.
 */
public final class StripeStandIn {

    private final HttpServer server;
    private final AtomicLong counter = new AtomicLong();
    /** The form fields each checkout session was created with, by its id. */
    private final Map<String, Map<String, String>> sessions = new ConcurrentHashMap<>();
    private final Set<String> paid = ConcurrentHashMap.newKeySet();

    /**
     * Listens on the given port of this machine (0 for a free one).
     */
    public StripeStandIn(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 10);
        server.createContext("/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** The address to set as secsignidserver.stripe.url. */
    public String getUrl() {
        return "http://localhost:" + getPort();
    }

    /** Completes the checkout session as paid. */
    public void markPaid(String checkoutSessionId) {
        paid.add(checkoutSessionId);
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        Map<String, String> form = parseForm(exchange.getRequestBody());
        if (exchange.getRequestHeaders().getFirst("Authorization") == null) {
            answer(exchange, 401, error("authentication_error", "You did not provide an API key."));
        } else if ("POST".equals(method) && "/v1/customers".equals(path)) {
            Map<String, Object> customer = new LinkedHashMap<>();
            customer.put("id", "cus_" + counter.incrementAndGet());
            customer.put("object", "customer");
            customer.put("email", form.get("email"));
            answer(exchange, 200, customer);
        } else if ("POST".equals(method) && "/v1/checkout/sessions".equals(path)) {
            String id = "cs_" + counter.incrementAndGet();
            sessions.put(id, form);
            answer(exchange, 200, checkoutSession(id));
        } else if ("GET".equals(method) && path.startsWith("/v1/checkout/sessions/") && sessions.containsKey(path.substring(22))) {
            answer(exchange, 200, checkoutSession(path.substring(22)));
        } else if ("POST".equals(method) && "/v1/billing_portal/sessions".equals(path)) {
            answer(exchange, 200, Map.of("object", "billing_portal.session", "url", getUrl() + "/portal/" + form.get("customer")));
        } else {
            answer(exchange, 404, error("invalid_request_error", "Unrecognized request URL (" + method + ": " + path + ")"));
        }
    }

    private Map<String, Object> checkoutSession(String id) {
        Map<String, String> form = sessions.get(id);
        boolean complete = paid.contains(id);
        Map<String, Object> session = new LinkedHashMap<>();
        session.put("id", id);
        session.put("object", "checkout.session");
        session.put("mode", form.get("mode"));
        session.put("customer", form.get("customer"));
        session.put("url", getUrl() + "/pay/" + id);
        session.put("status", complete ? "complete" : "open");
        session.put("payment_status", complete ? "paid" : "unpaid");
        Map<String, Object> metadata = new LinkedHashMap<>();
        String prefix = "line_items[0][price_data][product_data][metadata][";
        for (Map.Entry<String, String> field : form.entrySet()) {
            if (field.getKey().startsWith(prefix)) {
                metadata.put(field.getKey().substring(prefix.length(), field.getKey().length() - 1), field.getValue());
            }
        }
        Map<String, Object> product = Map.of("name", String.valueOf(form.get("line_items[0][price_data][product_data][name]")),
                "metadata", metadata);
        // Stripe includes line_items on a checkout session only when it is asked to expand them,
        // and even then gives the product as an id unless that is expanded too; here the list,
        // with the product name and metadata, is always inlined.
        session.put("line_items", Map.of("object", "list", "data", List.of(Map.of("quantity",
                Long.valueOf(form.getOrDefault("line_items[0][quantity]", "1")), "price", Map.of("product", product)))));
        return session;
    }

    private static Map<String, Object> error(String type, String message) {
        return Map.of("error", Map.of("type", type, "message", message));
    }

    private static Map<String, String> parseForm(InputStream in) throws IOException {
        Map<String, String> form = new LinkedHashMap<>();
        for (String pair : new String(in.readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    private static void answer(HttpExchange exchange, int status, Map<String, ?> json) throws IOException {
        byte[] body = JsonFormatter.toJson(json, false).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        StripeStandIn standIn = new StripeStandIn(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("Payment provider stand-in listening at " + standIn.getUrl());
    }
}
