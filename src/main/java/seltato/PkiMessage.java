/*
 * Builds and parses Certificate Management Protocol messages as a tree of Asn1Sequence objects
 * under an outer root sequence. The request constructors first lay down the header and the
 * extraCerts holding the signer certificate, then insert a body and store the SHA-256 digest of
 * header plus body in protectedPart. A caller signs that digest and passes the signature to
 * setProtection before encoding. The parsing constructor walks the header, the body (by tag 2, 3,
 * 23 or 26), then the protection and extraCerts, and finally checks the RSA signature against the
 * same header-plus-body digest, throwing ParseException on any unexpected structure.
 */
package seltato;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.text.ParseException;
import java.util.ArrayList;

/**
 * A single request or response in the full Certificate Management Protocol PDU.
 */
public class PkiMessage extends AsnObject implements AsnEncodable
{
  /**
   * Outer sequence wrapping pkiMessage; every encoding and length method delegates to it.
   */
  private Asn1Sequence root;

  /**
   * Holds the header at index 0 and the body at index 1, followed by the optional tagged
   * protection [0] and extraCerts [1].
   */
  private Asn1Sequence pkiMessage;

  private Asn1Sequence pkiHeader;

  /**
   * SHA-256 digest of header and body, set only by the request constructors; a parsed message
   * leaves it null.
   */
  private byte[] protectedPart;

  private X509CertImpl[] responseCertificates;

  /**
   * Set when a certificate response has status 3 or the body is a poll reply (tag 26).
   */
  private boolean waiting;

  /**
   * Set when a certificate response has status 1.
   */
  private boolean grantedWithMods;

  private byte[] transactionId;

  /**
   * Construct an initialization request PKIMessage.
   *
   * @param claimedSigner               Signer certificate.
   * @param pseudonym                   Value for the pseudonym attribute of the requested certificate's name.
   * @param pinTanRefNo                 Certificate request id.
   * @param pinTanGroupDn               Distinguished name placed at tag 5 of the certificate template.
   * @param givenName                   Given name for the statement set extension.
   * @param surname                     Surname for the statement set extension.
   * @param certificatePolicies         Policy OIDs for the statement set extension.
   * @param subject                     The public key of the requested certificate.
   * @param dtrustCommercialTestRaPin   Value for the revocation password extension.
   * @param dtrustCommercialTestCaPin   Value for the authority revocation password extension.
   */
  public PkiMessage(X509CertImpl claimedSigner, String pseudonym, BigInteger pinTanRefNo, DistinguishedName pinTanGroupDn, String givenName,
                    String surname, String[] certificatePolicies, RsaPublicKey subject, String dtrustCommercialTestRaPin,
                    String dtrustCommercialTestCaPin)
  {
    // No transaction id is passed, so the header lacks the tagged [4] element.
    this(claimedSigner, (byte[]) null);

    Asn1Sequence initReq = new Asn1Sequence(true);
    Asn1TaggedObject taggedInitReq = new Asn1TaggedObject(initReq, 2, false);
    // Index 1 places the body between the header and the extraCerts that the private constructor
    // added at index 1, moving them to index 2.
    pkiMessage.insertElement(taggedInitReq, 1);
    Asn1Sequence certReq = new Asn1Sequence(true);
    initReq.addElement(certReq);
    Asn1Sequence certTemplate = new Asn1Sequence(true);
    certReq.addElement(certTemplate);
    // The request id is the first element of the request, ahead of the template content.
    certTemplate.addElement(new AsnInteger(pinTanRefNo));
    Asn1Sequence certTemplateContent = new Asn1Sequence(true);
    certTemplate.addElement(certTemplateContent);
    // The template fields carry the tags 2, 3, 5, 6 and 9 that the parsing constructor accepts for
    // an initialization request.
    certTemplateContent.addElement(new Asn1TaggedObject(new AlgorithmIdentifier(Asn1ObjectId.create(Asn1ObjectId.SIGNATURE_ALGORITHM),
                                                                                null), 2,
                                                        true));
    DistinguishedName pinTanSubjectDn = new DistinguishedName();
    pinTanSubjectDn.setPseudonym(pseudonym);
    certTemplateContent.addElement(new Asn1TaggedObject(pinTanSubjectDn, 3, false));
    certTemplateContent.addElement(new Asn1TaggedObject(pinTanGroupDn, 5, false));
    Asn1Sequence pubKeyInfo = new Asn1Sequence(true);
    pubKeyInfo.addElement(new AlgorithmIdentifier(Asn1ObjectId.create(Asn1ObjectId.RSA_ENCRYPTION),
                                                  AsnNull.NULL));
    Asn1Sequence pubKey = new Asn1Sequence(true);
    pubKey.addElement(new AsnInteger(subject.getModulus()));
    pubKey.addElement(new AsnInteger(subject.getPublicExponent()));
    // The public key is carried as a bit string holding the DER encoding of the modulus-exponent
    // sequence built just above.
    pubKeyInfo.addElement(new AsnBitString((byte) 0,
                                           pubKey.getEncoded()));
    certTemplateContent.addElement(new Asn1TaggedObject(pubKeyInfo, 6, true));
    Asn1Sequence extensions = new Asn1Sequence(true);
    certTemplateContent.addElement(new Asn1TaggedObject(extensions, 9, true));
    extensions.addElement(new StatementSet(certificatePolicies, (byte[][]) null, givenName, surname));
    extensions.addElement(new RevocationPassword(dtrustCommercialTestRaPin));
    extensions.addElement(new AuthorityRevocationPassword(dtrustCommercialTestCaPin));

    // Registration control: the REG_TOKEN identifier paired with the signer's algorithm and public
    // key, appended as the third element of the request after the template content.
    Asn1Sequence attributeTypeAndValue = new Asn1Sequence(true);
    attributeTypeAndValue.addElement(Asn1ObjectId.create(Asn1ObjectId.REG_TOKEN));
    Asn1Sequence regToken = new Asn1Sequence(true);
    attributeTypeAndValue.addElement(regToken);
    regToken.addElement(new AlgorithmIdentifier(Asn1ObjectId.create(Asn1ObjectId.RSA_ENCRYPTION),
                                                AsnNull.NULL));
    regToken.addElement(new AsnBitString((byte) 0,
                                         claimedSigner.getPublicKeyEncoded()));
    Asn1Sequence regInfo = new Asn1Sequence(true);
    regInfo.addElement(attributeTypeAndValue);
    certTemplate.addElement(regInfo);

    // An empty tagged [0] element follows the request.
    certReq.addElement(new Asn1TaggedObject(AsnNull.NULL, 0, false));

    // Computed after the body is fully built; changing header or body afterwards would leave the
    // digest stale.
    protectedPart = computeProtectedDigest(pkiHeader, taggedInitReq);
  }

  /**
   * Construct a PKI confirm PKIMessage.
   *
   * @param claimedSigner  Signer certificate.
   * @param pinTanRefNo    Value for the certificate status.
   * @param transactionId  Transaction id for the header.
   */
  public PkiMessage(X509CertImpl claimedSigner, BigInteger pinTanRefNo, byte[] transactionId)
  {
    // Passing a transaction id adds it to the header as tagged [4].
    this(claimedSigner, transactionId);

    Asn1Sequence confirmation = new Asn1Sequence(true);
    Asn1TaggedObject taggedConfirmation = new Asn1TaggedObject(confirmation, 25,
                                                               false);
    // Like the initialization request, the body takes index 1, ahead of extraCerts.
    pkiMessage.insertElement(taggedConfirmation, 1);
    Asn1Sequence certStatus = new Asn1Sequence(true);
    confirmation.addElement(certStatus);
    certStatus.addElement(new AsnInteger(pinTanRefNo));

    // The digest covers this confirmation body instead of an initialization request.
    protectedPart = computeProtectedDigest(pkiHeader, taggedConfirmation);
  }

  /**
   * Construct an empty request PKIMessage except header. The body must be added by the calling constructor.
   *
   * @param claimedSigner  Signer certificate.
   * @param transactionId  Optional transaction id for the header.
   */
  private PkiMessage(X509CertImpl claimedSigner, byte[] transactionId)
  {
    // Leaves the message without a body and protectedPart unset; only the two public request
    // constructors call it, and they must insert the body at index 1.
    root = new Asn1Sequence(true);
    pkiMessage = new Asn1Sequence(true);
    root.addElement(pkiMessage);

    pkiHeader = new Asn1Sequence(true);
    pkiMessage.addElement(pkiHeader);
    // Header version number 2.
    pkiHeader.addElement(new AsnInteger(BigInteger.valueOf(2)));
    // Sender is the signer certificate's subject; the recipient is an empty distinguished name.
    pkiHeader.addElement(new GeneralName(claimedSigner.getSubject()));
    pkiHeader.addElement(new GeneralName(new DistinguishedName()));
    pkiHeader.addElement(new Asn1TaggedObject(new AlgorithmIdentifier(Asn1ObjectId.create(Asn1ObjectId.SIGNATURE_ALGORITHM),
                                                                      null), 1, false));
    // The field stays null when no id is given, so getTransactionId then returns null.
    if (null != transactionId)
    {
      pkiHeader.addElement(new Asn1TaggedObject(new AsnOctetString(transactionId), 4,
                                                false));
      this.transactionId = transactionId;
    }
    // generalInfo is a sequence of one sequence holding only the GENERAL_INFO identifier, tagged
    // [8].
    Asn1Sequence generalInfo = new Asn1Sequence(true);
    generalInfo.addElement(Asn1ObjectId.create(Asn1ObjectId.GENERAL_INFO));
    Asn1Sequence generalInfo2 = new Asn1Sequence(true);
    generalInfo2.addElement(generalInfo);
    pkiHeader.addElement(new Asn1TaggedObject(generalInfo2, 8, false));

    // extraCerts with the signer certificate.
    Asn1Sequence selfReq = new Asn1Sequence(true);
    // Tagged [1] extraCerts; the parser treats its first certificate as the signer, so
    // claimedSigner must come first.
    pkiMessage.addElement(new Asn1TaggedObject(selfReq, 1, false));
    selfReq.addElement(claimedSigner);
  }

  public byte[] getProtectedPart()
  {
    return protectedPart;
  }

  public void setProtection(byte[] protection)
  {
    // Inserted at index 2, after the body and before extraCerts. Call it once, after construction,
    // with the signature over getProtectedPart(); a second call would add another protection
    // element.
    pkiMessage.insertElement(new Asn1TaggedObject(new AsnBitString((byte) 0, protection),
                                                  0, false), 2);
  }

  public PkiMessage(byte[] encodedPkiMessage)
      throws ParseException, IOException
  {
    this(new ByteArrayInputStream(encodedPkiMessage));
  }

  public PkiMessage(InputStream asn)
      throws ParseException, IOException
  {
    // Each cast assumes the expected structure; a different shape raises ClassCastException rather
    // than ParseException.
    root = (Asn1Sequence) Asn1Parser.parse(asn);

    pkiMessage = (Asn1Sequence) root.getElement(0);
    pkiHeader = (Asn1Sequence) pkiMessage.getElement(0);
    Asn1TaggedObject bodyTag = (Asn1TaggedObject) pkiMessage.getElement(1);
    // Digest of the received header and body, computed before anything else is examined and used
    // later to check the signature.
    byte[] protectedPart = computeProtectedDigest(pkiHeader, bodyTag);

    // Sender and recipient names are decoded only to validate their structure; the results are
    // discarded.
    new GeneralName((Asn1TaggedObject) pkiHeader.getElement(1));
    new GeneralName((Asn1TaggedObject) pkiHeader.getElement(2));

    // Optional header fields start at index 3; only tags 1, 4 and 8 are accepted, and only the
    // transaction id is kept.
    for (int i = 3; i < pkiHeader.size(); i++)
    {
      Asn1TaggedObject pkiHeaderTag = (Asn1TaggedObject) pkiHeader.getElement(i);
      int tag = pkiHeaderTag.getTagNumber();
      switch (tag)
      {
        case 1: // protectionAlg
          pkiHeaderTag.getObjectAs(16);
          break;
        case 4: // transactionID
          AsnOctetString theTransactionId = (AsnOctetString) pkiHeaderTag.getObjectAs(4);
          this.transactionId = theTransactionId.getOctets();
          break;
        case 8: // generalInfo
          pkiHeaderTag.getObjectAs(16);
          break;
        default:
          throw new ParseException("Found a component with tag " + tag + " in the PKIHeader.", 0);
      }
    }

    int tag = bodyTag.getTagNumber();
    switch (tag)
    {
      case 2: // InitReqContent
      {
        // Validates each request's template and controls without storing them, so parsing a
        // request yields no body data through the getters.
        Asn1Sequence initReq = (Asn1Sequence) bodyTag.getObject();
        for (int i = 0; i < initReq.size(); i++)
        {
          Asn1Sequence certReq = (Asn1Sequence) initReq.getElement(i);
          Asn1Sequence certTemplate = (Asn1Sequence) certReq.getElement(0);
          ((AsnInteger) certTemplate.getElement(0)).getBigInteger();
          Asn1Sequence nameAndValue = (Asn1Sequence) certTemplate.getElement(1);
          for (int j = 0; j < nameAndValue.size(); j++)
          {
            Asn1TaggedObject nameAndValueTag = (Asn1TaggedObject) nameAndValue.getElement(j);
            int nameAndValueTagNum = nameAndValueTag.getTagNumber();
            switch (nameAndValueTagNum)
            {
              case 2: // signingAlg
                nameAndValueTag.getObjectAs(16);
                break;
              case 3: // issuer
                new DistinguishedName((Asn1Sequence) nameAndValueTag.getObject());
                break;
              case 5: // subject
                new DistinguishedName((Asn1Sequence) nameAndValueTag.getObject());
                break;
              case 6: // publicKey
                nameAndValueTag.getObjectAs(16);
                break;
              case 9: // extensions
                Asn1Sequence extensions = (Asn1Sequence) nameAndValueTag.getObjectAs(16);
                for (int k = 0; k < extensions.size(); k++)
                {
                  CertificateExtension.parse((Asn1Sequence) extensions.getElement(k));
                }
                break;
              default:
                throw new ParseException("Found a certificate template with tag " + nameAndValueTagNum +
                                             " in the PKIMessage.", 0);
            }
          }
          // Controls are optional; only REG_TOKEN entries are looked at, and their value is read
          // without further checks.
          if (certTemplate.size() > 2)
          {
            Asn1Sequence controls = (Asn1Sequence) certTemplate.getElement(2);
            for (int j = 0; j < controls.size(); j++)
            {
              Asn1Sequence control = (Asn1Sequence) controls.getElement(j);
              if (((Asn1ObjectId) control.getElement(0)).contentEquals(Asn1ObjectId.REG_TOKEN))
              {
                control.getElement(1);
              }
            }
          }
        }
        break;
      }
      case 3: // CertRepMessage
      {
        // Parse response.
        Asn1Sequence certRepMessage = (Asn1Sequence) bodyTag.getObject();

        ArrayList<X509CertImpl> certChain = new ArrayList<>();

        // Parse optional element caPubs.
        if (certRepMessage.size() == 2)
        {
          // With two elements, the first must be caPubs tagged [1]; its certificates start the
          // chain.
          Asn1TaggedObject caPubsTag = (Asn1TaggedObject) certRepMessage.getElement(0);
          if (caPubsTag.getTagNumber() != 1) // caPubs
          {
            throw new ParseException("caPubs in the CertRepMessage has the tag " + caPubsTag.getTagNumber() + " instead of 1.",
                                     0);
          }
          Asn1Sequence caPubs = (Asn1Sequence) caPubsTag.getObject();
          for (int i = 0; i < caPubs.size(); i++)
          {
            certChain.add(new X509CertImpl((Asn1Sequence) caPubs.getElement(i)));
          }
        }

        // certResponses is always the last element, whether caPubs is present or not.
        Asn1Sequence certResponses = (Asn1Sequence) certRepMessage.getElement(certRepMessage.size() - 1);

        for (int i = 0; i < certResponses.size(); i++)
        {
          Asn1Sequence certResponse = (Asn1Sequence) certResponses.getElement(i);
          // Parse required status.

          Asn1Sequence status = (Asn1Sequence) certResponse.getElement(1);

          // parseStatus returns only 0, 1 or 3; other statuses come back as ParseException with
          // their description, rewrapped here.
          int statusNum = 0;
          try
          {
            statusNum = parseStatus(status);
          }
          catch (ParseException exc)
          {
            throw new ParseException("The received CertResponse contains the error message: " + exc.getMessage(),
                                     0);
          }

          if (statusNum == 3)
          {
            waiting = true;
          }
          else if (statusNum == 1)
          {
            grantedWithMods = true;
          }

          // Parse the optional fields of the certRequestResponse (might as well be absent!).
          for (int j = 2; j < certResponse.size(); j++)
          {
            // Non-sequence optional elements are skipped; a sequence is a certified key pair whose
            // tagged [0] holds a plain certificate.
            AsnObject optElement = certResponse.getElement(j);
            if (optElement instanceof Asn1Sequence)
            {
              Asn1Sequence certifiedKeyPair = (Asn1Sequence) optElement;
              Asn1TaggedObject certOrEncCertTag = (Asn1TaggedObject) certifiedKeyPair.getElement(0);
              int certOrEncCertTagNum = certOrEncCertTag.getTagNumber();
              if (certOrEncCertTagNum == 0)
              {
                // The issued certificate is inserted at index 0, ahead of the caPubs certificates,
                // and the array is rebuilt each time one is found.
                certChain.add(0, new X509CertImpl((Asn1Sequence) certOrEncCertTag.getObject()));
                responseCertificates = certChain.toArray(new X509CertImpl[0]);
              }
              else if (certOrEncCertTagNum == 1)
              {
                // Stop processing here for encCert, it is not supported.
                Asn1Sequence encryptedCert = (Asn1Sequence) certOrEncCertTag.getObject();
                throw new ParseException("Received encryptedCert. This CSM option is not suported. " + encryptedCert,
                                         0);
              }
              else
              {
                throw new ParseException("The received CertifiedKeyPair has the unsupported tag " + certOrEncCertTagNum,
                                         0);
              }
            }
          }
        }

        break;
      }
      case 23: // PKIError
      {
        // Parse response.
        Asn1Sequence pkiError = (Asn1Sequence) bodyTag.getObject();

        Asn1Sequence status = (Asn1Sequence) pkiError.getElement(0);

        // Example: status 2 with failure bit 1 set gives "rejection, badMessageCheck", followed by
        // any free texts and the error code.
        String errorDesc = "";
        try
        {
          // Catching Exception also captures the IllegalArgumentException that statusName raises
          // for status codes above 6.
          parseStatus(status);
        }
        catch (Exception exc)
        {
          errorDesc = exc.getMessage();
        }

        for (int i = 1; i < pkiError.size(); i++)
        {
          AsnObject errorObject = pkiError.getElement(i);
          if (errorObject instanceof Asn1Sequence)
          {
            Asn1Sequence errorText = (Asn1Sequence) errorObject;
            for (int j = 0; j < errorText.size(); j++)
            {
              String jthText = errorText.getElement(j).toString();
              errorDesc += ", " + jthText;
            }
          }
          else
          {
            AsnInteger errorCode = (AsnInteger) errorObject;
            errorDesc += ", errorCode=" + errorCode;
          }
        }
        // An error body always ends parsing with an exception, so no message object is produced.
        throw new ParseException("The received PKIMessage contains the error message: " + errorDesc, 0);
      }
      case 26: // PollRepContent
      {
        // Only logs the polling hint; the check-after seconds are not stored, so a caller sees
        // isWaiting() and nothing more.
        waiting = true;
        // Parse PollRepContent.
        Asn1Sequence pollRepContent = (Asn1Sequence) bodyTag.getObject();
        // The PollRepContent sequence is in another sequence, apparently.
        Asn1Sequence theSequence = (Asn1Sequence) pollRepContent.getElement(0);
        // intValue keeps only the low 32 bits of the check-after value.
        AsnInteger checkAfter = (AsnInteger) theSequence.getElement(1);
        int checkAfterSeconds = checkAfter.getBigInteger().intValue();
        Logger.logVerbose("The D-Trust CSM wants us to poll again in " + checkAfterSeconds + " seconds.");
        if (theSequence.size() > 2)
        {
          String thisModOrReason = theSequence.getElement(2).toString();
          Logger.logVerbose("Reason to poll CSM: " + thisModOrReason);
        }
        break;
      }
      default:
        throw new ParseException("Found the unspupported body type " + tag + "  in the PKIMessage.", 0);
    }

    // Process optional fields of PKIMessage, e.g. protection and extraCerts.
    X509CertImpl signerCertificate = null;
    byte[] protection = null;
    // Optional fields follow the body: tagged [0] protection and tagged [1] extraCerts; any other
    // tag is rejected.
    for (int i = 2; i < pkiMessage.size(); i++)
    {
      Asn1TaggedObject pkiMessageTag = (Asn1TaggedObject) pkiMessage.getElement(i);
      int tag2 = pkiMessageTag.getTagNumber();
      switch (tag2)
      {
        case 0: // protection
          AsnBitString theProtection = (AsnBitString) pkiMessageTag.getObject();
          protection = theProtection.getPayload();
          break;
        case 1: // extraCerts
          Asn1Sequence extraCerts = (Asn1Sequence) pkiMessageTag.getObject();
          for (int j = 0; j < extraCerts.size(); j++)
          {
            Asn1Sequence cert = (Asn1Sequence) extraCerts.getElement(j);
            X509CertImpl extraCert = new X509CertImpl(cert);
            // Only the first extra certificate is kept as the signer; the rest are parsed for
            // their structure.
            if (j == 0)
            {
              signerCertificate = extraCert;
            }
          }
          break;
        default:
          throw new ParseException("Found an element with tag " + tag2 + " in the PKIMessage.", 0);
      }
    }

    // A response must carry both a signature and a signer certificate before verification is
    // attempted.
    if (null == protection)
    {
      throw new ParseException("The CSM response message lacks a signature.", 0);
    }

    if (null == signerCertificate)
    {
      throw new ParseException("The signature of the CSM response message was not validated since no signing " +
                                   "certificate is known.", 0);
    }

    // Get RSA modulus and public exponent.
    RsaPublicKey signerRsaKey = new RsaPublicKey(new BigInteger(1, signerCertificate.getRsaModulus()),
                                                 new BigInteger(1, signerCertificate.getPublicExponent()));

    // The received signature is checked against the locally computed SHA-256 digest of the header
    // and body using the first extra certificate's RSA key.
    if (!RsaSignatureVerifier.verify(protection, protectedPart, 0,
                                              new Sha256Digest().getAlgorithmId(), signerRsaKey))
    {
      throw new ParseException("The signature of the CSM response is not valid.", 0);
    }

    // Only the signature is checked; the signer certificate is not chained to any trusted root.
    Logger.logVerbose("The CSM response message has a valid signature of '" +
                          signerCertificate.getSubjectCommonName() + "'. However, no certificate chain" +
                          " validation for it has been performed.");
  }

  private static byte[] computeProtectedDigest(Asn1Sequence pkiHeader, Asn1TaggedObject bodyTag)
  {
    Asn1Sequence protectedSequence = new Asn1Sequence(true);
    protectedSequence.addElement(pkiHeader);
    protectedSequence.addElement(bodyTag);
    // Header and body are wrapped in a fresh sequence and re-encoded, so the digest depends on the
    // parsed objects encoding back to the same bytes.
    byte[] protectedSequenceEncoding = protectedSequence.getEncoded();
    Sha256Digest sha256Digest = new Sha256Digest();
    sha256Digest.update(protectedSequenceEncoding);
    return sha256Digest.digest();
  }

  private static int parseStatus(Asn1Sequence status)
      throws ParseException
  {
    // Only the low 32 bits of the status integer are used.
    int statusNum = ((AsnInteger) status.getElement(0)).getBigInteger().intValue();
    // Include the status statusName in the generated exception message.
    if (0 == statusNum || 1 == statusNum || 3 == statusNum)
    {
    }
    else
    {
      String errorDesc = statusName(statusNum);
      for (int j = 1; j < status.size(); j++)
      {
        AsnObject thisElement = status.getElement(j);
        if (thisElement instanceof Asn1Sequence)
        {
          Asn1Sequence statusString = (Asn1Sequence) thisElement;
          for (int k = 0; k < statusString.size(); k++)
          {
            String jthText = statusString.getElement(k).toString();
            errorDesc += ", " + jthText;
          }
        }
        else
        {
          AsnBitString failInfo = (AsnBitString) thisElement;
          for (int i = 0; i < 27; i++)
          {
            // CMP PKIFailureInfo defines bits 0 through 26.
            if (failInfo.getBit(i))
            {
              errorDesc += ", " + failureInfoName(i);
            }
          }
        }
      }
      // The message begins with the status name, then free texts and failure names, each separated
      // by ", ".
      throw new ParseException(errorDesc, 0);
    }
    return statusNum;
  }

  /**
   * Only a non-null field if a certRep with a certificate was received.
   * The received certificate comes first, followed by the optional caPubs certificates.
   *
   * @return  Received certificates in order.
   */
  public X509CertImpl[] getCertificates()
  {
    // Null unless a certificate response carried a certificate; the issued certificate comes
    // first.
    return responseCertificates;
  }

  public boolean isWaiting()
  {
    return waiting;
  }

  public boolean isGrantedWithMods()
  {
    return grantedWithMods;
  }

  public byte[] getTransactionId()
  {
    return transactionId;
  }

  @Override
  public byte[] getContent()
  {
    // All encoding and length methods delegate to the outer root sequence.
    return root.getContent();
  }

  @Override
  public void encodeTo(OutputStream o)
      throws IOException
  {
    root.encodeTo(o);
  }

  @Override
  public byte[] getEncoded()
  {
    return root.getEncoded();
  }

  @Override
  public long getContentLength()
  {
    return root.getContentLength();
  }

  @Override
  public long getEncodedLength()
  {
    return root.getEncodedLength();
  }

  @Override
  public String toIndentedString(String prefix, boolean startAtMargin)
      throws ParseException
  {
    return root.toIndentedString(prefix, startAtMargin);
  }

  /**
   * Names PKIStatus values 0 through 6; any other value throws IllegalArgumentException.
   */
  public static String statusName(int pkiStatus)
  {
    switch (pkiStatus)
    {
      case 0:
        return "accepted";

      case 1:
        return "granted with mods";

      case 2:
        return "rejection";

      case 3:
        return "waiting";

      case 4:
        return "revocation warning";

      case 5:
        return "revocation notification";

      case 6:
        return "key update warning";
    }
    throw new IllegalArgumentException("CMP PKIStatus " + pkiStatus + " is undefined.");
  }

  /**
   * Names PKIFailureInfo bit indexes 0 through 26, matching the loop bound in parseStatus; other
   * indexes throw IllegalArgumentException.
   */
  public static String failureInfoName(int bitIndex)
  {
    switch (bitIndex)
    {
      case 0:
        return "badAlg";

      case 1:
        return "badMessageCheck";

      case 2:
        return "badRequest";

      case 3:
        return "badTime";

      case 4:
        return "badCertId";

      case 5:
        return "badDataFormat";

      case 6:
        return "wrongAuthority";

      case 7:
        return "incorrectData";

      case 8:
        return "missingTimeStamp";

      case 9:
        return "badPOP";

      case 10:
        return "certRevoked";

      case 11:
        return "certConfirmed";

      case 12:
        return "wrongIntegrity";

      case 13:
        return "badRecipientNonce";

      case 14:
        return "timeNotAvailable";

      case 15:
        return "unacceptedPolicy";

      case 16:
        return "unacceptedExtension";

      case 17:
        return "addInfoNotAvailable";

      case 18:
        return "badSenderNonce";

      case 19:
        return "badCertTemplate";

      case 20:
        return "signerNotTrusted";

      case 21:
        return "transactionIdInUse";

      case 22:
        return "unsupportedVersion";

      case 23:
        return "notAuthorized";

      case 24:
        return "systemUnavail";

      case 25:
        return "systemFailure";

      case 26:
        return "duplicateCertReq";
    }
    throw new IllegalArgumentException("CMP PKIFailureInfo bit index " + bitIndex + " is undefined.");
  }
}
