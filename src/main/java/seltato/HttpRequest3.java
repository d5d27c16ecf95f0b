package seltato;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

/**
 * An HTTP request as the server reads it from a client connection: the request line and header
 * when constructed, the body through readBody. Parameters come from the query string and from a
 * form body (URL encoded or multipart); the files of a multipart body are kept as HttpResponse
 * objects by their field name; a JSON body is parsed into a JsonObject.
 */
public class HttpRequest3 {

    /** Body type: multipart/form-data. */
    public static final int BODY_MULTIPART = 1;
    /** Body type: application/octet-stream. */
    public static final int BODY_BINARY = 2;
    /** Body type: no body. */
    public static final int BODY_NONE = 3;
    /** Body type: text, XML or SOAP. */
    public static final int BODY_TEXT = 4;
    /** Body type: any other content, JSON included. */
    public static final int BODY_RAW = 5;
    /**
     * Body type: zipped (see HttpRequestHandler.isZipped); no
     * request body is given this type: a gzip compressed body, such as the app's, is raw content.
     */
    public static final int BODY_GZIP = 6;
    /** Body type: application/x-www-form-urlencoded. */
    public static final int BODY_FORM_URLENCODED = 7;

    /** Request type: any request but the ones below. */
    public static final int REQUEST_OTHER = 0;
    /** Request type: a web service client asks for the WSDL. */
    public static final int REQUEST_WSDL = 1;

    /** Longest request or header line accepted. */
    private static final int MAX_LINE = 65536;
    /** Most header lines accepted. */
    private static final int MAX_HEADER_LINES = 500;

    private final List<String> headerLines = new ArrayList<>();
    private final Map<String, List<String>> headers = new LinkedHashMap<>();
    private final Map<String, List<String>> parameters = new LinkedHashMap<>();
    private final Map<String, List<HttpResponse>> files = new LinkedHashMap<>();
    private String requestLine;
    private String method;
    private String requestUri;
    private String path;
    private String query;
    private boolean valid;
    private byte[] body;
    private JsonObject json;

    /**
     * Reads the request line and the header lines up to the empty line. The query parameters are
     * available afterwards; the body is read by readBody.
     *
     * @throws IOException if the stream ends before the request line or fails.
     */
    public HttpRequest3(InputStream in) throws IOException {
        this(in, true);
    }

    /**
     * @param readNow
     *            False leaves the request unread, for a subclass that calls readRequest itself.
     */
    protected HttpRequest3(InputStream in, boolean readNow) throws IOException {
        if (readNow) {
            try {
                readRequest(in);
            } catch (StatusException e) {
                throw new IOException(e.getMessage(), e);
            }
        }
    }

    /**
     * Reads the request line and the header lines up to the empty line, as the constructor does.
     * The Host header line is passed through {@link #rewriteHostHeader(String)}.
     *
     * @throws StatusException if rewriteHostHeader refuses the host.
     */
    protected void readRequest(InputStream in) throws IOException, StatusException {
        String line = readLine(in);
        // empty lines before a request are tolerated
        while (line != null && line.isEmpty())
            line = readLine(in);
        if (line == null)
            throw new IOException("The connection was closed before an HTTP request was received.");
        requestLine = line;
        String[] parts = line.split(" ");
        if (parts.length == 3 && parts[2].startsWith("HTTP/") && !parts[0].isEmpty() && parts[1].startsWith("/")) {
            method = parts[0].toUpperCase(Locale.ROOT);
            requestUri = parts[1];
            int q = requestUri.indexOf('?');
            try {
                path = decodePath(q < 0 ? requestUri : requestUri.substring(0, q));
                valid = true;
            } catch (IllegalArgumentException e) {
                Logger.logWarning("Invalid escape in the HTTP request path: " + requestUri);
                path = q < 0 ? requestUri : requestUri.substring(0, q);
            }
            query = q < 0 ? null : requestUri.substring(q + 1);
        } else {
            method = parts[0];
            requestUri = parts.length > 1 ? parts[1] : "";
            path = requestUri;
        }
        String previous = null;
        while ((line = readLine(in)) != null && !line.isEmpty()) {
            if ((line.startsWith(" ") || line.startsWith("\t")) && previous != null) {
                // obsolete line folding: continues the former header
                List<String> values = headers.get(previous);
                values.set(values.size() - 1, values.get(values.size() - 1) + ' ' + line.trim());
                continue;
            }
            if (headerLines.size() >= MAX_HEADER_LINES)
                throw new IOException("The HTTP request has more than " + MAX_HEADER_LINES + " header lines.");
            headerLines.add(line);
            int colon = line.indexOf(':');
            if (colon <= 0) {
                valid = false;
                continue;
            }
            previous = line.substring(0, colon).trim().toLowerCase(Locale.ROOT);
            headers.computeIfAbsent(previous, k -> new ArrayList<>()).add(line.substring(colon + 1).trim());
            if ("host".equals(previous)) {
                String rewritten = rewriteHostHeader(line.substring(colon + 1).trim());
                if (rewritten != null)
                    headerLines.set(headerLines.size() - 1, rewritten);
            }
        }
        if (query != null)
            addUrlEncoded(query, StandardCharsets.UTF_8);
    }

    /**
     * Reads a line ending in LF (a CR before it is dropped) as ISO-8859-1.
     *
     * @return null at the end of the stream before any byte.
     */
    private static String readLine(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        int c;
        while ((c = in.read()) >= 0) {
            if (c == '\n') {
                int len = sb.length();
                if (len > 0 && sb.charAt(len - 1) == '\r')
                    sb.setLength(len - 1);
                return sb.toString();
            }
            if (sb.length() >= MAX_LINE)
                throw new IOException("HTTP request line longer than " + MAX_LINE + " characters.");
            sb.append((char) c);
        }
        return sb.length() == 0 ? null : sb.toString();
    }

    /**
     * Decodes %XX escapes as UTF-8; a plus sign stays a plus sign.
     *
     * @throws IllegalArgumentException on an incomplete or invalid escape.
     */
    private static String decodePath(String raw) {
        if (raw.indexOf('%') < 0)
            return raw;
        return URLDecoder.decode(raw.replace("+", "%2B"), StandardCharsets.UTF_8);
    }

    private void addUrlEncoded(String text, Charset charset) {
        for (String pair : text.split("&")) {
            if (pair.isEmpty())
                continue;
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            try {
                name = URLDecoder.decode(name, charset);
                value = URLDecoder.decode(value, charset);
            } catch (IllegalArgumentException e) {
                Logger.logWarning("Invalid escape in the HTTP request parameter " + name + ".");
            }
            parameters.computeIfAbsent(name, k -> new ArrayList<>()).add(value);
        }
    }

    // ---------------------------------------------------------------- request line

    public boolean isValid() {
        return valid;
    }

    public String getRequestLine() {
        return requestLine;
    }

    /**
     * @return method and URI, for messages.
     */
    public String getRequestLabel() {
        return method + ' ' + requestUri;
    }

    public String getMethod() {
        return method;
    }

    public boolean isPost() {
        return "POST".equals(method);
    }

    public boolean isPut() {
        return "PUT".equals(method);
    }

    public boolean isPatch() {
        return "PATCH".equals(method);
    }

    /**
     * @return the SAML binding: true for HTTP-Redirect (a GET), false for HTTP-POST.
     */
    public boolean isRedirectBinding() {
        return "GET".equals(method);
    }

    /**
     * @return the request target as received, query included.
     */
    public String getRequestUri() {
        return requestUri;
    }

    /**
     * @return the decoded path of the request target, without the query.
     */
    public String getRequestPath() {
        return path;
    }

    public String getPath() {
        return path;
    }

    /**
     * @return the last segment of the path.
     */
    public String getFileName() {
        return path == null ? null : path.substring(path.lastIndexOf('/') + 1);
    }

    public boolean matchesAnyPath(String[] prefixes) {
        if (path == null || prefixes == null)
            return false;
        for (String prefix : prefixes)
            if (path.startsWith(prefix))
                return true;
        return false;
    }

    /**
     * @return the raw query string without the question mark, null if there is none.
     */
    public String getQuery() {
        return query;
    }

    public String getQueryString() {
        return query;
    }

    /**
     * @return the URL the client asked for, built from the Host header; https if a proxy says so
     *         in X-Forwarded-Proto, else http.
     */
    public String getRequestUrl() {
        String proto = getHeader("X-Forwarded-Proto");
        String scheme = "https".equalsIgnoreCase(proto) ? "https" : "http";
        String host = getHeader("Host");
        return scheme + "://" + (host == null ? "localhost" : host) + requestUri;
    }

    // ---------------------------------------------------------------- header

    /**
     * Called while the request is read, with the value of the Host header; the request line is
     * read by then.
     *
     * @return the header line that stands for the Host line in {@link #getHeaderLines()}, null to
     *         keep the line as received.
     */
    protected String rewriteHostHeader(String headerValue) throws StatusException {
        return null;
    }

    /**
     * @return the host name the request was sent to (Host header without the port).
     */
    protected String getRequestHost() {
        return getHostname();
    }

    /**
     * @return the path of the request line as sent, not decoded, without the query.
     */
    public String getRawPath() {
        if (requestUri == null)
            return null;
        int q = requestUri.indexOf('?');
        return q < 0 ? requestUri : requestUri.substring(0, q);
    }

    public boolean hasHeaderLines() {
        return !headerLines.isEmpty();
    }

    public String[] getHeaderLines() {
        return headerLines.toArray(new String[0]);
    }

    /**
     * @return the first value of the header, null if it is missing. The name is not case
     *         sensitive.
     */
    public String getHeader(String name) {
        List<String> values = headers.get(name.toLowerCase(Locale.ROOT));
        return values == null ? null : values.get(0);
    }

    /**
     * @return all values of the header, null if it is missing.
     */
    public String[] getHeaders(String name) {
        List<String> values = headers.get(name.toLowerCase(Locale.ROOT));
        return values == null ? null : values.toArray(new String[0]);
    }

    /**
     * @return the host name of the Host header without the port.
     */
    public String getHostname() {
        String host = getHeader("Host");
        if (host == null)
            return null;
        if (host.startsWith("[")) {
            int end = host.indexOf(']');
            return end < 0 ? host : host.substring(0, end + 1);
        }
        int colon = host.indexOf(':');
        return colon < 0 ? host : host.substring(0, colon);
    }

    public String getUserAgent() {
        return getHeader("User-Agent");
    }

    public String getAccept() {
        return getHeader("Accept");
    }

    public String getReferer() {
        return getHeader("Referer");
    }

    public String getCsrfHeader() {
        return getHeader("X-CSRF-Token");
    }

    /**
     * @return the first language range of the Accept-Language header without its weight, null
     *         if the header is missing.
     */
    public String getAcceptedLanguage() {
        String value = getHeader("Accept-Language");
        if (value == null)
            return null;
        String first = value.split(",")[0];
        int semi = first.indexOf(';');
        first = (semi < 0 ? first : first.substring(0, semi)).trim();
        return first.isEmpty() ? null : first;
    }

    /**
     * @return the addresses of the X-Forwarded-For headers, null if there is none.
     */
    public String[] getForwardedFor() {
        String[] values = getHeaders("X-Forwarded-For");
        if (values == null)
            return null;
        List<String> addresses = new ArrayList<>();
        for (String value : values)
            for (String address : value.split(","))
                if (!address.trim().isEmpty())
                    addresses.add(address.trim());
        return addresses.toArray(new String[0]);
    }

    public String[] getXForwardedFor() {
        return getForwardedFor();
    }

    public boolean acceptsGzip() {
        String value = getHeader("Accept-Encoding");
        return value != null && value.toLowerCase(Locale.ROOT).contains("gzip");
    }

    /**
     * @return true if the client asks not to be served from a cache.
     */
    public boolean isNoCache() {
        String cacheControl = getHeader("Cache-Control");
        String pragma = getHeader("Pragma");
        return (cacheControl != null && cacheControl.toLowerCase(Locale.ROOT).contains("no-cache"))
            || (pragma != null && pragma.toLowerCase(Locale.ROOT).contains("no-cache"));
    }

    /**
     * Style sheets are not cached for a client that asks not to be served from a cache.
     */
    public boolean isCssCacheDisabled() {
        return isNoCache();
    }

    public boolean hasIfNoneMatch() {
        return getHeader("If-None-Match") != null;
    }

    public String getIfNoneMatch() {
        return getHeader("If-None-Match");
    }

    public boolean hasIfModifiedSince() {
        return getIfModifiedSince() != null;
    }

    /**
     * @return the If-Modified-Since date, null if it is missing or no HTTP date.
     */
    public Date getIfModifiedSince() {
        String value = getHeader("If-Modified-Since");
        if (value == null)
            return null;
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        try {
            return format.parse(value.trim());
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * @return the value of the cookie, null if the request does not carry it.
     */
    public String getCookieValue(String name) {
        String[] values = getHeaders("Cookie");
        if (values == null)
            return null;
        for (String value : values) {
            for (String cookie : value.split(";")) {
                int eq = cookie.indexOf('=');
                if (eq > 0 && cookie.substring(0, eq).trim().equals(name)) {
                    String v = cookie.substring(eq + 1).trim();
                    if (v.length() > 1 && v.startsWith("\"") && v.endsWith("\""))
                        v = v.substring(1, v.length() - 1);
                    return v;
                }
            }
        }
        return null;
    }

    // ---------------------------------------------------------------- authorization

    public boolean hasAuthorization() {
        return getHeader("Authorization") != null;
    }

    /**
     * @return the scheme of the Authorization header, such as Basic or Bearer.
     */
    public String getAuthType() {
        String auth = getHeader("Authorization");
        if (auth == null)
            return null;
        int space = auth.indexOf(' ');
        return space < 0 ? auth : auth.substring(0, space);
    }

    private String getAuthValue(String scheme) {
        String auth = getHeader("Authorization");
        if (auth == null || !auth.regionMatches(true, 0, scheme + ' ', 0, scheme.length() + 1))
            return null;
        return auth.substring(scheme.length() + 1).trim();
    }

    public boolean hasBasicAuth() {
        return getAuthValue("Basic") != null;
    }

    /**
     * @return user name and password of Basic authorization, null without it.
     */
    private String[] getBasicCredentials() {
        String value = getAuthValue("Basic");
        if (value == null)
            return null;
        String decoded;
        try {
            decoded = new String(Base64.getDecoder().decode(value), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            Logger.logWarning("The Basic authorization of the HTTP request is not Base64 encoded.");
            return null;
        }
        int colon = decoded.indexOf(':');
        return colon < 0 ? new String[] {decoded, null} : new String[] {decoded.substring(0, colon), decoded.substring(colon + 1)};
    }

    public String getBasicAuthUserName() {
        String[] credentials = getBasicCredentials();
        return credentials == null ? null : credentials[0];
    }

    public String getBasicAuthPassword() {
        String[] credentials = getBasicCredentials();
        return credentials == null ? null : credentials[1];
    }

    public String getAuthUsername() {
        return getBasicAuthUserName();
    }

    public String getHttpUser() {
        return getBasicAuthUserName();
    }

    public String getHttpPassword() {
        return getBasicAuthPassword();
    }

    public String getBearerToken() {
        return getAuthValue("Bearer");
    }

    // ---------------------------------------------------------------- body

    /**
     * @return the Content-Type header, null if it is missing.
     */
    public String getContentType() {
        return getHeader("Content-Type");
    }

    /**
     * @return the charset parameter of the content type, null if there is none.
     */
    public String getCharset() {
        return parameterOf(getContentType(), "charset");
    }

    private static String parameterOf(String headerValue, String name) {
        if (headerValue == null)
            return null;
        String[] params = headerValue.split(";");
        for (int i = 1; i < params.length; i++) {
            String p = params[i].trim();
            if (p.regionMatches(true, 0, name + '=', 0, name.length() + 1)) {
                String v = p.substring(name.length() + 1).trim();
                if (v.length() > 1 && v.startsWith("\"") && v.endsWith("\""))
                    v = v.substring(1, v.length() - 1);
                return v;
            }
        }
        return null;
    }

    private String getMediaType() {
        String type = getContentType();
        if (type == null)
            return null;
        int semi = type.indexOf(';');
        return (semi < 0 ? type : type.substring(0, semi)).trim().toLowerCase(Locale.ROOT);
    }

    /**
     * @return the Content-Length, -1 if it is missing or invalid.
     */
    public long getContentLength() {
        String value = getHeader("Content-Length");
        if (value == null)
            return -1;
        try {
            return Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /**
     * @return true if the body comes in chunks of unknown total length.
     */
    public boolean isBodyStreamed() {
        String te = getHeader("Transfer-Encoding");
        return te != null && te.toLowerCase(Locale.ROOT).contains("chunked");
    }

    public boolean hasBody() {
        return getContentLength() > 0 || isBodyStreamed();
    }

    /**
     * @return one of the BODY_* types, after the method and the content type.
     */
    public int getBodyType() {
        // a request without a body has an empty one once its body was read
        if (!hasBody() && (body == null || body.length == 0))
            return BODY_NONE;
        String media = getMediaType();
        if (media == null)
            return BODY_RAW;
        if (media.equals("multipart/form-data"))
            return BODY_MULTIPART;
        if (media.equals("application/x-www-form-urlencoded"))
            return BODY_FORM_URLENCODED;
        if (media.equals("application/octet-stream"))
            return BODY_BINARY;
        if (media.startsWith("text/") || media.endsWith("/xml") || media.endsWith("+xml"))
            return BODY_TEXT;
        return BODY_RAW;
    }

    /**
     * Reads the body: Content-Length bytes or the chunks, then takes the parameters of a form,
     * the parts of a multipart body and the object of a JSON body.
     */
    public void readBody(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (isBodyStreamed()) {
            readChunks(in, out);
        } else {
            long length = getContentLength();
            if (length > Integer.MAX_VALUE - 8)
                throw new IOException("HTTP request body too large: " + length + " bytes.");
            byte[] buf = new byte[8192];
            long left = Math.max(0, length);
            while (left > 0) {
                int n = in.read(buf, 0, (int) Math.min(buf.length, left));
                if (n < 0)
                    throw new IOException("The connection was closed after " + (length - left) + " of " + length + " body bytes.");
                out.write(buf, 0, n);
                left -= n;
            }
        }
        body = out.toByteArray();
        parseContent();
    }

    public void parseBody(InputStream in) throws IOException {
        readBody(in);
    }

    private static void readChunks(InputStream in, ByteArrayOutputStream out) throws IOException {
        while (true) {
            String line = readLine(in);
            if (line == null)
                throw new IOException("The connection was closed within the chunked HTTP request body.");
            int semi = line.indexOf(';');
            int size;
            try {
                size = Integer.parseInt((semi < 0 ? line : line.substring(0, semi)).trim(), 16);
            } catch (NumberFormatException e) {
                throw new IOException("Invalid chunk size '" + line + "' in the HTTP request body.");
            }
            if (size < 0 || out.size() + (long) size > Integer.MAX_VALUE - 8)
                throw new IOException("HTTP request body too large.");
            if (size == 0) {
                // trailer lines up to the empty line
                while ((line = readLine(in)) != null && !line.isEmpty()) {
                    // ignored
                }
                return;
            }
            byte[] chunk = in.readNBytes(size);
            if (chunk.length < size)
                throw new IOException("The connection was closed within a chunk of the HTTP request body.");
            out.write(chunk);
            readLine(in);
        }
    }

    private void parseContent() throws IOException {
        String media = getMediaType();
        if (media == null || body.length == 0)
            return;
        Charset charset = StandardCharsets.UTF_8;
        String cs = getCharset();
        if (cs != null) {
            try {
                charset = Charset.forName(cs);
            } catch (IllegalArgumentException e) {
                Logger.logWarning("Unknown charset '" + cs + "' in the HTTP request, using UTF-8.");
            }
        }
        if (media.equals("application/x-www-form-urlencoded")) {
            addUrlEncoded(new String(body, StandardCharsets.ISO_8859_1), charset);
        } else if (media.equals("application/json")) {
            try {
                json = JsonParser.parse(new String(body, charset));
            } catch (JsonParseException e) {
                Logger.logWarning("The JSON body of the HTTP request " + getRequestLabel() + " cannot be parsed: " + e.getMessage());
            }
        } else if (media.equals("multipart/form-data")) {
            String boundary = parameterOf(getContentType(), "boundary");
            if (boundary == null || boundary.isEmpty())
                throw new IOException("No boundary in the multipart HTTP request.");
            parseMultipart(boundary, charset);
        }
    }

    private void parseMultipart(String boundary, Charset charset) throws IOException {
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delimiter, 0);
        if (pos < 0)
            throw new IOException("The multipart HTTP request body does not contain its boundary.");
        while (true) {
            pos += delimiter.length;
            if (pos + 1 < body.length && body[pos] == '-' && body[pos + 1] == '-')
                return;
            // the line break after the delimiter
            while (pos < body.length && body[pos] != '\n')
                pos++;
            pos++;
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), pos);
            int sepLen = 4;
            int lfEnd = indexOf(body, "\n\n".getBytes(StandardCharsets.ISO_8859_1), pos);
            if (headerEnd < 0 || (lfEnd >= 0 && lfEnd < headerEnd)) {
                headerEnd = lfEnd;
                sepLen = 2;
            }
            if (headerEnd < 0)
                throw new IOException("Incomplete part header in the multipart HTTP request.");
            String partHeader = new String(body, pos, headerEnd - pos, StandardCharsets.UTF_8);
            int contentStart = headerEnd + sepLen;
            int next = indexOf(body, delimiter, contentStart);
            if (next < 0)
                throw new IOException("Incomplete part in the multipart HTTP request.");
            int contentEnd = next;
            if (contentEnd > contentStart && body[contentEnd - 1] == '\n')
                contentEnd--;
            if (contentEnd > contentStart && body[contentEnd - 1] == '\r')
                contentEnd--;
            addPart(partHeader, Arrays.copyOfRange(body, contentStart, contentEnd), charset);
            pos = next;
        }
    }

    private void addPart(String partHeader, byte[] content, Charset charset) {
        String disposition = null;
        String type = null;
        for (String line : partHeader.split("\r?\n")) {
            int colon = line.indexOf(':');
            if (colon <= 0)
                continue;
            String name = line.substring(0, colon).trim();
            if (name.equalsIgnoreCase("Content-Disposition"))
                disposition = line.substring(colon + 1).trim();
            else if (name.equalsIgnoreCase("Content-Type"))
                type = line.substring(colon + 1).trim();
        }
        String name = parameterOf(disposition, "name");
        if (name == null)
            return;
        String fileName = parameterOf(disposition, "filename");
        if (fileName == null) {
            parameters.computeIfAbsent(name, k -> new ArrayList<>()).add(new String(content, charset));
        } else {
            // browsers of some systems send the whole client path
            fileName = fileName.substring(Math.max(fileName.lastIndexOf('/'), fileName.lastIndexOf('\\')) + 1);
            files.computeIfAbsent(name, k -> new ArrayList<>()).add(new HttpResponse(content, type, fileName));
        }
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++)
                if (data[i + j] != pattern[j])
                    continue outer;
            return i;
        }
        return -1;
    }

    /**
     * Reads the body as readBody does and copies it to out.
     *
     * @param keepBody true to keep the body in this request as well, false to leave it to out.
     */
    public void copyBody(InputStream in, ByteArrayOutputStream out, boolean keepBody) throws IOException {
        readBody(in);
        out.write(body);
        if (!keepBody)
            body = null;
    }

    /**
     * @return REQUEST_WSDL for a GET whose query is "wsdl", else REQUEST_OTHER.
     */
    public int getRequestType() {
        return "GET".equals(method) && "wsdl".equalsIgnoreCase(query) ? REQUEST_WSDL : REQUEST_OTHER;
    }

    /**
     * @return the body bytes, null before readBody.
     */
    public byte[] getBody() {
        return body;
    }

    public byte[] getContent() {
        return body;
    }

    /**
     * @return the object of a JSON body, null for another body or a JSON text that is no object
     *         or array.
     */
    public JsonObject getJsonObject() {
        return json;
    }

    public JsonObject getJsonBody() {
        return json;
    }

    /**
     * @return the SecPKI request of a SOAP body (see {@link SoapCodec})
     * @throws StatusException if the body holds no SOAP SecPKI request
     */
    public welroren.secpki.api.SecPKIRequest getSecPkiRequest() throws StatusException {
        return SoapCodec.decodeRequest(this, "SOAP");
    }

    /**
     * @return the objects posted in a JSON body, or null when the body is no JSON
     */
    public PostedValues getPostedValues() {
        return json == null ? null : new PostedValues(json);
    }

    // ---------------------------------------------------------------- parameters

    public Set<String> getParameterNames() {
        return Collections.unmodifiableSet(new LinkedHashSet<>(parameters.keySet()));
    }

    /**
     * @return the first value of the parameter, null if it is missing.
     */
    public String getParameter(String name) {
        List<String> values = parameters.get(name);
        return values == null || values.isEmpty() ? null : values.get(0);
    }

    /** Same as {@link #getParameter(String)}; the theme CSS page reads its preview flag "v" with it. */
    public String getCachedMap(String name) {
        return getParameter(name);
    }

    /**
     * @return the value of a parameter given once, all values of one given several times.
     */
    public Object getParameterValue(String name) {
        List<String> values = parameters.get(name);
        if (values == null || values.isEmpty())
            return null;
        return values.size() == 1 ? values.get(0) : values.toArray(new String[0]);
    }

    /**
     * @param prefix only parameters whose names start with it, null for all.
     * @return the names mapped to getParameterValue, and the names of the uploaded files of a
     *         multipart body to the list of their files.
     */
    public Map<String, Object> getParameterMap(String prefix) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (String name : parameters.keySet())
            if (prefix == null || name.startsWith(prefix))
                map.put(name, getParameterValue(name));
        for (Map.Entry<String, List<HttpResponse>> file : files.entrySet())
            if (prefix == null || file.getKey().startsWith(prefix))
                map.putIfAbsent(file.getKey(), file.getValue());
        return map;
    }

    /**
     * @return the values of the parameter joined by commas, null if it is missing.
     */
    public String getParameterValues(String name) {
        List<String> values = parameters.get(name);
        return values == null || values.isEmpty() ? null : String.join(",", values);
    }

    public String getString(String name) {
        return getParameter(name);
    }

    /**
     * @return whether the parameter is given without a value or with true, on, yes or 1.
     */
    public boolean hasFlag(String name) {
        if (!parameters.containsKey(name)) {
            return false;
        }
        String value = getParameter(name);
        return value == null || value.isEmpty() || "true".equalsIgnoreCase(value) || "on".equalsIgnoreCase(value)
                || "yes".equalsIgnoreCase(value) || "1".equals(value);
    }

    public Set<String> getParameters() {
        return getParameterNames();
    }

    /**
     * @return the method and path of the request, for messages; the query is left out, it may
     *         hold secrets.
     */
    public String describe() {
        return getMethod() + " " + getRequestPath();
    }

    /**
     * @return the language the client prefers, see {@link #getAcceptedLanguage()}.
     */
    public String getLanguage() {
        return getAcceptedLanguage();
    }

    public String getLocaleName() {
        return getAcceptedLanguage();
    }

    public String[] getHeaderValues(String name) {
        return getHeaders(name);
    }

    public byte[] getBodyBytes() {
        return getBody();
    }

    public boolean hasRequestParameter(String name) {
        return parameters.containsKey(name);
    }

    public boolean hasValue(String name) {
        return getParameter(name) != null;
    }

    public String getRequestParameter(String name) {
        return getParameter(name);
    }

    public Object getRequestParameterObject(String name) {
        return getParameterValue(name);
    }

    public String getRequestParam(String name) {
        return getParameter(name);
    }

    public String getParamValue(String name) {
        return getParameter(name);
    }

    public String getParameterText(String name) {
        return getParameter(name);
    }

    public String getValue(String name) {
        return getParameter(name);
    }

    /**
     * @return the value of the "update" parameter, which names what a POST changes.
     */
    public String getUpdateValue() {
        return getParameter("update");
    }

    // ---------------------------------------------------------------- files

    /**
     * @return the first file uploaded in the field, null if there is none.
     */
    public HttpResponse getUploadedFile(String name) {
        List<HttpResponse> list = files.get(name);
        return list == null || list.isEmpty() ? null : list.get(0);
    }

    public HttpResponse getFile(String name) {
        return getUploadedFile(name);
    }

    public HttpResponse getPart(String name) {
        return getUploadedFile(name);
    }

    public HttpResponse getUploadedDocument(String name) {
        return getUploadedFile(name);
    }

    public List<HttpResponse> getUploadedFiles() {
        return getFiles();
    }

    public List<HttpResponse> getUploadedDocuments() {
        return getFiles();
    }

    public boolean hasFile(String name) {
        return getUploadedFile(name) != null;
    }

    /**
     * @return the files uploaded in the field, in the order received; an empty list when there are
     *         none, which is an error (400) when they are required.
     */
    public List<HttpResponse> getFiles(String name, boolean required) throws ErrorCodeException {
        List<HttpResponse> list = files.get(name);
        if (list == null || list.isEmpty()) {
            if (required) {
                throw new ErrorCodeException("No file was uploaded in the field '" + name + "'.", 400);
            }
            return new ArrayList<>();
        }
        return new ArrayList<>(list);
    }

    /**
     * @return all uploaded files in the order received.
     */
    public List<HttpResponse> getFiles() {
        List<HttpResponse> all = new ArrayList<>();
        for (List<HttpResponse> list : files.values())
            all.addAll(list);
        return all;
    }
}
