/*
 * Decodes a SEQUENCE of attributes, each an object identifier paired with a SEQUENCE of values,
 * and keeps all of them in a map keyed by identifier. While filling the map, it copies date of
 * birth, place of birth, gender and country of citizenship from the first value of the matching
 * attributes into fields for the getters. Printing walks the map and writes every value of every
 * attribute.
 */
package seltato;

import java.text.ParseException;
import java.util.Date;
import java.util.Hashtable;
import java.util.Map;

public class PersonalAttributes extends CertificateExtension {
  /**
   * Hashtable has no defined iteration order, so printed attributes may come out in any order;
   * putting an equal key again replaces the earlier values.
   */
  private Hashtable<Asn1ObjectId, Asn1Sequence> attributes;
  private Date dateOfBirth;
  private String placeOfBirth;
  private String gender;
  private String countryOfCitizenship;

  public PersonalAttributes(Asn1ObjectId extensionId,
                               boolean isCritical,
                               AsnObject extensionValue) {


    this.extensionId = extensionId;
    this.critical = isCritical;
    this.extensionValue = extensionValue;

    this.attributes = new Hashtable<Asn1ObjectId, Asn1Sequence>();

    Asn1Sequence seq = (Asn1Sequence) extensionValue;
    for (int i = 0; i < seq.size(); i++) {
      // Each entry must be a sequence of an identifier followed by a value set; any other type
      // fails the casts.
      Asn1Sequence entry = (Asn1Sequence) seq.getElement(i);
      Asn1ObjectId oid = (Asn1ObjectId) entry.getElement(0);
      Asn1Sequence vals = (Asn1Sequence) entry.getElement(1);
      this.attributes.put(oid, vals);

      // Only the first value feeds the typed fields, although the map keeps all of the values.
      AsnObject val = vals.getElement(0);
      if(oid.matches(Asn1ObjectId.DATE_OF_BIRTH)) {
        dateOfBirth = ((Asn1Time) val).getTime();
      }
      else if(oid.matches(Asn1ObjectId.PLACE_OF_BIRTH)) {
        placeOfBirth = val.toString();
      }
      else if(oid.matches(Asn1ObjectId.GENDER)) {
        gender = val.toString();
      }
      else if(oid.matches(Asn1ObjectId.COUNTRY_OF_CITIZENSHIP)) {
        countryOfCitizenship = val.toString();
      }
    }
  }

  public Date getDateOfBirth() {
    return dateOfBirth;
  }

  public String getPlaceOfBirth() {
    return placeOfBirth;
  }

  public String getGender() {
    return gender;
  }

  public String getCountryOfCitizenship() {
    return countryOfCitizenship;
  }

  @Override
  public String toIndentedString(String indent, boolean newLine) throws ParseException {
    String itemIndent = indent + "    ";
    StringBuilder result = new StringBuilder();
    if(newLine) {
      result.append(indent);
    }
    result.append("{\n");
    for (Map.Entry<Asn1ObjectId, Asn1Sequence> entry : attributes.entrySet()) {
      Asn1ObjectId oid = entry.getKey();
      result.append(oid.toIndentedString(itemIndent, true));
      result.append(" = ");
      Asn1Sequence vals = entry.getValue();
      for (int i = 0; i < vals.size(); i++) {
        AsnObject val = vals.getElement(i);
        // Date of birth values go through the time's toIndentedDateString, while every other value
        // uses its generic printer.
        String valStr = oid.matches(Asn1ObjectId.DATE_OF_BIRTH)
                           ? ((Asn1Time)val).toIndentedDateString(itemIndent, false)
                           : val.toIndentedString(itemIndent, false);
        // Several values for one attribute are appended back to back with no separator.
        result.append(valStr);
      }
      result.append('\n');
    }
    // The closing brace is followed by a newline.
    result.append(indent);
    result.append("}\n");
    return result.toString();
  }
}
