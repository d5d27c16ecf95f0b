package seltato;

/**
 * A group of an LDAP directory (or Active Directory). Its identifier is the DN of the group, when
 * known; else the group is found by its name.
 */
public class LdapGroup extends DirectoryGroup {

	private static final long serialVersionUID = 1L;

	/** The Windows SID of the group, or null. */
	private final String objectSid;

	public LdapGroup(LdapConnectorScope service, String dn, String name, Long genericUserGroupId, String objectSid) {
		super(service, dn, name, genericUserGroupId);
		this.objectSid = objectSid;
	}

	/**
	 * The DN is held as the identifier of DirectoryGroup. It may be null for a group known only by
	 * its name.
	 */
	public String getDn() {
		return getIdentifier();
	}

	public String getObjectSid() {
		return objectSid;
	}
}
