package seltato;

import java.util.HashMap;
import java.util.Map;

/**
 * Represents the WebAuthn API PublicKeyCredentialUserEntity dictionary
 * <dl>
 * <dt>userHandle</dt>
 * <dd>Identifier for the user account.</dd>
 * <dt>userName</dt>
 * <dd>Name of the user account.</dd>
 * <dt>userDisplayName</dt>
 * <dd>Friendly name associated with the user account.</dd>
 * </dl>
 */
public class PublicKeyCredentialUserEntity {
  private final String userHandle;
  private final String userName;
  private final String userDisplayName;

  /**
   * Constructor sets member fields to the parameter values.
   *
   * @param handle      to assign to the userHandle field.
   * @param userName        to assign to the userName field.
   * @param displayName to assign to the userDisplayName field.
   *  */
  public PublicKeyCredentialUserEntity(String handle, String userName, String displayName) {
    this.userHandle = handle;
    this.userName = userName;
    this.userDisplayName = displayName;
  }

  /**
   * Returns a Map representation of the PublicKeyCredentialUserEntity dictionary.
   *
   * @return a Map representation of the PublicKeyCredentialUserEntity dictionary
   */
  public Map<String, Object> toMap() {
    // userHandle is written under "id", the WebAuthn member name. Null values are kept as null
    // entries rather than omitted.
    Map<String, Object> object = new HashMap<>();
    object.put("id", userHandle);
    object.put("name", userName);
    object.put("displayName", userDisplayName);
    return object;
  }

  /**
   * Returns a text representation of the PublicKeyCredentialUserEntity dictionary.
   *
   * @return a text representation of the PublicKeyCredentialUserEntity dictionary
   */
  @Override
  public String toString() {
    // The output includes the user handle and both names, so logging it records account
    // identifiers.
    return "[userName=" + this.userName + ", userDisplayName=" + this.userDisplayName + ", userHandle=" + this.userHandle + "]";
  }
}
