/*
 * Represents a certificate hash extension: a SEQUENCE of an algorithm identifier followed by an
 * octet string holding the digest. The first constructor builds that sequence from its parts as a
 * non-critical extension. The second constructor takes the two fields back out of a decoded
 * sequence by position.
 */
package seltato;

import java.io.IOException;
import java.text.ParseException;

public class CertificateHashInfo extends CertificateExtension {
  /** The hash algorithm. */
  private AlgorithmIdentifier hashAlgorithm;
  /** The hash digest. */
  private byte[] certificateHash;

  public CertificateHashInfo(AlgorithmIdentifier hashAlgorithm,
                             byte[] certificateHash) {
    this.hashAlgorithm = hashAlgorithm;
    this.certificateHash = certificateHash;
    this.extensionId = Asn1ObjectId.of(Asn1ObjectId.CERTIFICATE_HASH_INFO);
    this.critical = false;
    // Order matters: the algorithm goes first and the hash second, matching the positions that the
    // decoding constructor reads.
    Asn1Sequence contents = new Asn1Sequence(true);
    contents.addElement(hashAlgorithm);
    contents.addElement(new AsnOctetString(certificateHash));
    this.extensionValue = contents;
  }

  public CertificateHashInfo(Asn1ObjectId extensionId,
                             boolean isCritical,
                             AsnObject extensionValue)
  throws ParseException, IOException {
    this.extensionId = extensionId;
    this.critical = isCritical;
    this.extensionValue = extensionValue;
    // Only elements 0 and 1 are read, so extra trailing elements are ignored; a wrong element type
    // fails the cast.
    Asn1Sequence seq = (Asn1Sequence) extensionValue;
    this.hashAlgorithm = 
    new AlgorithmIdentifier((Asn1Sequence)seq.getElement(0));
    this.certificateHash = ((AsnOctetString)seq.getElement(1)).getContent();
  }

  public AlgorithmIdentifier getHashAlgorithm() {
    return this.hashAlgorithm;
  }

  public byte[] getCertificateHash() {
    return this.certificateHash;
  }

  /** Returns the hash algorithm and the certificate hash in hex. */
  @Override
  public String toIndentedString(String indent, boolean newLine)
  throws ParseException {
    String subIndent2 = indent + "    ";
    String subIndent3 = indent + "        ";
    StringBuilder result = new StringBuilder();
    if(newLine) {
      result.append(indent);
    }
    result.append("{\n");
    result.append(subIndent2 + "hashAlgorithm = \n" + 
                  this.hashAlgorithm.toIndentedString(subIndent2, true) + '\n');
    // The digest is printed as hex bytes separated by spaces, on its own line indented one level
    // below its label.
    result.append(subIndent2 + "certificateHash = \n" +
                  subIndent3 + HexUtil.encodeSeparated(this.certificateHash, ' ')
                  + '\n');
    result.append(indent + "}");
    return result.toString();
  }
}
