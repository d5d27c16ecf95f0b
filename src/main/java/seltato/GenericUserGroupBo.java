/*
 * Manages GenericUserGroup rows. Each row binds a type id and a reference id, pointing at a local
 * user group or an external group, to an organisation. Lookups build an example entity with only
 * the wanted attributes set, sometimes adding an IN pattern condition, and pass it to the
 * inherited findByExample. Deletion runs from deleteById into deleteUserGroup, which first removes
 * workflows and portfolios as the organisation's WorkflowConf options allow, then captures the
 * affected portfolio step signers, clears every referencing table, deletes the group row and
 * finally updates the workflow history of each captured step. The static helpers reach the group
 * column of many entity classes by reflection, calling setGenericUserGroupId or setUserGroupId
 * depending on which kind of group is handled. Instance methods build DAOs from the context and
 * session given to the constructor or take them from BusinessLogicRegistry, and every database
 * call runs on the Connection the caller passes in.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.bo.EMailGroupUserGrps;
import welroren.ca.certmanage.bo.RegAuthForUsrGrp;
import welroren.mobile.bo.ExtLdapAutoGroup;
import welroren.mobile.bo.ExtUserGroup;
import welroren.mobile.bo.GenGrpHierarchy;
import welroren.mobile.bo.GenericUserGroup;
import welroren.mobile.bo.OidcAutoGroup;
import welroren.mobile.bo.OidcClientUsrGroup;
import welroren.mobile.bo.SamlAutoGroup;
import welroren.mobile.bo.SamlSPUserGroup;
import welroren.mobile.bo.SecSignID;
import welroren.secpki.bo.SecPKIAdmin;
import welroren.user.bo.GrpTmpltGenGrp;
import welroren.user.bo.SignUpConfUsrGrp;
import welroren.user.bo.UserGroup;
import welroren.user.bo.UserGroupAgent;
import welroren.user.bo.UserGroupAttribute;
import welroren.user.bo.UserRole;
import welroren.workflow.bo.DataItemAccess;
import welroren.workflow.bo.ProcessAccess;
import welroren.workflow.bo.SoftSignUserGrp;
import welroren.workflow.bo.UserGroupIpRange;
import welroren.workflow.bo.WflContextGrps;
import welroren.workflow.bo.WflPfStepSigner;
import welroren.workflow.bo.WflPresetGrps;
import welroren.workflow.bo.WflProcureGrps;
import welroren.workflow.bo.WorkflAccess;
import welroren.workflow.bo.WorkflAdmin;
import welroren.workflow.bo.WorkflPfManager;
import welroren.workflow.bo.WorkflPfObserver;
import welroren.workflow.bo.WorkflPfStep;
import welroren.workflow.bo.WorkflPortfolio;
import welroren.workflow.bo.WorkflStepSigner;
import welroren.workflow.bo.WorkflowConf;
import welroren.workflow.bo.WorkflowManager;
import welroren.workflow.bo.WorkflowObserver;

/**
 * Business logic bound to the GenericUserGroup entity type; the inherited findByExample, findById,
 * upsertBo, insertNewBo, replaceBo, deleteBoCount and countRows calls below all work on that type.
 */
public class GenericUserGroupBo extends BusinessLogic<GenericUserGroup> {

    /**
     * Both arguments go to BusinessLogic; the inherited context and session are what this class
     * later hands to every DAO and service it constructs directly.
     */
    public GenericUserGroupBo(final AppContext appContext, final SecAppServerThread session) {
        super(appContext, session);
    }

    /**
     * Supplies a blank GenericUserGroup as this business object's new instance.
     */
    @Override
    protected GenericUserGroup newBo() {
        return new GenericUserGroup();
    }

    /**
     * Checks membership through the group's target: a local group is resolved through the user's
     * roles, an external group through ExtUserGroupService. Every failure, including the org
     * mismatch thrown inside the try, ends in the catch block, so the method either rethrows one
     * wrapped StatusException or returns false.
     */
    @Deprecated
    public boolean isUserMemberOfGroup(final SecSignID signID, final GenericUserGroup gug, final Long orgId, final Connection cnct, boolean throwException) throws StatusException {
        try {
            if (gug.isLocal()) {
                // For a local group the reference id is a UserGroup id, so membership means the
                // user id holds a UserRole for that group on this connection.
                return new UserRoleDao2(context, session).hasUserRole(signID.getUserIdId(), gug.getReferenceId(), cnct);
            } else {
                final ExtUserGroupService extUserGroupService = new ExtUserGroupService(context, session);
                // If findById yields null, the getOrgId call below throws a NullPointerException,
                // which the catch turns into false or a StatusException like any other error.
                final ExtUserGroup extUserGroup = (ExtUserGroup) extUserGroupService.findById(gug.getReferenceId(), cnct);
                // The external group must belong to the org being asked about; for example, a
                // group stored under org 5 and checked with orgId 7 is rejected here and then
                // handled by the catch.
                if (!extUserGroup.getOrgId().equals(orgId)) {
                    throw new StatusException("Cannot check if user is member of external group. Org ID is different.");
                }
                return extUserGroupService.isMemberOfGroup(signID.getUserName(), extUserGroup, orgId, cnct);

            }
        } catch (Exception e) {
            final String message = "Could not check if user is member of group '" + gug + "': " + e.getMessage();
            Logger.logException(e);
            // With throwException false the error is only logged as a warning, and the caller gets
            // the same false as for a user who is simply not a member.
            if (throwException){
                throw new StatusException(message, e);
            }else {
                Logger.logWarning(message);
            }
            return false;
        }
    }

    /**
     * Returns the generic groups of the organisation; a null orgId fails fast with a
     * NullPointerException before any query runs.
     */
    public List<GenericUserGroup> findByOrgId(@NotNull final Long orgId, final Connection cnct) throws SQLException {
        Objects.requireNonNull(orgId, "Cannot get GenericUserGroups. Given orgID must not be null.");
        final GenericUserGroup con = new GenericUserGroup();
        con.setOrgId(orgId);
        return findByExample(con, cnct);
    }

    /**
     * Returns the ids of generic groups whose referenceId is one of the user groups the user holds
     * a UserRole for, resolved by one findByExample call built around a nested select instead of
     * loading the roles first. A null user id is rejected with a StatusException.
     */
    public List<Long> findReferenceIds(final Long userIdId, final boolean localUser, final Connection cnct) throws StatusException, SQLException {
        if (userIdId == null) {
            throw new StatusException("Cannot get generic usergroup ids. UserIdId is null.");
        }
        // Only userGroupId is set on the select-list pattern, which makes it the column that the
        // nested UserRole select, filtered by userIdId, yields.
        UserRole userRolePattern = new UserRole();
        userRolePattern.setUserGroupId(1L);
        final UserRole userRoleCon = new UserRole();
        userRoleCon.setUserIdId(userIdId);
        userRoleCon.setSelectListPattern(userRolePattern);
        userRoleCon.setTableNameForNestedSelect("UserRole");

        // Likewise the outer select-list pattern sets only id, so the matching rows carry their
        // generic group id for extractIds.
        final GenericUserGroup selectPattern = new GenericUserGroup();
        selectPattern.setId(1L);
        final GenericUserGroup con = new GenericUserGroup();
        con.setSelectListPattern(selectPattern);
        // With localUser set only type 1 groups, the type deleteLocalBound looks up, are matched;
        // otherwise any type whose reference id appears among the user's role groups is returned.
        if (localUser) {
            con.setTypeId(1L);
        }
        try {
            // 12: IN condition with a nested select
            con.addPatternCondition("referenceId", 12, userRoleCon);
        } catch (BoException e) {
            throw new StatusException("Cannot set QBEPattern IN for nested sql statement: " + e.getMessage(), e);
        }

        final List<GenericUserGroup> matchingGroups = findByExample(con, cnct);
        return extractIds(matchingGroups);

    }

    /**
     * Looks up one generic group for a type and reference within an org; an empty result gives
     * null, and only SQLException is converted to StatusException.
     */
    public GenericUserGroup findByReference(final Long type, final Long refID, final Long orgId, final Connection cnct) throws StatusException {
        final GenericUserGroup con = new GenericUserGroup();
        con.setTypeId(type);
        con.setReferenceId(refID);
        con.setOrgId(orgId);
        try {
            final List<GenericUserGroup> matchingGroups = findByExample(con, cnct);
            if (CollectionUtils.isNullOrEmpty(matchingGroups)) {
                return null;
            } else {
                // Duplicates are tolerated: for example, two rows for type 1 and reference 42 log
                // a warning and the first row in findByExample order is returned.
                if (matchingGroups.size() > 1) {
                    Logger.logWarning("More than one generic user group was found which references this the group: " + refID + " with type: " + type);
                }
                return matchingGroups.get(0);
            }
        } catch (SQLException e) {
            throw new StatusException("Error while fetching/creating underlying GenericUserGroup for " + this, e);
        }
    }

    /**
     * Find-or-create: when findByReference returns null, a new group with the given name, type,
     * reference and org is upserted on the same connection, so a later call with the same type,
     * reference and org finds that row instead of adding another.
     */
    public GenericUserGroup getOrCreate(final Long type, final Long referenceId, final String name, final Long insertOrgId, final Connection cnct) throws StatusException, SQLException, LookupException, BoException {
        GenericUserGroup genericUserGroup = findByReference(type, referenceId, insertOrgId, cnct);
        if (genericUserGroup == null) {
            genericUserGroup = new GenericUserGroup();
            genericUserGroup.setOrgId(insertOrgId);
            genericUserGroup.setName(name);
            genericUserGroup.setTypeId(type);
            genericUserGroup.setReferenceId(referenceId);
            upsertBo(genericUserGroup, cnct);
        }
        return genericUserGroup;
    }

    /**
     * Same lookup as findByReference under another name, with the same null result on a miss.
     */
    public GenericUserGroup findGroup(final Long groupTypeId, final Long referenceId, final Long insertOrgId, final Connection cnct) throws StatusException {
        return findByReference(groupTypeId, referenceId, insertOrgId, cnct);
    }

    /**
     * Package-private variant of findByReference that returns all matches instead of the first,
     * after rejecting any null argument with a NullPointerException.
     */
    final List<GenericUserGroup> findByReferenceAndType(@NotNull final Long referenceId, @NotNull final Long typeId, @NotNull final Long orgId, final Connection cnct) throws SQLException {
        Objects.requireNonNull(referenceId, "Cannot get GenericUserGroups. Given referenceID must not be null.");
        Objects.requireNonNull(typeId, "Cannot get GenericUserGroups. Given typeID must not be null.");
        Objects.requireNonNull(orgId, "Cannot get GenericUserGroups. Given orgID must not be null.");
        final GenericUserGroup con = new GenericUserGroup();
        con.setReferenceId(referenceId);
        con.setTypeId(typeId);
        con.setOrgId(orgId);
        return findByExample(con, cnct);
    }

    /**
     * Resolves the group a generic group points to: isLocal selects UserGroupDao2, otherwise
     * ExtUserGroupService, and the reference id is looked up there. Both DAOs come from
     * BusinessLogicRegistry rather than being built from this instance's context and session.
     */
    public Entity getBo(final GenericUserGroup genericUserGroup, final Connection cnct) throws SQLException, StatusException {
        if (genericUserGroup.isLocal()) {
            return BusinessLogicRegistry.getInstance(UserGroupDao2.class).findById(genericUserGroup.getReferenceId(), cnct);
        } else {
            return BusinessLogicRegistry.getInstance(ExtUserGroupService.class).findById(genericUserGroup.getReferenceId(), cnct);
        }
    }

    /**
     * Two-step load: the generic row by its own id, then the referenced group through getBo.
     */
    public Entity getBoById(final Long id, final Connection cnct) throws SQLException, StatusException {
        final GenericUserGroup genericUserGroup = findById(id, cnct);
        return getBo(genericUserGroup, cnct);
    }

    /**
     * The id is treated as a reference id, not a generic group id, because findByIds matches it
     * against referenceId for type 1 groups in the org; for example, id 42 yields the generic
     * groups bound to user group 42.
     */
    public List<GenericUserGroup> findByIdAndOrg(final Long id, final Long orgId, final Connection cnct) throws SQLException, StatusException {
        final List<Long> ids = CollectionUtils.newList(id);
        return findByIds(ids, orgId, cnct);
    }

    /** The generic group of the referenced group, created under the referenced group's name when missing. */
    public GenericUserGroup getOrCreateByRef(final Long type, final Long referenceId, final Long orgId, final Connection cnct) throws StatusException, SQLException, LookupException, BoException {
        // The probe carries only type and reference id, which is enough for getBo to choose the
        // DAO and load the referenced group; that group's name is used if a generic group has to
        // be created, and orgId is used only by getOrCreate.
        final GenericUserGroup probe = new GenericUserGroup();
        probe.setTypeId(type);
        probe.setReferenceId(referenceId);
        return getOrCreate(type, referenceId, getBo(probe, cnct).getName(), orgId, cnct);
    }

    /** Removes the hierarchy link between the generic groups of the external group and of the user group. */
    public void removeMapping(final Long extUserGroupId, final Long userGroupId, final Connection cnct) throws StatusException, SQLException {
        // Type 2 is looked up for the external group and type 1 for the user group, each with a
        // null org on the example.
        final GenericUserGroup external = findByReference(Long.valueOf(2), extUserGroupId, null, cnct);
        final GenericUserGroup local = findByReference(Long.valueOf(1), userGroupId, null, cnct);
        if (external != null && local != null) {
            // The link removed is the one where the external group's generic row is the child and
            // the local group's generic row is the parent; if either generic row is missing,
            // nothing is deleted.
            final GenGrpHierarchy link = new GenGrpHierarchy();
            link.setGenericUserGroupId(external.getId());
            link.setParentGroupId(local.getId());
            new GenGrpHierarchyDao(context, session).deleteBoCount(link, cnct);
        }
    }

    /** The group of the type with the id in the organisation, null when there is none. */
    public GenericUserGroup findByIdAndOrg(final Long typeId, final Long id, final Long orgId, final Connection cnct) throws SQLException, StatusException {
        // Arguments go in the order findByReferenceAndType expects, so id serves as the reference
        // id, and all three must be non-null or a NullPointerException is thrown.
        for (GenericUserGroup group : findByReferenceAndType(id, typeId, orgId, cnct)) {
            // The type check repeats the query's own condition, so the first row returned is the
            // result and any later duplicates are ignored.
            if (typeId.equals(group.getTypeId())) {
                return group;
            }
        }
        return null;
    }

    @NotNull
    public List<GenericUserGroup> findByIds(final List<Long> ids, final Long orgId, final Connection cnct) throws SQLException, StatusException {
        // orgId is checked before ids, so a null org throws even for an empty id list; a null or
        // empty list then returns an empty list without querying.
        if (orgId == null) {
            throw new StatusException("Cannot find user groups by user group id list. OrgId is null.");
        }
        if (CollectionUtils.isNullOrEmpty(ids)) {
            return Collections.emptyList();
        }
        final GenericUserGroup con = new GenericUserGroup();
        con.setTypeId(1L);
        con.setOrgId(orgId);
        // One id becomes a plain equality on referenceId, several become an IN condition (pattern
        // code 12); for example, [7] matches referenceId 7, while [7, 9] matches either value.
        if (CollectionUtils.sizeOf(ids) == 1){
            con.setReferenceId(ids.get(0));
        } else {
            try {
                con.addPatternCondition("referenceId", 12, ids);
            } catch (BoException e) {
                throw new StatusException("Cannot set pattern condition for referenceId in table GenericUserGroup: " + e.getMessage(), e);
            }
        }
        return findByExample(con, cnct);
    }

    @NotNull
    public List<GenericUserGroup> findByLoginType(final Long loginTypeId, final Long orgId, final Connection cnct) throws SQLException {
        final GenericUserGroup con = new GenericUserGroup();
        con.setOrgId(orgId);
        // Each login type id from 1 to 7 selects the generic group by its fixed name within the
        // org; the stored group names must match these strings exactly for the lookup to hit.
        switch (loginTypeId.intValue()) {
            case 1:
                con.setName("Login with AccessPass");
                break;
            case 2:
                con.setName("Login with Password");
                break;
            case 3:
                con.setName("Login with Password and AccessPass");
                break;
            case 4:
                con.setName("Login with Password and MailOtp");
                break;
            case 5:
                con.setName("Login with Password and TOTP");
                break;
            case 6:
                con.setName("Login with Password and Fido");
                break;
            case 7:
                con.setName("Login with Fido");
                break;
            // Any other id leaves the name unset, so only the org id is on the example and the
            // result is not narrowed to a login group.
            default:
                break;
        }
        return findByExample(con, cnct);
    }

    /**
     * Deletes the GenericUserGroup with the given id and handles all data referencing it, then clears the cache of the organisation.
     * By default:
     * <ul>
     * <li>{@link WflProcureGrps}, {@link EMailGroupUserGrps}, {@link ExtLdapAutoGroup}, {@link OidcAutoGroup}, {@link SamlAutoGroup}, {@link RegAuthForUsrGrp}, {@link WflContextGrps}, {@link WflPresetGrps}, {@link SoftSignUserGrp}, {@link GrpTmpltGenGrp}: References will be deleted</li>
     * <li>{@link WorkflAccess}, {@link WorkflAdmin}, {@link WorkflowObserver}, {@link WorkflowManager}, {@link WorkflPfObserver}, {@link WorkflPfManager}: References will be nullified</li>
     * <li>{@link WflPfStepSigner}: a step change is applied to every affected portfolio</li>
     * </ul>
     *
     * With the option groupDeletion_forceDeleteFinished (in addition):
     * <ul>
     * <li>Terminated portfolios referencing the group will be deleted</li>
     * </ul>
     *
     * With the option groupDeletion_setPlaceholders (in addition):
     * <ul>
     * <li>{@link WflPfStepSigner}, {@link WorkflStepSigner}: References will be replaced with placeholders</li>
     * </ul>
     *
     * With the option groupDeletion_forceDeleteReferences (in addition):
     * <ul>
     * <li>Referencing workflow templates and portfolios will be deleted regardless of their state</li>
     * </ul>
     *
     * @param id ID of GenericUserGroup
     * @param orgId orgId of GenericUserGroup
     */
    public void deleteById(@NotNull final Long id, @NotNull final Long orgId, final Connection cnct) throws StatusException {
        // The null checks run outside the try, so they surface as NullPointerException, while
        // every failure inside is wrapped in one StatusException naming the id.
        Objects.requireNonNull(id, "Cannot delete GenericUserGroup. Given ID must not be null.");
        Objects.requireNonNull(orgId, "Cannot delete GenericUserGroup. Given orgID must not be null.");
        try {
            deleteUserGroup(id, orgId, true, cnct);
            // The organisation cache is flushed only after deleteUserGroup has returned without
            // error, so a failed deletion leaves the cache untouched.
            final OrgTheme orgContext = context.getOrganization(orgId);
            orgContext.flushCache(cnct, true);
        } catch (final ErrorCodeException | BoException | SQLException | StatusException e) {
            throw new StatusException("Error while deleting GenericUserGroup with ID " + id + '.', e);
        }
    }

    /**
     * Deletes the GenericUserGroup or local UserGroup with given ID and handles all data referencing the group.
     * For local UserGroups:
     * <ul>
     * <li>{@link DataItemAccess}, {@link ProcessAccess}, {@link UserRole}, {@link UserGroupAgent}, {@link UserGroupAttribute}, group assignments, {@link SamlSPUserGroup}, {@link OidcClientUsrGroup}, {@link UserGroupIpRange}, {@link SignUpConfUsrGrp}: References are deleted</li>
     * <li>{@link SecPKIAdmin}: References are nullified</li>
     * <li>{@link WorkflAccess}, {@link WorkflAdmin}, {@link WorkflowObserver}, {@link WorkflowManager}, {@link WorkflPfObserver}, {@link WorkflPfManager}: References are nullified</li>
     * <li>The GenericUserGroup bound to the UserGroup is deleted as well</li>
     * </ul>
     *
     * With the option groupDeletion_setPlaceholders (in addition): 
     * <ul>
     * <li>{@link WflPfStepSigner}, {@link WorkflStepSigner}: References are replaced with placeholders</li>
     * </ul>
     *
     * @param id ID of the group
     * @param orgId orgId of the group
     * @param isGenericUserGroup whether the ID denotes a GenericUserGroup or a local UserGroup
     * @return number of deleted rows
     */
    public long deleteUserGroup(@NotNull final Long id, @NotNull final Long orgId, final boolean isGenericUserGroup, final Connection cnct) throws StatusException, SQLException, BoException, ErrorCodeException {
        Objects.requireNonNull(id, "Cannot delete UserGroup. Given ID must not be null.");
        Objects.requireNonNull(orgId, "Cannot delete UserGroup. Given orgID must not be null.");
        // The organisation's workflow configuration decides which groupDeletion_ options apply
        // throughout the cascade.
        final WorkflowConf conf = SecPkiSessionRegistry.getInstance().getConfigService().getConf(orgId);
        final HashSet<Long> workflowsToBeDeleted = new HashSet<>();
        HashSet<Long> portfoliosToBeDeleted = new HashSet<>();
        // Workflows and portfolios are removed before the references are handled, because
        // collecting them relies on the access, admin, observer, manager and step signer rows that
        // are nullified or replaced later.
        deleteWorkflowsReferencing(id, conf, workflowsToBeDeleted, portfoliosToBeDeleted, isGenericUserGroup, cnct);

        // Affected portfolios are determined by observing affected {@link WflPfStepSigner}
        final WflPfStepSigner wflPfStepSigner = new WflPfStepSigner();
        // The step signer example filters on the column that matches the kind of id: generic group
        // id or local user group id.
        if (isGenericUserGroup) {
            wflPfStepSigner.setGenericUserGroupId(id);
        } else {
            wflPfStepSigner.setUserGroupId(id);
        }
        // Captured before the references are handled, because placeholders and nullification can
        // change the rows that match this group id; the list drives the history updates once the
        // group row is gone.
        final List<WflPfStepSigner> stepSigners = BusinessLogicRegistry.getInstance(WflPfStepSignerDao2.class).findByExample(wflPfStepSigner, cnct);

        if (isGenericUserGroup) {
            handleGroupDeletionReferences(id, conf, cnct);
        } else {
            handleUserGroupDeletionReferences(id, orgId, conf, cnct);
        }

        // Only this row count is returned; rows removed from referencing tables are not counted.
        // For a local group the org id is on the example as well, so it must match too.
        final long deletedCount;
        if (isGenericUserGroup) {
            final GenericUserGroup con = new GenericUserGroup();
            con.setId(id);
            deletedCount = deleteBoCount(con, cnct);
        } else {
            final UserGroup con = new UserGroup();
            con.setId(id);
            con.setOrgId(orgId);
            deletedCount = BusinessLogicRegistry.getInstance(UserGroupDao2.class).deleteBoCount(con, cnct);
        }
        // Each captured signer leads to one history update for its portfolio and step, loaded
        // after the deletion so that the changed state is what gets recorded; two signers on one
        // portfolio give two updates.
        for(final WflPfStepSigner stepSigner: stepSigners){
            // calling portfolio change for each affected portfolio
            final StepHolder stepHolder = new StepHolder();
            final WorkflPortfolio portfolio = BusinessLogicRegistry.getInstance(PortfolioCleanupService.class).getPortfolio(stepSigner.getPortfolioId(), cnct);
            final WorkflPfStep stepChanged = BusinessLogicRegistry.getInstance(WorkflPfStepDao2.class).loadById(stepSigner.getWorkflPfStepId(), cnct);
            stepHolder.setStep(stepChanged);
            SecPkiSessionRegistry.getInstance().getWorkflowHistoryService().updateWorkflowHistory(portfolio, stepChanged, stepHolder);
        }
        Logger.logInfo("GenericUserGroup with ID " + id + " deleted successfully. ");
        return deletedCount;
    }

    /**
     * Cascade for a generic group: workflow role rows are nullified, step signers optionally
     * become placeholders, and mapping, auto-group, template, hierarchy and registration authority
     * rows pointing at the id are deleted.
     */
    private final void handleGroupDeletionReferences(@NotNull final Long id, @NotNull final WorkflowConf conf, final Connection cnct) throws StatusException, SQLException, BoException {
        Objects.requireNonNull(id, "Cannot handle references of GenericUserGroup deletion. Given ID must not be null.");
        Objects.requireNonNull(conf, "Cannot handle references of GenericUserGroup deletion. Given WorkflowConfig must not be null.");

        final boolean isGenericGroup = true;
        nullifyWorkflowReferences(id, isGenericGroup, cnct);
        // When the option is on, placeholders replace step signers in both portfolio steps and
        // workflow templates; otherwise this method leaves step signer rows alone.
        if (conf.isEnabled("groupDeletion_setPlaceholders")) {
            replaceWithPlaceholders(id, new WflPfStepSignerDao2(context, session), isGenericGroup, cnct);
            replaceWithPlaceholders(id, new StepSignerDao(context, session), isGenericGroup, cnct);
        }

        deleteReferences(new ProcureGroupMapper(context, session), id, WflProcureGrps::new, isGenericGroup, cnct);
        deleteReferences(new EMailGroupUserGroupMappingService(context, session), id, EMailGroupUserGrps::new, isGenericGroup, cnct);
        deleteReferences(new ExtLdapAutoGroupDao(context, session), id, ExtLdapAutoGroup::new, isGenericGroup, cnct);
        deleteReferences(new OidcAutoGroupDao(context, session), id, OidcAutoGroup::new, isGenericGroup, cnct);
        deleteReferences(new SamlAutoGroupDao(context, session), id, SamlAutoGroup::new, isGenericGroup, cnct);
        deleteReferences(new RegAuthUserGroupDao(context, session), id, RegAuthForUsrGrp::new, isGenericGroup, cnct);
        deleteReferences(new WflContextGroupRepository(context, session), id, WflContextGrps::new, isGenericGroup, cnct);
        deleteReferences(new WorkflowPresetGroupMapper(context, session), id, WflPresetGrps::new, isGenericGroup, cnct);
        // SoftSignUserGrp rows are removed through their own deleteGroup call, with the generic id
        // placed in userGroupId, rather than through deleteReferences.
        final SoftSignUserGrp softSignUserGrp = new SoftSignUserGrp();
        softSignUserGrp.setUserGroupId(id);
        new SoftSignUserGrpDao(context, session).deleteGroup(softSignUserGrp, cnct);
        deleteReferences(new GrpTmpltGenGrpDao(context, session), id, GrpTmpltGenGrp::new, isGenericGroup, cnct);
        // Hierarchy links and registration authorities tied to the group are deleted last, by
        // dedicated DAO methods.
        new GenGrpHierarchyDao(context, session).deleteByGenericUserGroupId(id, cnct);
        new RegistAuthDao(context, session).deleteByAdminUserGroupId(id, cnct);
    }

    /**
     * Cascade for a local user group: access, role, agent, attribute, assignment, SAML, OIDC, IP
     * range and sign-up rows are deleted, SecPKIAdmin and workflow rows are nullified, and finally
     * the bound generic group is deleted in turn.
     */
    private final void handleUserGroupDeletionReferences(@NotNull final Long id, @NotNull final Long orgId, @NotNull final WorkflowConf conf, final Connection cnct) throws StatusException, SQLException, BoException {
        Objects.requireNonNull(id, "Cannot handle references of UserGroup deletion. Given ID must not be null.");
        Objects.requireNonNull(conf, "Cannot handle references of UserGroup deletion. Given WorkflowConfig must not be null.");

        final boolean isGenericGroup = false;
        // These DAOs come from BusinessLogicRegistry, while the generic cascade builds its own
        // from context and session.
        deleteReferences(BusinessLogicRegistry.getInstance(DataItemAccessService.class), id, DataItemAccess::new, isGenericGroup, cnct);
        deleteReferences(BusinessLogicRegistry.getInstance(ProcessAccessService.class), id, ProcessAccess::new, isGenericGroup, cnct);
        deleteReferences(BusinessLogicRegistry.getInstance(UserRoleDao2.class), id, UserRole::new, isGenericGroup, cnct);
        deleteReferences(BusinessLogicRegistry.getInstance(UserGroupAgentDao.class), id, UserGroupAgent::new, isGenericGroup, cnct);
        deleteReferences(BusinessLogicRegistry.getInstance(UserGroupAttributeDao.class), id, UserGroupAttribute::new, isGenericGroup, cnct);
        BusinessLogicRegistry.getInstance(GroupAssignmentService.class).deleteByUserGroupId(id, cnct);
        deleteReferences(BusinessLogicRegistry.getInstance(SamlSPUserGroupDao.class), id, SamlSPUserGroup::new, isGenericGroup, cnct);
        deleteReferences(BusinessLogicRegistry.getInstance(OidcClientUsrGroupDao.class), id, OidcClientUsrGroup::new, isGenericGroup, cnct);
        deleteReferences(BusinessLogicRegistry.getInstance(UserGroupIpRangeDao.class), id, UserGroupIpRange::new, isGenericGroup, cnct);
        deleteReferences(BusinessLogicRegistry.getInstance(SignUpConfUsrGrpDao.class), id, SignUpConfUsrGrp::new, isGenericGroup, cnct);
        // SecPKIAdmin rows are kept: each one matching the group is rewritten with userGroupId set
        // to null.
        final SecPKIAdmin secPKIAdminCon = new SecPKIAdmin();
        secPKIAdminCon.setUserGroupId(id);
        final SecPKIAdminDao secPKIAdminDao = BusinessLogicRegistry.getInstance(SecPKIAdminDao.class);
        for (final SecPKIAdmin secPKIAdminOld : secPKIAdminDao.findByExample(secPKIAdminCon, cnct)) {
            final SecPKIAdmin secPKIAdminNew = new SecPKIAdmin();
            secPKIAdminNew.setUserGroupId((Long) null);
            // userGroupId is listed as an update-null attribute so that replaceBo writes its null
            // value; nullifyReferences uses the same pair of calls.
            secPKIAdminNew.setUpdateNullAttributes(new String[]{"userGroupId"});
            secPKIAdminDao.replaceBo(secPKIAdminNew, secPKIAdminOld, cnct);
        }
        nullifyWorkflowReferences(id, isGenericGroup, cnct);
        if (conf.isEnabled("groupDeletion_setPlaceholders")) {
            replaceWithPlaceholders(id, new WflPfStepSignerDao2(context, session), isGenericGroup, cnct);
            replaceWithPlaceholders(id, new StepSignerDao(context, session), isGenericGroup, cnct);
        }
        // Runs the generic cascade for the type 1 group bound to this user group before the caller
        // deletes the UserGroup row itself; if no such generic group exists, nothing happens.
        BusinessLogicRegistry.getInstance(GenericUserGroupBo.class).deleteLocalBound(id, orgId, cnct);
    }

    /**
     * Acts only when groupDeletion_forceDeleteFinished or groupDeletion_forceDeleteReferences is
     * on. It gathers template ids and portfolio ids from the group's role and step signer rows and
     * deletes the templates only under forceDeleteReferences. It deletes the portfolios too,
     * limited to terminated ones unless forceDeleteReferences is on.
     */
    private static void deleteWorkflowsReferencing(@NotNull final Long id, @NotNull final WorkflowConf conf, @NotNull final Set<Long> workflowsToBeDeleted, @NotNull Set<Long> portfoliosToBeDeleted, final boolean isGenericUserGroup, final Connection cnct) throws StatusException, SQLException {
        Objects.requireNonNull(id, "Cannot delete workflows referencing given UserGroup. Given GenericUserGroupID must not be null.");
        Objects.requireNonNull(conf, "Cannot delete workflows referencing given UserGroup. Given WorkflowConfig must not be null.");
        Objects.requireNonNull(workflowsToBeDeleted, "Cannot delete workflows referencing given UserGroup. Given workflowsToBeDeleted list must not be null.");
        Objects.requireNonNull(portfoliosToBeDeleted, "Cannot delete workflows referencing given UserGroup. Given portfoliosToBeDeleted list must not be null.");

        // Example with forceDeleteFinished and setPlaceholders on and forceDeleteReferences off:
        // observers, managers and portfolio step signers contribute portfolio ids, template ids
        // are gathered but no template is deleted, and only the terminated portfolios among the
        // ids are deleted.
        if(conf.isEnabled("groupDeletion_forceDeleteFinished") || conf.isEnabled("groupDeletion_forceDeleteReferences")){
            final PortfolioCleanupService portfolioCleanup = BusinessLogicRegistry.getInstance(PortfolioCleanupService.class);
            // Collect affected workflows and portfolios
            workflowsToBeDeleted.addAll(collectReferenceIds(BusinessLogicRegistry.getInstance(WorkflowAccessDao.class), id, WorkflAccess::new, "WorkflowTemplateId", isGenericUserGroup, cnct));
            workflowsToBeDeleted.addAll(collectReferenceIds(BusinessLogicRegistry.getInstance(WorkflowAdminDao.class), id, WorkflAdmin::new, "WorkflowTemplateId", isGenericUserGroup, cnct));
            workflowsToBeDeleted.addAll(collectReferenceIds(BusinessLogicRegistry.getInstance(WorkflowObserverDao.class), id, WorkflowObserver::new, "WorkflowTemplateId", isGenericUserGroup, cnct));
            workflowsToBeDeleted.addAll(collectReferenceIds(BusinessLogicRegistry.getInstance(WorkflowManagerDao.class), id, WorkflowManager::new, "WorkflowTemplateId", isGenericUserGroup, cnct));
            // Portfolio ids come from observers and managers here; the sets drop duplicates when
            // one portfolio is reached through several rows.
            portfoliosToBeDeleted.addAll(collectReferenceIds(BusinessLogicRegistry.getInstance(PortfolioObserverDao.class), id, WorkflPfObserver::new, "PortfolioId", isGenericUserGroup, cnct));
            portfoliosToBeDeleted.addAll(collectReferenceIds(BusinessLogicRegistry.getInstance(PortfolioManagerDao.class), id, WorkflPfManager::new, "PortfolioId", isGenericUserGroup, cnct));

            // If placeholders aren't wanted, the workflows/portfolios referenced by step signers are always collected.
            if(!conf.isEnabled("groupDeletion_setPlaceholders")){
                workflowsToBeDeleted.addAll(collectReferenceIds(BusinessLogicRegistry.getInstance(StepSignerDao.class), id, WorkflStepSigner::new, "WorkflowTemplateId", isGenericUserGroup, cnct));
                portfoliosToBeDeleted.addAll(collectReferenceIds(BusinessLogicRegistry.getInstance(WflPfStepSignerDao2.class), id, WflPfStepSigner::new, "PortfolioId", isGenericUserGroup, cnct));
            // If placeholders are wanted, the portfolios are only collected if groupDeletion_forceDeleteFinished is enabled
            } else if (conf.isEnabled("groupDeletion_forceDeleteFinished")){
                portfoliosToBeDeleted.addAll(collectReferenceIds(BusinessLogicRegistry.getInstance(WflPfStepSignerDao2.class), id, WflPfStepSigner::new, "PortfolioId", isGenericUserGroup, cnct));
            }

            // Without groupDeletion_forceDeleteReferences only terminated portfolios are kept in the delete list
            if (!conf.isEnabled("groupDeletion_forceDeleteReferences")) {
                // Portfolios that getPortfolio cannot find are dropped along with running ones, so
                // only loaded, terminated portfolios remain.
                final HashSet<Long> filteredPortfoliosToBeDeleted = new HashSet<>();
                for(final Long portfolioId: portfoliosToBeDeleted){
                    WorkflPortfolio portfolio = portfolioCleanup.getPortfolio(portfolioId, cnct);
                    if (portfolio != null && WorkflPfStatusDao.isTerminated(portfolio.getPortfolioType().intValue())){
                        filteredPortfoliosToBeDeleted.add(portfolioId);
                    }
                }
                // Reassigning the parameter only changes the local set; the caller's
                // portfoliosToBeDeleted keeps the unfiltered ids.
                portfoliosToBeDeleted = filteredPortfoliosToBeDeleted;
            // If groupDeletion_forceDeleteReferences is enabled we delete all workflows by force
            } else {
                // Every collected template is deleted regardless of state, and on this branch the
                // portfolio ids stay unfiltered.
                final WorkflowTemplateDao workflowTemplateDao = BusinessLogicRegistry.getInstance(WorkflowTemplateDao.class);
                for(final Long workflowId: workflowsToBeDeleted){
                    workflowTemplateDao.deleteTemplate(workflowId, cnct);
                }
            }
            
            // Delete all portfolios in list by force
            for (final Long portfolioId : portfoliosToBeDeleted) {
                // Runs on both branches, so under forceDeleteReferences every collected portfolio
                // is deleted.
                portfolioCleanup.deletePortfolio(portfolioId, cnct);
            }        
        }
    }

    /**
     * Inserts GenericUserGroup; fails if a GenericUserGroup with its ID already exists.
     */
    public void insert(@NotNull final GenericUserGroup genericUserGroup, final Connection cnct) throws StatusException, BoException, SQLException {
        // Rejects a duplicate id up front: for example, id 10 with a row already present throws,
        // while a null id skips the count entirely.
        Objects.requireNonNull(genericUserGroup, "Cannot insert GenericUserGroup. Given GenericUserGroup must not be null.");
        final GenericUserGroup conGenericUserGroup = new GenericUserGroup();
        conGenericUserGroup.setId(genericUserGroup.getId());
        final long foundRows = genericUserGroup.getId() != null ? countRows(conGenericUserGroup, cnct) : 0L;
        if (foundRows > 0) {
            throw new StatusException("Cannot insert GenericUserGroup. GenericUserGroup with ID '" + genericUserGroup.getId() + "' already exists in database.");
        }
        // A preset id is written with insertNewBo, a null id with upsertBo.
        if (genericUserGroup.getId() == null) {
            upsertBo(genericUserGroup, cnct);
        } else {
            insertNewBo(genericUserGroup, cnct);
        }
    }

    /**
     * Deletes the type 1 generic group whose reference is the given local user group in the org,
     * running the full generic cascade; no match means no action.
     */
    public void deleteLocalBound(@NotNull final Long localGroupReferenceId, @NotNull final Long orgId, final Connection cnct) throws StatusException {
        Objects.requireNonNull(localGroupReferenceId, "Cannot delete GenericUserGroup bound to local UserGroup. Given ID must not be null.");
        Objects.requireNonNull(orgId, "Cannot delete GenericUserGroup bound to local UserGroup. Given orgID must not be null.");
        final GenericUserGroup genericUserGroup = findByReference(1L, localGroupReferenceId, orgId, cnct);
        if (genericUserGroup != null) {
            try {
                deleteUserGroup(genericUserGroup.getId(), orgId, true, cnct);
            } catch (final ErrorCodeException | BoException | SQLException | StatusException e) {
                throw new StatusException("Error while deleting GenericUserGroup with ID " + genericUserGroup.getId() + '.', e);
            }
        }
    }

    /**
     * Same as deleteLocalBound but for type 2, the type removeMapping uses for the external side.
     */
    public void deleteExternalBound(@NotNull final Long externalGroupReferenceId, @NotNull final Long orgId, final Connection cnct) throws StatusException {
        Objects.requireNonNull(externalGroupReferenceId, "Cannot delete GenericUserGroup bound to external UserGroup. Given external UserGroup ID must not be null.");
        Objects.requireNonNull(orgId, "Cannot delete GenericUserGroup bound to external UserGroup. Given orgID must not be null.");
        final GenericUserGroup genericUserGroup = findByReference(2L, externalGroupReferenceId, orgId, cnct);
        if (genericUserGroup != null) {
            try {
                deleteUserGroup(genericUserGroup.getId(), orgId, true, cnct);
            } catch (final ErrorCodeException | BoException | SQLException | StatusException e) {
                throw new StatusException("Error while deleting GenericUserGroup with ID " + genericUserGroup.getId() + '.', e);
            }
        }
    }

    /**
     * Clears the group's column in six workflow and portfolio role tables, each with its own list
     * of columns for the delete step in nullifyReferences.
     */
    public void nullifyWorkflowReferences(@NotNull final Long id, final boolean isGenericGroup, final Connection cnct) throws StatusException {
        Objects.requireNonNull(id, "Cannot set WorkflowBOs referencing given Group to null. Given GroupID must not be null.");
        // isGenericGroup decides for all six tables whether genericUserGroupId or userGroupId is
        // the column matched and cleared.
        nullifyReferences(new WorkflowAccessDao(context, session), id, WorkflAccess::new, new String[]{"useridid", "usergroupid", "genericusergroupid", "extusergroup"}, isGenericGroup, cnct);
        nullifyReferences(new WorkflowAdminDao(context, session), id, WorkflAdmin::new, new String[]{"useridid", "usergroupid", "genericusergroupid"}, isGenericGroup, cnct);
        nullifyReferences(new WorkflowObserverDao(context, session), id, WorkflowObserver::new, new String[]{"useridid", "usergroupid", "genericusergroupid"}, isGenericGroup, cnct);
        nullifyReferences(new PortfolioObserverDao(context, session), id, WorkflPfObserver::new, new String[]{"useridid", "usergroupid", "genericusergroupid"}, isGenericGroup, cnct);
        nullifyReferences(new WorkflowManagerDao(context, session), id, WorkflowManager::new, new String[]{"useridid", "usergroupid", "genericusergroupid"}, isGenericGroup, cnct);
        nullifyReferences(new PortfolioManagerDao(context, session), id, WorkflPfManager::new, new String[]{"useridid", "usergroupid", "genericusergroupid"}, isGenericGroup, cnct);
    }

    /**
     * Filters rows of any entity type by the group id via reflection, then reads one Long per row
     * through the getter named get plus handleName; for example, PortfolioId calls getPortfolioId.
     * Null values are skipped and duplicates are left for the caller's set to absorb.
     */
    private static <T extends Entity> List<Long> collectReferenceIds(BusinessLogic<T> bl, Long id, Supplier<T> constructor, String handleName, boolean isGenericUserGroup, Connection cnct) throws StatusException {
        try {
            final T filterBo = constructor.get();
            // The setter must be public and take a Long, since getMethod only sees public methods
            // with that exact parameter type; otherwise the NoSuchMethodException becomes a
            // StatusException.
            filterBo.getClass().getMethod(isGenericUserGroup ? "setGenericUserGroupId" : "setUserGroupId", Long.class).invoke(filterBo, id);
            final List<T> resultList = bl.findByExample(filterBo, cnct);
            List<Long> portfolioList = new ArrayList<>();
            for (T item : resultList) {
                // The getter's result is cast to Long, so a getter returning another type fails
                // here and is wrapped the same way.
                final Long portfolioId = (Long) item.getClass().getMethod("get" + handleName).invoke(item);
                if (portfolioId != null) {
                    portfolioList.add(portfolioId);
                }
            }
            return portfolioList;
        } catch (Exception e) {
            throw new StatusException("Error while handling Group references.", e);
        }
    }

    /**
     * First replaceBo writes null into the group column of every row that held the id, then the
     * delete step below runs against the same table with the per-table column list.
     */
    private static <T extends Entity> void nullifyReferences(BusinessLogic<T> bl, Long id, Supplier<T> constructor, String[] attNames, boolean isGenericUserGroup, Connection cnct) throws StatusException {
        try {
            // The supplier is called once just for the class name in the log and again for each
            // example entity.
            Logger.logInfo("Trying to set " + constructor.get().getClass().getName() + " references to " + (isGenericUserGroup ? "GenericUserGroup" : "UserGroup") + " with ID " + id + " to null.");
            final T filterBo = constructor.get();
            filterBo.getClass().getMethod(isGenericUserGroup ? "setGenericUserGroupId" : "setUserGroupId", Long.class).invoke(filterBo, id);
            final T newBo = constructor.get();
            // The new values carry a null group id, and the column named in
            // setUpdateNullAttributes is what makes replaceBo write that null; these names are
            // camel case, unlike the lower-case attNames.
            newBo.getClass().getMethod(isGenericUserGroup ? "setGenericUserGroupId" : "setUserGroupId", Long.class).invoke(newBo, (Long) null);
            newBo.getClass().getMethod("setUpdateNullAttributes", String[].class).invoke(newBo, (Object) new String[]{isGenericUserGroup ? "genericUserGroupId" : "userGroupId"});
            bl.replaceBo(newBo, filterBo, cnct);
            final T delBo = constructor.get();
            // Second step of the nullification: it deletes the rows in which all of the lower-case
            // columns given per table are null. WorkflAccess also lists extusergroup.
            delBo.excludeAttributes(attNames);
            bl.deleteBo(delBo, cnct);
        } catch (Exception e) {
            throw new StatusException("Error while handling Group references.", e);
        }
    }

    /**
     * Delegates to a turnGroupIntoPlaceholder(Long, Boolean, Connection) method looked up on the
     * runtime class of bl, so any DAO passed here must declare it publicly; the flag is boxed to
     * Boolean to match that signature.
     */
    private static void replaceWithPlaceholders(Long id, BusinessLogic<?> bl, boolean isGenericUserGroup, Connection cnct) throws StatusException {
        final String methodName = "turnGroupIntoPlaceholder";
        try {
            Logger.logInfo("Trying to replace " + (isGenericUserGroup ? "GenericUserGroup" : "UserGroup") + " with ID " + id + " in BOs of " + bl.toString() + " with placeholders.");
            bl.getClass().getMethod(methodName, Long.class, Boolean.class, Connection.class).invoke(bl, id, (Boolean) isGenericUserGroup, cnct);
        } catch (Exception e) {
            throw new StatusException("Error while handling Group references.", e);
        }
    }

    /**
     * Deletes every row of the entity type whose generic or local group column equals the id,
     * using a fresh example that has only that attribute set.
     */
    private static <T extends Entity> void deleteReferences(BusinessLogic<T> bl, Long id, Supplier<T> constructor, boolean isGenericUserGroup, Connection cnct) throws StatusException {
        try {
            Logger.logInfo("Trying to delete " + constructor.get().getClass().getName() + " references to " + (isGenericUserGroup ? "GenericUserGroup" : "UserGroup") + " with ID " + id + '.');
            final T filterBo = constructor.get();
            filterBo.getClass().getMethod(isGenericUserGroup ? "setGenericUserGroupId" : "setUserGroupId", Long.class).invoke(filterBo, id);
            bl.deleteBo(filterBo, cnct);
        } catch (Exception e) {
            throw new StatusException("Error while deleting object referencing Group.", e);
        }
    }

    /**
     * groupTypeId is passed to getBoById as a generic group id; the referenced group is loaded and
     * its name returned, and a null argument or a missing referenced group is reported as a
     * StatusException.
     */
    public String getGroupName(Long groupTypeId, Connection cnct) throws StatusException, SQLException {
        if (groupTypeId == null) {
            throw new StatusException("Cannot get name of referenced usergroup. Generic usergroup id is null.");
        }
        final Entity bo = getBoById(groupTypeId, cnct);
        // This check covers a generic row that was found but whose referenced group no longer
        // exists.
        if (bo == null) {
            throw new StatusException("Did not find referenced group of generic usergroup with ID '"+groupTypeId+"'.");
        }
        return bo.getName();
    }

    /**
     * Requires an existing row: the id is counted first, and a null id counts as zero rows, so an
     * entity with a null id throws a not-found StatusException whose message shows null.
     */
    public void update(@NotNull final GenericUserGroup genericUserGroup, final Connection cnct) throws StatusException, BoException, SQLException {
        Objects.requireNonNull(genericUserGroup, "Cannot update GenericUserGroup. Given GenericUserGroup must not be null.");
        final GenericUserGroup conGenericUserGroup = new GenericUserGroup();
        conGenericUserGroup.setId(genericUserGroup.getId());
        final long foundRows = genericUserGroup.getId() != null ? countRows(conGenericUserGroup, cnct) : 0L;
        if (foundRows == 0) {
            throw new StatusException("Cannot update GenericUserGroup. GenericUserGroup with ID '" + genericUserGroup.getId() + "' not found.");
        }
        // replaceBo matches on the id-only example and writes the attributes of the given entity.
        replaceBo(genericUserGroup, conGenericUserGroup, cnct);

    }

    /**
     * Finds local UserGroup objects for the given generic ids.
     */
    public List<UserGroup> findUserGroupsByGenericIds(final List<Long> groupIds, @NotNull final Long orgId, final Connection cnct) throws StatusException, SQLException {
        // Two queries: type 1 generic groups of the org with the given ids yield distinct
        // reference ids, which then form an IN list over UserGroup ids in the same org. An empty
        // input, or no matching generic group, returns an empty list without running the second
        // query.
        Objects.requireNonNull(orgId, "Cannot get usergroup list for generic usergroup ids. OrgId is null.");
        if (CollectionUtils.isNullOrEmpty(groupIds)) {
            return Collections.emptyList();
        }
        final GenericUserGroup genuCon = new GenericUserGroup();
        genuCon.setTypeId(1L);
        genuCon.setOrgId(orgId);
        try {
            // Pattern code 12 applies the IN condition to the generic group ids in groupIds.
            genuCon.addPatternCondition("genericUserGroupId", 12, groupIds);
        } catch (BoException e) {
            throw new StatusException("Cannot set pattern condition for genericUserGroupId in table GenericUserGroup: " + e.getMessage(), e);
        }
        final List<GenericUserGroup> existingGroups = findByExample(genuCon, cnct);
        if (existingGroups.isEmpty()) {
            return Collections.emptyList();
        }
        // distinct collapses generic groups that share a reference; for example, generic ids 3 and
        // 4 both pointing at user group 42 give a single 42.
        final List<Long> usergroupIds = existingGroups.stream().map(GenericUserGroup::getReferenceId).distinct().collect(Collectors.toList());

        final UserGroupDao2 userGroupDao2 = new UserGroupDao2(context, session);
        final UserGroup ugConUsergroup = new UserGroup();
        ugConUsergroup.setOrgId(orgId);
        try {
            ugConUsergroup.addPatternCondition("userGroupId", 12, usergroupIds);
        } catch (BoException e) {
            throw new StatusException("Cannot set pattern condition for userGroupId in table UserGroup: " + e.getMessage(), e);
        }
        return userGroupDao2.findByExample(ugConUsergroup, cnct);
    }

    /**
     * Finds the local UserGroup for the given generic id.
     * Uses {@link GenericUserGroupBo#findUserGroupsByGenericIds(List, Long, Connection)} and fetches first result.
     */
    @Nullable
    public UserGroup findSingleUserGroup(final Long genericGroupId, final Long orgId, final Connection cnct) throws StatusException, SQLException {
        // Wraps the id in a one-element list, so a null genericGroupId becomes a list holding null
        // rather than an empty one; the first user group of the result is returned.
        return CollectionUtils.first(findUserGroupsByGenericIds(Collections.singletonList(genericGroupId), orgId, cnct));
    }
}
