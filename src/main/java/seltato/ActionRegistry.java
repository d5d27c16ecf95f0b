package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import welroren.workflow.bo.DataProcess;

/**
 * Finds the data process rights (the actions a user may be granted) by their full dotted names, e.g.
 * "welroren.secsignid.rest.v1.SecSignId.createSecSignId".
 */
public final class ActionRegistry {

	private ActionRegistry() {
	}

	/**
	 * Lists the full names of the rights below the prefix, that is the names that start with the prefix and
	 * a dot.
	 *
	 * @return the names, or an empty array when there are none or the rights cannot be read
	 */
	public static String[] findRights(String prefix, AppContext appContext, Connection conn) {
		List<String> names = new ArrayList<>();
		// A null prefix yields an empty array without reading the rights.
		if (prefix == null) {
			return new String[0];
		}
		try {
			List<DataProcess> processes = new DataProcessService(appContext, null).listProcesses(conn, false);
			// All processes are indexed first, so a parent is found whatever its place in the
			// list.
			Map<Long, DataProcess> byId = new HashMap<>();
			for (DataProcess process : processes) {
				byId.put(process.getId(), process);
			}
			for (DataProcess process : processes) {
				String name = fullName(process, byId);
				// The dot keeps out siblings that only share a leading text, and the prefix
				// itself. With prefix "a.b", "a.b.c" matches, but "a.bc.d" and "a.b" do not.
				if (name != null && name.startsWith(prefix + ".")) {
					names.add(name);
				}
			}
		} catch (SQLException e) {
			// The error is logged, not thrown; the caller gets the empty array.
			Logger.logException(e, "Cannot read the data process rights below '" + prefix + "'.");
		}
		return names.toArray(new String[0]);
	}

	/**
	 * The short names from the root down to the process, joined by dots.
	 */
	private static String fullName(DataProcess process, Map<Long, DataProcess> byId) {
		StringBuilder name = new StringBuilder();
		DataProcess current = process;
		// The depth bound stops at a broken parent chain that loops.
		for (int depth = 0; current != null && depth < byId.size() + 1; depth++) {
			if (current.getShortName() == null) {
				// A missing short name anywhere in the chain drops the whole process from the
				// result.
				return null;
			}
			// Each ancestor goes in front, with a dot after it. A process "create" under "rest"
			// gives "rest.create".
			name.insert(0, name.length() == 0 ? current.getShortName() : current.getShortName() + ".");
			// A parent id that is not among the listed processes ends the chain there, as if that
			// process were a root.
			current = current.getParentId() == null ? null : byId.get(current.getParentId());
		}
		return name.toString();
	}
}
