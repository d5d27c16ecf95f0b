/*
 * Decodes a role attribute into an optional role authority [0] and a required role name [1], each
 * an explicitly tagged GeneralName. The constructor reads the first element and consumes it as the
 * authority when its tag is 0, then requires the element it is looking at to carry tag 1.
 * toIndentedString prints the authority line only when an authority is present.
 */
package seltato;

import java.text.ParseException;

/** Describes the attribute-value assertion.<br>
 * RoleSyntax ::= SEQUENCE<br>
 * {<br>
 *    roleAuthority [0] GeneralName OPTIONAL,<br>
 *    roleName      [1] GeneralName<br>
 * }<br>
 * GeneralName ::= CHOICE<br>
 * {<br>
 *    otherName                       [0]     OtherName,<br>
 *    rfc822Name                      [1]     IA5String,<br>
 *    dNSName                         [2]     IA5String,<br>
 *    x400Address                     [3]     ORAddress,<br>
 *    directoryName                   [4]     Name,<br>
 *    ediPartyName                    [5]     EDIPartyName,<br>
 *    uniformResourceIdentifier       [6]     IA5String,<br>
 *    iPAddress                       [7]     OCTET STRING,<br>
 *    registeredID                    [8]     OBJECT IDENTIFIER<br>
 * } */
public class RoleSyntax extends CertificateExtension {
   
   private GeneralName roleAuthority;
   private GeneralName roleName;

   public RoleSyntax(Asn1ObjectId extensionId, boolean critical, AsnObject extensionValue)
                     throws ParseException {
      this.extensionId = extensionId;
      this.critical = critical;
      this.extensionValue = extensionValue;
      // A value that is not a sequence, including null, is rejected before any element is read.
      if(!(extensionValue instanceof Asn1Sequence)) {
         throw new ParseException("Attribute Role must be SEQUENCE, not " + extensionValue,0);
      }
      Asn1Sequence seq = (Asn1Sequence)extensionValue;
      int idx = 0;
      // Elements are cast to Asn1TaggedObject, so an untagged element raises ClassCastException.
      Asn1TaggedObject tgo = (Asn1TaggedObject)seq.getElement(idx);
      if(tgo.getTagNo() == 0) {
         roleAuthority = new GeneralName((Asn1TaggedObject)tgo.getObject());
         idx++;
         // The role name is expected immediately after the authority.
         tgo = (Asn1TaggedObject)seq.getElement(idx);
      }
      // For example, [1] alone gives a name from index 0, and [0],[1] gives a name from index 1. A
      // first element tagged [2] is rejected. Elements after the name are not examined.
      if(tgo.getTagNo() != 1) {
         throw new ParseException("Invalid tag " + tgo.getTagNo() +
                                  " in attribute Role: " + seq,0);
      }
      roleName = new GeneralName((Asn1TaggedObject)tgo.getObject());
   }

   @Override
   public String toIndentedString(String indent, boolean withIndent) {
      StringBuilder sb = new StringBuilder();
      String indent1 = indent + "    ";
      if(withIndent) sb.append(indent);
      sb.append("{\n");
      if(roleAuthority != null) {
         sb.append(indent1 + "Role authority: " + roleAuthority + '\n');
      }
      sb.append(indent1 + "Role name: " + roleName + '\n');
      sb.append(indent + "}");
      return sb.toString();
   }
}
