/*
 * Splits the decoded value into a list of policy ID objects and two optional timestamps, choosing
 * each timestamp by its tag number rather than its position. Printing lists every policy ID inside
 * its own block and adds the max offset and max delay lines only when they are set. getExtensionId
 * returns the timing policy identifier no matter what identifier the constructor received.
 */
package seltato;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

/**
 * Extension value is a SEQUENCE of policy IDs, optionally followed by
 * a tagged max offset and a tagged max delay.
 */
public class TimingPolicy extends CertificateExtension {
  /**
   * Kept as raw objects in input order; the list is empty if the nested sequence is empty.
   */
  private List<AsnObject> policyIds =
  new ArrayList<AsnObject>();
  private Timestamp2 maxOffset;
  private Timestamp2 maxDelay;

  public TimingPolicy(Asn1ObjectId extensionId,
                      boolean isCritical,
                      AsnObject extensionValue)
  throws ParseException {
    this.extensionId = extensionId;
    this.critical = isCritical;
    this.extensionValue = extensionValue;

    Asn1Sequence seq = (Asn1Sequence)extensionValue;
    // Element 0 must be the nested policy ID sequence; anything else fails the cast.
    Asn1Sequence policyIdSeq = (Asn1Sequence)seq.getElement(0);
    for (int i = 0; i < policyIdSeq.size(); i++) {
      this.policyIds.add(policyIdSeq.getElement(i));
    }
    // Tagged parts are matched by number, not position, so a delay before an offset also parses; a
    // repeated tag overwrites the earlier value.
    for (int i = 1; i < seq.size(); i++) {
      Asn1TaggedObject taggedSeq = (Asn1TaggedObject) seq.getElement(i);
      int tagNo = taggedSeq.getTagNo();
      switch(tagNo) {
      case 0:
        // The tagged content is read with the no-argument getObject and must already be a
        // sequence.
        this.maxOffset = new Timestamp2((Asn1Sequence)taggedSeq.getObject());
        break;
      case 1:
        this.maxDelay = new Timestamp2((Asn1Sequence)taggedSeq.getObject());
        break;
      default:
        // Any tag other than 0 or 1 rejects the whole value.
        throw new ParseException("unknown tag in timing policy: " + tagNo, 0);
      }
    }
  }

  @Override
  public Asn1ObjectId getExtensionId() {
    return Asn1ObjectId.of(Asn1ObjectId.TIMING_POLICY);
  }

  @Override
  public String toIndentedString(String indent, boolean newLine) throws ParseException {
    String itemIndent = indent + "    ";
    String subItemIndent = indent + "        ";
    StringBuilder result = new StringBuilder();
    if(newLine) {
      result.append(indent);
    }
    result.append("{\n");
    result
        .append(itemIndent + "policy IDs\n" + itemIndent + "{\n");
    // Policy IDs sit one level deeper than their braces, unlike the max offset and max delay
    // lines.
    for(AsnObject entry : policyIds) {
      result.append(entry.toIndentedString(subItemIndent, true) + "\n");
    }
    result.append(itemIndent + "}\n");
    if(null != this.maxOffset) {
      result.append(itemIndent);
      result.append("max offset = ");
      result.append(maxOffset.toIndentedString(itemIndent, false) + '\n');
    }
    if(null != this.maxDelay) {
      result.append(itemIndent);
      result.append("max delay = ");
      result.append(maxDelay.toIndentedString(itemIndent, false) + '\n');
    }
    result.append(indent + "}");
    return result.toString();
  }
}
