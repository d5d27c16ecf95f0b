/*
 * Reads, creates, updates and deletes an organization's group templates, together with their links
 * to generic user groups, which are stored as GrpTmpltGenGrp rows through GrpTmpltGenGrpDao. The
 * two read methods query the template rows by org and then call loadGenericUserGroups on each
 * result to fill in both the linked groups and their ids. Create and update first write the
 * template row and then call replaceGroupUserGroups. That method drops every existing link row of
 * the template and inserts one row per id in getGenericUserGroupIdsList, so the caller's list
 * becomes the full set of links. Deletion removes the link rows before the template row itself.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.LinkedList;
import java.util.List;
import java.util.stream.Collectors;

import welroren.mobile.bo.GenericUserGroup;
import welroren.user.bo.GroupTemplate;
import welroren.user.bo.GrpTmpltGenGrp;

public class GroupTemplateDao extends BusinessLogic<GroupTemplate>
{
    public GroupTemplateDao(AppContext ctx, SecAppServerThread pt)
    {
        super(ctx, pt);
    }

    @Override
    protected GroupTemplate newBo()
    {
        return new GroupTemplate();
    }

    /**
     * Matching on both id and orgId means a template of another organization is never returned.
     * Only the first match is loaded with its groups, and null means nothing matched.
     */
    public GroupTemplate getGroupTemplate(Long id, Long orgId, Connection conn) throws SQLException, StatusException
    {
        if (orgId == null)
        {
            throw new StatusException("No orgId was provided.");
        }

        GroupTemplate container = new GroupTemplate();
        container.setOrgId(orgId);
        container.setId(id);
        List<GroupTemplate> results = findByExample(container, conn);
        if (results.isEmpty())
        {
            return null;
        }

        GroupTemplate groupTemplate = results.get(0);
        loadGenericUserGroups(groupTemplate, conn);

        return groupTemplate;
    }

    public void loadGenericUserGroups(GroupTemplate groupTemplate, Connection conn) throws SQLException
    {
        // Fetches the generic user groups associated with the template id through
        // GrpTmpltGenGrpDao.
        List<GenericUserGroup> genericUserGroups = fetchAssociated(new GenericUserGroup(), groupTemplate.getId(),
                new GrpTmpltGenGrpDao(context, this.session), conn);

        // Both lists are set to fresh empty lists instead of being left unset, so a loaded
        // template never carries a null groups or ids list.
        if (genericUserGroups == null || genericUserGroups.isEmpty())
        {
            groupTemplate.setGenericUserGroupIdsList(new LinkedList<>());
            groupTemplate.setGenericUserGroups(new LinkedList<>());
            return;
        }

        // The ids are collected in the same order as the groups, so index i of both lists refers
        // to the same group.
        List<Long> genericUserGroupIds = genericUserGroups.stream()
                .map(Entity::getId)
                .collect(Collectors.toList());
        groupTemplate.setGenericUserGroups(genericUserGroups);
        groupTemplate.setGenericUserGroupIdsList(genericUserGroupIds);
    }

    public List<GroupTemplate> getGroupTemplates(Long orgId, Connection conn) throws StatusException, SQLException
    {
        if (orgId == null)
        {
            throw new StatusException("No orgId was provided.");
        }

        GroupTemplate container = new GroupTemplate();
        container.setOrgId(orgId);
        List<GroupTemplate> results = findByExample(container, conn);

        // A null or empty result is handed back unchanged, so callers may receive null here.
        if (results == null || results.isEmpty())
        {
            return results;
        }

        for (GroupTemplate groupTemplate : results)
        {
            loadGenericUserGroups(groupTemplate, conn);
        }
        return results;
    }

    public void updateGroupTemplate(GroupTemplate groupTemplate, Long orgId, Connection conn)
            throws LookupException, StatusException, SQLException, BoException
    {
        if (orgId == null)
        {
            throw new StatusException("No orgId was provided.");
        }

        if (groupTemplate == null || groupTemplate.getId() == null)
        {
            throw new StatusException("No valid groupTemplate was provided.");
        }

        if (StringUtils.isBlank(groupTemplate.getName()))
        {
            throw new StatusException("No name for the groupTemplate was provided.");
        }

        // This search container carries id and orgId, so replaceBo only touches the row when it
        // belongs to the given organization.
        GroupTemplate container = new GroupTemplate();
        container.setId(groupTemplate.getId());
        container.setOrgId(orgId);

        if (StringUtils.isBlank(groupTemplate.getDescription()))
        {
            // A blank description is named in the update-null attributes, so the update handles
            // description even though its value is empty.
            groupTemplate.setUpdateNullAttributes(new String[]{"description"});
        }
        replaceBo(groupTemplate, container, conn);
        // The links are rebuilt from the caller's ids list after the row update, which also clears
        // them if that list is empty.
        this.replaceGroupUserGroups(groupTemplate.getId(), groupTemplate, conn);
    }

    public GroupTemplate createGroupTemplate(GroupTemplate groupTemplate, Long orgId, Connection conn)
            throws StatusException, LookupException, BoException, SQLException
    {
        if (orgId == null)
        {
            throw new StatusException("No orgId was provided.");
        }

        if (groupTemplate == null)
        {
            throw new StatusException("No valid groupTemplate was provided.");
        }
        if (StringUtils.isBlank(groupTemplate.getName()))
        {
            throw new StatusException("No name for the groupTemplate was provided.");
        }

        // The orgId parameter overrides any orgId already set on the passed template.
        groupTemplate.setOrgId(orgId);
        upsertBo(groupTemplate, conn);
        // The template itself serves as the example, so the stored row, including its generated
        // id, is read back. Only the first match is taken.
        GroupTemplate queriedGroupTemplate = findByExample(groupTemplate, conn).get(0);
        // The row that was read back supplies the id, but the ids to link come from the caller's
        // object, because the read-back row has no list until it is loaded on the next line.
        this.replaceGroupUserGroups(queriedGroupTemplate.getId(), groupTemplate, conn);
        loadGenericUserGroups(queriedGroupTemplate, conn);
        return queriedGroupTemplate;
    }

    /**
     * Delete-then-insert: for template 5 with ids [4, 7], all old links of 5 go and rows (5, 4)
     * and (5, 7) are upserted.
     */
    private final void replaceGroupUserGroups(Long groupTemplateId, GroupTemplate groupTemplate, Connection conn)
            throws StatusException, SQLException, LookupException
    {
        if (groupTemplate == null)
        {
            throw new StatusException("No valid groupTemplate was provided.");
        }

        if (groupTemplateId == null)
        {
            throw new StatusException("No groupTemplateId was provided.");
        }

        GrpTmpltGenGrpDao dao = BusinessLogicRegistry.getInstance(GrpTmpltGenGrpDao.class);
        long deleted = dao.deleteByGroupTemplateId(groupTemplateId, conn);
        Logger.logFine("Deleted '" + deleted + "' UserGroup entries for the GroupTemplate of org '" +
                groupTemplate.getOrgId() + "' with the id '" + groupTemplate.getId() + "'.");

        List<Long> genericUserGroupIds = groupTemplate.getGenericUserGroupIdsList();

        if (genericUserGroupIds == null || genericUserGroupIds.isEmpty())
        {
            // With no ids given, the template simply ends up with no links after the deletion
            // above.
            return;
        }

        GrpTmpltGenGrp container = new GrpTmpltGenGrp();
        container.setGroupTemplateId(groupTemplateId);
        for (Long genericUserGroupId : genericUserGroupIds)
        {
            // One container is reused, so only the generic user group id changes between the
            // upserts.
            container.setGenericUserGroupId(genericUserGroupId);
            dao.upsertBo(container, conn);
        }
    }

    public void deleteGroupTemplate(Long groupTemplateId, Connection conn) throws StatusException, SQLException,
                                                                                  LookupException
    {
        if (groupTemplateId == null)
        {
            throw new StatusException("No groupTemplateId was provided.");
        }

        Logger.logInfo("Deleting group template with ID '" + groupTemplateId + "'.");

        GrpTmpltGenGrpDao grpTmpltGenGrpDao = BusinessLogicRegistry.getInstance(GrpTmpltGenGrpDao.class);
        // Link rows are removed before the template row they point to.
        grpTmpltGenGrpDao.deleteByGroupTemplateId(groupTemplateId, conn);

        GroupTemplate container = new GroupTemplate();
        // The template row is matched by id alone, without an orgId.
        container.setId(groupTemplateId);
        deleteBo(container, conn);
    }

    @Deprecated
    @Override
    public GroupTemplate findById(final Long id, final Connection conn) throws SQLException, StatusException
    {
        // Only delegates to the inherited lookup, which, unlike getGroupTemplate, takes no orgId
        // and loads no linked groups.
        return super.findById(id, conn);
    }
}
