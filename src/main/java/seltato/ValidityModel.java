/*
 * Decodes a validity model extension whose value must be a SEQUENCE beginning with an object
 * identifier, and keeps that identifier.
 */
package seltato;

import java.text.ParseException;

public class ValidityModel extends CertificateExtension {
  private Asn1ObjectId validityModel;

  public ValidityModel(Asn1ObjectId extensionId,
                       boolean critical,
                       AsnObject extensionValue)
  throws ParseException {
    this.extensionId = extensionId;
    this.critical = critical;
    this.extensionValue = extensionValue;

    if(extensionValue instanceof Asn1Sequence) {
      // Only the first element is read, and it must be an object identifier or the cast fails.
      this.validityModel =
      (Asn1ObjectId)((Asn1Sequence)extensionValue).getElement(0);
      // A model other than chain is still accepted; it is only logged at level 10.
      if(!this.validityModel.matches(Asn1ObjectId.VALIDITY_MODEL_CHAIN)) {
        Logger.logAtLevel("validity model not equal to chain." + 
                          this.validityModel, 10);
      }
    }
    else {
      // Any value that is not a sequence is rejected at offset 0, with the value's text in the
      // message.
      throw new ParseException(
          "ValidityModel must be SEQUENCE, not " + extensionValue, 0);
    }
  }

  @Override
  public String toIndentedString(String indent, boolean newLine) {
    StringBuilder result = new StringBuilder();
    if(newLine) {
      result.append(indent);
    }
    // Prints the identifier's string form, which the constructor has set or else thrown before
    // finishing.
    result.append(this.validityModel);
    return result.toString();
  }
}
