/*
 * Reads and rewrites the set of user groups linked to an external LDAP directory within an
 * organisation, with one row for each link, keyed by directory id, org id and group id.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import welroren.mobile.bo.ExtLdapAutoGroup;

public class ExtLdapAutoGroupDao extends BusinessLogic<ExtLdapAutoGroup> {

	public ExtLdapAutoGroupDao (AppContext appContext, SecAppServerThread secAppServerThread) {
		super (appContext, secAppServerThread);
	}

	@Override
	protected ExtLdapAutoGroup newBo () {
		return new ExtLdapAutoGroup ();
	}

	public List<ExtLdapAutoGroup> findAutoGroups(Long extLdapDirId, Long orgId, Connection connection) throws BoException, SQLException {

		// Both ids are required and are checked before any query runs.
		if (orgId == null) throw new BoException ("No orgID given");
		if (extLdapDirId == null) throw new BoException ("No extLdapDirID given");

		ExtLdapAutoGroup example = new ExtLdapAutoGroup ();
		example.setExtLdapDirId (extLdapDirId);
		example.setOrgId (orgId);
		return findByExample (example, connection);
	}

	public void replaceAutoGroups (Long[] autoGroups, Long extLdapDirId, Long orgId, Connection connection) throws BoException, StatusException , SQLException {

		if (orgId == null) throw new BoException ("No orgID given");
		if (extLdapDirId == null) throw new BoException ("No providerID given");

		ExtLdapAutoGroup example = new ExtLdapAutoGroup ();
		example.setExtLdapDirId (extLdapDirId);
		example.setOrgId (orgId);

		// Replacing works as delete-then-insert: every row for this directory and organisation is
		// removed first, then one row is written for each group id in the array.
		deleteBo (example, connection);

		if (autoGroups != null) {
			for (Long autoGroup : autoGroups) {
				ExtLdapAutoGroup autoGroupBo = new ExtLdapAutoGroup ();
				autoGroupBo.setExtLdapDirId (extLdapDirId);
				autoGroupBo.setGenericUserGroupId (autoGroup);
				autoGroupBo.setOrgId (orgId);
				upsertBo (autoGroupBo, connection);
			}
		} else {
			// A null array raises BoException, while an empty array leaves no rows for the
			// directory.
			throw new BoException ("No autoGroups given");
		}
	}
}
