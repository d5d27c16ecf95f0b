/*
 * Finds and assigns group-based login methods. A use case, identified by its description, has
 * login settings. Each setting links to generic user groups through GrpLoginGroup rows and lists
 * its login types as GrpLoginMethod rows. Lookups nest example conditions across these tables
 * instead of loading rows one by one. findAllowedMethods narrows the groups to those the user
 * belongs to before querying methods. assignLoginTypes writes the setting first, then the methods,
 * then the group link.
 */
package seltato;

import java.net.InetAddress;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import welroren.mobile.bo.GenericUserGroup;
import welroren.mobile.bo.GrpLoginGroup;
import welroren.mobile.bo.GrpLoginMethod;
import welroren.mobile.bo.GrpLoginSetting;
import welroren.mobile.bo.GrpLoginUseCase;
import welroren.mobile.bo.LoginType;
import welroren.workflow.bo.UserGroupIpRange;

public class GrpLoginMethodDao extends BusinessLogic<GrpLoginMethod> {
    public GrpLoginMethodDao(AppContext context, SecAppServerThread session) {
        super(context, session);
    }

    @Override
    protected GrpLoginMethod newBo() {
        return new GrpLoginMethod();
    }

    @NotNull
    public List<GrpLoginMethod> findAllowedMethods(String useCaseIdentifier, String userName, InetAddress clientIP, List<UserGroupIpRange> ipRanges, SecSignSession session, Long orgId, Connection conn) throws StatusException, SQLException, BoException, AnnotationFieldException, QbePatternConditionException {
        // The session parameter shadows the inherited field and selects the cached resolver. The
        // map keys are the generic user group ids bound to the use case, each with its directory
        // groups.
        UserGroupResolver directory = UserGroupResolver.fromCache(session, orgId).selectAll();
        Map<Long, Set<DirectoryGroup>> groupSets = directory.getGroupSetsByIds(findGenericUserGroupIds(useCaseIdentifier, conn));
        Set<Long> groupIds = new HashSet<>();
        for (Map.Entry<Long, Set<DirectoryGroup>> group : groupSets.entrySet()) {
            // A group id is kept when the user belongs to any of its directory groups, checked
            // with the client IP and IP ranges.
            if (directory.isMemberOfAnyGroup(userName, null, group.getValue(), clientIP, ipRanges, conn, false)) {
                groupIds.add(group.getKey());
            }
        }
        // No matching group means no allowed methods, so the method query is skipped and an empty
        // list is returned.
        if (CollectionUtils.isNotEmpty(groupIds)) {
            return findByUseCaseAndGroups(useCaseIdentifier, groupIds, conn);
        }
        return Collections.emptyList();
    }

    @NotNull
    public List<GrpLoginMethod> findForUserGroups(String useCaseIdentifier, Long secSignOrgId, Long inGenericUserGroupId, Connection conn) throws StatusException, SQLException, AnnotationFieldException, QbePatternConditionException, BoException {
        GenericUserGroupBo genericUserGroupDal = new GenericUserGroupBo(this.context, this.session);
        // The org id is passed first, then the group id. The returned groups are reduced to
        // distinct ids before the method query.
        List<GenericUserGroup> groupIds = genericUserGroupDal.findByIdAndOrg(secSignOrgId, inGenericUserGroupId, conn);
        if (groupIds.isEmpty()) {
            return Collections.emptyList();
        }
        return findByUseCaseAndGroups(useCaseIdentifier, groupIds.stream().map(group -> {
            return group.getId();
        }).distinct().collect(Collectors.toList()), conn);
    }

    /**
     * Selects methods whose setting belongs to the use case with the given description and is
     * linked by a GrpLoginGroup row to one of the given group ids. Each inner example receives a
     * select-columns object with a single field set to 0L.
     */
    private final List<GrpLoginMethod> findByUseCaseAndGroups(String useCaseIdentifier, Collection<Long> userGroupIds, Connection conn) throws AnnotationFieldException, QbePatternConditionException, BoException, SQLException {
        GrpLoginMethod loginMethod = new GrpLoginMethod();
        GrpLoginSetting loginSetting = new GrpLoginSetting();
        loginSetting.setId((Long) 0L);
        GrpLoginSetting loginSettingParent = new GrpLoginSetting();
        loginSettingParent.setTableName("GrpLoginSetting");
        loginSettingParent.setSelectColumns(loginSetting);
        GrpLoginUseCase useCaseParent = new GrpLoginUseCase();
        useCaseParent.setId((Long) 0L);
        GrpLoginUseCase loginUseCase = new GrpLoginUseCase();
        loginUseCase.setTableName("GrpLoginUseCase");
        loginUseCase.setSelectColumns(useCaseParent);
        loginUseCase.setDescription(useCaseIdentifier);
        // The setting must point to a use case id from the description sub-query.
        loginSettingParent.addCondition("grpLoginUseCaseId", 12, loginUseCase);
        GrpLoginGroup loginGroup = new GrpLoginGroup();
        GrpLoginGroup loginGroupParent = new GrpLoginGroup();
        loginGroupParent.setGrpLoginSettingId((Long) 0L);
        loginGroup.setTableName("GrpLoginGroup");
        loginGroup.setSelectColumns(loginGroupParent);
        // Group links restricted to the given ids yield setting ids, which the setting's own id is
        // then compared against.
        loginGroup.addCondition("genericUserGroupId", 12, userGroupIds);
        loginSettingParent.addCondition("grpLoginSettingId", 12, loginGroup);
        // Both callers return early when there are no groups, so userGroupIds reaching this query
        // is non-empty.
        loginMethod.addCondition("grpLoginSettingId", 12, loginSettingParent);
        return findByExample(loginMethod, conn);
    }

    public void assignLoginTypes(GenericUserGroup userGroup, List<Long> loginTypes, String useCase, Connection conn) throws AnnotationFieldException, QbePatternConditionException, BoException, StatusException, SQLException, LookupException {
        // Null or empty type lists are rejected before anything is written.
        if (CollectionUtils.isNullOrEmpty(loginTypes)) {
            throw new StatusException("Missing group login type ids");
        }
        GrpLoginUseCase loginUseCase = new GrpLoginUseCase();
        loginUseCase.setDescription(useCase);
        List<GrpLoginUseCase> grpLoginUseCases = new GrpLoginUseCaseDao(this.context, this.session).findByExample(loginUseCase, conn);
        if (grpLoginUseCases.isEmpty()) {
            throw new StatusException("Group login use case description not found: " + useCase);
        }
        // When several use cases share the description, the first one returned is used.
        GrpLoginUseCase grpLoginUseCase = grpLoginUseCases.get(0);
        GrpLoginSettingDao loginSettingDal = new GrpLoginSettingDao(this.context, this.session);
        GrpLoginSetting loginSetting = new GrpLoginSetting();
        // Each type id is turned into its label and joined with ", ", e.g. group Admins and use
        // case X give "Admins for usecase X and login types " followed by the labels.
        String loginTypeLabels = loginTypes.stream().map(loginType -> {
            return LoginType.getLabel(loginType.intValue());
        }).collect(Collectors.joining(", "));
        loginSetting.setDescription(userGroup.getName() + " for usecase " + useCase + " and login types " + loginTypeLabels);
        loginSetting.setGrpLoginUseCaseId(grpLoginUseCase.getId());
        // The setting is upserted first because the method rows and the group link below read
        // loginSetting.getId() afterwards.
        loginSettingDal.upsertBo(loginSetting, conn);
        GrpLoginMethodDao loginMethodDal = new GrpLoginMethodDao(this.context, this.session);
        List<GrpLoginMethod> loginMethods = new ArrayList<>();
        for (Long loginTypeId : loginTypes) {
            GrpLoginMethod loginMethodEntry = new GrpLoginMethod();
            loginMethodEntry.setGrpLoginSettingId(loginSetting.getId());
            loginMethodEntry.setLoginType(loginTypeId);
            loginMethodEntry.setPriority(1);
            loginMethods.add(loginMethodEntry);
        }
        loginMethodDal.insertBoList(loginMethods, conn);
        GrpLoginGroupDao grpLoginGroupDal = new GrpLoginGroupDao(this.context, this.session);
        GrpLoginGroup gLgroupEntry = new GrpLoginGroup();
        gLgroupEntry.setGrpLoginSettingId(loginSetting.getId());
        gLgroupEntry.setGenericUserGroupId(userGroup.getId());
        grpLoginGroupDal.upsertBo(gLgroupEntry, conn);
    }

    /**
     * Returns the generic user group ids linked through settings to the use case with the given
     * description. An id linked by several settings can appear more than once, and an empty list
     * means none.
     */
    public List<Long> findGenericUserGroupIds(String useCase, Connection conn) throws StatusException {
        try {
            GrpLoginUseCase grpLoginUseCase = new GrpLoginUseCase();
            grpLoginUseCase.setDescription(useCase);
            GrpLoginUseCase parentUseCase = new GrpLoginUseCase();
            parentUseCase.setGrpLoginUseCaseId((Long) 0L);
            grpLoginUseCase.setSelectColumns(parentUseCase);
            grpLoginUseCase.setTableName("GrpLoginUseCase");
            GrpLoginSetting gLoginSetting = new GrpLoginSetting();
            GrpLoginSetting parentLoginSetting = new GrpLoginSetting();
            parentLoginSetting.setGrpLoginSettingId((Long) 0L);
            gLoginSetting.setSelectColumns(parentLoginSetting);
            // The chain runs from use case description to use case id, then to setting id, then to
            // the group's genericUserGroupId.
            gLoginSetting.addCondition("GRPLOGINUSECASEID", 12, grpLoginUseCase);
            gLoginSetting.setTableName("GrpLoginSetting");
            GrpLoginGroup loginGroup = new GrpLoginGroup();
            GrpLoginGroup parentLoginGroup = new GrpLoginGroup();
            parentLoginGroup.setGenericUserGroupId((Long) 0L);
            loginGroup.setSelectColumns(parentLoginGroup);
            loginGroup.addCondition("GRPLOGINSETTINGID", 12, gLoginSetting);
            List<GrpLoginGroup> loginGroupList = new GrpLoginGroupDao(this.context, this.session).findByExample(loginGroup, conn);
            if (!loginGroupList.isEmpty()) {
                return (List) loginGroupList.stream().map(group -> {
                    return group.getGenericUserGroupId();
                }).collect(Collectors.toList());
            }
            return Collections.emptyList();
        } catch (BoException | SQLException bo) {
            throw new StatusException("Error while fetching all generic user groups for use case " + useCase + " Reason: " + bo.getLocalizedMessage(), bo);
        }
    }
}
