/*
 * Wraps an extension value and prints it by handing off to the value's own indented printer.
 */
package seltato;

import java.text.ParseException;

public class DelegatingValue extends CertificateExtension {
  public DelegatingValue(Asn1ObjectId extensionId,
                         boolean critical,
                         AsnObject extensionValue) {
    this.extensionId = extensionId;
    this.critical = critical;
    this.extensionValue = extensionValue;
  }

  @Override
  public String toIndentedString(String indent, boolean newLine) throws ParseException {
    // The indent and newLine are passed through unchanged.
    return this.extensionValue.toIndentedString(indent, newLine);
  }
}
