/*
 * Decodes a time statement SEQUENCE of four timestamps (NTP time, offset, delay and expiration) at
 * fixed positions, followed by an optional SEQUENCE of leap events. The leap events are kept as
 * raw objects and are only printed. getExtensionId reports the time statement identifier
 * regardless of the identifier passed to the constructor.
 */
package seltato;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

public class TimeStatement extends CertificateExtension {
  private Timestamp2 ntpTime;
  private Timestamp2 offset;
  private Timestamp2 delay;
  private Timestamp2 expiration;
  /**
   * Stays empty when the fifth element is absent.
   */
  private List<AsnObject> leapEvents =
  new ArrayList<AsnObject>();;

  public TimeStatement(Asn1ObjectId extensionId,
                       boolean isCritical,
                       AsnObject extensionValue) {
    this.extensionId = extensionId;
    this.critical = isCritical;
    this.extensionValue = extensionValue;

    Asn1Sequence seq = (Asn1Sequence)extensionValue;
    // Positions 0 to 3 are required and each must be a sequence; elements beyond index 4 are
    // ignored.
    this.ntpTime = new Timestamp2((Asn1Sequence)seq.getElement(0));
    this.offset = new Timestamp2((Asn1Sequence)seq.getElement(1));
    this.delay = new Timestamp2((Asn1Sequence)seq.getElement(2));
    this.expiration = new Timestamp2((Asn1Sequence)seq.getElement(3));

    if(seq.size() > 4) {
      // The fifth element must itself be a sequence; each of its elements is stored unparsed in
      // order.
      Asn1Sequence leapEventSeq = (Asn1Sequence) seq.getElement(4);
      for (int i = 0; i < leapEventSeq.size(); i++) {
        leapEvents.add(leapEventSeq.getElement(i));
      }
    }
  }

  @Override
  public Asn1ObjectId getExtensionId() {
    return Asn1ObjectId.of(Asn1ObjectId.TIME_STATEMENT);
  }

  @Override
  public String toIndentedString(String indent, boolean newLine) throws ParseException {
    String itemIndent = indent + "    ";
    StringBuilder result = new StringBuilder();
    if(newLine) {
      result.append(indent);
    }
    result.append("{\n");
    result.append(itemIndent);
    result.append("NTP time = ");
    result.append(ntpTime.toIndentedString(itemIndent, false) + '\n');
    result.append(itemIndent);
    result.append("offset = ");
    result.append(offset.toIndentedString(itemIndent, false) + '\n');
    result.append(itemIndent);
    result.append("delay = ");
    result.append(delay.toIndentedString(itemIndent, false) + '\n');
    result.append(itemIndent);
    result.append("expiration = ");
    result.append(expiration.toIndentedString(itemIndent, false) + '\n');
    // The leap event block is printed only when at least one event was decoded, and its entries
    // share the block's indent rather than a deeper one.
    if(!leapEvents.isEmpty()) {
      result
          .append(itemIndent + "leap events\n" + itemIndent + "{\n");
      for(AsnObject entry : leapEvents) {
        result.append(entry.toIndentedString(itemIndent, true) + "\n");
      }
      result.append(itemIndent + "}\n");
    }
    result.append(indent + "}");
    return result.toString();
  }
}
