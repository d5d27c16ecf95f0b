/*
 * Reads, creates, updates and deletes organisation rows, and keeps two process-wide lookups built
 * from them: short name to org id, and org id to parent org id, where a non-null parent marks a
 * tenant. The static helpers answer from those lookups first. On a miss they rebuild both lookups
 * from getAllOrgs through reloadCache, and createOrgWithAdmin and deleteOrg rebuild them once they
 * have changed the database. Creation checks the licence limit, inserts the org, then sets up its
 * admin group, optional admin user id, process access and person data fields. Deletion removes the
 * org's rows from a long list of dependent tables in a fixed order and deletes the org row last.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import welroren.bo.AlertAdmin;
import welroren.bo.Contact;
import welroren.bo.EMailGroup;
import welroren.bo.EMailPattern;
import welroren.bo.EMailValPattern;
import welroren.bo.Org;
import welroren.bo.OrgConfig;
import welroren.bo.OrgRestriction;
import welroren.bo.OrgSchedule;
import welroren.bo.OrgThemeColor;
import welroren.bo.OrgThemeFont;
import welroren.bo.OrgThemeImage;
import welroren.bo.OrgThemeStyle;
import welroren.bo.OrgThemeText;
import welroren.bo.Schedule;
import welroren.bo.SecSignature;
import welroren.ca.certmanage.bo.CertProfile;
import welroren.ca.certmanage.bo.RegAuthExtLdapDr;
import welroren.forms.bo.Field;
import welroren.forms.bo.Form;
import welroren.forms.bo.FormComponent;
import welroren.forms.bo.FormFieldValue;
import welroren.forms.bo.FormInstance;
import welroren.log.bo.LogMessageAlert;
import welroren.mobile.bo.DeletedSecSignId;
import welroren.mobile.bo.ExtAppUser;
import welroren.mobile.bo.ExtLdapAutoGroup;
import welroren.mobile.bo.ExtLdapDir;
import welroren.mobile.bo.ExtLdapUseCase;
import welroren.mobile.bo.ExtUserGroup;
import welroren.mobile.bo.FidoAllowAaguid;
import welroren.mobile.bo.FidoSettings;
import welroren.mobile.bo.GenericUserGroup;
import welroren.mobile.bo.GlobLoginSetting;
import welroren.mobile.bo.GrpLoginGroup;
import welroren.mobile.bo.LicenceOldIds;
import welroren.mobile.bo.OidcAutoGroup;
import welroren.mobile.bo.OidcClientUsrGroup;
import welroren.mobile.bo.OidcIdentityProv;
import welroren.mobile.bo.PushNotiSettings;
import welroren.mobile.bo.SAMLSettings;
import welroren.mobile.bo.SamlAutoGroup;
import welroren.mobile.bo.SamlIdentityProv;
import welroren.mobile.bo.SamlSPUserGroup;
import welroren.mobile.bo.SecSignID;
import welroren.mobile.bo.StripeSub;
import welroren.mobile.bo.TransRelHstry;
import welroren.notifications.bo.Notification;
import welroren.notifications.bo.NotificationConf;
import welroren.pintan.bo.Pin;
import welroren.secpki.bo.ActiveSoftSign;
import welroren.secpki.bo.CertServiceMgr;
import welroren.secpki.bo.ImportMedium;
import welroren.secpki.bo.IncrHashTree;
import welroren.secpki.bo.OrgCACheckConf;
import welroren.secpki.bo.RemSigProvAccnt;
import welroren.secpki.bo.SecPKIAdmin;
import welroren.secpki.bo.SigDocOverHash;
import welroren.secpki.bo.SignedDocHash;
import welroren.secpki.bo.SoftSignUnit;
import welroren.secpki.bo.TLSSession;
import welroren.secpki.bo.TrustedCAAccess;
import welroren.user.bo.DuplCheckConf;
import welroren.user.bo.ExternalUser;
import welroren.user.bo.FourEyesPrncplConf;
import welroren.user.bo.IdProfile;
import welroren.user.bo.OrgPersonData;
import welroren.user.bo.PersonDataType;
import welroren.user.bo.UserCertExpWrn;
import welroren.user.bo.UserCertificate;
import welroren.user.bo.UserCrtBelongsTo;
import welroren.user.bo.UserGroup;
import welroren.user.bo.UserGroupAttribute;
import welroren.user.bo.UserId;
import welroren.user.bo.UserRole;
import welroren.user.bo.UserStatus;
import welroren.user.bo.WorksFor;
import welroren.workflow.bo.DataItem;
import welroren.workflow.bo.DataProcess;
import welroren.workflow.bo.FormHistory;
import welroren.workflow.bo.ProcessAccess;
import welroren.workflow.bo.WRejHistEntries;
import welroren.workflow.bo.WorkflAccess;
import welroren.workflow.bo.WorkflAdmin;
import welroren.workflow.bo.WorkflDocHistory;
import welroren.workflow.bo.WorkflNotesHistory;
import welroren.workflow.bo.WorkflowHistory;
import welroren.workflow.bo.WorkflowTemplate;

/**
 * The finders, counters and deleters called without a qualifier (findByExample, findById,
 * countAll, deleteBo, replaceBo) come from BusinessLogic. The two static caches above are shared
 * by every instance and by the static helpers.
 */
public class OrgDao extends BusinessLogic<Org> {

    /**
     * Namen mit seinen IDs vergleichen. (z.B. "abc" -> 124)
     * verwenden {@link #findIdByShortName(String, Connection)}
     */
    private static volatile ReverseIdCache<String> orgIdByShortName = new ReverseIdCache<>();

    /**
     * Wenn Long = null ist es kein Mandant, wenn nicht dann gibt die Long die ID
     * des Parent Orgs an
     */
    private static volatile IdObjectCache<Long> parentOrgIds = new IdObjectCache<>();

    /**
     * Unlike reloadCache, this path lets SQLException reach the caller. On success it also
     * replaces both caches, and the list it returns is in ascending orgId order.
     */
    @NotNull
    public static List<Org> readAllOrgs(AppContext ctx, Connection con) throws SQLException {
        // A static method has no instance of its own, so it fetches the OrgDao registered in
        // BusinessLogicRegistry.
        OrgDao orgDao = BusinessLogicRegistry.getInstance(OrgDao.class);
        List<Org> orgs = orgDao.getAllOrgs(con);
        fillCache(orgs);
        return orgs;
    }

    /**
     * Any failure, SQLException included, is logged and swallowed, and fillCache is then skipped,
     * so the previous caches stay in place. Callers that reload after a miss therefore get null or
     * false, not an exception, when the database cannot be read.
     */
    private static void reloadCache(Connection con) {
        try {
            OrgDao orgDao = BusinessLogicRegistry.getInstance(OrgDao.class);
            List<Org> orgs = orgDao.getAllOrgs(con);
            fillCache(orgs);
        } catch (Exception e) {
            Logger.logWarning("Failed to read the organizations from the DB: " + e);
            Logger.logException(e);
        }
    }

    /**
     * Both caches are rebuilt as fresh instances and then swapped in, so an org that has been
     * deleted from the database disappears from them. A null or empty list leaves both caches empty.
     */
    private static void fillCache(List<Org> orgs) {
        // Example: orgs (id 1, short name root, parent null) and (id 5, short name t1, parent 1)
        // give short-name entries root to 1 and t1 to 5, and parent entries 1 to null and 5 to 1.
        // Keeping the null entry for id 1 is what lets containsId tell a known non-tenant from an
        // id that was never loaded.
        ReverseIdCache<String> newShortNames = new ReverseIdCache<>();
        IdObjectCache<Long> newParentOrgIds = new IdObjectCache<>();
        if (!CollectionUtils.isNullOrEmpty(orgs)) {
            for (Org org : orgs) {
                newShortNames.put2(org.getId(), org.getShortName());
                newParentOrgIds.put2(org.getId(), org.getParentOrgId());
            }
        }
        // Each volatile field changes with a single reference write, so another thread sees either
        // the old cache or the finished new one, never one still being filled. The two writes are
        // separate, so a reader can briefly see the new short-name cache next to the old parent
        // cache.
        orgIdByShortName = newShortNames;
        parentOrgIds = newParentOrgIds;
    }

    /**
     * @return null wenn es keine org mit dem Kurznamen gibt. ansonsten die Org ID
     */
    public static Long findIdByShortName(String orgShortName, Connection con) {
        // A hit answers from memory. A miss, for example for an org inserted after the last
        // reload, costs one full reload of all orgs before the second lookup, which returns null
        // if the name is still unknown or the reload failed.
        Long orgId = orgIdByShortName.getId(orgShortName);
        if (orgId != null)
            return orgId;

        reloadCache(con);
        return orgIdByShortName.getId(orgShortName);
    }

    /**
     * Same miss-then-reload pattern as findIdByShortName. It returns null when no org with this id
     * exists after the reload.
     */
    public static String getShortName(Long orgId, Connection con) {
        String shortname = orgIdByShortName.getObject(orgId);
        if (shortname != null)
            return shortname;

        reloadCache(con);
        return orgIdByShortName.getObject(orgId);
    }

    /**
     * The default org is the first id the short-name cache holds, and fillCache adds orgs in the
     * ascending orgId order that getAllOrgs uses. The cache is reloaded only when it yields no id
     * at all.
     */
    public static Long getDefaultOrgId(AppContext ctx, Connection con) {
        Long defaultOrgId = orgIdByShortName.getFirstId();
        if (defaultOrgId != null)
            return defaultOrgId;

        reloadCache(con);
        return orgIdByShortName.getFirstId();
    }

    public static boolean isDefaultOrg(Long orgId, AppContext ctx, Connection con) {
        // Compares the given id with getDefaultOrgId, which may first reload the cache from the
        // database.
        return SoapRequestUtils.bothNonNullEqual(getDefaultOrgId(ctx, con), orgId);
    }

    /**
     * Whether the organisation is free of user contingents: it offers no active contingent package
     * (template), so none of its users is limited by a contingent.
     */
    public static boolean isContingentFree(Long orgId, Connection con) throws SQLException {
        // Loads the org's contingent templates and returns false at the first one whose
        // deactivated flag is not Boolean.TRUE, so a null flag counts as active. An org with no
        // templates at all is contingent free.
        welroren.mobile.bo.CntngntTemplate filter = new welroren.mobile.bo.CntngntTemplate();
        filter.setOrgId(orgId);
        for (welroren.mobile.bo.CntngntTemplate template : new CntngntTemplateDao(AppContext.getInstance(), null).findByExample(filter, con)) {
            if (!Boolean.TRUE.equals(template.getDeactivated())) {
                return false;
            }
        }
        return true;
    }

    /**
     * get the default org immediately without making a db call if it isn't already in ram
     */
    public static Long peekDefaultOrgId() {
        // Reads only the in-memory cache and can return null before the cache has been filled. Use
        // getDefaultOrgId when a database read is acceptable.
        return orgIdByShortName.getFirstId();
    }

    /**
     * @return wenn der Mandant te orgId vorhanden ist, wird die id des parent orgs
     * zurückgegeben
     * @throws StatusException wenn die Org kein Mandant ist
     */
    @NotNull
    public static Long getParentOrgId(@NotNull Long orgId, Connection con) throws StatusException {
        // The explicit check turns a null id into a NullPointerException with a clear message
        // before any cache lookup.
        if (orgId == null)
            throw new NullPointerException("Cannot get parent org as the org id is null");

        // containsId separates an org known to be a non-tenant (present with a null parent) from
        // an id the cache has not seen. Only the latter triggers a reload.
        if (parentOrgIds.containsId(orgId)) {
            if (parentOrgIds.get2(orgId) == null)
                throw new StatusException(
                        "Can't get the parent orgid for orgid " + orgId + " because it's not a tenant");
            return parentOrgIds.get2(orgId);
        }

        // After the reload, a null result from get2 ends in StatusException, whether the org is a
        // non-tenant or is still not in the cache.
        reloadCache(con);

        if (parentOrgIds.get2(orgId) == null)
            throw new StatusException(
                    "Can't get the parent orgid for orgid " + orgId + " because it's not a tenant");
        return parentOrgIds.get2(orgId);
    }

    /**
     * Same lookup order as getParentOrgId, but it answers false instead of throwing when the org
     * has no parent.
     */
    public static boolean isTenant(@NotNull Long orgId, Connection con) {
        if (orgId == null)
            throw new NullPointerException("Cannot check if org is tenant as the org id is null");

        if (parentOrgIds.containsId(orgId))
            return parentOrgIds.get2(orgId) != null;

        reloadCache(con);

        return parentOrgIds.get2(orgId) != null;
    }


    /**
     * Reads only the current cache and never reloads, so it needs no connection. It returns true
     * only when a non-null parent id is cached for orgId.
     */
    public static boolean isTenantCached(Long orgId) {
        final Long parentOrgId = parentOrgIds.get2(orgId);


        return parentOrgId != null;
    }

    @NotNull
    public static List<Long> getChildOrgIds(@NotNull Long parentOrgId) {
        // Scans only the cached parent entries, never the database, so the result reflects the
        // last reload. getChildOrgs queries the database instead.
        List<Map.Entry<Long, Long>> potentialChilds = parentOrgIds.entrySet2().stream()
                .filter(e -> SoapRequestUtils.bothNonNullEqual(e.getValue(), parentOrgId))
                .collect(Collectors.toList());

        // The keys of the matching entries are the child org ids, in the order entrySet2 yields
        // them.
        return potentialChilds.stream().map(Map.Entry::getKey).collect(Collectors.toList());
    }

    /**
     * returns
     * the org id of the session if <code>session</code> is not null,
     * else the id of the first org in the data base
     */
    public static Long resolveOrgId(AppContext ctx, SecAppServerThread session,
                                    Connection con) throws SQLException, StatusException {
        // When a session is given, its org id is returned as is, even if that id is null.
        if (session != null)
            return session.getSessionOrgId();

        // Without a session, a new OrgDao with no server thread reads the lowest org id.
        // getFirstOrgId throws StatusException when no org exists.
        return new OrgDao(ctx, null).getFirstOrgId(con);
    }

    public OrgDao(AppContext context, SecAppServerThread serverThread) {
        // serverThread may be null. deleteOrg, for instance, builds its helper DAOs with a null
        // thread.
        super(context, serverThread);
    }

    @Override
    protected Org newBo() {
        // Each call returns a fresh, empty Org. insertOptions reads its column list from one of
        // these.
        return new Org();
    }

    /**
     * The static caches are not reloaded here, so a changed short name or parent id reaches the
     * cached lookups only at their next reload.
     */
    @NotNull
    /**
     * Updates the org that matches the pattern with the values of the given org.
     */
    public long updateOrg(@NotNull Org org, @NotNull Org pattern, Connection con) throws SQLException, StatusException, LookupException, BoException {
        return replaceBo(org, pattern, con);
    }

    public Org getOrg(@NotNull Long orgId, Connection con) throws SQLException, StatusException {
        // requireNonNull rejects a null id with this message before findById builds any query.
        Objects.requireNonNull(orgId, "Cannot get org. OrgId is null.");

        return findById(orgId, con);
    }

    public List<Org> findByPersonId(Long personId, Connection con) throws SQLException {
        WorksForDao wfDao = new WorksForDao(context, session);
        // Orgs are reached through WorksFor rows, matched on their PERSONID column against the
        // given person id.
        return fetchAssociatedWith(new Org(), personId, null, null, wfDao, "PERSONID", con);
    }

    /**
     * The columns a plain insert of an org writes: its insert attributes.
     */
    private String[] insertOptions() {
        // A new Org is built on every call only to read its insert attributes, so the column list
        // depends on the Org class and not on the values of the row being inserted.
        return newBo().getInsertAttributes();
    }

    @Override
    public void insert(@NotNull Org bo, Connection con) throws SQLException, StatusException, BoException,
            LookupException {
        // Plain inserts write only those columns. createOrgWithAdmin calls super.insert instead
        // and so does not go through this override.
        insertWith(bo, insertOptions(), con);
    }

    /**
     * Creates an org together with its admin setup: a "SysAdmin" group, an optional admin user id
     * and its role, access to the PKIAdmin and "welroren" processes, and default person data
     * fields. For the very first org it also adds a dummy SigDocOverHash row. The steps reference
     * each other's ids, so they have to run in this order.
     */
    public UserGroup createOrgWithAdmin(Org org, UserId userId, Connection con)
            throws SQLException, StatusException, BoException, LookupException {
        // The licence is checked before the insert, so the count it compares does not yet include
        // the org being created.
        checkLicenceLimit(con);
        // super.insert is the base insert, not the insertWith path of this class's override. From
        // here on org.getId() supplies the org id for every dependent row.
        super.insert(org, con);
        UserIdService2 userIdDao = new UserIdService2(context, session);
        UserGroupDao2 userGroupDao = new UserGroupDao2(context, session);

        // The admin group is created first because the user role and both process-access rows
        // below need its id.
        UserGroup adminGroup = userGroupDao.createWithOptions(
                "SysAdmin", org.getId(), con, true);

        // A null userId creates the org and its admin group but no admin user, role or
        // certificates.
        if (null != userId) {
            // A user id with no org is taken over as it is. It gets the new org id and is
            // inserted, and each certificate it carries is inserted again with the id that insert
            // assigned.
            if (userId.getOrgId() == null) {
                // userIdTmp is the same object as userId, so the two setters that copy values from
                // userId leave them unchanged. The caller's object ends up with the new org id and
                // its database id.
                UserId userIdTmp = userId;
                userIdTmp.setUserIdTypeId(userId.getUserIdTypeId());
                userIdTmp.setOrgId(org.getId());
                userIdTmp.setPersonId(userId.getPersonId());

                userIdDao.insert(userIdTmp, con);

                UserCertificateManager userCrtMgr = new UserCertificateManager(context, session);
                for (UserCertificate userCrt : userIdTmp.getUserCertificates()) {
                    userCrt.setUserIdId(userIdTmp.getId());
                    userCrtMgr.insertUserCertificate(userCrt, false, con);
                }

                UserStatusService userStatusDao = new UserStatusService(context, session);
                userStatusDao.createUserStatus(userIdTmp.getId(), 1L,
                        "Neuanlage UserId und -status bei Anlage der erste Mandant", null, con);

            } else {

                // A user id that already belongs to another org is not moved. A new UserId with
                // the same type and person is inserted for the new org, and the original keeps its
                // org.
                UserId userIdTmp = new UserId();
                userIdTmp.setUserIdTypeId(userId.getUserIdTypeId());
                userIdTmp.setOrgId(org.getId());
                userIdTmp.setPersonId(userId.getPersonId());

                userIdDao.insert(userIdTmp, con);

                // The certificate links of the original user id in its original org are read and
                // inserted again for the new user id and org, with the inform count reset to 0.
                UserCrtBelongsToDao userCrtBelongsToDao = new UserCrtBelongsToDao(context, session);
                UserCrtBelongsTo userCrtBelongsTo = new UserCrtBelongsTo();
                userCrtBelongsTo.setUserIdId(userId.getId());
                userCrtBelongsTo.setOrgId(userId.getOrgId());
                for (UserCrtBelongsTo userCrtID : userCrtBelongsToDao.findByExample(userCrtBelongsTo, con)) {
                    userCrtID.setUserIdId(userIdTmp.getId());
                    userCrtID.setOrgId(userIdTmp.getOrgId());
                    userCrtID.setInformCount(0L);
                    userCrtBelongsToDao.insert(userCrtID, con);
                }

                UserStatusService userStatusDao = new UserStatusService(context, session);
                userStatusDao.createUserStatus(userIdTmp.getId(), 1L,
                        "Neuanlage UserId und -status bei Anlage eines neuen Mandanten", null, con);

                // Reassigning userId makes the role below point at the new org's copy and not at
                // the original.
                userId = userIdTmp;
            }

            // In both branches userId now holds an id written by the insert above, and the role
            // row needs that id.
            UserRole userRole = new UserRole();
            userRole.setUserIdId(userId.getId());
            userRole.setUserGroupId(adminGroup.getId());
            UserRoleDao2 userRoleDao = new UserRoleDao2(context, session);
            userRoleDao.save(userRole, con, false);
        }

        DataProcessService dpDao = new DataProcessService(context, session);
        DataProcess dataProcess = dpDao.getPkiAdmProcess(con);
        // This grant runs after the group insert because pa needs adminGroup's id. If the PKIAdmin
        // process is missing, creation stops here with SecurityException.
        if (dataProcess == null)
            throw new SecurityException("PKIAdmin DataProcess not found");
        ProcessAccessService processAccessDao = new ProcessAccessService(context, session);
        ProcessAccess pa = new ProcessAccess();
        pa.setDataProcessId(dataProcess.getId());
        pa.setUserGroupId(adminGroup.getId());
        pa.setInclChildren(true);
        processAccessDao.save(pa, con, false);

        // The second grant resolves the "welroren" process by name and links it through object
        // references, not through ids.
        DataProcess welroRenProcess = (DataProcess) dpDao.resolveDotComName("welroren",
                con);
        ProcessAccess secComPA = new ProcessAccess();
        secComPA.setDataProcess(welroRenProcess);
        secComPA.setUserGroup(adminGroup);
        secComPA.setInclChildren(true);
        processAccessDao.save(secComPA, con, false);

        PersonDataTypeDao personDataTypeDao = new PersonDataTypeDao(context, session);
        PersonDataTypeResponse personDataTypeResponse = personDataTypeDao.findAllTypes(con);
        // A null response or a null type array leads to an empty field list, and saveOrgPersonData
        // is still called, with zero entries.
        PersonDataType[] personDataTypes = null == personDataTypeResponse ? null
                                                                          : personDataTypeResponse.getPersonDataTypes();

        OrgPersonDataRequest ppFiledsReq = new OrgPersonDataRequest();
        List<OrgPersonData> requestPFields = new ArrayList<OrgPersonData>();
        if (personDataTypes != null) {
            for (int i = 0; i < personDataTypes.length; i++) {
                OrgPersonData ppField = new OrgPersonData();
                ppField.setOrgId(org.getId());
                ppField.setPersonDataTypeId(personDataTypes[i].getId());
                // Example: indexes 0 to 8 get sort values 1 to 9, index 9 gets 0, and index 10 and
                // above keep their own index, so ten types sort as 1 to 9 followed by 0.
                ppField.setSort(i == 9 ? 0L : (i < 9 ? (long) (i + 1) : i));
                ppField.setPersonDataStatusId(2L);
                requestPFields.add(ppField);
            }
        }
        // toArray with a zero-length array returns a new array exactly as long as the list.
        ppFiledsReq.setOrgPersonFields(requestPFields.toArray(new OrgPersonData[0]));
        OrgPersonDataDao opdDao = new OrgPersonDataDao(context, session);
        // The response is only logged at verbose level. A failing status does not stop org
        // creation.
        OrgPersonDataErrorResponse ppResponse = opdDao.saveOrgPersonData(ppFiledsReq, org.getId(), con);
        Logger.logVerbose("create org personal data fields for org " + org.getId() + " : status "
                         + ppResponse.getStatusCode() + " " + ppResponse.getStatusMsg());

        // A count of 1 right after this org was inserted means it is the only org in the database.
        // Only then is the dummy SigDocOverHash row written.
        if (1L == countOrgs(con)) {
            SigDocOverHashDao sigDocOverHashDao = new SigDocOverHashDao(context, session);

            // Insert one "dummy" entry.
            SigDocOverHash sigDocOverHash0 = new SigDocOverHash();
            // The row gets the fixed SigDocOverHash.DUMMY_ID instead of a generated id, a 5-byte
            // hash buffer, and level and position 0.
            sigDocOverHash0.setId(SigDocOverHash.DUMMY_ID);
            sigDocOverHash0.setHash(new BinaryData(new byte[5]));
            sigDocOverHash0.setLevel(0);
            sigDocOverHash0.setPosition(0);
            sigDocOverHash0.setOrgId(org.getId());

            final String idName = sigDocOverHashDao.getIdColumnName();

            // labels holds the id column name first and the defAttributes names after it. With 4
            // defined attributes it holds 5 names, the id at index 0, so the id column is part of
            // the insert. The same array is passed twice to insertColumns.
            String[] oraSerialisables = sigDocOverHash0.defAttributes();

            String[] labels = new String[oraSerialisables.length + 1];
            labels[0] = sigDocOverHash0.getIdName();
            int counter = 1;
            for (String oraSerialisable : oraSerialisables) {
                labels[counter] = oraSerialisable;
                ++counter;
            }

            sigDocOverHashDao.insertColumns(sigDocOverHash0, idName, labels,
                    labels,
                    false, con);
            // Both checks require the dummy row to stay invisible: countAll must report 0 and
            // getAll must return an empty list. Otherwise SQLException ends the creation.
            long cnt4SigDocOverHash = sigDocOverHashDao.countAll(new SigDocOverHash(), con);
            if (0 != cnt4SigDocOverHash) {
                throw new SQLException(
                        "Count SigDocOverHash after \"dummy\" insert: "
                                + cnt4SigDocOverHash);
            }
            Logger.logVerbose("Test Count SigDocOverHash after \"dummy\" insert: 0");
            List<SigDocOverHash> overHashList = sigDocOverHashDao.getAll(con);
            if (!overHashList.isEmpty()) {
                throw new SQLException(
                        "Size of getAll(SigDocOverHash): "
                                + overHashList.size());
            }
            Logger.logVerbose(
                    "Test Table SigDocOverHash after \"dummy\" insert is still empty (getAll returns null).");
        }
        // The reload makes the new short name and parent id visible to the static lookups before
        // the admin group is returned.
        reloadCache(con);
        return adminGroup;
    }

    public long countOrgs(Connection con) throws SQLException {
        // Counts with an Org example that has no fields set.
        return countAll(new Org(), con);
    }

    /**
     * Wenn es einen maximalen orgs limit gibt, wird geschaut, ob es in der DB
     * schon mehr oder gleich viele Orgs gibt
     *
     * @throws StatusException wenn die Bedingung erfüllt ist, also es schon
     *                         zu viele Orgs sind und es keinen weiteren geben
     *                         darf.
     * @throws SQLException    If a db connection problem occurs
     */
    public void checkLicenceLimit(Connection conn) throws StatusException, SQLException {
        // existingOrgsCount is read first so that the error message can report it.
        long existingOrgsCount = countOrgs(conn);
        // Without the multiple-orgs option of the licence only one organisation is allowed.
        LicenceConfig licence = context.getLicenceConfig();
        // Example: without the multiple-orgs option the maximum is 1, so a second org is refused.
        // With the option and an org limit of 5, the limit is 5.
        long maximum = licence.isMultipleOrgsEnabled() ? licence.getOrgLimit() : 1L;
        // A maximum of 0 or less means no limit. It can come only from getOrgLimit, because the
        // single-org case is fixed at 1.
        if (maximum <= 0)
            return;

        // Example: with a maximum of 5, four existing orgs return here, while five fall through to
        // the exception.
        if (existingOrgsCount < maximum)
            return;

        throw new StatusException("Cannot create another organisation, because there are already " + existingOrgsCount +
                                  " organisations in SecPKI. The licence file permits " + maximum +
                                  ". Please ask Examplesoft for a new licence file.");
    }

    /**
     * @return True when the given organisation short name exists in database, false
     * otherwise.
     * @throws SQLException If db access fails
     */
    public boolean existsShortName(String orgShortName, Connection conn) throws SQLException {
        Org org = new Org();
        org.setShortName(orgShortName);
        // Counting rows with this short name avoids loading them. The check neither reads nor
        // refreshes the static cache.
        return countAll(org, conn) > 0;
    }


    public Long getOrgIdByShortName(Connection con, @NotNull String shortName)
            throws SQLException, StatusException {
        // Any StatusException from getOrgByShortName propagates, so a missing name raises an
        // exception here, unlike the static findIdByShortName, which returns null.
        return getOrgByShortName(con, shortName).getId();
    }

    @NotNull
    public Org getOrgByShortName(Connection con, @NotNull String shortName) throws SQLException, StatusException {
        Objects.requireNonNull(shortName, "Cannot get short name from org. OrgShortName is null.");

        Org example = new Org();
        example.setShortName(shortName);
        List<Org> orgs = findByExample(example, con);
        // Exactly one match is required. No match and duplicate short names both raise the same
        // StatusException.
        if (1 != orgs.size()) {
            throw new StatusException("Could not find org with short name '" + shortName + "'");
        }
        return orgs.get(0);
    }

    public String getOrgShortName(Connection con, @NotNull Long orgId) throws SQLException, StatusException {
        Objects.requireNonNull(orgId, "Cannot get short name from org. OrgId is null.");

        // This always reads the database, unlike the static getShortName, which answers from the
        // cache.
        return findById(orgId, con).getShortName();
    }

    @NotNull
    public List<Org> getAllOrgs(Connection con) throws SQLException {
        Org bo = new Org();
        // getFirstOrgId, getAllOrgIds and fillCache rely on this ascending orgId order.
        bo.setOrderBy("orgId ASC");
        return findByExample(bo, con);
    }

    /**
     * @return ids distinct sorted (ORDER BY id), or null if there are none
     */
    public Long[] getAllOrgIds(Connection con) throws SQLException {
        // Example: ids 3, 1 and 3 come back as [1, 3]. A single org skips the stream, and no orgs
        // gives null rather than an empty array.
        List<Org> orgs = getAllOrgs(con);
        if (orgs.isEmpty()) {
            return null;
        } else if (orgs.size() == 1) {
            return new Long[] { orgs.get(0).getId() };
        } else {
            return orgs.stream()
                    .map(Entity::getId)
                    .distinct()
                    .sorted()
                    .toArray(Long[]::new);
        }
    }

    public Map<Long, Org> getOrgMap(Connection con) throws SQLException {
        Org bo = new Org();
        // Orgs are ordered by short name, and the LinkedHashMap keeps that order when iterated.
        bo.setOrderBy("shortName ASC");
        List<Org> orgs = findByExample(bo, con);
        if (orgs.isEmpty()) {
            // Collections.emptyMap is immutable, whereas a non-empty result is a mutable
            // LinkedHashMap.
            return Collections.emptyMap();
        } else {
            // If two rows share an id, the merge function keeps the first one, where a plain toMap
            // would throw IllegalStateException.
            final LinkedHashMap<Long, Org> collect = orgs.stream().collect(Collectors.toMap(Entity::getId,
                    Function.identity(),
                    (orgs1, orgs2) -> orgs1,
                    LinkedHashMap::new));
            return collect;
        }
    }

    public Long getFirstOrgId(Connection con) throws SQLException, StatusException {
        // Takes the head of getAllOrgs, which is the lowest orgId. An empty table raises
        // StatusException instead of returning null.
        List<Org> orgs = getAllOrgs(con);
        if (!orgs.isEmpty()) {
            return orgs.get(0).getId();
        } else {
            throw new StatusException("There is no organziation in the data base.");
        }
    }

    /**
     * Rows are deleted in code order, not in the order of the step numbers in the comments, which
     * repeat and skip. After the org row is deleted the caches are reloaded.
     */
    public void deleteOrg(@NotNull Long orgId, Connection con)
            throws BoException, StatusException, SQLException, ErrorCodeException {
        Objects.requireNonNull(orgId, "Cannot delete org. Given orgID is null.");

        Logger.logInfo("Deleting Org with orgID " + orgId);

        UserIdService2 userIdDao = new UserIdService2(context, null);
        //step 0: ContactDirShare
        UserId queryUserId = new UserId();
        queryUserId.setOrgId(orgId);
        // The org's user ids are read once up front. The SecSignID step and the role and status
        // loop use them, and the UserId rows themselves are deleted much later.
        List<UserId> userIdsOfOrg = userIdDao.findByExample(queryUserId, con);
        List<Long> userIdIds = extractIds(userIdsOfOrg);
        // The DAOs obtained from SecPkiSessionRegistry take only the org id and are not given con,
        // unlike the BusinessLogic DAOs used elsewhere in this method.
        long ccCishareDao = SecPkiSessionRegistry.getInstance().getContactDirShareDao().deleteByOrgId(orgId);
        Logger.logInfo("Deleted " + ccCishareDao + " ContactDirShare objects from DB");
        //step 1: Delete SecSignIDs

        SecSignIdBL secSignIDDao = new SecSignIdBL(context, null);
        // SecSignIDs are found by user id ids, not by org id, and each one is removed separately
        // through deleteSecSignId.
        List<SecSignID> orgUserIds = secSignIDDao.findByUserIdIds(userIdIds, false, con);
        Logger.logInfo("Deleting " + orgUserIds.size() + " SecSign IDs");
        for (SecSignID secSignID : orgUserIds) {
            secSignIDDao.deleteSecSignId(secSignID, con);
        }

        Logger.logInfo("Deleting UserRole and UserStatus");
        UserRoleDao2 userRoleDao = new UserRoleDao2(context, null);
        UserStatusService userStatusDao = new UserStatusService(context, null);
        // Role and status rows are deleted per user id, with example filters that set only
        // userIdId.
        for (UserId userId : userIdsOfOrg) {
            UserRole userRoleFilter = new UserRole();
            userRoleFilter.setUserIdId(userId.getId());
            userRoleDao.deleteBo(userRoleFilter, con);

            UserStatus userStatusFilter = new UserStatus();
            userStatusFilter.setUserIdId(userId.getId());
            userStatusDao.deleteBo(userStatusFilter, con);
        }
        //step 3.5: delete UserContingent
        long contingentDeleted = BusinessLogicRegistry.getInstance(UserContingentDao.class).deleteByOrgId(orgId, con);
        Logger.logInfo("Deleted " + contingentDeleted + " UserContingent objects from DB for Tenant");

        //step 3.6: delete StripeConfig
        long countDeletedSgc = SecPkiSessionRegistry.getInstance().getStripeConfigDao().deleteByOrgId(orgId);
        Logger.logInfo("Deleted " + countDeletedSgc + " StripeConfig objects from DB");

        //step 3.7: delete PaymentUserInfo
        long countDeletedPui = SecPkiSessionRegistry.getInstance().getPaymentUserInfoDao().deleteByOrgId(orgId);
        Logger.logInfo("Deleted " + countDeletedPui + " PaymentUserInfo objects from DB");

        //step 3.81: delete StripeSubUsrType first
        try {
            // StripeSubUsrType rows are keyed by StripeSub id, so they are deleted for each
            // subscription before the StripeSub rows are deleted in the next step. A DaoException
            // is rethrown as StatusException.
            List<StripeSub> stripeSubTypeList = SecPkiSessionRegistry.getInstance().getStripeSubDao().findAllByOrgId(
                    orgId);
            for (StripeSub sub : stripeSubTypeList) {
                SecPkiSessionRegistry.getInstance().getStripeSubUsrTypeDao().deleteByStripeSubId(sub.getId());
            }
            Logger.logInfo("Deleted StripeSubUsrType objects from DB for " + stripeSubTypeList.size() + " StripeSubs");
        } catch (DaoException e) {
            throw new StatusException("Can't delete StripeSubUsrType", e);
        }
        //step 3.8: delete StripeSub
        long countDeletedSub = SecPkiSessionRegistry.getInstance().getStripeSubDao().deleteByOrgId(orgId);
        Logger.logInfo("Deleted " + countDeletedSub + " StripeSub objects from DB");

        //step 3.9: delete StripeTAConting
        long countDeletedTAC = SecPkiSessionRegistry.getInstance().getDao(
                StripeTACntngntDao.class).deleteByOrgId(orgId);
        Logger.logInfo("Deleted " + countDeletedTAC + " StripeTACntngnt objects from DB");

        //step 3.91: delete StripeTA
        long countDeletedTA = SecPkiSessionRegistry.getInstance().getDao(StripeTADao.class)
                .deleteByOrgId(orgId);
        Logger.logInfo("Deleted " + countDeletedTA + " StripeTA objects from DB");

        //step 4: delete Contingent Template
        long contingentTemplateDeleted = SecPkiSessionRegistry.getInstance().getCntngntTemplateDao().deleteByOrgId(orgId);
        Logger.logInfo("Deleted " + contingentTemplateDeleted + " CntngntTemplate objects from DB");

        //step 5: delete Tenant Restriction
        long restrictionsDeleted = SecPkiSessionRegistry.getInstance().getTenantUserRestrictionDao().deleteByOrgId(orgId);
        Logger.logInfo("Deleted " + restrictionsDeleted + " TenantUserRestri objects from DB");

        //step 6: delete Contingent User Type
        long contingentUserTypeUser = SecPkiSessionRegistry.getInstance().getCntngntUserTypeDao().deleteByOrgId(
                orgId);
        Logger.logInfo("Deleted " + contingentUserTypeUser + " CntngntUserType objects from DB");

        //step 7: delete EMailEncrConsumeHistory
        long emailEncrConsumeHistoryDeleted = SecPkiSessionRegistry.getInstance().getEmailEncrConHistDao()
                .deleteByOrgId(orgId);
        Logger.logInfo("Deleted " + emailEncrConsumeHistoryDeleted + " EmailEncrConHist objects from DB");

        //step 8: delete EmailSignConsumeHistory
        long emailSignConsumeHistoryDeleted = SecPkiSessionRegistry.getInstance().getEmailSignConHistDao()
                .deleteByOrgId(orgId);
        Logger.logInfo("Deleted " + emailSignConsumeHistoryDeleted + " EmailSignConHist objects from DB");

        //step 9: delete EMailEncrConsume
        long emailEncrConsumeDeleted = SecPkiSessionRegistry.getInstance().getEmailEncrConDao().deleteByOrgId(orgId);
        Logger.logInfo("Deleted " + emailEncrConsumeDeleted + " EmailEncrCon objects from DB");

        //step 10: delete EMailSignConsume
        long emailSignConsumeDeleted = SecPkiSessionRegistry.getInstance().getEmailSignConDao().deleteByOrgId(orgId);
        Logger.logInfo("Deleted " + emailSignConsumeDeleted + " EmailSignCon objects from DB");

        //step 11: delete all Emails
        long emailsDeleted = BusinessLogicRegistry.getInstance(IncomingMailProcessor.class)
                .deleteMailsOfOrg(orgId, con);
        Logger.logInfo("Deleted " + emailsDeleted + " Email objects from DB");

        //step 12: delete email validation patterns
        EMailValPattern emailValPattern = new EMailValPattern();
        emailValPattern.setOrgId(orgId);
        long emailValPatternCount = new EMailValPatternService(context, null).deleteBo(emailValPattern, con);
        Logger.logInfo("Deleted " + emailValPatternCount + " EMailValPattern objects from DB");

        //step 13: delete email patterns
        EMailPattern emailPattern = new EMailPattern();
        emailPattern.setOrgId(orgId);
        long emailPatternCount = new EMailPatternService(context, null).deleteBo(emailPattern, con);
        Logger.logInfo("Deleted " + emailPatternCount + " EMailPattern objects from DB");

        //step 14: delete email groups
        EMailGroup emailGroup = new EMailGroup();
        emailGroup.setOrgId(orgId);
        long emailGroupCount = new EMailGroupService(context, null).deleteBo(emailGroup, con);
        Logger.logInfo("Deleted " + emailGroupCount + " EMailGroup objects from DB");

        //step 13: delete RemSigProvAccnt
        RemSigProvAccnt remSigProvAccnt = new RemSigProvAccnt();
        remSigProvAccnt.setOrgId(orgId);
        long remSigProvAccntCount = new RemSigProvAccntManager(context, null).deleteBo(remSigProvAccnt,
                con);
        Logger.logInfo("Deleted " + remSigProvAccntCount + " RemSigProvAccnt objects from DB");

        //step 14: delete RemoteSigProv
        long remSigProvCount = SecPkiSessionRegistry.getInstance().getRemoteSigProvDao().deleteByOrgId(orgId);
        Logger.logInfo("Deleted " + remSigProvCount + " RemoteSigProv objects from DB");

        //step 16: delete ExternalUser
        ExternalUser externalUser = new ExternalUser();
        externalUser.setOrgId(orgId);
        long externalUserCount = new ExternalUserService(context, null).deleteBo(externalUser, con);
        Logger.logInfo("Deleted " + externalUserCount + " ExternalUser objects from DB");

        //step 17: delete UserCertExpWrn
        UserCertExpWrn userCertExpWrn = new UserCertExpWrn();
        userCertExpWrn.setOrgId(orgId);
        long userCertExpWrnCount = new UserCertExpWrnDao(context, null).deleteBo(userCertExpWrn, con);
        Logger.logInfo("Deleted " + userCertExpWrnCount + " UserCertExpWrn objects from DB");

        //step 18: delete ImportMedium
        ImportMedium importMedium = new ImportMedium();
        importMedium.setOrgId(orgId);
        long importMediumCount = new ImportMediumDao(context, null).deleteBo(importMedium, con);
        Logger.logInfo("Deleted " + importMediumCount + " ImportMedium objects from DB");

        //step 19: delete Pin
        Pin pin = new Pin();
        pin.setOrgId(orgId);
        long pinCount = new PinAccountManager(context, null).deleteBo(pin, con);
        Logger.logInfo("Deleted " + pinCount + " Pin objects from DB");

        //step 20: delete FourEyesPrncplConf
        FourEyesPrncplConf fourEyesPrncplConf = new FourEyesPrncplConf();
        fourEyesPrncplConf.setOrgId(orgId);
        long fourEyesPrncplConfCount = new FourEyesConfService(context, null).deleteBo(fourEyesPrncplConf, con);
        Logger.logInfo("Deleted " + fourEyesPrncplConfCount + " FourEyesPrncplConf objects from DB");

        //step 21: delete DuplCheckConf
        DuplCheckConf duplCheckConf = new DuplCheckConf();
        duplCheckConf.setOrgId(orgId);
        long duplCheckConfCount = new IdProfileService(context, null).deleteBo(duplCheckConf, con);
        Logger.logInfo("Deleted " + duplCheckConfCount + " DuplCheckConf objects from DB");

        //step 22: delete sign up invite id
        long signUpInviteCount = BusinessLogicRegistry.getInstance(SignUpInviteDao.class).deleteByOrgId(orgId, con);
        Logger.logInfo("Deleted " + signUpInviteCount + " SignUpInvite objects from DB");

        //step 23: delete SignUpConf
        long signUpConfCount = SecPkiSessionRegistry.getInstance().getSignUpConfDao().deleteByOrgId(orgId);
        Logger.logInfo("Deleted " + signUpConfCount + " SignUpConf objects from DB");

        //step 24: delete UserConfig
        long userConfigCount = SecPkiSessionRegistry.getInstance().getUserConfigDao().deleteByOrgId(orgId);
        Logger.logInfo("Deleted " + userConfigCount + " UserConfig objects from DB");

        //step 26: delete OrgInheritConf
        long orgInheritConfCount = new OrgInheritConfigDao(context, null).deleteByOrgId(orgId, con);
        Logger.logInfo("Deleted " + orgInheritConfCount + " OrgInheritConfig objects from DB");

        //step 27: delete OrgInheritAction
        long orgInheritActionCount = new OrgInheritActionDao(context, null).deleteByOrgId(orgId, con);
        Logger.logInfo("Deleted " + orgInheritActionCount + " OrgInheritAction objects from DB");

        //step 28: delete IncrHashTree
        IncrHashTree dbTreeFilter = new IncrHashTree();
        // IncrHashTree rows are matched on interruptedOrgId, not on orgId.
        dbTreeFilter.setInterruptedOrgId(orgId);
        long incrHashTreeCount = new IncrHashTreeService(context, null).deleteBo(dbTreeFilter, con);
        Logger.logInfo("Deleted " + incrHashTreeCount + " IncrHashTree objects from DB");

        //       step 29: delete LogMessageAlert
        LogMessageAlert logMessageAlert = new LogMessageAlert();
        logMessageAlert.setOrgId(orgId);
        long logMessageAlertCount = new LogMessageAlertService(context, null).deleteBo(logMessageAlert, con);
        Logger.logInfo("Deleted " + logMessageAlertCount + " LogMessageAlert objects from DB");

        //       step 30: delete SecSignature
        SecSignature secSignature = new SecSignature();
        secSignature.setOrgId(orgId);
        long secSignatrueCount = new SignatureService(context, null).deleteBo(secSignature, con);
        Logger.logInfo("Deleted " + secSignatrueCount + " SecSignature objects from DB");

        //       step 31: delete SignedDocHash
        SignedDocHash signedDocHash = new SignedDocHash();
        signedDocHash.setOrgId(orgId);
        long signedDocHashCount = new SignedDocHashDao(context, null).deleteBo(signedDocHash, con);
        Logger.logInfo("Deleted " + signedDocHashCount + " SignedDocHash objects from DB");

        //       step 32: delete SigDocOverHash
        SigDocOverHash sigDocOverHash = new SigDocOverHash();
        sigDocOverHash.setOrgId(orgId);
        long sigDocOverHashCount = new SigDocOverHashDao(context, null).deleteBo(sigDocOverHash, con);
        Logger.logInfo("Deleted " + sigDocOverHashCount + " SigDocOverHash objects from DB");

        //       step 33: delete CertServiceMgr
        CertServiceMgr certServiceMgr = new CertServiceMgr();
        certServiceMgr.setOrgId(orgId);
        long certServiceMgrCount = new CertServiceMgrDao(context, null).deleteBo(certServiceMgr, con);
        Logger.logInfo("Deleted " + certServiceMgrCount + " CertServiceMgr objects from DB");

        //       step 34: delete ActiveSoftSign
        ActiveSoftSign activeSoftSign = new ActiveSoftSign();
        activeSoftSign.setOrgId(orgId);
        long activeSoftSignCount = new ActiveSoftSignDao(context, null).deleteBo(activeSoftSign, con);
        Logger.logInfo("Deleted " + activeSoftSignCount + " ActiveSoftSign objects from DB");

        //       step 37: delete SigHistSettings
        long sigHistSettingCount = new SigHistSettingsDao(context, null).countByOrgId(orgId,
                con);
        Logger.logInfo("Deleted " + sigHistSettingCount + " SigHistSettings objects from DB");

        //       step 38: delete SoftSignUnit
        SoftSignUnit softSignUnit = new SoftSignUnit();
        softSignUnit.setOrgId(orgId);
        long softSignUnitCount = new SoftSignUnitManager(context, null).deleteBo(softSignUnit, con);
        Logger.logInfo("Deleted " + softSignUnitCount + " SoftSignUnit objects from DB");

        //       step 39: delete CertProfile
        CertProfile certProfile = new CertProfile();
        certProfile.setOrgId(orgId);
        long certProfileCount = new CertProfileQuery(context, null).deleteBo(certProfile, con);
        Logger.logInfo("Deleted " + certProfileCount + " CertProfile objects from DB");

        //       step 49: delete TransRelHstry
        TransRelHstry transRelHstry = new TransRelHstry();
        transRelHstry.setOrgId(orgId);
        long transRelHstryCount = new TransRelHstryBl(context, null).deleteBo(transRelHstry, con);
        Logger.logInfo("Deleted " + transRelHstryCount + " TransRelHstry objects from DB");

        //       step 50: delete PersonShadow
        long personShadowCount = new PersonShadowDao(context, null).deleteByOrgId(orgId, con);
        Logger.logInfo("Deleted " + personShadowCount + " PersonShadow objects from DB");

        //       step 51: delete ContactShadow
        long contactShadowCount = new ContactShadowBl(context, null).deleteByOrgId(orgId, con);
        Logger.logInfo("Deleted " + contactShadowCount + " ContactShadow objects from DB");

        //       step 52: delete ExtPersDatShadow
        long extPersDataShadowCount = new ExtPersDatShadowDao(context, null).deleteByOrgId(orgId, con);
        Logger.logInfo("Deleted " + extPersDataShadowCount + " ExtPersDatShadow objects from DB");

        //       step 53: delete MobDeviceShadow
        long mobDeviceShadowCount = new MobDeviceShadowDao(context, null).deleteByOrgId(orgId, con);
        Logger.logInfo("Deleted " + mobDeviceShadowCount + " MobDeviceShadow objects from DB");

        //       step 54: delete UserStatusShadow
        long userStatusShadowCount = new UserStatusShadowService(context, null).deleteByOrgId(orgId, con);
        Logger.logInfo("Deleted " + userStatusShadowCount + " UserStatusShadow objects from DB");

        //       step 55: delete SecSignIdShadow
        long secSignIDShadowCount = new SecSignIDShadowDao(context, null).deleteByOrgId(orgId, con);
        Logger.logInfo("Deleted " + secSignIDShadowCount + " SecSignIDShadow objects from DB");

        //       step 56: delete Contact
        Contact contact = new Contact();
        contact.setOrgId(orgId);
        long contactCount = new ContactBl(context, null).deleteBo(contact, con);
        Logger.logInfo("Deleted " + contactCount + " Contact objects from DB");

        //       step 57: delete TLSSession
        TLSSession tlsSession = new TLSSession();
        tlsSession.setOrgId(orgId);
        long tlsSessionCount = new TlsSessionManager(context, null).deleteBo(tlsSession, con);
        Logger.logInfo("Deleted " + tlsSessionCount + " TLSSession objects from DB");

        // IdProfileConf rows are removed before the UserId and WorksFor rows of the org.
        long idProfileConfCount = SecPkiSessionRegistry.getInstance().getIdProfileConfDao().deleteByOrgId(orgId);
        Logger.logInfo("Deleted " + idProfileConfCount + " IdProfileConf objects from DB");

        UserId userId = new UserId();
        userId.setOrgId(orgId);
        // The rows found through userIdIds are already gone. This filter deletes all UserId rows
        // of the org in one call.
        long userIdCount = userIdDao.deleteBo(userId, con);
        Logger.logInfo("Deleted " + userIdCount + " UserId objects from DB");

        WorksFor worksFor = new WorksFor();
        worksFor.setOrgId(orgId);
        long worksForCount = new WorksForDao(context, null).deleteBo(worksFor, con);
        Logger.logInfo("Deleted " + worksForCount + " worksFor objects from DB");

        DataItem dataItem = new DataItem();
        dataItem.setOrgId(orgId);
        long dataItemCount = new DataItemService(context, null).deleteBo(dataItem, con);
        Logger.logInfo("Deleted " + dataItemCount + " DataItem objects from DB");

        OrgCACheckConf orgCACheckConf = new OrgCACheckConf();
        orgCACheckConf.setOrgId(orgId);
        long orgCACheckConfCount = new OrgCACheckConfService(context, null).deleteBo(orgCACheckConf,
                con);
        Logger.logInfo("Deleted " + orgCACheckConfCount + " OrgCACheckConf objects from DB");

        SecPKIAdmin secPKIAdmin = new SecPKIAdmin();
        secPKIAdmin.setOrgId(orgId);
        long secPKIAdminCount = new SecPKIAdminDao(context, null).deleteBo(secPKIAdmin, con);
        Logger.logInfo("Deleted " + secPKIAdminCount + " SecPKIAdmin objects from DB");

        Logger.logInfo("Deleting GenericUserGroups");
        // grpLoginGroupDao is created once and reused for every group in the loop.
        GrpLoginGroupDao grpLoginGroupDao = new GrpLoginGroupDao(context, null);

        GenericUserGroupBo genericUserGroupDao = new GenericUserGroupBo(this.context, null);
        GenericUserGroup genericUserGroupCriteria = new GenericUserGroup();
        genericUserGroupCriteria.setOrgId(orgId);

        List<GenericUserGroup> genericGroups = genericUserGroupDao.findByExample(genericUserGroupCriteria, con);
        // For each generic group, its login-group links, group mappings, workflow preset, access
        // and admin links and hierarchy entries are deleted before the group itself.
        for (GenericUserGroup genericGroup : genericGroups) {
            final Long genericGroupId = genericGroup.getId();

            // delete grouploginsetting
            GrpLoginGroup grpLoginGroup = new GrpLoginGroup();
            grpLoginGroup.setGenericUserGroupId(genericGroupId);
            grpLoginGroupDao.deleteBo(grpLoginGroup, con);

            ProcureGroupMapper endGroupMapDao = new ProcureGroupMapper(context, session);
            endGroupMapDao.deleteByGroupId(genericGroupId, con);

            WflContextGroupRepository wflContextGroupDao = new WflContextGroupRepository(
                    context, session);
            wflContextGroupDao.deleteByGroupId(genericGroupId, con);

            // delete EMailGroupUserGroupMapping
            EMailGroupUserGroupMappingService mailGroupUserGroupMappingDao = new EMailGroupUserGroupMappingService(
                    context, session);
            mailGroupUserGroupMappingDao.deleteByGroupId(genericGroupId, con);

            WorkflowPresetGroupMapper workflPresetGroupDao = new WorkflowPresetGroupMapper(
                    context, session);
            workflPresetGroupDao.deleteByGroupId(genericGroupId, con);

            // delete WorkflAccess
            WorkflAccess workflAccess = new WorkflAccess();
            workflAccess.setGenericUserGroupId(genericGroupId);
            WorkflowAccessDao workflAccessDao = new WorkflowAccessDao(context, session);
            workflAccessDao.deleteBo(workflAccess, con);

            // delete WorkflAdmin
            WorkflAdmin workflAdmin = new WorkflAdmin();
            workflAdmin.setGenericUserGroupId(genericGroupId);
            WorkflowAdminDao workflAdminDao = new WorkflowAdminDao(context, session);
            workflAdminDao.deleteBo(workflAdmin, con);

            //delete genericGroupHierarchy
            GenGrpHierarchyDao genericGroupHierarchyDao = new GenGrpHierarchyDao(context, session);
            genericGroupHierarchyDao.deleteByGenericUserGroupId(genericGroupId, con);

            GenericUserGroup genericUserGroupFilter = new GenericUserGroup();
            genericUserGroupFilter.setId(genericGroupId);
            // The group is deleted by id only after every link to it above is gone.
            genericUserGroupDao.deleteBo(genericUserGroupFilter, con);
        }

        ExtUserGroup extUserGroupFilter = new ExtUserGroup();
        extUserGroupFilter.setOrgId(orgId);
        long userGroupExtCount = new ExtUserGroupService(context, null).deleteBo(extUserGroupFilter,
                con);
        Logger.logInfo("Deleted " + userGroupExtCount + " ExtUserGroup objects from DB");

        UserGroup userGroup = new UserGroup();
        userGroup.setOrgId(orgId);

        UserGroupDao2 userGroupDao = new UserGroupDao2(context, null);

        Logger.logInfo("Deleting ProcessAccess + UserGroupAttribute objects from DB");
        ProcessAccessService accessService = new ProcessAccessService(context, session);
        UserGroupAttributeDao groupAttributeDao = new UserGroupAttributeDao(context, session);

        // The org's user groups are read before any are deleted, so that their access, attribute,
        // SAML and OIDC links can be removed group by group first.
        List<UserGroup> orgUserGroups = userGroupDao.findByExample(userGroup, con);
        long delCount;
        for (UserGroup group : orgUserGroups) {
            ProcessAccess pa = new ProcessAccess();
            pa.setUserGroupId(group.getId());
            // The (Boolean) cast selects the Boolean overload of setInclChildren for the null
            // argument.
            pa.setInclChildren((Boolean) null);
            delCount = accessService.deleteBo(pa, con);
            if (delCount > 0)
                Logger.logInfo("Deleted " + delCount + " ProcessAccess objects for UserGroupId "
                               + group.getId());

            UserGroupAttribute userGroupAttribute = new UserGroupAttribute();
            userGroupAttribute.setUserGroupID(group.getId());
            // Attribute rows are deleted without logging a count.
            groupAttributeDao.deleteBo(userGroupAttribute, con);

            SamlSPUserGroup userGroupSamlSP = new SamlSPUserGroup();
            userGroupSamlSP.setUserGroupId(group.getId());
            long userGroupSamlSPCount = new SamlSPUserGroupDao(context, null).deleteBo(userGroupSamlSP,
                    con);
            Logger.logInfo(
                    "Deleted " + userGroupSamlSPCount + " SamlSPUserGroup objects from DB");

            OidcClientUsrGroup userGroupServiceProv = new OidcClientUsrGroup();
            userGroupServiceProv.setUserGroupId(group.getId());
            long userGroupServiceProvCount = new OidcClientUsrGroupDao(context, null)
                    .deleteBo(userGroupServiceProv, con);
            Logger.logInfo("Deleted " + userGroupServiceProvCount
                           + " OidcClientUsrGroup objects from DB");
        }

        // The same userGroup example that found the groups now deletes all of them in one call.
        long orgUserGroupCount = userGroupDao.deleteBo(userGroup, con);
        Logger.logInfo("Deleted " + orgUserGroupCount + " UserGroup objects from DB");

        //step 35: delete TrustedCAAccess
        TrustedCAAccess trustedCAAccess = new TrustedCAAccess();
        trustedCAAccess.setOrgId(orgId);
        long trustedCAAccessCount = new TrustedCAAccessService(context, null).deleteBo(trustedCAAccess,
                con);
        Logger.logInfo("Deleted " + trustedCAAccessCount + " TrustedCAAccess objects from DB");

        OrgPersonData ppFieldFilter = new OrgPersonData();
        ppFieldFilter.setOrgId(orgId);
        // This removes the person data fields that createOrgWithAdmin saved for the org.
        long deleteCount = new OrgPersonDataDao(context, null).deleteBo(ppFieldFilter, con);
        Logger.logInfo("Deleted " + deleteCount + " OrgPersonData objects from DB");

        //step 27: delete OrgSchedule
        OrgSchedule orgScheduleFilter = new OrgSchedule();
        orgScheduleFilter.setOrgId(orgId);
        long orgScheduleCount = new OrgScheduleDao(context, null).deleteBo(orgScheduleFilter, con);
        Logger.logInfo("Deleted " + orgScheduleCount + " OrgSchedule objects from DB");

        //step 28: delete Schedule
        Schedule scheduleFilter = new Schedule();
        scheduleFilter.setOrgId(orgId);
        long scheduleCount = new ServerScheduleBl(context, null).deleteBo(scheduleFilter, con);
        Logger.logInfo("Deleted " + scheduleCount + " Schedule objects from DB");

        //step 29: delete alert admin
        AlertAdmin alertAdminFilter = new AlertAdmin();
        alertAdminFilter.setOrgId(orgId);
        long alertAdminCount = new AlertAdminDao(context, null).deleteBo(alertAdminFilter, con);
        Logger.logInfo("Deleted " + alertAdminCount + " AlertAdmin objects from DB");

        //step 30: delete OrgConfig
        OrgConfig orgConfigFilter = new OrgConfig();
        orgConfigFilter.setOrgId(orgId);
        long orgConfigCount = new OrgConfigDao(context, null).deleteBo(orgConfigFilter, con);
        Logger.logInfo("Deleted " + orgConfigCount + " OrgConfig objects from DB");

        //step 31: delete OrgRestriction
        OrgRestriction orgRestriction = new OrgRestriction();
        orgRestriction.setOrgId(orgId);
        long orgTRCount = BusinessLogicRegistry.getInstance(OrgRestrictionDao.class)
                .deleteBo(orgRestriction, con);
        Logger.logInfo("Deleted " + orgTRCount + " OrgRestriction objects from DB");

        //step 32: delete OrgThemeStyle
        OrgThemeStyle orgThemeStyle = new OrgThemeStyle();
        orgThemeStyle.setOrgId(orgId);
        long orgThemeStyleCount = BusinessLogicRegistry.getInstance(OrgThemeStyleDao.class)
                .deleteBo(orgThemeStyle, con);
        Logger.logInfo("Deleted " + orgThemeStyleCount + " OrgThemeStyle objects from DB");

        //step 33: delete OrgThemeText
        OrgThemeText orgThemeText = new OrgThemeText();
        orgThemeText.setOrgId(orgId);
        long orgThemeTextCount = BusinessLogicRegistry.getInstance(OrgThemeTextDao.class)
                .deleteBo(orgThemeText, con);
        Logger.logInfo("Deleted " + orgThemeTextCount + " OrgThemeText objects from DB");

        //step 34: delete OrgThemeImage
        OrgThemeImage orgThemeImage = new OrgThemeImage();
        orgThemeImage.setOrgId(orgId);
        long orgThemeImageCount = BusinessLogicRegistry.getInstance(OrgThemeImageDao.class)
                .deleteBo(orgThemeImage, con);
        Logger.logInfo("Deleted " + orgThemeImageCount + " OrgThemeImage objects from DB");

        //step 35: delete OrgThemeFont
        OrgThemeFont orgThemeFont = new OrgThemeFont();
        orgThemeFont.setOrgId(orgId);
        long orgThemeFontCount = BusinessLogicRegistry.getInstance(OrgThemeFontDao.class)
                .deleteBo(orgThemeFont, con);
        Logger.logInfo("Deleted " + orgThemeFontCount + " OrgThemeFont objects from DB");

        //step 36: delete OrgThemeColor
        OrgThemeColor orgThemeColor = new OrgThemeColor();
        orgThemeColor.setOrgId(orgId);
        long orgThemeColorCount = BusinessLogicRegistry.getInstance(OrgThemeColorDao.class)
                .deleteBo(orgThemeColor, con);
        Logger.logInfo("Deleted " + orgThemeColorCount + " OrgThemeColor objects from DB");

        //step 37: delete GlobLoginSetting
        GlobLoginSetting gls = new GlobLoginSetting();
        gls.setOrgId(orgId);
        long glsCount = new GlobLoginSettingDao(context, null).deleteBo(gls, con);
        Logger.logInfo("Deleted " + glsCount + " GlobLoginSetting objects from DB");

        //step 38: delete SAMLSettings
        SAMLSettings samlSettings = new SAMLSettings();
        samlSettings.setOrgId(orgId);
        long samlSettingsCount = new SamlSettingsBl(context, null).deleteBo(samlSettings, con);
        Logger.logInfo("Deleted " + samlSettingsCount + " SAMLSettings objects from DB");

        //step 39: delete SamlAutoGroup
        SamlAutoGroup samlAutoGroup = new SamlAutoGroup();
        samlAutoGroup.setOrgId(orgId);
        long samlAutoGroupCount = new SamlAutoGroupDao(context, null).deleteBo(samlAutoGroup, con);
        Logger.logInfo("Deleted " + samlAutoGroupCount + " SamlAutoGroup objects from DB");

        //step 40: delete SamlIdentityProv
        SamlIdentityProv samlIdProv = new SamlIdentityProv();
        samlIdProv.setOrgId(orgId);
        long samlIdProvCount = new SamlIdentityProvDao(context, null).deleteBo(samlIdProv, con);
        Logger.logInfo("Deleted " + samlIdProvCount + " SamlIdentityProv objects from DB");

        //step 41: delete SamlServiceProv
        long samlServiceProvCount = SecPkiSessionRegistry.getInstance().getSamlServiceProvDao()
                .deleteByOrgId(orgId);
        Logger.logInfo("Deleted " + samlServiceProvCount + " SamlServiceProv objects from DB");

        //step 49: delete WorfklowPreset
        long workflPresetCount = SecPkiSessionRegistry.getInstance().getWorkflowPresetDao().deleteByOrgId(orgId);
        Logger.logInfo("Deleted " + workflPresetCount + " WorkflowPreset objects from DB");

        // step 50: delete WorkflowConf
        long workflConfCount = SecPkiSessionRegistry.getInstance().getWorkflowConfDao().deleteByOrgId(orgId);
        Logger.logInfo("Deleted " + workflConfCount + " WorkflowConf objects from DB");

        // step 51: delete WorkflowConf
        long workflConf2Count = SecPkiSessionRegistry.getInstance().getWorkflowConf2Dao().deleteByOrgId(orgId);
        Logger.logInfo("Deleted " + workflConf2Count + " WorkflowConf objects from DB");

        //step 53: delete WorkflPortfolio
        PortfolioCleanupService portfolioService = BusinessLogicRegistry.getInstance(PortfolioCleanupService.class);
        long portfolioCount = portfolioService.deleteAllForOrg(orgId, con);
        Logger.logInfo("Deleted " + portfolioCount + " WorkflPortfolio objects from DB");

        //  step 54: delete Workflows
        WorkflowTemplate workflow = new WorkflowTemplate();
        workflow.setOrgId(orgId);
        long workflowCount = BusinessLogicRegistry.getInstance(WorkflowTemplateDao.class)
                .deleteBo(workflow, con);
        Logger.logInfo("Deleted " + workflowCount + " Workflow objects from DB");

        //step 55: delete SigAnnotations
        long sigAnnoCount = SecPkiSessionRegistry.getInstance().getSigAnnotationDao().deleteByOrgId(orgId);
        Logger.logInfo("Deleted " + sigAnnoCount + " SigAnnotation objects from DB");

        //step 56: delete LicenceOldIds
        LicenceOldIds licOldIds = new LicenceOldIds();
        licOldIds.setOrgId(orgId);
        long licOldIdsCount = new DeletedSecSignIdBl(context, null).deleteBo(licOldIds, con);
        Logger.logInfo("Deleted " + licOldIdsCount + " LicenceOldIds objects from DB");

        //step 57: delete SmsProvConfig
        long smsProvConfCount = SecPkiSessionRegistry.getInstance().getSmsProvConfigDao().deleteByOrgId(orgId);
        Logger.logInfo("Deleted " + smsProvConfCount + " SmsProvConfig objects from DB");

        //step 58: delete DeletedSecSignID
        DeletedSecSignId delSecSignID = new DeletedSecSignId();
        delSecSignID.setOrgId(orgId);
        long delSecSignIDCount = new DeletedSecSignIdDao(context, null).deleteBo(delSecSignID, con);
        Logger.logInfo("Deleted " + delSecSignIDCount + " DeletedSecSignId objects from DB");

        //step 59: delete PushNotiSettings
        PushNotiSettings pushSettings = new PushNotiSettings();
        pushSettings.setOrgId(orgId);
        long pushSettingsCount = new PushNotiSettingsBl(context, null).deleteBo(pushSettings,
                con);
        Logger.logInfo("Deleted " + pushSettingsCount + " PushNotiSettings objects from DB");

        //step 60: delete FidoSettings
        FidoSettings fidoSettings = new FidoSettings();
        fidoSettings.setOrgId(orgId);
        long fidoSettingsCount = new FidoSettingsDao(context, null).deleteBo(fidoSettings, con);
        Logger.logInfo("Deleted " + fidoSettingsCount + " FidoSettings objects from DB");

        //step 61: delete FidoAllowAaguid
        FidoAllowAaguid allowAaguidFilter = new FidoAllowAaguid();
        allowAaguidFilter.setOrgId(orgId);
        long fidoAllowAaguidCount = new FidoAllowAaguidDao(context, null).deleteBo(allowAaguidFilter,
                con);
        Logger.logInfo("Deleted " + fidoAllowAaguidCount + " FidoAllowAaguid objects from DB");

        //step 62: delete OidcAutoGroup
        OidcAutoGroup oidcAutoGroupFilter = new OidcAutoGroup();
        oidcAutoGroupFilter.setOrgId(orgId);
        long OidcAutoGroupCount = new OidcAutoGroupDao(context, null).deleteBo(oidcAutoGroupFilter,
                con);
        Logger.logInfo("Deleted " + OidcAutoGroupCount + " OidcAutoGroup objects from DB");

        //step 63: delete OidcClient
        long serviceProvOidcCount = SecPkiSessionRegistry.getInstance().getOidcClientDao()
                .deleteByOrgId(orgId);
        Logger.logInfo("Deleted " + serviceProvOidcCount + " OidcClient objects from DB");

        //step 64: delete OidcIdentityProv
        OidcIdentityProv oidcIdentityProvFilter = new OidcIdentityProv();
        oidcIdentityProvFilter.setOrgId(orgId);
        long oidcIdentityProvCount = new OidcIdentityProvDao(context, null).deleteBo(oidcIdentityProvFilter,
                con);
        Logger.logInfo("Deleted " + oidcIdentityProvCount + " OidcIdentityProv objects from DB");

        //step 65: delete ExtLdapAutoGroup
        ExtLdapAutoGroup extLdapAutoGroup = new ExtLdapAutoGroup();
        extLdapAutoGroup.setOrgId(orgId);
        long extLdapAutoGroupCount = new ExtLdapAutoGroupDao(context, null).deleteBo(extLdapAutoGroup,
                con);
        Logger.logInfo("Deleted " + extLdapAutoGroupCount + " ExtLdapAutoGroup objects from DB");

        //step 66: delete ExtLdapDir
        ExtLdapDir extLdapDir = new ExtLdapDir();
        extLdapDir.setOrgId(orgId);
        // Directories are read first because their dependants are keyed by extLdapDirId, not by
        // org id.
        List<ExtLdapDir> extLdapDirs = new LdapDirService(context, null).findByExample(extLdapDir, con);
        for (ExtLdapDir tmpDir : extLdapDirs) {
            //step 66.1: delete RegAuthExtLdapDr
            RegAuthExtLdapDr dirReg = new RegAuthExtLdapDr();
            dirReg.setExtLdapDirId(tmpDir.getId());
            long dirRegCount = new RegAuthExtLdapDirDao(context, null).deleteBo(dirReg, con);
            Logger.logInfo("Deleted " + dirRegCount + " RegAuthExtLdapDr objects from DB");

            //step 66.2: delete IdProfile
            IdProfile idProfileFilter = new IdProfile();
            idProfileFilter.setExtLdapDirId(tmpDir.getId());
            long idProfileCount = new IdProfileDao(context, null).deleteBo(idProfileFilter, con);
            Logger.logInfo("Deleted " + idProfileCount + " IdProfile objects from DB");

            //step 66.3: delete LdapUseCase
            ExtLdapUseCase ldapUseCase = new ExtLdapUseCase();
            ldapUseCase.setExtLdapDirId(tmpDir.getId());
            long ldapUseCaseCount = new LdapUseCaseService(context, null).deleteBo(ldapUseCase, con);
            Logger.logInfo("Deleted " + ldapUseCaseCount + " ExtLdapUseCase objects from DB");

            //step 66.4: delete ExtAppUser
            ExtAppUser extAppUserFilter = new ExtAppUser();
            extAppUserFilter.setExtLdapDirId(tmpDir.getId());
            long extAppUserCount = new ExtAppUserDao(context, null).deleteBo(extAppUserFilter, con);
            Logger.logInfo("Deleted " + extAppUserCount + " ExtAppUser objects from DB");
        }

        // Once every directory's dependants are gone, the same extLdapDir example removes all
        // directories of the org.
        long extLdapDirCount = new LdapDirService(context, null).deleteBo(extLdapDir, con);
        Logger.logInfo("Deleted " + extLdapDirCount + " ExtLdapDir objects from DB");

        //step 67: delete IdProfileShadow
        long idProfileShadowCount = new IdProfileShadowDao(context, null).deleteByOrgId(orgId, con);
        Logger.logInfo("Deleted " + idProfileShadowCount + " IdProfileShadow objects from DB");

        //step 68: delete OrgLTAAccess
        long orgLTAAccessCount = new OrgLtaAccessDao(context, null).deleteByOrgId(orgId, con);
        Logger.logInfo("Deleted " + orgLTAAccessCount + " OrgLTAAccess objects from DB");

        // Notifications are deleted before their configurations.
        Notification notification = new Notification();
        notification.setOrgId(orgId);
        long notificationCount = BusinessLogicRegistry.getInstance(NotificationDao.class).deleteBo(
                notification, con);
        Logger.logInfo("Deleted " + notificationCount + " Notification objects from DB");

        NotificationConf notificationConf = new NotificationConf();
        notificationConf.setOrgId(orgId);
        long notificationConfCount = BusinessLogicRegistry.getInstance(NotificationConfDao.class)
                .deleteBo(notificationConf, con);
        Logger.logInfo("Deleted " + notificationConfCount + " NotificationConf objects from DB");

        // sub-select on the form ids of this org
        Form formContraint = new Form();
        // The projection and table name turn formContraint into a selection of this org's Form
        // rows. The next three steps use it as an IN sub-select on formid.
        formContraint.setOrgId(orgId);
        Form wfConstraint = new Form();
        wfConstraint.setFormId(1L);
        formContraint.setProjection(wfConstraint);
        formContraint.setTableName("Form");

        FormFieldValue formFieldValue = new FormFieldValue();
        // Field values, instances and components are deleted before Field and Form because the
        // sub-select reads Form rows. Once those rows are gone, it matches nothing and these rows
        // would be left behind.
        formFieldValue.addInSubselect("formid", Types.VARCHAR, formContraint);
        long formFieldValueCount = BusinessLogicRegistry.getInstance(FormFieldValueDao2.class)
                .deleteBo(formFieldValue, con);
        Logger.logInfo("Deleted " + formFieldValueCount + " FormFieldValue objects from DB");

        FormInstance formInstance = new FormInstance();
        formInstance.addInSubselect("formid", Types.VARCHAR, formContraint);
        long formInstanceCount = BusinessLogicRegistry.getInstance(FormInstanceDao.class).deleteBo(
                formInstance, con);
        Logger.logInfo("Deleted " + formInstanceCount + " FormInstance objects from DB");

        FormComponent formComponent = new FormComponent();
        formComponent.addInSubselect("formid", Types.VARCHAR, formContraint);
        long formComponentCount = BusinessLogicRegistry.getInstance(FormComponentDao2.class)
                .deleteBo(formComponent, con);
        Logger.logInfo("Deleted " + formComponentCount + " FormComponent objects from DB");

        Field field = new Field();
        field.setOrgId(orgId);
        long fieldCount = BusinessLogicRegistry.getInstance(FieldDao2.class).deleteBo(field, con);
        Logger.logInfo("Deleted " + fieldCount + " Field objects from DB");

        Form form = new Form();
        form.setOrgId(orgId);
        long formCount = BusinessLogicRegistry.getInstance(FormDao.class).deleteBo(form, con);
        Logger.logInfo("Deleted " + formCount + " Form objects from DB");

        // sub-select on the workflow history ids of this org
        WorkflowHistory wflHistParent = new WorkflowHistory();
        // wflHistContraint is the same kind of sub-select, over the org's WorkflowHistory rows,
        // matched on workflowHistoryId.
        wflHistParent.setId(1L);
        WorkflowHistory wflHistContraint = new WorkflowHistory();
        wflHistContraint.setProjection(wflHistParent);

        wflHistContraint.setTableName("WorkflowHistory");
        wflHistContraint.setOrgId(orgId);

        WorkflNotesHistory wflNotesHist = new WorkflNotesHistory();
        // Notes, document history, rejection entries and form history are deleted before
        // WorkflowHistory for the same reason as the form sub-select above.
        wflNotesHist.addInSubselect("workflowHistoryId", Types.VARCHAR, wflHistContraint);
        long wflNotesHistCount = BusinessLogicRegistry.getInstance(WorkflNotesHistoryDao2.class).deleteBo(wflNotesHist,
                con);
        Logger.logInfo("Deleted " + wflNotesHistCount + " WorkflNotesHistory objects from DB");

        WorkflDocHistory wflDocHist = new WorkflDocHistory();
        wflDocHist.addInSubselect("workflowHistoryId", Types.VARCHAR, wflHistContraint);
        long wflDocHistCount = BusinessLogicRegistry.getInstance(WorkflowDocHistoryDao.class)
                .deleteBo(wflDocHist, con);
        Logger.logInfo("Deleted " + wflDocHistCount + " WorkflDocHistory objects from DB");

        WRejHistEntries wflRejHistEntries = new WRejHistEntries();
        wflRejHistEntries.addInSubselect("workflowHistoryId", Types.VARCHAR, wflHistContraint);
        long wflRejHistEntriesCount = BusinessLogicRegistry.getInstance(WRejHistEntriesDao.class)
                .deleteBo(wflRejHistEntries, con);
        Logger.logInfo("Deleted " + wflRejHistEntriesCount + " WRejHistEntries objects from DB");

        FormHistory formHistory = new FormHistory();
        formHistory.addInSubselect("workflowHistoryId", Types.VARCHAR, wflHistContraint);
        long formHistoryCount = BusinessLogicRegistry.getInstance(FormHistoryService.class)
                .deleteBo(formHistory, con);
        Logger.logInfo("Deleted " + formHistoryCount + " FormHistory objects from DB");

        WorkflowHistory wflHist = new WorkflowHistory();
        // The parent history rows are removed by orgId only after their four child tables.
        wflHist.setOrgId(orgId);
        long wflHistCount = BusinessLogicRegistry.getInstance(WorkflowHistoryDao2.class)
                .deleteBo(wflHist, con);
        Logger.logInfo("Deleted " + wflHistCount + " WorkflowHistory objects from DB");

        //step 69: delete contactdirconfig
        long contactDirConfigCount = SecPkiSessionRegistry.getInstance().getContactDirConfigDao()
                .deleteByOrgId(orgId);
        Logger.logInfo("Deleted " + contactDirConfigCount + " ContactDirConfig objects from DB");

        //step 70: delete contactdircishare
        long contactDirShareCount = SecPkiSessionRegistry.getInstance().getContactDirShareDao()
                .deleteByOrgId(orgId);
        Logger.logInfo("Deleted " + contactDirShareCount + " ContactDirShare objects from DB");

        //last step: delete org object
        Org org = new Org();
        org.setId(orgId);
        // The org row is deleted by id last, after the rows that reference it.
        long orgCount = deleteBo(org, con);
        Logger.logInfo("Deleted " + orgCount + " Org object from DB");
        // fillCache builds new instances, so this reload drops the deleted org's short name and
        // parent entry from both caches.
        reloadCache(con);
    }

    @NotNull
    public List<Org> getChildOrgs(@NotNull Long parentOrgId, Connection con) throws SQLException {
        // Unlike getChildOrgIds, this queries the database directly and neither reads nor
        // refreshes the caches.
        if (parentOrgId == null)
            throw new NullPointerException("parentOrgId is null");
        Org org = new Org();
        org.setParentOrgId(parentOrgId);
        return findByExample(org, con);
    }

    @NotNull
    public static Long getOwnerOrgId(@NotNull Long orgId, @NotNull Connection con)
            throws StatusException {
        // Example: tenant 7 with parent 2 yields 2, and org 2, not a tenant, yields 2 itself.
        // isTenant may reload the cache, and getParentOrgId then answers from that cache.
        if (isTenant(orgId, con)) {
            return getParentOrgId(orgId, con);
        } else {
            return orgId;
        }
    }
}
