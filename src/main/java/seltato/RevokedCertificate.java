package seltato;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;

/**
 * Revoked certificate entry in CRL.
 */
public class RevokedCertificate extends AsnObject implements AsnEncodable {
  /** Sequence of CRL entry */
  private Asn1Sequence sequence;

  /** Serial number */
  private BigInteger serialNumber;

  /** Time of revocation */
  private Date revocationDate;

  /** Extensions */
  private List<CertificateExtension> extensions = new ArrayList<>();

  /** Cache of already parsed extensions */
  private Hashtable<Asn1Sequence, CertificateExtension> extensionMap;

  /**
   * Constructor for revoked certificate. Parses the AsnSequence given.
   * 
   * @param sequence Sequence of the CRL entry
   * @param extensionMap Cache of already parsed extensions
   * @throws ParseException Thrown in case of parse error
   */
  public RevokedCertificate(Asn1Sequence sequence,
      Hashtable<Asn1Sequence, CertificateExtension> extensionMap)
      throws ParseException {
    this.sequence = sequence;
    this.extensionMap = extensionMap;
    // Parsing runs here, so a malformed entry throws before the object is usable.
    parse();
  }

  /**
   * Parses the ASN.1 structure.
   * 
   * @throws ParseException Thrown in case of parse error
   */
  public void parse() throws ParseException {
    // Serial number
    serialNumber = ((AsnInteger) sequence.getElement(0)).getBigInteger();
    this.revocationDate = ((Asn1Time) sequence.getElement(1)).getTime();

    // Parse optional extensions
    if (sequence.size() > 2) {
      Asn1Sequence extensionSeq = (Asn1Sequence) sequence.getElement(2);
      for (int i = 0; i < extensionSeq.size(); i++) {
        try {
          Asn1Sequence extensionId = (Asn1Sequence) extensionSeq.getElement(i);
          // The shared cache is looked up by the extension's own sequence, so an extension already
          // seen in an earlier entry is reused instead of parsed again. The map must not be null
          // once an entry carries extensions.
          CertificateExtension extension = extensionMap.get(extensionId);
          if (null == extension) {
            extension = CertificateExtension.parse(extensionId);
            extensionMap.put(extensionId, extension);
          }
          extensions.add(extension);
        } catch (IOException ex) {
          // The error offset is the index of the failing extension in the list, not a byte
          // position. One bad extension aborts the whole entry.
          throw new ParseException(
              "Cannot parse CRL extension:  " + ex.getMessage(), i);
        }
      }
    }
  }

  /**
   * Returns the serial number;
   * 
   * @return Serial number
   */
  public BigInteger getSerialNumber() {
    return serialNumber;
  }

  /**
   * Returns the revocation date.
   * 
   * @return Revocation date
   */
  public Date getRevocationDate() {
    return revocationDate;
  }

  /**
   * Returns the extension for the given OID, if any.
   * 
   * @param oid OID to test
   * @return Extension or null
   */
  public CertificateExtension getExtension(Asn1ObjectId oid) {
    // Returns the first match, so a repeated OID only ever yields its first occurrence.
    for (CertificateExtension extension : extensions) {
      if (extension.getExtensionId().equals(oid)) {
        return extension;
      }
    }
    return null;
  }

  @Override
  public byte[] getContent() {
    // All encoding methods delegate to the sequence as received, so output repeats the input
    // instead of being rebuilt from the parsed fields.
    return sequence.getContent();
  }

  @Override
  public void encodeTo(OutputStream stream) throws IOException {
    sequence.encodeTo(stream);
  }

  @Override
  public long getContentLength() {
    return sequence.getContentLength();
  }

  @Override
  public long getEncodedLength() {
    return sequence.getEncodedLength();
  }

  @Override
  public String toIndentedString(String indent, boolean newline)
      throws ParseException {
    String s1 = indent + "    ";
    String s2 = s1 + "    ";

    StringBuilder builder = new StringBuilder();
    if (newline) {
      builder.append(indent);
    }
    builder.append("{\n");
    builder.append(s1 + "serial number = " + getSerialNumber() + '\n');
    builder.append(s1 + "revocation time = " + getRevocationDate() + '\n');
    builder.append(s1 + "extensions = \n");
    builder.append(s1 + "{\n");
    for (CertificateExtension extension : extensions) {
      builder.append(extension.getExtensionId().toIndentedString(s2, true));
      builder.append(" = ");
      builder.append(extension.toIndentedString(s2, false) + '\n');
    }
    builder.append(s1 + "}\n");
    builder.append(indent);
    builder.append("}");
    return builder.toString();
  }
}
