package seltato;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;

/**
 * A partial implementation of a {@code ContentInfo} object.
 * The class represents content of a Signed Data object as well as
 * an Encrypted Data - a Digital Envelope - object.
 */
public class ContentInfo extends AsnObject implements  AsnEncodable
{
  /** content ID/type */
  private Asn1ObjectId contentType;
  
  /** raw content from decoder */
  private AsnObject content;
  
  /**
   * Typed view of content. It holds a parsed SignedData, EnvelopedData, EncryptedContentInfo,
   * TstInfo or OpaqueContent, otherwise the raw content itself, and is null when there is no
   * content.
   */
  private AsnObject decodedContent;
  
  /** raw ASN.1 sequence */
  protected Asn1Sequence contentSeq;
  /**
   * Chooses how element 1 is read back in reparse and which flag the tagged content is built with.
   */
  private boolean berMode;
  
  /** constructor for {@code SignedData}, {@code EnvelopedData}, {@code EncryptedData} content.
   * @param contentType {@code SignedData}, ... object ID
   * @param content     the content to be included
   */
  public ContentInfo(Asn1ObjectId contentType, AsnObject content) 
  {
    this(contentType, content, true);
  }
  
  private ContentInfo(Asn1ObjectId contentType, AsnObject content, boolean berMode)
  {
    this.contentSeq = new Asn1Sequence(true);
    this.contentType = contentType;
    this.content = content;
    this.berMode = berMode;
    
    this.contentSeq.addElement(this.contentType);
    // Content is optional. Without it the sequence holds only the type OID, and decodedContent
    // stays null.
    if (null != this.content)
      this.contentSeq.addElement(new Asn1TaggedObject(this.content, 0, !berMode));
    
    decodeContent();
  }
  
  /** constructor from a decoded sequence */
  
  public ContentInfo(Asn1Sequence object) throws ParseException
  {
    // The public sequence and stream constructors default to BER mode.
    parseSequence(object, true);
  }
  
  /**
   * constructor from decoded object 
   * @param object  the decoded sequence
   * @param berMode BER mode flag
   * @throws ParseException on invalid content
   */
  protected ContentInfo(Asn1Sequence object, boolean berMode) throws ParseException
  {
    parseSequence(object, berMode);
  }
  
  /**
   * constructor form DER coded byte stream.
   * @param in the encoded input
   * @throws ParseException on invalid content
   * @throws IOException on read errors
   */
  
  public ContentInfo(InputStream in) throws ParseException, IOException
  {
    this(in, true);
  }
  
  private ContentInfo(InputStream in, boolean berMode) throws ParseException, IOException
  {
    // The top-level parsed object must be a sequence; anything else is rejected before any further
    // parsing.
    AsnObject o = Asn1Parser.parse(in);
    if (!(o instanceof Asn1Sequence))
      throw new ParseException("Invalid ContInfo class: " + o.getClass().getName(), 0); 
    
    parseSequence((Asn1Sequence) o, berMode);
  }
  
  private final void parseSequence(Asn1Sequence object, boolean berMode) throws ParseException
  {
    this.contentSeq = object;
    this.berMode = berMode;
    reparse();
  }
  
  /** return {@code true} when we have a BER (indefinitely) encoded object. */
  public boolean isBer()
  {
    return this.berMode;
  }
  
  /** (re)parse raw ASN.1 object structure. */
  public void reparse() throws ParseException
  {
    // Element 0 must be the content type OID. Element 1, if present, is a tagged object; outside
    // BER mode it is read as universal tag 16, a SEQUENCE.
    this.contentType = (Asn1ObjectId) this.contentSeq.getElement(0);
    if (getElementCount() > 1)
    {
      if (this.berMode)
        this.content = ((Asn1TaggedObject) this.contentSeq.getElement(1)).getObject();
      else
        this.content = ((Asn1TaggedObject) this.contentSeq.getElement(1)).getObject(16);
    }
    
    // Must run after contentType and content are set, since the decoding is chosen by type.
    decodeContent();
  }
  
  private final void decodeContent()
  {
    if (null == this.content)
      return;
    try
    {
      // Already-typed objects are reused as they are and only raw sequences are parsed, so
      // building from a SignedData does not parse it again.
      if (this.contentType.matches(Asn1ObjectId.SIGNED_DATA_OID))
      {
        if (this.content instanceof SignedData)
          this.decodedContent = this.content;
        else if (this.content instanceof SignedDataSet)
          this.decodedContent = this.content;
        else
        {
          this.decodedContent = new SignedData((Asn1Sequence) this.content, this.berMode);
          ((SignedData) this.decodedContent).parse();
        }
      }
      else if (this.contentType.matches(Asn1ObjectId.ENVELOPED_DATA_OID))
      {
        if (this.content instanceof EnvelopedData)
          this.decodedContent = this.content;
        else
          this.decodedContent = new EnvelopedData((Asn1Sequence) this.content);
      }
      else if (this.contentType.matches(Asn1ObjectId.ENCRYPTED_DATA_OID))
      {
        if (this.content instanceof EncryptedContentInfo)
          this.decodedContent = this.content;
        else
          this.decodedContent = new EncryptedContentInfo((Asn1Sequence) this.content);
      }
      else if (this.contentType.matches(Asn1ObjectId.TST_INFO))
        this.decodedContent = new TstInfo((Asn1Sequence) Asn1Parser.parse(getContentBytes()));
      else if (this.contentType.matches(Asn1ObjectId.OPAQUE_DATA_OID))
        this.decodedContent = new OpaqueContent(this.content.getContent());
      else
        this.decodedContent = this.content;
    }
    catch (Exception e)
    {
      // Any decoding failure is logged and swallowed. Callers then see the raw content in
      // decodedContent and must check its type.
      Logger.logException(e);
      // fall back to the raw content
      this.decodedContent = this.content;
    }
  }

  /** return the nested object identifier */
  public Asn1ObjectId getContentType()
  {
    return this.contentType;
  }
  
  /** get the <b>raw</b> (maybe not yet decoded) nested content 
   * as returend by the decoder - may be a simple {@code OCTET STRING}.
   */
  /** The content type; same as {@link #getContentType()}. */
  public Asn1ObjectId getContentTypeOid()
  {
    return getContentType();
  }

  public AsnObject getRawContent()
  {
    return this.content;
  }
  
  /**
   * get {@code OCTET STRING} content from raw content or its simple self.  
   */
  public byte[] getContentBytes() throws IOException
  {
    // Null when there is no content. An OCTET STRING yields its octets, anything else its content
    // bytes.
    if (null == this.content)
      return null;
    else if (this.content instanceof AsnOctetString)
      return ((AsnOctetString) this.content).getOctets();
    else
      return this.content.getContent();
  }
  
  /** get the <b>decoded</b> nested content as an instance of a predefined class. */
  public AsnObject getDecodedContent()
  {
    return this.decodedContent;
  }
  
  /** get the ASN.1 element count */
  
  private final int getElementCount()
  {
    return this.contentSeq.size();
  }

  @Override
  public byte[] getContent()
  {
    return this.contentSeq.getContent(); 
  }
  
  @Override
  public void encodeTo(OutputStream os) throws IOException
  {
    this.contentSeq.encodeTo(os);
  }
  
  @Override
  public long getContentLength()
  {
    return this.contentSeq.getContentLength();
  }
  
  @Override
  public long getEncodedLength()
  {
    return this.contentSeq.getEncodedLength();
  }
  
  @Override
  public String toIndentedString(String indent, boolean extraIndent) throws ParseException
  {
    return toDetailString(indent, extraIndent, true);
  }
  
  /**
   * Get a detailed ASN.1-like string representation
   * @param indent      line indent
   * @param extraIndent whether the first line is indented too
   * @param binaryAsHex flag passed to the nested formatters
   * @return same as {@link #toIndentedString}
   */
  
  public String toDetailString(String indent, boolean extraIndent, boolean binaryAsHex) throws ParseException
  {
    String indent2 = indent + "    ";
    StringBuilder sb = new StringBuilder();
    if (extraIndent)
      sb.append(indent);
    sb.append("{\n");
    sb.append(indent2 + "content type = " + getContentType().toString() + '\n');
    if (null != getRawContent())
    {
      sb.append(indent2 + "content =\n");
      // decodedContent may still be the raw object. Octet strings and SignedData get their own
      // formatters, and everything else gets the generic one.
      if (getDecodedContent() instanceof AsnOctetString)
      {
        String indent3 = indent + "        ";
        sb.append(((AsnOctetString) getDecodedContent()).formatBody(indent3, true, binaryAsHex) + '\n');
      }
      else if (getDecodedContent() instanceof SignedData)
        sb.append(((SignedData) getDecodedContent()).toDetailString(indent2, true, binaryAsHex) + '\n');
      else
        sb.append(getDecodedContent().toIndentedString(indent2, true) + '\n');
    }
    sb.append(indent);
    sb.append("}");
    return sb.toString();
  }
}
