package seltato;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * This class wraps an attribute certificate and provides easy access to its fields.
 *
 */
public class AttributeCertificate extends AbstractCertificate
{
  /**
   * String representation of the attributes of this attribute certificate.
   */
  private String issuerName;

  /**
   * The issuer information of the base certificate for this attribute certificate.
   */
  private DistinguishedName issuerInfo;

  /**
   * The cached serial number of the base certificate.
   */
  private BigInteger baseCertSerialNumber;

  /**
   * The entity names of the subject.
   */
  private List<GeneralName> subjectEntities;

  /**
   * The cached hash value of the subject.
   */
  private byte [] subjectDigest;

  /**
   * The algorithm of the subject.
   */
  private Asn1ObjectId digestAlgorithm;

  /**
   * The attribute extensions that are stored in the AttributeList instance of the attribute
   * certificate.
   */
  private Map<Asn1ObjectId, CertificateExtension[]> attributes;

  /**
   * The cached attribute certificate info.
   */
  private Asn1Sequence attributeCertInfo;

  /**
   * Container storing the entire attribute certificate.
   */
  private Asn1Sequence certificate;

  /**
   * RSA-PSS parameters of the signature algorithm, if it is RSASSA-PSS.
   */
  private RsaPssParams baseCertificateId;

  /**
   * Creates an object by parsing a byte array.
   *
   * @param derStream The DER encoded representation of an attribute certificate.
   * @throws java.io.IOException I/O error while parsing the DER encoded bytes.
   * @throws java.text.ParseException There was an error while parsing the certificate structure.
   */
  public AttributeCertificate(byte[] derStream) throws ParseException, IOException
  {
    // Delegates to the stream constructor.
    this(new ByteArrayInputStream(derStream));
  }

  /**
   * Creates an object by parsing an input stream.
   *
   * @param derStream The stream containing the DER encoded certificate.
   * @throws java.io.IOException I/O error while parsing the DER encoded bytes.
   * @throws java.text.ParseException There was an error while parsing the certificate structure.
   */
  public AttributeCertificate(InputStream derStream) throws ParseException, IOException
  {
    // Parse the stream as DER.
    final AsnObject asnObject = Asn1Parser.parse(derStream);

    // Must be a sequence.
    if (asnObject instanceof Asn1Sequence)
      this.certificate = (Asn1Sequence)asnObject;
    else
      throw new ParseException("Invalid attrCert class: " + asnObject.getClass().getName(), 0);

    // The map is created before parseInfo, which replaces it with the parsed attributes.
    this.attributes = new HashMap<Asn1ObjectId, CertificateExtension[]>();
    this.parseInfo();
  }

  /**
   * Creates an object from an DER sequence.
   *
   * @param derSequence An ASN.1 sequence representing an attribute certificate.
   * @throws java.text.ParseException There was an error while parsing the certificate structure.
   */
  public AttributeCertificate(Asn1Sequence derSequence) throws ParseException
  {
    // Store the ASN1 sequence so that we can add elements later
    this.certificate = derSequence;
    this.attributes = new HashMap<Asn1ObjectId, CertificateExtension[]>();

    // Extract information about this certificate.
    this.parseInfo();
  }

  /**
   * Getter for the entire ASN.1 certificate.
   *
   * @return The attribute certificate in DER encoded format.
   */
  @Override
  protected Asn1Sequence getDerSequence()
  {
    return this.certificate;
  }

  /**
   * Parse the attribute certificate info from the DER encoding.
   *
   * @throws java.text.ParseException There was an error while parsing the certificate structure.
   * @throws seltato.CertificateException2 Error while creating the digest.
   */
  protected synchronized void parseInfo() throws ParseException, CertificateException2
  {
    // Get the object identifier of this certificates type.
    AsnObject asnObject = this.certificate.getElement(0);

    // A leading ATTRIBUTE_CERTIFICATE identifier marks a wrapped form, and the certificate is then
    // its second element. this.certificate is replaced, so that the later reads of elements 1 and
    // 2 find the signature algorithm and the signature value.
    if (asnObject instanceof Asn1ObjectId && ((Asn1ObjectId)asnObject).matches(Asn1ObjectId.ATTRIBUTE_CERTIFICATE))
    {
      // Then get the next sequence.
      this.certificate = (Asn1Sequence)this.certificate.getElement(1);
    }

    // First sequence in the attribute certificate is one information.
    this.attributeCertInfo = (Asn1Sequence)this.certificate.getElement(0);

    // Counts how many values to skip from now on.
    int skip = 0;

    // First thing is an optional version number
    asnObject = this.attributeCertInfo.getElement(0);
    // The version defaults to 0 when the optional INTEGER is absent, and skip then stays 0, so the
    // holder is read from element 0.
    final byte [] defValue = {0};
    this.version = new BigInteger(defValue);

    if (asnObject instanceof AsnInteger)
    {
      // skip is always the index of the next unread field. With a version present, the holder is
      // element 1, the issuer 2, the signature algorithm 3, the serial 4, the validity 5, the
      // attributes 6, and extensions start at 7.
      skip++;
      this.version = ((AsnInteger)asnObject).getBigInteger();
    }

    // Next thing is the subject element.
    asnObject = this.attributeCertInfo.getElement(skip++);

    // Version value 1 means the holder is a SEQUENCE of tagged choices, each parsed in turn. Any
    // other version reads a single tagged subject.
    if (this.version.intValue() == 1)   // Then it is the holder tag.
    {
      final Asn1Sequence holderSequence = (Asn1Sequence)asnObject;

      for (int i = 0 ; i < holderSequence.size() ; i++)
      {
        this.parseSubject((Asn1TaggedObject)holderSequence.getElement(i));
      }
    }
    else
    {
      this.parseSubject((Asn1TaggedObject)asnObject);
    }

    // Next element is the issuer.
    asnObject = this.attributeCertInfo.getElement(skip++);

    // For a tagged issuer, every element inside must be an untagged sequence of general names. A
    // tagged element raises ParseException with its tag number.
    if (asnObject instanceof Asn1TaggedObject)    // Version V2 with issuer name.
    {
      final Asn1Sequence issuerSequence = (Asn1Sequence)((Asn1TaggedObject)asnObject).getObject(16);

      for (int i = 0 ; i < issuerSequence.size() ; i++)
      {
        asnObject = issuerSequence.getElement(i);

        if (asnObject instanceof Asn1TaggedObject)
        {
          final Asn1TaggedObject taggedObject = (Asn1TaggedObject)asnObject;

          throw new ParseException("attrCert issuer V2 tag " + taggedObject.getTagNumber(), 0);
        }

        // parseIssuerNames keeps only the last directory name it finds, so later sequences
        // overwrite earlier ones.
        this.parseIssuerNames((Asn1Sequence)asnObject);
      }
    }
    else    // Version V1 with issuer.
    {
      this.parseIssuerNames((Asn1Sequence)asnObject);
    }

    // This must be the signing algorithm.
    asnObject = this.attributeCertInfo.getElement(skip++);
    // This is the signature algorithm inside the certificate info. Its PSS parameters are kept so
    // they can be checked against the outer algorithm further down.
    AlgorithmIdentifier attrSigAlg = new AlgorithmIdentifier((Asn1Sequence)asnObject);
    if (attrSigAlg.getAlgorithm().matches(Asn1ObjectId.RSASSA_PSS))
    {
      // Only RSASSA-PSS stores parameters here. For every other algorithm baseCertificateId stays
      // null.
      this.baseCertificateId = new RsaPssParams((Asn1Sequence)attrSigAlg.getParameters(), (Asn1ObjectId) null);
    }

    // Next value should be serial number.
    asnObject = this.attributeCertInfo.getElement(skip++);
    this.serialNumber = ((AsnInteger)asnObject).getBigInteger();

    // Next sequence contains not before and not after definitions.
    asnObject = this.attributeCertInfo.getElement(skip++);
    // Element 0 of the validity sequence is the not-before time, element 1 the not-after time.
    this.notBeforeTime = (Asn1Time)((Asn1Sequence)asnObject).getElement(0);
    this.notAfterTime = (Asn1Time)((Asn1Sequence)asnObject).getElement(1);

    // Now we have an attribute sequence.
    asnObject = this.attributeCertInfo.getElement(skip++);
    // issuerName is filled with the text form of the attributes, not with the issuer.
    this.attributes = parseAttributeMap((Asn1Sequence)asnObject);
    this.issuerName = attributesToString(this.attributes);

    // The remaining elements must be extension sequences.
    this.extensions = new LinkedList<CertificateExtension>();

    // Every element after the attributes must be a sequence of extensions, and any other type
    // raises ParseException. A failing extension reports skip as the error offset.
    for ( ; skip < this.attributeCertInfo.size() ; skip++)
    {
      asnObject = this.attributeCertInfo.getElement(skip);

      if (asnObject instanceof Asn1Sequence)
      {
        final Asn1Sequence extensionsSequence = (Asn1Sequence)asnObject;

        for (int i = 0; i < extensionsSequence.size(); i++)
        {
          try
          {
            final Asn1Sequence extensionSequence = (Asn1Sequence)extensionsSequence.getElement(i);
            final CertificateExtension parsedExtension = CertificateExtension.parse(extensionSequence);
            this.extensions.add(parsedExtension);
          }
          catch (IOException ex)
          {
            throw new ParseException("Cannot parse attrCert ext:  " + ex.getMessage(), skip);
          }
        }
      }
      else
      {
        throw new ParseException("attrUniqueId", 0);
      }
    }

    // Next sequence defines the signature algorithm.
    asnObject = this.certificate.getElement(1);
    // The outer signature algorithm is element 1 of the certificate, after the certificate info.
    final AlgorithmIdentifier signatureAlgorithmElements = new AlgorithmIdentifier((Asn1Sequence)asnObject);
    this.signatureAlgorithm = signatureAlgorithmElements.getAlgorithm();

    // enabled is true whenever the outer algorithm carries a parameters element, including an
    // explicit NULL.
    this.enabled = (signatureAlgorithmElements.size() > 1);

    if (this.signatureAlgorithm.matches(Asn1ObjectId.RSASSA_PSS))
    {
      // The RSA-PSS parameters must also be present in the attribute certificate info.
      if (null == this.baseCertificateId)
      {
        throw new ParseException("Found RSA-PSS parameters in the signature algorithm of the certificate but "
          + "not in TBSCertificate.", 0);
      }
      // The hash from the inner PSS parameters is passed along when the outer parameters are
      // built. The digest then comes from the outer parameters' hash.
      Asn1ObjectId hashOid = this.baseCertificateId.getHashAlgorithm();
      this.checkParams = new RsaPssParams(
                                           (Asn1Sequence)signatureAlgorithmElements.getParameters(),
                                           hashOid);

      this.pubKeyParams = DigestFactory.create(this.checkParams.getHashAlgorithm());
    }
    else if (this.signatureAlgorithm.matches(Asn1ObjectId.SIG_SHA1_DIGEST))
    {
      // The plain and ALT_ identifiers below map pairwise to the same digest classes. A new
      // signature algorithm needs its own branch, because unmatched identifiers fail parsing.
      this.pubKeyParams = new Sha1Digest();
    }
    else if (this.signatureAlgorithm.matches(Asn1ObjectId.SIG_SHA256_DIGEST))
    {
      this.pubKeyParams = new Sha256Digest();
    }
    else if (this.signatureAlgorithm.matches(Asn1ObjectId.SIG_SHA256_DIGEST2))
    {
	 this.pubKeyParams = new Sha384Digest();
    }
    else if (this.signatureAlgorithm.matches(Asn1ObjectId.SIG_SHA384_DIGEST))
    {
      this.pubKeyParams = new Sha512Digest();
    }
    else if (this.signatureAlgorithm.matches(Asn1ObjectId.SIG_SHA224_ALGORITHM))
    {
      this.pubKeyParams = new Sha224Algorithm();
    }
    else if (this.signatureAlgorithm.matches(Asn1ObjectId.SIG_SHA3256_DIGEST))
    {
      this.pubKeyParams = new Sha3256Digest();
    }
    else if (this.signatureAlgorithm.matches(Asn1ObjectId.SIG_SHA3256_ALT_DIGEST))
    {
      this.pubKeyParams = new Sha3384Digest();
    }
    else if (this.signatureAlgorithm.matches(Asn1ObjectId.SIG_SHA1_ALGORITHM))
    {
      this.pubKeyParams = new Sha3512Digest();
    }
    else if (this.signatureAlgorithm.matches(Asn1ObjectId.SIG_SHA3224_DIGEST))
    {
      this.pubKeyParams = new Sha3224Digest();
    }
    else if (this.signatureAlgorithm.matches(Asn1ObjectId.SIG_MD5_DIGEST))
    {
      this.pubKeyParams = new Md5Digest();
    }
    else if (this.signatureAlgorithm.matches(Asn1ObjectId.SIG_DIGEST2))
    {
      this.pubKeyParams = new Digest2();
    }
    else if (this.signatureAlgorithm.matches(Asn1ObjectId.SIG_GOST_DIGEST))
    {
      this.pubKeyParams = new Md2Digest();
    }
    else if (this.signatureAlgorithm.matches(Asn1ObjectId.SIG_RIPEMD_DIGEST))
    {
      this.pubKeyParams = new RipeMdDigest();
    }
    else if (this.signatureAlgorithm.matches(Asn1ObjectId.ALT_SIG_SHA224_ALGORITHM))
    {
      this.pubKeyParams = new Sha224Algorithm();
    }
    else if (this.signatureAlgorithm.matches(Asn1ObjectId.ALT_SIG_SHA256_DIGEST))
    {
      this.pubKeyParams = new Sha256Digest();
    }
    else if (this.signatureAlgorithm.matches(Asn1ObjectId.ALT_SIG_SHA256_DIGEST2))
    {
  this.pubKeyParams = new Sha384Digest();
    }
    else if (this.signatureAlgorithm.matches(Asn1ObjectId.ALT_SIG_SHA384_DIGEST))
    {
      this.pubKeyParams = new Sha512Digest();
    }
    else if (this.signatureAlgorithm.matches(Asn1ObjectId.ALT_SIG_SHA3224_DIGEST))
    {
      this.pubKeyParams = new Sha3224Digest();
    }
    else if (this.signatureAlgorithm.matches(Asn1ObjectId.ALT_SIG_SHA3256_DIGEST))
    {
      this.pubKeyParams = new Sha3256Digest();
    }
    else if (this.signatureAlgorithm.matches(Asn1ObjectId.ALT_SIG_SHA3256_ALT_DIGEST))
    {
      this.pubKeyParams = new Sha3384Digest();
    }
    else if (this.signatureAlgorithm.matches(Asn1ObjectId.ALT_SIG_SHA1_ALGORITHM))
    {
      this.pubKeyParams = new Sha3512Digest();
    }
    else
    {
      // Without a matching digest the certificate cannot be parsed, since getTbsBytes depends on
      // pubKeyParams.
      throw new ParseException("Unknown hash algorithm used by this attribute certificate: " + signatureAlgorithmElements,
                               0);
    }

    // Next element is the signature.
    asnObject = this.certificate.getElement(2);
    // Element 2 of the certificate holds the signature bit string, and only its payload is kept.
    this.signature = ((AsnBitString)asnObject).getPayload();
  }

  /**
   * Parse the subject fields.
   */
  private final void parseSubject(Asn1TaggedObject taggedObject) throws ParseException
  {
    switch (taggedObject.getTagNumber())
    {
      case 0:   // Has a base certificate ID.
      {
        // If this read gives fewer than two elements, the untagged getObject form is tried
        // instead. Either way the issuer names must be at index 0 and the serial at index 1.
        Asn1Sequence holder = (Asn1Sequence)taggedObject.getObject(16);
        if (holder.size() < 2)
        {
          holder = (Asn1Sequence)taggedObject.getObject();
        }
        // Only the first general name of the issuer names is looked at.
        final Asn1TaggedObject taggedObject2 = (Asn1TaggedObject)((Asn1Sequence)holder.getElement(0)).getElement(0);
        switch (taggedObject2.getTagNumber())
        {
          // For tag 0 only an ISSUER_DN_OTHER_NAME other name is accepted. Its inner value
          // supplies the issuer distinguished name.
          case 0:
          {
            Asn1Sequence issuerAndSerialNumber = (Asn1Sequence)taggedObject2.getObject(16);
            final Asn1ObjectId element = (Asn1ObjectId)issuerAndSerialNumber.getElement(0);
            if (element.matches(Asn1ObjectId.ISSUER_DN_OTHER_NAME))
            {
              issuerAndSerialNumber = (Asn1Sequence)((Asn1TaggedObject)issuerAndSerialNumber.getElement(1)).getObject(16);
              final Asn1Sequence name2 = (Asn1Sequence)issuerAndSerialNumber.getElement(0);
              this.issuerInfo = new DistinguishedName(name2);
              break;
            }
            throw new ParseException("Found unknown type " + element + " in base cert issuer other name", 0);
          }
          // Tag 4 is first read as a plain object. On any exception it is read again with
          // getObject(16).
          case 4:
            try
            {
              final Asn1Sequence issuerAndSerialNumbers = (Asn1Sequence)taggedObject2.getObject();
              this.issuerInfo = new DistinguishedName(issuerAndSerialNumbers);
            }
            catch (Exception e)
            {
              final Asn1Sequence issuerAndSerialNumbers = (Asn1Sequence)taggedObject2.getObject(16);
              this.issuerInfo = new DistinguishedName(issuerAndSerialNumbers);
            }
            break;
          // Other tags leave issuerInfo null, but the serial number below is still read.
          default:
            break;
        }

        // The base certificate serial is element 1 of the holder.
        this.baseCertSerialNumber = ((AsnInteger)holder.getElement(1)).getBigInteger();
        break;
      }

      case 1:   // CA entities
      {
        final Asn1Sequence subjectNames = (Asn1Sequence)taggedObject.getObject(16);
        this.subjectEntities = new ArrayList<GeneralName>();

        for (int i = 0; i < subjectNames.size(); i++)
        {
          final GeneralName generalName = new GeneralName((Asn1TaggedObject)subjectNames.getElement(i));
          this.subjectEntities.add(generalName);
        }

        break;
      }

      case 2:   // Datahash
      {
        // Index 1 skips the object type. An optional identifier at element 1 shifts everything by
        // one. For [type, alg, digest] the algorithm is at 1 and the digest at 2; for [type, oid,
        // alg, digest] they are at 2 and 3.
        int i = 1;
        final Asn1Sequence objectDigest = (Asn1Sequence)taggedObject.getObject(16);
        if (objectDigest.getElement(1) instanceof Asn1ObjectId)
        {
          i = i + 1;
        }
        this.digestAlgorithm = (Asn1ObjectId)((Asn1Sequence)objectDigest.getElement(i++)).getElement(0);
        this.subjectDigest = ((AsnBitString)objectDigest.getElement(i)).getPayload();
        break;
      }

      default:
        throw new ParseException("Found tag " + taggedObject.getTagNumber()
        + " in AttributeCertificateInfo.subject. But only 0, 1 and 2 are allowed.", 0);
    }
  }

  /**
   * Retrieve the issuer directory name from the set of general names.
   *
   * @param generalNames The general names to parse.
   * @throws java.text.ParseException  A general name could not be parsed.
   */
  private final void parseIssuerNames(Asn1Sequence generalNames) throws ParseException
  {
    // Every name is visited, but the last directory name wins.
    for (int i = 0; i < generalNames.size(); i++)
    {
      final GeneralName generalName = new GeneralName((Asn1TaggedObject)generalNames.getElement(i));
      if (null != generalName.getDirectoryName())
      {
        this.issuer = generalName.getDirectoryName();
      }
    }
  }

  /**
   * Retrieve the extension with the specified object identifier.
   *
   * @param objectIdentifier The object identifier of the extension.
   * @return The extension value or null, if none has been found.
   */
  @Override
  public CertificateExtension[] getExtensions(Asn1ObjectId objectIdentifier)
  {
    final LinkedList<CertificateExtension> ret = new LinkedList<CertificateExtension>();

    for (CertificateExtension extension: this.extensions)
    {
      if (extension.getExtensionId().equals(objectIdentifier))
      {
        ret.add(extension);
      }
    }

    // Returns null rather than an empty array when no extension has this identifier.
    return ret.isEmpty() ? null : ret.toArray(new CertificateExtension[0]);
  }

  /**
   * Get the attributes (extensions) that has the specified object identifier.<p>
   *
   * An attribute certificate is slightly different from an X509 certificate. The
   * attribute is stored in a different node.
   *
   * @param objectIdentifier  the Object Identifier to use
   *
   * @return  the certificate extension(s)
   */
  @Override
  public CertificateExtension [] getExtensionsByOid(Asn1ObjectId objectIdentifier)
  {
    // Reads the attribute map, not the extensions list, and returns null when the identifier is
    // absent.
    return this.attributes.get(objectIdentifier);
  }

  /**
   * Get the string representation of the attributes of this attribute certificate.
   *
   * @return The attributes as string.
   */
  public String getDescription()
  {
    return this.issuerName;
  }

  /**
   * Get the serial number of the base certificate of this attribute certificate.
   *
   * @return The serial number.
   */
  public BigInteger getBaseCertSerialNumber()
  {
    return this.baseCertSerialNumber;
  }

  /**
   * Get the issuer info of the base certificate.
   *
   * @return The issuer info.
   */
  public DistinguishedName getIssuerInfo()
  {
    return this.issuerInfo;
  }

  /**
   * Return the DER encoded certificate.
   *
   * @return The DER encoded certificate.
   */
  @Override
  public byte[] getEncoded()
  {
    return this.certificate.getEncoded();
  }

  /**
   * Write the DER representation into the output stream.
   */
  @Override
  public void encodeTo(OutputStream outputStream) throws IOException
  {
    this.certificate.encodeTo(outputStream);
  }

  /**
   * Return the digest of the DER encoded attribute certificate info.
   *
   * @return The digest value.
   */
  @Override
  public byte[] getTbsBytes()
  {
    final byte [] bytes = this.attributeCertInfo.getEncoded();
    // The digest is obtained through copy() on every call instead of updating pubKeyParams
    // directly.
    final Digest digest = this.pubKeyParams.copy();
    digest.update(bytes);

    return digest.doFinal();
  }

  /**
   * Formats the values of this certificate in generic ASN.1 notation.
   *
   * @param blanks A string that is used for prepended indentation.
   * @param newline If true the indentation is prepended to the string.
   * @return The ASN.1 notated value string.
   * @throws java.text.ParseException The ASN.1 structure contained an error
   */
  @Override
  public String toIndentedString(String blanks, boolean newline) throws ParseException
  {
    final String moreBlanks = blanks + '\u0020' + '\u0020' + '\u0020' + '\u0020';
    final String morerBlanks  = blanks + '\u0020' + '\u0020' + '\u0020' + '\u0020' + '\u0020' + '\u0020' + '\u0020' + '\u0020';
    final String evenMoreBlanks = blanks + '\u0020' + '\u0020' + '\u0020' + '\u0020' + '\u0020' + '\u0020' + '\u0020' + '\u0020' + '\u0020' + '\u0020' + '\u0020' + '\u0020';
    final StringBuilder ret = new StringBuilder();

    if (newline)
    {
      ret.append(blanks);
    }

    ret.append("{\n");
    
    ret.append(moreBlanks + "attributeCertificateInfo = \n");
    ret.append(moreBlanks + "{\n");
    ret.append(morerBlanks + "version = " + this.version + '\n');

    // Each subject section is printed only if parseSubject set its field. issuerInfo and
    // baseCertSerialNumber are both set under tag 0.
    if (null != this.issuerInfo)
    {
    	ret.append(morerBlanks + "subject (reference to base certificate) = \n");
    	ret.append(morerBlanks + "{\n");
    	ret.append(evenMoreBlanks + "issuer = \n");
    	ret.append(this.issuerInfo.toIndentedString(evenMoreBlanks, true) + '\n');
    	ret.append(evenMoreBlanks + "serialNumber base cert = " + this.baseCertSerialNumber.toString(10) +'\n');
    	ret.append(morerBlanks + "}\n");
    }

    if (null != this.subjectEntities)
    {
    	ret.append(morerBlanks + "subject (entity names) = \n");
    	ret.append(morerBlanks + "{\n");

      for (GeneralName g: this.subjectEntities)
    	  ret.append(g.toIndentedString(evenMoreBlanks, true) + '\n');

      ret.append(morerBlanks + "}\n");
    }

    if (null != this.subjectDigest)
    {
    	ret.append(morerBlanks + "subject (digest) = \n");
    	ret.append(morerBlanks + "{\n");
    	ret.append(evenMoreBlanks + "digest algorithm = " + this.digestAlgorithm + '\n');
    	ret.append(evenMoreBlanks + "digest = " + HexUtil.toHex(this.subjectDigest) + '\n');
    	ret.append(morerBlanks + "}\n");
    }

    ret.append(morerBlanks + "issuer = \n");
    ret.append(this.issuer.toIndentedString(morerBlanks, true) + '\n');
    ret.append(morerBlanks + "signature algorithm = " + this.signatureAlgorithm.toString() + '\n');
    ret.append(morerBlanks + "serialNumber = " + this.serialNumber.toString(10) + '\n');
    ret.append(morerBlanks + "valid not before = " + this.notBeforeTime.toString() + '\n');
    ret.append(morerBlanks + "valid not after = " + this.notAfterTime.toString() + '\n');

    ret.append(morerBlanks + "attributes = \n");
    ret.append(morerBlanks + "{\n");

    for (CertificateExtension[] ce: this.attributes.values())
    {
      for (CertificateExtension ext: ce)
      {
        ret.append(ext.getExtensionId().toIndentedString(evenMoreBlanks, true));
        ret.append(" = ");
        ret.append(ext.toIndentedString(evenMoreBlanks, false) + '\n');
      }
    }

    ret.append(morerBlanks + "}\n");

    if (!this.extensions.isEmpty())
    {
      ret.append(morerBlanks + "extensions = \n");
      ret.append(morerBlanks + "{\n");

      for (CertificateExtension ce: this.extensions)
      {
        ret.append(ce.getExtensionId().toIndentedString(evenMoreBlanks, true));
        ret.append(" = ");
        ret.append(ce.toIndentedString(evenMoreBlanks, false) + '\n');
      }

      ret.append(morerBlanks + "}\n");
    }

    ret.append(moreBlanks + "}\n");

    // Start bottom section.
    final Asn1Sequence certificateSignature = (Asn1Sequence)this.certificate.getElement(1);
    ret.append(moreBlanks + "signatureAlgorithm = " + certificateSignature.getElement(0).toString() + '\n');
    ret.append(moreBlanks + "signatureValue =");
    // Continuation lines of the signature hex are indented twenty spaces beyond blanks.
    appendHex(this.signature, ret, blanks + "                    ", false);

    ret.append("\n" + blanks + "}");

    return ret.toString();
  }

  /**
   * Creates a map from the attribute type object identifiers to their values.
   *
   * @param sequence The ASN1 sequence containing the values.
   * @return A map with key values.
   * @throws java.text.ParseException  Could not access the ASN.1 sequence.
   */
  public static Map<Asn1ObjectId, CertificateExtension[]> parseAttributeMap(Asn1Sequence sequence)
    throws ParseException
  {
    final HashMap<Asn1ObjectId, CertificateExtension[]> ret = new HashMap<Asn1ObjectId, CertificateExtension[]>();

    for (int i = 0; i < sequence.size(); i++)
    {
      // Each attribute is a sequence of a type identifier and a collection of values, and every
      // value becomes its own extension.
      final Asn1Sequence attributesSequence = (Asn1Sequence)sequence.getElement(i);
      final Asn1ObjectId attributeType = (Asn1ObjectId)attributesSequence.getElement(0);
      final Asn1Sequence attributeSequence = (Asn1Sequence)attributesSequence.getElement(1);

      for (int k = 0; k < attributeSequence.size(); k++)
      {
        final AsnObject element = attributeSequence.getElement(k);
        try
        {
          final CertificateExtension ext = CertificateExtension.create(element, attributeType, false, false);
          // Values are grouped by the extension id of the created extension, and repeated ids
          // append to the same array.
          final CertificateExtension[] certificateExtension = ret.get(ext.getExtensionId());
          final int valueCount = (null == certificateExtension) ? 0 : certificateExtension.length;

          // Create the new extension.
          final CertificateExtension[] newExts = new CertificateExtension[valueCount + 1];

          // Copy the values from the old structure to the new one.
          if (0 < valueCount)
          {
            System.arraycopy(certificateExtension, 0, newExts, 0, valueCount);
          }

          // Add the new value and store the map.
          newExts[valueCount] = ext;
          ret.put(ext.getExtensionId(), newExts);
        }
        catch (IOException ex)
        {
          // The error offset is the index of the attribute that failed.
          throw new ParseException("Cannot parse attribute:  " + ex.getMessage(), i);
        }
      }
    }

    return ret;
  }

  /**
   * Get a string representation of the attributes.
   *
   * @param attrs  a list of attributes
   *
   * @return  One line per value with its OID.
   */
  public static String attributesToString(Map<Asn1ObjectId, CertificateExtension[]> attrs)
  {
    final StringBuilder ret = new StringBuilder();

    // When called with the HashMap built by parseAttributeMap, the order of the lines is not
    // fixed.
    for (CertificateExtension[] ce: attrs.values())
    {
      for (CertificateExtension ext: ce)
      {
        ret.append(ext.getExtensionId().toString());
        ret.append(" = ");
        ret.append(ext.toString() + '\n');
      }
    }

    return ret.toString();
  }
}
