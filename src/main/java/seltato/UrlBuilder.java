package seltato;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Builds absolute URLs of the server: a base URL (by default the one configured for an
 * organization), path parts joined with single slashes and URL encoded query parameters.
 * Path parts are taken as they are, so they may hold slashes themselves.
 */
public class UrlBuilder {

    /**
     * Appended to in place, so every appendPath changes this builder and all references to it.
     */
    private final StringBuilder url;
    private final List<String> params = new ArrayList<>();

    private UrlBuilder(String baseUrl) {
        // A null base URL starts the builder empty, and the first appended part then gets no
        // leading slash.
        this.url = new StringBuilder(baseUrl == null ? "" : baseUrl);
    }

    /**
     * @param orgId the organization, null for the first one.
     * @return a builder starting with the organization's base URL.
     */
    public static UrlBuilder forOrg(Long orgId) {
        // A null orgId selects the first organization. A null base URL from the lookup is treated
        // like an empty one.
        return new UrlBuilder(OrgConfigDao.getBaseUrl(orgId));
    }

    public static UrlBuilder forOrganization(Long orgId) {
        return forOrg(orgId);
    }

    public static UrlBuilder forId(Long orgId) {
        return forOrg(orgId);
    }

    public static UrlBuilder create(Long orgId) {
        return forOrg(orgId);
    }

    /**
     * @return a builder starting with the given URL.
     */
    public static UrlBuilder of(String baseUrl) {
        return new UrlBuilder(baseUrl);
    }

    /**
     * @return the path followed by the query, if there is one.
     */
    public static String create(String path, String query) {
        // The query is appended as given, not encoded; a null or empty query returns the path
        // alone, e.g. ("a/b", "x=1") gives "a/b?x=1".
        return query == null || query.isEmpty() ? path : path + '?' + query;
    }

    /**
     * @return the organization's base URL with the path.
     */
    public static String buildUrl(Long orgId, String path) {
        return forOrg(orgId).appendPath(path).build();
    }

    public static String build(Long orgId, String path) {
        return buildUrl(orgId, path);
    }

    public static String buildLoginUrl(Long orgId, String loginPath) {
        return buildUrl(orgId, loginPath);
    }

    /**
     * @return the issuer of the tokens the organization issues for the path.
     */
    public static String buildIssuer(Long orgId, String path) {
        return buildUrl(orgId, path);
    }

    /**
     * @return the base URL with the parts joined by single slashes.
     */
    public static String join(String baseUrl, String... parts) {
        UrlBuilder builder = of(baseUrl);
        for (String part : parts)
            builder.appendPath(part);
        return builder.build();
    }

    // ---------------------------------------------------------------- path

    /**
     * Appends a path part with exactly one slash between it and the URL so far; null or an empty
     * part changes nothing.
     */
    public UrlBuilder appendPath(String part) {
        if (part == null || part.isEmpty())
            return this;
        // Only the last character of the URL so far and the first character of the part are looked
        // at. Slashes inside the part are kept as they are.
        boolean slashBefore = url.length() > 0 && url.charAt(url.length() - 1) == '/';
        boolean slashAfter = part.startsWith("/");
        if (slashBefore && slashAfter)
            url.append(part, 1, part.length());
        else if (!slashBefore && !slashAfter && url.length() > 0)
            url.append('/').append(part);
        else
            url.append(part);
        return this;
    }

    public UrlBuilder append(String part) {
        return appendPath(part);
    }

    public UrlBuilder path(String part) {
        return appendPath(part);
    }

    public UrlBuilder withPath(String part) {
        return appendPath(part);
    }

    public UrlBuilder withBasePath(String part) {
        return appendPath(part);
    }

    public UrlBuilder endpoint(String part) {
        return appendPath(part);
    }

    public UrlBuilder appendId(Long id) {
        return appendPath(String.valueOf(id));
    }

    public UrlBuilder pathId(Long id) {
        return appendId(id);
    }

    // ---------------------------------------------------------------- query

    /**
     * Adds a query parameter; a null value adds nothing.
     */
    public UrlBuilder addParameter(String name, String value) {
        // Name and value are form-encoded as UTF-8, so "a b&c" becomes "a+b%26c". The name must
        // not be null once the value is set.
        if (value != null)
            params.add(URLEncoder.encode(name, StandardCharsets.UTF_8) + '=' + URLEncoder.encode(value, StandardCharsets.UTF_8));
        return this;
    }

    public UrlBuilder addParam(String name, String value) {
        return addParameter(name, value);
    }

    public UrlBuilder withParam(String name, String value) {
        return addParameter(name, value);
    }

    public UrlBuilder param(String name, String value) {
        return addParameter(name, value);
    }

    public UrlBuilder addLongParam(String name, Long value) {
        return addParameter(name, value == null ? null : value.toString());
    }

    /**
     * @param namesAndValues names and values alternating.
     */
    public UrlBuilder withParameters(String[] namesAndValues) {
        // With an odd length, the last name has no value and is ignored.
        for (int i = 0; i + 1 < namesAndValues.length; i += 2)
            addParameter(namesAndValues[i], namesAndValues[i + 1]);
        return this;
    }

    /**
     * @return the URL.
     */
    public String build() {
        // Builds from the current state without changing it, so calling it again gives the same
        // string.
        if (params.isEmpty())
            return url.toString();
        return url + "?" + String.join("&", params);
    }

    public String toUrl() {
        return build();
    }

    @Override
    public String toString() {
        // Lets a builder be used directly in string concatenation.
        return build();
    }
}
