/*
 * Holds an integer extension value. The constructor casts the value to AsnInteger and keeps an int
 * copy, while the text form comes from the ASN.1 object itself.
 */
package seltato;

import java.text.ParseException;

/** Certificate extension with an integer value. */
public class IntegerValue extends CertificateExtension {

   private int value;
   
   public IntegerValue(Asn1ObjectId extensionId, boolean critical, AsnObject extensionValue) {
      this.extensionId = extensionId;
      this.critical = critical;
      this.extensionValue = extensionValue;
      // intValue keeps only the low 32 bits of the BigInteger, so a value outside int range wraps
      // around.
      value = ((AsnInteger)extensionValue).getBigInteger().intValue();
   }

   @Override
   public String toIndentedString(String indent, boolean withIndent)
                                  throws ParseException {
      return extensionValue.toIndentedString(indent,withIndent);
   }
}
