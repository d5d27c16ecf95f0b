/*
 * Holds a registration number as text. It is either encoded locally as a UTF8String or taken from
 * a decoded value's toString, and it prints exactly as stored.
 */
package seltato;

/** Certificate extension holding a registration number as string. */
public class RegistrationNumber extends CertificateExtension {

   private String value;

   public RegistrationNumber(String value) {
      this.value = value;
      extensionId = Asn1ObjectId.of(Asn1ObjectId.REGISTRATION_NUMBER_OID);
      critical = false;
      extensionValue = new AsnUtf8String(value);
   }

   public RegistrationNumber(Asn1ObjectId extensionId, boolean critical, AsnObject extensionValue) {
      this.extensionId = extensionId;
      this.critical = critical;
      this.extensionValue = extensionValue;
      // The decoded value's type is not checked; whatever its toString returns becomes the number.
      this.value = extensionValue.toString();
   }

   public String getValue() { return value; }

   @Override
   public String toIndentedString(String indent, boolean withIndent) {
      StringBuilder sb = new StringBuilder();
      if(withIndent) sb.append(indent);
      sb.append(value);
      return sb.toString();
   }
}
