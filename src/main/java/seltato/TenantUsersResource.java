/*
 * Serves a tenant organisation's users as REST data and as HTML. The tenant org id is always the
 * first path segment. A GET with one segment lists the tenant's users, and a GET with three
 * segments (`SecSignId`/{id}) returns one user's groups and payment data. A POST with the same
 * three segments updates either groups or the user type, and a PUT with two segments deletes a
 * comma-separated list of IDs. Each action first checks, through
 * `OrgTenantUtils.checkTenantOfOrg`, that the org is a tenant of the caller's effective org, and
 * then checks access rights. The execute methods fill `resultMap`. `getTemplateBuilder` then
 * dispatches on the same segment pattern to `renderList` or `renderDetails`, which consume that
 * map. `getRedirectUrl` sends list requests to the organisation page and detail requests back to
 * the list.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import welroren.mobile.bo.PaymentUserInfo;
import welroren.mobile.bo.SecSignID;
import welroren.user.bo.AllSecSignIDUse;
import welroren.user.bo.UserGroup;
import welroren.user.bo.UserStatus;

public class TenantUsersResource extends RestRequestHandler {

    // /rest/v1/TenantUsers/{tenantorgid}
    // -> list of all tenant users
    //
    // /rest/v1/TenantUsers/{tenantorgid}/SecSignId/{secsignid}
    // -> details of a specific secsign id


    @Override
    protected Set<Integer> getAllowedMethods() {
        return allowedMethods;
    }

    @Override
    protected void executeGet(AppContext appContext, Connection connection)
            throws SQLException, StatusException, ErrorCodeException {

        // All three verbs dereference `accessChecker`, so a request without one fails here with a
        // `NullPointerException`.
        Objects.requireNonNull(accessChecker, "Session is null.");

        boolean allow;

        // The list right is needed for every GET, including detail requests, which need a second
        // right further down.
        allow = accessChecker.hasAccess("welroren.secsignid.rest.v1.TenantUsers.getTenantUsers", (RequestContext) appContext, connection);

        if (!allow) {
            throw new ErrorCodeException("User is not allowed to get tenant users", 403);
        }

        Long orgId = getParamLong(0);
        // The tenant relation is checked before any data is loaded, so a foreign org id fails
        // here.
        OrgTenantUtils.checkTenantOfOrg(orgId, getEffectiveOrgId(), connection);


        if (isRedirectEnabled() && (getParamCount() == 1)) {
            this.resultMap = loadUserList(orgId,  appContext, connection);
            // Besides the user entries, `resultMap` holds two extra keys for the template.
            // `renderList` removes both keys before it counts and iterates the users.
            resultMap.put("orgshortname" , OrgDao.getShortName(orgId, connection));

            // remember the current org id for the template
            resultMap.put("orgid", String.valueOf(orgId));
            return;
        }


        // If the details right is missing, a three-segment request skips the branch below and ends
        // in `wrongParameterCountError`, not in a 403.
        allow = accessChecker.hasAccess("welroren.secsignid.rest.v1.TenantUsers.getTenantUserDetails", (RequestContext) appContext, connection);
        if (allow) {
            if (isRedirectEnabled() && (getParamCount() == 3) && ("SecSignId".equalsIgnoreCase(getParam(1)))) {
                SecSignID secSignID = SecPkiSessionRegistry.getInstance().getSecSignIdService().findSecSignId(getParam(2), orgId, true);
                // The details map has a single key, the user name. `renderDetails` reads that
                // first entry after it removes "secsignid" and "orgid".
                this.resultMap = buildUserDetails(secSignID, orgId, appContext, connection);

                // remember the current secsignid and orgid for the template
                resultMap.put("secsignid", getParam(2));
                resultMap.put("orgid", String.valueOf(orgId));
                return;
            }
        }

        throw wrongParameterCountError();
    }


    private final Map<String, Object> buildUserDetails(SecSignID secSignID, Long orgId, AppContext appContext, Connection connection)
            throws ErrorCodeException, SQLException, StatusException {

        // The user's data is nested one level down, as {userName: {"groups": ...,
        // "paymentuserinfo": ...}}.
        Map<String, Object> result = new HashMap<String, Object>();
        Map<String, Object> map = new HashMap<String, Object>();

        map.put("groups",
                buildGroupMap(secSignID, appContext, connection));
        map.put("paymentuserinfo",
                buildPaymentInfo(secSignID, appContext, connection));
        result.put(secSignID.getUserName(), map);

        return result;
    }


    private final Map<String, Object> loadUserList(Long orgId, AppContext appContext, Connection connection)
            throws SQLException {

        SecSignIdUseService useService = new SecSignIdUseService(appContext, getAuthContext());
        AllSecSignIDUse filter = new AllSecSignIDUse();
        filter.setOrgId(orgId);
        // The service returns the uses sorted by user name, and the `LinkedHashMap` keeps that
        // order for rendering.
        filter.setSortOrder("userName ASC");

        List<AllSecSignIDUse> uses = useService.listSecSignIdUses(filter, connection);
        Map<String, Object> result = new LinkedHashMap<String, Object>();

        if (uses.isEmpty()) {
            return result;
        }

        for (AllSecSignIDUse use : uses) {
            String userName = use.getUserName();
            HashMap<String, Object> map = new HashMap<String, Object>();
            map.put("name", userName);

            // Each status is built from the type id alone and converted to a map, which
            // `renderList` later reads through `addStatusFields`.
            UserStatus status = new UserStatus();
            status.setUserStatusTypeId(use.getUserStatusTypeId());
            map.put("status", userStatusToMap(status, appContext, connection, false));

            Map<String, Object> profileMap = new HashMap<String, Object>();
            profileMap.put("firstname", use.getFirstName());
            profileMap.put("lastname", use.getLastName());
            profileMap.put("emailaddress", use.getEmailAddress());
            profileMap.put("mobilphonenr", use.getMobilPhoneNr());
            profileMap.put("datecreated", use.getDateCreated());
            profileMap.put("lastlogindate", use.getLastLoginDate());
            profileMap.put("useridid", use.getUserIdId());
            // `lastlogindatetime` holds epoch milliseconds, or 0 when the user has never logged
            // in.
            if (use.getLastLoginDate() != null) {
                profileMap.put("lastlogindatetime", use.getLastLoginDate().getTime());
            } else {
                profileMap.put("lastlogindatetime", 0);
            }
            map.put("idprofile", profileMap);
            // Keys are lower-cased, so two names that differ only in case share one entry, and the
            // later one wins. The original spelling stays in "name".
            result.put(userName.toLowerCase(), map);
        }

        return result;
    }


    private final @NotNull Map<String, Object> buildGroupMap(final @NotNull SecSignID secSignID, final AppContext appContext, final Connection connection)
            throws SQLException, StatusException, ErrorCodeException {
        Map<String, Object> result = new HashMap<>();
        // All groups of the user id are loaded first and then filtered to the ID's own org. The
        // results are keyed by group name, so equal names overwrite each other.
        List<UserGroup> all = BusinessLogicRegistry.getInstance(UserGroupDao2.class).findByUserIdWithOptions(secSignID.getUserIdId(), false, true, connection);
        List<UserGroup> filtered = SecPkiSessionRegistry.getInstance().getUserGroupLoader().filterByOrg(all, secSignID.getOrgId());
        for (UserGroup userGroup : filtered) {
            Map<String, Object> map = userGroupToMap(userGroup, connection);
            result.put(userGroup.getName(), map);
        }

        return result;
    }


    private static Map<String, Object> paymentUserInfoToMap(PaymentUserInfo info) {
        return toDataMap(info);
    }


    private final @NotNull Map<String, Object> buildPaymentInfo(final @NotNull SecSignID secSignID, final AppContext appContext, final Connection connection) throws ErrorCodeException {

        PaymentUserInfoDao dao = SecPkiSessionRegistry.getInstance().getPaymentUserInfoDao();
        CntngntUserTypeService service = SecPkiSessionRegistry.getInstance().getCntngntUserTypeService();
        try {
            // A user without a stored record gets an empty `PaymentUserInfo`, so the details
            // always carry a payment map.
            PaymentUserInfo info = dao.findPaymentUserInfo(secSignID.getUserIdId(), secSignID.getOrgId());
            if (info == null) {
                info = new PaymentUserInfo();
            }
            Map<String, Object> result = paymentUserInfoToMap(info);

            // The user-type titles come from the owner org of the ID's org. They are requested in
            // German when the request language is "de".
            Long ownerOrgId = OrgDao.getOwnerOrgId(secSignID.getOrgId(), connection);
            result.put("usertypeidtotitlemap", service.getNameMapByOrgId(ownerOrgId, "de".equals(getLanguage()), true));

            return result;
        } catch (DaoException | StatusException e) {
            throw new ErrorCodeException("Can't get paymentuserinfo", 500, e);
        }
    }


    @Override
    protected void executePost(AppContext appContext, Connection connection)
            throws SQLException, StatusException, ErrorCodeException {

        Objects.requireNonNull(accessChecker, "Session is null.");

        Long orgId = getParamLong(0);
        OrgTenantUtils.checkTenantOfOrg(orgId, getEffectiveOrgId(), connection);

        // A POST is accepted only for the three-segment detail path. The "update" parameter
        // chooses what changes: null falls through to the parameter error, and an unknown value
        // gets a 403.
        if (isRedirectEnabled() && (getParamCount() == 3) && ("SecSignId".equalsIgnoreCase(getParam(1)))) {
            String updateItem = getParameter(new String[]{"update"});
            if ("groups".equalsIgnoreCase(updateItem)) {
                boolean allow = false;
                allow = accessChecker.hasAccess("welroren.secsignid.rest.v1.TenantUsers.updateTenantUserGroups", (RequestContext) appContext, connection);
                if (!allow) {
                    throw new ErrorCodeException("User is not allowed to update tenant groups", 403);
                }

                // Group updates need two rights, the tenant-specific one and the general
                // role-update right. Each right has its own 403 message.
                if (!accessChecker.hasAccess("welroren.secsignid.rest.v1.SecSignId.updateUserRole", (RequestContext) appContext, connection)) {
                    throw new ErrorCodeException("User '" + accessChecker.getUserName() + "' is not allowed to update secsign id usergroups.", 403);
                }
                SecSignID secSignID = SecPkiSessionRegistry.getInstance().getSecSignIdService().findSecSignId(getParam(2), orgId, true);
                // The "groups" list is handed to `updateUserGroups`, which is scoped to the tenant
                // org.
                List<String> groupList = getStringList("groups");
                SecPkiSessionRegistry.getInstance().getGroupAssignmentService().updateUserGroups(secSignID.getUserIdId(),
                        groupList, false, true, orgId, getAuthContext());
                return;
            } else if ("cntngntUserTypeId".equalsIgnoreCase(updateItem)) {
                boolean allow = false;
                allow = accessChecker.hasAccess("welroren.secsignid.rest.v1.TenantUsers.updateTenantUserType", (RequestContext) appContext, connection);
                if (!allow) {
                    throw new ErrorCodeException("User is not allowed to update cntngntUserTypeId", 403);
                }
                SecSignID secSignID = SecPkiSessionRegistry.getInstance().getSecSignIdService().findSecSignId(getParam(2), orgId, true);

                Long cntngntUserTypeId = getLongValue(new String[]{"cntngntUserTypeId"});
                // "setaccessrights" is read as a flag and passed with the new type id to
                // `updateUserType`.
                boolean setRights = isParamTrue("setaccessrights");

                SecPkiSessionRegistry.getInstance().getUserTypeService().updateUserType(secSignID, cntngntUserTypeId, setRights);
                return;
            } else if (updateItem != null){
                throw new ErrorCodeException("Updating " + updateItem + " for a tenant user is not implemented currently", 403);
            }
        }

        throw wrongParameterCountError();
    }


    @Override
    protected void executePut(AppContext appContext, Connection connection)
            throws SQLException, StatusException, ErrorCodeException {
        Objects.requireNonNull(accessChecker, "Session is null.");

        Long orgId = getParamLong(0);
        OrgTenantUtils.checkTenantOfOrg(orgId, getEffectiveOrgId(), connection);

        // A PUT is used for deletion. It needs two segments and, like the group update, two
        // separate rights.
        if (isRedirectEnabled() && (getParamCount() == 2)) {

            boolean allow = accessChecker.hasAccess("welroren.secsignid.rest.v1.TenantUsers.deleteTenantUser", (RequestContext) appContext, connection);
            if (!allow) {
                throw new ErrorCodeException("User is not allowed to delete tenant users", 403);
            }

            if (!accessChecker.hasAccess("welroren.secsignid.rest.v1.SecSignId.deleteSecSignId", (RequestContext) appContext, connection)) {
                throw new ErrorCodeException("User '" + accessChecker.getUserName() + "' is not allowed to delete a SecSign ID.", 403);
            }

            // The second segment can hold several IDs: "a,b" deletes a and then b. A failure stops
            // the loop, so IDs already deleted stay deleted and the later ones are not attempted.
            String[] secsignids = getParam(1).split(",");
            for (String secsignid : secsignids) {
                Logger.logInfo("Delete secsign id  '" + secsignid + "' for tenant " + orgId);
                try {
                    getIdServerClient().deleteSecSignId(secsignid, orgId, false, null, connection);
                } catch (CodedAuthException e) {
                    throw new ErrorCodeException(e.getMessage(), e);
                }
            }
            return;
        }

        throw wrongParameterCountError();
    }


    @Override
    public StringBuilder getTemplateBuilder() {
        // The same segment patterns as `executeGet` pick the renderer. Any other path returns
        // null.
        if (isRedirectEnabled() && getParamCount() == 1) {
            return renderList();
        }
        if (isRedirectEnabled() && (getParamCount() == 3) && ("SecSignId".equalsIgnoreCase(getParam(1)))) {
            return renderDetails();
        }

        return null;
    }


    protected StringBuilder renderList() {
        StringBuilder buf = new StringBuilder();
        StringBuilder itemBuf;

        // The page starts with the create-form pattern, followed by the tenant list header.
        buf.append(getPatternText("pattern/pattern_secsignid_create_secsignid.html"));

        buf.append(getPatternText("pattern/pattern_secsignid_list_tenant.html"));

        Map<String, String> map = toStringMap(null);
        // Removing the metadata keys first makes `resultMap.size()` equal the number of users,
        // which becomes `%meta%`.
        map.put("%org%", (String) resultMap.remove("orgshortname"));
        map.put("%tenantOrgId%", (String) resultMap.remove("orgid"));
        map.put("%meta%", String.valueOf(resultMap.size()));

        buf.append(getPatternText("pattern/pattern_listview_start.html"));
        buf.append(getPatternText("pattern/pattern_secsignid_listhead.html"));
        if (resultMap.isEmpty()) {
            // empty result
            buf.append(getPatternText("pattern/pattern_listview_empty.html"));
            // Placeholders in the header and empty-list parts are filled before any item is
            // appended, so item lines are filled separately below.
            StringUtils.fillPlaceholders(buf, map);
        } else {
            StringUtils.fillPlaceholders(buf, map);

            List<String> keys = new ArrayList<String>(resultMap.keySet());

            Map<String, Object> data;

            itemBuf = getPatternText("pattern/pattern_secsignid_listitem.html");
            Object object = null;
            String secSignID;
            for (String key : keys) {
                object = resultMap.get(key);
                // Only `HashMap` values are rendered, which matches the entries built by
                // `loadUserList`.
                if (object instanceof HashMap) {
                    data = (Map<String, Object>) object;
                    secSignID = (String) data.get("name");
                    map = toStringMap((Map<String, Object>) data.get("idprofile"));
                    // Both URLs point to the detail path. For example, with first segment "42" and
                    // user name n, each becomes basePath + "/42/SecSignId/" + the URL-encoded n.
                    map.put("%details_url%", getBasePath() + '/' + getParam(0) + "/SecSignId/" + StringUtils.encodeUrlPart(secSignID));
                    map.put("%itemresturl%", getBasePath() + '/' + getParam(0) + "/SecSignId/" + StringUtils.encodeUrlPart(secSignID));

                    Map<String, Object> statusMap = (Map<String, Object>) data.get("status");
                    addStatusFields(map, statusMap);
                    // The shadow flag is true if either the status map or the user's own data has
                    // a "shadow" entry.
                    map.put("%shadowuserstatus%", Boolean.toString(statusMap.get("shadow") != null || data.get("shadow") != null));

                    // Each item gets a fresh copy of the item pattern, so filled values never leak
                    // into the next row. `%secsignid%` is replaced separately afterwards.
                    StringBuilder oneLine = new StringBuilder(itemBuf);
                    StringUtils.fillPlaceholders(oneLine, map);

                    StringUtils.replacePlaceholders(oneLine, Collections.singletonMap("%secsignid%", secSignID), null, null, true, false);
                    buf.append(oneLine);
                }
            }
        }
        buf.append(getPatternText("pattern/pattern_listview_end.html"));
        return buf;
    }


    /**
     * The details render one map, the user's groups keyed by group name: the rows of the list of
     * the template's name, as the details of a SecSign ID list its groups.
     */
    @Override
    @SuppressWarnings("unchecked")
    protected StringBuilder renderMap(Map<String, ?> objects, String template, boolean renderRest) {
        return DataTableRenderer.render(this, (Map<String, Object>) objects, null, template, false, false);
    }

    @SuppressWarnings("unchecked")
    protected StringBuilder renderDetails() {
        // As in `renderList`, the two template keys are removed so that the user's entry is left
        // at index 0.
        Map<String, String> map = toStringMap(null);
        map.put("%secsignid%", (String) resultMap.remove("secsignid"));
        map.put("%tenantOrgId%", (String) resultMap.remove("orgid"));

        StringBuilder buf = getPatternText("pattern/pattern_secsignid_details_tenant.html");

        List<String> keys = new ArrayList<>(resultMap.keySet());
        List<Object> values = new ArrayList<>(resultMap.values());

        String secsignid = keys.get(0);
        Map<String, Object> data = (Map<String, Object>) values.get(0);

        // Without a "groups" entry the group section is left out entirely. Otherwise the groups
        // are rendered between the list start and end patterns.
        Map<String, Object> groupMap = (Map) data.get("groups");
        StringBuilder groupBuf;
        if (groupMap == null) {
            groupBuf = new StringBuilder();
        } else {
            groupBuf = getPatternText("pattern/pattern_details_groups_list.html");
            groupBuf.append(renderMap(groupMap, "usergroup", false));
            groupBuf.append(getPatternText("pattern/pattern_details_groups_list_end.html"));
        }
        buf.append(groupBuf);

        Map<String, Object> paymentuserinfoMap = (Map) data.get("paymentuserinfo");
        StringBuilder puiBuff;
        if (paymentuserinfoMap == null) {
            puiBuff = new StringBuilder();
        } else {
            puiBuff = getPatternText("pattern/pattern_details_paymentuserinfo.html");

            Map<String, String> puiMap = new HashMap<>();
            puiMap.put("%stripecustomerid%", (String) paymentuserinfoMap.get("stripecustomerid"));
            Long cntngntUserTypeId = (Long) paymentuserinfoMap.get("cntngntusertypeid");
            Map<Long, String> usertypeidtotitleMap = (Map) paymentuserinfoMap.get("usertypeidtotitlemap");

            // The option list always starts with an empty option, which is selected when no user
            // type id is stored. For example, with titles {1: "A", 2: "B"} and id 2, the output is
            // three options, and only value 2 is selected.
            String puiUserTypeOptions = "";
            boolean noneSelected = (cntngntUserTypeId == null);
            puiUserTypeOptions += "<option value=\"\" " + (noneSelected ? "selected" : "") + "></option>";

            for (Long userTypeId : usertypeidtotitleMap.keySet()) {
                boolean selected = userTypeId.equals(cntngntUserTypeId);
                puiUserTypeOptions += "<option value=\"" + userTypeId + "\" " + (selected ? "selected" : "") + ">"
                        + usertypeidtotitleMap.get(userTypeId) + "</option>";
            }

            puiMap.put("%cntngntusertypeid%", puiUserTypeOptions);
            StringUtils.replacePlaceholders(puiBuff, puiMap, false);
        }
        buf.append(puiBuff);

        // Page-level placeholders are replaced last, after the group and payment parts have been
        // appended to `buf`.
        StringUtils.replacePlaceholders(buf, map, false);
        return buf;
    }




    @Override
    public String getRedirectUrl(AppContext appContext, Connection connection) {
        if (isRedirectEnabled() && getParamCount() == 1) {
            // After a list request, the redirect goes to the tenant's organisation page. After a
            // detail request, it goes back to that tenant's user list.
            return "/rest/v1/Organization/" + getParamLong(0);
        }
        if (isRedirectEnabled() && (getParamCount() == 3) && ("SecSignId".equalsIgnoreCase(getParam(1)))) {
            return "/rest/v1/TenantUsers/" + getParamLong(0);
        }
        return super.getRedirectUrl(appContext, connection);
    }
}
