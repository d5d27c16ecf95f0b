/*
 * Holds a revocation password extension stored as a UTF-8 octet string. It is either decoded from
 * a parsed extension or built from a string as a non-critical extension.
 */
package seltato;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;

/**
 * Collects a revocation password.
 */
public class RevocationPassword extends CertificateExtension {
  /** The password contains the content of the octetString in UTF-8. */
  private String password;

  public RevocationPassword(Asn1ObjectId extensionId,
                            boolean isCritical,
                            AsnObject extensionValue)
  throws ParseException {
    this.extensionId = extensionId;
    this.critical = isCritical;
    this.extensionValue = extensionValue;
    try {
      // The bytes are decoded as UTF-8, with malformed bytes replaced instead of failing; an
      // IOException from reading the octets is rethrown as a ParseException at offset 0.
      this.password = new String(
          ((AsnOctetString)extensionValue).getOctets(),
          StandardCharsets.UTF_8);
    }
    catch(IOException ioe) {
      throw new ParseException(
          "The D-Trust CSM revocation password could not be parsed: " +
          ioe.getMessage(),
          0);
    }
  }

  public RevocationPassword(String password) {
    extensionId = Asn1ObjectId.of(Asn1ObjectId.REVOCATION_PASSWORD);
    critical = false;
    this.password = password;
    // The same UTF-8 encoding is used here as in the decoding constructor.
    extensionValue = new AsnOctetString(
        password.getBytes(StandardCharsets.UTF_8));
  }
  
  @Override
  public String toIndentedString(String indent, boolean newLine) {
    StringBuilder result = new StringBuilder();
    if(newLine) {
      result.append(indent);
    }
    // A newline follows the password.
    result.append(password + '\n');
    return result.toString();
  }
}
