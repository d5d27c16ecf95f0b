/*
 * Reads and deletes the external LDAP directory records of an organization and turns them into
 * LdapConnector objects. Queries are by example: a fresh ExtLdapDir carries the org ID and, where
 * needed, the directory ID, URL or active flag, and is passed to findByExample. After the
 * directories are read, their use cases are fetched with one query per directory through
 * LdapUseCaseService and attached only when at least one exists. The connector builders are static
 * and read the mail flag from the global AppContext config. A joined use-case condition narrows
 * lookups to active directories that serve a given use case.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import welroren.mobile.bo.ExtLdapDir;
import welroren.mobile.bo.ExtLdapUseCase;
import welroren.mobile.bo.LdapUseCaseType;

/**
 * Typed on ExtLdapDir, so inherited lookups such as findById return ExtLdapDir without a cast.
 */
public class LdapDirService extends BusinessLogic<ExtLdapDir> {

	public LdapDirService(AppContext context, SecAppServerThread session) {
		super(context, session);
	}

	@Override
	protected ExtLdapDir newBo() {
		return new ExtLdapDir();
	}


	/**
	 * Get the external LDAP directories of an organization; first the active
	 * ones, then the inactive ones.
	 * 
	 * @param loadUseCases if true, the use cases of each directory are loaded
	 * @param orgId organization ID
	 *
	 * @return list of external LDAP servers
	 * 
	 * @throws SQLException if a database access error occurs
	 */
	public List<ExtLdapDir> getDirectories(boolean loadUseCases, Long orgId, Connection conn) throws SQLException, StatusException {
		// Filled by two queries, active first and then inactive; for example, active A and B with
		// inactive C come back as A, B, C.
		final List<ExtLdapDir> servers = new ArrayList<ExtLdapDir>();

		servers.addAll(getDirectoriesFiltered(true, loadUseCases, orgId, conn));

		servers.addAll(getDirectoriesFiltered(false, loadUseCases, orgId, conn));

		return servers;
	}

	/**
	 * Get the external LDAP directories of an organization having the given
	 * active state.
	 * 
	 * @param active the active state to filter by
	 * @param loadUseCases if true, the use cases of each directory are loaded
	 * @param orgId organization ID
	 * */
	public List<ExtLdapDir> getDirectoriesFiltered(boolean active, boolean loadUseCases, Long orgId, Connection conn) throws SQLException, StatusException {

		// Checked here, so getDirectories fails on a null org before running either query.
		if(orgId==null)
		{
			throw new StatusException("Cannot get LDAP directory list. Org ID is null.");
		}	
		
		final ExtLdapDir pattern = new ExtLdapDir();
		pattern.setOrgId(orgId);
		pattern.setActive(active);

		List<ExtLdapDir> directories = findByExample(pattern, conn);

		if (loadUseCases) {

			Logger.logVerbose("Read " + directories.size() + " LDAP server(s) from DB for OrgId " + orgId);

			final LdapUseCaseService useCaseService = new LdapUseCaseService(context, session);

			for (ExtLdapDir directory : directories) {

				final ExtLdapUseCase useCasePattern = new ExtLdapUseCase();
				useCasePattern.setExtLdapDirId(directory.getId());

				final List<ExtLdapUseCase> useCases = new ArrayList<ExtLdapUseCase>(
						useCaseService.findByExample(useCasePattern, conn));
				// setUseCases is skipped for an empty result, so a directory without use cases
				// keeps whatever use case list it already had.
				if (!useCases.isEmpty()) {
					directory.setUseCases(useCases);
				}
			}
		}

		return directories;
	}
	
	/**
	 * Reads an external LDAP directory of the given organization together with
	 * its use cases.
	 * 
	 * @param dirId ID of the directory
	 * @param orgId organization ID
	 * @return the contents of a record of table ExtLdapDir.
	 */
	public ExtLdapDir getDirectory(final Long dirId, Long orgId, Connection conn) throws SQLException, StatusException {

		if(dirId==null)
		{
			throw new StatusException("Cannot get LDAP directory entry. ExtLdapDir ID is null.");
		}	
		
		if (orgId==null)
		{
			throw new StatusException("Cannot get LDAP directory entry. Org ID is null.");
		}		
		
		// findById does not look at the org, so the org is compared afterwards. A directory of
		// another org is then reported the same way as a missing one.
		final ExtLdapDir directory = findById(dirId, conn);
		if (directory != null && directory.getOrgId()!=null && directory.getOrgId().equals(orgId)) {

			// Set of use cases for LDAP directory with ID equal to dirId
			final ExtLdapUseCase useCase = new ExtLdapUseCase();
			useCase.setExtLdapDirId(dirId);

			final LdapUseCaseService useCaseService = new LdapUseCaseService(context, session);
			final List<ExtLdapUseCase> useCases = new ArrayList<ExtLdapUseCase>(
					useCaseService.findByExample(useCase, conn));
			if (!useCases.isEmpty()) {
				directory.setUseCases(useCases);
			}

		} else {
			throw new StatusException("Could not find an external LDAP server with id '" + dirId + "'.");
		}

		return directory;
	}

	

	/**
	 * Use cases are deleted first, and only when a directory with this ID exists in orgId. The
	 * final deleteBo runs in every case, using the same ID-and-org pattern.
	 */
	public void deleteDirectory(Long extLdapDirID, Long orgId, Connection conn) throws SQLException, StatusException, LookupException
	{
		if(extLdapDirID==null)
		{
			throw new StatusException("Cannot delete LDAP directory entry. ExtLdapDir ID is null.");
		}			
		
		if(orgId==null)
		{
			throw new StatusException("Cannot delete LDAP directory entry. Org ID is null.");
		}				
		
	    final ExtLdapDir extLdapDirPattern = new ExtLdapDir();
	    extLdapDirPattern.setId(extLdapDirID);
	    extLdapDirPattern.setOrgId(orgId);

		//Delete use cases first, only when the directory belongs to the organization
		if (!findByExample(extLdapDirPattern, conn).isEmpty()) {
		final ExtLdapUseCase useCasePattern = new ExtLdapUseCase();
		useCasePattern.setExtLdapDirId(extLdapDirID);

		final LdapUseCaseService useCaseService = new LdapUseCaseService(context, session);
		final long deletedUseCases = useCaseService.deleteBoCount(useCasePattern, conn);
	    Logger.logVerbose("Deleted " + deletedUseCases
	    		+ " usecases from database in order to delete ext ldap dir with ID " + extLdapDirID + " and org ID '"+ orgId + "'.");
		}
		
	    //Delete LDAP Server entry
	    
		deleteBo(extLdapDirPattern, conn);	
		
	}

	/**
	 * @param useCaseId the ID as specified in {@link LdapUseCaseType}
	 */
	public List<ExtLdapDir> getConnectorDirectoriesForUseCase(int useCaseId, Long orgId, Connection conn)
			throws SQLException, BoException, StatusException, AnnotationFieldException, QbePatternConditionException {
		// Builds a nested pattern: a use-case pattern for useCaseId is joined to a second use-case
		// pattern and attached to an active-directory pattern of the org through the extLdapDirID
		// field. The query-by-example layer interprets the join and the condition code. The
		// matching directories come back with their use cases loaded; the list may be empty, and
		// the outcome is logged either way.
		if(orgId==null)
		{
			throw new StatusException("Cannot get LDAP connector list for use case '" + useCaseId + "'. Org ID is null.");
		}		
		
		final ExtLdapUseCase ldapDirHasUseCasePattern = new ExtLdapUseCase();
		ldapDirHasUseCasePattern.setExtLdapDirId(1L);

		final ExtLdapUseCase ldapUseCaseTypePattern = new ExtLdapUseCase();
		ldapUseCaseTypePattern.setUseCaseId((long) useCaseId);
		ldapUseCaseTypePattern.setJoinPattern(ldapDirHasUseCasePattern);
		ldapUseCaseTypePattern.setEntityName("ExtLdapUseCase");

		final ExtLdapDir directoriesPattern = new ExtLdapDir();
		directoriesPattern.setOrgId(orgId);
		directoriesPattern.setActive(true);
		directoriesPattern.addCondition("extLdapDirID", 12, ldapUseCaseTypePattern);

		List<ExtLdapDir> directories = findByExample(directoriesPattern, conn);

		if (CollectionUtils.isNotEmpty(directories)) {

			// LdapUseCaseType.getName only serves to make the log line readable next to the
			// numeric ID.
			Logger.logVerbose("Read " + directories.size() + " LDAP server(s) for Use Case "
					+ LdapUseCaseType.getName(useCaseId) + " (" + useCaseId + ") from DB");

			final LdapUseCaseService useCaseService = new LdapUseCaseService(context, session);

			for (ExtLdapDir directory : directories) {

				final ExtLdapUseCase useCasePattern = new ExtLdapUseCase();
				useCasePattern.setExtLdapDirId(directory.getId());

				final List<ExtLdapUseCase> useCases = new ArrayList<ExtLdapUseCase>(
						useCaseService.findByExample(useCasePattern, conn));
				if (!useCases.isEmpty()) {
					directory.setUseCases(useCases);
				}
			}
		} else {
			Logger.logVerbose("Did not find an LDAP server entry for Use Case " + LdapUseCaseType.getName(useCaseId) + " ("
					+ useCaseId + ") in database.");
		}

		return directories;
	}

	
	/**
	 * Returns null rather than an empty list when no directory serves the use case, so callers
	 * must check for null. A BoException from the directory query is rethrown as StatusException.
	 */
	public List<LdapConnector> getConnectorsForUseCase(int useCaseId,Long orgId, Connection conn) throws SQLException, StatusException {

		if (orgId == null) {
			throw new StatusException("Cannot get LDAP connector list for use case '" + useCaseId + "'. Org ID is null.");
		}

		List<ExtLdapDir> ldapDirs = null;
		try {
			ldapDirs = this.getConnectorDirectoriesForUseCase(useCaseId, orgId, conn);
		} catch (BoException e) {
			throw new StatusException("Could not get extldapdir entry from database: " + e.getMessage(), e);
		}

		if (ldapDirs.isEmpty()) {
			return null;
		}

		final ArrayList<LdapConnector> result = new ArrayList<LdapConnector>(ldapDirs.size());

		for (ExtLdapDir ldapDir : ldapDirs) {
			result.add(LdapDirService.toConnectorWithExtras(ldapDir));
		}

		Logger.logVerbose("Found " + result.size() + " LDAP connectors for the use case " + useCaseId);

		return result;
	}
	
	/**
	 * A null or empty array is rejected. Connectors from every use case go into one HashSet, so
	 * whether a directory serving two of the use cases appears once depends on LdapConnector's
	 * equals and hashCode. No matches give an empty set, not null.
	 */
	public Set<LdapConnector> getConnectorsForUseCases(int[] useCaseIDs,Long orgId, Connection conn) throws SQLException, StatusException {

		if (orgId == null) {
			throw new StatusException("Cannot get LDAP connector list for use cases '" + Arrays.toString(useCaseIDs) + "'. Org ID is null.");
		}		
		
		if (useCaseIDs==null || useCaseIDs.length<1)
		{
			throw new StatusException("Cannot get LDAP connector list for use cases '" + Arrays.toString(useCaseIDs) + "'. Use cases are not specified.");
		}

		final Set<LdapConnector> connectors_ = new HashSet<LdapConnector>();

		for (final int useCaseID : useCaseIDs) {

			List<ExtLdapDir> ldapDirs_ = null;

			try {
				ldapDirs_ = this.getConnectorDirectoriesForUseCase(useCaseID, orgId, conn);
			} catch (BoException e) {
				throw new StatusException("Could not get extldapdir entry from database: " + e.getMessage(), e);
			}

			if (!ldapDirs_.isEmpty()) {

				for (ExtLdapDir ldapDir : ldapDirs_) {
					connectors_.add(LdapDirService.toConnectorWithExtras(ldapDir));
				}
			}
		}

		Logger.logVerbose(
				"Found " + connectors_.size() + " LDAP connectors for the use cases " + Arrays.toString(useCaseIDs));

		return connectors_;
	}
	
	/**
	 * Covers the org's active directories with their use cases. It returns null when there are
	 * none, because toConnectors maps an empty list to null.
	 */
	public List<LdapConnector> getConnectorsForOrg(final Long orgId, Connection conn) throws SQLException, StatusException {
		
		if (orgId == null) {
			throw new StatusException("Cannot get LDAP connector list. Org ID is null.");
		}				
		
		final ExtLdapDir extLdapPattern = new ExtLdapDir();
		extLdapPattern.setOrgId(orgId);
		extLdapPattern.setActive(true);
		final List<ExtLdapDir> ldapDirs = findByExample(extLdapPattern, conn);
		loadUseCases(ldapDirs, conn);
		return toConnectors(ldapDirs);
	}
	
	/**
	 * Unlike getConnectorsForOrg, the pattern sets no active flag. Zero matches, or more than one,
	 * throw a StatusException; otherwise the single directory is returned as a connector with its
	 * use cases loaded.
	 */
	public LdapConnector getConnector(final Long id, Long orgId,  Connection conn) throws SQLException, StatusException
	{
		
		if (orgId == null) {
			throw new StatusException("Cannot get LDAP connector list. Org ID is null.");
		}				
		
		final ExtLdapDir extLdapPattern = new ExtLdapDir();
		extLdapPattern.setOrgId(orgId);
		extLdapPattern.setId(id);
		List<ExtLdapDir> ldapDirEnties = null;
		try {
			ldapDirEnties = findByExample(extLdapPattern, conn);
		} catch (SQLException e) {
			throw new StatusException("Could not query the parameters of the external LDAP server having ID " + id + " from the database: "
					+ e.getMessage(), e);
		}
		if (ldapDirEnties.isEmpty()) {
			throw new StatusException("Did not find a external LDAP server having ID " + id + " in the database.");
		}
		if (ldapDirEnties.size() != 1) {
			throw new StatusException("Found " + ldapDirEnties.size()
					+ " external LDAP servers having same ID " + id
					+ " in the database. Expected exactly one.");
		}
		final ExtLdapDir ldapDir = ldapDirEnties.get(0);
		loadUseCases(CollectionUtils.newList(ldapDir), conn);
		return toConnectorWithExtras(ldapDir);
	}

	/**
	 * Loads the use cases for the given LdapDirs
	 */
	private final void loadUseCases(List<ExtLdapDir> ldapDirs, Connection conn) throws SQLException {
		if (ldapDirs != null) {

			Logger.logVerbose("Read " + ldapDirs.size() + " LDAP server(s) from DB");

			final LdapUseCaseService useCaseService = new LdapUseCaseService(context, session);

			for (ExtLdapDir directory : ldapDirs) {

				final ExtLdapUseCase useCasePattern = new ExtLdapUseCase();
				useCasePattern.setExtLdapDirId(directory.getId());

				final List<ExtLdapUseCase> useCases = new ArrayList<ExtLdapUseCase>(
						useCaseService.findByExample(useCasePattern, conn));
				if (!useCases.isEmpty()) {
					directory.setUseCases(useCases);
				}
			}
		}
	}

	/**
	 * A missing login or password becomes an empty string, and no negotiator IP is passed. By
	 * contrast, toConnectorWithExtras passes the stored login and password as they are, null
	 * included, along with the directory's negotiator IP. The first constructor argument is the
	 * directory's org ID.
	 */
	public static LdapConnector toConnector(final ExtLdapDir entry) {
		if (entry == null) {
			return null;
		}

		
		final Long id = entry.getOrgId();
		final String url = entry.getUrl();
		final String searchBase = entry.getSearchBase();
		final String generalUserName = entry.getLogin()!=null?entry.getLogin():"";
		final String generalPassword = entry.getUserPwd()!=null? entry.getUserPwd(): "";
		
		final boolean mail = AppContext.getInstance().getConfig().isMailEnabled();
		
		return new LdapConnector(id, url, generalUserName, generalPassword, entry.getUsersBaseDn(), searchBase, null, mail, entry);
	}

	/**
	 * The pattern carries only the URL, with no org. Exactly one match is required, otherwise a
	 * StatusException is thrown; the single directory then gets its use cases before it is
	 * returned.
	 */
	public ExtLdapDir getDirectoryByUrl(String url, Connection conn) throws StatusException, SQLException {

		List<ExtLdapDir> ldapDirEnties = null;
		final ExtLdapDir extLdapPattern = new ExtLdapDir();
		extLdapPattern.setUrl(url);
		try {
			ldapDirEnties = findByExample(extLdapPattern, conn);
		} catch (SQLException e) {
			throw new StatusException(
					"Could not query the parameters of the external LDAP server having Url " + url + " from the database: "
							+ e.getMessage(),
					e);
		}

		if (ldapDirEnties.isEmpty()) {
			throw new StatusException("Did not find an external LDAP server having the Url " + url + " in the database.");
		}
		if (ldapDirEnties.size() != 1) {
			throw new StatusException(
					"Found " + ldapDirEnties.size() + " external LDAP servers having same Name " + url + " in the database. Expected exactly one.");
		}

		Logger.logVerbose("Read " + ldapDirEnties.size() + " LDAP server(s) from DB");

		final LdapUseCaseService useCaseService = new LdapUseCaseService(context, session);

		for (ExtLdapDir directory : ldapDirEnties) {

			final ExtLdapUseCase useCasePattern = new ExtLdapUseCase();
			useCasePattern.setExtLdapDirId(directory.getId());

			final List<ExtLdapUseCase> useCases = new ArrayList<ExtLdapUseCase>(
					useCaseService.findByExample(useCasePattern, conn));
			if (!useCases.isEmpty()) {
				directory.setUseCases(useCases);
			}
		}
		
		return ldapDirEnties.get(0);

	}


	/**
	 * Connects the stored login, password and negotiator IP unchanged; null entry gives null.
	 */
	protected static LdapConnector toConnectorWithExtras(final ExtLdapDir entry) {
		if (entry == null) {
			return null;
		}

		final Long id = entry.getOrgId();
		final String url = entry.getUrl();
		final String searchBase = entry.getSearchBase();
		final String generalUserName = entry.getLogin();
		final String generalPassword = entry.getUserPwd();
		final String negotiatorIP = entry.getNegotiatorIp();

		final boolean mail = AppContext.getInstance().getConfig().isMailEnabled();
		
		return new LdapConnector(id, url, generalUserName, generalPassword, entry.getUsersBaseDn(), searchBase, negotiatorIP, mail, entry);
	}


	/**
	 * With filterActive true, the pattern also requires the active flag, so an inactive directory
	 * counts as not found. Any exception from the query is wrapped, not just SQLException. The use
	 * case service comes from BusinessLogicRegistry rather than being built from this context and
	 * session.
	 */
	public LdapConnector getConnectorById(Long id, Long orgId, boolean filterActive,  Connection conn) throws SQLException, StatusException {

		if (orgId == null) {
			throw new StatusException("Cannot get the LDAP connector with ID " + id + " since the orgID is null.");
		}

		if (id == null) {
			throw new StatusException("Cannot get the LDAP connector since the extLdapDirID is null.");
		}

		final ExtLdapDir extLdapPattern = new ExtLdapDir();
		extLdapPattern.setOrgId(orgId);
		if (filterActive) {
			extLdapPattern.setActive(true);
		}
		extLdapPattern.setId(id);
		List<ExtLdapDir> ldapDirEnties = null;
		try {
			ldapDirEnties = findByExample(extLdapPattern, conn);
		} catch (Exception e) {
			throw new StatusException("Could not read the ExtLdapDir with ID " + id + " from the database: " + e.getMessage(), e);
		}


		// Both checks together ensure that exactly one directory is read before its use cases are
		// loaded.
		final int cnt = ldapDirEnties.size();
		if (cnt < 1) {
			throw new StatusException("Did not find the ExtLdapDir with ID " + id + " in the database.");
		}
		if (cnt > 1) {
			throw new StatusException("Found " + cnt + " ExtLdapDir entries with ID " + id + " in the database.");
		}		

		Logger.logVerbose("Read " + ldapDirEnties.size() + " LDAP server(s) from DB");

		LdapUseCaseService useCaseService = BusinessLogicRegistry.getInstance(LdapUseCaseService.class);
		
		for (ExtLdapDir directory : ldapDirEnties) {

			final ExtLdapUseCase useCasePattern = new ExtLdapUseCase();
			useCasePattern.setExtLdapDirId(directory.getId());

			final List<ExtLdapUseCase> useCases = new ArrayList<ExtLdapUseCase>(useCaseService.findByExample(useCasePattern, conn));
			
			if (!useCases.isEmpty()) {
				directory.setUseCases(useCases);
			}
		}

		return toConnectorWithExtras(ldapDirEnties.get(0));
	}

	/**
	 * Null or empty input gives null. Otherwise each entry is converted by toConnectorWithExtras,
	 * and the connectors keep the order of the input list.
	 */
	protected static List<LdapConnector> toConnectors(final List<ExtLdapDir> entries) {
		if (CollectionUtils.isNullOrEmpty(entries)) {
			return null;
		}
		final List<LdapConnector> result = new ArrayList<LdapConnector>();
		for (ExtLdapDir entry : entries) {

			final Long id = entry.getOrgId();
			final String name = entry.getDirName();
			final String url = entry.getUrl();
			final String searchBase = entry.getSearchBase();
			final String generalUserName = entry.getGeneralUserName();
			final String generalPassword = entry.getGeneralPassword();
			final String negotiatorIP = entry.getNegotiatorIp();
			
			final boolean mail = AppContext.getInstance().getConfig().isMailEnabled();
			// built as the connectors of single directories are: the URL first, with the directory's account
			final LdapConnector connector = toConnectorWithExtras(entry);
			result.add(connector);
		}
		return result;
	}
}
