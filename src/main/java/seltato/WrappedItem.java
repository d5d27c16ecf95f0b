/*
 * Wraps a distinguished name in a one-element sequence as a non-critical extension under
 * WRAPPED_ITEM_OID. Its text form is that sequence's own formatting.
 */
package seltato;

import java.text.ParseException;

/** Certificate extension wrapping a distinguished name in a sequence. */
public class WrappedItem extends CertificateExtension {
   
   private DistinguishedName item;

   public WrappedItem(DistinguishedName name) {
      this.item = name;
      extensionId = Asn1ObjectId.of(Asn1ObjectId.WRAPPED_ITEM_OID);
      critical = false;
      Asn1Sequence seq = new Asn1Sequence(true);
      seq.addElement(name);
      extensionValue = seq;
   }

   @Override
   public String toIndentedString(String indent, boolean withIndent)
                                  throws ParseException {
      // The whole wrapping sequence is printed, not only the name inside it.
      return extensionValue.toIndentedString(indent,withIndent);
   }
}
