/*
 * Holds the retrieveIfAllowed flag. Built locally, the flag is encoded as an ASN.1 BOOLEAN;
 * decoding requires a BOOLEAN value. The text form is "true" or "false".
 */
package seltato;

import java.text.ParseException;

/** id-isismtt-at-retrieveIfAllowed.<br>
 * {@code RetrieveIfAllowed ::= BOOLEAN} */
public class RetrieveIfAllowed extends CertificateExtension {
   
   private boolean retrieveIfAllowed;

   public RetrieveIfAllowed(boolean retrieve) {
      this.retrieveIfAllowed = retrieve;
      extensionId = Asn1ObjectId.of(Asn1ObjectId.RETRIEVE_IF_ALLOWED_OID);
      critical = false;
      extensionValue = AsnBoolean.valueOf(retrieve);
   }

   public RetrieveIfAllowed(Asn1ObjectId extensionId, boolean critical, AsnObject extensionValue)
                           throws ParseException {
      this.extensionId = extensionId;
      this.critical = critical;
      this.extensionValue = extensionValue;
      // Any other value type, including null, raises ParseException before the flag is read.
      if(!(extensionValue instanceof AsnBoolean)) {
         throw new ParseException("id-isismtt-at-retrieveIfAllowed must be boolean, not " +
                                  extensionValue,0);
      }
      retrieveIfAllowed = ((AsnBoolean)extensionValue).getValue();
   }
   
   public boolean isRetrieveIfAllowed() { return retrieveIfAllowed; }

   @Override
   public String toIndentedString(String indent, boolean withIndent) {
      StringBuilder sb = new StringBuilder();
      if(withIndent) sb.append(indent);
      // The boolean is appended as "true" or "false", after the indent if one is requested.
      sb.append(retrieveIfAllowed);
      return sb.toString();
   }
}
