package seltato;

import java.io.Serializable;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

/**
 * A user group of one directory (the SecSign ID server, an LDAP directory or an Azure AD). It knows
 * its directory, its identifier there, its name and, when the organisation has bound it to a generic
 * user group, the id of that generic group. Sub and parent groups are linked when a resolver
 * rebuilds the group hierarchy of an organisation.
 */
public abstract class DirectoryGroup implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The directory the group lives in; not kept when the group is serialized into a cache. */
	private final transient DirectoryService service;

	/** The identifier of the group in its directory: a group id, a DN or an object id. */
	private final String identifier;

	private final String name;

	/** The generic user group bound to this group, or null. */
	private final Long genericUserGroupId;

	/**
	 * Linked sets keep insertion order. equals and hashCode leave both sets out, since a parent
	 * and its sub group refer to each other and would recurse.
	 */
	private final Set<DirectoryGroup> subGroups = new LinkedHashSet<>();

	private final Set<DirectoryGroup> parentGroups = new LinkedHashSet<>();

	/**
	 * service is transient, so after deserialization it is null; the methods that need it then
	 * return null, false or an empty list.
	 */
	protected DirectoryGroup(DirectoryService service, String identifier, String name, Long genericUserGroupId) {
		this.service = service;
		this.identifier = identifier;
		this.name = name;
		this.genericUserGroupId = genericUserGroupId;
	}

	public DirectoryService getService() {
		return service;
	}

	public String getIdentifier() {
		return identifier;
	}

	public String getName() {
		return name;
	}

	/**
	 * The id of the group itself: the local user group id for groups of the SecSign ID server,
	 * else the id of the bound generic user group.
	 */
	public Long getGroupId() {
		// Same field as getId(); for a SecSign ID server group, the constructor must have received
		// the local id in it.
		return genericUserGroupId;
	}

	/** The id of the bound generic user group, or null. */
	public Long getId() {
		return genericUserGroupId;
	}

	public Optional<Long> getGenericUserGroupId() {
		return Optional.ofNullable(genericUserGroupId);
	}

	public Optional<Long> getGenericGroupId() {
		return getGenericUserGroupId();
	}

	public Optional<Long> getOptionalGroupId() {
		return getGenericUserGroupId();
	}

	public Optional<Long> findId() {
		return getGenericUserGroupId();
	}

	/**
	 * The id of the bound generic user group; a group without one is looked up among the generic
	 * user groups of the organisation that reference it.
	 */
	public Long getGenericUserGroupId(Connection connection) throws StatusException {
		// With an id already, or without a directory (e.g. after deserialization), there is
		// nothing to look up.
		if (null != genericUserGroupId || null == service) {
			return genericUserGroupId;
		}
		return service.findGenericUserGroupId(this, connection);
	}

	public Long getGenericGroupId(Connection connection) throws StatusException {
		return getGenericUserGroupId(connection);
	}

	/**
	 * Whether the group is a group of an outside directory (LDAP, Azure AD) bound to a generic
	 * user group, whose members are found through the group's mappings; a user group of the
	 * SecSign ID server is none.
	 */
	public boolean isGenericGroup() {
		// A SecSign ID server group bound to an id is still not generic.
		return null != genericUserGroupId && !(service instanceof SecSignDirectoryService);
	}

	/**
	 * The key under which the organisation's process accesses name this group: the generic user
	 * group id as a string, or null.
	 */
	public String getUserGroupId() {
		return null == genericUserGroupId ? null : String.valueOf(genericUserGroupId);
	}

	public void addSubGroup(DirectoryGroup subGroup) {
		// Null and self are ignored; longer cycles are not checked.
		if (null == subGroup || subGroup == this) {
			return;
		}
		subGroups.add(subGroup);
		// Links both sides at once, so the sub group's parent set stays in step.
		subGroup.parentGroups.add(this);
	}

	public Set<DirectoryGroup> getSubGroups() {
		// Read-only views: groups are linked only through addSubGroup.
		return Collections.unmodifiableSet(subGroups);
	}

	public Set<DirectoryGroup> getParentGroups() {
		return Collections.unmodifiableSet(parentGroups);
	}

	/**
	 * Whether the user of the given login name (and DN, where the directory knows one) is a member
	 * of this group in its directory.
	 */
	public boolean isMember(String userName, String dn, Connection connection) throws StatusException {
		if (null == service) {
			return false;
		}
		return service.isMemberOfAnyGroup(userName, dn, Collections.singleton(this), null, Collections.emptyList(), connection, true);
	}

	/** Same as {@link #isMember(String, String, Connection)}. */
	public boolean hasMember(String userName, String dn, Connection connection) throws StatusException {
		return isMember(userName, dn, connection);
	}

	/**
	 * The members of this group as directory entries.
	 */
	public List<DirectoryEntry2> getEntries(Connection connection) throws StatusException {
		if (null == service) {
			return new ArrayList<>();
		}
		return service.findGroupEntries(this, connection);
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		// Classes must match exactly, so groups of different directory types are never equal, even
		// with the same identifier; hashCode includes the class name to match.
		if (null == o || getClass() != o.getClass()) {
			return false;
		}
		DirectoryGroup other = (DirectoryGroup) o;
		// The directory service and the linked groups take no part in equality.
		return Objects.equals(identifier, other.identifier) && Objects.equals(name, other.name)
				&& Objects.equals(genericUserGroupId, other.genericUserGroupId);
	}

	@Override
	public int hashCode() {
		return Objects.hash(getClass().getName(), identifier, name, genericUserGroupId);
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[" + name + ", id=" + identifier
				+ (null == genericUserGroupId ? "" : ", generic group " + genericUserGroupId) + "]";
	}
}
