/*
 * Maintains the link rows between email groups and generic user groups. createMapping checks that
 * both ends exist and share an org before inserting. It does so through an EMailGroupService and a
 * GenericUserGroupService built from the inherited context and session and run on the caller's
 * connection. The remove methods delete by one side of the link, and getByEmailGroup lists by the
 * email group side. Each method builds an example EMailGroupUserGrps with a single key set and
 * hands it to the base class.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import welroren.bo.EMailGroup;
import welroren.bo.EMailGroupUserGrps;
import welroren.mobile.bo.GenericUserGroup;

public class EMailGroupUserGroupMappingService extends AbstractDatabaseCheck<EMailGroupUserGrps> {
    public EMailGroupUserGroupMappingService(AppContext context, SecAppServerThread session) {
        super(context, session);
    }

    @Override
    protected EMailGroupUserGrps newBo() {
        return new EMailGroupUserGrps();
    }

    /**
     * Deletes the links whose email group ID matches; finding none is not an error, since the
     * deleted count, zero included, is only logged.
     */
    public void removeByEmailGroup(Long emailGroupId, Connection con) throws StatusException, SQLException {
        if(emailGroupId == null) {
            throw new StatusException("Cannot delete mapping between generic usergroup and email group id. Email group id is null.");
        }
        EMailGroupUserGrps mappingEntity = new EMailGroupUserGrps();
        mappingEntity.setEMailGroupId(emailGroupId);
        long deletedEntries = deleteBoCount(mappingEntity, con);
        Logger.logVerbose("Deleted " + deletedEntries + " generic usergroup mappings for email group id with ID '" + emailGroupId + "'.");
    }

    /**
     * Mirror of removeByEmailGroup, keyed on the generic user group ID instead.
     */
    public void removeByGenericUserGroup(Long genericUsergroupId, Connection con) throws StatusException, SQLException {
        if(genericUsergroupId == null) {
            throw new StatusException("Cannot delete mapping between generic usergroup and email group id. Generic user group id is null.");
        }
        EMailGroupUserGrps mappingEntity = new EMailGroupUserGrps();
        mappingEntity.setGenericUserGroupId(genericUsergroupId);
        long deletedEntries = deleteBoCount(mappingEntity, con);
        Logger.logVerbose("Deleted " + deletedEntries + " email group mappings for generic usergroup with ID '" + genericUsergroupId + "'.");
    }

    /**
     * Both IDs must be non-null and must resolve to existing rows; otherwise StatusException is
     * thrown before anything is written.
     */
    public void createMapping(Long emailGroupId, Long genericUsergroupId, Connection con) throws StatusException, SQLException {
        if(emailGroupId == null) {
            throw new StatusException("Cannot create mapping between between email group and generic user group. Email group id is null.");
        }

        if(genericUsergroupId == null) {
            throw new StatusException("Cannot create mapping between between email group and generic user group. Generic usergroup id is null.");
        }

        EMailGroupService emailGroupService = new EMailGroupService(context, session);
        EMailGroup eMailGroup = emailGroupService.findById(emailGroupId, con);
        if(eMailGroup == null) {
            throw new StatusException("Cannot create mapping between between email group and generic user group. Email group with id '" + emailGroupId + "' not found.");
        }

        GenericUserGroupService userGroupService = new GenericUserGroupService(context, session);
        GenericUserGroup genericUserGroup = userGroupService.findById(genericUsergroupId, con);
        if(genericUserGroup == null) {
            throw new StatusException("Cannot create mapping between between email group and generic user group. Generic usergroup with id '" + genericUsergroupId + "' not found.");
        }

        // The email group's org must be set and must equal the user group's org. A null org on the
        // email group fails the check even if the user group's org is null too. For example, orgs
        // 5 and 5 lead to an insert, while 5 and 7 throw.
        if(eMailGroup.getOrgId() != null && eMailGroup.getOrgId().equals(genericUserGroup.getOrgId())) {
            EMailGroupUserGrps mappingEntity = new EMailGroupUserGrps();
            mappingEntity.setEMailGroupId(emailGroupId);
            mappingEntity.setGenericUserGroupId(genericUsergroupId);

            try{
                insertBo(mappingEntity, con);
            }
            catch (BoException e) {
                throw new StatusException("Cannot insert mapping between email group and generic user group: " + e.getMessage(), e);
            }
        }
        else {
            throw new StatusException("Cannot create mapping between between email group and generic user group. The org of local usergroup is different than the org of the external usergroup.");
        }
    }

    /**
     * Returns every mapping row for the email group, found by an example with only the email group
     * ID set.
     */
    public List<EMailGroupUserGrps> getByEmailGroup(Long emailGroupId, Connection con) throws StatusException, SQLException {
        if(emailGroupId == null) {
            throw new StatusException("Cannot get mappings between email group and generic user group. EmailGroupId is null.");
        }
        EMailGroupUserGrps mappingEntity = new EMailGroupUserGrps();
        mappingEntity.setEMailGroupId(emailGroupId);
        return findByExample(mappingEntity, con);
    }
}
