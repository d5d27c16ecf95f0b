package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import welroren.ca.certmanage.bo.RegAuthExtLdapDr;
import welroren.mobile.bo.ExtLdapDir;

/**
 * Persistence of the assignments of external LDAP directories to registration authorities.
 */
public class RegAuthExtLdapDirDao extends BusinessLogic<RegAuthExtLdapDr> {

	public RegAuthExtLdapDirDao(AppContext context, SecAppServerThread session) {
		super(context, session);
	}

	@Override
	protected RegAuthExtLdapDr newBo() {
		return new RegAuthExtLdapDr();
	}

	/**
	 * Gets the external LDAP directories assigned to a registration authority.
	 * @param regAuthId The ID of the registration authority.
	 * @param orgId The org the directories belong to.
	 * @param connection The DB connection.
	 * @return The directories, empty if none is assigned.
	 * @throws StatusException if an assigned directory is missing or belongs to another org.
	 */
	public List<ExtLdapDir> getMappedExtLdapDirs(Long regAuthId, Long orgId, Connection connection) throws SQLException, StatusException {
		// Only the registration authority ID is set, so the example matches all of its mappings.
		RegAuthExtLdapDr query = new RegAuthExtLdapDr();
		query.setRegAuthId(regAuthId);
		LdapDirService dirService = new LdapDirService(context, session);
		List<ExtLdapDir> dirs = new ArrayList<>();
		for (RegAuthExtLdapDr mapping : findByExample(query, connection)) {
			// Each mapping triggers its own lookup, scoped to the org. One failed lookup aborts
			// the call, and no partial list is returned.
			dirs.add(dirService.getDirectory(mapping.getExtLdapDirId(), orgId, connection));
		}
		return dirs;
	}
}
