/*
 * Decodes one ProfessionInfo sequence into an optional naming authority, the required profession
 * items, and optional OIDs, registration number and extra octet string, while keeping the original
 * sequence. Content, encoding and length queries are all delegated to that sequence, so the object
 * re-encodes the bytes it was parsed from. The constructor walks the elements from left to right
 * with a running index, and toIndentedString prints whichever parts were found.
 */
package seltato;

import java.io.IOException;
import java.io.OutputStream;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

/** Supplies information regarding admissions to a professional or similar organizational registration.<br>
 * <code>
 * ProfessionInfos ::= SEQUENCE OF ProfessionInfo<br>
 * Declaration of Professional Information or other Admissions<br>
 * ProfessionInfo ::= SEQUENCE<br>
 * {<br>
 * namingAuthority [0] EXPLICIT NamingAuthority OPTIONAL,<br>
 * professionItems SEQUENCE OF [OPTIONAL] DirectoryString,<br>
 * professionOIDs SEQUENCE OF PROFESSION-OID OPTIONAL,<br>
 * registrationNumber PrintableString OPTIONAL,<br>
 * addProfessionInfo OCTET STRING OPTIONAL<br>
 * }<br>
 * <p>PROFESSION-OID ::= OBJECT IDENTIFIER<br>
 * <p>NamingAuthority ::= SEQUENCE<br>
 * {<br>
 * namingAuthorityId OBJECT IDENTIFIER OPTIONAL,<br>
 * namingAuthorityUrl IA5String OPTIONAL,<br>
 * namingAuthorityText DirectoryString (SIZE(1..128)) OPTIONAL<br>
 * }</code> */
public class ProfessionInfo extends AsnObject implements AsnEncodable {

   /**
    * This is the source sequence; getContent, encodeTo and both length methods read from it.
    */
   private Asn1Sequence sequence;
   private NamingAuthority namingAuthority;
   /**
    * The raw items sequence is kept alongside professionItems so the text form can print the ASN.1
    * items as decoded.
    */
   private Asn1Sequence professionItemSeq;
   private Asn1Sequence professionOidSeq;
   private AsnObject registrationNumber;
   private AsnOctetString addProfessionInfo;
   private Asn1ObjectId[] professionOids;
   private String[] professionItems;

   public ProfessionInfo(Asn1Sequence sequence)
                         throws ParseException {
      this.sequence = sequence;
      // comp is the index of the next unread element. Each optional part advances it only when
      // that part is present.
      int comp = 0;
      AsnObject obj = sequence.getElement(comp);
      if(obj instanceof Asn1TaggedObject) {
         // The [0] tag is explicit, so its inner object is the NamingAuthority sequence.
         namingAuthority = new NamingAuthority((Asn1Sequence)((Asn1TaggedObject)obj).getObject());
         comp++;
      }
      // The items sequence is required. It is element 1 when the authority is present and element
      // 0 otherwise.
      professionItemSeq = (Asn1Sequence)sequence.getElement(comp);
      List<String> list = new ArrayList<>();
      for(int i = 0; i < professionItemSeq.size(); i++) {
         // Each DirectoryString is flattened to text through toString, whatever its string type.
         list.add(professionItemSeq.getElement(i).toString());
      }
      professionItems = list.toArray(new String[0]);
      // comp now points past the items. For example, with the authority present it becomes 2.
      comp++;
      if(sequence.size() > comp) {
         obj = sequence.getElement(comp);
         // A SEQUENCE here is taken as professionOIDs. Any other type leaves the OIDs null and is
         // read next as the registration number.
         if(obj instanceof Asn1Sequence) {
            professionOidSeq = (Asn1Sequence)obj;
            comp++;
            ArrayList<Asn1ObjectId> llist = new ArrayList<>();
            for(int i = 0; i < professionOidSeq.size(); i++) {
               obj = professionOidSeq.getElement(i);
               if(!(obj instanceof Asn1ObjectId)) {
                  throw new ParseException("Profession OID " + obj + " is no OID.",0);
               }
               llist.add((Asn1ObjectId)obj);
            }
            professionOids = llist.toArray(new Asn1ObjectId[0]);
         }
         if(sequence.size() > comp) {
            // The registration number's type is not checked. For example, [items, "123"] gives
            // comp 1, a non-sequence element, registrationNumber "123", and comp 2 with nothing
            // left.
            registrationNumber = sequence.getElement(comp);
            comp++;
            // The remaining element must be an octet string; otherwise the cast throws
            // ClassCastException.
            if(sequence.size() > comp) addProfessionInfo = (AsnOctetString)sequence.getElement(comp);
         }
      }
   }

   public String[] getProfessionItems() { return professionItems; }

   public Asn1ObjectId[] getProfessionOids() { return professionOids; }

   @Override
   public byte[] getContent() { return sequence.getContent(); }

   @Override
   public void encodeTo(OutputStream out) throws IOException {
      sequence.encodeTo(out);
   }

   @Override
   public long getContentLength() { return sequence.getContentLength(); }

   @Override
   public long getEncodedLength() { return sequence.getEncodedLength(); }

   @Override
   public String toIndentedString(String indent, boolean withIndent) throws ParseException {
      String indent1 = indent + "    ";
      StringBuilder sb = new StringBuilder();
      if(withIndent) sb.append(indent);
      sb.append("{\n");
      if(null != namingAuthority) {
         sb.append(indent1 + "namingAuthority = \n");
         sb.append(namingAuthority.toIndentedString(indent1,true) + "\n");
      }
      sb.append(indent1 + "professionItems = \n");
      sb.append(professionItemSeq.toIndentedString(indent1,true) + "\n");
      if(null != professionOidSeq) {
         sb.append(indent1 + "professionOids = \n");
         sb.append(professionOidSeq.toIndentedString(indent1,true) + "\n");
      }
      if(null != registrationNumber) sb.append(indent1 + "registrationNumber = " + registrationNumber + "\n");
      if(null != addProfessionInfo) sb.append(indent1 + "addProfessionInfo = " + addProfessionInfo + "\n");
      sb.append(indent + "}");
      return sb.toString();
   }
}
