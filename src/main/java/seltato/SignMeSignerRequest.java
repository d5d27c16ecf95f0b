package seltato;

import java.util.Map;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

/**
 * Settings of an account in sign-me's signing service.
 * 
 */
public class SignMeSignerRequest extends RemoteSigProvSettings {

    private String userName;
    private String signerIdentityId;
    private SignerStatus signerStatus;
    private IdentityDetails person;
    private String baseUrl;
    private String activationUrl;

    /* (non-Javadoc)
     * @see seltato.RemoteSigProvSettings#toFullMap()
     */
    @NotNull
    @Override
    public Map<String, Object> toFullMap() {
        // Status entries and then person entries are added after the base settings. On a key
        // clash, person beats status and both beat the base map.
        Map<String, Object> props = super.toFullMap();
        if (null != signerStatus) {
            props.putAll(signerStatus.toMap());
        }
        if (null != person) {
            props.putAll(person.toMap());   
        }
        return props;
    }

    /**
     * @param userName the userName
     */
    public void setUserName(String userName) {
      this.userName = userName;
    }

    /**
     * @param signerIdentityId the signerIdentityId
     */
    public void setSignerIdentityId(String signerIdentityId) {
      this.signerIdentityId = signerIdentityId;
    }

    public void applySignerStatus(@NotNull SignerStatus status) {
      this.signerStatus = Objects.requireNonNull(status);
      this.signerIdentityId = status.getSignerIdentityId();

      final boolean signerHasRemoteSigPin = status.getRemoteSigPin() != null;
      final boolean signerIdentified = status.isSignerIdentified();
      final boolean signerRegistered = status.isSignerExisting();
      final boolean isSignerTokenCreated = status.isSignerTokenCreated();
      // Push TAN is needed for any registered signer who is not both identified and holding a
      // token. E.g. identified but without a token gives push true and PIN false.
      final boolean pushTanRequired = signerRegistered && !(signerIdentified && isSignerTokenCreated);
      // The signer is verified and has a token but no signing PIN.
      final boolean pinRequired = signerRegistered && isSignerTokenCreated && signerIdentified && !signerHasRemoteSigPin;
      
      // An unregistered signer is disabled and needs no password, PIN or push.
      setEnabled(signerRegistered);
      setPasswordRequired(signerRegistered);
      setPinRequired(pinRequired);
      setPushRequired(pushTanRequired);
    }

    /**
     * @param person the person
     */
    public void setPerson(IdentityDetails person) {
      this.person = person;
    }

    /**
     * @param baseUrl the address of the signing service where the account is used
     */
    public void setBaseUrl(String baseUrl) {
      this.baseUrl = baseUrl;
    }

    public String getBaseUrl() {
      return baseUrl;
    }

    /**
     * @param activationUrl the link where the signer activates the account
     */
    public void setActivationUrl(String activationUrl) {
      this.activationUrl = activationUrl;
    }

    public String getActivationUrl() {
      return activationUrl;
    }
}
