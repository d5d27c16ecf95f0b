package seltato;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * A URL split into scheme, host, port, path and query, as used for CRL download points (http,
 * ldap), server base URLs and file URLs. Unlike java.net.URI it accepts the blanks and commas of
 * LDAP distinguished names in the path. Without an explicit port the scheme's default port is
 * used (http 80, https 443, ldap 389, ldaps 636; -1 for others).
 */
public class CrlUrl {

    private final String url;
    private final String scheme;
    private final String host;
    private final int port;
    private final String path;
    private final String query;

    /**
     * @throws MalformedURLException if the text has no scheme, or a scheme other than file has no
     *                               host, or the port is no number
     */
    public CrlUrl(String url) throws MalformedURLException {
        if (url == null) {
            throw new MalformedURLException("URL is null");
        }
        // Stored trimmed, so getFullUrl and getDecodedUrl work on the trimmed text.
        this.url = url.trim();
        int colon = this.url.indexOf(':');
        // With no colon, or a colon first, there is no scheme. Text such as "example.org:8080/x"
        // is read as the scheme "example.org" with no host, and is rejected below.
        if (colon <= 0) {
            throw new MalformedURLException("URL without scheme: " + url);
        }
        scheme = this.url.substring(0, colon).toLowerCase(Locale.ROOT);
        String rest = this.url.substring(colon + 1);
        String authority = "";
        // There is an authority only after "//"; "file:/tmp/a" has none, and its whole rest is the
        // path.
        if (rest.startsWith("//")) {
            // The authority runs up to the first '/', '?' or '#', or to the end.
            int end = indexOfAny(rest, 2, "/?#");
            authority = rest.substring(2, end);
            rest = rest.substring(end);
        }
        // The fragment is cut off first, so a '?' inside it is not taken as the start of the
        // query.
        int hash = rest.indexOf('#');
        if (hash >= 0) {
            rest = rest.substring(0, hash);
        }
        int question = rest.indexOf('?');
        path = question >= 0 ? rest.substring(0, question) : rest;
        query = question >= 0 ? rest.substring(question + 1) : null;

        // Everything up to the last '@' is user info and is dropped.
        int at = authority.lastIndexOf('@');
        String hostPort = at >= 0 ? authority.substring(at + 1) : authority;
        // A bracketed IPv6 host may contain colons, so the port separator is searched only after
        // ']'. "[::1]:8443" gives the host "[::1]", brackets kept, and the port 8443.
        int portSep = hostPort.startsWith("[") ? hostPort.indexOf(':', hostPort.indexOf(']')) : hostPort.lastIndexOf(':');
        if (portSep >= 0) {
            host = hostPort.substring(0, portSep);
            try {
                // An empty port, as in "host:", fails here as well.
                port = Integer.parseInt(hostPort.substring(portSep + 1));
            } catch (NumberFormatException e) {
                throw new MalformedURLException("Invalid port in URL: " + url);
            }
        } else {
            host = hostPort;
            port = defaultPort(scheme);
        }
        if (host.isEmpty() && !"file".equals(scheme)) {
            throw new MalformedURLException("URL without host: " + url);
        }
    }

    private static int indexOfAny(String s, int from, String chars) {
        for (int i = from; i < s.length(); i++) {
            if (chars.indexOf(s.charAt(i)) >= 0) {
                return i;
            }
        }
        // Returns the length when none is found, so substring takes the rest.
        return s.length();
    }

    private static int defaultPort(String scheme) {
        switch (scheme) {
            case "http":
                return 80;
            case "https":
                return 443;
            case "ldap":
                return 389;
            case "ldaps":
                return 636;
            default:
                return -1;
        }
    }

    /**
     * @return the scheme in lower case, e.g. "https"
     */
    public String getScheme() {
        return scheme;
    }

    public String getProtocol() {
        return scheme;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    /**
     * @return the path, possibly empty; not decoded
     */
    public String getPath() {
        return path;
    }

    /**
     * @return the text after '?', or null
     */
    public String getQuery() {
        return query;
    }

    /**
     * @return scheme, host and, when it is not the scheme's default, the port, e.g.
     * "https://example.org:8443"
     */
    public String getServerUrl() {
        return scheme + "://" + host + (port >= 0 && port != defaultPort(scheme) ? ":" + port : "");
    }

    /**
     * @return the URL as given, trimmed
     */
    public String getFullUrl() {
        return url;
    }

    /**
     * The URL with its path and query percent-decoded, e.g. for an LDAP URL whose distinguished name
     * is encoded.
     *
     * @param withTrailer  keep the part after '?' (for LDAP the attribute, scope and filter)
     * @param keepEncoding leave the text percent-encoded as given
     */
    public String getDecodedUrl(boolean withTrailer, boolean keepEncoding) {
        // Works on the full text, so user info and the case of the scheme are kept.
        String base = url;
        int hash = base.indexOf('#');
        if (hash >= 0) {
            base = base.substring(0, hash);
        }
        if (!withTrailer) {
            int question = base.indexOf('?');
            if (question >= 0) {
                base = base.substring(0, question);
            }
        }
        // '+' is escaped first so that it survives as '+'; URLDecoder would otherwise make it a
        // space. "a+b%20c" gives "a+b c".
        return keepEncoding ? base : URLDecoder.decode(base.replace("+", "%2B"), StandardCharsets.UTF_8);
    }

    /**
     * @return the local path of a file URL, decoded
     */
    public String toFilePath() {
        // '+' is escaped first so that a literal '+' in the file name survives decoding.
        return new File(URLDecoder.decode(path.replace("+", "%2B"), StandardCharsets.UTF_8)).getPath();
    }

    @Override
    public String toString() {
        return url;
    }

    // ================= static helpers ==============================================================

    /**
     * @return true when the text starts with a scheme followed by "://", e.g. "https://host/path"
     */
    public static boolean isAbsoluteUrl(String text) {
        // Needs a letter, then letters, digits, '+', '.' or '-', then "://", so "file:/x" does not
        // count.
        return text != null && text.trim().matches("(?i)[a-z][a-z0-9+.-]*://.*");
    }

    public static boolean isFileUrl(String text) {
        // Accepts "file:" followed by any number of slashes.
        return text != null && text.trim().toLowerCase(Locale.ROOT).startsWith("file:");
    }

    /**
     * @throws MalformedURLException if the text is no URL with a host
     */
    public static String getHost(String url) throws MalformedURLException {
        return new CrlUrl(url).getHost();
    }

    /**
     * The relying party id of WebAuthn: the host of the URL.
     *
     * @throws MalformedURLException if the text is no URL with a host
     */
    public static String rpIdFromUrl(String url) throws MalformedURLException {
        return getHost(url);
    }

    /**
     * The host of a URL that is expected to be valid, such as the server base URL.
     *
     * @throws IllegalStateException if the URL cannot be parsed
     */
    public static String hostOfValidUrl(String url) {
        try {
            return getHost(url);
        } catch (MalformedURLException e) {
            throw new IllegalStateException("Cannot take the host from the URL '" + url + "': " + e.getMessage(), e);
        }
    }

    /**
     * The base URL of this server as the settings give it (secsignidserver.baseurl); without one,
     * an https URL of the local host name.
     */
    public static String getRootUrl() {
        AppContext context = AppContext.getCurrent();
        // Without a current context, as outside a request, the local host name is used.
        String base = context != null ? context.getServerOptions().getSecSignIdBaseUrl() : null;
        // A blank setting counts as unset.
        if (base != null && !base.trim().isEmpty()) {
            return base.trim();
        }
        try {
            return "https://" + java.net.InetAddress.getLocalHost().getCanonicalHostName();
        } catch (java.net.UnknownHostException e) {
            return "https://localhost";
        }
    }

    /**
     * Names this server in messages (mail subjects): its base URL.
     */
    public static String getIdentifier() {
        return getRootUrl();
    }

    /**
     * Appends a parameter in the form "name=value" (or a bare name) to the query of the URL.
     */
    public static String append(String url, String param) {
        return appendQueryParam(url, param);
    }

    /**
     * Appends a parameter already in the form "name=value" to the query of the URL.
     */
    public static String appendQueryParam(String url, String param) {
        // Adds '?' when there is no query, nothing after a trailing '?' or '&', otherwise '&'. For
        // example "a?x=1" plus "y=2" gives "a?x=1&y=2". The parameter is not encoded.
        return url + (url.indexOf('?') >= 0 ? (url.endsWith("?") || url.endsWith("&") ? "" : "&") : "?") + param;
    }

    public static String appendParam(String url, String param) {
        return appendQueryParam(url, param);
    }

    /**
     * Appends the pair, URL encoded, to the query of the URL.
     */
    public static String appendQuery(String url, KeyValuePair<String, String> pair) {
        return appendQueryParam(url, URLEncoder.encode(pair.getKey(), StandardCharsets.UTF_8) + "="
                + URLEncoder.encode(pair.getValue() == null ? "" : pair.getValue(), StandardCharsets.UTF_8));
    }

    /**
     * @return the decoded parameters of a query ("a=1&amp;b=2"), in their order; for a name given
     * twice the first value; a name without '=' has the value ""
     */
    public static Map<String, String> parseQuery(String query) {
        Map<String, String> result = new LinkedHashMap<>();
        if (query == null || query.isEmpty()) {
            return result;
        }
        // Empty parts, such as those from "&&", are skipped.
        for (String part : query.split("&")) {
            if (part.isEmpty()) {
                continue;
            }
            int eq = part.indexOf('=');
            // Here '+' decodes to a space, unlike in getDecodedUrl; a bad '%' sequence throws
            // IllegalArgumentException.
            String name = URLDecoder.decode(eq >= 0 ? part.substring(0, eq) : part, StandardCharsets.UTF_8);
            String value = eq >= 0 ? URLDecoder.decode(part.substring(eq + 1), StandardCharsets.UTF_8) : "";
            result.putIfAbsent(name, value);
        }
        return result;
    }

    /**
     * Whether two URLs name the same resource: scheme and host compared without case, default
     * ports made explicit, a trailing '/' of the path ignored. Texts that are no URLs are compared
     * as they are.
     */
    public static boolean isSameUrl(String a, String b) {
        if (a == null || b == null) {
            // Two nulls are equal; a single null is not.
            return a == b;
        }
        try {
            CrlUrl ua = new CrlUrl(a);
            CrlUrl ub = new CrlUrl(b);
            return ua.scheme.equals(ub.scheme) && ua.host.equalsIgnoreCase(ub.host) && ua.port == ub.port
                    && stripSlash(ua.path).equals(stripSlash(ub.path))
                    && String.valueOf(ua.query).equals(String.valueOf(ub.query));
        } catch (MalformedURLException e) {
            // When either text is no URL, the trimmed texts are compared.
            return a.trim().equals(b.trim());
        }
    }

    private static String stripSlash(String path) {
        return path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
    }
}
