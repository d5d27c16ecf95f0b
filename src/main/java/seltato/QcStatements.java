/*
 * Builds or decodes the QC statements extension, a sequence of statements that each pair an
 * identifier with an optional info value. The decoding constructor turns each info value into a
 * CertificateExtension through CertificateExtension.create and keeps any MonetaryValue, QcTypes
 * and LegislationCountries results for the getters. The building constructor writes only a type
 * statement and a legislation statement into the encoded value, leaving the entries and getter
 * fields empty. toIndentedString prints the decoded entries.
 */
package seltato;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

/** Qualified Certificates statements.<br>
 * {@code QCStatements ::= SEQUENCE OF QCStatement<br>
 * QCStatement ::= SEQUENCE {<br>
 * statementId OBJECT IDENTIFIER,<br>
 * statementInfo ANY DEFINED BY statementId OPTIONAL }} */
public class QcStatements extends CertificateExtension {

   /**
    * Each entry is a two-element array holding the statement identifier and either the decoded
    * info extension or null. Only the decoding constructor fills this list, so a built instance
    * prints only braces.
    */
   private List<Object[]> entries = new ArrayList<>();
   private MonetaryValue pkiDisclosure;
   private QcTypes qcType;
   private LegislationCountries legislation;
   private boolean hasSpecialType;

   /** Constructor for build enabling the types in this certificate statement. */
   public QcStatements(boolean electronicSignatures, boolean electronicSeals, boolean websiteAuthentication) {
      extensionId = new Asn1ObjectId(Asn1ObjectId.QC_STATEMENTS_OID);
      critical = false;
      Asn1Sequence seq = new Asn1Sequence(true);
      extensionValue = seq;
      // The type statement is added to the outer sequence before its content is complete; its
      // types list is appended at the end.
      Asn1Sequence typeStatement = new Asn1Sequence(true);
      seq.addElement(typeStatement);
      typeStatement.addElement(new Asn1ObjectId(Asn1ObjectId.QC_TYPE_ID));
      // The legislation statement carries only its identifier, with no country list.
      Asn1Sequence ll = new Asn1Sequence(true);
      seq.addElement(ll);
      ll.addElement(new Asn1ObjectId(Asn1ObjectId.LEGISLATION_ID));
      // Types are added in a fixed order: signatures, then seals, then website authentication.
      // With all three false, an empty sequence is still attached.
      Asn1Sequence types = new Asn1Sequence(true);
      if(electronicSignatures) types.addElement(new Asn1ObjectId(Asn1ObjectId.ELECTRONIC_SIGNATURES));
      if(electronicSeals) types.addElement(new Asn1ObjectId(Asn1ObjectId.ELECTRONIC_SEALS));
      if(websiteAuthentication) types.addElement(new Asn1ObjectId(Asn1ObjectId.WEBSITE_AUTHENTICATION));
      typeStatement.addElement(types);
   }
   
   /** Binary constructor. */
   public QcStatements(Asn1ObjectId extensionId, boolean critical, AsnObject extensionValue)
                       throws ParseException {
      this.extensionId = extensionId;
      this.critical = critical;
      this.extensionValue = extensionValue;
      Asn1Sequence seq = (Asn1Sequence)extensionValue;
      for(int i = 0; i < seq.size(); i++) {
         AsnObject[] entry = new AsnObject[2];
         entries.add(entry);
         Asn1Sequence qc = (Asn1Sequence)seq.getElement(i);
         Asn1ObjectId qcId = (Asn1ObjectId)qc.getElement(0);
         // The flag is accumulated with |=, so a single matching statement anywhere in the
         // sequence sets it.
         hasSpecialType |= qcId.matches(Asn1ObjectId.SPECIAL_TYPE_OID_1) ||
                           qcId.matches(Asn1ObjectId.SPECIAL_TYPE_OID_2) ||
                           qcId.matches(Asn1ObjectId.SPECIAL_TYPE_OID_3);
         entry[0] = qcId;
         if(qc.size() > 1) {
            AsnObject obj = qc.getElement(1);
            try {
               // The statement identifier serves as the extension id so that create can choose the
               // info class. The outer critical flag is passed through.
               CertificateExtension ext = CertificateExtension.create(obj,qcId,critical,false);
               entry[1] = ext;
               // If several statements of the same kind occur, the last one is kept.
               if(ext instanceof MonetaryValue) pkiDisclosure = (MonetaryValue)ext;
               if(ext instanceof QcTypes) qcType = (QcTypes)ext;
               if(ext instanceof LegislationCountries) legislation = (LegislationCountries)ext;
            } catch(Exception e) {
               // Any failure while decoding an info value becomes a ParseException carrying the
               // original exception text.
               throw new ParseException("qcs " + e,0);
            }
         }
      }
   }

   @Override
   public Asn1ObjectId getExtensionId() { return Asn1ObjectId.of(Asn1ObjectId.QC_STATEMENTS_OID); }
   
   public MonetaryValue getPkiDisclosure() { return pkiDisclosure; }
   
   public QcTypes getQcType() { return qcType; }
   
   public LegislationCountries getLegislation() { return legislation; }
   
   public boolean isSpecialType() { return hasSpecialType; }

   @Override
   public String toIndentedString(String indent, boolean withIndent) throws ParseException {
      StringBuilder sb = new StringBuilder();
      String indent1 = indent + "    ";
      String indent2 = indent1 + "    ";
      if(withIndent) sb.append(indent);
      sb.append("{\n");
      for(Object[] entry : entries) {
         sb.append(indent1);
         sb.append(((Asn1ObjectId)entry[0]).toString());
         AsnObject obj;
         // An entry without info prints only its identifier.
         if((obj = (AsnObject)entry[1]) != null) {
            sb.append(" = ");
            sb.append(obj.toIndentedString(indent2,false));
         }
         sb.append("\n");
      }
      sb.append(indent + "}");
      return sb.toString();
   }
}
