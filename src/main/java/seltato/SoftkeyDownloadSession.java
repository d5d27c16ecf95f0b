/*
 * A server session for downloading a softkey, identified by its ticket. The ticket string serves
 * as the session key and, hashed, as the session hash, while organization, identifier and user
 * name come from the ticket data. It reports type 22, uses a fixed session name, keeps no
 * last-login information and does nothing when asked to release a connection.
 */
package seltato;

import java.net.InetAddress;
import java.sql.Connection;
import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class SoftkeyDownloadSession extends AbstractServerSession {

	private final SoftkeyDownloadTicket sessionData;
	private final Long sessionSeed;

	public SoftkeyDownloadSession(String loginName, SoftkeyDownloadTicket sessionData, InetAddress inetAddress, String clientString, Long userIdId)
	{
		super(loginName, null, inetAddress, clientString, userIdId);
		this.sessionData = sessionData;
		this.sessionTimeout = 600L;

		// The seed is the creation time shifted right by 4, cut to int and negated.
		this.sessionSeed = (long) (-1 * (int) (this.getCreationTime() >> 4));
	}

	@Override
	public int getType()
	{
		return 22;
	}

	@Override
	protected String getSessionName() {
		return "secsign-server-softkey-download-session-id";
	}

	@Override
	protected void releaseConnection(Connection connection)
	{
		// ignore
	}

	@Override
	public Map<String, Object> getLastLoginInfo(AppContext appContext, Connection connection)
	{
		return new HashMap<>();
	}

	@NotNull
	public final String getTicket() { return sessionData.getTicket(); }

	@Override
	@NotNull
	public String getSessionKey()
	{
		return getTicket();
	}


	@Override
	@NotNull
	public final Long getSessionHash() {
		return hashToLong(sessionData.getTicket());
	}

	@Override
	@NotNull
	public Long getOrgId() {
		return sessionData.getOrgId();
	}

	@Override
	public String getIdentifier() {
		return sessionData.getOwnerUsername();
	}

	@Override
	public String getUserName() {
		return sessionData.getOwnerUsername();
	}

	public SoftkeyDownloadTicket getSessionData() {
		return sessionData;
	}
}
