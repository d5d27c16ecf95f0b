/*
 * Represents a key identifier extension as an octet string, built either from a decoded extension
 * value or from raw identifier bytes.
 */
package seltato;

import java.io.IOException;

public class AuthorityKeyIdentifier2 extends CertificateExtension {
  /** The key identifier contains the content of the octetString. */
  private AsnOctetString keyIdentifier;

  /**
   * The decoded value must be an octet string; any other type fails the cast with a
   * ClassCastException.
   */
  public AuthorityKeyIdentifier2(Asn1ObjectId extensionId,
                                 boolean isCritical,
                                 AsnObject extensionValue) {
    this.extensionId = extensionId;
    this.critical = isCritical;
    this.extensionValue = extensionValue;
    this.keyIdentifier = (AsnOctetString)extensionValue;
  }

  /**
   * Builds a non-critical extension whose value object is the same octet string that backs
   * getKeyIdentifier.
   */
  public AuthorityKeyIdentifier2(byte[] keyIdentifier) {
    this.extensionId = Asn1ObjectId.of(Asn1ObjectId.AUTHORITY_KEY_IDENTIFIER);
    this.critical = false;
    this.keyIdentifier = new AsnOctetString(keyIdentifier);
    this.extensionValue = this.keyIdentifier;
  }

  public byte[] getKeyIdentifier() throws IOException {
    return this.keyIdentifier.getContent();
  }

  @Override
  public String toIndentedString(String indent, boolean newLine) {
    String subIndent = indent + "    ";
    // Sixteen spaces beyond subIndent is exactly the width of the label "keyIdentifier = ", so any
    // further lines the value prints line up under the value.
    String listIndent = subIndent + "                ";
    StringBuilder result = new StringBuilder();
    if(newLine) {
      result.append(indent);
    }
    result.append("{\n");
    result.append(subIndent + "keyIdentifier = " + 
                  keyIdentifier.toIndentedString(listIndent, false) + '\n');
    result.append(indent + "}");
    return result.toString();
  }
}
