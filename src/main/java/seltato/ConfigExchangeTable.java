/*
 * Maps each section of the configuration exchange file to its database tables and carries the
 * ordering data that the import and export code needs. Every constant stores a code string, a
 * group and a position that fix its slot in the selection bitmap, a depth that fixes import order,
 * the list of table infos it covers and a list of aliases, all set once in the constructor. The
 * static helpers work from these fields. fromBitmap turns a selection string into per-section
 * flags in group-then-position order, and groupByTable splits a flat column-name map into one
 * record map per section. sortByDepth orders the sections for import, deepest first.
 */
package seltato;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * An enumeration that maps the sections of the configuration exchange
 * package to their respective tables within the database.
 *
 */
public enum ConfigExchangeTable {

    //<editor-fold desc="Enumeration constants">
    @SuppressWarnings("SpellCheckingInspection")
    CUSTOM_THEME(
        "91000008", 3, 3, 0,
        Arrays.asList(
            new ConfigExchangeTableInfo(
                "text",
				true
            ),
            new ConfigExchangeTableInfo(
                "dashbrdposition",
				true
            ),
			new ConfigExchangeTableInfo(
				"orgthemecolor",
				false
			),
			new ConfigExchangeTableInfo(
				"orgthemefont",
				false
			),
			new ConfigExchangeTableInfo(
				"orgthemeimage",
				false
			),
			new ConfigExchangeTableInfo(
				"orgthemestyle",
				false
			),
			new ConfigExchangeTableInfo(
				"orgthemetext",
				false
			)
		),
		Collections.emptyList()
    ),

    /**
     * A column name may appear in several constants; "text", for example, is declared by five of
     * them, so groupByTable copies a matching entry into each of those sections.
     */
    @SuppressWarnings("SpellCheckingInspection")
    MAIL_SMS_PATTERN(
		"50010781", 3, 2, 0,
		Arrays.asList(
			new ConfigExchangeTableInfo(
				"language",
				true
			),
			new ConfigExchangeTableInfo(
				"alignmenttype",
				true
			),
			new ConfigExchangeTableInfo(
				"text",
				true
			),
			new ConfigExchangeTableInfo(
				"orgthemeimage",
				true
			),
			new ConfigExchangeTableInfo(
				"orgthemefont",
				true
			),
			new ConfigExchangeTableInfo(
				"emailgrouptype",
				true
			),
			new ConfigExchangeTableInfo(
				"emailgroup",
				true
			),
			new ConfigExchangeTableInfo(
				"emailpttrntype",
				false
			),
			new ConfigExchangeTableInfo(
				"emailpattern",
				false
			),
			new ConfigExchangeTableInfo(
				"emailvalpattern",
				false
			)
      		),
            Collections.emptyList()
	),

    @SuppressWarnings("SpellCheckingInspection")
    ORG_CONFIG(
	 	"70004664", 1, 1, 0,
		Arrays.asList(
			new ConfigExchangeTableInfo(
				"alignmenttype",
				true
			),
			new ConfigExchangeTableInfo(
				"text",
				true
			),
			new ConfigExchangeTableInfo(
				"orgthemeimage",
				true
			),
			new ConfigExchangeTableInfo(
				"orgthemefont",
				true
			),
			new ConfigExchangeTableInfo(
				"orgconfig",
				false
			)
                ),
            Collections.emptyList()
	),

    @SuppressWarnings("SpellCheckingInspection")
    PROCESS_RIGHTS(
            "80010037", 2, 1, 0,
		Arrays.asList(
			new ConfigExchangeTableInfo(
				"dataprocess",
				true
			),
			new ConfigExchangeTableInfo(
				"processaccess",
				false
			)
		),
		Collections.singletonList("user_groups")
	),

    @SuppressWarnings("SpellCheckingInspection")
    USER_NOTIFICATIONS(
		"70000406", 3, 1, 0,
		Collections.singletonList(
			new ConfigExchangeTableInfo(
				"usernotification",
				false
			)
		),
		Collections.emptyList()
    ),

    /**
     * Depth 2 is the highest in the enum, shared only with WF_CONTEXT, so sortByDepth places this
     * section before every other one except, among equals, by input order.
     */
    @SuppressWarnings("SpellCheckingInspection")
    USER_GROUPS(
		"80010038", 2, 0, 2,
		Arrays.asList(
			new ConfigExchangeTableInfo(
				"extusergrouptype",
				true
			),
			new ConfigExchangeTableInfo(
				"genusergrouptype",
				true
			),
			new ConfigExchangeTableInfo(
				"genericusergroup",
				false
			),
			new ConfigExchangeTableInfo(
				"extusergroup",
				false
			),
			new ConfigExchangeTableInfo(
				"usergroup",
				false
			),
			new ConfigExchangeTableInfo(
				"usergroupattribute",
				true
			),
			new ConfigExchangeTableInfo(
				"usrgrpextgrpmap",
				false
			)
		),
		Collections.emptyList()
    ),

    @SuppressWarnings("SpellCheckingInspection")
    WF_ACTIONS(
            "70000583", 4, 1, 0,
		Collections.singletonList(
			new ConfigExchangeTableInfo(
				"workflowactions",
				false
			)
		),
		Collections.emptyList()
    ),

    @SuppressWarnings("SpellCheckingInspection")
    WF_ANNOTATIONS(
		"70000230", 4, 0, 0,
		Arrays.asList(
			new ConfigExchangeTableInfo(
				"alignmenttype",
				true
			),
			new ConfigExchangeTableInfo(
				"text",
				true
			),
			new ConfigExchangeTableInfo(
				"orgthemeimage",
				true
			),
			new ConfigExchangeTableInfo(
				"orgthemefont",
				true
			),
			new ConfigExchangeTableInfo(
				"emailgrouptype",
				true
			),
			new ConfigExchangeTableInfo(
				"emailgroup",
				true
			),
			new ConfigExchangeTableInfo(
				"workflowcontext",
				true
			),
			new ConfigExchangeTableInfo(
				"sigannottype",
				true
			),
			new ConfigExchangeTableInfo(
				"sigannotcntctinfo",
				true
			),
			new ConfigExchangeTableInfo(
				"sigannotation",
				false
			)
		),
		Collections.singletonList("wf_context")
    ),

    @SuppressWarnings("SpellCheckingInspection")
    WF_CONFIG(
	 	"70000315", 1, 0, 0,
		Arrays.asList(
			new ConfigExchangeTableInfo(
				"workflowconf",
				false
			),
			new ConfigExchangeTableInfo(
				"workflowsettings",
				false
			)
                ),
            Collections.emptyList()
	),

    /**
     * Depth 2 means this section sorts ahead of WF_PRESETS (depth 1) and all depth-0 sections in
     * sortByDepth.
     */
    @SuppressWarnings("SpellCheckingInspection")
    WF_CONTEXT(
		"80010010", 4, 3, 2,
		Arrays.asList(
			new ConfigExchangeTableInfo(
				"alignmenttype",
				true
			),
			new ConfigExchangeTableInfo(
				"text",
				true
			),
			new ConfigExchangeTableInfo(
				"orgthemeimage",
				true
			),
			new ConfigExchangeTableInfo(
				"orgthemefont",
				true
			),
			new ConfigExchangeTableInfo(
				"emailgrouptype",
				true
			),
			new ConfigExchangeTableInfo(
				"emailgroup",
				true
			),
			new ConfigExchangeTableInfo(
				"workflowcontext",
				false
			),
			new ConfigExchangeTableInfo(
				"workfldocpattern",
				false
			),
			new ConfigExchangeTableInfo(
				"workflsignertype",
				true
			),
			new ConfigExchangeTableInfo(
				"workflaccesstype",
				true
			),
			new ConfigExchangeTableInfo(
				"workflactiontype",
				true
			),
			new ConfigExchangeTableInfo(
				"workflowaction",
				true
			),
			new ConfigExchangeTableInfo(
				"wflactionoption",
				true
			),
			new ConfigExchangeTableInfo(
				"wrkflsgnrpattern",
				false
			)
		),
		Collections.emptyList()
    ),

    @SuppressWarnings("SpellCheckingInspection")
    WF_DOWNLOADS(
		"70004653", 3, 0, 0,
		Collections.singletonList(
			new ConfigExchangeTableInfo(
				"workfldownloads",
				false
			)
		),
		Collections.emptyList()
    ),

    /**
     * Position 4 is the largest within group 4, so this constant takes the last bitmap slot that
     * sortedValues assigns.
     */
    @SuppressWarnings("SpellCheckingInspection")
    WF_PRESETS(
		"70000948", 4, 4, 1,
			Arrays.asList(
			new ConfigExchangeTableInfo(
				"extusergrouptype",
				true
			),
			new ConfigExchangeTableInfo(
				"genusergrouptype",
				true
			),
			new ConfigExchangeTableInfo(
				"genericusergroup",
				true
			),
			new ConfigExchangeTableInfo(
				"extusergroup",
				true
			),
			new ConfigExchangeTableInfo(
				"usergroup",
				true
			),
			new ConfigExchangeTableInfo(
				"usergroupattribute",
				true
			),
			new ConfigExchangeTableInfo(
				"usrgrpextgrpmap",
				true
			),
			new ConfigExchangeTableInfo(
				"workflactiontype",
				true
			),
			new ConfigExchangeTableInfo(
				"workflowpreset",
				false
			),
			new ConfigExchangeTableInfo(
				"wflpresetgrps",
				true
			)
		),
		Collections.singletonList("user_groups")
    ),

    @SuppressWarnings("SpellCheckingInspection")
    WF_REMOTE_SIG_CONFIG(
		"70004096 / 70003007", 4, 2, 0,
		Collections.singletonList(
			new ConfigExchangeTableInfo(
				"wfremotesigconf",
				false
			)
		),
		Collections.emptyList()
    );
    //</editor-fold>

    //<editor-fold desc="Private members">
	private final String code;
    /**
     * Group runs from 1 to 4 in every constant. It is the primary key for sortedValues and selects
     * the code returned by getErrorCode.
     */
    private final int group;
    /**
     * Position orders constants within a group, and no two constants in the same group share one,
     * so the bitmap order has no ties. Depth orders only the import sequence.
     */
    private final int position, depth;
    private final List<ConfigExchangeTableInfo> columns;
    /**
     * Aliases are kept exactly as given and are returned unchanged by getAliases. An empty list
     * means the section has none.
     */
    private final List<String> aliases;
    //</editor-fold>

    //<editor-fold desc="Constructor">
    ConfigExchangeTable(final String code,
						final int group, final int position, final int depth,
						final List<ConfigExchangeTableInfo> columns,
						final List<String> aliases) {
        // The lists are stored by reference, so each constant shares the list object built in its
        // own declaration.
        this.code = code;
        this.group = group;
        this.position = position;
        this.depth = depth;
        this.columns = columns;
        this.aliases = aliases;
    }
    //</editor-fold>

    //<editor-fold desc="Getter">
    public String getCode() {
    	return this.code;
	}

    /**
     * Used only as the sort key in sortByDepth.
     */
    private final int getDepth() {
    	return this.depth;
	}

    public String lowerName() {
        // Uses the default locale's lowercasing of the constant name, e.g. WF_CONFIG gives
        // "wf_config".
        return name().toLowerCase();
    }

    public int getPosition() {
        return this.position;
    }

    final List<String> getAliases() {
        return this.aliases;
    }

    public int getGroup() {
        return this.group;
    }

    final List<ConfigExchangeTableInfo> getColumns() {
        return this.columns;
    }

    public String getErrorCode() {
        // Each of the four groups maps to its own code. Any other group value yields an empty
        // string, but every declared constant uses a group from 1 to 4.
        return switch (this.group) {
            case 1 -> "80010033";
            case 2 -> "80010034";
            case 3 -> "80010035";
            case 4 -> "80010036";
			default -> "";
        };
    }
    //</editor-fold>

    //<editor-fold desc="Helper utilities">
    static Set<String> allColumnNames() {
        // Names declared by more than one constant collapse to a single entry, and their original
        // case is kept.
        final Set<String> names = new HashSet<>();
        for (ConfigExchangeTable configExchangeTable : values()) {
            for (ConfigExchangeTableInfo column : configExchangeTable.getColumns()) {
                names.add(column.getName());
            }
        }

        return names;
    }

    /**
     * Builds a map that associates each lowercase column name with the
     * list of {@link ConfigExchangeTable} entries that declare that column.
     *
     * <p>
     * @return An unmodifiable map from lowercase column names to a list
     *         of exchange tables that contain the respective columns.
     */
    private static Map<String, List<ConfigExchangeTable>> buildLowerCaseIndex() {
        final Map<String, List<ConfigExchangeTable>> columnIndex = new HashMap<>();

        for (final ConfigExchangeTable table : values()) {
            for (final ConfigExchangeTableInfo column : table.getColumns()) {
                final String columnNameLower = column.getName().toLowerCase();
                // Lists follow declaration order of the constants, so "text" maps to CUSTOM_THEME,
                // MAIL_SMS_PATTERN, ORG_CONFIG, WF_ANNOTATIONS and WF_CONTEXT in that order.
                columnIndex.computeIfAbsent(columnNameLower, k -> new ArrayList<>()).add(table);
            }
        }

        // The index is rebuilt on every groupByTable call rather than cached.
        return Collections.unmodifiableMap(columnIndex);
    }

    /**
	 * Sorts a set of the given {@link ConfigExchangeTable} constants based on
	 * their depth in descending order.
	 *
	 * <p>
	 * @param tables
	 * 			The set of {@link ConfigExchangeTable} constants to be sorted.
	 *
	 * <p>
	 * @return A list of {@link ConfigExchangeTable} constants sorted in
	 *         descending order based on their depth value.
	 */
	@NotNull
	static List<ConfigExchangeTable> sortByDepth(
		final Set<ConfigExchangeTable> tables
	) {
    	// Copies the set into a new list so the caller's set is not changed. Because List.sort is
    	// stable, constants with equal depth keep the set's iteration order, which for an EnumMap
    	// key set is declaration order.
    	final List<ConfigExchangeTable> sortedTables = new ArrayList<>(tables);
		// Highest depth comes first. For a full set the order starts USER_GROUPS, WF_CONTEXT (both
		// 2), then WF_PRESETS (1), then all depth-0 sections.
		sortedTables.sort(
			Comparator.comparingInt(ConfigExchangeTable::getDepth).reversed()
		);

    	return sortedTables;
	}

    /**
     * @return An array of all {@link ConfigExchangeTable} entries sorted
     *         by their group and in ascending position order within that group.
     */
    @NotNull
    private static ConfigExchangeTable[] sortedValues() {
        // values() returns a fresh array, and the list is a view of that array, so sorting the
        // list reorders only this copy.
        final List<ConfigExchangeTable> tables = Arrays.asList(values());

        // The resulting order is WF_CONFIG, ORG_CONFIG, USER_GROUPS, PROCESS_RIGHTS, WF_DOWNLOADS,
        // USER_NOTIFICATIONS, MAIL_SMS_PATTERN, CUSTOM_THEME, WF_ANNOTATIONS, WF_ACTIONS,
        // WF_REMOTE_SIG_CONFIG, WF_CONTEXT, WF_PRESETS.
        tables.sort(
            Comparator.comparingInt(ConfigExchangeTable::getGroup)
                      .thenComparingInt(ConfigExchangeTable::getPosition)
        );

        return tables.toArray(new ConfigExchangeTable[0]);
    }

    /**
     * Converts the given bitmap string into a map of
     * {@link ConfigExchangeTable} constants mapped to
     * a Boolean value indicating the bit's state.
     *
     * <p>
     * @param bitmap A string containing 0s and 1s.
     *               Each position corresponds to an enum constant in
     *               the order specified by {@link #sortedValues()}.
     *
     * <p>
     * @return A map of {@link ConfigExchangeTable} constants to their
     *         respective bit value.
     */
    @NotNull
    static Map<ConfigExchangeTable, Boolean> fromBitmap(
        @NotNull
        final String bitmap
    ) {
        Objects.requireNonNull(bitmap, "Given bitmap must not be null.");

        final Map<ConfigExchangeTable, Boolean> result
            = new EnumMap<>(ConfigExchangeTable.class);
        // Character i of the bitmap belongs to the constant at index i of this array, so the
        // bitmap must be no longer than the 13 constants.
        final ConfigExchangeTable[] tables = sortedValues();

        // Only as many constants as the bitmap has characters get an entry. For "10", WF_CONFIG
        // maps to true, ORG_CONFIG maps to false, and every later constant is absent, which the
        // import loop treats the same as unchecked.
        for (int i = 0; i < bitmap.length(); i++) {
        	// Only '1' counts as set. Any other character, including '0', gives false.
        	final boolean bit = bitmap.charAt(i) == '1';
            result.put(tables[i], bit);
        }

        return result;
    }

    /**
     * Groups the given {@link Map} into a map of
     * {@link ConfigExchangeTable} constants to nested maps of column
     * names and values (records) based on {@link #buildLowerCaseIndex()}.
     *
     * <p>
     * @param dataMap The map whose keys represent column names used to
     *                assign the respective records to the corresponding
     *                {@link ConfigExchangeTable} constants.
     *
     * <p>
     * @return A map of {@link ConfigExchangeTable} constants to their
     *         nested records as their values.
     */
    @NotNull
    static Map<ConfigExchangeTable, Map<String, String>> groupByTable(
        @NotNull
		final Map<String, String> dataMap
    ) {
        Objects.requireNonNull(dataMap, "Given map must not be null.");

        final Map<ConfigExchangeTable, Map<String, String>> groupedMap
			= new EnumMap<>(ConfigExchangeTable.class);
        final Map<String, List<ConfigExchangeTable>> columnIndex
			= buildLowerCaseIndex();

        // Entries are matched case-insensitively, but they are stored under their original key, so
        // "Text" and "text" both land in every section that declares "text" as separate keys.
        dataMap.forEach((originalColumnName, value) -> {
            final String lowerCaseColumnName = originalColumnName.toLowerCase();
            final List<ConfigExchangeTable> tables
				= columnIndex.get(lowerCaseColumnName);

            // Keys that match no declared column are dropped, so an empty or fully unknown input
            // yields an empty map.
            if (tables != null) {
                for (final ConfigExchangeTable table : tables) {
                    // The first entry for a section creates its inner map, and each later entry
                    // for that section is added to the same map.
                    if (groupedMap.containsKey(table)) {
                        groupedMap.get(table).put(originalColumnName, value);
                    } else {
                        final Map<String, String> innerMap = new HashMap<>();
	                    innerMap.put(originalColumnName, value);
                        groupedMap.put(table, innerMap);
                    }
                }
            }
        });

        // Only sections that received at least one entry appear as keys, in enum declaration
        // order.
        return groupedMap;
    }
    //</editor-fold>
}
