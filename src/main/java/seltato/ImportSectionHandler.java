/*
 * Imports one configuration category at a time into the database through a ConfigImportHandler.
 * importSection picks a routine for the category and hands it to runImport, which logs progress
 * and turns the known checked exceptions into StatusException. Each routine walks the category's
 * column list by position, passing each section's text to a matching importer method. The
 * processedKeys set is shared by all calls on one instance, so a section name found in several
 * categories is handled only the first time, and the order in which categories are imported
 * decides which call handles it. Five routines end by flushing the organisation theme cache.
 */
package seltato;

import java.sql.SQLException;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.jetbrains.annotations.NotNull;

/**
 * One instance holds the processed-section state for one import run; a fresh instance starts with
 * an empty set, while reusing an instance makes every section name it has already handled count as
 * done.
 */
class ImportSectionHandler {

    /**
     * The {@link ConfigExchangeRequestHandler} which is used to run the import
     */
    private final ConfigExchangeRequestHandler requestHandler;

    /**
     * The {@link ConfigImportHandler} which is used to run the import
     */
    private final ConfigImportHandler exportService;

    /**
     * Whether the import should work in overwrite mode.
     * <p>If not in overwrite mode, sections whose info is flagged by {@link ConfigExchangeTableInfo#isRequired()} are skipped.</p>
     */
    private final boolean overwriteMode;

    /**
     * Names of sections already handed to an importer or passed over. A name is added before the
     * import runs and also when shouldSkip rejects it, so a section whose importer throws, or that
     * was skipped, is never tried again by this instance.
     */
    private Set<String> processedKeys = new HashSet<>();

    /**
     * Creates a new {@link ImportSectionHandler} using the given {@link ConfigExchangeRequestHandler} and the given {@link ConfigImportHandler}
     * @param requestHandler the {@link ConfigExchangeRequestHandler} to use for the import
     * @param exportService the {@link ConfigImportHandler} to use for the import
     * @param overwriteMode whether the import should work in overwrite mode or not.
     *                      <p>If not in overwrite mode, sections whose info is flagged by {@link ConfigExchangeTableInfo#isRequired()} are skipped.</p>
     * @throws NullPointerException if the given request handler or import handler is {@code null}.
     */
    ImportSectionHandler(@NotNull ConfigExchangeRequestHandler requestHandler, @NotNull ConfigImportHandler exportService, boolean overwriteMode) {
        // Both collaborators are checked here, so the import methods can dereference them without
        // further checks.
        Objects.requireNonNull(requestHandler, "Cannot create ImportSectionHandler. Given request handler object must not be null.");
        Objects.requireNonNull(exportService, "Cannot create ImportSectionHandler. Given export service object must not be null.");
        this.requestHandler = requestHandler;
        this.exportService = exportService;
        this.overwriteMode = overwriteMode;
    }

    /**
     * Imports the given category from the given sections.
     * @param sections The contents to import, mapped by category.
     * @param category The {@link ConfigExchangeTable} to import.
     * @throws StatusException If import process is not as expected.
     * @throws NullPointerException If one of the given values is {@code null}.
     */
    final void importSection(@NotNull Map<ConfigExchangeTable, Map<String, String>> sections, @NotNull ConfigExchangeTable category) throws StatusException {

        // These checks run outside the try below, so a null argument reaches the caller as a
        // NullPointerException rather than being wrapped in a StatusException.
        Objects.requireNonNull(category, "Error while importing section of the configuration file: given category must not be null.");
        Objects.requireNonNull(sections, "Error while importing section of the configuration file: given sections must not be null.");

        // Every exception from the switch is caught below, including the StatusException thrown by
        // runImport or by the default branch. An error already logged by runImport is therefore
        // logged a second time here, with the exception attached.
        try {
            // Each branch looks up sections.get(category) twice: the eager copy lets runImport
            // reject a null map before logging, and the copy inside the lambda is only read when
            // runImport calls it.
            switch (category) {
                // The lambda defers the category routine, so runImport can check the content and
                // log the start message before any database work begins.
                case CUSTOM_THEME ->
                        runImport(sections.get(category), category, () -> importCustomTheme(sections.get(category), category));

                case MAIL_SMS_PATTERN -> runImport(sections.get(category),
                        category, () -> importMailSmsPatterns(sections.get(category), category));

                case ORG_CONFIG ->
                        runImport(sections.get(category), category, () -> importOrgConfig(sections.get(category), category));

                case PROCESS_RIGHTS -> runImport(sections.get(category),
                        category, () -> importProcessRights(sections.get(category), category));

                case WF_CONFIG -> runImport(sections.get(category),
                        category, () -> importWfConfig(sections.get(category), category));

                case WF_CONTEXT -> runImport(sections.get(category),
                        category, () -> importWfContext(sections.get(category), category));

                case WF_PRESETS -> runImport(sections.get(category),
                        category, () -> importWfPresets(sections.get(category), category));

                case USER_GROUPS -> runImport(sections.get(category),
                        category, () -> importUserGroups(sections.get(category), category));

                case WF_ANNOTATIONS ->
                        runImport(sections.get(category), category, () -> importWfAnnotations(sections.get(category), category));

                // These four categories only get the progress log line; no content is read from
                // sections for them and nothing is marked as processed.
                case WF_DOWNLOADS, USER_NOTIFICATIONS, WF_ACTIONS, WF_REMOTE_SIG_CONFIG ->
                    this.requestHandler.logError(
                            "Importing " + category.lowerName() + "...",
                            "80010050 " + category.getCode() + "...");
                // Reached by any enum constant not listed above. Its StatusException is caught by
                // the catch block below and rethrown as a new StatusException that carries it as
                // the cause.
                default -> {
                    this.requestHandler.logError(
                            "Error while importing configuration from file: unknown category '" + category + "'.",
                            "80010053: " + category);
                    throw new StatusException("Unknown export category: '" + category);
                }
            }
        }
        catch (Exception e) {
            // The rethrown message names only the category, so the underlying cause is found
            // through getCause or in the logged exception.
            this.requestHandler.logError(
                    "Error while importing " + category.lowerName() + ": " + e,
                    "80010049 " + category.getCode() + ": " + e, e);
            throw new StatusException("Error while importing " + category.lowerName() + '.', e);
        }
    }

    /**
     * Runs the import of a section.
     * @param sections The contents to be imported.
     * @param category The {@link ConfigExchangeTable} describing the import content.
     * @param importMethod The import method.
     * @throws StatusException If import process is not as expected.
     * @throws NullPointerException If the given contents are {@code null}.
     */
    private final void runImport(@NotNull Map<String, String> sections, ConfigExchangeTable category, ThrowingAction importMethod) throws StatusException, ErrorCodeException {
        // The message Supplier is only built when the check fails. A category with no entry in the
        // sections map fails here, and importSection turns that into a StatusException.
        Objects.requireNonNull(sections, () -> "Error while importing " + category.lowerName() + ": given contents are null.");
        // logError also carries progress messages, so this line is written even when the import
        // succeeds.
        this.requestHandler.logError(
                "Importing " + category.lowerName() + "...",
                "80010050 " + category.getCode() + "...");
        // Unchecked exceptions, such as an index beyond the column list, are not caught here and
        // go straight to the catch in importSection.
        try {
            importMethod.run();
        } catch (OidcDiscoveryException | JsonParseException | BoException | StatusException | SQLException | ErrorCodeException e) {
            this.requestHandler.logError(
                    "Error while importing " + category.lowerName() + ": " + e,
                    "80010049 " + category.getCode() + ": " + e, e);
            // The new StatusException keeps only the message text of the caught exception, not the
            // exception itself; the full exception is only written to the log.
            throw new StatusException("Error while importing " + category.lowerName() + ": " + e);
        }
    }

    /**
     * Functional interface which can be used to ease the usage of lambda expressions with checked exceptions.
     */
    @FunctionalInterface
    interface ThrowingAction {

        /**
         * Run the payload of this method.
         * @throws OidcDiscoveryException, JsonParseException If an error occurs while processing this method.
         * @throws BoException If an error occurs while processing this method.
         * @throws StatusException If an error occurs while processing this method.
         * @throws SQLException If an error occurs while processing this method.
         * @throws ErrorCodeException If an error occurs while processing this method.
         */
        void run() throws OidcDiscoveryException, JsonParseException, BoException, StatusException, SQLException, ErrorCodeException;

    }

    /**
     * Each call first reads counter.get() to find the section by column name, then calls
     * getAndIncrement() on the same index to pass that column's info. Java evaluates arguments
     * left to right, so both refer to the same column; for example, the first call uses column 0
     * twice and leaves the counter at 1. The importer order must match the order of the category's
     * column list. No cache flush follows these two sections.
     */
    private final void importWfConfig(Map<String, String> sections, ConfigExchangeTable category) throws StatusException, OidcDiscoveryException, JsonParseException, BoException, SQLException, ErrorCodeException {
        var counter = new AtomicInteger(0);
        importContent(sections.get(category.getColumns().get(counter.get()).getName()), category.getColumns().get(counter.getAndIncrement()), this.exportService::importWorkflowConf);
        importContent(sections.get(category.getColumns().get(counter.get()).getName()), category.getColumns().get(counter.getAndIncrement()), this.exportService::importOrgConfigValues);
    }

    /**
     * Columns 0 to 7 are imported directly, columns 8 to 10 are only resolved into values that the
     * importers for columns 12 and 13 need, and column 11 is imported in between. The whole chain
     * therefore relies on the exact column order of WF_CONTEXT.
     */
    private final void importWfContext(Map<String, String> sections, ConfigExchangeTable category) throws StatusException, OidcDiscoveryException, JsonParseException, BoException, SQLException, ErrorCodeException {
        var counter = new AtomicInteger(0);
        importContent(sections.get(category.getColumns().get(counter.get()).getName()), category.getColumns().get(counter.getAndIncrement()), this.exportService::importAlignmentTypes);
        importContent(sections.get(category.getColumns().get(counter.get()).getName()), category.getColumns().get(counter.getAndIncrement()), this.exportService::importTexts);
        importContent(sections.get(category.getColumns().get(counter.get()).getName()), category.getColumns().get(counter.getAndIncrement()), this.exportService::importOrgThemeImages);
        importContent(sections.get(category.getColumns().get(counter.get()).getName()), category.getColumns().get(counter.getAndIncrement()), this.exportService::importOrgThemeFonts);
        importContent(sections.get(category.getColumns().get(counter.get()).getName()), category.getColumns().get(counter.getAndIncrement()), this.exportService::importEMailGroupTypes);
        importContent(sections.get(category.getColumns().get(counter.get()).getName()), category.getColumns().get(counter.getAndIncrement()), this.exportService::importEMailGroups);
        importContent(sections.get(category.getColumns().get(counter.get()).getName()), category.getColumns().get(counter.getAndIncrement()), this.exportService::importWorkflowContexts);
        importContent(sections.get(category.getColumns().get(counter.get()).getName()), category.getColumns().get(counter.getAndIncrement()), this.exportService::importWorkflDocPatterns);

        // The resolve calls read their sections directly and bypass wasSeen and shouldSkip, so
        // they run on every call and never mark those section names as processed. Each
        // getAndIncrement inside the lookup both selects the column and moves past it.
        var wfSignerTypes = this.exportService.resolveWorkflSignerTypes(sections.get(category.getColumns().get(counter.getAndIncrement()).getName()));
        var wfAccessTypes = this.exportService.resolveWorkflAccessTypes(sections.get(category.getColumns().get(counter.getAndIncrement()).getName()));
        var wfActionTypes = this.exportService.resolveWorkflActionTypes(sections.get(category.getColumns().get(counter.getAndIncrement()).getName()));

        importContent(sections.get(category.getColumns().get(counter.get()).getName()), category.getColumns().get(counter.getAndIncrement()), this.exportService::importWorkflowActions);
        // The access types fill the groupContents slot and the action types fill the
        // accessContents slot, which is why the null checks in importAccessContent name them
        // access and action contents.
        importAccessContent(sections.get(category.getColumns().get(counter.get()).getName()),
                wfAccessTypes,
                wfActionTypes,
                category.getColumns().get(counter.getAndIncrement()),
                this.exportService::importWflActionOptions);
        importGroupContent(sections.get(category.getColumns().get(counter.get()).getName()),
                wfSignerTypes,
                category.getColumns().get(counter.getAndIncrement()),
                this.exportService::importWrkflSgnrPatterns);
        publishChanges();
    }

    /**
     * Seven sections are imported in column order, then the theme cache is flushed, even if every
     * section was skipped as already seen.
     */
    private final void importCustomTheme(Map<String, String> sections, ConfigExchangeTable category) throws StatusException, OidcDiscoveryException, JsonParseException, BoException, SQLException, ErrorCodeException {
        var counter = new AtomicInteger(0);

        importContent(sections.get(category.getColumns().get(counter.get()).getName()),
                category.getColumns().get(counter.getAndIncrement()),
                this.exportService::importTexts);

        importContent(sections.get(category.getColumns().get(counter.get()).getName()),
                category.getColumns().get(counter.getAndIncrement()),
                this.exportService::importDashbrdPositions);

        importContent(sections.get(category.getColumns().get(counter.get()).getName()),
                category.getColumns().get(counter.getAndIncrement()),
                this.exportService::importOrgThemeColors);

        importContent(sections.get(category.getColumns().get(counter.get()).getName()),
                category.getColumns().get(counter.getAndIncrement()),
                this.exportService::importOrgThemeFonts);

        importContent(sections.get(category.getColumns().get(counter.get()).getName()),
                category.getColumns().get(counter.getAndIncrement()),
                this.exportService::importOrgThemeImages);

        importContent(sections.get(category.getColumns().get(counter.get()).getName()),
                category.getColumns().get(counter.getAndIncrement()),
                this.exportService::importOrgThemeStyles);

        importContent(sections.get(category.getColumns().get(counter.get()).getName()),
                category.getColumns().get(counter.getAndIncrement()),
                this.exportService::importOrgThemeTexts);

        publishChanges();
    }

    /**
     * A plain int with post-increment works the same as the AtomicInteger elsewhere: counter is
     * read for the name before counter++ yields that same index for the info.
     */
    private final void importMailSmsPatterns(Map<String, String> sections, ConfigExchangeTable category) throws StatusException, OidcDiscoveryException, JsonParseException, BoException, SQLException, ErrorCodeException {
        int counter = 0;

        importContent(sections.get(category.getColumns().get(counter).getName()), category.getColumns().get(counter++), this.exportService::importLanguages);
        importContent(sections.get(category.getColumns().get(counter).getName()), category.getColumns().get(counter++), this.exportService::importAlignmentTypes);
        importContent(sections.get(category.getColumns().get(counter).getName()), category.getColumns().get(counter++), this.exportService::importTexts);
        importContent(sections.get(category.getColumns().get(counter).getName()), category.getColumns().get(counter++), this.exportService::importOrgThemeImages);
        importContent(sections.get(category.getColumns().get(counter).getName()), category.getColumns().get(counter++), this.exportService::importOrgThemeFonts);
        importContent(sections.get(category.getColumns().get(counter).getName()), category.getColumns().get(counter++), this.exportService::importEMailGroupTypes);
        importContent(sections.get(category.getColumns().get(counter).getName()), category.getColumns().get(counter++), this.exportService::importEMailGroups);
        importContent(sections.get(category.getColumns().get(counter).getName()), category.getColumns().get(counter++), this.exportService::importEMailPttrnTypes);
        importContent(sections.get(category.getColumns().get(counter).getName()), category.getColumns().get(counter++), this.exportService::importEMailPatterns);
        // This is the tenth and last column (index 9), so the counter is not advanced after it.
        importContent(sections.get(category.getColumns().get(counter).getName()), category.getColumns().get(counter), this.exportService::importEMailValPatterns);
        publishChanges();
    }

    /**
     * Five sections are imported in column order, ending with the organisation configuration
     * itself, then the cache is flushed.
     */
    private final void importOrgConfig(Map<String, String> sections, ConfigExchangeTable category) throws StatusException, OidcDiscoveryException, JsonParseException, BoException, SQLException, ErrorCodeException {
        var counter = new AtomicInteger(0);

        importContent(sections.get(category.getColumns().get(counter.get()).getName()),
                category.getColumns().get(counter.getAndIncrement()), this.exportService::importAlignmentTypes);
        importContent(sections.get(category.getColumns().get(counter.get()).getName()),
                category.getColumns().get(counter.getAndIncrement()), this.exportService::importTexts);
        importContent(sections.get(category.getColumns().get(counter.get()).getName()),
                category.getColumns().get(counter.getAndIncrement()), this.exportService::importOrgThemeImages);
        importContent(sections.get(category.getColumns().get(counter.get()).getName()),
                category.getColumns().get(counter.getAndIncrement()), this.exportService::importOrgThemeFonts);
        importContent(sections.get(category.getColumns().get(counter.get()).getName()),
                category.getColumns().get(counter.getAndIncrement()), this.exportService::importOrgConfig);
        publishChanges();
    }

    /**
     * Two sections are imported, and no cache flush follows.
     */
    private final void importProcessRights(Map<String, String> sections, ConfigExchangeTable category) throws StatusException, OidcDiscoveryException, JsonParseException, BoException, SQLException, ErrorCodeException {
        var counter = new AtomicInteger(0);
        importContent(sections.get(category.getColumns().get(counter.get()).getName()),
                category.getColumns().get(counter.getAndIncrement()), this.exportService::importDataProcesses);
        importContent(sections.get(category.getColumns().get(counter.get()).getName()),
                category.getColumns().get(counter.getAndIncrement()), this.exportService::importProcessAccesses);
    }

    /**
     * The first columns of WF_PRESETS are read with importUserGroups as if they were the
     * USER_GROUPS columns, and the rest start right after them. With seven user-group columns,
     * which is how many importUserGroups reads, the counter starts at 7: index 7 is resolved into
     * action types, index 8 holds the presets and index 9 the preset groups.
     */
    private final void importWfPresets(Map<String, String> sections, ConfigExchangeTable category) throws StatusException, OidcDiscoveryException, JsonParseException, BoException, SQLException, ErrorCodeException {

        // A missing entry for column 0 makes get return null, and isEmpty then throws a
        // NullPointerException.
        boolean hasUserGroups = !sections.get(category.getColumns().get(0).getName()).isEmpty();

        if (hasUserGroups) {
            // When column 0 is empty, none of the user-group columns are imported or marked as
            // processed on this path.
            this.importUserGroups(sections, category);
        }

        // The offset is taken from the size of USER_GROUPS, not from how far importUserGroups
        // advanced, so it holds even when user groups were not imported.
        var counter = new AtomicInteger(ConfigExchangeTable.USER_GROUPS.getColumns().size());

        var wfActionTypes = this.exportService.resolveWorkflActionTypes(sections.get(category.getColumns().get(counter.getAndIncrement()).getName()));

        importGroupContent(sections.get(category.getColumns().get(counter.get()).getName()),
                wfActionTypes,
                category.getColumns().get(counter.getAndIncrement()),
                this.exportService::importWorkflowPresets);
        // The preset groups importer gets a Boolean that says whether user groups were imported
        // above, in place of resolved content.
        importGroupContent(sections.get(category.getColumns().get(counter.get()).getName()),
                hasUserGroups ? Boolean.TRUE : Boolean.FALSE,
                category.getColumns().get(counter.getAndIncrement()),
                this.exportService::importWorkflowPresetGroups);
    }

    /**
     * This routine only uses positions, so it works both for USER_GROUPS and for the leading
     * columns of WF_PRESETS. Column 2, the generic groups, is read before the counter moves and is
     * also passed to the importers for columns 3 and 4.
     */
    private final void importUserGroups(Map<String, String> sections, ConfigExchangeTable category) throws StatusException, OidcDiscoveryException, JsonParseException, BoException, SQLException, ErrorCodeException {
        var counter = new AtomicInteger(0);

        importContent(sections.get(category.getColumns().get(counter.get()).getName()),
                category.getColumns().get(counter.getAndIncrement()), this.exportService::importExtUserGroupTypes);
        importContent(sections.get(category.getColumns().get(counter.get()).getName()),
                category.getColumns().get(counter.getAndIncrement()), this.exportService::importGenUserGroupTypes);
        var genUserGroups = sections.get(category.getColumns().get(counter.get()).getName());     // local variable needed for next method call
        // The same text is still given to columns 3 and 4 even when column 2 itself is skipped as
        // already seen or flagged.
        importContent(genUserGroups, category.getColumns().get(counter.getAndIncrement()), this.exportService::importGenericUserGroups);
        importGroupContent(sections.get(category.getColumns().get(counter.get()).getName()),
                genUserGroups,
                category.getColumns().get(counter.getAndIncrement()),
                this.exportService::importExtUserGroups);
        importGroupContent(sections.get(category.getColumns().get(counter.get()).getName()),
                genUserGroups,
                category.getColumns().get(counter.getAndIncrement()),
                this.exportService::importUserGroups);
        importContent(sections.get(category.getColumns().get(counter.get()).getName()), category.getColumns().get(counter.getAndIncrement()),
                this.exportService::importUserGroupAttributes);
        importContent(sections.get(category.getColumns().get(counter.get()).getName()), category.getColumns().get(counter.getAndIncrement()),
                this.exportService::importUsrGrpExtGrpMaps);
    }

    /**
     * Columns 0 to 6 are imported, column 7 is only resolved, with no result kept in this method,
     * and columns 8 and 9 follow. The resolve step must run before the two sig-annotation
     * importers.
     */
    private final void importWfAnnotations(Map<String, String> sections, ConfigExchangeTable category) throws StatusException, OidcDiscoveryException, JsonParseException, BoException, SQLException, ErrorCodeException {

        var counter = new AtomicInteger(0);
        importContent(sections.get(category.getColumns().get(counter.get()).getName()), category.getColumns().get(counter.getAndIncrement()), this.exportService::importAlignmentTypes);
        importContent(sections.get(category.getColumns().get(counter.get()).getName()), category.getColumns().get(counter.getAndIncrement()), this.exportService::importTexts);
        importContent(sections.get(category.getColumns().get(counter.get()).getName()), category.getColumns().get(counter.getAndIncrement()), this.exportService::importOrgThemeImages);
        importContent(sections.get(category.getColumns().get(counter.get()).getName()), category.getColumns().get(counter.getAndIncrement()), this.exportService::importOrgThemeFonts);
        importContent(sections.get(category.getColumns().get(counter.get()).getName()), category.getColumns().get(counter.getAndIncrement()), this.exportService::importEMailGroupTypes);
        importContent(sections.get(category.getColumns().get(counter.get()).getName()), category.getColumns().get(counter.getAndIncrement()), this.exportService::importEMailGroups);
        importContent(sections.get(category.getColumns().get(counter.get()).getName()), category.getColumns().get(counter.getAndIncrement()), this.exportService::importWorkflowContexts);

        // Like the resolve calls in importWfContext, this bypasses wasSeen and shouldSkip, so it
        // runs on every call.
        this.exportService.resolveSigAnnotTypes(sections.get(category.getColumns().get(counter.getAndIncrement()).getName()));
        importContent(sections.get(category.getColumns().get(counter.get()).getName()), category.getColumns().get(counter.getAndIncrement()), this.exportService::importSigAnnotCntctInfos);
        importContent(sections.get(category.getColumns().get(counter.get()).getName()), category.getColumns().get(counter.getAndIncrement()), this.exportService::importSigAnnotations);

        publishChanges();
    }

    /**
     * Looks up the organisation theme for the request's organisation through the AppContext
     * singleton and flushes its cache on the import handler's connection. Only five routines call
     * this; the process-rights, workflow-config, presets and user-group routines do not.
     */
    private final void publishChanges() {
        var orgId = this.requestHandler.getOrgId();
        var connection = this.exportService.getConnection();
        var configTransactor = AppContext.getInstance().getOrgTheme(orgId);
        configTransactor.flushCache(connection, true);
    }

    /**
     * The null check comes first, so a missing section fails even when it would have been skipped.
     * Because of the short-circuit order, wasSeen marks the name before shouldSkip is asked, so a
     * flagged section is recorded as handled the first time it is met.
     */
    private final void importContent(@NotNull String content, ConfigExchangeTableInfo configuration, SingleContentImporter contentImport) throws OidcDiscoveryException, JsonParseException, BoException, SQLException, StatusException, ErrorCodeException {
        Objects.requireNonNull(content, () -> "Error while importing section '" + configuration.getName() + "': given contents must not be null.");
        if (this.wasSeen(configuration.getName()) || this.shouldSkip(configuration)) {
            return;
        }
        contentImport.apply(content);
    }

    /**
     * Same flow as importContent, with a second argument for the importer. Depending on the
     * caller, that argument is raw section text, a Boolean or resolved type data.
     */
    private final void importGroupContent(@NotNull String content, @NotNull Object groupContents, ConfigExchangeTableInfo configuration, PairContentImporter contentImport) throws OidcDiscoveryException, JsonParseException, BoException, SQLException, StatusException, ErrorCodeException {
        Objects.requireNonNull(content, () -> "Error while importing section '" + configuration.getName() + "': given contents must not be null.");
        Objects.requireNonNull(groupContents, () -> "Error while importing section '" + configuration.getName() + "': given groupContents must not be null.");
        if (this.wasSeen(configuration.getName()) || this.shouldSkip(configuration)) {
            return;
        }
        contentImport.apply(content, groupContents);
    }

    /**
     * Three-argument form, used only for the workflow action options. Unlike the other two
     * helpers, it does not declare ErrorCodeException, to match TripleContentImporter.
     */
    private final void importAccessContent(@NotNull String content, @NotNull Object groupContents, @NotNull Object accessContents, ConfigExchangeTableInfo configuration, TripleContentImporter contentImport) throws OidcDiscoveryException, JsonParseException, BoException, SQLException, StatusException {
        Objects.requireNonNull(content, () -> "Error while importing section '" + configuration.getName() + "': given contents must not be null.");
        Objects.requireNonNull(groupContents, () -> "Error while importing section '" + configuration.getName() + "': given accessContents must not be null.");
        Objects.requireNonNull(accessContents, () -> "Error while importing section '" + configuration.getName() + "': given actionContents must not be null.");
        if (this.wasSeen(configuration.getName()) || this.shouldSkip(configuration)) {
            return;
        }
        contentImport.apply(content, groupContents, accessContents);
    }

    /**
     * Lets importer method references that throw checked exceptions be passed as arguments and
     * called by importContent.
     */
    @FunctionalInterface
    interface SingleContentImporter {

        void apply(@NotNull String content) throws SQLException, StatusException, OidcDiscoveryException, JsonParseException, BoException, ErrorCodeException;

    }

    /**
     * The second argument is typed as Object because callers pass text, Boolean or resolved type
     * data.
     */
    @FunctionalInterface
    interface PairContentImporter {

        void apply(@NotNull String content, @NotNull Object groupContents) throws SQLException, StatusException, OidcDiscoveryException, JsonParseException, BoException, ErrorCodeException;

    }

    /**
     * Declares no ErrorCodeException, so only importers that do not throw it can be referenced
     * through it.
     */
    @FunctionalInterface
    interface TripleContentImporter {

        void apply(@NotNull String content, @NotNull Object groupContents, @NotNull Object accessContents) throws SQLException, StatusException, OidcDiscoveryException, JsonParseException, BoException;

    }

    /**
     * Returns whether the given section was already handled; marks it as handled otherwise.
     */
    private final boolean wasSeen(String sectionName) {
        // Returns false on the first call for a name and true on every later call, because the
        // first call adds the name to processedKeys.
        boolean seen = this.isSeen(sectionName);
        if (!seen) {
            this.markSeen(sectionName);
        }
        return seen;
    }

    private final boolean isSeen(String sectionName) {
        return this.processedKeys.contains(sectionName);
    }

    private final void markSeen(String sectionName) {
        this.processedKeys.add(sectionName);
    }

    // flagged sections are only imported in overwrite mode
    private final boolean shouldSkip(ConfigExchangeTableInfo configuration) {
        // In overwrite mode this always returns false; otherwise it returns true exactly for
        // columns whose isRequired() is true.
        return !this.overwriteMode && configuration.isRequired();
    }

}
