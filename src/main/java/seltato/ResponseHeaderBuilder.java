package seltato;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.function.Supplier;

/**
 * Builds the status line and the header of an HTTP response, ending with the empty line that
 * separates it from the body. For a file reply the content type, length, name and modification
 * time come from the HttpResponse; the setters override them.
 */
public class ResponseHeaderBuilder {

    private int status = 200;
    private String serverName;
    private String mimeType;
    private String charset;
    private String fileName;
    /**
     * -1 means unknown: no Content-Length line is sent and the header asks to close the
     * connection.
     */
    private long contentLength = -1;
    private String contentEncoding;
    private String lastModified;
    private String etag;
    private boolean cacheable;
    private boolean attachment;
    /**
     * -1 sends no Strict-Transport-Security line.
     */
    private long hstsMaxAge = -1;
    /**
     * Never null: the setters replace null with an empty list, so build can iterate without
     * checks.
     */
    private List<CspDirective> cspPolicies = new ArrayList<>();
    private List<Cookie> cookies = new ArrayList<>();
    private Supplier<List<HttpHeaderField>> extraHeaders;
    private HttpRequest3 request;

    /**
     * Takes content type, charset, length, file name and modification time of the reply.
     */
    public static ResponseHeaderBuilder forResponse(HttpResponse reply) {
        ResponseHeaderBuilder builder = new ResponseHeaderBuilder();
        builder.fileName = reply.getFileName();
        // Parameters are cut off, e.g. "text/html; charset=UTF-8" gives "text/html"; the charset
        // comes back from getCharset() in build.
        builder.mimeType = mediaTypeOf(reply.getContentType());
        builder.charset = reply.getCharset();
        // A negative length from the reply counts as unknown and makes build close the connection.
        builder.contentLength = reply.getLength();
        if (reply.getLastModified() != null)
            builder.lastModified = httpDate(reply.getLastModified());
        return builder;
    }

    private static String mediaTypeOf(String contentType) {
        if (contentType == null)
            return null;
        int semi = contentType.indexOf(';');
        return (semi < 0 ? contentType : contentType.substring(0, semi)).trim();
    }

    /**
     * @return the time in the format of HTTP headers, e.g. "Sun, 06 Nov 1994 08:49:37 GMT".
     */
    static String httpDate(long millis) {
        // A new format on each call, as SimpleDateFormat is not thread-safe; Locale.US keeps day
        // and month names English as HTTP dates need.
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format.format(new Date(millis));
    }

    public ResponseHeaderBuilder setStatus(int status) {
        this.status = status;
        return this;
    }

    public ResponseHeaderBuilder setServerName(String serverName) {
        this.serverName = serverName;
        return this;
    }

    public ResponseHeaderBuilder setCspPolicies(List<CspDirective> cspPolicies) {
        this.cspPolicies = cspPolicies == null ? new ArrayList<>() : cspPolicies;
        return this;
    }

    public ResponseHeaderBuilder setCookies(List<Cookie> cookies) {
        this.cookies = cookies == null ? new ArrayList<>() : cookies;
        return this;
    }

    /**
     * The fields are asked for when the header is built.
     */
    public ResponseHeaderBuilder setExtraHeaders(Supplier<List<HttpHeaderField>> extraHeaders) {
        this.extraHeaders = extraHeaders;
        return this;
    }

    /**
     * The request decides whether the connection is kept open.
     */
    public ResponseHeaderBuilder setRequest(HttpRequest3 request) {
        this.request = request;
        return this;
    }

    /**
     * @param seconds the max-age of Strict-Transport-Security; negative sends none.
     */
    public ResponseHeaderBuilder setHstsMaxAge(long seconds) {
        this.hstsMaxAge = seconds;
        return this;
    }

    public ResponseHeaderBuilder setEtag(String etag) {
        this.etag = etag;
        return this;
    }

    /**
     * @param cacheable true lets the client keep the reply and revalidate it, false forbids
     *                  storing it.
     */
    public ResponseHeaderBuilder setCacheable(boolean cacheable) {
        this.cacheable = cacheable;
        return this;
    }

    public ResponseHeaderBuilder setLastModified(String lastModified) {
        this.lastModified = lastModified;
        return this;
    }

    public String getLastModified() {
        return lastModified;
    }

    /**
     * @param contentLength the body length; negative for unknown, which closes the connection
     *                      after the body.
     */
    public ResponseHeaderBuilder setContentLength(long contentLength) {
        this.contentLength = contentLength;
        return this;
    }

    public long getContentLength() {
        return contentLength;
    }

    public ResponseHeaderBuilder setContentEncoding(String contentEncoding) {
        this.contentEncoding = contentEncoding;
        return this;
    }

    /**
     * @param attachment true asks the browser to save the file instead of showing it.
     */
    public ResponseHeaderBuilder setAttachment(boolean attachment) {
        this.attachment = attachment;
        return this;
    }

    public ResponseHeaderBuilder setMimeType(String mimeType) {
        this.mimeType = mimeType;
        return this;
    }

    /**
     * @return the MIME type, application/octet-stream if none is known.
     */
    public String getMimeType() {
        return mimeType == null ? "application/octet-stream" : mimeType;
    }

    public String getFileName() {
        return fileName;
    }

    public boolean isFile() {
        return fileName != null;
    }

    /**
     * @return the status line and header lines, each ending with CRLF, and the empty line.
     */
    public String build() {
        StringBuilder sb = new StringBuilder();
        sb.append("HTTP/1.1 ").append(status).append(' ').append(reasonPhrase(status)).append("\r\n");
        // Date is the time of building, not of the content.
        line(sb, "Date", httpDate(System.currentTimeMillis()));
        if (serverName != null)
            line(sb, "Server", serverName);
        String type = getMimeType();
        // The charset is added only when the type names none, so "text/plain; charset=UTF-8" with
        // charset "ISO-8859-1" stays UTF-8.
        if (charset != null && !type.toLowerCase(Locale.ROOT).contains("charset="))
            type = type + "; charset=" + charset;
        line(sb, "Content-Type", type);
        if (contentLength >= 0)
            line(sb, "Content-Length", Long.toString(contentLength));
        if (contentEncoding != null)
            line(sb, "Content-Encoding", contentEncoding);
        if (lastModified != null)
            line(sb, "Last-Modified", lastModified);
        if (etag != null)
            line(sb, "ETag", '"' + etag + '"');
        // no-cache lets the client keep the reply but revalidate before use; no-store forbids
        // keeping it.
        line(sb, "Cache-Control", cacheable ? "no-cache" : "no-store");
        if (fileName != null && attachment)
            line(sb, "Content-Disposition", "attachment; filename=\"" + fileName.replace("\"", "") + '"');
        if (hstsMaxAge >= 0)
            line(sb, "Strict-Transport-Security", "max-age=" + hstsMaxAge);
        if (!cspPolicies.isEmpty()) {
            StringBuilder csp = new StringBuilder();
            for (CspDirective directive : cspPolicies) {
                if (csp.length() > 0)
                    csp.append("; ");
                csp.append(directive);
            }
            line(sb, "Content-Security-Policy", csp.toString());
        }
        for (Cookie cookie : cookies)
            line(sb, "Set-Cookie", cookie.toHeader());
        if (extraHeaders != null) {
            // The supplier is asked only now, so fields decided after setup are included. Nameless
            // fields are skipped and a null value is sent empty.
            List<HttpHeaderField> fields = extraHeaders.get();
            if (fields != null)
                for (HttpHeaderField field : fields)
                    if (!field.getName().isEmpty())
                        line(sb, field.getName(), field.getValue() == null ? "" : field.getValue());
        }
        // Without a length the body ends only when the connection closes, so close is sent; it is
        // also echoed when the client asked to close.
        boolean clientCloses = request != null && "close".equalsIgnoreCase(request.getHeader("Connection"));
        if (contentLength < 0 || clientCloses)
            line(sb, "Connection", "close");
        // The empty line ends the header; the body follows directly.
        return sb.append("\r\n").toString();
    }

    /**
     * Header values must not break the header: CR and LF are dropped.
     */
    private static void line(StringBuilder sb, String name, String value) {
        // The value must not be null; the name is written as given.
        sb.append(name).append(": ").append(value.replace("\r", "").replace("\n", "")).append("\r\n");
    }

    private static String reasonPhrase(int status) {
        switch (status) {
        case 200: return "OK";
        case 201: return "Created";
        case 202: return "Accepted";
        case 204: return "No Content";
        case 206: return "Partial Content";
        case 301: return "Moved Permanently";
        case 302: return "Found";
        case 303: return "See Other";
        case 304: return "Not Modified";
        case 307: return "Temporary Redirect";
        case 308: return "Permanent Redirect";
        case 400: return "Bad Request";
        case 401: return "Unauthorized";
        case 403: return "Forbidden";
        case 404: return "Not Found";
        case 405: return "Method Not Allowed";
        case 409: return "Conflict";
        case 410: return "Gone";
        case 413: return "Payload Too Large";
        case 415: return "Unsupported Media Type";
        case 429: return "Too Many Requests";
        case 500: return "Internal Server Error";
        case 501: return "Not Implemented";
        case 502: return "Bad Gateway";
        case 503: return "Service Unavailable";
        case 504: return "Gateway Timeout";
        // An unlisted code gets an empty reason phrase, leaving "HTTP/1.1 418 " with the blank
        // after the code.
        default: return "";
        }
    }
}
