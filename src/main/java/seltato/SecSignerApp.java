/*
 * Runs the signing application's core: it builds the settings object from the command line and
 * secure.properties, sets up localized text, creates the SigningEngine and passes most card,
 * certificate and signing calls through to it. It also keeps a lazily built trust store made from
 * the CA store in the resource JAR. That store can be replaced by a newer signed certificate stack
 * that is found in the config directory, or downloaded into it, and verified. An algorithm
 * catalogue is handled the same way: it is scanned at once and downloaded on a background thread.
 * Files in the config directory are ranked by the date text after a fixed name prefix, and older
 * files are deleted. The constructor must finish before any delegating method is called. shutdown
 * waits for the catalogue thread, then releases the engine and sets it to null.
 */
package seltato;

import java.awt.Window;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.Random;

import javax.swing.SwingUtilities;

import welroren.common.PropertyUtil;

/**
 * Implements the SecSigner kernel functionalities.
 */
public class SecSignerApp extends BaseApplication implements ReportValidatorProvider, CardOptions, SigningCallback, KeyTokenInterface {
  /**
   * Set once the server has been asked for a stack and either nothing newer was offered or the new
   * bytes arrived; after that, downloadCertStack returns false at once for the rest of this
   * object's life.
   */
  private boolean certStackChecked;
  /**
   * Non-null while the catalogue download runs; the thread's own lambda sets it back to null when
   * done, and shutdown joins whatever thread it still holds.
   */
  private Thread algorithmCatalogThread;
  /**
   * Timestamp of the stack that loadCertStack last returned; while null, downloadCertStack
   * compares the server's name against the build date instead.
   */
  private Date certStackDate;
  /**
   * yyyy-MM-dd text taken from the newest catalogue file name; compared as a plain string, which
   * matches calendar order because every part has a fixed width.
   */
  private String algorithmCatalogDate;
  /**
   * Decided once in the constructor by detectSecArchive; it is never changed afterwards.
   */
  private boolean secArchiveMode;
  private boolean allowDeprecated;
  private SigningEngine signer;
  private String outputName;
  private CertStoreProvider certStore;
  private CertChainValidator2 trustStore;
  /**
   * CA store that trustStore is built from; getCertStore fills it only if it is still null, and
   * applyCertStack replaces it with a verified stack.
   */
  private CaCertStore trustStoreConfig;
  private boolean licenceRead;
  private boolean signingEnabled;
  private boolean sealingEnabled;
  private boolean autoCheck = true;
  /**
   * Cached licence text; getLicenceData loads it from the resource JAR unless setLicenceData put
   * bytes here first.
   */
  private byte[] licenceData;
  /**
   * Dialog created by the most recent showProgress; hideProgress hides whichever dialog this holds
   * when it is called.
   */
  private MessageDialog progressDialog;
  private SecPkiSealingClient sealClient;
  /**
   * Loaded lazily from the user properties file and cleared by saveUserSettings, so the next read
   * goes back to disk.
   */
  private PositionerDialogSettings userSettings;
  private ButtonFactory buttonFactory;
  
  public SecSignerApp(Properties commandLineConfig, String appDataFolder, ApplicationListener listener) throws StatusException {
    // The settings object is built from the command-line properties and handed to the base class,
    // which keeps it as the config that getConfig returns.
    super(new ButtonSizes(new PropertyUtil(commandLineConfig)), appDataFolder, null, "SecSigner.jar", listener);
    
    // Apply the settings from secure.properties.

    PropertyUtil localProps = this.loadProperties("secure.properties");
    // The cast holds because getConfig returns the ButtonSizes given to the super constructor;
    // secure.properties is applied to that same object before the base configuration is loaded.
    ButtonSizes mySettings = (ButtonSizes) getConfig();
    mySettings.applyProperties(localProps);
    super.loadConfig();
    
    // The signing and sealing switches are copied once, so later changes to the settings do not
    // alter isSealingEnabled or isFullyEnabled.
    this.signingEnabled = mySettings.isSigningEnabled();
    this.sealingEnabled = mySettings.isSealingEnabled();

    MessageCatalog.setLanguage(mySettings.getLanguage());

    String language = mySettings.getLanguage();
    String userCountry = mySettings.getRegion();
    JarArchive libraryArchive = this.getJarArchive();
    // The instance is not kept; its constructor is called only for the localized message support
    // it sets up from the JAR, the language and the region.
    new TextResources(libraryArchive, language, userCountry); // Establishes support for localized messages.

    SessionRegistry.register(this);

    // Create the signer member.

    this.signer = new SigningEngine(this);

    // Has this SecSigner been started from SecArchive?

    this.detectSecArchive();
    String serverUrl = mySettings.getSecPkiServerUrl();
    String projectName = mySettings.getOAuthClientId();
    String sealRecipientName = mySettings.getSealConfigName();

    // The sealing client is created only when the server URL, client ID and seal config name are
    // all non-null; otherwise getSealClient returns null.
    if (null != serverUrl && null != projectName && sealRecipientName != null) {
      Logger.logInfo("Will have the documents signed or sealed at the SecPKI server at '" + serverUrl + "' with OAuth client ID " + projectName
          + " and seal config short name '" + sealRecipientName + "'.");
      this.sealClient = new SecPkiSealingClient(serverUrl, projectName, this.getSessionCache(), sealRecipientName, this.getConfigDir());
    }

  }
  
  @Override
  public TlsSessionCache getSessionCache() {
    // The base cache is reused; a TLS credentials adapter bound to this object is installed as its
    // handler the first time no handler is present, and left alone after that.
    TlsSessionCache mySessionCache = super.getSessionCache();

    if (null == mySessionCache.getHandler()) {
      TlsCredentialsAdapter myContext = new TlsCredentialsAdapter(this);
      mySessionCache.setHandler(myContext);
    }

    return mySessionCache;
  }

  @Override
  protected void loadResources() throws StatusException {
    // Without an installation folder (the signer inside the server) there is no resource JAR: the
    // resources come from the class path (see loadResource).
    if (null == resourceBase) {
      Logger.logInfo("No installation folder: using the class path instead of SecSigner.jar.");
      return;
    }
    try {
      Logger.logInfo("Using SecSigner.jar as resource JAR.");
      // The whole JAR is read into memory from resourceBase; any failure, I/O included, becomes a
      // StatusException that carries the cause's message.
      JarArchive myJarArchive = new JarArchive(this.readJarBytes());
      this.setJarArchive(myJarArchive);
      return;
    } 
    catch (Exception ex) {
      throw new StatusException("Cannot load SecSigner.jar as JAR resource: " + ex.getMessage(), ex);
    }
  }

  @Override
  protected void loadConfig() {
    // Intentionally empty; the constructor calls the super implementation after secure.properties has been applied.
  }

  public void addListener(SmartCardRemovalListener l) {
    // Listeners are held by the engine, so they only apply to the current SigningEngine instance.
    this.signer.addListener(l);
  }

  public void removeListener(SmartCardRemovalListener l) {
    this.signer.removeListener(l);
  }
  
  @Override
  public void closeSigner() {
    // signer is null after shutdown, so the engine is closed only if it still exists; the base
    // close always runs.
    if (null != this.signer) {
      this.signer.close();
    }

    super.closeSigner();
  }

  @Override
  public void shutdown() {
    // First wait for the algorithm catalogue download thread if it is still running.

    Thread downloadThread =  this.algorithmCatalogThread;

    if (null != downloadThread) {
      Logger.logWarning("The algorithm catalogue download thread is still running. Wait for it to finish before closing the log and the properties.");

      try {
        downloadThread.join();
      } 
      catch (InterruptedException ex) {
        // An interrupted wait is only logged; shutdown continues and releases resources while the
        // thread may still be running.
        Logger.logException(ex, "Failed to wait for the algorithm catalogue download thread to finish");
      }
    }

    // Release critical resources.

    super.shutdown();
    // After this, signer is null and the delegating methods throw NullPointerException; only
    // closeSigner checks for null.
    this.signer.release();
    this.signer = null;
    this.trustStoreConfig = null;
    this.certStore = null;
    this.trustStore = null;
  }
  
  /**
   * Starts the signing engine: creates its random generator.
   */
  public void initializeCore() throws StatusException {
    this.signer.initialize();
  }

  public boolean isReady() {
    return this.signer.isReady();
  }
  
  public String getSignerName() {
    return this.signer.getSignerName();
  }

  public boolean isSealed() {
    return this.signer.isSealed();
  }

  public CertificateInfo[] getCertificates() throws StatusException {
    return this.signer.getCertificates();
  }

  @Override
  public KeyTokenInterface getKeyStore() {
    return this.signer.getKeyStore();
  }

  @Override
  public void reset() {
    this.signer.reset();
  }

  public void signFile(PkcsCertificateData pdata, String outbuf, SignUnitCallbacks listener) throws SignException {
    this.signer.signFile(pdata, outbuf, listener, this);
  }

  public boolean hasLicence() {
    return this.signer.hasLicence();
  }

  public void signData(CardConfig certData, boolean forSealing, String pin, SignUnitCallbacks cardId) throws StatusException, IOException {
    // The licence, pseudonym and ECC flags are read from the settings at call time and passed with
    // allowDeprecated; this object fills three callback roles for the engine.
    this.signer.signData(certData, forSealing, pin, this.isLicenceAccepted(), this.isPseudonymAllowed(), 
                  this.isEccAllowed(), this.allowDeprecated, true, this, cardId, this, this);
  }

  public void signAll(boolean save) throws StatusException, IOException {
    // This object is passed as all three callback arguments, as in signData.
    this.signer.signAll(save, true, this, this, this);
  }

  public SignUnit2[] getSignatures() {
    return this.signer.getSignatures();
  }

  public SmartCard getSignatureContext() throws StatusException {
    return this.signer.getSignatureContext();
  }

  public X509CertImpl getSignCert() throws SignException {
    return this.signer.getSignCert();
  }

  public X509CertImpl getCurrentCert() throws SignException {
    return this.signer.getCurrentCert();
  }

  public X509CertImpl getSealCert() throws SignException {
    return this.signer.getSealCert();
  }

  public AttributeCertificate getKeyInfo() throws StatusException {
    return this.signer.getKeyInfo();
  }

  public void importKey(byte[] p12Bytes) throws StatusException {
    this.signer.importKey(p12Bytes);
  }

  public void setSelectedIndex(int cardId) {
    this.signer.setSelectedIndex(cardId);
  }

  public List<byte[]> getCertificateList() {
    return this.signer.getCertificateList();
  }

  public int getCertificateCount() {
    return this.signer.getCertificateCount();
  }

  public AttributeCertificate getEntryAt(int cardId) throws StatusException {
    return this.signer.getEntryAt(cardId);
  }

  public byte[] encryptBytes(byte[] tosubject) throws StatusException {
    // The engine flag is fixed to false here, while signHash forwards its batchSignOnly argument
    // in that position.
    return this.signer.encryptBytes(tosubject, false);
  }

  public byte[] signBytes(byte[] toSign) throws StatusException {
    return this.signer.signBytes(toSign, false);
  }

  public SignatureResult createSignature(byte[] signature, Profile profile, String policyOid, byte[] policyBytes, 
                                         DocumentSource document, String outputName, byte[] messageAuthCode, byte[] digestBytes, 
                                         byte[][] encodedObjects, RevocationProvider hashAlgorithm, boolean protectDevices, int bndtName, 
                                         String query, X509CertImpl[] certGuard, Date tenantLicence) {
    // Forwards the arguments to SignatureValidator.validate, adding fixed values (0, true and two
    // nulls) and the current licence, pseudonym, ECC and authentication flags from the settings,
    // so the outcome can change when the settings change.
    return SignatureValidator.validate(this, signature, profile, policyOid, policyBytes, document, outputName, messageAuthCode, digestBytes,
                 encodedObjects, 0, hashAlgorithm, protectDevices, true, bndtName, query, certGuard, 
                 this.isLicenceAccepted(), null, this.isPseudonymAllowed(), this.isEccAllowed(), this.isAuthenticated(), tenantLicence, null);
  }

  public boolean isLicenceAccepted() {
    return this.getSettings().isLicenceAccepted();
  }

  public boolean isFullyEnabled() {
    // True only when both switches copied in the constructor are on and the engine also reports
    // sealing support.
    return this.sealingEnabled && this.signingEnabled && this.signer.isSealingSupported();
  }

  public boolean isSealingEnabled() {
    return this.sealingEnabled;
  }

  private final boolean isPseudonymAllowed() {
    return this.getSettings().isCertAllowPseudonym();
  }

  private final boolean isEccAllowed() {
    return this.getSettings().isCertAllowECC();
  }

  public boolean isAuthenticated() {
    return this.getSettings().isAuthenticated();
  }

  private static String getJarName() {
    return "SecSigner.jar";
  }

  private final byte[] readJarBytes() throws IOException {
    String jarName = getJarName();
    SecureFileUtil myFileUtil = new SecureFileUtil();
    // The JAR must sit directly in resourceBase; loadResources calls this only when resourceBase
    // is non-null.
    return myFileUtil.readFileFromDirectory(jarName, resourceBase);
  }

  public void printLicence() throws StatusException {
    try {
      Logger myLogger = Logger.getInstance();
      // The current maximum log type is saved, set to 0 while the printer is created and
      // configured, then restored before print runs.
      int myMaxLogType = myLogger.getMaxLogType();
      myLogger.setMaxLogType(0, false);
      LicencePrinter myPrinter = new LicencePrinter();
      myPrinter.setInteractive(false);
      myPrinter.setLogOnly(true);
      myLogger.setMaxLogType(myMaxLogType, true);
      myPrinter.print();
    } 
    catch (ParseException ex) {
      // Only a ParseException is wrapped, with status code 116; the licence text below is logged
      // only if printing succeeded.
      throw new StatusException(116, ex.getMessage(), ex);
    }
    
    byte[] myLicenceData = getLicenceData();
    String myVendor;

    if (null != myLicenceData) {
      // The licence bytes are decoded as UTF-8 and logged as they are; with no licence entry, a
      // fixed placeholder line is logged instead.
      myVendor = new String(myLicenceData, StandardCharsets.UTF_8);
    } else {
      myVendor = "Licence file missing.";
    }

    Logger.logInfo(myVendor);
  }

  public byte[] getLicenceData() {
    // A missing entry leaves the field null, so the JAR lookup is repeated on every call until an
    // entry is found or setLicenceData stores bytes.
    if (null == this.licenceData) {
      String licenceName = this.getSettings().getLicenceFileName();
      this.licenceData = this.getJarArchive().getEntry(licenceName);
    }

    return this.licenceData;
  }

  public void setLicenceData(byte[] buf) {
    this.licenceData = buf;
  }

  public void setAllowDeprecated(boolean allowDeprecated) {
    this.allowDeprecated = allowDeprecated;
  }

  public void fillRandom(byte[] buffer) throws StatusException {
    Random myPrng = this.signer.getRandom();

    // The engine's PRNG exists only after initializeCore, so calling this earlier throws rather
    // than leaving the buffer unfilled.
    if (null == myPrng) {
      throw new StatusException("No PRNG yet");
    } else {
      myPrng.nextBytes(buffer);
    }
  }

  public Random getRandom() {
    return this.signer.getRandom();
  }

  public String getOutputName() {
    return this.outputName;
  }

  public void setOutputName(String outputName) {
    this.outputName = outputName;
  }

  public CertStoreProvider getCertStore() {
    if (this.certStore == null) {
      this.certStore = new CertStoreProvider(this.getJarArchive());
      // The CA store from the JAR is used only if applyCertStack has not already put a verified
      // stack in place, so a newer stack is not overwritten.
      if (this.trustStoreConfig == null) {
        this.trustStoreConfig = this.certStore.getCaCertStore();
      }
    }

    return this.certStore;
  }

  @Override
  public ReportGenerator createReportGenerator(Connection con) {
    // Built from the certificate store, the TLS session cache and the connection settings and
    // options; the connection argument plays no part.
    return new ReportGenerator(this.getCertStore().getStore(), this.getSessionCache(), this.getConnectionSettings(), this.getConnectionOptions(), this.getSettings());
  }

  /**
   * As for a sign unit: a chain check without result is not retried without the CAdES profile.
   */
  @Override
  public boolean isEnabled() {
    return false;
  }

  @Override
  public boolean isDisabled() {
    // Constant, the counterpart of isEnabled returning false.
    return true;
  }

  public CertChainValidator2 getTrustStore() {
    return this.loadTrustStore((X509CertImpl[]) null);
  }

  @Override
  public CertChainValidator2 createChainValidator(Long certFileId, Connection con) {
    // Returns the same shared validator as getTrustStore, with no certificates added.
    return this.loadTrustStore((X509CertImpl[]) null);
  }

  private final CertChainValidator2 loadTrustStore(X509CertImpl[] stackCerts) {
    // Called for its side effect of filling trustStoreConfig the first time, before the validator
    // is built from it.
    this.getCertStore();

    if (this.trustStore == null) {
      this.trustStore = new CertChainValidator2(this.trustStoreConfig);
    }

    if (null != stackCerts && stackCerts.length > 0) {
      // Certificates are added to the shared validator, so they stay available to every later
      // caller until applyCertStack replaces the validator.
      this.trustStore.addCertificates(stackCerts);
    }

    return this.trustStore;
  }

  public final ButtonSizes getSettings() {
    return (ButtonSizes)getConfig();
  }

  public ButtonSizes getButtonSizes() {
    return this.getSettings();
  }

  /**
   * Created on first use; its images come from the resource JAR.
   */
  public ButtonFactory getButtonFactory() {
    if (null == this.buttonFactory) {
      // ProcessingContext wraps the resource JAR, so the JAR must already be loaded when this
      // first runs.
      this.buttonFactory = new ButtonFactory(ProcessingContext.of(this.getJarArchive()));
    }

    return this.buttonFactory;
  }

  /**
   * Replaces the button factory, e.g. by the one of the graphics shipped with the licence.
   */
  public void registerFactory(ButtonFactory factory) {
    this.buttonFactory = factory;
  }

  /**
   * @return the licence text the graphics of the licence came with, null if there is none
   */
  public byte[] getLicenceBundle() {
    return this.getLicenceData();
  }

  public void saveEncryptCert(SignUnit2 unit) throws StatusException {
    if (null == unit) {
      // With no unit given, the engine's first signature is used.
      unit = this.signer.getSignature(0);
    }

    try {
      X509CertImpl certImpl = unit.getDecryptCert();
      X509CertImpl authCertImpl = unit.getAuthCert();
      // The decryption certificate is saved if there is one, otherwise the authentication
      // certificate; if both are null, the exception this raises is caught below like any other
      // failure.
      this.saveFile((null == certImpl ? authCertImpl : certImpl).getEncoded(), null, "EncryptCert.der");
    } 
    catch (Exception ex) {
      Logger.logInfo("Could not save encrypt certificate: " + ex);
      // The failure is logged and rethrown with the localized text of message 90000006 followed by
      // the cause's message.
      throw new StatusException(getMessageText(90000006) + ex.getMessage(), ex);
    }
  }

  public boolean isLicenceRead() {
    return this.licenceRead;
  }

  public void markLicenceRead() {
    this.licenceRead = true;
  }

  public boolean isAutoCheck() {
    return this.autoCheck;
  }

  public void setAutoCheck(boolean autoCheck) {
    this.autoCheck = autoCheck;
  }

  private final void detectSecArchive() {
    // Reset first so the result depends only on the settings flag and the stack scan below.
    this.secArchiveMode = false;
    if (this.getSettings().isWorkingForSecArchive()) {
      Logger.logVerbose("SecSigner assumes to be working for SecArchive.");
      this.secArchiveMode = true;
    }

    // A new exception's stack trace is used to see the constructor's callers; if any frame belongs
    // to one of the two fixed archive client class names, archive mode is switched on even when
    // the setting is off.
    StackTraceElement[] stack = (new RuntimeException()).getStackTrace();
    StackTraceElement[] myElements = stack;
    int myCount = stack.length;

    for(int i = 0; i < myCount; ++i) {
      StackTraceElement elem = myElements[i];
      String cName = elem.getClassName();

      if (cName.equals("welroren.secarchiveclientapp.api.SecArchiveApi") || cName.equals("welroren.secarchiveclientapp.SAMain")) {
        Logger.logVerbose("SecSigner is working for SecArchive.");
        this.secArchiveMode = true;
        break;
      }
    }
  }

  public boolean isSecArchiveMode() {
    return this.secArchiveMode;
  }

  /**
   * Returns the payload of the newest stack file that verifies in the config directory, but only
   * if it is dated after the build date; otherwise it returns null and leaves certStackDate as it
   * was.
   */
  public byte[] loadCertStack(boolean showBuf) {
    String myConfigDir = this.getConfigDir();

    if (null != myConfigDir) {
      File myFileObject = new File(myConfigDir);

      if (myFileObject.exists() && myFileObject.isDirectory()) {
        Date myBestDate = null;
        File myBestFile = null;
        byte[] myBestCertStack = null;
        File[] myFiles = myFileObject.listFiles();
        int myFileCount = null == myFiles ? 0 : myFiles.length;

        for(int i = 0; i < myFileCount; ++i) {
          String flName = myFiles[i].getName();

          // Only names with the fixed trusted-certificates prefix and a .pkcs7 ending (any case)
          // are considered; other files are left alone.
          if (flName.startsWith("SecSigner-TrustedCerts-") && flName.toLowerCase().endsWith(".pkcs7")) {
            try {
              // parseCertStack checks the signature, the signer and the chain, so a file only
              // becomes a candidate once it verifies.
              CertStack didx = this.parseCertStack(FileUtil.readFile(myFiles[i]));
              Date newFileName = didx.getDate();

              // A strictly newer file becomes the best one and the previous best is deleted from
              // disk; a file that is equal or older than the current best is neither kept nor
              // deleted, so more than one stack file can remain.
              if (myBestDate == null || myBestDate.before(newFileName)) {
                myBestDate = newFileName;

                if (null != myBestFile) {
                  String newFile = myBestFile.getAbsolutePath();

                  if (myBestFile.delete()) {
                    Logger.logInfo("Deleted old certificate stack '" + newFile + "'.");
                  }

                  myBestFile = null;
                }

                myBestFile = myFiles[i];
                myBestCertStack = didx.getData();
              }
            } 
            catch (Exception ex) {
              // Any parse or verification failure counts as corruption: the file is deleted, and
              // when showBuf is true a dialog is shown for each such file.
              Logger.logError("Certificate stack " + myFiles[i].getAbsolutePath() + " is corrupt: " + ex);

              if (myFiles[i].delete()) {
                Logger.logInfo("Deleted corrupt certificate stack '" + myFiles[i] + "'.");
              }

              if (showBuf) {
                Window myOwner = this.getParentWindow();
                this.getDialogFactory().createMessageDialog(myOwner, this.getMessageText(10260000), MessageCatalog.getText(10260008)).setVisible(true);
              }
            }
          }
        }

        // A stack dated on or before the build date is ignored but stays on disk; only a stack
        // dated later is returned and recorded in certStackDate.
        if (null != myBestDate && VersionInfo.buildDate.before(myBestDate)) {
          Logger.logInfo("Using certificate stack '" + myBestFile.getAbsolutePath() + "'.");
          this.certStackDate = myBestDate;
          return myBestCertStack;
        }
      }
    }

    return null;
  }

  private final CertStack parseCertStack(byte[] certStackBytes) throws IOException, ParseException, CertException, StatusException {
    ArchiveSignedData archiveSignedData = new ArchiveSignedData(certStackBytes);
    byte[] payload = archiveSignedData.getSignedContent();
    X509CertImpl signerCert = archiveSignedData.getCertificateAt(0);
    // The first signer's signature has to verify before anything else is checked.
    if (!archiveSignedData.verifySignature(0, null, null, null, null, null, true, null)) {
      throw new StatusException(-1, "Signature mismatch");
    } else {
      String examinerDN = signerCert.getSubject().getName();
      // The signing certificate must also match one of the certificates SignatureVerifier3
      // accepts; a correct signature from any other key is rejected.
      if (!SignatureVerifier3.matchesTrustedCertificate(signerCert)) {
        throw new StatusException(-1, "Certificate stack was not signed by an authorized WelroRen employee.");
      } else {
        ArrayList errors = new ArrayList();
        ArrayList warnings = new ArrayList();
        Date d = archiveSignedData.getTimestampDate(0);
        // With no timestamp, the chain is validated at the current time instead of the signing
        // time.
        if (null == d) {
          d = new Date();
        }

        // The certificates embedded in the stack are added to the shared trust store, so they stay
        // there after this check.
        CertChainValidator2 trust = this.loadTrustStore(archiveSignedData.getCertificates(0));
        // Only a result of 1 counts as valid; the collected errors and warnings are not reported,
        // and any other value throws.
        if (1 != trust.validate(signerCert, d, errors, warnings, true, true, false, false)) {
          throw new StatusException(-1, "Certificate stacks signature certificate invalid");
        } else {
          Logger.logInfo("Certificate stack was signed by " + examinerDN + " at " + d);
          return new CertStack(d, payload);
        }
      }
    }
  }

  public void scanAlgorithmCatalog() {
    String myConfigDir = this.getConfigDir();

    if (null != myConfigDir) {
      File myFileObject = new File(myConfigDir);

      if (myFileObject.exists() && myFileObject.isDirectory()) {
        // Reset first so a directory that no longer holds any catalogue leaves the date null and
        // downloadAlgorithmCatalog falls back to the build date.
        this.algorithmCatalogDate = null;
        File myBestFile = null;
        File[] myFiles = myFileObject.listFiles();
        int myFileCount = null == myFiles ? 0 : myFiles.length;

        for(int i = 0; i < myFileCount; ++i) {
          String didx = myFiles[i].getName();

          if (didx.startsWith("WelroRen-AlgoCat-") && didx.toLowerCase().endsWith(".pkcs7")) {
            // The date text is whatever PathUtils.stripFileName returns for the name, with the
            // fixed prefix cut off.
            String newFileName = PathUtils.stripFileName(didx).substring("WelroRen-AlgoCat-".length());

            // Same-length yyyy-MM-dd strings compare in date order, so compareTo below 0 means the
            // new file is later; the earlier best file is then deleted.
            if (this.algorithmCatalogDate == null || this.algorithmCatalogDate.compareTo(newFileName) < 0) {
              this.algorithmCatalogDate = newFileName;

              if (null != myBestFile) {
                String newFile = myBestFile.getAbsolutePath();

                if (myBestFile.delete()) {
                  Logger.logInfo("Deleted old algorithm catalog '" + newFile + "'.");
                }
              }

              myBestFile = myFiles[i];
            }
          }
        }

        SimpleDateFormat myDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        String myCurrentDate = myDateFormat.format(VersionInfo.buildDate);
        if (null != this.algorithmCatalogDate) {
          // The catalogue is used only if its date text sorts after the build date; otherwise the
          // best file is deleted, though algorithmCatalogDate keeps its value for the next
          // download check.
          if (myCurrentDate.compareTo(this.algorithmCatalogDate) < 0) {
            Logger.logInfo("Using algorithm catalog '" + myBestFile.getAbsolutePath() + "'.");

            try {
              // The instance is not kept, so whatever the catalogue setup does happens inside the
              // AlgorithmCatalog constructor.
              new AlgorithmCatalog(FileUtil.readFile(myBestFile));
            } 
            catch (Exception ex) {
              Logger.logError("Could not read the algorithm catalog from file '" + myBestFile.getAbsolutePath() + "': " + ex.getMessage());
            }

          } else if (null != myBestFile) {
            String myOldPath = myBestFile.getAbsolutePath();

            if (myBestFile.delete()) {
              Logger.logInfo("Deleted old algorithm catalog '" + myOldPath + "' because it is older than this SecSigner.");
            }
          }
        }
      }
    }
  }

  public void applyCertStack(boolean showBuf) {
    // The verified stack, if one is newer than the build date, replaces the CA store, and the
    // validator is rebuilt from it, dropping any certificates added to the old one.
    byte[] myCertStackBytes = this.loadCertStack(showBuf);

    if (null != myCertStackBytes) {
      // This uses the certStore field directly, so getCertStore must have created it before this
      // runs.
      this.trustStoreConfig = this.certStore.loadCaCertStore(myCertStackBytes, "cert stack");
      this.trustStore = new CertChainValidator2(this.trustStoreConfig);
    }

  }

  @Override
  public boolean isDeliveryEnabled() {
    return this.getSettings().isDeliveryEnabled();
  }

  @Override
  public boolean downloadCertStack() {
    // Returns false without contacting the server once a check has finished or while the licence
    // has not been accepted.
    if (this.certStackChecked) {
      return false;
    } else if (!this.getSettings().isLicenceAccepted()) {
      return false;
    } else {
      Window myOwner = this.getParentWindow();

      // With confirmation turned on, declining the dialog ends the download before any network
      // access.
      if (this.getSettings().isConfirmCertStackDownload()) {
        MessageDialog myDialog = this.getDialogFactory().createConfirmDialog(myOwner, this.getMessageText(10260000), this.getMessageText(10260001));
        myDialog.setVisible(true);

        if (!myDialog.isConfirmed()) {
          Logger.logInfo("Used denied to download a certificate stack.");
          return false;
        }
      }

      boolean myUseJdkR = this.getSettings().isUseJdkUrlConnection();
      boolean shouldThrow = false;
      String myStackNameUrl = this.getSettings().getCertStackNameUrl();

      String myNewStackName;
      try {
        // The first request fetches only the name of the newest stack file; the name carries the
        // date used in the comparison below.
        HttpResponse myResponse = HttpRequest.httpGet(myStackNameUrl, myUseJdkR, this.getSessionCache(), this.getConnectionSettings(), this.getConnectionOptions(), shouldThrow);
        myNewStackName = null == myResponse ? null : myResponse.getContentAsString();
        if (null == myNewStackName) {
          throw new IOException("No cert stack name data has been received.");
        }

        Logger.logInfo("Signed certificate stack " + myNewStackName + " available from WelroRen's webserver.");
      } 
      catch (Exception ex) {
        Logger.logError("Could not read signed certificate stack name from " + myStackNameUrl + ": " + ex);
        String myMessage = null == ex.getMessage() ? "" + ex : ex.getMessage();
        this.getDialogFactory().createMessageDialog(myOwner, this.getMessageText(10260000), MessageCatalog.format(10260006, myMessage)).setVisible(true);
        return false;
      }

      // A name without the expected prefix or a .pkcs7 ending (any case) is rejected before any
      // further request is made.
      if (!myNewStackName.startsWith("SecSigner-TrustedCerts-") || !myNewStackName.toLowerCase().endsWith(".pkcs7")) {
        Logger.logError("Certificate stack name '" + myNewStackName + "' does not start with '" + "SecSigner-TrustedCerts-" + "' and/or does not end with '.pkcs7'.");
        this.getDialogFactory().createMessageDialog(myOwner, this.getMessageText(10260000), MessageCatalog.getText(10260007)).setVisible(true);
        return false;
      } else {
        SimpleDateFormat myDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        String myCurrentName = PathUtils.stripFileName(myNewStackName);
        String myCurrentStackDate = myDateFormat.format(null == this.certStackDate ? VersionInfo.buildDate : this.certStackDate);
        // The date of the stack in use, or the build date if no stack has been applied, is
        // compared as text with the suffix after the prefix; equal or later means nothing new, and
        // the check is marked done.
        if (myCurrentStackDate.compareTo(myCurrentName.substring("SecSigner-TrustedCerts-".length())) >= 0) {
          this.certStackChecked = true;
          Logger.logInfo("There is no more recent certificate stack available from WelroRen\'s web site.");
          this.getDialogFactory().createMessageDialog(myOwner, this.getMessageText(10260000), this.getMessageText(10260002)).setVisible(true);
          return false;
        } else {
          String myNewStackUrl = this.getSettings().getCertStackUrl();
          byte[] myStackBytes;

          try {
            HttpResponse myResponse = HttpRequest.httpGet(myNewStackUrl, myUseJdkR, this.getSessionCache(), this.getConnectionSettings(), this.getConnectionOptions(), shouldThrow);
            // The stack bytes come from a separate URL in the settings; the name fetched earlier
            // is used only for comparison and for the file name.
            myStackBytes = null == myResponse ? null : myResponse.getContent();
            if (null == myStackBytes) {
              throw new IOException("No certificate stack data has been received.");
            }

            Logger.logInfo("Signed certificate stack with " + myStackBytes.length + " bytes has been read from WelroRen\'s webserver.");
          } 
          catch (Exception ex) {
            Logger.logError("Could not read signed certificate stack from " + myNewStackUrl + ": " + ex);
            String[] myReplacements = new String[] {myNewStackUrl, null == ex.getMessage() ? "" + ex : ex.getMessage()};
            this.getDialogFactory().createMessageDialog(myOwner, this.getMessageText(10260000), MessageCatalog.formatAll(10260003, myReplacements)).setVisible(true);
            return false;
          }

          // Marked done as soon as the bytes arrive, so a later write failure does not lead to a
          // second download in this session.
          this.certStackChecked = true;

          try {
            String myConfigDir = this.getConfigDir();
            if (null == myConfigDir) {
              throw new IOException("No config dir given.");
            }

            File myNewStackFile = new File(myConfigDir);
            if (myNewStackFile.exists() && myNewStackFile.isDirectory()) {
              File myStackDir = myNewStackFile;
              myNewStackFile = new File(myStackDir, myNewStackName);
              // Only a name that resolves to a file directly inside the config directory is
              // accepted; for example, a name containing a sub/ path resolves to a parent other
              // than the config directory and is rejected.
              if (!isFileInDir(myStackDir, myNewStackFile)) {
                throw new IOException("Certificate stack name '" + myNewStackName + "' does not denote a file directly inside the config dir.");
              }
              SecureFileUtil.writeFileTo(myNewStackFile, myStackBytes);
              // Reloading rescans the directory, verifies the new file, deletes older stacks and
              // rebuilds the trust store; a file that fails verification is deleted here and a
              // dialog is shown.
              this.applyCertStack(true);
              if (this.getSettings().isShowCertStackSavedMessage()) {
                this.getDialogFactory().createMessageDialog(myOwner, this.getMessageText(10260000), MessageCatalog.format(10260004, myNewStackFile.getAbsolutePath())).setVisible(true);
              }

              return true;
            } else {
              throw new IOException("Config dir " + myConfigDir + " is not a directory.");
            }
          } 
          catch (Exception ex) {
            Logger.logError("Could not write signed certificate stack to config dir: " + ex);
            String myMessage = null == ex.getMessage() ? "" + ex : ex.getMessage();
            this.getDialogFactory().createMessageDialog(myOwner, this.getMessageText(10260000), MessageCatalog.format(10260005, myMessage)).setVisible(true);
            return false;
          }
        }
      }
    }
  }

  public void startCatalogDownload() {
    // The scan runs on the caller's thread first, so algorithmCatalogDate is set before the
    // download thread compares against it.
    this.scanAlgorithmCatalog();

    if (this.getSettings().isAlgorithmCatalogDownloadEnabled()) {
      // The thread clears algorithmCatalogThread itself when it ends, which is what lets shutdown
      // skip the join once the download is finished.
      this.algorithmCatalogThread = new Thread(() -> {
        this.downloadAlgorithmCatalog();
        this.algorithmCatalogThread = null;
      });
      this.algorithmCatalogThread.start();
    }
  }

  /**
   * Follows the same name check, date comparison and write steps as downloadCertStack, but runs in
   * the background and only logs failures, with no dialogs.
   */
  private final void downloadAlgorithmCatalog() {
    boolean myUseJdkR = this.getSettings().isUseJdkUrlConnection();
    boolean shouldThrow = false;
    String myCatalogName = this.getSettings().getAlgorithmCatalogNameUrl();
    String myNewFileName;

    try {
      HttpResponse myResponse = HttpRequest.httpGet(myCatalogName, myUseJdkR, this.getSessionCache(), this.getConnectionSettings(), this.getConnectionOptions(), shouldThrow);
      myNewFileName = null == myResponse ? null : myResponse.getContentAsString();
      if (null == myNewFileName) {
        Logger.logWarning("No algorithm catalog name has been received from " + myCatalogName);
        return;
      }
    } 
    catch (Exception ex) {
      Logger.logError("Could not read algorithm catalog name from " + myCatalogName + ": " + ex);
      return;
    }

    if (!myNewFileName.startsWith("WelroRen-AlgoCat-") || !myNewFileName.toLowerCase().endsWith(".pkcs7")) {
      Logger.logError("Certificate stack name '" + myNewFileName + "' does not start with '" + "WelroRen-AlgoCat-" + "' and/or does not end with '.pkcs7'.");
    } else {
      SimpleDateFormat myDateFormat = new SimpleDateFormat("yyyy-MM-dd");
      String myCurrentName = PathUtils.stripFileName(myNewFileName);
      // With no catalogue found by the last scan, the build date in yyyy-MM-dd form is the
      // baseline.
      String myCurrentStackDate = null == this.algorithmCatalogDate ? myDateFormat.format(VersionInfo.buildDate) : this.algorithmCatalogDate;
      // An equal or earlier date on the server means nothing is downloaded; only a strictly later
      // suffix leads to the second request.
      if (myCurrentStackDate.compareTo(myCurrentName.substring("WelroRen-AlgoCat-".length())) >= 0) {
        Logger.logInfo("There is no more recent algorithm catalog available from WelroRen's web site.");
      } else {
        String myNewCatalogUrl = this.getSettings().getAlgorithmCatalogUrl();
        byte[] myCatalogBytes;

        try {
          HttpResponse myResponse = HttpRequest.httpGet(myNewCatalogUrl, myUseJdkR, this.getSessionCache(), this.getConnectionSettings(), this.getConnectionOptions(), shouldThrow);
          myCatalogBytes = null == myResponse ? null : myResponse.getContent();
          if (null == myCatalogBytes) {
            Logger.logError("No algorithm catalog data have been received.");
            return;
          } else {
            Logger.logInfo("Signed algorithm catalog with " + myCatalogBytes.length + " bytes has been read from WelroRen's webserver.");
          }
        } 
        catch (Exception ex) {
          Logger.logException(ex, "Could not read signed algorithm catalog from " + myNewCatalogUrl);
          return;
        }

        try {
          String myConfigDir = this.getConfigDir();
          if (null == myConfigDir) {
            Logger.logError("Could not store the downloaded algorithm catalog since no config dir is set.");
            return;
          }

          File myNewCatalogFile = new File(myConfigDir);
          if (myNewCatalogFile.exists() && myNewCatalogFile.isDirectory()) {
            File myCatalogDir = myNewCatalogFile;
            myNewCatalogFile = new File(myCatalogDir, myNewFileName);
            // Same containment check as for certificate stacks: the name from the server must
            // resolve to a file directly in the config directory.
            if (!isFileInDir(myCatalogDir, myNewCatalogFile)) {
              Logger.logError("Algorithm catalog name '" + myNewFileName + "' does not denote a file directly inside the config dir.");
              return;
            }
            SecureFileUtil.writeFileTo(myNewCatalogFile, myCatalogBytes);
            // Rescanning loads the new catalogue if it is later than the build date and deletes
            // the file it replaces.
            this.scanAlgorithmCatalog();
          } else {
            Logger.logError("Could not store the downloaded algorithm catalog since the config dir " + myConfigDir + " is not a directory.");
          }

        } 
        catch (Exception ex) {
          Logger.logException(ex, "Could not write signed algorithm catalog to config dir");
        }
      }
    }
  }

  private static boolean isFileInDir(File dir, File file) throws IOException {
    // Both sides are made canonical, so "." and ".." parts and symbolic links are resolved before
    // the parent directory is compared.
    return dir.getCanonicalFile().equals(file.getCanonicalFile().getParentFile());
  }

  public static ConfigConstants.ConfigMode readConfigSelection() {
    File mySelectionFile = new File(BaseApplication.getGlobalConfigDir(), "SecSignerUseConfigB");
    // A missing marker file means CONFIG_A.
    if (!mySelectionFile.exists()) {
      return ConfigConstants.ConfigMode.CONFIG_A;
    } else {
      try {
        FileInputStream myStream = new FileInputStream(mySelectionFile);
        int myByte = myStream.read();
        myStream.close();
        // Only the first byte is read: 67 selects CONFIG_C, and any other value, including -1 for
        // an empty file, selects CONFIG_B.
        return myByte == 67 ? ConfigConstants.ConfigMode.CONFIG_C : ConfigConstants.ConfigMode.CONFIG_B;
      } 
      catch (Exception ex) {
        // Read errors also fall back to CONFIG_B, since the file exists.
        Logger.logError("Could not read the content of " + mySelectionFile.getAbsolutePath() + ": " + ex.getMessage() + ". Therefore assuming that config B was selected.");
        return ConfigConstants.ConfigMode.CONFIG_B;
      }
    }
  }

  public static void writeConfigSelection(ConfigConstants.ConfigMode config) throws IOException, FileNotFoundException {
    File mySelectionFile = new File(BaseApplication.getGlobalConfigDir(), "SecSignerUseConfigB");
    // The marker file holds at most one byte, written fresh each time: CONFIG_A deletes it,
    // CONFIG_B writes 66 and CONFIG_C writes 67, which readConfigSelection turns back into the
    // same modes.
    switch (config) {
      case CONFIG_A:
        mySelectionFile.delete();
        break;

      case CONFIG_B:
        FileOutputStream myStream = new FileOutputStream(mySelectionFile);
        myStream.write(66);
        myStream.close();
        break;

      case CONFIG_C:
        FileOutputStream myCStream = new FileOutputStream(mySelectionFile);
        myCStream.write(67);
        myCStream.close();
        break;
      default:
        throw new IOException("Illegal SecSigner config selection: " + config);
    }

  }
  
  public static final String getProductName() {
    // Returns VersionInfo.keyBytes as hex text.
    return HexUtil.toHex(VersionInfo.keyBytes);
  }
  
  public static final String getProductTitle() {
    return "WelroRen SecSigner " + VersionInfo.getVersion();
  }

  public static final String getBuildDate() {
    SimpleDateFormat v = new SimpleDateFormat("yyyy-MM-dd");
    return v.format(VersionInfo.buildDate);
  }
  
  @Override
  public void showProgress(String msg) {
    // The dialog is created on the calling thread and shown later on the Swing event thread; the
    // local copy ties the lambda to this dialog even if another showProgress replaces the field.
    this.progressDialog = this.getDialogFactory().createProgressDialog(this.getParentWindow(), msg);
    MessageDialog myDialog = this.progressDialog;
    SwingUtilities.invokeLater(() -> myDialog.setVisible(true));
  }
  
  @Override
  public void hideProgress() {
    MessageDialog myDialog = this.progressDialog;
    // The field is read now, so hideProgress hides the dialog of the latest showProgress; before
    // any showProgress the field is null.
    SwingUtilities.invokeLater(() -> myDialog.setVisible(false));
  }
  
  @Override
  public byte[] signHash(byte[] hash, byte[] digestInfo, Digest digest, boolean verifySignature, boolean batchSignOnly) throws StatusException {
    // Only the hash bytes and batchSignOnly are passed on; the engine signs the hash with the
    // current key.
    return this.signer.signBytes(hash, batchSignOnly);
  }
  
  @Override
  public X509CertImpl[] getCertificateChain() throws SignException {
    // The chain holds just the engine's current certificate, with no intermediate certificates.
    return new X509CertImpl[] { this.signer.getCurrentCert() };
  }

  @Override
  public boolean hasEcKey() throws SignException {
    // Reports an EC key when the current certificate has an EC public key.
    return null != this.signer.getCurrentCert().getEcPublicKey();
  }

  public SecPkiSealingClient getSealClient() {
    return this.sealClient;
  }

  public PositionerDialogSettings getUserSettings() {
    if (null == this.userSettings) {
      this.userSettings = new PositionerDialogSettings();
      // The file sits in the config directory; if the config directory is null, the path begins
      // with the text "null".
      String myUserFilName = this.getConfigDir() + File.separator + "SecSignerUser.properties";
      
      try {
        FileReader myReader = new FileReader(myUserFilName);
        this.userSettings.load(myReader);
        Logger.logInfo("Loading the user settings from " + myUserFilName);
        myReader.close();        
      } catch (FileNotFoundException ex) {
        // A missing file is normal on first use: it is logged and the empty settings object is
        // kept and cached.
        Logger.logInfo("No user settings file found yet: " + ex.getMessage());
      }
      catch (IOException ex) {
        Logger.logException(ex, "IOError when reading the user settings file.");
      }       
    }

    return this.userSettings;
  }

  public void saveUserSettings() {
    PositionerDialogSettings mySettings = this.getUserSettings();
    String myFileName = this.getConfigDir() + File.separator + "SecSignerUser.properties";

    try {
      // The config directory is created if needed before writing; the whole properties file is
      // rewritten with the current settings.
      new File(this.getConfigDir()).mkdirs();
      FileWriter myWriter = new FileWriter(myFileName);
      mySettings.store(myWriter, "WelroRen SecSigner user's settings.");
      myWriter.close();
      Logger.logInfo("User settings written to " + myFileName);
    } 
    catch (Exception ex) {
      Logger.logException(ex, "Could not write the user settings to " + myFileName);
    }

    // The cache is cleared whether or not the write worked, so the next getUserSettings reads the
    // file again.
    this.userSettings = null;
  }
  
  /**
   * Holds the timestamp and the signed payload of a stack that parseCertStack has verified, so
   * loadCertStack can rank files by date.
   */
  private class CertStack {
    Date date;
    byte[] data;

    CertStack(Date date, byte[] data) {
      this.date = date;
      this.data = data;
    }

    final Date getDate() {
      return this.date;
    }

    final byte[] getData() {
      return this.data;
    }
  }
}
