package seltato;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fills the HTML patterns of a REST resource with the values of result objects. A pattern names its
 * values as placeholders "%key%"; a result object is a map from the keys to the values.
 */
public final class TemplateRenderer {

	/** A placeholder: a name of letters, digits, '_', '-' or '.' between two '%'. */
	static final Pattern PLACEHOLDER = Pattern.compile("%[A-Za-z0-9_.\\-]+%");

	/** The page's CSRF token, which the page fills into the forms of its rendered parts. */
	static final String CSRF_TOKEN = "%csrf-token%";

	/**
	 * Only static methods; no instances.
	 */
	private TemplateRenderer() {
	}

	/**
	 * Renders the objects one after the other, each into its own copy of the item pattern of the name:
	 * "pattern/pattern_&lt;name&gt;_listitem.html", or with singleTemplate the one pattern
	 * "pattern/pattern_&lt;name&gt;.html".
	 *
	 * @return the rendered items; empty when there are no objects or no pattern
	 */
	public static StringBuilder renderList(RestRequestHandler handler, List<Map<String, Object>> objects,
			String name, boolean singleTemplate) {
		StringBuilder html = new StringBuilder();
		// Returns before the pattern is loaded, so an empty list logs no warning even when the
		// pattern is missing.
		if (objects == null || objects.isEmpty()) {
			return html;
		}
		// E.g. name "users" gives "pattern/pattern_users_listitem.html", or
		// "pattern/pattern_users.html" with singleTemplate.
		String patternPath = singleTemplate ? "pattern/pattern_" + name + ".html" : "pattern/pattern_" + name + "_listitem.html";
		StringBuilder pattern = handler.loadTemplate(patternPath);
		if (pattern == null) {
			Logger.logWarning("Cannot render the list '" + name + "': the pattern '" + patternPath + "' is missing.");
			return html;
		}
		for (Map<String, Object> object : objects) {
			// fill never changes the pattern, so every object starts from the same pattern;
			// unfilled placeholders stay for a later fill.
			html.append(fill(handler, pattern, object, false));
		}
		return html;
	}

	/**
	 * Renders one object into the details pattern of the name, "pattern/pattern_&lt;name&gt;_details.html".
	 * A result whose values are the entries of a list, keyed by id, renders each entry (a value that is
	 * itself a map) into its own copy of that pattern, one after the other, with the other values of the
	 * result (such as counts) as the entry's defaults. With renderRest the pattern's placeholders for
	 * which the object has no value are rendered as empty text (except the page's CSRF token), else they
	 * stay for a later fill, and an empty result renders nothing.
	 *
	 * @return the rendered details; empty when there is no pattern
	 */
	@SuppressWarnings("unchecked")
	public static StringBuilder renderMap(RestRequestHandler handler, Map<String, Object> object, String name,
			boolean renderRest) {
		String patternPath = "pattern/pattern_" + name + "_details.html";
		StringBuilder pattern = handler.loadTemplate(patternPath);
		if (pattern == null) {
			Logger.logWarning("Cannot render '" + name + "': the pattern '" + patternPath + "' is missing.");
			return new StringBuilder();
		}
		if (object == null || object.isEmpty()) {
			// An empty map with renderRest clears every placeholder except the CSRF token.
			return renderRest ? fill(handler, pattern, Map.of(), true) : new StringBuilder();
		}
		Map<String, Object> defaults = new HashMap<>(object);
		// defaults keeps only the values that are not maps; if none were removed, the object is
		// one record.
		defaults.values().removeIf(Map.class::isInstance);
		if (defaults.size() == object.size()) {
			return fill(handler, pattern, object, renderRest);
		}
		StringBuilder html = new StringBuilder();
		// E.g. {count=2, a={...}, b={...}} renders a and b, each with count=2, in the iteration
		// order of the given map.
		for (Object entry : object.values()) {
			if (entry instanceof Map<?, ?>) {
				Map<String, Object> values = new HashMap<>(defaults);
				// An entry's own values win over the defaults of the same key.
				values.putAll((Map<String, Object>) entry);
				html.append(fill(handler, pattern, values, renderRest));
			}
		}
		return html;
	}

	/**
	 * Fills the pattern's own placeholders; those in the inserted values stay as they are, as the
	 * browser reads them, and no later fill of the page matches them.
	 */
	private static StringBuilder fill(RestRequestHandler handler, StringBuilder pattern, Map<String, Object> object,
			boolean renderRest) {
		Map<String, String> values = handler.toStringMap(object);
		StringBuilder html = new StringBuilder();
		// The matcher scans the pattern once into a new builder, so inserted values are never
		// scanned again.
		Matcher placeholder = PLACEHOLDER.matcher(pattern);
		while (placeholder.find()) {
			String value = values.get(placeholder.group());
			// The CSRF token stays when it has no value, even with renderRest, so the page can
			// fill it later.
			if (value == null && (!renderRest || placeholder.group().equals(CSRF_TOKEN))) {
				value = placeholder.group();
			} else {
				value = StringUtils.escapeView(value);
			}
			// quoteReplacement makes '$' and '\' in values literal instead of group references.
			placeholder.appendReplacement(html, Matcher.quoteReplacement(value));
		}
		placeholder.appendTail(html);
		return html;
	}

	/**
	 * Renders the history of a soft sign unit (its entries keyed by entry) as the rows of a list
	 * view "softsignunithistory"; see {@link DataTableRenderer}.
	 */
	public static StringBuilder render(RestRequestHandler handler, Map<String, Object> history) {
		return DataTableRenderer.render(handler, history, null, "softsignunithistory", false, false);
	}

	/**
	 * Renders the user groups, keyed by group name, as the rows of a list view; see
	 * {@link DataTableRenderer#render(RestRequestHandler, Map)}.
	 */
	public static StringBuilder renderGroups(RestRequestHandler handler, Map<String, Object> groups) {
		return DataTableRenderer.render(handler, groups);
	}
}
