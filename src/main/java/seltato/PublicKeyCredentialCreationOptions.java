package seltato;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Represents the WebAuthn API PublicKeyCredentialCreationOptions dictionary
 * <dl>
 * <dt>rp</dt>
 * <dd>Data about the Relying Party responsible for the request.</dd>
 * <dt>challenge</dt>
 * <dd>This member specifies cryptographic challenge.</dd>
 * <dt>user</dt>
 * <dd>Data about the user account.</dd>
 * <dt>pubKeyCredParams</dt>
 * <dd>The key types and algorithms for the public key credential.</dd>
 * <dt>timeout</dt>
 * <dd>
 * Optional. This member specifies a time, in milliseconds,
 * that the Relying Party is willing to wait for the call to complete.
 * </dd>
 * <dt>attestation</dt>
 * <dd>Optional. The Relying Party's requirements regarding authenticator attestation.</dd>
 * <dt>authenticatorSelection</dt>
 * <dd>Optional. Capabilities and settings that the authenticator must satisfy.</dd>
 * <dt>excludeCredentials</dt>
 * <dd>
 * Optional. This member is used by the Relying Party to specify a list of credentials that are disallowed
 * by it for creating a public key credential.
 * </dd>
 * </dl>
 */
public class PublicKeyCredentialCreationOptions extends PublicKeyCredentialOptions {
  private final PublicKeyCredentialRpEntity rp;
  private final String challenge;
  private final PublicKeyCredentialUserEntity user;
  private final List<CredentialAlgParam> pubKeyCredParams;
  private final Long timeout;
  private final AttestationConveyance attestation;
  private final AuthenticatorSelectionCriteria authenticatorSelection;
  private final List<CredentialDescriptor> excludeCredentials;

  /**
   * Constructor sets member fields to the parameter values.
   *
   * @param rp to assign to the rp field.
   * @param challenge to assign to the challenge field.
   * @param user   to assign to the user field.
   * @param pubKeyCredParams   to assign to the pubKeyCredParams field.
   * @param timeout to assign to the timeout field.
   * @param attestation to assign to the attestation field.
   * @param authenticatorSelection to assign to the authenticatorSelection field.
   * @param excludeCredentials to assign to the excludeCredentials field.
   *  */
  public PublicKeyCredentialCreationOptions(PublicKeyCredentialRpEntity rp,
                                            String challenge,
                                            PublicKeyCredentialUserEntity user,
                                            List<CredentialAlgParam> pubKeyCredParams,
                                            Long timeout,
                                            AttestationConveyance attestation,
                                            AuthenticatorSelectionCriteria authenticatorSelection,
                                            List<CredentialDescriptor> excludeCredentials) {

    this.rp = rp;
    this.challenge = challenge;
    this.user = user;
    this.pubKeyCredParams = pubKeyCredParams;
    this.timeout = timeout;
    this.attestation = attestation;
    this.authenticatorSelection = authenticatorSelection;
    this.excludeCredentials = excludeCredentials;
  }

  /**
   * Returns a Map representation of the PublicKeyCredentialCreationOptions dictionary.
   *
   * @return a Map representation of the PublicKeyCredentialCreationOptions dictionary
   */
  public Map<String, Object> toMap() {
    // rp, user and pubKeyCredParams are always written and must be non-null here. Optional members
    // are left out entirely when null rather than written as null.
    Map<String, Object> outer = new HashMap<>();
    outer.put("rp", rp.toMap());
    outer.put("challenge", challenge);
    outer.put("user", user.toMap());
    List<Map<String, Object>> credParams = new LinkedList<>();
    for (CredentialAlgParam cap : pubKeyCredParams) {
      credParams.add(cap.toMap());
    }
    outer.put("pubKeyCredParams", credParams);
    if (timeout != null) {
      outer.put("timeout", timeout);
    }
    if (attestation != null) {
      outer.put("attestation", attestation.getValue());
    }
    if (authenticatorSelection != null) {
      outer.put("authenticatorSelection", authenticatorSelection.toMap());
    }
    // An empty list is still written as an empty array; only null omits the key.
    if (excludeCredentials != null) {
      List<Map<String, Object>> list = new LinkedList<>();
      for (CredentialDescriptor cd : excludeCredentials) {
        list.add(cd.toMap());
      }
      outer.put("excludeCredentials", list);
    }
    // The result is wrapped under "publicKey" to match the shape of the options argument of
    // navigator.credentials.create.
    Map<String, Object> requestOptionsObject = new HashMap<>();
    requestOptionsObject.put("publicKey", outer);
    return requestOptionsObject;
  }

  /**
   * Returns a text representation of the PublicKeyCredentialCreationOptions dictionary.
   *
   * @return a text representation of the PublicKeyCredentialCreationOptions dictionary
   */
  @Override
  public String toString() {
    // Unlike toMap, this tolerates null lists and a null attestation, so it can be logged from any
    // instance.
    String pubKeyCredParamsStr = "[";
    if (pubKeyCredParams != null) {
      for (CredentialAlgParam cap : pubKeyCredParams) {
        pubKeyCredParamsStr += cap.toString() + " ";
      }
    }
    pubKeyCredParamsStr += "]";

    String excludeCredentialsStr = "[";
    if (excludeCredentials != null) {
      for (CredentialDescriptor cd : excludeCredentials) {
        excludeCredentialsStr += cd + "; ";
      }
    }
    excludeCredentialsStr += "]";

    return "PublicKeyCredentialCreationOptions[rp=" + rp
        + ", userEntity=" + user
        + ", challenge=" + challenge
        + ", timeout=" + timeout
        + ", AttestationConveyancePreference=" + (attestation != null ? attestation.getValue() : null)
        + ", AuthenticatorSelectionCriteria=" + authenticatorSelection
        + ", pubKeyCredParams=" + pubKeyCredParamsStr
        + " ,excludeCredentials=" + excludeCredentialsStr
        + "]";
  }

  @Override
  public boolean isRegistration() {
    // true marks creation (registration) options; the request options class returns false.
    return true;
  }
}
