/*
 * Sign-on options read from the inherited properties: each boolean flag compares its property, or
 * a default, case-insensitively with on, and text settings return the raw property.
 */
package seltato;

import welroren.common.PropertyUtil;
import welroren.secpki.api.SecPkiApiOptions;

public class SignOnOptions extends SecPkiApiOptions {

  public SignOnOptions() {
  }
  
  @Override
  protected PropertyUtil getProperties() {
    return super.getProperties();
  }
  
  @Override
  public String getConfigDir() {
    // Both directory getters return null, so these options supply no configuration or log
    // directory.
    return null;
  }

  @Override
  public String getLogDir() {
    return null;
  }

  public boolean isSignPersonalData() {
    // Defaults to off; ON or On enable it, while yes or true leave it disabled.
    return getProperties().getProperty("welroren.secpkisignon.signpersonaldata", "off").equalsIgnoreCase("on");
  }
  
  public String getConditions() {
    // Has no default, so it is null when the property is unset.
    return getProperties().getProperty("welroren.secpkisignon.conditions");
  }
  
  public boolean isAttributeCertificateOffered() {
    // Defaults to on, so only an explicit value other than on, such as off, disables the offer.
    return getProperties().getProperty("welroren.secpkisignon.attributecertificate.offer", "on").equalsIgnoreCase("on");
}
  
  public boolean isAttributeCertificateMandatory() {
    return getProperties().getProperty("welroren.secpkisignon.attributecertificate.mandatory", "off").equalsIgnoreCase("on");
  }
  
  public boolean isValidateCertificate() {
    return getProperties().getProperty("welroren.secpkisignon.validatecertificate", "on").equalsIgnoreCase("on");
  }
  
  public boolean isRequireNonRepudiationFlag() {
    return getProperties().getProperty("welroren.secpkisignon.requirenonrepudiationflag", "on").equalsIgnoreCase("on");
  }
  
  public String getSuccessMessage() {
    // Returns the literal default when no success message is configured.
    return getProperties().getProperty("welroren.secpkisignon.successmessage", "default");
  }

  public boolean isAllowCardInit() {
    return getProperties().getProperty("welroren.secpkisignon.allowcardinit", "on").equalsIgnoreCase("on");
  }
  
  public boolean isSendSignatureCertificate() {
    return getProperties().getProperty("welroren.secpkisignon.sendsignaturecertificate", "on").equalsIgnoreCase("on");
  }
  
  public boolean isSendAuthenticationCertificate() {
    return getProperties().getProperty("welroren.secpkisignon.sendauthenticationcertificate", "on").equalsIgnoreCase("on");
  }
  
  public boolean isSendEncryptionCertificate() {
    return getProperties().getProperty("welroren.secpkisignon.sendencryptioncertificate", "on").equalsIgnoreCase("on");
  }

}
