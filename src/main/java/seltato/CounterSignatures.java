/*
 * Decodes each value of a counter-signature attribute as a SignerInfo and keeps them in an array
 * for access and display. The constructor passes the raw values to Attribute first, then converts
 * every element in order, so an array index matches the value's position in the set.
 */
package seltato;

import java.text.ParseException;
import java.util.LinkedList;

/**
 * A list of counter signatures - also a signture attribute
 *
 */

public class CounterSignatures extends Attribute
{
  private SignerInfo[] signatures;
  
  /** constructor from attribute content */
  
  protected CounterSignatures(Asn1Sequence attr) throws ParseException
  {
    super(Asn1ObjectId.fromIdentifier(Asn1ObjectId.ATTR_COUNTER_SIGNATURES), attr);
    LinkedList<SignerInfo> aList = new LinkedList<SignerInfo>();
    for (int i = 0; i < attr.size(); i++)
    {
      Asn1Sequence set = (Asn1Sequence) attr.getElement(i);
      // An element that is not a sequence fails the cast, and the whole attribute fails with it.
      aList.add(new SignerInfo(set, true));
    }
    this.signatures = aList.toArray(new SignerInfo[0]);
  }
  
  /** return the signtue list. */
  
  public SignerInfo[] getSignatures()
  {
    return this.signatures;
  }
  
  @Override
  public String toIndentedString(String indent, boolean extraIndent) throws ParseException
  {
    String indent2 = indent + "    ";
    StringBuilder sb = new StringBuilder();
    if (extraIndent)
      sb.append(indent);
    sb.append("{\n");
    sb.append(getAttrType().toIndentedString(indent2, true) + '\n');
    // Each signature gets its own label line; an empty set prints only the attribute type.
    for (SignerInfo signature: this.signatures)
    {
      sb.append(indent2 + "counter signature = " + '\n');
      sb.append(signature.toIndentedString(indent2, true) + "\n");
    }
    sb.append(indent + "}");
    return sb.toString();
  }
}
