package seltato;

import welroren.user.bo.UserId;

/**
 * Currently running login sessions.
 */
public class LoginSession
{
  //---------------------------------------------------------------------------------------------------------------------------------------------
  // member variables
  //---------------------------------------------------------------------------------------------------------------------------------------------

  /** Name of the log-in session. */
  private String name;

  /** Time when the session was created. */
  private long createdAt;

  /** User id logged in with this session, null before the login. */
  private UserId loggedInUserId;

  //---------------------------------------------------------------------------------------------------------------------------------------------
  // construction
  //---------------------------------------------------------------------------------------------------------------------------------------------

  /**
   * Creates a new log-in session.
   * @param name  Name of the session.
   */
  public LoginSession(String name)
  {
    this.name = name;
    // Wall-clock milliseconds since the epoch, taken once when the session is created.
    this.createdAt = System.currentTimeMillis();
  }

  //---------------------------------------------------------------------------------------------------------------------------------------------
  // getters
  //---------------------------------------------------------------------------------------------------------------------------------------------

  public String getName()
  {
    return name;
  }

  public long getCreatedAt()
  {
    return createdAt;
  }

  public UserId getLoggedInUserId()
  {
    return loggedInUserId;
  }

  public void setLoggedInUserId(UserId loggedInUserId)
  {
    this.loggedInUserId = loggedInUserId;
  }

  //---------------------------------------------------------------------------------------------------------------------------------------------
  // standard methods
  //---------------------------------------------------------------------------------------------------------------------------------------------

  @Override
  public boolean equals(Object obj)
  {
    if (obj instanceof LoginSession == false)
      return false;

    // Equality rests on the name alone, ignoring creation time and logged-in user, so a fresh
    // LoginSession built from a name finds or removes the stored one in a set.
    return java.util.Objects.equals(((LoginSession)obj).name, name);
  }

  @Override
  public int hashCode()
  {
    // Only the name is hashed, to stay consistent with equals.
    return name.hashCode();
  }

}
