/*
 * Captures an extension value's toString once at construction and prints that text.
 */
package seltato;

public class StringValue extends CertificateExtension {
  private String value;

  public StringValue(Asn1ObjectId extensionId,
                     boolean critical,
                     AsnObject extensionValue) {
    this.extensionId = extensionId;
    this.critical = critical;
    this.extensionValue = extensionValue;
    // The text is fixed here, so later changes to the value object are not reflected in the
    // output.
    value = this.extensionValue.toString();
  }

  @Override
  public String toIndentedString(String indent, boolean newLine) {
    StringBuilder result = new StringBuilder();
    if(newLine) {
      result.append(indent);
    }
    result.append(value);
    return result.toString();
  }
}
