package seltato;

import java.io.IOException;
import java.io.OutputStream;
import java.text.ParseException;

/**
 * Helper class to handle a DigestAlgorithmIdentifiers class. It is an ASN.1 set of
 * {@link seltato.AlgorithmIdentifier AlgorithmIdentifier} class.
 *
 */
public class DigestAlgorithmSet extends AsnObject implements AsnEncodable
{
  /**
   * The wrapped sequence of DigestAlgorithmIdentifiers.
   */
  private Asn1Sequence sequence;

  /**
   * Default constructor just creates an empty {@link seltato.Asn1Sequence ASN.1 sequence}.
   */
  public DigestAlgorithmSet()
  {
    // Starts empty. Elements are appended with add.
    this.sequence = new Asn1Sequence(false);
  }

  /**
   * Construct an object from an ASN.1 sequence.
   *
   * @param sequence The ASN.1 sequence to wrap.
   * @throws java.text.ParseException The algorithm identifiers could not be instantiated.
   */
  @SuppressWarnings("nullness")
  public DigestAlgorithmSet(Asn1Sequence sequence) throws ParseException
  {
    // The sequence passed in is modified in place. Each nested sequence is replaced by an
    // AlgorithmIdentifier wrapping it, so the caller's sequence holds wrapper objects afterwards.
    this.sequence = sequence;

    for (int i = 0 ; i < sequence.size() ; i++) {
        AsnObject el = sequence.getElement(i);
        // Elements that are not sequences stay as they are. get expects every element to be an
        // AlgorithmIdentifier.
        if (el instanceof Asn1Sequence) {
            sequence.replaceElement(new AlgorithmIdentifier((Asn1Sequence)el), i);
        }
    }
  }

  /**
   * Add an {@link seltato.AlgorithmIdentifier AlgorithmIdentifier} to the undelying sequence.
   *
   * @param digestAlgorithmIdentifier  the AlgorithmIdentifier to add
   */
  public void add(AlgorithmIdentifier digestAlgorithmIdentifier)
  {
    this.sequence.addElement(digestAlgorithmIdentifier);
  }

  /**
   * Retrieve an {@link seltato.AlgorithmIdentifier AlgorithmIdentifier} from the underlying sequence.
   *
   * @param index  the index of the AlgorithmIdentifier
   *
   * @return  the requested AlgorithmIdentifier
   */
  public AlgorithmIdentifier get(int index)
  {
    // The cast needs the element at this index to be an AlgorithmIdentifier, either added through
    // add or wrapped by the constructor.
    return (AlgorithmIdentifier)this.sequence.getElement(index);
  }

  /**
   * Get the size of the underlying sequence.
   *
   * @return  The size of the underlying {@link seltato.Asn1Sequence ASN.1 sequence}.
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

  @Override
  public String toIndentedString(String blanks, boolean newLine) throws ParseException
  {
    final String moreBlanks  = blanks + '\u0020' + '\u0020' + '\u0020' + '\u0020';
    final StringBuilder ret = new StringBuilder();

    if (newLine)
    {
      ret.append(blanks);
    }

    ret.append("{\n");

    // Prints one algorithm identifier per line, four spaces deeper than the braces.
    for (int i = 0; i < this.size(); i++)
    {
      ret.append(this.get(i).toIndentedString(moreBlanks, true) + '\n');
    }

    ret.append(blanks + "}");

    return ret.toString();
  }
}
