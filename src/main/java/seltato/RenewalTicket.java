package seltato;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;

/**
 * Db-backed object for storing information about running smartcard renewals.
 * 
 */
public class
RenewalTicket
{
	/**
	 * User name of the owner.
	 */
	@NotNull
	private String owner;

	/**
	 *  Serial Number of the smart card this session was opened for.
	 */
	@NotNull
	private String serialNumber;

	/**
	 * Smartcard id to renew.
	 */
	@NotNull
	private Long smartcardId;

	/**
	 * The ticket value.
	 */
	@NotNull
	private String ticket;

	/**
	 * The orgId associated to this session.
	 */
	@NotNull
	private Long orgId;

	/**
	 * The ID of the external LDAP directory at which the owner is looked up.
	 */
	@NotNull
	private Long extLdapDirId;

	/**
	 * Timestamp of when this ticket has been created.
	 */
	private long createdAt;

	/**
	 * Argument order differs from field order: smartcardId comes before serialNumber. Every
	 * argument is passed through requireNonNull, so a null throws NullPointerException. createdAt
	 * comes from the local clock at construction, not from the database.
	 */
	public
	RenewalTicket(String ownerUsername, Long smartcardId, String serialNumber, String ticket, Long extLdapDirId, Long orgId)
	{
		super();
		this.createdAt = System.currentTimeMillis();
		this.owner = Objects.requireNonNull(ownerUsername, "ownerUsername to construct a SmartcardRenewalSession is null.");
		this.serialNumber = Objects.requireNonNull(serialNumber, "scSerialNum to construct a SmartcardRenewalSession is null.");
		this.smartcardId = Objects.requireNonNull(smartcardId, "smartcardId to construct a SmartcardRenewalSession is null.");
		this.ticket = Objects.requireNonNull(ticket, "ticket to construct a SmartcardRenewalSession is null.");
		this.extLdapDirId = Objects.requireNonNull(extLdapDirId, "extLdapDirId to construct a SmartcardRenewalSession is null.");
		this.orgId = Objects.requireNonNull(orgId, "orgId to construct a SmartcardRenewalSession is null.");
	}

	public String
	getOwner()
	{
		return owner;
	}

	public String
	getSerialNumber()
	{
		return serialNumber;
	}

	public Long
	getSmartcardId()
	{
		return smartcardId;
	}

	@NotNull
	public String
	getTicket()
	{
		return ticket;
	}

	public Long
	getOrgId()
	{
		return orgId;
	}

	public Long
	getExtLdapDirId()
	{
		return extLdapDirId;
	}
}
