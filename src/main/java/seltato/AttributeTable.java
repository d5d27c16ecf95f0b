package seltato;

import java.io.IOException;
import java.io.OutputStream;
import java.text.ParseException;

/**
 * The class represents a list of authenticable attributes.
 *
 */


public class AttributeTable extends AsnObject implements AsnEncodable
{
  /**
   * After construction every element is an Attribute, which get relies on for its cast.
   */
  private Asn1Sequence attributes;
  
  /**
   * Default constructor to collect attributes during a signature process.
   */
  
  public AttributeTable()
  {
    this.attributes = new Asn1Sequence(false);
  }

  /** constructor from an {@code Attribute} list */
  
  public AttributeTable(Asn1Sequence attrs) throws ParseException
  {
    // The caller's sequence is kept and changed in place. Raw entries are replaced by parsed
    // Attribute objects, and the index is passed as the attribute's order.
    this.attributes = attrs;
    for (int i = 0; i < attrs.size(); i++)
    {
      AsnObject o = attrs.getElement(i);
      if (!(o instanceof Attribute))
      {
        Attribute attr;
        Asn1Sequence set = (Asn1Sequence) o;
        attr = Attribute.getInstance(set, i);
        attrs.replaceElement(attr, i);
      }
    }
  }
  
  /**
   * Add attribute to table
   * @param attr new attribute
   */
  
  public void add(Attribute attr)
  {
    this.attributes.addElement(attr);
  }
  
  /** Same as {@link #add(Attribute)}. */
  public void addAttribute(Attribute attr)
  {
    add(attr);
  }

  /**
   * Get an attribute by its index.
   * @param index index   of the attribute to get
   * @return the attribute itself.
   */
  
  public Attribute get(int index)
  {
    return (Attribute) this.attributes.getElement(index);
  }
  
  /** Same as {@link #get(int)}. */
  public Attribute getAttribute(int index)
  {
    return get(index);
  }

  /** Return attribute table size. */
  
  public int size()
  {
    return this.attributes.size();
  }
  
  @Override
  public byte[] getContent()
  {
    return this.attributes.getContent(); 
  }

  /**
   * Encode the attribute table.
   * @param os          output stream to receive the encoding
   * @param explicitLen length encoding flag passed to the sequence
   * @throws IOException on write errors
   */
  
  public void encodeTo(OutputStream os, boolean explicitLen) throws IOException
  {
    // Unlike encodeTo(OutputStream), this hands the length flag straight to the sequence.
    this.attributes.writeEncoded(os, explicitLen);
  }
  
  @Override
  public void encodeTo(OutputStream os) throws IOException
  {
    this.attributes.encodeTo(os);
  }
  
  @Override
  public long getContentLength()
  {
    return this.attributes.getContentLength();
  }
  
  @Override
  public long getEncodedLength()
  {
    return this.attributes.getEncodedLength();
  }
  
  @Override
  public String toIndentedString(String indent, boolean extraIndent) throws ParseException
  {
    return this.attributes.toIndentedString(indent, extraIndent);
  }
}
