package welroren.http;

import seltato.SignUnit2;
import seltato.TlsConfig;

/**
 * The context of the HTTPS requests of a TLS session cache that authenticate the client with the
 * key of a sign unit (as a remote signing service asks for).
 */
public class RequestContext
{
  private final SignUnit2 signUnit;

  /**
   * @param signUnit the sign unit whose key and certificate authenticate the client
   */
  public RequestContext(SignUnit2 signUnit)
  {
    // Must not be null: getTlsConfig dereferences it on every call, and the constructor does not
    // check it.
    this.signUnit = signUnit;
  }

  /**
   * @return the TLS settings with the sign unit's client credentials, null when it has none
   */
  public TlsConfig getTlsConfig()
  {
    return signUnit.getTlsConfig();
  }
}
