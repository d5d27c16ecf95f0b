/*
 * Loads, saves, deletes and checks UserGroup rows through the query-by-example, insert and replace
 * helpers inherited from BusinessLogic. Groups are linked to users through UserRoleDao2, and to
 * data items or data processes through services created on each call. Lookups by user can append
 * the single group named "Anonymous" and can attach access maps built by buildAccessMap.
 * hasProcessAccess climbs from a data process through its parents, reading ProcessAccess rows
 * (memoized in an optional caller-supplied cache) and then filtering by the group's IP ranges.
 * Create and restore paths also write the matching GenericUserGroup entries of type 1, and create
 * and delete flush the organization cache; database methods run on the caller's Connection.
 */
package seltato;

import java.net.InetAddress;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import welroren.bo.AccessAssociation;
import welroren.secpki.api.SecPKIResponse;
import welroren.mobile.bo.GenericUserGroup;
import welroren.user.bo.UserGroup;
import welroren.user.bo.UserId;
import welroren.user.bo.UserRole;
import welroren.workflow.bo.DataProcess;
import welroren.workflow.bo.ProcessAccess;
import welroren.workflow.bo.UserGroupIpRange;

public class UserGroupDao2 extends BusinessLogic<UserGroup> {

    public UserGroupDao2(AppContext appCtx, SecAppServerThread session)
    {
        super(appCtx, session);
    }

    @Override
    protected UserGroup newBo()
    {
        return new UserGroup();
    }

    /**
     * Find all usergroups a user is member of, including the group Anonymous.
     *
     * @param userIdId
     *            id of user to check membership for
     * @param conn
     *            SQL connection
     * @return a list of user groups the user is assigned to across all organisations
     */
    @NotNull
    public List<UserGroup> findByUserId(Long userIdId, Connection conn) throws SQLException, StatusException
    {
        // Includes Anonymous but skips data items, so a null user id yields at most the Anonymous
        // group.
        return findByUserIdWithOptions(userIdId, true, false, conn);
    }

    /**
     * Find all usergroups a user is member of.
     *
     * @param userIdId
     *            id of user to check membership for
     * @param andAnonymous
     *            if true, the group Anonymous is added to the result
     * @param andDataItems
     *            if true, the data items of the groups are loaded. See {@link UserGroup#getDataItemsAllowed()}.
     * @param conn
     *            SQL connection
     * @return a list of user groups the user is assigned to across all organisations
     */
    @NotNull
    public List<UserGroup> findByUserIdWithOptions(Long userIdId, boolean andAnonymous,
            boolean andDataItems, Connection conn) throws SQLException, StatusException
    {
        // Build individual condition
        List<UserGroup> groups = null;
        // A null user id skips the membership query, so groups stays null unless Anonymous is
        // added below; the association is resolved through UserRoleDao2 keyed on the USERIDID
        // column.
        if (null != userIdId)
        {
            groups = fetchAssociatedWith(new UserGroup(), userIdId, null, null,
                                         new UserRoleDao2(context, session), "USERIDID", conn );
        }

        if (andAnonymous)
        {
            // findAnonymousGroup returns null when zero or several groups are named Anonymous, and
            // then nothing is appended.
            UserGroup anonymousGroup = findAnonymousGroup(conn);
            if (null != anonymousGroup)
            {
                // groups is still null here when no user id was given.
                if (null == groups)
                    groups = new ArrayList<UserGroup>();
                groups.add(anonymousGroup);
            }
        }

        // loadDataItems ignores a null list, which occurs when there was no user id and no
        // Anonymous group.
        if (andDataItems)
            loadDataItems(groups, conn);

        // Callers never get null; when nothing was found the shared immutable empty list is
        // returned.
        return (null == groups) ? Collections.emptyList() : groups;
    }

    public Set<Long> findIdsByUserId(Long userId, Connection conn) throws SQLException, StatusException {

        // Anonymous is excluded, so a null user id gives an empty set; the set also collapses
        // repeated group ids.
        List<UserGroup> userGroups = findByUserIdWithOptions(userId, false, false, conn);
        Set<Long> userGroupIds = new HashSet<>();

        for (UserGroup userGroup : userGroups) {
            userGroupIds.add(userGroup.getId());
        }

        return userGroupIds;
    }

    /**
     * For each group, stores a copy of its data-item access map from DataItemService and derives
     * the namespace lookup map from the same entries; a null list does nothing.
     */
    public void loadDataItems(List<UserGroup> groups, Connection conn) throws SQLException, StatusException {
        if (groups != null) {
            DataItemService dis = new DataItemService(context, session);
            for (UserGroup ug : groups) {
                // The service result is copied into a HashMap, and setDataItems receives a second
                // copy, so the stored map is separate from the one buildAccessMap reads.
                Map<Entity, AccessAssociation> diMap = new HashMap<>(dis.getAccessByUserGroupId(ug.getId(), conn));
                ug.setDataItems(new HashMap<>(diMap));
                ug.setDataItemsAllowed(buildAccessMap(diMap));
            }
        }
    }


    @NotNull
    private static Map<String,String> buildAccessMap( Map<? extends Entity,? extends AccessAssociation> items ) {
        Map<String,String> accMap = new HashMap<String,String>(10);
        for (Map.Entry<? extends Entity,? extends AccessAssociation> entry : items.entrySet()) {
            Entity e = entry.getKey();
            AccessAssociation d = entry.getValue();
            String ns = e.getNamespace();
            accMap.put( ns, "" );
            // A null association or an inclChildren that is not exactly true grants only the
            // entity itself, without descendants or wildcard.
            if (d != null && SoapRequestUtils.isExactlyTrue(d.getInclChildren())) {
                addDescendantAccess( accMap, e );
                StringBuilder sb = new StringBuilder(ns);
                if (!ns.endsWith("/"))
                    sb.append('.');
                sb.append('*');
                accMap.put( sb.toString(), "" );
            }
        }
        return accMap ;
    }

    /**
     * Depth-first walk that adds every descendant's namespace; recursion depth equals the depth of
     * the entity hierarchy.
     */
    protected static void addDescendantAccess(Map<String,String> accMap, final Entity e) {
        for (Entity child : e.getChildren()) {
            accMap.put( child.getNamespace(), "" );
            addDescendantAccess(accMap, child);
        }
    }

    /**
     * The example carries only the name, so no org filter is applied. Zero matches and several
     * matches both yield null, the latter with a warning, so callers treat an ambiguous Anonymous
     * group as absent.
     */
    private final UserGroup findAnonymousGroup(Connection conn) throws SQLException
    {
        UserGroup cond = new UserGroup();
        cond.setName("Anonymous");
        List<UserGroup> agroups = findByExample(cond, conn);
        if (agroups.isEmpty())
        {
            Logger.logVerbose("No group Anonymous found in data base.");
            return null;
        }
        if (agroups.size() > 1)
        {
            Logger.logWarning("Found " + agroups.size() + " usergroups " +
                              "Anonymous" + " in data base.");
            return null;
        }

        return agroups.get(0);
    }

    /**
     * Check whether a user belongs to a group
     * @param userGrpId user group id
     * @param userId user id to check
     * @param conn SQL connection
     * @return true if user belongs to that group
     */
    public boolean isMember(Long userGrpId, Long userId, Connection conn) throws StatusException, SQLException
    {
       // Decided by UserRoleDao2.hasUserRole, which takes the group id first and the user id
       // second.
       return new UserRoleDao2(context, session).hasUserRole(userGrpId, userId, conn);
    }

    /**
     * Checks the given process and then each ancestor in turn; the first level whose grant also
     * passes the IP check returns true, and running past the root returns false. The entity cache,
     * when given, is read and filled with ProcessAccess results keyed by process and group.
     */
    public boolean hasProcessAccess(UserGroup userGroup, DataProcess dataProcess, InetAddress secPKIPeerAddr,
            Map<String,Entity> entityCache, Connection conn)
    throws SQLException, BoException
    {
        // 1 - parameter checks
        if (dataProcess == null)
        {
            Logger.logWarning("No data process given. -> No access rights.");
            return false;
        }

        // A null group stands for an anonymous caller; without a unique Anonymous group, access is
        // denied.
        UserGroup uGrp = userGroup;
        if (null == uGrp)
        {
            uGrp = findAnonymousGroup(conn);
            if (null == uGrp)
            {
                Logger.logWarning("No group Anonymous found in data base. -> No access rights for anonymous users.");
                return false;
            }
        }
        Long userGrpId = uGrp.getId();
        Long userOriginOrgId = uGrp.getOrgId(); // Just for tracing

        // 2 - Evaluate data process from data process up to hierarchy root
        ProcessAccessService paSvc = new ProcessAccessService(context, session);
        UserGroupIpRangeDao ipDao = new UserGroupIpRangeDao(context, session);
        DataProcess dataProc = dataProcess;

        // The loop ends only through a return: each branch either returns or moves dataProc to a
        // non-null parent.
        while (true) // while we have one more data process in the hierarchy
        {
            Long procId = dataProc.getId();
            DataProcess parentProcess = (DataProcess) dataProc.getParent();

            // A process with neither id nor parent cannot be looked up and offers nowhere to
            // climb, so access is denied.
            if (procId == null && parentProcess == null)
            {
                return false;
            }

            // 3 - Retrieve process access
            String accessKey = "procaccess-" + procId + "-" + userGrpId;
            ProcessAccess procAccess = null;
            // containsKey tells a cached miss (key mapped to null) apart from a key never queried,
            // so a known absence of ProcessAccess skips the query. Example key: "procaccess-7-3"
            // for process 7 and group 3.
            if (entityCache != null && entityCache.containsKey(accessKey))
            {
                procAccess = (ProcessAccess) entityCache.get(accessKey);
                if (procAccess == null)
                {
                    // Known to have no ProcessAccess
                    // -> Continue with parent in loop
                    if (null == parentProcess)
                    {
                        return false;
                    }
                    dataProc = parentProcess;
                    continue;
                }
            }
            else
            {
                // Find usergroup-specific process access
                ProcessAccess example = new ProcessAccess();
                example.setDataProcessId(procId);
                example.setUserGroupId(userGrpId);
                // inclChildren is left unset in the example so rows match regardless of that flag.
                example.setInclChildren((Boolean) null);

                List<ProcessAccess> dbAccess = paSvc.findByExample(example, conn);
                if (dbAccess.isEmpty())
                {
                    if (entityCache != null)
                    {
                        // Records the miss so later calls sharing this cache skip the query for
                        // this process and group.
                        entityCache.put(accessKey, null);
                    }
                    // -> Continue with parent in loop
                    if (null == parentProcess)
                    {
                        return false;
                    }
                    dataProc = parentProcess;
                    continue;
                }

                // Several rows for one process and group abort with BoException instead of
                // choosing one.
                if (dbAccess.size() > 1)
                {
                    throw new BoException("Found " + dbAccess.size() +
                            " ProcessAccess entries for "+
                            dataProc +
                            " (" + procId + ") " +
                            ", " + userGrpId);
                }

                procAccess = dbAccess.get(0);
                if (entityCache != null)
                {
                    entityCache.put(accessKey, procAccess);
                }
            }

            // 4 - Analyze access rights.
            boolean accessGranted = false;
            // A grant including children allows this level regardless of the process's own flag; a
            // plain grant counts only when the process reports isAccessible.
            if (procAccess.getInclChildren())
            {
                // "+ subprocesses" works? -> allowed
                Logger.logVerbose("Access right (incl. children) '"
                                  + dataProc +
                                  "' granted for user group '"
                                  + uGrp + "' in org " + userOriginOrgId);
                accessGranted = true;
            }
            else
            {
                if (dataProc.isAccessible())
                {
                    Logger.logVerbose("Access right '"
                                      + dataProc +
                                      "' granted for user group '"
                                      + uGrp + "' in org " + userOriginOrgId);
                    accessGranted = true;
                }
            }

            // 5 - Evaluate IP range limitations
            if (accessGranted)
            {
                // Without a client address no IP restriction can be evaluated, so the grant
                // stands.
                if (secPKIPeerAddr == null)
                    return true; // No client ip given
                // 6 - IP range limitations exist for user group?
                UserGroupIpRange ipRangeExample = new UserGroupIpRange();
                ipRangeExample.setUserGroupId(userGrpId);
                // The ranges depend only on the group, so the same list is queried again at each
                // ancestor level that grants access.
                List<UserGroupIpRange> ipRanges = ipDao.findByExample(ipRangeExample, conn);
                if (ipRanges.isEmpty())
                    return true; // No IP range limitation exists for this user group

                // 7 - match client's ip address to list of user group specific IP range limitations
                boolean addrMatches = false;
                // Unparsable ranges, for which parse returns null, are skipped; addrMatches is
                // reassigned on each pass, and the break right after a true keeps a later range
                // from resetting it.
                for (UserGroupIpRange ipRange : ipRanges)
                {
                    NetworkAllowEntry ipEntry = NetworkAllowEntry.parse(ipRange.getIpRange());
                    if (null != ipEntry)
                        addrMatches = ipEntry.matches(secPKIPeerAddr);
                    if (addrMatches) break;
                }
                if (addrMatches)
                    return true; // IP address allowed.

                Logger.logVerbose("Access right: dataProcess " + procId + ", userGroup " + userGrpId +
                    ", org " + userOriginOrgId + " would have been generally granted, "+
                    "but will be denied because of the client's IP address.");
            }

            // With no grant at this level, or a grant refused by IP, the check moves to the
            // parent; because the ranges depend only on the group, an IP mismatch repeats at every
            // ancestor.
            if (null == parentProcess)
                return false;
            dataProc = parentProcess;
        }
    }

    /**
     *
     * @param dataProcessDotComName like "Unternehmen.Gesellschafter.Validieren"
     */
    public boolean hasProcessAccessByName(UserGroup userGroup, String dataProcessDotComName,
            InetAddress secPKIPeerAddr, Map<String,Entity> entityCache, Connection conn)
    throws SQLException, BoException
    {
        DataProcessService procSvc = new DataProcessService(context, session);
        // The same cache is used for resolving the name and for the access check.
        DataProcess dataProcess = (DataProcess) procSvc.resolveDotComName( dataProcessDotComName, entityCache, conn);
        // If the name does not resolve to a process, hasProcessAccess receives null and denies
        // access with a warning.
        return hasProcessAccess(userGroup, dataProcess, secPKIPeerAddr, entityCache, conn);
    }

    /**
     * @param conn
     * @param orgId
     * @return A list of user groups in a specific organisation without
     *         special attributes such as items or processes.
     */
    @NotNull
    public List<UserGroup> findByOrgIdOnly(Connection conn, Long orgId)
    throws SQLException, StatusException
    {
        // Data items are not loaded, so the groups carry no access maps.
        return findByOrg(orgId, false, conn);
    }

    /**
     *
     * @param orgId
     * @param withDataItems
     * @param conn
     * @return the user groups for the given organization id
     */
    @NotNull
    public List<UserGroup> findByOrg(Long orgId, boolean withDataItems, Connection conn) throws SQLException, StatusException {

        // A null org id is rejected up front, so the example always filters by organisation.
        if (orgId == null) {
            throw new StatusException("Cannot get usergroups for org. OrgID is null.");
        }

        UserGroup eg = new UserGroup();
        eg.setOrgId(orgId);
        List<UserGroup> rv = findByExample(eg, conn);

        if (withDataItems) {
            DataItemService dis = new DataItemService(context, session);

            for (UserGroup ug : rv) {
                // Unlike loadDataItems, the same copied map is stored and used to build the
                // namespace map.
                Map<Entity, AccessAssociation> diMap = new HashMap<>(dis.getAccessByUserGroupId(ug.getId(), conn));
                ug.setDataItems(diMap);
                ug.setDataItemsAllowed(buildAccessMap(diMap));
            }
        }

        return rv;
    }

    /**
     * Returns a UserGroupResponse with status 1300 when neither a group nor a name is given, 1200
     * when no org id is found in the request or the session, and otherwise status 0 and "OK" after
     * inserting or updating. A group without an id is inserted and audited with code 2400; one
     * with an id is updated and audited with code 2402.
     */
    public SecPKIResponse saveFromRequest(Connection conn, ReqInsertUserGroup req)
    throws StatusException, SQLException, BoException, LookupException
    {
        UserGroupResponse response =  new UserGroupResponse();
        // 1 - mandatory values found?
        if (null == req.getUserGroup() && null == req.getUserGroupName())
        {
            response.setStatusCode(1300);
            response.setStatusMsg("missing UserGroup in request");
            Logger.logVerbose("missing UserGroup in request");
            return response;
        }
        Long orgId = req.getOrgId();
        // Take org id from secSession
        if (orgId == null)
        {
            Logger.logVerbose("OrgId missing in request data ReqInsertUserGroup. Will check secSession object.");
            // Falls back to the org of the current session when the request has none.
            orgId = session.getSessionOrgId();
        }
        if (orgId == null)
        {
            response.setStatusCode(1200);
            response.setStatusMsg("missing request data: orgId not found");
            return response;
        }

        UserGroup ug = req.getUserGroup();
        if (ug == null)
        {
            String name = req.getUserGroupName();
            // Reachable when only a name was sent; the first check passes a non-null but empty
            // name, which is caught here.
            if (StringUtils.isEmpty(name))
            {
                response.setStatusCode(1300);
                response.setStatusMsg("missing request data: userGroup and userGroupName not found");
                return response;
            }
            ug = new UserGroup();
            ug.setName(name);
        }

        // The resolved org id overrides any org id already on the supplied group.
        ug.setOrgId(orgId);

        if (null == ug.getId())
        {
            // The audit entry reads ug.getId() after the insert, so it records the id the insert
            // left on the group.
            insertBo( ug, conn );
            String desc = "Neuanlage Benutzergruppe '" + ug.getName() + "'";
            getConnectionPool().logAuditEvent(conn, ug.getOrgId(),
                          2400, desc, ug.getId(),
                          "userGroup", 0L, null );
        }
        else
        {
            updateBo( ug, conn );
            String desc = "Aenderung Benutzergruppe '" + ug.getName() + "'";
            getConnectionPool().logAuditEvent(conn,ug.getOrgId(),
                    2402, desc, ug.getId(),
                    "userGroup", 0L, null);
        }

        response.setUserGroup( ug );
        response.setStatusMsg( "OK" );
        response.setStatusCode( 0 );
        return response;
    }

    public Long findIdByName(String name, Long orgId, Connection conn) throws SQLException, StatusException {
        // Null when no group matches; errors from findByName propagate.
        UserGroup ud = findByName(name, orgId, conn);
         if (ud != null) {
             return ud.getId();
         }
         return null;
     }

    public UserGroup findByName(String name, Long orgId, Connection conn) throws SQLException, StatusException {

        // Both name and org are required; the name and org pair is expected to be unique, so
        // several matches raise SQLException.
        if (null == name) {
            throw new StatusException("No name given for UserGroup query.");
        }
        if (null == orgId) {
            throw new StatusException("No org ID given for UserGroup query.");
        }

        UserGroup ug = new UserGroup();
        ug.setName(name);
        ug.setOrgId(orgId);

        List<UserGroup> list = findByExample(ug, conn);

        if (list.isEmpty()) {
            return null;
        }
        if (list.size() > 1) {
            throw new SQLException("There are several UserGroup entries with name '" +
                    name + "' and orgId " + orgId + " in SecPKI's data base.");
        }

        return list.get(0);
    }

    /**
     * Re-inserts a group under its existing id into orgID after confirming no row with that id
     * exists. Then the restored GenericUserGroup entries of type 1 whose user group id equals this
     * group's id are moved to orgID and inserted.
     */
    public void restore(@NotNull UserGroup group, @NotNull Long orgID, @NotNull List<GenericUserGroup> restoredGenericUserGroups, Connection conn) throws SQLException, StatusException, BoException {

        Objects.requireNonNull(group, "Cannot restore UserGroup. Given group must not be null.");
        Objects.requireNonNull(orgID, "Cannot restore UserGroup. Given orgID must not be null.");
        Objects.requireNonNull(restoredGenericUserGroups, "Cannot restore UserGroup. Given genericUserGroups must not be null.");

        if (group.getId() == null) {
            throw new StatusException("Cannot restore UserGroup. Given group has no ID.");
        }

        UserGroup userGroupFromDatabase = new UserGroup();
        userGroupFromDatabase.setId(group.getId());

        // The count example holds only the id, so a row with that id in any org blocks the
        // restore.
        if (countRows(userGroupFromDatabase, conn) > 0) {
            throw new StatusException("Cannot restore UserGroup. Given group already exists in database.");
        }

        group.setOrgId(orgID);
        insertNewBo(group, conn);

        GenericUserGroupBo genericUserGroupBo = new GenericUserGroupBo(context, session);

        List<GenericUserGroup> genericUserGroupsForGroup = restoredGenericUserGroups.stream()
                .filter(genericUserGroup -> genericUserGroup.getUserGroupId().equals(group.getId())
                                            && genericUserGroup.getType().equals(1L))
                .collect(Collectors.toList());

        for (GenericUserGroup genericUserGroup : genericUserGroupsForGroup) {
            genericUserGroup.setOrgId(orgID);
            genericUserGroupBo.insert(genericUserGroup, conn);
        }
    }

    /**
     * Counterpart to restore for a group whose id already exists: the row is replaced, and the
     * matching type-1 GenericUserGroup entries are updated rather than inserted.
     */
    public void restoreExisting(@NotNull UserGroup group, @NotNull Long orgID, @NotNull List<GenericUserGroup> restoredGenericUserGroups, Connection conn) throws SQLException, StatusException, BoException {

        Objects.requireNonNull(group, "Cannot restore UserGroupType. Given group must not be null.");

        if (group.getId() == null) {
            throw new StatusException("Cannot restore UserGroup. Given group has no ID.");
        }

        UserGroup userGroupFromDatabase = new UserGroup();
        userGroupFromDatabase.setId(group.getId());

        if (countRows(userGroupFromDatabase, conn) == 0) {
            throw new StatusException("Cannot restore UserGroupType. Given group does not exist in database.");
        }

        group.setOrgId(orgID);
        // The example holding only the id identifies the row that replaceBo overwrites.
        replaceBo(group, userGroupFromDatabase, conn);

        GenericUserGroupBo genericUserGroupBo = new GenericUserGroupBo(context, session);

        List<GenericUserGroup> genericUserGroupsForGroup = restoredGenericUserGroups.stream()
                                                                                    .filter(genericUserGroup -> genericUserGroup.getUserGroupId().equals(group.getId())
                                                                                            && genericUserGroup.getType().equals(1L))
                                                                                    .collect(Collectors.toList());

        for (GenericUserGroup genericUserGroup : genericUserGroupsForGroup) {
            genericUserGroup.setOrgId(orgID);
            // Attributes absent from the restored entry are initialized before the update.
            BoMapConverter.initMissingAttributes(genericUserGroup);
            genericUserGroupBo.update(genericUserGroup, conn);
        }
    }

    /**
     * Get an existing UserGroup entry from SecPKI.DB by its ID and orgID.
     * 
     * @param id UserGRoup ID to match
     * @param orgID Organization ID to match
     * @param conn SQL connection
     * @return The existing UserGroup entry from the database (or <b>null</b>, if not found)
     */
    /**
     * The user groups of the given id, and of the given name when that is not null.
     */
    public List<UserGroup> findByIdAndName(Long id, String name, Connection conn) throws SQLException, StatusException
    {
        UserGroup pattern = new UserGroup();
        pattern.setId(id);
        if (null != name)
            pattern.setName(name);
        return findByExample(pattern, conn);
    }

    public UserGroup findByIdAndOrg(Long id, Long orgID, Connection conn)
    throws SQLException, StatusException
    {
        // Neither data processes nor data items are loaded.
        return findByIdAndOrgWithOptions(id, orgID, false, false, conn);
    }

    public UserGroup findByIdAndOrgWithOptions(Long id, Long orgId, boolean andDataProcesses, boolean andDataItems, Connection conn)
    throws SQLException, StatusException
    {
        if (null == id)
        {
            throw new StatusException("No user group id given for UserGroup query.");
        }
        if (null == orgId)
        {
            throw new StatusException("No org id given for UserGroup query.");
        }

        UserGroup ug = new UserGroup();
        ug.setId(id);
        ug.setOrgId(orgId);

        List<UserGroup> list = findByExample(ug, conn);

        if (list.isEmpty())
        {
            return null;
        }
        if (list.size() > 1)
        {
            throw new SQLException("There are several UserGroup entries with id '" +
                    id + "' and orgId " + orgId + " in SecPKI's data base.");
        }

        ug = list.get(0);

        // The process map is keyed by the id argument, while the data-item map uses ug.getId();
        // both hold the same value since the row matched on that id.
        if (andDataProcesses)
        {
            DataProcessService pas = new DataProcessService(this.context,session);
            Map<Entity,AccessAssociation> prAccess = new HashMap<>(pas.getProcessAccessByUserGroup(id, conn));
            ug.setDataProcesses(prAccess);
            ug.setDataProcessesAllowed( buildAccessMap(prAccess) );
        }

        if (andDataItems)
        {
            DataItemService pas = new DataItemService(this.context,session);
            Map<Entity,AccessAssociation> dataItemAccess = new HashMap<>(pas.getAccessByUserGroupId(ug.getId(), conn));
            ug.setDataItems(dataItemAccess);
            ug.setDataItemsAllowed( buildAccessMap(dataItemAccess) );
        }

        return ug;
    }

    /**
     * Returns null rather than an empty array when the group has no roles. Each member is loaded
     * with its own UserIdService2 query, and the array keeps the order of the role rows.
     */
    public UserId[] getUsersOfGroup(Long userGroupId, Connection conn) throws SQLException, StatusException {
        UserRoleDao2 rdao2 = new UserRoleDao2(context, session);
        UserRole cond = new UserRole();
        cond.setUserGroupId(userGroupId);
        List<UserRole> userRoles = rdao2.findByExample(cond, conn);

        if (userRoles.isEmpty()) {
            return null;
        }

        UserId[] userIds = new UserId[userRoles.size()];
        int i = 0;

        for (UserRole ur : userRoles) {
            UserIdService2 uds = new UserIdService2(context, session);
            UserId curr = uds.getUserId(ur.getUserIdId(), conn);
            userIds[i] = curr;
            i++;
        }
        return userIds;
    }


    /**
     * @return An array of IDs of all users belonging to a user group.
     */
    public Long[] getUserIdsOfGroup(Long userGroupId, Connection conn) throws SQLException {
        // Returns null for a group without roles; ids follow role order and repeat if a user has
        // several roles in the group.
        UserRoleDao2 rdao2 = new UserRoleDao2(context, session);
        UserRole cond = new UserRole();
        cond.setUserGroupId(userGroupId);
        List<UserRole> userRoles = rdao2.findByExample(cond, conn);

        if (userRoles.isEmpty()) {
            return null;
        }
        Long userIds[] = new Long[userRoles.size()];
        int i = 0;
        for (UserRole ur : userRoles) {
            userIds[i++] = ur.getUserIdId();
        }
        return userIds;
    }

    /**
     * Delete a user group and its dependent objects.
     * 
     * @param userGroupId ID of the user group to delete
     * @param orgId org ID of the user group
     * @param conn SQL connection
     * @return The number of objects deleted.
     * 
     * @throws BoException Generic error during delete operation
     * @throws SQLException SQL error during delete operation
     * @throws StatusException Business logic related error during delete operation
     */
    public long deleteGroup(@NotNull Long userGroupId, @NotNull Long orgId, Connection conn)
    throws BoException, StatusException, SQLException, ErrorCodeException
    {
        // Deletion of the group and its dependants is delegated to the registered
        // GenericUserGroupBo, whose count is returned; the org cache is flushed afterwards so
        // cached group data is rebuilt.
        Objects.requireNonNull(userGroupId,"Cannot delete UserGroup. Given userGroupId must not be null.");
        Objects.requireNonNull(orgId,"Cannot delete UserGroup. Given orgID must not be null.");

        GenericUserGroupBo genUserGrpBo = BusinessLogicRegistry.getInstance(GenericUserGroupBo.class);
        long numDeletedObjects = genUserGrpBo.deleteUserGroup(userGroupId, orgId, false, conn);
        context.getOrganization(orgId).flushCache(conn, true);
        return numDeletedObjects;
    }

    /**
     * @return A String array of user group names.
     */
    public String[] getGroupNames(Long userId, Long orgId, boolean includeAnonymous, Connection conn)
    throws SQLException, StatusException
    {
        // findByUserId already appends Anonymous; it is looked up again only to filter it out.
        // Example: groups A (org 1), B (org 2) and Anonymous (org 1) with orgId 1 and
        // includeAnonymous false give ["A"].
        List<UserGroup> allGroups = findByUserId(userId, conn);
        UserGroup anonymousGroup = findAnonymousGroup(conn);
        if (!allGroups.isEmpty()) {
            ArrayList<String> groups = new ArrayList<String>(allGroups.size()+1);
            for (UserGroup group : allGroups) {
                if (group.getOrgId().equals(orgId)) {
                    // When no unique Anonymous group exists, anonymousGroup is null, equals never
                    // matches, and every group of the org is kept.
                    if (!group.equals(anonymousGroup) || includeAnonymous) {
                        groups.add(group.getName());
                    }
                }
            }
            return groups.toArray(new String[0]);
        }

        return StringUtils.EMPTY_STRING_ARRAY;
    }

    /**
     * Create an user group of given name, assigned to the given organization.
     *
     * @param name
     * @param orgId
     * @param conn
     * @return Entity for the new user group.
     */
    public UserGroup create(String name, Long orgId, Connection conn) throws StatusException, BoException, SQLException
    {
        // Flushes the org cache after creating.
        return createWithOptions(name, orgId, conn, false);
    }

    public UserGroup createWithOptions(String name, Long orgId, Connection conn, boolean isCacheAlreadyFlushed)
    throws StatusException, BoException, SQLException, LookupException
    {
        if (StringUtils.isEmpty(name))
        {
            throw new StatusException("Cannot create user group for org. User group name is null or empty.");
        }
        if (orgId == null)
        {
            throw new StatusException("Cannot create user group for org. OrgID is null.");
        }

        UserGroup ug = new UserGroup();
        // The name is stored trimmed; the emptiness check above runs on the untrimmed value.
        ug.setName(name.trim());
        ug.setOrgId(orgId);
        insertBo(ug, conn);

        // For this new group, create an appropriate GenericUserGroup with the same name and ID.
        GenericUserGroupBo genUserGrpBo = new GenericUserGroupBo(context, this.session);
        // Type 1 with the new group's id ties a GenericUserGroup to this group; the restore
        // methods filter on the same type.
        genUserGrpBo.getOrCreate(1L, ug.getId(), ug.getName(), orgId, conn);
        // Passing true skips the flush, leaving it to the caller.
        if (!isCacheAlreadyFlushed)
        {
            this.context.getOrganization(orgId).flushCache(conn, true);
        }
        return ug;
    }

    @NotNull
    private final List<UserRole> findUserRolesByGroupName( String userGroupName, Long orgId, Connection conn )
    throws SQLException, StatusException
    {
        // A missing group raises StatusException, so findSysAdminIds and findTenantAdminId fail
        // rather than return empty when the named group is absent.
        Long ugId = findIdByName( userGroupName, orgId, conn );
        if (null == ugId)
            throw new StatusException("Did not find a usergroup "+userGroupName);
        UserRoleDao2 urdao = new UserRoleDao2(context, session);
        return urdao.findRolesByUserGroup(ugId, orgId, conn);
    }

    /**
     * Determine the user-IDs of those users who belong to the
     * system administrator role.
     *
     * @param orgId
     * @param conn
     * @return list of user IDs
     */
    public List<Long> findSysAdminIds(Long orgId, Connection conn)
    throws StatusException, SQLException
    {
        List<UserRole> auis = findUserRolesByGroupName("SysAdmin", orgId, conn);
        List<Long> ids = new ArrayList<Long>();
        for (UserRole aui : auis)
        {
            ids.add(aui.getUserIdId());
        }
        return ids;
    }

    /**
     * Return user ID of the tenant administrator
     *
     * @param orgId org id to check
     * @param conn SQL connection
     * @return Id of Tenant Administrator of given org, or null if there is none.
     * @throws StatusException If the user group of the tenant administrator can't be found.
     * @throws SQLException SQL error during query
     */
    public Long findTenantAdminId(Long orgId, Connection conn)
    throws StatusException, SQLException
    {
        List<UserRole> auis = findUserRolesByGroupName("Tenant Administrator", orgId, conn);
        if (auis.isEmpty())
            return null;
        // Only the first role row is used; with several holders, the result depends on the order
        // findRolesByUserGroup returns.
        return auis.get(0).getUserIdId();
    }
}
