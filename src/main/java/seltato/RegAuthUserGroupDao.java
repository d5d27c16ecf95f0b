/*
 * Finds the generic user groups mapped to one registration authority within an org.
 * findGenericUserGroups builds a GenericUserGroup example restricted to the org. It adds a
 * subselect on genericUserGroupId driven by a RegAuthForUsrGrp example for the authority.
 * GenericUserGroupBo.findByExample then runs the query on the caller's connection.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import welroren.ca.certmanage.bo.RegAuthForUsrGrp;
import welroren.mobile.bo.GenericUserGroup;

/**
 * Looks up the generic user groups mapped to a registration authority.
 */
public class RegAuthUserGroupDao extends BusinessLogic<RegAuthForUsrGrp> {

    public RegAuthUserGroupDao(AppContext context, SecAppServerThread session) {
        super(context, session);
    }

    @Override
    protected RegAuthForUsrGrp newBo() {
        return new RegAuthForUsrGrp();
    }

    /**
     * Both ids are required; a null id throws StatusException before any query object is built.
     */
    public List<GenericUserGroup> findGenericUserGroups(Long registAuthId, Long orgId, Connection conn) throws StatusException, SQLException {
        if (orgId == null) {
            throw new StatusException("Cannot get generic mapped user groups since orgId is null.");
        }
        if (registAuthId == null) {
            throw new StatusException("Cannot get generic mapped user groups since registAuthId is null.");
        }

        // The subselect example is a RegAuthForUsrGrp with the authority's id and entity name,
        // whose parent has entity id 1.
        RegAuthForUsrGrp superRegAuthGroup = new RegAuthForUsrGrp();
        superRegAuthGroup.setEntityId(1L);

        RegAuthForUsrGrp someSpecialUserGroup = new RegAuthForUsrGrp();
        someSpecialUserGroup.setId(registAuthId);
        someSpecialUserGroup.setEntityName("RegAuthForUsrGrp");
        someSpecialUserGroup.setParent(superRegAuthGroup);

        GenericUserGroup request = new GenericUserGroup();

        request.setOrgId(orgId);
        try {
            // A BoException from building the subselect is rethrown as StatusException naming both
            // ids.
            request.addInSubselect(
                "genericUserGroupId", 12, someSpecialUserGroup);
        } catch (BoException e) {
            throw new StatusException(
                "Cannot get mapped generic user groups for registration authority id '" + registAuthId + "' in org with ID '" + orgId + "': " + e.getMessage(), e);
        }
        return new GenericUserGroupBo(context, session).findByExample(request, conn);
    }
}
