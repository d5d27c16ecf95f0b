/*
 * Drives the dialogs of signature verification through a SignatureVerifier2. startVerification
 * creates a new verifier, fills in missing signature and document bytes from files, initializes
 * the verifier and asks it for the first dialog id. createDialog then builds dialogs by id. Each
 * dialog is wired to this controller, the current verifier and its own footer, with next and
 * previous ids that link the dialogs into a navigation graph. The pdfa flag and resultDialog kept
 * by startVerification feed later dialogs and refreshResult, so those depend on startVerification
 * having run first.
 */
package seltato;

import java.awt.Window;
import java.io.IOException;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;

/**
 * Der VerifyDialogController steuert über den SignatureVerifier2 die Dialoge
 * der Verifikation einer Dokumentensignatur bzw. Zertifikatsauswahl.
 */
public final class VerifyDialogController
  extends BaseDialogController
{
  /**
   * Replaced on each startVerification call and null before the first one. Dialogs built earlier
   * keep the verifier they were given.
   */
  private SignatureVerifier2 verifier;
  
  /**
   * Assigned only when verification was cancelled or a report was requested. Otherwise it keeps
   * its earlier value, which is null on a fresh controller.
   */
  private SignDialogManager resultDialog;
  
  /**
   * Copied from startVerification. It decides whether DlgVerifySignature can step back to
   * DlgPDFAVerification.
   */
  private boolean pdfa;
  
  /**
   * Public constructor
   */
  public VerifyDialogController(JFrame win)
  {
    super(win);
  }
  
  /**
   * Public constructor
   */
  public VerifyDialogController(JDialog win)
  {
    super(win);
  }
  
  /**
   * Public constructor
   */
  public VerifyDialogController(Window win, JPanel pbfPanel)
  {
    super(win,pbfPanel);
  }
  
  /**
   * Erzeugt das Dialogobjekt zu der uebergebenen ID.
   */
  @Override
  public Dialog2 createDialog(String dlgId)
  {
    // A null id returns null without touching currentDialogId. An unknown id throws
    // NullPointerException naming the id.
    Dialog2 dlg = null;
    
    if(null != dlgId)
    {
      // DlgOCSP and Info clear canBack, so they are never recorded as the current dialog. Back
      // navigation, and Info's previous id, keep pointing at the dialog shown before them.
      boolean canBack = true;
      
      switch(dlgId)
      {
      case "DlgDragAndDrop":
        dlg = createDragAndDropDialog();
        break;
      case "DlgInitVerifier":
        dlg = createInitVerifierDialog();
        break;
      case "DlgSelectSigner":
        dlg = createSelectSignerDialog();
        break;
      case "DlgShowDokumentSelectSigner":
        dlg = createSelectSignerDocumentDialog();
        break;
      case "DlgVerifySignature":
        dlg = createVerifySignatureDialog();
        break;
      case "VerifySigDetail":
        dlg = createSigDetailDialog();
        break;
      case "DlgEvidence":
        dlg = createEvidenceDialog();
        break;
      case "DlgOCSP":
        canBack = false;
        dlg = createOcspDialog();
        break;
      case "DlgSelectCert":
        dlg = createSelectCertDialog();
        break;
      case "DlgShowDocument":
        dlg = createShowDocumentDialog(false);
        break;
      case "DlgPDFAVerification":
        dlg = createPdfaDialog();
        break;
      case "ShowDocFromInit":
        dlg = createShowDocumentDialog(true);
        break;
      case "Info":
        canBack = false;
        dlg = createInfoDialog();
        break;
      case "Decrypt":
        dlg = createDecryptDialog();
        break;
      default:
        throw new NullPointerException("Dialog-ID '"+dlgId+"' not defined in "+this);
      }
      
      if(canBack)
        currentDialogId = dlgId;
    }
    return dlg;
  }
  
  private final BasePanel2 createFooterPanel()
  {
    // A fresh footer is built for every dialog and bound to whichever verifier is current at that
    // moment.
    SideMenuPanel footer = new SideMenuPanel();
    footer.attachController(this);
    footer.attachVerifier(this.verifier);
    footer.build();
    
    return footer;
  }
  
  private final Dialog2 createPdfaDialog()
  {
    PdfaDialog pdfaDialog = new PdfaDialog();
    pdfaDialog.setController(this);
    pdfaDialog.setVerifier(this.verifier);
    pdfaDialog.init();
    pdfaDialog.setTitle(getMessageText(10000015));
    pdfaDialog.setFooter(createFooterPanel());
    pdfaDialog.setNextDialogId("");
    pdfaDialog.setPreviousDialogId(null);
    pdfaDialog.setNavigationMode(0);
    
    return pdfaDialog;
  }
  
  
  private final Dialog2 createDecryptDialog()
  {
    DecryptDialog decryptDialog = new DecryptDialog();
    decryptDialog.setController(this);
    decryptDialog.setVerifier(this.verifier);
    decryptDialog.init();
    decryptDialog.setFooter(createFooterPanel());
    decryptDialog.setNextDialogId(null);
    decryptDialog.setPreviousDialogId(null);
    decryptDialog.setNavigationMode(0);
    
    return decryptDialog;
  }
  
  private final Dialog2 createDragAndDropDialog()
  {
    SignatureDialog dragAndDropDialogView = new SignatureDialog();
    dragAndDropDialogView.setController(this);
    dragAndDropDialogView.setVerifier(this.verifier);
    dragAndDropDialogView.init();
    dragAndDropDialogView.setTitle(getMessageText(10270010));
    dragAndDropDialogView.setFooter(createFooterPanel());
    // Both entry dialogs, this one and DlgInitVerifier, lead on to DlgVerifySignature.
    dragAndDropDialogView.setNextDialogId("DlgVerifySignature");
    dragAndDropDialogView.setPreviousDialogId(null);
    dragAndDropDialogView.setNavigationMode(0);
    
    return dragAndDropDialogView;
  }
  
  private final Dialog2 createInitVerifierDialog()
  {
    InitVerifierDialog initVerifierDialog = new InitVerifierDialog();
    initVerifierDialog.setController(this);
    initVerifierDialog.setVerifier(this.verifier);
    initVerifierDialog.init();
    initVerifierDialog.setTitle(getMessageText(10270010));
    initVerifierDialog.setFooter(createFooterPanel());
    initVerifierDialog.setNextDialogId("DlgVerifySignature");
    initVerifierDialog.setPreviousDialogId(null);
    initVerifierDialog.setNavigationMode(0);
    
    return initVerifierDialog;
  }
  
  private final Dialog2 createSelectSignerDialog()
  {
    SelectSignerDialog selectSignerDialog = new SelectSignerDialog();
    selectSignerDialog.setController(this);
    selectSignerDialog.setAutoSelect(false);
    selectSignerDialog.setVerifier(this.verifier);
    selectSignerDialog.init();
    selectSignerDialog.setFooter(createFooterPanel());
    selectSignerDialog.setNextDialogId(null);
    // Back goes to DlgInitVerifier only when the verifier reports authorization. This dereferences
    // verifier, so it throws if startVerification has not run.
    selectSignerDialog.setPreviousDialogId((verifier.isAuthorized() ? "DlgInitVerifier" : null));
    selectSignerDialog.setNavigationMode(1);
    
    return selectSignerDialog;
  }
  
  private final Dialog2 createVerifySignatureDialog()
  {
    VerifySignatureDialog verifySignatureDialog = new VerifySignatureDialog();
    verifySignatureDialog.setController(this);
    verifySignatureDialog.setVerifier(this.verifier);
    verifySignatureDialog.init();
    verifySignatureDialog.setTitle(getMessageText(91000053));
    verifySignatureDialog.setFooter(createFooterPanel());
    verifySignatureDialog.setNextDialogId(null);
    // Back leads to DlgPDFAVerification only when the last startVerification call had pdfa set.
    verifySignatureDialog.setPreviousDialogId(pdfa?"DlgPDFAVerification":null);
    verifySignatureDialog.setNavigationMode(1);
    
    return verifySignatureDialog;
  }
  
  private final Dialog2 createSigDetailDialog()
  {
    EvidenceListPanel sigDetailDialog = new EvidenceListPanel(70, 40);
    sigDetailDialog.setController(this);
    sigDetailDialog.setVerifier(this.verifier);
    sigDetailDialog.init();
    sigDetailDialog.setTitle(getMessageText(91000053));
    sigDetailDialog.setFooter(createFooterPanel());
    sigDetailDialog.setNextDialogId(null);
    // Detail chain: DlgEvidence steps back to VerifySigDetail, and VerifySigDetail steps back to
    // DlgVerifySignature.
    sigDetailDialog.setPreviousDialogId("DlgVerifySignature");
    sigDetailDialog.setNavigationMode(1);
    return sigDetailDialog;
  }
  
  private final Dialog2 createEvidenceDialog()
  {
    EvidenceRecordPanel evidenceDialog = new EvidenceRecordPanel();
    evidenceDialog.setController(this);
    evidenceDialog.setVerifier(this.verifier);
    evidenceDialog.init();
    evidenceDialog.setTitle(getMessageText(10360001));
    evidenceDialog.setFooter(createFooterPanel());
    evidenceDialog.setNextDialogId(null);
    evidenceDialog.setPreviousDialogId("VerifySigDetail");
    evidenceDialog.setNavigationMode(1);
    return evidenceDialog;
  }
  
  private final Dialog2 createOcspDialog()
  {
    OcspDialog ocspDialog = new OcspDialog();
    ocspDialog.setController(this);
    ocspDialog.setVerifier(this.verifier);
    ocspDialog.init();
    ocspDialog.setTitle(getMessageText(91000054));
    ocspDialog.setFooter(createFooterPanel());
    ocspDialog.setNextDialogId(null);
    ocspDialog.setPreviousDialogId("DlgVerifySignature");
    ocspDialog.setNavigationMode(2);
    
    return ocspDialog;
  }
  
  private final Dialog2 createSelectSignerDocumentDialog()
  {
    VerifySignatureOnlyDialog selectSignerDocDialog = new VerifySignatureOnlyDialog();
    selectSignerDocDialog.setController(this);
    selectSignerDocDialog.setVerifier(this.verifier);
    selectSignerDocDialog.init();
    selectSignerDocDialog.setTitle(getMessageText(10270013));
    selectSignerDocDialog.setFooter(createFooterPanel());
    
    // Besides the two entry dialogs, this is the only dialog with a non-empty next id.
    selectSignerDocDialog.setNextDialogId("DlgSelectSigner");
    selectSignerDocDialog.setPreviousDialogId(null);
    
    selectSignerDocDialog.setNavigationMode(2);
    
    return selectSignerDocDialog;
  }
  
  private final Dialog2 createShowDocumentDialog(boolean initVerification)
  {
    VerifySignatureOnlyDialog showDocumentDialog = new VerifySignatureOnlyDialog();
    showDocumentDialog.setController(this);
    showDocumentDialog.setVerifier(this.verifier);
    showDocumentDialog.init();
    showDocumentDialog.setTitle(getMessageText(10270013));
    showDocumentDialog.setFooter(createFooterPanel());
    showDocumentDialog.setNextDialogId(null);
    // When built for ShowDocFromInit it returns to DlgInitVerifier, otherwise to
    // DlgVerifySignature.
    showDocumentDialog.setPreviousDialogId( initVerification ? "DlgInitVerifier" : "DlgVerifySignature" );
    
    showDocumentDialog.setNavigationMode(2);
    
    return showDocumentDialog;
  }
  
  private final Dialog2 createSelectCertDialog()
  {
    SelectCertDialog selectCertView = new SelectCertDialog();
    selectCertView.setController(this);
    selectCertView.setVerifier(this.verifier);
    selectCertView.init();
    selectCertView.setTitle(getMessageText(10270014));
    selectCertView.setFooter(createFooterPanel());
    selectCertView.setNextDialogId(null);
    selectCertView.setPreviousDialogId("DlgVerifySignature");
    
    selectCertView.setNavigationMode(2);
    
    return selectCertView;
  }
  
  private final Dialog2 createInfoDialog()
  {
    InfoDialog aboutDialog = new InfoDialog(40, 40);
    
    aboutDialog.setController(this); 
    aboutDialog.setVerifier(this.verifier);
    aboutDialog.init();
    aboutDialog.setFooter(createFooterPanel());
    aboutDialog.setNextDialogId(null);
    // Back returns to whatever dialog was current when Info was built, since Info itself is never
    // recorded as current.
    aboutDialog.setPreviousDialogId(getCurrentDialogId());
    aboutDialog.setNavigationMode(-1);
    
    return aboutDialog;
  }

  public void startVerification( SecSignerApp signer, 
                                 EvidenceView evidence,
                                 SignatureCollector signCollector, 
                                 DocumentData[] documents, 
                                 boolean initVerifier, 
                                 byte[][] certificateBytes, 
                                 boolean checkRevocation, 
                                 boolean computeHash, 
                                 boolean pdfa,
                                 boolean report )
  {
    super.setApplication(signer);
    Window mainWindow = getWindow();
    JPanel pbfPanel = getPanel();
    verifier = new SignatureVerifier2( mainWindow );
    
    // A null documents array is skipped here but is still passed to the verifier as null.
    int docCount = (null == documents) ? 0 : documents.length;
    for( int i=0; i<docCount; ++i )
    {
      DocumentData docData = documents[ i ];
      
      // Signature bytes are loaded only when the document has neither a signature nor a signature
      // input, from the explicit signature path or else the default one. A read failure is logged
      // as a warning and leaves the signature unset, and the loop moves on.
      if( (docData.getSignature() == null) && (docData.getSignatureInput() == null) )
      {
        String hashFile = docData.getSignaturePath();
        if( null == hashFile )
          hashFile = docData.getDefaultSignaturePath();
        
        if( null != hashFile )
          try
        {
            docData.setSignature(FileUtil.readFile(hashFile));
            Logger.logTrace( " Successfully read signature from file '" + hashFile + "'." );
        }
        catch( IOException ioexc )
        {
            Logger.logWarning( " Could not read signature from file '" + hashFile + "': " + ioexc );
        }
      }
      
      // Content follows the same rule: it is read from the document path or the default path only
      // when neither content nor stream is present.
      if( (docData.getContent() == null) && (docData.getStream() == null) )
      {
        String docFile = docData.getDocumentPath();
        if( null == docFile )
          docFile = docData.getDefaultDocumentPath();
        
        if( null != docFile )
          try
        {
            docData.setContent(FileUtil.readFile(docFile));
            Logger.logTrace( " Successfully read document from file '" + docFile + "'." );
        }
        catch( IOException ioexc )
        {
            Logger.logWarning( " Could not read document from file '" + docFile + "': " + ioexc );
        }
      }
    }

    verifier.initialize(signer, evidence, signCollector, documents, initVerifier, certificateBytes, computeHash, pdfa, report);
    // Kept for createVerifySignatureDialog, which reads it whenever that dialog is built.
    this.pdfa = pdfa;
    
    if(verifier.isCancelled() || report)
    {
      if(null != mainWindow)
      {
        // The main window must be a JFrame or a JDialog, because any other Window fails the cast.
        // Without a main window, the owner window and the panel are used instead.
        if(mainWindow instanceof JFrame)
          resultDialog = new SignDialogManager((JFrame)mainWindow);
        else
          resultDialog = new SignDialogManager((JDialog)mainWindow);
      }
      else
      {
        resultDialog = new SignDialogManager(getOwnerWindow(), pbfPanel);
      }
    }
    
    String displayDialogId = null;
    try
    {
      // checkRevocation is used only in this call, which yields the first dialog id.
      displayDialogId = verifier.nextDialog(checkRevocation);
    }
    catch(StatusException se)
    {
      // On a StatusException, verifier.cancelWithRetry() is called and no dialog is shown.
      Logger.logException(se);
      verifier.cancelWithRetry();
      return;
    }
    catch(OutOfMemoryError oomerr)
    {
      // The error dialog opens over the main window, or over the owner window when there is none,
      // and the verifier is then finished without showing a verification dialog.
      Logger.logException(oomerr);
      signer.getDialogFactory().createErrorDialog((null == mainWindow) ? getOwnerWindow() : mainWindow, ErrorMessages.outOfMemory()).setVisible(true);
      verifier.finish();
      return;
    }
    
    // Reached only when nextDialog succeeded.
    showDialog(displayDialogId);
    
    display();
  }
  
  public SignatureVerifier2 getVerifier()
  {
    return verifier;
  }
  
  /**
   * Static lookup of a message text in MessageCatalog by its numeric id, used for the dialog
   * titles above.
   */
  public static String getMessageText(int msgId)
  {
    return MessageCatalog.getText(msgId);
  }
  
  /**
   * Übergibt dem Verifier den Ergebnisdialog.
   */
  public void refreshResult(boolean initVerification) throws StatusException
  {
    // Passes the result dialog kept by startVerification, which is null unless a run on this
    // controller was cancelled or requested a report.
    verifier.prepareForSigning( resultDialog, initVerification );
  }
}
