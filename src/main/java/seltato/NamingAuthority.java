/*
 * Wraps a naming authority SEQUENCE whose three parts are all optional: an object identifier, an
 * IA5 URL and a text. The constructor assigns them by checking element types in that fixed order.
 * The encoding and length methods forward to the original sequence.
 */
package seltato;

import java.io.IOException;
import java.io.OutputStream;

public class NamingAuthority extends AsnObject implements AsnEncodable {
  /** The underlying sequence. */
  private Asn1Sequence contents;
  private Asn1ObjectId namingAuthorityId;
  private AsnObject namingAuthorityUrl;
  private AsnObject namingAuthorityText;

  /**
   * Each step advances the index only when its type matched, so a missing field leaves that
   * element to be tried for the next slot. For example, a sequence of an IA5 string then a UTF-8
   * string sets the URL and the text but no identifier.
   */
  public NamingAuthority(Asn1Sequence contents) {
    this.contents = contents;
    int index = 0;
    if(contents.size() > index) {
      AsnObject element = contents.getElement(index);
      if(element instanceof Asn1ObjectId) {
        this.namingAuthorityId = (Asn1ObjectId) element;
        index++;
      }
      if(contents.size() > index) {
        element = contents.getElement(index);
        if(element instanceof AsnIa5String) {
          this.namingAuthorityUrl = element;
          index++;
        }
        // Whatever sits at this position becomes the text without any type check, and any elements
        // after it are ignored.
        if(contents.size() > index) {
          element = contents.getElement(index);
          this.namingAuthorityText = element;
        }
      }
    }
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
  public String toIndentedString(String indent, boolean newLine) {
    String subIndent = indent + "    ";
    StringBuilder result = new StringBuilder();
    if(newLine) {
      result.append(indent);
    }
    result.append("{\n");
    // Each field is printed with its plain toString and only when present, so an empty sequence
    // prints just the braces.
    if(null != this.namingAuthorityId) {
      result.append(subIndent + "namingAuthorityId = " +
                    this.namingAuthorityId + "\n");
    }
    if(null != this.namingAuthorityUrl) {
      result.append(subIndent + "namingAuthorityUrl = " +
                    this.namingAuthorityUrl + "\n");
    }
    if(null != this.namingAuthorityText) {
      result.append(subIndent + "namingAuthorityText = " +
                    this.namingAuthorityText + "\n");
    }
    result.append(indent + "}");
    return result.toString();
  }
}
