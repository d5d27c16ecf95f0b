/*
 * Serves the remote signature history over GET and POST, either as JSON or as an HTML list view.
 * GET dispatches on query parameters to one of four paths: action labels, the saved filter, a CSV
 * download, or the default listing. The listing builds one RemSigHstryView pattern from the
 * session org, sort, status filter, grouping and search, then runs it. It turns the records into
 * index-keyed maps, adds aggregate counts, renames aliased keys and fills action descriptions.
 * getTemplateBuilder later renders resultMap using the columns and aggregatedColumns fields that
 * the listing path sets, so the listing must run before rendering. POST only stores the filter
 * setting.
 */
package seltato;

import java.io.ByteArrayOutputStream;
import java.net.HttpURLConnection;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.jetbrains.annotations.NotNull;

import welroren.secpki.bo.RemSigHstryConf;
import welroren.secpki.bo.RemSigHstryView;
import welroren.secpki.bo.SigHistSettings;

/**
 * Results are collected in the inherited resultMap, which getTemplateBuilder reads back when the
 * response is rendered as HTML.
 */
public class RemSigHstryHandler extends RestRequestHandler {

	/**
	 * Maps each list-view field name to the label code shown as its column header; buildHeaderRow
	 * falls back to the field name when a key is missing, and isKnownColumn also accepts these
	 * keys for sorting.
	 */
	private static final Map<String, String> columnCodes = new HashMap<String, String>() {{
		put("useridid", "94000027"); //userid
		put("department", "70000179");
		put("username", "70000141");
		put("orgid", "94000050"); //cert orgid
		put("firstname", "70000188");
		put("surname", "70000189");
		put("mail", "81000013");
		put("portfolioid","81000035");
		put("doneactiondescription","94000075");
		put("doneaction","81001123");
		put("wflstepid","70000749");
		put("wflaction","81001122");
		put("wfldoc","70000142");
		put("datecreated", 		"94000073");
		put("remotesigproviderid", "94000051");
		put("remotesigprocessstatus", "94000052");
		put("remotesigprovidername", "94000061");
		put("remotesigtype", "94000074");
		put("ipaddress", "94000048");
		put("useragent", "51012380");
		put("identificationtype", "70000044");
		put("smscount", "51012561");
	}};

	/**
	 * Header label codes for the aggregate summary row; "id" is included because computeAggregates
	 * always stores the entry count under that key.
	 */
	private static final Map<String, String> aggregatedColumnCodes = new HashMap<String, String>() {{
		put("department", "94000064");
		put("username", "94000063");
		put("mail", "94000062");
		put("portfolioid", "94000069");
		put("doneaction", "94000070");
		put("wfldoc","94000065");
		put("remotesigprovidername", "94000066");
		put("ipaddress", "94000067");
		put("smscount","94000068");
		put("id", "94000071");
	}};

	/**
	 * Maps names used in the record data and configuration (keys) to the names the list view and
	 * templates use (values). mapFieldNames and mapAliasedKeys translate key to value; applySort
	 * searches the other way. Every value occurs once, so that reverse lookup cannot be ambiguous.
	 */
	private static final Map<String, String> fieldAliases = new HashMap<String, String>() {{
		put("lastname", "surname");
		put("emailaddress", "mail");

		put("actiontypedesc", "doneactiondescription");
		put("actiontypeid", "doneaction");
		put("workflowstepid", "wflstepid");
		put("wflactiontypeid", "wflaction");
		put("documentname", "wfldoc");
		put("remsigprovtypeid","remotesigproviderid");
		put("remsigactiontypeid",  "remotesigprocessstatus");
		put("shortname", "remotesigprovidername");
		put("signaturetype", "remotesigtype");
		put("browseripaddr", "ipaddress");
		put("browseruseragent", "useragent");
	}};

	/**
	 * Visible column names after alias mapping, set by loadColumns during the listing path and
	 * read when rendering; null until buildHistoryEntries has run.
	 */
	private List<String> columns;

	/**
	 * Export column names after alias mapping, set alongside columns and used only for the
	 * aggregation header and row template.
	 */
	private List<String> aggregatedColumns;

	/**
	 * The filter holds java.util.Date values under "from" and "until", as built by executeGet. The
	 * finished file ends up under the "download" key of resultMap.
	 */
	private void exportCsv(Map<String, Object> filter, AppContext appContext, Connection connection) throws ErrorCodeException,
			StatusException {
		// Uses the same permission as the on-screen history, so anyone allowed to view can also
		// download.
		if (!AccessChecker.isAllowed("welroren.secsignid.rest.v1.RemoteSignatureHistory.getRemoteSignatureHistory",
				(RequestContext) appContext, connection)) {
			throw new ErrorCodeException(
					"User '" + AccessChecker.getCurrentUserName() + "' is not allowed to get/download remote signature history.",
					HttpURLConnection.HTTP_FORBIDDEN);
		}

		final RemSigHstryConfService service = new RemSigHstryConfService(appContext, getAuthContext());
		final RemSigHstryConf conf;
		try {
            // Both failure types are wrapped into one StatusException, so callers only see
            // StatusException for a missing or unreadable configuration.
            conf = service.findHistoryConfig(getSessionOrgId(), connection);
        } catch (StatusException | SQLException e) {
			throw new StatusException("Error while determining the remote signature provider history configuration for download."
					+ " Reason: " + e.getLocalizedMessage(), e);
        }

		// Produces an eight-digit date, a literal T, six digits of time and an offset without
		// colon such as +0100, which avoids characters that are awkward in file names.
		final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd'T'HHmmssXX");
		Date fromDate = null;
		Date untilDate = null;
		// The name grows by the optional "_from_" and "_until_" stamps and always ends with the
		// export time and ".csv", for example base_from_<stamp>_exported_at_<stamp>.csv when only
		// "from" was given.
		String filename = "secsign_signaturehistory_export";
		final String exportFilename;
		try {
			if (filter.get("from") != null) {
				fromDate = (Date) filter.get("from");
				String dateString = dateFormat.format(fromDate);
				filename += "_from_" + dateString;
			}
			if (filter.get("until") != null) {
				untilDate = (Date) filter.get("until");
				String dateString = dateFormat.format(untilDate);
				filename += "_until_" + dateString;
			}
			String exportDate = dateFormat.format(new Date());
			filename += "_exported_at_" + exportDate;
			exportFilename = filename + ".csv";
		} catch (Exception e) {
			throw new StatusException("Error formatting timestamps for csv export filename"
					+ " 'fromDate'=" + fromDate + " and 'untilDate'=" + untilDate + " Reason: " + e.getLocalizedMessage(), e);
		}

		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The writer is closed when this block ends, which is before the buffered bytes are read
		// further down.
		try(CsvWriter writer = new CsvWriter(out)) {
			String[] fieldsToWrite = service.visibleColumnArray(conf);
			// An optional comma list that narrows the configured visible columns while keeping
			// their configured order: visible [a, b, c] with "c,a" yields [a, c]. Names not
			// visible are ignored, and parts are not trimmed, so " a" does not match "a".
			final String selectedColumnsParameter = getParameter("exportedfields");
			if (selectedColumnsParameter != null) {
				List<String> selectedFields = Arrays.asList(selectedColumnsParameter.split(","));
				List<String> filteredFields = new ArrayList<>();
				for (String field : fieldsToWrite) {
					if (selectedFields.contains(field)) {
						filteredFields.add(field);
					}
				}
				fieldsToWrite = filteredFields.toArray(new String[0]);
			}
			writer.writeHeader(fieldsToWrite);

			// When extra fields are configured, their names go through a second writeHeader call
			// after the selected fields.
			if (conf.getExtraFields() != null) {
				writer.writeHeader(conf.getExtraFields());
			}

			RemSigHstryView pattern = buildRecordView(conf, appContext);

			// condition operators: 10 = between, 7 = after, 8 = before
			if (filter.containsKey("from") && filter.containsKey("until")) {
				pattern.addCondition("dateCreated", 10, fromDate, untilDate);
			}
			if (filter.containsKey("from") && !filter.containsKey("until")) {
				pattern.addCondition("dateCreated", 7, fromDate);
			}
			if (filter.containsKey("until") && !filter.containsKey("from")) {
				pattern.addCondition("dateCreated", 8, untilDate);
			}

			// queryRecords requires an org id on the pattern, which buildRecordView always sets.
			writer.writeRows(queryRecords(pattern, appContext, connection));
		} catch (Exception e) {
			throw new StatusException("Error while preparing CSV export. Reason: " + e.getLocalizedMessage(), e);
		}

		try {
			// Passes the loaded configuration together with a fresh RemSigHstryConf whose only set
			// value is the loaded configuration's id.
			final RemSigHstryConf filterIdSelection = new RemSigHstryConf();
			filterIdSelection.setId(conf.getId());
			service.updateConfig(conf, filterIdSelection, connection);
		} catch(StatusException | SQLException | DatabaseException2 e) {
			throw new StatusException("Error while saving the remote signature provider history configuration for export."
					+ " Reason: " + e.getLocalizedMessage(), e);
		}

		// Built only after the writer block and the configuration update succeeded, so a failed
		// export leaves no "download" entry.
		HttpResponse httpResponse = new HttpResponse(out.toByteArray(), exportFilename);
		resultMap.put("download", httpResponse);
	}

	/**
	 * Order matters here. loadColumns must run first so the column fields exist for rendering.
	 * Aggregation counts the raw record keys produced by toDataMap, so it runs before
	 * mapAliasedKeys renames them. fillDoneActionDescriptions reads "doneaction", which only
	 * exists after the rename from "actiontypeid".
	 */
	private Map<String, Object> buildHistoryEntries(AppContext appContext, Connection connection)
			throws ErrorCodeException, StatusException, SQLException {
		if (!AccessChecker.isAllowed("welroren.secsignid.rest.v1.RemoteSignatureHistory.getRemoteSignatureHistory",
				(RequestContext) appContext, connection)) {
			throw new ErrorCodeException(
					"User '" + AccessChecker.getCurrentUserName() + "' is not allowed to view remote signature history.",
					HttpURLConnection.HTTP_FORBIDDEN);
		}

		final RemSigHstryConfService service = new RemSigHstryConfService(appContext, getAuthContext());
		final RemSigHstryConf conf = service.findHistoryConfig(getSessionOrgId(), connection);
		// Holds the names from a separate exportColumns call, not the list that mapFieldNames
		// rewrote into aggregatedColumns, so aggregation matches the unrenamed record keys.
		final List<String> aggregationOrder = loadColumns(conf, service);

		final RemSigHstryView pattern = new RemSigHstryView();
		pattern.setOrgId(getSessionOrgId());

		applySort(pattern);

		try {
			applyStatusFilter(pattern, conf);
		} catch (JoinException e1) {
			throw new StatusException("Could not retrieve entries from database. Condition invalid.", e1);
		}

		try {
			applyGrouping(pattern);
		} catch (DatabaseException2 e) {
			throw new StatusException("Could not retrieve entries from database. Condition invalid.", e);
		}

		try {
			applySearch(pattern);
		} catch (DatabaseException2 e) {
			throw new StatusException("Could not retrieve entries from database. Condition invalid.", e);
		}

		final Map<String, Object> entries = queryEntries(pattern, appContext, connection);
		addAggregation(entries, aggregationOrder, conf);

		mapAliasedKeys(entries);

		fillDoneActionDescriptions(entries);

		putDateFormat(entries, conf);

		return entries;
	}

	private Map<String, Object> queryEntries(@NotNull final RemSigHstryView pattern, AppContext appContext, Connection connection)
			throws SQLException, ErrorCodeException {
		Objects.requireNonNull(pattern, "Given select pattern must not be null.");

		// Shares the record query and action-label mapping with the CSV export.
		final List<RemSigHstryView> records = queryRecords(pattern, appContext, connection);

		// LinkedHashMap keeps the query's sort order; keys are "0", "1", "2" and so on in that
		// order.
		final LinkedHashMap<String, Object> entries = new LinkedHashMap<>();
		// An AtomicInteger gives the lambda a mutable counter, which a plain local int cannot
		// provide inside forEach.
		final AtomicInteger counter = new AtomicInteger();
		records.forEach(view -> entries.put(String.valueOf(counter.getAndIncrement()), toDataMap(view)));
		return entries;
	}

	/**
	 * For rendering the date correctly in the web UI, date format gets passed to the template.
	 *
	 * @param entries Entries to add the date format to.
	 * @param conf    Configuration to get the date format from.
	 */
	private void putDateFormat(@NotNull Map<String, Object> entries, @NotNull RemSigHstryConf conf) {
		// Returns before the null checks, so JSON requests skip validation and get no "dateFormat"
		// key.
		if (!shouldPutDateFormat()) {
			return;
		}
		Objects.requireNonNull(entries, "Given history entries map must not be null.");
		Objects.requireNonNull(conf, "Given configuration must not be null.");

		final String configDateFormat = conf.getDateFormat();
		if (configDateFormat != null) {
			entries.put("dateFormat", configDateFormat);
		}
	}

	/**
	 * The date format is only needed when the page is rendered for the web UI, not for JSON
	 * answers.
	 */
	private boolean shouldPutDateFormat() {
		return !isJsonRequest();
	}

	/**
	 * Defaults to newest first. A sort value that is an alias target is first turned back into its
	 * data-side name: sort=mail&order=desc becomes "emailaddress DESC". Only the exact lowercase
	 * "desc" gives descending; "DESC" or a missing order gives ASC. An unknown field keeps the
	 * default, so only names from the three maps ever reach setOrderBy.
	 */
	private void applySort(@NotNull final RemSigHstryView pattern) {
		Objects.requireNonNull(pattern, "Given select pattern must not be null.");

		String sortValue = "datecreated DESC";
		if (hasParameter("sort")) {
			String sortField = getParameter("sort");
			String order = hasParameter("order") ? getParameter("order") : null;
			if (fieldAliases.containsValue(sortField)) {
				for (Map.Entry<String, String> entry : fieldAliases.entrySet()) {
					if (entry.getValue().equals(sortField)) {
						sortField = entry.getKey();
						break;
					}
				}
			}
			if (isKnownColumn(sortField)) {
				sortValue = sortField + ("desc".equals(order) ? " DESC" : " ASC");
			}
		}
		pattern.setOrderBy(sortValue);
	}

	/**
	 * A name counts as known if it appears as a key in any of the three column maps; null is never
	 * known.
	 */
	private static boolean isKnownColumn(String name) {
		return name != null && (columnCodes.containsKey(name) || fieldAliases.containsKey(name)
				|| aggregatedColumnCodes.containsKey(name));
	}

	/**
	 * Renames alias keys inside every map-valued entry, for example {"emailaddress": "x"} becomes
	 * {"mail": "x"}. Renames are collected first and applied after the loop, because removing keys
	 * while iterating dataMap would throw ConcurrentModificationException. If both an alias and
	 * its target exist, the target takes the alias's value. Non-map values such as strings are
	 * left alone.
	 */
	private static void mapAliasedKeys(Map<String, Object> entries) {
		final List<String> aliasNames = new ArrayList<>(fieldAliases.keySet());

		for (Map.Entry<String, Object> entry : entries.entrySet()) {
			if (!(entry.getValue() instanceof Map)) {
				continue;
			}
			@SuppressWarnings("unchecked") Map<String, Object> dataMap = ((Map<String, Object>) entry.getValue());
			final List<String> aliasesToReplace = new ArrayList<>();
			final Map<String, Object> replacementMap = new HashMap<>();
			for (Map.Entry<String, Object> dataEntry : dataMap.entrySet()) {
				final String fieldName = dataEntry.getKey();
				if (aliasNames.contains(fieldName)) {
					replacementMap.put(fieldAliases.get(fieldName), dataEntry.getValue());
					aliasesToReplace.add(fieldName);
				}
			}
			for (String alias : aliasesToReplace) {
				dataMap.remove(alias);
			}
			dataMap.putAll(replacementMap);
		}
	}

	/**
	 * @return An ordered list of all columns configured for aggregation.
	 */
	@NotNull
	private List<String> loadColumns(final RemSigHstryConf conf, RemSigHstryConfService service) {
		// Also the only place that sets the columns and aggregatedColumns fields used when
		// rendering.
		columns = mapFieldNames(service.visibleColumns(conf));
		aggregatedColumns = mapFieldNames(service.exportColumns(conf));
		return service.exportColumns(conf);
	}

	/**
	 * Rewrites the given list in place and returns that same list, so it must support set():
	 * ["lastname", "id"] becomes ["surname", "id"]. Names without an alias stay unchanged.
	 */
	private static List<String> mapFieldNames(@NotNull List<String> names) {
		Objects.requireNonNull(names, "Given list must not be null.");

		for (int i = 0; i < names.size(); i++) {
			final String name = names.get(i);
			if (fieldAliases.containsKey(name)) {
				names.set(i, fieldAliases.get(name)); // override with mapped name
			}
		}
		return names;
	}

	/**
	 * Turns the configured comma list of status codes into one OR condition. "0" selects the field
	 * remSigActionTypeId; "1" to "3" require that action type id. The entry at index 0 configures
	 * the base condition itself, each later one becomes an alternative, and unknown codes are
	 * skipped. For example "1,3" yields action type 1 OR action type 3. An empty setting adds no
	 * condition.
	 */
	private static void applyStatusFilter(@NotNull RemSigHstryView pattern, @NotNull RemSigHstryConf conf) throws JoinException {
		Objects.requireNonNull(pattern, "Given select pattern must not be null.");
		Objects.requireNonNull(conf, "Given configuration must not be null.");

		// get exported fields as string
		final String exportedFields = conf.getExportedFields();
		if(StringUtils.isEmpty(exportedFields)) {
			return;
		}

		// split according to comma
		final String[] split = exportedFields.split(",");

		// apply each id as OR condition
		final RemSigHstryView condition = new RemSigHstryView();
		for (int i = 0; i < split.length; i++) {
			final String filterAction = split[i];
			final RemSigHstryView altConditionView = (i == 0) ? condition : new RemSigHstryView();
			switch (filterAction) {
				case "0":
					altConditionView.selectFields("remSigActionTypeId");
					break;
				case "1":
					altConditionView.setActionTypeId(1L);
					break;
				case "2":
					altConditionView.setActionTypeId(2L);
					break;
				case "3":
					altConditionView.setActionTypeId(3L);
					break;
				default:
					// Invalid filter action. Skip.
					continue;
			}
			if (i != 0) {
				condition.addAlternative(altConditionView);
			}
		}
		pattern.setCondition(condition);
	}

	/**
	 * A missing or empty "search" parameter leaves the pattern without a search condition.
	 */
	private void applySearch(@NotNull final RemSigHstryView pattern) throws DatabaseException2 {
		Objects.requireNonNull(pattern, "Given select pattern must not be null.");

		final String searchValue = hasParameter("search") ? getParameter("search") : "";
		if (StringUtils.isEmpty(searchValue)) {
			return;
		}
		pattern.setCondition(searchPattern(searchValue));
	}

	@NotNull
	private static RemSigHstryView searchPattern(String searchValue) throws DatabaseException2 {
		final List<String> searchColumns = new ArrayList<>(AggregationGroup.getFieldTypes().keySet());
		final RemSigHstryView pattern = new RemSigHstryView();
		for (int i = 0; i < searchColumns.size(); i++) {
			final String column = searchColumns.get(i);
			final RemSigHstryView altView = (i == 0) ? pattern : new RemSigHstryView();
			// condition operator 5 = like
			altView.setPatternCondition(column, 5, '%' + searchValue + '%');
			if (i != 0) {
				pattern.addAlternative(altView);
			}
		}
		return pattern;
	}

	/**
	 * A missing or unrecognised "group" changes nothing. ACTIONTYPE without "type" and DURATION
	 * without both dates only log and return the ungrouped list. For DURATION an empty "from"
	 * means epoch 0 and an empty "until" means now, so from=1000 alone yields the range from 1000
	 * ms to the current time. A non-numeric value throws NumberFormatException out of this method.
	 */
	private void applyGrouping(@NotNull final RemSigHstryView pattern) throws DatabaseException2 {
		Objects.requireNonNull(pattern, "Given select pattern must not be null.");

		final AggregationGroup currentGroup = currentGroup();
		if (currentGroup == null) {
			return;
		}

		switch (currentGroup) {
			case ORG:
				pattern.setOrgId(getSessionOrgId());
				break;
			case INTERNAL:
				pattern.groupBy("useridid");
				break;
			case EXTERNAL:
				pattern.selectFields("useridid");
				break;
			case ACTIONTYPE:
				if (!hasParameter("type")) {
					Logger.logError("No action type given for grouping by action type. Grouping impossible.");
					Logger.logInfo("Entries without grouping will be returned.");
					break;
				}
				pattern.setActionTypeId(getLongValue("type"));
				break;
			case DURATION:
				if (!hasParameter("from") && !hasParameter("until")) {
					Logger.logError("No date given for grouping by duration. Grouping impossible.");
					Logger.logInfo("Entries without grouping will be returned.");
					break;
				}
				String fromValue = getParameter("from");
				Long from = StringUtils.isEmpty(fromValue) ? 0L : Long.valueOf(fromValue);
				String untilValue = getParameter("until");
				Long until = StringUtils.isEmpty(untilValue) ? Instant.now().toEpochMilli() : Long.valueOf(untilValue);
				// condition operator 10 = between
				pattern.addCondition("dateCreated", 10, new Date(from), new Date(until));
				break;
			default:
				break;
		}
	}

	/**
	 * Runs only when a group or a search is active. aggregationOrder is split into columns counted
	 * by distinct values and columns listed in countModes. For example [username, smscount, id]
	 * gives unique [username] and count [smscount, id]. The result is stored under
	 * "aggregatedValues" next to the row entries.
	 */
	private void addAggregation(@NotNull final Map<String, Object> entries, @NotNull final List<String> aggregationOrder,
	                            @NotNull RemSigHstryConf conf) {
		Objects.requireNonNull(entries, "Given history entries map must not be null.");
		Objects.requireNonNull(aggregationOrder, "Given aggregation order must not be null.");
		Objects.requireNonNull(conf, "Given configuration must not be null.");

		final String searchValue = hasParameter("search") ? getParameter("search") : "";
		final AggregationGroup group = currentGroup();
		if (group == null && StringUtils.isEmpty(searchValue)) {
			return; // nothing to aggregate
		}

		final Map<String, Integer> aggregatedValues = new LinkedHashMap<>();
		final Map<String, Set<Object>> columns = new LinkedHashMap<>();
		final List<String> uniqueColumns = new ArrayList<>(aggregationOrder);
		uniqueColumns.removeAll(AggregationGroup.getCountModes().keySet());
		uniqueColumns.forEach(uniqueColumn -> columns.put(uniqueColumn, new HashSet<>()));
		final List<String> countColumns = new ArrayList<>(aggregationOrder);
		countColumns.retainAll(AggregationGroup.getCountModes().keySet());

		computeAggregates(entries, columns, aggregatedValues, uniqueColumns, countColumns);
		entries.put("aggregatedValues", aggregatedValues);

		setAggregationGroup(entries, group, searchValue, conf);
	}

	/**
	 * Fills aggregatedValues with one number per column. Unique columns count distinct non-null
	 * values: rows "a", "a", "b" give 2. For "countEntries" columns, each non-null value adds 1.
	 * For "countEntryValues" columns the values are summed, so smscount 2, null, 3 gives 5; those
	 * values must be Integers or the cast fails.
	 */
	private static void computeAggregates(@NotNull final Map<String, Object> entries, @NotNull final Map<String, Set<Object>> columns,
	                                      @NotNull final Map<String, Integer> aggregatedValues,
	                                      @NotNull final List<String> uniqueColumns, @NotNull final List<String> countColumns) {
		Objects.requireNonNull(entries, "Given history entries map must not be null.");
		Objects.requireNonNull(columns, "Given value sets must not be null.");
		Objects.requireNonNull(aggregatedValues, "Given aggregated values map must not be null.");
		Objects.requireNonNull(uniqueColumns, "Given uniquely counted keys list must not be null.");
		Objects.requireNonNull(countColumns, "Given not uniquely counted keys list must not be null.");

		// At this point entries holds only the record maps from queryEntries, which is what the
		// unchecked cast relies on.
		final Set<Map.Entry<String, Object>> entrySet = entries.entrySet();
		for (Map.Entry<String, Object> entry : entrySet) {
			@SuppressWarnings("unchecked")
            Map<String, Object> value = (Map<String, Object>) entry.getValue();
			for (String columnName : uniqueColumns) {
				if (!value.containsKey(columnName)) {
					continue;
				}
				if (value.get(columnName) == null) {
					continue;
				}
				final Set<Object> elementSet = columns.get(columnName);
				elementSet.add(value.get(columnName));
			}

			for (String columnName : countColumns) {
				if (!value.containsKey(columnName)) {
					continue;
				}
				String countType = AggregationGroup.getCountModes().get(columnName);
				if (countType.equals("countEntries")) { // count each individual entry
					int sum = aggregatedValues.getOrDefault(columnName, 0);
					aggregatedValues.put(columnName, sum + ((value.get(columnName) == null) ? 0 : 1));
				} else if (countType.equals("countEntryValues")) { // count the values of the individual entries
					int sum = aggregatedValues.getOrDefault(columnName, 0);
					aggregatedValues.put(columnName, sum + ((value.get(columnName) == null) ? 0 : (int) value.get(columnName)));
				}
			}
		}

		// Written after the loop so each unique column reports the final size of its value set;
		// empty sets give 0.
		columns.forEach((name, uniqueValues) -> aggregatedValues.put(name, uniqueValues.size()));

		// ensure that the count values are present even without entries
		if (entries.isEmpty()) {
			for (String columnName : countColumns) {
				aggregatedValues.put(columnName, 0);
			}
		}

		// use the id field to determine the entry count
		aggregatedValues.put("id", entries.size());
	}

	/**
	 * A non-empty search text becomes the group label as is. Otherwise currentGroup cannot be null
	 * here, because addAggregation returns early when both are absent. ACTIONTYPE and DURATION
	 * replace the generic group label with a specific one.
	 */
	private void setAggregationGroup(@NotNull final Map<String, Object> entries, AggregationGroup currentGroup,
	                                 String searchValue, RemSigHstryConf conf) {
		Objects.requireNonNull(entries, "Given history entries map must not be null.");
		Objects.requireNonNull(conf, "Given configuration must not be null.");

		if (!StringUtils.isEmpty(searchValue)) {
			entries.put("aggregationGroup", searchValue);
		} else {
			String aggregationGroup = formatLabel(currentGroup.labelCode());
			if (currentGroup == AggregationGroup.ACTIONTYPE) {
				aggregationGroup = labelFor(getLongValue("type"));
			} else if (currentGroup == AggregationGroup.DURATION) {
				aggregationGroup = buildDurationLabel(conf);
			}
			entries.put("aggregationGroup", aggregationGroup);
		}
	}

	/**
	 * Reads "from" and "until" as epoch milliseconds and formats them with the configured date
	 * format, or "yyyyMMdd HHmmss" when none is set. Both present gives label 50010922 with from,
	 * then label 50010807 with until. Only until gives the second half alone. Only from replaces
	 * the builder with label 94000082 and the from date. Neither gives the DURATION group label.
	 */
	private String buildDurationLabel(@NotNull RemSigHstryConf conf) {
		Objects.requireNonNull(conf, "Given configuration must not be null.");

		final Long from = getLongValue("from");
		final Long until = getLongValue("until");

		// create date formatting
		String dateFormatString = conf.getDateFormat();
		final SimpleDateFormat dateFormat = new SimpleDateFormat(
				StringUtils.isEmpty(dateFormatString) ? "yyyyMMdd HHmmss" : dateFormatString);

		// create label
		StringBuilder aggregationLabelBuilder = new StringBuilder();
		if (from != null) {
			aggregationLabelBuilder.append(formatLabel("50010922")).append(' ')
					.append(dateFormat.format(new Date(from))).append(' ');
		}
		if (until != null) {
			aggregationLabelBuilder.append(formatLabel("50010807")).append(' ')
					.append(dateFormat.format(new Date(until)));
		} else {
			if (from != null) {
				aggregationLabelBuilder = new StringBuilder(formatLabel("94000082")).append(' ')
						.append(dateFormat.format(new Date(from)));
			} else {
				aggregationLabelBuilder.append(formatLabel(AggregationGroup.DURATION.labelCode()));
			}
		}
		return aggregationLabelBuilder.toString();
	}

	/**
	 * Matches case-insensitively, so group=actiontype yields ACTIONTYPE. Missing or unknown values
	 * yield null instead of throwing.
	 */
	private AggregationGroup currentGroup() {
		if (!hasParameter("group")) {
			return null;
		}
		final String key = getParameter("group");
		if (key == null) {
			return null;
		}
		try {
			return AggregationGroup.valueOf(key.toUpperCase());
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	/**
	 * Runs after mapAliasedKeys, so "doneaction" already holds the former "actiontypeid" value.
	 * Any existing description is overwritten. A null id gives an empty string, because labelOf
	 * returns "" and formatLabel leaves short strings untranslated.
	 */
	private void fillDoneActionDescriptions(@NotNull Map<String, Object> entries) {
		Objects.requireNonNull(entries, "Given history entries map must not be null.");

		for (Map.Entry<String, Object> entry : entries.entrySet()) {
			if (!(entry.getValue() instanceof Map)) {
				continue;
			}
			@SuppressWarnings("unchecked")
			Map<String, Object> dataMap = (Map<String, Object>) entry.getValue();
			final Long actionTypeId = MapValues.getLong(dataMap, "doneaction");
			dataMap.put("doneactiondescription", labelFor(actionTypeId));
		}
	}

	/**
	 * Removes the map from resultMap rather than only reading it. Since it is itself a Map,
	 * buildListView would otherwise render it as an extra row.
	 */
	private Map<String, String> takeReplacements() {
		Map<String, String> replacements = new HashMap<>();
		if (resultMap.containsKey("replacements")) {
			Object mapObj = resultMap.remove("replacements");
			if (mapObj instanceof Map) {
				//noinspection unchecked
				replacements.putAll(((Map<String, String>) mapObj));
			}
		}
		return replacements;
	}

	private Map<String, Object> buildReplacementsMap(AppContext appContext, Connection connection) throws StatusException, SQLException {
		// Copied into a new map and wrapped under "replacements", the key takeReplacements looks
		// for during rendering.
		final Map<String, String> replacementMap = new HashMap<>(buildPlaceholders(appContext, connection));
		final Map<String, Object> result = new HashMap<>();
		result.put("replacements", replacementMap);
		return result;
	}

	/**
	 * Loads the configuration again and exposes its values as %name% placeholders. String.valueOf
	 * turns a null value into the text "null".
	 */
	private Map<String, String> buildPlaceholders(AppContext appContext, Connection connection) throws StatusException, SQLException {
		final RemSigHstryConfService service = new RemSigHstryConfService(appContext, getAuthContext());
		final RemSigHstryConf conf = service.findHistoryConfig(getSessionOrgId(), connection);

		final Map<String, String> result = new HashMap<>();
		result.put("%enableRemSigHstry%", String.valueOf(conf.isEnabled()));
		result.put("%deleteAfterDays%", String.valueOf(conf.getDeleteAfterDays()));
		result.put("%username%", String.valueOf(conf.getUsername()));
		result.put("%firstname%", String.valueOf(conf.getFirstName()));
		result.put("%surname%", String.valueOf(conf.getSurname()));
		result.put("%mail%", String.valueOf(conf.getMail()));
		result.put("%smscount%", String.valueOf(conf.getSmsCount()));
		result.put("%department%", String.valueOf(conf.getDepartment()));
		result.put("%ipaddress%", String.valueOf(conf.getIpAddress()));
		result.put("%useragent%", String.valueOf(conf.getUserAgent()));

		return result;
	}

	/**
	 * Workflow action labels go under "wflactions". The other and additional labels share one map
	 * under "otheractions", where a later entry with the same id would replace an earlier one.
	 * Each label code is passed through translateTemplate first.
	 */
	private void putActionLabels() {
		final Map<Long, String> workflowActionTypes = new HashMap<>();
		final Map<Long, String> additionalActionTypes = new HashMap<>();
		for (Map.Entry<Long, String> entry : ActionLabels.workflowActionCodes().entrySet()) {
			final String textWrapped = entry.getValue();
			final StringBuilder sb = translateTemplate(new StringBuilder(textWrapped));
			final String text = sb.toString();
			workflowActionTypes.put(entry.getKey(), text);
		}
		for (Map.Entry<Long, String> entry : ActionLabels.otherActionCodes().entrySet()) {
			final String textWrapped = entry.getValue();
			final StringBuilder sb = translateTemplate(new StringBuilder(textWrapped));
			final String text = sb.toString();
			additionalActionTypes.put(entry.getKey(), text);
		}
		for (Map.Entry<Long, String> entry : ActionLabels.additionalActionCodes().entrySet()) {
			final String textWrapped = entry.getValue();
			final StringBuilder sb = translateTemplate(new StringBuilder(textWrapped));
			final String text = sb.toString();
			additionalActionTypes.put(entry.getKey(), text);
		}
		resultMap.put("wflactions", workflowActionTypes);
		resultMap.put("otheractions", additionalActionTypes);
	}

	/**
	 * Only the "filter" setting is copied into the response; other stored keys are ignored, and
	 * nothing is added when none are stored.
	 */
	private void loadFilterState(AppContext appContext, Connection connection) throws SQLException {
		final Map<String, Object> dbEntries = new SigHistSettingsDao(appContext, null).getKeyValueMap(getSessionOrgId(), connection);
		if (dbEntries.isEmpty()) {
			return;
		}
		if (dbEntries.containsKey("filter")) {
			resultMap.put("filter", dbEntries.get("filter"));
		}
	}

	/**
	 * Stores the raw "filter" parameter for the session org under the fixed key "filter", tagged
	 * with the current user's id. An empty value stores nothing.
	 */
	private void saveFilter(AppContext appContext, Connection connection) throws StatusException {
		final String paramValue = getParameter("filter");
		if(StringUtils.isEmpty(paramValue)) {
			return;
		}
		final SigHistSettingsDao settingsDao = new SigHistSettingsDao(appContext, null);
		final SigHistSettings settings = new SigHistSettings();
		settings.setOrgId(getSessionOrgId());
		settings.setSigName("filter"); // key
		settings.setValue(paramValue);
		settings.setUserIdId(AccessChecker.getSession().getUserIdId());
		settingsDao.insertOrUpdateSettings(settings, getSessionOrgId(), connection);
	}

	/**
	 * Precondition: the pattern must carry an org id, otherwise the query is refused. With no
	 * matches this returns an immutable empty list. Otherwise every record gets its action label
	 * set before being returned.
	 */
	private List<RemSigHstryView> queryRecords(@NotNull final RemSigHstryView pattern, AppContext appContext,Connection connection)
			throws SQLException, ErrorCodeException {
		Objects.requireNonNull(pattern, "Given RemSigHstryView pattern must not be null.");

		if (pattern.getOrgId() == null) {
			throw new ErrorCodeException("Cannot get list of remote signature entries: OrgID is null.");
		}

		final RemSigHstryViewService service = new RemSigHstryViewService(appContext, getAuthContext());
		final List<RemSigHstryView> records = service.findMatching(pattern, connection);

		if (records.isEmpty()) {
			return Collections.emptyList();
		}

		// map action labels
		for (RemSigHstryView record : records) {
			final String label = labelFor(record.getActionTypeId());
			record.setLabel(label);
		}

		return records;
	}

	/**
	 * Wraps the aggregate header row and one row template in the list-view markup. The %...%
	 * placeholders are filled later by buildAggregationView and the numeric text codes are handled
	 * by translateTemplate. It reads aggregatedColumns, so loadColumns must have run.
	 */
	private StringBuilder buildAggregationHeader() {
		final StringBuilder aggregationViewHeader = new StringBuilder();
		aggregationViewHeader.append("<div class=\"signature_history_aggregation-container\">");
		aggregationViewHeader.append("<div class=\"signature_history_aggregation-header\">");
		aggregationViewHeader.append("<p>94000072 <i><strong>%aggregationGroup%</strong></i></p>");
		aggregationViewHeader.append("<button type=\"button\" title=\"94000058\" class=\"signature_history_reset-group\" onclick=\"resetGroup()\"><i aria-hidden=\"true\" class=\"icon icon-cancel\"><!-- reset group --></i> 94000057</button>");
		aggregationViewHeader.append("</div>");
		aggregationViewHeader.append("<div id=\"listviewwrapper\" class=\"listviewwrapper\">");
		aggregationViewHeader.append("<div id=\"listview\" class=\"listview %classname% %patternname%\" ")
				.append("page=\"0\" ")
				.append("data-url=\"%resturl%\" ")
				.append("data-meta=\"%meta%\" ")
				.append("data-asc=\"%asc%\" ")
				.append("data-sortbycolumn=\"%sortByColumn%\" ")
				.append("data-startindexlist=\"%resultListStartIndex%\" ")
				.append("data-numofmaxentries=\"%resultListMaxLen%\" ")
				.append("data-numofentriesinlist=\"%overallResultCount%\">");
		aggregationViewHeader.append(buildHeaderRow(aggregatedColumns,aggregatedColumnCodes, true));
		aggregationViewHeader.append(buildRowTemplate(aggregatedColumns,true));
		aggregationViewHeader.append("</div>"); // listview
		aggregationViewHeader.append("<div style=\"width:100%;clear:both;\"></div>");
		aggregationViewHeader.append("</div>"); // listviewwrapper
		aggregationViewHeader.append("<p id=\"signature_history_table-description-text\">94000076<br />94000077</p>");
		aggregationViewHeader.append("</div>"); // signature_history_aggregation-container

		return translateTemplate(aggregationViewHeader);
	}

	/**
	 * The columnCodes parameter shadows the static field of the same name. With the flag set, each
	 * header class gets an "_aggregated" suffix so it does not clash with the normal list columns.
	 */
	private StringBuilder buildHeaderRow(List<String> aggregationOrder, Map<String, String> columnCodes, boolean useAggregationOrder) {
		final StringBuilder headerRowBuilder = new StringBuilder();
		headerRowBuilder.append("<div class=\"li signature_history head nosort\" ").append("asc=\"%asc%\">");
		for (String keyCode : aggregationOrder) {
			final String labelKey = useAggregationOrder ? keyCode + "_aggregated" : keyCode;
			final String label = columnCodes.getOrDefault(keyCode, keyCode);
			headerRowBuilder.append("<div class=\"label ").append(labelKey).append("\">").append(label).append("</div>");
		}
		headerRowBuilder.append("</div>");
		return translateTemplate(headerRowBuilder);
	}

	/**
	 * For ["mail"] without the flag this builds a div with attribute mail="%mail%" wrapping a div
	 * with class "mail" whose title and text are %mail%. With the flag, the attribute names and
	 * classes become "mail_aggregated" while the placeholders stay %mail%, so aggregate values
	 * still fill in by plain column name.
	 */
	private static StringBuilder buildRowTemplate(List<String> aggregationOrder, boolean useAggregationOrder) {
		final StringBuilder rowTemplateBuilder = new StringBuilder();
		rowTemplateBuilder.append("<div class=\"li signature_history\"");
		for (String keyCode : aggregationOrder) {
			final String labelKey = useAggregationOrder ? keyCode + "_aggregated" : keyCode;
			rowTemplateBuilder.append(' ').append(labelKey).append("=\"").append('%').append(keyCode).append("%\"");
		}
		rowTemplateBuilder.append('>');
		for (String keyCode : aggregationOrder) {
			final String labelKey = useAggregationOrder ? keyCode + "_aggregated" : keyCode;
			rowTemplateBuilder.append("<div class=\"").append(labelKey).append("\" title=\"").append('%').append(keyCode)
					.append("%\">%").append(keyCode).append("%</div>");
		}
		rowTemplateBuilder.append("</div>");
		return rowTemplateBuilder;
	}

	/**
	 * Returns nothing unless addAggregation produced values. The values are removed from resultMap
	 * because, being a Map, they would otherwise be rendered as a normal row by buildListView,
	 * which runs afterwards.
	 */
	private StringBuilder buildAggregationView(String dateFormat) {
		if (!resultMap.containsKey("aggregatedValues")) {
			return new StringBuilder();
		}
		StringBuilder aggregationView = new StringBuilder();
		aggregationView.append(buildAggregationHeader());
		@SuppressWarnings("unchecked")
		final Map<String, Object> aggregatedValues = (Map<String, Object>) resultMap.remove("aggregatedValues");
		final Map<String, String> mergedValues = mergeTemplateValues(null, aggregatedValues, dateFormat);
		mergedValues.put("%aggregationGroup%", resultMap.getOrDefault("aggregationGroup", "").toString());
		StringUtils.replacePlaceholders(aggregationView, mergedValues);
		return aggregationView;
	}

	/**
	 * Each map-valued entry of resultMap becomes one row: a fresh copy of the template with its
	 * placeholders replaced. The reused builder is reset with setLength(0) before each copy.
	 * Non-map values such as "dateFormat" or "aggregationGroup" are skipped, and an empty
	 * resultMap shows the empty-list pattern instead.
	 */
	private StringBuilder buildListView(String dateFormat) {
		final StringBuilder listViewBuilder = new StringBuilder();
		if (resultMap.isEmpty()) {
			listViewBuilder.append(getPatternText("pattern/pattern_listview_empty.html"));
		} else {
			final List<String> keySet = new ArrayList<>(resultMap.keySet());
			final StringBuilder rowTemplate = buildRowTemplate(columns,false);
			final StringBuilder rowBuilder = new StringBuilder(rowTemplate);
			for (String key : keySet) {
				if (!(resultMap.get(key) instanceof Map)) {
					continue;
				}
				@SuppressWarnings("unchecked")
				final Map<String, Object> inner = (Map<String, Object>) resultMap.get(key);
				final Map<String, String> replacements = mergeTemplateValues(null,inner,dateFormat);
				rowBuilder.setLength(0);
				rowBuilder.append(rowTemplate);
				StringUtils.replacePlaceholders(rowBuilder, replacements);
				listViewBuilder.append(rowBuilder);
			}
		}
		return listViewBuilder;
	}

	/**
	 * Builds the export query on top of the service's default view. When the configuration lists
	 * exported ids, the condition selects remSigActionTypeId and adds each non-empty id as an
	 * alternative: ",1,,3" yields alternatives 1 and 3. A non-numeric id throws
	 * NumberFormatException, which exportCsv wraps into a StatusException.
	 */
	private RemSigHstryView buildRecordView(RemSigHstryConf conf, AppContext appContext) throws JoinException, DatabaseException2 {
		final RemSigHstryViewService service = new RemSigHstryViewService(appContext, null);
		final RemSigHstryView view = service.createDefaultView();
		final RemSigHstryView viewPattern = new RemSigHstryView();
		viewPattern.setOrgId(getSessionOrgId());

		if (StringUtils.isNotEmpty(conf.getExportedFields())) {
			// apply exported fields as disjunction, leaving out empty entries
			final RemSigHstryView outerCondition = new RemSigHstryView();
			outerCondition.selectFields("remSigActionTypeId");
			viewPattern.setCondition(outerCondition);
			for (String idString : conf.getExportedFields().split(",")) {
				if (StringUtils.isEmpty(idString)) {
					continue;
				}
				final Long actionTypeId = Long.valueOf(idString);
				final RemSigHstryView alternativeView = new RemSigHstryView();
				alternativeView.setActionTypeId(actionTypeId);
				outerCondition.addAlternative(alternativeView);
			}
		}

		viewPattern.setBaseView(view);
		return viewPattern;
	}

	@Override
	protected Set<Integer> getAllowedMethods() {
		return methodsGetPost;
	}

	@Override
	protected void executeGet(AppContext appContext, Connection connection) throws SQLException, StatusException, ErrorCodeException {
		// Only the first matching parameter is honoured, in this order, so a request with both
		// "availableActions" and "download" only returns the labels.
		if (isRedirectEnabled()) {
			throw wrongParameterCountError();
		} else if (hasParameter("availableActions")) {
			putActionLabels();
		} else if (hasParameter("filterState")) {
			loadFilterState(appContext, connection);
		} else if (hasParameter("download")) {
			// A "from" or "until" parameter that is present but yields no number is treated as
			// epoch 0; parsing failures are wrapped with the raw values in the message.
			Map<String, Object> filterMap = new HashMap<>();
			try {
				if (hasParameter("from")) {
					final Long from = getLongValue("from");
					filterMap.put("from", Date.from(Instant.ofEpochMilli(from != null ? from : 0L)));
				}
				if (hasParameter("until")) {
					final Long until = getLongValue("until");
					filterMap.put("until", Date.from(Instant.ofEpochMilli(until != null ? until : 0L)));
				}
			} catch (Exception e) {
				throw new StatusException("Error while parsing the epoch timestamps from the query parameters"
						+ " 'from'=" + getParameter("from") + " and 'until'=" + getParameter("until"), e);
			}
			exportCsv(filterMap, appContext, connection);
		} else {
			// Replaces resultMap entirely with the listing, then adds the configuration
			// placeholders under "replacements".
			resultMap = buildHistoryEntries(appContext, connection);
			resultMap.putAll(buildReplacementsMap(appContext, connection));
		}
	}

	@Override
	protected void executePost(AppContext appContext, Connection connection) throws ErrorCodeException, StatusException {
		// POST only stores a filter; without a "filter" parameter nothing happens.
		if (isRedirectEnabled()) {
			throw wrongParameterCountError();
		} else if (hasParameter("filter")) {
			saveFilter(appContext, connection);
		}
	}

	@Override
	protected void executePut(AppContext appContext, Connection connection) throws ErrorCodeException {
		throw methodNotAllowedError();
	}

	@Override
	public StringBuilder getTemplateBuilder() {
		Map<String, String> mergedValues;
		// Falls back to "yyyy-MM-dd HH:mm:ss" when the listing added no format, for example when
		// the configuration has none.
		final String dateFormat = resultMap.getOrDefault("dateFormat","yyyy-MM-dd HH:mm:ss").toString();
		addPagingInfo(mergedValues = new HashMap<>(), resultMap);
		// Taken out of resultMap before buildListView runs, so the placeholder map never turns
		// into a row.
		mergedValues.putAll(takeReplacements());

		StringBuilder template = new StringBuilder();
		template.append("<div class=\"signature_history_container\">");
		template.append(getPatternText("pattern/pattern_signature_history_list.html"));
		template.append(getPatternText("pattern/pattern_signature_history_menu.html"));
		template.append(getPatternText("pattern/pattern_signatureconfig_remsighistoryconf_dialog.html"));
		template.append(buildAggregationView(dateFormat));
		template.append(getPatternText("pattern/pattern_listview_start.html"));
		template.append(buildHeaderRow(columns,columnCodes,false));
		// Placeholders are replaced before the rows are appended, so values inside the row data
		// never go through a second placeholder pass.
		StringUtils.replacePlaceholders(template, mergedValues);
		template.append(buildListView(dateFormat));
		template.append(getPatternText("pattern/pattern_listview_end.html"));
		template.append("</div>");

		return template;
	}

	/**
	 * Strings shorter than two characters, including the empty string, are returned as is;
	 * everything else goes through translateTemplate.
	 */
	private String formatLabel(String keyCode) {
		final StringBuilder labelBuilder = new StringBuilder(keyCode);
		if (labelBuilder.length() < 2) {
			return labelBuilder.toString();
		}
		return translateTemplate(labelBuilder).toString();
	}

	private String labelFor(Long actionTypeId) {
		return formatLabel(ActionLabels.labelOf(actionTypeId));
	}

	/**
	 * Chosen by the "group" query parameter through currentGroup.
	 */
	enum AggregationGroup {
		ORG,
		INTERNAL,
		EXTERNAL,
		ACTIONTYPE,
		DURATION;

		/**
		 * The keys are the columns searchPattern matches. They use the data-side names such as
		 * lastname and emailaddress because the search runs against the query, not the renamed
		 * maps.
		 */
		private static final Map<String, String> fieldTypes = new HashMap<String, String>() {{
			put("username", "string");
			put("firstname", "string");
			put("lastname", "string");
			put("emailaddress", "string");
			put("department", "string");
			put("browseripaddr", "string");
			put("shortname", "string");
			put("documentname", "string");
		}};

		/**
		 * Columns counted instead of deduplicated: "countEntryValues" sums each row's value and
		 * "countEntries" adds one per non-null value.
		 */
		private static final Map<String, String> countModes = new HashMap<String, String>() {{
			put("smscount", "countEntryValues");
			put("id", "countEntries");
		}};

		private static Map<String, String> getFieldTypes() {
			return fieldTypes;
		}

		private static Map<String, String> getCountModes() {
			return countModes;
		}

		/**
		 * Returns the label code that setAggregationGroup and buildDurationLabel pass to
		 * formatLabel.
		 */
		private String labelCode() {
			switch (this) {
				case ORG:
					return "94000039";
				case INTERNAL:
					return "94000040";
				case EXTERNAL:
					return "94000041";
				case ACTIONTYPE:
					return "94000042";
				case DURATION:
					return "94000043";
				default:
					Logger.logError("Group not found: " + this);
					return "Unknown group";
			}
		}
	}

	/**
	 * Resolves action type ids to label codes, either from the workflow action type table or from
	 * the fixed ids 101 and 1001.
	 */
	private static class ActionLabels {

		/**
		 * Rebuilt on every call; for a shared id, later maps replace earlier ones, so the fixed
		 * codes win over workflow codes.
		 */
		private static Map<Long, String> allActionCodes() {
			Map<Long, String> labels = new HashMap<>();
			labels.putAll(workflowActionCodes());
			labels.putAll(otherActionCodes());
			labels.putAll(additionalActionCodes());
			return labels;
		}

		static Map<Long, String> workflowActionCodes() {
			return WorkflowActionTypeDao.getSigningTypeCodes();
		}

		static Map<Long, String> otherActionCodes() {
			Map<Long, String> labels = new HashMap<>();
			labels.put(101L, "82010000");
			return labels;
		}

		static Map<Long, String> additionalActionCodes() {
			final Map<Long, String> additional = new HashMap<>();
			additional.put(1001L, "82010001");
			return additional;
		}

		/**
		 * A null id gives "". An unknown id falls back to its decimal text, so 42 becomes "42",
		 * which formatLabel still passes through translateTemplate, while a single digit such as
		 * "5" is returned untranslated.
		 */
		static String labelOf(Long id) {
			if (id == null) {
				return "";
			}
			return allActionCodes().getOrDefault(id, id.toString());
		}
	}
}
