package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import welroren.mobile.bo.ExtUserGroup;
import welroren.mobile.bo.GenericUserGroup;

/**
 * A directory service that belongs to the resolver of its organisation. Lookups across the
 * directories of the organisation (by SID, DN or e-mail domain) go to that resolver; the resolver
 * itself answers them.
 */
public abstract class DirectoryServicesBase extends DirectoryService {

	/** The resolver of the organisation; the resolver points at itself. */
	protected DirectoryServicesBase resolver;

	/** The directories a user was found in, by his login name (kept by the resolver). */
	private final Map<String, List<DirectoryService>> directoriesOfUser = new ConcurrentHashMap<>();

	protected DirectoryServicesBase(DirectoryServicesBase resolver, Long orgId, SecSignSession session) {
		super(orgId, session);
		this.resolver = resolver;
	}

	public Long getOrganisationId() {
		return orgId;
	}

	private DirectoryServicesBase otherResolver() {
		// A resolver that points at itself counts as none; this stops the lookups below from
		// calling themselves without end.
		return null == resolver || resolver == this ? null : resolver;
	}

	/** The directory of the domain with the given Windows SID, or null. */
	public DirectoryService getServiceBySid(String sid) {
		// Without another resolver this base answers null, empty or nothing. A resolver must
		// override these lookups to answer them.
		DirectoryServicesBase r = otherResolver();
		return null == r ? null : r.getServiceBySid(sid);
	}

	/** The directory whose domain holds the given DN, or null. */
	public DirectoryService getServiceForDn(String dn) {
		DirectoryServicesBase r = otherResolver();
		return null == r ? null : r.getServiceForDn(dn);
	}

	/** The directories to ask for a user of the given e-mail address, the likeliest first. */
	public List<DirectoryService> getServicesForEmail(String email) {
		DirectoryServicesBase r = otherResolver();
		return null == r ? Collections.emptyList() : r.getServicesForEmail(email);
	}

	/** Records the directory as the first to ask for users of the domain of the e-mail address. */
	public void mapEmailDomainService(DirectoryService service, String email) {
		DirectoryServicesBase r = otherResolver();
		if (null != r) {
			r.mapEmailDomainService(service, email);
		}
	}

	/** The directories the user was found in before; empty when he was not looked up yet. */
	public List<DirectoryService> findDirectoriesOfUser(String userName) {
		DirectoryServicesBase r = otherResolver();
		if (null != r) {
			return r.findDirectoriesOfUser(userName);
		}
		// Names are kept lower-case, so lookups ignore case. A null name finds nothing.
		List<DirectoryService> found = null == userName ? null : directoriesOfUser.get(userName.toLowerCase());
		// A copy is returned, so callers may change it.
		return null == found ? Collections.emptyList() : new ArrayList<>(found);
	}

	/** Records that the user was found in the given directory. */
	public void setDirectoryOfUser(DirectoryService directory, String userName) {
		if (null == directory || null == userName) {
			return;
		}
		DirectoryServicesBase r = otherResolver();
		if (null != r) {
			r.setDirectoryOfUser(directory, userName);
			return;
		}
		// Only the resolver's map is filled. The per-name list is a plain ArrayList, so adding to
		// it is guarded by its lock.
		List<DirectoryService> found = directoriesOfUser.computeIfAbsent(userName.toLowerCase(), k -> new ArrayList<>());
		synchronized (found) {
			// Each directory is kept once, in the order it was first found.
			if (!found.contains(directory)) {
				found.add(directory);
			}
		}
	}

	/**
	 * The external user groups of an outside directory that the organisation named, by lower-case
	 * group name: the id of the external user group and that of the generic user group bound to it
	 * (null if none).
	 */
	protected Map<String, Long[]> loadExternalGroupIds(boolean ldap, Long directoryId, Connection conn) throws StatusException {
		Map<String, Long[]> result = new java.util.HashMap<>();
		// Without an organisation nothing is read and the map is empty.
		if (null == orgId) {
			return result;
		}
		try {
			ExtUserGroup pattern = new ExtUserGroup();
			pattern.setOrgId(orgId);
			List<ExtUserGroup> extGroups = new ExtUserGroupService(AppContext.getInstance(), null).findByExample(pattern, conn);
			Map<Long, Long> genericByExtId = new java.util.HashMap<>();
			for (GenericUserGroup generic : new GenericUserGroupBo(AppContext.getInstance(), null).findByOrgId(orgId, conn)) {
				if (generic.isExternalGroupReference() && null != generic.getReferenceId()) {
					// If two generic groups reference the same external group, the last one read
					// wins.
					genericByExtId.put(generic.getReferenceId(), generic.getId());
				}
			}
			for (ExtUserGroup extGroup : extGroups) {
				// Keeps only LDAP or only OIDC groups, following the flag. When directoryId is
				// set, only groups of that directory are kept; when it is null, groups of all
				// directories of that kind are kept.
				if ((ldap ? !extGroup.isLdap() : !extGroup.isOidc()) || (null != directoryId && !directoryId.equals(extGroup.getDirectoryId()))) {
					continue;
				}
				// Falls back to the group name; a group with neither name is skipped.
				String name = null != extGroup.getName() ? extGroup.getName() : extGroup.getGroupName();
				if (null != name) {
					// Groups whose names differ only in case overwrite each other, and the last
					// one wins.
					result.put(name.toLowerCase(), new Long[] {extGroup.getId(), genericByExtId.get(extGroup.getId())});
				}
			}
		}
		catch (SQLException e) {
			throw new StatusException("Could not read the external user groups of organisation " + orgId + ": " + e.getMessage(), e);
		}
		return result;
	}

	/**
	 * The groups bound to generic user groups that the user belongs to, in all directories queried.
	 */
	public List<DirectoryGroup> findGenericUserGroupsForUser(String userName, String dn, Connection conn, boolean stopOnError) throws StatusException {
		// No filter and no early stop, so every bound group is returned.
		return findGenericUserGroups(userName, dn, null, false, conn, stopOnError);
	}
}
