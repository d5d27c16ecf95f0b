/*
 * Reads an extension value that must be an ASN.1 time and exposes it as a Date.
 */
package seltato;

import java.text.DateFormat;
import java.util.Date;

public class DateValue extends CertificateExtension {
  private Date date;

  public DateValue(Asn1ObjectId extensionId,
                   boolean critical,
                   AsnObject extensionValue) {
    this.extensionId = extensionId;
    this.critical = critical;
    this.extensionValue = extensionValue;
    date = ((Asn1Time) extensionValue).getTime();
  }

  public Date getDate() {
    return date;
  }

  @Override
  public String toIndentedString(String indent, boolean newLine) {
    StringBuilder result = new StringBuilder();
    if(newLine) {
      result.append(indent);
    }
    // DateFormat.getInstance uses the default locale with short date and time styles, so the
    // printed text varies with the JVM's locale.
    result.append(DateFormat.getInstance().format(date));
    return result.toString();
  }
}
