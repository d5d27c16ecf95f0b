/*
 * Serves REST requests for the entries of contact directories. GET lists the entries of one
 * directory or loads one entry. POST updates, copies or creates entries, or imports them from an
 * uploaded CSV file. PUT deletes a set of entries. Each execute method picks its branch by
 * matching the full request path against the static patterns and leaves its answer in the
 * inherited resultMap. The template and redirect methods then read that map, including the
 * percent-wrapped flags that executeGet adds, so they depend on executeGet having run first.
 */
package seltato;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import welroren.mobile.bo.CntReqStatusType;

public class ContactDirEntryResource extends RestRequestHandler {
    /**
     * Matches the entry list of one directory, e.g. /rest/v1/ContactDirEntry/ContactDirectory/42;
     * the directory id is then read back through getLongParam("ContactDirectory").
     */
    private final static Pattern contactDirectoryEntriesPattern = Pattern.compile("/rest/v1/ContactDirEntry/ContactDirectory/\\d+");
    private final static Pattern contactDirEntryPattern = Pattern.compile("/rest/v1/ContactDirEntry/\\d+");
    private final static Pattern copyEntryPattern = Pattern.compile("/rest/v1/ContactDirEntry/copy");
    /**
     * Pattern.toString returns the source regex, so this matches the directory path followed by
     * /CSVImport, e.g. /rest/v1/ContactDirEntry/ContactDirectory/42/CSVImport.
     */
    private final static Pattern csvImportPattern = Pattern.compile(contactDirectoryEntriesPattern + "/CSVImport");

    @Override
    protected Set<Integer> getAllowedMethods() {
        return defaultAllowedMethods;
    }

    @Override
    protected void executeGet(AppContext context, Connection con) throws ErrorCodeException, SQLException, StatusException {
        String urlPath = getFullPath();
        // Both checks use the anchored matches(), so at most one of the two ifs applies. A path
        // that matches neither leaves resultMap as it was.
        if (contactDirectoryEntriesPattern.matcher(urlPath).matches()) {
            Long contactDirectoryId = getLongParam("ContactDirectory");
            if (contactDirectoryId == null) {
                throw new ErrorCodeException("Error while fetching contact directory entries, contact directory id was null");
            }

            List<ContactResultTO> contactDirectoryEntries = SecPkiSessionRegistry.getInstance().getContactDirEntryFinder()
                    .getEntries(getTenantId(), getUserId(), contactDirectoryId);

            // Rows are keyed by entry id as a string. getSortedKeys in buildEntryListView later
            // walks these keys and casts each value back to a map.
            Map<String, Object> entries = new HashMap<>();
            for (ContactResultTO contactDirectoryEntry : contactDirectoryEntries) {
                Map<String, Object> props = TransferObject.toMap(contactDirectoryEntry);
                entries.put(String.valueOf(contactDirectoryEntry.getContactDirEntryId()), props);
            }

            // The flags share the map with the entry rows. Their keys are wrapped in percent
            // signs, and buildEntryListView removes them before it casts the remaining values to
            // maps.
            resultMap = entries;
            resultMap.put("%createallowed%", SecPkiSessionRegistry.getInstance().getContactDirectoryPermissions().isCreateAllowed(getTenantId(), getUserId(), contactDirectoryId));
            resultMap.put("%editallowed%", SecPkiSessionRegistry.getInstance().getContactDirectoryPermissions().isEditAllowed(getTenantId(), getUserId(), contactDirectoryId));
            resultMap.put("%mailissecsignid%", hasSingleEmailSignUpField());
        }

        if (contactDirEntryPattern.matcher(urlPath).matches()) {
            Long contactDirectoryEntryId = getLongParam("ContactDirEntry");
            if (contactDirectoryEntryId== null) {
                throw new ErrorCodeException("Error while fetching contact directory entry details, contact directory entry id was null");
            }

            ContactResultTO contactDirectoryEntry = SecPkiSessionRegistry.getInstance().getContactDirEntryFinder()
                    .getEntry(getTenantId(), getUserId(), contactDirectoryEntryId);
            resultMap = TransferObject.toMap(contactDirectoryEntry);
            resultMap.put("%mailissecsignid%", hasSingleEmailSignUpField());
        }
    }

    /**
     * Returns true only when exactly one sign-up item is marked for the user name and that item's
     * column is "email". For example, items [email marked, phone unmarked] give the list [true],
     * so the result is true; two marked items or none give false.
     */
    private boolean hasSingleEmailSignUpField() throws ErrorCodeException, SQLException, StatusException {
        List<Boolean> signUpItemEmailList = SecPkiSessionRegistry.getInstance().getTenantConfigService().getSignUpConfig(getTenantId()).getSignUpItems()
            .stream()
            .filter(item -> item.getForUserName().equals(true))
            .map(item -> "email".equals(item.getColumnName()))
            .collect(Collectors.toList());

        return signUpItemEmailList.size() == 1 && signUpItemEmailList.get(0);
    }

    /**
     * Import happens in two rounds. Without a "mapping" parameter, the parsed CSV goes to the
     * import service along with the known columns, label keys and header aliases, and the proposed
     * mapping becomes the response. With the parameter, the rows are imported at once. Any listed
     * checked exception from either round, including an ErrorCodeException from importEntries, is
     * rewrapped as a 400 error.
     */
    private final void importFromCsvFile(@NotNull Long contactDirectoryId, String mapName, AppContext context, Connection con) throws ErrorCodeException {
        Objects.requireNonNull(contactDirectoryId, "ContactDirEntry: Can not importUserFromCSVFile: contactDirectoryId is null");
        HttpRequest3 httpRequest = getHttpRequest();

        try {
            // The whole upload is read into one string before it is parsed.
            String csvFileString = httpRequest.getUploadedFile("csv_file").getContentAsString();
            CsvData csvData = CsvFileParser.parse(csvFileString);

            if (hasParam("mapping")) {
                importEntries(contactDirectoryId, csvData.getRows(), context, con);
            } else {
                List<String> columnNames = csvColumnNames();
                Map<String, String> labelKeys = contactFieldLabelKeys();
                Map<String, String> headerAliases = csvHeaderAliases();
                CsvImportConfig csvImportConfig = new CsvImportConfig(columnNames, labelKeys, headerAliases);
                Map<String, Object> mapping = SecPkiSessionRegistry.getInstance()
                        .getCsvImportService()
                        .getMappingForCsvFile(getTenantId(), csvData, csvImportConfig, mapName);
                resultMap = mapping;
            }
        } catch (ErrorCodeException | SQLException | ParseException | IOException e) {
            throw new ErrorCodeException("Cannot parse posted CSV formatted data : " + e.getMessage(), 400, e);
        }
    }

    private final void importEntries(@NotNull Long contactDirectoryId, @NotNull List<Map<String, String[]>> entriesToBeImported, AppContext context, Connection con) throws ErrorCodeException, SQLException {
        Objects.requireNonNull(contactDirectoryId, "ContactDirEntry: Can not importEntries: contactDirectoryId is null");
        Objects.requireNonNull(entriesToBeImported, "ContactDirEntry: Can not importEntries: entriesToBeImported is null");

        // The mapping sent by the client decides how each row's columns become fields of the
        // SecSignTO built in the loop below.
        final Map<String, Object> mapping = MapValues.getMapByKeys(getParamMap(), new String[] { "mapping" });

        // Boolean.parseBoolean gives false for null and for any text other than "true" (in any
        // case), so both flags are off when absent.
        boolean skipOnError = Boolean.parseBoolean(getFirstParamValue(new String[] {"skip-dataset"}));
        boolean overwrite = Boolean.parseBoolean(getFirstParamValue(new String[] { "overwrite-dataset" }));

        Map<String, Map<String, String[]>> skippedEntries = new HashMap<>();

        //precheck String length
        for (Map<String, String[]> entry : entriesToBeImported) {
            // This check runs only in all-or-nothing mode. A single value longer than 255
            // characters, such as a 300-character company name, aborts the whole import before any
            // row is written. In skip mode, rows are left to the per-row handling below.
            if (!skipOnError) {
                for(Object object : entry.values()) {
                    if (object != null && Arrays.stream((String[]) object).anyMatch(value -> value != null && value.length() > 255)) {
                        skippedEntries.put(String.valueOf(object), entry);
                        throw new ErrorCodeException("Cannot import because at least one value is longer than 255 characters for data: " + entry, 400);
                    }
                }
            }
        }

        // progress, progressMax, customPath and cancelled are inherited fields. The loop advances
        // progress and customPath for each row and checks cancelled before handling it.
        progress = 0;
        progressMax = entriesToBeImported.size();
        // when skipping faulty entries, each entry is committed or rolled back on its own connection
        Connection localimportcon = skipOnError ? context.openConnection() : con;
        // Only the separately opened connection is registered for the request scope. In the other
        // mode, the caller's connection is used as is.
        if (skipOnError) {
            SecPkiSessionRegistry.getInstance().registerRequestScoped(Connection.class, localimportcon);
        }
        long numOfImportedEntries = 0;
        long numOfSkippedEntries = 0;

        for (Map<String, String[]> entry : entriesToBeImported) {
            progress++;
            customPath = "Importing entry " + formatEntryValues(entry);
            // Cancellation is checked before each row, so in skip mode the rows already committed
            // stay committed. The connection opened above is closed before the 422 error is
            // thrown.
            if (cancelled) {
                if (skipOnError) {
                    context.closeConnection(localimportcon);
                }
                throw new ErrorCodeException("The import was canceled.", 422);
            }
            try {
                CsvImportService csvImportService = SecPkiSessionRegistry.getInstance().getCsvImportService();
                // If mapping yields null, nothing is written, but the row is still counted as
                // imported below.
                SecSignTO signTO = csvImportService.mapFormValuesToObject(entry, mapping, SecSignTO.class);
                if (signTO != null) {
                    // The overwrite flag applies to every row alike: overwriteEntry is used
                    // instead of createEntry.
                    if (overwrite) {
                        SecPkiSessionRegistry.getInstance()
                            .getContactDirEntryManager()
                            .overwriteEntry(getTenantId(), getUserId(), contactDirectoryId, signTO);
                    } else {
                        SecPkiSessionRegistry.getInstance()
                            .getContactDirEntryManager()
                            .createEntry(getTenantId(), getUserId(), contactDirectoryId, signTO);
                    }
                }
                numOfImportedEntries++;
                // In skip mode, each successful row is committed at once, so a later failing row
                // cannot undo it.
                if (skipOnError) {
                    context.commit(localimportcon);
                }
            } catch (Exception e) {
                skippedEntries.put(formatEntryValues(entry), entry);
                numOfSkippedEntries++;
                // Skip mode rolls back only this row, logs the exception and goes on with the next
                // row. Otherwise, the first failure ends the import with a 400 error.
                if (skipOnError) {
                    context.rollback(localimportcon, e);
                    Logger.logException(e);
                } else {
                    throw new ErrorCodeException("Cannot import: " + e.getMessage(), 400, e);
                }
            }
        }

        // Reached only when the loop finishes. For example, 10 rows with 2 failures in skip mode
        // give 8 imported and 2 skipped.
        if (skipOnError) {
            context.closeConnection(localimportcon);
        }
        resultMap.put("numOfImportedEntries", numOfImportedEntries);
        resultMap.put("numOfSkippedEntries", numOfSkippedEntries);
        resultMap.put("skippedEntries", skippedEntries);
    }

    /**
     * For example, the values [Ann] and [Lee] become "[[Ann], [Lee]]". The order follows the map's
     * iteration order.
     */
    private static String formatEntryValues(Map<String, String[]> entry) {
        return entry.values().stream().map(Arrays::toString).collect(Collectors.joining(", ", "[", "]"));
    }

    @Override
    protected void executePost(AppContext context, Connection con) throws SQLException, StatusException, ErrorCodeException {
        String urlPath = getFullPath();
        if (contactDirEntryPattern.matcher(urlPath).matches()) {
            Long contactDirectoryEntryId = getLongParam("ContactDirEntry");
            // Form values are copied first, then the owner id is set from the path, so the path id
            // wins over any owner id in the form.
            OwnerIdTO ownerIdTO = TransferObject.fromMapWithAliases(getParamMap(), new OwnerIdTO(), null);
            ownerIdTO.setOwnerId(contactDirectoryEntryId);
            SecPkiSessionRegistry.getInstance()
                    .getContactDirEntryManager()
                    .updateEntry(ownerIdTO, getTenantId(), getUserId());
        } else if (copyEntryPattern.matcher(urlPath).matches()) {
            Long targetContactDirectoryId = getLongFromMap("targetContactDirectoryId", getParamMap());
            List<Long> entryIds = getLongList("contactDirEntryIds");
            SecPkiSessionRegistry.getInstance()
                    .getContactDirEntryManager()
                    .copyEntries(getTenantId(), getUserId(), entryIds, targetContactDirectoryId);
        } else if (csvImportPattern.matcher(urlPath).matches()) {
            // The request's parameter values are passed as the mapping name that is used when a
            // mapping is proposed.
            importFromCsvFile(getLongParam("ContactDirectory"), getParamValues(), context, con);
        } else {
            // Every other POST path ends here, including the directory list path, and creates one
            // entry from the form fields.
            Long contactDirectoryId = getLongParam("ContactDirectory");
            SecSignTO signTO = SecSignTO.fromForm(getParamMap());
            SecPkiSessionRegistry.getInstance().getContactDirEntryManager().createEntry(getTenantId(), getUserId(), contactDirectoryId, signTO);
        }
    }

    @Override
    protected void executePut(AppContext context, Connection con) throws ErrorCodeException {
        // Exactly three parameters are required. The ids to delete sit at index 2 and are passed
        // to deleteEntries together with the directory id.
        if (getParamCount() != 3) {
            throw this.wrongParameterCountError();
        }

        Long contactDirectoryId = getLongParam("ContactDirectory");
        Long[] contactDirectoryEntryIds = getParamLongArray(2);

        SecPkiSessionRegistry.getInstance().getContactDirEntryManager()
                 .deleteEntries(getTenantId(), getUserId(), contactDirectoryId, Arrays.asList(contactDirectoryEntryIds));
    }

    @Override
    public StringBuilder getTemplateBuilder() {
        String urlPath = getFullPath();

        // Only the list path and the single-entry path have a view; any other path returns null.
        if (contactDirectoryEntriesPattern.matcher(urlPath).matches()) {
            return buildEntryListView();
        } else if (contactDirEntryPattern.matcher(urlPath).matches()) {
            return buildEntryDetailsView();
        }

        return null;
    }

    /**
     * Builds a page that only creates entries. The update and group-update sections are removed,
     * and the sections guarded by the three flags are dropped when a flag is false. The flags are
     * then deleted from resultMap, so only entry rows remain for the loop, which casts every value
     * to a map.
     */
    private final StringBuilder buildEntryListView() {
        StringBuilder dialogBuffer = buildListPage("contactdirentry");
        StringBuilder itemBuffer = loadTemplate("pattern/pattern_contactdirentry_listitem.html");

        dialogBuffer.append(loadTemplate("pattern/pattern_contactdirentry_dialog_create_update.html"));
        dialogBuffer.append(loadTemplate("pattern/pattern_contactdirectory_details_userimport.html"));
        dialogBuffer.append(loadTemplate("pattern/pattern_contactdirentry_dialog_create_update_group.html"));

        StringUtils.removeSection(dialogBuffer, "%update-group-contactdirentry%");

        final Map<String, String> dict = new HashMap<>();
        dict.put("%isUpdate%", String.valueOf(false));
        dict.put("%contactdirectoryid%", getStringParam("ContactDirectory"));

        StringUtils.removeSection(dialogBuffer, "%update-contactdirentry%");
        StringUtils.removeSection(dialogBuffer, "%create-group-contactdirentry%");

        if (!MapValues.getBoolean(resultMap, "%mailissecsignid%")) {
            StringUtils.removeSection(dialogBuffer, "%mailissecsignid%");
        }
        if (!MapValues.getBoolean(resultMap, "%createallowed%")) {
            StringUtils.removeSection(dialogBuffer, "%createallowed%");
        }
        if (!MapValues.getBoolean(resultMap, "%editallowed%")) {
            StringUtils.removeSection(dialogBuffer, "%editallowed%");
        }

        resultMap.remove("%createallowed%");
        resultMap.remove("%editallowed%");
        resultMap.remove("%mailissecsignid%");
        addPagingInfo(dict, resultMap);
        StringUtils.replacePlaceholders(dialogBuffer, dict);

        List<String> set = getSortedKeys(resultMap, "id");
        for (String key : set) {
            final Map<String, Object> listItem = (Map<String, Object>) resultMap.get(key);
            listItem.put("id", key);

            // An entry with a non-null useridid is shown as an internal user, and any other entry
            // as external. Both the icon and the translated type label follow this choice.
            boolean isUser = listItem.getOrDefault("useridid", null) != null;
            listItem.put("type", AppContext.getInstance().getTranslator(getTenantId()).translate(isUser ? "96001017" : "96001018", getLocale()));
            Map<String, String> listItemDict = toStringMap(listItem);
            listItemDict.put("%type-icon%", isUser ? "icon-user-internal" : "icon-user-external");

            // Each row works on its own copy of the item template, because section removal and
            // placeholder replacement change the buffer in place.
            StringBuilder listItemBuffer = new StringBuilder(itemBuffer);
            applyContactRequestStatus(isUser, listItem, listItemBuffer, listItemDict);
            StringUtils.replacePlaceholders(listItemBuffer, listItemDict);
            dialogBuffer.append(listItemBuffer);
        }

        dialogBuffer.append(loadTemplate("pattern/pattern_listview_end.html"));
        return dialogBuffer;
    }

    /**
     * External contacts and the viewer's own entry lose all three request sections. For other
     * users, the placeholder section is removed and exactly one section stays: send when there is
     * no status, pending for REQUESTED or REQUEST_RECEIVED, accepted for ACCEPTED. Each of these
     * three cases also sets a translated aria label. Any other status leaves every section and
     * sets no label.
     */
    private final void applyContactRequestStatus(boolean isUser, Map<String, Object> listItem, StringBuilder listItemBuffer, Map<String, String> listItemDict) {
        if (!isUser) {
            StringUtils.removeSection(listItemBuffer, "%contactrequest-send%");
            StringUtils.removeSection(listItemBuffer, "%contactrequest-accepted%");
            StringUtils.removeSection(listItemBuffer, "%contactrequest-pending%");
            return;
        }

        Long resultUserId = (Long)listItem.getOrDefault("useridid", null);
        Long userId = getUserId();

        if (userId.equals(resultUserId)) {
            StringUtils.removeSection(listItemBuffer, "%contactrequest-send%");
            StringUtils.removeSection(listItemBuffer, "%contactrequest-accepted%");
            StringUtils.removeSection(listItemBuffer, "%contactrequest-pending%");
            return;
        }

        Long contactRequestStatusId = (Long) listItem.getOrDefault("contactrequeststatus", null);
        if (contactRequestStatusId == null) {
            StringUtils.removeSection(listItemBuffer, "%contactrequest-accepted%");
            StringUtils.removeSection(listItemBuffer, "%contactrequest-placeholder%");
            StringUtils.removeSection(listItemBuffer, "%contactrequest-pending%");
            listItemDict.put("%aria-label%", getTranslatedText("96001064"));
        } else if (CntReqStatusType.REQUESTED.equals(contactRequestStatusId)
                || CntReqStatusType.REQUEST_RECEIVED.equals(contactRequestStatusId)) {
            StringUtils.removeSection(listItemBuffer, "%contactrequest-accepted%");
            StringUtils.removeSection(listItemBuffer, "%contactrequest-placeholder%");
            StringUtils.removeSection(listItemBuffer, "%contactrequest-send%");
            listItemDict.put("%aria-label%", getTranslatedText("96001065"));
        } else if (CntReqStatusType.ACCEPTED.equals(contactRequestStatusId)) {
            StringUtils.removeSection(listItemBuffer, "%contactrequest-send%");
            StringUtils.removeSection(listItemBuffer, "%contactrequest-placeholder%");
            StringUtils.removeSection(listItemBuffer, "%contactrequest-pending%");
            listItemDict.put("%aria-label%", getTranslatedText("96001063"));
        }
    }

    private final StringBuilder buildEntryDetailsView() {
        StringBuilder dialogBuffer = loadTemplate("pattern/pattern_contactdirentry_details.html");
        dialogBuffer.append(loadTemplate("pattern/pattern_contactdirentry_dialog_create_update.html"));

        Map<String, String> resultMapString = toStringMap(resultMap);
        // A missing secsignid counts as empty through the "" default. Empty and non-empty values
        // each remove a different section and pick a different translated type label.
        if (StringUtils.isEmpty((String)resultMap.getOrDefault("secsignid", ""))) {
            StringUtils.removeSection(dialogBuffer, "isextern");
            resultMapString.put("%type%", AppContext.getInstance().getTranslator(getTenantId()).translate("96001014", getLocale()));
        } else {
            StringUtils.removeSection(dialogBuffer, "isintern");
            resultMapString.put("%type%", AppContext.getInstance().getTranslator(getTenantId()).translate("96001015", getLocale()));
        }

        if (!MapValues.getBoolean(resultMap, "%mailissecsignid%")) {
            StringUtils.removeSection(dialogBuffer, "%mailissecsignid%");
        }

        // The details page is an update form, so %isUpdate% is true here and the create section is
        // removed, unlike the list view.
        resultMapString.put("%isUpdate%", String.valueOf(true));
        StringUtils.replacePlaceholders(dialogBuffer, resultMapString);
        StringUtils.removeSection(dialogBuffer, "%create-contactdirentry%");
        return dialogBuffer;
    }

    @Override
    public String getRedirectUrl(AppContext context, Connection con) {
        String urlPath = getFullPath();
        if (contactDirectoryEntriesPattern.matcher(urlPath).matches()) {
            return "/rest/v1/ContactDirectory";
        }

        if (contactDirEntryPattern.matcher(urlPath).matches()) {
            Object contactDirectoryId = resultMap.getOrDefault("contactdirectoryid", null);
            if (contactDirectoryId != null) {
                return "/rest/v1/ContactDirEntry/ContactDirectory/" + contactDirectoryId;
            }
        }

        return super.getRedirectUrl(context, con);
    }

    /**
     * These are the target columns offered to the CSV mapping. Each one has a label key in
     * contactFieldLabelKeys and is the target of aliases in csvHeaderAliases.
     */
    private static List<String> csvColumnNames() {
        List<String> contactColumnList = new ArrayList<>();
        Collections.addAll(contactColumnList,
            "ContactTO.emailAddress",
            "ContactTO.firstName",
            "ContactTO.lastName",
            "ContactTO.title",
            "ContactTO.department",
            "ContactTO.companyName",
            "ContactTO.mobilePhoneNr"
        );
        return contactColumnList;
    }

    /**
     * Maps each target column to the translation key of its label.
     */
    private static Map<String, String> contactFieldLabelKeys() {
        Map<String, String> labelKeyMap = new HashMap<>();
        labelKeyMap.put("ContactTO.emailAddress", "69001324");
        labelKeyMap.put("ContactTO.firstName", "69001327");
        labelKeyMap.put("ContactTO.lastName", "69001328");
        labelKeyMap.put("ContactTO.title", "69001326");
        labelKeyMap.put("ContactTO.department", "69001329");
        labelKeyMap.put("ContactTO.mobilePhoneNr", "96001000");
        labelKeyMap.put("ContactTO.companyName", "69001330");
        return labelKeyMap;
    }

    /**
     * Maps lower-case header texts to target columns, so several spellings point to one column.
     * For example, "sn", "surname" and "name" all map to ContactTO.lastName.
     */
    private static Map<String, String> csvHeaderAliases() {
        Map<String, String> headerAliasMap = new HashMap<>();
        headerAliasMap.put("userprincipalname", "ContactTO.emailAddress");
        headerAliasMap.put("email", "ContactTO.emailAddress");
        headerAliasMap.put("mail", "ContactTO.emailAddress");
        headerAliasMap.put("email address", "ContactTO.emailAddress");
        headerAliasMap.put("mail address", "ContactTO.emailAddress");
        headerAliasMap.put("e-mail", "ContactTO.emailAddress");
        headerAliasMap.put("e-mail-adresse", "ContactTO.emailAddress");
        headerAliasMap.put("e-mail adresse", "ContactTO.emailAddress");
        headerAliasMap.put("firstname", "ContactTO.firstName");
        headerAliasMap.put("first name", "ContactTO.firstName");
        headerAliasMap.put("givenname", "ContactTO.firstName");
        headerAliasMap.put("given name", "ContactTO.firstName");
        headerAliasMap.put("vorname", "ContactTO.firstName");
        headerAliasMap.put("lastname", "ContactTO.lastName");
        headerAliasMap.put("last name", "ContactTO.lastName");
        headerAliasMap.put("surname", "ContactTO.lastName");
        headerAliasMap.put("sn", "ContactTO.lastName");
        headerAliasMap.put("nachname", "ContactTO.lastName");
        headerAliasMap.put("name", "ContactTO.lastName");
        headerAliasMap.put("title", "ContactTO.title");
        headerAliasMap.put("titel", "ContactTO.title");
        headerAliasMap.put("abteilung", "ContactTO.department");
        headerAliasMap.put("department", "ContactTO.department");
        headerAliasMap.put("company", "ContactTO.companyName");
        headerAliasMap.put("companyname", "ContactTO.companyName");
        headerAliasMap.put("unternehmen", "ContactTO.companyName");
        headerAliasMap.put("mobilephonenr", "ContactTO.mobilePhoneNr");
        headerAliasMap.put("mobilephonenumber", "ContactTO.mobilePhoneNr");
        headerAliasMap.put("mobile phone nr", "ContactTO.mobilePhoneNr");
        headerAliasMap.put("mobile phone number", "ContactTO.mobilePhoneNr");
        headerAliasMap.put("mobil", "ContactTO.mobilePhoneNr");
        headerAliasMap.put("mobiltelefonnr", "ContactTO.mobilePhoneNr");
        headerAliasMap.put("mobiltelefonnummer", "ContactTO.mobilePhoneNr");
        headerAliasMap.put("telefonnummer", "ContactTO.mobilePhoneNr");
        return headerAliasMap;
    }
}
