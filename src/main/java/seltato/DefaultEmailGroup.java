/*
 * Manages each org's default email groups and fills in their email patterns. Each concrete
 * subclass declares its pattern type ids, group type id, name, key and document hooks. This base
 * class finds the subclass that claims a pattern type id, makes sure the org has that group's
 * default row, and creates patterns from template files when they are missing. Templates come from
 * the org's custom theme, then from server resources, then from a folder on disk, and each file is
 * parsed into one EMailPattern. The instance field emailGroup is filled by ensureDefaultGroup for
 * the current org and must be set before getGroupId is read.
 */
package seltato;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import welroren.bo.EMailGroup;
import welroren.bo.EMailPattern;
import welroren.bo.EMailPttrnType;

/**
 * Subclasses supply getGroupTypeId, getPatternTypeIds, getGroupKey, getGroupName, getBaseDocument
 * and decorateDocument. The static methods here dispatch to subclass instances through these
 * hooks.
 */
public abstract class DefaultEmailGroup {
    /**
     * The context passed to the constructor. The instance lookups in loadPatternTypesByIds and
     * loadPatternType use it, while the static methods take a context as a parameter instead.
     */
    protected AppContext appContext;
    /**
     * Built once per instance in the constructor and used only by createDefaultGroup and
     * existsDefaultGroup.
     */
    private EMailGroupService groupDao;

    /**
     * Holds the default group that ensureDefaultGroup found or inserted. It is overwritten on
     * every call, so it always refers to the org checked last, and getGroupId reads it.
     */
    protected EMailGroup emailGroup;

    /**
     * Searched in list order by findDefaultGroup and loadPatterns, so a type id claimed by both
     * groups resolves to the primary group. checkOrgsEmailPatterns builds its own instances
     * instead of using these.
     */
    private static List<DefaultEmailGroup> defaultGroups =
            Arrays.asList(new DefaultEmailGroup[]{new PrimaryEmailGroup(AppContext.getInstance()), new SecondaryEmailGroup(AppContext.getInstance())});

    /**
     * This value is written on created group rows, and getDefaultGroupId, loadGroupsForOrg and
     * existsDefaultGroup use it as a filter. It is widened to Long wherever it goes into an
     * EMailGroup.
     */
    public abstract int getGroupTypeId();

    /**
     * Maps a pattern type id to the base file name of its templates, merged from both subclass
     * maps and read-only after class initialisation. loadPatternTemplates throws when a type id
     * has no entry here.
     */
    private static final Map<Integer, String> patternFileNames =
            Collections.unmodifiableMap(MapValues.mergeMaps(PrimaryEmailGroup.fileNames, SecondaryEmailGroup.fileNames));

    /**
     * Folder to load the default email pattern files from.
     */
    public static String patternFolder;

    static {
        // In source-folder mode the path points into the configured source tree, and
        // loadPatternTemplates then skips the server resources and reads straight from this
        // folder. Otherwise this relative path is only the last fallback after the theme and
        // server lookups.
        if (AppContext.getInstance().getConfig().loadResourcesFromSourceFolder()) {
            // Load pattern from the source folder instead of the server jar
            patternFolder = AppContext.getInstance().getConfig().getSourceFolder() + "welroren/secappserver/" + "emailpattern/pattern" ;
        } else {
            // Load pattern from server jar
            patternFolder = "welroren/secappserver/";
        }
    }

    /**
     * Returns null for an unmapped type id, and loadPatternTemplates turns that into a
     * StatusException.
     */
    private static String patternFileName(final Integer typeId) {
        return patternFileNames.get(typeId);
    }


    /**
     * A fixed, unmodifiable set that backs isFirstTypeId. Adding an id here changes only that
     * test, not which group claims the id.
     */
    public static final Set<Integer> firstTypeIds = Collections.unmodifiableSet(CollectionUtils.newSet(new Integer[]{56, 57, 58}));

    /**
     * A fixed, unmodifiable set that backs isSecondTypeId.
     */
    public static final Set<Integer> secondTypeIds = Collections.unmodifiableSet(CollectionUtils.newSet(new Integer[]{71, 72}));

    public static boolean isFirstTypeId(final Integer typeId) {
        return firstTypeIds.contains(typeId);
    }

    public static boolean isSecondTypeId(final Integer typeId) {
        return secondTypeIds.contains(typeId);
    }

    /**
     * Reads PrimaryEmailGroup's static set directly rather than asking an instance through
     * getPatternTypeIds.
     */
    public static boolean isPrimaryTypeId(final Integer typeId) {
        return PrimaryEmailGroup.typeIds.contains(typeId);
    }

    /**
     * Returns the first entry of defaultGroups whose getPatternTypeIds contains the id. A null id,
     * or an id no group claims, ends in a StatusException, because supportsPatternType is false
     * for both.
     */
    public static DefaultEmailGroup findDefaultGroup(final Integer templateTypeId)
            throws StatusException {
        for (DefaultEmailGroup info : defaultGroups) {
            if (info.supportsPatternType(templateTypeId)) {
                return info;
            }
        }
        throw new StatusException(
                "Did not find the default email group for email pattern with type '" + templateTypeId + "'.");
    }

    /**
     * The document is built in a fixed order: the subclass base document, then the pattern's
     * fields copied onto it, then the subclass decoration. An unclaimed pattern type id throws
     * before anything is built.
     */
    public static UserTO renderPattern(final EMailPattern emailPattern)
            throws StatusException {
        DefaultEmailGroup groupInfo = findDefaultGroup(emailPattern.getEMailPttrnTypeId());
        UserTO doc = groupInfo.getBaseDocument();
        // The returned object is kept because copyToTo hands back the document to go on with.
        doc = TransferObject.copyToTo(emailPattern, doc);
        doc = groupInfo.decorateDocument(doc);

        // Set last, so the parent id is always the pattern's id, whatever the copy or the
        // decoration put there.
        doc.setParentId(emailPattern.getId());
        return doc;
    }

    /**
     * Get the default email group if for the given pattern type id for
     * the given org id.
     *
     * @param typeId     Use first, second, primary email pattern type ids.
     * @param orgId      Id of the org which needs to have the default email groups.
     * @param connection DB connection.
     * @throws StatusException
     */
    public static Long getDefaultGroupId(
            final Integer typeId,
            @NotNull final Long orgId,
            final Connection connection)
            throws StatusException {
        // Fails with a NullPointerException before any lookup, because the @NotNull annotation
        // alone does not stop a null at runtime.
        Objects.requireNonNull(orgId, "Cannot get default email group id. OrgId is null.");
        DefaultEmailGroup groupInfo = findDefaultGroup(typeId);
        final Long emailGroupTypeId = (long) (groupInfo.getGroupTypeId());

        final EMailGroup filter = new EMailGroup();
        // Only groups with the theme-changed flag count as the default. createDefaultGroup sets
        // this flag, so groups created there are found here.
        filter.setThemeChanged(Boolean.TRUE);
        filter.setEMailGroupTypeId(emailGroupTypeId);
        filter.setOrgId(orgId);
        final AppContext appContext = AppContext.getInstance();
        // A fresh DAO per call, since this static method cannot use the instance field groupDao.
        final EMailGroupService groupDao = new EMailGroupService(appContext, null);
        final List<EMailGroup> groups;
        try {
            groups = groupDao.findByExample(filter, connection);
        } catch (SQLException e) {
            throw new StatusException(
                    "Could not get the default email group list"
                            + " in org with ID '" + orgId + "': "
                            + e.getMessage(), e);
        }
        // Exactly one match is required. For example, an org with two theme-changed groups of this
        // type gets "Found 2 default email groups ...", and an org with none gets the not-found
        // message.
        if (groups.isEmpty()) {
            throw new StatusException(
                    "Did not find the default email group for type " + typeId
                            + " in org with ID '" + orgId + "'.");
        } else if (groups.size() != 1) {
            throw new StatusException(
                    "Found " + groups.size() + " default email groups for type " + typeId
                            + " in org with ID '" + orgId + "'.");
        }
        return groups.get(0).getId();
    }

    /**
     * Never throws. Each group claiming the type is tried in order, a failure is logged and the
     * loop moves on, and an empty list comes back when no group succeeds or the type id is null or
     * unclaimed.
     */
    public static List<EMailPattern> loadPatterns(
            final Integer typeId,
            final int languageId,
            final Long groupId,
            final Long orgId,
            final Connection connection) {
        final AppContext appContext = AppContext.getInstance();
        // Passing a language code makes loadPatternTemplates read only the single file named with
        // the suffix "_" plus that code.
        final String languageCode = LanguageDao.idToLanguageCode(languageId);
        for (DefaultEmailGroup info : defaultGroups) {
            if (info.supportsPatternType(typeId)) {
                try {
                    return info.loadPatternsForLanguage(
                            typeId,
                            languageCode,
                            groupId,
                            orgId,
                            appContext,
                            connection);
                } catch (StatusException | SQLException e) {
                    Logger.logException(e);
                }
            }
        }
        return Collections.emptyList();
    }

    /**
     * Each subclass instance gets its own group DAO built from the given context.
     */
    protected DefaultEmailGroup(final AppContext appContext) {
        this.appContext = appContext;
        this.groupDao = new EMailGroupService(appContext, null);
    }


    /**
     * This method checks all email pattern and their groups for each org(!). If a
     * missing email pattern is found, then this method will insert the default email pattern.
     *
     * @param appContext
     * @param connection The DB connection.
     */
    public static void checkAllEmailPatterns(final AppContext appContext,
                                             final Connection connection) {
        // Any SQL failure while reading the org ids, or an empty result, ends the check with a log
        // entry and no exception.
        final OrgDao orgDao = new OrgDao(appContext, null);
        final Long[] orgIds;
        try {
            orgIds = orgDao.getAllOrgIds(connection);
        } catch (SQLException e) {
            Logger.logException(e, "Could not get org form database to check email pattern");
            return;
        }
        if (ByteUtils.isNullOrEmpty(orgIds)) {
            Logger.logInfo(
                    "No Org exists yet so email pattern are not yet available in the database.");
            return;
        }
        // Every exception from the whole check is logged as a warning and never passed on, so
        // callers such as startup code go on regardless.
        try {
            Logger.logVerbose("Will check whether all email pattern are available in the database for all organziations.");
            checkOrgsEmailPatterns(orgIds, appContext, connection);
            Logger.logInfo("All default email pattern have been set in the database.");
        } catch (Exception e) {
            Logger.logWarning("Error during email pattern check");
            Logger.logException(e);
        }
    }

    /**
     * This method checks the email pattern and their groups for the given org id. If a
     * missing email pattern is found, then this method will insert the default email pattern.
     *
     * @param orgId      The id of the org which needs to fulfill the constraint.
     * @param appContext
     * @param connection The DB connection.
     */
    public static void checkOrgEmailPatterns(final Long orgId,
                                             final AppContext appContext,
                                             final Connection connection) {
        try {
            Logger.logVerbose("Will check whether all email pattern are available in the database for org ID '" + orgId + "'.");
            // Wraps the single id in an array to reuse the multi-org path. As in
            // checkAllEmailPatterns, exceptions are logged, not thrown.
            checkOrgsEmailPatterns(new Long[]{orgId}, appContext, connection);
            Logger.logInfo("All default email pattern have been set in the database.");
        } catch (Exception e) {
            Logger.logWarning("Error during email pattern check");
            Logger.logException(e);
        }
    }

    private static void checkOrgsEmailPatterns(
            final Long[] orgIds,
            final AppContext appContext,
            final Connection connection) {
        // Repeats the empty check because checkOrgEmailPatterns reaches this method without it.
        if (ByteUtils.isNullOrEmpty(orgIds)) {
            Logger.logInfo(
                    "No Org exists yet so email pattern are not yet available in the database.");
            return;
        }
        // Fresh instances are built per call and reused for every org in the loop. This works
        // because each checkPatternGroup call first runs ensureDefaultGroup, which resets
        // emailGroup for the current org before getGroupId reads it.
        DefaultEmailGroup sample = new SecondaryEmailGroup(appContext);
        DefaultEmailGroup primary = new PrimaryEmailGroup(appContext);

        // Check all email pattern for all orgs.
        for (Long orgId : orgIds) {
            // Created anew for each org, so each type id may be seen once per org across both
            // groups. A type that the database returns for both groups makes the second group's
            // check throw.
            final Set<Integer> checkedTypeIds = new HashSet<>();
            // The secondary group is checked only when at least one of these licence features is
            // on. It runs before the primary group, so a type shared by both is reported while
            // checking the primary group.
            if (appContext.getLicense().isSigningEnabled()
                    || appContext.getLicense().isSealingEnabled()
                    || appContext.getLicense().isVerificationEnabled()
                    || appContext.getLicense().isTimestampingEnabled()
                    || appContext.getLicense().isArchivingEnabled()) {
                checkPatternGroup(sample, checkedTypeIds,
                        orgId, appContext, connection);
            }
            // The primary group is checked only when authentication is licensed, and independently
            // of the features above.
            if (appContext.getLicense().isAuthenticationEnabled()) {
                checkPatternGroup(primary, checkedTypeIds,
                        orgId, appContext, connection);
            }
        }
    }

    /**
     * This method will check if the given default group exist in the DB
     * for each given org. If not the methods will create (insert) the default email group.
     * The list of default email pattern types is loaded from the DB and used to check
     * if the email pattern are existing for all languages.
     *
     * @param group         The default group with all email pattern in code.
     * @param checkedTypeIds To make sure we check each email pattern only once.
     * @param orgId         The id of the org which needs to fulfill the constraint.
     * @param appContext
     * @param connection    The DB connection.
     */
    private static void checkPatternGroup(final DefaultEmailGroup group,
                                          final Set<Integer> checkedTypeIds,
                                          final Long orgId,
                                          final AppContext appContext,
                                          final Connection connection) {
        // Every failure inside, including the IllegalArgumentException checks below, is caught at
        // the end and logged with the group name. One group's failure therefore does not stop the
        // other group or the remaining orgs.
        try {
            // Must come first, because it sets emailGroup, which getGroupId reads in the
            // reassignment loop below.
            group.ensureDefaultGroup(orgId, connection);

            final EMailPatternService dao = new EMailPatternService(appContext, null);

            final Set<Integer> codeTypeIds = group.getPatternTypeIds();
            final List<EMailPttrnType> types = group.loadPatternTypes(connection);
            // The query is limited to the code's ids, so a smaller count means some id has no type
            // row in the database. For example, code {71, 72} with only 71 stored gives "1 != 2"
            // and the group is skipped with an error log.
            if (types.size() != CollectionUtils.sizeOf(codeTypeIds)) {
                Logger.logWarning("Email pattern type set defined in code     : " +
                        codeTypeIds);
                Logger.logWarning("Email pattern type set defined in database : " +
                        (types.isEmpty() ? "null" : types.stream()
                                .map(EMailPttrnType::getSms).collect(Collectors.toSet())));
                throw new IllegalArgumentException(
                        "The email pattern type list contains different elements than the set of email pattern type ids: "
                                + CollectionUtils.sizeOf(types) + " != " + CollectionUtils.sizeOf(codeTypeIds));
            }
            // The counts are equal here, so an empty list means the code set is empty too and
            // there is nothing to check.
            if (types.isEmpty()) {
                return;
            }

            // Check whether the email pattern type was already checked. Otherwise we add the current type id to the list.
            for (EMailPttrnType type : types) {
                // The type's getSms value is treated as the pattern type id throughout this
                // method.
                if (checkedTypeIds.contains(type.getSms())) {
                    throw new IllegalArgumentException(
                            "The email pattern type " + type.getSms()
                                    + " was checked already. This means the email pattern is assigned to different groups."
                                    + " But an email pattern can belong only to one email group.");
                } else {
                    checkedTypeIds.add(type.getSms());
                }
                // Only a warning; the check goes on for this type.
                if (PatternHelper.getPatternForEmailPatternTypeId(type.getSms()).isEmpty()) {
                    Logger.logWarning("The email pattern type '" + type.getSms()
                            + "' seems to be missing in list EmailPatternHelper.getPatternForEmailPatternTypeId to get the pattern for each email template.");
                }

                // Reassign all email pattern to their default group if not assigned yet.
                for (EMailPattern emailPattern : dao.getByType(type.getSms().intValue(), orgId, connection)) {
                    if (emailPattern.getEMailGroupId() == null) {
                        // Make sure that all pattern are assigned to a default group.
                        final EMailPattern set = new EMailPattern();
                        set.setEMailGroupId(group.getGroupId());
                        final EMailPattern where = new EMailPattern();
                        where.setId(emailPattern.getId());
                        dao.update(set, where, connection);
                    }
                }
            }

            // All groups of this group type in the org, not only the theme-changed default, so
            // other groups of the same type also receive missing patterns.
            final List<EMailGroup> groups = group.loadGroupsForOrg(orgId, appContext, connection);

            for (EMailPttrnType type : types) {
                // Load the default email pattern template.
                final List<EMailPattern> templates = loadPatternTemplates(
                        type.getSms(),
                        null,
                        type.getDescription(),
                        null,
                        orgId,
                        appContext);

                // Check whether all email pattern of the type exist for each group of this group type
                for (final EMailGroup resultGroup : groups) {
                    final List<EMailPattern> result =
                            dao.getByTypeAndGroup(type.getSms().intValue(), resultGroup.getId(), orgId, connection);
                    // A group with no pattern of this type gets every template. Otherwise only
                    // templates whose language is not yet present are inserted.
                    if (result.isEmpty()) {
                        Logger.logInfo("Org '" + appContext.getOrgName(orgId, connection) + "' with ID '" + orgId
                                + "' is missing the email pattern '" + type.getName() + "' for email group '"
                                + resultGroup.getName() + "' with ID '" + resultGroup.getId() + "'.");
                        // Add the pattern for the pattern type
                        insertPatterns(resultGroup.getId(), orgId, templates, appContext, connection);
                    } else {
                        // Check if the pattern is available for all languages. If not, it will by created
                        insertMissingPatterns(result, resultGroup.getId(), orgId, templates, appContext, connection);
                    }
                }
            }
        } catch (Exception e) {
            // Reached for any failure in this group's check, including a missing template file or
            // a database error.
            Logger.logException(
                    e,
                    "Cannot check email pattern for default email group '" + group.getGroupName() + "'");
        }
    }

    /**
     * Check if the email pattern of the given type exist. If not will load the default email template
     * and create the email pattern in the database.
     *
     * @param templateTypeId The id of the default email pattern type.
     * @param orgId          The org id.
     * @param appContext
     * @param connection     The DB connection.
     */
    public static void ensurePatternsLoaded(
            final Long emailGroupId,
            final Integer templateTypeId,
            final String templateLanguageCode,
            final Long orgId,
            final AppContext appContext,
            final Connection connection)
            throws IOException, StatusException, SQLException {
        // Templates are loaded before the database lookup, so a missing template file throws even
        // when the group already has all its patterns.
        List<EMailPattern> templates = loadPatternTemplates(
                templateTypeId,
                templateLanguageCode,
                null,
                null,
                orgId,
                appContext);

        // Uses the registry's service instance rather than a new DAO, as insertPatterns and
        // insertMissingPatterns do.
        final List<EMailPattern> result = BusinessLogicRegistry.getInstance(EMailPatternService.class)
                .getByTypeAndGroup(templateTypeId.intValue(), emailGroupId, orgId, connection);
        if (result.isEmpty()) {
            Logger.logInfo("Org '" + appContext.getOrgName(orgId, connection)
                    + "' with ID '" + orgId
                    + "' is missing the email pattern for email group with ID '"
                    + emailGroupId + "'.");
            // Create the missing email pattern, with default ones.
            insertPatterns(emailGroupId, orgId, templates, appContext, connection);
        } else {
            // Check if the pattern is available for all languages. If not, it will by created
            insertMissingPatterns(result, emailGroupId, orgId, templates, appContext, connection);
        }
    }

    /**
     * The starting document that renderPattern copies pattern fields onto.
     */
    protected abstract UserTO getBaseDocument();

    /**
     * Applied after the copy in renderPattern, and its return value is the one kept.
     */
    protected abstract UserTO decorateDocument(final UserTO doc);

    /**
     * The null guard keeps contains from ever seeing a null id, so findDefaultGroup and
     * loadPatterns treat null as unclaimed.
     */
    private final boolean supportsPatternType(final Integer typeId) {
        if (typeId == null) {
            return false;
        }
        return getPatternTypeIds().contains(typeId);
    }

    /**
     * Set of email pattern type ids managed by this email group.
     */
    protected abstract Set<Integer> getPatternTypeIds();

    /**
     * Load the email pattern types (metadata) from the database.
     *
     * @param connection
     * @return
     * @throws SQLException
     * @throws StatusException
     */
    protected List<EMailPttrnType> loadPatternTypes(final Connection connection)
            throws SQLException, StatusException {
        // Restricted to this group's code ids, which checkPatternGroup relies on when it compares
        // the counts.
        return loadPatternTypesByIds(getPatternTypeIds(), connection);
    }

    protected List<EMailPttrnType> loadPatternTypesByIds(
            final Collection<Integer> typeIds,
            final Connection connection)
            throws StatusException, SQLException {
        // A null or empty id collection returns an empty list without querying the database.
        if (CollectionUtils.isNullOrEmpty(typeIds)) {
            return Collections.emptyList();
        }
        final EMailPatternTypeService dao = new EMailPatternTypeService(appContext, null);
        final EMailPttrnType filter = new EMailPttrnType();
        try {
            // The id collection is added as one condition on the type id column. A BoException
            // while building it becomes a StatusException, so callers see one exception type.
            filter.addCondition("EMailPttrnTypeId", 12, typeIds);
        } catch (BoException e) {
            throw new StatusException(
                    "Cannot add pattern condition for EMailPttrnTypeId: " + e.getMessage(), e);
        }
        return dao.findByExample(filter, connection);
    }

    /**
     * Returns null for a null id or when no row matches, and the first row otherwise. The id is
     * matched through the Sms field, and loadPatternsForLanguage uses the result only for its
     * description.
     */
    protected EMailPttrnType loadPatternType(final Integer typeId, final Connection connection)
            throws SQLException {
        if (typeId == null) {
            return null;
        }
        final EMailPatternTypeService dao = new EMailPatternTypeService(appContext, null);
        final EMailPttrnType filter = new EMailPttrnType();
        filter.setSms(typeId);
        final List<EMailPttrnType> types = dao.findByExample(filter, connection);
        if (types.isEmpty()) {
            return null;
        }
        return types.get(0);
    }

    /**
     * Load the email pattern type per language directly from the server jar/ folder.
     *
     * @param typeId
     * @param languageCode Use null to get the metadata for all languages.
     * @return
     */
    private static List<EMailPattern> loadPatternTemplates(
            final Integer typeId,
            String languageCode,
            final String patternTypeDescription,
            final Long groupId,
            final Long orgId,
            final AppContext appContext)
            throws IOException, StatusException {
        // Stays null until a source yields files, and each later source is tried only while the
        // list is still null or empty.
        List<HttpResponse> fileContents = null;

        // Load the email pattern from the server jar.
        final String fileName = patternFileName(typeId);
        // Checked before any loading, so an unmapped type never touches the theme, the server
        // resources or the disk.
        if (fileName == null) {
            throw new StatusException(
                    "Cannot load email pattern type. Email pattern filename is null for email pattern type " + typeId + ".");
        }

        // Load from custom layout jar.
        final boolean loadFromLayoutJar = appContext.getOrgTheme(orgId).hasCustomTheme();
        // The choice here only changes the log text; the branches below test loadFromLayoutJar
        // again.
        if (loadFromLayoutJar) {
            Logger.logInfo("Load default email pattern for ID '" + typeId + "' and language code '" + languageCode
                    + "' for org with ID '" + orgId + "' from custom layout '" + appContext.getOrgTheme(orgId).getCustomTheme() + "'.");
        } else {
            Logger.logInfo("Load default email pattern for ID '" + typeId + "' and language code '" + languageCode
                    + "' for org with ID '" + orgId + "'.");
        }
        // Without a language code the base file and its "_en" and "_de" variants are all
        // requested, giving up to three templates.
        if (StringUtils.isNullOrEmpty(languageCode)) {
            if (loadFromLayoutJar) {
                fileContents = Arrays.asList(appContext.getOrgTheme(orgId).getCustomTheme().getFiles(
                        "emailpattern/pattern/" + fileName,
                        "emailpattern/pattern/" + fileName + "_en",
                        "emailpattern/pattern/" + fileName + "_de"));
            }
            // Server resources are skipped entirely in source-folder mode, which leaves only the
            // theme and the disk folder as sources.
            if (!AppContext.getInstance().getConfig().loadResourcesFromSourceFolder() && CollectionUtils.isNullOrEmpty(fileContents)) {
                // Two languages
                fileContents = WebServer.loadResources(orgId, false,
                        "emailpattern/pattern/" + fileName,
                        "emailpattern/pattern/" + fileName + "_en",
                        "emailpattern/pattern/" + fileName + "_de");
            }
        } else {
            // With a language code only the file named with that code's suffix is requested.
            if (loadFromLayoutJar) {
                fileContents = Arrays.asList(appContext.getOrgTheme(orgId).getCustomTheme().getFiles(
                        new String[]{"emailpattern/pattern/" + fileName + "_" + languageCode}));
            }
            if (!AppContext.getInstance().getConfig().loadResourcesFromSourceFolder() && CollectionUtils.isNullOrEmpty(fileContents)) {
                // A single language
                fileContents = WebServer.loadResources(orgId, false,
                        "emailpattern/pattern/" + fileName + "_" + languageCode);
            }
        }

        // The last fallback is patternFolder on disk, using the same file names as above.
        if (CollectionUtils.isNullOrEmpty(fileContents)) {
            if (AppContext.getInstance().getConfig().loadResourcesFromSourceFolder()) {
                Logger.logVerbose("Did not load email pattern for ID '" + typeId + "' from server jar due to 'develop.load.resource.from.git.source.folder'. Will check folder '" + patternFolder + "'.");
            } else {
                Logger.logWarning("Found no default email pattern for ID '" + typeId + "' in server jar. Will check folder '" + patternFolder + "'.");
            }
            if (StringUtils.isNullOrEmpty(languageCode)) {
                // Two languages
                fileContents = Arrays.asList(FileUtil.readFiles(
                        patternFolder,
                        fileName,
                        fileName + "_en",
                        fileName + "_de"));
            } else {
                // A single language
                fileContents = Arrays.asList(FileUtil.readFiles(
                        patternFolder,
                        new String[]{fileName + "_" + languageCode}));
            }
        }
        // Nothing was found in any of the three sources.
        if (CollectionUtils.isNullOrEmpty(fileContents)) {
            throw new StatusException("Cannot load email pattern. No email body template was found with name '"
                    + fileName + "' in the server jar.");
        }

        // Patterns without a language line default to English.
        if (StringUtils.isNullOrEmpty(languageCode)) {
            languageCode = "en";
        }

        // Produces one pattern per loaded file, in the order the files were returned.
        List<EMailPattern> result = new ArrayList<>();
        for (HttpResponse fileContent : fileContents) {
            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(
                            new ByteArrayInputStream(fileContent.getContent()),
                            StandardCharsets.UTF_8));
            String line;
            // A "=language" header line overrides this. Otherwise the pattern gets the requested
            // code, or "en" when none was requested.
            String patternLanguage = languageCode;
            String patternSubject = null;
            boolean isInBody = false;
            StringBuilder sbBody = new StringBuilder();
            // Only a format value of 2 makes the pattern non-plain. A missing format line or any
            // other value keeps it plain text.
            boolean isFormat2 = false;
            while ((line = reader.readLine()) != null) {
                // Once "=body" is seen, every later line belongs to the body, even lines starting
                // with "=". Before that, lines with no known header are ignored.
                if (isInBody) {
                    String clean = line.trim();
                    // Lines are trimmed, and blank lines still add a newline so paragraph breaks
                    // survive. For example, the lines "  Hi  ", "" and "Bye" give "Hi\n\nBye\n"
                    // before the final trim.
                    if (!clean.isEmpty()) {
                        // do not add empty lines.
                        sbBody.append(clean);
                    }
                    sbBody.append('\n');
                } else {
                    if (line.startsWith("=language")) {
                        // The value is element 1 of the split result.
                        patternLanguage = StringUtils.splitValueAfterSeparator(line, '=')[1];
                    } else if (line.startsWith("=format")) {
                        isFormat2 = SoapRequestUtils.equalsNullSafe(
                                SoapRequestUtils.toInteger((Object) StringUtils.splitValueAfterSeparator(line, '=')[1]),
                                Integer.valueOf(2));
                    } else if (line.startsWith("=subject")) {
                        patternSubject = StringUtils.splitValueAfterSeparator(line, '=')[1];
                    } else if (line.startsWith("=body")) {
                        isInBody = true;
                    }
                }
            }
            reader.close();
            EMailPattern pattern = new EMailPattern();
            pattern.setOrgId(orgId);
            pattern.setEMailPttrnTypeId(typeId);
            pattern.setEMailGroupId(groupId);
            pattern.setDescription(patternTypeDescription);
            pattern.setChanged(Boolean.FALSE);
            // Inverts isFormat2, so format 2 means not plain text.
            pattern.setPlainText(Boolean.valueOf(!isFormat2));
            // The language code, whether from the header, the request or the "en" default, is
            // turned into the stored language id.
            pattern.setLanguageId(Long.valueOf(LanguageDao.codeToId(patternLanguage)));
            pattern.setSubject(patternSubject);
            // The trailing newline added after the last body line is removed by trim before the
            // line breaks are normalised.
            pattern.setBody(StringUtils.normalizeLineBreaks(sbBody.toString().trim(), 2)
                    .getBytes(StandardCharsets.UTF_8));
            result.add(pattern);
        }
        return result;
    }

    /**
     * Looks up the type's description, which stays null when the type row is missing, then loads
     * the templates. Only IOException is wrapped; StatusException and SQLException pass through
     * unchanged.
     */
    private final List<EMailPattern> loadPatternsForLanguage(
            final Integer typeId,
            final String languageCode,
            final Long groupId,
            final Long orgId,
            final AppContext appContext,
            final Connection connection)
            throws StatusException, SQLException {
        try {
            EMailPttrnType type = loadPatternType(typeId, connection);
            String typeDescription = null;
            if (type != null) {
                typeDescription = type.getDescription();
            }
            return loadPatternTemplates(typeId, languageCode, typeDescription, groupId, orgId, appContext);
        } catch (IOException e) {
            throw new StatusException(
                    "Could not load email pattern for type id '" + typeId
                            + "' and language '" + languageCode + "': " + e.getMessage(), e);
        }
    }

    /**
     * Insert the given templates as email pattern of the given email group.
     */
    private static void insertPatterns(
            final Long emailGroupId,
            final Long orgId,
            final List<EMailPattern> templates,
            final AppContext appContext,
            final Connection connection)
            throws StatusException {
        // Callers pass what loadPatternTemplates returned, which throws rather than return an
        // empty list; this guard covers other callers.
        if (CollectionUtils.isNullOrEmpty(templates)) {
            throw new StatusException(
                    "Cannot create email pattern. Could not load email pattern from loaded email templates form server jar.");
        }
        // The passed template objects themselves are changed here, not copies.
        for (EMailPattern template : templates) {
            template.setEMailGroupId(emailGroupId);
        }
        try {
            // A duplicate-key SQLException counts as already present and is only logged. Any other
            // SQL or business-object failure becomes a StatusException.
            BusinessLogicRegistry.getInstance(EMailPatternService.class).insertBoList(templates, connection);
        } catch (BoException e) {
            throw new StatusException("Could not insert email pattern: " + e.getMessage(), e);
        } catch (SQLException e) {
            if (!BusinessLogicRegistry.getInstance(EMailPatternService.class).isDuplicateKeyViolation(e)) {
                throw new StatusException("Could not insert email pattern: " + e.getMessage(), e);
            }
            Logger.logVerbose("Email pattern already exists");
        }
    }

    /**
     * Insert those templates whose language is not yet among the existing email pattern.
     */
    private static void insertMissingPatterns(
            final List<EMailPattern> existing,
            final Long emailGroupId,
            final Long orgId,
            final List<EMailPattern> templates,
            final AppContext appContext,
            final Connection connection)
            throws StatusException {
        // Collects the language ids of the existing patterns. The set is typed Set<?> because
        // contains accepts any object.
        final Set<?> existingLanguageIds = existing.stream()
                .map(EMailPattern::getLanguageId).collect(Collectors.toSet());
        // For example, existing patterns in English only and templates in en, en and de mean only
        // the German template is inserted.
        for (EMailPattern template : templates) {
            if (!existingLanguageIds.contains(template.getLanguageId())) {
                template.setEMailGroupId(emailGroupId);
                // Inserted one by one, so a duplicate-key error for one language does not skip the
                // other languages.
                try {
                    BusinessLogicRegistry.getInstance(EMailPatternService.class).insert(template, connection);
                } catch (BoException e) {
                    throw new StatusException("Could not insert email pattern: " + e.getMessage(), e);
                } catch (SQLException e) {
                    if (!BusinessLogicRegistry.getInstance(EMailPatternService.class).isDuplicateKeyViolation(e)) {
                        throw new StatusException("Could not insert email pattern: " + e.getMessage(), e);
                    }
                    Logger.logVerbose("Email pattern '" + template + "' already exists");
                }
            }
        }
    }

    protected abstract String getGroupKey();

    protected abstract String getGroupName();

    /**
     * Has no theme-changed filter, unlike existsDefaultGroup, so it returns every group of this
     * group type in the org.
     */
    private final List<EMailGroup> loadGroupsForOrg(
            final Long orgId,
            final AppContext appContext,
            final Connection connection)
            throws SQLException {
        final EMailGroupService dao = new EMailGroupService(appContext, null);
        final EMailGroup filter = new EMailGroup();
        filter.setEMailGroupTypeId(Long.valueOf(getGroupTypeId()));
        filter.setOrgId(orgId);
        return dao.findByExample(filter, connection);
    }

    /**
     * Reads the group that ensureDefaultGroup stored, so it throws until ensureDefaultGroup has
     * run on this instance.
     */
    private final Long getGroupId() throws StatusException {
        if (emailGroup == null) {
            throw new StatusException(
                    "EMail Group is not set. Call checkAndCreateEmailGroup first.");
        }
        return emailGroup.getId();
    }

    /**
     * Make sure the default email group exists in the database.
     *
     * @param orgId
     * @param connection
     * @throws StatusException
     * @throws SQLException
     */
    protected void ensureDefaultGroup(final Long orgId, final Connection connection)
            throws StatusException, SQLException {
        // Either branch leaves emailGroup set: existsDefaultGroup stores the row it found, and
        // createDefaultGroup stores the row it inserted.
        if (!existsDefaultGroup(orgId, connection)) {
            createDefaultGroup(orgId, connection);
        }
    }

    private final void createDefaultGroup(final Long orgId, final Connection connection)
            throws StatusException, SQLException {
        // Fails before logging or inserting anything when no org id is given.
        if (orgId == null) {
            throw new StatusException(
                    "Cannot create the default email group '" + getGroupName()
                            + "'. OrgId is null.");
        }
        Logger.logInfo("Create default email group '" + getGroupName()
                + "' with type '" + getGroupTypeId() + "' in org '"
                + orgId + "'.");

        // One timestamp is used for both the creation and modification dates, so a new group shows
        // them equal.
        final Date now = new Date();
        final EMailGroup emailGroup = new EMailGroup();
        emailGroup.setOrgId(orgId);
        emailGroup.setEMailGroupTypeId(Long.valueOf(getGroupTypeId()));
        emailGroup.setName(getGroupName());
        emailGroup.setGroupKey(getGroupKey());
        emailGroup.setDescription("Default EMail Group : " + getGroupKey());
        // Set so that existsDefaultGroup and getDefaultGroupId, which both filter on this flag,
        // find this group later.
        emailGroup.setThemeChanged(Boolean.TRUE);
        emailGroup.setCreationDate(now);
        emailGroup.setModificationDate(now);
        try {
            groupDao.insertEMailGroup(emailGroup, orgId, connection);
            // Assigned only after a successful insert. A BoException is wrapped, while an
            // SQLException passes through unwrapped.
            this.emailGroup = emailGroup;
        } catch (BoException e) {
            throw new StatusException(
                    "Cannot insert default email group '" + getGroupName()
                            + "': " + e.getMessage(), e);
        }
    }

    private final boolean existsDefaultGroup(final Long orgId, final Connection connection)
            throws StatusException, SQLException {
        if (orgId == null) {
            throw new StatusException(
                    "Cannot check whether the default email group '" + getGroupName()
                            + "' exists. OrgId is null.");
        }
        Logger.logInfo("Check if default email group '" + getGroupName()
                + "' with type '" + getGroupTypeId() + "' exists in org '"
                + orgId + "'.");

        final EMailGroup filter = new EMailGroup();
        filter.setOrgId(orgId);
        filter.setEMailGroupTypeId(Long.valueOf(getGroupTypeId()));
        filter.setThemeChanged(Boolean.TRUE);
        // When several rows match, the first one is used, whereas getDefaultGroupId rejects more
        // than one.
        final List<EMailGroup> result = groupDao.findByExample(filter, connection);
        if (!result.isEmpty()) {
            this.emailGroup = result.get(0);
            Logger.logInfo("Default email group '" + getGroupName()
                    + "' with type '" + getGroupTypeId() + "' exists in org '"
                    + orgId + "'.");
            return true;
        } else {
            Logger.logWarning("Default email group '" + getGroupName()
                    + "' with type '" + getGroupTypeId() + "' does not exist in org '"
                    + orgId + "'.");
            return false;
        }
    }

}
