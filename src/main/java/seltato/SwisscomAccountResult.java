package seltato;

/**
 * Settings of an account at Swisscom's signing service. The signer confirms each signature on the
 * mobile phone, so no password or PIN is asked here; the service is either usable or not.
 */
public class SwisscomAccountResult extends RemoteSigProvSettings
{
  /**
   * @param enabled whether the provider is usable for signing
   */
  public static SwisscomAccountResult create(boolean enabled)
  {
    SwisscomAccountResult result = new SwisscomAccountResult();
    result.setEnabled(enabled);
    // Active follows enabled, so a disabled account is never active.
    result.setActive(enabled);
    // The signer confirms on the phone, so neither a password nor a PIN is asked.
    result.setPasswordRequired(false);
    result.setPinRequired(false);
    return result;
  }
}
