/*
 * Parses the single value of a commitment-type attribute into a commitment type identifier, plus
 * an optional qualifier identifier and qualifier value, and formats them for lists and for
 * detailed output. The constructor first hands the raw value set to Attribute, so encoding still
 * uses the original sequence, and then reads the nested elements by position. getDescription and
 * toIndentedString read only these three fields and skip whichever optional ones are null.
 */
package seltato;

import java.text.ParseException;

/**
 * The class represents the {@code CommitmentTypeIndication} attribute.
 *
 */


public class CommitmentTypeIndication extends Attribute
{
  /** commitment type identifier */
  
  private Asn1ObjectId commitmentType;
  /** optional qualifier */
  private Asn1ObjectId qualifierId;
  /** optiona qualifier value */
  private AsnObject qualifier;

  /** constructor from attribute content */
  
  protected CommitmentTypeIndication(Asn1Sequence attr) throws ParseException
  {
    super(Asn1ObjectId.fromIdentifier(Asn1ObjectId.ATTR_COMMITMENT), attr);
    // Only sets with more than one value are rejected here; an empty set passes this check and
    // goes on to getElement(0).
    if (attr.size() > 1)
    {
      Logger.logError(attr.toString());
      throw new ParseException("CommitmentTypeIndication set shall have only one component.", 0);
    }
    Asn1Sequence cti = (Asn1Sequence) attr.getElement(0);
    this.commitmentType = (Asn1ObjectId) cti.getElement(0);
    Asn1Sequence qualifiers;
    // The qualifier part is the optional second element. Its first element is the qualifier ID and
    // its optional second element is the value, so a value of size one leaves both fields null.
    if (cti.size() > 1)
    {
      qualifiers = (Asn1Sequence) cti.getElement(1);
      this.qualifierId = (Asn1ObjectId) qualifiers.getElement(0); 
      if (qualifiers.size() > 1)
      {
        this.qualifier = qualifiers.getElement(1); 
      }
    }
  }
  
  /**
   * Return a one-line description string, suitable to be included into lists.
   */
  
  public String getDescription()
  {
    StringBuilder sb = new StringBuilder();
    
    sb.append(this.commitmentType);
    if (null != this.qualifierId)
    {
      // The separator is added only when text precedes it, so the description reads, for example,
      // "type, qualifierId, qualifier".
      if (sb.length() > 0)
        sb.append(", ");
      sb.append(this.qualifierId);
    }
    if (null != this.qualifier)
    {
      if (sb.length() > 0)
        sb.append(", ");
      sb.append(this.qualifier);
    }
    return sb.toString();
  }
  
  @Override
  public String toIndentedString(String indent, boolean extraIndent)
  {
    String indent2 = indent + "    ";
    StringBuilder sb = new StringBuilder();
    if (extraIndent)
      sb.append(indent);
    sb.append("{\n");
    sb.append(getAttrType().toIndentedString(indent2, true) + '\n');
    sb.append(indent2 + "commitment type ID = " + this.commitmentType + '\n');
    if (null != this.qualifierId)
      sb.append(indent2 + "commitment qualifier ID = " + this.qualifierId + '\n');
    if (null != this.qualifier)
      sb.append(indent2 + "qualifier = " + this.qualifier + '\n');
    sb.append(indent);
    sb.append("}");
    return sb.toString();
  }
}
