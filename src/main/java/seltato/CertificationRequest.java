package seltato;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

/**
 * Logic and container class for PKCS#10 certification requests.
 * <pre>
 *   CertificationRequest ::= SEQUENCE {
 *     certificationRequestInfo CertificationRequestInfo,
 *     signatureAlgorithm Asn1ObjectId,
 *     signature BIT STRING
 *     }
 *
 *   CertificationRequestInfo ::= SEQUENCE {
 *     version INTEGER,
 *     subject subject name as in DistinguishedName,
 *     subjectPKInfo SEQUENCE
 *     {
 *       algorithm Asn1ObjectId,
 *       subjectPublicKey BIT STRING
 *     },
 *     attributes [0] IMPLICIT Attributes
 *    }
 *
 *   Attributes ::= SET OF Attribute
 *   Attribute ::= SEQUENCE
 *   {
 *     type Asn1ObjectId,
 *     values SET OF AttributeValue
 *   }
 *   AttributeValue ::= ANY
 * </pre>
 *
 */
public class CertificationRequest extends AsnObject implements AsnEncodable {

  /**
   * RSA modulus of the subject public key.
   */
  private byte[] modulus;

  /**
   * RSA public exponent of the subject public key.
   */
  private byte[] publicExponent;

  /**
   * Subject EC public key or null for RSA public keys.
   */
  private EcContentSigner ecPublicKey;

  /**
   * Bit size of the public key. This is determined from the modulus or the EC curve.
   */
  private int keySize;

  /**
   * Algorithm of the subject public key, used in the subject public key info element.
   * Created requests use Asn1ObjectId.RSA_ENCRYPTION or Asn1ObjectId.EC_PUBLIC_KEY.
   */
  private Asn1ObjectId algorithm;

  /**
   * The parameters for the algorithm of the subject public key.
   * The value depends on the algorithm. it may be AsnNull.NULL for RSA keys or may contain EC
   * parameters.
   */
  private AsnObject algorithmParams = AsnNull.NULL;

  /**
   * Subject name of the certification request.
   */
  private DistinguishedName subject;

  /**
   * Requested X.509 extensions.
   */
  private LinkedList<CertificateExtension> extensions = new LinkedList<>();

  /**
   * In extensions contained KeyUsage extension or null if not set.
   */
  private KeyUsageExtension keyUsage;

  /**
   * In extensions contained ExtendedKeyUsage extension or null if not set.
   */
  private ExtendedKeyUsageExtension2 extendedKeyUsage;

  /**
   * In extensions contained SubjectAltName extension or null if not set.
   */
  private StatementSet subjectAltName;

  /**
   * In extensions contained Restriction extension or null if not set.
   */
  private RegistrationNumber restriction;

  /**
   * In extensions contained SubjectKeyID extension or null if not set.
   */
  private AuthorityKeyIdentifier2 subjectKeyId;

  /** Certificate extensions not supported by this implementation. */
  private List<CertificateExtension> unsupportedExtensions = new ArrayList<>();

  /** Certificate attributes not supported by this implementation. */
  private List<Attribute> unsupportedAttributes = new ArrayList<>();

  /** Microsoft cspProvider CSR request attribute. */
  private Attribute cspProviderAttribute;

  /** Microsoft OS version CSR request attribute. */
  private Attribute osVersionAttribute;

  /** Microsoft client ID request attribute. */
  private Attribute clientIdAttribute;

  /** Signature hash logic. */
  private Digest signer;

  /**
   * If true then a null in the signature algorithm identifier argument is required.
   */
  private boolean hasSignatureParams = true;

  /**
   * The version of the signing certification request.
   */
  private BigInteger version;

  /**
   * The signature value of signing operation on the certification request.
   */
  private byte[] signature;

  /**
   * The signature algorithm Asn1ObjectId used for the signature value of the
   * certification request. This is the lower level signature algorithm without
   * a digest information structure or ASN.1 encoded digest value.
   *
   * If not set, it is determined from the signer when the request is encoded.
   */
  private Asn1ObjectId signatureAlgorithm;

  /** RSA PSS parameters or null to use default values. */
  private RsaPssParams rsaPssParams;

  /**
   * The parsed CertificationRequestInfo sequence. This only contains the ElementSequence,
   * but not the enclosing Asn1TaggedObject.
   */
  private Asn1Sequence certReqInfo;

  /**
   * Constructs an object from a binary representation.
   * @param encoded The byte array representation of a CertificationRequest.
   * @throws ParseException If encoded does not represent a certification request.
   */
  public CertificationRequest(byte[] encoded) throws ParseException, IOException {
    this(new ByteArrayInputStream(encoded));
  }

  private CertificationRequest(InputStream dataStream)
      throws ParseException, IOException, CertificateException {
    if (null == dataStream) {
      throw new IOException("Cannot parse certificate data: No data provided.");
    }
    // The top-level element must be a sequence of the request info, the signature algorithm and
    // the signature.
    AsnObject obj = Asn1Parser.parse(dataStream);
    if (!(obj instanceof Asn1Sequence)) {
      throw new ParseException("Invalid CertificationRequestInfo class: "
          + (null == obj ? "<null obj>" : obj.getClass().getName()), 0);
    }
    Asn1Sequence seq = (Asn1Sequence) obj;

    // Parse the CertificationRequestInfo
    Asn1Sequence certReqInfo = (Asn1Sequence) seq.getElement(0);
    this.certReqInfo = certReqInfo;
    version = ((AsnInteger) certReqInfo.getElement(0)).getBigInteger();
    subject = new DistinguishedName((Asn1Sequence) certReqInfo.getElement(1));

    Asn1Sequence subjectPublicKeyInfo = (Asn1Sequence) certReqInfo.getElement(2);
    Asn1Sequence algorithm = (Asn1Sequence) subjectPublicKeyInfo.getElement(0);
    this.algorithm = (Asn1ObjectId) algorithm.getElement(0);
    // Absent parameters are kept as null rather than NULL so that buildCertReqInfo() omits them
    // again. Writing NULL here would change the re-encoded info and its digest.
    if (algorithm.size() == 1) {
      algorithmParams = null;
    } else {
      algorithmParams = algorithm.getElement(1);
    }
    byte[] publicKey = ((AsnBitString) subjectPublicKeyInfo.getElement(1)).getPayload();

    if (this.algorithm.matches(Asn1ObjectId.EC_PUBLIC_KEY)) {
      EcKeyParams keyParams = EcKeyParams.fromAsn(algorithmParams);
      try {
        ecPublicKey = new EcContentSigner(keyParams, publicKey);
        // The EC key size is the bit length of the curve order, not of the field.
        keySize = ecPublicKey.getDomainParameters().getOrder().bitLength();
      } catch (Exception ex) {
        // Any failure while building the EC key becomes a ParseException.
        throw new ParseException("Invalid EC pub key: " + ex, 0);
      }
    } else {
      // RSA public key
      ByteArrayInputStream pubKeyIs = new ByteArrayInputStream(publicKey);
      try {
        AsnObject pubKeyObj = Asn1Parser.parse(pubKeyIs);
        if (!(pubKeyObj instanceof Asn1Sequence)) {
          throw new ParseException("Invalid pubKey in cert class: " + pubKeyObj.getClass().getName(), 0);
        }
        Asn1Sequence pubKeySeq = (Asn1Sequence) pubKeyObj;
        // The stream is only closed on the success path. It holds nothing but a byte array.
        pubKeyIs.close();
        AsnInteger modInt = (AsnInteger) pubKeySeq.getElement(0);
        modulus = modInt.getContent();
        // DER INTEGER content carries a leading zero byte when the top bit is set. That byte is
        // not counted. For example, 257 content bytes starting with 0 give 256 bytes, which is
        // 2048 bits after the shift below. The size is always a whole number of bytes times 8.
        keySize = modulus[0] != 0 ? modulus.length : modulus.length - 1;
        keySize = keySize << 3;
        AsnInteger exponentInt = (AsnInteger) pubKeySeq.getElement(1);
        publicExponent = exponentInt.getContent();

        // An exponent of 1 makes the key useless, so such requests are rejected at parse time.
        if (exponentInt.getBigInteger().equals(BigInteger.valueOf(1))) {
          throw new ParseException("RSA public exponent is 1. Certification request is unsafe.", 1);
        }
      } catch (IOException ex) {
        // I/O failures while reading the RSA key are logged and reported as ParseException.
        Logger.logException(ex);
        throw new ParseException("pub key in certification request: " + ex.getMessage(), 0);
      }
    }

    // Handle the request attributes
    Asn1TaggedObject irAttrs = (Asn1TaggedObject) certReqInfo.getElement(3);
    // The implicitly tagged content is read with tag 16, the ASN.1 SEQUENCE tag, so the attributes
    // can be walked in order.
    Asn1Sequence attrsSeq = (Asn1Sequence) irAttrs.getObject(16);
    for (int i = 0; i < attrsSeq.size(); i++) {
      Asn1Sequence attrSeq = (Asn1Sequence) attrsSeq.getElement(i);
      Asn1ObjectId attrId = (Asn1ObjectId) attrSeq.getElement(0);
      Asn1Sequence attrValues = (Asn1Sequence) attrSeq.getElement(1);
      if (attrId.matches(Asn1ObjectId.EXTENSION_REQUEST)) {
        // ExtensionReq ::= SEQUENCE {
        //    Extension OPTIONAL }
        Asn1Sequence attrSetSeq = (Asn1Sequence) attrValues.getElement(0);
        for (int j = 0; j < attrSetSeq.size(); j++) {
          // Extensions ::= SEQUENCE OF Extension
          // Extension ::= SEQUENCE {
          // extnID Asn1ObjectId,
          //    critical BOOLEAN DEFAULT FALSE,
          //    extnValue OCTET STRING }
          try {
            // Every parsed extension is added to extensions, which is what gets re-encoded. The
            // typed fields and unsupportedExtensions below only classify it.
            CertificateExtension ext = CertificateExtension.parse((Asn1Sequence) attrSetSeq.getElement(j));
            extensions.add(ext);
            if (ext instanceof KeyUsageExtension) {
              // A second extension of a supported type rejects the whole request. For unsupported
              // types, duplicates are kept.
              if (null != keyUsage) {
                throw new ParseException("The certification request contains more than one KeyUsage extension.", 0);
              }
              keyUsage = (KeyUsageExtension) ext;
            } else if (ext instanceof ExtendedKeyUsageExtension2) {
              if (null != extendedKeyUsage) {
                throw new ParseException("The certification request contains more than one ExtendedKeyUsage extension.", 0);
              }
              extendedKeyUsage = (ExtendedKeyUsageExtension2) ext;
            } else if (ext instanceof StatementSet) {
              if (null != subjectAltName) {
                throw new ParseException("The certification request contains more than one SubjectAltName extension.", 0);
              }
              subjectAltName = (StatementSet) ext;
            } else if (ext instanceof RegistrationNumber) {
              if (null != restriction) {
                throw new ParseException("The certification request contains more than one Restriction extension.", 0);
              }
              restriction = (RegistrationNumber) ext;
            } else if (ext instanceof AuthorityKeyIdentifier2) {
              if (null != subjectKeyId) {
                throw new ParseException("The certification request contains more than one SubjectKeyID extension.", 0);
              }
              subjectKeyId = (AuthorityKeyIdentifier2) ext;
            } else {
              unsupportedExtensions.add(ext);
            }
          } catch (IOException ex) {
            // Extension parse I/O errors surface as ParseException, like other malformed input.
            throw new ParseException("Cannot parse certification request attribute:  " + ex.getMessage(), 0);
          }
        }
      } else if (attrId.matches(Asn1ObjectId.MS_CSP_PROVIDER)) {
        // Parse the Microsoft CSP provider CSR attribute
        cspProviderAttribute = new Attribute(attrId, attrValues);
        // The attribute is kept so that it is re-encoded, but it is otherwise only logged. A
        // repeated attribute of this type replaces the earlier one.
        Logger.logWarning("Ignored the Microsoft CSR attribute CSP provider: " + cspProviderAttribute);
      } else if (attrId.matches(Asn1ObjectId.MS_OS_VERSION)) {
        // Parse the Microsoft OS version CSR attribute
        osVersionAttribute = new Attribute(attrId, attrValues);
        Logger.logWarning("Ignored the Microsoft CSR attribute OS version: " + osVersionAttribute);
      } else if (attrId.matches(Asn1ObjectId.MS_CLIENT_ID)) {
        // Parse the Microsoft client ID CSR attribute
        clientIdAttribute = new Attribute(attrId, attrValues);
        Logger.logWarning("Ignored the Microsoft CSR attribute client ID: " + clientIdAttribute);
      } else {
        // Other attributes are kept as unsupported attributes.
        Attribute attr = new Attribute(attrId, attrValues);
        Logger.logWarning("Ignored CSR attribute " + attr);
        // Unsupported attributes are re-encoded after all known ones.
        unsupportedAttributes.add(attr);
      }
    } 

    // Parse the signature algorithm id and parameters
    Asn1Sequence sigAlgSeq = (Asn1Sequence) seq.getElement(1);
    AlgorithmIdentifier sigAlg = new AlgorithmIdentifier(sigAlgSeq);
    signatureAlgorithm = sigAlg.getAlgorithm();
    // Records whether the signature AlgorithmIdentifier carried parameters, so buildRequest()
    // writes NULL only when the parsed request had it.
    hasSignatureParams = sigAlg.size() > 1;

    if (signatureAlgorithm.matches(Asn1ObjectId.RSASSA_PSS)) {
      // For PSS the hash is taken from the parameters, not from the algorithm identifier.
      rsaPssParams = new RsaPssParams((Asn1Sequence) sigAlg.getParameters(), null);
      signer = DigestFactory.forAlgorithm(rsaPssParams.getHashAlgorithm());
    } else if (signatureAlgorithm.matches(Asn1ObjectId.SHA1_WITH_RSA)) {
      signer = new Sha1Digest();
    } else if (signatureAlgorithm.matches(Asn1ObjectId.SHA256_WITH_RSA)) {
      signer = new Sha256Digest();
    } else if (signatureAlgorithm.matches(Asn1ObjectId.SHA256_2_WITH_RSA)) {
      signer = new Sha384Digest();
    } else if (signatureAlgorithm.matches(Asn1ObjectId.SHA384_WITH_RSA)) {
      signer = new Sha512Digest();
    } else if (signatureAlgorithm.matches(Asn1ObjectId.SHA224_WITH_RSA)) {
      signer = new Sha224Algorithm();
    } else if (signatureAlgorithm.matches(Asn1ObjectId.SHA3_256_WITH_RSA)) {
      signer = new Sha3256Digest();
    } else if (signatureAlgorithm.matches(Asn1ObjectId.SHA3_256_ALT_WITH_RSA)) {
      signer = new Sha3384Digest();
    } else if (signatureAlgorithm.matches(Asn1ObjectId.SHA1_ALG_WITH_RSA)) {
      signer = new Sha3512Digest();
    } else if (signatureAlgorithm.matches(Asn1ObjectId.SHA3_224_WITH_RSA)) {
      signer = new Sha3224Digest();
    } else if (signatureAlgorithm.matches(Asn1ObjectId.MD5_WITH_RSA)) {
      signer = new Md5Digest();
    } else if (signatureAlgorithm.matches(Asn1ObjectId.DIGEST2_WITH_RSA)) {
      signer = new Digest2();
    } else if (signatureAlgorithm.matches(Asn1ObjectId.GOST_WITH_RSA)) {
      signer = new Md2Digest();
    } else if (signatureAlgorithm.matches(Asn1ObjectId.RIPEMD_WITH_RSA)) {
      signer = new RipeMdDigest();
    } else if (signatureAlgorithm.matches(Asn1ObjectId.ECDSA_WITH_SHA1)) {
      signer = new Sha1Digest();
    } else if (signatureAlgorithm.matches(Asn1ObjectId.ECDSA_WITH_SHA224)) {
      signer = new Sha224Algorithm();
    } else if (signatureAlgorithm.matches(Asn1ObjectId.ECDSA_WITH_SHA256)) {
      signer = new Sha256Digest();
    } else if (signatureAlgorithm.matches(Asn1ObjectId.ECDSA_WITH_SHA256_2)) {
      signer = new Sha384Digest();
    } else if (signatureAlgorithm.matches(Asn1ObjectId.ECDSA_WITH_SHA384)) {
      signer = new Sha512Digest();
    } else if (signatureAlgorithm.matches(Asn1ObjectId.ECDSA_WITH_SHA3_224)) {
      signer = new Sha3224Digest();
    } else if (signatureAlgorithm.matches(Asn1ObjectId.ECDSA_WITH_SHA3_256)) {
      signer = new Sha3256Digest();
    } else if (signatureAlgorithm.matches(Asn1ObjectId.ECDSA_WITH_SHA3_256_ALT)) {
      signer = new Sha3384Digest();
    } else if (signatureAlgorithm.matches(Asn1ObjectId.ECDSA_WITH_SHA1_ALG)) {
      signer = new Sha3512Digest();
    } else {
      // Any signature algorithm not listed here rejects the request at parse time.
      throw new ParseException("Unknown hash algorithm used by this certificate signing request: " + sigAlg, 0);
    }

    // Handle the signature value
    AsnBitString signatureValue = (AsnBitString) seq.getElement(2);
    // The raw signature bytes, later decoded according to signatureAlgorithm in verify().
    signature = signatureValue.getPayload();
  }

  /**
   * Creates a certification request from its parts.
   * @param name Subject name.
   * @param sigAlg Digest of the signature algorithm.
   * Used in the signatureAlgorithm element.
   * @param publicModulus Public modulus of the subject public key for RSA.
   * @param publicExponent Public exponent of the subject public key for RSA.
   * @param ecParams EC Public key and parameters or null for RSA.
   */
  public CertificationRequest(DistinguishedName name, Digest sigAlg,
      byte[] publicModulus, byte[] publicExponent, EcContentSigner ecParams) {
    // Version 0 is the only version written for created requests.
    version = BigInteger.ZERO;
    subject = name;
    signer = sigAlg;

    modulus = publicModulus;
    this.publicExponent = publicExponent;
    ecPublicKey = ecParams;
    // Created requests always use rsaEncryption or ecPublicKey, chosen only by whether ecParams is
    // null.
    algorithm = Asn1ObjectId.of(null == ecParams ? Asn1ObjectId.RSA_ENCRYPTION : Asn1ObjectId.EC_PUBLIC_KEY);
    if (null != ecParams) {
      // The EC parameters are encoded as the curve OID, that is, as a named curve.
      algorithmParams = Asn1ObjectId.of(ecParams.getDomainParameters().getCurveOid());
    }
  }

  /**
   * Builds the ASN sequence for this certification request.
   */
  private final Asn1Sequence buildRequest() throws IOException {
    Asn1Sequence certReq = new Asn1Sequence(true);
    certReq.addElement(buildCertReqInfo());

    Asn1Sequence algId = new Asn1Sequence(true);
    certReq.addElement(algId);
    // If no signature algorithm was parsed or set, it is derived from the signer and the key type
    // on first encoding. It is kept from then on.
    if (null == signatureAlgorithm) {
      signatureAlgorithm = (null != ecPublicKey) ? signer.getEcdsaSignatureOid() : signer.getRsaSignatureOid();
    }
    algId.addElement(signatureAlgorithm);
    // PSS parameters take the place of the NULL parameter.
    if (null != rsaPssParams) {
      algId.addElement(rsaPssParams);
    } else if (hasSignatureParams) {
      algId.addElement(AsnNull.NULL); // An empty parameter field is expected.
    }


    // The first byte of a BIT STRING payload is the count of unused bits, left at 0 here. A
    // 256-byte signature becomes a 257-byte payload.
    byte[] payload = new byte[1 + signature.length];
    System.arraycopy(signature, 0, payload, 1, signature.length);
    certReq.addElement(new AsnBitString(payload));

    return certReq;
  }

  /**
   * Creates the ASN sequence for the CertificationRequestInfo.
   */
  private final synchronized Asn1Sequence buildCertReqInfo() throws IOException {
    // The && binds tighter than ||. Encoding fails when the subject is null, or when there is no
    // EC key and either RSA part is missing.
    if (null == subject || (null == publicExponent || null == modulus) && null == ecPublicKey) {
      throw new NullPointerException("getCertReqInfo() params null");
    }
    Asn1Sequence certReqInfo =  new Asn1Sequence(true);
    certReqInfo.addElement(new AsnInteger(version));
    certReqInfo.addElement(subject);

    Asn1Sequence subjectPublicKeyInfo = new Asn1Sequence(true);
    certReqInfo.addElement(subjectPublicKeyInfo);
    Asn1Sequence algorithm = new Asn1Sequence(true);
    subjectPublicKeyInfo.addElement(algorithm);
    algorithm.addElement(this.algorithm);
    if (null != algorithmParams) {
      algorithm.addElement(algorithmParams);
    }

    byte[] payload;
    if (null != ecPublicKey) {
      payload = ecPublicKey.getEncodedPoint();
    } else {
      Asn1Sequence rsaPublicKey =  new Asn1Sequence(true);
      rsaPublicKey.addElement(new AsnInteger(modulus));
      rsaPublicKey.addElement(new AsnInteger(publicExponent));
      payload = rsaPublicKey.getEncoded();
    }
    byte[] bytes = new byte[payload.length + 1]; // leading byte with 0 = 0 unused bits.
    System.arraycopy(payload, 0, bytes, 1, payload.length);
    subjectPublicKeyInfo.addElement(new AsnBitString(bytes));

    Asn1Sequence identifier = new Asn1Sequence(false);
    // The [0] attributes element is always written, even when it has no attributes.
    certReqInfo.addElement(new Asn1TaggedObject(identifier, 0, true));

    // The extension request attribute is only written when extensions is not empty.
    if (null != extensions && !extensions.isEmpty()) {
      Asn1Sequence extensionReq =  new Asn1Sequence(true);
      identifier.addElement(extensionReq);
      extensionReq.addElement(Asn1ObjectId.of(Asn1ObjectId.EXTENSION_REQUEST));

      Asn1Sequence extensionSet = new Asn1Sequence(false);
      extensionReq.addElement(extensionSet);

      Asn1Sequence extensionList = new Asn1Sequence(true);
      extensionSet.addElement(extensionList);
      // Extensions are encoded in list order: first the parsed ones, then those from
      // addExtension().
      for (CertificateExtension cert : extensions) {
        extensionList.addElement(cert);
      }
    }

    // Microsoft CSR attributes
    if (null != cspProviderAttribute) {
      identifier.addElement(cspProviderAttribute);
    }
    if (null != osVersionAttribute) {
      identifier.addElement(osVersionAttribute);
    }
    if (null != clientIdAttribute) {
      identifier.addElement(clientIdAttribute);
    }

    // Unsupported CSR attributes that were read in the constructor
    for (Attribute attr : unsupportedAttributes) {
      identifier.addElement(attr);
    }

    return certReqInfo;
  }

  /**
   * Appends a custom extension.
   */
  public synchronized void addExtension(CertificateExtension extension) {
    // Only appends to extensions. The typed getters such as getKeyUsage() are not updated.
    extensions.add(extension);
  }

  /**
   * Returns the subject name.
   */
  public DistinguishedName getSubject() {
    return subject;
  }

  /**
   * Returns the short name of the hash algorithm of the signature.
   */
  public String getSignatureAlgorithmName() {
    // This is the name of the hash from the signer, not of the full signature algorithm.
    return signer.getHashOid().getShortName();
  }

  /**
   * Returns the dotted identifier of the hash algorithm of the signature.
   */
  public String getHashAlgOid() {
    return signer.getHashOid().toOidString();
  }

  /**
   * Returns the curve name of the EC public key or null for RSA public keys.
   */
  public String getPublicKeyOid() {
    return ecPublicKey == null ? null : Asn1ObjectId.of(ecPublicKey.getDomainParameters().getCurveOid()).getShortName();
  }

  /**
   * Gets the bit size of the public key.
   */
  public int getKeySize() {
    return keySize;
  }

  /**
   * Gets the subject public key: the EC key, else the RSA modulus; null if the request has none.
   */
  public Object getPublicKey() {
    return null != ecPublicKey ? ecPublicKey : modulus;
  }

  /**
   * Same as {@link #getKeySize()}.
   */
  public int getKeyLength() {
    return getKeySize();
  }

  /**
   * Gets the algorithm of the subject public key: "EC" or "RSA".
   */
  public String getKeyAlgorithm() {
    return null != ecPublicKey ? "EC" : "RSA";
  }

  /**
   * Gets the RSA modulus of the subject public key.
   */
  public byte[] getModulus() {
    return modulus;
  }

  /**
   * Gets the RSA public exponent of the subject public key.
   */
  public byte[] getPublicExponent() {
    return publicExponent;
  }

  /**
   * Gets the EC public key or null for RSA.
   */
  public EcContentSigner getEcPublicKey() {
    return ecPublicKey;
  }

  /**
   * Gets the key usage extension or null if not set.
   */
  public KeyUsageExtension getKeyUsage() {
    return keyUsage;
  }

  /**
   * Gets the extended key usage extension or null if not set.
   */
  public ExtendedKeyUsageExtension2 getExtendedKeyUsage() {
    return extendedKeyUsage;
  }

  /**
   * Gets the subject alternative names extension or null if not set.
   */
  public StatementSet getSubjectAltName() {
    return subjectAltName;
  }

  /**
   * Gets the restriction extension or null if not set.
   */
  public RegistrationNumber getRestriction() {
    return restriction;
  }

  /**
   * Lists certificate extensions sent by this request that were not supported by this implementation.
   */
  public List<CertificateExtension> getUnsupportedExtensions() {
    // A read-only view. Changes to the backing list remain visible through it.
    return Collections.unmodifiableList(unsupportedExtensions);
  }

  /**
   * Gets certificate attributes sent by this request that were not supported by this implementation.
   */
  public List<Attribute> getUnsupportedAttributes() {
    return Collections.unmodifiableList(unsupportedAttributes);
  }

  /**
   * Checks the signature of the certification request.
   * @return True if the signature was successfully verified.
   */
  public boolean verify() throws IOException, CertException, ParseException, CertificateException {
    // The signature of the certification request is verified by generating the hash of
    // the to-be-signed portion of the certification request and compare it to the signature provided.
    ExtDigestCheck pssCheck = null;
    // PSS selects PssDigestCheck, and the RSA identifiers below select Pkcs1DigestCheck. These extra checks
    // run after verification.
    boolean rsaPss = signatureAlgorithm.matches(Asn1ObjectId.RSASSA_PSS);
    if (rsaPss) {
      pssCheck = new PssDigestCheck();
    }

    byte[] tbsHash = computeTbsDigest();

    // Despite its name, this flag covers the RSA PKCS#1 v1.5 style identifiers and plain
    // rsaEncryption.
    boolean ecdsaCheckA = (signatureAlgorithm.matches(Asn1ObjectId.RSA_ENCRYPTION)
        || signatureAlgorithm.matches(Asn1ObjectId.GOST_WITH_RSA)
        || signatureAlgorithm.matches(Asn1ObjectId.DIGEST2_WITH_RSA)
        || signatureAlgorithm.matches(Asn1ObjectId.SHA1_WITH_RSA)
        || signatureAlgorithm.matches(Asn1ObjectId.RSA_SIGNATURE)
        || signatureAlgorithm.matches(Asn1ObjectId.SHA256_WITH_RSA)
        || signatureAlgorithm.matches(Asn1ObjectId.SHA256_2_WITH_RSA)
        || signatureAlgorithm.matches(Asn1ObjectId.SHA384_WITH_RSA)
        || signatureAlgorithm.matches(Asn1ObjectId.SHA224_WITH_RSA)
        || signatureAlgorithm.matches(Asn1ObjectId.SHA3_224_WITH_RSA)
        || signatureAlgorithm.matches(Asn1ObjectId.SHA3_256_WITH_RSA)
        || signatureAlgorithm.matches(Asn1ObjectId.SHA3_256_ALT_WITH_RSA)
        || signatureAlgorithm.matches(Asn1ObjectId.SHA1_ALG_WITH_RSA)
        || signatureAlgorithm.matches(Asn1ObjectId.RIPEMD_WITH_RSA)
        || signatureAlgorithm.matches(Asn1ObjectId.MD5_WITH_RSA));
    if (ecdsaCheckA) {
      pssCheck = new Pkcs1DigestCheck();
    }

    int bitSize;
    int effectiveBitSize;
    boolean verifyOk;
    SigResultHolder resultHolder;
    if (signatureAlgorithm.matches(Asn1ObjectId.ECDSA_WITH_SHA1)
        || signatureAlgorithm.matches(Asn1ObjectId.ECDSA_WITH_SHA224)
        || signatureAlgorithm.matches(Asn1ObjectId.ECDSA_WITH_SHA256)
        || signatureAlgorithm.matches(Asn1ObjectId.ECDSA_WITH_SHA256_2)
        || signatureAlgorithm.matches(Asn1ObjectId.ECDSA_WITH_SHA384)
        || signatureAlgorithm.matches(Asn1ObjectId.ECDSA_WITH_SHA3_224)
        || signatureAlgorithm.matches(Asn1ObjectId.ECDSA_WITH_SHA3_256)
        || signatureAlgorithm.matches(Asn1ObjectId.ECDSA_WITH_SHA3_256_ALT)
        || signatureAlgorithm.matches(Asn1ObjectId.ECDSA_WITH_SHA1_ALG)) {
      // ECDSA with X9.62 encoding
      Asn1Sequence ecdsaSeq = (Asn1Sequence) Asn1Parser.decode(signature);
      // For EC keys, bitSize is the field size and effectiveBitSize is the order size. Both are
      // passed to the algorithm check at the end.
      bitSize = ecPublicKey.getFieldBitSize();
      effectiveBitSize = ecPublicKey.getDomainParameters().getOrder().bitLength();
      try {
        resultHolder = new EcSignatureVerifier(ecPublicKey.getDomainParameters());
        verifyOk = ((EcSignatureVerifier) resultHolder).verify(
            ecdsaSeq, tbsHash, ecPublicKey);
      } catch (Exception ex) {
        throw new ParseException("ECDSA X9.62 CSR verify: " + ex.toString(), 0);
      }
    } else if (signatureAlgorithm.matches(Asn1ObjectId.PLAIN_ECDSA_WITH_SHA1)
      || signatureAlgorithm.matches(Asn1ObjectId.PLAIN_ECDSA_WITH_SHA224)
      || signatureAlgorithm.matches(Asn1ObjectId.PLAIN_ECDSA_WITH_SHA256)
      || signatureAlgorithm.matches(Asn1ObjectId.PLAIN_ECDSA_WITH_SHA384)
      || signatureAlgorithm.matches(Asn1ObjectId.PLAIN_ECDSA_WITH_SHA512)
      || signatureAlgorithm.matches(Asn1ObjectId.PLAIN_ECDSA_WITH_SHA3_224)
      || signatureAlgorithm.matches(Asn1ObjectId.PLAIN_ECDSA_WITH_SHA3_256)
      || signatureAlgorithm.matches(Asn1ObjectId.PLAIN_ECDSA_WITH_SHA3_384)
      || signatureAlgorithm.matches(Asn1ObjectId.PLAIN_ECDSA_WITH_SHA3_512)
      || signatureAlgorithm.matches(Asn1ObjectId.PLAIN_ECDSA_WITH_RIPEMD160)) {
      // Plain ECDSA signature: r and s concatenated.
      bitSize = ecPublicKey.getFieldBitSize();
      effectiveBitSize = ecPublicKey.getDomainParameters().getOrder().bitLength();
      int partLength = bitSize / 8;
      // A plain signature is r followed by s, each bitSize / 8 bytes long, so the total must be
      // bitSize / 4 bytes. A 256-bit field gives 64 bytes: r is bytes 0 to 31 and s is bytes 32 to
      // 63.
      if (bitSize / 4 != signature.length) {
        throw new ParseException("Plain ECDSA CSR signature has wrong length " + HexUtil.toHex(signature), 0);
      }
      byte[] rBytes = new byte[partLength];
      System.arraycopy(signature, 0, rBytes, 0, partLength);
      // The sign byte of 1 reads the bytes as unsigned, so a high first bit does not make r or s
      // negative.
      BigInteger r = new BigInteger(1, rBytes);
      byte[] sBytes = new byte[partLength];
      System.arraycopy(signature, partLength, sBytes, 0, partLength);
      BigInteger s = new BigInteger(1, sBytes);
      try {
        resultHolder = new EcSignatureVerifier(ecPublicKey.getDomainParameters());
        verifyOk = ((EcSignatureVerifier) resultHolder).verifyPlain(r, s, tbsHash, ecPublicKey);
      } catch (Exception ex) {
        throw new ParseException("ECDSA plain CSR verify: " + ex, 0);
      }
    } else if (rsaPss || ecdsaCheckA) {
      // EMSA-PSS or EMSA-PKCS1-v1_5
      int saltLength = 0;
      // PKCS#1 v1.5 keeps a salt length of 0. PSS takes it from the parsed parameters.
      if (rsaPss) {
        // Salt length from the RSA PSS parameters
        saltLength = rsaPssParams.getSaltLength();
        Logger.logVerbose("Validating a RSA PSS CSR signature with hash alg="
            + signer.getName() + " and salt length=" + saltLength + '.');
      }

      // The modulus and exponent are read as unsigned, so a leading zero byte has no effect.
      BigInteger mod = new BigInteger(1, modulus);
      RsaPublicKey rsaPublicKey = new RsaPublicKey(mod, new BigInteger(1, publicExponent));
      effectiveBitSize = mod.bitLength();
      // RSA has no field size. The value -1 marks it as absent for the algorithm check.
      bitSize = -1;
      resultHolder = new RsaSignatureVerifier();

      Asn1ObjectId oid = signer.getHashOid();
      verifyOk = RsaSignatureVerifier.verify(signature, tbsHash, saltLength, oid, rsaPublicKey);
    } else {
      String sigAlg = signatureAlgorithm.toString();
      throw new CertificateException("Unsupported CSR signature alg: " + sigAlg, sigAlg);
    }
    // A failed check is only logged. The result is still returned, and the algorithm checks below
    // still run.
    if (!verifyOk) {
      Logger.logError("Certification request verify failed." + " Sig=" + HexUtil.toHex(signature)
          + ", tbsRespHash=" + HexUtil.toHex(tbsHash));
    }
    Date sigDate = null;
    boolean resultValid = false;
    List crlList = null;
    Date checkTime = new Date();
    // The algorithm checks use the current time, no signing date and no CRLs, and they run whether
    // or not the signature matched.
    signer.checkAlgorithm(sigDate, checkTime, -1, -1, resultValid, crlList);
    if (null != pssCheck) {
      pssCheck.checkSuitability(sigDate, checkTime, -1, -1, resultValid, crlList);
    }
    resultHolder.checkAlgorithm(sigDate, checkTime, effectiveBitSize, bitSize, resultValid, crlList);

    return verifyOk;
  }

  /**
   * Computes the hash of the to-be-signed part of this certification request.
   * @return The hash.
   */
  public byte[] computeTbsDigest() throws IOException {
    // verify() hashes this rebuilt encoding, not the parsed certReqInfo field, so the rebuilt
    // bytes must match what the requester signed. Any change to the fields, their order or the
    // omitted or added parameters changes the hash.
    Asn1Sequence seq = buildCertReqInfo();
    byte[] payload = seq.getEncoded();
    // The digest comes from a new instance, so the signer itself is never updated and repeated
    // calls give the same hash.
    Digest hash = signer.newInstance();
    hash.update(payload);
    return hash.digest();
  }

  /**
   * Sets the signature. This is needed before an enc stream can be generated.
   */
  public void setSignature(byte[] sig) {
    signature = sig;
  }

  @Override
  public void encodeTo(OutputStream output) throws IOException {
    // The signature must be set before encoding, because buildRequest() copies it into the BIT
    // STRING.
    if (null == signature) {
      throw new IOException("The signature has to be set before calling CertificationRequest.getEncoded().");
    }
    Asn1Sequence certReqInfo = buildRequest();
    certReqInfo.encodeTo(output);
  }

  @Override
  public long getEncodedLength() {
    try {
      // The request is rebuilt on every call. I/O errors become unchecked because this method
      // cannot declare them.
      Asn1Sequence certReqInfo = buildRequest();
      return certReqInfo.getEncodedLength();
    } catch (IOException ex) {
      throw new IllegalArgumentException("certReq.gdl " + ex.getMessage(), ex);
    }
  }

  @Override
  public byte[] getContent() throws IOException {
    Asn1Sequence certReqInfo = buildRequest();
    return certReqInfo.getContent();
  }

  @Override
  public long getContentLength() {
    try {
      // The request is rebuilt here too, so the length matches what encodeTo() would write at this
      // moment.
      Asn1Sequence certReqInfo = buildRequest();
      return certReqInfo.getContentLength();
    } catch (IOException ex) {
      throw new IllegalArgumentException("certReq.gvdl " + ex.getMessage(), ex);
    }
  }

  @Override
  public String toIndentedString(String indent, boolean skipIndent) throws ParseException {
    String ind0 = indent;
    String ind1 = ind0 + "    ";
    String ind2 = ind1 + "    ";
    String ind3 = ind2 + "    ";
    String ind4 = ind3 + "    ";
    String ind5 = ind4 + "    ";
    StringBuilder buf = new StringBuilder();
    if (skipIndent) {
      buf.append(ind0);
    }
    buf.append("{\n");

    buf.append(ind1 + "certificationRequestInfo = \n");
    buf.append(ind1 + "{\n");
    buf.append(ind2 + "version = " + (version.intValue() + 1) + '\n'); // version numbers are 1-origin 
    buf.append(ind2 + "subject = \n");
    buf.append(subject.toIndentedString(ind2, true) + "\n");
    buf.append(ind2 + "subjectPKInfo = \n");
    buf.append(ind2 + "{\n");
    buf.append(ind3 + "algorithm = " + algorithm.toString() + '\n');
    buf.append(ind3 + "subject public key =\n");
    buf.append(ind3 + "{\n");
    if (null != ecPublicKey) {
      buf.append(ind4 + " curve = " + ecPublicKey.getDomainParameters() + '\n');
      buf.append(ind4 + " point = " + ecPublicKey);
    } else {
      String ind6 = ind5 + "    ";
      buf.append(ind4 + "modulus=");
      // Modulus and exponent are printed as stored, including any leading zero byte.
      appendHex(modulus, buf, ind6, false);
      buf.append('\n');
      buf.append(ind4 + "public exponent =");
      appendHex(publicExponent, buf, ind6, false);
    }
    buf.append('\n' + ind3 + "}\n");
    buf.append(ind2 + "}\n");
    buf.append(ind2 + "requested supported extensions = \n");
    buf.append(ind2 + "{\n");
    for (CertificateExtension ext : extensions) {
        buf.append(ext.getExtensionId().toIndentedString(ind3, true));
        buf.append(" = ");
        buf.append(ext.toIndentedString(ind3, false) + '\n');
    }
    buf.append(ind2 + "}\n");
    buf.append(ind2 + "requested unsupported extensions = \n");
    buf.append(ind2 + "{\n");
    for (CertificateExtension ext : unsupportedExtensions) {
        buf.append(ext.getExtensionId().toIndentedString(ind3, true));
        buf.append(" = ");
        buf.append(ext.toIndentedString(ind3, false) + '\n');
    }
    buf.append(ind2 + "}\n");
    buf.append(ind2 + "requested unsupported attributes = \n");
    buf.append(ind2 + "{\n");
    for (Attribute attr : unsupportedAttributes) {
        buf.append(attr.getAttrType().toIndentedString(ind3, true));
        buf.append(" = ");
        buf.append(attr.toIndentedString(ind3, false) + '\n');
    }
    buf.append(ind2 + "}\n");
    buf.append(ind1 + "}\n");

    buf.append(ind1 + "signatureAlgorithm = " + signatureAlgorithm.toString() + '\n');
    buf.append(ind1 + "signature =");
    appendHex(signature, buf, ind5, false);
    buf.append("\n" + ind0 + "}");
        
    return buf.toString();
  }
}
