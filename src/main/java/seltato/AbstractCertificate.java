package seltato;

import java.io.IOException;
import java.math.BigInteger;
import java.text.ParseException;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;

/**
 * Abstract base class for certificate objects.
 *
 */
public abstract class AbstractCertificate extends AsnObject
    implements Comparable<AbstractCertificate>, AsnEncodable {
  /** Key (digest) params. */
  protected Digest pubKeyParams;

  /** Enabled flag. */
  protected boolean enabled = true;

  /** TBSCertificate: X.509 version. */
  protected BigInteger version;

  /** TBSCertificate: serial number. */
  protected BigInteger serialNumber;

  /** TBSCertificate: notAfter date. */
  protected Asn1Time notAfterTime;

  /** TBSCertificate: notBefore date. */
  protected Asn1Time notBeforeTime;

  /** Time of last check. */
  private Date lastChecked;

  /**
   * If this is a trust anchor, the allowed sub levels (basic constraints).
   */
  private Integer pathLenConstraint;

  /** Signature bytes of this certificate. */
  protected byte[] signature;

  /**
   * TBSCertificate: issuer name.
   */
  protected DistinguishedName issuer;

  /**
   * TBSCertificate: optional extensions of the certificate.
   */
  protected LinkedList<CertificateExtension> extensions;

  /** Signature algorithm. */
  protected Asn1ObjectId signatureAlgorithm;

  /** Signature bit length. */
  private int sigBitLength = -1;

  /**
   * Optional RSA PSS params.
   */
  protected RsaPssParams checkParams;

  /**
   * Returns the X509 version as integer used to create the certificate.
   * 
   * @return Version
   */
  public int getVersion() {
    // intValue keeps only the low 32 bits of the version.
    return this.version.intValue();
  }

  /**
   * Returns the issuer distinguished name.
   *
   * @return Issuer distinguished name.
   */
  public DistinguishedName getIssuer() {
    return this.issuer;
  }

  /**
   * Returns the certificate serial number.
   *
   * @return Serial number.
   */
  public BigInteger getSerialNumber() {
    return this.serialNumber;
  }

  /**
   * Returns the certificate notAfter date.
   *
   * @return Date not after.
   */
  public Date getNotAfter() {
    return this.notAfterTime.getTime();
  }

  /**
   * Returns the certificate notBefore date.
   *
   * @return Date not before.
   */
  public Date getNotBefore() {
    return this.notBeforeTime.getTime();
  }

  /**
   * Gets the date of the last successful verification.
   * 
   * @return The date when verification for this certificate succeeded the last
   *         time.
   */
  public Date getLastChecked() {
    return this.lastChecked;
  }

  /**
   * Sets the date of the last successful verification.
   * 
   * @param lastChecked The date of the current verification, if verification
   *        succeeded.
   */
  public void setLastChecked(Date lastChecked) {
    this.lastChecked = lastChecked;
  }

  /**
   * Returns the certificate path length constraint. Applicable only to CA
   * certificates. If the basic constraints extension is not present, then
   * pathLenConstraint is null.
   * 
   * @return Path length constraint; may be null.
   */
  public Integer getPathLenConstraint() {
    return this.pathLenConstraint;
  }

  /**
   * Sets the certificate path length constraint. Applicable only to CA
   * certificates. If the basic constraints extension is not present, then
   * pathLenConstraint is null.
   * 
   * @param pathLenConstraint Use null if the extension is not present.
   */
  public void setPathLenConstraint(Integer pathLenConstraint) {
    this.pathLenConstraint = pathLenConstraint;
  }

  /**
   * Returns the tbs certificate (to be signed) bytes of the certificate, that
   * is, the part of the certificate which is protected by the signature.
   * 
   * @return Tbs (to be signed) certificate bytes.
   * @throws IOException Error during DER encoding.
   */
  public abstract byte[] getTbsBytes() throws IOException;

  /**
   * Gets an array of certificate extensions for an OID, or null if the
   * requested extension does not exist.
   *
   * @param oid The OID of the extension.
   * @return An array of certificate extensions matching the OID, or null.
   */
  public abstract CertificateExtension[] getExtensions(Asn1ObjectId oid);

  /**
   * Returns an iterator to access all extensions.
   * 
   * @return Extensions iterator.
   */
  public Iterator<CertificateExtension> extensionIterator() {
    return extensions.iterator();
  }

  /**
   * Gets an array of certificate extension for an OID, or null if the requested
   * extension does not exist.
   * 
   * @param oid The OID to match the certificate extension.
   * @return Array of certificate extensions matching the OID, or null if OID
   *         not found.
   */
  public abstract CertificateExtension[] getExtensionsByOid(Asn1ObjectId oid);

  /**
   * Checks for the existence of qualified certificate extensions.
   * 
   * @return True if qualified certificate extensions are found, false otherwise.
   */
  public boolean hasQcStatements() {
    CertificateExtension[] afps = this
        .getExtensions(Asn1ObjectId.valueOf(Asn1ObjectId.QC_STATEMENTS_LEGACY));
    // An extension under either the legacy or the current QC statements OID counts.
    boolean hasAp = (null != afps && afps.length > 0);
    afps = this.getExtensions(Asn1ObjectId.valueOf(Asn1ObjectId.QC_STATEMENTS));
    boolean hasDx = (null != afps && afps.length > 0);
    return hasAp || hasDx;
  }

  /**
   * Checks for statements about QcC for a legislation situated in a specific
   * country. The check must be done using exactly the given country code; no
   * mapping to other codes is done.
   * 
   * @param countryCode Country code of the legislation to check, may not be
   *        null. Example: "DE".
   * @return True if the legislation contains the country, false otherwise.
   */
  public boolean isQcForCountry(String countryCode) {
    Objects.requireNonNull(countryCode,
        "The country code must not be null to compare QC legislation.");
    CertificateExtension[] afps = this
        .getExtensions(Asn1ObjectId.valueOf(Asn1ObjectId.QC_STATEMENTS));

    if (null != afps && afps.length > 0) {
      // Only the first extension for the OID is examined, and it is cast to QcStatements.
      QcStatements qcStatements = (QcStatements) afps[0];
      LegislationCountries leg = qcStatements.getLegislation();
      if (null != leg) {
        // The argument is upper-cased before lookup, so "de" matches a DE entry. The stored
        // countries are compared as they are.
        return leg.getCountries().contains(countryCode.toUpperCase());
      }
    }
    return false;
  }

  /**
   * Checks for statement about SSCD compliancy.
   * 
   * @return True if used key is for tamper resistant hardware only, false
   *         otherwise.
   */
  public boolean isSscdCompliant() {
    CertificateExtension[] exts = this
        .getExtensions(Asn1ObjectId.valueOf(Asn1ObjectId.QC_STATEMENTS));
    if (exts != null && exts.length > 0) {
      QcStatements qcStatements = (QcStatements) exts[0];
      // A positive QC statement answers at once. Otherwise the certificate policies decide, and
      // with neither extension the result is false.
      if (qcStatements.isSpecialType()) {
        return true;
      }
    }

    exts = this.getExtensions(Asn1ObjectId.valueOf(Asn1ObjectId.CERTIFICATE_POLICIES));
    if (exts != null && exts.length > 0) {
      CertificatePolicies cp = (CertificatePolicies) exts[0];
      return cp.isAnyPolicy();
    }

    return false;
  }

  /**
   * Checks the QC type statement.
   * 
   * @return Result of the QC type check, false if no QC type is present.
   */
  public boolean hasQcLimit() {
    CertificateExtension[] exts = this
        .getExtensions(Asn1ObjectId.valueOf(Asn1ObjectId.QC_STATEMENTS));
    if (exts != null && exts.length > 0) {
      QcStatements qcStatements = (QcStatements) exts[0];
      QcTypes qcType = qcStatements.getQcType();
      if (null != qcType) {
        // Missing QC statements or a missing QC type both give false.
        return qcType.isElectronicSeals();
      }
    }
    return false;
  }

  /**
   * Verifies the certificate with passed issuer certificate.
   * 
   * @param issuerCert Issuer certificate.
   * @return True if signature is valid.
   * @throws IOException Error with DER encoding.
   * @throws CertException Error on certificate parsing.
   * @throws ParseException Error during certificate signature extraction.
   * @throws CertificateException2 if the signature algorithm is not supported.
   */
  public boolean verify(X509CertImpl issuerCert)
      throws IOException, CertException, ParseException, CertificateException2 {
    /* Additional digest check, depending on the signature algorithm. */
    ExtDigestCheck extChecker = null;

    boolean rsaPss = signatureAlgorithm.matches(Asn1ObjectId.RSASSA_PSS);
    if (rsaPss) {
      extChecker = new PssDigestCheck();
    }

    // Despite its name, tbsHash holds the encoded TBS bytes from getTbsBytes, and these are what
    // every verifier receives.
    byte[] tbsHash = this.getTbsBytes();
    boolean verified = false;
    int effectiveSigResultBitLen = -1;

    // These OIDs select the PKCS#1 digest check. An algorithm matching neither these, PSS nor an
    // ECDSA list is rejected below.
    boolean useSama5 = signatureAlgorithm.matches(Asn1ObjectId.RSA_PKCS1_ALG_1)
        || signatureAlgorithm.matches(Asn1ObjectId.RSA_PKCS1_ALG_2)
        || signatureAlgorithm.matches(Asn1ObjectId.RSA_PKCS1_ALG_3)
        || signatureAlgorithm.matches(Asn1ObjectId.RSA_PKCS1_ALG_4)
        || signatureAlgorithm.matches(Asn1ObjectId.RSA_PKCS1_ALG_5)
        || signatureAlgorithm.matches(Asn1ObjectId.RSA_PKCS1_ALG_6)
        || signatureAlgorithm.matches(Asn1ObjectId.RSA_PKCS1_ALG_7)
        || signatureAlgorithm.matches(Asn1ObjectId.RSA_PKCS1_ALG_8)
        || signatureAlgorithm.matches(Asn1ObjectId.RSA_PKCS1_ALG_9)
        || signatureAlgorithm.matches(Asn1ObjectId.RSA_PKCS1_ALG_10)
        || signatureAlgorithm.matches(Asn1ObjectId.RSA_PKCS1_ALG_11)
        || signatureAlgorithm.matches(Asn1ObjectId.RSA_PKCS1_ALG_12)
        || signatureAlgorithm.matches(Asn1ObjectId.RSA_PKCS1_ALG_13)
        || signatureAlgorithm.matches(Asn1ObjectId.RSA_PKCS1_ALG_14)
        || signatureAlgorithm.matches(Asn1ObjectId.RSA_PKCS1_ALG_15);
    if (useSama5) {
      extChecker = new Pkcs1DigestCheck();
    }

    /*
     * Decide the key type and get the public key from the issuer certificate.
     */
    SigResultHolder sigChecker = null;
    if (signatureAlgorithm.matches(Asn1ObjectId.ECDSA_X962_ALG_1)
        || signatureAlgorithm.matches(Asn1ObjectId.ECDSA_X962_ALG_2)
        || signatureAlgorithm.matches(Asn1ObjectId.ECDSA_X962_ALG_3)
        || signatureAlgorithm.matches(Asn1ObjectId.ECDSA_X962_ALG_4)
        || signatureAlgorithm.matches(Asn1ObjectId.ECDSA_X962_ALG_5)
        || signatureAlgorithm.matches(Asn1ObjectId.ECDSA_X962_ALG_6)
        || signatureAlgorithm.matches(Asn1ObjectId.ECDSA_X962_ALG_7)
        || signatureAlgorithm.matches(Asn1ObjectId.ECDSA_X962_ALG_8)
        || signatureAlgorithm.matches(Asn1ObjectId.ECDSA_X962_ALG_9)) {
      // X9.62 signatures arrive DER-encoded as a sequence, while the plain variants below carry r
      // and s concatenated.
      Asn1Sequence sig = (Asn1Sequence) Asn1Parser.parse(this.signature);
      /* Use the public key from the issuer certificate. */
      EcContentSigner ecContentSigner = issuerCert.getEcPublicKey();
      // The key bit length is the effective result length, while the signature bit length comes
      // from the curve order. Both feed the suitability check.
      effectiveSigResultBitLen = ecContentSigner.getFieldBitSize();
      this.sigBitLength = ecContentSigner.getDomainParameters().getOrder().bitLength();
      try {
        EcSignatureVerifier ecVerifier = new EcSignatureVerifier(
            ecContentSigner.getDomainParameters());
        sigChecker = ecVerifier;
        verified = ecVerifier.verify(sig, tbsHash,
            ecContentSigner);
      } catch (Exception ex) {
        // Any failure while verifying is rethrown as a ParseException at offset 0, losing the
        // original exception type.
        throw new ParseException("ECDSA X9.62 cert verify: " + ex, 0);
      }
    } else if (signatureAlgorithm.matches(Asn1ObjectId.ECDSA_PLAIN_ALG_1)
        || signatureAlgorithm.matches(Asn1ObjectId.ECDSA_PLAIN_ALG_2)
        || signatureAlgorithm.matches(Asn1ObjectId.ECDSA_PLAIN_ALG_3)
        || signatureAlgorithm.matches(Asn1ObjectId.ECDSA_PLAIN_ALG_4)
        || signatureAlgorithm.matches(Asn1ObjectId.ECDSA_PLAIN_ALG_5)
        || signatureAlgorithm.matches(Asn1ObjectId.ECDSA_PLAIN_ALG_6)
        || signatureAlgorithm.matches(Asn1ObjectId.ECDSA_PLAIN_ALG_7)
        || signatureAlgorithm.matches(Asn1ObjectId.ECDSA_PLAIN_ALG_8)
        || signatureAlgorithm.matches(Asn1ObjectId.ECDSA_PLAIN_ALG_9)
        || signatureAlgorithm.matches(Asn1ObjectId.ECDSA_PLAIN_ALG_10)) {
      /* The issuer certificate provides the ECDSA key. */
      EcContentSigner ecCs = issuerCert.getEcPublicKey();
      effectiveSigResultBitLen = ecCs.getFieldBitSize();
      this.sigBitLength = ecCs.getDomainParameters().getOrder().bitLength();
      /*
       * Plain: Extract r and s. The signature holds r and s with exactly key
       * length bytes each.
       */
      int keyLength = effectiveSigResultBitLen / 8;
      if (effectiveSigResultBitLen / 4 != this.signature.length) {
        throw new ParseException("Plain ECDSA cert signature has wrong length "
            + HexUtil.toHex(this.signature), 0);
      } else {
        byte[] bytesR = new byte[keyLength];
        System.arraycopy(this.signature, 0, bytesR, 0, bytesR.length);
        // Signum 1 reads the bytes as an unsigned value.
        BigInteger r = new BigInteger(1, bytesR);
        byte[] bytesS = new byte[keyLength];
        System.arraycopy(this.signature, keyLength, bytesS, 0, bytesS.length);
        BigInteger s = new BigInteger(1, bytesS);
        try {
          EcSignatureVerifier ecVerifier = new EcSignatureVerifier(
              ecCs.getDomainParameters());
          sigChecker = ecVerifier;
          verified = ecVerifier.verify(r, s, tbsHash, ecCs);
        } catch (Exception ex) {
          throw new ParseException("ECDSA plain cert verify: " + ex, 0);
        }
      }
    } else if (!rsaPss && !useSama5) {
      String algName = signatureAlgorithm.toString();
      throw new CertificateException2(
          "Unsupported cert signature alg: " + algName,
          algName);
    } else {
      sigChecker = new RsaSignatureVerifier();
      // PKCS#1 passes a salt length of 0. For PSS the length comes from checkParams, so
      // setCheckParams must have been called before verify.
      int saltLen = 0;
      if (rsaPss) {
        saltLen = this.checkParams.getSaltLength();
        Logger.logVerbose(
            "Validating a RSA PSS certificate signature with hash alg="
                + this.pubKeyParams.getName() + " and salt length="
                + saltLen + ".");
      }
      RsaPublicKey key = new RsaPublicKey(
          new BigInteger(1, issuerCert.getModulusBytes()),
          new BigInteger(1, issuerCert.getExponentBytes()));

      // Key size in bytes shifted left by 3 gives bits, so 256 bytes give 2048. -1 marks that RSA
      // has no separate result length.
      this.sigBitLength = issuerCert.getKeyByteLength() << 3;
      effectiveSigResultBitLen = -1;
      verified = RsaSignatureVerifier.verify(this.signature, tbsHash,
          saltLen, this.pubKeyParams.getDigestAlgorithm(), key);
    }

    // A failed signature is only logged here. The suitability checks below still run and may
    // throw, otherwise false is returned.
    if (!verified) {
      Logger.logTrace("Certificate verify failed. Sig="
          + HexUtil.toHex(this.signature)
          + ", tbsRespHash=" + HexUtil.toHex(tbsHash) + ", pub key="
          + HexUtil.toHex(issuerCert.getPublicKeyEncoded()));
    }

    // algorithm checks here for all cases
    Date when = null;
    boolean verifySeal = false;
    List remainingList = null;
    // Suitability is judged at the certificate's notBefore date, with no check time, no seal mode
    // and no result list.
    Date notBeforeDate = this.notBeforeTime.getTime();
    this.pubKeyParams.checkSuitability(when, notBeforeDate, -1, -1, verifySeal,
        remainingList);
    if (null != extChecker) {
      extChecker.checkSuitability(when, notBeforeDate, -1, -1, verifySeal,
          remainingList);
    }
    // sigChecker is set by every branch that does not throw, so it is not null here.
    sigChecker.checkSuitability(when, notBeforeDate, this.sigBitLength,
        effectiveSigResultBitLen, verifySeal, remainingList);

    return verified;
  }

  /**
   * Returns the DER element containing the encoded certificate data.
   * 
   * @return DER sequence
   * @throws IOException from derived classes
   */
  protected abstract Asn1Sequence getDerSequence() throws IOException;

  @Override
  public byte[] getContent() throws IOException {
    return getDerSequence().getContent();
  }

  @Override
  public long getContentLength() {
    try {
      return getDerSequence().getContentLength();
    } catch (IOException e) {
      // This method declares no checked exception, so an IOException is rethrown unchecked with
      // its cause kept.
      throw new IllegalArgumentException("cert.gvdl " + e.getMessage(), e);
    }
  }

  @Override
  public long getEncodedLength() {
    try {
      return getDerSequence().getEncodedLength();
    } catch (IOException e) {
      throw new IllegalArgumentException("cert.gdl " + e.getMessage(), e);
    }
  }

  /**
   * Compares for equal serial number and issuer name.
   * 
   * @param o Object to compare.
   * @return 0 if serial numbers and issuer names are equal, the result of the
   *         serial number comparison if these differ, otherwise the result of
   *         the issuer name comparison.
   */
  @Override
  public int compareTo(AbstractCertificate o) {
    // The serial number decides first, and the issuer only breaks ties.
    int c = serialNumber.compareTo(o.serialNumber);
    if (0 != c) {
      return c;
    }
    /* Serial number is equal, compare issuer names. */
    return issuer.compareTo(o.issuer);
  }

  /**
   * General equals method based on the previously implemented compareTo method.
   * 
   * @param o Object to compare.
   * @return True if certificates are equal in main identifier fields, false in
   *         any other case.
   */
  @Override
  public boolean equals(Object o) {
    if (!(o instanceof AbstractCertificate))
      return false;
    // Equality follows compareTo: same serial and issuer, whatever the other fields hold.
    return 0 == compareTo((AbstractCertificate) o);
  }

  /**
   * Default hash code, returns the serial number as int.
   * 
   * @return Serial number as integer.
   */
  @Override
  public int hashCode() {
    // Equal certificates share a serial, so this agrees with equals. intValue keeps the low 32
    // bits, so serials 1 and 2^32+1 collide.
    return serialNumber.intValue();
  }

  public Asn1ObjectId getSignatureAlgorithm() {
    return signatureAlgorithm;
  }

  public void setSignatureAlgorithm(Asn1ObjectId signatureAlgorithm) {
    this.signatureAlgorithm = signatureAlgorithm;
  }

  /**
   * Returns the signature bit length.
   * 
   * @return Signature bit length; may be -1 if not set.
   */
  public int getSigBitLength() {
    return sigBitLength;
  }

  /**
   * Sets the RSA PSS params
   * 
   * @param checkParams Params to set.
   */
  public void setCheckParams(RsaPssParams checkParams) {
    this.checkParams = checkParams;
  }

  /**
   * Returns the key params.
   * 
   * @return Key params.
   */
  public Digest getKeyParams() {
    return pubKeyParams;
  }

  public DistinguishedName getIssuerName() {
    return getIssuer();
  }

  public byte[] getDerEncoded() {
    return getEncoded();
  }

  public boolean isQualified() {
    return hasQcStatements();
  }

  public boolean getQualifiedForCountry(String countryCode) {
    return isQcForCountry(countryCode);
  }

  public boolean isKeyInSscd() {
    return isSscdCompliant();
  }

  public boolean isSeal() {
    return hasQcLimit();
  }
}
