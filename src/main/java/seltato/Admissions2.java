/*
 * Wraps a decoded ASN.1 admissions sequence and splits it into an optional admission authority, an
 * optional naming authority and an array of profession infos. The constructor walks the elements
 * once. Tagged elements are dispatched on their tag number, and untagged ones are read as a
 * sequence of profession infos. All encoding and length methods forward to the stored sequence, so
 * the parsed fields feed only the getter and the indented text output.
 */
package seltato;

import java.io.IOException;
import java.io.OutputStream;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

public class Admissions2 extends AsnObject implements AsnEncodable {
  /**
   * Every encoding and length method forwards to this sequence rather than rebuilding it from the
   * parsed fields.
   */
  private Asn1Sequence contents;
  private GeneralName admissionAuthority;
  private NamingAuthority namingAuthority;
  private ProfessionInfo[] professionInfos;

  public Admissions2(Asn1Sequence contents) throws ParseException {
    this.contents = contents;
    for(int i = 0; i < contents.size(); i++) {
      AsnObject element = contents.getElement(i);
      if(element instanceof Asn1TaggedObject) {
        Asn1TaggedObject taggedSeq = (Asn1TaggedObject) element;
        // Tagged content that decodes as an object identifier is read again as tag 16, a SEQUENCE,
        // so that the casts below receive a sequence.
        element = taggedSeq.getObject();
        if(element instanceof Asn1ObjectId) {
          element = taggedSeq.getObject(16);
        }
        int tagNo = taggedSeq.getTagNo();
        switch(tagNo) {
          case 0:
            this.admissionAuthority = new GeneralName((Asn1TaggedObject)element);
            break;
          case 1:
            this.namingAuthority = new NamingAuthority((Asn1Sequence)element);
            break;
          default:
            // Any tag other than 0 or 1 aborts the whole parse; the error offset is 0, not the
            // element index.
            throw new ParseException("Admissions unknown tag: " + tagNo, 0);
        }
      }
      else {
        // Any untagged element is taken as a SEQUENCE of profession info sequences; if several
        // appear, the last one replaces the earlier array.
        List<ProfessionInfo> list = 
        new ArrayList<ProfessionInfo>();
        Asn1Sequence pinfosSeq = (Asn1Sequence) element;
        for(int j = 0; j < pinfosSeq.size(); j++) {
          list.add(new ProfessionInfo((Asn1Sequence)pinfosSeq.getElement(j)));
        }
        this.professionInfos = list.toArray(new ProfessionInfo[0]);
      }
    }
  }

  public ProfessionInfo[] getProfessionInfos() {
    return this.professionInfos;
  }

  /** {@inheritDoc} */
  @Override
  public byte[] getContent() {
    return this.contents.getContent();
  }

  /** {@inheritDoc} */
  @Override
  public void encodeTo(OutputStream out) throws IOException {
    this.contents.encodeTo(out);
  }

  /** {@inheritDoc} */
  @Override
  public long getContentLength() {
    return this.contents.getContentLength();
  }

  /** {@inheritDoc} */
  @Override
  public long getEncodedLength() {
    return this.contents.getEncodedLength();
  }

  /** Returns the value's string representation. */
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
    if(null != this.admissionAuthority) {
      result.append(subIndent2 + "admissionAuthority = \n");
      result.append(
          this.admissionAuthority.toIndentedString(subIndent2, true) + "\n");
    }
    if(null != this.namingAuthority) {
      result.append(subIndent2 + "namingAuthority = \n");
      result.append(this.namingAuthority.toIndentedString(subIndent2, true) + "\n");
    }
    // With more than one profession info, the entries are wrapped in their own braces and indented
    // one level deeper; a single entry is printed at the field's own level.
    boolean newIndent = this.professionInfos.length > 1;
    result.append(subIndent2 + "professionInfos = \n");
    if(newIndent) {
      result.append(subIndent2 + "{\n");
    }
    for(AsnObject element : this.professionInfos) {
      result.append(
          element.toIndentedString(newIndent ? subIndent3 : subIndent2, true) 
          + "\n");
    }
    if(newIndent) {
      result.append(subIndent2 + "}\n");
    }
    result.append(indent + "}");
    return result.toString();
  }
}
