/*
 * Keeps an extension value undecoded and prints it with its plain toString.
 */
package seltato;

public class RawValue extends CertificateExtension {
  public RawValue(Asn1ObjectId extensionId,
                  boolean critical,
                  AsnObject extensionValue) {
    this.extensionId = extensionId;
    this.critical = critical;
    this.extensionValue = extensionValue;
  }

  @Override
  public String toIndentedString(String indent, boolean newLine) {
    StringBuilder result = new StringBuilder();
    if(newLine) {
      result.append(indent);
    }
    // The indent is used only as a prefix when newLine is set.
    result.append(this.extensionValue.toString());
    return result.toString();
  }
}
