package seltato;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.text.ParseException;
import java.util.Date;

/**
 * This class implements a TimeStampResp structure according to RFC 3161. This structure is the
 * response returned by a time stamp server.
 * <p>
 * <pre>
 * TimeStampResp ::= SEQUENCE
 * {
 *   status          PkiStatusInfo,
 *   timeStampToken  TimeStampToken OPTIONAL
 * }
 * </pre>
 *
 */
public class TimeStampResponse2 extends AsnObject implements AsnEncodable
{
  /**
   * The optional time stamp token.
   */
  private TimeStampToken timeStampToken;

  /**
   * The ASN.1 sequence underlying this object.
   */
  private Asn1Sequence response;

  /**
   * The status object.
   */
  private PkiStatusInfo status;

  /**
   * Creates an object by parsing an ASN.1 sequence.
   *
   * @param response The ASN.1 sequence to be parsed
   * @throws java.text.ParseException The sequence is not a syntactically correct timestamp response.
   */
  protected TimeStampResponse2(Asn1Sequence response) throws ParseException
  {
    // Status and token are filled by parseResponse. The token stays null when the sequence holds
    // only a status.
    this.parseResponse(response);
  }

  /**
   * Parse the timestamp response from a byte array.
   *
   * @param tsp  the DER encoded timestamp response
   * @throws java.io.IOException   there was a parsing error
   * @throws java.text.ParseException  there was a parsing error
   */
  public TimeStampResponse2(byte[] tsp) throws ParseException, IOException
  {
    // If bytes 3 and 4 are CR LF, the first five bytes are skipped.
    if (tsp[3] == 13 && tsp[4] == 10)
    {
      // Drops the five leading bytes so that parsing starts right after the CR LF pair. A 105-byte
      // input leaves a 100-byte array copied from index 5 onwards.
      byte[] tspNew = new byte[tsp.length - 5];
      System.arraycopy(tsp, 5, tspNew, 0, tsp.length - 5);
      tsp = tspNew;
    }

    // The stream wraps the possibly shortened array, so the parser sees the response from its
    // first tag byte.
    final InputStream stream = new ByteArrayInputStream(tsp);
    this.parseStream(stream);
  }

  /**
   * Parse the DER encoded representation of a time stamp response from an input stream.
   *
   * @param inputStream The stream to read.
   * @throws java.io.IOException  There was an error while reading.
   * @throws java.text.ParseException There was a parsing error on the read bytes.
   */
  private final void parseStream(InputStream inputStream) throws ParseException, IOException
  {
    final AsnObject res = Asn1Parser.parse(inputStream);

    // An encoded ASN.1 NULL gets its own message instead of the generic type error below.
    if (res instanceof AsnNull)
    {
      throw new ParseException("Timestamp is null", 0);
    }
    else if (res instanceof Asn1Sequence)
    {
      this.parseResponse((Asn1Sequence)res);
    }
    else
    {
      // Error offset 0 is used because no position within the input is tracked here.
      throw new ParseException("Invalid TSP class: " + res.getClass().getName() + ", " + res, 0);
    }
  }

  /**
   * Parse an ASN.1 sequence that defines a TSP response.
   *
   * @throws java.text.ParseException The sequence is not a syntactically correct timestamp response.
   */
  @SuppressWarnings("nullness")
  private final void parseResponse(Asn1Sequence res) throws ParseException
  {
    // The given sequence is kept as it is, and getContent, encodeTo and the length getters all
    // work from it.
    this.response = res;
    // Parse status object
    status = new PkiStatusInfo((Asn1Sequence)res.getElement(0));

    // The token is optional in TimeStampResp. A response holding only a status leaves
    // timeStampToken null, and the token getters below then throw ParseException.
    if (res.size() > 1)
      {
      try
        {
        this.timeStampToken = new TimeStampToken((Asn1Sequence)res.getElement(1));
      }
      catch (IOException ex)
      {
        // A malformed token surfaces as a ParseException, so this constructor reports only parse
        // failures. The IOException message is not carried over.
        throw new ParseException("Cannot parse TimeStampToken.", 0);
      }
    }
  }

  /**
   * Creates a timestamp response with a status message and failure information.
   *
   * @param statusMessage String second status message to set.
   * @param badAlgorithm Boolean failureInfo bad algorithm bit.
   * @param badRequest Boolean failureInfo bad field bit.
   * @param badDataFormat Boolean failureInfo bad data format bit.
   * @param timeNotAvailable Boolean failureInfo time not available bit.
   * @param unacceptedAuthority Boolean failureInfo can't handle this authority bit.
   * @param badVersion Boolean failureInfo bad version bit.
   * @param systemFailure Boolean failureInfo system failure bit.
   * @param duplicateRequest Boolean failureInfo duplicate bit.
   */
  public TimeStampResponse2(
    String statusMessage, boolean badAlgorithm, boolean badRequest, boolean badDataFormat,
    boolean timeNotAvailable, boolean unacceptedAuthority, boolean badVersion, boolean systemFailure,
    boolean duplicateRequest)
    throws ParseException
  {
    // Builds a response with no token, so every token getter on this object throws ParseException.
    this.response           = new Asn1Sequence(true);
    // The single status message is wrapped in a one-element array.
    this.status             = new PkiStatusInfo(
      new String[] {statusMessage}, badAlgorithm, badRequest, badDataFormat, timeNotAvailable,
      unacceptedAuthority, badVersion, systemFailure, duplicateRequest);
    this.response.addElement(this.status);
  }

  /**
   * Creates a timestamp response from its controlling values.
   *
   * @param time The current time. The Java data type <code>Date</code> is that of the Gregorian Calendar.
   * Its epoch is January 1, 1970 UTC.
   * @param policy The policy object identifier.
   * @param messageImprint The messageImprint of the timestamp request.
   * @param hashAlgorithm The digest algorithm used to compute the message imprint.
   * @param ordering If true, messages are ordered.
   * @param serialNumber The messages serial number.
   * @param accuracy The accuracy in milliseconds of this timestamp. If zero, then this field
   * is ignored. If non-zero, then this time stamp is accurate to plus or minus the value
   * specified.
   * @param nonce The random number of this message.
   * @param eo Boolean end entity only certificate.
   * @param signer The timestamp certificate of the signer.
   * @throws java.io.IOException I/O error while creating the time stamp token.
   * @throws java.text.ParseException Error while creating the time stamp token.
   */
  @SuppressWarnings("nullness")
  public TimeStampResponse2(Date time, Asn1ObjectId policy, byte[] messageImprint, Asn1ObjectId hashAlgorithm,
    boolean ordering, BigInteger serialNumber, int accuracy, BigInteger nonce,
    boolean eo, X509CertImpl signer)
    throws ParseException, IOException
  {
    // The hash algorithm gets an explicit ASN.1 NULL as parameters rather than none. The token is
    // built completely before the token constructor wraps it with a default status.
    this(
      new TimeStampToken(time, policy,
        new AlgorithmIdentifier(hashAlgorithm, AsnNull.NULL),
        messageImprint, ordering, serialNumber, accuracy, nonce, eo, signer));
  }

  /**
   * Creates a timestamp response from a timestamp token.
   *
   * @param tst The timestamp token.
   */
  public TimeStampResponse2(TimeStampToken tst)
  {
    // Element order follows TimeStampResp, status first and then the token. parseResponse reads
    // element 0 as the status and element 1 as the token, so the two addElement calls must keep
    // this order.
    this.response           = new Asn1Sequence(true);
    this.status             = new PkiStatusInfo();
    this.response.addElement(this.status);
    this.timeStampToken     = tst;
    this.response.addElement(tst);
  }

  /**
   * Get the status code of this timestamp response.
   *
   * @return The status code.
   */
  public int getStatusCode()
  {
    return status.getStatusCode();
  } // public int getStatusCode

  /**
   * Get the status message of this timestamp response.
   *
   * @return The status message.
   */
  public String getStatusString()
  {
    return status.getStatusString();
  }

  /**
   * Get the timestamp token of this timestamp response.
   *
   * @return The timestamp token.
   */
  public TimeStampToken getTimeStampToken()
  {
    return this.timeStampToken;
  } // public TimeStampToken getTimeStampToken

  /**
   * Get the generalized time of this timestamp token.
   *
   * @return The generalizedTime.
   */
  public Date getGenTime() throws ParseException
  {
    // Each token getter from here on checks for a missing token and throws ParseException rather
    // than dereferencing null.
    if (null == this.timeStampToken)
    {
      throw new ParseException("No time stamp token", 0);
    }
    else
    {
      return this.timeStampToken.getTstInfo().getGenTime();
    }
  }

  /**
   * Get the information about the time stamp.
   *
   * @return The time stamp information.
   */
  public TimeStampInfo getTimeStampInfo() throws ParseException
  {
    if (null == this.timeStampToken)
    {
      throw new ParseException("No time stamp token", 0);
    }
    else
    {
      return this.timeStampToken.getTstInfo().getTimeStampInfo();
    }
  }

  /**
   * Get the hash algorithm employed for signing.
   *
   * @return The algorithm in ASN.1 encoding.
   */
  public AlgorithmIdentifier getHashAlgorithm() throws ParseException
  {
    if (null == this.timeStampToken)
    {
      throw new ParseException("No time stamp token", 0);
    }
    else
    {
      return this.timeStampToken.getSignerInfo().getDigestAlgorithm();
    }
  }

  /**
   * Get the signature algorithm employed for signing.
   *
   * @return The algorithm in ASN.1 encoding.
   */
  public AlgorithmIdentifier getSignatureAlgorithm() throws ParseException
  {
    if (null == this.timeStampToken)
    {
      throw new ParseException("No time stamp token", 0);
    }
    else
    {
      return this.timeStampToken.getSignerInfo().getSignatureAlgorithm();
    }
  }

  /**
   * Get the serial number of the time stamp info.
   *
   * @return The serial number.
   */
  public BigInteger getSerialNumber() throws ParseException
  {
    if (null == this.timeStampToken)
    {
      throw new ParseException("No time stamp token", 0);
    }
    else
    {
      return this.timeStampToken.getTstInfo().getSerialNumber();
    }
  }

  /**
   * Get the toplevel certificate of the signer.
   *
   * @return The signers toplevel certificate.
   */
  public X509CertImpl getSignerCertificate() throws ParseException
  {
    if (null == this.timeStampToken)
    {
      throw new ParseException("No time stamp token", 0);
    }
    else
    {
      return this.timeStampToken.getSignerCertificate();
    }
  } // getSignerCertificate()

  /**
   * Get all certificates of this timestamp response.
   *
   * @return The certificates.
   */
  public X509CertImpl[] getCertificates() throws ParseException
  {
    if (null == this.timeStampToken)
    {
      throw new ParseException("No time stamp token", 0);
    }
    else
    {
      return this.timeStampToken.getCertificates(0);
    }
  } // getCertificates()

  /**
   * Retrieves revocation information (all encoded OCSP responses).
   *
   * @return A byte array of the OCSP responses with the first array index containing the OCSP
   * response at index 0, etc.
   */
  public byte[][] getOcspResponses() throws ParseException
  {
    if (null == this.timeStampToken)
    {
      throw new ParseException("No time stamp token to get OCSP responses from", 0);
    }
    else
    {
      return this.timeStampToken.getCrlDigests(0);
    }
  }

  /**
   * Get the validation data of the time stamp token.
   *
   * @return The validation data.
   */
  public ValidationData getValidationData() throws ParseException
  {
    if (null == this.timeStampToken)
    {
      throw new ParseException("No time stamp token", 0);
    }
    else
    {
      return this.timeStampToken.getValidationData(0);
    }
  }

  /**
   * Get the signature of the time stamp token.
   *
   * @return The signature bytes.
   */
  public byte[] getEncodedToken()
  {
    // Unlike the getters above, this has no null check and needs a response that carries a token.
    return this.timeStampToken.getSignature();
  }

  /**
   * Get the digest the signature of the time stamp token has to be made over.
   *
   * @return The digest of the signed attributes.
   */
  public byte[] getEncodedTstInfo()
  {
    // Needs a response that carries a token, for the same reason as getEncodedToken.
    return this.timeStampToken.getToBeSigned();
  }

  /**
   * Replaces the signatureValue in the TimeStampToken of the TimeStampResponse object.
   *
   * @param newTss  the new signature
   */
  public void setSignature(byte [] newTss) throws ParseException
  {
    // Needs a response that carries a token, for the same reason as getEncodedToken.
    this.timeStampToken.setSignature(newTss);
  }

  /**
   * Encodes the value field of the DER encoded time stamp response.
   *
   * @return The encoded content.
   */
  @Override
  public byte[] getContent()
  {
    // All DER output comes from the stored sequence, not from the status and token fields.
    return this.response.getContent();
  }

  /**
   * Encode the timestamp response to the output stream.
   */
  @Override
  public void encodeTo(final OutputStream outputStream) throws IOException
  {
    this.response.encodeTo(outputStream);
  }

  /**
   * Get the length of the DER encoded content.
   *
   * @return The length of the content.
   */
  @Override
  public long getContentLength()
  {
    return this.response.getContentLength();
  }

  /**
   * Get the size of all of the DER encoded container.
   *
   * @return The length of the DER encoded container including tag and length fields.
   */
  @Override
  public long getEncodedLength()
  {
    return this.response.getEncodedLength();
  }

  /**
   * Generates a string representations in generic ASN.1 notation.
   *
   * @param blanks A string used for indentation purposes.
   * @param newline If true the indentation is prepended to the string.
   * @return The generated string.
   * @throws java.text.ParseException There was an ASN.1 formatting error
   */
  @Override
  public String toIndentedString(String blanks, boolean newline) throws ParseException
  {
    // Each nesting level is indented four spaces deeper than its parent.
    final String moreBlanks = blanks + '\u0020' + '\u0020' + '\u0020' + '\u0020';
    final StringBuilder ret = new StringBuilder();

    if (newline)
    {
      ret.append(blanks);
    }

    ret.append("{\n");
    ret.append(moreBlanks + "status =\n");
    ret.append(this.status.toIndentedString(moreBlanks, true) + '\n');

    // The token section is printed only when a token is present.
    if (null != this.timeStampToken)
    {
      ret.append(moreBlanks + "time stamp token =\n");
      ret.append(this.timeStampToken.toIndentedString(moreBlanks, true) + '\n');
    }

    ret.append(blanks + "}");

    return ret.toString();
  }
} // public class TimeStampResponse2
