package seltato;

import java.io.IOException;
import java.io.OutputStream;
import java.text.ParseException;

/**
 * The class represents a Signed Data attribute.
 *
 */
public class Attribute extends AsnObject implements AsnEncodable
{
  /** attribute type identifier */
  private Asn1ObjectId attrType;
  private Asn1Sequence attrValues;
  
  /** {@code SEQUENCE { AttrType, AttrValue SET } } */
  private Asn1Sequence attrSet;
  
  /**
   * Constructor from attribute type OID and attribute content.
   * @param attrType attribute type identifier
   * @param attrValues attribute values
   */
  public Attribute(Asn1ObjectId attrType, Asn1Sequence attrValues)
  {
    this.attrType = attrType;
    this.attrValues = attrValues;
    
    // Built once here, with the type OID first and the values second. Content, encoding and length
    // methods all delegate to this sequence.
    this.attrSet = new Asn1Sequence(true);
    this.attrSet.addElement(this.attrType);
    this.attrSet.addElement(this.attrValues);
  }
  
  /**
    * Constructor fromn given attributre type ID and default, empty
    * attribute value.
    * @param attrType attribute type
    */
  protected Attribute(Asn1ObjectId attrType)
  {
    this(attrType, new Asn1Sequence(false));
  }
  
  /**
   * Static constructor - parse of and Attribute class from {@code set}
   * assuring proper type of the attribute value.
   * @param set attribute sequence content
   * @param order position of the attribute in its table
   * @return the parsed attribute
   */
  
  public static Attribute getInstance(Asn1Sequence set, int order) throws ParseException
  {
    Attribute result;
    
    // Element 0 must be an OID and element 1 a sequence. Any other shape fails with
    // ClassCastException, not ParseException.
    Asn1ObjectId attrTypeId = (Asn1ObjectId) set.getElement(0);
    Asn1Sequence attrValues = (Asn1Sequence) set.getElement(1);
    
    // Known types get a typed subclass, and any other OID falls through to a plain Attribute. Only
    // the archive time stamp v3 receives order. Each A/B pair of OIDs differs only in the boolean
    // passed.
    if (attrTypeId.matches(Asn1ObjectId.ATTR_ENCODED_TIME_A))
      result = new EncodedTimeAttribute(attrValues, false);
    else if (attrTypeId.matches(Asn1ObjectId.ATTR_ENCODED_TIME_B))
      result = new EncodedTimeAttribute(attrValues, true);
    else if (attrTypeId.matches(Asn1ObjectId.ATTR_SIGNER_ATTRS))
      result = new SignerAttributes(attrValues);
    else if (attrTypeId.matches(Asn1ObjectId.ATTR_CONTENT_HINT))
      result = new ContentHintAttribute(attrValues);
    else if (attrTypeId.matches(Asn1ObjectId.ATTR_COUNTER_SIGNATURES))
      result = new CounterSignatures(attrValues);
    else if (attrTypeId.matches(Asn1ObjectId.ATTR_SIGNING_CERT))
      result = new SigningCertificateAttribute(attrValues);
    else if (attrTypeId.matches(Asn1ObjectId.ATTR_COMMITMENT))
      result = new CommitmentTypeIndication(attrValues);
    else if (attrTypeId.matches(Asn1ObjectId.ATTR_SIGNATURE_POLICY))
      result = new SignaturePolicyAttribute(attrValues);
    else if (attrTypeId.matches(Asn1ObjectId.ATTR_CONTENT_TIMESTAMP))
      result = new ContentTimeStamp(attrValues);
    else if (attrTypeId.matches(Asn1ObjectId.ATTR_SIG_TIMESTAMP))
      result = new SignatureTimeStampAttribute(attrValues);
    else if (attrTypeId.matches(Asn1ObjectId.ATTR_ARCHIVE_V3))
      result = new ArchiveTimeStampV3Attribute(attrValues, order);
    else if (attrTypeId.matches(Asn1ObjectId.ATTR_ATS_HASH_A))
      result = new AtsHashIndexV3Attribute(attrValues, true);
    else if (attrTypeId.matches(Asn1ObjectId.ATTR_ATS_HASH_B))
      result = new AtsHashIndexV3Attribute(attrValues, false);
    else if (attrTypeId.matches(Asn1ObjectId.ATTR_CERTIFICATE))
    {
      // Certificate values are converted in place inside attrValues. Values already converted are
      // kept, so parsing the same sequence again is harmless. Any other element type throws
      // ClassCastException.
      for (int valueIdx = 0; valueIdx < attrValues.size(); valueIdx++)
        {
          AsnObject value = attrValues.getElement(valueIdx);
          AttributeCertificate cert;
          
          if (value instanceof Asn1Sequence)
            cert = new AttributeCertificate((Asn1Sequence) value);
          else
            cert = (AttributeCertificate) value;
          attrValues.replaceElement(cert, valueIdx);
        }
      result = new Attribute(attrTypeId, attrValues);
    }
    else if (attrTypeId.matches(Asn1ObjectId.ATTR_PRODUCT))
      result = new SignatureCreatorProduct(attrValues);
    else if (attrTypeId.matches(Asn1ObjectId.ATTR_REVOCATION))
      result = new RevocationInfoArchivalAttribute(attrValues);
    else if (attrTypeId.matches(Asn1ObjectId.ATTR_LTES))
      result = new LtesRevocationValues(attrValues);
    else
      result = new Attribute(attrTypeId, attrValues);
    return result;
  }
  
  /** 
   * return the attribute type identifier.
   * @return the attribute type identifier
   */
  public Asn1ObjectId getAttrType()
  {
    return this.attrType;
  }

  /**
   * Return  the attribute value.
   * The value is returned directly, not as copy, and shall not be changed by the caller.
   * @return the attribute value
   */
  
  protected Asn1Sequence getAttrValues()
  {
    return this.attrValues;
  }

  /** Return encoded attribute values
   * @return for each value the encoded type followed by the encoded value
   */
  public byte[][] getEncodedValues()
  {
    // There is one entry per value: the type encoding followed by the value encoding. For example,
    // an 11-byte type and a 20-byte value give a 31-byte entry. No values give an empty array.
    byte[][] result = new byte[this.attrValues.size()][];
    byte[] typeBytes = this.attrType.getEncoded();
    for (int i = 0; i < this.attrValues.size(); i++)
    {
      byte[] value = this.attrValues.getElement(i).getEncoded();
      byte[] valueBytes = new byte[typeBytes.length + value.length];
      System.arraycopy(typeBytes, 0, valueBytes, 0, typeBytes.length);
      System.arraycopy(value, 0, valueBytes, typeBytes.length, value.length);
      result[i] = valueBytes;
    }
    return result;
  }
  

  @Override
  public byte[] getContent()
  {
    return this.attrSet.getContent();
  }
  
  @Override
  public void encodeTo(OutputStream os) throws IOException
  {
    this.attrSet.encodeTo(os);
  }


  @Override
  public long getContentLength()
  {
    return this.attrSet.getContentLength();
  }


  @Override
  public long getEncodedLength()
  {
    return this.attrSet.getEncodedLength();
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
    sb.append(indent2 + "attribute content =\n");
    sb.append(this.attrValues.toIndentedString(indent2, true) + '\n');
    sb.append(indent);
    sb.append("}");
    return sb.toString();
  }
}
