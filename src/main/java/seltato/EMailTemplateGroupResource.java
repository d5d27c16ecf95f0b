package seltato;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import welroren.bo.EMailGroup;
import welroren.bo.EMailGroupUserGrps;
import welroren.bo.EMailPattern;
import welroren.mobile.bo.GenericUserGroup;

public class EMailTemplateGroupResource extends RestRequestHandler
{

    //~ Static fields ////////////////////////////////////////////////////////

    /**
     * The basepath for REST access.
     */
    static String basePath = "/rest/v1/EMailTemplateGroup";

    //~ Instance fields //////////////////////////////////////////////////////

    /**
     * Worker object to render email patterns.
     */
    private EMailTemplateResource
    m_patternRenderer;

    //~ Methods //////////////////////////////////////////////////////////////

    /**
     * The worker that lists and renders the email patterns of a group works on the same request.
     */
    @Override
    protected void init(ServerConnection servletRequest, HttpRequest3 httpReqCont, RequestPath httpResponse, Long appId,
            AbstractServerSession status) {
        super.init(servletRequest, httpReqCont, httpResponse, appId, status);
        m_patternRenderer = new EMailTemplateResource();
        m_patternRenderer.init(servletRequest, httpReqCont, httpResponse, appId, status);
    }

    /**
     * {@inheritDoc}<br>
     *
     * Recognized GET operations are:
     * <ul>
     * <li>{@code EMailTemplateGroup}: List all email groups. You may limit the
     * groups by:<br>
     * {@code 'EMailGroupTypeId'}: the id of the email group type.<br>
     * {@code 'User'}: a user id. Limits the search to email groups
     * which are accessible by this particular user.<br>
     * {@code 'EMailGroupType'}: the enum name of the
     * {@link EMailGroupTypeService.EMailGroupTypeKind}.<br>
     * </li>
     * <li>{@code EMailTemplateGroup/%groupId%}: The details of the group with this id.</li>
     * </ul>
     *
     * @throws ErrorCodeException if the user has no rights or the request is invalid.
     */
    @Override
    protected void executeGet(final AppContext ctx, final Connection conn)
            throws SQLException, StatusException, ErrorCodeException {
        // Path counts 2 and 4 take the filtered-list branch, 1 reads the group id from the path, 0
        // lists every group the caller may see, and any other count is rejected.
        if (getParamCount() != 2 && getParamCount() != 4) {
            if (getParamCount() == 1) {
                // load group details
                this.resultMap = loadGroupDetails(getLongParam("EMailTemplateGroup"), ctx, conn);
            } else if (getParamCount() == 0) {
                // No type restriction here, so groups of every type are listed, subject to the
                // caller's list rights.
                this.resultMap = loadAccessibleGroups(null, ctx, conn);
            } else {
                throw wrongParameterCountError();
            }
        } else {
            Long groupTypeId;
            final Long userId;

            // type id, given directly or by the name of the type
            groupTypeId = getLongParam("EMailGroupTypeId");
            if (groupTypeId == null) {
                final String typeName;
                typeName = getStringParam("EMailGroupType");

                // A type id given directly takes precedence over the type name. Enum.valueOf
                // throws IllegalArgumentException for a name that is not a constant and
                // NullPointerException for a null name, so a request with neither parameter fails
                // here.
                groupTypeId = (long) EMailGroupTypeService.EMailGroupTypeKind.valueOf(typeName).getCode();
            }
            userId = getLongParam("User");
            if (userId != null) {
                this.resultMap = loadGroupsForUser(userId, groupTypeId, ctx, conn);
            } else {
                this.resultMap = loadAccessibleGroups(groupTypeId, ctx, conn);
            }
        }
    }

    /**
     * The answer of a read of the request (see {@link #executeGet}), for a resource that serves
     * the read of email groups as its own.
     */
    public Map<String, Object> executeRead(final AppContext ctx, final Connection conn)
            throws SQLException, StatusException, ErrorCodeException {
        executeGet(ctx, conn);
        return this.resultMap;
    }

    /**
     * {@inheritDoc}<br>
     *
     * Recognized POST operations are:
     * <ul>
     * <li>{@code EMailTemplateGroup/%groupId%}: Update email group</li>
     * <li>{@code EMailTemplateGroup}: Create email group
     * copy</li>
     * </ul>
     *
     * @throws SQLException Thrown if there is an error in the SQL-Statement of data access
     * @throws ErrorCodeException If the user has no rights or the request is invalid.
     */
    @Override
    protected void executePost(final AppContext ctx, final Connection conn)
            throws SQLException, StatusException, ErrorCodeException {
        if (getParamCount() == 1) {
            // GROUP ID
            this.resultMap = updateGroup(getLongParam("EMailTemplateGroup"), ctx, conn);
        } else if (getParamCount() == 0) {
            this.resultMap = createGroup(ctx, conn);
        } else {
            throw wrongParameterCountError();
        }
    }

    /**
     * {@inheritDoc}<br>
     *
     * Recognized put operations are:<br>
     * <ul>
     * <li>{@code EMailTemplateGroup/%groupId%}: delete email group.</li>
     * </ul>
     *
     * @throws SQLException Is thrown if there is an error with the SQL statement of the data.
     * @throws ErrorCodeException If the user has no rights on the group or the request is invalid.
     */
    @Override
    protected void executePut(final AppContext ctx, final Connection conn)
            throws SQLException, StatusException, ErrorCodeException {
        if (getParamCount() == 1) {
            // delete the email group
            deleteGroup(getLongParam("EMailTemplateGroup"), ctx, conn);
        } else {
            throw wrongParameterCountError();
        }
    }

    /**
     * Loads all email pattern groups(email identities) which are accessible by
     * a certain user.
     *
     * @param userId the id of the user for which to get the accessible groups.
     * @param groupTypeId optional restriction to a specific type. May be {@code null}.
     */
    private final Map<String, Object> loadGroupsForUser(
            final Long userId,
            final Long groupTypeId,
            final AppContext ctx,
            final Connection conn)
            throws ErrorCodeException, SQLException, StatusException {
        // && binds tighter than ||, so a caller may always list the groups of their own user id,
        // and needs the full list right only to list the groups of another user.
        if (userId != null && userId.equals(getSessionUserId()) ||
                AccessChecker.hasRight("welroren.secsignid.rest.v1.EMailTemplateGroup.getEMailGroupList",
                                ctx, conn)) {
            // allowAll is passed as true on both paths, including the own-user path.
            return collectGroupList(userId, groupTypeId, true, ctx, conn);
        }
        throw new ErrorCodeException("User '" + AccessChecker.getUserName() +
                "' is not allowed to get list of email groups.", 403);
    }

    /**
     * Implements the default detection of which groups to load, depending on
     * the rights of the user.
     *
     * @param groupTypeId Optional type to limit the search to.
     */
    private final Map<String, Object> loadAccessibleGroups(
            final Long groupTypeId,
            final AppContext ctx,
            final Connection conn)
            throws ErrorCodeException, SQLException, StatusException {
        // full list possible
        final boolean getFull = AccessChecker.hasRight(
                "welroren.secsignid.rest.v1.EMailTemplateGroup.getEMailGroupList", ctx, conn);
        // only accessible groups
        final boolean getAcc = AccessChecker.hasRight(
                "welroren.secsignid.rest.v1.EMailTemplateGroup.getAccessibleEMailGroupList", ctx, conn);
        if (!getFull && !getAcc) {
            throw new ErrorCodeException("User '" + AccessChecker.getUserName() +
                    "' is not allowed to get list of email groups.", 403);
        }
        // The full right wins when both rights are held; a null user id makes collectGroupList
        // return all groups of the session organization instead of a per-user list.
        if (getFull) {
            return collectGroupList(null, groupTypeId, true, ctx, conn);
        }
        if (getAcc) {
            // Holders of only the accessible right are limited to their own session user, with
            // allowAll false.
            return collectGroupList(getSessionUserId(), groupTypeId, false, ctx, conn);
        }
        throw new ErrorCodeException("User '" + AccessChecker.getUserName() +
                "' is not allowed to get list of email groups.", 403);
    }

    /**
     * Accumulates the groups to load for the caller.
     *
     * @param userId The id of the user which's email groups to obtain.
     * If {@code null} all groups of the organization are obtained.
     * @param groupTypeId id of the group type to restrict to.
     * If {@code null} the groups are not restricted by type.
     * @param allowAll passed on to the search for groups which are accessible by the given user.
     * @return A map which contains the output for the rest response.
     * @throws ErrorCodeException Thrown if the accessible groups could not be loaded.
     * @throws StatusException Thrown if an error occurs.
     * @throws SQLException Thrown if there is an error with access to the database and its data.
     */
    private final Map<String, Object> collectGroupList(
            final Long userId,
            final Long groupTypeId,
            final boolean allowAll,
            final AppContext ctx,
            final Connection conn) throws ErrorCodeException, SQLException, StatusException {
        // Insertion order keeps the groups in the order the service returned them; keys are the
        // group primary keys as strings.
        final Map<String, Object> allGroups = new LinkedHashMap<String, Object>();

        final List<EMailGroup> groups;

        // the list of accessible groups
        if (userId != null) {
            try {
                groups = BusinessLogicRegistry.getInstance(EMailGroupService.class)
                        .listAccessibleEMailGroups(userId, getSessionOrgId(), groupTypeId, allowAll, accessChecker, conn);
            } catch (final BoException cause) {
                throw createInternalError("Could not get email pattern groups which are accessible by user with ID '" +
                        userId + '\'', cause);
            }
        } else {
            groups = BusinessLogicRegistry.getInstance(EMailGroupService.class)
                    .listEMailGroupsByType(getSessionOrgId(), groupTypeId, conn);
        }

        // An empty group list yields an empty map, not null, and skips looking up the pattern
        // service.
        if (!groups.isEmpty()) {
            final EMailPatternService emailPatService;

            emailPatService = BusinessLogicRegistry.getInstance(EMailPatternService.class);
            for (final EMailGroup group: groups) {
                // Groups of every other type id are always included; type id 3 also depends on the
                // licence.
                if (group.getEMailGroupTypeId().intValue() != 3 ||
                        ctx.getLicence().isSignaturePortalLicensed()) {
                    // groups of type 3 are put to the output map only if the licence supports it.
                    final Map<String, Object> map;

                    map = EMailGroupService.buildEMailGroupMap(group, getLanguage(), ctx, conn);
                    final EMailPattern searchPat = new EMailPattern();
                    searchPat.setOrgId(getSessionOrgId());
                    searchPat.setEMailGroupId(group.getPrimaryKey());
                    {
                        // constrain the search by the pattern type
                        final EMailPattern constraintBody = new EMailPattern();
                        // Only patterns with type id 1 are counted, so numofemailpattern is not
                        // the total number of patterns in the group.
                        constraintBody.setPatternTypeId(Integer.valueOf(1));
                        try {
                            searchPat.setCompareObject(constraintBody);
                            searchPat.addCompareAttribute("eMailPttrnTypeId");
                        } catch (final BoException e) {
                            // If the constraint cannot be set, the failure is only logged and the
                            // search below still runs with whatever constraint searchPat already
                            // holds.
                            Logger.logException(e);
                        }
                    }
                    // for now, we just add the number of patterns
                    map.put("numofemailpattern", (long) emailPatService.findByExample(searchPat, conn).size());

                    // A group id that occurs twice in the list overwrites the earlier entry at its
                    // original position.
                    allGroups.put(group.getPrimaryKey().toString(), map);
                }
            }
        }

        return allGroups;
    }

    /**
     * Loads the information of the email group with the given id.
     *
     * @param groupId The id of the email group to return.
     */
    private final Map<String, Object> loadGroupDetails(final Long groupId, final AppContext ctx, final Connection conn)
            throws ErrorCodeException, SQLException, StatusException {
        // full list possible
        final boolean hasFull = AccessChecker.hasRight(
                "welroren.secsignid.rest.v1.EMailTemplateGroup.getEMailGroupDetails", ctx, conn);
        // only accessible groups
        final boolean hasAcc = AccessChecker.hasRight(
                "welroren.secsignid.rest.v1.EMailTemplateGroup.getAccessibleEMailGroupDetails", ctx, conn);

        // Rights are checked before the id, so a caller with neither right gets 403 even when the
        // id is missing.
        if (!hasFull && !hasAcc) {
            throw new ErrorCodeException("User '" + AccessChecker.getUserName() +
                                         "' is not allowed to get details of an email group", 403);
        }

        if (groupId == null) {
            throw new ErrorCodeException("Cannot get details for email group. Email group id is null.",
                                         400);
        }

        final EMailGroup group;
        group = BusinessLogicRegistry.getInstance(EMailGroupService.class)
                .getEMailGroup(groupId, getSessionOrgId(), conn);

        // Holders of the full details right count as having access to every group; otherwise
        // access is decided per group for the session user. This one flag gates both viewing and
        // accessible editing below.
        final boolean allowEditAccessible;

        // test for edit rights
        allowEditAccessible = hasFull || isGroupAccessibleByUser(getSessionUserId(), group, false, ctx, conn);
        // The full update right allows editing outright; the accessible update right allows it
        // only for a group the session user can access.
        boolean allowEdit = AccessChecker.hasRight("welroren.secsignid.rest.v1.EMailTemplateGroup.updateEMailGroup",
                                            ctx,
                                            conn);
        if (!allowEdit) {
            allowEdit = AccessChecker.hasRight(
                                        "welroren.secsignid.rest.v1.EMailTemplateGroup.updateAccessibleEMailGroup",
                                        ctx,
                                        conn) &&
                    allowEditAccessible;
        }

        // throw an exception when the user does not have rights to get detail information
        if (!hasFull) {
            if (hasAcc) {
                // A caller with only the accessible right who cannot access this group is refused
                // with 400, not 403.
                if (!allowEditAccessible) {
                    throw new ErrorCodeException("User '" + AccessChecker.getUserName() +
                                                 "' is not allowed to get details of the particular email group",
                                                 400);
                }
            } else {
                throw new ErrorCodeException("User '" + AccessChecker.getUserName() +
                                             "' is not allowed to get details of an email group",
                                             403);
            }
        }

        final Map<String, Object> theMap;

        theMap = EMailGroupService.buildEMailGroupMap(group, getLanguage(), ctx, conn);
        theMap.put("userCanEdit", allowEdit);

        final Map<String, Object> ptrn;

        ptrn = m_patternRenderer.getPatternsForLanguage(groupId, getLanguage(), ctx, conn);
        if (CollectionUtils.isMapNullOrEmpty(ptrn)) {
            // The keys are always present, with null and 0 when there are no patterns, so
            // renderGroupDetails can rely on them.
            theMap.put("emailpattern", null);
            theMap.put("numofemailpattern", 0);
        } else {
            theMap.put("emailpattern", ptrn);
            theMap.put("numofemailpattern", ptrn.size());
        }

        // add also the generic groups information to this map
        final Long builtOrgId;

        // the linked generic groups must belong to the organization of the session
        builtOrgId = getSessionOrgId();

        final List<EMailGroupUserGrps> mappings;

        mappings = BusinessLogicRegistry.getInstance(EMailGroupUserGroupMappingService.class)
                .getByEmailGroup(groupId, conn);

        if (!mappings.isEmpty()) {
            // A HashMap keyed by generic group id, so the output does not keep the mapping order.
            final Map<String, Object> genericGroups = new HashMap<String, Object>();

            for (final EMailGroupUserGrps map: mappings) {
                final GenericUserGroup userGrp;
                final Map<String, Object> userGrpMap;

                userGrp = BusinessLogicRegistry.getInstance(GenericUserGroupBo.class)
                        .findById(map.getGenericUserGroupId(), conn);
                // Every linked generic group must belong to the session organization; a single
                // foreign one fails the whole details request.
                if (!userGrp.getOrgId().equals(builtOrgId)) {
                    throw internalError("Cannot get workflow context details as it is linked to another group of a different org.");
                }
                userGrpMap = genericUserGroupToMap(userGrp, conn);
                genericGroups.put(userGrp.getPrimaryKey().toString(), userGrpMap);
            }

            theMap.put("genericgroups", genericGroups);
        } else {
            theMap.put("genericgroups", null);
        }

        return theMap;
    }

    /**
     * Determines if a certain email group is accessible by a certain user. Please
     * note that it is expected that the caller tests the rights for the group-id
     * separately.
     *
     * @throws StatusException Is thrown on security issues, which maybe raise for database issues.
     * @throws SQLException Is thrown on error of database queries.
     */
    private final boolean isGroupAccessibleByUser(
            final Long userId,
            final EMailGroup group,
            final boolean limitAccessWizard,
            final AppContext ctx,
            final Connection conn) throws StatusException, SQLException {
        // The third argument is always false, and ctx is not used; only limitAccessWizard varies
        // with the caller.
        return BusinessLogicRegistry.getInstance(EMailGroupService.class)
                .isEMailGroupAccessible(userId,
                                        group.getPrimaryKey(),
                                        false,
                                        limitAccessWizard,
                                        getSessionOrgId(),
                                        accessChecker,
                                        conn);
    }

    /**
     * Deletes the email group with the given id.
     *
     * @param groupId The id of the group to delete.
     */
    private final void deleteGroup(final Long groupId, final AppContext ctx, final Connection conn)
            throws ErrorCodeException, SQLException, StatusException {
        // full list possible
        final boolean hasFull = AccessChecker.hasRight(
                "welroren.secsignid.rest.v1.EMailTemplateGroup.deleteEMailGroup", ctx, conn);
        // only accessible groups
        final boolean hasAcc = AccessChecker.hasRight(
                "welroren.secsignid.rest.v1.EMailTemplateGroup.deleteAccessibleEMailGroup", ctx, conn);

        if (!hasFull && !hasAcc) {
            throw new ErrorCodeException("User '" + AccessChecker.getUserName() +
                                         "' is not allowed to delete an email group", 403);
        }

        // As with the other operations, rights are checked before the id, so an unauthorized
        // caller sees 403 rather than 400.
        if (groupId == null) {
            throw new ErrorCodeException("Cannot delete email group. Email group id is null.",
                                         400);
        }

        final EMailGroup group;
        // The group is looked up within the session organization; the per-group access check below
        // needs this object.
        group = BusinessLogicRegistry.getInstance(EMailGroupService.class)
                .getEMailGroup(groupId, getSessionOrgId(), conn);

        // throw an exception when the user does not have rights to delete the group
        if (!hasFull) {
            if (hasAcc) {
                if (!isGroupAccessibleByUser(getSessionUserId(), group, false, ctx, conn)) {
                    throw new ErrorCodeException("User '" + AccessChecker.getUserName() +
                                                 "' is not allowed to delete this particular email group",
                                                 400);
                }
            } else {
                throw new ErrorCodeException("User '" + AccessChecker.getUserName() +
                                             "' is not allowed to delete an email group", 403);
            }
        }

        // now we have all access-checks done
        Logger.logInfo("Delete email group with ID '" + groupId + "'.");
        // All access checks above must pass before this point; the deletion is also scoped to the
        // session organization.
        BusinessLogicRegistry.getInstance(EMailGroupService.class)
                .deleteEMailGroup(groupId, getSessionOrgId(), false, conn);
    }

    /**
     * Creates a new email group as a copy of the email group given by the
     * parameter {@code emailgroupid}, including its email patterns.
     *
     * @return The map of the new email group.
     */
    private final Map<String, Object> createGroup(final AppContext ctx, final Connection conn)
            throws ErrorCodeException, StatusException, SQLException {
        // full list possible
        final boolean hasFull = AccessChecker.hasRight(
                "welroren.secsignid.rest.v1.EMailTemplateGroup.createEMailGroup", ctx, conn);
        // only accessible groups
        final boolean hasAcc = AccessChecker.hasRight(
                "welroren.secsignid.rest.v1.EMailTemplateGroup.createAccessibleEMailGroup", ctx, conn);

        if (!hasFull && !hasAcc) {
            throw new ErrorCodeException("User '" + AccessChecker.getUserName() +
                                         "' is not allowed to create an email group", 403);
        }

        final Long groupId;

        // The source group comes from the request parameter emailgroupid, not from the path,
        // because creation is a POST without a path id.
        groupId = getLongValue(new String[]{"emailgroupid"});
        if (groupId == null) {
            throw new ErrorCodeException("Cannot create email group. No email group id was set as original.",
                                         400);
        }

        final EMailGroup group;
        group = BusinessLogicRegistry.getInstance(EMailGroupService.class)
                .getEMailGroup(groupId, getSessionOrgId(), conn);

        // throw an exception when the user does not have rights to create (copy) the group
        if (!hasFull) {
            if (hasAcc) {
                if (!isGroupAccessibleByUser(getSessionUserId(), group, false, ctx, conn)) {
                    throw new ErrorCodeException("User '" + AccessChecker.getUserName() +
                                                 "' is not allowed to use this particular email group as a template for a new email group",
                                                 400);
                }
            } else {
                throw new ErrorCodeException("User '" + AccessChecker.getUserName() +
                                             "' is not allowed to create an email group", 403);
            }
        }

        final String name;
        final String shortName;
        final String senderEMailAddress;
        final String senderSMS;
        final String description;

        // Name parameter expected
        name = getParameter(new String[]{"name"});
        if (StringUtils.isNullOrEmpty(name)) {
            throw new ErrorCodeException("Cannot update email group. Email group name is empty.",
                                         400);
        }

        // get short name
        shortName = getParameter(new String[]{"shortname"});
        if (StringUtils.isNullOrEmpty(shortName)) {
            throw new ErrorCodeException("Cannot update email group. Email group short name is empty.",
                                         400);
        }

        description = getParameter(new String[]{"description"});
        senderEMailAddress = getParameter(new String[]{"senderaddress"});
        senderSMS = getParameter(new String[]{"sendersms"});
        final EMailGroup copy;

        // get a copy of the group
        copy = BusinessLogic.copyAttributesWithPrefix(group, new EMailGroup(), null);

        // Origin and type are set from the source group after the attribute copy, so the copy
        // keeps the same defaults lineage and type. Names, description and senders come from the
        // request instead.
        copy.setOrgId(group.getOrgId());
        copy.setEMailGroupTypeId(group.getEMailGroupTypeId());
        copy.setName(name);
        copy.setShortName(shortName);
        copy.setDescription(description);
        copy.setSenderAddress(senderEMailAddress);
        copy.setSenderSms(senderSMS);
        copy.setUpdateUserId(getSessionUserId());
        copy.setUpdateDate(new Date());
        // the new group is always created enabled
        copy.setDisabled(Boolean.FALSE);
        // and is no default group: the default is the one group of its type so marked (DefaultEmailGroup)
        copy.setThemeChanged(Boolean.FALSE);
        try {
            BusinessLogicRegistry.getInstance(EMailGroupService.class).upsertBo(copy, conn);
        } catch (final BoException ex) {
            throw createInternalError("Could not update email group with ID '" + groupId + '\'', ex);
        }

        // Read only after upsertBo, so this is the key the upsert left on copy; the patterns below
        // are attached to it.
        final Long copyGroupId = copy.getPrimaryKey();
        // copy also the patterns of the groups
        final EMailPatternService emailPatService;

        emailPatService = BusinessLogicRegistry.getInstance(EMailPatternService.class);

        final List<EMailPattern> patterns;

        // Patterns are listed from the source group and then changed in place, so the source rows
        // are not touched.
        patterns = emailPatService.getByGroup(group.getPrimaryKey(), getSessionOrgId(), conn);
        if (!patterns.isEmpty()) {
            // reset the primary key and the group id
            for (final EMailPattern pattern: patterns) {
                // Clearing the primary key makes insertBoList add new rows for the copy instead of
                // addressing the source patterns.
                pattern.setEMailGroupId(copyGroupId);
                pattern.setPrimaryKey((Long) null);
            }

            // insert the copy of the patterns
            try {
                emailPatService.insertBoList(patterns, conn);
            } catch (final BoException ex) {
                throw createInternalError("Cannot copy email pattern into new email group with ID '" + copyGroupId + '\'',
                                          ex);
            }
        }

        return EMailGroupService.buildEMailGroupMap(copy, getLanguage(), ctx, conn);
    }

    /**
     * Updates the group named in the path. The generic group and reset sub-operations are chosen
     * by parameters and replace the field update.
     */
    private final Map<String, Object> updateGroup(final Long groupId,
            final AppContext ctx,
            final Connection conn) throws ErrorCodeException, StatusException, SQLException {
        // full list possible
        final boolean hasFull = AccessChecker.hasRight(
                "welroren.secsignid.rest.v1.EMailTemplateGroup.updateEMailGroup", ctx, conn);
        // only accessible groups
        final boolean hasAcc = AccessChecker.hasRight(
                "welroren.secsignid.rest.v1.EMailTemplateGroup.updateAccessibleEMailGroup", ctx, conn);

        if (!hasFull && !hasAcc) {
            throw new ErrorCodeException("User '" + AccessChecker.getUserName() +
                                         "' is not allowed to update an email group", 403);
        }

        if (groupId == null) {
            throw new ErrorCodeException("Cannot update email group. Email group id is null.",
                                         400);
        }

        final EMailGroup group;
        group = BusinessLogicRegistry.getInstance(EMailGroupService.class)
                .getEMailGroup(groupId, getSessionOrgId(), conn);

        // throw an exception when the user does not have rights to update the group
        if (!hasFull) {
            if (hasAcc) {
                if (!isGroupAccessibleByUser(getSessionUserId(), group, false, ctx, conn)) {
                    throw new ErrorCodeException("User '" + AccessChecker.getUserName() +
                                                 "' is not allowed to get update this particular email group",
                                                 400);
                }
            } else {
                throw new ErrorCodeException("User '" + AccessChecker.getUserName() +
                                             "' is not allowed to update an email group", 403);
            }
        }

        // handle the sub-execution operations
        if (hasParameter("genericgroupids")) {
            // genericgroupids takes precedence over reset, and both skip the name and short name
            // checks below.
            return updateGenericGroups(groupId, ctx, conn);
        }

        // should the email pattern of the group be reset to the default, in the given email group?
        if (hasParameter("reset")) {
            // reset the default texts, but keep the group settings (names, types,...)
            return resetGroupPatterns(groupId, ctx, conn);
        }

        final String name;
        final String shortName;
        final String senderEMailAddress;
        final String senderSMS;
        final List<String> changedColumns;
        final String description;

        // Name parameter expected
        name = getParameter(new String[]{"name"});
        if (StringUtils.isNullOrEmpty(name)) {
            throw new ErrorCodeException("Cannot update email group. Email group name is empty.",
                                         400);
        }

        // get short name
        shortName = getParameter(new String[]{"shortname"});
        if (StringUtils.isNullOrEmpty(shortName)) {
            throw new ErrorCodeException("Cannot update email group. Email group short name is empty.",
                                         400);
        }

        // the columns which are written although their new value is empty
        changedColumns = new ArrayList<String>(2);

        // An empty description, sender address or sender SMS is listed as an explicit column, so
        // the stored value is overwritten with the empty value rather than left unchanged.
        description = getParameter(new String[]{"description"});
        if (StringUtils.isNullOrEmpty(description)) {
            changedColumns.add("description");
        }
        senderEMailAddress = getParameter(new String[]{"senderaddress"});
        if (StringUtils.isNullOrEmpty(senderEMailAddress)) {
            changedColumns.add("senderAddress");
        }
        senderSMS = getParameter(new String[]{"sendersms"});
        if (StringUtils.isNullOrEmpty(senderSMS)) {
            changedColumns.add("senderSms");
        }

        // now build the where-clause and the new values of the group.
        final EMailGroup update;

        // update acts only as the where clause, holding just the primary key; values carries the
        // new column values.
        update = new EMailGroup();
        // restrict the where-clause to the primary key
        update.setPrimaryKey(groupId);

        final EMailGroup values = new EMailGroup();

        values.setName(name);
        values.setShortName(shortName);
        values.setDescription(description);
        values.setSenderAddress(senderEMailAddress);
        values.setSenderSms(senderSMS);
        values.setUpdateUserId(getSessionUserId());
        values.setUpdateDate(new Date());
        // the columns to write even though their value is empty
        if (!changedColumns.isEmpty()) {
            values.setExplicitColumns(changedColumns.toArray(new String[0]));
        }

        final long numOfUpdates;

        try {
            numOfUpdates = BusinessLogicRegistry.getInstance(EMailGroupService.class)
                    .replaceBo(values, update, conn);
        } catch (final BoException ex) {
            throw createInternalError("Could not update email group with ID '" + groupId + '\'', ex);
        }
        // Only more than one updated row is treated as an error here.
        if (numOfUpdates > 1L) {
            throw internalError("Updated " + numOfUpdates + " entries of email groups in database. Must have been exactly 1!");
        }

        final Map<String, Object> theValue;
        // build the map from the group loaded before the update and add the updated fields.
        theValue = EMailGroupService.buildEMailGroupMap(group, getLanguage(), ctx, conn);
        addBaseFields(theValue, values);

        return theValue;
    }

    /**
     * Replaces the generic user group mappings of the email group with the ids in genericgroupids.
     */
    private final Map<String, Object> updateGenericGroups(final Long groupId,
            final AppContext ctx,
            final Connection conn)
            throws ErrorCodeException, SQLException, StatusException {
        final List<Long> groupIds;

        groupIds = getLongList("genericgroupids");

        // re-set the mappings, no matter whether the list is empty or not
        final EMailGroupUserGroupMappingService mappingSrv;

        // Existing mappings are removed first, so a null or empty list leaves the group with no
        // mappings at all. Ids are added in list order as given.
        mappingSrv = BusinessLogicRegistry.getInstance(EMailGroupUserGroupMappingService.class);

        // remove existing mappings
        mappingSrv.removeByEmailGroup(groupId, conn);

        // add the new mapping
        if (CollectionUtils.isNotEmpty(groupIds)) {
            for (final Long aGrpId: groupIds) {
                mappingSrv.createMapping(groupId, aGrpId, conn);
            }
        }
        // The cache is invalidated before the reload so the details reflect the new mappings. The
        // reload repeats the details rights checks, and the mappings are already written when
        // those checks run.
        clearCache();

        // read the output from the database again
        return loadGroupDetails(groupId, ctx, conn);
    }

    /**
     * Resets the email patterns in the given email group to the defaults, except
     * for the group settings itself like (name, description, sms sender, email sender).
     * Patterns without pattern type or language are deleted.
     */
    private final Map<String, Object> resetGroupPatterns(
            final Long groupId,
            final AppContext ctx,
            final Connection conn)
            throws ErrorCodeException, SQLException, StatusException {
        // Loaded again within the session organization; its key and origin id select the defaults
        // for each pattern.
        final EMailGroup group;

        group = BusinessLogicRegistry.getInstance(EMailGroupService.class)
                .getEMailGroup(groupId, getSessionOrgId(), conn);

        // we get the current date and user to be set.
        final Date now;
        final Long updUsrId;

        now = new Date();
        updUsrId = getSessionUserId();

        final EMailPatternService patternSrv;

        patternSrv = BusinessLogicRegistry.getInstance(EMailPatternService.class);

        final List<EMailPattern> patterns;

        // All patterns of the group are listed. Those deleted below still count when collecting
        // type ids for ensurePatternsLoaded.
        patterns = patternSrv.getPatternsByGroup(groupId, null, false, getSessionOrgId(), conn);

        // clean patterns which are not resettable any more, and reset those which are resettable.
        for (final EMailPattern pattern: patterns) {
            // the pattern type id as well as the language id must be present to try to be resettable
            if (pattern.getPatternTypeId() == null || pattern.getLanguageId() == null) {
                // remove pattern which are not resettable anymore.
                Logger.logVerbose("Delete email pattern " + pattern +
                                  " because email pattern type or language id is null.");
                // Without a type or language id no default can be looked up, so such a pattern is
                // removed instead of reset.
                patternSrv.deleteBo(pattern, conn);
                continue;
            }
            // we try to load the default pattern from the server-jar
            final List<EMailPattern> resetList;

            resetList = DefaultEmailGroup.loadPatterns(pattern.getPatternTypeId(),
                                                       pattern.getLanguageId().intValue(),
                                                       group.getPrimaryKey(),
                                                       group.getOrgId(),
                                                       conn);
            // A pattern for which no default exists is left unchanged.
            if (resetList.isEmpty()) {
                continue;
            }

            // we have a valid email pattern so we reset it's values.
            Logger.logVerbose("Reset email pattern " + pattern +
                              " and update with values loaded from server jar.");
            final EMailPattern oneTemplate;

            // Only the first default found is applied, even if several are returned.
            oneTemplate = resetList.get(0);

            // now finally renew the values from the server-jar
            {
                final EMailPattern where = new EMailPattern();

                where.setPrimaryKey(pattern.getPrimaryKey());

                // Only subject, body, description and format are replaced; every other column of
                // the pattern keeps its value.
                final EMailPattern values = new EMailPattern();

                values.setSubject(oneTemplate.getSubject());
                values.setBody(oneTemplate.getBody());
                values.setDescription(oneTemplate.getDescription());
                values.setFormat(oneTemplate.getFormat());
                // set update information.
                values.setUpdateDate(now);
                values.setUpdateUserId(updUsrId);
                try {
                    final long updatedEmailPatt = patternSrv.update(values, where, conn);

                    // Addressing by primary key must hit exactly one row; any other count aborts
                    // the reset.
                    if (updatedEmailPatt != 1L) {
                        throw internalError("Updated " + updatedEmailPatt + " email pattern in database. Must be exactly 1.");
                    }
                } catch (final BoException | StatusException | SQLException theCause) {
                    throw createInternalError("Could not update email pattern in database", theCause
                            );
                }
            }
        }
        // make sure the default patterns exist for every pattern type used in the group.
        final Long ownerOrgId;

        ownerOrgId = getSessionOrgId();

        // Each distinct pattern type id of the listed patterns is checked once, so defaults
        // missing from the group are added back after the reset.
        for (final Integer emailPatId: patterns.stream()
                .map(EMailPattern::getPatternTypeId)
                .collect(Collectors.toSet())) {
            try {
                DefaultEmailGroup.ensurePatternsLoaded(groupId, emailPatId, null,
                                                       ownerOrgId,
                                                       ctx, conn);
            } catch (final IOException | StatusException | SQLException theCause) {
                throw createInternalError("Cannot check default email pattern " + emailPatId +
                        " in email group with Id '" + groupId + '\'',
                                          theCause);
            }
        }

        // Built from the group loaded before the reset; the group's own settings are not changed
        // by it.
        return toDataMap(group);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public StringBuilder getTemplateBuilder() {
        // The details view is rendered when redirect is enabled, and the group list otherwise.
        if (isRedirectEnabled()) {
            return renderGroupDetails();
        }

        return renderGroupList();
    }

    /**
     * Renders the list of all email preset groups.
     */
    private final StringBuilder renderGroupList() {
        return renderMap(this.resultMap, "emailgroup", true);
    }

    /**
     * Renders the information of one particular email preset group.
     */
    private final StringBuilder renderGroupDetails() {
        // the main template
        StringBuilder resultBuilder;

        resultBuilder = loadTemplate(
                "pattern/pattern_emailgroup_details.html");

        StringBuilder genericGroupsHtml;

        // The generic group table is only shown when loadGroupDetails marked the group as editable
        // by this user.
        if (SoapRequestUtils.isTrue(
                (Boolean) this.resultMap.get("userCanEdit"))) {
            final Map<String, Object> genericGroups;

            // May be null when the group has no mappings, because loadGroupDetails then stores
            // null.
            genericGroups = (Map<String, Object>) this.resultMap.get("genericgroups");
            genericGroupsHtml = DataTableRenderer.renderGenericGroupTable(this, genericGroups);

            final Map<String, String> genTemplVars = new HashMap<String, String>();

            genTemplVars.put("%genUserGroupListHeader%",
                             getTranslatedText("50011875"));
            genTemplVars.put("%assignGenUserGroupHeader%",
                             getTranslatedText("50010799"));
            StringUtils.replaceValues(genericGroupsHtml, genTemplVars, false);
        } else {
            // the user may not edit the group: don't show the generic groups
            genericGroupsHtml = new StringBuilder();
        }

        final StringBuilder patternView;
        final Map<String, Object> patternList;

        patternList = (Map<String, Object>) this.resultMap.get("emailpattern");
        // loadGroupDetails stores null when there are no patterns, which renders as an empty
        // section.
        if (patternList == null) {
            patternView = new StringBuilder();
        } else {
            // now get the patterns
            patternView = this.m_patternRenderer.renderTemplates(patternList.values(), true);
        }

        final Map<String, String> values;

        // Generic result markers are filled first; the entries put afterwards override any marker
        // with the same name.
        values = toStringMap(this.resultMap);
        values.replaceAll((key, value) -> StringUtils.escapeView(value));
        // add the whole pattern node (a list of parts) to ease/unify this for the template.
        values.put("%emailpatternlist%", patternView.toString());
        values.put("%genericgroupsitem%", genericGroupsHtml.toString());
        // Read from the result map separately, so its display form replaces whatever toStringMap
        // produced for it.
        values.put("%defaultsenderaddress%",
                   StringUtils.toDisplayString(
                           (String) this.resultMap.get("defaultsenderaddress")));

        StringUtils.replaceValues(resultBuilder, values, false);

        return resultBuilder;
    }

    /**
     * Returns all valid methods for this class.
     *
     * @see RestRequestHandler#getAllowedMethods
     */
    @Override
    protected Set<Integer> getAllowedMethods() {
        return allowedMethods;
    }
}
