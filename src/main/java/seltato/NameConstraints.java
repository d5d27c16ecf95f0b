/*
 * Decodes a nameConstraints value into lists of permitted and excluded base names. The constructor
 * checks the layout of up to two tagged elements. addSubtrees then unwraps each GeneralSubtree and
 * keeps only its base GeneralName. toIndentedString prints the permitted names before the excluded
 * ones.
 */
package seltato;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

/** nameConstraints.<br>
 * {@code NameConstraints ::= SEQUENCE {
        permittedSubtrees       [0]     GeneralSubtrees OPTIONAL,
        excludedSubtrees        [1]     GeneralSubtrees OPTIONAL }<br>
        GeneralSubtrees ::= SEQUENCE SIZE (1..MAX) OF GeneralSubtree<br>
        GeneralSubtree ::= SEQUENCE { base  GeneralName, ... }<br>} */
public class NameConstraints extends CertificateExtension {
   
   /**
    * Both lists start empty and stay empty when the matching tagged element is absent.
    */
   private List<GeneralName> permittedSubtrees = new ArrayList<>();
   private List<GeneralName> excludedSubtrees = new ArrayList<>();

   public NameConstraints(Asn1ObjectId extensionId, boolean critical, AsnObject extensionValue)
                          throws ParseException {
      this.extensionId = extensionId;
      this.critical = critical;
      this.extensionValue = extensionValue;
      Asn1Sequence seq = (Asn1Sequence)extensionValue;
      Asn1Sequence permitted = null;
      Asn1Sequence excluded = null;
      // The first element may be [0] permitted or [1] excluded. getImplicit(16) reads the
      // implicitly tagged content as a SEQUENCE, universal tag 16.
      if(seq.size() > 0) {
         Asn1TaggedObject to = (Asn1TaggedObject)seq.getElement(0);
         int tagNo = to.getTagNo();
         if(tagNo == 0) permitted = (Asn1Sequence)to.getImplicit(16); else
         if(tagNo == 1) excluded = (Asn1Sequence)to.getImplicit(16); else
            throw new ParseException("Illegal tag " + tagNo + " in first element in NameConstraints.",0);
      }
      // Excluded subtrees must come last, so once the first element is [1], any further element is
      // rejected.
      if(excluded != null && seq.size() > 1) {
         throw new ParseException("Illegal size " + seq.size() +
                                  " of NameConstraints with excludedSubtrees.",0);
      }
      // When the first element was [0], or the sequence is empty, one more element is allowed and
      // it must be [1]. For example, [0],[1] is accepted; [0],[0] fails on the second tag; three
      // elements fail on size.
      if(excluded == null) {
         if(seq.size() > 2) {
            throw new ParseException("Illegal size " + seq.size() +
                                     " of NameConstraints without excludedSubtrees.",0);
         }
         if(seq.size() > 1) {
            Asn1TaggedObject to = (Asn1TaggedObject)seq.getElement(1);
            int tagNo = to.getTagNo();
            if(tagNo == 1) excluded = (Asn1Sequence)to.getImplicit(16); else
               throw new ParseException("Illegal tag " + tagNo + " in second element in NameConstraints.",0);
         }
      }
      addSubtrees(permitted,permittedSubtrees);
      addSubtrees(excluded,excludedSubtrees);
   }

   private static void addSubtrees(Asn1Sequence seq, List<GeneralName> list)
                  throws ParseException {
      // A null sequence means the tagged element was absent, so the list stays empty.
      if(null == seq) return;
      for(int i = 0; i < seq.size(); i++) {
         Asn1Sequence subtree = (Asn1Sequence)seq.getElement(i);
         // Only the base is kept. A subtree that also has minimum or maximum fields makes the
         // constructor throw, even though its base was already added.
         list.add(new GeneralName((Asn1TaggedObject)subtree.getElement(0)));
         if(subtree.size() != 1) {
            throw new ParseException("A GeneralSubtree in NameConstraints contains either 'minimum' or 'maximum'." +
                                     " This is not supported. " + subtree,0);
         }
      }
   }
   
   @Override
   public String toIndentedString(String indent, boolean withIndent) {
      StringBuilder sb = new StringBuilder();
      String indent1 = indent + "    ";
      if(withIndent) sb.append(indent);
      sb.append("{\n");
      for(GeneralName name : permittedSubtrees) {
         sb.append(indent1);
         sb.append("permitted: ");
         sb.append(name.toString());
         sb.append('\n');
      }

      for(GeneralName name : excludedSubtrees) {
         sb.append(indent1);
         sb.append("excluded: ");
         sb.append(name.toString());
         sb.append('\n');
      }
      sb.append(indent + "}");
      return sb.toString();
   }
}
