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
import java.util.Map;
import java.util.Properties;

/**
 * The server as its start creates it, once per test run: the test settings with every listener
 * of {@link #PORTS} on a free port of this machine, and the database of the system property
 * <code>test.database</code> (default security_test). The jobs' tests reach it over HTTP, SMTP and
 * sockets as their clients do.
 */
final class TestServer {

    /** The port settings that the test server sets, each to a free port. */
    static final String[] PORTS = {"secwebserver.port", "secsignidserver.port", "secappserver.port", "secappserver.tls.port",
            "secappserver.soap.port", "secappserver.ocspresponder.port", "secappserver.timestamp.port", "secappserver.rest.port"};

    private static AppContext context;
    private static Properties settings;

    private TestServer() {
    }

    /** The test settings with the database of this run, as written to the settings file. */
    static Properties settings() throws IOException {
        Properties properties = new Properties();
        try (InputStream in = TestServer.class.getResourceAsStream("/security-test.properties")) {
            properties.load(in);
        }
        String database = System.getProperty("test.database", "security_test");
        properties.replaceAll((key, value) -> value.toString().replace("security_test", database));
        return properties;
    }

    /** Writes settings to a file of their own, for a start from a file. */
    static File write(Properties properties) throws IOException {
        File file = File.createTempFile("security-test", ".properties");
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
            for (String port : PORTS) {
                settings.setProperty(port, String.valueOf(freePort()));
            }
            settings.setProperty("secsignidserver.baseurl", "http://localhost:" + port("secsignidserver.port") + "/");
            settings.putAll(extra);
            context = SecurityServer.start(write(settings));
        }
        return context;
    }

    static AppContext start() throws Exception {
        return start(Map.of());
    }

    /** The port of a listener of the started server. */
    static int port(String name) {
        return Integer.parseInt(settings.getProperty(name));
    }

    /** The base URL of the SecSign ID server, which serves the REST paths. */
    static String baseUrl() {
        return "http://localhost:" + port("secsignidserver.port") + "/";
    }

    /**
     * Hands the context the licence that a job needs: the options set to true and the processes
     * licensed active (or with the flags after '='). Only tests do this; the program reads its licence from a signed file.
     */
    static void licence(String... optionsAndProcesses) {
        Properties values = new Properties();
        for (String name : optionsAndProcesses) {
            if (name.contains("=")) {
                // a process with its flags, e.g. "process.X=notifyCA,active"
                values.setProperty(name.substring(0, name.indexOf('=')), name.substring(name.indexOf('=') + 1));
            } else if (name.startsWith("process.")) {
                values.setProperty(name, "active");
            } else {
                values.setProperty(name, "true");
            }
        }
        context.setLicenceConfig(new LicenceConfig(values, new java.util.Date()));
    }

    /** A client of its own, with its own cookies (one browser). */
    static HttpClient client() {
        return HttpClient.newBuilder().cookieHandler(new CookieManager()).connectTimeout(Duration.ofSeconds(10))
                .followRedirects(HttpClient.Redirect.NEVER).build();
    }

    static HttpResponse<String> get(HttpClient client, String path, String... headers) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(baseUrl() + path)).timeout(Duration.ofSeconds(30)).GET();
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

    static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }
}
