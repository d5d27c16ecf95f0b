package seltato;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.util.Properties;

import javax.swing.JFrame;

import welroren.user.bo.UserCertificate;
import welroren.user.bo.UserId;

/**
 * Key token that does all card work through one lazily created CryptoFacade. openCard always
 * throws, so callers must go through the facade-backed methods.
 */
public class SecSignerCardProvider extends ProcessInfo 
    implements KeyTokenInterface, SmartCardRemovalListener {

  private CryptoFacade secSigner;

  private String baseDirectory;

  private JFrame parentFrame;

  @Override
  protected void loadJarResource() throws StatusException {
    JarArchive jar = null;
    try {
      jar = new JarArchive(readResourceBytes());
      loadArchive(jar);
    } catch (Exception ex) {
      throw new StatusException("Cannot load " + getResourceName() 
          + " as JAR resource: " + ex.getMessage(),
          ex);
    }
  }

  private final byte[] readResourceBytes() throws IOException {
    String archiveName = getResourceName();
    Logger.logInfo("Using " + archiveName + " as resource JAR.");
    return new SecureFileUtil().readFileFromDirectory(archiveName, null);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public final boolean isSignatureAvailable() {
    // A CodedException, including one from a missing or unreadable properties file, is logged and
    // reported as false rather than thrown. Callers therefore cannot tell "no facade" from "unit
    // not available".
    boolean result = false;
    try {
      result = getSecSigner().isAnySignUnitAvailable();
    } catch (CodedException ex) {
      Logger.logError("sign unit avail: " + ex.getMessage());
    }
    return result;
  }
  
  /**
   * lazy init the secSigner, whenever getSecSigner is called (within a
   * synchronized block)
   * 
   * @return the CryptoFacade as an instance of the secSigner
   * @throws CodedException 
   */
  public synchronized CryptoFacade getSecSigner() throws CodedException {
    // Synchronized so that concurrent first calls build only one facade. If reading
    // baseDirectory/secsigner.properties fails, secSigner stays null, so every later call retries
    // the read and fails the same way until the file can be read.
    if (null == secSigner) {
      Properties sp = new java.util.Properties();
      try {
        sp.load(new FileInputStream(baseDirectory + File.separator
            + "secsigner.properties"));
      } catch (Exception ex) {
        throw new CodedException("Could not read secsigner.properties: "
            + ex.getMessage(), ex);
      }
      secSigner = new CryptoFacade(parentFrame, sp, baseDirectory);
    }
    return secSigner;
  }

  /*
   * Required by KeyTokenInterface; direct access to the card is not allowed.
   */
  @Override
  public SmartCard openCard() throws StatusException {
    throw new StatusException("Direct access to card not allowed");
  }

  /**
   * Delegate.
   * 
   * @param listener the listener
   */
  public void forwardToSecSigner(SmartCardRemovalListener listener)
      throws StatusException {
    try {
      getSecSigner().setProgressListener(listener);
    } catch (CodedException ex) {
      throw new StatusException(ex.getMessage(), ex);
    }
  }

  /**
   * Clears the session.
   * 
   */
  @Override
  public void resetSession() {
    clearSession();
  }

  /**
   * Destroy the signer instance
   * 
   */
  @Override
  public void release() {
    // After close the field is cleared, so the next getSecSigner call builds a new facade from the
    // properties file.
    if (null != secSigner) {
      secSigner.close();
      secSigner = null;
    }
    super.release();
  }

  /**
   * Initialize the session with auto confirm
   * @throws StatusException 
   */
  @Override
  public void initialize() throws StatusException {
    // Always collects random data. Use initializeSession(false) to leave it off.
    initializeSession(true);
  }

  public void initializeSession(final boolean collectRandom)
      throws StatusException {
    try {
      // Random collection is set before initSignUnits(true), so that call already runs in the
      // requested mode. A CodedException keeps its error code and skips fetchRandomData.
      getSecSigner().setCollectRandom(collectRandom);
      getSecSigner().initSignUnits(true);
    } catch (CodedException ce) {
      throw new StatusException(ce.getErrorCode(), ce.getMessage(), ce);
    }
    fetchRandomData();
  }

  /**
   * Signs a single document with the SecSigner.
   */
  public byte[] signDocument(byte[] content, InputStream is, String digest,
      Integer contentSize, boolean withTimeStamp) throws StatusException {

    // signEnvelope takes an array. The signature is read back from this same element after the
    // call, so the element passed in must be the one returned from.
    DocumentData[] data = {new DocumentData()};
    data[0].setContent(content);
    data[0].setInputStream(is);
    data[0].setDigest(digest);
    data[0].setSize(contentSize);
    // withTimeStamp selects version 5, otherwise 0.
    data[0].setVersion(withTimeStamp ? 5 : 0);
    try {
      getSecSigner().signEnvelope(data, null, null, null, null, true);
    } catch (CodedException ce) {
      throw new StatusException(ce.getErrorCode(), ce.getMessage(), ce);
    }
    return data[0].getSignature();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public byte[] signHash(byte[] hash, byte[] digestInfo, Digest digest,
      boolean verifySignature, boolean batchSignOnly) throws StatusException {
    try {
      // Only digestInfo reaches the facade. hash, digest and both check flags are not used.
      return getSecSigner().signWithAuthKey(digestInfo);
    } catch (CodedException ce) {
      throw new StatusException(ce.getErrorCode(), ce.getMessage(), ce);
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean hasEcKey() throws StatusException {
    // True only if the first auth certificate carries an EC public key. A failure to obtain or
    // parse that certificate throws instead of returning false.
    return null != getCertificateChain()[0].getEcPublicKey();
  }

  /**
   * Verifies a single signature with the SecSigner and returns the result.
   */
  public int verifySignatureStatus(byte[] content, 
      byte[] signature, byte[] timestamp, byte[] nonce,
      String encoding) throws StatusException {
    DocumentData dd = new DocumentData();
    dd.setContent(content);
    dd.setSignature(signature);
    // The timestamp bytes travel in the checksum field of DocumentData.
    dd.setChecksum(timestamp);
    dd.setNonce(nonce);
    dd.setEncoding(encoding);

    DocumentData []dda = {dd};
    try {
      // Returns the facade's result code for the single document unchanged.
      return getSecSigner().verifySignatures(dda, null, false, false, false, true).getCode();
    } catch (CodedException ce) {
      throw new StatusException(ce.getErrorCode(), ce.getMessage(), ce);
    }
  }

  /**
   * Build the user object for registration in the CA-Web.
   * 
   * @return the userId object.
   * @throws StatusException 
   */
  public UserId buildUserId() throws StatusException {
    // Certificates are added in a fixed order: signature (type 1), auth (2), decrypt (4) only if
    // distinct, then attribute certificates (3). Failures in steps 2 to 4 are rethrown with code
    // 202. A failure in step 1 keeps its own status.
    UserId result = new UserId();
    result.setUserIdTypeId(1L);

    // 1. signature certificate
    UserCertificate uc = buildSignatureCertificate(null);
    result.addUserCertificate(uc);

    // 2. auth certificate
    try {
      uc = buildAuthCertificate(null);
      result.addUserCertificate(uc);

      // 3. decrypt certificate, if different to auth certificate
      X509CertImpl decryptCert = getDecryptionCertificate();
      if (null != decryptCert) {

        X509CertImpl[] autCert = getCertificateChain();
        BigInteger decryptCertSerial = null;
        decryptCertSerial = decryptCert.getSerialNumber();

        // Comparing serial numbers keeps one certificate from being registered twice when auth and
        // decryption share it.
        if (!autCert[0].getSerialNumber().equals(decryptCertSerial)) {
          uc = buildDecryptCertificate(null);
          if (null != uc) {
            result.addUserCertificate(uc);
          }
        }
      }
    } catch (StatusException ex) {
      throw new StatusException(202,
          ex.getMessage(), ex);
    }
    
    // 4. attribute certificates
    try {
      // getStatus gives the number of attribute certificates, read as records 0 to size-1. A value
      // of 0 or less adds none.
      int size = getSecSigner().getAttributeCertCount();
      for (int i = 0; i < size; i++) {
        AttributeCertificate attrCert = getAttributeCertificate(i);
        uc = toUserCertificate(3, attrCert);
        result.addUserCertificate(uc);
      }
    } catch (CodedException ex) {
      throw new StatusException(
          202,
          ex.getMessage(), ex);
    }

    return result;
  }

  /**
   * Build the authentication certificate. The call back is used to present the
   * certificate to the user, a reference to "null" will result in a silent
   * build of the certificate.
   * 
   * @param callback
   *          in order to present the certificate to the user
   * @return the User-Certificate
   * @throws StatusException
   */
  private final UserCertificate buildAuthCertificate(TokenListener callback)
      throws StatusException {
    if (null != callback) {
      callback.onDebug(0, "Authentifizierung");
    }
    // Only the first entry of the auth certificate array is used.
    X509CertImpl[] aCert = getCertificateChain();
    UserCertificate uc = toUserCertificate(2,
        aCert[0]);
    if (null != callback) {
      callback.onDebug(1, "OK");
    }
    return uc;
  }

  /**
   * Build the de-/encryption certificate. The call back is used to present the
   * certificate to the user, a reference to "null" will result in a silent
   * build of the certificate.
   * 
   * @param callback
   *          in order to present the certificate to the user
   * @return the UserCertificate
   * @throws StatusException
   */
  private final UserCertificate buildDecryptCertificate(TokenListener callback)
      throws StatusException {
    if (null != callback) {
      callback.onDebug(0, "Entschlüsselung/Decrypt");
    }
    UserCertificate uc = toUserCertificate(4,
        getDecryptionCertificate());
    if (null != callback) {
      callback.onDebug(1, "OK");
    }
    return uc;
  }

  /**
   * Build the signing certificate. The call back is used to present the
   * certificate to the user, a reference to "null" will result in a silent
   * build of the certificate.
   * 
   * @param callback
   *          in order to present the certificate to the user
   * @return the UserCertificate
   * @throws StatusException
   */
  private final UserCertificate buildSignatureCertificate(TokenListener callback)
      throws StatusException {
    if (null != callback) {
      callback.onDebug(0, "Signatur");
    }
    // Because isSignatureAvailable swallows facade errors, any such error ends up as this generic
    // exception.
    if (isSignatureAvailable()) {
      UserCertificate uc = toUserCertificate(1,
          getSignatureCertificate());
      if (null != callback) {
        callback.onDebug(1, "OK");
      }
      return uc;
    }
    throw new StatusException("SmartCard nicht verfügbar");
  }

  /**
   * The utility method to connect a certificate to a cert-type
   * 
   * @param certType
   *          the certificate type id
   * @param acert
   *          the AbstractCertificate object, may be null.
   * @return the user certificate, or null if acert is null.
   * @throws StatusException
   */
  public static UserCertificate toUserCertificate(int certType,
      AbstractCertificate acert) throws StatusException {
    // Null input gives null output, never an empty certificate. Type ids used in this class are 1
    // signature, 2 auth, 3 attribute and 4 decrypt. Any encoding or hash failure is wrapped with
    // the "buildUC:" prefix.
    UserCertificate result = null;
    if (null != acert) {
      try {
        result = new UserCertificate();
        result.setCertificateTypeId((long) certType);
        result.setCertificate(acert.getEncoded());
        CertificateHashUtil.fillHashes(result);
      } catch (Exception ex) {
        throw new StatusException(
            "buildUC: " + ex, ex);
      }
    }
    return result;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public X509CertImpl getSignatureCertificate() throws StatusException {
    try {
      // Each certificate comes from a fixed facade getter. The signature certificate comes from
      // getSigningCert, auth from getAuthCert, decryption from getDecryptCert and attribute
      // certificates from getAttributeCert. Failures keep only the exception text in the message.
      return new X509CertImpl(getSecSigner().getSigningCert());
    } catch (Exception ex) {
      throw new StatusException("siCert: " + ex);
    }
  }

  @Override
  public X509CertImpl[] getCertificateChain() throws StatusException {
    try {
      return new X509CertImpl[] {
          new X509CertImpl(getSecSigner().getAuthCert())};
    } catch (Exception ex) {
      throw new StatusException("auCert: " + ex);
    }
  }

  public X509CertImpl getDecryptionCertificate() throws StatusException {
    try {
      return new X509CertImpl(getSecSigner().getDecryptCert());
    } catch (Exception ex) {
      throw new StatusException("decrCert: " + ex);
    }
  }

  public AttributeCertificate getAttributeCertificate(int id) 
      throws StatusException {
    try {
      return new AttributeCertificate(getSecSigner().getAttributeCert(id));
    } catch (Exception ex) {
      throw new StatusException(
          "attrCert: " + ex);
    }
  }

  private final void fetchRandomData() throws StatusException {
    // The buffer handed to feedRandomBytes then becomes the seed, so the seed is whatever the buffer
    // holds after that call. A CodedException stops before the random source or the registry
    // changes.
    byte[] rnd = new byte[300];
    try {
      getSecSigner().feedRandomBytes(rnd);
    } catch (CodedException ce) {
      throw new StatusException(ce.getErrorCode(), ce.getMessage(), ce);
    }
    super.setRandom(new BlumBlumShubRandom(new SeedByteRandom(rnd)));
    // Registration happens only after the random source is set.
    getRegistry().register(new TlsCredentialsAdapter(this));
  }

}
