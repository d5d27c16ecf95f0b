package seltato;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Renders the items assigned to an object (user groups, certificate profiles, directories ...) as
 * the rows of a list view: "pattern/pattern_listview_start.html", the head row
 * "pattern/pattern_&lt;name&gt;_listhead.html", one "pattern/pattern_&lt;name&gt;_listitem.html"
 * a row (or "pattern/pattern_listview_empty.html") and "pattern/pattern_listview_end.html". The
 * items come as a map from the item name to the values of the item.
 */
public final class DataTableRenderer {

	private DataTableRenderer() {
	}

	/**
	 * Renders the assigned user groups, keyed by group name.
	 */
	public static StringBuilder render(RestRequestHandler handler, Map<String, Object> userGroups) {
		// The name "usergroup" selects pattern_usergroup_listhead.html and
		// pattern_usergroup_listitem.html.
		return renderTable(handler, userGroups, "usergroup");
	}

	/** Same as {@link #render(RestRequestHandler, Map)}. */
	public static StringBuilder renderUserGroups(RestRequestHandler handler, Map<String, Object> userGroups) {
		return render(handler, userGroups);
	}

	/** Same as {@link #render(RestRequestHandler, Map)}, for the generic user groups. */
	public static StringBuilder renderGenericGroupTable(RestRequestHandler handler, Map<String, Object> genericGroups) {
		// Generic groups use the user group patterns.
		return render(handler, genericGroups);
	}

	/**
	 * Renders the assigned certificate profiles, keyed by profile name.
	 */
	public static StringBuilder renderCertProfiles(RestRequestHandler handler,
			Map<String, Map<String, Object>> certProfiles) {
		return renderTable(handler, certProfiles, "certprofile");
	}

	/**
	 * Renders the expiry warnings of a certificate profile, keyed by the warning.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static StringBuilder renderExpiryWarnings(RestRequestHandler handler, Map expiryWarnings) {
		// The raw map is cast without a check; entries whose values are not maps are skipped
		// later.
		return renderTable(handler, (Map<String, Object>) expiryWarnings, "certexpirywarn");
	}

	/**
	 * Renders the DNS domains a certificate profile allows, keyed by the domain.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static StringBuilder renderDnsDomains(RestRequestHandler handler, Map dnsDomains) {
		return renderTable(handler, (Map<String, Object>) dnsDomains, "certdnsdomain");
	}

	/**
	 * Renders the history of a smartcard, keyed by its entries.
	 */
	public static StringBuilder renderSmartcardHistory(RestRequestHandler handler, Map<String, Object> history) {
		return renderTable(handler, history, "smartcardhistory");
	}

	/**
	 * Renders the assigned external LDAP directories, keyed by directory name.
	 */
	public static StringBuilder renderExtLdapDirs(RestRequestHandler handler,
			Map<String, Map<String, Object>> extLdapDirs) {
		return renderTable(handler, extLdapDirs, "extldapdir");
	}

	/**
	 * Renders the user groups of the organisation an item is assigned for, keyed by group name.
	 */
	public static StringBuilder renderForUserGroups(RestRequestHandler handler,
			Map<String, Map<String, Object>> userGroups) {
		return renderTable(handler, userGroups, "forusergroup");
	}

	/**
	 * Renders the certificates of a user: the table of the soft key certificates followed by the
	 * table of the smartcard certificates.
	 */
	public static StringBuilder renderCertificatesTable(RestRequestHandler handler,
			Map<String, Object> softkeyCertificates, Map<String, Object> smartcardCertificates) {
		// Each table has its own start, head, empty and end patterns, so an empty soft key list
		// still shows its empty row above the smartcard table.
		StringBuilder html = renderTable(handler, softkeyCertificates, "softkeycertificate");
		html.append(renderTable(handler, smartcardCertificates, "smartcardcertificate"));
		return html;
	}

	/** Same as {@link #renderCertificatesTable(RestRequestHandler, Map, Map)}. */
	public static StringBuilder renderCertificates(RestRequestHandler handler,
			Map<String, Object> softkeyCertificates, Map<String, Object> smartcardCertificates) {
		return renderCertificatesTable(handler, softkeyCertificates, smartcardCertificates);
	}

	/**
	 * Renders data processes or data items, keyed by id, as a list view. With listPage the list page
	 * "pattern/pattern_&lt;name&gt;_list.html" comes first. With markAssigned every row gets
	 * "assigned", whether the item is among the assigned items, and the values of its assignment
	 * (such as "includechildren" of a process).
	 */
	@SuppressWarnings("unchecked")
	public static StringBuilder render(RestRequestHandler handler, Map<String, Object> items,
			Map<String, Object> assignedItems, String name, boolean listPage, boolean markAssigned) {
		// Keeps the order of items.
		Map<String, Object> rows = new LinkedHashMap<>();
		if (items != null) {
			for (Map.Entry<String, Object> item : items.entrySet()) {
				// Entries whose values are not maps are dropped here.
				if (!(item.getValue() instanceof Map<?, ?>)) {
					continue;
				}
				// A copy, so the assignment values and "assigned" are never written into the
				// caller's maps.
				Map<String, Object> row = new HashMap<>((Map<String, Object>) item.getValue());
				if (markAssigned) {
					Object assignment = assignedItems != null ? assignedItems.get(item.getKey()) : null;
					if (assignment instanceof Map<?, ?>) {
						// Assignment values go over the item's own values, so on an equal key the
						// assignment wins.
						row.putAll((Map<String, Object>) assignment);
					}
					// True for any non-null assignment, map or not: an assigned value of
					// Boolean.TRUE marks the row but adds no values.
					row.put("assigned", assignment != null);
				}
				rows.put(item.getKey(), row);
			}
		}
		StringBuilder html = new StringBuilder();
		if (listPage) {
			// The list page comes before the table and is not part of it.
			appendPattern(handler, html, "pattern/pattern_" + name + "_list.html");
		}
		html.append(renderTable(handler, rows, name));
		return html;
	}

	/** Same as {@link #render(RestRequestHandler, Map, Map, String, boolean, boolean)}. */
	public static StringBuilder renderAccessList(RestRequestHandler handler, Map<String, Object> items,
			Map<String, Object> assignedItems, String name, boolean listPage, boolean markAssigned) {
		return render(handler, items, assignedItems, name, listPage, markAssigned);
	}

	/**
	 * Renders the external user groups mapped to a user group, keyed by group name.
	 */
	public static StringBuilder renderExtGroupList(RestRequestHandler handler, Map<String, Object> extUserGroups) {
		return renderTable(handler, extUserGroups, "extusergroup");
	}

	/**
	 * Renders the IP ranges of a user group, keyed by range.
	 */
	public static StringBuilder renderIpRangeList(RestRequestHandler handler, Map<String, Object> ipRanges) {
		return renderTable(handler, ipRanges, "iprange");
	}

	@SuppressWarnings("unchecked")
	private static StringBuilder renderTable(RestRequestHandler handler, Map<String, ?> items, String name) {
		StringBuilder html = new StringBuilder();
		// Order: start, head, then the rows or the empty pattern, then end.
		appendPattern(handler, html, "pattern/pattern_listview_start.html");
		appendPattern(handler, html, "pattern/pattern_" + name + "_listhead.html");
		List<Map<String, Object>> rows = new ArrayList<>();
		if (items != null) {
			for (Object item : items.values()) {
				// only the item maps are rows; other entries such as counts are skipped
				if (item instanceof Map<?, ?>) {
					rows.add((Map<String, Object>) item);
				}
			}
		}
		// A null map, an empty one, or one with no map values gives the empty pattern.
		if (rows.isEmpty()) {
			appendPattern(handler, html, "pattern/pattern_listview_empty.html");
		} else {
			html.append(TemplateRenderer.renderList(handler, rows, name, false));
		}
		appendPattern(handler, html, "pattern/pattern_listview_end.html");
		return html;
	}

	private static void appendPattern(RestRequestHandler handler, StringBuilder html, String patternPath) {
		// A template for which loadTemplate returns null is left out without error, so only that
		// part of the table is absent.
		StringBuilder pattern = handler.loadTemplate(patternPath);
		if (pattern != null) {
			html.append(pattern);
		}
	}
}
