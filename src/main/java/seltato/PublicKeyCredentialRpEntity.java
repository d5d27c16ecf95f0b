package seltato;

import java.util.HashMap;
import java.util.Map;

/**
 * Represents the WebAuthn API PublicKeyCredentialRpEntity dictionary
 * <dl>
 * <dt>rpId</dt>
 * <dd>Identifier of the relying party.</dd>
 * <dt>rpName</dt>
 * <dd>A readable name for the relying party.</dd>
 * </dl>
 */
public class PublicKeyCredentialRpEntity {
  private final String rpName;
  private final String rpId;

  /**
   * Constructor sets member fields to the parameter values.
   *
   * @param rpId   to assign to the rpId field.
   * @param rpName to assign to the rpName field.
   *  */
  public PublicKeyCredentialRpEntity(String rpId,
                                     String rpName) {
    // Arguments come in id, name order, the reverse of the field declarations.
    this.rpId = rpId;
    this.rpName = rpName;
  }

  /**
   * Returns a Map representation of the PublicKeyCredentialRpEntity dictionary.
   *
   * @return a Map representation of the PublicKeyCredentialRpEntity dictionary
   */
  public Map<String, Object> toMap() {
    // Keys are the WebAuthn member names "name" and "id". Null values are written as null entries,
    // not omitted.
    Map<String, Object> object = new HashMap<>();
    object.put("name", rpName);
    object.put("id", rpId);
    return object;
  }

  /**
   * Returns a text string representation of the PublicKeyCredentialRpEntity dictionary.
   *
   * @return a text string representation of the PublicKeyCredentialRpEntity dictionary
   */
  @Override
  public String toString() {
    return "[rpId=" + rpId
        + ", rpName=" + rpName
        + "]";
  }
}
