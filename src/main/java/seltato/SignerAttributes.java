/*
 * Parses a signer-attributes value: each element of the value set is a sequence of tagged choices,
 * where tag 0 carries claimed attributes that are flattened into one name string and tag 1 carries
 * an attribute certificate. The certificates are gathered in order into an array, and
 * toIndentedString prints the attribute type and then each certificate nested in braces.
 */
package seltato;

import java.text.ParseException;
import java.util.LinkedList;
import java.util.List;

public class SignerAttributes extends Attribute {
   /**
    * The signer name (optional).
    */

   private String signerName;

   /**
    * The list of attributes from the SignerAttribute.
    */
   
   private AttributeCertificate[] signerAttributes;
   
   /**
    * Throws ParseException for any choice tag other than 0 or 1, so one unknown choice fails the
    * whole attribute.
    */
   protected SignerAttributes(Asn1Sequence attrValues) throws ParseException {
      super(Asn1ObjectId.copyOf(Asn1ObjectId.SIGNER_ATTRIBUTES), attrValues);

      List<AttributeCertificate> list = new LinkedList<AttributeCertificate>();
      
      for (int i = 0; i < attrValues.size(); i++) {
         Asn1Sequence attrValueElement = (Asn1Sequence)attrValues.getElement(i);
         
         for (int j = 0; j < attrValueElement.size(); j++) {
            Asn1TaggedObject choice = (Asn1TaggedObject)attrValueElement.getElement(j);
            int tag = choice.getTag();
            // Both choices must wrap a sequence, since the cast happens before the tag is
            // examined.
            Asn1Sequence attributeValuesOrName = (Asn1Sequence)choice.getObject();
            
            switch (tag) {
            case 0: // claimedAttrs
               // A later tag-0 choice overwrites an earlier one, and signerName stays null when no
               // tag-0 choice appears.
               this.signerName = AttributeCertificate.attributesToString
               (AttributeCertificate.parseAttributeMap(attributeValuesOrName));
               break;
            case 1: // certifiedAttrs
               AttributeCertificate attrInfo = new AttributeCertificate(attributeValuesOrName);
               list.add(attrInfo);
               break;
            default:
               throw new ParseException("Unknown tag " + tag + " in SignerAttributes", 0);
            }
         }
      }
      
      // Order follows the tag-1 choices across all elements, for example two certificates in the
      // first element and one in the second give indices 0, 1 and 2. With no tag-1 choices the
      // array is empty, not null.
      this.signerAttributes = list.
                                                      toArray(new AttributeCertificate[0]);
   }


   public AttributeCertificate[] getAttributes() {
      return this.signerAttributes;
   }
   
   
   public String getSignerName() {
      return this.signerName;
   }


   @Override
   public String toIndentedString(String indent, boolean isFirst) throws ParseException {
      String additionalIndent = indent + "    ";
      String additionalIndent2 = indent + "        ";
      String additionalIndent3 = indent + "            ";
      StringBuilder buffer = new StringBuilder();

      if (isFirst)
         buffer.append(indent);
      buffer.append("{\n");
      buffer.append(this.getAttrType().toIndentedString(additionalIndent,true) + '\n');
      // The constructor always assigns this array, so the loop needs no null check.
      for (AttributeCertificate attrCert : this.signerAttributes) {
         buffer.append(additionalIndent + "{\n");
         buffer.append(additionalIndent2 + "attribute certificate = " + '\n');
         buffer.append(additionalIndent2 + "issuer =\n");
         buffer.append(additionalIndent2 + "{\n");
         buffer.append(attrCert.toIndentedString(additionalIndent3, true) + "\n");
         buffer.append(additionalIndent2 + "}\n");
         buffer.append(additionalIndent + "}\n");
      }
      buffer.append(indent + "}");
      return buffer.toString();
   }
}
