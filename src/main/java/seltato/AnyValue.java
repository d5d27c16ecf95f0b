/*
 * Wraps any ASN.1 object as a non-critical extension under ANY_VALUE_OID, or keeps a decoded
 * extension exactly as given. Both the getter and the text form return the wrapped value without
 * interpreting it.
 */
package seltato;

import java.text.ParseException;

/** Certificate extension holding an arbitrary ASN.1 value. */
public class AnyValue extends CertificateExtension {
   
   public AnyValue(AsnObject obj) {
      extensionId = Asn1ObjectId.of(Asn1ObjectId.ANY_VALUE_OID);
      critical = false;
      extensionValue = obj;
   }

   public AnyValue(Asn1ObjectId extensionId, boolean critical, AsnObject extensionValue) {
      this.extensionId = extensionId;
      this.critical = critical;
      this.extensionValue = extensionValue;
   }
   
   public AsnObject getValue() { return extensionValue; }

   @Override
   public String toIndentedString(String indent, boolean withIndent)
                                  throws ParseException {
      // Formatting is passed through unchanged, so the output depends entirely on the wrapped
      // object's type.
      return extensionValue.toIndentedString(indent,withIndent);
   }
}
