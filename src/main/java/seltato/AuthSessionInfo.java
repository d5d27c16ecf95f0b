/*
 * Request object whose type is 9; it passes its five base-request fields to the parent and adds
 * one session token with a plain getter and setter.
 */
package seltato;

import java.net.InetAddress;

public class AuthSessionInfo extends BaseRequest
{
	private String sessionToken;

	public AuthSessionInfo(String requestCode, String transId, InetAddress ipAddr, String userAgent, Long orgId)
	{
		super(requestCode, transId, ipAddr, userAgent, orgId);
	}

	@Override
	public int getType()
	{
		return 9;
	}

	public String getSessionToken()
	{
		return sessionToken;
	}

	public void setSessionToken(String sessionToken)
	{
		this.sessionToken = sessionToken;
	}

}
