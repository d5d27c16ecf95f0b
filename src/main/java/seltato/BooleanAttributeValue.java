package seltato;

import java.text.ParseException;

/** Certificate extension or attribute with a BOOLEAN value, such as a flag that the liability is limited. */
public class BooleanAttributeValue extends CertificateExtension {

   private final boolean value;

   public BooleanAttributeValue(Asn1ObjectId extensionId, boolean critical, AsnObject extensionValue) {
      this.extensionId = extensionId;
      this.critical = critical;
      this.extensionValue = extensionValue;
      // A value that is not a BOOLEAN counts as false.
      value = (extensionValue instanceof AsnBoolean) && ((AsnBoolean) extensionValue).getValue();
   }

   public boolean getValue() {
      return value;
   }

   @Override
   public String toIndentedString(String indent, boolean withIndent)
                                  throws ParseException {
      // The text is the raw value's own form, even when that value is not a BOOLEAN.
      return extensionValue.toIndentedString(indent,withIndent);
   }
}
