package seltato;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Represents the WebAuthn API PublicKeyCredentialRequestOptions dictionary
 * <dl>
 * <dt>rpId</dt>
 * <dd>Optional. The Relying Party Identifier.</dd>
 * <dt>allowCredentials</dt>
 * <dd>
 * Optional. The list of credentials that are acceptable to the Relying Party.
 * </dd>
 * <dt>challenge</dt>
 * <dd>This member specifies cryptographic challenge.</dd>
 * <dt>timeout</dt>
 * <dd>
 * Optional. This member specifies a time, in milliseconds,
 * that the Relying Party is willing to wait for the call to complete.
 * </dd>
 * <dt>userVerification</dt>
 * <dd>
 * Optional. This member specifies the Relying Party's
 * requirements regarding user verification.
 * </dd>
 * </dl>
 */
public class PublicKeyCredentialRequestOptions extends PublicKeyCredentialOptions {
  private final String challenge;
  private final Long timeout;
  private final String rpId;
  private final List<CredentialDescriptor> allowCredentials;
  private UserVerificationRequirement userVerification;

  /**
   * Constructor sets member fields to the parameter values.
   *
   * @param challenge          to assign to the challenge field.
   * @param timeout            to assign to the timeout field.
   * @param rpId               to assign to the rpId field.
   * @param allowCredentials   to assign to the allowCredentials field.
   * @param userVerification   to assign to the userVerification field.
   *  */
  public PublicKeyCredentialRequestOptions(String challenge,
                                           Long timeout,
                                           String rpId,
                                           List<CredentialDescriptor> allowCredentials,
                                           UserVerificationRequirement userVerification) {
    this.challenge = challenge;
    this.timeout = timeout;
    this.rpId = rpId;
    this.allowCredentials = allowCredentials;
    this.userVerification = userVerification;
  }

  /**
   * Returns a Map representation of the PublicKeyCredentialRequestOption dictionary.
   *
   * @return a Map representation of the PublicKeyCredentialRequestOption dictionary
   */
  public Map<String, Object> toMap() {
    // challenge is always written, even when null. The optional members are omitted when null.
    Map<String, Object> object = new HashMap<>();
    object.put("challenge", challenge);
    if (rpId != null) {
      object.put("rpId", rpId);
    }
    if (userVerification != null) {
      object.put("userVerification", userVerification.getValue());
    }
    if (timeout != null) {
      object.put("timeout", timeout);
    }
    // An empty list is still written as an empty array; only null omits the key.
    if (allowCredentials != null) {
      List<Map<String, Object>> list = new LinkedList<>();
      for (CredentialDescriptor cd : allowCredentials) {
        list.add(cd.toMap());
      }
      object.put("allowCredentials", list);
    }
    // The result is wrapped under "publicKey", the shape of the options argument of
    // navigator.credentials.get.
    Map<String, Object> requestOptionsObject = new HashMap<>();
    requestOptionsObject.put("publicKey", object);
    return requestOptionsObject;
  }

  /**
   * Returns a text representation of the PublicKeyCredentialRequestOption dictionary.
   *
   * @return a text representation of the PublicKeyCredentialRequestOption dictionary
   */
  @Override
  public String toString() {
    String allowCredentialsStr = "[";
    if (allowCredentials != null) {
      for (CredentialDescriptor cd : allowCredentials) {
        allowCredentialsStr += cd + "; ";
      }
    }
    allowCredentialsStr += "]";
    return "PublicKeyCredentialRequestOptions[rpId=" + rpId
        + ", challenge=" + challenge
        + ", timeout=" + timeout
        + ", userVerification=" + (userVerification != null ? userVerification.getValue() : null)
        + " ,allowCredentials=" + allowCredentialsStr
        + "]";
  }

  @Override
  public boolean isRegistration() {
    // false marks request (authentication) options; the creation options class returns true.
    return false;
  }
}
