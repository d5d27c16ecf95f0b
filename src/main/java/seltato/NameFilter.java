package seltato;

/**
 * The participants that a restricted user may choose: the users and groups of the given contact
 * directory as the user sees it.
 */
@Service(module = PortalModule.IDSERVER, scope = ScopeMode.REQUEST)
public class NameFilter {

    @Injectable
    private AbstractServerSession session;

    @Injectable
    private ContactEntrySearchService entrySearch;

    @Injectable
    private ContactDirGroupService groupService;

    @Injectable
    private UserGroupRepository userRepository;

    /** Whether the user of the name has an entry in the contact directory. */
    public boolean matchesUser(Integer contactDirectoryId, String userName, Long userId) throws ErrorCodeException, java.sql.SQLException, StatusException {
        // With no user of that name the result is false, and the directory is not searched.
        final Long namedUserId = userRepository.findUserIdByName(userName, false, session.getAccountId());
        // Entries are matched by user ID, as the directory appears to userId.
        return namedUserId != null && entrySearch.getEntries(session.getAccountId(), userId, contactDirectoryId.longValue()).stream()
                .anyMatch(entry -> namedUserId.equals(entry.getUserId()));
    }

    /** Whether the contact directory has a group of the name. */
    public boolean matchesGroup(Integer contactDirectoryId, String groupName, Long userId) throws ErrorCodeException {
        return groupService.getAllGroupsWithEntries(session.getAccountId(), userId, contactDirectoryId.longValue()).stream()
                .anyMatch(group -> groupName != null && groupName.equalsIgnoreCase(group.getLabel()));
    }
}
