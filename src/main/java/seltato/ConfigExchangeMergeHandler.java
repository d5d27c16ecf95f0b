package seltato;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

/**
 * Builds the merge information map for an import file and checks it for problems. The map keys are
 * string literals shared between buildMergeInfo, hasProblems and the collect methods, so a renamed
 * key must change everywhere.
 */
class ConfigExchangeMergeHandler {

    /**
     * The {@link ConfigExchangeRequestHandler} which is processing the import
     */
    private final ConfigExchangeRequestHandler requestHandler;

    /**
     * Creates a new {@link ConfigExchangeMergeHandler} using the given {@link ConfigExchangeRequestHandler}.
     * @param requestHandler The {@link ConfigExchangeRequestHandler} used for logging and for the selected categories.
     * @throws NullPointerException If the given {@link ConfigExchangeRequestHandler} is {@code null}.
     */
    ConfigExchangeMergeHandler(@NotNull ConfigExchangeRequestHandler requestHandler) {
        Objects.requireNonNull(requestHandler, "Cannot create ConfigExchangeMergeHandler. Given request handler must not be null.");
        this.requestHandler = requestHandler;
    }

    /**
     * Checks whether the given merge information&#160;{@link Map} contains detected problems concerning the merge.<br>
     * <br>
     * <b>Checked for:</b>
     * - Whether all selected sections were exported in the import file.
     * - Whether some BOs of the import are missing in the database compared to the expected version.
     * - Whether some categories were not selected even though they are necessary for merging the file content into the database.
     * - Whether sections of selected categories are missing in the import file.
     * @param mergeInformation The merge information&#160;{@link Map}.
     * @return {@code true} if there are any problems detected in regards of the merge, {@code false} otherwise.
     * @throws NullPointerException If the given merge information&#160;{@link Map} is {@code null}.
     */
    final boolean hasProblems(@NotNull Map<String, Object> mergeInformation) {

        // Expects every key written by buildMergeInfo. The empty map returned without a database
        // version makes the first check throw NullPointerException.
        Objects.requireNonNull(mergeInformation, "Cannot check for problems. Given merge information map must not be null.");

        // check if all selected sections were exported in the import file
        @SuppressWarnings("unchecked")
        var selectedSections = (Set<String>)mergeInformation.get("selectedSections");
        @SuppressWarnings("unchecked")
        var exportedSections = (Set<String>)mergeInformation.get("exportedSections");
        // Checks stop at the first problem found, so only that one is logged.
        if (!exportedSections.containsAll(selectedSections)) {
            this.requestHandler.logError(
                    "Problem found: not all sections to be imported were exported beforehand.",
                    "80010112: 80010113.");
            return true;
        }

        // check if some BOs of the import are missing in the database compared to the expected version
        @SuppressWarnings("unchecked")
        Map<String, Object> dbDifferences = (Map<String, Object>)mergeInformation.get("dbDifferences");
        // The key exists only when the file's version differs from the current one.
        if (dbDifferences.containsKey("missingBOs")) {   // database versions do not match
            @SuppressWarnings("unchecked")
            var missingBOs = (Set<String>) dbDifferences.get("missingBOs");
            if (!missingBOs.isEmpty()) {    // some BOs of the import are missing in the database
                this.requestHandler.logError("Problem found: database architecture incompatible.", "80010112: 80010114.");
                this.requestHandler.logError("Some BOs to be imported are not available: " + missingBOs, "80010115: " + missingBOs);
                return true;
            }
        }

        // check if some categories were not selected even though they are necessary for merging the file content into the database
        @SuppressWarnings("unchecked")
        Set<String> missingSelections = (Set<String>)mergeInformation.get("missingSelections");
        if (!missingSelections.isEmpty()) {
            this.requestHandler.logError("Problem found: references to missing selections.", "80010112: 80010111");
            return true;
        }

        // check if sections of selected categories are missing in the import file
        @SuppressWarnings("unchecked")
        Set<String> missingExports = (Set<String>)mergeInformation.get("missingExports");
        if (!missingExports.isEmpty()) {
            this.requestHandler.logError("Problem found: references to missing exports.", "80010112: 80010110");
            return true;
        }

        return false;
    }

    /**
     * Builds a {@link Map} containing all the merge information needed to resolve database version based merge conflicts etc.<br>
     * Removes the database version entry from the given {@link Map}.<br>
     * <br>
     * <b>Contained information:</b>
     * - The selected, exported and required categories and sections
     * - The current and the expected database version and, if they differ, the BOs unknown to the current version
     * - The categories which are missing in the selection or in the import file
     * @param sections The import file content&#160;{@link Map}.
     * @return The merge information, or an empty {@link Map} if the import file content contains no database version.
     * @throws NullPointerException If the given import file content&#160;{@link Map} is {@code null}.
     */
    @NotNull
    final Map<String, Object> buildMergeInfo(@NotNull Map<String, String> sections) {

        // The given map must be mutable, since the database version entry is removed from it.
        Objects.requireNonNull(sections, "Cannot collect merge information. Given sections map must not be null.");

        // check if the version of the database was provided
        if (!sections.containsKey("DB-Version")) {
            this.requestHandler.logError("Error while importing configuration file: no database version found.", "80010018");
            // This map is immutable; callers must not add to it.
            return Collections.emptyMap();
        }

        // Removed before the collectors run, so "DB-Version" is neither listed as an exported
        // section nor reported as a missing BO. A null value stored under the key makes
        // collectDbDifferences throw NullPointerException.
        var databaseVersion = sections.remove("DB-Version");
        // Order matters: the selected, exported and required categories must be in the map before
        // the union and the suggestions read them back. A later entry with an equal key replaces
        // an earlier one.
        var mergeInformation = new HashMap<String, Object>();

        // collect all desired selections
        mergeInformation.putAll(this.collectSelections());

        // collect all available sections
        mergeInformation.putAll(collectExported(sections));

        // collect all required categories
        mergeInformation.putAll(collectRequired());

        // collect all differences between the current and the expected database versions
        mergeInformation.putAll(this.collectDbDifferences(databaseVersion, sections));

        // collect all categories which are missing but needed for other categories
        mergeInformation.putAll(this.collectMissingSelections());

        // collect all selected categories whose sections are missing in the import file
        mergeInformation.putAll(this.collectMissingExports(sections));

        // collect the union of the selected and the exported categories
        mergeInformation.putAll(collectAllCategories(mergeInformation.get("selectedCategories"), mergeInformation.get("exportedCategories")));

        // collect suggestions for required categories which are not selected
        mergeInformation.putAll(collectSuggestions(mergeInformation.get("selectedCategories"), mergeInformation.get("requiredCategories")));

        return mergeInformation;
    }

    /**
     * Collects all desired categories.
     * @return Entries containing the names of the selected categories and of their sections.
     */
    @NotNull
    private final Map<String, Object> collectSelections() {
        // Only categories mapped to Boolean.TRUE count; a missing or null entry means unselected.
        // The EnumSet iterates in enum order.
        Set<ConfigExchangeTable> selections = EnumSet.noneOf(ConfigExchangeTable.class);
        this.requestHandler.getChecks().forEach((category, selected) -> {
            if (Boolean.TRUE.equals(selected)) {
                selections.add(category);
            }
        });

        Set<String> selectedCats = selections.stream().map(ConfigExchangeTable::lowerName).collect(Collectors.toSet());
        var mergeInfo = new HashMap<String, Object>();
        mergeInfo.put("selectedCategories", selectedCats);

        // Section names of all selected categories; a name shared by two categories appears once.
        var selectedSections = new HashSet<String>();
        for (ConfigExchangeTable category : selections) {

            for (ConfigExchangeTableInfo configuration : category.getColumns()) {
                selectedSections.add(configuration.getName());
            }

        }
        mergeInfo.put("selectedSections", selectedSections);

        return mergeInfo;
    }

    /**
     * Collects all available sections of the import file.
     * @param sections The import file content&#160;{@link Map}.
     * @return Entries containing all available sections and all categories whose sections are all available.
     */
    @NotNull
    private static Map<String, Object> collectExported(Map<String, String> sections) {

        var mergeInfo = new HashMap<String, Object>();

        // A copy of the key set, so later changes to the import map do not alter this entry.
        var availableSections = new HashSet<>(sections.keySet());
        mergeInfo.put("exportedSections", availableSections);

        Set<String> exportedCategories = new HashSet<>();
        for (ConfigExchangeTable category : ConfigExchangeTable.values()) {

            List<ConfigExchangeTableInfo> columns = category.getColumns();
            // A category counts as exported only if every one of its columns is present. A
            // category with no columns always counts.
            if (columns.stream().allMatch(column -> availableSections.contains(column.getName()))) {
                exportedCategories.add(category.lowerName());
            }

        }
        mergeInfo.put("exportedCategories", exportedCategories);

        return mergeInfo;
    }


    /**
     * Collects all categories and their required categories from the {@link ConfigExchangeTable} enum.
     * @return Entries representing all required categories for each export category.
     */
    @NotNull
    private static Map<String, Map<String, List<String>>> collectRequired() {

        // Categories without aliases are left out. If two categories share a lower-case name, the
        // later one's aliases win.
        var allRequired = Arrays.stream(ConfigExchangeTable.values())
                .filter(category -> !category.getAliases().isEmpty())
                .collect(Collectors.toMap(ConfigExchangeTable::lowerName, ConfigExchangeTable::getAliases, (m1, m2) -> m2));

        return Collections.singletonMap("requiredCategories", allRequired);
    }

    /**
     * Collects all differences between the current database version and the expected database version.
     * @param expectedVersion The database version given by the import file.
     * @param sections The import file contents&#160;{@link Map}.
     * @return An entry containing the current and the expected database version.
     * If they differ, it contains the sections unknown to the current version as missing BOs as well.
     */
    @NotNull
    private final Map<String, Object> collectDbDifferences(String expectedVersion, Map<String, String> sections) {

        var mergeInfo = new HashMap<String, Object>();
        mergeInfo.put("currentDBVersion", "14.187");
        mergeInfo.put("expectedDBVersion", expectedVersion);

        // Compared case-insensitively with the fixed current version. When they match, no
        // missingBOs key is written and hasProblems skips that check.
        if (expectedVersion.equalsIgnoreCase("14.187")) {   // database versions match
            this.requestHandler.logError(
                    "DB version didn't change (14.187).",
                    "80010019 (14.187).");
            return Collections.singletonMap("dbDifferences", mergeInfo);
        }

        this.requestHandler.logError(
                "DB version changed (Current: 14.187, Expected: " + expectedVersion + ").",
                "80010020 14.187, 80010024 " + expectedVersion + ").");

        // Any section name that no category lists as a column counts as a missing BO. For example,
        // with current version 14.187 and a file declaring another version, a section "x" unknown
        // to every category lands in missingBOs.
        Set<String> missingBOs = new HashSet<>();
        Set<String> knownIds = ConfigExchangeTable.allColumnNames();
        for (String sectionName : sections.keySet()) {

            if (!knownIds.contains(sectionName)) {
                missingBOs.add(sectionName);
            }
        }

        mergeInfo.put("missingBOs", missingBOs);

        return Collections.singletonMap("dbDifferences", mergeInfo);
    }

    /**
     * Collects all categories which are missing but needed for other categories.
     * @return Entries containing all categories which are missing but needed (right now only WF_ANNOTATIONS to WF_CONTEXT) for other categories.
     */
    @NotNull
    private final Map<String, Object> collectMissingSelections() {

        Set<String> missingSelections = new HashSet<>();

        // sigannotation requires workflowcontext
        if (Boolean.TRUE.equals(this.requestHandler.getChecks().get(ConfigExchangeTable.WF_ANNOTATIONS))
                && Boolean.FALSE.equals(this.requestHandler.getChecks().get(ConfigExchangeTable.WF_CONTEXT))) {

            // WF_CONTEXT counts as unselected only when its entry is exactly Boolean.FALSE; a
            // missing or null entry does not trigger this.
            this.requestHandler.logError("Reference to missing selection found: sigannotation", "80010111: sigannotation");
            missingSelections.add(ConfigExchangeTable.WF_CONTEXT.lowerName());
        }

        return Collections.singletonMap("missingSelections", missingSelections);
    }

    /**
     * Collects all selected categories whose sections are missing in the import file.
     * @param sections The import file contents&#160;{@link Map}.
     * @return Entries containing all selected categories whose sections are missing in the import file.
     */
    @NotNull
    private final Map<String, Object> collectMissingExports(Map<String, String> sections) {

        Set<String> missingExports = new HashSet<>();

        this.requestHandler.getChecks().forEach((category, selected) -> {

            // Only an explicit Boolean.FALSE skips a category. A null entry is treated as selected
            // here, unlike in collectSelections.
            if (Boolean.FALSE.equals(selected)) {   // only selected categories are concerned
                return;
            }

            for (ConfigExchangeTableInfo configuration : category.getColumns()) {

                // Every missing column is logged, but the category name is recorded once since the
                // set drops duplicates.
                if (!sections.containsKey(configuration.getName())) {
                    this.requestHandler.logError(
                            "Reference to missing export found: " + configuration.getName(),
                            "80010110: " + configuration.getName());
                    missingExports.add(category.lowerName());
                }
            }
        });

        // "sigannotation" requires workflowcontext
        if (sections.containsKey("sigannotation") && !sections.containsKey("workflowcontext")) {
            // Checked against the file content, whatever was selected.
            this.requestHandler.logError("Reference to missing export found: sigannotation", "80010110: sigannotation");
            missingExports.add(ConfigExchangeTable.WF_CONTEXT.lowerName());
        }

        return Collections.singletonMap("missingExports", missingExports);
    }

    /**
     * Collects suggestions for required category exports.
     * @param selectedCats The names of the selected categories.
     * @param requiredCats The required categories mapped by category name.
     * @return Entries containing the categories required by the selected ones but not selected themselves.
     */
    @SuppressWarnings("unchecked")
    @NotNull
    private static Map<String, Object> collectSuggestions(Object selectedCats, Object requiredCats) {

        // Returns nothing when either input is absent, leaving the key out of the merge
        // information.
        if (selectedCats == null || requiredCats == null) {
            return Collections.emptyMap();
        }

        Set<String> catSelection = (Set<String>)selectedCats;
        Map<String, List<String>> catRequirements = (Map<String, List<String>>)requiredCats;

        // Example: selected {a, b}, with a requiring [b, c] and b without aliases, gives {c}.
        // Categories without requirements map to null and are dropped.
        return Collections.singletonMap("requiredCategorySuggestions", catSelection.stream().map(catRequirements::get)
                .filter(requirements -> requirements != null && !requirements.isEmpty())
                .flatMap(Collection::stream)
                .filter(cat -> !catSelection.contains(cat))
                .collect(Collectors.toSet()));
    }

    /**
     * Collects the union of the selected and the exported categories.
     * @param selectedCats The names of the selected categories.
     * @param exportedCats The names of the categories available in the import file.
     * @return Entries representing all selected or exported categories.
     */
    @SuppressWarnings("unchecked")
    @NotNull
    private static Map<String, Object> collectAllCategories(Object selectedCats, Object exportedCats) {

        if (selectedCats == null || exportedCats == null) {
            return Collections.emptyMap();
        }

        Set<String> selected = (Set<String>) selectedCats;
        Set<String> exported = (Set<String>) exportedCats;

        // Union of selected and exported category names; a name present in both appears once.
        Set<String> all = new HashSet<>(exported);
        all.addAll(selected);

        return Collections.singletonMap("allCategories", all);
    }
}
