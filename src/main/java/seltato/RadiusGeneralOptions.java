package seltato;

import welroren.common.GeneralOptions;
import welroren.common.PropertyUtil;
import welroren.secpki.api.SecPkiApiOptions;

/**
 * General operating settings.
 */
public class RadiusGeneralOptions extends GeneralOptions
{

  //---------------------------------------------------------------------------------------------------------------------------------------------
  // construction
  //---------------------------------------------------------------------------------------------------------------------------------------------

  /** Protected no-argument constructor. */
  protected RadiusGeneralOptions()
  {
  }

  /** The RADIUS settings (secappserver.radius.*) of the server's settings. */
  public RadiusGeneralOptions(PropertyUtil properties)
  {
    super(properties);
  }

  //---------------------------------------------------------------------------------------------------------------------------------------------
  // getters
  //---------------------------------------------------------------------------------------------------------------------------------------------

  /** The UDP port of the RADIUS listener; -1 (not set) leaves it off. */
  public int getPort()
  {
    // Without the property the port is -1.
    return getProperties().getPropertyInt("secappserver.radius.port", -1);
  }

  public String getBindAddress()
  {
    return getProperties().getProperty("secappserver.radius.bind.address");
  }

  /** The IP address of the RADIUS client of the index (secappserver.radius.client.N), null after the last one. */
  public String getClientAddress(int index)
  {
    // Indices start at 0, and the constructor stops at the first missing key. With client.0 and
    // client.2 but no client.1, only client.0 is registered.
    return getProperties().getProperty("secappserver.radius.client." + index);
  }

  /** The secret the RADIUS client of the index shares with this server. */
  public String getClientSecret(int index)
  {
    // A client without a secret still gets a map entry with a null secret, and its requests are
    // then ignored.
    return getProperties().getProperty("secappserver.radius.client." + index + ".secret");
  }

  /** The Windows user of the machine of the RADIUS client of the index, or null. */
  public String getClientWindowsUser(int index)
  {
    return getProperties().getProperty("secappserver.radius.client." + index + ".windowsuser");
  }

  /** The RADIUS server requests are forwarded to, or null to check the passwords here. */
  public String getForwardAddress()
  {
    return getProperties().getProperty("secappserver.radius.forward.address");
  }

  public int getForwardPort()
  {
    // 1812 is the standard RADIUS authentication port.
    return getProperties().getPropertyInt("secappserver.radius.forward.port", 1812);
  }

  /** The secret shared with the forward RADIUS server. */
  public String getForwardSecret()
  {
    return getProperties().getProperty("secappserver.radius.forward.secret");
  }

  public String getLdapUrl()
  {
    return getProperties().getProperty("secappserver.radius.ldap.url");
  }

  public String getLdapUser()
  {
    return getProperties().getProperty("secappserver.radius.ldap.user");
  }

  public String getLdapPassword()
  {
    return getProperties().getProperty("secappserver.radius.ldap.password");
  }

  public String getLdapBaseDn()
  {
    return getProperties().getProperty("secappserver.radius.ldap.basedn");
  }

  /** Only members of this LDAP group get a SecSign ID log-in with their Windows user name, or null. */
  public String getLdapUserGroup()
  {
    return getProperties().getProperty("secappserver.radius.ldap.usergroup");
  }

  /** The template of the SecSign ID name of a RADIUS user name, e.g. "%username%", or null. */
  public String getUserNameTemplate()
  {
    // Every "%username%" in the template is replaced by the RADIUS user name. A template takes
    // precedence over both LDAP lookups.
    return getProperties().getProperty("secappserver.radius.usernametemplate");
  }

  /**
   * The base URL of the SecSign ID server whose REST interface checks the passwords; by default the
   * one of this server (secsignidserver.baseurl).
   */
  public String getSecSignIdServerUrl()
  {
    // The RADIUS-specific URL wins, and the general server base URL is only the fallback.
    String url = getProperties().getProperty("secappserver.radius.secsignidserver.url", getProperties().getProperty("secsignidserver.baseurl"));
    // One trailing slash is cut so that REST paths appended later keep a single slash. A value
    // ending in "//" keeps one slash.
    return url != null && url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
  }

  public String getPinUser()
  {
    return getProperties().getProperty("secappserver.radius.pin.user");
  }

  public String getPinPassword()
  {
    return getProperties().getProperty("secappserver.radius.pin.password");
  }

  public int getConnectTimeout()
  {
    // Default is 30000 ms, that is 30 seconds.
    return getProperties().getPropertyInt("secappserver.radius.connecttimeout", 30000);
  }

  public int getReadTimeout()
  {
    // Default is 60000 ms, that is 60 seconds.
    return getProperties().getPropertyInt("secappserver.radius.readtimeout", 60000);
  }

  /** The settings of the SecPKI client (welroren.secappserver ...) that starts the SecSign ID log-ins. */
  public SecPkiApiOptions getSecPkiApiOptions()
  {
    // Builds a new options object on every call, from the same properties.
    return new SecPkiApiOptions(getProperties());
  }

}
