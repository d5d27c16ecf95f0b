/*
 * Reads a QC type sequence and sets one flag for each recognized type identifier, ignoring
 * unrecognized identifiers. The text form lists the set flags inside a fixed sentence.
 */
package seltato;

/** QC statement with the qualified certificate types.<br>
 * {@code QcTypes ::= SEQUENCE OF OBJECT IDENTIFIER}<br>
 * Recognized types are electronic signatures, electronic seals and website authentication. */
public class QcTypes extends CertificateExtension {

   private boolean electronicSignatures;
   private boolean electronicSeals;
   private boolean websiteAuthentication;

   public QcTypes(Asn1ObjectId extensionId, boolean critical, AsnObject extensionValue) {
      this.extensionId = extensionId;
      this.critical = critical;
      this.extensionValue = extensionValue;
      Asn1Sequence seq = (Asn1Sequence)extensionValue;
      for(int idx = 0; idx < seq.size(); idx++) {
         // Every element must be an object identifier; any other type raises ClassCastException.
         Asn1ObjectId qcTypeId = (Asn1ObjectId)seq.getElement(idx);
         // A repeated identifier only sets the same flag again.
         if(qcTypeId.matches(Asn1ObjectId.ELECTRONIC_SIGNATURES)) electronicSignatures = true; else
         if(qcTypeId.matches(Asn1ObjectId.ELECTRONIC_SEALS)) electronicSeals = true; else
         if(qcTypeId.matches(Asn1ObjectId.WEBSITE_AUTHENTICATION)) websiteAuthentication = true;
      }
   }

   public boolean isElectronicSeals() { return electronicSeals; }

   @Override
   public String toIndentedString(String indent, boolean withIndent) {
      StringBuilder sb = new StringBuilder();
      if(withIndent) sb.append(indent);
      sb.append("Certificate for ");
      if(electronicSignatures) sb.append("electronic signatures ");
      if(electronicSeals) sb.append("electronic seals ");
      if(websiteAuthentication) sb.append("website authentication ");
      // With no flag set, the sentence reads "Certificate for as defined in Regulation (EU) No
      // 910/2014".
      sb.append("as defined in Regulation (EU) No 910/2014");
      return sb.toString();
   }
}
