package seltato;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

/**
 * An HTTP or HTTPS request sent with the HTTP client of the Java runtime. For HTTPS a TLS
 * configuration can give the client key and the trusted certificates; a trust validator gets the
 * certificate chain of the server.
 */
public class CodeGrantExchange extends HttpRequest {

    /** The URL, set while the base class is constructed. */
    private URL url;

    private final TlsConfig tlsConfig;
    private boolean followRedirects = true;
    private HttpURLConnection connection;

    /**
     * @param url
     *            the URL to call
     * @param method
     *            the HTTP method
     * @param timeoutSeconds
     *            the timeout for connecting and for reading, in seconds
     * @param additionalHeaders
     *            (can be null) header fields to send
     * @param body
     *            (can be null) the request content
     * @param contentType
     *            (can be null) the MIME type of the body
     * @param tlsConfig
     *            (can be null) the TLS settings; the defaults of the runtime if null
     * @param trustValidator
     *            (can be null) gets the certificate chain of an HTTPS server
     */
    public CodeGrantExchange(String url, String method, int timeoutSeconds, Map<String, String> additionalHeaders,
            byte[] body, String contentType, TlsConfig tlsConfig, FileHandler trustValidator)
            throws MalformedURLException, IOException {
        super(url, method, timeoutSeconds, additionalHeaders, body, contentType, trustValidator);
        // Assigned only after the base constructor returns, so methods it calls, such as applyUrl,
        // still see tlsConfig as null and followRedirects as false.
        this.tlsConfig = tlsConfig;
    }

    /**
     * A GET, or a POST when there is a body.
     */
    public CodeGrantExchange(String url, int timeoutSeconds, Map<String, String> additionalHeaders, byte[] body,
            String contentType, TlsConfig tlsConfig) throws MalformedURLException, IOException {
        // An empty body counts as no body.
        this(url, (body == null || body.length == 0) ? "GET" : "POST", timeoutSeconds, additionalHeaders, body,
                contentType, tlsConfig, null);
    }

    @Override
    protected void applyUrl(CrlUrl crlUrl) throws MalformedURLException {
        this.url = new URL(crlUrl.getFullUrl());
    }

    /**
     * @param follow
     *            whether redirects are followed; they are by default
     * @return this request
     */
    public CodeGrantExchange setFollowRedirects(boolean follow) {
        this.followRedirects = follow;
        return this;
    }

    @Override
    public void open() throws IOException {
        connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod(getMethod());
        connection.setConnectTimeout(getTimeoutMillis());
        connection.setReadTimeout(getTimeoutMillis());
        connection.setInstanceFollowRedirects(followRedirects);
        connection.setUseCaches(false);
        // Without a TLS configuration or its SSL context, the runtime's default socket factory
        // stays in use.
        if (connection instanceof HttpsURLConnection && tlsConfig != null && tlsConfig.getSslContext() != null) {
            ((HttpsURLConnection) connection).setSSLSocketFactory(tlsConfig.getSocketFactory());
        }
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
        }
        // Set after the additional headers, so it replaces any Content-Type given among them.
        if (getContentType() != null) {
            connection.setRequestProperty("Content-Type", getContentType());
        }
    }

    @Override
    public void send() throws IOException {
        // The connection opens on first use; settings on it must be made before it connects.
        if (connection == null) {
            open();
        }
        byte[] body = getBody();
        if (body != null && body.length > 0) {
            connection.setDoOutput(true);
            // Sends a Content-Length and streams the body instead of buffering it. getOutputStream
            // also connects.
            connection.setFixedLengthStreamingMode(body.length);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body);
            }
        } else {
            // Connecting here makes the server certificates available to the trust validator
            // below.
            connection.connect();
        }
        FileHandler trustValidator = getTrustValidator();
        // The validator gets the chain only after the body has been sent.
        if (trustValidator != null && isSecure()) {
            trustValidator.handleFiles(getServerCertificates(), url.toString());
        }
    }

    @Override
    public HttpResponse readResponse(boolean keepResponse) throws StatusException, IOException {
        if (connection == null) {
            throw new StatusException("Cannot read the HTTP response of " + url + ": the request has not been sent.");
        }
        int code = connection.getResponseCode();
        // For error codes HttpURLConnection throws from getInputStream. The error stream can be
        // null when the response has no body.
        InputStream in = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
        ByteArrayOutputStream content = new ByteArrayOutputStream();
        if (in != null) {
            try (InputStream stream = in) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = stream.read(buffer)) >= 0) {
                    content.write(buffer, 0, read);
                }
            } catch (IOException e) {
                // A partly read body is kept only on request.
                if (!keepResponse) {
                    throw e;
                }
                Logger.logWarning("Reading the HTTP response of " + url + " failed, keeping the "
                        + content.size() + " bytes read: " + e.getMessage());
            }
        }
        // The status is not part of the result; callers get it from getResponseCode.
        return new HttpResponse(content.toByteArray(), connection.getContentType(), null);
    }

    @Override
    public String[] getHeaderValues(String header) {
        if (connection == null) {
            return null;
        }
        // The status line comes with a null key. Header names are compared without case, as HTTP
        // treats them.
        for (Map.Entry<String, List<String>> field : connection.getHeaderFields().entrySet()) {
            if (field.getKey() != null && field.getKey().equalsIgnoreCase(header)) {
                return field.getValue().toArray(new String[0]);
            }
        }
        return null;
    }

    @Override
    public X509CertImpl[] getServerCertificates() throws IOException {
        // Null for plain HTTP.
        if (!(connection instanceof HttpsURLConnection)) {
            return null;
        }
        // Needs a connected request; before that, HttpsURLConnection throws IllegalStateException.
        Certificate[] certificates = ((HttpsURLConnection) connection).getServerCertificates();
        List<X509CertImpl> chain = new ArrayList<>(certificates.length);
        for (Certificate certificate : certificates) {
            try {
                chain.add(new X509CertImpl(certificate.getEncoded()));
            } catch (Exception e) {
                throw new IOException("Cannot read the certificate of the server " + url + ": " + e.getMessage(), e);
            }
        }
        return chain.toArray(new X509CertImpl[0]);
    }

    @Override
    public int getResponseCode() throws IOException {
        // -1 before open and after disconnect.
        return connection == null ? -1 : connection.getResponseCode();
    }

    /**
     * Closes the connection to the server.
     */
    public void disconnect() {
        if (connection != null) {
            connection.disconnect();
            // Reset, so that readResponse refuses and a later send opens a new connection.
            connection = null;
        }
    }
}
