package seltato;

import java.util.HashSet;

import org.jetbrains.annotations.NotNull;

/** QC statement with the country-identifiers (ISO 3166) of all countries whose legislation
 * has been used for issuing the certificate.<br>
 * LegislationCountry ::= SEQUENCE  {<br>
 * legislationCountries  SEQUENCE  (SIZE(1..MAX))  OF    PrintableString  (SIZE (2))}<br>} */
public class LegislationCountries extends CertificateExtension {

   /**
    * A set, so duplicate countries collapse and iteration order is not kept.
    */
   private HashSet<String> countries = new HashSet<>();

   public LegislationCountries(Asn1ObjectId extensionId, boolean critical, AsnObject extensionValue) {
      this.extensionId = extensionId;
      this.critical = critical;
      this.extensionValue = extensionValue;
      // No size check is made; an empty sequence yields an empty set.
      Asn1Sequence seq = (Asn1Sequence)extensionValue;
      for(int i = 0; i < seq.size(); i++) {
         AsnPrintableString country = (AsnPrintableString)seq.getElement(i);
         // toUpperCase uses the default locale. Because of it, codes differing only in case count
         // as one.
         countries.add(country.toString().toUpperCase());
      }
   }

   /** Returns all country-identifiers (ISO 3166) in upper case. */
   @NotNull
   public HashSet<String> getCountries() { return countries; }

   @Override
   public String toIndentedString(String indent, boolean withIndent) {
      StringBuilder sb = new StringBuilder();
      if(withIndent) sb.append(indent);
      sb.append("Qualified certificate under the legislation of: ");
      // Each country is followed by a space, including the last.
      for(String country : countries) {
         sb.append(country);
         sb.append(' ');
      }
      return sb.toString();
   }
}
