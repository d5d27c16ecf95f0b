package seltato;

/**
 * UserVerificationRequirement defines the values for configuring
 * whether user verification is required.
 * <dl>
 * <dt>REQUIRED</dt>
 * <dd>User Verification is required.</dd>
 * <dt>PREFERRED</dt>
 * <dd>User Verification is preferred.</dd>
 * <dt>DISCOURAGED</dt>
 * <dd>User Verification is discouraged.</dd>
 * </dl>
 */
public enum UserVerificationRequirement {
  /**
   * These strings are the WebAuthn wire values returned by getValue and matched by fromValue.
   */
  REQUIRED("required"),
  PREFERRED("preferred"),
  DISCOURAGED("discouraged"),
  ;

  private final String value;

  private UserVerificationRequirement(String value) {
    this.value = value;
  }

  /**
   * Return the value field.
   *
   * @return value
   */
  public String getValue() {
    return value;
  }

  /**
   * Returns a UserVerificationRequirement object given the value parameter.
   *
   * @param value  of the object to be returned.
   *
   * @return object matching the value parameter, or null if none matches.
   */
  public static UserVerificationRequirement fromValue(String value) {
    // Matching is case-insensitive. A null or unknown value returns null, since
    // equalsIgnoreCase(null) is false.
    for (UserVerificationRequirement ep : UserVerificationRequirement.values()) {
      if (ep.value.equalsIgnoreCase(value)) {
        return ep;
      }
    }
    return null;
  }
}
