/*
 * Decodes a declaration of majority that is one of three tagged choices: a minimum age (tag 0), a
 * full-age flag with a country (tag 1), or a date of majority (tag 2). Each branch of the
 * constructor sets only its own fields, and printing checks them in the same order.
 */
package seltato;

import java.text.ParseException;
import java.util.Date;

public class DeclarationOfMajority extends CertificateExtension {
  /**
   * The value -1 marks that no minimum age was given, since any real age is 0 or more.
   */
  private int minimumAge = -1;
  private boolean fullAgeRequired = true;
  private String country;
  private Date dateOfMajority;

  public DeclarationOfMajority(Asn1ObjectId extensionId,
                               boolean isCritical,
                               AsnObject extensionValue)
  throws ParseException {
    this.extensionId = extensionId;
    this.critical = isCritical;
    this.extensionValue = extensionValue;
    Asn1TaggedObject taggedSeq = (Asn1TaggedObject) extensionValue;
    switch(taggedSeq.getTagNo()) {
    case 0:
      minimumAge = ((AsnInteger) taggedSeq.getObject(2))
          .getBigInteger().intValue();
      break;
    case 1:
      Asn1Sequence seq = (Asn1Sequence) taggedSeq.getObject(16);
      int i = 0;
      // The boolean is optional: with a single element only the country is present, and the flag
      // keeps its default of true.
      if(seq.size() > 1) {
        fullAgeRequired = ((AsnBoolean) seq.getElement(i++)).getValue();
      }
      country = seq.getElement(i++).toString();
      break;
    case 2:
      this.dateOfMajority = ((Asn1Time) taggedSeq
                                 .getObject(24))
                                 .getTime();
      break;
    default:
      // The tag number is passed as the error offset.
      throw new ParseException("unknown tag in decl. major.", 
                               taggedSeq.getTagNo());
    }
  }

  @Override
  public String toIndentedString(String indent, boolean newLine) {
    StringBuilder result = new StringBuilder();
    if(newLine) {
      result.append(indent);
    }
    if(minimumAge >= 0) {
      result.append("not younger than " + minimumAge);
    }
    else if(country != null) {
      if(!fullAgeRequired)
        result.append("NOT ");
      result.append("full age at country " + country);
    }
    else if(dateOfMajority != null) {
      // The date of majority is printed with Date.toString, not with a formatter.
      result.append(dateOfMajority);
    }
    return result.toString();
  }
}
