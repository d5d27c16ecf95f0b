package seltato;

import java.io.IOException;
import java.text.ParseException;

/**
 * The class represents a {@code contentTimeStamp} attribute.
 * 
 */

public class ContentTimeStamp extends Attribute
{
  private TimeStampToken timeStamp;

  

  /**
   * Constructs the class from a {@code contentTimeStamp} attribute object.
   * @param attr the attribute values
   * @throws ParseException if the attribute is not a single valid time stamp
   */
  
  public ContentTimeStamp(Asn1Sequence attr) throws ParseException
  {
    super(Asn1ObjectId.fromIdentifier(Asn1ObjectId.ATTR_CONTENT_TIMESTAMP), attr);
    // Exactly one value is required; an empty or multi-valued set is rejected.
    if (attr.size() != 1)
    {
      Logger.logError("contentTimeStampSet = " + attr);
      throw new ParseException("ContentTimeStamp attribute shall have only one value.", 0);
    }
    try
    {
      // IOException is turned into ParseException, so callers of Attribute.getInstance only see
      // ParseException.
      this.timeStamp = new TimeStampToken((Asn1Sequence) attr.getElement(0));
    }
    catch (IOException e)
    {
      Logger.logException(e);
      throw new ParseException("IOExceptioin in ContentTimeStamp attribute: " + e.getMessage(), 0);
    }
  }
  
  /**
   * Return the time stamp contained in this attribute.
   * @return the parsed time stamp.
   */
  
  public TimeStampToken getTimeStamp()
  {
    return this.timeStamp;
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
    // timeStamp is never null here, since the constructor either sets it or throws.
    sb.append(this.timeStamp.toIndentedString(indent2, true) + "\n");
    sb.append(indent + "}");
    return sb.toString();
  }
}
