/*
 * Reads and deletes registration authority rows and their link rows through example patterns on a
 * Connection that the caller supplies. The two lookups for a user first turn the user's directory
 * groups, found by UserGroupResolver, into generic user group IDs. They then chain three pattern
 * objects with setPatternCondition, so one findByExample call on the outermost pattern runs nested
 * IN conditions: first the registration authorities administered by those groups, then their link
 * rows, then the linked user groups or active LDAP directories. findByCertProfileId chains two
 * patterns in the opposite direction, from a certificate profile link to its registration
 * authority. deleteByAdminUserGroupId removes the link rows before each registration authority,
 * and clearEmailGroupId rewrites matching rows with a NULL email group.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import welroren.ca.certmanage.bo.RegASmartCrdProf;
import welroren.ca.certmanage.bo.RegAuthCrtProf;
import welroren.ca.certmanage.bo.RegAuthExtLdapDr;
import welroren.ca.certmanage.bo.RegAuthForUsrGrp;
import welroren.ca.certmanage.bo.RegistAuth;
import welroren.mobile.bo.ExtLdapDir;
import welroren.mobile.bo.GenericUserGroup;

/**
 * Methods for accessing the registration authority table.
 */
public class RegistAuthDao extends BusinessLogic<RegistAuth> {

    /**
     * The inherited fields context and session are handed to every helper DAO built in this class.
     */
    public RegistAuthDao(AppContext appContext, SecAppServerThread session) {
        super(appContext, session);
    }

    /**
     * Get the list of user groups for whose members the registration authorities of the given user may issue
     * certificates.
     * @param userId The user ID whose group memberships determine the registration authorities
     * @param orgId The org ID to search for user groups
     * @param serverSession Session used to look up the groups of the user
     * @param connection Database connection to be used
     * @return A non-null list of generic user group business objects
     */
	public @NotNull List<GenericUserGroup> findAdminUserGroups(Long userId, Long orgId, AbstractServerSession serverSession, Connection connection)
            throws StatusException, SQLException
    {
        // All three arguments are checked before any lookup, so a null one fails here with a
        // StatusException naming the missing value.
        if (orgId == null) {
            throw new StatusException("Cannot get the list of user groups for whose members the registration authorities of user ID "
                                       + userId + " are allowed to issue certificates: Org ID is null.");
        }
        if (serverSession == null) {
            throw new StatusException("Cannot get the list of user groups for whose members the registration authorities of user ID "
                                       + userId + " are allowed to issue certificates: Session is null.");
        }
        if (userId == null) {
            throw new StatusException("Cannot get the list of user groups for whose members the registration authorities of " +
                                       "user ID null are allowed to issue certificates: UserIdId is null.");
        }
        Logger.logInfo("Get the list of user groups for whose members the registration authorities of user ID " + userId + " are allowed to issue certificates.");
        // Group memberships come from the resolver that the session provides for orgId. A
        // DirectoryGroup may or may not map to a generic user group ID.
        UserGroupResolver services = UserGroupResolver.fromSession(serverSession, orgId).selectAll();
        boolean throwDbErr = true;
        // The IDs go into a set, so a generic group reached through several directory groups
        // counts once.
        Set<Long> adminGroupIds = new HashSet<>();
        List<DirectoryGroup> groupsOfUser = services.findGroupsForUserId(userId, connection, throwDbErr);
        for (DirectoryGroup group : groupsOfUser) {
            Logger.logVerbose("RA user group lookup: The userId " + userId + " is member of the group " + group + ".");
            if (group.getGenericUserGroupId().isPresent()) {
                adminGroupIds.add(group.getGenericUserGroupId().get());
            }
            else {
                // Groups without a generic ID are logged and skipped, so they grant no
                // registration authority.
                Logger.logError("RA LDAP lookup: The userId " + userId + " is member of the group " + group + " which lacks a generic user group ID.");
            }
        }
        // When no group maps, the set gets -1 so the IN condition still has one element. For
        // example, a user whose only group lacks a generic ID searches for adminUserGroupID IN
        // (-1).
        if (adminGroupIds.isEmpty()) {
            adminGroupIds.add(-1L);
        }
        RegistAuth patternRegAuth = new RegistAuth();
        try {
            // Innermost level: registration authorities whose adminUserGroupID is in the collected
            // set. The same 12 is passed at every level of this chain.
            patternRegAuth.setPatternCondition("adminUserGroupID",
                             12, adminGroupIds);
        } catch (DatabaseException2 e) {
            throw new StatusException("Cannot set pattern IN condition for adminUserGroupID to find user groups for whose members" +
                                       " the registration authorities of user ID " + userId + " are allowed to issue certificates in org with ID '" +
                                       orgId + "': " + e.getMessage(), e);
        }
        patternRegAuth.setModelName("RegistAuth");
        // The select-columns pattern has only its ID set, so this level yields registration
        // authority IDs for the next condition.
        RegistAuth pattern2 = new RegistAuth();
        pattern2.setId(1L);
        patternRegAuth.setSelectColumns(pattern2);

        RegAuthForUsrGrp patternRegAuthToGroup = new RegAuthForUsrGrp();
        patternRegAuthToGroup.setModelName("RegAuthForUsrGrp");
        try {
            // Middle level: user group links whose registAuthId is among those IDs, selecting only
            // their genericUserGroupId.
            patternRegAuthToGroup.setPatternCondition("registAuthId",
                                    12, patternRegAuth);
        } catch (DatabaseException2 e) {
            throw new StatusException("Cannot set pattern IN condition for registAuthId to find user groups for whose members" +
                                       " the registration authorities of user ID " + userId + " are allowed to issue certificates in org with ID '" +
                                       orgId + "': " + e.getMessage(), e);
        }
        RegAuthForUsrGrp pattern3 = new RegAuthForUsrGrp();
        pattern3.setGenericUserGroupId(1L);
        patternRegAuthToGroup.setSelectColumns(pattern3);

        GenericUserGroup patternGenericGroup = new GenericUserGroup();
        patternGenericGroup.setModelName("GenericUserGroup");
        try {
            // Outer level: generic user groups whose ID appears among the selected link values.
            // Only this pattern reaches findByExample, and it carries the two inner ones. Example:
            // a user is in groups 5 and 7, and authority 3 is administered by group 5 and linked
            // to groups 8 and 9; the result is user groups 8 and 9.
            patternGenericGroup.setPatternCondition("genericUserGroupId",
                                  12, patternRegAuthToGroup);
        } catch (DatabaseException2 e) {
            throw new StatusException("Cannot set pattern IN condition for genericUserGroupId to find user groups for whose members" +
                                       " the registration authorities of user ID " + userId + " are allowed to issue certificates in org with ID '" +
                                       orgId + "': " + e.getMessage(), e);
        }

        GenericUserGroupBo genericUserGroupBo = new GenericUserGroupBo(context, session);
        // The query runs through GenericUserGroupBo, because the result rows are GenericUserGroup
        // objects rather than RegistAuth.
        return genericUserGroupBo.findByExample(patternGenericGroup, connection);
    }

    /**
     * ra serves as a search pattern. Every matching row is written back, keyed on its own ID, with
     * the email group column set to NULL; when nothing matches, nothing happens.
     */
    public void clearEmailGroupId(@NotNull RegistAuth ra, Connection connection)
            throws SQLException, DatabaseException2, StatusException
    {
        Objects.requireNonNull(ra, "Cannot delete emailGroupID in RegistAuth. Given RegistAuth must not be null.");
        List<RegistAuth> registAuthList = findByExample(ra, connection);
        for (RegistAuth registAuth : registAuthList) {
            RegistAuth idPattern = new RegistAuth();
            idPattern.setId(registAuth.getId());
            // setNullColumns lists emailgroupid as a column to write as NULL, alongside clearing
            // the field on the object.
            registAuth.setNullColumns(new String[]{"emailgroupid"});
            registAuth.setEmailGroupId(null);
            // The fresh idPattern holds only the ID, so each replace is aimed at the row with the
            // ID just read.
            replaceBo(registAuth, idPattern, connection);
        }
    }

    /**
     * Each registration authority whose admin group is adminUserGroupId is removed together with
     * its certificate profile, user group, LDAP directory and smart card profile links. The links
     * go first, each deleted by a pattern holding only registAuthId, and the authority row goes
     * last. Any exception propagates and ends the loop.
     */
    public void deleteByAdminUserGroupId(@NotNull Long adminUserGroupId, Connection connection)
            throws SQLException, StatusException
    {
        Objects.requireNonNull(adminUserGroupId, "Cannot delete RegistAuth by given AdminUserGroupID. Given genericUserGroupID must not be null.");
        RegistAuth pattern = new RegistAuth();
        pattern.setAdminUserGroupId(adminUserGroupId);
        List<RegistAuth> adminUserGroupList = findByExample(pattern, connection);
        for (RegistAuth registAuth : adminUserGroupList) {
            // Helper DAOs are built anew for each authority, all on this DAO's context and
            // session.
            RegAuthProfileMapper mapper = new RegAuthProfileMapper(context, session);
            RegAuthCrtProf registAuthProf = new RegAuthCrtProf();
            registAuthProf.setRegistAuthId(registAuth.getId());
            mapper.deleteBo(registAuthProf, connection);
            RegAuthUserGroupDao regAuthUserGroupDao = new RegAuthUserGroupDao(context, session);
            RegAuthForUsrGrp regAuthUserGroup = new RegAuthForUsrGrp();
            regAuthUserGroup.setRegistAuthId(registAuth.getId());
            regAuthUserGroupDao.deleteBo(regAuthUserGroup, connection);
            RegAuthExtLdapDirDao ldapDirDao = new RegAuthExtLdapDirDao(context, session);
            RegAuthExtLdapDr ldapDirectory = new RegAuthExtLdapDr();
            ldapDirectory.setRegistAuthId(registAuth.getId());
            ldapDirDao.deleteBo(ldapDirectory, connection);
            RegSmartCardProfileBl profileBl = new RegSmartCardProfileBl(context, session);
            RegASmartCrdProf profile = new RegASmartCrdProf();
            profile.setRegistAuthId(registAuth.getId());
            profileBl.deleteBo(profile, connection);
            deleteBo(registAuth, connection);
        }
    }

    /**
     * Get the list of external LDAP directories in which the registration authorities of the given user ID may
     * search.
     * @param userId The user ID whose group memberships determine the registration authorities
     * @param orgId The org ID to search for LDAP directories
     * @param serverSession Session used to look up the groups of the user
     * @param connection Database connection to be used
     * @return A List of Long ExtLdapDir IDs, which may be empty
     */
    public List<Long> findLdapDirectoryIds(Long userId, Long orgId, AbstractServerSession serverSession,
                                           Connection connection) throws StatusException, SQLException
    {
        // All three arguments are checked before any lookup; a null one fails with a
        // StatusException.
        if (orgId == null) {
            throw new StatusException("Cannot get the list of LDAP directories in which the registration authorities of user ID "
                                       + userId + " may search: Org ID is null.");
        }
        if (serverSession == null) {
            throw new StatusException("Cannot get the list of LDAP directories in which the registration authorities of user ID "
                                       + userId + " may search: Session is null.");
        }
        if (userId == null) {
            throw new StatusException("Cannot get the list of LDAP directories in which the registration authorities of " +
                                       "user ID null are allowed to issue certificates: UserIdId is null.");
        }
        Logger.logInfo("Get the list LDAP directories in which the registration authorities of user ID " + userId + " may search.");
        UserGroupResolver services = UserGroupResolver.fromSession(serverSession, orgId).selectAll();
        boolean throwDbErr = true;
        // Group resolution works as in findAdminUserGroups, but the set is not padded when empty;
        // an empty set goes to setPatternCondition as it is.
        Set<Long> adminGroupIds = new HashSet<>();
        List<DirectoryGroup> groupsOfUser = services.findGroupsForUserId(userId, connection, throwDbErr);
        for (DirectoryGroup group : groupsOfUser) {
            Logger.logVerbose("RA LDAP lookup: The userId " + userId + " is member of the group " + group + ".");
            if (group.getGenericUserGroupId().isPresent()) {
                adminGroupIds.add(group.getGenericUserGroupId().get());
            }
            else {
                Logger.logError("RA LDAP lookup: The userId " + userId + " is member of the group " + group +
                                " which lacks a generic user group ID.");
            }
        }

        RegistAuth patternRegAuth = new RegistAuth();
        try {
            // Innermost level: registration authorities administered by the collected groups,
            // selecting their IDs.
            patternRegAuth.setPatternCondition("adminUserGroupID", 12, adminGroupIds);
        }
        catch (DatabaseException2 e) {
            throw new StatusException("Cannot set pattern IN condition for adminUserGroupID to find LDAP directories in which " +
                                       "the registration authorities of user ID " + userId + " may search in org with ID '" +
                                       orgId + "': " + e.getMessage(), e);
        }
        patternRegAuth.setModelName("RegistAuth");
        RegistAuth pattern2 = new RegistAuth();
        pattern2.setId(1L);
        patternRegAuth.setSelectColumns(pattern2);

        RegAuthExtLdapDr patternRegAuthToDir = new RegAuthExtLdapDr();
        patternRegAuthToDir.setModelName("RegAuthExtLdapDr");
        try {
            // Middle level: the LDAP directory links of those authorities, selecting extLdapDirId.
            patternRegAuthToDir.setPatternCondition("registAuthId",
                                  12, patternRegAuth);
        }
        catch (DatabaseException2 e) {
            throw new StatusException("Cannot set pattern IN condition for registAuthId to find LDAP directories in " +
                                       "which the registration authorities of user ID " + userId + " may search in org with ID '" +
                                       orgId + "': " + e.getMessage(), e);
        }
        RegAuthExtLdapDr pattern3 = new RegAuthExtLdapDr();
        pattern3.setExtLdapDirId(1L);
        patternRegAuthToDir.setSelectColumns(pattern3);

        ExtLdapDir patternExtLdapDir = new ExtLdapDir();
        // setActive(true) on the outer pattern restricts the result to active directories, even
        // when inactive ones are linked.
        patternExtLdapDir.setActive(true);
        patternExtLdapDir.setModelName("ExtLdapDir");
        try {
            patternExtLdapDir.setPatternCondition("extLdapDirId", 12,
                                       patternRegAuthToDir);
        }
        catch (DatabaseException2 e) {
            throw new StatusException("Cannot set pattern IN condition for userGroupId to find LDAP directories in which " +
                                       "the registration authorities of user ID " + userId + " may search in org with ID '" +
                                       orgId + "': " + e.getMessage(), e);
        }
        UserGroupDao2 ugDao2 = new UserGroupDao2(context, session);
        // The query runs through UserGroupDao2. Only the IDs of the found directories are copied
        // out, so no match gives an empty list.
        List<ExtLdapDir> extLdapDirs = ugDao2.findByExample(patternExtLdapDir, connection);
        List<Long> solution = new ArrayList<>();
        for (ExtLdapDir ugrp: extLdapDirs) {
            solution.add(ugrp.getId());
        }
        return solution;
    }

    /**
     * Get the registration authority which can use the certificate profile with the given ID.
     * @param certProfId ID of the certificate profile for which the registration authority is to be returned
     * @param connection Connection to be used to search the database
     * @return The found registration authority, or null if no registration authority has this certificate profile.
     */
     public RegistAuth findByCertProfileId(Long certProfId, Connection connection)
                                  throws StatusException, SQLException
     {
         // Inner level: profile links with the given certProfileId. The select pattern sets only
         // registAuthId, which feeds the outer IN condition.
         RegAuthCrtProf patternRegAth2Profile = new RegAuthCrtProf();
         patternRegAth2Profile.setCertProfileId(certProfId);
         patternRegAth2Profile.setModelName("RegAuthCrtProf");
         RegAuthCrtProf pattern2 = new RegAuthCrtProf();
         pattern2.setRegistAuthId(0L);
         patternRegAth2Profile.setSelectColumns(pattern2);
         RegistAuth patternRegAuth = new RegistAuth();
         try {
             // Unlike the other methods, this catch takes any Exception and wraps it in a
             // StatusException.
             patternRegAuth.setPatternCondition("registAuthId", 12, patternRegAth2Profile);
         } catch (Exception e) {
             throw new StatusException("Cannot set pattern IN condition for registAuthId to find a registration authorities " +
                                             "that can use the certificate profile with ID " + certProfId
                                             + "': " + e.getMessage(), e);
         }
         List<RegistAuth> foundRegAuths = findByExample(patternRegAuth, connection);
         // When several registration authorities use the profile, only the first in
         // findByExample's order is returned; no match gives null.
         return foundRegAuths.isEmpty()
                ? null
                : foundRegAuths.get(0);
     }

    /**
     * Supplies the empty RegistAuth that the generic base class works with.
     */
    @Override
    protected RegistAuth newBo() {
        return new RegistAuth();
    }

}
