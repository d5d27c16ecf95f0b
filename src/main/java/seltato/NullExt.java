/*
 * Represents an extension whose locally built value is ASN.1 NULL, or whatever decoded value is
 * passed in. Its text form is delegated to that value.
 */
package seltato;

import java.text.ParseException;

/** Certificate extension without value (ASN.1 NULL). */
public class NullExt extends CertificateExtension {

   public NullExt() {
      extensionId = Asn1ObjectId.of(Asn1ObjectId.NULL_EXT_OID);
      critical = false;
      extensionValue = AsnNull.NULL;
   }

   public NullExt(Asn1ObjectId extensionId, boolean critical, AsnObject extensionValue) {
      this.extensionId = extensionId;
      this.critical = critical;
      this.extensionValue = extensionValue;
   }
   
   @Override
   public String toIndentedString(String indent, boolean withIndent)
                                  throws ParseException {
      // The decoded value's own formatting is used, so a non-NULL value passed in prints as
      // itself.
      return extensionValue.toIndentedString(indent,withIndent);
   }
}
