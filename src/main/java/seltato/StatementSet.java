/*
 * Decodes and builds a SEQUENCE of tagged GeneralName entries. Decoding keeps every entry and also
 * copies single values out of them. For each single string field the last entry supplying it wins,
 * while the DNS names and IP address bytes of all entries are collected in order. Building goes
 * the other way for policy IDs, key data, serial number and country code, appending entries in
 * that order to a non-critical extension value.
 */
package seltato;

import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class StatementSet extends CertificateExtension {
  /** GN statement collection. */
  private List<GeneralName> entries = 
  new ArrayList<GeneralName>();
  /** Last GN statement with givenName. */
  private String givenName;
  /** Last GN statement with surname. */
  private String surname;
  /** Last GN statement with commonName. */
  private String commonName;
  /** Last GN statement with serialNumber. */
  private String serialNumber;
  /** Last GN statement with countryCode. */
  private String countryCode;
  /** Policy IDs of all GN statements. */
  private String[] policyIds;
  /** Key data of all GN statements. */
  private byte[][] keyData;

  public StatementSet(Asn1ObjectId extensionId,
                      boolean critical,
                      AsnObject extensionValue)
  throws ParseException {
    this.extensionId = extensionId;
    this.critical = critical;
    this.extensionValue = extensionValue;
    LinkedList<String> policyIds = new LinkedList<String>();
    LinkedList<byte[]> keyData = new LinkedList<byte[]>();
    Asn1Sequence statementSeq = (Asn1Sequence)extensionValue;
    for(int i = 0; i < statementSeq.size(); i++) {
      // Every element must be a tagged object; each is parsed as a GeneralName and kept in input
      // order.
      GeneralName entry = new GeneralName(
          (Asn1TaggedObject)statementSeq.getElement(i));
      entries.add(entry);
      // Later entries overwrite earlier ones, so with two given names the second one is kept.
      String name = entry.getGivenName();
      if(null != name)
        this.givenName = name;
      name = entry.getSurname();
      if(null != name)
        this.surname = name;
      name = entry.getTitle();
      if(null != name)
        this.commonName = name;
      // The serial number field takes the entry's e-mail value, and the country code below takes
      // its Microsoft principal name.
      name = entry.getEmail();
      if(null != name)
        this.serialNumber = name;
      name = entry.getMsPrincipalName();
      if(null != name)
        this.countryCode = name;
      // DNS names become policy IDs and IP address bytes become key data, matching the tags 2 and
      // 7 that the building constructor writes them under.
      name = entry.getDnsName();
      if(null != name)
        policyIds.add(name);
      byte[] kdata = entry.getIpAddress();
      if(null != kdata)
        keyData.add(kdata);
    }
    // Both arrays are empty, not null, when no entry supplied a value.
    this.policyIds = policyIds.toArray(new String[0]);
    this.keyData = keyData.toArray(new byte[0][]);
  }

  /**
   * Any argument may be null, which just omits those entries; givenName, surname and commonName
   * stay null.
   */
  public StatementSet(String[] policyIds, byte[][] keyData,
                      String serialNumber, String countryCode) {
    this.extensionId = Asn1ObjectId.of(Asn1ObjectId.STATEMENT_SET);
    this.critical = false;
    this.policyIds = policyIds;
    this.keyData = keyData;
    this.serialNumber = serialNumber;
    this.countryCode = countryCode;
    Asn1Sequence statementSeq = new Asn1Sequence(true);
    this.extensionValue = statementSeq;
    if(null != policyIds) {
      for(String policyId : policyIds) {
        // Each policy ID becomes a tag 2 entry holding an IA5 string of its UTF-8 bytes, with 22
        // as that string's universal tag.
        Asn1TaggedObject entry = new Asn1TaggedObject(
            new AsnIa5String(policyId.getBytes(StandardCharsets.UTF_8),
                             (byte)22), 
            2, true);
        statementSeq.addElement(entry);
      }
    }
    if(null != keyData) {
      for(byte[] kdata : keyData) {
        // Each key data block becomes a tag 7 entry wrapping an octet string.
        Asn1TaggedObject entry = new Asn1TaggedObject(
            new AsnOctetString(kdata), 
            7, true);
        statementSeq.addElement(entry);
      }
    }
    // RFC822Name rfc822Name
    if(null != serialNumber) {
      // The serial number is written as a tag 1 entry, which decoding reads back through getEmail.
      Asn1TaggedObject serialNumberEntry = new Asn1TaggedObject(new AsnIa5String(
          serialNumber.getBytes(StandardCharsets.UTF_8),
          (byte)22), 
          1,
          true);
      statementSeq.addElement(serialNumberEntry);
    }
    if(null != countryCode) {
      // The country code is nested: a tag 0 entry holds a SEQUENCE of the attribute-type
      // identifier and the code as a UTF-8 string, which sits inside a tag 0 object built with
      // false instead of true.
      Asn1Sequence countryCodeSeq = new Asn1Sequence(true);
      countryCodeSeq.addElement(Asn1ObjectId.of(Asn1ObjectId.ATTRIBUTE_TYPE));
      countryCodeSeq.addElement(new Asn1TaggedObject(
          new AsnUtf8String(countryCode), 0, false));
      Asn1TaggedObject countryCodeEntry = new Asn1TaggedObject(countryCodeSeq, 
          0, true);
      statementSeq.addElement(countryCodeEntry);
    }
  }

  public String getGivenName() {
    return this.givenName;
  }

  public String getSurname() {
    return this.surname;
  }

  public String getSerialNumber() {
    return this.serialNumber;
  }

  public String getCountryCode() {
    return this.countryCode;
  }

  public String[] getPolicyIds() {
    return this.policyIds;
  }

  public byte[][] getKeyData() {
    return this.keyData;
  }

  public List<GeneralName> getEntries() {
    return this.entries;
  }

  /**
   * The first e-mail address (rfc822Name) among the entries, or null.
   */
  public String getEmailAddress() {
    // Returns the first match, whereas the serialNumber field holds the last entry's e-mail value.
    for (GeneralName entry : entries) {
      if (null != entry.getEmail()) {
        return entry.getEmail();
      }
    }
    return null;
  }

  /**
   * The DNS names among the entries, or null if there is none.
   */
  public String[] getDnsNames() {
    List<String> dnsNames = new ArrayList<>();
    for (GeneralName entry : entries) {
      if (null != entry.getDnsName()) {
        dnsNames.add(entry.getDnsName());
      }
    }
    // Returns null instead of an empty array when no entry has a DNS name, unlike getPolicyIds,
    // which returns an empty array after decoding.
    return dnsNames.isEmpty() ? null : dnsNames.toArray(new String[0]);
  }

  /**
   * The first Microsoft user principal name among the entries, or null.
   */
  public String getUserPrincipalName() {
    // Returns the first principal name, whereas the countryCode field holds the last one.
    for (GeneralName entry : entries) {
      if (null != entry.getMsPrincipalName()) {
        return entry.getMsPrincipalName();
      }
    }
    return null;
  }

  @Override
  public String toIndentedString(String indent, boolean newLine)
  throws ParseException {
    StringBuilder result = new StringBuilder();
    String subIndent = indent + "    ";
    if(newLine) {
      result.append(indent);
    }
    result.append("{\n");
    // Only decoded entries are printed, so a built instance prints empty braces.
    for(GeneralName entry : entries) {
      result.append(entry.toIndentedString(subIndent, true) + '\n');
    }
    result.append(indent + "}");
    return result.toString();
  }
}
