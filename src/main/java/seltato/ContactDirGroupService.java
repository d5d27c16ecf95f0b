/*
 * Manages groups of contact-directory entries: it reads a group, finds the groups a SecSignId
 * belongs to, searches groups by name, creates and updates groups, adds and removes member
 * entries, checks membership, and deletes groups together with workflow and portfolio references
 * to them. Group rows go through groupDao, and membership rows, each pairing a group id with an
 * entry id, go through grpEntDao. Workflow cleanup uses DAOs fetched from BusinessLogicRegistry
 * and runs on the injected connection. Every method that writes asks accessChecker for create or
 * edit permission before its first write, and repository or query-building exceptions are rethrown
 * as ErrorCodeException with the ids involved in the message.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.mobile.bo.SecSignID;
import welroren.secpki.bo.ContactDirEntry;
import welroren.secpki.bo.ContactDirGroup;
import welroren.secpki.bo.ContactDirGrpEnt;
import welroren.workflow.bo.WflPfStepSigner;
import welroren.workflow.bo.WorkflAccess;
import welroren.workflow.bo.WorkflAdmin;
import welroren.workflow.bo.WorkflPfManager;
import welroren.workflow.bo.WorkflPfObserver;
import welroren.workflow.bo.WorkflStepSigner;
import welroren.workflow.bo.WorkflowManager;
import welroren.workflow.bo.WorkflowObserver;

@Service(module = PortalModule.IDSERVER, scope = ScopeMode.REQUEST)
public class ContactDirGroupService {
    @Injectable
    private ContactDirGroupRepository groupDao;
    @Injectable
    private ContactDirGrpEntRepository grpEntDao;
    @Injectable
    private SecSignIdService2 secSignIdService;
    @Injectable
    private ContactDirectoryShareService accessChecker;
    @Injectable
    private Connection connection;

    /**
     * Returns null when no group has that id, and callers such as updateGroup, addEntriesToGroup
     * and deleteGroups test for null. A DAO failure becomes an ErrorCodeException that carries the
     * id.
     */
    @Nullable
    public ContactDirGroup getContactDirGroup(@NotNull Long contactDirGroupId) throws ErrorCodeException {
        Objects.requireNonNull(contactDirGroupId, "ContactDirectoryGroupService: getContactDirGroup contactDirGroupId can not be null");

        try {
            return groupDao.findById(contactDirGroupId);
        } catch (DaoException ex) {
            throw new ErrorCodeException("Error while reading ContactDirGroup with id " + contactDirGroupId, ex);
        }
    }

    /**
     * Finds the ids of the groups that have a membership row whose entry carries the given
     * SecSignId. It joins ContactDirGrpEnt to ContactDirEntry on contactDirEntryId. orgId is only
     * null-checked and does not narrow the query. The result is a Set, so a group reached through
     * several entries with the same SecSignId is listed once.
     */
    @NotNull
    public Set<Long> getGroupIdsForUser(@NotNull Long orgId, @NotNull String secSignId) throws ErrorCodeException {
        Objects.requireNonNull(orgId, "ContactDirectoryGroupService: getAllGroupsOfUserIdId orgId can not be null");
        Objects.requireNonNull(secSignId, "ContactDirectoryGroupService: getAllGroupsOfUserIdId secSignId can not be null");
        // An empty SecSignId is rejected here, so the join never runs with an empty match value.
        if (StringUtils.isEmpty(secSignId)) {
            throw new ErrorCodeException("ContactDirectoryGroupService: Can not getAllGroupsOfUserIdId for empty SecSignId");
        }

        ContactDirGrpEnt ent;
        try {
            // The entry object acts as a query template: the SecSignId set on it becomes the
            // condition on the joined table.
            ContactDirEntry entry = new ContactDirEntry();
            entry.setSecSignId(secSignId);
            entry.setFilter(new ContactDirEntry());

            ent = new ContactDirGrpEnt();
            // The join pairs ContactDirGrpEnt.contactDirEntryId with
            // ContactDirEntry.contactDirEntryId, so only membership rows whose entry matches the
            // SecSignId template come back.
            ent.addJoin(entry, new String[]{"contactDirEntryId"}, new String[]{"contactDirEntryId"});
        } catch (QbePatternConditionException ex) {
            throw new ErrorCodeException("ContactDirectoryGroupService: Error while building query for getAllGroupsOfUserIdId", ex);
        }

        try {
            // Each returned membership row contributes only its group id.
            return grpEntDao.findMatching(ent).stream()
                .map(ContactDirGrpEnt::getContactDirGroupId)
                .collect(Collectors.toSet());
        } catch (DaoException ex) {
            throw new ErrorCodeException("ContactDirectoryGroupService: Error while querying getAllGroupsOfUserIdId for secSignId " + secSignId, ex);
        }
    }

    /**
     * Builds one query object that filters groups by name and restricts them to the given
     * directories, with an optional order. For example, searchPattern "Sales" with sortBy "name"
     * and ascending false gives the name value "%sales%" and the order "name DESC".
     */
    final List<ContactDirGroup> searchContactDirGroups(@NotNull String searchPattern, @Nullable String sortBy, boolean ascending, List<Long> contactDirectoryIds) throws ErrorCodeException {
        Objects.requireNonNull(searchPattern, "Can not search for contact dir group: searchPattern is null");

        ContactDirGroup group = new ContactDirGroup();
        try {
            ContactDirGroup directoryFilter = new ContactDirGroup();
            // The directory restriction is built on a separate group object and attached through
            // addSubCriteria, so it is combined with the name criteria of the main query.
            directoryFilter.addCriterion("contactDirectoryId", 12, contactDirectoryIds);

            group.addWhereFunctionPattern("name", 23);
            // The search text is lowercased and wrapped in % on both sides, so "Sales" becomes
            // "%sales%" and can match anywhere inside the name.
            group.addCriterion("name", 5, '%' + searchPattern.toLowerCase() + '%');
            group.addSubCriteria(directoryFilter);
        } catch (BoException ex) {
            throw new ErrorCodeException("ContactDirectoryGroupService: Error while building query for searching contact dir groups, searchPattern: " + searchPattern, ex);
        }

        // The sort column goes into the ORDER BY clause as is, so only plain column names are used
        if (!StringUtils.isEmpty(sortBy) && sortBy.trim().matches("[A-Za-z0-9_.]+")) {
            // The trimmed value is used, so " name " becomes "name ASC". An empty value, a
            // whitespace-only value, or one containing other characters such as a space or a
            // semicolon fails the check and leaves the query without an order.
            group.setOrderBy(sortBy.trim() + ' ' + (ascending ? "ASC" : "DESC"));
        }

        try {
            return groupDao.findMatching(group);
        } catch (DaoException ex) {
            throw new ErrorCodeException("ContactDirectoryGroupService: Error while searching contact dir groups, searchPattern: " + searchPattern, ex);
        }
    }

    /**
     * Maps the transfer object onto a new group and stamps it with userId as creator and modifier.
     * It checks create permission on the directory from getToId, saves the group, and then saves
     * one membership row for each item id. The group and its entries are written by two separate
     * DAO calls, so an entry failure is reported after the group row has been saved.
     */
    public ContactDirGroup createGroup(@NotNull Long orgId, @NotNull Long userId, @NotNull SignerListTO groupTO) throws ErrorCodeException {
        Objects.requireNonNull(orgId, "ContactDirectoryGroupService: Can not createGroup: orgId is null");
        Objects.requireNonNull(userId, "ContactDirectoryGroupService: Can not createGroup: userIdId is null");
        Objects.requireNonNull(groupTO, "ContactDirectoryGroupService: Can not createGroup: groupTO is null");
        // getToId is used as the target contact directory id, both for the permission check and in
        // the error messages.
        Objects.requireNonNull(groupTO.getToId(), "ContactDirectoryGroupService: Can not createGroup: groupTO.contactDirectoryId is null");

        if (StringUtils.isEmpty(groupTO.getLabel())) {
            throw new ErrorCodeException("ContactDirectoryGroupService: Can not createGroup: groupName is empty");
        }

        // The mapping happens before the permission check, but nothing reaches the database until
        // save.
        ContactDirGroup group = TransferObject.mapToBo(groupTO, new ContactDirGroup());
        group.setCreatedBy(userId);
        group.setModifiedBy(userId);

        if (!accessChecker.isCreateAllowed(orgId, userId, groupTO.getToId())) {
            throw new ErrorCodeException("ContactDirectoryGroupService: User " + userId + " is not allowed to create groups in contact directory " + groupTO.getToId());
        }

        try {
            // The group's record id is read after this save and becomes the group id of the new
            // membership rows.
            groupDao.save(group);
        } catch (DaoException ex) {
            throw new ErrorCodeException("ContactDirectoryGroupService: Could not create group for contact directory id " + groupTO.getToId(), ex);
        }

        //Save group entries
        if (groupTO.getItems() != null) {
            try {
                // A null item list skips this block. An empty list reaches saveAll as an empty
                // list, because createGroupEntries returns an empty list for it.
                grpEntDao.saveAll(createGroupEntries(group.getRecordId(), userId, groupTO.getItems()));
            } catch (DaoException ex) {
                throw new ErrorCodeException("ContactDirectoryGroupService: Could not create group entry for group id " + group.getRecordId(), ex);
            }
        }

        return group;
    }

    /**
     * Renames or otherwise changes an existing group, identified by groupTO.getFromId. Membership
     * is not touched: any items in the transfer object are ignored here, and grpEntDao is never
     * called.
     */
    public void updateGroup(@NotNull Long orgId, @NotNull Long userId, @NotNull SignerListTO groupTO) throws ErrorCodeException {
        Objects.requireNonNull(orgId, "ContactDirectoryGroupService: Can not updateGroup: orgId is null");
        Objects.requireNonNull(userId, "ContactDirectoryGroupService: Can not updateGroup: userIdId is null");
        Objects.requireNonNull(groupTO, "ContactDirectoryGroupService: Can not updateGroup: groupTO is null");
        Objects.requireNonNull(groupTO.getFromId(), "ContactDirectoryGroupService: Can not createGroup: groupTO.getContactDirGroupId is null");

        if (StringUtils.isEmpty(groupTO.getLabel())) {
            throw new ErrorCodeException("ContactDirectoryGroupService: Can not updateGroup: groupName is empty");
        }

        // The group is loaded first so that the permission check uses the directory id stored for
        // it, not a value taken from the transfer object.
        ContactDirGroup group = getContactDirGroup(groupTO.getFromId());
        if (group == null) {
            throw new ErrorCodeException("ContactDirectoryGroupService: Error while trying to update contact directory group " + groupTO.getFromId() + " does not exist");
        }

        if (!accessChecker.isEditAllowed(orgId, userId, group.getContactDirectoryId())) {
            throw new ErrorCodeException("ContactDirectoryGroupService: User " + userId + " is not allowed to edit groups in contact directory " + group.getContactDirectoryId());
        }

        // changes is mapped fresh from the transfer object and gets modifiedBy. createdBy is not
        // set on it.
        ContactDirGroup changes = TransferObject.mapToBo(groupTO, new ContactDirGroup());
        changes.setModifiedBy(userId);

        // The condition object carries only the stored group id, so the update applies to the rows
        // matching that id.
        ContactDirGroup condition = new ContactDirGroup();
        condition.setContactDirGroupId(group.getContactDirGroupId());

        try {
            groupDao.update(condition, changes);
        } catch (DaoException ex) {
            throw new ErrorCodeException("ContactDirectoryGroupService: Error while trying to update contact directory group " + group.getContactDirGroupId(), ex);
        }
    }

    /**
     * Adds member entries to an existing group and skips entries that are already members. It
     * requires create permission, not edit permission, on the group's directory. For example, with
     * existing members [4, 7] and entryIds [7, 9], only a row for 9 is saved.
     */
    public void addEntriesToGroup(@NotNull Long orgId, @NotNull Long userId, @NotNull Long contactDirGroupId, @NotNull List<Long> entryIds) throws ErrorCodeException {
        Objects.requireNonNull(orgId, "ContactDirectoryGroupService: Can not createGroup: orgId is null");
        Objects.requireNonNull(userId, "ContactDirectoryGroupService: Can not createGroup: userIdId is null");
        Objects.requireNonNull(contactDirGroupId, "ContactDirectoryGroupService: Can not createGroup: contactDirGroupId is null");
        Objects.requireNonNull(entryIds, "ContactDirectoryGroupService: Can not createGroup: entryIds is null");

        final ContactDirGroup group = getContactDirGroup(contactDirGroupId);
        if (group == null) {
            throw new ErrorCodeException("ContactDirectoryGroupService: Can not add entries to group " + contactDirGroupId + " - Group does not exist");
        }

        if (!accessChecker.isCreateAllowed(orgId, userId, group.getContactDirectoryId())) {
            throw new ErrorCodeException("ContactDirectoryGroupService: Can not add entries to group " + contactDirGroupId + " - User is not allowed to add");
        }

        // Reads the entry ids already in the group so they can be filtered out before saving.
        ContactDirGrpEnt query = new ContactDirGrpEnt();
        query.setContactDirGroupId(contactDirGroupId);
        final List<Long> existingEntryIds;
        try {
            existingEntryIds = grpEntDao.findMatching(query).stream()
                .map(ContactDirGrpEnt::getContactDirEntryId)
                .collect(Collectors.toList());
        } catch (DaoException ex) {
            throw new ErrorCodeException(
                    "ContactDirectoryGroupService: Error while trying to add entries " + entryIds + " to ContactDirGroup " + contactDirGroupId + ": Error while trying to get already existing entries", ex);
        }


        //Remove the ones that already exist in the group
        List<ContactDirGrpEnt> entryBeans = createGroupEntries(contactDirGroupId, userId, entryIds).stream()
            .filter(candidate -> !existingEntryIds.contains(candidate.getContactDirEntryId()))
            .collect(Collectors.toList());

        try {
            grpEntDao.saveAll(entryBeans);
        } catch (DaoException ex) {
            throw new ErrorCodeException("ContactDirectoryGroupService: Could not create group entry for group id " + contactDirGroupId, ex);
        }
    }

    /**
     * Builds unsaved membership beans, one for each entry id in the list's order, each with the
     * group id, the entry id and createdBy set. An empty list returns Collections.emptyList(),
     * which cannot be modified.
     */
    private static List<ContactDirGrpEnt> createGroupEntries(
        @NotNull Long contactDirGroupId, @NotNull Long userId,
        @NotNull List<Long> entryIds) {
        Objects.requireNonNull(contactDirGroupId, "Can not createGroupEntries: contactDirGroupId is null");
        Objects.requireNonNull(userId, "Can not createGroupEntries: userIdId is null");
        Objects.requireNonNull(entryIds, "Can not createGroupEntries: entryIds is null");

        if (entryIds.isEmpty()) {
            return Collections.emptyList();
        }

        // No id is deduplicated or checked for existence here; callers filter the list if they
        // need to.
        return entryIds.stream().map(entryId -> {
            ContactDirGrpEnt ent = new ContactDirGrpEnt();
            ent.setContactDirGroupId(contactDirGroupId);
            ent.setContactDirEntryId(entryId);
            ent.setCreatedBy(userId);

            return ent;
        }).collect(Collectors.toList());
    }

    /**
     * Requires view permission on the directory. It loads every group of that directory and copies
     * each one into a SignerListTO whose items are the group's member entry ids. This issues one
     * membership query for each group, and an empty directory gives an empty list.
     */
    public List<SignerListTO> getAllGroupsWithEntries(@NotNull Long orgId, @NotNull Long userId, @NotNull Long contactDirectoryId) throws ErrorCodeException {
        Objects.requireNonNull(orgId, "ContactDirectoryGroupService: Can not getAllGroupsWithEntries: orgId is null");
        Objects.requireNonNull(userId, "ContactDirectoryGroupService: Can not getAllGroupsWithEntries: userIdId is null");
        Objects.requireNonNull(contactDirectoryId, "ContactDirectoryGroupService: Can not getAllGroupsWithEntries: contactDirectoryId is null");

        if (!accessChecker.isViewAllowed(orgId, userId, contactDirectoryId)) {
            throw new ErrorCodeException("ContactDirectoryGroupService: User " + userId + " is not allowed to view contact directory " + contactDirectoryId);
        }

        List<SignerListTO> result = new ArrayList<>();

        ContactDirGroup query = new ContactDirGroup();
        query.setContactDirectoryId(contactDirectoryId);

        final List<ContactDirGroup> groups;
        try {
            groups = groupDao.findMatching(query);
        } catch (DaoException ex) {
            throw new ErrorCodeException("ContactDirectoryGroupService: Could not get contact groups from directory " + contactDirectoryId, ex);
        }

        for (ContactDirGroup group : groups) {
            // copyToTo fills the transfer object from the group. deleteAllGroupsOfContactDirectory
            // later reads the group id back from getFromId.
            final SignerListTO groupTO = TransferObject.copyToTo(group, new SignerListTO());
            final List<Long> ids;

            ContactDirGrpEnt grpEntQuery = new ContactDirGrpEnt();
            grpEntQuery.setContactDirGroupId(group.getContactDirGroupId());

            if (!groups.isEmpty()) {
                try {
                    ids = grpEntDao.findMatching(grpEntQuery).stream()
                            .map(ContactDirGrpEnt::getContactDirEntryId)
                            .collect(Collectors.toList());
                } catch (DaoException ex) {
                    throw new ErrorCodeException("ContactDirectoryGroupService: Could not get contact entries for groups from directory " + contactDirectoryId, ex);
                }

                groupTO.setItems(ids);
            }

            result.add(groupTO);
        }

        return result;
    }

    /**
     * Resolves the user's SecSignID for the org, then counts this group's membership rows whose
     * joined entry has that user name as its SecSignId. Any count above zero means the user is a
     * member. The method does no null checks and no permission check.
     */
    public boolean isUserInGroup(@NotNull Long orgId, @NotNull Long userId, @NotNull Long contactDirGroupId) throws ErrorCodeException {
        try {
            SecSignID id = secSignIdService.getSecSignIdForUser(userId, orgId);

            ContactDirEntry entry = new ContactDirEntry();
            entry.setSecSignId(id.getUserName());
            entry.setFilter(new ContactDirEntry());

            ContactDirGrpEnt ent = new ContactDirGrpEnt();
            ent.setContactDirGroupId(contactDirGroupId);
            ent.addJoin(entry, new String[]{"contactDirEntryId"}, new String[]{"contactDirEntryId"});

            // countMatching avoids loading the rows; only whether any row exists matters.
            return grpEntDao.countMatching(ent) > 0L;
        } catch (SQLException | QbePatternConditionException | DaoException ex) {
            // Failures from the SecSignID lookup (SQLException) and from query building or reading
            // are all rethrown as one ErrorCodeException.
            throw new ErrorCodeException("Error while checking if userIdId " + userId + " is member of group " + contactDirGroupId, ex);
        }
    }

    /** Same as {@link #isUserInGroup(Long, Long, Long)}; the workflow steps check group signers with it. */
    public boolean createGroupEntries(@NotNull Long orgId, @NotNull Long userId, @NotNull Long contactDirGroupId) throws ErrorCodeException {
        // This overloads the static builder of the same name, and Java picks this one because the
        // third argument is a single Long, not a List.
        return isUserInGroup(orgId, userId, contactDirGroupId);
    }

    /** Same as {@link #isUserInGroup(Long, Long, Long)}. */
    public boolean checkGroupMember(@NotNull Long orgId, @NotNull Long userId, @NotNull Long contactDirGroupId) throws ErrorCodeException {
        // Delegates directly, so null handling and the missing permission check match
        // isUserInGroup.
        return isUserInGroup(orgId, userId, contactDirGroupId);
    }

    /**
     * Removes the given entries from every group that contains them. An empty entryIds list
     * returns before any permission check or query.
     */
    public void deleteEntryInAllGroups(@NotNull Long orgId, @NotNull Long userId, @NotNull Long contactDirEntryId, @NotNull List<Long> entryIds) throws ErrorCodeException {
        Objects.requireNonNull(orgId, "Can not deleteEntryInAllGroups: orgId is null");
        Objects.requireNonNull(userId, "Can not deleteEntryInAllGroups: userIdId is null");
        Objects.requireNonNull(entryIds, "Can not deleteEntryInAllGroups: contactDirEntryId is null");

        if (entryIds.isEmpty()) {
            return;
        }

        if (!accessChecker.isEditAllowed(orgId, userId, contactDirEntryId)) {
            throw new ErrorCodeException("ContactDirectoryGroupService: User " + userId + " is not allowed to delete entries in group "
                    + contactDirEntryId);
        }

        // Collected into a Set, so if entries 3 and 5 are both in group 10, group 10 is checked
        // only once.
        final Set<Long> affectedGroupIds;
        try {
            ContactDirGrpEnt groupQuery = new ContactDirGrpEnt();
            groupQuery.addCriterion("contactDirEntryId", 12, entryIds);
            affectedGroupIds = grpEntDao.findMatching(groupQuery).stream()
                .map(ContactDirGrpEnt::getContactDirGroupId)
                .collect(Collectors.toSet());
        } catch (DaoException | BoException ex) {
            throw new ErrorCodeException("Error while trying to read groups of contact dir entries: " + ex.getMessage(), ex);
        }

        // All group permissions are checked before the delete, so a denial on any group leaves
        // every membership row in place. Ids that no longer resolve to a group are skipped.
        for (Long affectedGroupId : affectedGroupIds) {
            final ContactDirGroup group = getContactDirGroup(affectedGroupId);
            if (group != null && !accessChecker.isEditAllowed(orgId, userId, group.getContactDirectoryId())) {
                throw new ErrorCodeException("ContactDirectoryGroupService: User " + userId + " is not allowed to delete entries in group "
                        + affectedGroupId);
            }
        }

        try {
            ContactDirGrpEnt contactDirGrpEnt = new ContactDirGrpEnt();
            // A single delete removes the rows for all listed entries across all groups.
            contactDirGrpEnt.addCriterion("contactDirEntryId", 12, entryIds);

            grpEntDao.delete(contactDirGrpEnt);
        } catch (DaoException | BoException ex) {
            throw new ErrorCodeException("Error while trying to delete contact dir entries in all groups: " + ex.getMessage(), ex);
        }
    }

    /**
     * Removes the listed entries from one group. An empty list returns before the group is loaded,
     * and a missing group throws.
     */
    public void deleteEntriesInGroup(@NotNull Long orgId, @NotNull Long userId, @NotNull Long contactDirGroupId, @NotNull List<Long> contactDirEntryIds) throws ErrorCodeException {
        Objects.requireNonNull(orgId, "ContactDirectoryGroupService: Can not deleteEntriesInGroup: orgId is null");
        Objects.requireNonNull(userId, "ContactDirectoryGroupService: Can not deleteEntriesInGroup: userIdId is null");
        Objects.requireNonNull(contactDirGroupId, "ContactDirectoryGroupService: Can not deleteEntriesInGroup: contactDirGroupId is null");
        Objects.requireNonNull(contactDirEntryIds, "ContactDirectoryGroupService: Can not deleteEntriesInGroup: contactDirEntryIds is null");

        if (contactDirEntryIds.isEmpty()) {
            return;
        }

        final ContactDirGroup group = getContactDirGroup(contactDirGroupId);
        if (group == null) {
            throw new ErrorCodeException("ContactDirectoryGroupService: Can not deleteEntriesInGroup: Did not find contactDirGroup with id " + contactDirGroupId);
        }

        if (!accessChecker.isEditAllowed(orgId, userId, group.getContactDirectoryId())) {
            throw new ErrorCodeException("ContactDirectoryGroupService: User " + userId + " is not allowed to delete entries in group "
                    + contactDirGroupId);
        }

        // The group id and the entry id list are combined in one query object, so for group 10 and
        // ids [3, 5] the rows (10, 3) and (10, 5) are deleted while a row (11, 3) stays.
        ContactDirGrpEnt query = new ContactDirGrpEnt();
        query.setContactDirGroupId(contactDirGroupId);

        try {
            query.addCriterion("contactDirEntryId", 12, contactDirEntryIds);
            grpEntDao.delete(query);
        } catch (BoException | DaoException ex) {
            throw new ErrorCodeException("ContactDirectoryGroupService: Could not get delete contact directory group entries in group " + contactDirGroupId, ex);
        }
    }

    /** Same as {@link #deleteEntriesInGroup(Long, Long, Long, List)}. */
    public void removeEntriesFromGroup(@NotNull Long orgId, @NotNull Long userId, @NotNull Long contactDirGroupId, @NotNull List<Long> contactDirEntryIds) throws ErrorCodeException {
        // Delegates directly, with the same empty-list and permission behaviour.
        deleteEntriesInGroup(orgId, userId, contactDirGroupId, contactDirEntryIds);
    }

    /**
     * Collects the directory's group ids through getAllGroupsWithEntries, so view permission is
     * needed as well as the edit permission that deleteGroups checks. The member lists built there
     * are discarded. An empty directory leads to an empty id list, and deleteGroups then returns
     * early.
     */
    public void deleteAllGroupsOfContactDirectory(@NotNull Long orgId, @NotNull Long userId, @NotNull Long contactDirectoryId) throws ErrorCodeException {
        Objects.requireNonNull(orgId, "ContactDirectoryGroupService: Can not deleteAllGroupsOfContractDirectory: orgId is null");
        Objects.requireNonNull(userId, "ContactDirectoryGroupService: Can not deleteAllGroupsOfContractDirectory: userIdId is null");
        Objects.requireNonNull(contactDirectoryId, "ContactDirectoryGroupService: Can not deleteAllGroupsOfContractDirectory: contactDirectoryId is null");

        final List<Long> groupIds = getAllGroupsWithEntries(orgId, userId, contactDirectoryId).stream()
            .map(SignerListTO::getFromId)
            .collect(Collectors.toList());

        deleteGroups(orgId, userId, groupIds);
    }

    /**
     * Deletes groups along with everything that references them. An empty list returns at once.
     * Edit permission is checked for every group before the first delete, and ids with no stored
     * group skip the check but stay in the delete criteria.
     */
    public void deleteGroups(@NotNull Long orgId, @NotNull Long userId, @NotNull List<Long> contactDirGroupIds) throws ErrorCodeException {
        Objects.requireNonNull(orgId, "ContactDirectoryGroupService: Can not deleteGroups: orgId is null");
        Objects.requireNonNull(userId, "ContactDirectoryGroupService: Can not deleteGroups: userIdId is null");
        Objects.requireNonNull(contactDirGroupIds, "ContactDirectoryGroupService: Can not deleteGroups: contactDirGroupIds is null");

        if (contactDirGroupIds.isEmpty()) {
            return;
        }

        for (Long contactDirGroupId : contactDirGroupIds) {
            final ContactDirGroup group = getContactDirGroup(contactDirGroupId);
            if (group != null && !accessChecker.isEditAllowed(orgId, userId, group.getContactDirectoryId())) {
                throw new ErrorCodeException("ContactDirectoryGroupService: User " + userId + " is not allowed to delete group "
                        + contactDirGroupId);
            }
        }

        try {
            // Workflow references are removed first, then memberships, then the groups, so no row
            // from these steps still points at a removed group. Any failure stops the sequence,
            // and the deletes already done by earlier steps are not undone by this method.
            deleteWorkflowsOfGroups(contactDirGroupIds);

            //Delete entries in group
            ContactDirGrpEnt entGrpEntry = new ContactDirGrpEnt();
            // The criterion on contactDirGroupId takes the whole id list, so one call removes the
            // memberships of all listed groups.
            entGrpEntry.addCriterion("contactDirGroupId", 12, contactDirGroupIds);
            grpEntDao.delete(entGrpEntry);

            //Delete groups
            ContactDirGroup groupEntry = new ContactDirGroup();
            groupEntry.addCriterion("contactDirGroupId", 12, contactDirGroupIds);
            // The groups themselves go last, once nothing deleted here still refers to them.
            groupDao.delete(groupEntry);
        } catch (BoException | SQLException | StatusException | DaoException ex) {
            throw new ErrorCodeException("Error while trying to delete contact directory groups: " + ex.getMessage(), ex);
        }

    }

    // Removes all workflow and portfolio references to the given groups, including the steps of their signers
    private final void deleteWorkflowsOfGroups(@NotNull List<Long> contactDirGroupIds) throws BoException, StatusException, SQLException {
        // deleteGroups already returns on an empty list, and this guard keeps the method from
        // building criteria from an empty list if it is called from elsewhere.
        if(contactDirGroupIds.isEmpty()){
            return;
        }

        // Access, admin and manager rows of workflows are deleted by a group-id criterion. Each
        // DAO is fetched from the registry and runs on the shared connection.
        WorkflAccess workflAccess = new WorkflAccess();
        workflAccess.addCriterion("contactDirGroupId", 12, contactDirGroupIds);
        WorkflowAccessDao workflowAccessDao = BusinessLogicRegistry.getInstance(WorkflowAccessDao.class);
        workflowAccessDao.deleteMatching(workflAccess, connection);

        WorkflAdmin workflAdmin = new WorkflAdmin();
        workflAdmin.addCriterion("contactDirGroupId", 12, contactDirGroupIds);
        WorkflowAdminDao workflowAdminDao = BusinessLogicRegistry.getInstance(WorkflowAdminDao.class);
        workflowAdminDao.deleteMatching(workflAdmin, connection);

        WorkflowManager workflManager = new WorkflowManager();
        workflManager.addCriterion("contactDirGroupId", 12, contactDirGroupIds);
        WorkflowManagerDao workflowManagerDao = BusinessLogicRegistry.getInstance(WorkflowManagerDao.class);
        workflowManagerDao.deleteMatching(workflManager, connection);

        // The portfolio manager and observer rows and the workflow observer rows follow the same
        // pattern.
        WorkflPfManager workflPfManager = new WorkflPfManager();
        workflPfManager.addCriterion("contactDirGroupId", 12, contactDirGroupIds);
        PortfolioManagerDao portfolioManagerDao = BusinessLogicRegistry.getInstance(PortfolioManagerDao.class);
        portfolioManagerDao.deleteMatching(workflPfManager, connection);

        WorkflPfObserver workflPfObserver = new WorkflPfObserver();
        workflPfObserver.addCriterion("contactDirGroupId", 12, contactDirGroupIds);
        PortfolioObserverDao portfolioObserverDao = BusinessLogicRegistry.getInstance(PortfolioObserverDao.class);
        portfolioObserverDao.deleteMatching(workflPfObserver, connection);

        WorkflowObserver workflowObserver = new WorkflowObserver();
        workflowObserver.addCriterion("contactDirGroupId", 12, contactDirGroupIds);
        WorkflowObserverDao workflowObserverDao = BusinessLogicRegistry.getInstance(WorkflowObserverDao.class);
        workflowObserverDao.deleteMatching(workflowObserver, connection);

        WorkflStepSigner workflStepSigner = new WorkflStepSigner();
        workflStepSigner.addCriterion("contactDirGroupId", 12, contactDirGroupIds);
        StepSignerDao stepSignerDao = BusinessLogicRegistry.getInstance(StepSignerDao.class);
        // Signer rows are read before they are deleted, because their workflow step ids identify
        // the steps to remove.
        List<WorkflStepSigner> workflStepSigners = stepSignerDao.findMatching(workflStepSigner, connection);
        if (!workflStepSigners.isEmpty()) {
            WorkflowStepDao workflowStepDao = BusinessLogicRegistry.getInstance(WorkflowStepDao.class);
            for (WorkflStepSigner stepSigner : workflStepSigners) {
                // Steps are deleted one call per signer row, in the order the rows were returned.
                workflowStepDao.deleteStep(stepSigner.getWorkflowStepId(), connection);
            }

            // The signer rows are deleted with the same criterion only after their steps are gone,
            // and only if any were found.
            stepSignerDao.deleteMatching(workflStepSigner, connection);
        }

        WflPfStepSigner wflPfStepSigner = new WflPfStepSigner();
        wflPfStepSigner.addCriterion("contactDirGroupId", 12, contactDirGroupIds);
        WflPfStepSignerDao2 wflPfStepSignerDao2 = BusinessLogicRegistry.getInstance(WflPfStepSignerDao2.class);
        // Portfolio step signers are handled the same way, except that their step ids are
        // collected and passed to deleteSteps in a single call.
        List<WflPfStepSigner> wflPfStepSigners = wflPfStepSignerDao2.findMatching(wflPfStepSigner, connection);
        if(!wflPfStepSigners.isEmpty()){
            WorkflPfStepDao2 workflPfStepDao2 =  BusinessLogicRegistry.getInstance(WorkflPfStepDao2.class);
            workflPfStepDao2.deleteSteps(wflPfStepSigners.stream().map(WflPfStepSigner::getWorkflPfStepId).collect(Collectors.toList()), connection);

            wflPfStepSignerDao2.deleteMatching(wflPfStepSigner, connection);
        }
    }
}
