package seltato;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CookieManager;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The server as its start creates it, once per test run: the test settings with every listener
 * of {@link #PORTS} on a free port of this machine, and the database of the system property
 * <code>test.database</code> (default security_test). The jobs' tests reach it over HTTP, SMTP and
 * sockets as their clients do.
 */
final class TestServer {

    /** The port settings that the test server sets, each to a free port. */
    static final String[] PORTS = {"secwebserver.port", "secsignidserver.port", "secappserver.port", "secappserver.tls.port",
            "secappserver.soap.port", "secappserver.ocspresponder.port", "secappserver.timestamp.port", "secappserver.rest.port",
            "secappserver.smtp.port", "secappserver.smtp.sigcheck.port", "secappserver.smtp.inbox.port",
            "secappserver.radius.port"};

    /** The name and password of the first super administrator that {@link #adminSession()} creates. */
    static final String ADMIN = "admin";
    static final String ADMIN_PASSWORD = "Adm1n-Secret!2026";

    private static AppContext context;
    private static MailSink mailSink;
    private static Properties settings;
    private static Session adminSession;
    /** The stand-in of the payment provider that the server reaches. */
    private static StripeStandIn paymentProvider;

    private TestServer() {
    }

    /** The test settings with the database of this run, as written to the settings file. */
    static Properties settings() throws IOException {
        Properties properties = new Properties();
        // The resource must be on the test class path, or the stream is null and load fails.
        try (InputStream in = TestServer.class.getResourceAsStream("/security-test.properties")) {
            properties.load(in);
        }
        String database = System.getProperty("test.database", "security_test");
        // Replaces the default database name within every value. With -Dtest.database=sec_b, a URL
        // ending in /security_test ends in /sec_b; with the default, nothing changes.
        properties.replaceAll((key, value) -> value.toString().replace("security_test", database));
        return properties;
    }

    /** Writes settings to a file of their own, for a start from a file. */
    static File write(Properties properties) throws IOException {
        File file = File.createTempFile("security-test", ".properties");
        // The file is deleted when the JVM exits; the server reads it at its start.
        file.deleteOnExit();
        try (OutputStream out = new FileOutputStream(file)) {
            properties.store(out, null);
        }
        return file;
    }

    /** Starts the server once, with the extra settings of the first caller. */
    static synchronized AppContext start(Map<String, String> extra) throws Exception {
        if (context == null) {
            settings = settings();
            // Every port is chosen before the start. freePort closes its socket, so the port is
            // free again for the server to bind.
            for (String port : PORTS) {
                settings.setProperty(port, String.valueOf(freePort()));
            }
            // Derived from ports set by the loop, so these lines must follow it.
            settings.setProperty("secsignidserver.baseurl", "http://localhost:" + port("secsignidserver.port") + "/");
            settings.setProperty("welroren.secappserverport.0", settings.getProperty("secappserver.tls.port"));
            paymentProvider = new StripeStandIn(0);
            settings.setProperty("secsignidserver.stripe.url", paymentProvider.getUrl());
            // the outside mail server, before the start sends its mail to the administrator
            mailSink = new MailSink();
            // All three outgoing mail ports lead to the one sink, so a test finds every mail the
            // server sends there.
            for (String port : new String[] {"secappserver.smtp.sendto.port", "secappserver.smtp.sigcheck.sendto.port",
                    "secappserver.mail.admin.provider.port"}) {
                settings.setProperty(port, String.valueOf(mailSink.port()));
            }
            // the time stamp server the server forwards to: a stand-in that a test starts on this port
            settings.setProperty("test.tsa.port", String.valueOf(freePort()));
            settings.setProperty("secappserver.oversig.timestampserver.url", "http://127.0.0.1:" + port("test.tsa.port") + "/");
            // the local eID client of the user's machine, which a test plays on this port
            settings.setProperty("test.eidclient.port", String.valueOf(freePort()));
            settings.setProperty("secappserver.eid.clientaddress", "127.0.0.1:" + port("test.eidclient.port"));
            // the Microsoft Graph API: a stand-in that a test starts on this port
            settings.setProperty("test.graph.port", String.valueOf(freePort()));
            settings.setProperty("secsignidserver.graph.url", "http://127.0.0.1:" + port("test.graph.port"));
            // Put last, so an extra setting overrides any setting above, ports included.
            settings.putAll(extra);
            context = SecurityServer.start(write(settings));
        }
        return context;
    }

    /** The stand-in of the payment provider, whose checkout sessions a test may complete as paid. */
    static StripeStandIn paymentProvider() {
        // Null until start has run.
        return paymentProvider;
    }

    static AppContext start() throws Exception {
        return start(Map.of());
    }

    /** The outside mail server of the started server. */
    static MailSink mailSink() {
        return mailSink;
    }

    /** The port of a listener of the started server. */
    static int port(String name) {
        // Only after start: before it, settings is null. A name that is not set fails in parseInt.
        return Integer.parseInt(settings.getProperty(name));
    }

    /** The base URL of the SecSign ID server, which serves the REST paths. */
    static String baseUrl() {
        // Ends in "/", because paths are appended without a leading slash.
        return "http://localhost:" + port("secsignidserver.port") + "/";
    }

    /**
     * Hands the context the licence that a job needs: the options set to true and the processes
     * licensed active (or with the flags after '='). Only tests do this; the program reads its licence from a signed file.
     */
    static void licence(String... optionsAndProcesses) {
        Properties values = new Properties();
        for (String name : optionsAndProcesses) {
            // Checked before the process prefix, so a process with flags takes its flags and not
            // "active". The split is at the first '=': "process.X=notifyCA,active" sets process.X
            // to "notifyCA,active".
            if (name.contains("=")) {
                // a process with its flags, e.g. "process.X=notifyCA,active"
                values.setProperty(name.substring(0, name.indexOf('=')), name.substring(name.indexOf('=') + 1));
            } else if (name.startsWith("process.")) {
                values.setProperty(name, "active");
            } else {
                values.setProperty(name, "true");
            }
        }
        // Replaces the whole licence, so the options of an earlier call are gone. This needs a
        // started context.
        context.setLicenceConfig(new LicenceConfig(values, new java.util.Date()));
    }

    /** A client of its own, with its own cookies (one browser). */
    static HttpClient client() {
        // Redirects are not followed, so a test sees the redirect answer itself.
        return HttpClient.newBuilder().cookieHandler(new CookieManager()).connectTimeout(Duration.ofSeconds(10))
                .followRedirects(HttpClient.Redirect.NEVER).build();
    }

    static HttpResponse<String> get(HttpClient client, String path, String... headers) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(baseUrl() + path)).timeout(Duration.ofSeconds(30)).GET();
        // HttpRequest.Builder.headers rejects an empty array as well as an odd one, hence the
        // check. Headers come as name, value pairs.
        if (headers.length > 0) {
            request.headers(headers);
        }
        return client.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    /** POSTs form fields (name, value, name, value, ...). */
    static HttpResponse<String> postForm(HttpClient client, String path, Map<String, String> fields, String... headers) throws Exception {
        StringBuilder body = new StringBuilder();
        for (Map.Entry<String, String> field : fields.entrySet()) {
            if (body.length() > 0) {
                body.append('&');
            }
            // URL-encoded in UTF-8: the field "a b" with "x&y" gives a+b=x%26y. Fields are joined
            // with '&' in the map's order.
            body.append(java.net.URLEncoder.encode(field.getKey(), "UTF-8")).append('=')
                    .append(java.net.URLEncoder.encode(field.getValue(), "UTF-8"));
        }
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(baseUrl() + path)).timeout(Duration.ofSeconds(30))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(body.toString()));
        if (headers.length > 0) {
            request.headers(headers);
        }
        return client.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    /**
     * A browser logged in as the first super administrator (created on first use through
     * POST /rest/v1/SecSignId and the dashboard login), with its session cookie and CSRF token.
     * The first use needs the empty user table of a fresh database: the login page then asks for
     * the super administrator. The activation of a user counts against a licence: without one, an
     * empty licence stands in for the creation only.
     */
    static synchronized Session adminSession() throws Exception {
        // Started first, so the context exists when the licence is read.
        start();
        if (adminSession == null) {
            Session browser = new Session();
            String loginPage = browser.get("rest/login/v1/DashboardLogin").body();
            // Only a fresh database offers the creation. With users already there, the creation
            // would fail, so this fails early and shows the page.
            if (!loginPage.contains("\"createsuperadim\":true")) {
                throw new IllegalStateException("The login page asks for no first super administrator: " + loginPage);
            }
            LicenceConfig licence = context.getLicenceConfig();
            // The empty licence stands in for the creation only. The finally block puts the
            // original back even if the creation fails.
            if (!licence.isLicenceSet()) {
                licence();
            }
            try {
                expect(200, browser.post("rest/v1/SecSignId", Map.of("secsignid", ADMIN, "newpwd", ADMIN_PASSWORD)));
            } finally {
                context.setLicenceConfig(licence);
            }
            // The login start answers with the path for the password in its field sendredirect.
            String next = field(expect(200, browser.post("rest/login/v1/LoginStart", Map.of("username", ADMIN))), "sendredirect");
            expect(200, browser.post(next, Map.of("password", ADMIN_PASSWORD)));
            // The dashboard is at the base path and is asked for as HTML; its meta tag holds the
            // token.
            Matcher token = Pattern.compile("name=\"csrf-token\" content=\"([^\"]+)\"").matcher(expect(200, browser.send("GET", "", null, "text/html")).body());
            if (!token.find()) {
                throw new IllegalStateException("The dashboard page holds no CSRF token.");
            }
            // Shares the client and the cookie map with the browser that logged in.
            adminSession = new Session(browser, token.group(1));
        }
        return adminSession;
    }

    private static HttpResponse<String> expect(int status, HttpResponse<String> response) {
        if (response.statusCode() != status) {
            throw new IllegalStateException(response.request().method() + " " + response.uri() + " answered " + response.statusCode() + ": " + response.body());
        }
        return response;
    }

    /** A string field of a JSON answer. */
    static String field(HttpResponse<String> response, String name) {
        // Matches only a quoted string value, the first one in the body at any depth. A value with
        // an escaped quote ends early.
        Matcher value = Pattern.compile("\"" + name + "\"\\s*:\\s*\"([^\"]*)\"").matcher(response.body());
        if (!value.find()) {
            throw new IllegalStateException("No field " + name + " in " + response.body());
        }
        return value.group(1);
    }

    /**
     * One browser: its cookies (kept here, as the server marks them secure and the tests speak
     * plain HTTP to this machine) and, once logged in, the CSRF token that its changing requests
     * carry. The answers are asked for as JSON unless said otherwise.
     */
    static final class Session {
        final HttpClient client;
        final String csrfToken;
        private final Map<String, String> cookies;

        /**
         * No cookie handler: cookies go through this session's map instead.
         */
        Session() {
            this(HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).followRedirects(HttpClient.Redirect.NEVER).build(), null,
                    new LinkedHashMap<>());
        }

        private Session(Session browser, String csrfToken) {
            this(browser.client, csrfToken, browser.cookies);
        }

        private Session(HttpClient client, String csrfToken, Map<String, String> cookies) {
            this.client = client;
            this.csrfToken = csrfToken;
            this.cookies = cookies;
        }

        HttpResponse<String> get(String path) throws Exception {
            return send("GET", path, null);
        }

        /** POSTs form fields. */
        HttpResponse<String> post(String path, Map<String, String> fields) throws Exception {
            StringBuilder body = new StringBuilder();
            for (Map.Entry<String, String> field : fields.entrySet()) {
                body.append(body.length() > 0 ? "&" : "").append(java.net.URLEncoder.encode(field.getKey(), "UTF-8")).append('=')
                        .append(java.net.URLEncoder.encode(field.getValue(), "UTF-8"));
            }
            return send(request(path, "application/json").header("Content-Type", "application/x-www-form-urlencoded")
                    .POST(HttpRequest.BodyPublishers.ofString(body.toString())));
        }

        /** POSTs a multipart form: the fields and a file under the given field name. */
        HttpResponse<String> postFile(String path, Map<String, String> fields, String fileField, byte[] file) throws Exception {
            return postMultipart(path, fields, Map.of(fileField, file));
        }

        /** POSTs a multipart form: the fields, and each file by its field name. */
        HttpResponse<String> postMultipart(String path, Map<String, String> fields, Map<String, byte[]> files) throws Exception {
            return send(multipart(path, fields, files), HttpResponse.BodyHandlers.ofString());
        }

        /** As {@link #postFile}, the answer read as bytes (a download). */
        HttpResponse<byte[]> postFileForBytes(String path, Map<String, String> fields, String fileField, byte[] file) throws Exception {
            return send(multipart(path, fields, Map.of(fileField, file)), HttpResponse.BodyHandlers.ofByteArray());
        }

        private HttpRequest.Builder multipart(String path, Map<String, String> fields, Map<String, byte[]> files) throws Exception {
            // The boundary changes with each request. A field value or file that holds it would
            // split its part.
            String boundary = "----part" + System.nanoTime();
            java.io.ByteArrayOutputStream body = new java.io.ByteArrayOutputStream();
            for (Map.Entry<String, String> field : fields.entrySet()) {
                body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + field.getKey() + "\"\r\n\r\n"
                        + field.getValue() + "\r\n").getBytes(java.nio.charset.StandardCharsets.UTF_8));
            }
            for (Map.Entry<String, byte[]> file : files.entrySet()) {
                // The file name is the field name.
                body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + file.getKey() + "\"; filename=\""
                        + file.getKey() + "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes(java.nio.charset.StandardCharsets.UTF_8));
                body.write(file.getValue());
                body.write("\r\n".getBytes(java.nio.charset.StandardCharsets.UTF_8));
            }
            // The closing delimiter ends in "--".
            body.write(("--" + boundary + "--\r\n").getBytes(java.nio.charset.StandardCharsets.UTF_8));
            return request(path, "application/json").header("Content-Type", "multipart/form-data; boundary=" + boundary)
                    .POST(HttpRequest.BodyPublishers.ofByteArray(body.toByteArray()));
        }

        HttpResponse<String> postJson(String path, String json) throws Exception {
            return send("POST", path, json);
        }

        /** Sends a request of any method, with a JSON body or none. */
        HttpResponse<String> send(String method, String path, String json) throws Exception {
            return send(method, path, json, "application/json");
        }

        HttpResponse<String> send(String method, String path, String json, String accept) throws Exception {
            HttpRequest.Builder request = request(path, accept);
            if (json != null) {
                request.header("Content-Type", "application/json");
            }
            return send(request.method(method, json == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(json)));
        }

        private HttpRequest.Builder request(String path, String accept) {
            // A leading slash is dropped, because the base URL ends in one: "/rest/x" and "rest/x"
            // give the same URI.
            HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(baseUrl() + (path.startsWith("/") ? path.substring(1) : path)))
                    .timeout(Duration.ofSeconds(30)).header("Accept", accept);
            if (!cookies.isEmpty()) {
                // Sent as "a=1; b=2", in the order the cookies came.
                request.header("Cookie", String.join("; ", cookies.entrySet().stream().map(c -> c.getKey() + "=" + c.getValue()).toList()));
            }
            if (csrfToken != null) {
                request.header("X-CSRF-Token", csrfToken);
            }
            return request;
        }

        /** Sends a body of the given content type (null: no body), answered through the given handler. */
        <T> HttpResponse<T> send(String method, String path, String contentType, byte[] body, HttpResponse.BodyHandler<T> answer)
                throws Exception {
            // Goes to the client directly, so cookies set by this answer don't reach the map.
            HttpRequest.Builder request = request(path, "application/json");
            if (contentType != null) {
                request.header("Content-Type", contentType);
            }
            return client.send(request.method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofByteArray(body))
                    .build(), answer);
        }

        private HttpResponse<String> send(HttpRequest.Builder request) throws Exception {
            return send(request, HttpResponse.BodyHandlers.ofString());
        }

        private <T> HttpResponse<T> send(HttpRequest.Builder request, HttpResponse.BodyHandler<T> handler) throws Exception {
            HttpResponse<T> response = client.send(request.build(), handler);
            for (String cookie : response.headers().allValues("Set-Cookie")) {
                // Takes the part before the first ';' and splits it at its first '=': "SID=a=b;
                // Path=/; Secure" gives SID with the value "a=b".
                String[] nameValue = cookie.split(";", 2)[0].split("=", 2);
                // Max-Age=0 is how the server deletes a cookie.
                if (cookie.contains("Max-Age=0")) {
                    cookies.remove(nameValue[0]);
                } else {
                    cookies.put(nameValue[0], nameValue[1]);
                }
            }
            return response;
        }
    }

    /**
     * The next port to try: below the range that the system hands out to other sockets (32768 on),
     * in a block of its own for each test process, so that no other run takes it before the server binds it.
     */
    private static int nextPort = 21000 + (int) (ProcessHandle.current().pid() % 580) * 20;

    static synchronized int freePort() throws IOException {
        while (true) {
            // nextPort moves on after a success too, so no port is handed out twice in a process,
            // and the socket closes on return. Only a bind failure moves on; other errors
            // propagate.
            try (ServerSocket socket = new ServerSocket(nextPort++)) {
                return socket.getLocalPort();
            } catch (java.net.BindException taken) {
                // in use: the next one
            }
        }
    }
}
