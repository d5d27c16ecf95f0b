/*
 * Holds a certificate extension whose value is shown as its toString text, captured once in the
 * constructor and printed by toIndentedString after an optional indent.
 */
package seltato;

public class TextExtensionTwo extends CertificateExtension
   {
   private String stringValue;  // String representation of the extension value
   
   public TextExtensionTwo(Asn1ObjectId extensionId, boolean critical, AsnObject extensionValue)
      {
      this.extensionId = extensionId;
      this.critical = critical;
      this.extensionValue = extensionValue;
      // extensionValue must not be null, because toString is called on it here.
      stringValue = extensionValue.toString();
      }

   
   @Override
   public Asn1ObjectId getExtensionId()
      {
      // Returns the fixed TEXT_EXTENSION_TWO OID, whatever extensionId the constructor was given.
      return Asn1ObjectId.valueOf(Asn1ObjectId.TEXT_EXTENSION_TWO);
      }
   
   
   
   @Override
   public String toIndentedString(String indentStr, boolean printPreamble)
      {
      StringBuilder strBuff = new StringBuilder();
      if (printPreamble)
         {
         strBuff.append(indentStr);
         }
      
      strBuff.append(stringValue);
      return strBuff.toString();
      }

   }
