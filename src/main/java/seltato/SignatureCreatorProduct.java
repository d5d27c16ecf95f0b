/*
 * Builds or decodes the signature creator product attribute, whose values are two pairs of an
 * identifier and a string. The building constructor appends a name pair and then a version pair to
 * the attribute's value sequence. The decoding constructor requires exactly two pairs and assigns
 * each by its identifier, so their order does not matter.
 */
package seltato;

import java.text.ParseException;

/** Attribute describing the product that created a signature.<br>
 * The values are two sequences of an object identifier and a string,
 * one for the product name and one for the product version. */
public class SignatureCreatorProduct extends Attribute {

   private String productName;
   private String productVersion;
   
   /**
    * This constructor encodes the strings but does not set productName or productVersion, so the
    * getters return null and the text form prints null for both.
    */
   public SignatureCreatorProduct(String name, String version) {
      super(Asn1ObjectId.of(Asn1ObjectId.PRODUCT_OID));
      Asn1Sequence values = getAttrValues();
      
      Asn1Sequence ll = new Asn1Sequence(true);
      ll.addElement(Asn1ObjectId.of(Asn1ObjectId.PRODUCT_NAME_OID));
      ll.addElement(new AsnUtf8String(name));
      values.addElement(ll);
      
      ll = new Asn1Sequence(true);
      ll.addElement(Asn1ObjectId.of(Asn1ObjectId.PRODUCT_VERSION_OID));
      ll.addElement(new AsnUtf8String(version));
      values.addElement(ll);
   }
   
   public SignatureCreatorProduct(Asn1Sequence values)
                                  throws ParseException {
      super(Asn1ObjectId.of(Asn1ObjectId.PRODUCT_OID),values);
      // The count is checked before any pair is read.
      if(values.size() != 2) {
         throw new ParseException("SigCreatorProduct size " + values.size(),0);
      }
      for(int i = 0; i < values.size(); i++) {
         Asn1Sequence ll = (Asn1Sequence)values.getElement(i);
         if(ll.size() != 2) {
            throw new ParseException("SigCreatorProduct attribute " + i +
                                     " size " + ll.size(),0);
         }
         Asn1ObjectId oid = (Asn1ObjectId)ll.getElement(0);
         String value = ll.getElement(1).toString();
         // A repeated identifier overwrites the earlier value. An unknown identifier raises
         // ParseException naming the pair index.
         if(oid.matches(Asn1ObjectId.PRODUCT_NAME_OID)) productName = value; else
            if(oid.matches(Asn1ObjectId.PRODUCT_VERSION_OID)) productVersion = value; else
               throw new ParseException("SigCreatorProduct attribute " + i +
                                        " OID " + oid,0);
      }
   }
   
   public String getProductName() { return productName; }
   
   public String getProductVersion() { return productVersion; }

   @Override
   public String toIndentedString(String indent, boolean withIndent) {
      String indent1 = indent + "    ";
      StringBuilder sb = new StringBuilder();
      if(withIndent) sb.append(indent);
      sb.append("{\n");
      sb.append(getAttrType().toIndentedString(indent1,true) + '\n');
      // The lines are labelled with the fixed product identifiers, not with the identifiers that
      // were read.
      sb.append(indent1 + Asn1ObjectId.of(Asn1ObjectId.PRODUCT_NAME_OID) + " = " + productName + '\n');
      sb.append(indent1 + Asn1ObjectId.of(Asn1ObjectId.PRODUCT_VERSION_OID) + " = " + productVersion + '\n');
      sb.append(indent + "}");
      return sb.toString();
   }
}
