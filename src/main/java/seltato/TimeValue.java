package seltato;

public class TimeValue extends CertificateExtension {
  private Asn1Time time;

  public TimeValue(Asn1ObjectId extensionId,
                   boolean critical,
                   AsnObject extensionValue) {
    this.extensionId = extensionId;
    this.critical = critical;
    this.extensionValue = extensionValue;
    // The value must be a time object; the stored reference is the same object as extensionValue.
    time = (Asn1Time) extensionValue;
  }

  /**
   * String representation of the time value.
   * @param indent the indent mark
   * @param newLine indicates whether the information should be printed in a new line
   * @return a simple string representation of the information
   */
  @Override
  public String toIndentedString(String indent, boolean newLine) {
    StringBuilder result = new StringBuilder();
    if(newLine) {
      result.append(indent);
    }
    // Prints the time's own toString, unlike the date formatting PersonalAttributes uses for birth
    // dates.
    result.append(time.toString());
    return result.toString();
  }
}
