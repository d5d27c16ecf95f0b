package seltato;

import java.io.IOException;
import java.math.BigInteger;
import java.text.ParseException;
import java.util.Date;
import java.util.List;

/**
 * This class implements a TimeStampToken structure according to RFC 3161.
 *
 */
public class TimeStampToken extends ArchiveSignedData
{
  /**
   * The signer info of this time stamp token.
   */
  private SignerInfo signerInfo;

  /**
   * Indicates if the token has been parsed from an ASN.1 structure or has been newly created.
   */
  private boolean parsed;

  /**
   * Creates a TimeStampToken from a set of values.
   *
   * @param time The current time. The Java data type <code>Date</code> is that of the Gregorian Calendar.
   * Its epoch is January 1, 1970 UTC.
   * @param policy The policy object identifier.
   * @param digestAlgorithm The digest algorithm. The algorithm must have been
   * used to calculate the hash value passed with the <code>messageImprint</code> parameter.
   * @param messageImprint The hash value associated with the message being time stamped.
   * @param ordering If true, messages are ordered.
   * @param serialNumber The messages serial number.
   * @param accuracy The accuracy in milliseconds of this timestamp. If zero, then this field
   * is ignored. If non-zero, then this time stamp is accurate to plus or minus the value
   * specified.
   * @param nonce The random number of this message.
   * @param eo Boolean end entity only certificate.
   * @param signer The timestamp certificate of the signer.
   * @throws java.io.IOException I/O error while creating the token.
   * @throws java.text.ParseException Error while creating the token.
   * @throws seltato.CertificateException2 Error while creating the signer info.
   */
  public TimeStampToken(Date time, Asn1ObjectId policy,
    AlgorithmIdentifier digestAlgorithm, byte[] messageImprint,
    boolean ordering, BigInteger serialNumber, int accuracy, BigInteger nonce,
    boolean eo, X509CertImpl signer)
    throws ParseException, IOException, CertificateException2
  {
    // The inner structure contains the time.
    super(new TstInfo(time, policy, digestAlgorithm, messageImprint, serialNumber, accuracy, nonce)
      .toAsn1Sequence().getEncoded(), Asn1ObjectId.of(Asn1ObjectId.TST_INFO));

    // Create the signer info.
    this.signerInfo = this.createSignerInfo(
      true, null, DigestFactory.create(digestAlgorithm.getAlgorithm()),
      ordering, signer, eo, time, null, null, false, null, null, null);
  }

  /**
   * Constructs a time stamp token from an ASN.1 sequence.
   *
   * @param derSequence Container with the ASN.1 structure.
   * @throws java.io.IOException The sequence is not a time stamp token.
   * @throws java.text.ParseException The sequence is syntactically incorrect.
   */
  public TimeStampToken(Asn1Sequence derSequence) throws ParseException, IOException
  {
    // The base class receives only the encoded bytes of the sequence, not the sequence object
    // itself.
    super(derSequence.getEncoded());
    // Only tokens parsed from ASN.1 set this flag, which makes the getters call ensureParsed
    // first. signerInfo is assigned only by the value constructor, never on this path.
    this.parsed = true;
    // Content whose type is not TST_INFO is rejected here, at construction time.
    this.checkDefaultAlgorithm();
  }

  /** @inheritDoc  */
  @Override
  public void checkDefaultAlgorithm() throws ParseException
  {
    this.checkContentType(Asn1ObjectId.TST_INFO);
  } // void checkDefaultAlgorithm

  /**
   * Get the signature of the message imprint.
   *
   * @return The signature.
   */
  public byte[] getSignature()
  {
    // signerInfo is set only by the value constructor, so this needs a token created from values.
    // Its only caller declares no exception: an unreadable octet string is an illegal state here.
    try
    {
      return this.signerInfo.getSignatureBytes();
    }
    catch (ParseException e)
    {
      throw new IllegalStateException(e.getMessage(), e);
    }
  } // public byte [] getSignature()

  /**
   * Get the digest the signature of this time stamp has to be made over.
   *
   * @return The digest of the signed attributes.
   */
  public byte[] getToBeSigned()
  {
    // Like getSignature, this needs a token created from values.
    return this.signerInfo.getToBeSigned();
  }

  /**
   * Set the signature value of this time stamp.
   *
   * @param newTss The signature value.
   * @throws java.text.ParseException Could not complete the DER sequence.
   */
  public void setSignature(byte[] newTss) throws ParseException
  {
    super.attachArchiveTimeStamp(this.signerInfo, newTss);
  } // public void setSignature

  /**
   * Get the TSTInfo contained in this time stamp.
   *
   * @return The TSTInfo.
   * @throws java.text.ParseException Could not complete the DER sequence.
   */
  public TstInfo getTstInfo() throws ParseException
  {
    // Tokens created from values already hold decoded content and skip ensureParsed.
    if (this.parsed)
    {
      this.ensureParsed();
    }
    // The cast relies on the content type being TST_INFO, which checkDefaultAlgorithm enforces for
    // parsed tokens.
    TstInfo tstInfo = (TstInfo)this.signedData.getContentInfo().getDecodedContent();
    tstInfo.setToken(this);
    return tstInfo;
  }

  /**
   * Get the toplevel certificate of the signer.
   *
   * @return The toplevel certificate.
   * @throws java.text.ParseException Could not complete the DER sequence.
   */
  public X509CertImpl getSignerCertificate() throws ParseException
  {
    if (this.parsed)
    {
      this.ensureParsed();
    }
    // Certificate index 0 is taken as the signer's certificate.
    return this.signedData.getCertificate(0);
  } // getSignerCertificate()

  /**
   * Get the first and only signer info of this timestamp.<p>
   *
   * RFC 3161 states that is shall only contain one SignerInfo object. This method will
   * throw an exception, if there are more or less.
   *
   * @return The signer info of the timestamp.
   */
  public SignerInfo getSignerInfo() throws ParseException
  {
    if (this.parsed)
    {
      this.ensureParsed();
    }
    final int count = this.signedData.getSignerInfoCount();
    // Exactly one SignerInfo is accepted. Zero or several raise ParseException, and the message
    // carries the count found.
    if (count != 1)
    {
      throw new ParseException("TimeStampToken contains " + count + " SignerInfos.", 0);
    }
    return this.signedData.getSignerInfo(0);
  }

  /**
   * This method gets the hash index attribute from the signer info object that is contained
   * in this token.
   *
   * @param signerInfoIdx The index of the signer info.
   * @return The hash index attribute.
   */
  public AtsHashIndexV3Attribute getHashIndexes(int signerInfoIdx)
  {
    // Reads any signer info by index, without the single-signer check of getSignerInfo.
    return this.signedData.getSignerInfo(signerInfoIdx).getHashIndex();
  }

  /**
   * Sets a hash index attribute ({@link seltato.AtsHashIndexV3Attribute}) in the signed data.
   * Nothing is done if it is null.
   *
   * @param hashIndex  the AtsHashIndex to set.
   *
   * @throws java.text.ParseException Could not set the hash index.
   */
  public void setUnsignedAttributes(AtsHashIndexV3Attribute hashIndex) throws ParseException
  {
    // A null argument is ignored, so callers can pass an optional hash index straight through.
    if (null != hashIndex)
    {
      this.signedData.setHashIndex(hashIndex);
    }
  }

  /**
   * Verifies the signature contained in this timestamp.<p>
   *
   * According to RFC 3161 the TimeStampToken shall contain exactly one SignerInfo instance. This method
   * takes the first inside the SignedData structure.
   *
   * @param currentTime The time the public key must not have exceeded.
   * @param validationData The list passed on to the signature verification.
   * @throws java.text.ParseException Could not complete the DER sequence or the verification failed with an I/O error.
   * @throws seltato.CertException Certificate error during the verification.
   */
  public boolean verify(Date currentTime, List<LogMessage> validationData) throws ParseException, CertException
  {
    try
    {
      // Verification is anchored at genTime from the token's own TSTInfo. currentTime is passed on
      // separately as the limit for the key.
      final Date genTime = this.getTstInfo().getGenTime();

      // Always verifies signer info 0, the only one RFC 3161 allows.
      return this.signedData.verifyAtTime(0, genTime, currentTime, true, false, validationData);
    }
    catch (IOException ex)
    {
      // The IOException is logged and rethrown as a ParseException with its message, so callers
      // handle a single exception type.
      Logger.logException(ex);
      throw new ParseException("Error while verifying signature of TimeStampToken object: "
        + ex.getMessage(), 0);
    }
  } // boolean verify
} // public class TimeStampToken
