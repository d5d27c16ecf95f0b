/*
 * Holds the OCSP archiveCutoff date. One constructor builds it from a Date and encodes that date
 * as an Asn1Time; the other takes a decoded value and rejects anything that is not an Asn1Time.
 */
package seltato;

import java.text.ParseException;
import java.util.Date;

/** OCSP archiveCutoff extension holding a date as ASN.1 time. */
public class ArchiveCutoff extends CertificateExtension {
   
   private Date archiveCutoff;

   public ArchiveCutoff(Date date) {
      this.archiveCutoff = date;
      extensionId = Asn1ObjectId.of(Asn1ObjectId.ARCHIVE_CUTOFF_OID);
      critical = false;
      extensionValue = new Asn1Time(date,true);
   }

   public ArchiveCutoff(Asn1ObjectId extensionId, boolean critical, AsnObject extensionValue)
                        throws ParseException {
      this.extensionId = extensionId;
      this.critical = critical;
      this.extensionValue = extensionValue;
      // Any other value type, including null, raises ParseException with offset 0 before the date
      // is read.
      if(!(extensionValue instanceof Asn1Time)) {
         throw new ParseException("OCSP archiveCutoff must be Time, not " +
                                  extensionValue,0);
      }
      archiveCutoff = ((Asn1Time)extensionValue).getDate();
   }
   
   public Date getArchiveCutoff() { return archiveCutoff; }

   @Override
   public String toIndentedString(String indent, boolean withIndent) {
      StringBuilder sb = new StringBuilder();
      if(withIndent) sb.append(indent);
      // The date is appended through Date.toString, so the text follows the JVM default time zone.
      sb.append(archiveCutoff);
      return sb.toString();
   }
}
