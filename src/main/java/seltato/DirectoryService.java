package seltato;

import java.net.InetAddress;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import welroren.workflow.bo.UserGroupIpRange;

/**
 * A user directory of an organisation: the SecSign ID server itself, an LDAP directory or an Azure
 * AD. It finds the groups of the directory and the groups a user belongs to. An instance is bound
 * to the session it serves; {@link #clone()} gives a copy that can be bound to another one.
 */
public abstract class DirectoryService implements Cloneable {

	/** The organisation whose directory this is. */
	protected Long orgId;

	/** The session queries run for; may be null. */
	protected SecSignSession session;

	protected DirectoryService(Long orgId, SecSignSession session) {
		this.orgId = orgId;
		this.session = session;
	}

	public SecSignSession getContext() {
		return session;
	}

	public void setContext(SecSignSession session) {
		this.session = session;
	}

	public Long getOrgId() {
		return orgId;
	}

	public abstract UserDirectoryType getServiceType();

	public abstract String getServiceName();

	/** The domain (base DN) of the directory, or null where it has none. */
	public String getDomainName() {
		return null;
	}

	/** The Windows SID of the given domain, or null where the directory knows none. */
	public String getDomainSid(String domain) {
		return null;
	}

	/**
	 * A cache key of a query of this directory: the service, organisation and domain, the query and
	 * its argument.
	 */
	public String buildCacheKey(String query, String argument) {
		// The domain is part of the key, so two directories of the same service and organisation
		// do not share cache entries.
		return Cache.buildKey(getServiceName(), orgId, getDomainName(), query, argument);
	}

	/** Whether the group belongs to a directory of this type. */
	public boolean acceptsGroup(DirectoryGroup group) {
		// Compares by directory type, not by instance, so a group of another directory of the same
		// type is accepted too. A null group or a group without a service is refused.
		return null != group && null != group.getService() && group.getService().getServiceType() == getServiceType();
	}

	public abstract List<DirectoryGroup> findAllGroupsByPrefix(String prefix, Connection conn, boolean stopOnError) throws StatusException;

	public abstract List<DirectoryGroup> findAllGroupsByName(String groupName, Connection conn, boolean stopOnError) throws StatusException;

	/**
	 * The groups of the directory the user belongs to, whether or not a generic user group is bound
	 * to them.
	 */
	public abstract List<? extends DirectoryGroup> findExternalUserGroups(String userName, String dn, Predicate<DirectoryGroup> filter,
			boolean stopOnFirstFound, Connection conn, boolean stopOnError) throws StatusException;

	/**
	 * The groups of the directory the user belongs to that are bound to a generic user group.
	 */
	public abstract List<DirectoryGroup> findGenericUserGroups(String userName, String dn, Predicate<DirectoryGroup> filter,
			boolean stopOnFirstFound, Connection conn, boolean stopOnError) throws StatusException;

	public abstract List<DirectoryGroup> findGroupsForUserId(Long userId, Connection conn, boolean stopOnError) throws StatusException;

	public abstract Set<DirectoryGroup> findAllGroups(Connection conn, boolean stopOnError) throws StatusException;

	/**
	 * The sub groups the directory itself reports: generic user group id of a parent to those of
	 * its children.
	 */
	public abstract Map<Long, Set<Long>> findMemberships(Connection conn, boolean stopOnError) throws StatusException;

	public abstract boolean isMemberOfAnyGroup(String loginId, String domainName, Set<DirectoryGroup> rules, InetAddress clientIp,
			List<UserGroupIpRange> userGroupIpRanges, Connection connection, boolean stopOnError) throws StatusException;

	/**
	 * The members of a group of this directory. A directory that cannot list members gives none.
	 */
	public List<DirectoryEntry2> findGroupEntries(DirectoryGroup group, Connection connection) throws StatusException {
		Logger.logVerbose("The directory service " + this + " cannot list the members of the group " + group + ".");
		// A new list on each call, so callers may add to it.
		return new ArrayList<>();
	}

	/**
	 * The generic user group that references the given group of this directory, or null.
	 */
	public Long findGenericUserGroupId(DirectoryGroup group, Connection connection) throws StatusException {
		// Relies only on the binding held by the group itself; subclasses that look it up
		// elsewhere override this.
		return group.getGenericUserGroupId().orElse(null);
	}

	/**
	 * Whether the client may use a group from his address: true when the given ranges name none for
	 * the group, or when one of its ranges holds the address.
	 */
	protected static boolean isAllowedFrom(Long userGroupId, InetAddress clientIp, List<UserGroupIpRange> ipRanges) {
		// Without a client address or without ranges nothing is restricted.
		if (null == clientIp || null == ipRanges || ipRanges.isEmpty()) {
			return true;
		}
		boolean restricted = false;
		for (UserGroupIpRange range : ipRanges) {
			// With a null group id every range counts, so any matching range admits the address.
			if (null != userGroupId && !userGroupId.equals(range.getUserGroupId())) {
				continue;
			}
			restricted = true;
			// A range that cannot be parsed matches no address but still marks the group as
			// restricted. A group whose only ranges cannot be parsed therefore refuses every
			// address.
			NetworkAllowEntry entry = NetworkAllowEntry.parse(range.getIpRange());
			if (null != entry && entry.matches(clientIp)) {
				return true;
			}
		}
		// For example, ranges exist only for group 7 and the id is 8: nothing is restricted and
		// the result is true. With id 7 and no matching range the result is false.
		return !restricted;
	}

	@Override
	public DirectoryService clone() {
		try {
			// A shallow copy: orgId and session stay shared until setContext is called, and so do
			// mutable fields of subclasses.
			return (DirectoryService) super.clone();
		}
		catch (CloneNotSupportedException e) {
			throw new IllegalStateException("Directory service cannot be copied: " + e.getMessage(), e);
		}
	}

	@Override
	public String toString() {
		// For example, "name[org 7, dc=example,dc=com]"; the domain part is left out when there is
		// none.
		return getServiceName() + "[org " + orgId + (null == getDomainName() ? "" : ", " + getDomainName()) + "]";
	}
}
