/*
 * Builds each step of the signing and verification wizard on demand and decides which step opens
 * first. createDialog maps a string ID to a private factory; each factory wires the new step to
 * this manager and the shared SignatureProcessManager, attaches a freshly built sign-unit panel,
 * and fixes its next and previous IDs and its step number. initialize must run before any dialog
 * is created, because it creates that controller, which every sign-unit panel reads; it then fills
 * in missing document content and signatures from files and shows the first step.
 * determineStartDialog chooses between verification, PDF annotation, direct signing and signer
 * confirmation, and tbsLoaded records whether the file-load step was built so the signer
 * confirmation step can point back to it.
 */
package seltato;

import java.awt.Window;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.ParseException;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;

/**
 * Controller class to support the signature dialogs.
 */
public final class SignDialogManager extends BaseDialogController {

  /**
   * Holds the controller used by all dialogs.
   */
  private SignatureProcessManager controller;

  /**
   * holding whether the TBS document was loaded or not.
   */
  private boolean tbsLoaded;

  /**
   * Creates a new controller instance for the given dialog.
   *
   * @param dialog The parent dialog.
   */
  public SignDialogManager(JDialog dialog) {
    // The controller field stays null after construction; initialize must be called before
    // createDialog, since every factory builds a sign-unit panel that dereferences it.
    super(dialog);
  }

  /**
   * Creates a new controller instance for the given frame.
   *
   * @param frame The parent frame.
   */
  public SignDialogManager(JFrame frame) {
    super(frame);
  }

  /**
   * Creates a new controller instance for the given window class which contains the given extern panel.
   *
   * @param window The parent window.
   * @param panel  The extern panel.
   */
  public SignDialogManager(Window window, JPanel panel) {
    super(window, panel);
  }

  /**
   * Creates an instance for the dialog class for the given ID.
   *
   * @param dialogId Holds the ID for the dialog class/panel.
   */
  @Override
  public Dialog2 createDialog(String dialogId) {
    // A null ID returns null and leaves currentDialogId unchanged; any other ID either builds a
    // dialog or throws.
    Dialog2 dialog = null;
    boolean setId = true;
    if (null != dialogId) {
      switch (dialogId) {
        case "LoadFileTBS": {
          dialog = createLoadFileDialog();
        }
        break;
        case "DlgInitSigner": {
          dialog = createInitSignerDialog();
        }
        break;
        case "DlgSelectSigner": {
          dialog = createSelectSignerDialog();
        }
        break;
        case "DlgShowDokumentSelectSigner": {
          dialog = createSelectDocSignerDialog();
        }
        break;
        case "DlgVerifySignature": {
          dialog = createVerifySignatureDialog();
        }
        break;
        case "VerifySigDetail": {
          dialog = createVerifySigDetailDialog();
        }
        break;
        case "DlgShowDocument": {
          dialog = createShowDocumentDialog();
        }
        break;
        case "DlgAttributeCert": {
          dialog = createAttributeCertDialog();
        }
        break;
        // Both IDs build the same SignDocDialog, so the PDF annotation step, whose next ID is
        // DlgSignPdf, lands on the ordinary signing step.
        case "DlgSignDoc":
        case "DlgSignPdf": {
          dialog = createSignDocDialog();
        }
        break;
        case "DlgShowSignature": {
          dialog = createShowSignatureDialog();
        }
        break;
        case "DlgShowEncrRcv": {
          dialog = createShowEncrRcvDialog();
        }
        break;
        case "DlgTimeStampRFC3161": {
          // The boolean is passed to TimeStampDialog as savePossible; only the
          // DlgTimeStampRFC3161Sig variant passes true.
          dialog = createTimeStampDialog(false);
        }
        break;
        case "DlgTimeStampRFC3161Sig": {
          dialog = createTimeStampDialog(true);
        }
        break;
        case "DlgTimeStampChoice": {
          dialog = createTimeStampChoiceDialog();
        }
        break;
        case "DlgOCSP": {
          // OCSP and Info do not become the current dialog, so their previous ID and any dialog
          // opened from them still see the step they were opened from.
          setId = false;
          dialog = createOcspDialog();
        }
        break;
        case "Info": {
          setId = false;
          dialog = createInfoDialog();
        }
        break;
        case "DlgPDFAnnotation": {
          dialog = createPdfAnnotationDialog();
        }
        break;
        case "DlgConnectorConfig": {
          dialog = createConnectorConfigDialog();
        }
        break;
        // An unknown ID throws a NullPointerException that names both the ID and this manager.
        default:
          throw new NullPointerException("Dialog-ID '" + dialogId + "' not defined in " + this);
      }

      // The ID is recorded only after the factory returned, so a factory that throws leaves the
      // previous current ID in place.
      if (setId) {
        super.currentDialogId = dialogId;
      }
    }
    return dialog;
  }

  /**
   * Creates an instance for a sign-unit-status-panel.
   *
   * @return Instance of the sign-unit-status-panel.
   */
  private final BasePanel2 createSignUnitsDialog(boolean showMenu, boolean showTbs) {
    // A null signature array from the handler is treated as zero sign units; the panel is then
    // wired to this manager and the controller before createComponents, and finally shows the unit
    // returned by getSignUnitId.
    int signUnitCount;
    SignUnit2 signUnits[] = this.controller.getHandler().getSignatures();
    if (null == signUnits) {
      signUnitCount = 0;
    }
    else {
      signUnitCount = signUnits.length;
    }
    SignMenuPanel signUnitDialog = new SignMenuPanel(signUnitCount, showMenu, showTbs);
    signUnitDialog.setDialogManager(this);
    signUnitDialog.setController(this.controller);
    signUnitDialog.createComponents();
    signUnitDialog.showSignUnit(this.getSignUnitId());
    return signUnitDialog;
  }

  private final Dialog2 createSelectSignerDialog() {
    SelectSignerDialog dialog = new SelectSignerDialog();
    dialog.setDialogManager(this);
    dialog.setSelectable(true);
    dialog.setController(this.controller);
    dialog.init();
    // Fallback next step used when the documents cannot be fetched; the StatusException is only
    // logged and the dialog is still built.
    String showDocDialog = "DlgInitSigner";
    try {
      DocumentData[] documents = controller.getDocuments();
      // With hasCertChain false the document loop in determineStartDialog changes nothing, so the
      // next step is DlgSignDoc when the app is standalone and ready or has a preloaded document,
      // otherwise DlgInitSigner.
      showDocDialog = this.determineStartDialog(controller.getHandler(), documents, false);
    }
    catch (StatusException e) {
      Logger.logException(e);
    }

    // The two flags go to SignMenuPanel as showMenu and showTbs; only the signer confirmation step
    // passes true for both, and the signing step passes true for showTbs alone.
    BasePanel2 signUnitDialog = createSignUnitsDialog(false, false);
    dialog.setSignUnitPanel(signUnitDialog);
    dialog.setNextDialogId(showDocDialog);
    dialog.setPreviousDialogId(null);
    dialog.setStep(0);
    return dialog;
  }

  private final Dialog2 createVerifySignatureDialog() {
    VerifySignatureDialog dialog = new VerifySignatureDialog();
    dialog.setDialogManager(this);
    dialog.setController(this.controller);
    dialog.init();
    BasePanel2 signUnitDialog;
    signUnitDialog = createSignUnitsDialog(false, false);
    dialog.setSignUnitPanel(signUnitDialog);
    dialog.setNextDialogId(null);
    dialog.setPreviousDialogId("DlgSelectSigner");
    dialog.setStep(0);
    return dialog;
  }

  private final Dialog2 createVerifySigDetailDialog() {
    EvidenceListPanel dialog = new EvidenceListPanel(70, 40);
    dialog.setDialogManager(this);
    dialog.setController(this.controller);
    dialog.init();
    dialog.setTitle(getMessageText(91000053));
    BasePanel2 signUnitDialog;
    signUnitDialog = createSignUnitsDialog(false, false);
    dialog.setSignUnitPanel(signUnitDialog);
    dialog.setNextDialogId(null);
    dialog.setPreviousDialogId("DlgVerifySignature");
    dialog.setStep(1);
    return dialog;
  }

  private final Dialog2 createSelectDocSignerDialog() {
    SignatureSavePanel dialog = new SignatureSavePanel();
    dialog.setDialogManager(this);
    dialog.setController(this.controller);
    dialog.init();
    dialog.setTitle(getMessageText(10270013));
    BasePanel2 signUnitDialog;
    signUnitDialog = createSignUnitsDialog(false, false);
    dialog.setSignUnitPanel(signUnitDialog);
    dialog.setNextDialogId(null);
    dialog.setPreviousDialogId("DlgSelectSigner");
    dialog.setStep(2);
    return dialog;
  }

  private final Dialog2 createShowDocumentDialog() {
    SignatureSavePanel dialog = new SignatureSavePanel();
    dialog.setDialogManager(this);
    dialog.setController(this.controller);
    dialog.init();
    BasePanel2 signUnitDialog;
    signUnitDialog = createSignUnitsDialog(false, false);
    dialog.setSignUnitPanel(signUnitDialog);
    dialog.setNextDialogId(null);
    dialog.setPreviousDialogId("DlgVerifySignature");
    dialog.setStep(0);
    return dialog;
  }

  private final Dialog2 createTimeStampDialog(final boolean savePossible) {
    // The URL stays null when the controller has no time stamp service, and the dialog is built
    // with it either way.
    String wsdlUrl = null;
    if (controller.getTimeStampService()!=null) {
      wsdlUrl = controller.getTimeStampService().getUrl();
    }
    TimeStampDialog dialog = new TimeStampDialog(wsdlUrl, savePossible);
    dialog.setDialogManager(this);
    dialog.setController(this.controller);
    dialog.init();
    dialog.setTitle(getMessageText(10000007));
    BasePanel2 signUnitDialog;
    signUnitDialog = createSignUnitsDialog(false, false);
    dialog.setSignUnitPanel(signUnitDialog);
    // Both time stamp steps share step number 5, go forward to DlgShowEncrRcv and back to
    // DlgShowSignature.
    dialog.setNextDialogId("DlgShowEncrRcv");
    dialog.setPreviousDialogId("DlgShowSignature");
    dialog.setStep(5);
    return dialog;
  }

  private final Dialog2 createTimeStampChoiceDialog() {
    if (controller.getTimeStampService()!=null) {
    }
    TimeStampChoiceDialog dialog = new TimeStampChoiceDialog();
    dialog.setDialogManager(this);
    dialog.setController(this.controller);
    dialog.init();
    dialog.setTitle(getMessageText(10000007));
    BasePanel2 signUnitDialog;
    signUnitDialog = createSignUnitsDialog(false, false);
    dialog.setSignUnitPanel(signUnitDialog);
    dialog.setNextDialogId("DlgShowEncrRcv");
    dialog.setPreviousDialogId("DlgShowSignature");
    dialog.setStep(5);
    return dialog;
  }

  private final Dialog2 createOcspDialog() {
    OcspDialog dialog = new OcspDialog();
    dialog.setDialogManager(this);
    dialog.setController(this.controller);
    dialog.init();
    dialog.setTitle(getMessageText(91000054));
    BasePanel2 signUnitDialog;
    signUnitDialog = createSignUnitsDialog(false, false);
    dialog.setSignUnitPanel(signUnitDialog);
    dialog.setNextDialogId(null);
    dialog.setPreviousDialogId("DlgVerifySignature");
    dialog.setStep(3);
    return dialog;
  }

  private final Dialog2 createLoadFileDialog() {
    // Set as soon as this step is built, whether or not a file is later chosen;
    // createInitSignerDialog reads it to offer a way back here.
    tbsLoaded = true;
    LoadFileDialog dialog = new LoadFileDialog();
    dialog.setDialogManager(this);
    dialog.setController(this.controller);
    dialog.init();
    dialog.setTitle(getMessageText(10000013));
    BasePanel2 signUnitDialog;
    signUnitDialog = createSignUnitsDialog(false, false);
    dialog.setSignUnitPanel(signUnitDialog);
    dialog.setNextDialogId("DlgInitSigner");
    dialog.setPreviousDialogId(null);
    dialog.setStep(1);
    return dialog;
  }

  private final Dialog2 createInitSignerDialog() {
    ConfirmDialog dialog = new ConfirmDialog();
    dialog.setDialogManager(this);
    dialog.setController(this.controller);
    dialog.init();
    dialog.setTitle(getMessageText(10000009));
    BasePanel2 signUnitDialog;
    signUnitDialog = createSignUnitsDialog(true, true);
    dialog.setSignUnitPanel(signUnitDialog);
    dialog.setNextDialogId("DlgSignDoc");
    // The back link exists only if the file-load step was built earlier by this manager; otherwise
    // the confirmation step has no previous step.
    dialog.setPreviousDialogId(tbsLoaded ? "LoadFileTBS" : null);
    dialog.setStep(1);
    return dialog;
  }

  private final Dialog2 createPdfAnnotationDialog() {
    SignPdfDialog dialog = new SignPdfDialog();
    dialog.setDialogManager(this);
    dialog.setController(this.controller);
    dialog.init();
    dialog.setTitle(getMessageText(10000016));
    BasePanel2 signUnitDialog;
    signUnitDialog = createSignUnitsDialog(false, false);
    dialog.setSignUnitPanel(signUnitDialog);
    // Forward goes to DlgSignPdf, which createDialog maps to the same dialog as DlgSignDoc.
    dialog.setNextDialogId("DlgSignPdf");
    dialog.setPreviousDialogId("DlgInitSigner");
    dialog.setStep(1);
    return dialog;
  }

  private final Dialog2 createAttributeCertDialog() {
    AttributeCertDialog dialog = new AttributeCertDialog();
    dialog.setDialogManager(this);
    dialog.setController(this.controller);
    dialog.init();
    dialog.setTitle(getMessageText(10000010));
    BasePanel2 signUnitDialog;
    signUnitDialog = createSignUnitsDialog(false, false);
    dialog.setSignUnitPanel(signUnitDialog);
    dialog.setNextDialogId("DlgSignDoc");
    dialog.setPreviousDialogId("DlgInitSigner");
    dialog.setStep(2);
    return dialog;
  }

  private final Dialog2 createSignDocDialog() {
    SignDocDialog dialog = new SignDocDialog();
    dialog.setDialogManager(this);
    dialog.setController(this.controller);
    dialog.init();
    dialog.setTitle(getMessageText(91000048));
    BasePanel2 signUnitDialog;
    // Unlike the other steps, the signing step shows the TBS view in its sign-unit panel.
    signUnitDialog = createSignUnitsDialog(false, true);
    dialog.setSignUnitPanel(signUnitDialog);
    dialog.setNextDialogId("DlgShowSignature");
    dialog.setPreviousDialogId("DlgInitSigner");
    dialog.setStep(3);
    return dialog;
  }

  private final Dialog2 createShowSignatureDialog() {
    ShowSignatureDialog dialog = new ShowSignatureDialog();
    dialog.setDialogManager(this);
    dialog.setController(this.controller);
    dialog.init();
    dialog.setTitle(getMessageText(91000049));
    BasePanel2 signUnitDialog;
    signUnitDialog = createSignUnitsDialog(false, false);
    dialog.setSignUnitPanel(signUnitDialog);
    dialog.setNextDialogId("DlgShowEncrRcv");
    dialog.setPreviousDialogId("DlgSignDoc");
    dialog.setStep(4);
    return dialog;
  }

  private final Dialog2 createShowEncrRcvDialog() {
    ShowEncrRcvDialog dialog = new ShowEncrRcvDialog();
    dialog.setDialogManager(this);
    dialog.setController(this.controller);
    dialog.init();
    dialog.setTitle(getMessageText(10000014));
    BasePanel2 signUnitDialog;
    signUnitDialog = createSignUnitsDialog(false, false);
    dialog.setSignUnitPanel(signUnitDialog);
    dialog.setNextDialogId("");
    dialog.setPreviousDialogId("DlgShowSignature");
    dialog.setStep(4);
    return dialog;
  }

  private final Dialog2 createInfoDialog() {
    InfoDialog dialog = new InfoDialog(30, 30);
    dialog.setDialogManager(this);
    dialog.setController(this.controller);
    dialog.init();
    BasePanel2 signUnitDialog;
    signUnitDialog = createSignUnitsDialog(false, false);
    dialog.setSignUnitPanel(signUnitDialog);
    dialog.setNextDialogId(null);
    // Because createDialog does not record the Info ID, getCurrentDialogId still returns the step
    // that opened Info, and going back returns there.
    dialog.setPreviousDialogId(this.getCurrentDialogId());
    dialog.setStep(-1);
    return dialog;
  }

  /**
   * Creates an instance of the dialog to configure a remote connector.
   *
   * @return the dialog instance to configure remote connectors.
   */
  public Dialog2 createConnectorConfigDialog() {
    ConnectorConfigDialog dialog = new ConnectorConfigDialog();
    dialog.setDialogManager(this);
    dialog.setController(this.controller);
    dialog.init();
    BasePanel2 signUnitDialog;
    signUnitDialog = createSignUnitsDialog(false, false);
    dialog.setSignUnitPanel(signUnitDialog);
    dialog.setNextDialogId(null);
    // The title is a fixed literal rather than a message catalog entry, so it does not change with
    // the language.
    dialog.setTitle("Konnektor-Konfiguration");
    // As with Info, the back link is whatever step was current when this dialog was built; unlike
    // Info, this ID is recorded as current after creation.
    dialog.setPreviousDialogId(this.getCurrentDialogId());
    dialog.setStep(0);
    return dialog;
  }

  /**
   * Method to initialize the controller with the given multiple documents.
   *
   * @param app          Holds the core instance for this application.
   * @param signature    Holds the signature thread controlling the signature process.
   * @param documents    Holds the real data objects to be signed or verified.
   * @param certChain    Holds the certificates for the signatures to be verified.
   * @param encrSigner   Holds the encrypted signer certificate.
   * @param encrRcv      Holds the encrypted receiver certificate.
   * @param extAttribute Holds the external attributes, normally these are HTTP headers to save.
   */
  public void initialize(SecSignerApp app,
                         final SignatureCollector signature, final DocumentData[] documents, final byte certChain[][],
                         final byte[] encrSigner, final byte[] encrRcv, final byte[][] extAttribute)
      throws StatusException {
    // The application is set before the window is read and the controller built; each call
    // replaces any earlier controller with a new one bound to the current window.
    super.setApplication(app);
    Window window = this.getWindow();
    this.controller = new SignatureProcessManager(window);
    this.controller.initialize(app, signature, documents, certChain, encrSigner, encrRcv, extAttribute);
    // Background mode streams documents from their files instead of reading them whole, and
    // refuses the types that need content checks.
    boolean inBackground = app.getSettings().isInBackground();

    // We should read the documents and its signatures from file before prepare them:
    for (int n = documents.length - 1; n >= 0; --n) {
      // Documents are visited from last to first; a StatusException for any of them aborts
      // initialize before documents[0] is examined and before any dialog is shown.
      DocumentData data = documents[n];
      if (data.getContent() == null && data.getStream() == null) {
        // The file path comes from getAlgorithm, or from getDigest when that is null; with
        // neither, the document keeps no content and no stream.
        String fname = data.getAlgorithm();
        if (null == fname) {
          fname = data.getDigest();
        }
        if (null != fname) {
          try {
            int type = data.getVersion();
            // In background mode types 3, 4 and 6 (PDF, XML-DSig, TIFF) are rejected; every other
            // type gets a FileInputStream that is not closed here, ownership passing to the
            // document.
            if (inBackground) {
              switch (type) {
                case 3: // PDF document
                  throw new StatusException(-1, MessageCatalog.formatMessage(10010008, "PDF"));
                case 4: // XMLSig document
                  throw new StatusException(-1, MessageCatalog.formatMessage(10010008, "XML-DSig"));
                case 6: // TIFF document
                  throw new StatusException(-1, MessageCatalog.formatMessage(10010008, "TIFF"));
                default: {
                  // A missing file raises FileNotFoundException, an IOException, which the catch
                  // below only logs.
                  FileInputStream fis = new FileInputStream(fname);
                  data.setInputStream(fis);
                  Logger.logInfo("Sign document stream from file '" + fname +
                      "'.");
                }
              }
            }
            else {
              // In the foreground the whole file is read and checked against its declared type
              // only for types 3, 4 and 6; other types are accepted as read.
              byte[] Bdata = FileUtil.readFile(fname);
              if (null != Bdata) {
                if ((type == 3) && !StringUtils.isPdf(Bdata)) {
                  // At most the first 20 bytes are logged, decoded with the platform default
                  // charset; a zero-length file is logged as empty.
                  Logger.logVerbose("Document is not a PDF document: " +
                      ((Bdata.length < 1) ? "empty" :
                          (Bdata.length > 20) ? new String(Bdata, 0, 20) : new String(Bdata)));
                  throw new StatusException(-1, MessageCatalog.getMessage(94000204));
                }
                else if ((type == 4) && !StringUtils.isXml(Bdata,
                    null)) {
                  Logger.logVerbose("Document is not a XML document: " +
                      ((Bdata.length < 1) ? "empty" :
                          (Bdata.length > 20) ? new String(Bdata, 0, 20) : new String(Bdata)));
                  throw new StatusException(-1, MessageCatalog.getMessage(94000205));
                }
                else if ((type == 6) && !StringUtils.isTiff(Bdata)) {
                  Logger.logVerbose(
                      "Document is not a TIFF document.");
                  throw new StatusException(-1, MessageCatalog.getMessage(94000206));
                }
              }
              // Content is set even when readFile returned null, which leaves the document without
              // content.
              data.setContent(Bdata);
              Logger.logInfo("Successfully read document from file '" +
                  fname + "'.");
            }
          }
          catch (IOException ioexcpt) {
            // Read failures are only logged; a document left without content or stream, if it is
            // documents[0], makes the flow start with LoadFileTBS.
            Logger.logInfo("Could not read document from file '" +
                fname + "': " + ioexcpt);
          }
        }
      }
      // A signature is loaded only when none is present, from the path in getDocumentName or else
      // getContentType, and only if that file exists; read failures are logged, not thrown.
      if (data.getSignature() == null) {
        String pname = data.getDocumentName();
        if (null == pname) {
          pname = data.getContentType();
        }
        if (null != pname) {
          if (FileUtil.exists(pname)) {
            try {
              data.setSignature(FileUtil.readFile(pname));
              Logger.logInfo("Successfully read signature from file '" + pname + "'.");
            }
            catch (IOException ioexcpt) {
              Logger.logInfo("Could not read signature from file '" + pname + "': " + ioexcpt);
            }
          }
          else {
            Logger.logInfo("Signature file '" + pname + "' does not exist.");
          }
        }
      }
    }

    // documents must hold at least one element, since only the first document decides the start
    // dialog.
    DocumentData firstDoc = documents[0];

    boolean hasCertChain = app.getSettings().hasCertChain();
    // The checks run in order: no content and no stream asks for a file; a precomputed hash with a
    // certificate chain goes straight to signer selection; everything else is decided by
    // determineStartDialog.
    if (firstDoc.getContent() == null && firstDoc.getStream() == null) {
      // no data or no istream -> we must ask for a file
      this.showDialog("LoadFileTBS");
    }
    else if (firstDoc.getHash() != null && hasCertChain) {
      // data is already hashed and we should verify
      this.showDialog("DlgSelectSigner");
    }
    else {
      String startDialog = this.determineStartDialog(app, documents, hasCertChain);
      this.showDialog(startDialog);
    }

    // Sizing happens after the start dialog is shown so it fits that dialog's content.
    this.adjustSize();
  }

  /**
   * Initializes the controller with the given documents and shows its window.
   */
  public void startSigning(SecSignerApp app, final SignatureCollector signature, final DocumentData[] documents,
                           final byte certChain[][], final byte[] encrSigner, final byte[] encrRcv,
                           final byte[][] extAttribute)
      throws StatusException {
    // The window is displayed only after initialize has chosen and shown the first step; a
    // StatusException from initialize means display is never called.
    this.initialize(app, signature, documents, certChain, encrSigner, encrRcv, extAttribute);
    this.display();
  }

  /**
   * Method to determine the start-dialog for now.
   *
   * @param app          Holds the base instance saving all data and the settings.
   * @param documents    Holds the documents to process.
   * @param hasCertChain True to start verification instead of signature.
   * @return Returns the ID for the start dialog.
   * @throws StatusException if any unexpected error occurred.
   */
  private final String determineStartDialog(SecSignerApp app, DocumentData[] documents, boolean hasCertChain)
      throws StatusException {
    // Holds 4 or 3 when a document of that type was seen with a certificate chain, the last one
    // seen winning; 0 means none was.
    int signType = 0;
    boolean toBeSigned = app.getSettings().isToBeSigned();

    boolean visual = false;
    int docs = (null == documents) ? 0 : documents.length;
    for (int n = 0; n < docs; ++n) {
      DocumentData data = documents[n];
      int type = data.getVersion();

      if (hasCertChain && type == 4) {
        signType = 4;
        if (null != data.getContent()) {
          try {
            // The XML signature is asked from the controller, not from document n; when it is null
            // the loop moves on to the next document.
            if (null == this.controller.getXmlSignature()) {
              // no XML signature for this document, try the next one
              continue;
            }
            // For XML, progress is set to this document only when there are several documents; the
            // PDF branch below always sets it.
            if (docs > 1) {
              this.controller.setProgress(n);
            }
            return "DlgSelectSigner";
          }
          catch (Exception excpt) {
            Logger.logInfo("Cannot parse XML document: " + excpt);
          }
        }
      }
      else if (hasCertChain && type == 3) {
        signType = 3;
        byte[] pdfstream = data.getContent();
        boolean isSigned = false;
        try {
          // A PDF that cannot be parsed is treated as unsigned, so it falls through to the
          // appearance checks below.
          PdfDocument2 pdfDoc = new PdfDocument2(pdfstream);
          isSigned = pdfDoc.getSignatureCount() > 0;
        } catch (ParseException | PdfException e) {
          Logger.logException(e);
          Logger.logWarning("Could not determine whether the PDF document is signed: " + e.getMessage());
        }
        // The first signed PDF ends the search and starts verification at that document.
        if (isSigned) {
          this.controller.setProgress(n);
          return "DlgSelectSigner";
        }
        else { //not signed, but maybe visual signature?
          // When signing, visual records that some unsigned PDF has a sealer with a nonzero
          // appearance type, and progress is set only for the first such document; when not
          // signing, a PDF without a sealer gets the controller's default appearance.
          if (toBeSigned) {
            if (null != data.getSealer()) {
              if (0 != data.getSealer().getAppearanceType()) {
                if (!visual) {
                  this.controller.setProgress(n);
                }
                visual = true;
              }
            }
          }
          else {
            if (null==data.getSealer()) {
              data.setSealer(controller.buildAppearance()); // filling sealer with the default seal
            }
          }
        }
      }
    }

    // Only a standalone app that is ready, or one with a preloaded document, skips the signer
    // confirmation. Example: one unsigned PDF with a certificate chain and toBeSigned true gives
    // signType 3; with no visual sealer the result is DlgPDFAnnotation, with one it is DlgSignDoc.
    if ((app.getSettings().isStandalone() && app.isReady()) || app.getSettings().getPreloadedDocument() != null) {
      if (!visual && signType == 3 && toBeSigned) {
        return "DlgPDFAnnotation";
      }
      switch (signType) {
        case 4:
        case 3:
        case 0:
          return "DlgSignDoc";
        default:
          throw new StatusException("unknown signType " + signType);
      }
    }
    else {
      return "DlgInitSigner";
    }
  }

  /**
   * Method to get a message from message catalog.
   *
   * @param msgId Holds the ID for the message.
   * @return Returns the resource text for the given message-ID.
   */
  public static String getMessageText(int msgId) {
    return MessageCatalog.getMessage(msgId);
  }

  /**
   * Method to display another sign-unit in the main-panel aka multi-panel.
   *
   * @param signUnitId Holds the ID of the sign unit to be displayed.
   */
  final void displaySignUnit(int signUnitId) {
    int signUnitCount;
    SignUnit2 signUnits[] = this.controller.getHandler().getSignatures();
    // A null or empty signature array is logged and unit 0 is shown.
    if (null == signUnits || signUnits.length == 0) {
      Logger.logInfo(
          "displaySignUnitId without sign units.");
      signUnitCount = 0;
    }
    else {
      // The ID wraps around the number of units: with 3 units, ID 4 shows unit 1; a negative ID
      // stays negative, because Java's % keeps the sign of the dividend.
      signUnitCount = signUnitId % signUnits.length;
    }
    // check whether any sign-unit panel is available to display the sign-unit
    BasePanel2 signUnitPanel = this.getSignUnitPanel();
    // Only a SignMenuPanel is told to switch units; any other panel type, or none, is silently
    // ignored.
    if (signUnitPanel instanceof SignMenuPanel) {
      signUnitPanel.showSignUnit(signUnitCount);
    }
  }

  /**
   * Method to set the main-panel visible or not.
   *
   * @param visible False to hide the main-panel, else displayed.
   */
  final void setSignUnitsVisible(boolean visible) {
    // check whether any sign-unit panel is available is able to hide/show the sign-units
    BasePanel2 signUnitPanel = this.getSignUnitPanel();
    // As in displaySignUnit, only a SignMenuPanel reacts; with any other panel the call does
    // nothing.
    if (signUnitPanel instanceof SignMenuPanel) {
      signUnitPanel.setPanelVisible(visible);
    }
  }


}
