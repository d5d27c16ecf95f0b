package seltato;

/**
 * FIDO Meta Data certification info.
 **/
public class CertificationInfo extends MetadataFieldReader {

  /**
   * Holds the given statement without copying it. Every getter reads one key from it on each call,
   * so later changes to the same JsonObject show through.
   */
  private JsonObject metadataStatement;

  /**
   * Construct a CertificationInfo from the specified metadataStatement.
   *
   *@param metadataStatement the meta data statement.
   */
  public CertificationInfo(JsonObject metadataStatement) {
    this.metadataStatement = metadataStatement;
  }

  /**
   * Get the certLevel field as specified in the meta data.
   * @return the certLevel field
   */
  public String getCertLevel() {
    // Each getter looks up a literal key, so the strings passed to getStringField must match the
    // metadata field names exactly.
    return getStringField("certLevel", metadataStatement);
  }

  /**
   * Get the modality field as specified in the meta data.
   * @return the modality field
   */
  public String getModality() {
    return getStringField("modality", metadataStatement);
  }

  /**
   * Get the effectiveDate field as specified in the meta data.
   * @return the effectiveDate field
   */
  public String getEffectiveDate() {
    return getStringField("effectiveDate", metadataStatement);
  }

  /**
   * Get the certificationDescriptor field as specified in the meta data.
   * @return the certificationDescriptor field
   */
  public String getCertificationDescriptor() {
    return getStringField("certificationDescriptor", metadataStatement);
  }

  /**
   * Get the certificateNumber field as specified in the meta data.
   * @return the certificateNumber field
   */
  public String getCertificateNumber() {
    return getStringField("certificateNumber", metadataStatement);
  }

  /**
   * Get the certificationPolicyVersion field as specified in the meta data.
   * @return the certificationPolicyVersion field
   */
  public String getCertificationPolicyVersion() {
    return getStringField("certificationPolicyVersion", metadataStatement);
  }

  /**
   * Get the certificationRequirementsVersion field as specified in the meta data.
   * @return the certificationRequirementsVersion field
   */
  public String getCertificationRequirementsVersion() {
    return getStringField("certificationRequirementsVersion", metadataStatement);
  }


}
