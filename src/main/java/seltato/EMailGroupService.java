package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import welroren.bo.EMailGroup;
import welroren.bo.EMailGroupUserGrps;
import welroren.bo.EMailPattern;
import welroren.bo.OrgConfig;
import welroren.bo.SecTranslation;
import welroren.ca.certmanage.bo.RegistAuth;
import welroren.workflow.bo.WorkflPortfolio;
import welroren.workflow.bo.WorkflowContext;
import welroren.workflow.bo.WorkflowTemplate;

/**
 * BusinessLogic for EMailGroup rows, which are always looked up together with an org ID.
 * Connections come from the caller, and the methods here only pass them on to DAOs and services.
 */
public class EMailGroupService extends BusinessLogic<EMailGroup> {

    public EMailGroupService(AppContext appContext, SecAppServerThread thread) {
        super(appContext, thread);
    }

    @Override
    protected EMailGroup newBo() {
        return new EMailGroup();
    }

    /**
     * Returns a single email group for given combination of email group id and org id.
     *
     * @param emailGroupId The email group ID (PK), must not be null.
     * @param orgID        The prganization ID, must not be null.
     * @param con          An open DB connection. This is simply forwarded to {@link #findByExample} and should not be closed.
     *
     * @return Returns the found email group entry.
     *
     * @throws StatusException Thrown on input errors.
     * @throws SQLException    Thrown on database operation errors.
     */
    @NotNull
    public EMailGroup getEMailGroup(Long emailGroupId, Long orgID, Connection con) throws StatusException, SQLException {

        // checking input
        if (emailGroupId == null) {
            throw new StatusException("Cannot get email group. The email group id is null.");
        }

        if (orgID == null) {
            throw new StatusException("Cannot get email group. The org id is null.");
        }

        // retrieving
        EMailGroup emailGroup = new EMailGroup();
        emailGroup.setOrgId(orgID);
        emailGroup.setEMailGroupId(emailGroupId);
        // Both the org and the ID go into the example. An ID that belongs to another org is
        // therefore reported as not found.
        List<EMailGroup> emailGroups = findByExample(emailGroup, con);

        if (emailGroups.isEmpty()) {
            throw new StatusException("Did not find an email group with ID '" + emailGroupId + "' in org with ID '" + orgID + "'.");
        }

        // More than one hit for a primary key means the data is inconsistent. It is rejected
        // rather than picking one of the rows.
        if (emailGroups.size() > 1) {
            throw new StatusException("Found " + emailGroups.size() + " entries for email group id '" + emailGroupId +
                "' in org with ID '" + orgID + "'. Must be exactly 1!");
        }

        return emailGroups.get(0);
    }

    /**
     * Returns a single email group for given combination of email group shortName and org id.
     *
     * @param shortname The email group short name, must not be null.
     * @param orgID     The prganization ID, must not be null.
     * @param con       An open DB connection. This is simply forwarded to {@link #findByExample} and should not be closed.
     *
     * @return Returns the found email group entry or null if none exists.
     *
     * @throws StatusException Thrown on input errors.
     * @throws SQLException    Thrown on database operation errors.
     */
    public EMailGroup findEMailGroup(String shortname, Long orgID, Connection con) throws StatusException, SQLException {

        // checking input
        if (shortname == null) {
            throw new StatusException("Cannot get email group. The email group shortname is null.");
        }

        if (orgID == null) {
            throw new StatusException("Cannot get email group. The org id is null.");
        }

        // retrieving
        EMailGroup emailGroup = new EMailGroup();
        emailGroup.setOrgId(orgID);
        emailGroup.setShortName(shortname);

        List<EMailGroup> emailGroups = findByExample(emailGroup, con);

        // No match is a normal outcome here and gives null, not an exception.
        if (emailGroups.isEmpty()) {
            return null;
        }

        // Unlike getEMailGroup, several hits are not an error here; the first row returned is
        // used.
        return emailGroups.get(0);
    }

    /**
     * Retrieves a list of email groups for given OrgID
     *
     * @param orgID The organization for which all email groups should be retrieved, must not be null.
     * @param con   An open DB connection. This is simply forwarded to {@link #findByExample} and should not be closed.
     *
     * @return Returns a list of all email groups per org with given ID.
     *
     * @throws SQLException Thrown on database operation problems.
     */

    public List<EMailGroup> listEMailGroups(@NotNull Long orgID, Connection con) throws  SQLException {

        // checking input
        Objects.requireNonNull(orgID, "Cannot retrieve mail groups for orgID. Given orgID must not be null.");

        // retrieving
        EMailGroup emailGroup = new EMailGroup();
        // requireNonNull above throws NullPointerException for a null org, not the StatusException
        // the other finders throw.
        emailGroup.setOrgId(orgID);

        return findByExample(emailGroup, con);
    }

    /****
     * Retrieves a list of email groups for given OrgID and EmailGroupType.
     *
     * @param orgId The organization for which all email groups should be retrieved, must not be null.
     * @param emailGroupTypeId EMailGroup type ID to be filtered for
     * @param con   An open DB connection. This is simply forwarded to {@link #findByExample} and should not be closed.
     * @return Returns a list of all email groups per org with given ID.
     * @throws SQLException Thrown on database operation problems.
     */
    @NotNull
    public List<EMailGroup> listEMailGroupsByType(Long orgId, Long emailGroupTypeId, Connection con)
        throws SQLException, StatusException {
        if (orgId == null) {
            throw new StatusException("Cannot get a list of email groups for a type and organization. "
                + "Org ID is null.");
        }

        EMailGroup emailGroup = new EMailGroup();
        emailGroup.setOrgId(orgId);

        // With a null type no type condition is set, so every group of the org is returned.
        if (emailGroupTypeId != null) {
            emailGroup.setEMailGroupTypeId(emailGroupTypeId);
        }

        // Sorted by type ID descending, then by name. listAccessibleEMailGroups uses the same
        // order.
        emailGroup.setOrderBy("eMailGroupTypeId DESC, name");

        return findByExample(emailGroup, con);
    }

    /****
     * Retrieves a list of email groups for given OrgID and UserID and EmailGroupType.
     *
     * @return Returns a list of all email groups available for given org, user and type.
     * @throws SQLException Thrown on database operation problems.
     */
    @NotNull
    public List<EMailGroup> listAccessibleEMailGroups(Long userId, Long orgId, Long emailGroupTypeId, boolean listMasterEMailGroup,
                                                      SecSignSession secSignSession, Connection con) throws SQLException, StatusException, BoException {

        // input checking
        if (orgId == null) {
            throw new StatusException("Cannot get a list of email groups for a user in an organization. Org ID "
                + "is null.");
        }

        if (userId == null) {
            throw new StatusException("Cannot get a list of email groups for a user in an organization. UserID ID "
                + "is null.");
        }

        // master email group
        List<EMailGroup> masterEmailGroups = null;
        // Master groups are queried only on request. Otherwise masterEmailGroups stays null and
        // becomes an empty list on every return path.
        if (listMasterEMailGroup) {
            EMailGroup emailGroup = new EMailGroup();
            emailGroup.setTableAlias("EMailGroup");
            emailGroup.setOrgId(orgId);
            emailGroup.setEMailGroupTypeId(emailGroupTypeId);

            // only accessable "master email groups" are allowed.
            EMailGroupUserGrps eMailGroupUserMappingDummy = new EMailGroupUserGrps();
            eMailGroupUserMappingDummy.setEMailGroupId(1L);

            EMailGroupUserGrps eMailGroupUserMapping = new EMailGroupUserGrps();
            eMailGroupUserMapping.setTableAlias("EMailGroupUserGrps");
            eMailGroupUserMapping.setSelectPattern(eMailGroupUserMappingDummy);
            emailGroup.addCondition("emailGroupId", 13, eMailGroupUserMapping);

            emailGroup.setOrderBy("eMailGroupTypeId DESC, name");

            masterEmailGroups = findByExample(emailGroup, con);
        }

        // generic email groups
        List<?> userGroups = UserGroupResolver.fromCache(secSignSession, orgId).getUserDirectory()
            .listUserGroupIds(userId, con, false);

        // A user in no group can only get master groups, so the generic query is skipped. The
        // result is empty when master groups were not requested.
        if (userGroups.isEmpty()) {
            return CollectionUtils.nullToEmptyList(masterEmailGroups);
        }

        EMailGroupUserGrps eMailGroupUserGroupsDummy = new EMailGroupUserGrps();
        eMailGroupUserGroupsDummy.setEMailGroupId(1L);

        EMailGroupUserGrps eMailGroupUserGroups = new EMailGroupUserGrps();
        eMailGroupUserGroups.setTableAlias("EMailGroupUserGrps");
        eMailGroupUserGroups.setSelectPattern(eMailGroupUserGroupsDummy);
        eMailGroupUserGroups.addCondition("genericUserGroupId", 12, userGroups);

        EMailGroup emailGroup = new EMailGroup();
        emailGroup.setOrgId(orgId);
        emailGroup.setEMailGroupTypeId(emailGroupTypeId);
        emailGroup.addCondition("emailGroupId", 12, eMailGroupUserGroups);

        emailGroup.setOrderBy("eMailGroupTypeId DESC, name");

        List<EMailGroup> genericEmailGroups = findByExample(emailGroup, con);

        if (genericEmailGroups.isEmpty()) {
            return CollectionUtils.nullToEmptyList(masterEmailGroups);
        }

        // Result order is generic groups first, then master groups, each sorted by type and name.
        if (CollectionUtils.isNotEmpty(masterEmailGroups)) {
            return CollectionUtils.concat(genericEmailGroups, masterEmailGroups);
        }

        return genericEmailGroups;
    }

    /****
     * Check if the email group is accessible.
     *
     * @param userId UserId of current user, must not be null
     * @param emailGroupId Id of EmailGroup, must not be null
     * @param isUMail flag if the email group is for UMail.
     * @param defaultUMail result for UMail if no user group mapping exists.
     * @param con   An open DB connection. This is simply forwarded to {@link #findByExample} and should not be closed.
     * @return flag if current user could access the email group.
     * @throws SQLException Thrown on database operation problems.
     */
    public boolean isEMailGroupAccessible(Long userId, Long emailGroupId, boolean isUMail
        , boolean defaultUMail, Long orgId, SecSignSession session, Connection con)
        throws StatusException, SQLException {

        if (emailGroupId == null) {
            throw new StatusException("Cannot check if email group is accessible by user. EmailGroupId is null.");
        }

        if (userId == null) {
            throw new StatusException("Cannot check if email group is accessible by user. UserIdId is null.");
        }

        if (orgId == null) {
            throw new StatusException("Cannot check if email group is accessible by user. OrgId is null.");
        }

        EMailGroupUserGroupMappingService emailGroupUserGroupMappingService = new EMailGroupUserGroupMappingService(context, this.session);

        List<EMailGroupUserGrps> eMailGroupUserMappings = emailGroupUserGroupMappingService.getByEmailGroup(emailGroupId, con);

        // No mapping rows means the group is not tied to any user group. A non-UMail group is then
        // open unless it is the default group. For UMail, the caller's defaultUMail decides.
        if (eMailGroupUserMappings.isEmpty()) {

            // Only this branch needs the group row. It throws StatusException when the ID is not
            // found in orgId.
            EMailGroup eMailGroup = getEMailGroup(emailGroupId, orgId, con);

            if (!isUMail) {
                return !eMailGroup.isDefault();
            } else {
                return defaultUMail;
            }

        }
        List<?> userGroups = UserGroupResolver.fromCache(session, orgId).getUserDirectory()
            .listUserGroupIds(userId, con, false);

        // Once mappings exist, a user who is in no group is always denied.
        if (userGroups.isEmpty()) {
            return false;
        }

        // One shared user group is enough. contains compares with equals, so the IDs from
        // listUserGroupIds must be of the same type as getGenericUserGroupId.
        for (EMailGroupUserGrps emailGrUsrGr : eMailGroupUserMappings) {
            if (userGroups.contains(emailGrUsrGr.getGenericUserGroupId())) {
                return true;
            }
        }

        return false;
    }

    /**
     * Checks if a mail group for given name (associated by org ID) already exists in database
     *
     * @param shortName The name to check for, must not be null.
     * @param orgID     The organization to which a potential hit must belong, must not be null.
     * @param con       An open DB connection. This is simply forwarded to {@link #countRows} and should not be closed.
     *
     * @return Returns true, if a entity could already be found in database.
     *
     * @throws StatusException Thrown on data inconsistency.
     * @throws SQLException    Thrown on database operation problems.
     */

    public boolean existsEMailGroup(@NotNull String shortName, @NotNull Long orgID, Connection con) throws StatusException, SQLException {

        // checking input
        Objects.requireNonNull(shortName, "Cannot check for existence of EMailGroup. Given shortName must not be null.");
        Objects.requireNonNull(orgID, "Cannot check for existence of EMailGroup. Given orgID must not be null.");

        // checking existence for given shortName and orgID
        EMailGroup emailGroup = new EMailGroup();
        emailGroup.setOrgId(orgID);
        emailGroup.setShortName(shortName);

        long count = countRows(emailGroup, con);

        // Short names are unique per org. Two or more rows are treated as inconsistent data, not
        // as "exists".
        if (count > 1) {
            throw new StatusException("Found " + count + " EMailGroups for org with ID '" + orgID + "'. Only one expected.");
        }

        return count > 0;
    }

    /**
     * Inserts the given email group into database. Basic existence and consistency checks are executed beforehand.
     *
     * @param emailGroup The email group to upsert, must not be null.
     * @param orgID      The currently active organization ID, is used to detect any inconsistencies, must not be null.
     * @param con        An open DB connection. This is simply forwarded to {@link #upsertBo} and should not be closed.
     *
     * @throws StatusException Thrown on data inconsistencies.
     * @throws BoException     Thrown on data errors.
     * @throws SQLException    Thrown on database operation problems.
     */

    public void insertEMailGroup(@NotNull EMailGroup emailGroup, @NotNull Long orgID, Connection con) throws StatusException, SQLException, BoException {

        // checking input
        Objects.requireNonNull(emailGroup, "Cannot insert EMailGroup. Given EMailGroup must not be null.");
        Objects.requireNonNull(orgID, "Cannot insert EMailGroup. Given orgID must not be null.");

        // orgID mismatch check between input parameters
        if (emailGroup.getOrgId() == null || !emailGroup.getOrgId().equals(orgID)) {
            // A group whose org is null counts as a mismatch too. A null short name fails next,
            // with NullPointerException from existsEMailGroup.
            throw new StatusException("OrgID of given EMailGroup doesn't match currently active OrgID. Insertion process aborted.");
        }

        // we don't allow duplicated shortNames within one organization
        if (existsEMailGroup(emailGroup.getShortName(), orgID, con)) {
            throw new StatusException("EMailGroup with shortName '" + emailGroup.getShortName() + "' already exists for org with ID '" + orgID +
                "'.");
        }

        // let's check if Id is already set or not
        if (emailGroup.getId() == null) {
            upsertBo(emailGroup, con);
        } else {
            insertNewBo(emailGroup, con);
        }
    }

    /**
     * Removes the email group with given ID from database. Any reference in WorkflowTemplate, WorkflowContext
     * or EMailPattern is cleared or deleted as well.
     *
     * @param emailGroupID    The ID of the email group to delete, must not be null.
     * @param orgID           The ID of the currently active organization, necessary to detect any inconsistencies, must not be null.
     * @param disableIntCheck If set true, the default email group may be deleted as well.
     * @param con             An open DB connection. This is simply forwarded to {@link #deleteBo} and should not be closed.
     *
     * @throws StatusException Thrown on consistency check errors.
     * @throws SQLException    Thrown on database operation errors.
     */

    public void deleteEMailGroup(@NotNull Long emailGroupID, @NotNull Long orgID, boolean disableIntCheck, Connection
        con) throws StatusException, SQLException {

        // checking input
        Objects.requireNonNull(emailGroupID, "Cannot delete EMailGroup. Given EMailGroup ID must not be null.");
        Objects.requireNonNull(orgID, "Cannot delete EMailGroup. Given orgID must not be null.");

        // Fails with StatusException when the ID is not found in orgID, before anything has been
        // removed.
        EMailGroup emailGroup = getEMailGroup(emailGroupID, orgID, con);

        if (!emailGroup.getOrgId().equals(orgID)) {
            throw new StatusException("Cannot delete email group with ID '" + emailGroupID + "'. The email group belongs to a " +
                "different org.");
        }

        // the default email group may only be deleted if integrity checks are disabled
        if (disableIntCheck == false && emailGroup.isDefault()) {
            throw new StatusException("Cannot delete default email group '" + emailGroup.getName() + "'.");
        }

        // remove email group references to generic user groups
        EMailGroupUserGroupMappingService emailGroupUserGroupMappingService =
            new EMailGroupUserGroupMappingService(context, session);
        // References are removed first and the group row last, so nothing still points at the
        // group when deleteBo runs. Nothing here commits or rolls back. If a later step throws,
        // whether the earlier removals persist depends on the caller's transaction on con.
        emailGroupUserGroupMappingService.removeByEmailGroup(emailGroupID, con);

        // removing any related entries in EmailPattern
        EMailPatternService eMailPatternService = new EMailPatternService(context, session);
        EMailPattern eMailPattern = new EMailPattern();
        eMailPattern.setEMailGroupId(emailGroupID);
        long deletedEMailPatterns = eMailPatternService.deleteBoCount(eMailPattern, con);
        Logger.logVerbose("Deleted " + deletedEMailPatterns + " email templates in order to delete email group '" + emailGroup.getName() +
            "' with ID '" + emailGroup.getId() + "'.");


        // One property list serves all three reference tables below, so each of them must name its
        // column eMailGroupId.
        String[] updateProperties = new String[]{"eMailGroupId"};

        // resetting emailGroupID for WorkflowContext
        WorkflowContext criteria = new WorkflowContext();
        // replaceBo takes the new values first and the match second, as in updateEMailGroupTheme.
        // Here criteria sets eMailGroupId to NULL, and replaceWith matches the rows that point at
        // the deleted group.
        criteria.setNullProperties(updateProperties);

        WorkflowContext replaceWith = new WorkflowContext();
        replaceWith.setEMailGroupId(emailGroupID);

        WorkflowContextDao workflowContextDao = new WorkflowContextDao(context, session);

        try {
            long replacedContext = workflowContextDao.replaceBo(criteria, replaceWith, con);
            Logger.logVerbose("Updated " + replacedContext + " WorkflowContext entries in database to remove reference to email group " +
                "with ID '" + emailGroupID + "'.");

        } catch (BoException e) {
            // BoException is wrapped so the method only declares StatusException and SQLException.
            throw new StatusException("Cannot remove reference in WorkflowContext to email group with ID '" + emailGroupID + "': " +
                e.getMessage(), e);
        }

        // resetting emailGroupId for WorkflowTemplate
        WorkflowTemplate wfCriteria = new WorkflowTemplate();
        wfCriteria.setNullProperties(updateProperties);

        WorkflowTemplate wfReplaceWith = new WorkflowTemplate();
        wfReplaceWith.setEMailGroupId(emailGroupID);

        WorkflowTemplateDao workflowTemplateDao = new WorkflowTemplateDao(context, session);

        try {
            long replacedWF = workflowTemplateDao.replaceBo(wfCriteria, wfReplaceWith, con);
            Logger.logVerbose("Updated " + replacedWF + " Workflow entries in database to remove reference to email group with ID '" +
                emailGroupID + "'.");

        } catch (BoException e) {
            throw new StatusException("Cannot remove reference in Workflow to email group with ID '" + emailGroupID + "': " +
                e.getMessage(), e);
        }

        // resetting emailGroupId for WorkflPortfolio
        WorkflPortfolio pfCriteria = new WorkflPortfolio();
        pfCriteria.setNullProperties(updateProperties);

        WorkflPortfolio pfReplaceWith = new WorkflPortfolio();
        pfReplaceWith.setEMailGroupId(emailGroupID);

        PortfolioCleanupService portfolioCleanupService = new PortfolioCleanupService(context, session);

        try {
            long replacedPF = portfolioCleanupService.replaceBo(pfCriteria, pfReplaceWith, con);
            Logger.logVerbose("Updated " + replacedPF + " WorkflPortfolio entries in database to remove reference to email group " +
                "with ID '" + emailGroupID + "'.");

        } catch (BoException e) {
            throw new StatusException("Cannot remove reference in WorkflPortfolio to email group with ID '" + emailGroupID + "': " +
                e.getMessage(), e);
        }

        // resetting emailGroupId for EMailGroupUserGrps
        emailGroupUserGroupMappingService = new EMailGroupUserGroupMappingService(context, session);
        emailGroupUserGroupMappingService.removeByEmailGroup(emailGroupID, con);

        // removing any related entries in RegistAuth
        RegistAuthDao registAuthDao = new RegistAuthDao(context, session);
        RegistAuth eMailGroupRegistAuth = new RegistAuth();
        eMailGroupRegistAuth.setOrgId(orgID);
        eMailGroupRegistAuth.setEMailGroupId(emailGroupID);

        try {
            // RegistAuth rows are matched by both org ID and group ID.
            registAuthDao.clearEmailGroupId(eMailGroupRegistAuth, con);

        } catch (BoException e) {
            throw new StatusException("Cannot remove reference in RegistAuth to email group with ID '" + emailGroupID + "'.", e);
        }

        // removing the email group from database eventually, have all rests been cleaned up already
        deleteBo(emailGroup, con);
    }

    /*
    Delete logo
    */
    public void deleteLogo(@NotNull EMailGroup emailGroup, Connection con) throws SQLException, BoException, StatusException {

        Objects.requireNonNull(emailGroup, "Cannot delete logo in EMailGroup. Given EMailGroup must not be null.");

        // emailGroup is a search pattern, not a single row. Every group it matches loses its logo,
        // and no match means no change.
        List<EMailGroup> emailGroupList = findByExample(emailGroup, con);
        for (EMailGroup record : emailGroupList) {
            EMailGroup where = new EMailGroup();
            where.setEMailGroupId(record.getId());

            // The column is listed as a null property in addition to the null field, so the update
            // writes NULL for it.
            record.setNullProperties(new String[] {"emaillogoid"});
            record.setEmailLogoId(null);

            // The where pattern holds only the record's ID, so each matched group is updated on
            // its own row.
            replaceBo(record, where, con);
        }
    }

    /*
    Delete font
    */
    public void deleteFont(@NotNull EMailGroup emailGroup, Connection con) throws SQLException, BoException, StatusException {

        Objects.requireNonNull(emailGroup, "Cannot delete font in EMailGroup. Given EMailGroup must not be null.");

        // Same pattern as deleteLogo, applied to the font column.
        List<EMailGroup> emailGroupList = findByExample(emailGroup, con);
        for (EMailGroup record : emailGroupList) {
            EMailGroup where = new EMailGroup();
            where.setEMailGroupId(record.getId());

            record.setNullProperties(new String[] {"emailfontid"});
            record.setEmailFontId(null);

            replaceBo(record, where, con);
        }
    }

    public static Map<String, Object> buildThemeMap(EMailGroup eMailGroup, String lang, AppContext appContext
        , Connection connection) {
        if (eMailGroup == null) {
            // A null group gives an immutable empty map, so callers can merge it without checking.
            return Collections.emptyMap();
        }

        return TransferObject.toMap(buildTheme(eMailGroup, lang, appContext, connection));
    }

    public static ProfileTO buildTheme(EMailGroup eMailGroup, String lang, AppContext appContext, Connection connection) {
        // Stored values first, then defaults only where a value is still null.
        return applyThemeDefaults(buildRawTheme(eMailGroup, lang, appContext, connection), eMailGroup, lang, appContext, connection);
    }

    public static ProfileTO buildRawTheme(EMailGroup eMailGroup, String lang, AppContext appContext, Connection connection) {
        ProfileTO ret = new ProfileTO();
        // Each text is the translation in lang of the stored text ID. It is null when the ID is
        // null or the lookup fails, which lets applyThemeDefaults fill it from the org theme.
        ret.setText70004727(translateThemeValue(eMailGroup.getText70004727Id(), lang, appContext, connection));
        ret.setText89200004(translateThemeValue(eMailGroup.getText89200004Id(), lang, appContext, connection));
        ret.setText70004728(translateThemeValue(eMailGroup.getText70004728Id(), lang, appContext, connection));
        ret.setText89200001(translateThemeValue(eMailGroup.getText89200001Id(), lang, appContext, connection));
        ret.setText70004730(translateThemeValue(eMailGroup.getText70004730Id(), lang, appContext, connection));
        ret.setText89200003(translateThemeValue(eMailGroup.getText89200003Id(), lang, appContext, connection));
        ret.setText70004729(translateThemeValue(eMailGroup.getText70004729Id(), lang, appContext, connection));
        ret.setAdditionalText(translateThemeValue(eMailGroup.getAdditionalTextId(), lang, appContext, connection));
        ret.setText70004777(translateThemeValue(eMailGroup.getText70004777Id(), lang, appContext, connection));
        ret.setText70004778(translateThemeValue(eMailGroup.getText70004778Id(), lang, appContext, connection));
        // Always null here, and Text70004779 is never set, so both always come from the org theme.
        ret.setText70004800(null);
        ret.setText70004731(translateThemeValue(eMailGroup.getText70004731Id(), lang, appContext, connection));
        ret.setText70004732(translateThemeValue(eMailGroup.getText70004732Id(), lang, appContext, connection));
        ret.setText70004733(translateThemeValue(eMailGroup.getText70004733Id(), lang, appContext, connection));

        ret.setLogoEnabled(eMailGroup.getLogoEnabled());
        ret.setFontEnabled(eMailGroup.getFontEnabled());
        ret.setEmailLogoId(eMailGroup.getEmailLogoId());
        // Stored as one string that themeToEMailGroup splits at the comma.
        ret.setPosition(AlignmentTypeDao.formatPosition(eMailGroup.getHorizontalAlign(), eMailGroup.getVerticalAlign()));
        ret.setEmailFontId(eMailGroup.getEmailFontId());
        ret.setBgColor(eMailGroup.getBgColor());
        ret.setFontColor(eMailGroup.getFontColor());
        ret.setSummaryBgColor(eMailGroup.getSummaryBgColor());
        ret.setLanguage(lang);
        // Falls back to the short name when the name is null.
        ret.setName(Objects.toString(eMailGroup.getName(), eMailGroup.getShortName()));
        ret.setOrgId(eMailGroup.getOrgId());
        return ret;
    }

    private static ProfileTO applyThemeDefaults(ProfileTO themeMap, EMailGroup eMailGroup, String lang, AppContext appContext
        , Connection connection) {
        Long orgId = eMailGroup.getOrgId();
        OrgConfig orgConfig = appContext.getOrgConfig(orgId, connection);
        // Visual defaults apply only when defaultEMailGroup is null or false. A group flagged true
        // keeps its stored values, nulls included.
        if (eMailGroup.getDefaultEMailGroup() == null || !eMailGroup.getDefaultEMailGroup()) {
            if (themeMap.getEmailLogoId() == null) {
                themeMap.setEmailLogoId(orgConfig.getDefaultEmailLogoId());
            }

            if (themeMap.getPosition() == null) {
                // Same "horizontal,vertical" form that themeToEMailGroup falls back to.
                themeMap.setPosition("center,top");
            }

            if (themeMap.getEmailFontId() == null) {
                themeMap.setEmailFontId(orgConfig.getDefaultEmailFontId());
            }

            if (themeMap.getBgColor() == null) {
                themeMap.setBgColor("#FFFFFF");
            }

            if (themeMap.getFontColor() == null) {
                themeMap.setFontColor("#15181E");
            }

            if (themeMap.getSummaryBgColor() == null) {
                themeMap.setSummaryBgColor("#E8EFFD");
            }

            // For these groups logo and font are switched on, whatever the stored flags say.
            themeMap.setLogoEnabled(Boolean.TRUE);
            themeMap.setFontEnabled(Boolean.TRUE);
        }

        // Text defaults apply to every group, whatever the flag says.
        OrgTheme orgTheme = appContext.getOrgTheme(orgId);

        if (themeMap.getText70004727() == null) {
            themeMap.setText70004727(orgTheme.getTranslatedText("70004727", lang));
        }

        if (themeMap.getText89200004() == null) {
            themeMap.setText89200004(orgTheme.getTranslatedText("89200004", lang));
        }

        if (themeMap.getText70004728() == null) {
            themeMap.setText70004728(orgTheme.getTranslatedText("70004728", lang));
        }

        if (themeMap.getText89200001() == null) {
            themeMap.setText89200001(orgTheme.getTranslatedText("89200001", lang));
        }

        if (themeMap.getText70004730() == null) {
            themeMap.setText70004730(orgTheme.getTranslatedText("70004730", lang));
        }

        if (themeMap.getText89200003() == null) {
            themeMap.setText89200003(orgTheme.getTranslatedText("89200003", lang));
        }

        if (themeMap.getText70004729() == null) {
            themeMap.setText70004729(orgTheme.getTranslatedText("70004729", lang));
        }

        if (themeMap.getAdditionalText() == null) {
            // Additional text has no org default; it becomes an empty string.
            themeMap.setAdditionalText("");
        }

        if (themeMap.getText70004777() == null) {
            themeMap.setText70004777(orgTheme.getTranslatedText("70004777", lang));
        }

        if (themeMap.getText70004778() == null) {
            themeMap.setText70004778(orgTheme.getTranslatedText("70004778", lang));
        }

        if (themeMap.getText70004800() == null) {
            themeMap.setText70004800(orgTheme.getTranslatedText("70004800", lang));
        }

        if (themeMap.getText70004731() == null) {
            themeMap.setText70004731(orgTheme.getTranslatedText("70004731", lang));
        }

        if (themeMap.getText70004779() == null) {
            themeMap.setText70004779(orgTheme.getTranslatedText("70004779", lang));
        }

        if (themeMap.getText70004732() == null) {
            themeMap.setText70004732(orgTheme.getTranslatedText("70004732", lang));
        }

        if (themeMap.getText70004733() == null) {
            themeMap.setText70004733(orgTheme.getTranslatedText("70004733", lang));
        }

        return themeMap;
    }

    public static EMailGroup themeToEMailGroup(ProfileTO themeMap) {
        // Copies only visual settings. Texts, IDs, names and org are left unset.
        EMailGroup ret = new EMailGroup();
        ret.setLogoEnabled(themeMap.getLogoEnabled());
        ret.setFontEnabled(themeMap.getFontEnabled());
        ret.setEmailLogoId(themeMap.getEmailLogoId());
        ret.setEmailFontId(themeMap.getEmailFontId());
        String[] xy;
        if (themeMap.getPosition() == null) {
            xy = new String[]{"center", "top"};
        } else {
            // Position must be "horizontal,vertical": "center,top" gives {"center", "top"}. Parts
            // are not trimmed, so "center, top" gives " top". A value without a comma gives a
            // one-element array, and xy[1] throws.
            xy = themeMap.getPosition().split(",");
        }

        ret.setHorizontalAlign(AlignmentTypeDao.horizontalCode(xy[0]));
        ret.setVerticalAlign(AlignmentTypeDao.verticalCode(xy[1]));
        ret.setBgColor(themeMap.getBgColor());
        ret.setFontColor(themeMap.getFontColor());
        ret.setSummaryBgColor(themeMap.getSummaryBgColor());
        return ret;
    }

    public static ProfileTO mapToTheme(Map<String, Object> themeMap) {
        return TransferObject.fromMap(themeMap, new ProfileTO());
    }

    /**
     * Errors are logged and give null, so a missing translation falls back to the org default
     * instead of failing the theme.
     */
    private static String translateThemeValue(Long textId, String lang, AppContext appContext, Connection connection) {
        if (textId == null) {
            return null;
        }
        try{
            SecTranslationDao secTranslationDao = BusinessLogicRegistry.getInstance(SecTranslationDao.class);
            SecTranslation secTranslation = new SecTranslation();
            secTranslation.setTextId(textId);
            secTranslation.setLanguageId(Long.valueOf(LanguageDao.codeToId(lang)));
            return secTranslationDao.getTranslation(secTranslation, false, connection);
        }catch(StatusException | SQLException e){
            Logger.logException(e);
            return null;
        }

    }

    /*
    Update something in table EMailGroup.
     */
    public void updateEMailGroupTheme(@NotNull Long emailGroupID, @NotNull ProfileTO theme, @NotNull Long orgID, Connection con) throws StatusException, SQLException {
        Objects.requireNonNull(emailGroupID, "Cannot update the email group. EmailgroupId is null.");
        Objects.requireNonNull(orgID, "Cannot update the email group. OrgId is null.");
        Objects.requireNonNull(theme, "Cannot update the email group. Email theme with valiues is null.");

        EMailGroup source = themeToEMailGroup(theme);
        // Every theme save sets defaultEMailGroup to true. After that, applyThemeDefaults no
        // longer fills visual defaults for this group.
        source.setDefaultEMailGroup(true);

        // Null values in the theme are erased in the row, not kept from before.
        List<String> eraseProperties = new ArrayList<>();
        if (source.getEmailFontId() == null) {
            eraseProperties.add("EmailFontId");
        }

        if (source.getEmailLogoId() == null) {
            eraseProperties.add("EmailLogoId");
        }

        if (source.getBgColor() == null) {
            eraseProperties.add("BgColor");
        }

        if (source.getFontColor() == null) {
            eraseProperties.add("FontColor");
        }

        if (source.getSummaryBgColor() == null) {
            eraseProperties.add("SummaryBgColor");
        }

        if (!eraseProperties.isEmpty()) {
            source.setNullProperties(eraseProperties.toArray(new String[0]));
        }

        EMailGroup target = new EMailGroup();
        // The row is matched by ID and org.
        target.setId(emailGroupID);
        target.setOrgId(orgID);

        try {
            long affected = replaceBo(source, target, con);
            // Exactly one row must change; zero means the ID does not exist.
            if (affected == 0) {
                throw new StatusException("Did not find an email group with ID '" + emailGroupID + "' in org with ID '" + orgID + "'.");
            }

            if (affected > 1) {
                throw new StatusException("Updated " + affected + " email groups with ID '" + emailGroupID + "'. Must be exactly 1!");
            }
        } catch (BoException e) {
            throw new StatusException("Cannot update email group: " + e.getMessage(), e);
        }
    }

    public void saveThemeTranslations(Long emailGroupId, String lang, ProfileTO theme, Long orgId, Connection con) throws StatusException
            , SQLException {
        TextService textService = new TextService(context, session);
        SecTranslationDao secTranslationDao = new SecTranslationDao(context, session);
        // Reads the current text IDs. Fails when the group is not found in orgId.
        EMailGroup existing = getEMailGroup(emailGroupId, orgId, con);
        EMailGroup newEntity = new EMailGroup();
        // Hash of the still-empty entity. A different hash after the loop means at least one new
        // text ID was set on it.
        int hashBefore = computeHash(newEntity);
        // For each text field, the stored text ID is reused, or a new text is created and its ID
        // remembered. The translation for lang is written in both cases.
        Long id = existing.getText70004727Id();
        if (id == null) {
            id = textService.createText(con).getId();
            newEntity.setText70004727Id(id);
        }

        secTranslationDao.addTranslation(id, lang, theme.getText70004727(), con);
        id = existing.getText89200004Id();
        if (id == null) {
            id = textService.createText(con).getId();
            newEntity.setText89200004Id(id);
        }

        secTranslationDao.addTranslation(id, lang, theme.getText89200004(), con);
        id = existing.getText70004728Id();
        if (id == null) {
            id = textService.createText(con).getId();
            newEntity.setText70004728Id(id);
        }

        secTranslationDao.addTranslation(id, lang, theme.getText70004728(), con);
        id = existing.getText89200001Id();
        if (id == null) {
            id = textService.createText(con).getId();
            newEntity.setText89200001Id(id);
        }

        secTranslationDao.addTranslation(id, lang, theme.getText89200001(), con);
        id = existing.getText70004730Id();
        if (id == null) {
            id = textService.createText(con).getId();
            newEntity.setText70004730Id(id);
        }

        secTranslationDao.addTranslation(id, lang, theme.getText70004730(), con);
        id = existing.getText89200003Id();
        if (id == null) {
            id = textService.createText(con).getId();
            newEntity.setText89200003Id(id);
        }

        secTranslationDao.addTranslation(id, lang, theme.getText89200003(), con);
        id = existing.getText70004729Id();
        if (id == null) {
            id = textService.createText(con).getId();
            newEntity.setText70004729Id(id);
        }

        secTranslationDao.addTranslation(id, lang, theme.getText70004729(), con);
        id = existing.getAdditionalTextId();
        if (id == null) {
            id = textService.createText(con).getId();
            newEntity.setAdditionalTextId(id);
        }

        secTranslationDao.addTranslation(id, lang, theme.getAdditionalText(), con);
        id = existing.getText70004731Id();
        if (id == null) {
            id = textService.createText(con).getId();
            newEntity.setText70004731Id(id);
        }

        secTranslationDao.addTranslation(id, lang, theme.getText70004731(), con);
        id = existing.getText70004777Id();
        if (id == null) {
            id = textService.createText(con).getId();
            newEntity.setText70004777Id(id);
        }

        secTranslationDao.addTranslation(id, lang, theme.getText70004777(), con);
        id = existing.getText70004778Id();
        if (id == null) {
            id = textService.createText(con).getId();
            newEntity.setText70004778Id(id);
        }

        secTranslationDao.addTranslation(id, lang, theme.getText70004778(), con);
        id = existing.getText70004732Id();
        if (id == null) {
            id = textService.createText(con).getId();
            newEntity.setText70004732Id(id);
        }

        secTranslationDao.addTranslation(id, lang, theme.getText70004732(), con);
        id = existing.getText70004733Id();
        if (id == null) {
            id = textService.createText(con).getId();
            newEntity.setText70004733Id(id);
        }

        // Text70004800 and Text70004779 are not saved here and keep coming from the org theme.
        secTranslationDao.addTranslation(id, lang, theme.getText70004733(), con);
        int hashAfter = computeHash(newEntity);
        // The row is updated only when new text IDs were created. newEntity carries only those
        // IDs.
        if (hashAfter != hashBefore) {
            EMailGroup where = new EMailGroup();
            where.setEMailGroupId(emailGroupId);

            try {
                long affected = replaceBo(newEntity, where, con);
                if (affected != 1) {
                    throw new StatusException("Updated " + affected + " email groups with ID '" + emailGroupId + "'. Must be exactly 1!");
                }
            } catch (BoException e) {
                throw new StatusException("Cannot update the email group with ID '" + emailGroupId + "'" + ": " + e.getMessage(), e);
            }

        }

    }

    public void updateEMailGroupThemeMap(Long emailGroupId, String lang, Map<String, Object> themeMap, Long orgId, Connection con) throws
            StatusException, SQLException {
        updateEMailGroupThemeAndTranslations(emailGroupId, lang, mapToTheme(themeMap), orgId, con);
    }

    public void updateEMailGroupThemeAndTranslations(Long emailGroupId, String lang, ProfileTO themeMap, Long orgId, Connection con)
        throws StatusException, SQLException {
        // The theme columns are written first, then the translations. The translation step also
        // checks that the group exists in orgId.
        updateEMailGroupTheme(emailGroupId, themeMap, orgId, con);
        saveThemeTranslations(emailGroupId, lang, themeMap, orgId, con);
    }

    /**
     * Update email group.
     *
     * @param eMailGroup  email group to update
     * @param wherePattern where to update
     * @param orgID       current active OrgID ( for consistency checks ).
     * @param con         An open DB connection. This is simply forwarded to {@link #replaceBo} and should not be closed. *
     * @throws StatusException Thrown on consistency check errors.
     * @throws SQLException    Thrown on database operation problems.
     */
    public void updateEMailGroup(@NotNull EMailGroup eMailGroup, @NotNull EMailGroup wherePattern, @NotNull Long orgID
        , Connection con) throws StatusException, SQLException, BoException {

        Objects.requireNonNull(eMailGroup, "Cannot update EMailGroup. Given pattern must not be null.");
        Objects.requireNonNull(wherePattern, "Cannot update EMailGroup. Given wherePattern must not be null.");
        Objects.requireNonNull(orgID, "Cannot update EMailGroup. Given orgID must not be null.");

        // orgID mismatch check between input parameters
        if (eMailGroup.getOrgId() == null || !eMailGroup.getOrgId().equals(orgID)) {
            throw new StatusException("OrgID of given EMailGroup doesn't match currently active OrgID. Update process aborted.");
        }

        // check if eMailGroup exist for which we need to update
        List<EMailGroup> eMailGroups = findByExample(wherePattern, con);

        // The where pattern must match at least one row. replaceBo then updates every row it
        // matches, which may be more than one.
        if (eMailGroups.isEmpty()) {
            throw new StatusException("Cannot update EMailGroup. No EMailGroup found for given wherePattern.");
        }

        replaceBo(eMailGroup, wherePattern, con);
    }

    public static Map<String, Object> buildEMailGroupMap(EMailGroup emailGroup, String lang, AppContext appContext, Connection connection) {
        // Later puts override earlier keys: theme values override BO fields, then the sender
        // defaults and the type marker. emailGroup must not be null here, unlike in buildThemeMap.
        Map<String, Object> ret = new LinkedHashMap<>(boToMap(emailGroup));
        ret.putAll(buildThemeMap(emailGroup, lang, appContext, connection));
        ret.put("defaultsenderaddress", getDefaultSenderAddress(emailGroup.getOrgId(), appContext, connection));
        ret.put("defaultsendersms", getDefaultSenderSms(emailGroup.getOrgId(), appContext, connection));
        // The marker uses isDefault(), not the getDefaultEMailGroup() flag checked in
        // applyThemeDefaults.
        if (emailGroup.isDefault()) {
            ret.put("emailgrouptype", "defaultemailgroup");
        } else {
            ret.put("emailgrouptype", "emailgroup");
        }

        return ret;
    }

    private static String getDefaultSenderSms(Long orgId, AppContext appContext, Connection connection) {
        try {
            return SecPkiSessionRegistry.getInstance().getSmsProvConfigService().getDefaultSender(orgId);
        } catch (ErrorCodeException ex) {
            Logger.logException(ex);
            return null;
        }
    }

    private static String getDefaultSenderAddress(Long orgId, AppContext appContext, Connection connection) {
        return appContext.getMailService().getDefaultSender().getAddress();
    }
}
