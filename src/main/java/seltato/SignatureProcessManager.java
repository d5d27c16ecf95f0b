/*
 * Runs a signing session over an array of DocumentData: initialize stores the documents and
 * settings, imports downloaded keys and signs every task at once in SignUnitThread threads, which
 * turn each document into a SignJob, sign the batch and copy the results back onto the document.
 * Most accessors then work on the current document, the entry of signDocuments at currentIndex,
 * which setProgress moves while dropping the per-document cache of parsed signatures. Verification
 * reports built by createSignature are stored on the document in the slot named by the status
 * value. After signing, callers can save files, add time stamps from a configured server followed
 * by OCSP responses, and finish with encryptAndSubmit, which optionally encrypts for the recipient
 * certificates, hands the documents to the collector and clears the session through cancel.
 */
package seltato;

import java.awt.Component;
import java.awt.Window;
import java.io.File;
import java.security.SecureRandom;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;

import welroren.common.GeneralOptions;

public class SignatureProcessManager extends ViewBase
  implements SigningContext, SigProcessFactory
{
  private ReadOnlyTextValue configValue;
  private SignatureCollector callback;
  private ButtonSizes settings;
  private boolean finalized;
  private byte[][] recipientCerts;
  /**
   * Read from the settings in initialize before signing starts; when true, signInParallel gathers
   * the documents of every task and verifies them together once all threads have finished.
   */
  private boolean batchMode;
  /**
   * Status value returned by getStatus and set by setMode; it picks the report slot that
   * applyMessages writes and getReportData reads, and the signer whose signature requestTimestamps
   * stamps.
   */
  private int rotation;
  /**
   * Index into signDocuments of the current document; the per-document accessors read
   * signDocuments at this index through getMaxAttempts. setProgress keeps it below the document
   * count.
   */
  private int currentIndex;
  private AbstractCertificate signerCert;
  private boolean locked;
  private DocumentData[] signDocuments;
  /**
   * Per-document cache of parsed signatures, sized to the document count; parsedFlags marks
   * indexes whose parse was already tried, so a signature that parsed to null or failed is not
   * parsed again. setProgress drops both arrays.
   */
  private Profile[] parsedSignatures;
  private boolean[] parsedFlags;
  /**
   * Built once by loadTimestampServers from the indexed settings entries; null until then.
   */
  private LinkedList<SignatureProcessManager.TimestampServerEntry> timestampServers;
  private SignatureProcessManager.TimestampServerEntry selectedServer;
  private byte[] templateData;
  private byte[] templateSecondary;
  private boolean hasTimestamp;
  /**
   * Set once in initialize and passed to every createSignature call, so all results of one session
   * carry the same time.
   */
  private Date signingTime;
  /**
   * Set through setInteractive and returned by isReady.
   */
  private boolean invisible;
  private boolean autoOcsp;

  public SignatureProcessManager(Window ownerWindow)
  {
    super(ownerWindow);
  }

  /**
   * Must run before the other methods, since it attaches the application and reads the settings
   * that they use. Signing itself happens inside this call: signInParallel starts and joins all
   * sign-unit threads, so on return every signable document holds its result, or an error of a
   * unit has been thrown as StatusException.
   */
  public void initialize(SecSignerApp sigrApp, SignatureCollector callbackInterface,
    DocumentData[] documentData, byte[][] recipientCerts,
    byte[] templateData, byte[] templateSecondary,
    byte[][] keyDownload)
      throws StatusException
  {
    super.attach(sigrApp);

    // The settings are taken from the handler only after attach has received the application.
    this.settings = this.getHandler().getSettings();

    this.signingTime = new Date();
    // A null callback fails with NullPointerException; so does a null or empty document array,
    // checked by hand on the next line.
    Objects.requireNonNull(callbackInterface, "SecSignerCallbackInterfaceMultiSign not defined");
    if ((null == documentData) || (documentData.length <= 0)) throw new NullPointerException("DataToSign not defined");

    this.callback = callbackInterface;
    this.signDocuments = documentData;
    this.recipientCerts = recipientCerts;
    this.templateData = templateData;
    this.templateSecondary = templateSecondary;

    this.locked = this.settings.isLocked();

    // Keys are imported before signInParallel below, so they are in place when the sign units run.
    if (null != keyDownload) {
      for (byte[] elem : keyDownload) {
        this.getHandler().importKey(elem);
      }
    }

    // batchMode must be set before signInParallel, which reads it to decide whether documents are
    // collected for joint verification.
    batchMode = this.settings.isBatchMode();

    // autoOcsp is read from the settings only after this call returns.
    signInParallel(settings.getSignTasks());

    autoOcsp = this.settings.isAutoOcsp();
  }

  /**
   * Returns the current document's size when it has one; otherwise the value of
   * SecureFileUtil.detectContentType over the current content, the document name and the default
   * extension. When signDocuments is null the first branch is skipped and getCertificateData and
   * getDocumentName pass null.
   */
  @Override
  public Integer getTimeout() {
    Integer bLen = null == this.signDocuments ?
      null : this.signDocuments[getMaxAttempts()].getSize();
    if (null != bLen) return bLen;
    String dfltExt = getDefaultExtension();
    return SecureFileUtil.detectContentType(getCertificateData(), getDocumentName(), dfltExt);
  }

  @Override
  public byte[] getSerialNumber()
  {
    return this.signDocuments[getMaxAttempts()].getChecksum();
  }

  /**
   * Stores the signer count of the current parsed signature on the current document and puts the
   * HTML report of the messages, in the configured language, at slot statusCode, which
   * getReportData later reads. Nothing is stored when documents were cleared, the entry is null or
   * getProfile yields no signature. Example: statusCode 1 and a signature with two signers set
   * count 2 and item 1.
   */
  private final void applyMessages(List<LogMessage> logMessageVector, int statusCode)
  {
    int pos = getMaxAttempts();
    if (null != this.signDocuments) {
      DocumentData sigItem = this.signDocuments[pos];
      if (null != sigItem) {
        Profile sigObj = getProfile();
        if (null != sigObj) {
          sigItem.setCount(sigObj.getSignerCount());
          String messageText = SignatureValidator.
            generateHtmlReport(logMessageVector, this.settings.getLanguage());
          sigItem.setItem(statusCode, messageText);
        }
      }
    }
  }

  /**
   * Builds the HTML report only for a non-empty message list and records it as the current
   * document's owner; returns null and leaves the document unchanged when documents are cleared,
   * the entry is null or there are no messages.
   */
  @Override
  public String buildErrorMessage(List<LogMessage> messages)
  {
    String messageText = null;
    int pos = getMaxAttempts();
    if (null != this.signDocuments) {
      DocumentData sigItem = this.signDocuments[pos];
      if ((null != sigItem) && (null != messages) && (!messages.isEmpty())) {
        messageText = SignatureValidator.
          generateHtmlReport(messages, this.settings.getLanguage());
        sigItem.setOwner(messageText);
      }
    }
    return messageText;
  }

  /**
   * Delegates to the current document; unlike the null-guarded accessors it throws
   * NullPointerException once cancel has cleared signDocuments.
   */
  @Override
  public byte[] decryptData(byte[] encryptedKey)
  {
    int pos = getMaxAttempts();
    DocumentData sigItem = this.signDocuments[pos];
    return sigItem.decrypt(encryptedKey);
  }

  /**
   * Stores encryptedKey on the current document keyed by the DER encoding of the certificate; a
   * null certificate or key is ignored without error.
   */
  @Override
  public void addRecipient(AbstractCertificate chainItem, byte[] encryptedKey)
  {
    if ((null != chainItem) && (null != encryptedKey)) {
      int pos = getMaxAttempts();
      DocumentData sigItem = this.signDocuments[pos];
      sigItem.putAttribute(chainItem.getDerEncoded(), encryptedKey);
    }
  }

  @Override
  public X509CertImpl[] getRecipients()
  {
    return null;
  }

  public void setFinalized(boolean flag)
  {
    this.finalized = flag;
  }

  public boolean getFinalized()
  {
    return this.finalized;
  }

  public boolean getLocked()
  {
    return this.locked;
  }

  @Override
  public DocumentData[] getDocuments() {
    return this.signDocuments;
  }

  /**
   * Picks the first non-null of the current document's signature and hash; if both are null, the
   * raw content is returned only for versions 3, 4 and 6, else null. getProfile parses whatever
   * this returns, so this order decides which bytes count as the existing signature.
   */
  @Override
  public byte[] getSignatureData()
  {
    int pos = getMaxAttempts();
    DocumentData sigItem = this.signDocuments[pos];
    byte[] data = sigItem.getSignature();
    if (null != data) return data;
    data = sigItem.getHash();
    if (null != data) return data;
    boolean isHash = (sigItem.getVersion() == 3) ||
      (sigItem.getVersion() == 4) || (sigItem.getVersion() == 6);
    return isHash ? sigItem.getContent() : null;
  }

  public int getSignatureType()
  {
    int pos = getMaxAttempts();
    DocumentData sigItem = this.signDocuments[pos];
    return sigItem.getVersion();
  }

  @Override
  public byte[] getHashData() {
    int pos = getMaxAttempts();
    DocumentData sigItem = this.signDocuments[pos];
    return sigItem.getCertificate();
  }

  @Override
  public String getIssuerName()
  {
    int pos = getMaxAttempts();
    DocumentData sigItem = this.signDocuments[pos];
    return sigItem.getContentType();
  }

  /**
   * Prefers the current document's digest value; failing that, it trims the handler's output name
   * to what follows the last '/', '\', '=' or '&'. Example: "get?name=report.xml" gives
   * "report.xml"; with none of those characters the maximum is -1 and the whole name is returned.
   */
  @Override
  public String getSubjectName()
  {
    String desc = null == this.signDocuments ? null :
      this.signDocuments[getMaxAttempts()].getDigest();
    if (null != desc) return desc;
    String out = getHandler().getOutputName();
    if (null == out) return null;
    // keep only the last path or query segment
    int pos1 = out.lastIndexOf('/');
    int pos2 = out.lastIndexOf('\\');
    int pos3 = out.lastIndexOf('=');
    int pos4 = out.lastIndexOf('&');
    return out.substring(Math.max(Math.max(Math.max(pos1, pos2), pos3), pos4) + 1);
  }

  @Override
  public byte[][] getSignatures()
  {
    int pos = getMaxAttempts();
    DocumentData sigItem = this.signDocuments[pos];
    return sigItem.getChunks();
  }

  public String getSignaturePassword()
  {
    return null;
  }

  public byte[][] getRecipientCerts()
  {
    return this.recipientCerts;
  }

  /**
   * Copies into an array one longer and appends at the end; a null array counts as empty, so the
   * first call yields a one-element array. Duplicates are not checked.
   */
  public void addRecipientCert(byte[] recipientCert) {
    int len = this.recipientCerts == null ? 0 : this.recipientCerts.length;
    byte[][] next = new byte[len + 1][];
    if (len > 0) System.arraycopy(this.recipientCerts, 0, next, 0, len);
    next[len] = recipientCert;
    this.recipientCerts = next;
  }

  /**
   * Requires a non-null array and 0 <= unitIdx < length, otherwise the allocation or arraycopy
   * throws. Example: length 3 and unitIdx 1 copy entry 0, then one entry from index 2 to index 1.
   * Removing the only entry leaves an empty array, not null.
   */
  public void removeRecipientCert(int unitIdx) {
    int size = this.recipientCerts.length;
    byte[][] next = new byte[size - 1][];
    System.arraycopy(this.recipientCerts, 0, next, 0, unitIdx);
    if (unitIdx < size - 1) System.arraycopy(this.recipientCerts, unitIdx + 1, next, unitIdx, size - unitIdx - 1);
    this.recipientCerts = next;
  }

  /**
   * Builds the job from the document's byte content when present, otherwise from its stream; a
   * document with neither is rejected with StatusException. A null document gives null, which the
   * caller stores in its request array as is.
   */
  private final SignJob buildSignRequest(DocumentData sigDoc)
      throws StatusException
  {
    if (null == sigDoc) return null;
    byte[] data = sigDoc.getContent();
    DocumentSource docStream = sigDoc.getStream();
    SignJob job = data != null ? new SignJob(data, (Connection)null) :
      docStream != null ? new SignJob(docStream, (Connection)null) :
      null;
    if (null == job) throw new StatusException("Cannot create SignRequest: Neither document nor document stream supplied.");
    // The remaining fields are copied from the document one by one; applySignRequest reads the
    // signed results back onto the document through the matching job getters.
    job.setPrefix(sigDoc.getHash());
    job.setPinCode(sigDoc.getDigest());
    job.setCertAlias(sigDoc.getContentType()); 
    job.setSelectionMode(sigDoc.getAuthor());
    job.setAddTimestamp(sigDoc.isVisible());
    // autoSelect and requiresPin are set only when the document holds a non-null Boolean, so
    // otherwise the job keeps its own default.
    Boolean autoSelect = sigDoc.getSigned();
    if (null != autoSelect) job.setAutoSelect(autoSelect.booleanValue());
    job.setDataBlob(sigDoc.getSealData());
    // Version 5 is carried as the OCSP-required flag while the version itself also goes into the
    // retry count; applySignRequest restores 5 from the flag and any other version from the retry
    // count.
    job.setOcspRequired(sigDoc.getVersion() == 5);
    Boolean requiresTan = sigDoc.getVerified();
    if (null != requiresTan) job.setRequiresPin(requiresTan.booleanValue());
    job.setRetryCount(sigDoc.getVersion());
    job.setEmbedLtv(false); 
    job.setReason(sigDoc.getTitle());
    job.setLocation(sigDoc.getSubtitle());
    job.setContactInfo(sigDoc.getLocation());
    job.setSignerName(sigDoc.getReason());
    job.setStamps(sigDoc.getAttachments());
    job.setSigMode(sigDoc.getSignatureMode());
    if (sigDoc.getSealer() != null) job.setRecipients(new DocumentInfo[] { sigDoc.getSealer() });
    // The subject names the client mode reported by the handler, and the description joins the
    // version and the build date.
    job.setSubject(this.getHandler().isSecArchiveMode() ? "SecArchiveClient" : "SecSigner");
    job.setDescription(VersionInfo.getVersion() + " " + SecSignerApp.getBuildDate());
    return job;
  }

  /**
   * Copies the signed job back onto the same document after signBatch: content, stream, signature,
   * flags, version and appearance texts. Both arguments are required; a null either way throws
   * StatusException.
   */
  private final void applySignRequest(SignJob signRequest, DocumentData sigDoc)
      throws StatusException
  {
    if ((null == sigDoc) || (null == signRequest)) {
      throw new StatusException("sigDoc or signRequest null");
    }
    sigDoc.setContent(signRequest.getDocumentBytes());
    sigDoc.setStream(signRequest.getDocument());
    sigDoc.setSignature(signRequest.getSuffix());
    sigDoc.setDigest(signRequest.getPinCode());
    sigDoc.setContentType(signRequest.getSigType());
    // Attachment messages of the job are turned into an HTML report in the configured language and
    // appended to the document with addItem.
    List attachments = signRequest.getAttachments();
    if (null != attachments)
      sigDoc.addItem(SignatureValidator.generateHtmlReport(attachments, this.settings.getLanguage()));
    sigDoc.setAuthor(signRequest.getSelectionMode());
    sigDoc.setSigned(Boolean.valueOf(signRequest.isAutoSelect()));
    sigDoc.setSealData(signRequest.getDataBlob());
    sigDoc.setVerified(Boolean.valueOf(signRequest.isRequiresPin()));
    int rotation = signRequest.getRetryCount();
    sigDoc.setVersion(signRequest.isOcspRequired() ? 5 : rotation);

    sigDoc.setTitle(signRequest.getReason());
    sigDoc.setLocation(signRequest.getContactInfo());
    sigDoc.setReason(signRequest.getSignerName());
    sigDoc.setAttachments(signRequest.getStamps());
    // Only the first recipient of the job becomes the document's sealer, mirroring the one-element
    // array built in buildSignRequest; when lengthOf reports none, the sealer is left as it was.
    if (ByteUtils.lengthOf(signRequest.getRecipients()) > 0)
      sigDoc.setSealer(signRequest.getRecipients()[0]);
  }

  /**
   * Starts one SignUnitThread per task before joining any, so all units sign at the same time,
   * each writing into its own documents. Threads are then joined in task order; the first joined
   * thread that recorded an error throws it, and later threads are not waited for. Batch
   * verification runs only when every join succeeded.
   */
  public void signInParallel(SignatureTask[] signUnitDocuments)
      throws StatusException
  {
    Objects.requireNonNull(signUnitDocuments, "signUnitDocuments is null");

    LinkedList liste = new LinkedList();
    LinkedList allSigDocs = new LinkedList();
    for (SignatureTask sigDocList : signUnitDocuments) {
      SignatureProcessManager.SignUnitThread job = 
               new SignatureProcessManager.SignUnitThread(sigDocList, 
                                                          signUnitDocuments, 
                                                          this);
      job.start();
      liste.add(job);
      // Documents are gathered only in batch mode, for the joint verification after all threads
      // finish.
      if (batchMode) allSigDocs.addAll(Arrays.asList(sigDocList.getDocuments()));
    }

    Iterator it = liste.iterator();
    while (it.hasNext()) {
      SignUnitThread job = (SignUnitThread)it.next();
      job.awaitCompletion();
    }

    if (batchMode) {
      SignatureVerifier verifier = new SignatureVerifier(this.settings, this.getHandler());
      verifier.verifySignatures((DocumentData[])allSigDocs.toArray(new DocumentData[0]));
    }
  }

  @Override
  public PinProvider createSigProcess(X509CertImpl providedSignerCert, Integer unitId, 
    Integer taskId, String pinCode, boolean requestForNonRepudiation, 
    boolean ocspChoice, boolean timestampchoice) {
    DialogFactory factory = this.getHandler().getDialogFactory();
    PinProvider result = factory.createSigProcess(this.getHandler().getParentWindow(),
      providedSignerCert, unitId, taskId, pinCode,
      requestForNonRepudiation, ocspChoice, timestampchoice);
    return result;
  }

  @Override
  public MessageDialog createAuthProcess(String itemDescription, String pinCode)
  {
    DialogFactory factory = this.getHandler().getDialogFactory();
    return factory.createAuthProcess(this.getHandler().getParentWindow(), itemDescription, pinCode);
  }

  /**
   * Resets the callback and ends the session through cancel; with no callback set it does nothing,
   * so a call after cancel has no effect.
   */
  private final void releaseCallback() {
    if (null != this.callback) {
      this.callback.reset();
      cancel();
    }
  }

  /**
   * Hands the documents to the callback as a new list, then ends the session through cancel, which
   * clears the callback and documents; the hand-over must come first because the callback is gone
   * after cancel. Without recipient certificates the documents go out unchanged; with them,
   * encryption must be enabled in the settings, else StatusException is thrown before anything is
   * handed over.
   */
  public void encryptAndSubmit()
    throws StatusException
  {
    closeWindow();
    boolean isEncrypted = (null != this.recipientCerts) && (this.recipientCerts.length > 0);
    if (!isEncrypted) {
      this.callback.addSignatures(new ArrayList(Arrays.asList(this.signDocuments)));
    }
    else {
      if (!this.settings.isEncryptionEnabled()) {
        throw new StatusException("Encryption after signature is not enabled");
      }

      int bitSize = this.settings.getEncryptionKeyLength();
      // Each document's content is encrypted into its encrypted-key field and its signature into
      // its certificate field, both for all recipient certificates with the configured key length;
      // null parts are skipped.
      for (DocumentData sigItem : this.signDocuments) {
        byte[] data = sigItem.getContent();
        if (null != data) {
          sigItem.setEncryptedKey(EnvelopeCrypto.encrypt(data, 
                                                         this.recipientCerts, 
                                                         this.getHandler().getRandom(), 
                                                         bitSize));
        }
        data = sigItem.getSignature();
        if (null != data) {
          sigItem.setCertificate(EnvelopeCrypto.encrypt(data, 
                                                        this.recipientCerts, 
                                                        this.getHandler().getRandom(), 
                                                        bitSize));
        }
      }

      this.callback.addSignatures(new ArrayList(Arrays.asList(this.signDocuments)));
    }

    cancel();
  }

  /**
   * Closes the signer only when this view is enabled, then drops the callback, recipient
   * certificates and documents and closes the window. Afterwards, accessors that check
   * signDocuments for null return null or 0, while the others throw NullPointerException.
   */
  @Override
  public void cancel()
  {
    if (this.isEnabled()) {
      Logger.logInfo("Closing SecSigner (autoclose on)");
      this.getHandler().closeSigner();
    }
    this.callback = null;
    this.recipientCerts = ((byte[][])null);
    this.signDocuments = null;
    closeWindow();
  }

  @Override
  public void display()
  {
    releaseCallback();
  }

  @Override
  public String getMessage(int messageId) {
    return MessageCatalog.lookup(messageId);
  }

  /**
   * Collects every part of the current document and passes the current status as the signer index.
   * includeKey only chooses between getSignaturePassword and null for the password argument.
   */
  @Override
  public SignatureResult buildResult(boolean includeKey, boolean includeSignature)
  {
    Profile sigObj = getProfile();
    return createSignature(getSignatureData(), 
                           sigObj, 
                           getCertificateData(), 
                           getDocumentStream(), 
                           getSubjectName(), 
                           getSignatures(), 
                           this.signDocuments[getMaxAttempts()], 
                           includeSignature, 
                           getStatus(), 
                           includeKey ? getSignaturePassword() : null, 
                           getRecipients());
  }

  /**
   * Forwards to the handler with the session's signingTime; when the result carries messages, they
   * become the report stored on the current document at slot rotation through applyMessages.
   * currentIndex must therefore point at the document the result belongs to, as requestTimestamps
   * arranges.
   */
  private final SignatureResult createSignature(byte[] signedData, Profile sigObj, 
         byte[] docData, 
                                                DocumentSource docStream, 
                                                String digest, 
                                                byte[][] docChunks, 
                                                RevocationProvider match, 
                                                boolean createSecret, 
                                                int rotation, 
                                                String newPin, 
                                                X509CertImpl[] recipients) {
    SignatureResult result = this.getHandler().createSignature(signedData, 
                                                           sigObj, 
                                                           null, 
                                                           docData, 
                                                           docStream, 
                                                           digest, 
                                                           null, 
                                                           null, 
                                                           docChunks, 
                                                           match, 
                                                           createSecret, 
                                                           rotation, 
                                                           newPin, 
                                                           recipients, 
                                                           this.signingTime);
    List messages = result.getMessages();
    if (null != messages)
      applyMessages(messages, rotation);
    return result;
  }

  @Override
  public String getAlgorithm() {
    return null == this.signDocuments ? null : this.signDocuments[getMaxAttempts()].getAlgorithm();
  }

  /**
   * Parses the current document's signature bytes at most once per index, using the document
   * description as the name. The cache arrays are rebuilt whenever their length no longer matches
   * the document count. Any exception is logged and yields null; since the tried flag is set
   * before parsing, a failed index is not retried until setProgress clears the cache.
   */
  @Override
  public Profile getProfile()
  {
    byte[] signature = getSignatureData();
    if (null == signature) return null;
    try {
      if ((null == this.parsedSignatures) || 
          (this.parsedSignatures.length != getAttempts())) {
        this.parsedSignatures = new Profile[getAttempts()];
        this.parsedFlags = new boolean[getAttempts()];
      }
      int docId = getMaxAttempts();
      if ((null == this.parsedSignatures[docId]) && (!this.parsedFlags[docId])) {
        this.parsedFlags[docId] = true;
        boolean forceNew = false;
        this.parsedSignatures[docId] = ProfileParser.parse(
          signature, 
          this.signDocuments[docId].getDescription(), 
          forceNew);
      }
      return this.parsedSignatures[docId];
    }
    catch (Exception ex) {
      Logger.logInfo("There is no previous signature or it is not parsable: " + ex.getMessage());
    }return null;
  }

  @Override
  public byte[] getCertificateData()
  {
    return null == this.signDocuments ? null : this.signDocuments[getMaxAttempts()].getContent();
  }

  public DocumentSource getDocumentStream() {
    return null == this.signDocuments ? null : this.signDocuments[getMaxAttempts()].getStream();
  }

  public String getDocumentName() {
    return null == this.signDocuments ? null : this.signDocuments[getMaxAttempts()].getDescription();
  }

  /**
   * Copies the appearance settings into a fresh DocumentInfo. Icon and background image are read
   * from their configured paths; a read failure is logged and leaves that image unset, and the
   * object is still returned.
   */
  public DocumentInfo buildAppearance()
  {
    DocumentInfo seal = new DocumentInfo();
    seal.setReason(this.settings.getReason());
    seal.setContactInfo(this.settings.getContactInfo());
    seal.setFormField(this.settings.getFormField());
    seal.setUserInitial(this.settings.getUserInitial());
    seal.setProcuraNameAddition(this.settings.getProcuraName());
    seal.setDescription(this.settings.getDescription());
    seal.setLocation(this.settings.getLocation());
    seal.setFormField(this.settings.getFormFieldSecond());
    seal.setOutline(this.settings.getOutline());
    seal.setDescriptionText(this.settings.getDescriptionValue());
    seal.setShowContactInfo(this.settings.isShowContactInfo());
    seal.setDisplay(this.settings.isDisplay());
    seal.setTransparency(this.settings.isTransparency());

    seal.setShowDate(this.settings.isShowDate());
    seal.setShowTime(this.settings.isShowDate()); 
    seal.setDefaultEnabled(this.settings.isDefaultEnabled());
    seal.setShowSignerIcon(this.settings.isShowSignerIcon());
    seal.setDisplay(this.settings.isDisplayEnabled());
    seal.setFontSize(this.settings.getFontSize());
    // An empty icon path is skipped just like a missing one.
    if ((this.settings.getSignerIconPath() != null) && (!this.settings.getSignerIconPath().isEmpty())) {
      try {
        byte[] iconData = FileUtil.readFileBytes(this.settings.getSignerIconPath());
        seal.setSignerIcon(iconData);
      }
      catch (Exception e) {
        Logger.logException(e, "Cannot load signers icon '" + this.settings.getSignerIconPath() + "'");
      }
    }

    if (this.settings.getBgImagePath() != null) {
      try {
        byte[] bgImageData = FileUtil.readFileBytes(this.settings.getBgImagePath());
        seal.setBgImage(bgImageData);
      }
      catch (Exception e) {
        Logger.logException(e, "Cannot load background image '" + this.settings.getBgImagePath() + "'");
      }
    }
    return seal;
  }

  @Override
  public int getStatus()
  {
    return this.rotation;
  }

  @Override
  public void finish()
  {
  }

  @Override
  public void reset()
  {
  }

  @Override
  public AbstractCertificate getRecipient()
  {
    return this.signerCert;
  }

  @Override
  public boolean isAuthorized()
  {
    return false;
  }

  @Override
  public void setMode(int signatureMode)
  {
    this.rotation = signatureMode;
  }

  public ReadOnlyTextValue getConfig()
  {
    return this.configValue;
  }

  /**
   * Uses the subject name first, then the algorithm value, then the current content;
   * guessFileExtension fixes the order.
   */
  public String getDefaultExtension()
  {
    return guessFileExtension(getSubjectName(), getAlgorithm(), getCertificateData());
  }

  /**
   * Tries the extension of description, then of digestName, then sniffs the content bytes in a
   * fixed order: XML, HTML, PDF, ZIP, RTF, then image type. An image type other than 0 to 3 falls
   * through and returns null. Example: no extension in either name and content recognised as PDF
   * yields ".pdf"; a name with an extension wins and the content is never examined.
   */
  public static String guessFileExtension(String description, String digestName, byte[] signatureContent)
  {
    String certExt = PathUtils.getExtension(description);
    if (null == certExt) certExt = PathUtils.getExtension(digestName);
    if ((null == certExt) && (null != signatureContent)) {
      if (StringUtils.isXml(signatureContent, null)) return ".xml";
      if (StringUtils.isHtml(signatureContent, null)) return ".html";
      if (StringUtils.isPdf(signatureContent)) return ".pdf";
      if (StringUtils.isZip(signatureContent)) return ".zip";
      if (StringUtils.isRtf(signatureContent, null)) return ".rtf";
      switch (HashEncoder.detectImageType(signatureContent))
      {
      case 0:
        return ".tif";
      case 1:
        return ".jpg";
      case 2:
        return ".gif";
      case 3:
        return ".png";
      }
    }
    return certExt;
  }

  /**
   * For each document it first settles a content file name: the algorithm value, else the digest,
   * else the configured output path with its extension replaced by the index plus the default
   * extension; file URLs become plain paths. The content is written only when that file does not
   * exist: for a single document the user picks the target in a dialog, for several it is written
   * directly. Any exception ends the whole loop and shows one error dialog.
   */
  protected void saveSignedFiles(Window ownerWindow)
  {
    try {
      String proposedName = this.settings.getOutputPath();
      String defaultExt = ".pkcs7";
      byte[] data;
      String name;
      boolean success;
      File file;
      String title;
      for (int i = 0; i < this.signDocuments.length; i++) {
        DocumentData sigDoc = this.signDocuments[i];
        String certName = sigDoc.getAlgorithm();
        if (null == certName) certName = sigDoc.getDigest();
        if (null == certName) certName = PathUtils.replaceExtension(proposedName, i + getDefaultExtension());
        if ((certName != null) && (CrlUrl.isFileUrl(certName))) {
          certName = new CrlUrl(certName).toFilePath();
        }

        file = new File(certName);
        success = false;

        if (!file.exists()) {
          if (this.signDocuments.length == 1) {
            data = sigDoc.getContent();
            String propName = certName;
            title = getMessage(10350001);
            certName = getHandler().chooseFile(certName, title);
            if (null != certName) {
              success = true;
              SecureFileUtil.writeFile(certName, data);
            }
            else {
              // If the dialog returns null the proposed name is kept and success stays false, so
              // the signature target is asked for as well below.
              certName = propName;
            }
          } else {
            data = sigDoc.getContent();
            SecureFileUtil.writeFileTo(file, data);
          }
        }

        name = sigDoc.getDocumentName();
        if (null == name) name = sigDoc.getContentType();
        // Without a document name or content type, versions 3, 4 and 6 get the stripped content
        // name with "-signed" and the content extension appended; other versions get the content
        // name plus ".pkcs7", so "a.pdf" becomes "a.pdf.pkcs7".
        if (null == name) {
          if ((sigDoc.getVersion() == 4) || (sigDoc.getVersion() == 3) ||
            (sigDoc.getVersion() == 6)) {
            String ext = PathUtils.getExtension(certName);
            if (ext == null) ext = "";
            name = PathUtils.stripFileName(certName) + "-signed" + ext;
          } else {
            name = certName + defaultExt;
          }
        }
        if (CrlUrl.isFileUrl(name)) {
          name = new CrlUrl(name).toFilePath();
        }
        file = new File(name);

        // When the content was saved through the dialog, the signature goes straight to the
        // derived name; otherwise the user is asked for the signature target, and nothing is
        // written if the dialog returns null.
        if (!success) {
          data = sigDoc.getSignature();
          title = getMessage(10350002);
          name = getHandler().chooseFile(name, title);
          if ((name != null) && (null != certName)) {
            SecureFileUtil.writeFile(name, data);
          }
        }
        else {
          data = sigDoc.getSignature();
          SecureFileUtil.writeFileTo(file, data);
        }

      }

    }
    catch (Exception ex)
    {
      getHandler().getDialogFactory().
        createMessageDialog(ownerWindow, 
        getMessage(90000006) + 
        ex.getMessage()).setVisible(true);
    }
  }

  /**
   * Reads server entries 0, 1, 2 and so on from the settings until an index has no URL, so the
   * list ends at the first gap. It runs once: a later call keeps the list already built. An entry
   * without display name shows its URL instead.
   */
  protected void loadTimestampServers()
  {
    if (null == this.timestampServers) {
      this.timestampServers = new LinkedList();
      String url = this.settings.getTimestampUrl(0);
      String displayName;
      for (int i = 0; null != url; ) {
        SignatureProcessManager.TimestampServerEntry server = new SignatureProcessManager.TimestampServerEntry();
        server.url = url;
        displayName = this.settings.getDisplayName(i);
        server.displayName = (null == displayName ? url : displayName);
        server.policy = this.settings.getPolicy(i);
        server.hashAlgorithm = this.settings.getHashAlgorithm(i);
        server.keyStorePath = this.settings.getKeyStorePath(i);
        server.keyStorePassword = this.settings.getKeyStorePassword(i);
        server.keyAlias = this.settings.getKeyAlias(i);
        server.keyPassword = this.settings.getKeyPassword(i);
        server.timeStampRequest = this.settings.isTimeStampRequest(i, false);
        this.timestampServers.add(server);
        url = this.settings.getTimestampUrl(++i);
      }
    }
  }

  /**
   * Display names in load order, whose positions are the indexes selectTimestampServer expects;
   * empty before loading.
   */
  protected String[] getTimestampServerNames()
  {
    String[] serverNames = new String[null == this.timestampServers ? 0 : this.timestampServers.size()];
    Arrays.setAll(serverNames, i -> this.timestampServers.get(i).displayName);
    return serverNames;
  }

  /**
   * Requires loadTimestampServers to have run and 0 <= selected < size, otherwise the list access
   * throws.
   */
  protected void selectTimestampServer(int selected) {
    this.selectedServer = this.timestampServers.get(selected);
  }

  /**
   * The verification report of the current signature of the current document, stored by
   * applyMessages, as UTF-8 bytes; null if there is none.
   */
  public byte[] getReportData() {
    if (null == this.signDocuments) return null;
    DocumentData doc = this.signDocuments[getMaxAttempts()];
    if (null == doc || doc.getCount() <= getStatus()) return null;
    String report = doc.getItem(getStatus());
    return null == report ? null : report.getBytes(java.nio.charset.StandardCharsets.UTF_8);
  }

  /**
   * The time stamp server selected last, null before one was selected.
   */
  TimestampServerEntry getTimeStampService() {
    return this.selectedServer;
  }

  /**
   * The XML signature of the current document, null if its signature is none or not parsable.
   */
  public XmlSignatureVerifier getXmlSignature() {
    Profile profile = getProfile();
    return profile instanceof XmlSignatureVerifier ? (XmlSignatureVerifier) profile : null;
  }

  /**
   * Requires a selected server. For each document it parses the signature, takes the bytes of the
   * signer picked by getStatus, requests a time stamp for them, embeds the token and re-encodes
   * the signature into the document. The stamped signature is then verified through
   * createSignature and its messages added to the caller's list; a result code other than 1 stops
   * the loop with the catalog message, otherwise OCSP augmentation follows and the status becomes
   * "OK". Every exception is logged and rethrown as StatusException carrying its text.
   */
  public String requestTimestamps(List<LogMessage> messages)
      throws StatusException
  {
    if (null == this.selectedServer) throw new StatusException("Choose an option first!");
    String retStatus;
    try {
      // A key store path makes the client load a software key; a configured alias restricts it to
      // that one entry.
      SoftKeyToken timestampAuthenticationKey = null;
      if (this.selectedServer.keyStorePath != null) {
        String[] aliases = null;
        if (null != this.selectedServer.keyAlias) {
          aliases = new String[] { this.selectedServer.keyAlias };
        }
        timestampAuthenticationKey = new SoftKeyToken(aliases, 
          this.selectedServer.keyStorePath, 
          this.selectedServer.keyPassword, 
          this.selectedServer.keyStorePassword, 
          new SecureRandom());
      }
      // With a key and timeStampRequest set, only a log line is written and tlsSessionCache stays
      // null; with a key otherwise, the TLS session answers client authentication with that key;
      // without a key a plain session cache is used.
      TlsSessionCache tlsSessionCache = null;
      if (null != timestampAuthenticationKey) {
        if (this.selectedServer.timeStampRequest) {
          Logger.logInfo("Time stamp request signature not implemented yet.");
        } else {
          Logger.logInfo("Will authenticate the TLS connection if requested by the TSP server.");
          tlsSessionCache = new TlsSessionCache(new BlumBlumShubRandom(new SecureRandom()));
          tlsSessionCache.setHandler(new TlsCredentialsAdapter(timestampAuthenticationKey));
        }
      }
      else {
        tlsSessionCache = new TlsSessionCache(new BlumBlumShubRandom(new SecureRandom()));
      }
      // A negative limit only skips the log line; the value is passed to the timestamper either
      // way.
      int maxRequests = this.settings.getTimestampSendRequestsMaxPerDay();
      if (0 <= maxRequests) {
        Logger.logVerbose("SecSigner will not send more than " + maxRequests + " time stamp requests per day.");
      }

      int signaturesToTimestamp = this.signDocuments.length;
      Timestamper timestamper = new SignedTimestamper(null, this.selectedServer.url, tlsSessionCache, 
        getHandler().getSettings().getTlsMinVersionMinor(), 
        getHandler().getSettings().getTlsMaxVersionMinor(), new BlumBlumShubRandom(new SecureRandom()), 
        maxRequests, this.selectedServer.policy, this.selectedServer.hashAlgorithm, getHandler().getSettings());

      Logger.logInfo("Reqesting " + signaturesToTimestamp + " time stamp(s) from " + this.selectedServer.url);
      // Stays empty when there are no documents, since the loop then never runs.
      retStatus = "";
      for (int i = 0; i < signaturesToTimestamp; i++) {
        DocumentData signatureEntry = this.signDocuments[i];
        Profile signedData = ProfileParser.parse(signatureEntry.getSignature(), null, false);
        int signerNo = getStatus(); 

        byte[] bytesToTimestamp = null;
        try {
          bytesToTimestamp = signedData.getSignatureBytes(signerNo);
        } catch (Exception ex) {
          throw new StatusException(2016, "Could not get the bytes to be timestamped from the verified signature: " + ex.getMessage(), ex);
        }

        TimeStampToken timestamp = timestamper.requestTimestamp(bytesToTimestamp, null);
        try {
          signedData.addTimeStamp(timestamp, signerNo);
          signatureEntry.setSignature(signedData.getEncodedData());
        } catch (Exception ex) {
          throw new StatusException(2016, "Cannot insert the signature timestamp just received into the verified signature: " + ex, ex);
        }
        // Content is passed along only for version 0 documents; all others are verified with null
        // content.
        boolean isHashSignature = signatureEntry.getVersion() == 0;
        byte[] content = isHashSignature ? signatureEntry.getContent() : null;
        // The index is moved to this document so its report and signer count are stored on it.
        int savedIndex = this.currentIndex;
        this.currentIndex = i;
        SignatureResult result;
        try {
        result = createSignature(signatureEntry.getSignature(), 
                                             null, 
                                             content, 
                                             signatureEntry.getStream(), 
                                             signatureEntry.getDigest(), 
                                             null, 
                                             signatureEntry, 
                                             false, 
                                             signerNo, 
                                             signatureEntry.getReason(), 
                                             getRecipients());
        } finally {
          this.currentIndex = savedIndex;
        }
        messages.addAll(result.getMessages());

        // Documents after a failed verification are neither stamped nor augmented, while those
        // before it keep their new time stamps.
        if (result.getResultCode() != 1) {
          retStatus = getMessage(10280027);
          break;
        }

        retStatus = "OK";
        augmentWithOcsp(signatureEntry);
      }
    }
    catch (Exception ex) {
      Logger.logException(ex);
      String errorMsg = "Error when attempting to request time stamp from server: " + ex;
      Logger.logInfo(errorMsg);
      throw new StatusException(errorMsg);
    }
    return retStatus;
  }

  /**
   * Does nothing unless autoOcsp is set. For each signer it validates the signer certificate
   * against the trust store with online checks allowed, which fills caCerts with a chain; each
   * chain entry is then paired with the next one as issuer, and an OCSP response for it is added
   * to that signer. The augmented signature replaces the document's signature at the end.
   */
  public void augmentWithOcsp(DocumentData signatureEntry)
  {
    if (!getAutoOcsp()) {
      Logger.logInfo("No automatic OCSP requests for created signatures enabled in the properties file.");
      return;
    }

    SecSignerApp signerApp = getHandler();
    Profile signedData;
    try {
      signedData = ProfileParser.parse(signatureEntry.getSignature(), null, false);
    } catch (Exception ex) {
      Logger.logException(ex, "Could not parse the signature to do OCSP requests after timestamping");
      return;
    }

    CertChainValidator2 trustStore;
    X509CertImpl signerCert;
    OcspResponseData ocspResp;
    for (int i = 0; i < signedData.getSignerCount(); i++) {
      try {
        // A signer certificate that cannot be read ends the whole method, so OCSP responses
        // already added for earlier signers are not written back.
        signerCert = signedData.getCertificateAt(i);
      } catch (Exception ex) {
        Logger.logException(ex, "Could not read the signer's certificate from the signature after timestamping");
        return;
      }

      boolean allowOcspRequest = true;
      boolean fallbackOnOffline = true;
      boolean noRevocationPruning = false;
      boolean autoImport = false;
      Date validationTime = new Date();
      List caCerts = new ArrayList();
      trustStore = signerApp.getTrustStore();
      trustStore.validate(signerCert, validationTime, new ArrayList(), new ArrayList(), 
                          caCerts, new ArrayList(), allowOcspRequest, fallbackOnOffline, 
                          noRevocationPruning, autoImport);
      ReportGenerator reportGen = new ReportGenerator(signerApp.getCertStore().getStore(), 
                                                      signerApp.getSessionCache(), 
                                                      signerApp.getConnectionSettings(), 
                                                      signerApp.getConnectionOptions(),
                                                      signerApp.getSettings());
      if (!caCerts.isEmpty())
      {
        // Example: a chain of three gives the pairs (0,1) and (1,2); a pair whose certificate
        // equals its issuer stops the walk. A failed request is logged and the next pair is still
        // tried.
        for (int caIdx = 0; caIdx < caCerts.size() - 1; caIdx++) {
          AbstractCertificate certToCheck = (AbstractCertificate)caCerts.get(caIdx);
          X509CertImpl issuerCert = (X509CertImpl)caCerts.get(caIdx + 1);
          if (certToCheck.equals(issuerCert)) break;
          ocspResp = new OcspResponseData();
          ocspResp.setTime(validationTime);
          try
          {
            reportGen.generateOcspRequest(certToCheck, issuerCert, true, ocspResp, null, false, trustStore);
            signedData.addOcsp(new OcspResponse(ocspResp.getBytes()), i);
          }
          catch (Exception ex) {
            Logger.logError("OCSP request after timestamping for certificate SN=" + certToCheck.getSerialNumber() + 
              " issued by " + certToCheck.getIssuer().getDn() + " of signer " + i + " failed: " + ex.getMessage());
            Logger.logException(ex);
          }
        }
      }
      else {
        Logger.logError("OCSP request after timestamping for signer " + i + " not possible since no matching CA certificate is known.");
      }

    }

    // An encoding failure is only logged; the document then keeps its previous signature.
    try
    {
      signatureEntry.setSignature(signedData.getEncodedData());
    }
    catch (Exception ex) {
      Logger.logException(ex, "Could not augment the signature after timestamping with received OCSP responses");
    }
  }

  @Override
  public String promptForPassword(String message, Component parentWindow)
  {
    return SignatureVerifier2.fitPathToWidth(message, parentWindow);
  }

  @Override
  public boolean isCancelled()
  {
    return false;
  }

  @Override
  public int getProgress() {
    return null == this.signDocuments ? 0 : this.signDocuments.length;
  }

  @Override
  public boolean isSigned()
  {
    return false;
  }

  /**
   * Document count, 0 after cancel; it is the bound setProgress checks and the cache size
   * getProfile uses.
   */
  @Override
  public int getAttempts() {
    return null == this.signDocuments ? 0 : this.signDocuments.length;
  }

  /**
   * Returns currentIndex, the index that every per-document accessor uses.
   */
  @Override
  public int getMaxAttempts()
  {
    return this.currentIndex;
  }

  /**
   * Moves to document value and discards all parsed signatures, closing those that are
   * XmlSignatureVerifier instances, so getProfile parses anew for the new index. A value at or
   * above the document count throws IndexOutOfBoundsException and leaves index and cache
   * unchanged. Example: with 3 documents, 2 is accepted and 3 throws.
   */
  @Override
  public void setProgress(int value) {
    if (value < getAttempts()) {
      this.currentIndex = value;
      if (this.parsedSignatures != null) {
        for (int i = 0; i < this.parsedSignatures.length; i++) {
          if ((this.parsedSignatures[i] != null) && ((this.parsedSignatures[i] instanceof XmlSignatureVerifier)))
          {
            this.parsedSignatures[i].close();
          }
          this.parsedSignatures[i] = null;
        }
      }
      this.parsedSignatures = null;
      this.parsedFlags = null;
    }
    else {
      throw new IndexOutOfBoundsException("Index " + value + " too large: No more than " + getAttempts() + " provided.");
    }
  }

  /**
   * When attachments are not allowed, returns false as soon as any document carries a sealer; when
   * they are allowed it returns true without looking at the documents.
   */
  public boolean isSignatureFree()
  {
    if (!this.settings.isAttachmentsAllowed()) {
      int documentCount = getAttempts();
      for (int index = 0; index < documentCount; index++) {
        DocumentData documentItem = this.signDocuments[index];
        if (documentItem.getSealer() != null) {
          return false;
        }
      }
    }
    return true;
  }

  public byte[] getTemplateData()
  {
    return this.templateData;
  }

  public byte[] getTemplateSecondary() {
    return this.templateSecondary;
  }

  @Override
  public boolean isReady()
  {
    return this.invisible;
  }

  @Override
  public void setInteractive(boolean value)
  {
    this.invisible = value;
  }

  public boolean getAutoOcsp()
  {
    return this.autoOcsp;
  }

  public boolean getHasTimestamp()
  {
    return this.hasTimestamp;
  }

  public void setHasTimestamp(boolean hasTimestamp)
  {
    this.hasTimestamp = hasTimestamp;
  }

  @Override
  public Date getTimestamp()
  {
    return this.signingTime;
  }

  /**
   * currentIndex and the parse cache are left as they were, so the accessors index the new array
   * with the old index.
   */
  public void setSignDocuments(DocumentData[] signDocuments) {
    this.signDocuments = signDocuments;
  }

  @Override
  public void validate()
  {
    Logger.logInfo("No automatic OCSP check in CreateSignatureProcessMgr.");
  }

  /**
   * One configured time stamp server as read by loadTimestampServers; its fields are accessed
   * directly within the outer class. A non-null keyStorePath turns on client-key handling in
   * requestTimestamps.
   */
  class TimestampServerEntry
  {
    String displayName;
    String url;
    String policy;
    String hashAlgorithm;
    String keyStorePath;
    String keyAlias;
    String keyStorePassword;
    String keyPassword;
    boolean timeStampRequest;

    String getUrl() {
      return this.url;
    }
  }

  /**
   * Signs the documents of one task on its own thread. Errors are not thrown from run but kept in
   * error for awaitCompletion to rethrow on the joining thread; on failure it also asks every
   * other unit of the session to cancel its batch.
   */
  class SignUnitThread extends Thread
  {
    private SignatureTask signUnit;
    private SignatureTask[] signUnits;
    private StatusException error;
    private SigProcessFactory callback;

    public SignUnitThread(SignatureTask signUnit, SignatureTask[] signUnits, SigProcessFactory callback) {
      this.signUnit = signUnit;
      this.signUnits = signUnits;
      this.callback = callback;

      SignUnit2 unit = signUnit.getItem();
      // The thread name gets "-su-" plus the unit's id, or 0 when the task has no unit, so the id
      // shows in the thread name.
      this.setName(this.getName() + "-su-" + (unit == null ? 0L : unit.getSignUnitId()));
    }

    @Override
    public void run()
    {
      CardSignUnit signUnit = this.signUnit.getItem();

      DocumentData[] signUnitDocuments = this.signUnit.getDocuments();
      int signRequestCount = null == signUnitDocuments ? 0 : signUnitDocuments.length;

      int signableCount = 0;
      boolean[] isDataOK = new boolean[signRequestCount];
      // With per-document signing, only documents holding content or a stream are signed and the
      // rest are skipped; otherwise every document is taken, and one lacking both makes
      // buildSignRequest throw, which fails the whole unit.
      if (SignatureProcessManager.this.settings.isPerDocumentSigning()) {
        for (int i = 0; i < signRequestCount; i++) {
          isDataOK[i] = ((null != signUnitDocuments[i].getContent()) || 
            (null != signUnitDocuments[i].getStream()));
          if (isDataOK[i]) signableCount++;
        }
      }
      else {
        Arrays.fill(isDataOK, true);
        signableCount = signRequestCount;
      }
      // Example: three documents where the middle one has no data give signableCount 2; docData[0]
      // comes from document 0 and docData[1] from document 2, and the loop after signing maps them
      // back in the same order.
      SignJob[] docData = new SignJob[signableCount];
      try
      {
        // sign requests are packed without gaps for documents lacking data
        int requested = 0;
        for (int i = 0; i < signRequestCount; i++) {
          if (isDataOK[i] != false)
          {
            // With recipient certificates present, each document's version is set to 5 before its
            // request is built, so the request is marked OCSP-required.
            if (null != SignatureProcessManager.this.recipientCerts) signUnitDocuments[i].setVersion(5);
            docData[requested] = SignatureProcessManager.this.buildSignRequest(signUnitDocuments[i]);
            requested++;
          } else { Logger.logVerbose("No data has been submitted for signature record " + i + ".");
          }
        }

        SecPkiSealingClient sealingClient = SignatureProcessManager.this.getHandler().getSealClient();
        X509CertImpl[] caCertificates = null;
        // A sealing client replaces the task's card unit with a remote unit that confirms through
        // a dialog, and then no CA certificates are passed. From here on signUnit refers to the
        // remote unit, so a later error names it.
        if (null != sealingClient) {
          GeneralOptions options = SignatureProcessManager.this.getHandler().getConfig();
          JarArchive jar = SignatureProcessManager.this.getHandler().getJarArchive();
          ConfirmationDialog confirmDlg = new ConfirmationDialog(options, 
                                                                 jar, null);
          signUnit = new RemoteSignUnit(sealingClient, confirmDlg);            
        } else {
          caCertificates = signUnit.getCaCertificates();
        }
        signUnit.signBatch(docData, this.signUnit.getLabel(), caCertificates, this.signUnit, false);

        int created = 0;
        // created walks docData in the order it was filled, so each signed request returns to the
        // document it came from.
        for (int i = 0; i < signRequestCount; i++) {
          if (!isDataOK[i]) continue;
          SignatureProcessManager.this.applySignRequest(docData[(created++)], signUnitDocuments[i]);
        }
      } catch (StatusException ex) {
        this.error = ex;
        cancelSignUnits(ex, signUnit);
      } catch (Throwable ex) {
        this.error = new StatusException(ex.toString());
        cancelSignUnits(ex, signUnit);
      }
    }

    /**
     * Logs the failure and calls cancelBatch on every unit of the session whose id differs from
     * the failing unit's id; the failing unit itself is skipped.
     */
    private final void cancelSignUnits(Throwable ex, SignUnit2 terminator)
    {
      Logger.logInfo("Error in sign unit " + (null == terminator ? -1L : terminator.getSignUnitId()) + 
                           ": " + ex.getMessage());
      Logger.logException(ex);

      for (SignatureTask sigDocList : this.signUnits) {
        SignUnit2 signUnit = sigDocList.getItem();
        if (terminator.getSignUnitId() != signUnit.getSignUnitId()) {
          Logger.logInfo("Sign unit " + terminator.getSignUnitId() + " is canceling sign unit " + signUnit.getSignUnitId());

          signUnit.cancelBatch();
        }
      }
    }

    /**
     * Blocks until run has finished, then rethrows the error it stored; an interrupt while waiting
     * is wrapped in StatusException, and the thread may then still be running.
     */
    public void awaitCompletion()
        throws StatusException
    {
      try
      {
        Logger.logInfo("Joining sign thread " + this.getName());
        join();
      } catch (InterruptedException ex) {
        throw new StatusException("Interrupted while joining the sign thread.", ex);
      }

      if (null != this.error)
        throw this.error;
    }
  }
}
