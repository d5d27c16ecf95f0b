/*
 * Keeps an extension in decoded form, encoded form or both, and prints the decoded value when it
 * is present.
 */
package seltato;

import java.text.ParseException;

public class CertExtensionValue extends CertificateExtension {
  public CertExtensionValue(Asn1ObjectId extensionId,
                            boolean critical,
                            AsnObject extensionValue,
                            byte[] encodedExtensionValue) {
    this.extensionId = extensionId;
    this.critical = critical;
    this.extensionValue = extensionValue;
    this.encodedValue = encodedExtensionValue;
  }

  @Override
  public String toIndentedString(String indent, boolean newLine) throws ParseException {
    // The decoded value wins. The raw bytes are printed as hex only when there is no decoded
    // value, and in that case the indent and newLine are ignored. With neither set, printing
    // throws IllegalStateException.
    if(null != this.extensionValue) {
      return this.extensionValue.toIndentedString(indent, newLine);
    }
    else if(null != this.encodedValue) {
      return HexUtil.encode(encodedValue);
    }
    throw new IllegalStateException(
        "No value is set for the cert extension " + 
        extensionId.getId());    
  }
}
