package seltato;

import java.net.InetAddress;
import java.sql.Connection;
import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * Session of a smartcard renewal, identified by its renewal ticket.
 */
public class
SmartcardRenewalSession
extends AbstractServerSession
{
	/**
	 * The db-backed ticket associated to this session.
	 */
	private final RenewalTicket ticket;

	/**
	 * Negative number derived from the creation time of this session.
	 */
	private final Long sessionId3;


	public
	SmartcardRenewalSession(
		String sessionKey,
		RenewalTicket ticket,
		InetAddress ipAddress,
		String fingerprint,
		Long deviceDetailsId)
	{
		super(sessionKey, null, ipAddress, fingerprint, deviceDetailsId);
		this.ticket = ticket;

		// Replaces the timeout set by the super constructor, so this line must stay after the
		// super call.
		super.sessionTimeout = 1800L;

		// The creation time is shifted right by 4, cast to int and negated. For example, 160 gives
		// 160 >> 4 = 10, and so -10. The int cast keeps only the low 32 bits, so for large times
		// the result can be positive.
		sessionId3 = (long) (-1 * ((int) (getCreationTime() >> 4)));
	}

	/**
	 * Session type of smartcard renewal sessions.
	 */
	@Override
	public int
	getType()
	{
		return 13;
	}

	@Override
	protected String
	getSessionName()
	{
		return "secsign-server-" + "smartcard-renewal-session-id";
	}

	@Override
	protected void
	releaseConnection(Connection connection)
	{
		// Nothing to do here.
	}

	@NotNull
	public final String
	getTicketValue()
	{
		return ticket.getTicket();
	}

	@Override
	@NotNull
	public String
	getSessionKey()
	{
		return getTicketValue();
	}

	@Override
	@NotNull
	public final Long
	getSessionHash()
	{
		// The owner id is derived from the ticket value, not from a stored user id.
		return hashToLong(ticket.getTicket());
	}

	@Override
	@NotNull
	public Long
	getCurrentOrgId()
	{
		return ticket.getOrgId();
	}

	@Override
	public String
	getIdentifier()
	{
		return ticket.getOwner();
	}

	@Override
	public String
	getUserName()
	{
		return ticket.getOwner();
	}

	@Override
	public Map<String, Object>
	getLastLoginInfo(AppContext dbPool, Connection connection)
	{
		// Returns a new, empty map on every call.
		return new HashMap<>();
	}

	public RenewalTicket
	getTicketObject()
	{
		return ticket;
	}
}
