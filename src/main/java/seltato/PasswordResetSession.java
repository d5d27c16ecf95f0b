package seltato;

import java.net.InetAddress;
import java.sql.Connection;

/**
 * Used for Password forgotten handling 
 *
 */
public class PasswordResetSession extends ServerSession2
{
	/**
	 * generateToken() replaces the token and resets attempts.
	 */
	private String resetToken; //Used for secure reset password Email links
	private int attempts;
	
	public PasswordResetSession(String id, String origin, InetAddress ip, String userAgent, Long timeout)
	{
		super(id, origin, ip, userAgent, timeout);
		
		// uses the global onboarding timeout
		sessionTimeout = AppContext.getInstance().getConfig().getOnBoardingTimeout();
	}

	@Override
	public int getType()
	{
		// Type number for this session kind.
		return 15;
	}

	public String getResetToken()
	{
		return resetToken;
	}

	public int getAttempts()
	{
		return attempts;
	}

	public void setAttempts(int attempts)
	{
		this.attempts = attempts;
	}


	@Override
	protected String getSessionName()
	{
		return "secsign-server-pw-reset";
	}

	@Override
	protected void releaseConnection(Connection conn)
	{
		// nothing to do on open
	}

	/**
	 * Generates the reset token and resets the attempts
	 * @param accountService
	 * @param conn
	 */
	public void generateToken(AccountService accountService, Connection conn)
	{
		// Nine random bytes give a Base64 token of exactly 12 characters with no padding. The
		// attempts are reset so that they count against the new token only.
		resetToken = Base64Codec.encodeToString(RandomBytes.randomBytes(9));
		attempts = 0;
	}
}
