package seltato;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Supplier;

/**
 * The parameters of a REST request: the path segments after the resource name, e.g. "1234" and
 * "edit" in "rest/v2/AccessToken/1234/edit", and the named values sent with the request (query,
 * form or JSON body).
 */
public class RestParams {

    /**
     * The path segments after the REST prefix and the resource name.
     */
    private final List<String> pathParams;

    /**
     * The resource name and its path parameters. A path names values by pairs of segments, as in
     * ".../SPWorkflowDocument/12/Portfolio/5", and flags by a segment alone, as ".../Download".
     */
    private final List<String> namedSegments = new ArrayList<>();

    /**
     * Gives the named values of the request; asked on each lookup, so values read after
     * construction are seen.
     */
    private final Supplier<Map<String, Object>> values;

    /**
     * Creates the parameters of a request that has no named values.
     *
     * @param path
     *            (must not be null) The request path.
     */
    public RestParams(RequestPath path) {
        // Each lookup then sees an empty map.
        this(path, Collections::emptyMap);
    }

    /**
     * Creates the parameters of a request.
     *
     * @param path
     *            (must not be null) The request path.
     * @param values
     *            (must not be null) Gives the named values of the request.
     */
    public RestParams(RequestPath path, Supplier<Map<String, Object>> values) {
        // A null path gives no parameters and no resource name.
        this.pathParams = parsePathParams(path.getPath());
        this.values = values;
        String resourceName = resourceName(path.getPath());
        if (resourceName != null) {
            namedSegments.add(resourceName);
        }
        // Resource name first, then the parameters: ".../SPWorkflowDocument/12/Portfolio/5" gives
        // [SPWorkflowDocument, 12, Portfolio, 5], so getString("Portfolio") finds "5".
        namedSegments.addAll(pathParams);
    }

    /**
     * Gets the segments that follow the REST prefix ("rest/v1/", "rest/login/v1/") and the
     * resource name.
     *
     * @param path
     *            (can be null) The request path, with or without a leading slash.
     * @return The segments in their order; empty for a path without any.
     */
    static List<String> parsePathParams(String path) {
        List<String> result = new ArrayList<>();
        if (StringUtils.isEmpty(path)) {
            return result;
        }
        String relative = StringUtils.removePrefix(path, "/");
        String prefix = RestRequestFactory.getRestPrefix(relative);
        if (prefix == null) {
            return result;
        }
        // Math.min keeps substring from throwing should the prefix be longer than the path; the
        // rest is then empty.
        String[] segments = StringUtils.split(relative.substring(Math.min(prefix.length(), relative.length())), '/');
        if (segments == null) {
            return result;
        }
        // The first segment names the resource (a page of the interface, "ui/<Page>", the two);
        // the rest are its parameters.
        for (int i = isPagePath(segments) ? 2 : 1; i < segments.length; i++) {
            // Empty segments, as from doubled slashes, are skipped, so indexes count only
            // non-empty ones.
            if (!segments[i].isEmpty()) {
                result.add(segments[i]);
            }
        }
        return result;
    }

    /**
     * The first segment after the REST prefix, which names the resource (for a page of the
     * interface the segment after "ui"); null for none.
     */
    private static String resourceName(String path) {
        String relative = StringUtils.removePrefix(StringUtils.isEmpty(path) ? "" : path, "/");
        String prefix = RestRequestFactory.getRestPrefix(relative);
        String[] segments = prefix == null ? null : StringUtils.split(relative.substring(Math.min(prefix.length(), relative.length())), '/');
        // An empty first segment gives no resource. For "rest/v1/ui/Settings/3" the resource is
        // "Settings" and the parameters are ["3"].
        return segments == null || segments.length == 0 || segments[0].isEmpty() ? null : segments[isPagePath(segments) ? 1 : 0];
    }

    /** Whether the segments after the REST prefix name a page of the interface: "ui/&lt;Page&gt;". */
    private static boolean isPagePath(String[] segments) {
        // "ui" alone, with nothing after it, is a resource named "ui", not a page.
        return segments.length > 1 && "ui".equals(segments[0]);
    }

    /** The path segment that follows the segment of the given name; null when there is none. */
    private String getPathValue(String key) {
        int index = namedSegments.indexOf(key);
        // Only the first match counts, and values match as names: with [SPWorkflowDocument, 12,
        // Portfolio, 5], "12" gives "Portfolio". The last segment has no value.
        return index < 0 || index + 1 >= namedSegments.size() ? null : namedSegments.get(index + 1);
    }

    /**
     * @return The path parameters, unmodifiable.
     */
    public List<String> getPathParams() {
        // A read-only view, not a copy.
        return Collections.unmodifiableList(pathParams);
    }

    /**
     * @return The path parameters, as {@link #getPathParams()}.
     */
    public List<String> getPathSegments() {
        return getPathParams();
    }

    /**
     * @return True if the path has at least one parameter after the resource name.
     */
    public boolean hasPathParams() {
        return !pathParams.isEmpty();
    }

    /**
     * @return The number of path parameters.
     */
    public int getPathParamCount() {
        return pathParams.size();
    }

    /**
     * @param index
     *            The zero-based index.
     * @return The path parameter or null if there is none at this index.
     */
    public String getPathParam(int index) {
        if (index < 0 || index >= pathParams.size()) {
            return null;
        }
        return pathParams.get(index);
    }

    /**
     * @return whether the path parameter at the zero-based index is the given value (case
     *         sensitive); false when there is none at this index.
     */
    public boolean equalsAt(int index, String value) {
        // A null value never matches.
        return value != null && value.equals(getPathParam(index));
    }

    /**
     * @param index
     *            The zero-based index.
     * @return The path parameter as number or null if there is none at this index.
     * @throws NumberFormatException
     *             If the parameter is not a number.
     */
    public Long getPathParamLong(int index) {
        String value = getPathParam(index);
        // Blanks around the segment are allowed; "abc" throws.
        return value == null ? null : Long.valueOf(value.trim());
    }

    /**
     * @param index
     *            The zero-based index.
     * @return The path parameter as number or null if there is none at this index.
     * @throws NumberFormatException
     *             If the parameter is not a number.
     */
    public Integer getPathParamInt(int index) {
        String value = getPathParam(index);
        return value == null ? null : Integer.valueOf(value.trim());
    }

    /**
     * @param key
     *            The name of the value.
     * @return The value as text, else the path segment after the segment of that name; null if
     *         neither is there.
     */
    public String getString(String key) {
        String value = MapValues.getString(values.get(), key);
        // A sent value wins over a path segment of the same name.
        return value != null ? value : getPathValue(key);
    }

    /**
     * @param key
     *            The name of the value.
     * @return The value as number, null if it is missing or no number (such as a language given
     *         by its code), as for a path segment.
     */
    public Long getLong(String key) {
        Long value;
        try {
            // A sent value that is no number counts as missing, so the path is tried next.
            value = MapValues.getLong(values.get(), key);
        } catch (NumberFormatException notANumber) {
            value = null;
        }
        String path = value == null ? getPathValue(key) : null;
        // Only an optional minus and digits are read from the path, so "Language/de" gives null. A
        // run of digits beyond the range of long still throws NumberFormatException.
        return path != null && path.trim().matches("-?\\d+") ? Long.valueOf(path.trim()) : value;
    }

    /**
     * @param key
     *            The name of the value.
     * @return The value as number, null if it is missing.
     */
    public Integer getInt(String key) {
        Long value = getLong(key);
        // intValue keeps the low 32 bits, so 4294967297 gives 1.
        return value == null ? null : Integer.valueOf(value.intValue());
    }

    /**
     * @param keys
     *            The names to look for.
     * @return True if a value was sent under one of the names, or the path has a segment of one
     *         of them.
     */
    public boolean hasAny(String... keys) {
        // The map is asked for once per call.
        Map<String, Object> map = values.get();
        for (String key : keys) {
            // A segment counts even when it is a value, so hasAny("12") holds for
            // ".../SPWorkflowDocument/12".
            if (map.containsKey(key) || namedSegments.contains(key)) {
                return true;
            }
        }
        return false;
    }

    /**
     * @param key
     *            The name of the value.
     * @return The value as sent, empty if it is missing.
     */
    public Optional<Object> getOptional(String key) {
        // Only sent values; unlike getString, there is no fallback to the path.
        return Optional.ofNullable(values.get().get(key));
    }

    /**
     * @param keys
     *            The names to look for, in order.
     * @return The first of the names under which a value was sent, null if none was.
     */
    public String getOptionalParam(String... keys) {
        for (String key : keys) {
            // Through hasAny, a name that is only a path segment also counts.
            if (hasAny(key)) {
                return key;
            }
        }
        return null;
    }

    /**
     * @return The names under which values were sent.
     */
    public Set<String> getParamNames() {
        // Only sent names, not path segments; the map's own key set, not a copy.
        return values.get().keySet();
    }
}
