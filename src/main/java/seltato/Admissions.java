/*
 * Parses an admission extension value into an optional admission authority and an array of
 * Admissions2 entries, and renders them as an indented text block. The constructor accepts the
 * value either as an octet string holding encoded bytes, which it parses first, or as an already
 * decoded sequence. toIndentedString reads only the fields the constructor filled, so it can run
 * only after a successful parse.
 */
package seltato;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

/** Blocks of information associated with an admission.
 * {@code
 * Admission ::= SEQUENCE
 * {
 *    admissionAuthority [0] EXPLICIT GeneralName OPTIONAL,
 *    contentsOfAdmissions SEQUENCE OF Admissions2
 * }} */
public class Admissions extends CertificateExtension {
   
   private GeneralName admissionAuthority;
   private Admissions2[] admissions;

   public Admissions(Asn1ObjectId extensionId, boolean critical, AsnObject extensionValue)
                     throws ParseException {
      this.extensionId = extensionId;
      this.critical = critical;
      this.extensionValue = extensionValue;
      Asn1Sequence seq;
      // The value may arrive still wrapped in an octet string, in which case its bytes are parsed
      // into the sequence. Any other type is cast directly, so a value that is not a sequence
      // raises ClassCastException rather than ParseException.
      if(extensionValue instanceof AsnOctetString) {
         try {
            seq = (Asn1Sequence)Asn1Parser.parse(((AsnOctetString)extensionValue).getOctets());
         } catch(IOException e) {
            Logger.logException(e);
            // The error offset is 0 because the IOException carries no position; the exception is
            // logged before it is converted.
            throw new ParseException(e.getMessage(),0);
         }
      } else {
         seq = (Asn1Sequence)extensionValue;
      }
      // comp is the index of the next unread element. It becomes 1 only when the optional tagged
      // authority is present, so the admissions list is read from element 0 or element 1.
      int comp = 0;
      AsnObject obj = seq.getElement(comp);
      if(obj instanceof Asn1TaggedObject) {
         // The [0] tag is explicit, so its inner object is itself the tagged GeneralName choice
         // handed to GeneralName.
         admissionAuthority = new GeneralName((Asn1TaggedObject)((Asn1TaggedObject)obj).getObject());
         comp++;
      }
      List<Admissions2> list = new ArrayList<>();
      Asn1Sequence llist = (Asn1Sequence)seq.getElement(comp);
      for(int i = 0; i < llist.size(); i++) {
         list.add(new Admissions2((Asn1Sequence)llist.getElement(i)));
      }
      admissions = list.toArray(new Admissions2[0]);
   }

   public Admissions2[] getAdmissions() { return admissions; }

   @Override
   public String toIndentedString(String indent, boolean withIndent)
                                  throws ParseException {
      String indent1 = indent + "    ";
      String indent2 = indent + "        ";
      StringBuilder sb = new StringBuilder();
      if(withIndent) sb.append(indent);
      sb.append("{\n");
      if(null != admissionAuthority) {
         sb.append(indent1 + "admissionAuthority = " +
                   admissionAuthority.toIndentedString(indent1,false) + "\n");
      }
      // With one entry, that entry prints at indent1 without braces. With two or more, the entries
      // are indented one level deeper and enclosed in braces. With zero entries nothing follows
      // the "admissions =" line.
      boolean multible = admissions.length > 1;
      sb.append(indent1 + "admissions = \n");
      if(multible) sb.append(indent1 + "{\n");
      for(Admissions2 a : admissions) {
         sb.append(a.toIndentedString(multible ? indent2 : indent1,true) + "\n");
      }
      if(multible) sb.append(indent1 + "}\n");
      sb.append(indent + "}");
      return sb.toString();
   }
}
