/*
 * Represents an extension whose locally built value is ASN.1 NULL. Its text form is only the
 * indent, if requested, whatever value is held.
 */
package seltato;

/** Certificate extension with an ASN.1 NULL value and an empty string form. */
public class EmptyExt extends CertificateExtension {

   public EmptyExt() {
      extensionId = Asn1ObjectId.of(Asn1ObjectId.EMPTY_EXT_OID);
      critical = false;
      extensionValue = AsnNull.NULL;
   }

   public EmptyExt(Asn1ObjectId extensionId, boolean critical, AsnObject extensionValue) {
      this.extensionId = extensionId;
      this.critical = critical;
      this.extensionValue = extensionValue;
   }

   @Override
   public String toIndentedString(String indent, boolean withIndent) {
      StringBuilder sb = new StringBuilder();
      if(withIndent) sb.append(indent);
      // When withIndent is false the result is the empty string.
      return sb.toString();
   }
}
