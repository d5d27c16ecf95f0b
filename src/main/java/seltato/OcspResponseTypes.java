/*
 * Holds the list of OCSP response type identifiers. One constructor builds the list from an array
 * and encodes it into a sequence value; the other decodes a sequence in which every element must
 * be an object identifier. The text form prints one identifier per line inside braces.
 */
package seltato;

import java.text.ParseException;

/** PKIX id-pkix-ocsp-response. Specifies the response types that can be returned for an OCSP request.<br>
 * {@code OcspResponse ::= SEQUENCE OF OBJECT IDENTIFIER} */
public class OcspResponseTypes extends CertificateExtension {
   
   private Asn1ObjectId[] responseTypes;

   public OcspResponseTypes(Asn1ObjectId[] ids) {
      // The array is stored by reference rather than copied, and its current elements are also
      // added to the encoded sequence.
      responseTypes = ids;
      extensionId = Asn1ObjectId.of(Asn1ObjectId.OCSP_RESPONSE_OID);
      critical = false;
      Asn1Sequence seq = new Asn1Sequence(true);
      for(Asn1ObjectId id : ids) seq.addElement(id);
      this.extensionValue = seq;
   }

   public OcspResponseTypes(Asn1ObjectId extensionId, boolean critical, AsnObject extensionValue)
                            throws ParseException {
      this.extensionId = extensionId;
      this.critical = critical;
      this.extensionValue = extensionValue;
      // A value that is not a sequence, including null, is rejected before any element is read.
      if(!(extensionValue instanceof Asn1Sequence)) {
         throw new ParseException("id-pkix-ocsp-response must be sequence, not " + extensionValue,0);
      }
      Asn1Sequence seq = (Asn1Sequence)extensionValue;
      int size = seq.size();
      // The array is sized from the sequence. An empty sequence yields an empty array, which
      // prints as braces only.
      responseTypes = new Asn1ObjectId[size];
      for(int i = 0; i < size; i++) {
         AsnObject obj = seq.getElement(i);
         // Each element is checked in turn, so the error names the offending element and the whole
         // sequence.
         if(!(obj instanceof Asn1ObjectId)) {
            throw new ParseException("id-pkix-ocsp-response component must be object identifier, not " + obj +
                                     " in " + seq,0);
         }
         responseTypes[i] = (Asn1ObjectId)obj;
      }
   }
   
   public Asn1ObjectId[] getResponseTypes() { return responseTypes; }

   @Override
   public String toIndentedString(String indent, boolean withIndent) {
      String indent1 = indent + "    ";
      StringBuilder sb = new StringBuilder();
      if(withIndent) sb.append(indent);
      sb.append("{\n");
      for(Asn1ObjectId id : responseTypes) {
         sb.append(indent1 + id.toString() + '\n');
      }
      sb.append(indent + "}");
      return sb.toString();
   }
}
