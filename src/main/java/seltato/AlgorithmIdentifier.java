package seltato;

import java.io.IOException;
import java.io.OutputStream;
import java.text.ParseException;

/**
 * The ASN.1 definition of AlgorithmIdentifier is
 *
 * <pre>
 * AlgorithmIdentifier ::= SEQUENCE {
 *   algorithm      ObjectIdentifier,
 *   parameters     ANY DEFINED BY algorithm OPTIONAL
 * }
 * </pre>
 *
 * This class holds the data of an AlgorithmIdentifier in an {@link
 * seltato.Asn1Sequence Asn1Sequence}.
 *
 */
public class AlgorithmIdentifier extends AsnObject implements AsnEncodable
{
  /**
   * The algorithm sequence.
   */
  private Asn1Sequence sequence;

  /**
   * The algorithm elements.
   */
  private Asn1ObjectId algorithm;
  /**
   * Null when the sequence holds only the algorithm element.
   */
  private AsnObject parameters;

  /**
   * Construct an object from its controlling values.
   *
   * @param algorithm The object identifier of the algorithm.
   * @param parameters The algorithms parameters.
   */
  public AlgorithmIdentifier(Asn1ObjectId algorithm, AsnObject parameters)
  {
    // Element order is algorithm, then parameters. A null parameters argument leaves the element
    // out entirely, whereas passing AsnNull encodes an explicit NULL.
    this.sequence = new Asn1Sequence(true);
    this.algorithm = algorithm;
    this.parameters = parameters;
    this.sequence.addElement(this.algorithm);
    if (null != this.parameters)
    {
      this.sequence.addElement(this.parameters);
    }
  }

  /**
   * Construct an object from a DER sequence.
   *
   * @param sequence The DER sequence containing the algID.
   * @throws java.text.ParseException There was a parsing error.
   */
  public AlgorithmIdentifier(Asn1Sequence sequence) throws ParseException
  {
    // The given sequence is kept for encoding, so the output keeps the input's form, whether
    // parameters were absent or an explicit NULL.
    this.sequence = sequence;
    this.parseFields();
  }

  /**
   * Parse the object identifier and optional parameters from the ASN.1 sequence.
   *
   * @throws java.text.ParseException The first element is not an object identifier.
   */
  public void parseFields() throws ParseException
  {
    // Both fields are cleared first, so a failed parse leaves no values from an earlier call.
    this.algorithm = null;
    this.parameters = null;

    final AsnObject asnObject = this.sequence.getElement(0);

    if (!(asnObject instanceof Asn1ObjectId))
    {
      throw new ParseException("Algorithm must be object identifier, not " + asnObject + " in " + this.sequence,
                               0);
    }
    this.algorithm = (Asn1ObjectId)asnObject;

    // Any second element is taken as the parameters, without checking its type.
    if (this.size() > 1)
    {
      this.parameters = this.sequence.getElement(1);
    }
  }

  /**
   * Get the object identifier of this algorithm.
   *
   * @return The object identifier.
   */
  public Asn1ObjectId getAlgorithm()
  {
    return this.algorithm;
  }

  /**
   * A digest of this (hash) algorithm.
   *
   * @throws CertificateException2 if the algorithm is no supported hash algorithm
   */
  public Digest createDigest() throws CertificateException2
  {
    return DigestFactory.createDigest(this.algorithm);
  }

  /**
   * Get the parameters of this algorithm.
   *
   * @return The parameters.
   */
  public AsnObject getParameters()
  {
    return this.parameters;
  }

  /**
   * Compute the size of this sequence.<p>
   *
   * This method does not check if the parameters are populated, but just
   * returns the size.
   *
   * @return The number of elements in the sequence.
   */
  public int size()
  {
    return this.sequence.size();
  }

  /**
   * Encode the implementor class to DER.
   * @return The DER sequence.
   */
  @Override
  public byte[] getContent()
  {
    return this.sequence.getContent();
  }

  /**
   * Encode the implementor class to DER to a output stream.
   *
   * @param outputStream The DER sequence.
   */
  @Override
  public void encodeTo(OutputStream outputStream) throws IOException
  {
    this.sequence.encodeTo(outputStream);
  }

  /**
   * Get the length of this object when encoded as DER.
   *
   * @return The content length.
   */
  @Override
  public long getContentLength()
  {
    return this.sequence.getContentLength();
  }

  /**
   * Get the length of this object's DER encoding including tag and length fields.
   *
   * @return The content length.
   */
  @Override
  public long getEncodedLength()
  {
    return this.sequence.getEncodedLength();
  }

  /**
   * Field labels are indented four spaces and their values eight.
   */
  @Override
  public String toIndentedString(String blanks, boolean newLine) throws ParseException
  {
    final String moreBlanks  = blanks + '\u0020' + '\u0020' + '\u0020' + '\u0020';
    final String evenMoreBlanks  = blanks + '\u0020' + '\u0020' + '\u0020' + '\u0020' + '\u0020' + '\u0020' + '\u0020' + '\u0020';
    final StringBuilder ret = new StringBuilder();

    if (newLine)
    {
      ret.append(blanks);
    }

    ret.append("{\n");
    ret.append(moreBlanks + "algorithm =\n");
    ret.append(this.getAlgorithm().toIndentedString(evenMoreBlanks, true) + '\n');

    if (null != this.getParameters())
    {
      ret.append(moreBlanks + "parameters =\n");
      ret.append(this.getParameters().toIndentedString(evenMoreBlanks, true) + '\n');
    }

    ret.append(blanks);
    ret.append("}");

    return ret.toString();
  }
}
