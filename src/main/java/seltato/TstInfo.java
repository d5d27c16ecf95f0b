package seltato;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.text.ParseException;
import java.util.Date;

/**
 * The TSTInfo of a time stamp token (RFC 3161), the content the time stamp authority signs.
 *
 * <pre>
 * TSTInfo ::= SEQUENCE { version INTEGER { v1(1) }, policy TSAPolicyId, messageImprint MessageImprint,
 *   serialNumber INTEGER, genTime GeneralizedTime, accuracy Accuracy OPTIONAL,
 *   ordering BOOLEAN DEFAULT FALSE, nonce INTEGER OPTIONAL, tsa [0] GeneralName OPTIONAL,
 *   extensions [1] IMPLICIT Extensions OPTIONAL }
 * MessageImprint ::= SEQUENCE { hashAlgorithm AlgorithmIdentifier, hashedMessage OCTET STRING }
 * Accuracy ::= SEQUENCE { seconds INTEGER OPTIONAL, millis [0] INTEGER OPTIONAL, micros [1] INTEGER OPTIONAL }
 * </pre>
 */
public class TstInfo extends AsnObject
{
  private final Asn1Sequence sequence;
  private final Asn1ObjectId policy;
  private final AlgorithmIdentifier digestAlgorithm;
  private final byte[] messageImprint;
  private final BigInteger serialNumber;
  private final Date genTime;
  /** accuracy in milliseconds, 0 if the TSTInfo names none */
  private final int accuracy;
  private final boolean ordering;
  private final BigInteger nonce;
  /** the token this TSTInfo was read from, set when the token hands it out */
  private TimeStampToken token;

  /**
   * Creates the TSTInfo of a new time stamp (version 1, ordering false).
   *
   * @param accuracy accuracy in milliseconds; 0 leaves the accuracy out
   * @param nonce the nonce of the request, null if it sent none
   */
  public TstInfo(Date time, Asn1ObjectId policy, AlgorithmIdentifier digestAlgorithm, byte[] messageImprint,
    BigInteger serialNumber, int accuracy, BigInteger nonce)
  {
    this.genTime = time;
    this.policy = policy;
    this.digestAlgorithm = digestAlgorithm;
    // The clone keeps later changes to the caller's array out of the stored value and the
    // encoding.
    this.messageImprint = messageImprint.clone();
    this.serialNumber = serialNumber;
    this.accuracy = accuracy;
    this.ordering = false;
    this.nonce = nonce;

    // The elements are added in the order the TSTInfo definition fixes; the optional ones follow
    // the five mandatory ones.
    this.sequence = new Asn1Sequence(true);
    this.sequence.addElement(new AsnInteger(1));
    this.sequence.addElement(policy);
    Asn1Sequence imprint = new Asn1Sequence(true);
    imprint.addElement(digestAlgorithm);
    imprint.addElement(new AsnOctetString(this.messageImprint));
    this.sequence.addElement(imprint);
    this.sequence.addElement(new AsnInteger(serialNumber));
    this.sequence.addElement(new Asn1Time(time, true));
    // Accuracy is split into seconds and millis [0], e.g. 2500 gives 2 and 500, 3000 gives only 3,
    // and 250 gives only millis 250. Zero or negative values omit it.
    if (accuracy > 0)
    {
      Asn1Sequence acc = new Asn1Sequence(true);
      if (accuracy >= 1000)
        acc.addElement(new AsnInteger(accuracy / 1000));
      if (accuracy % 1000 != 0)
        acc.addElement(new Asn1TaggedObject(new AsnInteger(accuracy % 1000), 0, true));
      this.sequence.addElement(acc);
    }
    // Ordering is FALSE, its DEFAULT, so it is not encoded. No tsa or extensions are written.
    if (null != nonce)
      this.sequence.addElement(new AsnInteger(nonce));
  }

  /**
   * Reads a TSTInfo from its sequence.
   *
   * @throws ParseException the sequence is not a TSTInfo
   */
  public TstInfo(Asn1Sequence sequence) throws ParseException
  {
    this.sequence = sequence;
    // Version, policy, messageImprint, serialNumber and genTime are mandatory. The version value
    // itself is not checked.
    if (sequence.size() < 5)
      throw new ParseException("A TSTInfo has at least five elements, found " + sequence.size() + ".", 0);
    try
    {
      this.policy = (Asn1ObjectId) sequence.getElement(1);
      Asn1Sequence imprint = (Asn1Sequence) sequence.getElement(2);
      this.digestAlgorithm = new AlgorithmIdentifier((Asn1Sequence) imprint.getElement(0));
      this.messageImprint = ((AsnOctetString) imprint.getElement(1)).getOctets();
      this.serialNumber = ((AsnInteger) sequence.getElement(3)).getBigInteger();
      this.genTime = ((Asn1Time) sequence.getElement(4)).getDate();
    }
    catch (ClassCastException | IOException e)
    {
      throw new ParseException("Malformed TSTInfo: " + e.getMessage(), 0);
    }
    int acc = 0;
    boolean ord = false;
    BigInteger non = null;
    // Optional elements are told apart by type, not position. Tagged tsa and extensions fall
    // through, and a repeated type overwrites the earlier value.
    for (int i = 5; i < sequence.size(); i++)
    {
      AsnObject element = sequence.getElement(i);
      if (element instanceof Asn1Sequence)
        acc = readAccuracy((Asn1Sequence) element);
      else if (element instanceof AsnBoolean)
        ord = AsnBoolean.TRUE.equals(element);
      else if (element instanceof AsnInteger)
        non = ((AsnInteger) element).getBigInteger();
    }
    this.accuracy = acc;
    this.ordering = ord;
    this.nonce = non;
  }

  /**
   * Sums seconds times 1000 plus millis [0], e.g. 1 and 500 give 1500. Micros [1] is ignored.
   */
  private static int readAccuracy(Asn1Sequence acc)
  {
    int millis = 0;
    for (int i = 0; i < acc.size(); i++)
    {
      AsnObject element = acc.getElement(i);
      if (element instanceof AsnInteger)
        millis += ((AsnInteger) element).getBigInteger().intValue() * 1000;
      else if (element instanceof Asn1TaggedObject && ((Asn1TaggedObject) element).getTagNumber() == 0)
      {
        Asn1TaggedObject tagged = (Asn1TaggedObject) element;
        // The content is read as an unsigned big-endian number, e.g. bytes 01 F4 give 500.
        millis += new BigInteger(1, tagged.getContent()).intValue();
      }
    }
    return millis;
  }

  /** the sequence of this TSTInfo, as it is signed */
  public Asn1Sequence toAsn1Sequence()
  {
    // For a TSTInfo that was read, this is the parsed sequence itself, so the encoding stays
    // byte-identical to what was signed.
    return this.sequence;
  }

  public Asn1ObjectId getPolicy()
  {
    return this.policy;
  }

  public AlgorithmIdentifier getDigestAlgorithm()
  {
    return this.digestAlgorithm;
  }

  /** the stamped hash (hashedMessage of the message imprint) */
  public byte[] getMessageImprint()
  {
    // A copy, so callers cannot change the stored imprint.
    return this.messageImprint.clone();
  }

  public BigInteger getSerialNumber()
  {
    return this.serialNumber;
  }

  /** the time the time stamp was made */
  public Date getGenTime()
  {
    return this.genTime;
  }

  /** accuracy in milliseconds, 0 if none is given */
  public int getAccuracy()
  {
    return this.accuracy;
  }

  public boolean isOrdering()
  {
    return this.ordering;
  }

  public BigInteger getNonce()
  {
    return this.nonce;
  }

  /**
   * The token sets itself here when it hands out this TSTInfo; getTimeStampInfo depends on it.
   */
  void setToken(TimeStampToken token)
  {
    this.token = token;
  }

  /**
   * The content of the time stamp read out with its token (hash, time, authority, signer).
   *
   * @throws ParseException this TSTInfo was not taken from a time stamp token, or the token is malformed
   */
  public TimeStampInfo getTimeStampInfo() throws ParseException
  {
    if (null == this.token)
      throw new ParseException("The TSTInfo belongs to no time stamp token.", 0);
    return new TimeStampInfo(this.token);
  }

  @Override
  public void encodeTo(OutputStream out) throws IOException
  {
    this.sequence.encodeTo(out);
  }

  @Override
  public long getEncodedLength()
  {
    return this.sequence.getEncodedLength();
  }

  @Override
  public long getContentLength()
  {
    return this.sequence.getContentLength();
  }

  @Override
  public byte[] getContent() throws IOException
  {
    return this.sequence.getContent();
  }

  @Override
  public String toIndentedString(String indent, boolean omitIndent) throws ParseException
  {
    return this.sequence.toIndentedString(indent, omitIndent);
  }
}
